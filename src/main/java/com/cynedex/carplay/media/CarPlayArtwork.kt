package com.cynedex.carplay.media

/** Artwork bytes from CarPlay for one file transfer. */
data class CarPlayArtwork(
    val fileTransferId: Int,
    val data: ByteArray
)
