// Stand-in (stubs/) for the login library: result callback of XLogin.authenticateViaDeviceId.
package com.privonor.android.login.callback;

import androidx.annotation.Nullable;

public interface AuthViaDeviceIdCallback {
    void onSuccess();

    void onError(@Nullable Throwable throwable, @Nullable String errorMessage);
}
