package uts.sdk.modules.utsAppControl

import android.app.Activity

/**
 * Android 原生 App 控制
 *
 * 底层实现：
 * - goHome：Activity.moveTaskToBack(true) 将 Activity 所在任务移到后台，
 *   使前台可见的是 Launcher。
 * - exitApp：Activity.finishAffinity() 结束所有同 taskAffinity 的 Activity。
 */
class AppControlNative {

    fun goHome(activity: Activity): Boolean {
        try {
            // Passing true moves the whole task back even when this activity is not the root of
            // its task.
            activity.moveTaskToBack(true)
            return true
        } catch (e: Exception) {
            return false
        }
    }

    fun exitApp(activity: Activity): Boolean {
        try {
            activity.finishAffinity()
            return true
        } catch (e: Exception) {
            return false
        }
    }
}
