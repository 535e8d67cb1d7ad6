/*
 * Links the proxy activity's lifecycle to a single launch for result. When the proxy opens, it is
 * remembered, onOpened runs, and the built intent is started with the given request code. When the
 * proxy closes, the remembered activity is passed back together with the result code and data.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Starts an activity for result from the proxy activity once it is open, and reports the result
 * together with the proxy activity when the proxy closes.
 */
@MainThread
final class ProxyActivityStartCallback implements ProxyActivity.IListener {
    interface IOnClosed {
        void onClosed(int resultCode, @Nullable Intent data, Activity proxyActivity);
    }

    ProxyActivityStartCallback(
        @NonNull final Function<Activity, Intent> intentFactory,
        final int requestCode,
        @NonNull final Consumer<Activity> onOpened,
        @NonNull final IOnClosed onClosed
    ) {
        this.intentFactory = intentFactory;
        this.requestCode = requestCode;
        this.onOpened = onOpened;
        this.onClosed = onClosed;
    }

    @Override
    public void onProxyActivityOpened(final Activity activity) {
        // Stored before the callbacks run, so onProxyActivityClosed can hand the same activity
        // back.
        proxyActivity = activity;
        onOpened.accept(activity);
        // The intent is built from the live proxy activity, so the factory can use it as its
        // Context.
        activity.startActivityForResult(intentFactory.apply(activity), requestCode);
    }

    /**
     * A missing result (the proxy was resumed or destroyed without one) is reported as
     * RESULT_CANCELED without data.
     */
    @Override
    public void onProxyActivityClosed(@Nullable final ProxyActivity.Result result) {
        // If the proxy closes without ever having opened, proxyActivity is still null and is
        // passed on as null.
        onClosed.onClosed(
            result != null ? result.getCode() : Activity.RESULT_CANCELED,
            result != null ? result.getData() : null,
            proxyActivity
        );
    }

    @NonNull
    private final Function<Activity, Intent> intentFactory;
    private final int requestCode;
    @NonNull
    private final Consumer<Activity> onOpened;
    @NonNull
    private final IOnClosed onClosed;
    @Nullable
    private Activity proxyActivity;
}
