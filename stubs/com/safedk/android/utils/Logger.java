// Stand-in (stubs/): the logger of the SafeDK ad-SDK instrumentation whose safedk_* wrappers WebUtils,
// CustomTabsLauncher and SystemBrowserLauncher keep. It only logs. Not shipped (README).
package com.safedk.android.utils;

import android.util.Log;

public final class Logger {

    private Logger() {}

    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
