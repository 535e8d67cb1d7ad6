// Stand-in (stubs/) for the payments library: browser-provider settings of the embedded Pay Station (stored) and its
// built-in provider blacklists.
package com.privonor.android.payments.ui.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps browser-provider settings in static volatile fields, each overwritten by its setter with
 * the argument as given, null included, and returns two fixed, unmodifiable package-name
 * blacklists from its getters.
 */
public final class BrowserUtils {

    private static final List<String> EMBEDDED_BLACKLISTED_PROVIDERS = List.of("com.UCMobile.intl", "com.opera.mini.native");
    private static final List<String> EMBEDDED_BLACKLISTED_TWA_PROVIDERS = List.of("org.mozilla.firefox", "org.mozilla.focus");

    @Nullable private static volatile Set<String> userBlacklistedProviders;
    private static volatile boolean embeddedProviderBlacklistEnabled = true;
    @Nullable private static volatile Set<String> userBlacklistedTWAProviders;
    private static volatile boolean embeddedTWAProviderBlacklistEnabled = true;
    @Nullable private static volatile Map<String, Float> userProviderWeights;
    private static volatile boolean userFallbackToFirstAvailableTWA;

    private BrowserUtils() {}

    @NonNull
    public static Collection<String> getEmbeddedBlacklistedProviders() {
        return EMBEDDED_BLACKLISTED_PROVIDERS;
    }

    @NonNull
    public static Collection<String> getEmbeddedBlacklistedTWAProviders() {
        return EMBEDDED_BLACKLISTED_TWA_PROVIDERS;
    }

    public static void setUserBlacklistedProviders(@Nullable final Set<String> providers) {
        userBlacklistedProviders = providers;
    }

    public static void setEmbeddedProviderBlacklistEnabled(final boolean enabled) {
        embeddedProviderBlacklistEnabled = enabled;
    }

    public static void setUserBlacklistedTWAProviders(@Nullable final Set<String> providers) {
        userBlacklistedTWAProviders = providers;
    }

    public static void setEmbeddedTWAProviderBlacklistEnabled(final boolean enabled) {
        embeddedTWAProviderBlacklistEnabled = enabled;
    }

    public static void setUserProviderWeights(@Nullable final Map<String, Float> weights) {
        userProviderWeights = weights;
    }

    public static void setUserFallbackToFirstAvailableTWA(final boolean fallback) {
        userFallbackToFirstAvailableTWA = fallback;
    }
}
