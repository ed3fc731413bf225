/*
 * Retries bringing back the foreground main video on a given surface. Each run checks the host
 * still matches the generation, surface, sink and AirPlay session it was created for, then asks
 * for a fresh main frame and re-attaches the surface.
 */
package com.cynedex.carplay

import android.view.Surface
import com.cynedex.carplay.airplay.AirPlaySession
import com.cynedex.carplay.media.AndroidMediaSink

class ForegroundVideoWake internal constructor(
        private val generation: Int,
        private val host: CarPlayHostActivity,
        private val surface: Surface,
        private val activeSink: AndroidMediaSink,
        private val session: AirPlaySession,
        private val reason: String
    ) : Runnable {
        var redrawAttempts = 0
        override fun run() {
            // Stops once anything captured is stale, the host is paused, shutting down or showing
            // its menu, or it no longer owns the background session.
            if (generation != host.foregroundVideoWakeGeneration ||
                !host.resumed || host.menuOpen || host.shuttingDown.get() ||
                host.currentSurface !== surface || !surface.isValid ||
                host.sink !== activeSink || host.activeAirPlaySession !== session ||
                !CarPlayBackgroundSession.isOwner(host)) return
            host.requestFreshForegroundMainFrame(activeSink, session, generation, reason)
            // A consumed main frame means the redraw worked, so no retry follows.
            if (host.mainFrameConsumed) return
            host.attachSurface(surface)
            // Runs one and two reschedule after 2000 ms; the third falls through to the stall
            // check.
            redrawAttempts++
            if (redrawAttempts < 3) {
                host.mainHandler.postDelayed(this, 2000L)
                return
            }
            val lastMainVideo = activeSink.lastMainVideoFrameArrivalNs()
            // No main frame ever, or a quiet stream, leaves nothing to recover.
            if (lastMainVideo == 0L || host.mainVideoQuiet(lastMainVideo)) return
            // Frames arrive but the render tick has not passed the baseline, so the surface is
            // recovered.
            if (activeSink.mainRenderTick() <= host.mainRenderBaseline) {
                activeSink.recoverMainVideoSurface(surface, host.mainRenderBaseline)
            }
        }
    }
