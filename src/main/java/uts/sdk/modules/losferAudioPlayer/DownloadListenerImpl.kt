/*
 * Adapts three optional lambdas to DownloadListener and detaches itself after the first success or
 * error.
 */
package uts.sdk.modules.losferAudioPlayer

// 下载回调实现
open class DownloadListenerImpl(
	onProgress : ((Int) -> Unit)?,
	onSuccess : ((String) -> Unit)?,
	onError : ((String) -> Unit)?
) : DownloadListener {
	/**
	 * Kept in mutable fields so release can null them. Calls that arrive after release do nothing.
	 */
	private var progressCb : ((Int) -> Unit)? = onProgress
	private var successCb : ((String) -> Unit)? = onSuccess
	private var errorCb : ((String) -> Unit)? = onError

	override fun onProgress(percent : Int) {
		progressCb?.invoke(percent)
	}

	override fun onSuccess(filePath : String) {
		successCb?.invoke(filePath)
		release()
	}

	override fun onError(message : String) {
		errorCb?.invoke(message)
		release()
	}

	open fun release() {
		// Removes this instance from _keepAliveListeners if present, then drops the callbacks. A
		// second call finds index -1 and only nulls the fields again.
		val idx = _keepAliveListeners.indexOf(this)
		if (idx >= 0) {
			_keepAliveListeners.splice(idx, 1)
		}
		progressCb = null
		successCb = null
		errorCb = null
	}
}
