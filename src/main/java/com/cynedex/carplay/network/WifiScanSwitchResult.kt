package com.cynedex.carplay.network

/** Outcome of switching the Wi-Fi connectivity scans on or off. */
enum class WifiScanSwitchResult { DONE, UNSUPPORTED, DENIED, UNKNOWN }
