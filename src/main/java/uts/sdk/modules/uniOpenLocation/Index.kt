/*
 * Shows a coordinate in whatever map app handles geo: URIs. openLocation needs the current
 * Activity to start the intent and builds the URI from the options. It reports through success or
 * fail, followed by complete with the same object. errCode 4 covers both a missing Activity and a
 * device with no app to handle the intent.
 */
package uts.sdk.modules.uniOpenLocation

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import io.dcloud.uts.UTSAndroid

/** openLocation 参数 */
open class OpenLocationOptions(
	open var latitude: Number,
	open var longitude: Number,
	open var scale: Number? = null,
	open var name: String? = null,
	open var address: String? = null,
	open var success: ((OpenLocationSuccess) -> Unit)? = null,
	open var fail: ((OpenLocationFail) -> Unit)? = null,
	open var complete: ((Any?) -> Unit)? = null
)

open class OpenLocationSuccess(open var errMsg: String)

open class OpenLocationFail(open var errCode: Number, open var errMsg: String)

/**
 * 用地图 App 查看位置：geo:纬度,经度?z=缩放&q=纬度,经度(名称)。
 * 没有当前 Activity 或没有可处理的 App 时 fail(errCode=4)；之后总会调用 complete。
 */
fun openLocation(options: OpenLocationOptions) {
	val activity = UTSAndroid.getUniActivity()
	if (activity == null) {
		val res = OpenLocationFail(4, "openLocation:fail no activity")
		options.fail?.invoke(res)
		options.complete?.invoke(res)
		return
	}
	val lat = options.latitude.toDouble()
	val lng = options.longitude.toDouble()
	/**
	 * scale is truncated to an Int, so 15.7 gives z=15; without a scale the zoom is 18.
	 */
	val zoom = options.scale?.toInt() ?: 18
	/**
	 * name wins when it is non-empty; a null or empty name falls back to address, and with neither
	 * the URI has no q part.
	 */
	val label = if (!options.name.isNullOrEmpty()) options.name else options.address
	var geo = "geo:$lat,$lng?z=$zoom"
	/**
	 * Example: latitude 31.2304, longitude 121.4737, scale 15 and a name give
	 * geo:31.2304,121.4737?z=15&q=31.2304,121.4737(name), with the name percent-encoded by
	 * Uri.encode so that spaces, & or non-ASCII text stay inside the q value.
	 */
	if (!label.isNullOrEmpty()) geo += "&q=$lat,$lng(" + Uri.encode(label) + ")"
	try {
		activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(geo)))
		val res = OpenLocationSuccess("openLocation:ok")
		options.success?.invoke(res)
		options.complete?.invoke(res)
	} catch (e: ActivityNotFoundException) {
		val res = OpenLocationFail(4, "openLocation:fail " + e.message)
		options.fail?.invoke(res)
		options.complete?.invoke(res)
	}
}
