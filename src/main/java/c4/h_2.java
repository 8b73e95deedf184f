/*
 * Value wrapper around a possibly null Throwable: two instances are equal when their causes are
 * equal, a null cause hashes to 0, and toString prints Closed(cause).
 */
package c4;

public final class h_2 extends i_2 {

    public final Throwable a;

    public h_2(Throwable cause) {
        this.a = cause;
    }

    public final boolean equals(Object obj) {
        return (obj instanceof h_2) && kotlin.jvm.internal.Intrinsics.areEqual(this.a, ((h_2) obj).a);
    }

    public final int hashCode() {
        Throwable cause = this.a;
        if (cause != null) {
            return cause.hashCode();
        }
        return 0;
    }

    public final String toString() {
        return "Closed(" + this.a + ')';
    }
}
