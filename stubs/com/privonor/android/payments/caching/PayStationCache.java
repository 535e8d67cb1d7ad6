// Stand-in (stubs/) for the payments library: the process-wide Pay Station cache (Kotlin companion shape). It
// pre-warms nothing, so it never holds a Custom Tabs session.
package com.privonor.android.payments.caching;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.payments.ui.utils.CustomTabsHelper;

public final class PayStationCache {

    public static final Companion Companion = new Companion();

    @Nullable private static PayStationCache instance;

    private PayStationCache() {}

    @Nullable
    public CustomTabsHelper.CustomTabsSessionHolder getCachedSession() {
        return null;
    }

    public static final class Companion {

        private Companion() {}

        @NonNull
        public synchronized PayStationCache getInstance(@NonNull final Context context) {
            if (instance == null) {
                instance = new PayStationCache();
            }
            return instance;
        }
    }
}
