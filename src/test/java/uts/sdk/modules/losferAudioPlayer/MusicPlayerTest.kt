/*
 * Tests the music side of losfer-audio-player, which the bridge exposes as numbered methods on
 * LosferAudioPlayer instances. Every instance drives one shared native player, sharedNativePlayer,
 * which owns the MediaPlayer, the MediaSession, the audio-focus request and the notification with
 * id 1001. Because of this, state set through one instance reads back through another. Ids used
 * here: 0 creates an instance, and 1-8 get and set src, title, artist and cover. 9-11 read current
 * time, duration and playing, and 12-18 control playback. 19-29 register the event callbacks in
 * the order of events, and 30-40 raise those events from the native side.
 */
package uts.sdk.modules.losferAudioPlayer

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.MediaPlayer
import android.media.session.MediaSession
import android.os.Looper
import org.junit.Assert.assertEquals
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
import java.lang.reflect.Proxy
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MusicPlayerTest {
	private val module = "losfer-audio-player"
	private val url = "https://music.example.com/song.mp3"
	private val nextUrl = "https://music.example.com/next.mp3"
	/**
	 * Order matters: event i is registered with id 19+i and raised with id 30+i, so play is 19 and
	 * 30, and next is 29 and 40.
	 */
	private val events = listOf("play", "pause", "stop", "ended", "canplay", "waiting", "timeupdate", "buffering", "error", "prev", "next")
	/**
	 * Every MediaPlayer Robolectric creates, in order, so tests can inspect the one the native
	 * player uses.
	 */
	private val players = mutableListOf<MediaPlayer>()
	private val rec = Recorder()
	private lateinit var activity: Activity

	@Before
	fun reset() {
		// The shared player and the service's static flags outlive a single test, so each test
		// starts with no player and nothing playing.
		sharedNativePlayer = null
		AudioPlayerService.currentPlayer = null
		AudioPlayerService.isTtsPlaying = false
		// Robolectric's media layer stands in for the decoder: this address holds 200 s of audio.
		for (song in listOf(url, nextUrl)) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song), ShadowMediaPlayer.MediaInfo(200_000, 0))
		ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
		activity = startHost()
	}

	private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

	/** A new player with the JS callbacks (ids 19-29) registered, playing [url]. */
	private fun playing(): Any? {
		val player = call(module, 0)
		// Registers all eleven callbacks, sets src and plays. The idle lets the zero-delay
		// preparation finish, so canplay, play and a first timeupdate arrive before the function
		// returns.
		events.forEachIndexed { i, name -> call(module, 19 + i, player, rec.cb(name)) }
		call(module, 2, player, url)
		call(module, 12, player)
		idle()
		return player
	}

	/**
	 * Reads the private mediaSession of the shared native player by reflection; this works only
	 * after a player exists.
	 */
	private fun session() = LosferAudioPlayerNative::class.java.getDeclaredField("mediaSession")
		.apply { isAccessible = true }.get(sharedNativePlayer) as MediaSession

	/** Puts a recorder in place of the MediaSession's link to the system; returns the metadata it is given. */
	private fun recordMetadata(): List<MediaMetadata> {
		val seen = mutableListOf<MediaMetadata>()
		val iface = Class.forName("android.media.session.ISession")
		// mBinder is the MediaSession's link to the system session. The proxy records each
		// setMetadata argument and answers every call with null, which suits void methods such as
		// setMetadata.
		MediaSession::class.java.getDeclaredField("mBinder").apply { isAccessible = true }.set(session(),
			Proxy.newProxyInstance(iface.classLoader, arrayOf(iface)) { _, method, args ->
				if (method.name == "setMetadata") seen.add(args[0] as MediaMetadata)
				null
			})
		return seen
	}

	/**
	 * The music notification is posted under id 1001.
	 */
	private fun notification(): Notification =
		shadowOf(activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(1001)

	@Test
	fun propertiesGoThroughTheSharedNativePlayer() {
		val player = call(module, 0)
		assertTrue(player is LosferAudioPlayer)
		// A share text with a URL inside sets src to just that URL. A local path is kept whole,
		// and text with neither gives an empty src.
		assertEquals(true, call(module, 2, player, "分享歌曲「晴天」 $url 来自音乐App"))
		assertEquals(url, call(module, 1, player))
		call(module, 2, player, "/storage/emulated/0/Music/a.mp3")
		assertEquals("/storage/emulated/0/Music/a.mp3", call(module, 1, player))
		call(module, 2, player, "晴天")
		assertEquals("", call(module, 1, player))
		call(module, 4, player, "晴天")
		call(module, 6, player, "周杰伦")
		call(module, 8, player, "http://localhost:9/cover.jpg")
		assertEquals(listOf("晴天", "周杰伦", "http://localhost:9/cover.jpg"), listOf(3, 5, 7).map { call(module, it, player) })
		// Before playback, current time and duration read 0.0 and playing reads false.
		assertEquals(listOf(0.0, 0.0, false), listOf(9, 10, 11).map { call(module, it, player) })

		call(module, 2, player, url)
		call(module, 12, player)
		idle(2000)
		// After 2 s of playback: 2.0 s in, 200.0 s long, and playing.
		assertEquals(listOf(2.0, 200.0, true), listOf(9, 10, 11).map { call(module, it, player) })
		// a second instance drives the same playback
		assertEquals(url, call(module, 1, call(module, 0)))
	}

	@Test
	fun playbackControlRaisesEventsAndReachesTheMediaPlayer() {
		val player = playing()
		assertEquals(listOf("canplay", "play", "timeupdate"), rec.names())
		idle(1000)
		// timeupdate carries current time and duration in seconds, so one second in gives 1.0 and
		// 200.0.
		assertEquals(listOf(1.0, 200.0), rec.args("timeupdate"))
		val mp = players.single()

		call(module, 13, player)
		assertEquals("pause", rec.names().last())
		assertEquals(false, mp.isPlaying)
		// Seek takes seconds, and 42 reads back as 42.0.
		call(module, 16, player, 42)
		idle()
		assertEquals(42.0, call(module, 9, player))
		// Volume is clamped to 0..1: 1.5 becomes 1 and -0.2 becomes 0.
		call(module, 17, player, 1.5)
		assertEquals(1f, shadowOf(mp).leftVolume)
		call(module, 17, player, -0.2)
		assertEquals(0f, shadowOf(mp).rightVolume)
		val metadata = recordMetadata()
		// Method 18 puts a lyric line into the session metadata as its title.
		call(module, 18, player, "刮风这天 我试过握着你手")
		assertEquals("刮风这天 我试过握着你手", metadata.last().getString(MediaMetadata.METADATA_KEY_TITLE))

		rec.calls.clear()
		// After method 15 the instance reports not playing. Setting a new src and playing makes
		// the earlier MediaPlayer mp play again.
		call(module, 15, player)
		assertEquals(false, call(module, 11, player))
		call(module, 2, player, nextUrl)
		call(module, 12, player)
		idle()
		assertEquals(listOf("canplay", "play", "timeupdate"), rec.names())
		assertEquals(true, mp.isPlaying)

		call(module, 14, player)
		assertEquals("stop", rec.names().last())
		// Stop leaves the MediaPlayer in the END state.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).state)
		call(module, 2, player, "")
		call(module, 12, player)
		// Playing with an empty src raises error with the empty-address message.
		assertEquals(listOf("音频地址为空"), rec.args("error"))
	}

	@Test
	fun permanentAudioFocusLossPausesAndPlayResumesWhereItStopped() {
		val player = playing()
		idle(3000)
		val audio = shadowOf(activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
		val focus = audio.lastAudioFocusRequest
		// A permanent loss of audio focus pauses playback and keeps the position.
		focus.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
		assertEquals("pause", rec.names().last())
		assertEquals(false, call(module, 11, player))

		rec.calls.clear()
		call(module, 12, player)
		idle()
		assertEquals(listOf("play", "timeupdate"), rec.names())
		// Playback resumes at 3.0 s, where the loss happened, and a new audio-focus request
		// replaces the old one.
		assertEquals(3.0, call(module, 9, player))
		assertTrue(audio.lastAudioFocusRequest !== focus)
	}

	@Test
	fun nativeEventIdsRaiseTheRegisteredCallbacks() {
		val player = call(module, 0)
		events.forEachIndexed { i, name -> call(module, 19 + i, player, rec.cb(name)) }
		call(module, 30, player)
		// timeupdate raised natively with 12.5 and 200.0; buffering's 42 arrives as 42.0.
		call(module, 36, player, 12.5, 200.0)
		call(module, 37, player, 42)
		call(module, 38, player, "播放出错")
		call(module, 40, player)
		assertEquals(listOf("play", "timeupdate", "buffering", "error", "next"), rec.names())
		assertEquals(listOf(42.0), rec.args("buffering"))
		// Registering null clears the play callback, so raising play again records nothing and the
		// count stays at 5.
		call(module, 19, player, null)
		call(module, 30, player)
		assertEquals(5, rec.calls.size)
	}

	@Test
	fun notificationButtonsAndMediaSessionDriveTheSharedPlayer() {
		val player = playing()
		// The actions come in order: previous, pause, next.
		val actions = notification().actions
		assertEquals(listOf("上一首", "暂停", "下一首"), actions.map { it.title.toString() })
		actions[0].actionIntent.send()
		idle()
		assertEquals("prev", rec.names().last())
		actions[2].actionIntent.send()
		idle()
		assertEquals("next", rec.names().last())
		actions[1].actionIntent.send()
		idle()
		assertEquals("pause", rec.names().last())
		assertEquals(false, call(module, 11, player))

		// MediaSession wraps its Callback in a handler object. Both private mCallback fields are
		// read to reach the module's own Callback and call it as the system would.
		val handler = MediaSession::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(session())
		val callback = handler.javaClass.getDeclaredField("mCallback").apply { isAccessible = true }.get(handler) as MediaSession.Callback
		callback.onPlay()
		assertEquals("play", rec.names().last())
		callback.onSkipToPrevious()
		assertEquals("prev", rec.names().last())

		// The stop action can also arrive as a broadcast to AudioControlReceiver; it raises stop
		// and ends playback.
		activity.sendBroadcast(Intent(activity, AudioControlReceiver::class.java).setAction(AudioPlayerService.ACTION_STOP))
		idle()
		assertEquals("stop", rec.names().last())
		assertEquals(false, call(module, 11, player))
	}

	@Test
	fun serviceKeepsTheMusicNotificationInTheForeground() {
		val player = call(module, 0)
		call(module, 4, player, "晴天")
		call(module, 6, player, "周杰伦")
		call(module, 2, player, url)
		call(module, 12, player)
		idle()
		val started = shadowOf(activity).nextStartedService
		// Robolectric does not run started services by itself, so the started intent is fed to a
		// built service to see what it puts in the foreground.
		val service = Robolectric.buildService(AudioPlayerService::class.java, started).create().startCommand(0, 1).get()
		assertEquals(1001, shadowOf(service).lastForegroundNotificationId)
		val extras = shadowOf(service).lastForegroundNotification.extras
		assertEquals("晴天", extras.getString(Notification.EXTRA_TITLE))
		assertEquals("周杰伦", extras.getString(Notification.EXTRA_TEXT))

		call(module, 14, player)
		// After stop, a fresh service finds nothing to play and stops itself.
		val idleService = Robolectric.buildService(AudioPlayerService::class.java).create().get()
		assertTrue(shadowOf(idleService).isStoppedBySelf)
	}

	@Test
	fun sharedPlayerVolumeAndLyricLineNeedAPlayer() {
		// Methods 46 and 47 act on whatever the shared player is playing and return false when
		// there is none.
		assertEquals(false, call(module, 46, 0.5))
		assertEquals(false, call(module, 47, "副歌"))
		playing()
		assertEquals(true, call(module, 46, 0.3))
		assertEquals(0.3f, shadowOf(players.single()).leftVolume)
		val metadata = recordMetadata()
		assertEquals(true, call(module, 47, "副歌"))
		assertEquals("副歌", metadata.last().getString(MediaMetadata.METADATA_KEY_TITLE))
	}
}
