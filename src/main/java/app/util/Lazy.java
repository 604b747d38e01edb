/*
 * Computes a value once, on the first getValue call, by double-checked locking. It first reads the
 * volatile _value without a lock, then rechecks under a lock on this instance before running the
 * initializer.
 */
package app.util;

import java.io.Serializable;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;

public final class Lazy implements Serializable {
    /**
     * Volatile lets threads that skip the lock see the value once it is set.
     */
    public volatile Object _value;
    public final Object lock;
    public Function0 initializer;

    public Lazy(Function0 initializer) {
        this.initializer = initializer;
        this._value = kotlin.UNINITIALIZED_VALUE.INSTANCE;
        this.lock = this;
    }

    public Object getValue() {
        Object result;
        Object current = this._value;
        Object uninitialized = kotlin.UNINITIALIZED_VALUE.INSTANCE;
        if (current != uninitialized) {
            return current;
        }
        Object obj = this.lock;
        synchronized (obj) {
            Object latest = this._value;
            if (latest != uninitialized) {
                result = latest;
            } else {
                Function0 callback = this.initializer;
                Intrinsics.checkNotNull(callback);
                result = callback.invoke();
                this._value = result;
                // The initializer is dropped because it is never needed again, and this frees
                // whatever it captured.
                this.initializer = null;
            }
        }
        return result;
    }

    @Override
    public String toString() {
        // toString never triggers initialization.
        return this._value != kotlin.UNINITIALIZED_VALUE.INSTANCE ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
    }
}
