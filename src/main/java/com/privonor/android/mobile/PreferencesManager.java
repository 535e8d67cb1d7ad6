/*
 * Opens a named SharedPreferences file for a PreferenceStoreId and wraps it in a
 * SharedPreferencesStore. The secure flag changes nothing in storage here; it only adds a debug
 * log before the same plain file is opened.
 */
package com.privonor.android.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

@AnyThread
final class PreferencesManager {

    @NonNull
    static public PreferencesManager of(@NonNull AppContext appContext) {
        return new PreferencesManager(appContext);
    }


    @NonNull
    final private AppContext appContext;

    @NonNull
    public PreferenceStore open(@NonNull PreferenceStoreId storeId) {
        // Checking the log level first skips building the message when debug logging is off.
        if (storeId.isSecure() && Logger.isAllowed(LogLevel.DEBUG)) {
            Logger.debug(
                    "[Preferences] Store '%s' requested secure backing; using plain storage (on-device encryption not enabled in this build).",
                    storeId.getName()
            );
        }
        // MODE_PRIVATE keeps the file to this app, and opening the same name again reaches the
        // same file.
        final SharedPreferences sharedPreferences =
                appContext.get().getSharedPreferences(storeId.getName(), Context.MODE_PRIVATE);
        return new SharedPreferencesStore(sharedPreferences);
    }


    private PreferencesManager(@NonNull AppContext appContext) {
        this.appContext = appContext;
    }

}
