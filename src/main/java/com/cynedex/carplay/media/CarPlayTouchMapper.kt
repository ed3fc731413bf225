/*
 * Maps Android touch events onto a video stream shown letterboxed inside a view. contentRect fits
 * the stream's aspect ratio into the view and centres it; contacts uses that rectangle to turn up
 * to two pointers into contacts normalised to 0..1, each marked as still pressed or lifting.
 */
package com.cynedex.carplay.media

import android.view.MotionEvent
import com.cynedex.carplay.airplay.AirPlayContact

object CarPlayTouchMapper {
  fun contentRect(
    viewWidth: Int,
    viewHeight: Int,
    streamWidth: Int,
    streamHeight: Int
  ): DoubleArray {
    require(viewWidth > 0 && viewHeight > 0 && streamWidth > 0 && streamHeight > 0)
    // The smaller ratio keeps the whole stream visible: for a 1000x500 view and an 800x480 stream,
    // the scale is 1.0417, giving 833.3x500 at offset (83.3, 0).
    val scale = minOf(
      viewWidth.toDouble() / streamWidth,
      viewHeight.toDouble() / streamHeight
    )
    val width = streamWidth * scale
    val height = streamHeight * scale
    return doubleArrayOf(
      (viewWidth - width) / 2.0,
      (viewHeight - height) / 2.0,
      width,
      height
    )
  }

  fun contacts(
    event: MotionEvent,
    viewWidth: Int,
    viewHeight: Int,
    streamWidth: Int = viewWidth,
    streamHeight: Int = viewHeight,
    historyIndex: Int = -1
  ): List<AirPlayContact> {
    val safeWidth = viewWidth.coerceAtLeast(1)
    val safeHeight = viewHeight.coerceAtLeast(1)
    // Historical samples are always reported as moves, whatever the event's own action.
    val action = if (historyIndex >= 0) MotionEvent.ACTION_MOVE else event.actionMasked
    // On a secondary pointer lifting, only that pointer is reported as released while the others
    // stay pressed.
    val skippedIndex = if (action == MotionEvent.ACTION_POINTER_UP) event.actionIndex else -1
    val allPointersEnding = action == MotionEvent.ACTION_UP ||
      action == MotionEvent.ACTION_CANCEL
    val pointerCount = minOf(MAX_CONTACTS, event.pointerCount)
    val rect = contentRect(
      safeWidth,
      safeHeight,
      streamWidth.coerceAtLeast(1),
      streamHeight.coerceAtLeast(1)
    )
    // A first touch that lands in the bars outside the content yields no contacts at all.
    if (action == MotionEvent.ACTION_DOWN &&
      (event.x < rect[0] || event.x > rect[0] + rect[2] ||
        event.y < rect[1] || event.y > rect[1] + rect[3])
    ) return emptyList()
    return List(pointerCount) { index ->
      val rawX = if (historyIndex >= 0) {
        event.getHistoricalX(index, historyIndex)
      } else {
        event.getX(index)
      }
      val rawY = if (historyIndex >= 0) {
        event.getHistoricalY(index, historyIndex)
      } else {
        event.getY(index)
      }
      // Later points that fall outside the content are clamped onto its edge rather than dropped.
      val xRel = (rawX - rect[0]) / rect[2]
      val yRel = (rawY - rect[1]) / rect[3]
      AirPlayContact(
        index,
        xRel.coerceIn(0.0, 1.0),
        yRel.coerceIn(0.0, 1.0),
        !allPointersEnding && index != skippedIndex
      )
    }
  }

  private const val MAX_CONTACTS = 2
}
