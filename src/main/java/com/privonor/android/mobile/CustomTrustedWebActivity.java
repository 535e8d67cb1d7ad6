/*
 * Opens a URL in a Custom Tab from a given activity, through one shared instance. A Request
 * bundles the activity, the URL, the screen orientation and the splash screen settings. launch
 * builds a CustomTabsIntent, binds it to a CustomTabsSession when one is supplied, and starts it
 * with the request's activity and URL.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.net.Uri;
import android.widget.ImageView;

import androidx.annotation.ColorRes;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsSession;

/**
 * Opens a URL from an activity in a Custom Tab. The splash screen settings are kept with the
 * request but not shown.
 */
final class CustomTrustedWebActivity {
    /**
     * Immutable splash settings: an image reference that may be the empty one, its scale type, a
     * color resource for the background, and the fade-out duration in milliseconds.
     */
    static final class SplashScreen {
        SplashScreen(
            @NonNull final CustomTrustedWebActivityImageRef image,
            @NonNull final ImageView.ScaleType scaleType,
            @ColorRes final int backgroundColor,
            final int fadeOutMillis
        ) {
            this.image = image;
            this.scaleType = scaleType;
            this.backgroundColor = backgroundColor;
            this.fadeOutMillis = fadeOutMillis;
        }

        @NonNull
        final CustomTrustedWebActivityImageRef image;
        @NonNull
        final ImageView.ScaleType scaleType;
        @ColorRes
        final int backgroundColor;
        final int fadeOutMillis;
    }

    /**
     * Immutable description of one launch. It holds a strong reference to the activity for as long
     * as the Request itself is kept.
     */
    static final class Request {
        /**
         * @param orientation an {@code ActivityInfo.SCREEN_ORIENTATION_*} value, e.g. 7 for portrait
         */
        Request(
            @NonNull final Activity activity,
            @NonNull final String url,
            final int orientation,
            @NonNull final SplashScreen splashScreen
        ) {
            this.activity = activity;
            this.url = url;
            this.orientation = orientation;
            this.splashScreen = splashScreen;
        }

        @NonNull
        final Activity activity;
        @NonNull
        final String url;
        final int orientation;
        @NonNull
        final SplashScreen splashScreen;
    }

    /**
     * Private, so getInstance is the only way to obtain the instance.
     */
    private CustomTrustedWebActivity() {}

    @NonNull
    static CustomTrustedWebActivity getInstance() {
        return INSTANCE;
    }

    /**
     * Opens the request URL from the request activity, in the given session when one is given.
     */
    @MainThread
    void launch(@NonNull final Request request, @Nullable final CustomTabsSession session) {
        // With a session, the tab is tied to that existing browser connection; without one, a
        // default builder is used.
        final CustomTabsIntent.Builder builder = session != null
            ? new CustomTabsIntent.Builder(session)
            : new CustomTabsIntent.Builder();
        // Uri.parse does not validate the string. launchUrl starts an activity, so it throws
        // ActivityNotFoundException when no app can handle the URL.
        builder.build().launchUrl(request.activity, Uri.parse(request.url));
    }

    /**
     * Created eagerly when the class loads. The class keeps no per-launch state, so this one
     * instance serves every launch.
     */
    @NonNull
    private static final CustomTrustedWebActivity INSTANCE = new CustomTrustedWebActivity();
}
