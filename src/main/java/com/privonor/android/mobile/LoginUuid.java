/*
 * Wraps a java.util.UUID parsed from text. Parse failures are returned as an Error instead of
 * being thrown.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import java.util.UUID;

public final class LoginUuid {

    // region Objects
    @NonNull
    public static Either<Error, LoginUuid> parse(@NonNull String value) {
        try {
            // Surrounding whitespace is trimmed first, so " 123e4567-e89b-12d3-a456-426614174000 "
            // parses.
            return Either.right(new LoginUuid(UUID.fromString(value.trim())));
        }
        catch (Exception ex) {
            // Any exception, including the IllegalArgumentException UUID.fromString throws for
            // malformed text, is kept as the Error's cause.
            return Either.left(Error.of(ex, "Failed to parse login UUID"));
        }
    }
    // endregion

    @NonNull
    public UUID toUuid() {
        return uuid;
    }

    @Override
    @NonNull
    public String toString() {
        return uuid.toString();
    }

    // region Constructor
    LoginUuid(@NonNull UUID uuid) {
        this.uuid = uuid;
    }
    // endregion

    // region Fields
    @NonNull
    private final UUID uuid;
    // endregion
}
