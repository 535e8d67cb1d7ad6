/*
 * Test helper that turns the SDK's asynchronous callbacks into blocking calls. It repeatedly idles
 * Robolectric's paused main looper, so that callbacks posted there run, and sleeps briefly so
 * background threads can progress. It fails after a fixed deadline.
 */
package com.privonor.android.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** Waits for SDK results: runs the paused main looper until a condition holds (background threads keep going). */
final class Await {
    private Await() {}

    static void until(final BooleanSupplier condition) {
        // A 20-second limit, after which the test fails with an AssertionError instead of hanging.
        final long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for the SDK");
            }
            // Runs every task queued on the main looper so far; without this, results delivered on
            // the main thread would never arrive.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (final InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static <T> T value(final AtomicReference<T> ref) {
        // Null means "not yet", so a callback that stores null can never be awaited here.
        until(() -> ref.get() != null);
        return ref.get();
    }
}
