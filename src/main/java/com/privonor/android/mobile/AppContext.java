/*
 * Wraps a Context so that long-lived helpers keep the application context instead of an activity.
 * of() unwraps the context once, keeping the given context when it has no application context, and
 * get() hands back the stored one.
 */
package com.privonor.android.mobile;

import android.content.Context;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

/**
 * The application context, so that storage and browser helpers never hold on to an activity.
 */
@AnyThread
final class AppContext {
    /**
     * Private, so every instance is made through of() and has already been unwrapped.
     */
    private AppContext(@NonNull final Context context) {
        this.context = context;
    }

    @NonNull
    static AppContext of(@NonNull final Context context) {
        // getApplicationContext can be null, e.g. for a context that is not attached yet.
        final Context applicationContext = context.getApplicationContext();
        return new AppContext(applicationContext != null ? applicationContext : context);
    }

    @NonNull
    Context get() {
        return context;
    }

    @NonNull
    private final Context context;
}
