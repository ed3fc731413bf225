/*
 * Smooths the distance to the next guidance point so that one stray reading does not move the
 * displayed value. A change of turnId or point name clears the state and passes the reading
 * through unchanged. A large jump within the same maneuver keeps the old distance until a second
 * reading lands close to the first.
 */
package com.cynedex.carplay

import kotlin.math.abs

class ClusterGuidanceStabilizer {
    private var accepted: ClusterNavInfo? = null
    private var pendingDistance: Long? = null

    fun reset() {
        accepted = null
        pendingDistance = null
    }

    fun accept(info: ClusterNavInfo): ClusterNavInfo {
        val previous = accepted
        if (previous == null ||
            previous.turnId != info.turnId ||
            previous.nextGuidancePointName != info.nextGuidancePointName
        ) {
            reset()
            accepted = info
            return info
        }

        val jump = abs(info.distanceToNextGuidancePointM - previous.distanceToNextGuidancePointM)
        // Tolerance is half the previous distance, at least 100 m: from 600, a reading of 1000
        // jumps 400 > 300 and is held back.
        if (jump <= maxOf(100L, previous.distanceToNextGuidancePointM / 2L)) {
            pendingDistance = null
            accepted = info
            return info
        }

        // A large jump is only accepted once a second reading confirms it.
        val previousCandidate = pendingDistance
        // The second reading must lie within a fifth of the candidate, at least 40 m, e.g. a
        // candidate of 1000 accepts 1000 ± 200.
        val candidateStable = previousCandidate != null &&
            abs(info.distanceToNextGuidancePointM - previousCandidate) <=
                maxOf(40L, previousCandidate / 5L)
        if (!candidateStable) {
            pendingDistance = info.distanceToNextGuidancePointM
            // accepted stays unchanged, so the next reading is still compared against the old
            // distance.
            return info.copy(distanceToNextGuidancePointM = previous.distanceToNextGuidancePointM)
        }

        pendingDistance = null
        accepted = info
        return info
    }
}
