package com.cynedex.carplay

import android.content.Context
import java.io.File

/**
 * The screen lines (main and cluster streams, surfaces, first frames) of the latest connection
 * attempt, kept in a file for a diagnostic report; a new attempt starts the file over.
 */
object DisplayDiagnosticSnapshot {
    private const val FILE = "display-diagnostic.txt"
    private const val MAX_LINES = 400
    private val screenLine = Regex("主屏|副屏|仪表|Surface|视频|首帧|first frame|display|view area", RegexOption.IGNORE_CASE)
    private var attempt = -1
    private var lines = 0

    @Synchronized
    fun record(context: Context, attempt: Int, message: String) {
        val file = File(context.noBackupFilesDir, FILE)
        if (attempt != this.attempt) {
            this.attempt = attempt
            lines = 0
            file.delete()
        }
        if (!screenLine.containsMatchIn(message) || lines >= MAX_LINES) return
        lines++
        runCatching { file.appendText("$message\n") }
    }
}
