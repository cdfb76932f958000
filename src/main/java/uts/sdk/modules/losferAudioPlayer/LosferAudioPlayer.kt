/*
 * Wraps one shared LosferAudioPlayerNative and relays its events to callbacks registered on each
 * instance. The first instance builds the native player with itself as the listener. Later
 * instances attach to that same player through addListener, so every instance controls the same
 * playback. Properties and control methods read and write straight through to the native player,
 * with nothing cached here. Native events arrive through the AudioPlayerListener overrides, and
 * each one invokes the matching registered callback if one is set.
 */
package uts.sdk.modules.losferAudioPlayer

/**
 * 音频播放器类
 */
open class LosferAudioPlayer : AudioPlayerListener {

	/** 获取共享的原生播放器实例（单例） */
	open fun getNativePlayer(): LosferAudioPlayerNative {
		// Throws a NullPointerException when sharedNativePlayer is null. Every constructor assigns
		// it, so it holds after any instance exists unless the variable is cleared.
		return sharedNativePlayer!!
	}

	/** 播放源 URL */
	open var src: String
		get() = getNativePlayer().getSrc()
		set(value) { getNativePlayer().setSrc(value) }

	/** 歌曲标题 */
	open var title: String
		get() = getNativePlayer().getTitle()
		set(value) { getNativePlayer().setTitle(value) }

	/** 艺术家名称 */
	open var singer: String
		get() = getNativePlayer().getSinger()
		set(value) { getNativePlayer().setSinger(value) }

	/** 封面图 URL */
	open var coverImgUrl: String
		get() = getNativePlayer().getCoverImgUrl()
		set(value) { getNativePlayer().setCoverImgUrl(value) }

	/** 当前播放位置（秒） */
	open val currentTime: Number
		get() = getNativePlayer().getCurrentTime()

	/** 音频总时长（秒） */
	open val duration: Number
		get() = getNativePlayer().getDuration()

	/** 是否正在播放 */
	open val playing: Boolean
		get() = getNativePlayer().isPlaying()

	/** 开始播放 */
	open fun play() {
		getNativePlayer().play()
	}

	/** 暂停播放 */
	open fun pause() {
		getNativePlayer().pause()
	}

	/** 停止播放 */
	open fun stop() {
		// Unlike play and pause, this uses a safe call, so it does nothing instead of throwing
		// when no shared player exists. resetForNewSong behaves the same way.
		sharedNativePlayer?.stop()
	}

	/** 为新歌曲重置播放器状态 */
	open fun resetForNewSong() {
		sharedNativePlayer?.resetForNewSong()
	}

	/** 跳转到指定位置 */
	open fun seek(seconds: Number) {
		// The seconds value is converted to Double before it is passed on; changeVolume converts
		// its argument the same way.
		getNativePlayer().seek(seconds.toDouble())
	}

	/** 设置音量 */
	open fun changeVolume(volume: Number) {
		getNativePlayer().setVolume(volume.toDouble())
	}

	/** 更新歌词行 */
	open fun setLyricLine(line: String) {
		getNativePlayer().setLyricLine(line)
	}

	// 事件回调
	private var playCallback: (() -> Unit)? = null
	private var pauseCallback: (() -> Unit)? = null
	private var stopCallback: (() -> Unit)? = null
	private var endedCallback: (() -> Unit)? = null
	private var canplayCallback: (() -> Unit)? = null
	private var waitingCallback: (() -> Unit)? = null
	private var timeUpdateCallback: ((Number, Number) -> Unit)? = null
	private var bufferingCallback: ((Number) -> Unit)? = null
	private var errorCallback: ((String) -> Unit)? = null
	private var prevCallback: (() -> Unit)? = null
	private var nextCallback: (() -> Unit)? = null

	// 注册事件回调
	open fun onPlay(callback: (() -> Unit)?) { playCallback = callback }
	open fun onPause(callback: (() -> Unit)?) { pauseCallback = callback }
	open fun onStop(callback: (() -> Unit)?) { stopCallback = callback }
	open fun onEnded(callback: (() -> Unit)?) { endedCallback = callback }
	open fun onCanplay(callback: (() -> Unit)?) { canplayCallback = callback }
	open fun onWaiting(callback: (() -> Unit)?) { waitingCallback = callback }

	open fun onTimeUpdate(callback: ((currentTime: Number, duration: Number) -> Unit)?) {
		timeUpdateCallback = callback
	}
	open fun onBufferingUpdate(callback: ((percent: Number) -> Unit)?) {
		bufferingCallback = callback
	}
	open fun onError(callback: ((error: String) -> Unit)?) { errorCallback = callback }
	open fun onPrev(callback: (() -> Unit)?) { prevCallback = callback }
	open fun onNext(callback: (() -> Unit)?) { nextCallback = callback }

	/**
	 * This block is placed after the callback fields, so those fields are already initialized to
	 * null before this instance is handed to the native player as a listener.
	 */
	init {
		if (sharedNativePlayer != null)
			sharedNativePlayer!!.addListener(this)
		else
			sharedNativePlayer = LosferAudioPlayerNative(this)
	}

	// AudioPlayerListener 回调实现：转发到注册的回调
	override fun onNativePlay() {
		playCallback?.invoke()
	}

	override fun onNativePause() {
		pauseCallback?.invoke()
	}

	override fun onNativeStop() {
		stopCallback?.invoke()
	}

	override fun onNativeEnded() {
		endedCallback?.invoke()
	}

	override fun onNativeCanplay() {
		canplayCallback?.invoke()
	}

	override fun onNativeWaiting() {
		waitingCallback?.invoke()
	}

	override fun onNativeTimeUpdate(currentTime: Double, duration: Double) {
		timeUpdateCallback?.invoke(currentTime, duration)
	}

	override fun onNativeBufferingUpdate(percent: Int) {
		// The Int percent is converted to Double, so a value of 45 reaches the callback as 45.0.
		bufferingCallback?.invoke(percent.toDouble())
	}

	/**
	 * The message is passed to the registered callback unchanged, and nothing happens when no
	 * callback is registered.
	 */
	override fun onNativeError(message: String) {
		errorCallback?.invoke(message)
	}

	override fun onNativePrev() {
		prevCallback?.invoke()
	}

	override fun onNativeNext() {
		nextCallback?.invoke()
	}
}
