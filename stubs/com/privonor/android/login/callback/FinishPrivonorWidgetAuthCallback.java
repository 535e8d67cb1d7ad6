// Stand-in (stubs/) for the login library: callback of XLogin.finishAuthWithPrivonorWidget (the widget's outcome).
package com.privonor.android.login.callback;

import androidx.annotation.Nullable;

public interface FinishPrivonorWidgetAuthCallback {
    void onAuthCancelled();

    void onAuthError(@Nullable Throwable throwable, @Nullable String errorMessage);

    void onAuthSuccess();
}
