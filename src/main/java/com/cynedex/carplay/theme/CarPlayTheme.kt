package com.cynedex.carplay.theme

import android.content.Context
import com.cynedex.carplay.device.CarDayNight
import com.cynedex.carplay.device.CarHeadlights

/**
 * Theme selection and status wording.
 *
 * Follow-car, light, and dark are manual choices. The headlight choice follows the car's
 * headlight state and falls back to the car's day/night signal when that state is unknown.
 */
object CarPlayTheme {

    const val FOLLOW_CAR = 0
    const val LIGHT = 1
    const val DARK = 2
    /** Night means the headlights are on; unknown uses the day/night fallback. */
    const val FOLLOW_HEADLIGHTS = 3

    private const val PREFS = "diplay"
    private const val KEY_THEME_MODE = "theme_mode"

    fun mode(context: Context): Int = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .getInt(KEY_THEME_MODE, FOLLOW_CAR)

    fun save(context: Context, mode: Int) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(KEY_THEME_MODE, mode).apply()
    }

    fun label(mode: Int): String = when (mode) {
        LIGHT -> "浅色（白天）"
        DARK -> "深色（夜间）"
        FOLLOW_HEADLIGHTS -> "跟随车机大灯切换日夜"
        else -> "跟随车机"
    }

    /** Resolve the selected policy; headlight policy uses the daylight fallback when unknown. */
    fun isNight(context: Context): Boolean = when (mode(context)) {
        LIGHT -> false
        DARK -> true
        FOLLOW_HEADLIGHTS -> CarHeadlights.read(context) ?: (CarDayNight.read(context) == CarDayNight.NIGHT)
        else -> CarDayNight.read(context) == CarDayNight.NIGHT
    }

    /** Human-readable theme status. */
    fun status(context: Context): String {
        val resolved = if (isNight(context)) "夜间" else "白天"
        return when (mode(context)) {
            LIGHT -> "已强制浅色（当前 $resolved）"
            DARK -> "已强制深色（当前 $resolved）"
            FOLLOW_HEADLIGHTS -> {
                if (CarHeadlights.read(context) != null) {
                    "跟随车机大灯，当前为$resolved（读取来源：车身近光灯状态）"
                } else {
                    "无法读取大灯状态：${CarHeadlights.getStatusText()}；已按车机主题显示$resolved"
                }
            }
            else -> "跟随车机主题，当前车机为$resolved（读取来源：${CarDayNight.source(context)}）"
        }
    }
}
