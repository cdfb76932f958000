/*
 * Callbacks that LosferTtsPlayer invokes after cleanup when playback ends or fails.
 */
package uts.sdk.modules.losferAudioPlayer

internal interface TtsPlayerListener {
	fun onTtsEnded()
	fun onTtsError(what: Double, extra: Double)
}
