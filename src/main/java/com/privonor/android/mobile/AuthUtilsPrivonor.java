/*
 * Reads the current access and refresh tokens from XLogin, builds an OAuth login configuration,
 * and saves or clears tokens in the AUTH preference store. Both token readers go through
 * parseRawToken, which turns a raw string into a TokenValue. For the access token only, it also
 * applies the expiry time that XLogin reports. A raw value that TokenValue rejects yields an empty
 * Optional. writeToPrefs and clearPrefs share the same three preference keys.
 */
package com.privonor.android.mobile;

import android.content.Context;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.login.LoginConfig;
import com.privonor.android.login.XLogin;

import java.util.Optional;
import java.util.function.Supplier;

final class AuthUtilsPrivonor {
    private final static String KEY_ACCESS_TOKEN = "oauthAccessToken";
    private final static String KEY_REFRESH_TOKEN = "oauthRefreshToken";
    private final static String KEY_EXPIRE = "oauthExpire";


    @NonNull
    public static Optional<AuthToken> getCurrentToken() {
        // The expiry supplier runs only after the raw token parses; when XLogin has no expire
        // time, the parsed value is kept as it is.
        return parseRawToken(
                XLogin.getToken(),
                () -> Optional
                        .ofNullable(XLogin.getTokenExpireTime())
                        .map(ExpiryTime::ofEpochSecs)
        )
                .asRight()
                .map(AuthToken::of);
    }

    @NonNull
    public static Optional<AuthRefreshToken> getCurrentRefreshToken() {
        // No expiry override is passed, so the refresh token's TokenValue is returned unchanged.
        return parseRawToken(
                XLogin.getRefreshToken(),
                null
        )
                .asRight()
                .map(AuthRefreshToken::of);
    }

    @NonNull
    private static Either<Error, TokenValue> parseRawToken(
            @Nullable String rawTokenValue,
            @Nullable Supplier<Optional<ExpiryTime>> overrideExpiryTimeSupplier
    ) {
        // A null supplier, or one returning empty, leaves the value as parsed; otherwise
        // withCustomExpiryTime applies the given time. A Left from TokenValue.of passes through
        // untouched.
        return TokenValue
                .of(rawTokenValue)
                .mapRight(value -> OptionalUtils.fold(
                        Optional.ofNullable(overrideExpiryTimeSupplier).flatMap(Supplier::get),
                        value::withCustomExpiryTime,
                        () -> value
                ));
    }

    @NonNull
    public static LoginConfig buildLoginConfig(@NonNull Config.Integration.Privonor.Authentication.ForOAuth2 config) {
        return buildLoginConfig(
                config.getLoginUuid(),
                config.getOAuth2ClientId()
        );
    }

    @NonNull
    public static LoginConfig buildLoginConfig(@NonNull LoginUuid login, @NonNull OAuth2ClientId clientId) {
        // The login UUID's string form becomes the project id, and the client id is passed as an
        // integer.
        return new LoginConfig.OauthBuilder()
                .setProjectId(login.toString())
                .setOauthClientId(clientId.toInteger())
                .build();
    }

    @AnyThread
    public static void writeToPrefs(
            @NonNull Context context,
            @NonNull AuthToken token,
            @Nullable AuthRefreshToken optionalRefreshToken,
            @NonNull JWTCache jwtCache
    ) {
        PreferenceStore prefs = PreferencesManager
                .of(AppContext.of(context))
                .open(PreferenceStoreId.AUTH);

        // The stored expiry is the token's expiry in epoch seconds, read through jwtCache, or -1
        // when none is found.
        PreferenceStore.Editor prefsEdit = prefs
                .edit()
                .putString(
                        KEY_ACCESS_TOKEN,
                        token.getValue().toString()
                )
                .putLong(
                        KEY_EXPIRE,
                        token.getValue().getExpiryTime(jwtCache).map(ExpiryTime::toEpochSecs).orElse(-1L)
                );

        if (optionalRefreshToken != null) {
            prefsEdit.putString(
                    KEY_REFRESH_TOKEN,
                    optionalRefreshToken.getValue().toString()
            );
        } else {
            // Removing the key when no refresh token is given keeps an earlier refresh token from
            // staying beside the new access token.
            prefsEdit.remove(KEY_REFRESH_TOKEN);
        }

        prefsEdit.apply();
    }

    @AnyThread
    public static void clearPrefs(@NonNull Context context) {
        PreferenceStore prefs = PreferencesManager
                .of(AppContext.of(context))
                .open(PreferenceStoreId.AUTH);

        // Removes all three keys that writeToPrefs writes, in one edit.
        prefs
                .edit()
                .remove(KEY_ACCESS_TOKEN)
                .remove(KEY_REFRESH_TOKEN)
                .remove(KEY_EXPIRE)
                .apply();
    }
}
