package uts.sdk.modules.utsPayWebview

import android.app.Activity
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.console

/** 当前活跃的原生 WebView 实例 */
var sharedNative: PayWebViewNative? = null

/** 转发器强引用：防止 GC 回收（onResult 后或下一次打开支付时由 release() 释放） */
val _keepAliveForwarders = UTSArray<PayResultForwarder>()

/**
 * 打开支付 WebView
 *
 * 关闭已打开的实例后，新建原生 WebView 并加载支付页面。
 *
 * @param url 支付页面 URL
 * @param referer 来源页面 URL
 * @param isAlipay true=支付宝, false=微信
 * @param onQrCode 二维码展示回调
 * @param onResult 回调：(code: Number, message: String) -> void
 *   打开失败时 code=0
 */
fun openPayWebview(
	url: String,
	referer: String?,
	isAlipay: Boolean,
	onQrCode: ((src: String, pageUrl: String, jspayLink: String) -> Unit)?,
	onResult: (code: Number, message: String) -> Unit
): Boolean {
	val activity = UTSAndroid.getUniActivity()
	if (activity == null) {
		// Failure is reported twice, through the callback with code 0 and through the return
		// value.
		onResult(0, "获取 Activity 失败")
		return false
	}

	// 转发器（模块级持有，GC 友好：onResult 后自动从列表移除）
	val forwarder = PayResultForwarder(onResult, onQrCode)
	// The forwarder is pushed before opening, which keeps the callbacks referenced until onResult
	// calls release() or the next payment opens: an earlier payment that ended without a result
	// (QR code, external app, close) lets go of its forwarder here.
	_keepAliveForwarders.toList().forEach { it.release() }
	_keepAliveForwarders.push(forwarder)

	try {
		// Only one payment view is kept. The previous one is closed first, and a failed close must
		// not block opening the new one.
		sharedNative?.close()
	} catch (_: Throwable) {}

	return try {
		val wv = PayWebViewNative(activity, forwarder)
		// This is set before load, so a later close still reaches this view if load throws.
		sharedNative = wv
		wv.load(url, referer, isAlipay)
		true
	} catch (e: Throwable) {
		console.error("[uts-pay-webview] 打开支付失败:", e)
		forwarder.onResult(0, "打开支付页面失败")
		false
	}
}

/**
 * 关闭支付 WebView（手动调用）
 */
fun closePayWebview() {
	try {
		sharedNative?.close()
	} catch (_: Throwable) {}
	// This is cleared even when close threw.
	sharedNative = null
}

/**
 * 检测支付宝 App 是否已安装
 */
fun isAlipayInstalled(): Boolean {
	val activity = UTSAndroid.getUniActivity()
	if (activity == null) return false
	return try {
		// This throwaway instance is never stored in sharedNative, so the open payment view is
		// untouched.
		val wv = PayWebViewNative(activity, EmptyPayListener())
		wv.isAlipayInstalled()
	} catch (e: Throwable) {
		console.error("[uts-pay-webview] 检测支付宝失败:", e)
		false
	}
}

/**
 * 检测微信 App 是否已安装
 */
fun isWechatInstalled(): Boolean {
	val activity = UTSAndroid.getUniActivity()
	if (activity == null) return false
	return try {
		val wv = PayWebViewNative(activity, EmptyPayListener())
		wv.isWechatInstalled()
	} catch (e: Throwable) {
		console.error("[uts-pay-webview] 检测微信失败:", e)
		false
	}
}
