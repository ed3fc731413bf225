package com.cynedex.carplay.media

/**
 * Decides how the main video decoder should recover while input keeps arriving.
 *
 * - WAIT: nothing to do yet.
 * - REQUEST_KEY_FRAME: input has been active for a while; ask for a key frame,
 *   at most twice and spaced apart.
 * - RECONNECT: input stayed active long enough that in-place recovery is given up.
 */
class MainVideoOutputResetRecovery {
  enum class Action {
    WAIT,
    REQUEST_KEY_FRAME,
    RECONNECT
  }

  private var window: Any? = null
  private var firstInputNs = 0L
  private var lastArrivalNs = 0L
  private var lastPollNs = 0L
  private var lastRequestNs = 0L
  private var inputs = 0
  private var requests = 0

  /**
   * @param window    the current output sink, compared by identity.
   * @param arrivalNs 0L when no input has arrived.
   * @param nowNs     current time on the same clock as [arrivalNs].
   */
  @Synchronized
  fun observe(window: Any, arrivalNs: Long, nowNs: Long): Action {
    val sincePoll = nowNs - lastPollNs
    // A new window, a poll gap of at least 1.5 s, or stale input restarts the input count.
    if (this.window !== window || sincePoll >= INPUT_GAP_NS ||
      arrivalNs == 0L || nowNs - arrivalNs >= INPUT_GAP_NS
    ) {
      firstInputNs = 0L
      inputs = 0
    }
    this.window = window
    lastPollNs = nowNs
    if (arrivalNs == 0L || nowNs - arrivalNs >= INPUT_GAP_NS) {
      return Action.WAIT
    }
    // Only distinct arrival timestamps count as new input.
    if (arrivalNs != this.lastArrivalNs) {
      if (inputs == 0) firstInputNs = nowNs
      inputs++
      this.lastArrivalNs = arrivalNs
    }
    if (inputs == 0) return Action.WAIT
    val age = nowNs - firstInputNs
    // Reconnect needs at least 8 distinct arrivals and 10 s since the first of them.
    if (inputs >= RECONNECT_INPUTS && age >= RECONNECT_DELAY_NS) return Action.RECONNECT
    // A key frame is requested once input has lasted 1 s, then again no sooner than 2 s later. For
    // example, with first input at 0 s, requests go out at 1 s and at 3 s or later. requests is
    // never reset, so two is the lifetime limit.
    if (age < MIN_STALL_NS ||
      requests >= MAX_REQUESTS_PER_SESSION ||
      requests > 0 && nowNs - lastRequestNs < REQUEST_RETRY_NS
    ) return Action.WAIT
    requests++
    lastRequestNs = nowNs
    return Action.REQUEST_KEY_FRAME
  }

  private companion object {
    const val MIN_STALL_NS = 1_000_000_000L

    const val REQUEST_RETRY_NS = 2_000_000_000L
    const val MAX_REQUESTS_PER_SESSION = 2

    const val RECONNECT_INPUTS = 8
    const val RECONNECT_DELAY_NS = 10_000_000_000L

    /** No input for this long resets the input count. */
    const val INPUT_GAP_NS = 1_500_000_000L
  }
}
