/*
 * Carries one route guidance snapshot: an active flag plus optional roads, distances, times,
 * arrival, maneuver and lane guidance, all defaulting to null.
 */
package com.cynedex.carplay.airplay

data class RouteGuidanceInfo(
    val active: Boolean,
    val currentRoadName: String? = null,
    val nextRoadName: String? = null,
    val distanceToNextM: Long? = null,
    val distanceRemainingM: Long? = null,
    val timeRemainingSeconds: Long? = null,
    val estimatedArrivalEpochMillis: Long? = null,
    val maneuverType: Int? = null,
    val maneuverInstruction: String? = null,
    val laneGuidance: RouteLaneGuidance? = null,
)
