/*
 * Bundles a launch session's opened and closed futures with the action that ends it, so callers
 * can await either stage and request closing through one handle; this class never completes either
 * future itself, leaving that to whoever created them.
 */
package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import java.util.concurrent.CompletableFuture;

@AnyThread
final class LaunchSession {

    @NonNull
    private final CompletableFuture<Unit> /* @AnyThread */openedFuture;

    @NonNull
    private final CompletableFuture<Unit> /* @AnyThread */closedFuture;

    /**
     * Run on every call to close() with no guard here, so a repeated call runs it again.
     */
    @NonNull
    private final Runnable /* @AnyThread */closeAction;

    private LaunchSession(@NonNull final CompletableFuture<Unit> /* @AnyThread */openedFuture,
                          @NonNull final CompletableFuture<Unit> /* @AnyThread */closedFuture,
                          @NonNull final Runnable /* @AnyThread */closeAction) {
        this.openedFuture = openedFuture;
        this.closedFuture = closedFuture;
        this.closeAction = closeAction;
    }

    /**
     * Sole way to build an instance; the three references are stored as given, without null
     * checks.
     */
    @NonNull
    static LaunchSession of(@NonNull final CompletableFuture<Unit> /* @AnyThread */openedFuture,
                            @NonNull final CompletableFuture<Unit> /* @AnyThread */closedFuture,
                            @NonNull final Runnable /* @AnyThread */closeAction) {
        return new LaunchSession(openedFuture, closedFuture, closeAction);
    }

    public void close() {
        closeAction.run();
    }

    /**
     * Returns the same shared future each time, so completing or cancelling it is seen by every
     * holder.
     */
    @NonNull
    public CompletableFuture<Unit> /* @AnyThread */getClosedFuture() {
        return closedFuture;
    }

    @NonNull
    public CompletableFuture<Unit> /* @AnyThread */getOpenedFuture() {
        return openedFuture;
    }
}
