// Stand-in for Flutter's embedding (no registry serves it here): only what this project calls.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/** Routes each call sent on a channel name to the handler registered for that name. */
public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    /** The UI's side: sends a call on a channel; the reply comes to callback, now or later. */
    public void send(String channel, MethodCall call, MethodChannel.Result callback) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            callback.notImplemented();
        } else {
            handler.onMethodCall(call, callback);
        }
    }
}
