/*
 * Immutable two-value holder with value equality: equals compares both slots null-safely, and
 * hashCode is 31 * hash(first) + hash(second), treating null as 0.
 */
package app.util;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

public final class Pair implements Serializable {
    public final Object first;
    public final Object second;

    /**
     * Requiring Serializable arguments keeps the Pair itself serializable.
     */
    public Pair(Serializable first, Serializable second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Pair)) {
            return false;
        }
        Pair pair = (Pair) other;
        return Intrinsics.areEqual(this.first, pair.first) && Intrinsics.areEqual(this.second, pair.second);
    }

    @Override
    public int hashCode() {
        Object first = this.first;
        int i = 0;
        int result = (first != null ? first.hashCode() : 0) * 31;
        Object second = this.second;
        if (second != null) {
            i = second.hashCode();
        }
        return result + i;
    }

    @Override
    public String toString() {
        // For example, a Pair of 1 and "ab" prints as (1, ab).
        return "(" + this.first + ", " + this.second + ")";
    }
}
