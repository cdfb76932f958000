/*
 * Routes calls from the script side into the native openLocation function for the uni-openLocation
 * module. registerUTSMethod registers a handler with UTSBridge that accepts only methodId 0 with
 * exactly one argument. It turns that UTSJSONObject into OpenLocationOptions through
 * createUTSOpenLocationOptions and passes the result to openLocation. Callback entries are adapted
 * to Kotlin functions, which are cached on each UTSCallback's fnJS for reuse.
 */
package uts.sdk.modules.uniOpenLocation

import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

class UniUTSMethodRegister {
	companion object {
		fun createUTSOpenLocationOptions(options: UTSJSONObject): OpenLocationOptions {
			// Latitude and longitude use non-null casts, so a null or wrongly typed value throws.
			// Scale, name and address use nullable casts and accept null.
			return OpenLocationOptions(
				latitude = options.get("latitude") as Number,
				longitude = options.get("longitude") as Number,
				scale = options.get("scale") as Number?,
				name = options.get("name") as String?,
				address = options.get("address") as String?,
				success = if (options.hasOwnProperty("success") && options.get("success") != null) {
					((options.get("success") as UTSCallback).fnJS ?: { res: OpenLocationSuccess ->
						(options.get("success") as UTSCallback).invoke(res)
					}.also {
						(options.get("success") as UTSCallback).fnJS = it
					}) as ((OpenLocationSuccess) -> Unit)
				} else {
					null
				}
				, fail = if (options.hasOwnProperty("fail") && options.get("fail") != null) {
					((options.get("fail") as UTSCallback).fnJS ?: { res: OpenLocationFail ->
						(options.get("fail") as UTSCallback).invoke(res)
					}.also {
						(options.get("fail") as UTSCallback).fnJS = it
					}) as ((OpenLocationFail) -> Unit)
				} else {
					null
				}
				, complete = if (options.hasOwnProperty("complete") && options.get("complete") != null) {
					((options.get("complete") as UTSCallback).fnJS ?: { res: Any? ->
						(options.get("complete") as UTSCallback).invoke(res)
					}.also {
						(options.get("complete") as UTSCallback).fnJS = it
					}) as ((Any?) -> Unit)
				} else {
					null
				}
			)
		}

		fun registerUTSMethod() {
			UTSBridge.registerUTSMethod("uni-openLocation", { methodId, args ->
				if (numberEquals(methodId, 0)) {
					// An argument count other than one is rejected before any conversion is
					// attempted.
					if (args.size != 1) {
						throw UTSError("openLocation parameters length error, got ${args.size} parameters")
					}
					openLocation(createUTSOpenLocationOptions(args.get(0) as UTSJSONObject))
					// The bridge receives Unit rather than a result value.
					return@registerUTSMethod Unit
				}
				// toString(10) prints the id in base ten, so methodId 2 yields "methodId 2 not
				// found in module uni-openLocation".
				throw UTSError("methodId ${methodId.toString(10)} not found in module uni-openLocation");
			})
		}
	}
}
