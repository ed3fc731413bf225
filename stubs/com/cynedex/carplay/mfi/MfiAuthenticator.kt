package com.cynedex.carplay.mfi

import com.cynedex.carplay.orchestration.MfiTarget
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet

/**
 * STAND-IN for Apple's MFi authentication coprocessor, wherever it answers from: the chip behind a
 * CH341 USB-to-I2C bridge or on an I2C bus, a remote MFi service, or certificate and key files.
 * The app reaches it where its MfiTarget setting says and hands it to the session (a stand-in too),
 * which would have it prove the head unit to the phone. A run puts a coprocessor where it should
 * answer ([present]), holding the certificate the run gave it ([certificates]); nothing answers
 * anywhere else.
 */
class MfiAuthenticator private constructor(val target: MfiTarget, val location: String) {
    /** The coprocessor's accessory certificate as read from it; empty where the run gave none. */
    val certificate: ByteArray get() = certificates[target to location] ?: ByteArray(0)

    companion object {
        /** Where a run has put a coprocessor: the target and its location (device name, path, server, file). */
        val present: MutableSet<Pair<MfiTarget, String>> = CopyOnWriteArraySet()

        /** The certificate each coprocessor a run put somewhere holds. */
        val certificates: MutableMap<Pair<MfiTarget, String>, ByteArray> = ConcurrentHashMap()

        /** The coprocessor at [location], or null when none answers there. */
        fun connect(target: MfiTarget, location: String): MfiAuthenticator? =
            if (target to location in present) MfiAuthenticator(target, location) else null
    }
}
