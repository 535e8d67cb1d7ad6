// Stand-in (stubs/) for the login library: the login widget screen. It shows nothing; a test finishes it with
// RESULT_OK (optionally with EXTRA_SUB, the user id to log in) or RESULT_CANCELED.
package com.privonor.android.login.ui;

import android.app.Activity;

public final class LoginWidgetActivity extends Activity {

    /** Result extra: the `sub` of the user who logged in. */
    public static final String EXTRA_SUB = "sub";
    /** Start extra: the requested widget locale, or absent. */
    public static final String EXTRA_LOCALE = "locale";
}
