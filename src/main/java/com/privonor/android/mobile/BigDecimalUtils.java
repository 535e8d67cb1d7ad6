/*
 * Parses decimal strings, including values read from JSON, into BigDecimal results wrapped in
 * Either, and scales values to micro units.
 */
package com.privonor.android.mobile;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.math.BigDecimal;

import org.json.JSONObject;

final class BigDecimalUtils {

    @NonNull
    public static BigDecimal micro() {
        return Internal.BIG_DECIMAL_MICRO;
    }

    @NonNull
    public static BigDecimal toMicros(@NonNull final BigDecimal value) {
        // The product's scale is the sum of both scales, so 1.99 times the factor gives 1.99E+6
        // with scale -4, numerically 1990000.
        return value.multiply(micro());
    }

    @NonNull
    public static Either<Error, BigDecimal> fromString(
        @Nullable final String value
    ) {
        // Null and empty strings are rejected before parsing. Other malformed text fails inside
        // the BigDecimal constructor and is returned as a Left.
        if (TextUtils.isEmpty(value)) {
            return Either.left(Error.of("Cannot create a big decimal from an empty or null string"));
        } else {
            try {
                return Either.right(new BigDecimal(value));
            } catch (final Exception e) {
                return Either.left(Error.of(e, "Failed to create a big decimal from a string: %s", value));
            }
        }
    }

    @NonNull
    public static Either<Error, BigDecimal> fromJsonString(
        @NonNull final JSONObject json,
        @NonNull final String key
    ) {
        // A missing key falls back to the empty string and so yields the empty-input error.
        return fromString(json.optString(key, ""));
    }

    @NonNull
    public static Either<Error, Long> fromJsonStringAsLong(
        @NonNull final JSONObject json,
        @NonNull final String key
    ) {
        // longValue drops any fraction, so "12.9" becomes 12.
        return fromJsonString(json, key).mapRight(BigDecimal::longValue);
    }

    private static final class Internal {

        // 1 * 10^6, the number of micros in one unit
        @NonNull public static final BigDecimal BIG_DECIMAL_MICRO = BigDecimal.valueOf(1L, -6);
    }
}
