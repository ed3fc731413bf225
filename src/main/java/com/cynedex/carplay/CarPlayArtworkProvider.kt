/*
 * Serves cover image files to other apps, read-only, by content URI. The URI's last path segment
 * is passed to CarPlayArtworkStore.fileFor to locate the file. query reports the file's name and
 * size. insert throws, and update and delete change nothing and return 0.
 */
package com.cynedex.carplay

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.FileNotFoundException

/** 只读提供 CarPlayArtworkStore 写下的封面文件（content://<包名>.artwork/<文件名>）。 */
class CarPlayArtworkProvider : ContentProvider() {
    override fun onCreate() = true

    private fun file(uri: Uri) = context?.let { CarPlayArtworkStore.fileFor(it, uri.lastPathSegment.orEmpty()) }
        ?: throw FileNotFoundException(uri.toString())

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Any mode other than exactly "r", for example "w" or "rw", throws a SecurityException.
        if (mode != "r") throw SecurityException("只读：$mode")
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    /**
     * Only names ending in ".png" are reported as PNG. Every other name, including a missing
     * segment, is reported as JPEG.
     */
    override fun getType(uri: Uri) = if (uri.lastPathSegment?.endsWith(".png") == true) "image/png" else "image/jpeg"

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val file = file(uri)
        return MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(file.name, file.length())) }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
}
