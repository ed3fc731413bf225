package com.cynedex.carplay.media

import com.cynedex.carplay.iap2.message.Iap2NowPlayingState

/** Compact media state: now-playing info, control availability and artwork. */
data class CarPlayMediaSnapshot(
  val nowPlaying: Iap2NowPlayingState? = null,
  val controlsAvailable: Boolean = false,
  val artwork: CarPlayArtwork? = null
)
