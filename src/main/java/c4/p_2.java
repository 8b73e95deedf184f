/*
 * Resumes the stored continuation with Unit whatever cause it is given, null included, so the
 * waiter learns only that the handler ran, not why.
 */
package c4;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.CancellableContinuationImpl;

// The close handler of j_2.b: resumes the waiting awaitClose.
public final class p_2 implements Function1<Throwable, Unit> {
    public final CancellableContinuationImpl a;

    public p_2(CancellableContinuationImpl continuation) {
        this.a = continuation;
    }

    @Override
    public final Unit invoke(Throwable cause) {
        this.a.resumeWith(Unit.INSTANCE);
        return Unit.INSTANCE;
    }
}
