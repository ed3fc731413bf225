package com.cynedex.carplay

import com.cynedex.carplay.media.AndroidMediaSink

/**
 * The browser displays a sink feeds: a screen stream shown in a web page rather than on a car
 * display. The browser display server stays out of this build (README), so no sink has one.
 */
object CarPlayWebDisplayFactory {
    interface WebDisplay {
        fun owns(type: Int): Boolean
    }

    fun find(sink: AndroidMediaSink?): WebDisplay? = null
}
