// Stand-in for the uni-app x runtime (served by no registry): the current Activity and the
// application Context, both set by the host.
package io.dcloud.uts

import android.app.Activity
import android.content.Context

object UTSAndroid {
	private var activity: Activity? = null
	private var context: Context? = null

	fun setUniActivity(activity: Activity?) {
		this.activity = activity
	}

	fun getUniActivity(): Activity? = activity

	fun setAppContext(context: Context?) {
		this.context = context
	}

	fun getAppContext(): Context? = context

	@get:JvmName("appContext")
	val appContext: Context?
		get() = context
}
