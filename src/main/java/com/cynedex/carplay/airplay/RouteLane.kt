/*
 * Holds one lane's position, status code, angles and optional highlighted angle.
 */
package com.cynedex.carplay.airplay

data class RouteLane(
    val position: Int,
    val status: Int,
    val angles: List<Int>,
    val highlightedAngle: Int?,
)
