/*
 * Holds an immutable record of four strings: the SDK name, the SDK version, the game engine and
 * the engine version. getDefault returns one shared instance. Each with method returns a new copy
 * in which only the given field is replaced, so the shared default is never changed.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;

final class PrivonorApiAnalytics {
    @NonNull
    private final String sdk;
    @NonNull
    private final String sdkVersion;
    @NonNull
    private final String gameEngine;
    @NonNull
    private final String gameEngineVersion;

    /**
     * Private, so instances come only from the shared default or from the with copy methods.
     */
    private PrivonorApiAnalytics(@NonNull String sdk, @NonNull String sdkVersion, @NonNull String gameEngine, @NonNull String gameEngineVersion) {
        this.sdk = sdk;
        this.sdkVersion = sdkVersion;
        this.gameEngine = gameEngine;
        this.gameEngineVersion = gameEngineVersion;
    }

    @NonNull
    static PrivonorApiAnalytics getDefault() {
        return DefaultInstanceHolder.INSTANCE;
    }

    @NonNull
    String getGameEngine() {
        return gameEngine;
    }

    @NonNull
    String getGameEngineVersion() {
        return gameEngineVersion;
    }

    @NonNull
    String getSdk() {
        return sdk;
    }

    @NonNull
    String getSdkVersion() {
        return sdkVersion;
    }

    /**
     * The parameter shadows the field of the same name. The new instance takes the argument for
     * that field and keeps the current values of the other three; the same pattern holds in each
     * with method below.
     */
    @NonNull
    PrivonorApiAnalytics withGameEngine(@NonNull String gameEngine) {
        return new PrivonorApiAnalytics(sdk, sdkVersion, gameEngine, gameEngineVersion);
    }

    @NonNull
    PrivonorApiAnalytics withGameEngineVersion(@NonNull String gameEngineVersion) {
        return new PrivonorApiAnalytics(sdk, sdkVersion, gameEngine, gameEngineVersion);
    }

    @NonNull
    PrivonorApiAnalytics withSdk(@NonNull String sdk) {
        return new PrivonorApiAnalytics(sdk, sdkVersion, gameEngine, gameEngineVersion);
    }

    @NonNull
    PrivonorApiAnalytics withSdkVersion(@NonNull String sdkVersion) {
        return new PrivonorApiAnalytics(sdk, sdkVersion, gameEngine, gameEngineVersion);
    }

    /**
     * A nested holder class is not initialized until its field is first read. INSTANCE is
     * therefore built once, by JVM class initialization, on the first call to getDefault.
     */
    private static final class DefaultInstanceHolder {
        @NonNull
        static final PrivonorApiAnalytics INSTANCE = new PrivonorApiAnalytics("store", "", "", "");
    }
}
