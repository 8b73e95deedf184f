package c4;

// A channel segment: its id, the segment before it, its channel and its pointer count.
public final class k_2 {
    public final long a;
    public final k_2 b;
    public final c_2 e;
    public final int d;

    public k_2(long id, k_2 prev, c_2 channel, int pointers) {
        this.a = id;
        this.b = prev;
        this.e = channel;
        this.d = pointers;
    }
}
