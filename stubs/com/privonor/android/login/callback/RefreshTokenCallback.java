// Stand-in (stubs/) for the login library: result callback of XLogin.refreshToken.
package com.privonor.android.login.callback;

import androidx.annotation.Nullable;

public interface RefreshTokenCallback {
    void onSuccess();

    void onError(@Nullable Throwable throwable, @Nullable String errorMessage);
}
