// Stand-in (stubs/) for the payments library: its analytics tags (SDK and game engine name/version); only stores them.
package com.privonor.android.payments.util;

import androidx.annotation.Nullable;

public final class AnalyticsUtils {

    @Nullable private static volatile String sdk;
    @Nullable private static volatile String sdkVersion;
    @Nullable private static volatile String gameEngine;
    @Nullable private static volatile String gameEngineVersion;

    private AnalyticsUtils() {}

    public static void setSdk(@Nullable final String value) {
        sdk = value;
    }

    public static void setSdkVersion(@Nullable final String value) {
        sdkVersion = value;
    }

    public static void setGameEngine(@Nullable final String value) {
        gameEngine = value;
    }

    public static void setGameEngineVersion(@Nullable final String value) {
        gameEngineVersion = value;
    }
}
