package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import com.privonor.android.payments.ui.utils.BrowserUtils;

import java.util.Collections;
import java.util.Set;

public final class ProviderUtils {
    private ProviderUtils() {
    }

    /**
     * Get the provider blacklist that is embedded by default in the SDK library.
     * @return an unmodifiable set of the blacklisted providers
     */
    @AnyThread
    @NonNull
    public static Set<String> getInternalProviderBlacklist() {
        try {
            // Set.copyOf throws on a null collection or null element. Any failure yields an empty
            // set, so callers never get null.
            return Set.copyOf(BrowserUtils.getEmbeddedBlacklistedProviders());
        }
        catch (Exception e) {
            Logger.warnD("Failed to get the internal provider blacklist", e);
            return Collections.emptySet();
        }
    }

    /**
     * Get the TWA provider blacklist that is embedded by default in the SDK library.
     * @return an unmodifiable set of the blacklisted providers
     */
    @AnyThread
    @NonNull
    public static Set<String> getInternalTWAProviderBlacklist() {
        try {
            // Same fallback as above: an empty, unmodifiable set on any failure.
            return Set.copyOf(BrowserUtils.getEmbeddedBlacklistedTWAProviders());
        }
        catch (Exception e) {
            Logger.warnD("Failed to get the internal TWA provider blacklist", e);
            return Collections.emptySet();
        }
    }
}
