// Stand-in for Flutter's embedding (no registry serves it here): only what this project calls.
package io.flutter.plugin.common;

import java.util.Map;

/** A call from the UI: a method name and its arguments, a map of named values or null. */
public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        return arguments instanceof Map ? (T) ((Map<?, ?>) arguments).get(key) : null;
    }
}
