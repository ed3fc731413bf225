/*
 * Singleton no-argument callback whose invoke always returns null, typed as nullable Void.
 */
package com.cynedex.carplay.orchestration

internal object NullVoidAction : () -> Void? {
    override fun invoke(): Void? = null
}
