package com.cynedex.carplay.transport

/** Wi-Fi security type that the accessory reports to the phone for wireless CarPlay. */
enum class Iap2WirelessSecurity {
    NONE,
    WPA_WPA2,
    WPA3_TRANSITION,
    WPA3_ONLY,
}
