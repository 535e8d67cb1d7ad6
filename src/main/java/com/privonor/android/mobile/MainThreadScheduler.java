/*
 * Posts Runnables to the main looper through one lazily created asynchronous Handler, so callers
 * on any thread can run work on the main thread.
 */
package com.privonor.android.mobile;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.core.os.HandlerCompat;

final class MainThreadScheduler {
    private MainThreadScheduler() {
    }

    @NonNull
    private final Handler handler = HandlerCompat.createAsync(Looper.getMainLooper());

    @AnyThread
    public static void schedule(@NonNull Runnable action) {
        // The holder class creates the instance on first use.
        InstanceHolder.instance.handler.post(action);
    }

    static final class InstanceHolder {
        @NonNull
        public static final MainThreadScheduler instance = new MainThreadScheduler();
    }
}
