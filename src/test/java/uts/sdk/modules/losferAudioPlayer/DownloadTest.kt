/*
 * Tests method 48 of losfer-audio-player, which downloads a URL into the app's external Music
 * folder through the system DownloadManager. While the download runs, the module polls it for
 * progress. It waits for the ACTION_DOWNLOAD_COMPLETE broadcast carrying its own id, then reports
 * success with the saved path, or error with status and reason. A listener is kept alive only
 * while a download is in flight.
 */
package uts.sdk.modules.losferAudioPlayer

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.os.Looper
import io.dcloud.uts.UTSAndroid
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.Recorder
import uts.sdk.modules.assertThrows
import uts.sdk.modules.call
import uts.sdk.modules.startHost
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
	@Test
	fun downloadFileNativeReportsProgressAndTheSavedFile() {
		val activity = startHost()
		val rec = Recorder()
		// Arguments are the URL and the file name, which becomes both the request title and the
		// saved name, then the progress, success and error callbacks.
		fun download(name: String) = call("losfer-audio-player", 48, "https://music.example.com/$name", name,
			rec.cb("progress"), rec.cb("success"), rec.cb("error"))
		// Sends the completion broadcast for an id and runs the main looper, so the module's
		// receiver handles it before the assertions.
		fun complete(id: Long) {
			activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
			shadowOf(Looper.getMainLooper()).idle()
		}
		// Each 300 ms idle lets one progress poll run on the main looper.
		val poll = { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)) }

		download("晴天.mp3")
		val downloads = shadowOf(activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
		// Robolectric's DownloadManager stands in for the system download service.
		// the shadow numbers its downloads from 0
		val request = shadowOf(downloads.getRequest(0))
		val saved = File(activity.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "晴天.mp3").path
		assertEquals("晴天.mp3", request.title)
		assertEquals(saved, request.destination.path)
		request.setStatus(DownloadManager.STATUS_RUNNING)
		request.setTotalSize(4000)
		request.setBytesSoFar(1000)
		poll()
		request.setBytesSoFar(3000)
		poll()
		// Progress is a whole percentage of bytes so far over total: 1000 of 4000 gives 25, and
		// 3000 of 4000 gives 75.
		assertEquals(listOf(listOf(25), listOf(75)), rec.calls.map { it.second })
		assertEquals(1, _keepAliveListeners.size)
		request.setStatus(DownloadManager.STATUS_SUCCESSFUL)
		complete(0)
		// One more progress report comes before success, once the status turns successful.
		assertEquals(listOf("progress", "progress", "progress", "success"), rec.names())
		assertEquals(listOf(saved), rec.args("success"))
		assertEquals(0, _keepAliveListeners.size)

		rec.calls.clear()
		download("稻香.mp3")
		shadowOf(downloads.getRequest(1)).setStatus(DownloadManager.STATUS_FAILED)
		// A completion for another id (99) is ignored, so nothing is recorded until id 1 arrives.
		complete(99)
		assertEquals(emptyList<String>(), rec.names())
		complete(1)
		// The error text carries the status (16 is STATUS_FAILED) and the reason read from the
		// download query.
		assertEquals(listOf("下载失败 (status=16, reason=0)"), rec.args("error"))

		rec.calls.clear()
		UTSAndroid.setAppContext(null)
		download("七里香.mp3")
		// Without an app context, the error callback fires at once with the no-context message and
		// nothing else is reported.
		assertEquals(listOf("error" to listOf("无法获取应用上下文")), rec.calls)
		assertThrows { call("losfer-audio-player", 48, "https://music.example.com/a.mp3") }
	}
}
