/* The host's part of a command, started by hand (README); its name keeps it out of `mvn -B test`. */
package com.dorvitra.kiosk

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SendCommand {

    @Test
    fun send() {
        KioskHost.reset()
        if (System.getProperty("owner") == "true") KioskHost.makeDeviceOwner()
        if (System.getProperty("accessibility") == "true") KioskHost.connectService()
        KioskHost.send(System.getProperty("command"), System.getProperty("volume")?.toInt())
        KioskHost.runFor(3000)
        KioskHost.logs().forEach { println("log: $it") }
        println("music volume: ${KioskHost.music().let { "${it.first} of ${it.second}" }}")
        println("su was asked to run: ${KioskHost.suCalls()}")
    }
}
