package com.cynedex.carplay

/** Settings of the browser-served copy of one CarPlay screen (110 main, 111 cluster). */
data class CarPlayWebDisplayConfig(
    val enabled: Boolean,
    val preview: Boolean,
    val width: Int,
    val height: Int,
)
