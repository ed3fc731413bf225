/*
 * Binder object the media center queries for one card; every value comes from the constructor, so
 * a changed track needs a new instance, which the bridge builds when publishing. The icon, package
 * name and intents are taken from the bridge at call time. onTransact answers two transaction
 * codes beyond the generated stub before falling through to it.
 */
package com.cynedex.carplay

import android.app.PendingIntent
import android.net.Uri
import android.os.IBinder
import android.os.Parcel
import com.cynedex.carplay.iap2.message.Iap2NowPlayingState
import com.cynedex.carplay.iap2.message.Iap2PlaybackStatus
import jallatec.xsf.mediacenter.IMusicPlaybackInfo
import java.util.UUID
import kotlin.text.Charsets

class FlymeMediaCenterBridgePlaybackInfo(
    private val artworkUri: Uri?,
    private val title: String?,
    private val info: Iap2NowPlayingState?,
    private val bridge: FlymeMediaCenterBridge,
    private val lyric: String?,
    private val cardLyric: String?,
) : IMusicPlaybackInfo.Stub() {
    /**
     * The same artwork URI string always gives the same revision, so getUuid changes only when the
     * artwork URI does.
     */
    private val artworkRevision = UUID.nameUUIDFromBytes(
        (artworkUri?.toString() ?: "").toByteArray(Charsets.UTF_8),
    ).toString()

    // Answers two extra transaction codes directly instead of passing them to the generated stub.
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code == LIST_INFO_TRANSACTION || code == LIST_SOURCE_TRANSACTION) {
            // The interface token is checked before replying, so a caller with another descriptor
            // gets an exception instead of data.
            data.enforceInterface(DESCRIPTOR)
            reply?.writeNoException()
            // Code 33 past FIRST_CALL_TRANSACTION replies with the int 0 and code 34 with the
            // string "music".
            if (code == LIST_INFO_TRANSACTION) reply?.writeInt(0) else reply?.writeString("music")
            return true
        }
        // All other codes go to the generated stub, which calls the getters below.
        return super.onTransact(code, data, reply, flags)
    }

    /**
     * Reports the fixed source type from the companion.
     */
    override fun getSourceType(): Int = SOURCE_HIDDEN_EXTERNAL

    override fun getTitle(): String? = title

    override fun getArtist(): String = info?.artist.orEmpty()

    override fun getAlbum(): String = info?.album.orEmpty()

    override fun getAppName(): String = "CarPlay"

    override fun getAppIcon(): String? = bridge.playbackIconUri

    override fun getPackageName(): String = bridge.context.packageName

    /**
     * Without a track the duration is 0.
     */
    override fun getDuration(): Long = info?.durationMillis ?: 0L

    /**
     * Only PLAYING maps to 1; paused, stopped, any other status or no track give 0.
     */
    override fun getPlaybackStatus(): Int =
        if (info?.status == Iap2PlaybackStatus.PLAYING) 1 else 0

    // 标识随曲目元数据与封面变化而变化。
    override fun getUuid(): String = "carplay:${info?.appName.orEmpty().hashCode()}:" +
        "${info?.artist.orEmpty().hashCode()}:${info?.album.orEmpty().hashCode()}:" +
        "${info?.durationMillis ?: 0L}:${info?.queueIndex ?: -1}:art=$artworkRevision"

    override fun getArtwork(): Uri? = artworkUri

    override fun getPreviousArtwork(): Uri? = null

    override fun getNextArtwork(): Uri? = null

    /**
     * The URL-encoded timestamped form built by encodeFlymeCardLyric.
     */
    override fun getLyricContent(): String? = cardLyric

    override fun getLyric(): Uri? = null

    /**
     * The raw current sentence, empty when lyrics are off.
     */
    override fun getCurrentLyricSentence(): String? = lyric

    override fun getMediaPath(): Uri? = null

    /**
     * Each call builds a fresh PendingIntent, the same one as getPlayerIntent.
     */
    override fun getLaunchIntent(): PendingIntent? = bridge.openAppIntent()

    override fun getPlayerIntent(): PendingIntent? = bridge.openAppIntent()

    /**
     * Queue, loop, collect, download, radio and VIP queries all report empty or unsupported
     * values.
     */
    override fun getPlayingMediaListId(): String = ""

    override fun getPlayingMediaListType(): Int = -1

    override fun getPlayingItemPositionInQueue(): Int = -1

    override fun getLoopMode(): Int = 0

    override fun isSupportLoopModeSwitch(): Boolean = false

    override fun isCollected(): Boolean = false

    override fun isSupportCollect(): Boolean = false

    override fun isDownloaded(): Boolean = false

    override fun isSupportDownload(): Boolean = false

    override fun getRadioMode(): Int = 0

    override fun getRadioFrequency(): String = ""

    override fun getRadioStationName(): String = ""

    override fun getVip(): Int = 0

    override fun isSupportVrCtrlPlayStatus(): Boolean = false

    companion object {
        private const val DESCRIPTOR = "jallatec.xsf.mediacenter.IMusicPlaybackInfo"
        private const val LIST_INFO_TRANSACTION = IBinder.FIRST_CALL_TRANSACTION + 33
        private const val LIST_SOURCE_TRANSACTION = IBinder.FIRST_CALL_TRANSACTION + 34

        private const val SOURCE_HIDDEN_EXTERNAL = 6
    }
}
