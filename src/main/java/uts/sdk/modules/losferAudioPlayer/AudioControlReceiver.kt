/*
 * Forwards notification control broadcasts to the player stored in
 * AudioPlayerService.currentPlayer. If that field is null, the broadcast is dropped.
 */
package uts.sdk.modules.losferAudioPlayer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

// 监听通知栏按钮点击的广播接收器
class AudioControlReceiver : BroadcastReceiver() {
	override fun onReceive(context : Context, intent : Intent) {
		// 从 Service 的静态字段中获取当前播放器引用
		val player = AudioPlayerService.currentPlayer ?: return
		
		// An action other than the four service constants falls through with no effect. Stop calls
		// the player's own stop directly, not a notification handler.
		when(intent.action) {
			AudioPlayerService.ACTION_PLAY_PAUSE -> {
				player.onPlayPauseFromNotification()
			}
			AudioPlayerService.ACTION_NEXT -> {
				player.onNextFromNotification()
			}
			AudioPlayerService.ACTION_PREV -> {
				player.onPrevFromNotification()
			}
			AudioPlayerService.ACTION_STOP -> {
				player.stop()
			}
		}
	}


}
