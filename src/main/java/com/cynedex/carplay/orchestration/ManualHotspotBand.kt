/*
 * Frequency band choices for a manually configured hotspot.
 */
package com.cynedex.carplay.orchestration

enum class ManualHotspotBand { AUTO, GHZ_2_4, GHZ_5 }
