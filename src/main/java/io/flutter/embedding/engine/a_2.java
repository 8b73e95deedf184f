package io.flutter.embedding.engine;

// The throws that R8 outlined out of the c4 classes.
public final class a_2 {
    public static void h(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void u(String message) {
        throw new IllegalStateException(message);
    }
}
