package c4;

public final class f_2 {
    // The buffer size of a channel made with capacity -2.
    public static final int b = 64;
}
