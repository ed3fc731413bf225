/*
 * Holds one media snapshot for whichever owner last attached, and passes each change to an
 * optional platform publisher and to registered listeners. Every mutating call first checks the
 * owner by identity, swaps the snapshot under the object lock, and then notifies outside the lock
 * from a copied listener list. Commands go to the owner's sink. While a call owns playback, every
 * command except PAUSE is swallowed. A playback epoch and a captured resume flag decide whether
 * music is restarted after the call. A track change sends its command, then polls until the old
 * title and artist are gone, and sends PLAY if playback did not resume.
 */
package com.cynedex.carplay.media

import com.cynedex.carplay.NowPlayingLyricTracker
import com.cynedex.carplay.iap2.message.Iap2MediaRemoteCommand
import com.cynedex.carplay.iap2.message.Iap2NowPlayingState
import com.cynedex.carplay.iap2.message.Iap2PlaybackStatus
import java.util.concurrent.atomic.AtomicLong

object CarPlayMediaSessionBridge {
    /**
     * A track-change claim within 350 ms of the last accepted one is refused; for example, claims
     * at 0 ms and 200 ms give true then false, and a claim at 400 ms is accepted again.
     */
    private const val TRACK_COMMAND_DEDUPE_NANOS = 350_000_000L
    // Set when music was playing as a call began; it is resumed once the call ends
    // unless the user pauses first.
    private var resumeCallMusic = false
    // True while a call is present or its audio is active. Non-pause commands are swallowed meanwhile.
    val callOwnsPlayback: Boolean
        get() = CarPlayCallState.callPresent || CallAudioController.callActive
    // Bumped whenever a call becomes active, so a resume scheduled before the call is dropped.
    private val playbackEpoch = AtomicLong()

    /**
     * Callers read this before scheduling delayed playback work and pass it back to
     * canSendPlayback, so that work is dropped if a call became active in between.
     */
    val playbackGeneration: Long
        get() = playbackEpoch.get()

    init {
        // Both sources feed one handler, so a call may report active twice: once for its presence
        // and once for its audio.
        CarPlayCallState.addListener(::onCallPlaybackChanged)
        CallAudioController.addListener(::onCallPlaybackChanged)
    }
    /**
     * The epoch is bumped on each active signal, but the owner and the resume flag are captured
     * only on the first one. A later audio-active signal, arriving after playback has already
     * paused, therefore cannot overwrite the flag with false. Capture is cleared only when neither
     * source still reports the call.
     */
    @Synchronized
    private fun onCallPlaybackChanged(active: Boolean) {
        if (active) {
            playbackEpoch.incrementAndGet()
            if (!callPlaybackCaptured) {
                callPlaybackCaptured = true
                callPlaybackOwner = owner
                resumeCallMusic = snapshot.nowPlaying?.status == Iap2PlaybackStatus.PLAYING
            }
        } else if (!callOwnsPlayback) {
            callPlaybackCaptured = false
        }
    }
    /**
     * Returns false during a call, and also after one if any call became active since the
     * generation was read.
     */
    fun canSendPlayback(generation: Long): Boolean = !callOwnsPlayback && playbackEpoch.get() == generation

    @Synchronized
    fun resumeMusicAfterCall(generation: Long): Boolean {
        // The && chain short-circuits, so the resume flag is consumed only when no call is
        // present, the generation still matches, and the same owner is attached. PLAY is sent only
        // if the snapshot is not already playing, and the result is false when no sink exists.
        val shouldResume = canSendPlayback(generation) &&
            callPlaybackOwner === owner &&
            resumeCallMusic.also { resumeCallMusic = false }
        return shouldResume &&
            snapshot.nowPlaying?.status != Iap2PlaybackStatus.PLAYING &&
            commandSink?.invoke(Iap2MediaRemoteCommand.PLAY) == true
    }

    fun cancelCallMusicResume() {
        synchronized(this) { resumeCallMusic = false }
    }

    /**
     * Compared only by identity; calls from any other owner are ignored.
     */
    private var owner: Any? = null
    private var commandSink: ((Iap2MediaRemoteCommand) -> Boolean)? = null
    private var callPlaybackCaptured = false
    /**
     * Owner attached when the call began; a resume is allowed only if that same owner is still
     * attached.
     */
    private var callPlaybackOwner: Any? = null
    private var snapshot = CarPlayMediaSnapshot()
    private var publisher: ((CarPlayMediaSnapshot) -> Unit)? = null
    /**
     * Insertion-ordered, and adding the same lambda instance twice registers it once.
     */
    private val snapshotListeners = linkedSetOf<(CarPlayMediaSnapshot) -> Unit>()
    private var cachedArtwork: CarPlayArtwork? = null
    private var lastTrackCommandAtNanos = 0L
    // Follows every now-playing update of the owner, so a view made mid-song knows the song.
    private val songTitles = NowPlayingLyricTracker()

    /**
     * Replaces any current owner without checking it, drops call-resume and artwork state, and
     * publishes an empty snapshot. A throwing listener does not stop later listeners, but
     * publisher exceptions are not caught.
     */
    fun attach(
        owner: Any,
        commandSink: (Iap2MediaRemoteCommand) -> Boolean
    ) {
        val (publisher, listeners, snapshot) = synchronized(this) {
            this.owner = owner
            this.commandSink = commandSink
            callPlaybackCaptured = false
            callPlaybackOwner = null
            resumeCallMusic = false
            snapshot = CarPlayMediaSnapshot()
            cachedArtwork = null
            songTitles.reset()
            Triple(publisher, snapshotListeners.toList(), snapshot)
        }
        publisher?.invoke(snapshot)
        listeners.forEach { listener -> runCatching { listener(snapshot) } }
    }

    /**
     * A detach from a stale owner is ignored, so a late detach cannot clear a newer attachment.
     */
    fun detach(owner: Any) {
        val (publisher, listeners, snapshot) = synchronized(this) {
            if (this.owner !== owner) return
            this.owner = null
            commandSink = null
            callPlaybackCaptured = false
            callPlaybackOwner = null
            resumeCallMusic = false
            snapshot = CarPlayMediaSnapshot()
            cachedArtwork = null
            songTitles.reset()
            Triple(publisher, snapshotListeners.toList(), snapshot)
        }
        publisher?.invoke(snapshot)
        listeners.forEach { listener -> runCatching { listener(snapshot) } }
    }

    /**
     * A new artwork transfer id discards the cached image; for example, moving from id 5 to id 7
     * publishes no artwork until publishArtwork arrives for id 7. An identical snapshot returns
     * early, so neither listeners nor the lyric tracker see repeats.
     */
    fun publish(
        owner: Any,
        nowPlaying: Iap2NowPlayingState
    ) {
        val (publisher, listeners, snapshot) = synchronized(this) {
            if (this.owner !== owner) return
            if (snapshot.nowPlaying?.artworkFileTransferId != nowPlaying.artworkFileTransferId) {
                cachedArtwork = null
            }
            val newSnapshot = snapshot.copy(
                nowPlaying = nowPlaying,
                artwork = cachedArtwork
                    ?.takeIf { it.fileTransferId == nowPlaying.artworkFileTransferId }
            )
            if (newSnapshot == snapshot) return
            snapshot = newSnapshot
            songTitles.observe(nowPlaying)
            Triple(publisher, snapshotListeners.toList(), newSnapshot)
        }
        publisher?.invoke(snapshot)
        listeners.forEach { listener -> runCatching { listener(snapshot) } }
    }

    /** A lyric tracker that goes on from the current song, for a view made mid-song. */
    fun lyricTracker(): NowPlayingLyricTracker = synchronized(this) { songTitles.copy() }

    /**
     * Artwork is stored only if the data is non-empty, the current song expects this transfer id,
     * and that id is not already cached. Anything else leaves the snapshot equal and returns
     * without notifying.
     */
    fun publishArtwork(
        owner: Any,
        fileTransferId: Int,
        data: ByteArray
    ) {
        val (publisher, listeners, snapshot) = synchronized(this) {
            if (this.owner !== owner) return
            var newSnapshot = snapshot
            if (data.isNotEmpty()) {
                newSnapshot = newSnapshot.takeIf {
                    val artworkId = it.nowPlaying?.artworkFileTransferId
                    artworkId != null && artworkId == fileTransferId &&
                        cachedArtwork?.fileTransferId != fileTransferId
                }
                    ?.let { current ->
                        cachedArtwork = CarPlayArtwork(fileTransferId, data)
                        current.copy(artwork = cachedArtwork)
                    } ?: newSnapshot
            }
            if (newSnapshot == snapshot) return
            snapshot = newSnapshot
            Triple(publisher, snapshotListeners.toList(), newSnapshot)
        }
        publisher?.invoke(snapshot)
        listeners.forEach { listener -> runCatching { listener(snapshot) } }
    }

    /**
     * True only when the current song's artwork for this id is already held.
     */
    fun hasArtwork(
        owner: Any,
        fileTransferId: Int
    ): Boolean = synchronized(this) {
        this.owner === owner &&
            snapshot.nowPlaying?.artworkFileTransferId == fileTransferId &&
            cachedArtwork?.fileTransferId == fileTransferId
    }

    fun setControlsAvailable(
        owner: Any,
        available: Boolean
    ) {
        val (publisher, listeners, snapshot) = synchronized(this) {
            if (this.owner !== owner) return
            val newSnapshot = snapshot.copy(controlsAvailable = available)
            if (newSnapshot == snapshot) return
            snapshot = newSnapshot
            Triple(publisher, snapshotListeners.toList(), newSnapshot)
        }
        publisher?.invoke(snapshot)
        listeners.forEach { listener -> runCatching { listener(snapshot) } }
    }

    /**
     * A new publisher immediately receives the current snapshot; passing null stops platform
     * publishing.
     */
    fun setPlatformPublisher(publisher: ((CarPlayMediaSnapshot) -> Unit)?) {
        val snapshot = synchronized(this) {
            this.publisher = publisher
            snapshot
        }
        publisher?.invoke(snapshot)
    }

    /**
     * Re-sends the current snapshot even though nothing changed.
     */
    fun refreshPlatformPublisher() {
        val (publisher, snapshot) = synchronized(this) { publisher to snapshot }
        publisher?.invoke(snapshot)
    }

    /**
     * The listener is called at once with the current snapshot, outside the lock, and any
     * exception it throws is swallowed.
     */
    fun addSnapshotListener(listener: (CarPlayMediaSnapshot) -> Unit) {
        val snapshot = synchronized(this) {
            snapshotListeners += listener
            snapshot
        }
        runCatching { listener(snapshot) }
    }

    /**
     * Removal matches by reference, so callers must pass the same lambda instance they added.
     */
    fun removeSnapshotListener(listener: (CarPlayMediaSnapshot) -> Unit) {
        synchronized(this) { snapshotListeners -= listener }
    }

    /**
     * Swallowed commands still return true, so callers do not treat them as failures. Without a
     * sink the result is false.
     */
    fun send(command: Iap2MediaRemoteCommand): Boolean {
        if (command != Iap2MediaRemoteCommand.PAUSE && callOwnsPlayback) return true
        // A manual pause drops any resume pending from a call.
        if (command == Iap2MediaRemoteCommand.PAUSE) cancelCallMusicResume()
        val sink = synchronized(this) { commandSink }
        return sink?.invoke(command) == true
    }

    fun playbackStatus(): Iap2PlaybackStatus? = synchronized(this) {
        snapshot.nowPlaying?.status
    }

    /**
     * The generation is read before the command is sent, so a call starting during the delay
     * cancels the follow-up. The result reflects only whether the sink accepted the command.
     */
    fun sendTrackChange(
        command: Iap2MediaRemoteCommand,
        postDelayed: (Long, () -> Unit) -> Unit
    ): Boolean {
        if (callOwnsPlayback) return true
        val generation = playbackGeneration
        val sink = synchronized(this) { commandSink }
            ?: return false
        if (!sink(command)) return false
        val previousTrack = synchronized(this) {
            snapshot.nowPlaying?.let { it.title to it.artist }
        }

        postDelayed(TRACK_COMMAND_RESUME_AFTER_MILLIS) { sendTrackChangeResumeCheck(generation, previousTrack, sink, postDelayed, 0) }
        return true
    }

    private fun sendTrackChangeResumeCheck(
        generation: Long,
        previousTrack: Pair<String?, String?>?,
        commandSink: (Iap2MediaRemoteCommand) -> Boolean,
        postDelayed: (Long, () -> Unit) -> Unit,
        attempt: Int
    ) {
        // Stops if a call took over or if the owner was replaced or detached, since the sink no
        // longer matches.
        if (!canSendPlayback(generation) || synchronized(this) { this.commandSink } !== commandSink) return

        val nowPlaying = synchronized(this) { snapshot.nowPlaying }
        val currentTrack = nowPlaying?.let { it.title to it.artist }
        // Keep polling while the old track is still reported, then make sure playback runs.
        if (previousTrack != null && currentTrack != null && currentTrack == previousTrack) {
            // Attempts 0 to 10 run at 700 ms, 1000 ms, and so on up to 3700 ms; the last one falls
            // through to PLAY if playback has not resumed.
            if (attempt < TRACK_COMMAND_RESUME_POLL_MAX_ATTEMPTS) {
                postDelayed(TRACK_COMMAND_RESUME_POLL_INTERVAL_MILLIS) { sendTrackChangeResumeCheck(generation, previousTrack, commandSink, postDelayed, attempt + 1) }
                return
            }
            if (nowPlaying?.status != Iap2PlaybackStatus.PLAYING) {
                commandSink(Iap2MediaRemoteCommand.PLAY)
                return
            }
            return
        }

        if (nowPlaying?.status != Iap2PlaybackStatus.PLAYING) {
            commandSink(Iap2MediaRemoteCommand.PLAY)
        }
    }

    fun claimTrackChange(): Boolean = synchronized(this) {
        val now = System.nanoTime()
        // A refused claim leaves the timestamp unchanged, so repeated presses do not extend the
        // window.
        if (now - lastTrackCommandAtNanos < TRACK_COMMAND_DEDUPE_NANOS) return@synchronized false
        lastTrackCommandAtNanos = now
        true
    }

    private fun update(
        owner: Any,
        transform: (CarPlayMediaSnapshot) -> CarPlayMediaSnapshot
    ) {
        val (publisher, listeners, snapshot) = synchronized(this) {
            if (this.owner !== owner) return
            val newSnapshot = transform(snapshot)
            if (newSnapshot == snapshot) return
            snapshot = newSnapshot
            Triple(publisher, snapshotListeners.toList(), newSnapshot)
        }
        publisher?.invoke(snapshot)
        listeners.forEach { listener -> runCatching { listener(snapshot) } }
    }

    private const val TRACK_COMMAND_RESUME_POLL_MAX_ATTEMPTS = 10
    private const val TRACK_COMMAND_RESUME_POLL_INTERVAL_MILLIS = 300L
    /**
     * The first resume check runs this long after the track command; later checks follow the poll
     * interval above.
     */
    private const val TRACK_COMMAND_RESUME_AFTER_MILLIS = 700L
}
