/*
 * Bundles an MfiAuthenticator client with an optional Closeable, which close() closes when one is
 * present.
 */
package com.cynedex.carplay.orchestration

import com.cynedex.carplay.mfi.MfiAuthenticator
import java.io.Closeable

class MfiSession(val client: MfiAuthenticator, private val closeable: Closeable?) : Closeable {
    override fun close() {
        closeable?.close()
    }
}
