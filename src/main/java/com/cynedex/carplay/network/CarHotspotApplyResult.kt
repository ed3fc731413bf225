/*
 * Result of a car hotspot apply attempt: an applied flag plus message, detail and state text.
 */
package com.cynedex.carplay.network

data class CarHotspotApplyResult(
    val applied: Boolean,
    val message: String,
    val detail: String,
    val stateText: String,
)
