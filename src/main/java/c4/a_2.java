package c4;

// The overflow policy of a buffered channel.
public enum a_2 {
    SUSPEND,
    DROP_OLDEST,
    DROP_LATEST
}
