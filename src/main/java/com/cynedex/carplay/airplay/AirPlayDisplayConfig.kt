package com.cynedex.carplay.airplay

/** A screen the head unit advertises to the phone. */
data class AirPlayDisplayConfig(
    val widthPixels: Int,
    val heightPixels: Int,
    /** The view-area sizes the phone may switch the screen between, in stream pixels. */
    val viewAreas: List<Pair<Int, Int>> = emptyList(),
    /** The id the phone names the screen by in UI commands; null where none is given. */
    val uuid: String? = null,
)
