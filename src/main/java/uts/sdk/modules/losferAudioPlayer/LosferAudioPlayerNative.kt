/*
 * Plays one audio address through an Android MediaPlayer and mirrors its state into a MediaSession
 * and a media-style notification. It also provides a DownloadManager download that reports
 * progress. For playback, setSrc cleans the address and play() starts the foreground service and
 * calls initMediaPlayer, which prepares asynchronously. onPrepared then marks the player ready,
 * creates the session, restores the volume and calls startPlayback, which takes a wake lock and
 * audio focus and starts a one-second progress loop on the main-thread handler. Every outcome is
 * sent to the registered listeners, and stop() tears everything down again. Downloads live in a
 * file-level map keyed by download id: a 300 ms poll reports percent, and a completion receiver
 * resolves the final path, reports the result and removes the entry, which also ends the poll.
 */
package uts.sdk.modules.losferAudioPlayer

import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Icon
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.MediaPlayer
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.PowerManager

import androidx.core.app.NotificationCompat
import androidx.core.graphics.drawable.IconCompat

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.console

import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * MediaPlayer 原生音频播放器
 */
class LosferAudioPlayerNative(listener: AudioPlayerListener) {

	/**
	 * NOTIFICATION_ID is used both when posting the notification and when stop() cancels it. The
	 * channel id and name are reused by every build path so all notifications land in one channel.
	 */
	companion object {
		const val NOTIFICATION_ID = 1001
		private const val CHANNEL_ID = "losfer_audio_player_channel"
		private const val CHANNEL_NAME = "音乐播放"

		/**
		 * Volatile so a read from another thread sees the latest assignment. The constructor
		 * points it at the newest player, and stop() clears it only while it still points at that
		 * player.
		 */
		@Volatile
		var instance: LosferAudioPlayerNative? = null
	}

	/** 事件监听器列表（支持多个监听者） */
	private val listeners: MutableList<AudioPlayerListener> = mutableListOf()

	/** 添加事件监听器 */
	fun addListener(listener: AudioPlayerListener) {
		// The duplicate check means a listener registered twice still receives each event once.
		if (!listeners.contains(listener)) {
			listeners.add(listener)
		}
	}

	/** 移除事件监听器 */
	fun removeListener(listener: AudioPlayerListener) {
		// Removing a listener that was never added does nothing.
		listeners.remove(listener)
	}

	/** 对所有监听者广播事件 */
	private fun notifyListeners(action: (AudioPlayerListener) -> Unit) {
		// Iterating a snapshot lets a listener add or remove listeners during its callback without
		// disturbing the loop. Each call has its own try, so one throwing listener does not keep
		// the rest from hearing the event.
		for (it in listeners.toList()) {
			try {
				action(it)
			} catch (e: Exception) {}
		}
	}

	/** 音频地址 */
	private var src: String = ""

	/**
	 * Shown as the notification title and, when no lyric line is set, as the session metadata
	 * title.
	 */
	private var title: String = ""

	/**
	 * Shown as the notification text and as the session artist.
	 */
	private var singer: String = ""

	/**
	 * Holds the newest requested cover address; loadCoverBitmap compares against it so a slow
	 * download for an older address is discarded.
	 */
	private var coverImgUrl: String = ""

	/**
	 * When non-empty, this replaces the title in session metadata only; the notification keeps
	 * showing the title.
	 */
	private var currentLyricLine: String = ""

	/** MediaPlayer 实例 */
	private var mediaPlayer: MediaPlayer? = null

	/** 是否已准备完成 */
	private var prepared: Boolean = false

	/** 主线程 Handler */
	private val handler: Handler = Handler(Looper.getMainLooper())

	/** MediaSession 实例 */
	private var mediaSession: MediaSession? = null

	/** PowerManager WakeLock */
	private var wakeLock: PowerManager.WakeLock? = null

	/** 封面图片缓存 */
	private var coverBitmap: Bitmap? = null

	/** 上次发送的通知内容签名，用于去重避免重复发送 */
	private var lastNotificationSignature: String = ""

	/** 失去音频焦点前是否处于已准备状态 */
	private var wasPlayingBeforeFocusLoss: Boolean = false

	/** 音频管理器引用 */
	private var audioManager: AudioManager? = null

	/** 音频焦点请求 */
	private var audioFocusRequest: AudioFocusRequest? = null

	/** 是否持有音频焦点 */
	private var hasAudioFocus: Boolean = false

	/**
	 * Runs on the main handler and reports position and duration in seconds, e.g. 65432 ms and
	 * 180000 ms become 65.432 and 180.0. It re-posts itself only while a player exists and is
	 * prepared, so after stop or resetForNewSong the next tick ends the loop.
	 */
	private val progressRunnable: Runnable = object : Runnable {
		override fun run() {
			val player = mediaPlayer
			if (player != null && prepared) {
				try {
					val current = player.getCurrentPosition()
					val total = player.getDuration()
					for (it in listeners.toList()) {
						try { it.onNativeTimeUpdate(current / 1000.0, total / 1000.0) } catch (e: Exception) {}
					}
				} catch (e: Exception) {}
				// Rescheduled even when reading the player threw, so one failed reading does not
				// end the loop.
				handler.postDelayed(this, 1000)
			}
		}
	}

	/**
	 * The listener passed to the constructor is always the first entry, and the newest instance
	 * replaces the static reference.
	 */
	init {
		listeners.add(listener)
		instance = this
	}

	fun setSrc(value: String) {
		// Only the address changes here. A player that is already prepared keeps its old source,
		// so switching songs needs resetForNewSong before play() so that play() goes through
		// initMediaPlayer again.
		src = cleanUrl(value)
		console.log("setSrc 清洗后地址: " + src)
	}

	private fun cleanUrl(raw: String): String {
		if (raw.isEmpty()) return ""
		if (raw.startsWith("file://", ignoreCase = true) || raw.startsWith("/")) return raw.trim()
		val httpRegex = Regex("https?://[^\\s'\"`<>]+", RegexOption.IGNORE_CASE)
		val match = httpRegex.find(raw)
		val url: String = match?.value ?: raw
		// 去掉首尾的空白、引号和尖括号
		var cleaned = url.trim { it.isWhitespace() || it in "'\"`<>\u2018\u2019\u201C\u201D" }
		// Removes embedded carriage returns, newlines and tabs that survive the trim, such as a
		// line break pasted inside the address.
		cleaned = cleaned.replace(Regex("[\r\n\t]+"), "")
		if (cleaned.startsWith("http://", ignoreCase = true) ||
			cleaned.startsWith("https://", ignoreCase = true)) return cleaned
		return ""
	}

	fun getSrc(): String { return src }

	fun setTitle(value: String) { title = value }

	fun getTitle(): String { return title }

	fun setSinger(value: String) { singer = value }

	fun getSinger(): String { return singer }

	/**
	 * Returns 0 when there is no player or the player throws, e.g. before preparation;
	 * milliseconds are converted to seconds.
	 */
	fun getCurrentTime(): Double {
		val player = mediaPlayer ?: return 0.0
		return try { player.getCurrentPosition() / 1000.0 } catch (e: Exception) { 0.0 }
	}

	/**
	 * Same fallback as getCurrentTime: 0 when there is no player or the call fails, otherwise
	 * milliseconds divided by 1000.
	 */
	fun getDuration(): Double {
		val player = mediaPlayer ?: return 0.0
		return try { player.getDuration() / 1000.0 } catch (e: Exception) { 0.0 }
	}

	fun isPlaying(): Boolean {
		val player = mediaPlayer ?: return false
		return try { player.isPlaying() } catch (e: Exception) { false }
	}

	/**
	 * Pushes the line straight into session metadata; without a session, updateMetadata returns
	 * and the line is only stored.
	 */
	fun setLyricLine(line: String) {
		currentLyricLine = line
		updateMetadata()
	}

	/**
	 * The address is stored before the load starts, so the loader's staleness check sees this
	 * value as current.
	 */
	fun setCoverImgUrl(value: String) {
		coverImgUrl = value
		loadCoverBitmap(value)
	}

	fun getCoverImgUrl(): String { return coverImgUrl }

	/** 播放 */
	fun play() {
		// With an empty address, play() only reports an error; no service is started and no player
		// is created.
		if (src.isEmpty()) {
			for (it in listeners.toList()) {
				try { it.onNativeError("音频地址为空") } catch (e: Exception) {}
			}
			return
		}
		val ctx = getContext()
		if (ctx == null) {
			for (it in listeners.toList()) {
				try { it.onNativeError("无法获取应用上下文，播放失败") } catch (e: Exception) {}
			}
			console.log("play() 失败: getContext() 返回 null")
			return
		}
		// The reuse path resumes the existing prepared player. Otherwise, including while an
		// earlier preparation is still running, the service is started and the player is
		// re-prepared from scratch.
		if (prepared && mediaPlayer != null) {
			// 已初始化，直接播放
			startPlayback()
		} else {
			// 首次播放，初始化 MediaPlayer
			console.log("play() 首次播放，准备初始化 MediaPlayer，src=" + src)
			startForegroundService(ctx)
			initMediaPlayer(ctx)
		}
	}

	/** 暂停 */
	fun pause() {
		// If pause() throws, the method returns right after the error report, so the wake lock,
		// polling, listeners and session keep their playing state.
		val player = mediaPlayer ?: return
		try {
			if (player.isPlaying()) {
				player.pause()
			}
		} catch (e: Exception) {
			for (it in listeners.toList()) {
				try { it.onNativeError("暂停失败: " + e.message) } catch (e2: Exception) {}
			}
			return
		}
		// Listeners hear onNativePause even if the player was not playing. Audio focus is kept;
		// only stop() gives it up.
		releaseWakeLock()
		stopProgressPolling()
		notifyListeners { l -> l.onNativePause() }
		updatePlaybackState(false)
		updateNotification()
	}

	/** 停止播放 */
	fun stop() {
		// Polling and the wake lock stop before the player is released, so no tick reads a
		// released player. Focus is abandoned before the audioManager reference could go stale.
		stopProgressPolling()
		releaseWakeLock()
		abandonAudioFocus()
		val player = mediaPlayer
		if (player != null) {
			try { if (player.isPlaying()) { player.stop() } } catch (e: Exception) {}
			try { player.release() } catch (e: Exception) {}
			// The player is dropped entirely, so the next play() allocates a new MediaPlayer and
			// starts the service again.
			mediaPlayer = null
		}
		try { val session = mediaSession; if (session != null) { session.release() } } catch (e: Exception) {}
		mediaSession = null
		val ctx = getContext()
		if (ctx != null) {
			try { (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(NOTIFICATION_ID) } catch (e: Exception) {}
			try { ctx.stopService(Intent(ctx, AudioPlayerService::class.java)) } catch (e: Exception) {}
		}
		// Clearing prepared and the service's player reference means a later play() goes through
		// the full initialisation path.
		prepared = false
		coverBitmap = null
		AudioPlayerService.currentPlayer = null
		// The identity check leaves a newer instance registered if one replaced this one.
		if (instance === this) instance = null
		notifyListeners { l -> l.onNativeStop() }
	}

	/** 重置状态，为播放新歌做准备 */
	fun resetForNewSong() {
		// Unlike stop(), this keeps the session, notification and service. The player is returned
		// to the idle state for reuse.
		stopProgressPolling()
		val player = mediaPlayer
		if (player != null) {
			try { if (player.isPlaying()) { player.stop() } } catch (e: Exception) {}
			try {
				player.reset()
			} catch (e: Exception) {
				// If reset fails, the player is released and dropped, so initMediaPlayer creates a
				// new one.
				try { player.release() } catch (e2: Exception) {}
				mediaPlayer = null
			}
		}
		// With prepared false, the next play() or notification resume re-runs initMediaPlayer on
		// the current src.
		prepared = false
		updateMetadata()
		updateNotification()
	}

	/** 跳转到指定时间（秒） */
	fun seek(seconds: Double) {
		val player = mediaPlayer ?: return
		// Seconds are truncated to whole milliseconds, e.g. 12.3456 becomes 12345; the value is
		// not clamped to the duration.
		val ms = (seconds * 1000).toInt()
		try {
			player.seekTo(ms)
			// Reads the live playing flag, so seeking while paused keeps the session in the paused
			// state.
			updatePlaybackState(isPlaying())
			updateNotification()
		} catch (e: Exception) {
			for (it in listeners.toList()) { try { it.onNativeError("跳转失败: " + e.message) } catch (e2: Exception) {} }
		}
	}

	/** 最近一次设置的音量值（准备完成后恢复） */
	private var savedVolume: Float = 1.0f

	/** 立即设置音量 —— 0.0 ~ 1.0 */
	fun setVolume(volume: Double) {
		try {
			// Clamped before storing, so 1.5 becomes 1.0 and -0.2 becomes 0.0. It is stored even
			// when no player exists, so onPrepared can apply it later.
			val vol = volume.toFloat().coerceIn(0f, 1f)
			savedVolume = vol
			val player = mediaPlayer
			if (player != null) {
				player.setVolume(vol, vol)
			}
		} catch (e: Exception) {
			for (it in listeners.toList()) { try { it.onNativeError("设置音量失败: " + e.message) } catch (e2: Exception) {} }
		}
	}

	/** 从通知栏触发上一首 */
	fun onPrevFromNotification() {
		// Only relays the request to listeners; choosing and loading the previous track is left to
		// them.
		notifyListeners { l -> l.onNativePrev() }
	}

	/** 从通知栏触发下一首 */
	fun onNextFromNotification() {
		// Same as the previous-track relay: listeners decide what plays next.
		notifyListeners { l -> l.onNativeNext() }
	}

	/** 从通知栏触发播放/暂停切换 */
	fun onPlayPauseFromNotification() {
		// Resume falls back to play() when nothing is prepared, so a notification tap after stop
		// or reset re-initialises from src.
		if (isPlaying()) { pause() } else { resumePlayback() }
	}

	/** 构建前台通知 */
	fun buildForegroundNotification(ctx: Context): Notification {
		// The channel is ensured before building so that the O+ builder's channel id refers to an
		// existing channel.
		createNotificationChannel(ctx)
		return buildNotification(ctx, isPlaying())
	}

	// ==================== 内部方法 ====================

	/** 启动前台播放服务 */
	private fun startForegroundService(ctx: Context) {
		// The player reference is assigned before the start intent is sent.
		AudioPlayerService.currentPlayer = this
		val intent = Intent(ctx, AudioPlayerService::class.java).apply { action = AudioPlayerService.ACTION_START }
		try {
			// If the foreground start throws, a plain start is tried. If that also fails it is
			// only logged, and play() still goes on to initMediaPlayer.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { ctx.startForegroundService(intent) } else { ctx.startService(intent) }
		} catch (e: Exception) {
			console.log("启动前台服务失败，降级为普通服务: " + e.message)
			try { ctx.startService(intent) } catch (e2: Exception) { console.log("降级启动服务也失败: " + e2.message) }
		}
	}

	/** 获取 WakeLock（PARTIAL_WAKE_LOCK），防止 CPU 休眠导致播放中断 */
	private fun acquireWakeLock() {
		// Uses the application context and skips when a lock is still held. Reference counting is
		// off, so the single release in releaseWakeLock frees it regardless of how many acquires
		// happened.
		try {
			val appCtx = UTSAndroid.getAppContext()
			if (appCtx == null) {
				console.log("acquireWakeLock: context 为空，跳过")
				return
			}
			val pm = appCtx.getSystemService(Context.POWER_SERVICE) as PowerManager
			val existing = wakeLock
			if (existing != null && existing.isHeld) return
			val wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LosferAudioPlayer:MusicWakeLock")
			wl.setReferenceCounted(false)
			// 10 * 60 * 1000 = 600000 ms, so the lock lapses on its own after ten minutes.
			// startPlayback is the only caller, and it acquires a new lock on its next run once
			// isHeld is false.
			wl.acquire(10 * 60 * 1000L)
			wakeLock = wl
		} catch (e: Exception) {
			console.log("获取 WakeLock 失败: " + e.message)
		}
	}

	/** 释放 WakeLock */
	private fun releaseWakeLock() {
		// Safe to call repeatedly: an unheld or missing lock is skipped.
		try {
			val wl = wakeLock
			if (wl != null && wl.isHeld) { wl.release() }
		} catch (e: Exception) {
			console.log("释放 WakeLock 失败: " + e.message)
		}
	}

	/** 请求音频焦点 —— 播放前获取系统的音频焦点 */
	private fun requestAudioFocus() {
		try {
			// Already holding focus makes this a no-op, so repeated startPlayback calls do not
			// stack requests.
			if (hasAudioFocus) return
			// TTS 播报进行中时不重新请求焦点，避免打断播报
			if (AudioPlayerService.isTtsPlaying) {
				console.log("[音乐播放器] TTS 播报中，跳过重新请求焦点（避免腰斩播报）")
				return
			}
			// The AudioManager is kept so abandonAudioFocus can reach it later.
			val ctx = getContext() ?: return
			val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
			audioManager = am
			val result: Int
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// The request object is built once and reused, so the abandon call can pass the
				// same object that was granted.
				if (audioFocusRequest == null) {
					audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
						.setAudioAttributes(
							AudioAttributes.Builder()
								.setUsage(AudioAttributes.USAGE_MEDIA)
								.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
								.build()
						)
						.setOnAudioFocusChangeListener(focusChangeListener)
						.setAcceptsDelayedFocusGain(true)
						.build()
				}
				// Playback has already been started by the caller, so a denied request leaves
				// music playing with hasAudioFocus still false.
				result = am.requestAudioFocus(audioFocusRequest!!)
			} else {
				@Suppress("DEPRECATION")
				result = am.requestAudioFocus(
					focusChangeListener,
					AudioManager.STREAM_MUSIC,
					AudioManager.AUDIOFOCUS_GAIN
				)
			}
			// 只有 GRANTED 或 DELAYED 才标记为持有焦点
			if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED || result == AudioManager.AUDIOFOCUS_REQUEST_DELAYED) {
				hasAudioFocus = true
				console.log("[音乐播放器] 音频焦点请求成功 (result=$result)")
			} else {
				console.warn("[音乐播放器] 音频焦点请求被拒绝 (result=$result)")
			}
		} catch (e: Exception) {
			console.warn("[音乐播放器] 请求音频焦点异常: ${e.message}")
		}
	}

	/** 释放音频焦点 */
	private fun abandonAudioFocus() {
		try {
			if (!hasAudioFocus) return
			// Without a stored AudioManager no request was ever made, so there is nothing to
			// abandon.
			val am = audioManager ?: return
			val result: Int
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				result = am.abandonAudioFocusRequest(audioFocusRequest ?: return)
			} else {
				@Suppress("DEPRECATION")
				result = am.abandonAudioFocus(focusChangeListener)
			}
			hasAudioFocus = false
			console.log("[音乐播放器] 释放音频焦点 (result=$result)")
		} catch (e: Exception) {
			console.warn("[音乐播放器] 释放音频焦点异常: ${e.message}")
		}
	}

	/**
	 * 音频焦点变化监听器
	 *
	 * 短暂失去焦点时不改变播放，音量由 duck.js 处理；
	 * 永久失去焦点时暂停播放；重新获得焦点时不自动恢复。
	 */
	private val focusChangeListener = object : AudioManager.OnAudioFocusChangeListener {
		// Only permanent loss changes playback here; transient loss and regain are logged and
		// leave the player as it is.
		override fun onAudioFocusChange(focusChange: Int) {
			when (focusChange) {
				AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
				AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
					// 短暂失去焦点，由 duck.js 统一处理音量
					console.log("[音乐播放器] 短暂失去音频焦点，由 duck.js 处理音量")
				}
				AudioManager.AUDIOFOCUS_LOSS -> {
					// 永久失去焦点，暂停播放
					console.log("[音乐播放器] 永久失去音频焦点，暂停播放")
					// pause() stops the progress loop and tells the listeners; the player stays
					// prepared, so the next play() or resume continues with start(). The focus is
					// gone, so that start() asks for it again.
					wasPlayingBeforeFocusLoss = prepared
					hasAudioFocus = false
					if (prepared) pause()
				}
				AudioManager.AUDIOFOCUS_GAIN -> {
					// 重新获得焦点，不自动恢复播放
					console.log("[音乐播放器] 重新获得音频焦点（不自动恢复）")
				}
			}
		}
	}

	/** 播放完成 */
	private fun onCompletion() {
		// The player is not reset and stays prepared, so a later play() or resume calls start()
		// again. Audio focus is kept.
		releaseWakeLock()
		notifyListeners { l -> l.onNativeEnded() }
		updatePlaybackState(false)
		updateNotification()
	}

	/** 恢复播放 */
	private fun resumePlayback() {
		// A prepared player simply restarts; otherwise the full play() path re-checks src and
		// context.
		if (prepared && mediaPlayer != null) {
			startPlayback()
		} else {
			play()
		}
	}

	/** 开始/继续播放 */
	private fun startPlayback() {
		// start() is only called when not already playing. If it throws, the wake lock, focus,
		// polling and state updates are all skipped and an error is reported instead.
		val player = mediaPlayer ?: return
		try {
			if (!player.isPlaying()) player.start()
			acquireWakeLock()
			requestAudioFocus()
			notifyListeners { l -> l.onNativePlay() }
			startProgressPolling()
			updatePlaybackState(true)
			updateNotification()
		} catch (e: Exception) {
			for (it in listeners.toList()) { try { it.onNativeError("播放失败: " + e.message) } catch (e2: Exception) {} }
		}
	}

	/** 初始化 MediaPlayer 实例并设置监听器 */
	private fun initMediaPlayer(ctx: Context) {
		// A player left by resetForNewSong, an error or a preparation still running is reset to
		// idle and reused instead of allocating a new one.
		if (mediaPlayer == null) mediaPlayer = MediaPlayer() else mediaPlayer!!.reset()
		// From here on, the player is always non-null for the rest of the setup.
		val player = mediaPlayer!!
		try {
			// 使用音乐类型的音频属性
			player.setAudioAttributes(AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).setUsage(AudioAttributes.USAGE_MEDIA).build())
			try {
				// The Uri form is tried first with the context; the plain string form is the
				// fallback. When both fail, an error is reported and the method returns before
				// prepareAsync, leaving prepared false.
				player.setDataSource(ctx, Uri.parse(src))
			} catch (e: Exception) {
				console.log("setDataSource(Uri) 失败，尝试字符串版本: " + e.message)
				try { player.setDataSource(src) } catch (e2: Exception) {
					console.log("setDataSource(String) 也失败: " + e2.message)
					for (it in listeners.toList()) { try { it.onNativeError("设置数据源失败，地址可能无效") } catch (e3: Exception) {} }
					return
				}
			}
			console.log("setDataSource 成功，开始 prepareAsync，src=" + src)
				// Listeners are attached before prepareAsync so that the prepared and error
				// callbacks cannot be missed.
				player.setOnPreparedListener { onPrepared() }
				player.setOnCompletionListener { onCompletion() }
				// Code -38 is only logged; every other code is forwarded with its what and extra
				// values. Returning true marks the error handled, so MediaPlayer does not call the
				// completion listener afterwards.
				player.setOnErrorListener { _, what, extra ->
					if (what == -38) { console.log("忽略瞬态错误 code=" + what + " extra=" + extra) }
					else {
						console.log("MediaPlayer onError: code=" + what + " extra=" + extra + " src=" + src)
						for (it in listeners.toList()) { try { it.onNativeError("播放出错 code=" + what + " extra=" + extra) } catch (e2: Exception) {} }
					}
					true
				}
				// Buffering start maps to waiting and buffering end to canplay; other info codes
				// are ignored but still reported as handled.
				player.setOnInfoListener { _, what, _ ->
					when (what) {
						MediaPlayer.MEDIA_INFO_BUFFERING_START -> { for (it in listeners.toList()) { try { it.onNativeWaiting() } catch (e2: Exception) {} } }
						MediaPlayer.MEDIA_INFO_BUFFERING_END -> { for (it in listeners.toList()) { try { it.onNativeCanplay() } catch (e2: Exception) {} } }
					}
					true
				}
				// The percent is clamped to 0..100 before it reaches listeners.
				player.setOnBufferingUpdateListener { _, percent ->
					val pct = percent.coerceIn(0, 100)
					for (it in listeners.toList()) { try { it.onNativeBufferingUpdate(pct) } catch (e2: Exception) {} }
				}
			// Returns at once; onPrepared runs later through the listener set above.
			player.prepareAsync()
		} catch (e: IOException) {
			// Each exception class gets its own message prefix, and none of them rethrows.
			for (it in listeners.toList()) { try { it.onNativeError("数据源加载失败: " + e.message) } catch (e2: Exception) {} }
		} catch (e: IllegalStateException) {
			for (it in listeners.toList()) { try { it.onNativeError("播放器状态异常: " + e.message) } catch (e2: Exception) {} }
		} catch (e: Exception) {
			for (it in listeners.toList()) { try { it.onNativeError("初始化失败: " + e.message) } catch (e2: Exception) {} }
		}
	}

	/** MediaPlayer 准备完成回调 */
	private fun onPrepared() {
		// The session is created lazily on the first preparation. initMediaSession returns early
		// when one exists, so later songs reuse it.
		prepared = true
		val ctx = getContext()
		if (ctx != null) initMediaSession(ctx)
		// 准备完成后恢复保存的音量
		val player = mediaPlayer
		if (player != null) {
			val vol = savedVolume
			// Applies the volume last given to setVolume while the player was not ready.
			try { player.setVolume(vol, vol) } catch (e: Exception) {}
		}
		updateMetadata()
		updateNotification()
		// Listeners get canplay before startPlayback, so preparation always flows straight into
		// playback.
		notifyListeners { l -> l.onNativeCanplay() }
		startPlayback()
	}

	/** 把标题（或当前歌词）、歌手、封面和时长写入 MediaSession metadata */
	private fun updateMetadata() {
		val session = mediaSession ?: return
		// A current lyric line takes precedence over the song title, e.g. with a lyric set the
		// lock screen shows the lyric and the singer.
		val displayTitle = if (currentLyricLine.isNotEmpty()) currentLyricLine else title
		val builder = MediaMetadata.Builder()
			.putString(MediaMetadata.METADATA_KEY_TITLE, displayTitle)
			.putString(MediaMetadata.METADATA_KEY_ARTIST, singer)
		val bmp = coverBitmap
		if (bmp != null) { builder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, bmp) }
		val player = mediaPlayer
		// Duration is in milliseconds; if the call throws, the duration key is simply omitted.
		if (player != null) { try { builder.putLong(MediaMetadata.METADATA_KEY_DURATION, player.getDuration().toLong()) } catch (e: Exception) {} }
		session.setMetadata(builder.build())
	}

	/** 更新 MediaSession 播放状态 */
	private fun updatePlaybackState(isPlaying: Boolean) {
		val session = mediaSession ?: return
		// Only playing and paused are published. The actions mask advertises play, pause, toggle,
		// skip, seek and stop to media controllers.
		val state = if (isPlaying) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED
		val player = mediaPlayer
		var position: Long = 0
		if (player != null) { try { position = player.getCurrentPosition().toLong() } catch (e: Exception) {} }
		// Position is the current millisecond offset (0 if unreadable), with playback speed 1.0.
		session.setPlaybackState(
			PlaybackState.Builder()
				.setActions(
					PlaybackState.ACTION_PLAY or
					PlaybackState.ACTION_PAUSE or
					PlaybackState.ACTION_PLAY_PAUSE or
					PlaybackState.ACTION_SKIP_TO_NEXT or
					PlaybackState.ACTION_SKIP_TO_PREVIOUS or
					PlaybackState.ACTION_SEEK_TO or
					PlaybackState.ACTION_STOP
				)
				.setState(state, position, 1.0f)
				.build()
		)
	}

	/** 初始化 MediaSession */
	private fun initMediaSession(ctx: Context) {
		if (mediaSession != null) return
		try {
			val session = MediaSession(ctx, "losfer_audio_player")
			// Transport controls from the system route into the same public methods the app uses.
			// onSeekTo receives milliseconds, e.g. 90500 becomes seek(90.5).
			session.setCallback(object : MediaSession.Callback() {
				override fun onPlay() {
					resumePlayback()
				}
				override fun onPause() {
					pause()
				}
				override fun onSkipToPrevious() {
					for (it in listeners.toList()) { try { it.onNativePrev() } catch (e: Exception) {} }
				}
				override fun onSkipToNext() {
					for (it in listeners.toList()) { try { it.onNativeNext() } catch (e: Exception) {} }
				}
				override fun onSeekTo(pos: Long) {
					seek(pos / 1000.0)
				}
				override fun onStop() {
					stop()
				}
			})
			// Metadata and a paused state are published right after activation; onPrepared's
			// startPlayback then switches the state to playing.
			session.setActive(true)
			mediaSession = session
			updateMetadata()
			updatePlaybackState(false)
		} catch (e: Exception) {
			console.log("MediaSession 初始化失败: " + e.message)
			// On failure the session stays null, and every update method that needs it returns
			// early.
			mediaSession = null
		}
	}

	/** 创建通知渠道（Android 8.0+） */
	private fun createNotificationChannel(ctx: Context) {
		// A channel's importance cannot be changed once created, so a channel with any other
		// importance is deleted and recreated at the default level. Sound, vibration and lights
		// are disabled.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			try {
				val manager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
				val existing = manager.getNotificationChannel(CHANNEL_ID)
				// 如果渠道已存在且重要性正确，直接复用，避免重复创建
				if (existing != null) {
					if (existing.importance == NotificationManager.IMPORTANCE_DEFAULT) { return }
					manager.deleteNotificationChannel(CHANNEL_ID)
				}
				val channel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT)
				channel.setDescription("音乐播放通知")
				channel.setSound(null, null)
				channel.enableVibration(false)
				channel.enableLights(false)
				channel.setBypassDnd(false)
				manager.createNotificationChannel(channel)
			} catch (e: Exception) {
				console.log("通知渠道创建失败: " + e.message)
			}
		}
	}

	/** 构建通知（带 fallback） */
	private fun buildNotification(ctx: Context, playing: Boolean): Notification {
		// Any exception while building the full notification falls back to a plain ongoing
		// notification with only title and singer.
		try { return buildNotificationInternal(ctx, playing) }
		catch (e: Exception) {
			console.log("通知构建失败，降级为简单通知: " + e.message)
			return buildFallbackNotification(ctx, playing)
		}
	}

	/**
	 * Has no actions or large icon; the channel is ensured again because this path can be reached
	 * without a prior call.
	 */
	private fun buildFallbackNotification(ctx: Context, playing: Boolean): Notification {
		createNotificationChannel(ctx)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			return Notification.Builder(ctx, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(title).setContentText(singer)
				.setOngoing(true).setOnlyAlertOnce(true)
				.build()
		} else {
			@Suppress("DEPRECATION")
			return Notification.Builder(ctx)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(title).setContentText(singer)
				.setOngoing(true).setOnlyAlertOnce(true)
				.build()
		}
	}

	/** 构建带播放控制按钮的通知（内部方法） */
	private fun buildNotificationInternal(ctx: Context, playing: Boolean): Notification {
		// Icon and label reflect the playing argument, so the middle button offers pause while
		// playing and play while paused.
		val playPauseIcon = if (playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play
		val playPauseLabel = if (playing) "暂停" else "播放"
		val bmp = coverBitmap
		// 只有 Android < 8.0 读取播放进度用于进度条
		val isLegacy = Build.VERSION.SDK_INT < Build.VERSION_CODES.O
		var totalMs = 0
		var currentMs = 0
		if (isLegacy) {
			val player = mediaPlayer
			if (player != null) {
				try {
					totalMs = player.getDuration()
					currentMs = player.getCurrentPosition()
					// A non-positive duration gives no progress bar rather than a zero-length one.
					if (totalMs <= 0) { totalMs = 0; currentMs = 0 }
				} catch (e: Exception) { totalMs = 0; currentMs = 0 }
			}
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			val mediaStyle = Notification.MediaStyle()
			val session = mediaSession
			if (session != null) { mediaStyle.setMediaSession(session.getSessionToken()) }
			// Indices 0, 1 and 2 refer to the previous, play/pause and next actions in the order
			// they are added below, so that order must be kept.
			mediaStyle.setShowActionsInCompactView(0, 1, 2)
			val builder = Notification.Builder(ctx, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(title)
				.setContentText(singer)
				.setVisibility(Notification.VISIBILITY_PUBLIC)
				.setOngoing(true)
				.setOnlyAlertOnce(true)
				.setStyle(mediaStyle)
			if (bmp != null) { builder.setLargeIcon(bmp) }
			if (totalMs > 0) {
				builder.setProgress(totalMs, currentMs, false)
			}
			builder.addAction(
				Notification.Action.Builder(
					Icon.createWithResource(ctx, android.R.drawable.ic_media_previous),
					"上一首",
					buildPendingIntent(ctx, AudioPlayerService.ACTION_PREV)
				).build()
			)
			builder.addAction(
				Notification.Action.Builder(
					Icon.createWithResource(ctx, playPauseIcon),
					playPauseLabel,
					buildPendingIntent(ctx, AudioPlayerService.ACTION_PLAY_PAUSE)
				).build()
			)
			builder.addAction(
				Notification.Action.Builder(
					Icon.createWithResource(ctx, android.R.drawable.ic_media_next),
					"下一首",
					buildPendingIntent(ctx, AudioPlayerService.ACTION_NEXT)
				).build()
			)
			return builder.build()
		} else {
			// The pre-O branch uses the compat builder and, unlike the O+ branch, adds a fourth
			// close action that sends the stop action.
			val builder = NotificationCompat.Builder(ctx, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(title)
				.setContentText(singer)
				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
				.setOngoing(true)
				.setOnlyAlertOnce(true)
				if (bmp != null) { builder.setLargeIcon(bmp) }
				if (totalMs > 0) { builder.setProgress(totalMs, currentMs, false) }
			builder.addAction(
				NotificationCompat.Action.Builder(
					IconCompat.createWithResource(ctx, android.R.drawable.ic_media_previous),
					"上一首",
					buildPendingIntent(ctx, AudioPlayerService.ACTION_PREV)
				).build()
			)
			builder.addAction(
				NotificationCompat.Action.Builder(
					IconCompat.createWithResource(ctx, playPauseIcon),
					playPauseLabel,
					buildPendingIntent(ctx, AudioPlayerService.ACTION_PLAY_PAUSE)
				).build()
			)
			builder.addAction(
				NotificationCompat.Action.Builder(
					IconCompat.createWithResource(ctx, android.R.drawable.ic_media_next),
					"下一首",
					buildPendingIntent(ctx, AudioPlayerService.ACTION_NEXT)
				).build()
			)
			// 关闭通知（停止播放服务）
			builder.addAction(
				NotificationCompat.Action.Builder(
					IconCompat.createWithResource(ctx, android.R.drawable.ic_menu_close_clear_cancel),
					"关闭",
					buildPendingIntent(ctx, AudioPlayerService.ACTION_STOP)
				).build()
			)
			return builder.build()
		}
	}

	/** 构建 PendingIntent，通过 BroadcastReceiver 处理通知按钮事件 */
	private fun buildPendingIntent(ctx: Context, action: String): PendingIntent {
		// Targets the receiver class explicitly. The request code is the action's hash, so each
		// button gets its own PendingIntent instead of overwriting another's.
		val intent = Intent(ctx, AudioControlReceiver::class.java).apply { this.action = action }
		// Android 12+ 必须显式指定 PendingIntent 的可变性
		val flags = PendingIntent.FLAG_UPDATE_CURRENT or
			(if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_IMMUTABLE else 0)
		// FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent. 31 is the API level
		// from which the mutability flag is required.
		return PendingIntent.getBroadcast(ctx, action.hashCode(), intent, flags)
	}

	/** 更新前台通知，只有内容变化时才发送 */
	private fun updateNotification() {
		// Without a context, the update is skipped.
		val ctx = getContext() ?: return
		try {
			// 构建通知内容签名，只有变化时才重新发送
			val signature = "$title|$singer|${isPlaying()}|${coverBitmap != null}"
			if (signature == lastNotificationSignature) return
			lastNotificationSignature = signature
			createNotificationChannel(ctx)
			val manager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
			manager.notify(NOTIFICATION_ID, buildNotification(ctx, isPlaying()))
		} catch (e: Exception) {
			console.log("通知更新失败: " + e.message)
		}
	}

	/** 异步加载封面图片 */
	private fun loadCoverBitmap(url: String) {
		// An empty address clears the cover at once and refreshes both surfaces on the calling
		// thread.
		if (url.isEmpty()) { coverBitmap = null; updateNotification(); updateMetadata(); return }
		// The download runs on a new thread with 5000 ms connect and read timeouts, and the stream
		// is closed by use after decoding.
		Thread {
			var conn: HttpURLConnection? = null
			try {
				conn = URL(url).openConnection() as HttpURLConnection
				conn.connectTimeout = 5000; conn.readTimeout = 5000; conn.doInput = true
				conn.connect()
				val inputStream: InputStream = conn.getInputStream()
				val bitmap = inputStream.use { BitmapFactory.decodeStream(it) }
				// A failed decode keeps the previous cover, and a cover that is no longer the
				// current address is dropped.
				if (bitmap != null && url == coverImgUrl) {
					coverBitmap = bitmap
					// Refreshes go back through the main-thread handler so notification and
					// session updates run on the main thread.
					handler.post {
						updateNotification()
						updateMetadata()
					}
				}
			} catch (e: Exception) { console.log("封面加载失败: " + e.message) } finally { conn?.disconnect() }
		}.start()
	}

	/** 获取可用的 Context（优先 Activity，fallback 到 Application Context） */
	private fun getContext(): Context? {
		// An activity, when available, is preferred; otherwise the application context is
		// returned, and null means neither exists.
		val activity = UTSAndroid.getUniActivity()
		if (activity != null) return activity
		return UTSAndroid.getAppContext()
	}

	/** 启动进度轮询 */
	private fun startProgressPolling() {
		// Removing any pending tick first guarantees only one polling loop, even when
		// startPlayback runs repeatedly.
		stopProgressPolling()
		handler.post(progressRunnable)
	}

	/** 停止进度轮询 */
	private fun stopProgressPolling() {
		handler.removeCallbacks(progressRunnable)
	}
}

// 简单的下载进度管理
private val activeDownloads = mutableMapOf<Long, Triple<DownloadListener, String, Int>>() // id -> (listener, filePath, lastProgress)

// 主线程 Handler，用于跨线程回调
private val mainHandler = Handler(Looper.getMainLooper())

// 设置下载完成回调
private val downloadCompleteReceiver = object : BroadcastReceiver() {
    // One receiver serves all downloads. Ids not in the map, such as downloads from elsewhere or
    // an already handled id, are ignored.
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null || intent.action != DownloadManager.ACTION_DOWNLOAD_COMPLETE) return
        val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
        if (id == -1L) return
        val entry = activeDownloads[id] ?: return
        val (listener, filePathRaw, _) = entry
        var filePath = filePathRaw
        // The entry is removed before querying, so a repeated broadcast for this id returns early
        // and the progress poll stops on its next tick.
        activeDownloads.remove(id)

        try {
            // A null context leaves the DownloadManager null, which is reported as a plain
            // failure.
            val dm = (context?.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager)
            if (dm != null) {
                // The query is filtered by this id, so at most the one matching row is read.
                val cursor = dm.query(DownloadManager.Query().setFilterById(id))
                if (cursor != null && cursor.moveToFirst()) {
                    val statusIdx = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                    val status = cursor.getInt(statusIdx)
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        // 获取 local_uri 后统一用 URI 解析
                        val localUriIdx = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)
                        val localUriStr = cursor.getString(localUriIdx)
                        if (localUriStr != null) {
                            val uri = Uri.parse(localUriStr)
                            val pathFromUri = uri.path
                            if (pathFromUri != null) {
                                filePath = pathFromUri
                            }
                        }
                        println("[系统下载] 成功: " + filePath)
                        // Success posts 100 percent and then the final path, in that order, on the
                        // main thread.
                        mainHandler.post {
                            listener.onProgress(100)
                            listener.onSuccess(filePath)
                        }
                    } else {
                        // 查询失败原因
                        val reasonIdx = cursor.getColumnIndex(DownloadManager.COLUMN_REASON)
                        val reason = cursor.getInt(reasonIdx)
                        println("[系统下载] 失败 status=" + status + " reason=" + reason)
                        // The failure message carries the raw status and reason codes from the
                        // download row.
                        mainHandler.post {
                            listener.onError("下载失败 (status=" + status + ", reason=" + reason + ")")
                        }
                    }
                    cursor.close()
                } else {
                    cursor?.close()
                    mainHandler.post {
                        listener.onError("下载失败")
                    }
                }
            } else {
                mainHandler.post {
                    listener.onError("下载失败")
                }
            }
        } catch (e: Exception) {
            println("[系统下载] 查询异常: " + e.message)
            mainHandler.post {
                listener.onError("下载失败: " + e.message)
            }
        }
    }
}

/**
 * Without an application context, the error is reported synchronously and nothing is queued.
 */
fun downloadWithSystemManager(url: String, fileName: String, listener: DownloadListener) {
    val context = UTSAndroid.getAppContext()
    if (context == null) {
        listener.onError("无法获取应用上下文")
        return
    }

    try {
        val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val request = DownloadManager.Request(Uri.parse(url)).apply {
            setTitle(fileName)
            setDescription("正在下载...")
            setMimeType("audio/mpeg")
            // Any of Wi-Fi or mobile data is allowed, and the system notification stays visible
            // after completion.
            setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            // 使用应用专属外部目录
            setDestinationInExternalFilesDir(context, Environment.DIRECTORY_MUSIC, fileName)
            // 模拟浏览器请求头
            addRequestHeader("User-Agent", "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36")
            addRequestHeader("Referer", "https://www.kuwo.cn/")
        }

        // The id returned here is the key that the receiver and the poll use to find this
        // download's listener and path.
        val id = dm.enqueue(request)
        println("[系统下载] 已加入下载队列 id=" + id + ", file=" + fileName)

        // 注册下载完成监听
        try {
            val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            // Registration happens after enqueueing, and a failure to register is silently
            // ignored.
            context.registerReceiver(downloadCompleteReceiver, filter)
        } catch (e: Exception) {
            // 忽略
        }

        // 记录回调
        val filePath = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC).toString() + "/" + fileName
        // lastProgress starts at -1 so the first poll reports even 0 percent.
        activeDownloads[id] = Triple(listener, filePath, -1)

        // 开始轮询进度
        pollDownloadProgress(dm, id)
    } catch (e: Exception) {
        e.printStackTrace()
        println("[系统下载] 创建任务失败: " + e.javaClass.getName() + ": " + e.message)
        // Setup failures are reported on the caller's thread rather than through the main handler.
        listener.onError("创建下载任务失败: " + e.message)
    }
}

/**
 * Ticks every 300 ms on the main handler. It stops when the map entry is gone or the status is
 * successful or failed, leaving the final callbacks to the receiver.
 */
private fun pollDownloadProgress(dm: DownloadManager, downloadId: Long) {
    val interval = 300L

    object : Runnable {
        override fun run() {
            val entry = activeDownloads[downloadId] ?: return
            val (listener, filePath, lastProgress) = entry
            var cursor: Cursor? = null
            var shouldContinue = true
            try {
                cursor = dm.query(DownloadManager.Query().setFilterById(downloadId))
                if (cursor != null && cursor.moveToFirst()) {
                    val statusIdx = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                    // A missing status column is treated as failed, which ends polling.
                    val status = if (statusIdx >= 0) cursor.getInt(statusIdx) else DownloadManager.STATUS_FAILED

                    if (status == DownloadManager.STATUS_SUCCESSFUL ||
                        status == DownloadManager.STATUS_FAILED) {
                        // 下载结束，由 BroadcastReceiver 处理成功/失败回调
                        shouldContinue = false
                    } else {
                        val bytesIdx = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
                        val totalIdx = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
                        val bytesSoFar = if (bytesIdx >= 0) cursor.getLong(bytesIdx) else 0L
                        val totalBytes = if (totalIdx >= 0) cursor.getLong(totalIdx) else -1L

                        // With a known total the percent is bytes*100/total, e.g. 2,000,000 of
                        // 8,000,000 gives 25. Unknown totals divide by 4194304, so 2097152 bytes
                        // give 50, and the result is capped at 95, e.g. 6,000,000 bytes give 143
                        // and then 95.
                        val progress = if (totalBytes > 0) {
                            (bytesSoFar * 100 / totalBytes).toInt()
                        } else {
                            // 总大小未知时，用估算值 (假设 4MB 左右)
                            val estimated = 4194304L
                            Math.min(95, (bytesSoFar * 100 / estimated).toInt())
                        }
                        // Only changed values are stored back into the map and reported, so a
                        // stalled download emits nothing.
                        if (progress != lastProgress) {
                            activeDownloads[downloadId] = Triple(listener, filePath, progress)
                            listener.onProgress(progress)
                        }
                    }
                }
            } catch (e: Exception) {
                // A query exception only logs; shouldContinue stays true, so polling retries on
                // the next tick.
                println("[系统下载] 进度轮询异常: " + e.message)
            } finally {
                cursor?.close()
            }
            if (shouldContinue) {
                mainHandler.postDelayed(this, interval)
            }
        }
    }.let { mainHandler.postDelayed(it, interval) }
}
