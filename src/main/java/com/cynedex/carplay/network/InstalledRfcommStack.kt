package com.cynedex.carplay.network

import java.io.File

/** The head unit's RFCOMM stack, told apart once by the Bluetooth JNI library it ships. */
object InstalledRfcommStack {
    // Where the system and its Bluetooth app keep the Bluetooth JNI library.
    private val LIBRARIES = listOf(
        "/system/lib64/libbluetooth_jni.so",
        "/system/lib/libbluetooth_jni.so",
        "/system/app/Bluetooth/lib/arm64/libbluetooth_jni.so",
        "/system/app/Bluetooth/lib/arm/libbluetooth_jni.so",
    )

    /** A library that cannot be found or read counts as the standard stack. */
    val kind: VendorRfcommStack by lazy {
        LIBRARIES.map(::File).firstOrNull(File::canRead)
            ?.let { runCatching { VendorRfcommStack.identify(it.readBytes()) }.getOrNull() }
            ?: VendorRfcommStack.STANDARD
    }
}
