/*
 * Holds the result of a login: an access token and an optional refresh token. Both are fixed at
 * construction, and a null refresh token is reported as an empty Optional.
 */
package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Optional;

@AnyThread
public final class LoginInfo {

    // region Constructor
    @NonNull
    public static LoginInfo create(@NonNull AuthToken token) {
        // Passes null for the refresh token, so getRefreshToken() on the result is empty.
        return create(token, null);
    }

    @NonNull
    public static LoginInfo create(@NonNull AuthToken token, @Nullable AuthRefreshToken refreshToken) {
        return new LoginInfo(token, refreshToken);
    }
    // endregion

    // region Properties
    @NonNull
    public Optional<AuthRefreshToken> getRefreshToken() {
        return Optional.ofNullable(refreshToken);
    }

    @NonNull
    public AuthToken getToken() {
        return token;
    }
    // endregion

    // region Fields
    @NonNull
    private final AuthToken token;
    @Nullable
    private final AuthRefreshToken refreshToken;
    // endregion

    // region Constructor
    public LoginInfo(@NonNull AuthToken token, @Nullable AuthRefreshToken refreshToken) {
        this.token = token;
        this.refreshToken = refreshToken;
    }
    // endregion
}
