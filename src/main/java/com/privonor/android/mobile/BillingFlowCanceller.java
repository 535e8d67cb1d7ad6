/*
 * Thread-safe, one-shot cancellation flag that also holds at most one callback to run on
 * cancellation. The app calls cancel() and billing code registers its callback through
 * setCallback. Whichever of the two comes second triggers the run, so a registered callback is not
 * lost whatever their order.
 */
package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Lets an app cancel a billing flow it has launched. One-shot: once cancelled it stays cancelled.
 */
@AnyThread
public final class BillingFlowCanceller {
    private boolean cancelled = false;
    @Nullable
    private Runnable callback = null;

    public BillingFlowCanceller() {
    }

    /**
     * Only the first call has an effect; it runs the callback, outside the lock.
     */
    public void cancel() {
        final Runnable action;
        synchronized (this) {
            if (cancelled) {
                return;
            }
            // The callback is cleared under the lock, so a second cancel() finds cancelled already
            // set and cannot run it again.
            cancelled = true;
            action = callback;
            callback = null;
        }
        // The callback runs after the lock is released, so threads calling isCancelled or
        // setCallback are not held up while it runs.
        if (action != null) {
            action.run();
        }
    }

    public synchronized boolean isCancelled() {
        return cancelled;
    }

    /**
     * Runs the callback at once when already cancelled; otherwise keeps it for {@link #cancel()},
     * replacing an earlier one.
     */
    void setCallback(@NonNull final Runnable callback) {
        synchronized (this) {
            if (!cancelled) {
                this.callback = callback;
                return;
            }
        }
        // Reached only when already cancelled. The callback runs on the caller's thread, outside
        // the lock.
        callback.run();
    }
}
