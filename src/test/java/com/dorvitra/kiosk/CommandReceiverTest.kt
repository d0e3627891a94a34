/*
 * Drives CommandReceiver through real broadcasts under Robolectric. Each test sends a command via
 * KioskHost, advances the main looper by a set number of milliseconds, then checks the log, the
 * recorded su calls, the music volume or the lock state. KioskHost.reset runs first, so no test
 * inherits su calls, a refused root or a connected service.
 */
package com.dorvitra.kiosk

import android.accessibilityservice.AccessibilityService
import android.app.KeyguardManager
import android.content.ComponentName
import android.content.pm.PackageManager.GET_META_DATA
import com.dorvitra.kiosk.KioskHost.context
import com.dorvitra.kiosk.KioskHost.logs
import com.dorvitra.kiosk.KioskHost.runFor
import com.dorvitra.kiosk.KioskHost.send
import com.dorvitra.kiosk.KioskHost.suCalls
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CommandReceiverTest {

    @Before
    fun setUp() = KioskHost.reset()

    @Test
    fun manifestDeclaresTheComponentsAndTheirResources() {
        // Reads the manifest entries with their meta-data. Each meta-data value is a resource id,
        // so it is checked by its entry name rather than by number.
        val pm = context.packageManager
        val admin = pm.getReceiverInfo(ComponentName(context, KioskAdminReceiver::class.java), GET_META_DATA)
        val service = pm.getServiceInfo(ComponentName(context, PowerControlAccessibilityService::class.java), GET_META_DATA)
        val res = context.resources
        assertEquals("device_admin", res.getResourceEntryName(admin.metaData.getInt("android.app.device_admin")))
        assertEquals("accessibility_service_config", res.getResourceEntryName(service.metaData.getInt("android.accessibilityservice")))
        val description = res.getIdentifier("accessibility_description", "string", context.packageName)
        assertTrue(context.getString(description).startsWith("Opens the power menu"))
    }

    @Test
    fun syncVolumeScalesAndClampsThePercent() {
        // 50% of a maximum of 15 gives 7, so the scaled 7.5 rounds down. 150 and -20 are clamped
        // to 15 and 0, and the lowercase name is accepted too.
        send("SYNC_VOLUME", 50)
        assertEquals(7 to 15, KioskHost.music())
        assertEquals(listOf("Command SYNC_VOLUME completed"), logs())
        send("sync_volume", 150)
        assertEquals(15 to 15, KioskHost.music())
        send("SYNC_VOLUME", -20)
        assertEquals(0 to 15, KioskHost.music())
    }

    @Test
    fun shutdownRunsRootPowerOffAfterTheDelay() {
        // The completed log appears before any delay passes, yet no su call is made within 2400
        // ms. "power_off" and "Shutdown" both lead to "reboot -p", and both calls have run 2500 ms
        // after the second send.
        send("power_off")
        assertEquals(listOf("Command power_off completed"), logs())
        runFor(2400)
        assertEquals(emptyList<String>(), suCalls())
        runFor(100)
        send("Shutdown")
        runFor(2500)
        assertEquals(listOf("-c reboot -p", "-c reboot -p"), suCalls())
    }

    @Test
    fun refusedRootShutdownFallsBackToTheServiceElseToLockNow() {
        val service = KioskHost.connectService()
        // With su refused, shutdown turns to the connected service's power dialog. With no service
        // and no root, but with device ownership, the test expects the screen to lock.
        KioskHost.refuseRoot()
        send("SHUTDOWN")
        runFor(2500)
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_POWER_DIALOG), shadowOf(service).globalActionsPerformed)

        PowerControlAccessibilityService.instance = null
        KioskHost.makeDeviceOwner()
        send("SHUTDOWN")
        runFor(2500)
        assertTrue(context.getSystemService(KeyguardManager::class.java)!!.isKeyguardLocked)
    }

    @Test
    fun rebootRunsRootRebootAndFallsBackToDevicePolicyWhenRefused() {
        send("REBOOT")
        runFor(2500)
        assertEquals(listOf("-c reboot"), suCalls())
        assertEquals(listOf("Command REBOOT completed"), logs())
        KioskHost.makeDeviceOwner()
        // With root refused and the app as device owner, reboot logs its failure before turning to
        // the device policy manager.
        KioskHost.refuseRoot()
        send("REBOOT")
        runFor(2500)
        assertTrue(logs().last().startsWith("Root reboot failed, trying DPM"))
    }

    @Test
    fun unknownOrMissingCommandDoesNothing() {
        // 40% of 15 is 6. The log is then cleared, so only output from the unknown and missing
        // commands would show, and neither of them logs, calls su or changes the volume.
        send("SYNC_VOLUME", 40)
        ShadowLog.clear()
        send("SELF_DESTRUCT", 90)
        send(null, 90)
        runFor(3000)
        assertEquals(emptyList<String>(), logs() + suCalls())
        assertEquals(6 to 15, KioskHost.music())
    }
}
