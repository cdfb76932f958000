/*
 * Tests the speech side of losfer-audio-player. Method 41 plays one speech file through
 * sharedTtsPlayer with an EnvironmentalReverb attached, and 42 changes the reverb. 43 stops
 * playback, 44 reports whether speech is playing, and 45 sets whether tasks are pending. While
 * speech plays or tasks are pending, AudioPlayerService runs in the foreground with notification
 * 1002. The player also runs an HTTP server on loopback port 8877. Its /reverb endpoint sets the
 * same reverb, and it gives no answer to requests that look as if they came from another site.
 */
package uts.sdk.modules.losferAudioPlayer

import android.app.Activity
import android.app.Notification
import android.media.audiofx.AudioEffect
import android.media.audiofx.EnvironmentalReverb
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import uts.sdk.modules.Recorder
import uts.sdk.modules.call
import uts.sdk.modules.startHost
import java.io.File
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TtsPlayerTest {
	private val module = "losfer-audio-player"
	private val rec = Recorder()
	private lateinit var activity: Activity
	private lateinit var speech: String
	/**
	 * Shadows of every created MediaPlayer, so tests can read the aux effect and fire the error
	 * listener.
	 */
	private val players = mutableListOf<ShadowMediaPlayer>()

	@Before
	fun reset() {
		// The service's static flags carry over between tests, so each test starts with no player,
		// no speech and no pending tasks.
		AudioPlayerService.currentPlayer = null
		AudioPlayerService.isTtsPlaying = false
		AudioPlayerService.hasPendingTasks = false
		activity = startHost()
		// Robolectric's media layer stands in for the decoder: 3 s of speech in the app's files folder.
		speech = File(activity.filesDir, "tts/hello.mp3").path
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(speech), ShadowMediaPlayer.MediaInfo(3000, 0))
		ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
	}

	/**
	 * After the URL come wet, decay in seconds, room and a fourth number, then the ended and error
	 * callbacks; the call returns whether playback started.
	 */
	private fun playTts(url: String, wet: Double = 0.35) =
		call(module, 41, url, wet, 1.8, 0.5, 1.0, rec.cb("ended"), rec.cb("error"))

	private fun reverb() = LosferTtsPlayer::class.java.getDeclaredField("reverbEffect")
		.apply { isAccessible = true }.get(sharedTtsPlayer) as EnvironmentalReverb

	private fun startedService() = shadowOf(activity.application).nextStartedService

	/** A GET to the reverb control server over loopback, once it is listening. */
	private fun get(path: String): HttpURLConnection {
		// The server starts asynchronously, so this retries up to 50 times, 100 ms apart. Reading
		// responseCode forces the connection, so a refused one throws ConnectException here.
		repeat(50) {
			try {
				val conn = URL("http://127.0.0.1:8877$path").openConnection() as HttpURLConnection
				conn.responseCode
				return conn
			} catch (e: ConnectException) {
				Thread.sleep(100)
			}
		}
		throw AssertionError("reverb server not listening")
	}

	/** A request as a browser would send it, with [header] added; what the server answers. */
	private fun browserGet(path: String, header: String): String = Socket("127.0.0.1", 8877).use { socket ->
		socket.getOutputStream().write("GET $path HTTP/1.1\r\n$header\r\n\r\n".toByteArray())
		// Reads until the server closes the connection, so a request the server refuses reads as
		// an empty string.
		socket.getInputStream().readBytes().toString(Charsets.UTF_8)
	}

	private fun body(conn: HttpURLConnection) =
		(if (conn.responseCode < 400) conn.inputStream else conn.errorStream).readBytes().toString(Charsets.UTF_8)

	@Test
	fun playTtsAudioPlaysWithReverbKeepsTheServiceAndReportsTheEnd() {
		assertEquals(true, playTts("unifile://usr/tts/hello.mp3"))
		assertEquals(true, call(module, 44))
		assertTrue(AudioPlayerService.isTtsPlaying)
		val service = Robolectric.buildService(AudioPlayerService::class.java, startedService()).create().get()
		assertEquals(1002, shadowOf(service).lastForegroundNotificationId)
		assertEquals("语音播报中", shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
		// A decay of 1.8 s is set as 1800 ms, and room 0.5 as a room level of -3000 mB.
		assertEquals(1800, reverb().decayTime)
		assertEquals((-3000).toShort(), reverb().roomLevel)
		// the reverb is an auxiliary effect: the player is attached to it
		AudioEffect::class.java.getDeclaredField("mId").apply { isAccessible = true }.setInt(reverb(), 7)
		call(module, 42, 0.8, 3.0, 1.0)
		assertEquals(7, players.last().auxEffect)
		// Method 42 with wet 0.8, decay 3.0 and room 1.0 gives decay 3000, reverb level -1200 and
		// room level 0.
		assertEquals(3000, reverb().decayTime)
		assertEquals((-1200).toShort(), reverb().reverbLevel)
		assertEquals(0.toShort(), reverb().roomLevel)

		// The 3 s of speech run out: ended fires once, speech stops and the service flag clears.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
		assertEquals(listOf("ended"), rec.names())
		assertEquals(false, call(module, 44))
		assertEquals(false, AudioPlayerService.isTtsPlaying)

		assertEquals(false, playTts(""))
		// An empty URL and a data: URL are both refused with false.
		assertEquals(false, playTts("data:audio/mpeg;base64,SUQz"))
		assertEquals(true, playTts(speech, wet = 0.0))
		// Method 43 stops playback without raising ended.
		call(module, 43)
		assertEquals(false, call(module, 44))
		assertEquals(listOf("ended"), rec.names())
		playTts(speech)
		// A MediaPlayer error reaches JS as its two codes, as doubles, and ends speech.
		players.last().invokeErrorListener(1, -1004)
		assertEquals(listOf(1.0, -1004.0), rec.args("error"))
		assertEquals(false, call(module, 44))
	}

	@Test
	fun reverbServerAnswersOnPort8877() {
		// Playing speech starts the server.
		playTts(speech, wet = 0.0)
		val status = get("/status")
		assertEquals("{\"ok\":true,\"service\":\"tts-reverb\",\"port\":8877}", body(status))

		val reverb = get("/reverb?wet=0.35&decay=1.8&room=0.5")
		// /reverb echoes the values it applied: decay 1.8 becomes 1800 ms, and wet 0.35 becomes a
		// reverb level of -3900.
		assertEquals("{\"ok\":true,\"wet\":0.35,\"decay\":1.8,\"room\":0.5}", body(reverb))
		assertEquals(1800, reverb().decayTime)
		assertEquals((-3900).toShort(), reverb().reverbLevel)
		// The answer carries no CORS header, so scripts on other origins cannot read it.
		assertNull(reverb.getHeaderField("Access-Control-Allow-Origin"))

		val page = get("/")
		assertEquals("text/html; charset=utf-8", page.contentType)
		assertTrue(body(page).contains("/reverb?wet="))
		assertEquals(404, get("/nothing").responseCode)

		// only this device's own pages and programs may change the reverb
		val server = LosferTtsPlayer::class.java.getDeclaredField("httpServer").apply { isAccessible = true }.get(sharedTtsPlayer)
		val socket = server.javaClass.getDeclaredField("serverSocket").apply { isAccessible = true }.get(server) as ServerSocket
		assertTrue(socket.inetAddress.isLoopbackAddress)
		// A foreign Origin, Sec-Fetch-Site: cross-site and a Host that is not loopback each get no
		// answer at all, and the decay stays at 1800.
		for (header in listOf("Origin: https://shop.example.com", "Sec-Fetch-Site: cross-site", "Host: rebound.example.com:8877")) {
			assertEquals("", browserGet("/reverb?wet=1&decay=6&room=1", header))
		}
		assertEquals(1800, reverb().decayTime)
		// A same-origin request is answered normally.
		assertTrue(browserGet("/status", "Sec-Fetch-Site: same-origin").startsWith("HTTP/1.1 200 OK"))
	}

	@Test
	fun setHasPendingTasksStartsAndStopsTheKeepAliveService() {
		// Setting pending tasks starts the service with the task notification; setting true again
		// starts nothing.
		call(module, 45, true)
		val started = startedService()
		assertEquals(AudioPlayerService::class.java.name, started.component!!.className)
		val service = Robolectric.buildService(AudioPlayerService::class.java, started).create().startCommand(0, 1).get()
		assertEquals(1002, shadowOf(service).lastForegroundNotificationId)
		assertEquals("语音播报任务中", shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
		call(module, 45, true)
		assertNull(startedService())

		// Clearing the flag stops the service once; clearing it again stops nothing.
		call(module, 45, false)
		assertEquals(AudioPlayerService::class.java.name, shadowOf(activity.application).nextStoppedService.component!!.className)
		call(module, 45, false)
		assertNull(shadowOf(activity.application).nextStoppedService)

		// speech still playing: clearing the tasks leaves the service to it
		AudioPlayerService.isTtsPlaying = true
		call(module, 45, true)
		call(module, 45, false)
		assertNull(shadowOf(activity.application).nextStoppedService)
	}
}
