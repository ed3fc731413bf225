/*
 * Starts CarPlayApplication by hand under Robolectric in chosen process names to check that only
 * the main process runs the start-up. It also checks that the app loads settings from the earlier
 * package's data folder and that the crash handler limits relaunches. startIn sets the process
 * name before attach and onCreate, and restore puts the name and the default uncaught handler back
 * after each test. The old package's settings file is written once before the class runs and
 * removed after it.
 */
package com.cynedex.carplay

import android.app.AlarmManager
import android.app.Application
import android.content.Context
import com.cynedex.carplay.orchestration.WirelessHotspotMode
import java.io.File
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class CarPlayApplicationTest {
    private val context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE)

    @After
    fun restore() {
        ShadowApplication.setProcessName(context.packageName)
        Thread.setDefaultUncaughtExceptionHandler(null)
    }

    private fun startIn(process: String) {
        ShadowApplication.setProcessName(process)
        val app = CarPlayApplication()
        // attach is called by reflection to give the new Application its base context before
        // onCreate, as the framework would.
        ReflectionHelpers.callInstanceMethod<Any>(Application::class.java, app, "attach",
            ClassParameter.from(Context::class.java, context))
        app.onCreate()
    }

    @Test
    fun theMainProcessRunsTheStartupAndTheHelperProcessesSkipIt() {
        // Only one of the two Flyme Auto flags stored: the start-up's settings sync completes it.
        prefs.edit().clear().putBoolean("flyme_auto_hud_audio_tuning", true).commit()

        // The manifest's helper processes: RFCOMM worker, system, power and car service.
        for (process in listOf(context.packageName + ":rfcomm", "system", "jallatec.power.service", "com.android.car")) {
            startIn(process)
            // The settings sync would have written this key, so its absence shows that this helper
            // process skipped the start-up.
            assertFalse(process, prefs.contains("flyme_auto_wheel_control"))
        }

        startIn(context.packageName)
        assertTrue(prefs.getBoolean("flyme_auto_wheel_control", false))
    }

    @Test
    fun theOldPackagesSettingsAreTheOnesTheStartedAppLoads() {
        // Robolectric started the app with the old package's file in place (oldPackageSettings).
        assertEquals(WirelessHotspotMode.MANUAL, AirPlayPersistence.loadWirelessHotspotMode(context))
        assertEquals("OldCarAP", AirPlayPersistence.loadManualHotspotSsid(context))
    }

    @Test
    fun aCrashSchedulesTheHostsRelaunchAtMostThreeTimesAMinute() {
        var handedOn = 0
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> handedOn++ }
        // Resetting the private installed flag lets install run again even if an earlier test
        // already installed the reporter.
        ReflectionHelpers.setField(CarPlayCrashReporter, "installed", false)
        CarPlayCrashReporter.install(context)
        // This is the handler that install leaves in place. The counting handler set just before
        // it sees every crash passed on, four in all.
        val crashHandler = Thread.getDefaultUncaughtExceptionHandler()!!
        val alarmManager = context.getSystemService(AlarmManager::class.java)!!
        val alarms = shadowOf(alarmManager)

        val relaunches = (1..4).map {
            // Each round cancels the alarms left over, so scheduledAlarms holds at most the
            // relaunch that this crash schedules.
            alarms.scheduledAlarms.forEach { alarm -> alarmManager.cancel(alarm.operation!!) }
            crashHandler.uncaughtException(Thread.currentThread(), IllegalStateException("crash $it"))
            alarms.scheduledAlarms.singleOrNull()?.operation?.let { pending ->
                shadowOf(pending).savedIntent.component?.className
            }
        }

        // The first three crashes each schedule a relaunch of CarPlayHostActivity. The fourth
        // within the minute schedules none, which gives null.
        assertEquals(List(3) { CarPlayHostActivity::class.java.name } + listOf(null), relaunches)
        assertEquals(4, handedOn)
    }

    companion object {
        /** The settings an install under the previous package id left (CarPlayLegacyMigration's first id). */
        private val legacy = File("/data/data/com.exampledev.diplay/shared_prefs")

        @JvmStatic
        @BeforeClass
        fun oldPackageSettings() {
            legacy.mkdirs()
            File(legacy, "xcertplay_airplay.xml").writeText(
                "<map><string name=\"wireless_hotspot_mode\">MANUAL</string>" +
                    "<string name=\"manual_hotspot_ssid\">OldCarAP</string></map>"
            )
        }

        @JvmStatic
        @AfterClass
        fun removeOldPackageSettings() {
            File(legacy, "xcertplay_airplay.xml").delete()
            // Only the folders left empty go.
            generateSequence(legacy) { it.parentFile }.take(4).forEach { it.delete() }
        }
    }
}
