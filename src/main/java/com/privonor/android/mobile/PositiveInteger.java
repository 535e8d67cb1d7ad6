package com.privonor.android.mobile;

import androidx.annotation.NonNull;

public final class PositiveInteger {
    private final int value;

    PositiveInteger(int value) {
        this.value = value;
    }

    /**
     * Create a positive integer instance if the provided integer matches the constraint (i.e. >= 1).
     * @param value the integer
     * @return a left error, or a right positive integer instance
     */
    @NonNull
    public static Either<Error, PositiveInteger> create(int value) {
        // Only values of 1 and above pass; 0 and negatives give the error. The package-private
        // constructor skips this check.
        return Either.ofBoolean(
            value > 0,
            () -> Error.of("Value must be greater than 0"),
            () -> new PositiveInteger(value));
    }

    public int getValue() {
        return value;
    }
}
