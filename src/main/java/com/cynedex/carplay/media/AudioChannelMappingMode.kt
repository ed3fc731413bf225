/*
 * Gives two module-internal mapping modes; nothing here chooses between them.
 */
package com.cynedex.carplay.media

internal enum class AudioChannelMappingMode { MOBILE_COMPATIBLE, AUTOMOTIVE_BUS }
