/*
 * Callbacks the native player layer raises for play, pause, end, error, readiness, waiting,
 * progress, buffering percent, and next, previous and stop events.
 */
package uts.sdk.modules.losferAudioPlayer

// 原生层事件接口
interface AudioPlayerListener {
	fun onNativeTimeUpdate(currentTime : Double, duration : Double)
	fun onNativePlay()
	fun onNativePause()
	fun onNativeEnded()
	fun onNativeError(message : String)
	fun onNativeCanplay()
	fun onNativeWaiting()
	fun onNativeNext()
	fun onNativePrev()
	fun onNativeStop()
	fun onNativeBufferingUpdate(percent : Int)
}
