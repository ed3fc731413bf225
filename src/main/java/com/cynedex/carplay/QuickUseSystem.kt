/*
 * In-car systems offered in quick setup, each with its display label.
 */
package com.cynedex.carplay

enum class QuickUseSystem(val label: String) {
    GALAXY_OS("银河 OS"),
    FLYME_AUTO("Flyme Auto"),
    OTHER("普通车机系统")
}
