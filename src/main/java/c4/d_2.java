/*
 * Singleton c is a two-argument function reference named createSegment; invoke turns a numeric id
 * and a previous k_2 into a new k_2 linked to that previous one.
 */
package c4;

import java.util.Objects;

public final class d_2 extends kotlin.jvm.internal.FunctionReferenceImpl implements kotlin.jvm.functions.Function2 {
    public static final d_2 c = new d_2(2, kotlinx.coroutines.channels.BufferedChannelKt.class, "createSegment", "createSegment(JLkotlinx/coroutines/channels/ChannelSegment;)Lkotlinx/coroutines/channels/ChannelSegment;", 1);

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object id, Object prev) {
        long segmentId = ((Number) id).longValue();
        k_2 previous = (k_2) prev;
        // Throws NullPointerException when previous.e is null.
        return new k_2(segmentId, previous, Objects.requireNonNull(previous.e), 0);
    }

    public d_2(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }
}
