/*
 * Holds two channel helpers: a factory that maps a capacity and an overflow policy to a c_2 or n_2
 * buffer, and a hand-written suspending wait for a producer scope to close. The wait is a
 * continuation state machine in which an o_2 frame keeps the label in d, the resume result in c
 * and the cleanup block in b. The cleanup block runs on normal completion and also on failure,
 * before the error is rethrown.
 */
package c4;

import kotlinx.coroutines.Job;
import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.channels.Channel;

public abstract class j_2 {
    public static final i_2 a_3 = new i_2();

    // defaultMask bit 2 set: onBufferOverflow falls back to SUSPEND.
    public static c_2 a(int capacity, BufferOverflow onBufferOverflow, int defaultMask) {
        BufferOverflow suspend = BufferOverflow.SUSPEND;
        if ((defaultMask & 2) != 0) {
            onBufferOverflow = suspend;
        }
        // BUFFERED uses the size f_2.b, CONFLATED keeps one element and drops the oldest, RENDEZVOUS
        // has no buffer, and UNLIMITED is unbounded. Other positive values keep their size.
        if (capacity != Channel.BUFFERED) {
            if (capacity != Channel.CONFLATED) {
                if (capacity != Channel.RENDEZVOUS) {
                    if (capacity != Channel.UNLIMITED) {
                        if (onBufferOverflow == suspend) {
                            // Any other capacity keeps its size: capacity 5 with SUSPEND becomes
                            // c_2(5), while capacity 5 with DROP_LATEST becomes n_2(5,
                            // DROP_LATEST).
                            return new c_2(capacity);
                        }
                        return new n_2(capacity, onBufferOverflow);
                    }
                    return new c_2(Channel.UNLIMITED);
                }
                if (onBufferOverflow == suspend) {
                    return new c_2(Channel.RENDEZVOUS);
                }
                // RENDEZVOUS with a non-SUSPEND policy becomes a one-slot n_2 with that policy.
                return new n_2(1, onBufferOverflow);
            }
            if (onBufferOverflow == suspend) {
                return new n_2(1, BufferOverflow.DROP_OLDEST);
            }
            // Only SUSPEND may be paired with CONFLATED; any other policy is rejected with this message.
            io.flutter.embedding.engine.a_2.h("CONFLATED capacity cannot be used with non-default onBufferOverflow");
            return null;
        }
        if (onBufferOverflow == suspend) {
            return new c_2(f_2.b);
        }
        // BUFFERED with a non-SUSPEND policy gets a single slot, not the f_2.b size.
        return new n_2(1, onBufferOverflow);
    }

    /**
     * Registers a close handler on producer, suspends on a cancellable continuation, then runs
     * block once resumed; block also runs when the wait fails.
     */
    public static final Object b(kotlinx.coroutines.channels.ProducerScope producer, kotlin.jvm.functions.Function0 block, kotlin.coroutines.Continuation continuation) {
        try {
            o_2 frame;
            frameReady: {
                // A frame whose label carries the Integer.MIN_VALUE flag is a resume of this same
                // call, so it is reused with the flag cleared; otherwise a fresh frame wraps the
                // caller's continuation.
                if (continuation instanceof o_2) {
                    frame = (o_2) continuation;
                    int label = frame.d;
                    if ((label & Integer.MIN_VALUE) != 0) {
                        frame.d = label - Integer.MIN_VALUE;
                        break frameReady;
                    }
                }
                frame = new o_2(continuation);
            }
            Object result = frame.c;
            int label = frame.d;
            completed: {
                Throwable error;
                // Label 1 means resumed after suspension: block is read back from the frame, and a
                // failed result runs block before rethrowing. Any other nonzero label is rejected.
                if (label != 0) {
                    if (label != 1) {
                        io.flutter.embedding.engine.a_2.u("call to 'resume' before 'invoke' with coroutine");
                        return null;
                    }
                    block = frame.b;
                    try {
                        kotlin.ResultKt.throwOnFailure(result);
                        break completed;
                    } catch (Throwable e) {
                        error = e;
                    }
                    block.invoke();
                    throw error;
                }
                kotlin.ResultKt.throwOnFailure(result);
                // Label 0 is the first entry; the Job in the current context must be the producer
                // object itself, compared by identity.
                if (frame.getContext().get(Job.Key) != producer) {
                    io.flutter.embedding.engine.a_2.u("awaitClose() can only be invoked from the producer context");
                    return null;
                }
                Object outcome;
                try {
                    // Block and label 1 are saved before suspending so that the resumed call can
                    // find the cleanup.
                    frame.b = block;
                    frame.d = 1;
                    kotlinx.coroutines.CancellableContinuationImpl cancellable = new kotlinx.coroutines.CancellableContinuationImpl(kotlin.coroutines.intrinsics.IntrinsicsKt.intercepted(frame), 1);
                    cancellable.initCancellability();
                    producer.invokeOnClose(new p_2(cancellable));
                    outcome = cancellable.getResult();
                } catch (Throwable e) {
                    error = e;
                    block.invoke();
                    throw error;
                }
                kotlin.coroutines.intrinsics.CoroutineSingletons suspended = kotlin.coroutines.intrinsics.CoroutineSingletons.COROUTINE_SUSPENDED;
                // Returning the COROUTINE_SUSPENDED marker makes the caller suspend; the later
                // resume re-enters with label 1.
                if (outcome == suspended) {
                    return suspended;
                }
            }
            block.invoke();
            return kotlin.Unit.INSTANCE;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // Rethrows a checked Throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
