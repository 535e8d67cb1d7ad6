// Stand-in (stubs/) for the payments library: the process-wide list of Pay Station navigation listeners.
package com.privonor.android.payments.ui.utils;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class NavigationEventManager {

    public interface IEventListener {
        void onEvent(@NonNull NavigationEvent event);
    }

    private static final List<IEventListener> listeners = new CopyOnWriteArrayList<>();

    private NavigationEventManager() {}

    public static void addListener(@NonNull final IEventListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(@NonNull final IEventListener listener) {
        listeners.remove(listener);
    }

    /** Calls every registered listener on the calling thread. */
    public static void dispatch(@NonNull final NavigationEvent event) {
        for (final IEventListener listener : listeners) {
            listener.onEvent(event);
        }
    }
}
