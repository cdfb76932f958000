/*
 * Tests uts-pay-webview, which shows a payment page in a WebView inside a Dialog and reports back
 * through two JS callbacks: one for a QR code found on the page and one for the payment result.
 * The tests reach the WebView through the dialog's view tree. They drive it by calling its
 * WebViewClient directly, so redirects, page loads and script results happen without a network.
 * The result codes seen here are 1 for success, 0 for failure or no Activity, and 2 when the user
 * backs out.
 */
package uts.sdk.modules

import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import io.dcloud.uts.UTSAndroid
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PayWebviewTest {
	private val rec = Recorder()

	/**
	 * Method 0 takes the page URL, the referer, the app-scheme flag, and then the qr and result
	 * callbacks; it returns true once the dialog is shown.
	 */
	private fun open(url: String, isAlipay: Boolean): Any? =
		call("uts-pay-webview", 0, url, "https://shop.example.com/", isAlipay, rec.cb("qr"), rec.cb("result"))

	private fun webView(dialog: Dialog): WebView = findWebView(dialog.window!!.decorView)!!

	/**
	 * Searches the view tree depth-first for the first WebView and returns null when there is
	 * none.
	 */
	private fun findWebView(view: View): WebView? {
		if (view is WebView) return view
		if (view is ViewGroup) for (i in 0 until view.childCount) findWebView(view.getChildAt(i))?.let { return it }
		return null
	}

	@Test
	fun openPayWebviewReportsTheResultFromRedirectsAndBackKey() {
		val activity = startHost()
		assertEquals(true, open("https://pay.example.com/order?id=7", false))
		val dialog = ShadowDialog.getLatestDialog()
		assertTrue(dialog.isShowing)
		val wv = webView(dialog)
		assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, wv.settings.mixedContentMode)
		assertEquals("https://pay.example.com/order?id=7", shadowOf(wv).lastLoadedUrl)
		assertEquals("https://shop.example.com/", shadowOf(wv).lastAdditionalHttpHeaders["Referer"])
		val client = shadowOf(wv).webViewClient
		// A return URL without a result parameter is left for the WebView to load (false) and
		// reports nothing; one with result=success reports code 1 with an empty message.
		assertFalse(client.shouldOverrideUrlLoading(wv, "https://shop.example.com/back?out_trade_no=1"))
		client.shouldOverrideUrlLoading(wv, "https://shop.example.com/back?result=success")
		assertEquals(listOf("result" to listOf(1.0, "")), rec.calls)

		rec.calls.clear()
		open("https://pay.example.com/order?id=8", false)
		val failing = webView(ShadowDialog.getLatestDialog())
		// payResult=0 is read as a failure: code 0 with the not-completed message.
		shadowOf(failing).webViewClient.shouldOverrideUrlLoading(failing, "https://shop.example.com/back?payResult=0")
		assertEquals(listOf("result" to listOf(0.0, "支付未完成")), rec.calls)

		rec.calls.clear()
		open("https://pay.example.com/order?id=9", false)
		val backDialog = ShadowDialog.getLatestDialog()
		// Only ACTION_UP of the back key is sent. The test expects it to report code 2 with the
		// cancel message and to dismiss the dialog.
		backDialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
		assertEquals(listOf("result" to listOf(2.0, "用户取消")), rec.calls)
		assertFalse(backDialog.isShowing)

		rec.calls.clear()
		open("https://pay.example.com/alipay", true)
		val alipayDialog = ShadowDialog.getLatestDialog()
		val alipay = webView(alipayDialog)
		// With the flag set, a URL with a non-http scheme is intercepted (true) and handed to the
		// system as ACTION_VIEW, and the dialog closes.
		assertTrue(shadowOf(alipay).webViewClient.shouldOverrideUrlLoading(alipay, "alipays://platformapi/startapp?appId=1"))
		val started = shadowOf(activity).nextStartedActivity
		assertEquals(Intent.ACTION_VIEW, started.action)
		assertEquals("alipays://platformapi/startapp?appId=1", started.dataString)
		assertFalse(alipayDialog.isShowing)

		rec.calls.clear()
		UTSAndroid.setUniActivity(null)
		// Without an Activity nothing is shown: method 0 returns false, and the result callback
		// still receives code 0.
		assertEquals(false, open("https://pay.example.com/order?id=10", false))
		assertEquals(0, (rec.args("result")[0] as Number).toInt())
	}

	@Test
	fun wechatQrCodeFoundInThePageGoesToOnQrCode() {
		startHost()
		open("https://pay.example.com/wxpay", false)
		val dialog = ShadowDialog.getLatestDialog()
		val wv = webView(dialog)
		shadowOf(wv).webViewClient.onPageFinished(wv, "https://pay.example.com/wxpay")
		// The page probe runs on a delay after onPageFinished. Idling 800 ms lets the first
		// evaluateJavascript happen, so its callback can be captured.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
		// What the page's script would hand back: the JSON text, as a JS string literal.
		val probe = shadowOf(wv).lastEvaluatedJavascriptCallback
		probe.onReceiveValue(
			"\"{\\\"qr\\\":\\\"data:image/png;base64,QR\\\",\\\"jspay\\\":\\\"https://pay.example.com/pay/jspay/1\\\"}\"")
		// evaluateJavascript returns its result as JSON text, so the string arrives quoted and
		// escaped and is unwrapped twice. The qr callback then gets the qr value, the page URL and
		// the jspay value, in that order.
		assertEquals(listOf("data:image/png;base64,QR", "https://pay.example.com/wxpay", "https://pay.example.com/pay/jspay/1"), rec.args("qr"))
		assertFalse(dialog.isShowing)
		// the later probes of the closed page stay quiet
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400))
		// Once the dialog closes, no further probe is evaluated, so the last callback is still the
		// one answered above.
		assertSame(probe, shadowOf(wv).lastEvaluatedJavascriptCallback)
	}

	@Test
	fun closePayWebviewDismissesTheDialog() {
		startHost()
		open("https://pay.example.com/order?id=11", false)
		val dialog = ShadowDialog.getLatestDialog()
		// Method 1 takes no arguments and closes the open payment dialog.
		call("uts-pay-webview", 1)
		assertFalse(dialog.isShowing)
	}

	@Test
	fun installedChecksAskThePackageManager() {
		val activity = startHost()
		assertEquals(false, call("uts-pay-webview", 2))
		assertEquals(false, call("uts-pay-webview", 3))
		// Methods 2 and 3 each check one of these package names through the package manager;
		// installing both flips each check from false to true.
		for (name in listOf("com.eg.android.AlipayGphone", "com.tencent.mm")) {
			shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = name })
		}
		assertEquals(true, call("uts-pay-webview", 2))
		assertEquals(true, call("uts-pay-webview", 3))
	}
}
