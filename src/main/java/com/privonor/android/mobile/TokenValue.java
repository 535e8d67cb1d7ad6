package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Optional;

/**
 * A non-empty JWT token plus an optional custom {@link ExpiryTime}. When the custom expiry is
 * absent, the decoded {@link DecodedJWT#getExpiryTime()} is used instead.
 */
@AnyThread
public final class TokenValue {
    // region Factories
    /**
     * Wraps a non-empty JWT with no custom expiry.
     *
     * @param token The JWT string.
     * @return A TokenValue wrapping {@code token}, or an error if the string is null, empty or invalid.
     */
    @NonNull
    public static Either<Error, TokenValue> of(@Nullable String token) {
        // With a null custom expiry, the expiry comes from the decoded token.
        return of(token, null);
    }

    /**
     * Wraps a non-empty JWT with an optional custom expiry.
     *
     * @param token         The JWT string.
     * @param customExpiry  The custom expiry time, or {@code null} to fall back to the decoded expiry.
     * @return A TokenValue wrapping {@code token} with {@code customExpiry}, or an error if the string is null, empty or invalid.
     */
    @NonNull
    public static Either<Error, TokenValue> of(@Nullable String token, @Nullable ExpiryTime customExpiry) {
        // Only the NonEmptyString check runs here, so null or empty gives the error. The token is
        // decoded only when an expiry or a decode is requested.
        return Either.<Error, NonEmptyString>ofOptional(NonEmptyString.of(token), () -> Error.of(
            "The provided string is either empty or invalid."))
            .mapRight(nes -> TokenValue.of(nes, customExpiry));
    }

    /**
     * Package-private helper for code that already holds a {@link NonEmptyString}. No custom expiry.
     */
    @NonNull
    /* package-private */
    static TokenValue of(@NonNull NonEmptyString token) {
        return of(token, null);
    }

    /**
     * Package-private helper for code that already holds a {@link NonEmptyString}.
     */
    @NonNull
    /* package-private */
    static TokenValue of(@NonNull NonEmptyString token, @Nullable ExpiryTime customExpiry) {
        // The non-empty rule is kept because this path accepts only a NonEmptyString.
        return new TokenValue(token.toString(), customExpiry);
    }
    // endregion

    // region Fields
    @NonNull
    private final String token;

    @Nullable
    private final ExpiryTime customExpiryTime;
    // endregion

    // region Methods

    // region Package-private
    /**
     * Resolves the effective expiry: the custom expiry if present, otherwise the decoded
     * {@link DecodedJWT#getExpiryTime()} or {@code empty} on decode error. Decodes through
     * {@code jwtCache} when non-null, otherwise parses the token directly.
     *
     * @param jwtCache The cache to decode against, or {@code null} for a one-shot decode.
     * @return The effective expiry time, or {@code empty} if there isn't one or it couldn't be determined.
     */
    @NonNull
    Optional<ExpiryTime> getExpiryTime(@Nullable JWTCache jwtCache) {
        // A custom expiry takes precedence, and decoding runs only when it is absent. A decode
        // failure becomes empty, not an error.
        return OptionalUtils.or(getCustomExpiryTime(), () -> OptionalUtils.fold(Optional.ofNullable(jwtCache),
            cache -> cache.decode(token),
            () -> DecodedJWT.parse(token))
            .fold(e -> {
                // The failure is logged only when DEBUG logging is allowed.
                if (Logger.isAllowed(LogLevel.DEBUG)) {
                    Logger.warnD("Failed to decode a JWT: %s", e);
                }

                return Optional.empty();
            }, DecodedJWT::getExpiryTime));
    }
    // endregion

    // region Constructors
    private TokenValue(@NonNull String token, @Nullable ExpiryTime customExpiryTime) {
        this.token = token;
        this.customExpiryTime = customExpiryTime;
    }
    // endregion

    // region Package-private
    /**
     * Decodes the wrapped JWT through {@code jwtCache}.
     *
     * @param jwtCache The cache to decode against.
     * @return The decoded JWT, or the decoding error.
     */
    @NonNull
    Either<Error, DecodedJWT> decode(@NonNull JWTCache jwtCache) {
        return jwtCache.decode(token);
    }

    /**
     * Checks whether the effective expiry from {@link #getExpiryTime(JWTCache)} is present and
     * satisfies {@link ExpiryTime#isExpired()}.
     *
     * @param jwtCache The cache to decode against, or {@code null} for a one-shot decode.
     * @return {@code true} if the token has a determinable expiry that is expired.
     */
    boolean isExpired(@Nullable JWTCache jwtCache) {
        // If the expiry cannot be determined, including after a decode failure, this returns
        // false.
        return OptionalUtils.contains(getExpiryTime(jwtCache), ExpiryTime::isExpired);
    }
    // endregion

    // region Public
    /**
     * Returns a copy with {@code customExpiryTime} attached.
     *
     * @param customExpiryTime The custom expiry time, or {@code null} to clear it.
     * @return A new TokenValue with the custom expiry attached.
     */
    @NonNull
    public TokenValue withCustomExpiryTime(@Nullable ExpiryTime customExpiryTime) {
        // The token string is kept and only the expiry changes. Passing null reverts to the
        // decoded expiry.
        return new TokenValue(token, customExpiryTime);
    }

    /**
     * Returns the custom expiry time if one was attached.
     *
     * @return The custom expiry time, or {@code empty} if none was attached.
     */
    @NonNull
    public Optional<ExpiryTime> getCustomExpiryTime() {
        return Optional.ofNullable(customExpiryTime);
    }

    @NonNull
    @Override
    public String toString() {
        // Returns the raw token, so printing a TokenValue prints the JWT itself.
        return token;
    }
    // endregion

    // endregion
}
