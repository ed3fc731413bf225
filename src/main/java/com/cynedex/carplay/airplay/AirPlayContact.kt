package com.cynedex.carplay.airplay

/** One touch point, x and y from 0 to 1 across the screen; down while the finger touches. */
data class AirPlayContact(
    val id: Int,
    val x: Double,
    val y: Double,
    val down: Boolean,
)
