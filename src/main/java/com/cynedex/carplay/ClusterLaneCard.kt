/*
 * Draws a compact lane-guidance card that splits the lanes of a RouteLaneGuidance evenly across a
 * 360×86 design space stretched to the view's size. update stores the guidance and triggers a
 * redraw, and onDraw wraps drawCard so that drawing errors are logged and never thrown. For each
 * lane, laneResource turns its angles into an action number through laneActionOf, and the
 * highlighted angle into a front action through laneActionOfSingle. The pair picks a lane_*
 * drawable from NAVI_FRONT, or else a gray lanebg_* drawable from GRAY_BG. Decoded bitmaps are
 * cached by resource id, and logLaneChoice repeats the same mapping to write one deduplicated log
 * line per distinct lane.
 */
package com.cynedex.carplay

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.Log
import android.view.View

import com.cynedex.carplay.airplay.RouteLane
import com.cynedex.carplay.airplay.RouteLaneGuidance
import com.cynedex.carplay.host.R
import com.cynedex.carplay.theme.CarPlayTheme

/**
 * 仪表紧凑车道卡片 —— 把 iPhone 下发的车道数组按车道数等分铺开绘制。
 *
 * 每条车道带一组角度：把角度折成动作组合，查 [NAVI_FRONT] 表得到前方路口图；
 * 查不到时回退灰色背景图 [GRAY_BG]。
 */
class ClusterLaneCard(context: Context) : View(context) {
    private var guidance: RouteLaneGuidance? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val iconPaint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
    /**
     * Cache of decoded bitmaps keyed by drawable resource id. It is never cleared, and day and
     * night variants get separate entries because their ids differ.
     */
    private val icons = mutableMapOf<Int, Bitmap>()
    /**
     * Percent of opacity removed by glass(); 35 keeps 65% of each color's alpha.
     */
    private var transparency = 35
    private var drawFailureCount = 0            // 绘制异常只详细记录前 3 次
    /** 车道映射调试：已打印过的映射记录，去重，避免高频重播刷屏。 */
    private val laneLogKeys = mutableSetOf<String>()

    /** 接收到的导航车道（RouteLaneGuidance）。 */
    fun update(value: RouteLaneGuidance?) {
        guidance = value
        invalidate()
    }

    /** 背景透明度 0-100：按比例降低卡片底色与描边的不透明度。 */
    fun setBackgroundTransparency(percent: Int) {
        val v = percent.coerceIn(0, 100)
        // Skips the redraw when the clamped value is unchanged; for example, 150 and 100 both
        // clamp to 100.
        if (transparency == v) return
        transparency = v
        invalidate()
    }

    private fun glass(color: Int): Int {
        // Integer scaling of the alpha only. For example, alpha 0xE6 (230) at transparency 35
        // gives 230*65/100 = 149.
        val a = (Color.alpha(color) * (100 - transparency) / 100)
        return Color.argb(a, Color.red(color), Color.green(color), Color.blue(color))
    }

    override fun onDraw(canvas: Canvas) {
        // 绘制异常不向外抛，且无论成败都把 Canvas 恢复到进入时的保存层级。
        val saveCount = canvas.save()
        try {
            drawCard(canvas)
        } catch (t: Throwable) {
            // 把异常打到日志与 HostLogRing
            Log.e(TAG, "lane card draw failed", t)
            // Log.e fires on every failure, but only the first three failures, each with at most
            // five stack frames, reach HostLogRing.
            if (drawFailureCount < 3) {
                drawFailureCount += 1
                HostLogRing.add("⚠ 车道卡绘制异常（第 $drawFailureCount 次）：${t.javaClass.name}: ${t.message}")
                t.stackTrace.take(5).forEach { HostLogRing.add("    at $it") }
            }
        } finally {
            // Undoes the scale that drawCard applies, even when drawing stopped partway.
            canvas.restoreToCount(saveCount)
        }
    }

    private fun drawCard(canvas: Canvas) {
        val guidance = guidance ?: return
        // With no guidance or an empty lane list, nothing is drawn at all, not even the
        // background.
        val lanes = guidance.lanes?.takeIf { it.isNotEmpty() } ?: return
        val night = CarPlayTheme.isNight(context)
        lanes.forEachIndexed { index, lane ->
            logLaneChoice(index, lane.position, lane.status, lane.angles, lane.highlightedAngle, night)
        }
        // Every coordinate below is in 360×86 units; x and y scale independently, so the card
        // stretches with the view's aspect ratio.
        val scaleX = width / 360f
        val scaleY = height / 86f
        canvas.scale(scaleX, scaleY)
        paint.shader = null
        paint.style = Paint.Style.FILL
        // The background fill and its stroke both pass through glass(), so the transparency
        // setting fades them while the lane icons keep their own alpha.
        paint.color = glass(if (night) 0xE612161C.toInt() else 0xE6F2F5F7.toInt())
        canvas.drawRoundRect(RectF(3f, 3f, 357f, 83f), 16f, 16f, paint)
        paint.style = Paint.Style.STROKE; paint.strokeWidth = 1.2f; paint.color = glass(if (night) 0x33FFFFFF else 0x1A000000)
        canvas.drawRoundRect(RectF(3.6f, 3.6f, 356.4f, 82.4f), 15f, 15f, paint)
        paint.style = Paint.Style.FILL

        // Lanes share the 316-unit span between x 22 and 338; for example, 4 lanes give cells 79
        // wide, centered at 61.5, 140.5, 219.5 and 298.5.
        val startX = 22f; val endX = 338f; val cellW = (endX - startX) / lanes.size
        lanes.forEachIndexed { index, lane ->
            val cx = startX + cellW * (index + 0.5f)
            drawLaneIcons(canvas, cx, cellW, lane.angles, lane.highlightedAngle, lane.status, night)
            // Dotted separators go only between cells, at each right cell edge except the last
            // one; the three dots sit at y 34, 43 and 52, around the icon center.
            if (index < lanes.lastIndex) {
                paint.style = Paint.Style.FILL; paint.color = if (night) 0x55D8EDF1 else 0x55748E99
                repeat(3) { i -> canvas.drawCircle(startX + cellW * (index + 1), 34f + i * 9f, 1.3f, paint) }
            }
        }
    }

    /** 车道映射调试：打印「iPhone 下发角度 → 有效动作 → action/front 标号 → 选用图标」，让缺车道图立刻可定位。 */
    private fun logLaneChoice(index: Int, position: Int, status: Int, angles: List<Int>, highlightedAngle: Int?, night: Boolean) {
        // Same angle normalisation as laneResource, so the logged icon matches the drawn one. An
        // in-range highlighted angle is always included, and an empty list becomes [0], which
        // means straight.
        val valid = (angles.filter { it in -180..180 }.distinct() + listOfNotNull(highlightedAngle?.takeIf { it in -180..180 })).distinct().ifEmpty { listOf(0) }
        val action = laneActionOf(valid)
        val front = highlightedAngle?.takeIf { it in valid }?.let { laneActionOfSingle(it) } ?: action
        // Looks up the front action first, then the action itself as a key. A lane with only gray
        // art logs lanebg_<name>, or lanebg_0 when GRAY_BG has no entry.
        val frontName = action?.let { NAVI_FRONT[it]?.get(front) ?: NAVI_FRONT[it]?.get(it) }
        val iconName = when {
            frontName != null -> "lane_${frontName}"
            action != null -> "lanebg_${GRAY_BG[action] ?: "0"}"
            else -> "无(角度无法映射)"
        }
        val key = "$index/$position/$status/${angles.joinToString(",")}/$highlightedAngle/$iconName"
        // Dropping the whole set once it holds more than 200 keys bounds memory, at the price of
        // logging earlier mappings again.
        if (laneLogKeys.size > 200) laneLogKeys.clear()
        // Set.add returns false for a key already seen, so repeated frames with identical lane
        // data log nothing.
        if (laneLogKeys.add(key)) {
            HostLogRing.add("车道卡[#$index pos=$position status=$status] iPhone下发 angles=${angles.joinToString(",", "[", "]")} highlighted=$highlightedAngle " +
                    "→ 有效动作=$valid → action=${action ?: "?"} front=${front ?: "?"} → 图标=$iconName(夜=$night)")
        }
    }

    private fun drawLaneIcons(canvas: Canvas, centerX: Float, cellWidth: Float, angles: List<Int>, highlightedAngle: Int?, status: Int, night: Boolean) {
        val drawable = laneResource(angles, highlightedAngle, night) ?: return
        // A decode failure is swallowed and not cached, so the lane is skipped this frame and
        // decoding is retried on the next draw.
        val bitmap = runCatching { icons[drawable] ?: decodeDrawable(drawable).also { icons[drawable] = it } }
            .getOrNull() ?: return
        if (bitmap.width <= 0 || bitmap.height <= 0) return
        // Height is capped at 46 units and shrinks with narrow cells. For example, 8 lanes give
        // cellW 39.5, so the icon height is 29.5 and its width is about 22.8.
        val iconHeight = minOf(46f, cellWidth - 10f)
        // 图标按 高:宽 = 70:54 的比例换算宽度，垂直居中于 43.5
        val iconWidth = iconHeight * 54f / 70f
        val top = 43.5f - iconHeight / 2f
        iconPaint.colorFilter = null
        // Status 2 draws fully opaque, status 0 at alpha 80, and any other status at 140.
        iconPaint.alpha = when (status) { 0 -> 80; 2 -> 255; else -> 140 }
        canvas.drawBitmap(bitmap, null,
            RectF(centerX - iconWidth / 2f, top, centerX + iconWidth / 2f, top + iconHeight), iconPaint)
        // Resets alpha because iconPaint is shared by every lane drawn in the frame.
        iconPaint.alpha = 255
    }

    /** 把 Drawable 按固有尺寸（至少 1×1）渲染成 ARGB_8888 位图。 */
    private fun decodeDrawable(resourceId: Int): Bitmap {
        val drawable = resources.getDrawable(resourceId, null)
        // Drawables without an intrinsic size report -1, so the size is clamped to at least one
        // pixel.
        val w = drawable.intrinsicWidth.coerceAtLeast(1)
        val h = drawable.intrinsicHeight.coerceAtLeast(1)
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val offscreen = Canvas(out)
        drawable.setBounds(0, 0, w, h)
        drawable.draw(offscreen)
        return out
    }

    /** 按角度选车道图资源：能查到前方路口图用 lane_*，否则用灰色背景图 lanebg_*；无法推断动作时返回 null。 */
    private fun laneResource(angles: List<Int>, highlightedAngle: Int?, night: Boolean): Int? {
        val valid = (angles.filter { it in -180..180 }.distinct() + listOfNotNull(highlightedAngle?.takeIf { it in -180..180 })).distinct()
            .ifEmpty { listOf(0) }
        val action = laneActionOf(valid) ?: return null
        // An out-of-range highlighted angle is never in valid, so the front falls back to the
        // lane's own action.
        val front = if (highlightedAngle != null && highlightedAngle in valid) laneActionOfSingle(highlightedAngle) else action
        // For example, angles [0,-90] give action 2, and highlight -90 gives front 1, so the image
        // is "21". With angles [0,90] and highlight 180, action 4 has neither key 8 nor key 4, so
        // the gray lanebg_4 is used.
        val frontName = NAVI_FRONT[action]?.get(front) ?: NAVI_FRONT[action]?.get(action)
        return if (frontName != null) laneRes(frontName, night) else laneBgRes(action, night)
    }

    private fun laneRes(name: String, night: Boolean): Int {
        // A night name that cannot be resolved returns id 0.
        val id = resources.getIdentifier(
            if (night) "lane_${name}_night" else "lane_$name", "drawable", context.packageName)
        // The fallback is the day lane_0 resource, even when night is true.
        return if (id != 0) id else R.drawable.lane_0
    }

    /** 灰色背景图 lanebg_*，无对应资源时回退 lane_0。 */
    private fun laneBgRes(action: Int, night: Boolean): Int {
        // Actions missing from GRAY_BG go to lane_0 (or lane_0_night) through laneRes, which has
        // its own fallback.
        val name = GRAY_BG[action] ?: return laneRes("0", night)
        val id = resources.getIdentifier(if (night) "lanebg_${name}_night" else "lanebg_$name", "drawable", context.packageName)
        return if (id != 0) id else laneRes("0", night)
    }

    /** 据车道角度数组推断动作号（单位度）：按 -15..15、-144..-16、16..144、≤-145、≥145 五档的组合查得。 */
    private fun laneActionOf(angles: List<Int>): Int? {
        // Each angle falls into exactly one of five bands: straight, left, right, and two outer
        // bands at or below -145 and at or above 145.
        val a = angles.filter { it in -180..180 }.distinct()
        if (a.isEmpty()) return null
        val s = a.any { it in -15..15 }; val l = a.any { it in -144..-16 }
        val r = a.any { it in 16..144 };  val u = a.any { it <= -145 }
        val b = a.any { it >= 145 }
        return when {
            // Order matters because the first matching combination wins. For example,
            // [0,-90,90,-170] hits s&&l&&r&&u and gives 18. Outer-band angles beyond the listed
            // pairs are dropped; for example, [0,-90,170] matches s&&l and gives 2.
            s && l && r && u -> 18; s && l && r -> 7; s && l && u -> 16; s && r && u -> 19; s && l -> 2; s && r -> 4
            s && u -> 9; s && b -> 10; l && r && u -> 18; l && r -> 6; l && u -> 11; r && u -> 17; l && b -> 20; r && b -> 12
            l -> 1; r -> 3; u -> 5; b -> 8; s -> 0; else -> null
        }
    }

    /** 单角度推断动作号（用于高亮角度对应的前方动作）。 */
    private fun laneActionOfSingle(angle: Int): Int = when (angle) {
        in -15..15 -> 0; in -144..-15 -> 1; in 16..144 -> 3; else -> if (angle <= -145) 5 else 8
    }

    /**
     * NAVI_FRONT maps an action to its allowed front actions and their lane_* names, and GRAY_BG
     * maps an action to its lanebg_* name.
     */
    private companion object {
        const val TAG = "ClusterLaneCard"
        // 动作号 → (前方动作号 → lane_* 图名)
        val NAVI_FRONT: Map<Int, Map<Int, String>> = mapOf(
            0 to mapOf(0 to "0"),
            1 to mapOf(1 to "1"),
            2 to mapOf(0 to "20", 1 to "21"),
            3 to mapOf(3 to "3"),
            4 to mapOf(0 to "40", 3 to "43"),
            5 to mapOf(5 to "5"),
            6 to mapOf(1 to "61", 3 to "63"),
            7 to mapOf(0 to "70", 1 to "71", 3 to "73"),
            8 to mapOf(8 to "8"),
            9 to mapOf(0 to "90", 5 to "95"),
            10 to mapOf(0 to "a0", 8 to "a8"),
            11 to mapOf(1 to "b1", 5 to "b5"),
            12 to mapOf(3 to "c3", 8 to "c8"),
            16 to mapOf(0 to "100", 1 to "101", 5 to "105"),
            17 to mapOf(3 to "113", 5 to "115"),
            18 to mapOf(1 to "121", 3 to "123", 5 to "125"),
            19 to mapOf(0 to "130", 3 to "133", 5 to "135"),
            20 to mapOf(1 to "141", 8 to "148")
        )
        // 动作号 → 灰色背景图 lanebg_* 图名
        val GRAY_BG: Map<Int, String> = mapOf(
            0 to "0", 1 to "1", 2 to "2", 3 to "3", 4 to "4", 5 to "5", 6 to "6",
            7 to "7", 8 to "8", 9 to "9", 10 to "a", 11 to "b", 12 to "c",
            16 to "10", 17 to "11", 18 to "12", 19 to "13", 20 to "14", 21 to "15",
            23 to "17"
        )
    }
}
