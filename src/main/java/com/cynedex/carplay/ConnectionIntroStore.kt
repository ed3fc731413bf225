/*
 * Keeps one custom intro clip in app storage and its trim settings in shared preferences. import
 * copies a picked video into the clip directory and returns a Clip covering its first 20 seconds.
 * save records that Clip's range and marks it custom, then deletes every other file in the
 * directory. selected and saved read the settings back and re-clamp them. useDefault and
 * defaultUri switch to, or locate, the default clip.
 */
package com.cynedex.carplay

import android.content.ContentUris
import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.UUID

object ConnectionIntroStore {
    private const val PREFS = "carplay_connection_intro"
    const val DISPLAY_PATH = "Download/mfi/media.mp4"
    const val MAX_CLIP_MS = 20_000
    const val MIN_CLIP_MS = 500
    const val FALLBACK_MS = 10_000L
    /**
     * 512 shifted left by 20 gives 536,870,912 bytes.
     */
    private const val MAX_BYTES = 512L shl 20

    data class Clip(
        val file: File,
        val durationMs: Int,
        val startMs: Int,
        val endMs: Int,
        val fill: Boolean = false
    )

    fun enabled(context: Context) = context.getSharedPreferences("diplay", Context.MODE_PRIVATE)
        .getBoolean("connection_animation_enabled", true)

    fun setEnabled(context: Context, enabled: Boolean) = context
        .getSharedPreferences("diplay", Context.MODE_PRIVATE).edit()
        .putBoolean("connection_animation_enabled", enabled).apply()

    /**
     * Clamps a trim so it spans between MIN_CLIP_MS and MAX_CLIP_MS and stays inside the video.
     * For example, duration 30000, start 29800 and end 40000 give 29500..30000.
     */
    fun range(durationMs: Int, startMs: Int, endMs: Int): IntRange {
        require(durationMs >= MIN_CLIP_MS) { "视频至少需要 0.5 秒" }
        val start = startMs.coerceIn(0, durationMs - MIN_CLIP_MS)
        val max = minOf(durationMs - start, MAX_CLIP_MS)
        return start..endMs.coerceIn(start + MIN_CLIP_MS, start + max)
    }

    fun directory(context: Context) = File(context.filesDir, "connection-intro").apply { mkdirs() }

    fun saved(context: Context): Clip? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val name = prefs.getString("file", null) ?: return null
        // Only names made of hex digits and hyphens ending in .mp4 are accepted, which matches the
        // UUID names from import and excludes path separators.
        if (!name.matches(Regex("[a-f0-9-]+\\.mp4"))) return null
        val file = File(directory(context), name).takeIf { it.isFile && it.length() > 0 } ?: return null
        val duration = prefs.getInt("duration", 0).takeIf { it >= MIN_CLIP_MS } ?: return null
        // Missing start or end values default to 0 and MAX_CLIP_MS, and are then clamped like any
        // other input.
        val range = range(duration, prefs.getInt("start", 0), prefs.getInt("end", MAX_CLIP_MS))
        return Clip(file, duration, range.first, range.last, prefs.getBoolean("fill", false))
    }

    /**
     * Returns null unless a custom clip has been saved and its file is still valid.
     */
    fun selected(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .takeIf { it.getBoolean("custom", false) }?.let { saved(context) }

    fun useDefault(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .edit().putBoolean("custom", false).apply()

    fun save(context: Context, clip: Clip) {
        // The clip file must sit directly in the clip directory, because saved later resolves it
        // by name only.
        require(clip.file.parentFile?.canonicalFile == directory(context).canonicalFile && clip.file.isFile)
        val range = range(clip.durationMs, clip.startMs, clip.endMs)
        val saved = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("file", clip.file.name)
            .putInt("duration", clip.durationMs)
            .putInt("start", range.first)
            .putInt("end", range.last)
            .putBoolean("fill", clip.fill)
            .putBoolean("custom", true)
            .commit()
        check(saved) { "保存视频设置失败" }
        // Files are deleted only after the preferences point at the new clip, so a failed save
        // never leaves them naming a deleted file.
        directory(context).listFiles()?.filter { it != clip.file }?.forEach { it.delete() }
    }

    fun import(context: Context, uri: Uri): Clip {
        val target = File(directory(context), "${UUID.randomUUID()}.mp4")
        try {
            // file: URIs are read directly. Any other scheme goes through the content resolver,
            // and a null stream becomes an IOException.
            val input = if (uri.scheme == "file") FileInputStream(File(requireNotNull(uri.path))) else
                context.contentResolver.openInputStream(uri) ?: throw IOException("无法读取视频")
            input.use { source -> target.outputStream().use { output ->
                val buffer = ByteArray(65_536)
                var bytes = 0L
                while (true) {
                    // Interruption is checked once per 64 KiB chunk, so cancelling stops the copy
                    // within one read.
                    if (Thread.currentThread().isInterrupted) throw IOException("已取消导入")
                    val read = source.read(buffer)
                    if (read < 0) break
                    bytes += read
                    // The size limit is enforced during the copy, so an oversized stream stops at
                    // the limit instead of being fully written.
                    require(bytes <= MAX_BYTES) { "视频文件超过 512 MB，请先缩小文件" }
                    output.write(buffer, 0, read)
                }
            } }
            val duration = MediaMetadataRetriever().run {
                try {
                    setDataSource(target.absolutePath)
                    require(extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE) == "video/mp4") { "请选择 MP4 视频" }
                    require(extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO) == "yes") { "文件中没有视频画面" }
                    extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
                } finally { release() }
            } ?: 0L
            require(duration in MIN_CLIP_MS..Int.MAX_VALUE) { "视频时长无效" }
            return Clip(target, duration.toInt(), 0, minOf(duration.toInt(), MAX_CLIP_MS))
        } catch (e: Exception) {
            // Any failure, including a require, deletes the partial copy before rethrowing.
            target.delete()
            throw e
        }
    }

    /**
     * Tries the two direct Download paths first, then on Android Q and later queries MediaStore
     * for media.mp4 under either capitalisation of the folder. If neither finds a readable file,
     * it throws.
     */
    fun defaultUri(context: Context): Uri {
        val root = Environment.getExternalStorageDirectory()
        val direct = listOf(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "mfi/media.mp4"), File(root, "download/mfi/media.mp4"))
            .firstOrNull { it.isFile && it.canRead() }
        if (direct != null) return Uri.fromFile(direct)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            context.contentResolver.query(collection, arrayOf(MediaStore.Video.Media._ID), "${MediaStore.Video.Media.DISPLAY_NAME}=? AND (${MediaStore.Video.Media.RELATIVE_PATH}=? OR ${MediaStore.Video.Media.RELATIVE_PATH}=?)", arrayOf("media.mp4", "Download/mfi/", "download/mfi/"), null)
                ?.use { cursor -> if (cursor.moveToFirst()) return ContentUris.withAppendedId(collection, cursor.getLong(0)) }
        }
        throw IOException("未找到或无法读取 $DISPLAY_PATH；请放入文件后重试，也可手动选择 MP4")
    }
}
