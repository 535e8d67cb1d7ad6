package com.privonor.android.mobile;

import androidx.annotation.NonNull;

/**
 * Receives the events the SDK itself does not handle. Called on a background thread.
 */
public interface IPrivonorEventListener {
    /**
     * @return {@code true} to consume the event (it is marked as processed on the server and not
     * delivered again), {@code false} to leave it on the server.
     */
    boolean onEvent(@NonNull PrivonorEvent event);
}
