/*
 * Callbacks a pay WebView reports through: final result, QR-code details and page loads.
 */
package uts.sdk.modules.utsPayWebview

/**
 * 支付结果监听器
 */
interface PayResultListener {
	fun onResult(code: Int, message: String)
	fun onQrCode(src: String, pageUrl: String, jspayLink: String)
	fun onPageLoaded(url: String)
}
