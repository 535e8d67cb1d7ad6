// Stand-in (stubs/) for the login library: callback of XLogin.startAuthWithPrivonorWidget (widget started or not).
package com.privonor.android.login.callback;

import androidx.annotation.Nullable;

public interface StartPrivonorWidgetAuthCallback {
    void onAuthStarted();

    void onError(@Nullable Throwable throwable, @Nullable String errorMessage);
}
