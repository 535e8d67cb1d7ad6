/*
 * Tracks whether the app is in the foreground from activity lifecycle callbacks, and notifies
 * registered listeners when that changes. It counts resumed activities: each resume sets focus,
 * and each pause lowers the count and drops focus once no resumed activity is left. The flag is
 * volatile so any thread can read it. Listeners live in a copy-on-write list, so they may be added
 * or removed from any thread, even during a notification.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.AnyThread;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells whether the app is in the foreground, following activity resume/pause. Starts as focused,
 * since the client is created from a running app.
 */
final class FocusMonitor {

    interface IListener {
        void onFocusChanged(boolean isFocused);
    }

    @NonNull
    private final List<IListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Volatile because isFocused may be called from any thread, while only the main thread writes
     * the flag.
     */
    private volatile boolean focused = true;
    /**
     * Touched only by the lifecycle callbacks, on the main thread.
     */
    private int resumedCount = 0;

    /**
     * The lifecycle callbacks registered here are invoked by the framework on the main thread,
     * which is what makes the plain resumedCount counter workable.
     */
    FocusMonitor(@NonNull final Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(@NonNull final Activity activity) {
                resumedCount++;
                // Moving from activity A to activity B pauses A before B resumes. With a count of
                // 1, focus therefore goes false and then true again, and listeners see both
                // changes.
                setFocused(true);
            }

            @Override
            public void onActivityPaused(@NonNull final Activity activity) {
                // The activity may have been resumed before this monitor existed.
                resumedCount = Math.max(0, resumedCount - 1);
                setFocused(resumedCount > 0);
            }

            @Override
            public void onActivityCreated(@NonNull final Activity activity, @Nullable final Bundle savedInstanceState) {}

            @Override
            public void onActivityStarted(@NonNull final Activity activity) {}

            @Override
            public void onActivityStopped(@NonNull final Activity activity) {}

            @Override
            public void onActivitySaveInstanceState(@NonNull final Activity activity, @NonNull final Bundle outState) {}

            @Override
            public void onActivityDestroyed(@NonNull final Activity activity) {}
        });
    }

    @AnyThread
    boolean isFocused() {
        return focused;
    }

    @AnyThread
    void addListener(@NonNull final IListener listener) {
        listeners.add(listener);
    }

    @AnyThread
    void removeListener(@NonNull final IListener listener) {
        listeners.remove(listener);
    }

    @MainThread
    private void setFocused(final boolean isFocused) {
        // Listeners are notified only on a real change, so a second resume while already focused
        // triggers no callbacks.
        if (focused != isFocused) {
            focused = isFocused;
            Logger.verbose("[FocusMonitor] App %s focus", isFocused ? "gained" : "lost");
            // Listeners run synchronously on the main thread. The copy-on-write list iterates over
            // a snapshot, so a listener may remove itself during the loop.
            for (final IListener listener : listeners) {
                listener.onFocusChanged(isFocused);
            }
        }
    }
}
