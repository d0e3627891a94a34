/*
 * Entry point for commands: takes the COMMAND broadcast's "command" and "volume" (percent) extras
 * and hands them to DeviceCommandHandler. A broadcast without a command does nothing.
 */
package com.dorvitra.kiosk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class CommandReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val command = intent.getStringExtra("command") ?: return
        val volume = intent.getIntExtra("volume", 0)
        DeviceCommandHandler.executeCommand(context, command, volume) {
            Log.i("DorviTraKiosk", "Command $command completed")
        }
    }
}
