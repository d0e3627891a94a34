/*
 * Tests PowerControlAccessibilityService's menu clicking with hand-built node trees, since
 * Robolectric's own text search returns nothing. showMenu installs a root whose label node has a
 * clickable parent, then delivers a window state change, and Node counts the clicks the service
 * makes.
 */
package com.dorvitra.kiosk

import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import com.dorvitra.kiosk.KioskHost.runFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PowerControlAccessibilityServiceTest {

    /** Answers the text search itself, as Robolectric's finds nothing. */
    class Node(val clickable: Boolean, val up: Node? = null, val labels: Map<String, Node> = emptyMap()) : AccessibilityNodeInfo() {
        var clicks = 0
        override fun isClickable() = clickable
        override fun getParent() = up
        /**
         * Only ACTION_CLICK is counted and reported as handled; any other action returns false.
         */
        override fun performAction(action: Int) = (action == ACTION_CLICK).also { if (it) clicks++ }
        /**
         * Matches the exact label text only; a label that is absent gives an empty list.
         */
        override fun findAccessibilityNodeInfosByText(text: String) = listOfNotNull<AccessibilityNodeInfo>(labels[text])
    }

    private lateinit var service: PowerControlAccessibilityService

    @Before
    fun setUp() {
        KioskHost.reset()
        service = KioskHost.connectService()
    }

    private fun showMenu(label: String): Node {
        val button = Node(true)
        shadowOf(service).setRootInActiveWindow(Node(false, labels = mapOf(label to Node(false, button))))
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED))
        return button
    }

    @Test
    fun clicksTheLabelsClickableParentThenConfirms() {
        // The window state change clicks once, and a content change adds nothing. A second,
        // confirming click comes within 600 ms, and the "Shut down" label is matched as well as
        // "Power off".
        service.triggerShutdown()
        val button = showMenu("Power off")
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED))
        assertEquals(1, button.clicks)
        runFor(600)
        assertEquals(2, button.clicks)
        service.triggerShutdown()
        assertEquals(1, showMenu("Shut down").clicks)
    }

    @Test
    fun withoutALabelTheFlagClearsAfterFourSecondsAndDestroyDropsTheInstance() {
        // After 4000 ms the pending shutdown has lapsed, so a menu shown then is not clicked.
        service.triggerShutdown()
        runFor(4000)
        assertEquals(0, showMenu("Power off").clicks)
        service.onDestroy()
        assertNull(PowerControlAccessibilityService.instance)
    }
}
