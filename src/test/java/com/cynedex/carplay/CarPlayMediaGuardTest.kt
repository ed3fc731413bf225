/*
 * Drives CarPlayMediaGuard the way CarPlayHostActivity does and checks three things. Now-playing
 * state flows from the CarPlayMediaSessionBridge into the Android media session, the vendor media
 * centre and the cluster. Commands from the media centre and car media keys come back as iAP2
 * remote commands. Media focus is reclaimed only outside a call. Setup attaches a recording sender
 * to the bridge, starts the guard, and waits for it to register with the media centre. Teardown
 * reverses this in order: stop the guard, wait for the client to go, detach, and reset the shared
 * call state. Many steps finish on the main looper or on bridge worker threads, so assertions poll
 * through await.
 */
package com.cynedex.carplay

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.os.Looper
import android.os.ResultReceiver
import android.view.KeyEvent
import com.cynedex.carplay.iap2.message.Iap2MediaRemoteCommand
import com.cynedex.carplay.iap2.message.Iap2MediaRemoteCommand.NEXT
import com.cynedex.carplay.iap2.message.Iap2MediaRemoteCommand.PAUSE
import com.cynedex.carplay.iap2.message.Iap2MediaRemoteCommand.PLAY
import com.cynedex.carplay.iap2.message.Iap2MediaRemoteCommand.PREVIOUS
import com.cynedex.carplay.iap2.message.Iap2NowPlayingState
import com.cynedex.carplay.iap2.message.Iap2PlaybackStatus
import com.cynedex.carplay.media.CarPlayCallState
import com.cynedex.carplay.media.CarPlayMediaSessionBridge
import com.jallatec.sdk.mediacenter.MediaCenterAPI
import com.jallatec.xui.adaptapi.diminteraction.DimInteraction
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaSession
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CarPlayMediaGuardTest.RecordingMediaSession::class])
class CarPlayMediaGuardTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each access asks MediaCenterAPI again for the context's instance and sees
     * whatever client is currently registered.
     */
    private val api get() = MediaCenterAPI.get(context)
    /**
     * An identity-only object that marks this test as the bridge's owner; attach, publish and
     * detach must all pass the same instance.
     */
    private val controller = Any()
    /**
     * A copy-on-write list, so commands added on worker threads and reads on the test thread do
     * not race.
     */
    private val sent = CopyOnWriteArrayList<Iap2MediaRemoteCommand>()
    private lateinit var guard: CarPlayMediaGuard

    // The media keys as CarPlayHostActivity.consumeMediaKey maps them by default.
    private val keyCommands = mapOf(
        KeyEvent.KEYCODE_MEDIA_NEXT to NEXT, KeyEvent.KEYCODE_MEDIA_PREVIOUS to PREVIOUS,
        KeyEvent.KEYCODE_MEDIA_PLAY to PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE to PAUSE,
    )

    @Before
    fun setUp() {
        // Makes the package manager report this package as installed, so code that looks it up
        // finds it.
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = "jallatec.naviservice" })
        // Written before the guard starts so the guard sees these flags when it reads them; the
        // lyric and focus-reclaim tests both depend on them.
        context.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).edit()
            .putBoolean("cluster_oem_lyrics", true).putBoolean("wheel_focus_grab_enabled", true).commit()
        // Runs pending main-looper work and moves the clock one second forward before the bridge
        // and guard are set up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Every command the bridge sends is recorded and reported as delivered.
        CarPlayMediaSessionBridge.attach(controller) { sent += it; true }
        // As CarPlayHostActivity.startMediaGuard creates and starts it once the session is active.
        guard = CarPlayMediaGuard(context, onEvent = {}, flymeAudioSink = { null })
        // Key codes not in keyCommands give false, so those keys are left unconsumed; the four
        // mapped keys go out through the bridge.
        guard.start(null, { true }) { code, _ -> keyCommands[code]?.let(CarPlayMediaSessionBridge::send) ?: false }
        // Registration with the media centre is asynchronous, so setup waits until a client
        // appears.
        assertTrue(await { api.client != null })
    }

    @After
    fun tearDown() {
        guard.stop()
        // Waiting for the client to be removed keeps the next test from seeing a leftover
        // registration.
        assertTrue(await { api.client == null })
        CarPlayMediaSessionBridge.detach(controller)
        // Resets the call reported in the call test, so it does not hold later tests to
        // pause-only.
        CarPlayCallState.reset()
    }

    /** Lets the main looper, the bridges' workers and the clock run until [done] (false after about 5 s). */
    private fun await(done: () -> Boolean): Boolean {
        // 100 rounds of 50 ms of looper time give 5 s on the clock; the 10 ms real sleeps add
        // about 1 s of wall time for worker threads.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return true
            Thread.sleep(10)
        }
        return false
    }

    /** Keeps the metadata the app sets (Robolectric's session service drops it). */
    @Implements(MediaSession::class)
    class RecordingMediaSession : ShadowMediaSession() {
        /**
         * Null until the app calls setMetadata; afterwards it holds only the most recent value.
         */
        var published: MediaMetadata? = null

        @Implementation
        protected fun setMetadata(value: MediaMetadata?) {
            published = value
        }
    }

    /**
     * Reads the guard's private `session` field by reflection; renaming that field breaks every
     * test that uses it.
     */
    private fun session(): MediaSession =
        CarPlayMediaGuard::class.java.getDeclaredField("session").apply { isAccessible = true }.get(guard) as MediaSession

    /** A car media button, as the system hands it to the session holding media buttons. */
    private fun carKey(code: Int) {
        // Uses the framework MediaSession's internal callback stub, the same entry point the
        // system uses to deliver media buttons.
        val stub = MediaSession::class.java.getDeclaredField("mCbStub").apply { isAccessible = true }.get(session())
        val intent = Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, code))
        stub.javaClass.getMethod("onMediaButton", String::class.java, Int::class.java, Int::class.java, Intent::class.java, Int::class.java, ResultReceiver::class.java)
            .invoke(stub, "android", 0, 0, intent, 0, null)
        // The session posts the button to its callback on the main looper, so the looper must idle
        // before any check.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun nowPlayingShowsInMediaSessionMediaCentreAndCluster() {
        // Of these values, 42_000 is expected back as the media centre's progress.
        val song = Iap2NowPlayingState("Song", "Artist", "Album", "Music", 200_000, Iap2PlaybackStatus.PLAYING, 3, 42_000)
        CarPlayMediaSessionBridge.publish(controller, song)
        assertTrue(await { api.playbackInfo?.title == "Song" })
        val metadata = Shadow.extract<RecordingMediaSession>(session()).published!!
        assertEquals("Song", metadata.getString(MediaMetadata.METADATA_KEY_TITLE))
        assertEquals("Artist", metadata.getString(MediaMetadata.METADATA_KEY_ARTIST))
        assertEquals("Artist", api.playbackInfo.artist)
        assertEquals(42_000L, api.progress)
        // The phone puts a lyric line in the title of the same item.
        CarPlayMediaSessionBridge.publish(controller, song.copy(title = "第一句歌词"))
        assertTrue(await { api.lyric == "第一句歌词" })
        assertEquals("第一句歌词", api.playbackInfo.currentLyricSentence)
        // A fresh DimInteraction reads what the guard pushed to the cluster, separate from the
        // media centre's view.
        val cluster = DimInteraction.create(context).mediaInteraction.playbackInfo
        assertEquals("第一句歌词", cluster.currentLyricSentence)
        assertEquals("Artist", cluster.artist)
    }

    @Test
    fun mediaCentreAndCarKeysSendIap2CommandsAndOnlyPauseDuringACall() {
        api.client.onPlay()
        api.client.onNext()
        carKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS)
        carKey(KeyEvent.KEYCODE_MEDIA_PAUSE)
        // Media-centre commands and car keys land in one list, in the order they were issued.
        assertEquals(listOf(PLAY, NEXT, PREVIOUS, PAUSE), sent)
        sent.clear()
        // The call is both recorded in the shared call state and reported to the guard.
        CarPlayCallState.report(true, 2)
        guard.onCallStarted()
        api.client.onNext()
        carKey(KeyEvent.KEYCODE_MEDIA_NEXT)
        carKey(KeyEvent.KEYCODE_MEDIA_PLAY)
        carKey(KeyEvent.KEYCODE_MEDIA_PAUSE)
        // Of the four inputs during the call, only the pause survives.
        assertEquals(listOf(PAUSE), sent)
    }

    @Test
    fun mediaCentreFocusTakenWhilePlayingIsAskedBackOutsideACall() {
        CarPlayMediaSessionBridge.publish(controller, Iap2NowPlayingState("Song", status = Iap2PlaybackStatus.PLAYING))
        assertTrue(await { api.playbackInfo?.title == "Song" })
        // Another app takes focus while a song is playing; the guard is expected to ask for it
        // back.
        api.focus("com.other.music")
        assertTrue(await { api.focusClient == context.packageName })
        guard.onCallStarted()
        api.focus("com.other.music")
        // During a call focus is left with the other app; this waits the full timeout of about 5 s
        // before returning false.
        assertFalse(await { api.focusClient == context.packageName })
    }
}
