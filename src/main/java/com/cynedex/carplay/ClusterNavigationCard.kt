/*
 * Draws a navigation card for a cluster display as a custom View. update() stores the active
 * RouteGuidanceInfo, and each onDraw scales a fixed 360-unit-wide layout to the view. It then
 * paints a glass background, a tinted maneuver icon, distance and road text, an optional lane row,
 * and the remaining distance, time and arrival clock. The font and transparency setters change
 * shared state and request a redraw. Maneuver and lane bitmaps are decoded once and cached by
 * resource id, and unknown maneuvers, missing lane icons and draw failures are logged to
 * HostLogRing without repeats.
 */
package com.cynedex.carplay

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF
import android.graphics.Typeface
import android.view.View

import com.cynedex.carplay.airplay.RouteGuidanceInfo
import com.cynedex.carplay.airplay.RouteLane
import com.cynedex.carplay.host.R
import com.cynedex.carplay.theme.CarPlayTheme

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ClusterNavigationCard(context: Context) : View(context) {
    /**
     * Holds only active guidance; null means the card draws nothing.
     */
    private var guidance: RouteGuidanceInfo? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val iconPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    /**
     * Bitmap cache keyed by drawable resource id, shared by maneuver and lane icons and never
     * emptied, so each resource is decoded at most once while the view lives.
     */
    private val icons = mutableMapOf<Int, Bitmap>()
    private val straightRes = R.drawable.amap_turn_straight
    /**
     * De-duplication keys for both unrecognised maneuvers and missing lane icon resources, so each
     * case is logged once.
     */
    private val unknownManeuverSeen = mutableSetOf<String>()
    // 车道日志去重用的配置键（变了才记）
    private val laneLogKeys = mutableSetOf<String>()
    /**
     * Percentage applied to every base text size, kept in 60..160 by setFontPercent.
     */
    private var fontPercent: Int = 100
    /**
     * Counts logged draw failures; it stops growing at 3.
     */
    private var drawFailureCount = 0
    // 卡片背景透明度（0=不透明，100=全透明）
    private var backgroundTransparency: Int = 35

    /**
     * Clamps to 0..100 and skips the redraw when the clamped value is unchanged.
     */
    fun setBackgroundTransparency(percent: Int) {
        val v = percent.coerceIn(0, 100)
        if (backgroundTransparency == v) return
        backgroundTransparency = v
        invalidate()
    }

    /** 按背景透明度对颜色 alpha 做缩放（保留 RGB）。 */
    private fun glassColor(color: Int): Int {
        // Integer scaling, for example alpha 0xE6 (230) at transparency 35 gives 230*65/100 = 149;
        // transparency 100 gives a fully transparent colour.
        val a = android.graphics.Color.alpha(color) * (100 - backgroundTransparency) / 100
        return android.graphics.Color.argb(
            a,
            android.graphics.Color.red(color),
            android.graphics.Color.green(color),
            android.graphics.Color.blue(color),
        )
    }

    /**
     * Clamps, for example 200 becomes 160, and always redraws even when the value is unchanged.
     */
    fun setFontPercent(value: Int) {
        fontPercent = value.coerceIn(60, 160)
        invalidate()
    }

    /** 传空或 active=false 清除导航信息，卡片不绘制 */
    fun update(info: RouteGuidanceInfo?) {
        // Inactive guidance is stored as null, so drawCard returns early and the card goes blank.
        guidance = info?.takeIf { it.active }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // The save count is taken before drawCard so that its scale and paint state are undone
        // even if drawing throws partway.
        val save = canvas.save()
        try { drawCard(canvas) } catch (t: Throwable) {
            // Every failure goes to logcat, but only the first three go to HostLogRing, with at
            // most five stack frames each.
            android.util.Log.e(TAG, "navigation card draw failed", t)
            // 只记前 3 次，避免刷屏
            if (drawFailureCount < 3) {
                drawFailureCount++
                HostLogRing.add("⚠ 导航卡绘制异常（第 ${drawFailureCount} 次）：${t.javaClass.name}: ${t.message}")
                t.stackTrace.take(5).forEach { HostLogRing.add("    at $it") }
            }
        } finally {
            canvas.restoreToCount(save)
        }
    }

    /** 车道指引行当前是否已收到数据——卡片按这一瞬间的状态算自身高度 */
    fun hasLaneRow(): Boolean =
        guidance?.laneGuidance?.lanes?.isNotEmpty() == true

    /**
     * All coordinates below are in a 360-wide space whose height is 236 with a lane row or 180
     * without one.
     */
    private fun drawCard(canvas: Canvas) {
        val info = guidance ?: return
        val cardW = 360f
        val cardH = if (hasLaneRow()) CARD_H else CARD_H_NO_LANES
        // Non-uniform scale: a 720x472 view gives 2x on both axes, but a view whose aspect differs
        // from 360:cardH stretches the drawing.
        canvas.scale(width / cardW, height / cardH)
        val night = CarPlayTheme.isNight(context)

        // 半透明底色 + 一圈淡描边
        paint.shader = null
        paint.style = Paint.Style.FILL
        // Fill and stroke both pass through glassColor, so the transparency setting fades the
        // background and its border but not the text.
        paint.color = glassColor(if (night) 0xE612161C.toInt() else 0xE6F2F5F7.toInt())
        canvas.drawRoundRect(3f, 3f, cardW - 3f, cardH - 3f, 16f, 16f, paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1.2f
        paint.color = glassColor(if (night) 0x33FFFFFF else 0x1A000000)
        canvas.drawRoundRect(3.6f, 3.6f, cardW - 3.6f, cardH - 3.6f, 15f, 15f, paint)
        paint.style = Paint.Style.FILL

        val primary = if (night) 0xFFF2F6F8.toInt() else 0xFF243642.toInt()
        val secondary = if (night) 0xB3C3CCD2.toInt() else 0xFF526C74.toInt()

        val arriveAt = info.estimatedArrivalEpochMillis
        // A missing or negative distance falls back to a fixed placeholder text.
        val dist = info.distanceToNextM?.takeIf { it >= 0 }?.let(::formatDistance) ?: "即将转向"
        // 路名：依次取指令、下一路名、当前路名中第一个非空的
        val road = sequenceOf(info.maneuverInstruction, info.nextRoadName, info.currentRoadName)
            .mapNotNull { it?.trim()?.takeIf(String::isNotEmpty) }
            .firstOrNull()
            ?: "请按导航行驶"

        // 左：转向图标
        drawManeuverIcon(
            canvas,
            info.maneuverType,
            info.maneuverInstruction,
            primary,
            left = 28f,
            top = 25f,
            slot = 66f,
        )
        // 右：距离与路名
        paint.typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
        paint.textAlign = Paint.Align.LEFT
        paint.color = primary
        // The distance only shrinks, in steps of 1 down to 15, to fit 222 units, and it is never
        // ellipsized; at fontPercent 160 it starts at 68.8.
        fitText(dist, 43f * fontPercent / 100f, cardW - 138f)
        canvas.drawText(dist, 112f, 69f, paint)
        paint.typeface = Typeface.create("sans-serif", Typeface.NORMAL)
        paint.color = secondary
        // fitText must run before ellipsize, because ellipsize measures with the text size that
        // fitText leaves on the shared paint.
        fitText(road, 24f * fontPercent / 100f, cardW - 134f)
        canvas.drawText(ellipsize(road, cardW - 134f), 112f, 103f, paint)
        paint.color = if (night) 0x55D8EDF1 else 0x55748E99
        paint.strokeWidth = 1f
        canvas.drawLine(21f, 120f, cardW - 21f, 120f, paint)

        // The same non-empty check as hasLaneRow, so the lane row and the card height always
        // agree.
        val lanes = info.laneGuidance?.lanes?.takeIf { it.isNotEmpty() }

        // 车道引导：仅在有车道数据时显示
        if (lanes != null) {
            drawLaneRow(canvas, lanes, night)
            paint.color = if (night) 0x55D8EDF1 else 0x55748E99
            paint.strokeWidth = 1f
            canvas.drawLine(21f, 186f, cardW - 21f, 186f, paint)
        }

        // 无车道时信息行上移
        val meta1Y = if (lanes != null) 210f else 153f

        // 剩余里程 · 时间（时间上限 7 天）
        val remaining = info.distanceRemainingM?.takeIf { it >= 0 }?.let { "剩余${formatDistance(it)}" }
        // Times outside 0..604800 seconds are hidden rather than formatted.
        val durationText = info.timeRemainingSeconds?.takeIf { it in 0..604_800 }?.let(::formatDuration)
        // Joins whichever parts exist; with neither part present the string is empty and the line
        // is skipped.
        val meta1 = listOfNotNull(remaining, durationText).joinToString(" · ")
        if (meta1.isNotEmpty()) {
            paint.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            paint.color = primary
            // 有到达时刻时给右侧让出宽度
            val maxW = if (arriveAt != null) 218f else 318f
            fitText(meta1, 21f * fontPercent / 100f, maxW)
            canvas.drawText(ellipsize(meta1, maxW), 23f, meta1Y, paint)
        }

        // 右侧：竖线 + 到达时刻
        if (arriveAt != null) {
            paint.color = if (night) 0x66D8EDF1 else 0x66748E99
            canvas.drawLine(250f, meta1Y - 20f, 250f, meta1Y + 8f, paint)
            // Formats in the default time zone with 24-hour HH:mm, then appends the arrival
            // suffix.
            val arrival = SimpleDateFormat("HH:mm", Locale.CHINA).format(Date(arriveAt)) + "到"
            paint.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            paint.color = primary
            fitText(arrival, 21f * fontPercent / 100f, 86f)
            canvas.drawText(arrival, 264f, meta1Y, paint)
        }

        canvas.restore()
        // 挂在窗口上时每 3 秒重绘一次
        if (isAttachedToWindow) postInvalidateDelayed(3_000L)
    }

    /**
     * Returns the text unchanged when it fits. Otherwise breakText counts how many leading
     * characters fit in the width left after the ellipsis, and the result is those characters plus
     * "…".
     */
    private fun ellipsize(value: String, maxWidth: Float): String {
        if (paint.measureText(value) <= maxWidth) return value
        val available = maxWidth - paint.measureText("…")
        return value.take(paint.breakText(value, true, available, null).coerceAtLeast(0)) + "…"
    }

    /**
     * Starts at the desired size and drops 1 unit at a time until the text fits or the size
     * reaches 15, leaving the final size on the shared paint.
     */
    private fun fitText(value: String, desiredSize: Float, maxWidth: Float) {
        paint.textSize = desiredSize
        while (paint.measureText(value) > maxWidth && paint.textSize > 15f) paint.textSize -= 1f
    }

    /**
     * For example 999 gives "999米", 1500 gives "1.5公里", and 123456 rounds to "123公里".
     */
    private fun formatDistance(meters: Long): String = when {
        meters < 1_000 -> "${meters}米"
        meters < 100_000 -> String.format(Locale.CHINA, "%.1f公里", meters / 1000.0)
        else -> "${Math.round(meters / 1000.0)}公里"
    }

    private fun formatDuration(seconds: Long): String {
        // Rounds up to whole minutes: 0 seconds gives 0 minutes, 61 seconds gives 2, and 3700
        // seconds gives 62, shown as "1时2分".
        val minutes = (seconds + 59) / 60
        return when {
            minutes == 0L -> "不足1分钟"
            minutes < 60L -> "${minutes}分钟"
            else -> "${minutes / 60}时${minutes % 60}分"
        }
    }

    /**
     * Rasterizes the drawable at its intrinsic size. Drawables that report no intrinsic size get
     * at least 1x1 so that createBitmap has valid dimensions.
     */
    private fun decodeLaneDrawable(resourceId: Int): Bitmap {
        val drawable = resources.getDrawable(resourceId, null)
        val width = drawable.intrinsicWidth.coerceAtLeast(1)
        val height = drawable.intrinsicHeight.coerceAtLeast(1)
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { bitmap ->
            val bitmapCanvas = Canvas(bitmap)
            drawable.setBounds(0, 0, width, height)
            drawable.draw(bitmapCanvas)
        }
    }

    private fun drawLaneRow(canvas: Canvas, lanes: List<RouteLane>, night: Boolean) {
        // The lane row spans 316 units starting at x=22, so with 4 lanes each slot is 79 wide and
        // the centers are at 61.5, 140.5, 219.5 and 298.5.
        val slot = 316f / lanes.size
        lanes.forEachIndexed { index, lane ->
            val center = 22f + (index + 0.5f) * slot
            // A lane with no resource is skipped but still uses its slot, so the other lanes keep
            // their positions.
            val resource = laneResource(lane.angles, lane.highlightedAngle, lane.status, night, index) ?: return@forEachIndexed
            // 位图只解码一次并缓存；解码失败时跳过该车道，不让异常冒到 onDraw
            val bitmap = runCatching {
                icons[resource] ?: decodeLaneDrawable(resource).also { icons[resource] = it }
            }.getOrNull()?.takeIf { it.width > 0 && it.height > 0 } ?: return@forEachIndexed
            // 图标高度不超过 44 且比车道窄 10，宽按 54:70，在 48 高的行内垂直居中
            val itemHeight = minOf(46f, minOf(slot - 10f, 44f))
            val itemWidth = 54f * itemHeight / 70f
            val top = (48f - itemHeight) / 2f + 130f
            val destination = RectF(
                center - itemWidth / 2f,
                top,
                center + itemWidth / 2f,
                itemHeight + top,
            )
            // The maneuver icon is drawn first and leaves a SRC_IN tint on the shared iconPaint.
            // Clearing it keeps lane icons in their own colours.
            iconPaint.colorFilter = null
            // status == 2 的车道全亮，其余压暗
            iconPaint.alpha = if (lane.status == 2) 255 else 140
            canvas.drawBitmap(bitmap, null, destination, iconPaint)
            if (index < lanes.lastIndex) {
                paint.style = Paint.Style.FILL
                paint.color = if (night) 0x55D8EDF1 else 0x55748E99
                // Three dots at y 142, 156 and 170 on the boundary between this slot and the next,
                // drawn after every lane except the last.
                repeat(3) { canvas.drawCircle(22f + slot * (index + 1), 142f + it * 14f, 1.3f, paint) }
            }
        }
        // Restores full opacity so the next maneuver icon draw is not dimmed by the last lane's
        // alpha.
        iconPaint.alpha = 255
    }

    private fun laneResource(angles: List<Int>, highlightedAngle: Int?, status: Int, night: Boolean, index: Int): Int? {
        // Drops angles outside -180..180 and duplicates. The highlighted angle is then added to
        // the list, and an empty result becomes [0], a straight lane.
        val validAngles = angles.filter { it in -180..180 }.distinct()
        val highlighted = highlightedAngle?.takeIf { it in -180..180 }
        val laneAngles = (validAngles + listOfNotNull(highlighted)).distinct().ifEmpty { listOf(0) }
        val action = laneActionOf(laneAngles) ?: return null
        // 强调箭头：highlighted 在有效角度内时取其单向动作，否则用组合动作
        val highlightOn = status == 2
        val front = when {
            highlighted != null -> if (highlighted in laneAngles) laneActionOfSingle(highlighted) else action
            else -> action
        }
        // Looks up the highlighted variant for this front and falls back to the action's own
        // entry. If neither exists, the lane uses the grey base image even when it is highlighted.
        val frontKey = if (highlightOn) (NAVI_FRONT[action]?.get(front) ?: NAVI_FRONT[action]?.get(action)) else null
        val key = frontKey ?: GRAY_BG[action] ?: return null
        val prefix = if (frontKey != null) "lane_" else "lanebg_"
        val name = prefix + key
        // Resolves the drawable by name at runtime, appending "_night" in night mode. An id of 0
        // means no such resource exists.
        val id = resources.getIdentifier(if (night) name + "_night" else name, "drawable", context.packageName)
        if (id == 0) {
            val warning = "$action/$front/$key"
            if (unknownManeuverSeen.add(warning)) HostLogRing.add("⚠ 车道图标资源缺失 $name（action=$action front=$front），已用直行代替")
            // A missing icon is logged once for each action/front/key combination, and the generic
            // lane_0 image is drawn instead.
            return R.drawable.lane_0
        }
        // 车道日志按配置去重，变了才记；集合超过 200 条时清空，防止长会话内存只增不减
        val conf = "$index/${angles.joinToString(",")}/$highlightedAngle/$status/$key"
        // Clears the whole set once it exceeds 200 entries, so a configuration may be logged again
        // after a clear.
        if (laneLogKeys.size > 200) laneLogKeys.clear()
        if (laneLogKeys.add(conf)) HostLogRing.add(
            "车道卡[#$index] iPhone下发 angles=${angles.joinToString(",", "[", "]")} " +
                "highlighted=${highlightedAngle ?: "null"} status=$status " +
                "→ 有效动作=$laneAngles → action=$action front=$front → 图标=$name(夜=$night)")
        return id
    }

    private fun laneActionOf(angles: List<Int>): Int? {
        // The buckets cover -180..180 with no gaps: -180..-145 counts as a U-turn, -144..-16 left,
        // -15..15 straight, 16..144 right and 145..180 back.
        val straight = angles.any { it in -15..15 }
        val left = angles.any { it in -144..-16 }
        val right = angles.any { it in 16..144 }
        val uTurn = angles.any { it <= -145 }
        val back = angles.any { it >= 145 }
        // The more specific combinations come first. Combinations not listed fall to a shorter
        // match, for example left+right+back yields 6.
        return when {
            straight && left && right && uTurn -> 18
            straight && left && right -> 7
            straight && left && uTurn -> 16
            straight && right && uTurn -> 19
            straight && left -> 2
            straight && right -> 4
            straight && uTurn -> 9
            straight && back -> 10
            left && right && uTurn -> 18
            left && right -> 6
            left && uTurn -> 11
            right && uTurn -> 17
            left && back -> 20
            right && back -> 12
            left -> 1
            right -> 3
            uTurn -> 5
            back -> 8
            straight -> 0
            else -> null
        }
    }

    /**
     * Classifies a single angle into the same buckets as laneActionOf. Anything from 145 upward
     * falls to 8.
     */
    private fun laneActionOfSingle(angle: Int): Int = when (angle) {
        in -15..15 -> 0
        in -144..-16 -> 1
        in 16..144 -> 3
        in Int.MIN_VALUE..-145 -> 5
        else -> 8
    }

    // 按 maneuver 码与指令文本选转向位图；都识别不了时用默认图标
    private fun resolveManeuverBitmap(maneuver: Int?, instruction: String?): Bitmap {
        // The text checks come before the code table: a "请行驶到" prefix always gives the default
        // icon, and text containing "直行" always gives the straight icon.
        val text = instruction.orEmpty()
        val isStraight = text.contains("直行")
        val id = when {
            // "请行驶到…"时还没有真实方向，用默认图标
            text.startsWith("请行驶到") -> R.drawable.amap_turn_guidance_default
            // 指令文本说直行时以文本为准
            isStraight -> straightRes
            maneuver == 0 || maneuver == 3 -> straightRes
            maneuver == 1 || maneuver == 20 || maneuver == 47 -> R.drawable.amap_turn_left
            maneuver == 2 || maneuver == 21 || maneuver == 48 -> R.drawable.amap_turn_right
            maneuver == 4 || maneuver == 18 || maneuver == 19 || maneuver == 26 -> {
                if (text.contains("右侧掉头") || text.contains("向右掉头")) R.drawable.amap_turn_uturn_right
                else R.drawable.amap_turn_uturn_left
            }
            maneuver == 6 -> R.drawable.amap_turn_roundabout_entry
            maneuver == 7 -> R.drawable.amap_turn_roundabout_exit
            // Any code from 28 to 46 maps to the roundabout exit icon, the same as code 7.
            maneuver in 28..46 -> R.drawable.amap_turn_roundabout_exit
            maneuver == 13 || maneuver == 22 || maneuver == 49 || maneuver == 52 -> R.drawable.amap_turn_slight_left
            maneuver == 14 || maneuver == 23 || maneuver == 50 || maneuver == 53 -> R.drawable.amap_turn_slight_right
            maneuver == 10 || maneuver == 12 || maneuver == 24 || maneuver == 25 || maneuver == 27 -> R.drawable.amap_turn_destination
            // 码未识别时按指令文本判断
            text.contains("左前方") -> R.drawable.amap_turn_slight_left
            text.contains("右前方") -> R.drawable.amap_turn_slight_right
            text.contains("靠左") || text.contains("左侧车道") -> R.drawable.amap_turn_fork_left
            text.contains("靠右") || text.contains("右侧车道") -> R.drawable.amap_turn_fork_right
            text.contains("向左") || text.contains("左转") -> R.drawable.amap_turn_left
            text.contains("向右") || text.contains("右转") -> R.drawable.amap_turn_right
            text.contains("目的地") || text.contains("到达") -> R.drawable.amap_turn_destination
            else -> {
                // 未识别的按 maneuver 与指令前 20 字去重，只记一次
                val key = "maneuver=$maneuver instruction=${instruction?.take(20)}"
                if (unknownManeuverSeen.add(key))
                    HostLogRing.add("⚠ 导航卡未识别转向 maneuver=$maneuver 指令=[$instruction]，已用默认箭头")
                R.drawable.amap_turn_guidance_default
            }
        }
        // Reads the shared cache first and decodes and stores only on a miss.
        return icons[id] ?: BitmapFactory.decodeResource(resources, id).also { icons[id] = it }
    }

    private fun drawManeuverIcon(canvas: Canvas, maneuver: Int?, instruction: String?, color: Int, left: Float, top: Float, slot: Float) {
        // An exception or an empty bitmap from the resolver leads to a direct decode of the
        // default icon. If that also fails or is empty, no icon is drawn.
        val bitmap = runCatching { resolveManeuverBitmap(maneuver, instruction) }.getOrNull()
            ?.takeIf { it.width > 0 && it.height > 0 }
            ?: runCatching {
                BitmapFactory.decodeResource(resources, R.drawable.amap_turn_guidance_default)
            }.getOrNull()?.takeIf { it.width > 0 && it.height > 0 } ?: return
        // Fits the icon inside the slot while keeping its aspect ratio, anchored at the top-left
        // corner; a 132x132 bitmap in a 66 slot is scaled by 0.5.
        val scale = minOf(slot / bitmap.width, slot / bitmap.height)
        val drawWidth = bitmap.width * scale
        val drawHeight = bitmap.height * scale
        val destination = RectF(left, top, left + drawWidth, top + drawHeight)
        // SRC_IN 染色：颜色取 color，形状取图标 alpha
        iconPaint.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(bitmap, null, destination, iconPaint)
    }

    private companion object {
        const val TAG = "ClusterNavCard"
        /**
         * The lane row uses 130..178, its divider sits at 186 and the info line at 210. Without
         * lanes the info line moves up to 153.
         */
        const val CARD_H   = 236f   // 含车道引导行
        const val CARD_H_NO_LANES = 180f // 无车道行
        // 车道行上下边界
        const val LANE_TOP    = 130f
        const val LANE_BOTTOM = 178f
        // 车道动作 → 强调方向 → 高亮图标名后缀
        val NAVI_FRONT = mapOf(
            0 to mapOf(0 to "0"), 1 to mapOf(1 to "1"), 2 to mapOf(0 to "20", 1 to "21"),
            3 to mapOf(3 to "3"), 4 to mapOf(0 to "40", 3 to "43"), 5 to mapOf(5 to "5"),
            6 to mapOf(1 to "61", 3 to "63"), 7 to mapOf(0 to "70", 1 to "71", 3 to "73"),
            8 to mapOf(8 to "8"), 9 to mapOf(0 to "90", 5 to "95"), 10 to mapOf(0 to "a0", 8 to "a8"),
            11 to mapOf(1 to "b1", 5 to "b5"), 12 to mapOf(3 to "c3", 8 to "c8"),
            16 to mapOf(0 to "100", 1 to "101", 5 to "105"), 17 to mapOf(3 to "113", 5 to "115"),
            18 to mapOf(1 to "121", 3 to "123", 5 to "125"), 19 to mapOf(0 to "130", 3 to "133", 5 to "135"),
            20 to mapOf(1 to "141", 8 to "148"),
        )
        // 车道动作 → 未高亮底图名后缀
        val GRAY_BG = mapOf(
            0 to "0", 1 to "1", 2 to "2", 3 to "3", 4 to "4", 5 to "5", 6 to "6", 7 to "7",
            8 to "8", 9 to "9", 10 to "a", 11 to "b", 12 to "c",
            16 to "10", 17 to "11", 18 to "12", 19 to "13", 20 to "14", 21 to "15", 23 to "17",
        )
    }
}
