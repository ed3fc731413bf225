/*
 * Disconnects a Bluetooth device from this phone, or asks car-side client profiles to connect it,
 * by calling profile and device methods that are looked up by name through reflection. release
 * reads a LinkState, then runs up to RELEASE_ROUNDS rounds. Each round tries a whole-device
 * disconnect, then opens a proxy for each still-connected profile, invokes a disconnect overload
 * and polls until the profile stops listing the device. nudgeLink walks NUDGE_PROFILES with the
 * same proxy helpers and invokes a connect overload instead. Both paths block the calling thread
 * with sleeps and latch waits, and check the caller's callback between blocking steps.
 */
package com.cynedex.carplay.network

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.util.Log
import java.lang.reflect.Method
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Disconnects a Bluetooth device from this phone, or asks the car-side profiles to connect it,
 * through reflection on the profile proxies.
 *
 * Every step is best-effort: failures are logged and reported in the returned value instead of
 * being thrown.
 */
@SuppressLint("MissingPermission")
object BluetoothPhoneRelease {

    private const val TAG = "xcertplay-usb"

    // How long to wait for a profile proxy, and for a profile to stop reporting the device.
    private const val PROFILE_TIMEOUT_MILLIS = 2_500L
    /**
     * Poll interval shared by waitUntilClear and waitUntilReleased.
     */
    private const val RECHECK_INTERVAL_MILLIS = 400L
    // Proxy attempts for car-side profiles; every other profile gets one attempt.
    private const val PROFILE_ATTEMPTS = 3
    /**
     * Sleep placed only before the second and later proxy attempts, so three attempts can take up
     * to 3 × 2_500 + 2 × 1_200 = 9_900 ms for one profile.
     */
    private const val PROFILE_RETRY_INTERVAL_MILLIS = 1_200L
    // Wait after a round of profile disconnects before reading the link state again.
    private const val PROFILE_SETTLE_MILLIS = 2_000L
    // Wait after a successful whole-device disconnect request.
    private const val FULL_LINK_SETTLE_MILLIS = 3_000L
    /**
     * Upper bound on the loop in release; the number actually run is reported as
     * ReleaseResult.rounds.
     */
    private const val RELEASE_ROUNDS = 3
    /**
     * Pause between release rounds, skipped after the final round.
     */
    private const val ROUND_INTERVAL_MILLIS = 1_500L

    // After a connect request, stillNeeded is checked this many times, this far apart.
    private const val NUDGE_ATTEMPTS = 6
    /**
     * Gives each requested profile a window of about 6 × 500 = 3_000 ms for the caller to report
     * that the link is no longer needed.
     */
    private const val NUDGE_ATTEMPT_INTERVAL_MILLIS = 500L

    // Profile ids as defined in BluetoothProfile.
    private val KNOWN_PROFILES = listOf(
        16 to "hfp-client",
        1 to "headset",
        11 to "a2dp-sink",
        2 to "a2dp",
        12 to "avrcp-controller",
        17 to "pbap-client",
        6 to "pbap",
        18 to "map-client",
        9 to "map",
        4 to "hid-host",
        5 to "pan",
        19 to "hid-device",
        21 to "hearing-aid",
        22 to "le-audio",
        10 to "sap",
        3 to "health",
    )
    /**
     * Default order in which nudgeLink tries profiles; preferA2dp and a2dpOnly reorder or filter
     * this list.
     */
    private val NUDGE_PROFILES = listOf(
        16 to "hfp-client",
        11 to "a2dp-sink",
        12 to "avrcp-controller",
    )
    // Client-role profiles; these get PROFILE_ATTEMPTS proxy attempts when releasing.
    private val CAR_SIDE_PROFILE_IDS = setOf(
        16,
        11,
        12,
        17,
        18,
    )

    /**
     * Asks the car-side profiles to connect [device].
     *
     * [preferA2dp] tries A2DP sink first; [a2dpOnly] tries only A2DP sink. Stops as soon as
     * [stillNeeded] returns false. Returns a summary of what each profile did.
     */
    fun nudgeLink(
        context: Context,
        device: BluetoothDevice,
        preferA2dp: Boolean = false,
        a2dpOnly: Boolean = false,
        stillNeeded: () -> Boolean = { true },
    ): String =
        runCatching {
            // A missing BluetoothManager or adapter ends the whole nudge through the labeled
            // return out of runCatching.
            val adapter = context.applicationContext.getSystemService(BluetoothManager::class.java)?.adapter
                ?: return@runCatching "no adapter"
            // A disabled adapter, or an isEnabled call that throws, ends the nudge before any
            // proxy is requested.
            if (!isAdapterUsable(adapter)) return@runCatching "adapter unavailable"
            Log.i(TAG, "Bluetooth nudge start device=${device.address}")
            // Collects one "name:outcome" entry per profile; the summary joins them with ", ".
            val attempted = mutableListOf<String>()
            // a2dpOnly is checked first, so it wins when both flags are true.
            val profiles = when {
                a2dpOnly -> NUDGE_PROFILES.filter { it.first == 11 }
                // sortedByDescending on a Boolean key puts true first and is stable, giving
                // a2dp-sink, hfp-client, avrcp-controller.
                preferA2dp -> NUDGE_PROFILES.sortedByDescending { it.first == 11 }
                else -> NUDGE_PROFILES
            }
            for ((profileId, name) in profiles) {
                // Checked before opening a proxy, since the open itself can block for seconds.
                if (!stillNeeded()) break
                // Two attempts: at most 2 × 2_500 + 1_200 = 6_200 ms before the profile is marked
                // no-proxy.
                val proxy = connectProfile(context.applicationContext, adapter, profileId, attempts = 2)
                if (proxy == null) {
                    attempted += "$name:no-proxy"
                    continue
                }
                // The finally block closes the proxy on every exit, including the break, continue
                // and early return below.
                try {
                    if (!stillNeeded()) break
                    // A device the profile already lists is not asked to connect again.
                    if (connectedDevices(proxy).contains(device)) {
                        attempted += "$name:already-connected"
                        continue
                    }
                    // connect returns true only when some connect overload returned true.
                    if (connect(proxy, device)) {
                        attempted += "$name:requested"
                        // Waits for the caller to lose interest; once stillNeeded turns false the
                        // summary so far is returned at once.
                        repeat(NUDGE_ATTEMPTS) {
                            // This non-local return leaves nudgeLink entirely; the finally block
                            // still closes the current proxy.
                            if (!stillNeeded()) return@runCatching attempted.joinToString()
                            Thread.sleep(NUDGE_ATTEMPT_INTERVAL_MILLIS)
                        }
                        // The repeat block has no check after its final sleep, so this catches a
                        // change during the last interval.
                        if (!stillNeeded()) break
                    } else {
                        attempted += "$name:refused"
                    }
                } finally {
                    runCatching { adapter.closeProfileProxy(profileId, proxy) }
                }
            }
            // Empty when the profile list was empty or stillNeeded was false before the first
            // profile.
            attempted.joinToString().ifEmpty { "no profile" }
        }.getOrElse { failure ->
            Log.w(TAG, "Bluetooth nudge failed", failure)
            "error ${failure.javaClass.simpleName}"
        }

    /**
     * Tries every public method whose shape matches connectArguments; the first one that returns
     * true ends the search. getMethods gives no fixed order, so which overload runs first can
     * differ.
     */
    private fun connect(proxy: BluetoothProfile, device: BluetoothDevice): Boolean {
        // If the method list cannot be read, no method is tried and the result is false.
        val methods = runCatching { proxy.javaClass.methods }.getOrNull() ?: emptyArray()
        for (method in methods) {
            val arguments = connectArguments(method) ?: continue
            val result = runCatching { method.invoke(proxy, *arguments.build(device)) }
            result.exceptionOrNull()?.let { Log.w(TAG, "Bluetooth connect ${method.name} failed", it) }
            // Only a Boolean true counts; a void, false or thrown result moves on to the next
            // method.
            if (result.getOrNull() == true) return true
        }
        Log.w(TAG, "No usable connect method on ${proxy.javaClass.simpleName}")
        return false
    }

    /**
     * Accepts only connect(BluetoothDevice) and connect(BluetoothDevice, boolean), reusing the
     * disconnect argument shapes.
     */
    private fun connectArguments(method: Method): DisconnectArity? = when {
        method.name != "connect" -> null
        // contentEquals needs an exact parameter match, so a boxed Boolean parameter or a
        // BluetoothDevice subtype does not qualify.
        method.parameterTypes.contentEquals(arrayOf(BluetoothDevice::class.java)) -> DisconnectArity.ONE
        method.parameterTypes.contentEquals(arrayOf(BluetoothDevice::class.java, Boolean::class.javaPrimitiveType)) ->
            DisconnectArity.TWO
        else -> null
    }

    /**
     * Chooses the argument array for a matched connect or disconnect overload.
     */
    private enum class DisconnectArity {
        ONE,
        TWO,
        ;

        /**
         * The array is spread into Method.invoke, so its length must equal the overload's
         * parameter count.
         */
        fun build(device: BluetoothDevice): Array<Any> = when (this) {
            ONE -> arrayOf(device)
            // Overloads with a trailing boolean get false.
            TWO -> arrayOf(device, false)
        }
    }

    /** Disconnects [device] from this phone in up to [RELEASE_ROUNDS] rounds. */
    fun release(
        context: Context,
        device: BluetoothDevice,
        stillCurrent: () -> Boolean = { true },
    ): ReleaseResult = try {
        // Checked first so that a stale session touches no Bluetooth service.
        if (!stillCurrent()) {
            ReleaseResult(skipped = true, reason = "session no longer current")
        } else {
            // The application context is passed to every proxy request made during this release.
            val appContext = context.applicationContext
            val adapter = appContext.getSystemService(BluetoothManager::class.java)?.adapter
            when {
                adapter == null -> {
                    Log.w(TAG, "Bluetooth release skipped: no adapter")
                    ReleaseResult(skipped = true, reason = "no adapter")
                }
                !isAdapterUsable(adapter) -> {
                    Log.w(TAG, "Bluetooth release skipped: adapter unavailable")
                    ReleaseResult(skipped = true, reason = "adapter unavailable")
                }
                else -> {
                    // This snapshot stays unchanged in the result as before, for comparison with
                    // after.
                    val before = linkState(adapter, device)
                    // isClear is true for acl=false, or for acl=null with an empty profile list;
                    // acl=true is never clear, even when no profile reports connected.
                    if (before.isClear) {
                        Log.i(TAG, "Bluetooth release: nothing connected (${before.describe()})")
                        ReleaseResult(before = before, after = before)
                    } else {
                        Log.i(TAG, "Bluetooth release start ${before.describe()} device=${device.address}")
                    // These lists gather results across all rounds, so a profile released in one
                    // round and refused in a later round appears in both lists.
                    val released = mutableListOf<String>()
                    val alreadyDisconnected = mutableListOf<String>()
                    val refused = mutableListOf<String>()
                    val unanswered = mutableListOf<String>()
                    val fullLinkRequests = mutableListOf<String>()
                    // If the loop never runs because the session went stale, after equals before.
                    var after = before
                    var rounds = 0
                    while (rounds < RELEASE_ROUNDS && stillCurrent()) {
                        rounds += 1
                        // Null means the session went stale or no disconnect() method exists; only
                        // non-null statuses are recorded.
                        val fullLink = if (stillCurrent()) requestFullLinkDisconnect(device) else null
                        fullLink?.let(fullLinkRequests::add)
                        // The link state is re-read right after the request, because a disconnect
                        // that finishes quickly can already have cleared it.
                        after = linkState(adapter, device)
                        if (after.isClear) break
                        // Only a reported SUCCESS earns the longer 3_000 ms wait for the link to
                        // drop.
                        if (fullLink == "SUCCESS") {
                            waitUntilClear(adapter, device, FULL_LINK_SETTLE_MILLIS, stillCurrent)
                            after = linkState(adapter, device)
                            if (after.isClear) break
                        }
                        if (!stillCurrent()) break
                        // Passes the fresh state, so only the profiles still reported connected
                        // are targeted this round.
                        val outcome = disconnectProfiles(appContext, adapter, device, after, stillCurrent)
                        released += outcome.released
                        alreadyDisconnected += outcome.alreadyDisconnected
                        refused += outcome.refused
                        unanswered += outcome.unanswered
                        // Gives the profile disconnects up to 2_000 ms to take effect before the
                        // state is read again.
                        waitUntilClear(adapter, device, PROFILE_SETTLE_MILLIS, stillCurrent)
                        after = linkState(adapter, device)
                        // Example: releasing hfp-client with nothing refused or unanswered, while
                        // acl stays true, leads to another round. Because the lists are
                        // cumulative, any refusal or missing proxy in an earlier round stops all
                        // later rounds, and so does a round that released nothing.
                        if (after.isClear ||
                            !needsAnotherRound(released, refused, unanswered)
                        ) break
                        // No sleep after the last permitted round, since the loop exits next.
                        if (rounds < RELEASE_ROUNDS) Thread.sleep(ROUND_INTERVAL_MILLIS)
                    }
                        // fullLinkRequest holds only the last status; the full sequence is kept in
                        // fullLinkRequests.
                        ReleaseResult(
                            releasedProfiles = released,
                            alreadyDisconnectedProfiles = alreadyDisconnected,
                            refusedProfiles = refused,
                            unansweredProfiles = unanswered,
                            fullLinkRequest = fullLinkRequests.lastOrNull(),
                            fullLinkRequests = fullLinkRequests,
                            rounds = rounds,
                            before = before,
                            after = after,
                        ).also { Log.i(TAG, "Bluetooth release ${it.describe()}") }
                    }
                }
            }
        }
    } catch (failure: Throwable) {
        // Any throwable, including an interruption during a sleep or an error out of reflection,
        // becomes a skipped result that names the exception class.
        Log.w(TAG, "Bluetooth release failed", failure)
        ReleaseResult(skipped = true, reason = "error ${failure.javaClass.simpleName}")
    }

    /** Another round runs only while profiles are released and none was refused or unanswered. */
    private fun needsAnotherRound(
        released: List<String>,
        refused: List<String>,
        unanswered: List<String>,
    ): Boolean =
        released.isNotEmpty() && refused.isEmpty() && unanswered.isEmpty()

    /** Reads the link state of [device] without opening any profile proxy. */
    fun linkState(context: Context, device: BluetoothDevice): LinkState {
        // When the service lookup fails or returns no adapter, both fields are null, so isClear is
        // false.
        val adapter = runCatching {
            context.applicationContext.getSystemService(BluetoothManager::class.java)?.adapter
        }.getOrNull() ?: return LinkState(acl = null, connectedProfiles = null)
        return linkState(adapter, device)
    }

    /** Reads the ACL state and the connected profiles in one pass. */
    private fun linkState(adapter: BluetoothAdapter, device: BluetoothDevice): LinkState {
        // getProfileConnectionState reports the adapter's state for a whole profile, not for this
        // device, so a name here means some device is connected on that profile.
        val connected = KNOWN_PROFILES.mapNotNull { (profileId, name) ->
            if (runCatching { adapter.getProfileConnectionState(profileId) }.getOrNull() ==
                BluetoothProfile.STATE_CONNECTED
            ) {
                name
            } else {
                null
            }
        }
        // Queries every profile a second time: if any query returned a value, even a non-connected
        // one, the empty list is trusted; if all of them threw, the profile state is unknown.
        val profilesKnown = connected.isNotEmpty() ||
            KNOWN_PROFILES.any {
                runCatching { adapter.getProfileConnectionState(it.first) }.getOrNull() != null
            }
        return LinkState(
            acl = isAclConnected(device),
            connectedProfiles = if (profilesKnown) connected else null,
        )
    }

    private fun requestFullLinkDisconnect(device: BluetoothDevice): String? {
        // A public or declared no-argument disconnect(); when none exists, release records no
        // status for the round.
        val method = findMethod(BluetoothDevice::class.java, "disconnect") ?: return null
        // A thrown call leaves the value null, which maps to "not available on this build" below.
        val result = runCatching { method.invoke(device) }
        result.exceptionOrNull()?.let { Log.w(TAG, "BluetoothDevice.disconnect failed", it) }
        // Int results are used as status codes; a Boolean true maps to 0 and false to
        // Int.MAX_VALUE; a null or other result ends here.
        val code = when (val value = result.getOrNull()) {
            is Int -> value
            is Boolean -> if (value) 0 else Int.MAX_VALUE
            else -> return "not available on this build"
        }
        // Codes as defined in BluetoothStatusCodes.
        val status = when (code) {
            0 -> "SUCCESS"
            1 -> "NOT_ENABLED"
            2 -> "NOT_ALLOWED"
            3 -> "NOT_BONDED"
            6 -> "NO_CONNECT_PERMISSION"
            9 -> "PROFILE_NOT_BOUND"
            // Reached from a Boolean false result, or from a code that actually equals
            // Int.MAX_VALUE.
            Int.MAX_VALUE -> "UNKNOWN"
            else -> "code=$code"
        }
        Log.i(TAG, "Bluetooth release: BluetoothDevice.disconnect() -> $status")
        // release and ReleaseResult.changed compare this string against "SUCCESS".
        return status
    }

    private fun disconnectProfiles(
        context: Context,
        adapter: BluetoothAdapter,
        device: BluetoothDevice,
        state: LinkState,
        stillCurrent: () -> Boolean,
    ): ProfileOutcome {
        // Fresh lists for each call; release merges them into its cumulative lists.
        val released = mutableListOf<String>()
        val alreadyDisconnected = mutableListOf<String>()
        val refused = mutableListOf<String>()
        val unanswered = mutableListOf<String>()
        // Only the profiles reported connected, or every known profile when none are known.
        val candidates = state.connectedProfiles
            ?.mapNotNull { name -> KNOWN_PROFILES.firstOrNull { it.second == name } }
            ?.takeIf { it.isNotEmpty() }
            ?: KNOWN_PROFILES

        // Connected names are mapped back to ids through KNOWN_PROFILES; a null or empty list, as
        // when only acl=true blocks the clear state, falls back to all sixteen known profiles.
        for ((profileId, name) in candidates) {
            if (!stillCurrent()) break
            // Car-side client profiles get three proxy attempts; all others get one.
            val attempts = if (profileId in CAR_SIDE_PROFILE_IDS) PROFILE_ATTEMPTS else 1
            val proxy = connectProfile(context, adapter, profileId, attempts = attempts)
            // A profile with no proxy counts as unanswered, which also stops further release
            // rounds.
            if (proxy == null) {
                unanswered += name
                Log.w(TAG, "Bluetooth release: profile $name never answered ($attempts attempts)")
                continue
            }
            Log.i(TAG, "Bluetooth release: profile $name ${proxyFacts(proxy)}")
            try {
                // Breaking inside try still runs the finally block, so the proxy is closed.
                if (!stillCurrent()) break
                when (releaseProfile(context, adapter, profileId, name, proxy, device, stillCurrent)) {
                    ReleaseOutcome.RELEASED -> released += name
                    ReleaseOutcome.ALREADY_GONE -> alreadyDisconnected += name
                    ReleaseOutcome.SKIPPED -> {
                        refused += name
                        Log.w(TAG, "Bluetooth release: profile $name refused to release $device")
                    }
                }
            } finally {
                // Closing is best-effort; a failure to close does not change the outcome.
                runCatching { adapter.closeProfileProxy(profileId, proxy) }
            }
        }
        return ProfileOutcome(released, alreadyDisconnected, refused, unanswered)
    }

    /**
     * A disabled adapter or a throwing isEnabled both count as unusable.
     */
    private fun isAdapterUsable(adapter: BluetoothAdapter): Boolean =
        runCatching { adapter.isEnabled }.getOrDefault(false)

    /**
     * Returns true once the link is clear, or false on timeout or when the session goes stale.
     * release ignores the return value and re-reads the state itself.
     */
    private fun waitUntilClear(
        adapter: BluetoothAdapter,
        device: BluetoothDevice,
        timeoutMillis: Long,
        stillCurrent: () -> Boolean,
    ): Boolean {
        // nanoTime is used for the deadline so that wall-clock changes cannot shorten or stretch
        // the wait.
        val deadline = System.nanoTime() + timeoutMillis * 1_000_000L
        while (stillCurrent()) {
            if (linkState(adapter, device).isClear) return true
            if (System.nanoTime() >= deadline) return false
            // With a 2_000 ms timeout this gives roughly six checks, fewer when each linkState
            // read is slow.
            Thread.sleep(RECHECK_INTERVAL_MILLIS)
        }
        // Reached only when stillCurrent turned false.
        return false
    }

    /** Reads the ACL state through reflection; null when neither isConnected method answers. */
    private fun isAclConnected(device: BluetoothDevice): Boolean? {
        // Prefers the isConnected overload that takes a transport, queried with BR/EDR, and falls
        // back to the no-argument isConnected.
        findMethod(BluetoothDevice::class.java, "isConnected", Int::class.javaPrimitiveType!!)?.let { method ->
            val value = runCatching { method.invoke(device, BluetoothDevice.TRANSPORT_BREDR) }.getOrNull()
            // A failed call leaves value null, which falls through to the no-argument method.
            if (value is Boolean) return value
        }
        val method = findMethod(BluetoothDevice::class.java, "isConnected") ?: return null
        // Any result that is not a Boolean, including a failed call, gives null, meaning the ACL
        // state is unknown.
        return runCatching { method.invoke(device) }.getOrNull() as? Boolean
    }

    /**
     * The link state of a device, as far as the platform can say.
     *
     * [acl] is the radio link, null when it cannot be read.
     *
     * [connectedProfiles] is null when no profile state query answered.
     */
    data class LinkState(
        val acl: Boolean?,
        val connectedProfiles: List<String>?,
    ) {
        /** True when the ACL is known to be down or, without ACL state, no profile is connected. */
        val isClear: Boolean
            get() = acl?.let { !it } ?: (connectedProfiles != null && connectedProfiles.isEmpty())

        /**
         * Produces text such as "acl=true profiles=headset, a2dp" or "acl=unknown profiles=none".
         */
        fun describe(): String =
            "acl=${acl ?: "unknown"} profiles=${connectedProfiles?.joinToString()?.ifEmpty { "none" } ?: "unknown"}"
    }

    /** Outcome of [release]. */
    data class ReleaseResult(
        val releasedProfiles: List<String> = emptyList(),
        val alreadyDisconnectedProfiles: List<String> = emptyList(),
        val refusedProfiles: List<String> = emptyList(),
        val unansweredProfiles: List<String> = emptyList(),
        /** The last result of the whole-device disconnect request, if this build exposes one. */
        val fullLinkRequest: String? = null,
        /** Every whole-device disconnect result across all rounds. */
        val fullLinkRequests: List<String> = emptyList(),
        /** Rounds attempted before the link went quiet or the rounds ran out. */
        val rounds: Int = 0,
        val before: LinkState? = null,
        val after: LinkState? = null,
        val skipped: Boolean = false,
        val reason: String? = null,
    ) {
        /** The link is clear after the release. */
        val complete: Boolean get() = after?.isClear == true

        /** A profile was released, the whole-device disconnect succeeded, or the ACL went down. */
        val changed: Boolean
            get() = releasedProfiles.isNotEmpty() ||
                fullLinkRequest == "SUCCESS" ||
                (before?.acl == true && after?.acl == false)

        /** Not complete, nothing changed and not skipped. */
        val needsRetry: Boolean get() = !complete && !changed && !skipped

        /**
         * A skipped result prints only its reason; otherwise it prints parts joined by "; ", and
         * whole-device statuses are chained with ">", such as
         * "deviceDisconnect=SUCCESS>NOT_ALLOWED".
         */
        fun describe(): String {
            if (skipped) return "skipped ($reason)"
            val parts = mutableListOf<String>()
            parts += "before[${before?.describe()}]"
            parts += "after[${after?.describe()}]"
            if (fullLinkRequests.isNotEmpty()) {
                parts += "deviceDisconnect=${fullLinkRequests.joinToString(">")}"
            }
            // Zero rounds happens when the link was already clear or the session went stale before
            // the first round.
            if (rounds > 0) parts += "rounds=${rounds}"
            if (releasedProfiles.isNotEmpty()) parts += "released ${releasedProfiles.joinToString()}"
            if (alreadyDisconnectedProfiles.isNotEmpty()) {
                parts += "already off ${alreadyDisconnectedProfiles.joinToString()}"
            }
            if (refusedProfiles.isNotEmpty()) parts += "refused by ${refusedProfiles.joinToString()}"
            if (unansweredProfiles.isNotEmpty()) parts += "no proxy for ${unansweredProfiles.joinToString()}"
            // complete depends only on after; for example, nothing released, a NOT_ALLOWED status
            // and acl still true give INCOMPLETE with needsRetry true.
            parts += if (complete) "COMPLETE" else "INCOMPLETE"
            return parts.joinToString("; ")
        }
    }

    /**
     * The results of one call to disconnectProfiles, one list per outcome.
     */
    private class ProfileOutcome(
        val released: List<String>,
        val alreadyDisconnected: List<String>,
        val refused: List<String>,
        val unanswered: List<String>,
    )

    /**
     * SKIPPED covers both a stale session and a disconnect that no overload accepted;
     * disconnectProfiles records both as refused.
     */
    private enum class ReleaseOutcome { RELEASED, ALREADY_GONE, SKIPPED }

    private fun releaseProfile(
        context: Context,
        adapter: BluetoothAdapter,
        profileId: Int,
        name: String,
        proxy: BluetoothProfile,
        device: BluetoothDevice,
        stillCurrent: () -> Boolean,
    ): ReleaseOutcome {
        // connectedDevices returns an empty set when its lookups fail, so that failure is also
        // reported as ALREADY_GONE.
        if (device !in connectedDevices(proxy)) return ReleaseOutcome.ALREADY_GONE
        if (!stillCurrent()) return ReleaseOutcome.SKIPPED
        // The disconnect fails when no overload returned true or when the session went stale
        // before an invocation.
        if (!disconnect(proxy, device, stillCurrent)) return ReleaseOutcome.SKIPPED
        // RELEASED is returned even when this wait times out; the timeout is only logged.
        waitUntilReleased(context, adapter, profileId, name, stillCurrent) { candidate ->
            device in connectedDevices(candidate)
        }
        return ReleaseOutcome.RELEASED
    }

    /** The devices the proxy reports through getConnectedDevices or getDevices. */
    private fun connectedDevices(proxy: BluetoothProfile): Set<BluetoothDevice> {
        // getDevices is tried only when getConnectedDevices is missing, fails or yields no
        // devices.
        for (method in listOf("getConnectedDevices", "getDevices")) {
            // invoke gives null for a missing method, a thrown call or a void result.
            val result = invoke(proxy, method) ?: continue
            val devices =
                when (result) {
                    is Collection<*> -> result.filterIsInstance<BluetoothDevice>()
                    is Array<*> -> result.filterIsInstance<BluetoothDevice>()
                    else -> continue
                }
            // An empty result moves on to the next method name instead of being returned.
            if (devices.isNotEmpty()) return devices.toSet()
        }
        return emptySet()
    }

    /**
     * Tries each matching disconnect overload in turn, as connect does, but checks stillCurrent
     * before every invocation.
     */
    private fun disconnect(
        proxy: BluetoothProfile,
        device: BluetoothDevice,
        stillCurrent: () -> Boolean,
    ): Boolean {
        val methods = runCatching { proxy.javaClass.methods }.getOrNull() ?: emptyArray()
        for (method in methods) {
            val disconnectArguments = disconnectArguments(method) ?: continue
            // A stale session makes the result false, which releaseProfile reports as SKIPPED.
            if (!stillCurrent()) return false
            val result = runCatching { method.invoke(proxy, *disconnectArguments.build(device)) }
            result.exceptionOrNull()?.let { Log.w(TAG, "Bluetooth disconnect ${method.name} failed", it) }
            if (result.getOrNull() == true) return true
        }
        Log.w(TAG, "No usable disconnect method on ${proxy.javaClass.simpleName}")
        return false
    }

    /**
     * Accepts only disconnect(BluetoothDevice) and disconnect(BluetoothDevice, boolean).
     */
    private fun disconnectArguments(method: Method): DisconnectArity? = when {
        method.name != "disconnect" -> null
        method.parameterTypes.contentEquals(arrayOf(BluetoothDevice::class.java)) -> DisconnectArity.ONE
        method.parameterTypes.contentEquals(arrayOf(BluetoothDevice::class.java, Boolean::class.javaPrimitiveType)) ->
            DisconnectArity.TWO
        else -> null
    }

    /**
     * Polls with a fresh single-attempt proxy on each pass instead of the caller's proxy, and
     * stops when the device is no longer listed, the deadline passes or the session goes stale.
     */
    private fun waitUntilReleased(
        context: Context,
        adapter: BluetoothAdapter,
        profileId: Int,
        name: String,
        stillCurrent: () -> Boolean,
        stillConnected: (BluetoothProfile) -> Boolean,
    ) {
        // The deadline is checked only at the top of each pass, and each proxy open can block for
        // up to 2_500 ms, so the wait can overrun it by that much.
        val deadline = System.nanoTime() + PROFILE_TIMEOUT_MILLIS * 1_000_000L
        while (stillCurrent() && System.nanoTime() < deadline) {
            val proxy = connectProfile(context, adapter, profileId)
            var connected = false
            // A null proxy leaves connected false, so the profile is treated as released.
            if (proxy != null) {
                try {
                    connected = stillConnected(proxy)
                } catch (ignored: SecurityException) {
                    // A SecurityException counts as released.
                } finally {
                    runCatching { adapter.closeProfileProxy(profileId, proxy) }
                }
            }
            // Returns without a log line as soon as a pass finds the device gone.
            if (!connected) return
            Thread.sleep(RECHECK_INTERVAL_MILLIS)
        }
        // Also logged when the session goes stale, since that ends the loop too.
        Log.w(TAG, "Bluetooth profile $name still reported the phone as connected")
    }

    private fun connectProfile(
        context: Context,
        adapter: BluetoothAdapter,
        profileId: Int,
        attempts: Int = 1,
    ): BluetoothProfile? {
        // attempt counts from 0, so there is no sleep before the first request.
        repeat(attempts) { attempt ->
            if (attempt > 0) Thread.sleep(PROFILE_RETRY_INTERVAL_MILLIS)
            // The first proxy delivered ends the retries.
            requestProfile(context, adapter, profileId)?.let { return it }
        }
        return null
    }

    private fun requestProfile(
        context: Context,
        adapter: BluetoothAdapter,
        profileId: Int,
    ): BluetoothProfile? {
        // Either listener callback releases the latch, so a lost service also ends the wait early.
        val ready = CountDownLatch(1)
        // proxy and abandoned are shared with the callback thread; both sides lock the listener
        // object, which is this inside the listener.
        var proxy: BluetoothProfile? = null
        var abandoned = false
        val listener = object : BluetoothProfile.ServiceListener {
            override fun onServiceConnected(profile: Int, service: BluetoothProfile) {
                // Runs on the listener's callback thread. A proxy that comes after the caller
                // returned is closed here, since nobody else holds it.
                synchronized(this) {
                    // Once abandoned is set, a late proxy is closed here.
                    if (abandoned) adapter.closeProfileProxy(profile, service) else proxy = service
                }
                ready.countDown()
            }

            // A disconnect before any proxy arrives leaves proxy null, so the request is given up.
            override fun onServiceDisconnected(profile: Int) {
                ready.countDown()
            }
        }
        // getProfileProxy returning false or throwing means no callback will arrive, so there is
        // nothing to wait for.
        val requested = runCatching {
            adapter.getProfileProxy(context, listener, profileId)
        }.onFailure { Log.w(TAG, "Bluetooth profile $profileId request failed", it) }
            .getOrDefault(false)
        if (!requested) {
            Log.w(TAG, "Bluetooth profile $profileId proxy request refused")
            return null
        }
        // await returns false on timeout; an interruption during the wait is caught and also
        // counts as false.
        val completed = runCatching {
            ready.await(PROFILE_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
        }.getOrDefault(false)
        // On the return below, a null proxy sets abandoned under the same lock, so a proxy
        // delivered later is closed by the listener; a proxy that did arrive is owned by the
        // caller, who must close it.
        if (!completed) Log.w(TAG, "Bluetooth profile $profileId did not answer in time")
        // With no proxy yet the request is given up, so one delivered later is closed.
        return synchronized(listener) { proxy.also { abandoned = it == null } }
    }

    /**
     * Builds a log line only: the proxy class, how many disconnect overloads it has and how many
     * devices it lists.
     */
    private fun proxyFacts(proxy: BluetoothProfile): String {
        val methods = runCatching { proxy.javaClass.methods }.getOrNull() ?: emptyArray()
        val disconnectMethods = methods.count { disconnectArguments(it) != null }
        val devices = connectedDevices(proxy)
        return "proxy=${proxy.javaClass.simpleName} disconnectMethods=$disconnectMethods " +
            "connectedDevices=${devices.size}"
    }

    /**
     * Calls the first public no-argument method with this name; a missing method, a thrown call or
     * a void result all give null.
     */
    private fun invoke(target: Any, methodName: String): Any? =
        runCatching {
            target.javaClass.methods
                .firstOrNull { it.name == methodName && it.parameterTypes.isEmpty() }
                ?.invoke(target)
        }.getOrNull()

    /**
     * Tries getMethod first, which finds public methods including inherited ones, then a method
     * declared on the class itself with its access check switched off.
     */
    private fun findMethod(
        clazz: Class<*>,
        name: String,
        vararg parameters: Class<*>,
    ): Method? {
        val publicMethod = runCatching { clazz.getMethod(name, *parameters) }.getOrNull()
        if (publicMethod != null) return publicMethod
        // Any failure to find the method or to make it accessible gives null.
        return runCatching {
            clazz.getDeclaredMethod(name, *parameters).apply { isAccessible = true }
        }.getOrNull()
    }
}
