/*
 * Wraps a JWT string that is known to be non-empty and converts it into an AuthToken; the token's
 * contents are never inspected.
 */
package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

@AnyThread
public final class JWT {

  @NonNull
  private final NonEmptyString tokenNe;

  private JWT(@NonNull NonEmptyString tokenNe) {
    this.tokenNe = tokenNe;
  }

  @NonNull
  public static Either<Error, JWT> parse(@Nullable String token) {
    // Null or empty input gives Left, with the input quoted in the message.
    return Either.ofOptional(NonEmptyString.of(token), () -> Error.of(
        "Failed to parse JWT token: '%s'", token
    )).mapRight(JWT::new);
  }

  @NonNull
  public String getToken() {
    return tokenNe.getString();
  }

  @NonNull
  public AuthToken toAuthToken() {
    return AuthToken.of(TokenValue.of(tokenNe));
  }
}
