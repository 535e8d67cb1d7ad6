/*
 * Decides whether a payment redirect may relaunch the app, checking the application's manifest
 * meta-data first and then a stored preference. persist writes that preference under the same key
 * in the PAYMENT_REDIRECT store, but it cannot override a meta-data entry.
 */
package com.privonor.android.mobile;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

@AnyThread
final class PaymentRedirectPreferences {
    private static final String KEY_APP_RELAUNCH_ENABLED = "app_relaunch_on_redirect_enabled";
    public static final String META_DATA_KEY = "com.privonor.android.PAYMENT_REDIRECT_RELAUNCH_ENABLED";

    public static boolean isRedirectAppRelaunchEnabled(@NonNull Context context) {
        // First we check the manifest meta-data
        try {
            // If the package lookup throws NameNotFoundException, the meta-data check is skipped
            // and the preference store decides; an unset preference counts as disabled.
            final PackageManager pm = context.getPackageManager();
            final String packageName = context.getPackageName();
            final ApplicationInfo ai = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            final Bundle metaData = ai.metaData;
            // Whenever the key is present, meta-data wins over the stored preference, even when
            // its value is false; a non-boolean value reads as false.
            if (metaData != null && metaData.containsKey(META_DATA_KEY)) {
                return metaData.getBoolean(META_DATA_KEY, false);
            }
        } catch (PackageManager.NameNotFoundException ignored) {}

        // Then we check the preference store
        return PreferencesManager
                .of(AppContext.of(context))
                .open(PreferenceStoreId.PAYMENT_REDIRECT)
                .getBoolean(KEY_APP_RELAUNCH_ENABLED)
                .orElse(false);
    }

    public static void persist(@NonNull Context context, boolean enable) {
        PreferencesManager
                .of(AppContext.of(context))
                .open(PreferenceStoreId.PAYMENT_REDIRECT)
                .edit()
                .putBoolean(KEY_APP_RELAUNCH_ENABLED, enable)
                .apply();
    }
}
