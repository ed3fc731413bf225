/*
 * Names the two audio channels.
 */
package com.cynedex.carplay

internal enum class CarPlayAudioChannel {
    CARPLAY,
    BLUETOOTH
}
