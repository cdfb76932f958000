/*
 * Drives every plug-in once under Robolectric and prints the results instead of asserting them.
 * start() first builds a resumed Activity and gives it and its application context to UTSAndroid.
 * It then runs each AutoRegister entry, and only after that can UTSBridge.callUTSMethod find a
 * module by name. Each call passes flat arguments, with JS callbacks wrapped as UTSCallback. When
 * a module calls back before returning, as installApk does, the indented callback lines print
 * before the line of the call that caused them.
 */
package uts.sdk.modules.example

import android.app.Activity
import android.graphics.Color
import android.widget.EditText
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.generated.module.IoDcloudUniInstallApkAutoRegister
import io.dcloud.uts.generated.module.UtsSdkModulesLosferAudioPlayerAutoRegister
import io.dcloud.uts.generated.module.UtsSdkModulesUniEditTextcolorAutoRegister
import io.dcloud.uts.generated.module.UtsSdkModulesUniOpenLocationAutoRegister
import io.dcloud.uts.generated.module.UtsSdkModulesUtsAppControlAutoRegister
import io.dcloud.uts.generated.module.UtsSdkModulesUtsPayWebviewAutoRegister
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.uniInstallApk.InstallApkFail
import uts.sdk.modules.uniOpenLocation.OpenLocationSuccess

/**
 * The start: does the uni-app x runtime's part under Robolectric. It gives the runtime stand-in an
 * Activity, loads the six plug-ins through their AutoRegister entries, then calls one method of each
 * module by name and method id, as the JS side would, and prints what comes back.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
	/**
	 * Builds a JS-style callback that prints its name and arguments, indented under the call
	 * output. OpenLocationSuccess and InstallApkFail are printed through their fields because they
	 * declare no toString of their own; any other argument falls back to toString.
	 */
	private fun callback(name: String) = UTSCallback { args ->
		println("    $name(" + args.joinToString { arg ->
			when (arg) {
				is OpenLocationSuccess -> arg.errMsg
				is InstallApkFail -> "errCode=${arg.errCode}, errMsg=${arg.errMsg}"
				else -> arg.toString()
			}
		} + ")")
	}

	/**
	 * Calls method methodId of the named module with flat arguments, as the JS side does, and
	 * prints the return value; a call the bridge rejects throws and ends start() at that point.
	 */
	private fun call(module: String, methodId: Int, vararg args: Any?) {
		println("$module #$methodId -> " + UTSBridge.callUTSMethod(module, methodId, *args))
	}

	@Test
	fun start() {
		val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
		// The EditText's tag is the element id that uni-edit-textcolor looks up; the last call
		// passes the same string.
		activity.setContentView(EditText(activity).apply { tag = "name-input" })
		// openLocation reads this Activity at call time and fails with errCode 4 without one;
		// installApk falls back to the app context set on the next line.
		UTSAndroid.setUniActivity(activity)
		UTSAndroid.setAppContext(activity.applicationContext)

		for (entry in listOf(
			UtsSdkModulesUtsAppControlAutoRegister, UtsSdkModulesUtsPayWebviewAutoRegister,
			UtsSdkModulesLosferAudioPlayerAutoRegister, UtsSdkModulesUniOpenLocationAutoRegister,
			IoDcloudUniInstallApkAutoRegister, UtsSdkModulesUniEditTextcolorAutoRegister
		)) {
			entry.registerMethods()
			entry.registerComponents()
		}

		call("uts-app-control", 0)
		// Method 2 asks the package manager whether one payment app is installed, which is false
		// on a fresh Robolectric device.
		call("uts-pay-webview", 2)
		// Method 46 sets the volume of whatever the shared player is playing; nothing is playing
		// yet, so it returns false.
		call("losfer-audio-player", 46, 0.5)
		call("uni-openLocation", 0, UTSJSONObject("latitude" to 39.9087, "longitude" to 116.3975,
			"name" to "天安门", "success" to callback("success"), "fail" to callback("fail")))
		// openLocation started its ACTION_VIEW intent on this Activity, so the shadow holds it.
		// Its data is the geo: URI built from the coordinates, with the default zoom of 18 because
		// no scale was given, and with the encoded name in the q part.
		println("    map app asked for: " + shadowOf(activity).nextStartedActivity?.data)
		// This path does not exist, so installApk calls fail with errCode 1300002 and then
		// complete, both before the call returns.
		call("uni-installApk", 0, UTSJSONObject("filePath" to "/sdcard/missing.apk",
			"success" to callback("success"), "fail" to callback("fail"), "complete" to callback("complete")))
		call("uni-edit-textcolor", 0, "name-input", Color.RED)
	}
}
