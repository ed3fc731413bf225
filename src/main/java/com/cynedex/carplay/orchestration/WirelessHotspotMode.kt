/*
 * Names three hotspot mode constants; the enum has no fields or behaviour.
 */
package com.cynedex.carplay.orchestration

enum class WirelessHotspotMode { WIFI_P2P, MANUAL, EXISTING_WIFI }
