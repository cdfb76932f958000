/*
 * Routes calls from the script side into the native installApk function for the uni-installApk
 * module. registerUTSMethod installs one handler with UTSBridge. For methodId 0, the handler
 * requires exactly one argument and converts it with createUTSInstallApkOptions. It then calls
 * installApk, and any other id throws UTSError. Each callback is wrapped once and stored on its
 * UTSCallback's fnJS, so repeated conversions reuse that same Kotlin function.
 */
package uts.sdk.modules.uniInstallApk

import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

class UniUTSMethodRegister {
	companion object {
		fun createUTSInstallApkOptions(options: UTSJSONObject): InstallApkOptions {
			// The cast of filePath is non-null, so a missing or non-string value throws before
			// installApk runs. A success, fail or complete entry that is absent or null becomes
			// null instead.
			return InstallApkOptions(
				filePath = options.get("filePath") as String,
				success = if (options.hasOwnProperty("success") && options.get("success") != null) {
					((options.get("success") as UTSCallback).fnJS ?: { res: InstallApkSuccess ->
						(options.get("success") as UTSCallback).invoke(res)
					}.also {
						(options.get("success") as UTSCallback).fnJS = it
					}) as ((InstallApkSuccess) -> Unit)
				} else {
					null
				}
				, fail = if (options.hasOwnProperty("fail") && options.get("fail") != null) {
					((options.get("fail") as UTSCallback).fnJS ?: { res: InstallApkFail ->
						(options.get("fail") as UTSCallback).invoke(res)
					}.also {
						(options.get("fail") as UTSCallback).fnJS = it
					}) as ((InstallApkFail) -> Unit)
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
			UTSBridge.registerUTSMethod("uni-installApk", { methodId, args ->
				if (numberEquals(methodId, 0)) {
					// Zero or two arguments fail here, before any option is read.
					if (args.size != 1) {
						throw UTSError("installApk parameters length error, got ${args.size} parameters")
					}
					installApk(createUTSInstallApkOptions(args.get(0) as UTSJSONObject))
					// The bridge receives Unit rather than a result value.
					return@registerUTSMethod Unit
				}
				throw UTSError("methodId ${methodId.toString(10)} not found in module uni-installApk");
			})
		}
	}
}
