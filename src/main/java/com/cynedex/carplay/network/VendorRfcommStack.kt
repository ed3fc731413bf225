package com.cynedex.carplay.network

/**
 * The Bluetooth RFCOMM implementation found on the device.
 * [identify] classifies it from the contents of the RFCOMM native library.
 */
enum class VendorRfcommStack(val connectTimeoutMillis: Long) {
    STANDARD(15_000),
    GOC_LEGACY(15_000),
    GOC_TIMED(17_000);

    companion object {
        fun identify(library: ByteArray): VendorRfcommStack {
            val text = String(library, Charsets.ISO_8859_1)
            return when {
                "gocjniBluetoothRfcommJni" !in text -> STANDARD
                "socket_wait_up_settimer" in text && "socket_wait_up_by_index" in text -> GOC_TIMED
                else -> GOC_LEGACY
            }
        }
    }
}
