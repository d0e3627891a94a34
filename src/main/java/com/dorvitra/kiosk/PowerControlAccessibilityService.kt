/*
 * Shuts the device down by driving the system power menu through accessibility. triggerShutdown
 * opens the power dialog and raises a shared flag for four seconds. While the flag is set, each
 * accessibility event searches the active window for a "Power off" or "Shut down" label. It clicks
 * the label or its nearest clickable ancestor, clears the flag, and 600 ms later clicks again to
 * pass a confirmation screen. The companion instance is set on connect and cleared on destroy so
 * other code can reach the running service.
 */
package com.dorvitra.kiosk

import android.accessibilityservice.AccessibilityService
import android.os.Handler
import android.os.Looper
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

class PowerControlAccessibilityService : AccessibilityService() {

    companion object {
        var instance: PowerControlAccessibilityService? = null
        var pendingShutdown = false
    }

    private val handler = Handler(Looper.getMainLooper())

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
    }

    fun triggerShutdown() {
        pendingShutdown = true
        performGlobalAction(GLOBAL_ACTION_POWER_DIALOG)
        // The timeout clears the flag if the labels never appear, so later unrelated events
        // trigger no clicks.
        handler.postDelayed({
            pendingShutdown = false
        }, 4000)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (!pendingShutdown) return
        val rootNode = rootInActiveWindow ?: return

        // Look for "Power off" or "Shut down" text nodes in the power menu overlay
        if (clickNodeByText(rootNode, "Power off") || clickNodeByText(rootNode, "Shut down")) {
            // Clearing the flag before the delayed confirm stops events fired by the menu change
            // from clicking again.
            pendingShutdown = false

            // Also look for confirmation dialog popup
            handler.postDelayed({
                val confirmNode = rootInActiveWindow
                if (confirmNode != null) {
                    // Try "Power off" again, then "Shut down"
                    if (!clickNodeByText(confirmNode, "Power off")) {
                        clickNodeByText(confirmNode, "Shut down")
                    }
                }
            }, 600)
        }
    }

    private fun clickNodeByText(node: AccessibilityNodeInfo, targetText: String): Boolean {
        val results = node.findAccessibilityNodeInfosByText(targetText)
        if (results.isNullOrEmpty()) return false
        for (result in results) {
            if (result.isClickable) {
                result.performAction(AccessibilityNodeInfo.ACTION_CLICK)
                return true
            } else {
                // Traverse upwards to find a clickable parent
                var parent = result.parent
                while (parent != null) {
                    if (parent.isClickable) {
                        parent.performAction(AccessibilityNodeInfo.ACTION_CLICK)
                        return true
                    }
                    parent = parent.parent
                }
            }
        }
        return false
    }

    override fun onInterrupt() {}

    override fun onDestroy() {
        super.onDestroy()
        // Drops any pending flag reset or confirmation click so none runs after the service is
        // gone.
        handler.removeCallbacksAndMessages(null)
        instance = null
    }
}
