/*
 * A pixel rectangle given by its top-left corner, width and height.
 */
package com.cynedex.carplay

data class ClusterOverlayRect(val left: Int, val top: Int, val width: Int, val height: Int)
