/*
 * Holds a video area's position and size as four double values.
 */
package com.cynedex.carplay.media

data class VideoAreaPlacement(
    val left: Double,
    val top: Double,
    val width: Double,
    val height: Double,
)
