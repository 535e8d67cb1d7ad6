/*
 * Four yes-or-no checks on a billing connection state, each answered from whichever state the
 * object represents.
 */
package com.privonor.android.mobile;

/**
 * Connection state of a billing client implementation; its {@code toString()} names the state.
 * Authenticated states count as connected.
 */
interface IBillingConnectionState {
    boolean isDisconnected();

    boolean isConnecting();

    boolean isConnected();

    boolean isClosed();
}
