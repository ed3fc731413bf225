package com.cynedex.carplay.airplay

/** A screen the head unit advertises to the phone. */
data class AirPlayDisplayConfig(
    val widthPixels: Int,
    val heightPixels: Int,
)
