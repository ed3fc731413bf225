/*
 * Time-limited lease that remembers a disabled state to restore. acquire is allowed only while
 * expiresAt is 0, and renew pushes expiry out from the given time. observe records RELEASE-reason
 * updates while the lease is active and reports whether a disabling update from LBS should be
 * blocked. release returns the remembered state and resets the lease.
 */
package com.cynedex.carplay

class LbsProjectionLease(private val timeoutMs: Long = 15_000L) {
    var expiresAt: Long = 0; private set
    var restoreDisabled: Boolean? = null; private set
    var blockedCount: Long = 0; private set

    fun acquire(now: Long, initialDisabled: Boolean?) {
        // Throws IllegalStateException while a lease is held, even an expired one, until release
        // resets expiresAt.
        check(expiresAt == 0L)
        restoreDisabled = initialDisabled
        blockedCount = 0
        renew(now)
    }
    fun renew(now: Long) { expiresAt = now + timeoutMs }
    /**
     * An expiresAt of 0 means no lease. With the 15 s default, a lease acquired at 1000 is active
     * for times below 16000.
     */
    fun isActive(now: Long): Boolean = expiresAt != 0L && now < expiresAt
    fun observe(disabled: Boolean, reason: Int, fromLbs: Boolean, now: Long): Boolean {
        if (!isActive(now) || reason != LbsHookProtocol.RELEASE) return false
        restoreDisabled = disabled
        val block = fromLbs && disabled
        if (block) blockedCount++
        return block
    }
    fun release(): Boolean? {
        // null here means no lease was held, which differs from a held lease whose restore value
        // is null.
        if (expiresAt == 0L) return null
        expiresAt = 0
        return restoreDisabled
    }
}
