package uts.sdk.modules.utsAppControl

import android.app.Activity
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.console

/**
 * 返回系统首页（Home 键行为）
 *
 * 使用 Activity.moveTaskToBack(true) 将当前 Task 移到后台，
 * 等同用户按 Home 键。
 *
 * @returns true 表示成功发起 Home；false 表示失败（如 Activity 不存在）。
 */
fun goHome(): Boolean {
	// With no current activity there is nothing to act on, so the call returns false without
	// logging.
	val activity = UTSAndroid.getUniActivity() ?: return false
	return try {
		AppControlNative().goHome(activity)
	} catch (e: Throwable) {
		console.error("[uts-app-control] goHome 失败:", e)
		false
	}
}

/**
 * 立即退出 App（finish 所有同 taskAffinity 的 Activity）
 *
 * 调用 Activity.finishAffinity() 结束同 taskAffinity 的回退栈。
 *
 * @returns true 表示成功；false 表示失败（如 Activity 不存在）。
 */
fun exitApp(): Boolean {
	val activity = UTSAndroid.getUniActivity() ?: return false
	return try {
		AppControlNative().exitApp(activity)
	} catch (e: Throwable) {
		console.error("[uts-app-control] exitApp 失败:", e)
		false
	}
}
