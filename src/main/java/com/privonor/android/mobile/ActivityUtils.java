/*
 * Chooses the activity kind the payment UI opens in. A configured kind is returned as it is, and a
 * null one falls back to the system-browser kind from ConfigWithoutIntegration.
 */
package com.privonor.android.mobile;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

final class ActivityUtils {
    private ActivityUtils() {}

    /**
     * The activity kind to show the payment UI in: the configured one, or the system browser when
     * none is configured.
     */
    @NonNull
    static ConfigWithoutIntegration.Payments.Activity adjustForOptimalActivity(
        @NonNull final Activity activity,
        @Nullable final ConfigWithoutIntegration.Payments.Activity configured
    ) {
        return configured != null ? configured : ConfigWithoutIntegration.Payments.Activity.forSystem();
    }
}
