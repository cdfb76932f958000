/*
 * Adapts the caller's result and QR-code callbacks to PayResultListener, converting the Int code
 * to a Number. release() drops both callbacks.
 */
package uts.sdk.modules.utsPayWebview

/**
 * 支付结果转发器（防止 GC 回收回调函数）
 * 持有对回调函数的强引用，避免被垃圾回收。
 * onResult 触发后自动从模块级列表中移除。
 */
open class PayResultForwarder(
	cb: (code: Number, message: String) -> Unit,
	qrCb: ((src: String, pageUrl: String, jspayLink: String) -> Unit)?
) : PayResultListener {
	private var cb: ((code: Number, message: String) -> Unit)? = cb
	private var qrCb: ((src: String, pageUrl: String, jspayLink: String) -> Unit)? = qrCb

	override fun onResult(code: Int, message: String) {
		cb?.invoke(code.toDouble(), message)
		// 从模块级列表中移除自己，允许 GC 回收
		release()
	}
	override fun onQrCode(src: String, pageUrl: String, jspayLink: String) {
		qrCb?.invoke(src, pageUrl, jspayLink)
	}
	override fun onPageLoaded(url: String) {}
	fun release() {
		cb = null
		qrCb = null
		// A repeated release finds no index and leaves the list unchanged, so calling it twice is
		// harmless.
		val idx = _keepAliveForwarders.indexOf(this)
		if (idx >= 0) _keepAliveForwarders.splice(idx, 1)
	}
}
