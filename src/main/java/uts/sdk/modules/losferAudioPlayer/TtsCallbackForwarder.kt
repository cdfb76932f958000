/*
 * Adapts two Kotlin lambdas to TtsPlayerListener, so the player's end and error notifications go
 * straight to the supplied callbacks with the same arguments.
 */
package uts.sdk.modules.losferAudioPlayer

internal open class TtsCallbackForwarder internal constructor(
	/** 播放结束回调 */
	private val endedCb: () -> Unit,
	/** 播放出错回调 */
	private val errorCb: (Number, Number) -> Unit
) : TtsPlayerListener {
	/** 内部 LosferTtsPlayer 播放完毕，转发至外部回调 */
	override fun onTtsEnded(): Unit {
		endedCb()
	}

	/** 内部 LosferTtsPlayer 播放出错，转发至外部回调 */
	override fun onTtsError(what: Double, extra: Double): Unit {
		errorCb(what, extra)
	}
}
