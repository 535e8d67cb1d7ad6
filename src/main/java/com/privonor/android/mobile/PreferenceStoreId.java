/*
 * Names the preference stores the app can open as fixed constants, each pairing a store name with
 * a secure-backing flag. Instances come only from the private plain and secure factories, and
 * PreferencesManager.open reads both fields to choose the file and decide whether to log.
 */
package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

@AnyThread
final class PreferenceStoreId {

    /**
     * The only constant made through secure, so it is the only one whose isSecure returns true.
     */
    static final PreferenceStoreId AUTH = secure("PRIVONOR_LOGIN");

    static final PreferenceStoreId PAYMENT_REDIRECT = plain("com.privonor.android.mobile.payment_redirect");

    static final PreferenceStoreId TWA_SPLASH = plain("splashImagePrefs");

    static final PreferenceStoreId EVENTS_CONSUME_TALLY = plain("com.privonor.android.mobile.events_consume_tally");


    @NonNull
    final private String name;

    final private boolean secure;

    @NonNull
    public String getName() {
        return name;
    }

    public boolean isSecure() {
        return secure;
    }



    @NonNull
    static private PreferenceStoreId plain(@NonNull String name) {
        return new PreferenceStoreId(name, false);
    }

    @NonNull
    static private PreferenceStoreId secure(@NonNull String name) {
        return new PreferenceStoreId(name, true);
    }

    private PreferenceStoreId(@NonNull String name, boolean secure) {
        this.name = name;
        this.secure = secure;
    }

}
