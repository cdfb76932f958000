/*
 * Shows a payment page in a full-screen transparent dialog around a WebView and turns what the
 * page does into listener callbacks. Each call to load resets the per-payment flags, builds a new
 * dialog and reuses one WebView instance across calls. Navigation then follows one of three paths:
 * http(s) URLs are checked for result markers, other schemes may be handed to an external app, and
 * finished pages in the non-Alipay case are probed by injected script for a QR image. The flags
 * resultReported and qrReported make onResult and onQrCode fire at most once per load. close tears
 * the dialog down and sets qrReported so that probes still queued stay silent.
 */
package uts.sdk.modules.utsPayWebview

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.net.http.SslError
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/**
 * 原生支付WebView封装（Dialog模式）
 *
 * 结构：全屏透明Dialog + LinearLayout([头部栏] + [进度条] + [WebView])
 * - 头部栏（50dp）：[✕关闭] [标题] [我已完成支付]，默认隐藏
 * - WebView填充剩余空间
 */
class PayWebViewNative(private val context: Context, private val listener: PayResultListener) {

	/**
	 * Replaced on every load; the previous instance is dismissed first so that only one is ever
	 * showing.
	 */
	private var dialog: Dialog? = null
	/**
	 * Created on the first load and kept afterwards, so its settings and clients, including the
	 * user agent, carry over to later loads.
	 */
	private var webView: WebView? = null
	/**
	 * Cleared by load and set by reportResult, so onResult fires at most once per load.
	 */
	private var resultReported = false
	/**
	 * Cleared by load and set by close or by a successful probe; every queued probe checks it
	 * before doing any work.
	 */
	private var qrReported = false
	private var currentIsAlipay = true
	/**
	 * Non-http schemes already opened during this load, so a page that redirects to the same
	 * scheme repeatedly launches it only once.
	 */
	private val handledSchemes = HashSet<String>()

	/**
	 * Markers are compared against the lowercased URL, so each entry must itself be lowercase.
	 */
	companion object {
		// 支付成功标记
		private val SUCCESS_MARKERS = listOf(
			"trade_no=", "out_trade_no=",
			"payresult=1", "result=success",
			"success=true", "status=success",
			"order_status=1"
		)
		// 支付失败标记
		private val FAIL_MARKERS = listOf(
			"payresult=0", "result=fail",
			"order_status=0", "status=fail"
		)

		/** 注入到页面提取二维码 + 查找支付宝jspay链接 */
		private val QR_EXTRACT_JS = "(function(){" +
			"function find(doc){" +
				"var best='';" +
				"var imgs=doc.querySelectorAll('img');" +
				"for(var i=0;i<imgs.length;i++){" +
					"var s=imgs[i].src||'';" +
					"if(/qr|qrcode|weixin|base64|wxpay/i.test(s)&&s.length>best.length){best=s;}" +
				"}" +
				"if(!best){" +
					"var a=0;" +
					"for(var j=0;j<imgs.length;j++){" +
						"var w=imgs[j].naturalWidth||0;var h=imgs[j].naturalHeight||0;" +
						"if(w*h>a){a=w*h;best=imgs[j].src||'';}" +
					"}" +
				"}" +
				"var cvs=doc.querySelectorAll('canvas');" +
				"for(var k=0;k<cvs.length;k++){" +
					"try{var du=cvs[k].toDataURL('image/png');if(du&&du.length>best.length){best=du;}}catch(e){}" +
				"}" +
				"var frames=doc.querySelectorAll('iframe');" +
				"for(var m=0;m<frames.length;m++){" +
					"try{var fd=frames[m].contentDocument;if(fd){var r=find(fd);if(r&&r.length>best.length){best=r;}}}catch(e){}" +
				"}" +
				"return best;" +
			"}" +
			"function findJspay(doc){" +
				"var els=doc.querySelectorAll('a[href],form[action],[data-url]');" +
				"for(var i=0;i<els.length;i++){" +
					"var v=els[i].href||els[i].getAttribute('action')||els[i].getAttribute('data-url')||'';" +
					"if(v.indexOf('/pay/jspay/')>=0||v.indexOf('jspay')>=0){return v;}" +
				"}" +
				"var bt=doc.body?doc.body.innerHTML:'';" +
				"var m2=bt.match(/https?:\\/\\/[^'\"\\s<>]*?\\/pay\\/jspay\\/[^'\"\\s<>]*/i);" +
				"if(m2){return m2[0];}" +
				"return '';" +
			"}" +
			"return JSON.stringify({qr:find(document),jspay:findJspay(document)});" +
		"})()"
	}

	fun isAlipayInstalled(): Boolean = isAppInstalled("com.eg.android.AlipayGphone")
	fun isWechatInstalled(): Boolean = isAppInstalled("com.tencent.mm")

	/**
	 * getPackageInfo throws when the package is absent, and any exception here is treated as not
	 * installed.
	 */
	private fun isAppInstalled(packageName: String): Boolean = try {
		context.packageManager.getPackageInfo(packageName, 0)
		true
	} catch (e: Exception) { false }

	/**
	 * 加载支付URL
	 */
	fun load(url: String, referer: String?, isAlipay: Boolean) {
		// Resets all per-payment state before building the new dialog, so nothing from an earlier
		// payment leaks into this one.
		dialog?.dismiss()
		dialog = null
		handledSchemes.clear()
		resultReported = false
		qrReported = false
		currentIsAlipay = isAlipay

		// ========== 1. 创建透明Dialog，内部用LinearLayout装载头部+WebView ==========
		val d = Dialog(context)
		d.requestWindowFeature(Window.FEATURE_NO_TITLE)
		d.setCancelable(true)
		d.setCanceledOnTouchOutside(false)

		// 根容器：垂直 LinearLayout
		val root = LinearLayout(context)
		root.orientation = LinearLayout.VERTICAL
		root.setBackgroundColor(Color.TRANSPARENT)

		// ========== 2. 头部栏（默认隐藏） ==========
		val bar = LinearLayout(context)
		bar.orientation = LinearLayout.HORIZONTAL
		bar.gravity = Gravity.CENTER_VERTICAL
		bar.setBackgroundColor(Color.WHITE)
		bar.visibility = View.GONE
		root.addView(bar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(50)))

		// 左：关闭按钮
		val cancel = TextView(context)
		cancel.text = "✕"
		cancel.setTextSize(20f)
		cancel.setTextColor(Color.parseColor("#666666"))
		cancel.setGravity(Gravity.CENTER)
		bar.addView(cancel, LinearLayout.LayoutParams(dp(48), LinearLayout.LayoutParams.MATCH_PARENT))
		// Cancel reports code 2 before closing; if a result was already reported, reportResult
		// ignores it.
		cancel.setOnClickListener {
			reportResult(2, "用户取消")
			close()
		}

		// 中：标题
		val title = TextView(context)
		title.text = "在线支付"
		title.setTextSize(16f)
		title.setTextColor(Color.parseColor("#333333"))
		title.setGravity(Gravity.CENTER)
		bar.addView(title, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))

		// 右：我已完成支付
		val done = TextView(context)
		done.text = "我已完成支付"
		done.setTextSize(14f)
		done.setTextColor(Color.parseColor("#1db954"))
		done.setGravity(Gravity.CENTER)
		bar.addView(done, LinearLayout.LayoutParams(dp(96), LinearLayout.LayoutParams.MATCH_PARENT))
		done.setOnClickListener {
			reportResult(1, "")
			close()
		}

		// 网页加载进度条（默认隐藏）
		val progressBar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)
		progressBar.max = 100
		progressBar.visibility = View.GONE
		root.addView(progressBar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(3)))

		// 3. WebView（撑满）
		var wv = webView
		if (wv == null) {
			wv = WebView(context)
			val s = wv.settings
			s.javaScriptEnabled = true
			s.domStorageEnabled = true
			s.loadsImagesAutomatically = true
			s.cacheMode = WebSettings.LOAD_DEFAULT
			s.javaScriptCanOpenWindowsAutomatically = true
			s.allowFileAccess = true
			s.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

			wv.webChromeClient = object : WebChromeClient() {
				override fun onProgressChanged(view: WebView?, newProgress: Int) {
					progressBar.progress = newProgress
				}
			}
			wv.webViewClient = object : WebViewClient() {
				override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
					super.onPageStarted(view, url, favicon)
					println("[pay-webview] onPageStarted: $url")
				}
				override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
					// Returning false lets the WebView load http(s) itself, so the result check
					// runs only as a side effect.
					if (url.isNullOrEmpty()) return false
					if (url.startsWith("http://") || url.startsWith("https://")) {
						checkResultUrl(url)
						return false
					}
					// 支付宝/第三方 scheme → 直接跳转，不弹任何提示
					if (currentIsAlipay && !handledSchemes.contains(url)) {
						handledSchemes.add(url)
						openExternal(url)
						close()
					}
					return true
				}
				override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
					// 证书校验失败时拒绝加载
					handler?.cancel()
				}
				override fun onPageFinished(view: WebView?, url: String?) {
					super.onPageFinished(view, url)
					println("[pay-webview] onPageFinished: $url")
					listener.onPageLoaded(url ?: "")
					// 非支付宝场景，提取二维码（兼容微信等场景）
					if (!currentIsAlipay) {
						extractQrCode()  // 多时段探测已内置
					}
				}
			}
			webView = wv
		} else {
			val parent = wv.parent
			// A View can have only one parent, so without this removal addView below would throw.
			if (parent is ViewGroup) parent.removeView(wv)
		}

		// UA 注入：支付宝场景追加AlipayClient标识
		try {
			val originUa = wv.settings.userAgentString
			if (originUa != null && isAlipay) {
				val uaSb = StringBuilder(originUa)
				// The contains check stops the suffix from being appended again on each load,
				// because the reused WebView keeps its modified user agent.
				if (!uaSb.contains("AlipayClient")) {
					uaSb.append(" AlipayClient/10.5.0")
				}
				wv.settings.userAgentString = uaSb.toString()
			}
		} catch (_: Exception) {}

		// WebView保持隐藏
		wv.visibility = View.INVISIBLE

		// Height 0 with weight 1 makes the WebView fill whatever space the 50dp bar and the 3dp
		// progress bar leave.
		root.addView(wv, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))

		// 4. 加root到Dialog
		d.addContentView(root, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
		d.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
		d.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

		// 返回键=取消
		d.setOnKeyListener { _, key, event ->
			if (key == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
				reportResult(2, "用户取消")
				close()
				true
			} else false
		}

		d.show()
		dialog = d

		if (!referer.isNullOrEmpty()) {
			// The overload with a header map sends Referer with the first request; if it throws,
			// the URL is loaded without it.
			try { wv.loadUrl(url, mapOf("Referer" to referer)) } catch (_: Exception) { wv.loadUrl(url) }
		} else {
			wv.loadUrl(url)
		}
	}

	/** 支付结果URL判定 */
	private fun checkResultUrl(url: String) {
		// Success markers are tested first, so a URL such as ...?out_trade_no=9&payresult=0
		// matches "trade_no=" and reports code 1.
		if (resultReported) return
		val lower = url.lowercase()
		for (m in SUCCESS_MARKERS) {
			if (lower.contains(m)) { reportResult(1, ""); return }
		}
		for (m in FAIL_MARKERS) {
			if (lower.contains(m)) { reportResult(0, "支付未完成"); return }
		}
	}

	/** 从页面提取二维码 + 支付宝jspay链接 */
	private fun extractQrCode() {
		if (qrReported || currentIsAlipay) return
		val wv = webView ?: return

		// 多时段重试 JS 探测（QR码可能延迟加载或需要渲染后才出现）
		val probeDelays = longArrayOf(800, 1600, 2400, 3200)
		var probeCount = 0
		for (i in probeDelays.indices) {
			wv.postDelayed({
				if (qrReported) return@postDelayed
				// The counter is shared by the posted lambdas, and the log shows its value when
				// the callback runs.
				probeCount++
				try {
					wv.evaluateJavascript(QR_EXTRACT_JS) { raw ->
						val cleaned = raw?.trim()?.removeSurrounding("\"")
							?.replace("\\\"", "\"")
							?.replace("\\\\", "\\") ?: ""
						// The lazy group stops at the first ","jspay" after "qr", so the field
						// order produced by the script must stay qr first, then jspay.
						val qrMatch = Regex("\"qr\":\"(.*?)\",\"jspay\"").find(cleaned)
						val jspayMatch = Regex("\"jspay\":\"(.*?)\"}").find(cleaned)
						val qr = qrMatch?.groupValues?.get(1) ?: ""
						val jspayUrl = jspayMatch?.groupValues?.get(1) ?: ""

						println("[pay-webview] QR探测#$probeCount: qr前缀=${qr.take(60)} jspay=${jspayUrl.take(60)}")

						// Only a data URI or an http(s) URL counts as a QR result; an empty string
						// or another value lets the later probes try again.
						if (qr.startsWith("data:image") || qr.startsWith("http")) {
							qrReported = true
							listener.onQrCode(qr, wv.url ?: "", jspayUrl)
							close()
						}
					}
				} catch (e: Exception) {
					println("[pay-webview] QR提取异常: ${e.message}")
				}
			}, probeDelays[i])
		}
	}

	/** 外部App拉起（支付宝）*/
	private fun openExternal(url: String) {
		try {
			val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			context.startActivity(intent)
		} catch (e: Exception) {
			// A launch failure is reported as code 0 before close runs in the caller.
			reportResult(0, "未找到可打开的应用，请确认已安装支付宝/微信")
		}
	}

	/** 上报结果（去重） */
	private fun reportResult(code: Int, message: String) {
		// First caller wins: later codes from buttons, the back key or URL checks are ignored
		// until load clears the flag.
		if (resultReported) return
		resultReported = true
		listener.onResult(code, message)
	}

	fun close() {
		dialog?.dismiss()
		dialog = null
		webView?.stopLoading()
		// The WebView is kept for reuse instead of being destroyed; stopLoading halts the current
		// page.
		webView?.visibility = View.INVISIBLE
		handledSchemes.clear()
		// 关闭后，还在排队的二维码探测不再上报；load() 重新开始探测
		qrReported = true
	}

	/** dp → px 转换 */
	private fun dp(v: Int): Int =
		(v * context.resources.displayMetrics.density + 0.5f).toInt()

}
