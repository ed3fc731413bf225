/*
 * Screen pixel size and density, used to scale gaps and limits.
 */
package com.cynedex.carplay

data class ClusterOverlayScreen(val width: Int, val height: Int, val density: Float)
