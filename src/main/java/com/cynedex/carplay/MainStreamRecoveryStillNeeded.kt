/*
 * Re-checks on demand whether a main-stream recovery should continue: each invoke passes the
 * captured host, generation, recovery token and owning session, controller and sink to
 * CarPlayHostActivity.isMainStreamRecoveryStillNeeded and returns its answer.
 */
package com.cynedex.carplay

import com.cynedex.carplay.airplay.AirPlaySession
import com.cynedex.carplay.media.AndroidMediaSink
import com.cynedex.carplay.orchestration.CarPlayController

internal class MainStreamRecoveryStillNeeded(
        private val host: CarPlayHostActivity,
        private val generation: Int,
        private val recoveryToken: Int,
        private val ownerSession: AirPlaySession,
        private val ownerController: CarPlayController,
        private val ownerSink: AndroidMediaSink
    ) : kotlin.jvm.functions.Function0<Boolean> {
        override fun invoke(): Boolean = CarPlayHostActivity.isMainStreamRecoveryStillNeeded(
            host,
            generation,
            recoveryToken,
            ownerSession,
            ownerController,
            ownerSink
        )
    }
