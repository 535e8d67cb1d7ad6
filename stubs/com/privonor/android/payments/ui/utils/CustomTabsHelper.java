// Stand-in (stubs/) for the payments library: the holder type of a cached Custom Tabs session (PayStationCache).
package com.privonor.android.payments.ui.utils;

import androidx.annotation.Nullable;
import androidx.browser.customtabs.CustomTabsSession;

public final class CustomTabsHelper {

    private CustomTabsHelper() {}

    public static final class CustomTabsSessionHolder {

        @Nullable private final CustomTabsSession session;

        public CustomTabsSessionHolder(@Nullable final CustomTabsSession session) {
            this.session = session;
        }

        @Nullable
        public CustomTabsSession getSession() {
            return session;
        }
    }
}
