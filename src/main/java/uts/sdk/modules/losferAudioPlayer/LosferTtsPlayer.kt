/*
 * Plays one audio clip at a time through a MediaPlayer, with an optional EnvironmentalReverb on
 * the output mix, and routes every teardown through cleanup(). play() first calls cleanup(), then
 * builds the player, attaches reverb, sets the completion and error listeners, takes a wake lock,
 * starts the foreground service, requests audio focus and starts playback. Completion, error and a
 * focus loss that lasts 500 ms each capture the listener, call cleanup() and only then notify it,
 * so resources are already released when the callback runs. cleanup() nulls the player, effect,
 * wake lock and listener, which is why stop() can be repeated. The constructor also starts a
 * TtsReverbHttpServer that is given this instance.
 */
package uts.sdk.modules.losferAudioPlayer

import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.audiofx.EnvironmentalReverb
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import io.dcloud.uts.UTSAndroid

// ============================================================
//  LosferTtsPlayer
//  独立 TTS 播放器：按地址播放音频，支持混响参数实时调节。
//  构造时启动本地混响 HTTP 服务。
// ============================================================

internal class LosferTtsPlayer {

	// ── 混响本地 HTTP 服务 ────────────────────────────────────────
	/** 本地 HTTP 混响合成服务 */
	private var httpServer: TtsReverbHttpServer? = null
	/// 底层 MediaPlayer 实例（每次 play 重建）
	private var mediaPlayer: MediaPlayer? = null

	/// EnvironmentalReverb 混响效果器（每次 play 重建）
	private var reverbEffect: EnvironmentalReverb? = null

	/// 当前监听器（用于内部 completion / error 回调通知）
	private var currentListener: TtsPlayerListener? = null

	/// 系统音频焦点管理
	private var audioManager: AudioManager? = null
	private var audioFocusRequest: AudioFocusRequest? = null
	private var hasAudioFocus = false

	/** 延迟停播任务句柄：用于在音频焦点丢失 500ms 宽限期内取消 */
	private var pendingFocusLossStop: Runnable? = null
	/**
	 * Bound to the main looper, so the delayed focus-loss stop runs on the main thread.
	 */
	private val focusHandler = Handler(Looper.getMainLooper())

	/** 音频焦点变化监听器（只处理永久丢失与重新获得） */
	private val focusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
		when (focusChange) {
			// Only the pending stop is cancelled; playback was never paused, so nothing needs
			// resuming.
			AudioManager.AUDIOFOCUS_GAIN -> {
				cancelPendingFocusLossStop()
				Log.i("LosferTtsPlayer", "重新获得音频焦点，继续播放")
			}
			AudioManager.AUDIOFOCUS_LOSS -> {
				Log.w("LosferTtsPlayer", "失去音频焦点，500ms 宽限期后停止")
				// Drops any earlier timer, so repeated LOSS events keep one task and restart the
				// 500 ms window.
				cancelPendingFocusLossStop()
				val task = Runnable {
					pendingFocusLossStop = null
					Log.w("LosferTtsPlayer", "焦点未恢复，主动停止并回调")
					// Captured before cleanup() clears currentListener; -9999.0 with extra 0.0 is
					// the error value reported for this case, separate from MediaPlayer's
					// what/extra codes.
					val l = currentListener
					cleanup()
					try { l?.onTtsError(-9999.0, 0.0) } catch (_: Exception) {}
				}
				pendingFocusLossStop = task
				focusHandler.postDelayed(task, 500)
			}
		}
	}

	/** 取消失焦延迟停播任务 */
	private fun cancelPendingFocusLossStop() {
		pendingFocusLossStop?.let {
			focusHandler.removeCallbacks(it)
			pendingFocusLossStop = null
		}
	}

	// 启动本地混响 HTTP 服务，失败时置空
	init {
		try {
			// If construction or start throws, httpServer stays null and playback still works
			// without it.
			httpServer = TtsReverbHttpServer(this)
			httpServer?.start()
		} catch (_: Exception) {
			httpServer = null
		}
	}

	/**
	 * 播放 TTS 音频（单条互斥，播放前自动停止上一次）。
	 *
	 * @param url     音频地址（支持 unifile://usr 路径，不支持 data: 内联）
	 * @param wet     混响湿声比 0–1（0=干声，仍然直连播放无混响）
	 * @param decay   混响衰减时长（秒）
	 * @param room    环境大小 0–1
	 * @param volume  音量 0–1
	 * @param listener 播放结束/出错回调
	 * @return true 表示播放启动成功；false 表示入参无效或初始化失败（listener 不会被调用）
	 */
	fun play(url: String, wet: Double, decay: Double, room: Double, volume: Double, listener: TtsPlayerListener): Boolean {
		// 停止上一次播放
		cleanup()

		// 入参校验：URL 为空或为 data: 内联时直接返回 false（不调用 listener）
		if (url.isEmpty() || url.startsWith("data:")) return false

		// Set only after validation, so a rejected call leaves the listener null, as cleanup()
		// left it.
		currentListener = listener

		try {
			val mp = MediaPlayer()
			mediaPlayer = mp
			mp.setAudioStreamType(AudioManager.STREAM_MUSIC)

			// 音量限制在 0–1 并应用到 MediaPlayer
			val vol = if (volume.isNaN() || volume < 0) 0f else (if (volume > 1) 1f else volume.toFloat())
			mp.setVolume(vol, vol)

			// 兼容 unifile://usr/... 协议路径：转换为实际文件系统路径
			var dataSource = url
			if (url.startsWith("unifile://usr")) {
				try {
					val filesDir = UTSAndroid.appContext?.getFilesDir()?.absolutePath
					if (filesDir != null) {
						dataSource = filesDir + url.substring("unifile://usr".length)
					}
				} catch (e: Exception) {
					// 保持原值，让 MediaPlayer 自己处理报错
				}
			}
			mp.setDataSource(dataSource)
			// Blocks the calling thread; a bad source throws here and ends in the catch, which
			// returns false without calling the listener.
			mp.prepare() // 同步 prepare，适合短音频

			// 附加混响效果器（按自定义参数即时生效）
			attachReverb(wet, decay, room)

			mp.setOnCompletionListener {
				val l = currentListener
				cleanup()
				l?.onTtsEnded()
			}

			mp.setOnErrorListener { _, what, extra ->
				val l = currentListener
				cleanup()
				l?.onTtsError(what.toDouble(), extra.toDouble())
				// Returning true marks the error as handled, so MediaPlayer does not also fire the
				// completion listener.
				true
			}

			// 后台播放增强：申请 WakeLock 防止锁屏后 CPU 休眠
			acquireWakeLock()
			// 后台播放增强：启动前台服务保持进程活跃
			startForegroundService()
			// 申请系统音频焦点
			requestAudioFocus()

			// Starts even if focus was denied; the focus result is not checked.
			mp.start()
			return true
		} catch (e: Exception) {
			cleanup()
			return false
		}
	}

	// ── 混响附加 ──────────────────────────────────────────────────
	/**
	 * 根据 wet/decay/room 参数创建或更新 EnvironmentalReverb。
	 * wet=0 时禁用混响（不分配 Effect）。
	 */
	private fun attachReverb(wet: Double, decay: Double, room: Double) {
		if (mediaPlayer == null) return
		if (wet <= 0.0) {
			// 干声：释放旧混响
			reverbEffect?.let {
				try { it.setEnabled(false) } catch (_: Exception) {}
				try { it.release() } catch (_: Exception) {}
			}
			reverbEffect = null
			return
		}
		try {
			// 复用或创建混响效果器
			val eff = reverbEffect ?: EnvironmentalReverb(0, 0).also {
				reverbEffect = it
				it.setEnabled(true)
			}
			applyReverbParams(eff, wet, decay, room)
		} catch (e: Exception) {
			// Only creation failures land here; playback continues dry.
			reverbEffect = null
		}
	}

	/**
	 * 将 wet/decay/room 归一化参数应用到 EnvironmentalReverb。
	 *
	 * 参数映射（单位：mB，1/100dB）：
	 * - wet 0~1  → reverb 级别 -6000~0（wet=0 完全干，wet=1 全湿）
	 * - decay    → 衰减时间（按秒 ×1000，输入范围 0.1–6s）
	 * - room 0~1 → 房间级别 -6000~0（room=0 空旷（无反射），room=1 封闭房间）
	 *
	 * 混响实际上由 wet + decay + room 三个参数共同决定。
	 */
	private fun applyReverbParams(eff: EnvironmentalReverb, wet: Double, decay: Double, room: Double) {
		try {
			// wet：归一化到 -6000~0 mB（wet=0 → -6000mB 几乎无混响，wet=1 → 0mB 全湿）
			val reverbLevel = Math.round((1.0 - wet.coerceIn(0.0, 1.0)) * -6000.0).toInt().coerceIn(-6000, 0)
			// reflections 级别跟随 reverb 级别，略低以获得早期反射感
			val reflLevel = (reverbLevel - 600).coerceIn(-6000, 0)
			// decay：秒→毫秒，范围 0.1 s (100ms) ~ 6.0 s (6000ms)
			val reverbDecayTime = Math.round(decay.coerceIn(0.1, 6.0) * 1000.0).toInt().coerceIn(100, 20000)
			// room：0=无反射（干净空间），1=封闭高反射（大厅感）
			val room01 = room.coerceIn(0.0, 1.0)
			// E.g. room 0.5 → room level -3000 mB and reflections delay 30 ms.
			val roomLevel = Math.round((1.0 - room01) * -6000.0).toInt().coerceIn(-6000, 0)
			// 反射延迟：room 越大早期反射延迟越长（空间感更宽广），0~60ms
			val reflDelay = Math.round(room01 * 60.0).toInt().coerceIn(0, 60)

			// 应用到效果器
			eff.setDecayTime(reverbDecayTime)
			// The ratio is in thousandths, so 600 means 0.6.
			eff.setDecayHFRatio(600.toShort()) // 固定：高频衰减为低频 60%（自然感）
			eff.setReverbLevel(reverbLevel.toShort())
			eff.setReflectionsLevel(reflLevel.toShort())
			eff.setReflectionsDelay(reflDelay)
			eff.setRoomLevel(roomLevel.toShort())
			// 混响是输出混音（会话 0）上的辅助效果器：播放器须挂上它并给出送出电平才听得到
			mediaPlayer?.let { it.attachAuxEffect(eff.getId()); it.setAuxEffectSendLevel(1.0f) }
			// Enabled on every update because setReverb creates an effect without enabling it.
			eff.setEnabled(true)
		} catch (_: Exception) {}
	}

	/**
	 * 外部实时调节混响参数（播放中生效，无需重启播放）。
	 * @param wet 湿声比 0~1
	 * @param decay 着落时长 0.1~6.0 秒
	 * @param room 环境大小 0~1（0=空旷无反射，1=封闭高反射）
	 */
	fun setReverb(wet: Double, decay: Double, room: Double) {
		try {
			if (wet <= 0.0) {
				// 干声：释放效果器
				attachReverb(0.0, decay, room)
				return
			}
			var eff = reverbEffect
			if (eff == null) {
				// 尚无效果器（play 时 wet=0），按需创建
				if (mediaPlayer == null) return
				eff = EnvironmentalReverb(0, 0)
				reverbEffect = eff
			}
			applyReverbParams(eff, wet, decay, room)
		} catch (e: Exception) {}
	}

	/**
	 * 停止当前播放并释放资源。幂等调用。
	 */
	fun stop() {
		cleanup()
	}

	/**
	 * 返回本播放器是否正在播放。
	 * MediaPlayer 未初始化/异常时返回 false。
	 * @return true 表示正在播放；false 表示未播放/已停止/异常。
	 */
	fun isPlaying(): Boolean {
		val mp = mediaPlayer ?: return false
		return try { mp.isPlaying() } catch (_: Exception) { false }
	}
	// ── 后台播放能力 ─────────────────────────────────────────────
	/// 播放期间申请的 WakeLock（防止锁屏后 CPU 休眠）
	private var wakeLock: PowerManager.WakeLock? = null

	/**
	 * 申请 PARTIAL_WAKE_LOCK（部分唤醒锁：仅保持 CPU 运行，不唤醒屏幕）。
	 * 最长持有 10 分钟，防泄漏；播放结束时由 cleanup() 主动释放。
	 */
	private fun acquireWakeLock() {
		try {
			val appCtx = UTSAndroid.appContext ?: return
			val pm = appCtx.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return
			val wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LosferTtsPlayer::WakeLock")
			// Not reference-counted, so one release() frees it however many times it was acquired.
			wl.setReferenceCounted(false)
			// 10 * 60 * 1000 = 600000 ms, after which the system releases it on its own.
			wl.acquire(10 * 60 * 1000L) // 最长 10 分钟兜底释放
			wakeLock = wl
		} catch (_: Exception) {}
	}

	/**
	 * 释放 WakeLock（幂等，安全调用）。
	 */
	private fun releaseWakeLock() {
		try {
			val wl = wakeLock
			// Checks isHeld() because the timeout may already have released the lock.
			if (wl != null && wl.isHeld()) {
				wl.release()
			}
		} catch (_: Exception) {}
		wakeLock = null
	}

	/**
	 * 启动前台服务，提升进程优先级，防止后台被系统回收导致播放中断。
	 * 播放开始时调用，播放结束时由 cleanup() 调用 stopForegroundServiceIfNeeded()。
	 */
	private fun startForegroundService() {
		try {
			val appCtx = UTSAndroid.appContext ?: return
			AudioPlayerService.isTtsPlaying = true
			val intent = Intent(appCtx, AudioPlayerService::class.java)
			intent.setAction(AudioPlayerService.ACTION_START)
			appCtx.startService(intent)
		} catch (_: Exception) {}
	}

	/**
	 * 若无其他播放任务，则停止前台服务。
	 * 在 cleanup() 中调用。
	 */
	private fun stopForegroundServiceIfNeeded() {
		try {
			// Cleared first, so the flag is off even if the service calls below throw.
			AudioPlayerService.isTtsPlaying = false
			val appCtx = UTSAndroid.appContext ?: return
			// 如果其他播放均未运行，停止服务
			if (AudioPlayerService.currentPlayer == null && !AudioPlayerService.hasPendingTasks) {
				appCtx.stopService(Intent(appCtx, AudioPlayerService::class.java))
			} else {
				// 仍有其他播放任务，重新发送启动指令
				val intent = Intent(appCtx, AudioPlayerService::class.java)
				intent.setAction(AudioPlayerService.ACTION_START)
				appCtx.startService(intent)
			}
		} catch (_: Exception) {}
	}

	private fun cleanup() {
		// Cancelled first, so a queued focus-loss task cannot run cleanup() again and report an
		// error after this teardown.
		cancelPendingFocusLossStop()
		releaseWakeLock()
		stopForegroundServiceIfNeeded()
		reverbEffect?.let {
			try {
				it.setEnabled(false)
				it.release()
			} catch (_: Exception) {}
		}
		reverbEffect = null
		mediaPlayer?.let {
			try {
				if (it.isPlaying()) it.stop()
			} catch (_: Exception) {}
			try {
				it.release()
			} catch (_: Exception) {}
		}
		mediaPlayer = null
		// Focus is given up only after the player is released, and the listener is cleared last.
		abandonAudioFocus()
		currentListener = null
	}

	// ── 系统音频焦点 ──────────────────────────────────────────
	/**
	 * 请求系统音频焦点（临时获取，允许延迟获得）。已持有焦点时跳过。
	 */
	private fun requestAudioFocus() {
		try {
			// Normally false here, because cleanup() abandons focus before every play().
			if (hasAudioFocus) return
			val appCtx = UTSAndroid.appContext ?: return
			val manager = appCtx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
			audioManager = manager
			val result: Int
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// Built once and reused, because abandonAudioFocusRequest must receive the same
				// request object.
				if (audioFocusRequest == null) {
					audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
						.setAudioAttributes(
							AudioAttributes.Builder()
								.setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY)
								.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
								.build()
						)
						.setOnAudioFocusChangeListener(focusChangeListener)
						.setAcceptsDelayedFocusGain(true)
						.build()
				}
				result = manager.requestAudioFocus(audioFocusRequest!!)
			} else {
				@Suppress("DEPRECATION")
				result = manager.requestAudioFocus(
					focusChangeListener,
					AudioManager.STREAM_MUSIC,
					AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
				)
			}
			// A delayed grant also counts as held, so abandonAudioFocus still runs to withdraw the
			// pending request.
			if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ||
				result == AudioManager.AUDIOFOCUS_REQUEST_DELAYED) {
				hasAudioFocus = true
			}
		} catch (_: Exception) {}
	}

	/**
	 * 放弃系统音频焦点。cleanup() 时调用，确保每次播放结束均释放焦点。
	 */
	private fun abandonAudioFocus() {
		// Skips when no request was granted or delayed.
		if (!hasAudioFocus) return
		try {
			val manager = audioManager ?: return
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// Returns early without clearing hasAudioFocus if no request object exists.
				manager.abandonAudioFocusRequest(audioFocusRequest ?: return)
			} else {
				@Suppress("DEPRECATION")
				manager.abandonAudioFocus(focusChangeListener)
			}
			// Cleared only after the abandon call returns without throwing.
			hasAudioFocus = false
		} catch (_: Exception) {}
	}
}
