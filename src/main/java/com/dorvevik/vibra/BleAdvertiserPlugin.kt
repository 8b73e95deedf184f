/*
 * Serves a Flutter method channel for BLE advertising, the advertise permission, vibration, and a
 * wake lock paired with a foreground service. advertiseCallback doubles as the "advertising
 * active" marker that start and stop check. The asynchronous replies are parked in
 * pendingStartResult and pendingPermissionResult until the advertise callback or the permission
 * result answers them. The host activity must forward permission results to onPermissionResult for
 * a permission request to ever be answered.
 */
package com.dorvevik.vibra

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.ParcelUuid
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.util.UUID

import androidx.core.app.ActivityCompat

import androidx.core.content.ContextCompat

/**
 * Native BLE peripheral plugin.
 *
 * BEHAVIOR:
 *   - Advertises your BLE service UUID + an optional session ID in manufacturer data.
 *   - Does NOT scan.
 *   - Stops when stopAdvertising is called.
 *   - Also provides vibration and wake-lock helpers.
 */
class BleAdvertiserPlugin(private val activity: Activity) : MethodChannel.MethodCallHandler {

    /**
     * The host registers the channel under CHANNEL and must pass the same REQUEST_CODE_ADVERTISE
     * back to onPermissionResult.
     */
    companion object {
        const val CHANNEL = "vibra/ble_peripheral"
        const val REQUEST_CODE_ADVERTISE = 9876
        private const val TAG = "VIBRA_BLE"
    }

    /**
     * Resolved once, on first use; it stays null if the service is missing or is not a
     * BluetoothManager, and every handler then treats Bluetooth as unavailable.
     */
    private val bluetoothManager: BluetoothManager? by lazy {
        activity.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    }

    /**
     * Non-null from the moment a start is attempted until a failure or stop clears it.
     */
    private var advertiseCallback: AdvertiseCallback? = null
    /**
     * Holds the startAdvertising reply until the callback reports success or failure; it is
     * cleared after one answer.
     */
    private var pendingStartResult: MethodChannel.Result? = null
    /**
     * Holds the reply across the system permission dialog; a later request replaces it, so only
     * the latest caller is answered.
     */
    private var pendingPermissionResult: MethodChannel.Result? = null

    /**
     * Method names not listed here are answered with notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "isSupported" -> handleIsSupported(result)
            "requestAdvertisePermission" -> handleRequestAdvertisePermission(result)
            "startAdvertising" -> handleStartAdvertising(call, result)
            "stopAdvertising" -> handleStopAdvertising(result)
            "vibrateTap" -> handleVibrateTap(result)
            "vibrateAlert" -> handleVibrateAlert(result)
            "acquireWakeLock" -> handleAcquireWakeLock(result)
            "releaseWakeLock" -> handleReleaseWakeLock(result)
            else -> result.notImplemented()
        }
    }

    /**
     * Results with other request codes are ignored. An empty grantResults, as when the dialog is
     * dismissed, counts as denied.
     */
    fun onPermissionResult(requestCode: Int, grantResults: IntArray) {
        if (requestCode != REQUEST_CODE_ADVERTISE) return
        val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        Log.d(TAG, "[VIBRA_BLE] BLUETOOTH_ADVERTISE permission result: granted=$granted")
        // Cleared after answering so that a repeated result finds nothing to reply to.
        pendingPermissionResult?.success(granted)
        pendingPermissionResult = null
    }

    // -------------------------------------------------------------------------
    // isSupported
    // -------------------------------------------------------------------------

    private fun handleIsSupported(result: MethodChannel.Result) {
        // True only when an adapter exists and reports multiple-advertisement support; a missing
        // manager gives false.
        val adapter = bluetoothManager?.adapter
        val supported = adapter != null && adapter.isMultipleAdvertisementSupported
        Log.d(TAG, "[VIBRA_BLE] isSupported=$supported")
        result.success(supported)
    }

    // -------------------------------------------------------------------------
    // requestAdvertisePermission
    // -------------------------------------------------------------------------

    private fun handleRequestAdvertisePermission(result: MethodChannel.Result) {
        // Below Android 12 (S) advertising needs no runtime permission, so the answer is true at
        // once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            result.success(true)
            return
        }
        val state = ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_ADVERTISE)
        if (state == PackageManager.PERMISSION_GRANTED) {
            result.success(true)
            return
        }
        Log.d(TAG, "[VIBRA_BLE] requesting BLUETOOTH_ADVERTISE permission")
        // Stored before the dialog opens so that onPermissionResult can answer it later.
        pendingPermissionResult = result
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.BLUETOOTH_ADVERTISE),
            REQUEST_CODE_ADVERTISE,
        )
    }

    // -------------------------------------------------------------------------
    // startAdvertising
    // -------------------------------------------------------------------------

    private fun handleStartAdvertising(call: MethodCall, result: MethodChannel.Result) {
        // A start that is already active or still pending answers true without starting again, so
        // repeated calls are harmless.
        if (advertiseCallback != null) {
            result.success(true)
            return
        }

        val serviceUuidStr = call.argument<String>("serviceUuid")
        if (serviceUuidStr == null) {
            result.error("INVALID_ARGS", "serviceUuid is required", null)
            return
        }

        // On S and later a missing permission is reported as an error here; it is never requested
        // from this path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val perm = ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_ADVERTISE)
            if (perm != PackageManager.PERMISSION_GRANTED) {
                result.error("PERMISSION_DENIED", "BLUETOOTH_ADVERTISE not granted", null)
                return
            }
        }

        val adapter = bluetoothManager?.adapter
        val advertiser: BluetoothLeAdvertiser? = adapter?.bluetoothLeAdvertiser
        if (advertiser == null) {
            result.error("UNSUPPORTED", "BluetoothLeAdvertiser not available", null)
            return
        }

        // Low-latency mode at high TX power with no timeout, so advertising runs until
        // stopAdvertising.
        val settings = AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
            .setConnectable(false) // We do NOT accept incoming connections
            .setTimeout(0)         // 0 = advertise indefinitely (until stopAdvertising)
            .build()

        // serviceUuid must be in the standard UUID string form that UUID.fromString parses.
        val serviceUuid = ParcelUuid(UUID.fromString(serviceUuidStr))

        // Encode the first 8 hex characters of the session ID as 4 bytes of manufacturer data.
        val bleSessionId = call.argument<String>("bleSessionId")

        val dataBuilder = AdvertiseData.Builder()
            .setIncludeDeviceName(false)
            .setIncludeTxPowerLevel(false)
            .addServiceUuid(serviceUuid)

        // Only the first 8 characters are read, two hex digits per byte; for example "a1b2c3d4"
        // gives the bytes 0xA1, 0xB2, 0xC3, 0xD4. Shorter IDs add no manufacturer data, and
        // non-hex characters make toInt(16) throw.
        if (bleSessionId != null && bleSessionId.length >= 8) {
            val sessionIdBytes = ByteArray(4) { i ->
                bleSessionId.substring(i * 2, i * 2 + 2).toInt(16).toByte()
            }
            // Manufacturer-specific data ID 0xFFFF
            dataBuilder.addManufacturerData(0xFFFF, sessionIdBytes)
        }

        val data = dataBuilder.build()

        Log.d(TAG, "[VIBRA_BLE] starting advertising uuid=$serviceUuidStr")
        // Parked before the start call because the outcome arrives later through the callback.
        pendingStartResult = result

        // The same callback object is the handle that stopAdvertising later passes to stop this
        // advertisement.
        val callback = object : AdvertiseCallback() {
            override fun onStartSuccess(settingsInEffect: AdvertiseSettings?) {
                Log.d(TAG, "[VIBRA_BLE] advertising started successfully")
                pendingStartResult?.success(true)
                pendingStartResult = null
            }

            override fun onStartFailure(errorCode: Int) {
                // Known failure codes map to short reason strings; any other code, for example 7,
                // becomes "error_7".
                val reason = when (errorCode) {
                    ADVERTISE_FAILED_DATA_TOO_LARGE -> "data_too_large"
                    ADVERTISE_FAILED_TOO_MANY_ADVERTISERS -> "too_many_advertisers"
                    ADVERTISE_FAILED_ALREADY_STARTED -> "already_started"
                    ADVERTISE_FAILED_INTERNAL_ERROR -> "internal_error"
                    ADVERTISE_FAILED_FEATURE_UNSUPPORTED -> "unsupported"
                    else -> "error_$errorCode"
                }
                Log.e(TAG, "[VIBRA_BLE] advertising start failed: $reason")
                // Cleared so that a later startAdvertising call retries instead of answering true.
                advertiseCallback = null
                pendingStartResult?.error("ADVERTISE_FAILED", reason, null)
                pendingStartResult = null
            }
        }

        // Set before the start call; each failure path resets it to null.
        advertiseCallback = callback

        try {
            advertiser.startAdvertising(settings, data, callback)
        } catch (e: SecurityException) {
            advertiseCallback = null
            pendingStartResult?.error("PERMISSION_DENIED", e.message, null)
            pendingStartResult = null
        } catch (e: Exception) {
            advertiseCallback = null
            pendingStartResult?.error("ADVERTISE_ERROR", e.message, null)
            pendingStartResult = null
        }
    }

    // -------------------------------------------------------------------------
    // stopAdvertising
    // -------------------------------------------------------------------------

    private fun handleStopAdvertising(result: MethodChannel.Result) {
        // With nothing active, stop just answers true.
        val callback = advertiseCallback
        if (callback != null) {
            try {
                val adapter = bluetoothManager?.adapter
                val advertiser: BluetoothLeAdvertiser? = adapter?.bluetoothLeAdvertiser
                // On S and later the stop call is skipped when the permission has been revoked.
                // Exceptions are swallowed, and the callback is cleared either way.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val perm = ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_ADVERTISE)
                    if (perm == PackageManager.PERMISSION_GRANTED) {
                        advertiser?.stopAdvertising(callback)
                    }
                } else {
                    advertiser?.stopAdvertising(callback)
                }
            } catch (_: Exception) {}
            Log.d(TAG, "[VIBRA_BLE] advertising stopped")
            // Cleared even if stopping failed, so the next start begins fresh.
            advertiseCallback = null
        }
        result.success(true)
    }

    // -------------------------------------------------------------------------
    // vibrateTap / vibrateAlert
    // -------------------------------------------------------------------------

    private fun handleVibrateTap(result: MethodChannel.Result) {
        // A single 60 ms pulse at default amplitude. The reply is false when no vibrator exists or
        // any exception occurs.
        try {
            val vib = getVibrator()
            if (vib == null || !vib.hasVibrator()) { result.success(false); return }
            @Suppress("DEPRECATION")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vib.vibrate(VibrationEffect.createOneShot(60L, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                vib.vibrate(60L)
            }
            result.success(true)
        } catch (_: Exception) { result.success(false) }
    }

    private fun handleVibrateAlert(result: MethodChannel.Result) {
        try {
            val vib = getVibrator()
            if (vib == null || !vib.hasVibrator()) { result.success(false); return }
            // Two pulses — distinct from the single-pulse tap
            val pattern = longArrayOf(0, 220, 120, 320)
            // Amplitudes line up index by index with the pattern: 0 ms off, 220 ms full strength,
            // 120 ms off, 320 ms full strength, 660 ms in all. A repeat index of -1 plays it once.
            val amps = intArrayOf(0, 255, 0, 255)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vib.vibrate(VibrationEffect.createWaveform(pattern, amps, -1))
            } else {
                // Before O the pattern alternates off and on durations, and the amplitudes are
                // ignored.
                @Suppress("DEPRECATION")
                vib.vibrate(pattern, -1)
            }
            result.success(true)
        } catch (_: Exception) { result.success(false) }
    }

    // -------------------------------------------------------------------------
    // Wake lock + foreground service
    // -------------------------------------------------------------------------

    private var wakeLock: android.os.PowerManager.WakeLock? = null

    /**
     * Holds a partial wake lock and starts RadarForegroundService. The service is started on every
     * call, even when the lock is already held.
     */
    private fun handleAcquireWakeLock(result: MethodChannel.Result) {
        try {
            // A new lock is made when there is none or the old one is no longer held, as after its
            // timeout has lapsed.
            if (wakeLock == null || wakeLock?.isHeld == false) {
                // The timeout is 60 × 60 × 1000 = 3,600,000 ms; after that, isHeld turns false and
                // the next acquire call creates a fresh lock.
                val pm = activity.getSystemService(Context.POWER_SERVICE) as android.os.PowerManager
                // PARTIAL_WAKE_LOCK: CPU stays on, screen can turn off.
                // 60-minute safety timeout.
                @Suppress("WakelockTimeout")
                wakeLock = pm.newWakeLock(
                    android.os.PowerManager.PARTIAL_WAKE_LOCK,
                    "vibra:radar",
                ).also { it.acquire(60 * 60 * 1000L) }
            }
            // Keep a foreground service running so the OS doesn't kill us when backgrounded.
            val serviceIntent = android.content.Intent(activity, RadarForegroundService::class.java)
            // From O onward a background start needs startForegroundService; earlier versions use
            // startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                activity.startForegroundService(serviceIntent)
            } else {
                activity.startService(serviceIntent)
            }
            result.success(true)
        } catch (_: Exception) { result.success(false) }
    }

    private fun handleReleaseWakeLock(result: MethodChannel.Result) {
        try {
            // isHeld is checked first because a timed lock may already have lapsed. The field is
            // nulled and the service stopped either way.
            if (wakeLock?.isHeld == true) wakeLock?.release()
            wakeLock = null
            activity.stopService(android.content.Intent(activity, RadarForegroundService::class.java))
            result.success(true)
        } catch (_: Exception) { result.success(false) }
    }

    /**
     * From S onward the vibrator comes from VibratorManager.defaultVibrator, earlier from
     * VIBRATOR_SERVICE; a service of the wrong type yields null.
     */
    private fun getVibrator(): Vibrator? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (activity.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? android.os.VibratorManager)
                ?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            activity.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }
    }
}
