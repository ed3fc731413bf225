/*
 * Adapts a string callback that forwards each message to the receiver's appendLog.
 */
package com.cynedex.carplay

internal class AdoptBackgroundSessionLogRef(val receiver: CarPlayHostActivity) : Function1<String, Unit> {
    override fun invoke(message: String) {
        receiver.appendLog(message)
    }
}
