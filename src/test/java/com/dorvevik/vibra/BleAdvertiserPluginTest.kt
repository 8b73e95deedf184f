/*
 * Drives BleAdvertiserPlugin through its Flutter channel the same way RunCalls does. Robolectric
 * shadows stand in for Bluetooth, the vibrator, the power manager and permissions, and each reply
 * is compared as text. Every test gets a new MainActivity, so granted permissions and shadow state
 * start over. BLUETOOTH_ADVERTISE stays denied until grant() runs.
 */
package com.dorvevik.vibra

import android.Manifest
import android.app.Notification
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.VibratorManager
import android.os.vibrator.StepSegment
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowVibrator
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class BleAdvertiserPluginTest {

    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val adapter = activity.getSystemService(BluetoothManager::class.java)!!.adapter
    private val vibrator = activity.getSystemService(VibratorManager::class.java)!!.defaultVibrator
    private val start = mapOf("serviceUuid" to "0000feed-0000-1000-8000-00805f9b34fb", "bleSessionId" to "a1b2c3d4")

    private fun call(method: String, args: Map<String, Any?>? = null) = RunCalls.call(activity, method, args)

    private fun grant() = shadowOf(activity.application).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE)

    @Test
    fun isSupportedFollowsTheAdapter() {
        assertEquals("true", call("isSupported"))
        shadowOf(adapter).setIsMultipleAdvertisementSupported(false)
        assertEquals("false", call("isSupported"))
    }

    @Test
    fun requestAdvertisePermissionRepliesWhenTheActivityHandsOnTheAnswer() {
        // The reply comes only after the activity passes on an answer with code 9876 and one
        // grant. The request itself went out under REQUEST_CODE_ADVERTISE.
        val reply = RunCalls.call(activity, "requestAdvertisePermission") {
            activity.onRequestPermissionsResult(9876, arrayOf(), intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        assertEquals(BleAdvertiserPlugin.REQUEST_CODE_ADVERTISE, shadowOf(activity).lastRequestedPermission.requestCode)
        assertEquals("true", reply)
        // With the permission already held, the request replies "true" without waiting for an
        // answer.
        grant()
        assertEquals("true", call("requestAdvertisePermission"))
    }

    @Test
    fun permissionAnswerDeniedOrForeignCode() {
        assertNull(RunCalls.call(activity, "requestAdvertisePermission") {
            // An answer under a code other than the plug-in's is ignored, so no reply comes at all
            // and the result is null.
            activity.onRequestPermissionsResult(1, arrayOf(), intArrayOf(PackageManager.PERMISSION_GRANTED))
        })
        assertEquals("false", RunCalls.call(activity, "requestAdvertisePermission") {
            activity.onRequestPermissionsResult(9876, arrayOf(), intArrayOf())
        })
    }

    @Test
    fun startAdvertisingSendsTheSessionIdAndStopEndsIt() {
        grant()
        assertEquals("true", call("startAdvertising", start))
        val advertiser = shadowOf(adapter.bluetoothLeAdvertiser)
        // Manufacturer id 0xFFFF carries a1 b2 c3 d4, that is 161, 178, 195 and 212, which as
        // signed bytes are -95, -78, -61 and -44.
        assertArrayEquals(byteArrayOf(-95, -78, -61, -44), advertiser.lastAdvertisingData.manufacturerSpecificData[0xFFFF])
        assertEquals("true", call("startAdvertising", start))
        assertEquals(1, advertiser.advertisementRequestCount)
        assertEquals("true", call("stopAdvertising"))
        assertEquals(0, advertiser.advertisementRequestCount)
    }

    @Test
    fun startAdvertisingErrors() {
        // The checks come in this order: a missing serviceUuid is reported before a missing
        // permission, and the permission before the advertiser.
        assertEquals("error INVALID_ARGS: serviceUuid is required", call("startAdvertising", mapOf("bleSessionId" to "a1b2c3d4")))
        assertEquals("error PERMISSION_DENIED: BLUETOOTH_ADVERTISE not granted", call("startAdvertising", start))
        grant()
        // With the adapter off and BLE scanning not kept available, no BluetoothLeAdvertiser can
        // be had.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF)
        shadowOf(adapter).setBleScanAlwaysAvailable(false)
        assertEquals("error UNSUPPORTED: BluetoothLeAdvertiser not available", call("startAdvertising", start))
    }

    @Test
    fun vibrateCallsVibrateOrReplyFalseWithoutAVibrator() {
        assertEquals("true", call("vibrateTap"))
        assertEquals(60L, shadowOf(vibrator).milliseconds)
        val tap = ReflectionHelpers.getStaticField<List<StepSegment>>(ShadowVibrator::class.java, "vibrationEffectSegments")
        assertEquals(VibrationEffect.DEFAULT_AMPLITUDE.toFloat(), tap.single().amplitude)
        assertEquals("true", call("vibrateAlert"))
        // The alert pattern alternates off and on: no wait, 220 ms on, 120 ms off, then 320 ms on.
        assertArrayEquals(longArrayOf(0, 220, 120, 320), shadowOf(vibrator).pattern)
        // Without a vibrator both calls reply "false" rather than an error.
        shadowOf(vibrator).setHasVibrator(false)
        assertEquals("false", call("vibrateTap"))
        assertEquals("false", call("vibrateAlert"))
    }

    @Test
    fun wakeLockHoldsTheLockAndRunsTheServiceUntilReleased() {
        assertEquals("true", call("acquireWakeLock"))
        val lock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(lock.isHeld)
        assertEquals("vibra:radar", shadowOf(lock).tag)
        val service = Intent(activity, RadarForegroundService::class.java).component
        // Acquiring also starts RadarForegroundService and releasing stops it, so the service runs
        // while the lock is held.
        assertEquals(service, shadowOf(activity.application).nextStartedService.component)
        assertEquals("true", call("releaseWakeLock"))
        assertFalse(lock.isHeld)
        assertEquals(service, shadowOf(activity.application).nextStoppedService.component)
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        assertEquals("notImplemented", call("scan"))
    }

    @Test
    fun radarServiceRunsInTheForeground() {
        // startCommand runs onStartCommand, which must put the service in the foreground; the
        // notification's title is read from its extras.
        val service = Robolectric.buildService(RadarForegroundService::class.java).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Vibra radar is on", notification.extras.getString(Notification.EXTRA_TITLE))
    }
}
