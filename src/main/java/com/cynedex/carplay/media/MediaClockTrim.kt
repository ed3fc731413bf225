package com.cynedex.carplay.media

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * Bounds the buffered content with a clock trim: the playback rate is warped by at most [MAX_TRIM] so the
 * backlog stays near [targetFrames]. The backlog level is a frame-x-time average over [AVERAGE_NS], fed to
 * a leaky integral controller with gains [KP]/[KI] and clamped to the [MAX_TRIM] rail. While
 * [compressedBacklog] is set, the integral only leaks and is not advanced.
 *
 * When [measuresTarget] is set, the target is measured first while the rate stays at the seeded value: the
 * mean backlog over consecutive [MEASURE_HALF_NS] halves is taken, and once two halves agree within
 * [HALVES_AGREE_SECONDS] * [sampleRate] the earlier half's mean becomes the target. A gap of [STALE_NS] or
 * more between samples restarts the measurement.
 */
class MediaClockTrim(
    private val sampleRate: Int,
    /** The target in frames; samples are ignored while it is not positive. */
    targetFrames: Long,
    integral: Double = 0.0,
    /** Whether the target is measured from the backlog before trimming starts. */
    private val measuresTarget: Boolean = false
) {

    private var targetFrames: Long = targetFrames

    companion object {
        const val KP = 0.03
        const val KI = 0.001
        const val MAX_TRIM = 0.002
        const val AVERAGE_NS = 5_000_000_000.0
        const val STALE_NS = 1_000_000_000L
        const val UPDATE_NS = 1_000_000_000L
        /** Length of each half of the target measurement. */
        const val MEASURE_HALF_NS = 1_500_000_000L
        const val HALVES_AGREE_SECONDS = 0.2
        /** Time constant of the integral's leak. */
        const val LEAK_TAU_SECONDS = 20.0
        const val MAX_STEP_SECONDS = 2.0 // one controller step is never worth more than this
    }

    private var integral = integral
    private var level: Double? = null
    var lastSampleNs = 0L
        private set
    private var lastBuffered = 0L
    private var lastUpdateNs: Long? = null
    var rate: Int = sampleRate
        private set

    private var compressedBacklog = false

    /** Start of the current measurement half and the mean of the previous one; null until known. */
    private class Measuring(val halfStartNs: Long? = null, val earlierHalfMean: Double? = null) {
        var levelFrameNs = 0.0
    }

    private var measuring: Measuring? = if (measuresTarget) Measuring() else null

    /** Forgets the level and, when the target is measured, starts measuring it again. */
    fun measureAgain() {
        if (measuresTarget) measuring = Measuring()
        level = null
        lastSampleNs = 0L
        lastBuffered = 0L
        lastUpdateNs = null
    }

    /**
     * @param queuedFrames frames sitting in the driver.
     * @param compressedFrames frames still held compressed. They count toward the backlog (up to 16 seconds'
     *   worth), and while they exceed the target the integral is not advanced.
     * @param headMoving whether the consumer advanced over the whole interval; intervals where it did not
     *   are left out of the target measurement.
     * @param arrivedFrameNs frames that arrived during the interval, weighted by the nanoseconds they were
     *   buffered.
     */
    fun sample(queuedFrames: Long, nowNs: Long, compressedFrames: Long = 0, headMoving: Boolean = true, arrivedFrameNs: Double = 0.0) {
        if (targetFrames <= 0) return
        // This compares the uncapped compressed count.
        compressedBacklog = compressedFrames > targetFrames
        // Compressed frames count for at most 16 seconds of audio.
        val buffered = queuedFrames.coerceAtLeast(0) + compressedFrames.coerceIn(0, 16L * sampleRate)
        val elapsedNs = nowNs - lastSampleNs
        // measureAgain zeroes lastSampleNs, so for clocks past one second the next sample looks
        // stale and resets the level.
        if (elapsedNs < 0) { measureAgain(); return } // the clock went backwards; start over
        // A gap this long leaves the level unknown, so the measurement in progress starts over.
        if (measuresTarget && elapsedNs >= STALE_NS) measuring = Measuring()
        val drainedFrames = rate.toLong() * elapsedNs / 1_000_000_000.0
        // Mean backlog over the interval while draining at the current rate from the last level.
        val consumedMean = drainedMean(lastBuffered.toDouble(), drainedFrames)
        // Data that arrived during the interval, spread over its length.
        val inFlightAfterWrite = if (elapsedNs > 0) arrivedFrameNs / elapsedNs else 0.0
        val meanSinceLastWrite = consumedMean + inFlightAfterWrite

        measuring?.let {
            // This return leaves sample itself, so lastBuffered and lastSampleNs stay unchanged
            // and the next interval also spans this one.
            if (!headMoving) return
            addToMeasurement(it, nowNs, elapsedNs, meanSinceLastWrite)
        } ?: run {
            // Exponential average over AVERAGE_NS; the first or a stale sample resets it to the current error.
            val blend = level
            level = if (blend == null || elapsedNs >= STALE_NS) error(buffered.toDouble()) else {
                // This interval's mean error, weighted by its length against the average's window.
                val meanError = (error(meanSinceLastWrite) - blend) *
                        (1.0 - exp(-elapsedNs / AVERAGE_NS))
                blend + meanError
            }
        }
        lastBuffered = buffered
        lastSampleNs = nowNs
    }

    /**
     * Folds one interval into the measurement. Once a half of [MEASURE_HALF_NS] is complete, its mean is
     * compared with the previous half's; if they agree within [HALVES_AGREE_SECONDS] * [sampleRate], the
     * earlier mean becomes the target and trimming starts, otherwise a new half begins.
     */
    private fun addToMeasurement(measure: Measuring, nowNs: Long, elapsedNs: Long, meanSinceLastWrite: Double) {
        // The first moving sample only opens the half; its interval is not counted.
        val halfStart = measure.halfStartNs ?: run { measuring = Measuring(nowNs); return }
        measure.levelFrameNs += meanSinceLastWrite * elapsedNs
        if (nowNs - halfStart < MEASURE_HALF_NS) return
        val half = measure.levelFrameNs / (nowNs - halfStart)
        val earlier = measure.earlierHalfMean
        // At 48000 Hz, halves agree when their means are within 9600 frames.
        if (earlier != null && !(abs(half - earlier) > sampleRate * HALVES_AGREE_SECONDS)) {
            // Kept at least 1 so that error() never divides by zero and sample() does not start
            // ignoring samples.
            targetFrames = earlier.roundToLong().coerceAtLeast(1)
            // Starting from zero error means the next sample blends into the average instead of
            // resetting it.
            level = 0.0
            measuring = null
        } else {
            measuring = Measuring(nowNs, half)
        }
    }

    /**
     * This is relative and positive above the target. With 12000 buffered against 9600, it is
     * 0.25.
     */
    private fun error(buffered: Double): Double = (buffered - targetFrames) / targetFrames

    /**
     * @return the new rate when it changed this tick; null when it did not, when the level is unknown or
     *   stale, or when less than [UPDATE_NS] passed since the last update.
     */
    fun rateDue(nowNs: Long): Int? {
        // While measuring, the rate follows the seeded integral only.
        measuring?.let {
            val measured = (sampleRate * (1.0 + integral)).roundToInt()
            if (measured == rate) return null
            rate = measured
            return measured
        }
        val estimate = level ?: return null
        if (nowNs - lastSampleNs >= STALE_NS || (lastUpdateNs?.let { nowNs - it < UPDATE_NS } == true)) return null
        // The first update uses zero seconds, so the integral neither leaks nor grows. Later steps
        // are capped at MAX_STEP_SECONDS.
        val elapsedSeconds = ((lastUpdateNs?.let { nowNs - it }?.div(1_000_000_000.0)) ?: 0.0)
            .coerceAtMost(MAX_STEP_SECONDS)
        lastUpdateNs = nowNs
        // A one-second step scales the integral by e^-0.05, about 0.951.
        integral *= exp(-elapsedSeconds / LEAK_TAU_SECONDS)
        // The integral only grows while no compressed backlog exceeds the target.
        if (!compressedBacklog) {
            // Clamping to the rail keeps the integral from winding up beyond what the output can
            // use.
            integral = (integral + KI * estimate * elapsedSeconds).coerceIn(-MAX_TRIM, MAX_TRIM)
        }
        // A positive error raises the rate so the backlog drains. With error 0.25, KP gives
        // 0.0075, which is clamped to 0.002, so 48000 Hz becomes 48096.
        val value = (KP * estimate + integral).coerceIn(-MAX_TRIM, MAX_TRIM)
        val retuned = (sampleRate * (1.0 + value)).roundToInt()
        if (retuned == rate) return null
        rate = retuned
        return retuned
    }

    /** Mean level of a buffer starting at [start] while [drained] frames leave it, stopping at empty. */
    private fun drainedMean(start: Double, drained: Double) = when {
        drained <= 0 -> start
        // When the buffer empties partway, it falls linearly to zero and then stays there. From
        // 100 frames with 200 drained, it is empty halfway through, so the mean is 100 * 100 / 400
        // = 25.
        drained <= start -> start - drained / 2
        else -> start * start / (2 * drained)
    }
}
