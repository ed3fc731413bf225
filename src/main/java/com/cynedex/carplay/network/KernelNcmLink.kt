/*
 * Finds USB network interfaces through sysfs, readies one for link-local IPv6 traffic, and later
 * checks that it is still usable. findUsbEthernet yields ordered candidates. prepare turns one
 * candidate into a Link: it waits for the interface, brings it up with shell commands, and waits
 * for a link-local address that has finished duplicate detection, adding a fallback address if
 * none appears. It then registers the interface and the fe80::/64 route through ndc. isCurrent,
 * diagnosticSnapshot and belongsToUsbDevice reread sysfs, /proc and NetworkInterface on every call
 * and keep no state, while the waiting paths block the calling thread with sleeps and process
 * waits.
 */
package com.cynedex.carplay.network

import android.os.SystemClock
import android.util.Log
import java.io.File
import java.net.Inet6Address
import java.net.NetworkInterface
import java.util.Collections
import java.util.concurrent.TimeUnit

/**
 * Finds the kernel USB ethernet (NCM) interface, brings it up, waits for a
 * ready link-local IPv6 address and adds the interface and its fe80::/64 route
 * to Android's local network through `ndc`.
 */
object KernelNcmLink {
    private const val TAG = "xcertplay-usb"
    /**
     * Checked against wall-clock time; with POLL_MILLIS polls this allows roughly ten lookups
     * before giving up.
     */
    private const val INTERFACE_WAIT_MILLIS = 3_000L
    private const val ADDRESS_WAIT_MILLIS = 8_000L
    /**
     * Address polling runs every ADDRESS_FAST_POLL_MILLIS for the first 2.5 s, then every
     * POLL_MILLIS until ADDRESS_WAIT_MILLIS (8 s) has passed.
     */
    private const val ADDRESS_FAST_POLL_WINDOW_MILLIS = 2_500L
    private const val ADDRESS_FAST_POLL_MILLIS = 75L
    private const val POLL_MILLIS = 300L
    private const val COMMAND_TIMEOUT_SECONDS = 5L
    private const val APPLE_VENDOR_ID = "05ac"
    /**
     * Bit masks for the flags column of /proc/net/if_inet6; an address carrying either bit is not
     * treated as usable.
     */
    private const val IFA_F_DADFAILED = 0x08
    private const val IFA_F_TENTATIVE = 0x40
    /**
     * A network device whose bound driver name is in this set becomes a candidate even when its
     * vendor ID does not match.
     */
    private val USB_ETHERNET_DRIVERS = setOf(
        "cdc_ncm", "cdc_ether", "cdc_subset", "cdc_mbim", "rndis_host", "usbnet", "qmi_wwan"
    )

    data class Candidate(
        val name: String,
        val driver: String?,
        val vendorId: String?,
        val isApple: Boolean,
    ) {
        override fun toString(): String =
            "$name driver=${driver ?: "none"} vendor=${vendorId ?: "?"}${if (isApple) " apple" else ""}"
    }

    data class Link(
        val interfaceName: String,
        val address: Inet6Address,
        val mac: ByteArray?,
        val driver: String?,
    ) {
        /** Textual form of the address without the interface scope. */
        fun addressText(): String = address.hostAddress.orEmpty().substringBefore('%')
        override fun toString(): String =
            "Link(interfaceName=$interfaceName, address=$address, mac=${mac?.contentToString()}, driver=$driver)"
    }

    /**
     * advertisedAddressPresent compares only the raw address bytes, not the scope, and is false
     * whenever linkLocalAddress returns null because the interface is down or the address is not
     * ready.
     */
    fun diagnosticSnapshot(link: Link): String {
        val sysPath = File("/sys/class/net/${link.interfaceName}")
        val javaAddress = linkLocalAddress(link.interfaceName)
        val javaUp = runCatching { NetworkInterface.getByName(link.interfaceName)?.isUp }.getOrNull()
        val carrier = sysPath.readValue("carrier")
        val operstate = sysPath.readValue("operstate")
        val advertisedMatches = javaAddress?.address?.contentEquals(link.address.address) == true
        return "wired kernel NCM probe iface=${link.interfaceName} up=$javaUp carrier=$carrier " +
            "operstate=$operstate advertisedAddressPresent=$advertisedMatches " +
            "rxPackets=${sysPath.readValue("statistics/rx_packets")} " +
            "txPackets=${sysPath.readValue("statistics/tx_packets")} " +
            "rxErrors=${sysPath.readValue("statistics/rx_errors")} " +
            "txErrors=${sysPath.readValue("statistics/tx_errors")}"
    }

    /**
     * Any missing or unreadable sysfs entry shows up as "?" in the snapshot instead of failing it.
     */
    private fun File.readValue(relativePath: String): String =
        runCatching { File(this, relativePath).readText().trim() }.getOrDefault("?")

    fun findUsbEthernet(log: (String) -> Unit = {}): List<Candidate> {
        val sysClass = File("/sys/class/net")
        val names = runCatching { sysClass.list()?.sorted() }.getOrNull()
        if (names.isNullOrEmpty()) {
            log("wired kernel NCM: /sys/class/net unreadable")
            return emptyList()
        }
        val candidates = mutableListOf<Candidate>()
        val inspected = mutableListOf<String>()
        // Names were sorted above, so candidates are found in alphabetical order; entries without
        // a device directory, such as virtual interfaces, are skipped.
        for (name in names.filterNot { it == "lo" }) {
            val device = File(sysClass, "$name/device")
            if (!device.exists()) continue
            // The driver name comes from the resolved target of the device's driver symlink, for
            // example a path ending in cdc_ncm.
            val driver = runCatching { File(device, "driver").canonicalFile.name }.getOrNull()
            val vendorId = vendorIdOf(device)
            val apple = vendorId.equals(APPLE_VENDOR_ID, ignoreCase = true)
            inspected += "$name(driver=${driver ?: "none"},vendor=${vendorId ?: "?"})"
            val usbEthernet = driver in USB_ETHERNET_DRIVERS
            if (!usbEthernet && !apple) continue
            val candidate = Candidate(name, driver, vendorId, apple)
            candidates += candidate
            log("wired kernel NCM candidate: $candidate")
        }
        if (candidates.isEmpty()) {
            log("wired kernel NCM: no USB ethernet interface. interfaces=[${inspected.joinToString()}]")
        }
        // sortedByDescending is stable, so APPLE_VENDOR_ID matches come first and each group keeps
        // its alphabetical order.
        return candidates.sortedByDescending { it.isApple }
    }

    fun prepare(
        candidate: Candidate,
        fallbackAddress: String? = null,
        log: (String) -> Unit = {},
    ): Link? {
        val started = SystemClock.elapsedRealtime()
        val deviceInterface = waitForInterface(candidate.name)
        if (deviceInterface == null) {
            log("wired kernel NCM: ${candidate.name} disappeared")
            return null
        }
        // The isUp check runs outside runCatching, so a SocketException from it propagates to the
        // caller.
        if (!deviceInterface.isUp) {
            log("wired kernel NCM: ${candidate.name} is down; trying to bring it up")
            bringUp(candidate.name, log)
        }
        // The fallback address is only added when no ready link-local address showed up within
        // ADDRESS_WAIT_MILLIS; addAddress then waits up to that long again.
        val address = waitForLinkLocalAddress(candidate.name)
            ?: fallbackAddress?.let { addAddress(candidate.name, it, log) }
        if (address == null) {
            log("wired kernel NCM: ${candidate.name} has no link-local IPv6 address")
            return null
        }
        val addressElapsed = SystemClock.elapsedRealtime() - started
        log("wired kernel NCM IPv6 ready iface=${candidate.name} elapsedMs=$addressElapsed")

        // Add the interface to the local network, then route link-local traffic through it.
        log("wired kernel NCM local network: " +
            runCommand(listOf("/system/bin/ndc", "network", "interface", "add", "local", candidate.name)))
        // The ndc results are only logged; a failing ndc command does not stop a Link from being
        // returned.
        log("wired kernel NCM link-local route: " +
            runCommand(listOf("/system/bin/ndc", "network", "route", "add", "local", candidate.name, "fe80::/64")))

        val javaInterface = runCatching { NetworkInterface.getByName(candidate.name) }.getOrNull()
        val mac = runCatching {
            File("/sys/class/net/${candidate.name}/address").readText().trim()
        }.getOrNull()?.takeIf { it.isNotBlank() }?.let(::parseMac)
        log("wired kernel NCM ready iface=${candidate.name} addr=${address.hostAddress} " +
            "up=${javaInterface?.isUp} mac=${mac?.joinToString(":") { "%02x".format(it) }}")
        return Link(candidate.name, address, mac, candidate.driver)
    }

    /** True while the interface still has the same link-local address and scope. */
    fun isCurrent(link: Link): Boolean {
        // Also false when the interface is gone, down, or its address is tentative or failed
        // duplicate detection.
        val address = linkLocalAddress(link.interfaceName) ?: return false
        return address.scopeId == link.address.scopeId && address.address.contentEquals(link.address.address)
    }

    fun belongsToUsbDevice(interfaceName: String, usbDeviceName: String): Boolean {
        // usbDeviceName is split into its last two path segments, so "/dev/bus/usb/001/005" gives
        // bus 1 and device 5; a non-numeric segment returns false.
        val bus = usbDeviceName.substringBeforeLast('/').substringAfterLast('/').toIntOrNull() ?: return false
        val device = usbDeviceName.substringAfterLast('/').toIntOrNull() ?: return false
        val deviceDir = runCatching { File("/sys/class/net/$interfaceName/device").canonicalFile }.getOrNull()
        // Checks the resolved device directory and up to four ancestors for a busnum/devnum pair;
        // a null deviceDir gives an empty sequence and therefore false.
        return generateSequence(deviceDir) { it.parentFile }.take(5).any { dir ->
            runCatching {
                File(dir, "busnum").readText().trim().toIntOrNull() == bus &&
                    File(dir, "devnum").readText().trim().toIntOrNull() == device
            }.getOrDefault(false)
        }
    }

    private fun waitForInterface(name: String): NetworkInterface? {
        val deadline = System.currentTimeMillis() + INTERFACE_WAIT_MILLIS
        while (true) {
            runCatching { NetworkInterface.getByName(name) }.getOrNull()?.let { return it }
            if (System.currentTimeMillis() >= deadline) return null
            sleep(POLL_MILLIS)
        }
    }

    private fun bringUp(name: String, log: (String) -> Unit) {
        val commands = listOf(
            listOf("/system/bin/ndc", "interface", "setcfg", name, "up"),
            listOf("/system/bin/ip", "link", "set", name, "up"),
            listOf("/system/bin/ifconfig", name, "up"),
        )
        // Commands are tried in order and the method returns as soon as the interface reports up;
        // if none succeed it simply falls through, and prepare goes on to the address wait.
        for (command in commands) {
            val result = runCommand(command)
            log("wired kernel NCM: ${command.joinToString(" ")} -> $result")
            // Give each command up to five polls to take effect before trying the next one.
            repeat(5) {
                val isUp = runCatching { NetworkInterface.getByName(name)?.isUp == true }.getOrDefault(false)
                if (isUp) return
                sleep(POLL_MILLIS)
            }
        }
    }

    /**
     * The address is added with a /64 prefix, and success is judged only by whether a ready
     * link-local address appears afterwards.
     */
    private fun addAddress(name: String, address: String, log: (String) -> Unit): Inet6Address? {
        val command = listOf("/system/bin/ip", "-6", "addr", "add", "$address/64", "dev", name)
        val result = runCommand(command)
        log("wired kernel NCM: ${command.joinToString(" ")} -> $result")
        return waitForLinkLocalAddress(name)
    }

    private fun waitForLinkLocalAddress(name: String): Inet6Address? {
        val started = SystemClock.elapsedRealtime()
        while (true) {
            val current = linkLocalAddress(name)
            if (current != null) return current
            val elapsed = SystemClock.elapsedRealtime() - started
            if (elapsed >= ADDRESS_WAIT_MILLIS) return null
            val delayMillis = if (elapsed < ADDRESS_FAST_POLL_WINDOW_MILLIS) {
                ADDRESS_FAST_POLL_MILLIS
            } else {
                POLL_MILLIS
            }
            // The sleep is capped at the remaining budget, so at elapsed 7,900 ms it sleeps 100 ms
            // instead of 300 ms and the final check lands on the deadline.
            sleep(delayMillis.coerceAtMost(ADDRESS_WAIT_MILLIS - elapsed))
        }
    }

    private fun linkLocalAddress(name: String): Inet6Address? {
        val netInterface = runCatching { NetworkInterface.getByName(name) }.getOrNull() ?: return null
        // A down interface counts as having no address even if the kernel still lists one.
        if (runCatching { netInterface.isUp }.getOrDefault(false).not()) return null
        val address = Collections.list(netInterface.inetAddresses)
            .filterIsInstance<Inet6Address>()
            .firstOrNull { it.isLinkLocalAddress && isAddressReady(name, it) }
            ?: return null
        // An address without a scope (scopeId 0) is rebuilt with the interface index so that
        // isCurrent can compare scopes; if rebuilding fails, the unscoped address is returned.
        return address.takeIf { it.scopeId > 0 }
            ?: runCatching {
                Inet6Address.getByAddress(
                    null,
                    address.address,
                    netInterface.index,
                )
            }.getOrDefault(address)
    }

    private fun isAddressReady(name: String, address: Inet6Address): Boolean {
        // If the proc file cannot be read, readiness cannot be checked and the address is
        // accepted.
        val records = runCatching { File("/proc/net/if_inet6").readLines() }.getOrNull()
            ?: return true
        // Builds the 32-digit hex form used in the first column of /proc/net/if_inet6, masking
        // each byte so negative bytes print as two digits.
        val raw = address.address.joinToString("") { "%02x".format(it.toInt() and 0xff) }
        val fields = records
            .map { it.trim().split(Regex("\\s+")) }
            .firstOrNull { it.size >= 6 && it[0].equals(raw, ignoreCase = true) && it[5] == name }
            ?: return false
        val flags = fields[4].toIntOrNull(16) ?: return false
        // For example, flags "80" (0x80) has neither bit set and is ready, while "c0" (0xc0)
        // includes 0x40 and is still tentative.
        return flags and (IFA_F_DADFAILED or IFA_F_TENTATIVE) == 0
    }

    private fun vendorIdOf(deviceDir: File): String? {
        // Starts from the resolved device directory and climbs at most five levels; the first
        // readable idVendor wins, and a read error there returns null without climbing further.
        var dir: File? = runCatching { deviceDir.canonicalFile }.getOrNull()
        repeat(5) {
            val vendor = dir?.let { File(it, "idVendor") }
            if (vendor != null && vendor.canRead()) {
                return runCatching { vendor.readText().trim() }.getOrNull()
            }
            dir = dir?.parentFile
        }
        return null
    }

    private fun parseMac(text: String): ByteArray? = runCatching {
        // Any non-hex segment throws and a count other than six fails require; both return null.
        text.split(':').map { it.toInt(16).toByte() }.toByteArray().also {
            require(it.size == 6)
        }
    }.getOrNull()

    private fun runCommand(command: List<String>): String {
        // Checks for interruption before starting a child process, so a cancelled caller stops
        // without running further commands.
        if (Thread.currentThread().isInterrupted) throw InterruptedException()
        val process = runCatching {
            ProcessBuilder(command).redirectErrorStream(true).start()
        }.onFailure { Log.w(TAG, "kernel NCM command $command failed to start", it) }
            .getOrNull() ?: return "cannot-start"
        return try {
            // The output is read only after the process exits, and it is flattened to one line and
            // cut to 160 characters for logging.
            if (!process.waitFor(COMMAND_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                process.destroyForcibly()
                // Waits up to one more second for the killed process to be reaped before reporting
                // the timeout.
                process.waitFor(1, TimeUnit.SECONDS)
                "timed-out"
            } else {
                val output = runCatching { process.inputStream.reader().readText() }.getOrDefault("")
                val code = runCatching { process.exitValue() }.getOrDefault(-1)
                "exit=$code ${output.trim().replace('\n', ' ').take(160)}"
            }
        } catch (e: InterruptedException) {
            // The child is killed before the interruption is rethrown so that no command outlives
            // a cancelled caller.
            process.destroyForcibly()
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "kernel NCM command $command failed", e)
            "error=${e.message}"
        }
    }

    private fun sleep(millis: Long) { Thread.sleep(millis) }
}
