package com.cynedex.carplay.network

import android.content.Context
import android.net.wifi.WifiManager
import android.util.Log

// Turns Wi-Fi on through WifiManager.setWifiEnabled() and waits for the radio
// to come up. If the call is refused or throws, it reports false quickly so the
// caller can fall back to another path.
//
// It never turns anything off.
object ExistingWifiEnabler {
  private const val TAG = "xcertplay-wifienable"

  /**
   * Turn the Wi-Fi radio on and wait (briefly) for it to be up. Returns true
   * only once Wi-Fi is reported enabled; everything else is a quiet false
   * so the caller can fall back.
   *
   * Runs on the caller's thread: it may block for at most [timeoutMillis], so
   * call it off the main thread.
   */
  fun enable(context: Context, timeoutMillis: Long = 8_000): Boolean {
    val wifi = context.applicationContext.getSystemService(WifiManager::class.java) ?: run {
      Log.w(TAG, "WifiManager is unavailable")
      return false
    }
    // Already on returns true without calling setWifiEnabled.
    if (wifi.isOn()) return true

    // A thrown exception counts the same as a refusal.
    val accepted = runCatching { wifi.setWifiEnabled(true) }
      .onFailure { Log.w(TAG, "setWifiEnabled threw ${it.javaClass.simpleName}: ${it.message}") }
      .getOrDefault(false)
    if (!accepted) {
      Log.w(TAG, "setWifiEnabled refused (not a privileged install on Android 10+?)")
      return false
    }

    // With a zero or negative timeout the loop never runs, so an accepted request still returns
    // false. Polling every 200 ms, the default 8000 ms gives about 40 checks.
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (System.currentTimeMillis() < deadline) {
      if (wifi.isOn()) {
        Log.i(TAG, "Wi-Fi enabled")
        return true
      }
      // An interrupted sleep is swallowed and polling carries on until the deadline; the thread's
      // interrupt flag is left cleared.
      runCatching { Thread.sleep(POLL_MILLIS) }
    }
    Log.w(TAG, "Wi-Fi still off after ${timeoutMillis}ms")
    return false
  }

  /**
   * A throwing isWifiEnabled reads as off, so it never escapes enable().
   */
  private fun WifiManager.isOn(): Boolean = runCatching { isWifiEnabled }.getOrDefault(false)

  private const val POLL_MILLIS = 200L
}
