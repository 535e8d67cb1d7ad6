/*
 * Buffers submitted values until a consumer is set, then hands each one to it in submission order.
 * Both submit and setCallback call flush, so values submitted before any callback exists are
 * delivered when one is set, and later values are delivered right away.
 */
package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

@AnyThread
final class CachedSinkWithPayload<A> {

    private @Nullable List<A> values = null;

    /**
     * Volatile so that flush, which reads the callback outside the lock, sees a callback set on
     * another thread.
     */
    private @Nullable volatile Consumer<A> callback = null;

    /**
     * Takes a snapshot of the buffer and clears it under the lock, then calls the consumer outside
     * the lock, so the consumer may submit again.
     */
    private void flush() {
        final Consumer<A> c = callback;
        if (c == null) {
            return;
        }

        final Iterable<A> pending;
        synchronized (this) {
            if (values == null) {
                return;
            }
            pending = List.copyOf(values);
            values.clear();
        }
        pending.forEach(c);
    }

    public void reset() {
        synchronized (this) {
            if (values != null) {
                values.clear();
            }
        }
    }

    public void setCallback(@Nullable Consumer<A> callback) {
        this.callback = callback;
        flush();
    }

    public void submit(@NonNull A value) {
        synchronized (this) {
            List<A> vs = values;
            if (vs == null) {
                vs = new ArrayList<>();
                values = vs;
            }
            vs.add(value);
        }
        flush();
    }

}
