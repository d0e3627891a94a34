/*
 * Empty device-admin receiver whose component identifies this app to DevicePolicyManager.
 */
package com.dorvitra.kiosk

import android.app.admin.DeviceAdminReceiver

class KioskAdminReceiver : DeviceAdminReceiver()
