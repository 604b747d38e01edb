/*
 * Immutable three-value holder with Integers in the outer slots and any object in the middle;
 * equality and hashing extend Pair's scheme to three fields.
 */
package app.util;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

public final class Triple implements Serializable {
    public final Integer first;
    public final Object second;
    public final Integer third;

    public Triple(Integer first, Object second, Integer third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Triple)) {
            return false;
        }
        Triple triple = (Triple) other;
        // first and third must be non-null; only second is compared null-safely.
        return this.first.equals(triple.first) && Intrinsics.areEqual(this.second, triple.second) && this.third.equals(triple.third);
    }

    @Override
    public int hashCode() {
        int result = this.first.hashCode() * 31;
        Object second = this.second;
        // For example, (1, null, 2) hashes to (31*1 + 0)*31 + 2 = 963.
        return ((result + (second != null ? second.hashCode() : 0)) * 31) + this.third.hashCode();
    }

    @Override
    public String toString() {
        return "(" + this.first + ", " + this.second + ", " + this.third + ")";
    }
}
