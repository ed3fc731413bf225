/*
 * Saves artwork bytes as files in the app cache and hands out content URIs that name them. publish
 * hashes the bytes to pick a file name, writes the file only when needed, and trims older files.
 * fileFor maps a URI's file name back to a file in the same directory. Any failure makes publish
 * return null instead of throwing.
 */
package com.cynedex.carplay

import android.content.Context
import android.net.Uri
import com.cynedex.carplay.media.CarPlayArtwork
import java.io.File
import java.security.MessageDigest

internal object CarPlayArtworkStore {
    private const val DIRECTORY = "artwork"
    private const val KEEP = 4
    private const val APP_ICON = "app_icon.png"

    /**
     * The content URIs built in publish use this authority.
     */
    fun authority(context: Context): String =
        "${context.packageName}.artwork"

    /**
     * Synchronized so that concurrent calls do not race while writing and trimming the shared
     * directory.
     */
    @Synchronized
    fun publish(context: Context, artwork: CarPlayArtwork?): Uri? {
        val data = artwork?.data ?: return null
        if (data.isEmpty()) return null
        val directory = File(context.cacheDir, DIRECTORY)
        if (!directory.isDirectory && !directory.mkdirs()) return null

        return runCatching {
            // A name derived from the content means identical bytes reuse one file. The mask keeps
            // negative bytes as two hex digits.
            val hash = MessageDigest.getInstance("SHA-256")
                .digest(data)
                .joinToString("") { "%02x".format(it.toInt() and 0xFF) }
            // Data of four bytes or fewer never matches the signature and is stored as jpg.
            val extension = if (isPng(data)) "png" else "jpg"
            val file = File(directory, "artwork_$hash.$extension")
            // A file that already exists is rewritten only when its length differs from the data.
            if (!file.isFile || file.length() != data.size.toLong()) {
                file.writeBytes(data)
            }
            trim(directory, keep = file)
            Uri.parse(
                "content://${authority(context)}/${file.name}"
            )
        }.getOrNull()
    }

    fun fileFor(context: Context, name: String): File? {
        // Rejects separators and "..", so only names directly inside the artwork directory
        // resolve.
        if (name.isBlank() || name.contains('/') || name.contains('\\') || name.contains("..")) return null
        val file = File(File(context.cacheDir, DIRECTORY), name)
        return file.takeIf(File::isFile)
    }

    private fun trim(directory: File, keep: File) {
        runCatching {
            directory.listFiles()
                .orEmpty()
                .filter { it.isFile && it != keep && it.name != APP_ICON }
                .sortedByDescending(File::lastModified)
                .drop(KEEP - 1)
                .forEach { file -> file.delete() }
        }
    }

    private fun isPng(data: ByteArray): Boolean =
        data.size > 4 &&
            data[0] == 0x89.toByte() &&
            data[1] == 0x50.toByte() &&
            data[2] == 0x4E.toByte() &&
            data[3] == 0x47.toByte()
}
