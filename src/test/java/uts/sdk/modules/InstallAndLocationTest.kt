/*
 * Exercises installApk and openLocation through the bridge, with options built as UTSJSONObject
 * and callbacks recorded in call order. Each case reads the intent the module started from the
 * Activity's shadow. It also checks that success or fail is followed by complete. Each case ends
 * with a call whose argument count is wrong, which the bridge rejects with UTSError.
 */
package uts.sdk.modules

import android.content.Intent
import android.net.Uri
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.uniInstallApk.InstallApkFail
import uts.sdk.modules.uniOpenLocation.OpenLocationFail
import java.io.File

@RunWith(RobolectricTestRunner::class)
class InstallAndLocationTest {
	@Test
	fun installApkHandsTheFileToThePackageInstaller() {
		val activity = startHost()
		val apk = File(activity.filesDir, "update.apk").apply { writeText("apk") }
		val rec = Recorder()
		// Builds fresh options for a path, wired to the shared Recorder, so each block's callback
		// order can be checked after the recorder is cleared.
		fun options(path: String) = UTSJSONObject("filePath" to path,
			"success" to rec.cb("success"), "fail" to rec.cb("fail"), "complete" to rec.cb("complete"))

		call("uni-installApk", 0, options("file://" + apk.path))
		val intent = shadowOf(activity).nextStartedActivity
		assertEquals(Intent.ACTION_VIEW, intent.action)
		assertEquals("application/vnd.android.package-archive", intent.type)
		// The authority is the package name plus .fileprovider, and filesDir/update.apk appears
		// under the provider's files path name.
		assertEquals("content://uts.sdk.modules.fileprovider/files/update.apk", intent.data.toString())
		assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
		assertEquals(listOf("success", "complete"), rec.names())

		rec.calls.clear()
		call("uni-installApk", 0, options(File(activity.filesDir, "gone.apk").path))
		assertEquals(listOf("fail", "complete"), rec.names())
		assertEquals(1300002, (rec.args("fail")[0] as InstallApkFail).errCode)
		assertNull(shadowOf(activity).nextStartedActivity)
		assertThrows { call("uni-installApk", 0) }
	}

	@Test
	fun openLocationShowsThePlaceInAMapApp() {
		val activity = startHost()
		val rec = Recorder()
		val options = UTSJSONObject("latitude" to 31.2304, "longitude" to 121.4737, "scale" to 15,
			"name" to "外滩", "success" to rec.cb("success"), "fail" to rec.cb("fail"), "complete" to rec.cb("complete"))

		call("uni-openLocation", 0, options)
		val intent = shadowOf(activity).nextStartedActivity
		assertEquals(Intent.ACTION_VIEW, intent.action)
		assertEquals("geo", intent.data!!.scheme)
		// Uri.decode undoes the encoding of the name, so the expected text can be written plainly.
		assertEquals("geo:31.2304,121.4737?z=15&q=31.2304,121.4737(外滩)", Uri.decode(intent.data.toString()))
		assertEquals(listOf("success", "complete"), rec.names())

		rec.calls.clear()
		// From here on, Robolectric's startActivity throws ActivityNotFoundException when nothing
		// resolves the intent, and openLocation turns that into fail followed by complete.
		shadowOf(activity.application).checkActivities(true)
		call("uni-openLocation", 0, options)
		assertEquals(listOf("fail", "complete"), rec.names())

		rec.calls.clear()
		UTSAndroid.setUniActivity(null)
		call("uni-openLocation", 0, options)
		assertEquals(listOf("fail", "complete"), rec.names())
		assertEquals(4, (rec.args("fail")[0] as OpenLocationFail).errCode)
		// Neither failing call started anything; nextStartedActivity already took the successful
		// call's intent above.
		assertNull(shadowOf(activity).nextStartedActivity)
		assertThrows { call("uni-openLocation", 0, options, options) }
	}
}
