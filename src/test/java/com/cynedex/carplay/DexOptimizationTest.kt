/*
 * Feeds parseDexoptState a dexopt dump in which the target package's path has two ISA lines. The
 * state is OPTIMIZED only when both report the "everything" filter, and one "speed-profile" line
 * makes it NOT_OPTIMIZED. The other package's lines must not change the result.
 */
package com.cynedex.carplay

import org.junit.Assert.assertEquals
import org.junit.Test

class DexOptimizationTest {
    /**
     * trimMargin cuts each line at its '|', so the dump keeps the indentation that nests ISA lines
     * under the path and the package.
     */
    private fun dump(armStatus: String) = """
        |Dexopt state:
        |  [com.cynedex.carplay]
        |    path: /data/app/carplay/base.apk
        |      arm64: [status=everything] [reason=cmdline]
        |      arm: [status=$armStatus] [reason=install]
        |  [com.other]
        |    path: /data/app/other/base.apk
        |      arm64: [status=verify] [reason=install]
        |
        |Compiler stats:
        |""".trimMargin()

    @Test
    fun thePackageCountsAsOptimizedOnlyWhenEveryIsaReportsTheFilter() {
        fun state(armStatus: String) = DexOptimization.parseDexoptState(
            dump(armStatus), "com.cynedex.carplay", "/data/app/carplay/base.apk")
        assertEquals(DexOptimization.State.OPTIMIZED, state("everything"))
        assertEquals(DexOptimization.State.NOT_OPTIMIZED, state("speed-profile"))
    }
}
