package com.cynedex.carplay.media

/**
 * How decoded video sources are routed to the main ([MAIN]) and cluster ([CLUSTER]) displays.
 *
 * [NATIVE] renders each source to its own display. [MIRROR_MAIN] renders source [MAIN]
 * to both displays. [MIRROR_CLUSTER] renders source [CLUSTER] to both displays.
 */
enum class VideoDisplayMode(val value: Int) {
    NATIVE(0),
    MIRROR_MAIN(1),
    MIRROR_CLUSTER(2);

    /**
     * Mirroring the cluster needs a cluster source, so without a cluster screen this falls back to
     * NATIVE.
     */
    fun forNegotiatedScreens(clusterAvailable: Boolean): VideoDisplayMode =
        if (this == MIRROR_CLUSTER && !clusterAvailable) NATIVE else this

    fun destinationsFor(sourceType: Int): IntArray = when (this) {
        // An empty array means the source is not rendered, so mirror modes drop the other source.
        NATIVE -> if (sourceType == MAIN || sourceType == CLUSTER) intArrayOf(sourceType) else intArrayOf()
        MIRROR_MAIN -> if (sourceType == MAIN) intArrayOf(MAIN, CLUSTER) else intArrayOf()
        MIRROR_CLUSTER -> if (sourceType == CLUSTER) intArrayOf(MAIN, CLUSTER) else intArrayOf()
    }

    fun sourceFor(destinationType: Int): Int = when (this) {
        NATIVE -> destinationType
        MIRROR_MAIN -> MAIN
        MIRROR_CLUSTER -> CLUSTER
    }

    companion object {
        const val MAIN = 110
        const val CLUSTER = 111

        /**
         * Unknown values map to NATIVE instead of failing.
         */
        fun fromValue(value: Int): VideoDisplayMode =
            entries.firstOrNull { it.value == value } ?: NATIVE
    }
}
