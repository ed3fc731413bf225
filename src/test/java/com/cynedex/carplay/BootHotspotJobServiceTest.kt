/*
 * Runs BootHotspotJobService and CarHotspotController.applyOnBoot under Robolectric. Before each
 * test the process gets the system uid, the hotspot runtime permissions are granted and the boot
 * hotspot setting is on. The tests check when a job is queued and with what delay, and that a run
 * against Robolectric's Wi-Fi service saves a failure status and asks for a retry. They also check
 * that a boot start requested while an earlier attempt is blocked is still tried afterwards.
 */
package com.cynedex.carplay

import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.Process
import com.cynedex.carplay.network.CarHotspotController
import com.cynedex.carplay.network.HotspotCapability
import com.cynedex.carplay.orchestration.ManualHotspotBand
import com.cynedex.carplay.orchestration.ManualHotspotSecurity
import com.cynedex.carplay.orchestration.WirelessHotspotMode
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class BootHotspotJobServiceTest {
    private val context = RuntimeEnvironment.getApplication()
    private val scheduler = context.getSystemService(JobScheduler::class.java)!!

    @Before
    fun privilegedInstall() {
        // The job needs the rights of a system install (uid 1000 with the runtime permissions).
        ShadowProcess.setUid(Process.SYSTEM_UID)
        shadowOf(context).grantPermissions(*HotspotCapability.requiredRuntimePermissions().toTypedArray())
        context.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).edit()
            .putBoolean("hotspot_auto_start_on_boot", true).commit()
    }

    @Test
    fun theScheduledJobTriesTheSavedHotspotAndSavesItsStatus() {
        AirPlayPersistence.saveWirelessHotspotMode(context, WirelessHotspotMode.MANUAL)
        BootHotspotJobService.schedule(context, hostWillApply = false)
        // single() fails the test unless schedule queued exactly one job.
        val job = scheduler.allPendingJobs.single()
        assertEquals(BootHotspotJobService::class.java.name, job.service.className)

        val service = Robolectric.buildService(BootHotspotJobService::class.java).create().get()
        // The parameters are built by hand from the pending job's id and extras, with every other
        // argument null, false or zero.
        val params = JobParameters(null, null, job.id, job.extras, null, null, 0,
            false, false, false, null, null, null)
        assertTrue(service.onStartJob(params))
        // The work runs on the service's private worker thread. The test reaches that thread by
        // reflection and joins it for up to ten seconds before reading the saved status.
        ReflectionHelpers.getField<Thread>(service, "worker").join(10_000)

        // Robolectric's Wi-Fi service reports no readable SoftAP state, so the start is refused
        // without touching the radio and the job asks to be retried.
        assertEquals("⚠ 开机开启热点失败，将由系统重试：热点状态尚未就绪：未知",
            AirPlayPersistence.loadHotspotBootStatus(context))
        assertTrue(shadowOf(service).isJobFinished && shadowOf(service).isRescheduleNeeded)
    }

    @Test
    fun aBootStartScheduledAgainWhileAnAttemptRunsTriesTheNewSettings() {
        // running opens when the first attempt reaches stillNeeded, and release lets that call
        // return. tried lists each SSID in the order it was checked.
        val running = CountDownLatch(1)
        val release = CountDownLatch(1)
        val tried = CopyOnWriteArrayList<String>()
        fun applyOnBoot(ssid: String) = CarHotspotController.applyOnBoot(
            context, ssid, "passphrase", ManualHotspotBand.AUTO, ManualHotspotSecurity.WPA2,
            stillNeeded = {
                tried += ssid
                if (ssid == "first") { running.countDown(); release.await(10, TimeUnit.SECONDS) }
                false
            },
        ) {}
        applyOnBoot("first")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CarHotspotController.BOOT_STEPS[0]))
        assertTrue(running.await(10, TimeUnit.SECONDS))
        // New settings while the first attempt still runs: their run finds the worker busy.
        applyOnBoot("second")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CarHotspotController.BOOT_STEPS[0]))
        release.countDown()
        // Polls for up to 100 rounds of a 20 ms sleep plus a looper step. Once the second SSID
        // shows up, return@repeat skips the rest of every remaining round.
        repeat(100) {
            if ("second" in tried) return@repeat
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CarHotspotController.BOOT_STEPS[0]))
        }
        // The equality proves that each SSID was tried exactly once and in order, so the second
        // request was neither dropped nor merged into the first.
        assertEquals(listOf("first", "second"), tried)
        CarHotspotController.cancelBootStart()
    }

    @Test
    fun atBootTheJobWaitsForTheCarPlayScreenThatAutoStartOpens() {
        AirPlayPersistence.saveWirelessHotspotMode(context, WirelessHotspotMode.MANUAL)
        // Each round first clears the job the previous round queued, so single() sees only this
        // round's job.
        for (autoStart in listOf(false, true)) {
            scheduler.cancelAll()
            context.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).edit()
                .putBoolean("auto_start_on_boot", autoStart).commit()
            context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
            shadowOf(Looper.getMainLooper()).idle()
            // With auto-start on, the boot receiver opens CarPlayHostActivity and the job waits 45
            // s. With it off, the job waits 3 s and no activity starts.
            assertEquals(if (autoStart) 45_000L else 3_000L, scheduler.allPendingJobs.single().minLatencyMillis)
            assertEquals(CarPlayHostActivity::class.java.name.takeIf { autoStart },
                shadowOf(context).nextStartedActivity?.component?.className)
        }
    }

    @Test
    fun noJobOutsideManualModeOrWithTheSettingOff() {
        AirPlayPersistence.saveWirelessHotspotMode(context, WirelessHotspotMode.WIFI_P2P)
        BootHotspotJobService.schedule(context, hostWillApply = false)
        assertTrue(scheduler.allPendingJobs.isEmpty())
        // Outside manual mode nothing is queued, and the reason is saved as the boot status.
        assertEquals("未执行：无线连接方式不是本机热点", AirPlayPersistence.loadHotspotBootStatus(context))

        AirPlayPersistence.saveWirelessHotspotMode(context, WirelessHotspotMode.MANUAL)
        BootHotspotJobService.schedule(context, hostWillApply = true)
        context.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).edit()
            .putBoolean("hotspot_auto_start_on_boot", false).commit()
        BootHotspotJobService.schedule(context, hostWillApply = true)
        // Passes only if the later call, made with the setting off, leaves nothing pending,
        // including anything the earlier call queued.
        assertTrue(scheduler.allPendingJobs.isEmpty())
    }
}
