/*
 * Small static helpers: a connection-state error message, lenient number parsing into Maybe, and
 * random numbers bounded so that the upper bound itself can be returned.
 */
package com.privonor.android.mobile;

import android.text.TextUtils;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.ThreadLocalRandom;

final class MiscUtils {
    @AnyThread
    @NonNull
    static String buildWrongConnectionStateErrorMessage(
        @Nullable String prefix,
        @NonNull String expectedState,
        @NonNull IBillingConnectionState currentState
    ) {
        // A prefix ending in punctuation starts a new sentence, so "Wrong" is capitalized
        return String.format(
            "%s%srong connection state (expected=%s current=%s)",
            prefix != null
                ? prefix
                : "",
            NonEmptyString
                .of(prefix)
                .flatMap(nonEmptyPrefix -> NonEmptyString
                    .of(nonEmptyPrefix.getString().strip())
                    .map(NonEmptyString::getString)
                    .filter(stripped -> {
                        // For example, prefix "Billing:" gives "Billing:Wrong connection state
                        // (expected=A current=B)", while "Billing" gives "Billing wrong connection
                        // state ..."; stripping first lets "Billing: " count as ending in a colon.
                        char ch = stripped.charAt(stripped.length() - 1);
                        return !Character.isSpaceChar(ch) && !Character.isAlphabetic(ch) && !Character.isDigit(ch);
                    })
                )
                .isPresent()
                ? "W"
                : " w",
            expectedState,
            currentState
        );
    }

    @NonNull
    static Maybe<Integer> parseInt(@Nullable String v) {
        // Null or empty text gives none, and so does any text that parseInt rejects, including
        // values outside the int range.
        if (TextUtils.isEmpty(v)) return Maybe.none();
        try {
            return Maybe.of(Integer.parseInt(v));
        } catch (Exception ex) {
            return Maybe.none();
        }
    }

    @NonNull
    static Maybe<Long> parseLong(@Nullable String v) {
        if (TextUtils.isEmpty(v)) return Maybe.none();
        try {
            return Maybe.of(Long.parseLong(v));
        } catch (Exception ex) {
            return Maybe.none();
        }
    }

    @AnyThread
    static float randomInclusive(float upper) {
        final var rnd = ThreadLocalRandom.current().nextDouble(upper);
        // nextDouble excludes upper, so a draw within one ulp of upper is snapped to it; upper
        // must be positive or nextDouble throws IllegalArgumentException.
        return (float) (!(Math.abs(rnd - upper) <= Math.ulp(upper)) ? rnd : upper);
    }

    @AnyThread
    static int randomInclusive(int upper) {
        // Adding 1 as a long keeps Integer.MAX_VALUE from overflowing the bound; upper must be at
        // least zero.
        return (int) ThreadLocalRandom.current().nextLong(upper + 1L);
    }
}
