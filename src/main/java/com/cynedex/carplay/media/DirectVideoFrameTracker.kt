package com.cynedex.carplay.media

/**
 * Correlates queued frames with their render callback. Only callbacks for the
 * bound codec and a pending presentation timestamp report the bound window.
 */
class DirectVideoFrameTracker<T : Any> {
  private var codec: Any? = null
  private var window: T? = null
  private val pending = LinkedHashSet<Long>()
  private var lastPresented = Long.MIN_VALUE

  @Synchronized
  fun bind(codec: Any?, window: T?) {
    this.codec = codec
    this.window = window
    pending.clear()
    lastPresented = Long.MIN_VALUE
  }

  @Synchronized
  fun queued(ptsUs: Long) {
    if (codec == null || window == null) return
    pending += ptsUs
    // Holds at most 128 timestamps; the oldest is dropped first.
    if (pending.size > 128) pending.remove(pending.first())
  }

  @Synchronized
  fun rendered(codec: Any, ptsUs: Long): T? {
    // Ignores callbacks from another codec, timestamps at or before the last one reported, and
    // timestamps never queued, so each frame reports at most once.
    if (this.codec !== codec || ptsUs <= lastPresented || ptsUs !in pending) {
      return null
    }
    lastPresented = ptsUs
    // Earlier timestamps are dropped too, since they can no longer be reported.
    pending.removeAll { it <= ptsUs }
    return window
  }

  @Synchronized
  fun updated(window: T): T? {
    if (this.window !== window || pending.isEmpty()) return null
    val boundCodec = codec ?: return null
    // On a window update, the newest pending frame is reported.
    return rendered(boundCodec, pending.last())
  }
}
