/*
 * A PayResultListener that ignores every callback, used where only the PayWebViewNative install
 * checks matter.
 */
package uts.sdk.modules.utsPayWebview

open class EmptyPayListener : PayResultListener {
	override fun onResult(code: Int, message: String) {}
	override fun onQrCode(src: String, pageUrl: String, jspayLink: String) {}
	override fun onPageLoaded(url: String) {}
}
