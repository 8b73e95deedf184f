package com.dorvevik.vibra

import android.app.Notification
import android.app.Service
import android.content.pm.PackageManager
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Runs the app as a Flutter UI would: boots MainActivity, sends each call of -Dcalls on the
 * plug-in's channel ("method key=value ...", separated by ';') and prints `method -> reply`.
 * Plays Android's part too: answers a permission request (granted unless -Dgrant=false) and
 * starts a service the app asked for, printing its notification's title.
 */
@RunWith(RobolectricTestRunner::class)
class RunCalls {

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val app = shadowOf(activity.application)
        for (line in System.getProperty("calls", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            val words = line.split(Regex("\\s+"))
            val args = words.drop(1).associate { it.substringBefore('=') to it.substringAfter('=') }
            val reply = call(activity, words[0], args) {
                val request = shadowOf(activity).lastRequestedPermission
                val granted = System.getProperty("grant") != "false"
                if (granted) app.grantPermissions(*request.requestedPermissions)
                val answer = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    IntArray(request.requestedPermissions.size) { answer })
            }
            println("$line -> $reply")
            app.nextStartedService?.let { intent ->
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(intent.component!!.className) as Class<Service>
                val service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get()
                val title = shadowOf(service).lastForegroundNotification?.extras?.getString(Notification.EXTRA_TITLE)
                println("${type.simpleName} in the foreground: $title")
            }
        }
    }

    companion object {
        /**
         * Sends one call through the engine's messenger, lets the main looper run and returns the
         * reply as text; when none has come, runs [answerPermission] (if given) and looks again.
         */
        fun call(activity: MainActivity, method: String, args: Map<String, Any?>? = null,
                 answerPermission: (() -> Unit)? = null): String? {
            var reply: String? = null
            activity.flutterEngine.dartExecutor.binaryMessenger.send(BleAdvertiserPlugin.CHANNEL, MethodCall(method, args),
                object : MethodChannel.Result {
                    override fun success(result: Any?) { reply = "$result" }
                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                        reply = "error $errorCode: $errorMessage"
                    }
                    override fun notImplemented() { reply = "notImplemented" }
                })
            shadowOf(Looper.getMainLooper()).idle()
            if (reply == null && answerPermission != null && shadowOf(activity).lastRequestedPermission != null) {
                answerPermission()
                shadowOf(Looper.getMainLooper()).idle()
            }
            return reply
        }
    }
}
