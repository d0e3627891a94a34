/* Test host: sends the COMMAND broadcast as adb would, and reads the app's log and the su stand-in's. */
package com.dorvitra.kiosk

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

object KioskHost {
    val context get() = RuntimeEnvironment.getApplication()
    /**
     * KIOSK_SU_LOG must be set before this object is first used. Each line of that file is the
     * argument string of one su call, as suCalls reads it.
     */
    private val suLog = File(System.getenv("KIOSK_SU_LOG"))
    /**
     * The tests expect su to refuse while this file exists.
     */
    private val refusedMarker = File(suLog.parentFile, "su-refused")

    /**
     * Clears the recorded su calls, the refusal marker, and the service's shared instance and
     * pending flag, so each test starts with root allowed and no service.
     */
    fun reset() {
        suLog.delete()
        refusedMarker.delete()
        PowerControlAccessibilityService.instance = null
        PowerControlAccessibilityService.pendingShutdown = false
    }

    fun refuseRoot() = refusedMarker.createNewFile()

    /**
     * A null command or volume leaves that extra out, so the receiver returns early or reads
     * volume 0. runFor(0) runs tasks already due, so the receiver has run by the time send
     * returns.
     */
    fun send(command: String?, volume: Int? = null) {
        val intent = Intent("com.dorvitra.kiosk.COMMAND").setPackage(context.packageName)
        command?.let { intent.putExtra("command", it) }
        volume?.let { intent.putExtra("volume", it) }
        context.sendBroadcast(intent)
        runFor(0)
    }

    /**
     * Moves the main looper's clock forward and runs only the tasks due within that time, which is
     * how delayed shutdowns and confirm clicks are reached.
     */
    fun runFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    fun makeDeviceOwner() = shadowOf(context.getSystemService(DevicePolicyManager::class.java))
        .setDeviceOwner(ComponentName(context, KioskAdminReceiver::class.java))

    /** Creates the service and connects it, as the system does for an enabled service. */
    fun connectService(): PowerControlAccessibilityService {
        val service = Robolectric.setupService(PowerControlAccessibilityService::class.java)
        // setupService does not call the protected onServiceConnected, so it is invoked here by
        // reflection.
        PowerControlAccessibilityService::class.java.getDeclaredMethod("onServiceConnected")
            .apply { isAccessible = true }.invoke(service)
        return service
    }

    fun suCalls() = if (suLog.exists()) suLog.readLines() else emptyList()

    fun logs() = ShadowLog.getLogsForTag("DorviTraKiosk").map { it.msg }

    /** The music volume index and its maximum. */
    fun music() = context.getSystemService(AudioManager::class.java)!!.run {
        getStreamVolume(AudioManager.STREAM_MUSIC) to getStreamMaxVolume(AudioManager.STREAM_MUSIC)
    }
}
