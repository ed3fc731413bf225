/*
 * Returns the first id in order whose type is known and is not 0 or 11; failing that, the first id
 * with a null type, or null.
 */
package com.cynedex.carplay.orchestration

object RouteManeuverSelector {
    private val directionalTypes =
        setOf(1, 2, 4, 13, 14, 18, 19, 20, 21, 22, 23, 26, 47, 48, 49, 50, 52, 53)

    fun select(order: List<Int>, typeOf: (Int) -> Int?): Int? {
        val supported = order.filter { typeOf(it) != null }
        val primary = supported.firstOrNull {
            val type = typeOf(it)
            type != 0 && type != 11
        } ?: return order.firstOrNull { typeOf(it) == null }
        // For types 3 and 5, the next supported id wins if its type is directional.
        if (typeOf(primary) != 3 && typeOf(primary) != 5) return primary
        val following = supported.dropWhile { it != primary }.drop(1).firstOrNull()
        return following?.takeIf { typeOf(it) in directionalTypes } ?: primary
    }
}
