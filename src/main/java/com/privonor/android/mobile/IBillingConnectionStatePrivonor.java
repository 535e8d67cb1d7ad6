/*
 * Answers the connection checks from the runtime type of the state object, so the concrete states
 * in BillingConnectionStatePrivonor need no overrides for them. Connecting is the exception: it is
 * read through asConnecting, which each subclass supplies.
 */
package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import java.util.Optional;

/**
 * Base of the states in {@link BillingConnectionStatePrivonor}; the checks go by the concrete
 * state type.
 */
@AnyThread
abstract class IBillingConnectionStatePrivonor implements IBillingConnectionState {
    @NonNull
    public abstract Optional<BillingConnectionStatePrivonor.Connecting> asConnecting();

    @Override
    public boolean isDisconnected() {
        return this instanceof BillingConnectionStatePrivonor.Disconnected;
    }

    @Override
    public boolean isConnecting() {
        // Goes through asConnecting rather than a type test, so whatever a subclass returns there
        // decides this answer.
        return asConnecting().isPresent();
    }

    /**
     * True for Connected and for every authenticated state.
     */
    @Override
    public boolean isConnected() {
        return this instanceof BillingConnectionStatePrivonor.IConnected;
    }

    @Override
    public boolean isClosed() {
        return this instanceof BillingConnectionStatePrivonor.Closed;
    }

    public boolean isAuthenticated() {
        return this instanceof BillingConnectionStatePrivonor.IAuthenticated;
    }

    /**
     * Runs the action synchronously on the caller's thread and skips it only for Closed; every
     * other state, Disconnected included, runs it.
     */
    public void ifNotClosed(@NonNull final Runnable action) {
        if (!isClosed()) {
            action.run();
        }
    }
}
