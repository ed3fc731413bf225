package com.cynedex.carplay

import java.net.URLEncoder
import kotlin.text.Charsets

// Flyme 卡片歌词使用 URL 编码正文。
fun encodeFlymeCardLyric(sentence: String): String {
    // Ampersands are escaped first so the entities added for angle brackets are not escaped twice.
    fun xml(value: String) = value
        .replace("&", "&amp;")
        .replace("<", "&lt;")
        .replace(">", "&gt;")
    // Line breaks become spaces to keep a single lyric line; blank input returns "".
    val clean = sentence.trim().replace('\r', ' ').replace('\n', ' ')
    if (clean.isEmpty()) return ""
    // 固定使用零时间戳，正文做 XML 转义。
    return URLEncoder.encode("[00:00.00]${xml(clean)}", Charsets.UTF_8.name())
}
