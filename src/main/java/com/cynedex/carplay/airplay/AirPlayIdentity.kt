/*
 * Loads the head unit's Ed25519 private key from app preferences, or on first use creates one with
 * SecureRandom and stores it Base64-encoded, so the same key and public key come back after every
 * restart.
 */
package com.cynedex.carplay.airplay

import android.content.Context
import com.cynedex.carplay.transport.Base64Compat
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import java.security.SecureRandom

/** The head unit's Ed25519 key pair for AirPlay pairing, kept across starts. */
class AirPlayIdentity private constructor(private val key: Ed25519PrivateKeyParameters) {
    /**
     * Derived again from the private key on each read.
     */
    val publicKey: ByteArray get() = key.generatePublicKey().encoded

    companion object {
        private const val KEY = "identity_private_key"

        /**
         * Synchronized so two first loads can't each generate and store a different key.
         */
        @Synchronized
        fun load(context: Context): AirPlayIdentity {
            val prefs = context.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE)
            // The decoded bytes are read as the raw private key starting at offset 0.
            prefs.getString(KEY, null)?.let { return AirPlayIdentity(Ed25519PrivateKeyParameters(Base64Compat.decode(it), 0)) }
            val key = Ed25519PrivateKeyParameters(SecureRandom())
            // apply writes in the background; the new key is returned at once.
            prefs.edit().putString(KEY, Base64Compat.encode(key.encoded)).apply()
            return AirPlayIdentity(key)
        }
    }
}
