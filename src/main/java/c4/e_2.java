package c4;

public final class e_2 {
    // The null segment: no id, no previous segment, no channel.
    public static final k_2 a = new k_2(-1, null, null, 0);
}
