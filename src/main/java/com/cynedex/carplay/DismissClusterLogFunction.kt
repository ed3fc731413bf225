/*
 * Wraps the activity's appendLog as a one-argument function bound to a given activity, so callers
 * can pass it as a log sink.
 */
package com.cynedex.carplay

import kotlin.Unit
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/** dismissClusterProjection 中绑定到 appendLog 的函数引用。 */
internal class DismissClusterLogFunction(owner: CarPlayHostActivity) : FunctionReferenceImpl(
    1,
    owner,
    CarPlayHostActivity::class.java,
    "appendLog",
    "appendLog(Ljava/lang/String;)V",
    0
), Function1<String, Any?> {
    /**
     * Forwards each message to appendLog on the activity given at construction.
     */
    override fun invoke(message: String) {
        (receiver as CarPlayHostActivity).appendLog(message)
    }
}
