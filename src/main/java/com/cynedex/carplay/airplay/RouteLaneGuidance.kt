package com.cynedex.carplay.airplay

/**
 * One decoded lane guidance sample.
 */
data class RouteLaneGuidance(
    val index: Int,
    val lanes: List<RouteLane>,
    val description: String? = null,
)
