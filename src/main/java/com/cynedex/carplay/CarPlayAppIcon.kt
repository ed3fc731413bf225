/*
 * Maps each selectable launcher icon to a launcher component in this package and an optional
 * mipmap. apply() writes the enabled state of every component so that the chosen one becomes the
 * visible entry, and current() reads those states back to work out which icon is active. The
 * drawing helpers resolve the icon through current(), so what is shown inside the app follows the
 * component states that apply() last wrote.
 */
package com.cynedex.carplay

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.cynedex.carplay.host.R

/**
 * A null iconResource makes imageResource fall back to the application's manifest icon; WHITE is
 * the only entry that leaves it null.
 */
internal enum class CarPlayAppIcon(
    private val launcherClass: String,
    val title: String,
    private val iconResource: Int? = null
) {
    WHITE("com.cynedex.carplay.CarPlayLauncherActivity", "纯白图标"),
    GREEN(
        "com.cynedex.carplay.CarPlayGreenLauncherActivity",
        "绿色渐变",
        R.mipmap.ic_launcher_green
    ),
    MINT(
        "com.cynedex.carplay.CarPlayMintLauncherActivity",
        "彩色渐变 · 冰薄荷",
        R.mipmap.ic_launcher_mint
    ),
    SKY(
        "com.cynedex.carplay.CarPlaySkyLauncherActivity",
        "彩色渐变 · 雨后晴空",
        R.mipmap.ic_launcher_sky
    ),
    BLOSSOM(
        "com.cynedex.carplay.CarPlayColorLauncherActivity",
        "彩色渐变 · 樱花雾蓝",
        R.mipmap.ic_launcher_blossom
    ),
    PEACH(
        "com.cynedex.carplay.CarPlayPeachLauncherActivity",
        "彩色渐变 · 蜜桃汽水",
        R.mipmap.ic_launcher_peach
    ),
    LIME(
        "com.cynedex.carplay.CarPlayLimeLauncherActivity",
        "彩色渐变 · 青提柚子",
        R.mipmap.ic_launcher_lime
    ),
    LAVENDER(
        "com.cynedex.carplay.CarPlayLavenderLauncherActivity",
        "彩色渐变 · 晚风薰衣草",
        R.mipmap.ic_launcher_lavender
    ),
    BLACK(
        "com.cynedex.carplay.CarPlayBlackLauncherActivity",
        "酷黑玻璃",
        R.mipmap.ic_launcher_black
    );

    private fun component(context: Context): ComponentName =
        ComponentName(context.packageName, launcherClass)

    fun imageResource(context: Context): Int = iconResource ?: context.applicationInfo.icon

    /**
     * mutate() gives the returned drawable its own state, so changes to it do not leak into other
     * drawables loaded from the same resource; the result is null if getDrawable returns null.
     */
    fun inAppDrawable(context: Context): InAppIconDrawable? =
        context.getDrawable(imageResource(context))?.mutate()?.let(::InAppIconDrawable)

    fun apply(context: Context) {
        val packageManager = context.packageManager
        // The chosen icon is placed first, and associate keeps insertion order, so both the batch
        // call and the per-component loop enable the new launcher before touching the others.
        val orderedIcons = buildList {
            add(this@CarPlayAppIcon)
            addAll(values().filterNot { it == this@CarPlayAppIcon })
        }
        // Example: apply on GREEN gives GREEN ENABLED, WHITE DISABLED and every other entry
        // DEFAULT; apply on WHITE leaves all nine at DEFAULT, which current() then reports as
        // WHITE because no non-WHITE component is ENABLED.
        val desiredStates = orderedIcons.associate { icon ->
            icon.component(context) to when (icon) {
                this@CarPlayAppIcon -> if (icon == WHITE) {
                    PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                } else {
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                }
                WHITE -> PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                else -> PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
            }
        }
        // On API 33 and later, all settings are sent in one call and this path has no rollback of
        // its own.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.setComponentEnabledSettings(
                desiredStates.map { (component, state) ->
                    PackageManager.ComponentEnabledSetting(
                        component,
                        state,
                        PackageManager.DONT_KILL_APP
                    )
                }
            )
            return
        }

        // Only components whose state actually changed are recorded, each with its previous state,
        // so a rollback restores just what this call altered.
        val changed = mutableListOf<Pair<ComponentName, Int>>()
        try {
            desiredStates.forEach { (component, state) ->
                val old = packageManager.getComponentEnabledSetting(component)
                if (old != state) {
                    packageManager.setComponentEnabledSetting(
                        component,
                        state,
                        PackageManager.DONT_KILL_APP
                    )
                    changed += component to old
                }
            }
        } catch (error: RuntimeException) {
            // Roll back in reverse order; stop at the first rollback failure.
            for ((component, oldState) in changed.asReversed()) {
                try {
                    packageManager.setComponentEnabledSetting(
                        component,
                        oldState,
                        PackageManager.DONT_KILL_APP
                    )
                } catch (rollbackError: RuntimeException) {
                    // A failed rollback is attached to the original error as suppressed and ends
                    // the rollback, leaving any earlier changes in place; the original error is
                    // rethrown either way.
                    error.addSuppressed(rollbackError)
                    break
                }
            }
            throw error
        }
    }

    companion object {
        /**
         * Only an explicit ENABLED state counts, and enum order breaks ties, so if GREEN and BLACK
         * were both enabled GREEN would be returned; anything else yields WHITE.
         */
        fun current(context: Context): CarPlayAppIcon =
            values().firstOrNull { icon ->
                icon != WHITE &&
                    context.packageManager.getComponentEnabledSetting(icon.component(context)) ==
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            } ?: WHITE

        fun currentImageResource(context: Context): Int =
            current(context).imageResource(context)

        fun currentInAppDrawable(context: Context): InAppIconDrawable? =
            current(context).inAppDrawable(context)
    }
}
