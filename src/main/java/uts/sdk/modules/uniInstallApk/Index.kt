/*
 * Hands a local APK to the system installer. installApk takes the options object that the bridge
 * builds from JS and turns the path into a content URI through FileProvider. It then starts an
 * ACTION_VIEW intent for that URI. Every outcome calls either success or fail, and then complete
 * with the same result object.
 */
package uts.sdk.modules.uniInstallApk

import android.content.Intent
import androidx.core.content.FileProvider
import io.dcloud.uts.UTSAndroid
import java.io.File

/** installApk 参数 */
open class InstallApkOptions(
	open var filePath: String,
	open var success: ((InstallApkSuccess) -> Unit)? = null,
	open var fail: ((InstallApkFail) -> Unit)? = null,
	open var complete: ((Any?) -> Unit)? = null
)

open class InstallApkSuccess(open var errMsg: String)

open class InstallApkFail(open var errCode: Number, open var errMsg: String)

/**
 * 安装本地 APK：通过 FileProvider 取得 content:// URI，交给系统安装器。
 * 文件不存在时 fail(errCode=1300002)；之后总会调用 complete。
 */
fun installApk(options: InstallApkOptions) {
	val file = File(options.filePath.removePrefix("file://"))
	if (!file.exists()) {
		val res = InstallApkFail(1300002, "installApk:fail file not found: " + options.filePath)
		options.fail?.invoke(res)
		options.complete?.invoke(res)
		return
	}
	try {
		// Prefers the current Activity and falls back to the app context. If both are null, the !!
		// throws inside the try, and the caller gets fail with errCode -1.
		val context = UTSAndroid.getUniActivity() ?: UTSAndroid.getAppContext()!!
		// The authority is the package name plus .fileprovider. getUriForFile throws
		// IllegalArgumentException for a file outside the provider's configured paths, which also
		// ends in fail with -1.
		val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
		val intent = Intent(Intent.ACTION_VIEW)
		intent.setDataAndType(uri, "application/vnd.android.package-archive")
		// NEW_TASK lets startActivity work when the context is the application context rather than
		// an Activity. The read grant lets the installer open the content URI.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
		context.startActivity(intent)
		val res = InstallApkSuccess("installApk:ok")
		options.success?.invoke(res)
		options.complete?.invoke(res)
	} catch (e: Exception) {
		val res = InstallApkFail(-1, "installApk:fail " + e.message)
		options.fail?.invoke(res)
		options.complete?.invoke(res)
	}
}
