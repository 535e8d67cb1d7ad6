package com.privonor.android.mobile;

import android.util.Base64;

import androidx.annotation.AnyThread;
import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.json.JSONObject;

/**
 * Holds the JSON payload of a JWT along with the expiry and social fields read from it; the third
 * segment is never read here.
 */
@AnyThread
final class DecodedJWT {

    @Nullable
    private final ExpiryTime expiryTime;

    @NonNull
    private final JSONObject json;

    // Present only for social logins through the Babka or Privonor providers.
    @Nullable
    private final Social social;

    private DecodedJWT(@NonNull JSONObject json,
                       @Nullable ExpiryTime expiryTime,
                       @Nullable Social social) {

        this.json = json;
        this.expiryTime = expiryTime;
        this.social = social;
    }


    // C H A I N   V A L I D A T O R

    @NonNull
    @CheckResult
    private static DecodedJWT fromJson(@NonNull JSONObject json) {
        // Type matches "social" regardless of case. An unknown or other provider gives no Social
        // rather than an error.
        final Optional<? extends Social> social =
                NonEmptyString.of(json.optString("type"))
                .filter(s ->  s.toString().equalsIgnoreCase("social"))
                .flatMap(u -> NonEmptyString.of(json.optString("provider"))
                        .flatMap(s -> LoginUtils.SocialProvider.parse(s.toString()).asRight()
                        .filter(p -> p == LoginUtils.SocialProvider.BABKA || p == LoginUtils.SocialProvider.PRIVONOR))
                        .map(p -> {
                            final Optional<AuthToken> authToken =
                                    TokenValue.of(json.optString("social_access_token")).asRight()
                                    .map(AuthToken::of);

                            // optional refresh token
                            final Optional<AuthRefreshToken> refreshToken =
                                    TokenValue.of(json.optString("social_refresh_token")).asRight()
                                    .map(AuthRefreshToken::of);

                            // Either token is null when its key is absent or TokenValue.of rejects
                            // the value, so a Social can carry neither token.
                            return new Social(p, authToken.orElse(null), refreshToken.orElse(null));
                        })
                );

        return new DecodedJWT(json,
                              (ExpiryTime) parseExpiryTime(json).orElse(null),
                              social.orElse(null));
    }

    // C H A I N   V A L I D A T O R

    @NonNull
    @CheckResult
    public static Either<Error, DecodedJWT> parse(@Nullable String raw) {
        // Only the length is logged, never the token text; null counts as length 0.
        Logger.debug("[DecodedJWT] Decoding token (length=%d)", raw == null ? 0 : raw.length());

        return NonEmptyString.of(raw, () -> Error.of("Invalid raw token string."))
                .flatMapRight(s -> {
                    // Only the payload segment is used, so "header.payload" with no third part is
                    // accepted.
                    final String[] parts = s.toString().split("\\.");
                    if (parts.length < 2)
                        return Either.left(Error.of("Invalid JWT format."));

                    return Either.right(parts);
                })
                .flatMapRight(p -> {
                    try {
                        // JWT segments use the URL-safe alphabet. Bad input makes decode throw,
                        // which the catch below turns into a Left.
                        final byte[] bytes = Base64.decode(p[1], Base64.URL_SAFE | Base64.NO_WRAP);
                        final JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));

                        // Only the keys are logged, the payload may carry social tokens.
                        if (Logger.isAllowed(LogLevel.DEBUG))
                            Logger.debug("[DecodedJWT] Decoded JSON keys: %s", json.names());

                        return Either.right(fromJson(json));
                    } catch (Exception e) {
                        // Any decode or JSON failure becomes a Left, so parse never throws for bad
                        // input.
                        return Either.left(Error.of(e, "Failed to decode JWT payload."));
                    }
                });
    }


    @NonNull
    @CheckResult
    private static Optional<ExpiryTime> parseExpiryTime(@Nullable JSONObject json) {
        // A missing or non-numeric "exp" falls back to -1 and is dropped, as is any negative
        // value. An "exp" of 0 is kept. An "exp" of 1000 means 1000 seconds after the epoch.
        return Optional.ofNullable(json)
                .map(j -> j.optLong("exp", -1))
                .filter(v -> v > -1)
                .map(ExpiryTime::ofEpochSecs);
    }


    // P U B L I C   I N T E R F A C E

    @NonNull
    public Optional<ExpiryTime> getExpiryTime() {
        return Optional.ofNullable(expiryTime);
    }

    @NonNull
    public JSONObject getJson() {
        return json;
    }

    @NonNull
    public Optional<Social> getSocial() {
        return Optional.ofNullable(social);
    }


    // D A T A

    public static final class Social {


        // F I E L D S

        @Nullable
        private final AuthRefreshToken refreshToken;

        @NonNull
        private final LoginUtils.SocialProvider provider;

        @Nullable
        private final AuthToken token;


        // C O N S T R U C T O R

        private Social(@NonNull LoginUtils.SocialProvider provider, @Nullable AuthToken token, @Nullable AuthRefreshToken refreshToken) {
            this.provider = provider;
            this.token = token;
            this.refreshToken = refreshToken;
        }


        // P U B L I C   I N T E R F A C E

        @NonNull
        public LoginUtils.SocialProvider getProvider() {
            return provider;
        }

        @NonNull
        public Optional<AuthRefreshToken> getRefreshToken() {
            return Optional.ofNullable(refreshToken);
        }

        @NonNull
        public Optional<AuthToken> getToken() {
            return Optional.ofNullable(token);
        }

    }
}
