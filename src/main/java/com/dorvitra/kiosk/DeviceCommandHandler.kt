/*
 * Turns a command string into a device action. Shutdown and reboot are each posted to the main
 * looper with a 2.5-second delay. Each first tries a root shell command and, if that fails, falls
 * back to the accessibility service or to device-policy calls that need this app to be device
 * owner. Volume sync runs at once. For shutdown and reboot, the completion callback fires before
 * the delayed action starts, so it says nothing about whether the power action worked.
 */
package com.dorvitra.kiosk

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.Locale

object DeviceCommandHandler {

    /**
     * Executes a hardware or software command.
     * The callback is invoked before a delayed shutdown or reboot is carried out.
     */
    fun executeCommand(context: Context, command: String, volumeLevel: Int, onCommandCompleted: () -> Unit) {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val adminComponent = ComponentName(context, KioskAdminReceiver::class.java)

        // Matching ignores case under a fixed locale. An unrecognised command does nothing and
        // never calls onCommandCompleted.
        when (command.uppercase(Locale.US)) {
            "SHUTDOWN", "POWER_OFF" -> {
                // 1. Report completion immediately
                onCommandCompleted()

                // 2. Run the actual shutdown after a 2.5-second delay
                Handler(Looper.getMainLooper()).postDelayed({
                    try {
                        // waitFor blocks the main thread until the su process ends.
                        val process = Runtime.getRuntime().exec(arrayOf("su", "-c", "reboot -p"))
                        val exitCode = process.waitFor()
                        // A nonzero exit code is turned into an exception, so it takes the same
                        // fallback path as a failed exec.
                        if (exitCode != 0) throw Exception("su reboot -p exited with code $exitCode")
                    } catch (e: Exception) {
                        Log.e("DorviTraKiosk", "Root shutdown failed, trying fallback: ${e.message}")
                        try {
                            // The instance is non-null only while the service is connected.
                            // Without it, device-owner builds can only lock the screen with
                            // lockNow.
                            val accService = PowerControlAccessibilityService.instance
                            if (accService != null) {
                                accService.triggerShutdown()
                            } else if (dpm.isDeviceOwnerApp(context.packageName)) {
                                dpm.lockNow()
                            }
                        } catch (ex: Exception) {
                            Log.e("DorviTraKiosk", "Fallback shutdown failed: ${ex.message}")
                        }
                    }
                }, 2500)
            }
            "REBOOT" -> {
                // 1. Report completion immediately
                onCommandCompleted()

                // 2. Run the actual reboot after a 2.5-second delay
                Handler(Looper.getMainLooper()).postDelayed({
                    try {
                        val process = Runtime.getRuntime().exec(arrayOf("su", "-c", "reboot"))
                        val exitCode = process.waitFor()
                        // As for shutdown, a nonzero exit code takes the fallback path.
                        if (exitCode != 0) throw Exception("su reboot exited with code $exitCode")
                    } catch (e: Exception) {
                        Log.e("DorviTraKiosk", "Root reboot failed, trying DPM: ${e.message}")
                        // DevicePolicyManager.reboot is permitted only for the device owner, so
                        // the call is skipped otherwise.
                        if (dpm.isDeviceOwnerApp(context.packageName)) {
                            try {
                                dpm.reboot(adminComponent)
                            } catch (ex: Exception) {
                                Log.e("DorviTraKiosk", "DPM Reboot failed: ${ex.message}")
                            }
                        }
                    }
                }, 2500)
            }
            "SYNC_VOLUME" -> {
                // This branch runs synchronously, so the callback follows the volume change.
                setMediaVolume(context, volumeLevel)
                onCommandCompleted()
            }
        }
    }

    /**
     * Scales the percent (0-100) to the stream's maximum available volume index.
     */
    fun setMediaVolume(context: Context, percent: Int) {
        try {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            // Scale percent from 0-100 to 0-maxVol index
            val safePercent = percent.coerceIn(0, 100)
            // Integer division rounds down. With maxVol 15, 50 percent gives 750/100 = 7. An input
            // of 150 is clamped to 100 and gives 15.
            val targetVol = (maxVol * safePercent) / 100
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, targetVol, 0) // 0 means don't show the default volume UI slider visual overlay
        } catch (e: Exception) {
            Log.e("DorviTraKiosk", "Volume update failed: ${e.message}")
        }
    }
}
