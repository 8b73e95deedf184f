/*
 * Keeps a suspended j_2.b call between steps: on resumption c takes the result, d gets its top bit
 * set, and j_2.b runs again with only this frame.
 */
package c4;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.functions.Function0;

// The suspended frame of j_2.b (awaitClose).
public final class o_2 extends ContinuationImpl {
    public Function0 b;
    public Object c;
    public int d;

    public o_2(Continuation continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.c = result;
        this.d |= Integer.MIN_VALUE;
        return j_2.b(null, null, this);
    }
}
