/*
 * Registers a BleAdvertiserPlugin as the handler of its channel when the engine is configured, and
 * passes each permission answer's request code and results on to it.
 */
package com.dorvevik.vibra

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/** The app's start: registers the BLE plug-in on its channel and hands it permission answers. */
class MainActivity : FlutterActivity() {

    private lateinit var blePlugin: BleAdvertiserPlugin

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        blePlugin = BleAdvertiserPlugin(this)
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, BleAdvertiserPlugin.CHANNEL)
            .setMethodCallHandler(blePlugin)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // blePlugin is lateinit and is set only in configureFlutterEngine, so that method must
        // have run before any permission answer arrives.
        blePlugin.onPermissionResult(requestCode, grantResults)
    }
}
