/*
 * Draws a now-playing card for the cluster from the latest CarPlayMediaSnapshot: artwork or a
 * placeholder square, app name, playback status, title and an artist line. Snapshots arrive
 * through the bridge listener only while the view is attached. They are applied on the UI thread
 * by show, which keeps the snapshot and decodes the artwork only when the file transfer id
 * changes. onDraw scales a fixed 264×200 layout to the view, so every coordinate below is in that
 * space.
 */
package com.cynedex.carplay

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.TextPaint
import android.text.TextUtils
import android.view.View
import com.cynedex.carplay.iap2.message.Iap2PlaybackStatus
import com.cynedex.carplay.media.CarPlayMediaSessionBridge
import com.cynedex.carplay.media.CarPlayMediaSnapshot

/**
 * 仪表上的正在播放卡片：封面、曲名、歌手与播放状态。
 * 挂到窗口上时订阅 [CarPlayMediaSessionBridge]，离开窗口时退订。
 */
class ClusterMusicWidget(context: Context) : View(context) {
    private val paint = TextPaint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private var snapshot = CarPlayMediaSnapshot()
    /**
     * The starting state is a null id with null artwork, so a snapshot without artwork causes no
     * decode.
     */
    private var artworkId: Int? = null
    private var artwork: Bitmap? = null

    // The bridge may call from any thread; the snapshot is applied on the UI thread.
    private val listener: (CarPlayMediaSnapshot) -> Unit = { value -> post { show(value) } }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        CarPlayMediaSessionBridge.addSnapshotListener(listener)
    }

    override fun onDetachedFromWindow() {
        CarPlayMediaSessionBridge.removeSnapshotListener(listener)
        super.onDetachedFromWindow()
    }

    private fun show(value: CarPlayMediaSnapshot) {
        snapshot = value
        // The artwork is decoded once per file transfer.
        val id = value.artwork?.fileTransferId
        if (id != artworkId) {
            artworkId = id
            // A null or undecodable byte array leaves artwork null, and the placeholder square is
            // drawn instead.
            artwork = value.artwork?.data?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (width <= 0 || height <= 0) return
        // Drawn in a 264×200 design space, scaled to the view.
        canvas.save()
        // Example: a 528×400 view scales by 2 on both axes. A view of another shape stretches the
        // card unevenly.
        canvas.scale(width / CARD_W, height / CARD_H)
        paint.style = Paint.Style.FILL
        paint.color = 0xD912161C.toInt()
        canvas.drawRoundRect(2f, 2f, CARD_W - 2f, CARD_H - 2f, 18f, 18f, paint)

        val art = RectF(18f, 18f, 106f, 106f)
        val bitmap = artwork
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, null, art, paint)
        } else {
            paint.color = 0xFF2A3440.toInt()
            canvas.drawRoundRect(art, 10f, 10f, paint)
        }

        val info = snapshot.nowPlaying
        val title = info?.title?.trim().orEmpty().ifEmpty { "未在播放" }
        // Artist and album are trimmed and joined with a dot, and blanks are dropped. Artist "A"
        // with album "" gives just "A".
        val artist = listOfNotNull(info?.artist, info?.album)
            .map(String::trim).filter(String::isNotEmpty).joinToString(" · ")
        // No info gives an empty status. Any status other than playing or paused is shown as
        // stopped.
        val status = when (info?.status) {
            Iap2PlaybackStatus.PLAYING -> "播放中"
            Iap2PlaybackStatus.PAUSED -> "已暂停"
            null -> ""
            else -> "已停止"
        }
        paint.color = 0xB3C3CCD2.toInt()
        paint.textSize = 15f
        // App name and status sit to the right of the 88-unit artwork, capped at 138 units so they
        // end at 256, inside the 264-unit card.
        canvas.drawText(fit(info?.appName?.trim().orEmpty().ifEmpty { "CarPlay" }, 138f), 118f, 44f, paint)
        canvas.drawText(status, 118f, 70f, paint)
        paint.color = 0xFFF2F6F8.toInt()
        paint.textSize = 24f
        canvas.drawText(fit(title, CARD_W - 36f), 18f, 148f, paint)
        paint.color = 0xB3C3CCD2.toInt()
        paint.textSize = 17f
        canvas.drawText(fit(artist, CARD_W - 36f), 18f, 178f, paint)
        canvas.restore()
    }

    private fun fit(value: String, maxWidth: Float): String =
        TextUtils.ellipsize(value, paint, maxWidth, TextUtils.TruncateAt.END).toString()

    private companion object {
        const val CARD_W = 264f
        const val CARD_H = 200f
    }
}
