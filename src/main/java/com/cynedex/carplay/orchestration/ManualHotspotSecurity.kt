/*
 * Security modes a manual hotspot can use, from open to WPA3.
 */
package com.cynedex.carplay.orchestration

enum class ManualHotspotSecurity { OPEN, WPA2, WPA3_TRANSITION, WPA3 }
