/*
 * Keeps the app in the foreground while music plays, TTS speaks or pending tasks exist, as
 * reported through the companion's volatile flags. Callers change those flags and start or stop
 * the service. Each start runs startInForeground, which stops the service when shouldKeepRunning
 * is false. Otherwise it posts either the player's music notification or a separate TTS
 * notification. A state signature stops an unchanged notification from being posted again. The
 * companion also holds the action strings that AudioControlReceiver matches.
 */
package uts.sdk.modules.losferAudioPlayer

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

import io.dcloud.uts.console

class AudioPlayerService : Service() {

	companion object {
		const val ACTION_PLAY_PAUSE = "uts.sdk.modules.losferAudioPlayer.ACTION_PLAY_PAUSE"
		const val ACTION_NEXT = "uts.sdk.modules.losferAudioPlayer.ACTION_NEXT"
		const val ACTION_PREV = "uts.sdk.modules.losferAudioPlayer.ACTION_PREV"
		const val ACTION_STOP = "uts.sdk.modules.losferAudioPlayer.ACTION_STOP"
		const val ACTION_START = "uts.sdk.modules.losferAudioPlayer.ACTION_START_SERVICE"

		// TTS/播报通知专用 ID，和音乐通知分开
		const val TTS_NOTIFICATION_ID = 1002

		@Volatile var currentPlayer : LosferAudioPlayerNative? = null
		@Volatile var isTtsPlaying = false
		@Volatile var hasPendingTasks = false

		// 判断服务是否应该保持运行
		fun shouldKeepRunning() : Boolean = currentPlayer != null || isTtsPlaying || hasPendingTasks

		// 外部控制定时器/任务状态，决定是否保活 Service
		fun setHasPendingTasks(context : Context, hasTasks : Boolean) {
			// A repeated call with the same value returns early, so the service is only started or
			// stopped when the flag actually changes.
			if (hasPendingTasks == hasTasks) return
			hasPendingTasks = hasTasks
			val intent = Intent(context, AudioPlayerService::class.java)
			try {
				// Setting true starts the service, using a foreground start on API 26+, where
				// startForeground must then be called. Setting false stops it only if no player
				// and no TTS still need it. For example, hasTasks=false while isTtsPlaying=true
				// leaves the service running.
				if (hasTasks) {
					intent.action = ACTION_START
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						context.startForegroundService(intent)
					} else {
						context.startService(intent)
					}
				} else if (!shouldKeepRunning()) {
					// 音乐或 TTS 仍在播放时，服务留给它们继续保活
					context.stopService(intent)
				}
			} catch (e : Exception) {
				console.log("setHasPendingTasks 操作服务失败: ${e.message}")
			}
		}
	}

	/**
	 * Set once a notification has been handed to startForeground. Together with
	 * lastForegroundSignature, it lets repeat calls skip reposting.
	 */
	private var foregroundStarted = false
	private var lastForegroundSignature = ""

	/**
	 * Returns null, so the service can only be started, not bound.
	 */
	override fun onBind(intent : Intent?) : IBinder? = null

	override fun onCreate() {
		super.onCreate()
		// The channel is created first because notifications on API 26+ need an existing channel.
		ensureNotificationChannel()
		startInForeground()
	}

	override fun onStartCommand(intent : Intent?, flags : Int, startId : Int) : Int {
		// ACTION_START 也走到这里，确保 Service 回到前台
		ensureNotificationChannel()
		startInForeground()
		// START_STICKY: Service 被杀后由系统自动重启
		return START_STICKY
	}

	// 确保通知渠道存在
	private fun ensureNotificationChannel() {
		// Channels exist only on API 26+. Creation is skipped when the channel id is already
		// registered, and any error is swallowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			try {
				val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
				if (manager.getNotificationChannel("losfer_audio_player_channel") == null) {
					val channel = NotificationChannel(
						"losfer_audio_player_channel",
						"AI语音播报服务",
						NotificationManager.IMPORTANCE_LOW
					)
					channel.description = "后台语音播报与定时任务保活"
					channel.enableLights(false)
					channel.enableVibration(false)
					channel.setShowBadge(false)
					manager.createNotificationChannel(channel)
				}
			} catch (e : Exception) {
				// ignore
			}
		}
	}

	// 确保 Service 处于前台模式
	private fun startInForeground() {
		// With no player, no TTS and no pending tasks, the service stops itself instead of posting
		// a notification.
		if (!shouldKeepRunning()) {
			stopSelf()
			return
		}

		// 记录当前状态签名：只有状态变化时才刷新通知
		val player = currentPlayer
		// For example, a playing track gives M|title|singer|true|cover. Pausing changes true to
		// false, so the signature differs and the notification is rebuilt. Without a player the
		// signature is T|true or T|false.
		val sig = if (player != null) {
			"M|${player.getTitle()}|${player.getSinger()}|${player.isPlaying()}|${player.getCoverImgUrl()}"
		} else {
			"T|${isTtsPlaying}"
		}

		if (foregroundStarted && sig == lastForegroundSignature) {
			return
		}

		// 优先使用播放器的音乐前台通知
		if (player != null) {
			// The music notification is built by the player. If building it or starting the
			// foreground throws, control falls through to the TTS notification below.
			var notification : Notification? = null
			try {
				notification = player.buildForegroundNotification(this)
			} catch (e : Exception) {
				console.log("[AudioPlayerService] 构建音乐前台通知失败: ${e.message}")
			}
			if (notification != null) {
				try {
					// API 29+ passes the media playback foreground type. Older versions use the
					// two-argument overload.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						startForeground(
							LosferAudioPlayerNative.NOTIFICATION_ID,
							notification,
							ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
						)
					} else {
						startForeground(LosferAudioPlayerNative.NOTIFICATION_ID, notification)
					}
					foregroundStarted = true
					lastForegroundSignature = sig
					// Returning here skips the TTS path, so each call posts at most one foreground
					// notification.
					return
				} catch (e : Exception) {
					console.log("[AudioPlayerService] 音乐 startForeground 失败: ${e.message}")
				}
			}
		}

		// 非音乐场景（定时任务/文字TTS）：使用独立的 TTS 通知
		var ttsNotification : Notification? = null
		try {
			ttsNotification = buildTtsNotification()
		} catch (e : Exception) {
			console.log("[AudioPlayerService] 构建 TTS 通知失败: ${e.message}")
			// If the normal TTS notification fails to build, a fixed fallback on the same channel
			// and icon is tried. If that also fails, nothing is posted and the saved state stays
			// unchanged.
			try {
				ttsNotification = NotificationCompat.Builder(this, "losfer_audio_player_channel")
					.setSmallIcon(android.R.drawable.ic_btn_speak_now)
					.setContentTitle("语音播报中")
					.setContentText("正在播放语音，请稍候...")
					.setOngoing(true)
					.build()
			} catch (e2 : Exception) {
				// ignore
			}
		}

		if (ttsNotification != null) {
			// If the call with the foreground type throws, the overload without a type is tried
			// once more.
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					startForeground(
						TTS_NOTIFICATION_ID,
						ttsNotification,
						ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
					)
				} else {
					startForeground(TTS_NOTIFICATION_ID, ttsNotification)
				}
			} catch (e : Exception) {
				console.log("[AudioPlayerService] TTS startForeground(带类型)失败，降级: ${e.message}")
				try {
					startForeground(TTS_NOTIFICATION_ID, ttsNotification)
				} catch (e2 : Exception) {
					console.log("[AudioPlayerService] TTS 降级 startForeground 也失败: ${e2.message}")
				}
			}
			foregroundStarted = true
			lastForegroundSignature = sig
		}
	}

	private fun buildTtsNotification() : Notification {
		val title : String
		val content : String
		// The text depends only on isTtsPlaying: a speaking message while TTS is active, and a
		// waiting-for-task message otherwise.
		if (isTtsPlaying) {
			title = "语音播报中"
			content = "正在播放语音，请稍候..."
		} else {
			title = "语音播报任务中"
			content = "后台等待播报任务..."
		}
		val builder = NotificationCompat.Builder(this, "losfer_audio_player_channel")
			.setSmallIcon(android.R.drawable.ic_btn_speak_now)
			.setContentTitle(title)
			.setContentText(content)
			.setOngoing(true)
		return builder.build()
	}

	override fun onDestroy() {
		try {
			// Removes whichever foreground notification is posted. Errors are ignored so
			// super.onDestroy still runs.
			ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
		} catch (e : Exception) {
			// ignore
		}
		super.onDestroy()
	}
}
