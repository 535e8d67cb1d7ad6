/*
 * Converts Custom Tabs callback navigation codes into a small event hierarchy with one subclass
 * per recognised code, each carrying the URL taken from the callback extras. Unrecognised codes
 * are logged and produce none.
 */
package com.privonor.android.mobile;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.browser.customtabs.CustomTabsCallback;

import java.util.Optional;
import java.util.function.Function;

/**
 * The private constructor limits subclasses to the nested event classes.
 */
abstract class CustomTabsNavigationEvent {
    public static final class LoadingStarted extends CustomTabsNavigationEvent {
        private LoadingStarted(@Nullable String url) {
            super(url);
        }
    }

    public static final class LoadingFinished extends CustomTabsNavigationEvent {
        private LoadingFinished(@Nullable String url) {
            super(url);
        }
    }

    public static final class LoadingFailed extends CustomTabsNavigationEvent {
        private LoadingFailed(@Nullable String url) {
            super(url);
        }
    }

    public static final class LoadingAborted extends CustomTabsNavigationEvent {
        private LoadingAborted(@Nullable String url) {
            super(url);
        }
    }

    public static final class Shown extends CustomTabsNavigationEvent {
        private Shown(@Nullable String url) {
            super(url);
        }
    }

    public static final class Hidden extends CustomTabsNavigationEvent {
        private Hidden(@Nullable String url) {
            super(url);
        }
    }

    /**
     * The Bundle key the URL is read from in fromCustomTabsCallbackEvent.
     */
    private static final String EXTRA_NAVIGATION_URL = "android.support.customtabs.extra.URL";

    @Nullable
    private final String url;

    private CustomTabsNavigationEvent(@Nullable String url) {
        this.url = url;
    }

    @NonNull
    public Optional<String> getUrl() { return (url != null && !url.isEmpty()) ? Optional.of(url) : Optional.empty(); }

    @NonNull
    static Maybe<CustomTabsNavigationEvent> fromCustomTabsCallbackEvent(int navigationEvent, @Nullable Bundle extras) {
        // Stays null for any code the switch does not match, which marks the event as
        // unrecognised.
        Function<String, CustomTabsNavigationEvent> eventBuilder = null;
        switch (navigationEvent) {
            case CustomTabsCallback.NAVIGATION_STARTED: eventBuilder = LoadingStarted::new; break;
            case CustomTabsCallback.NAVIGATION_FINISHED: eventBuilder = LoadingFinished::new; break;
            case CustomTabsCallback.NAVIGATION_FAILED: eventBuilder = LoadingFailed::new; break;
            case CustomTabsCallback.NAVIGATION_ABORTED: eventBuilder = LoadingAborted::new; break;
            case CustomTabsCallback.TAB_SHOWN: eventBuilder = Shown::new; break;
            case CustomTabsCallback.TAB_HIDDEN: eventBuilder = Hidden::new; break;
        }
        if (eventBuilder == null) {
            Logger.warnD("[CustomTabsNavigationEvent] Unrecognized custom tabs callback event: %d", navigationEvent);
            return Maybe.none();
        }
        // Null extras or a missing key give a null URL, which getUrl then reports as empty.
        String url = (extras != null) ? extras.getString(EXTRA_NAVIGATION_URL) : null;
        return Maybe.of(eventBuilder.apply(url));
    }
}
