/*
 * Wraps updateClusterViewport as a plain function value that binds the shared current viewport,
 * the optional preview editor and the readout, so callers pass only the new viewport.
 */
package com.cynedex.carplay

import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class ClusterViewportUpdater(
    private val current: Ref.ObjectRef<ClusterVideoViewport>,
    private val preview: Ref.ObjectRef<ClusterViewportEditor?>,
    private val readout: TextView
) : (ClusterVideoViewport) -> Unit {
    override fun invoke(viewport: ClusterVideoViewport) {
        updateClusterViewport(current, preview, readout, viewport)
    }
}
