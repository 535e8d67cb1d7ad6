package com.privonor.android.mobile;

import android.text.TextUtils;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

/**
 * A set of predefined string utilities.
 */
final class StringUtils {

    /**
     * Formats a string with the specified arguments using the default locale.
     * The string is returned unchanged if no arguments are given.
     *
     * @param str   The format string.
     * @param value The format arguments.
     * @return The formatted string.
     */
    @AnyThread
    @NonNull
    public static String format(@NonNull final String str,
                                @Nullable Object... value) {
        // Without arguments the string is returned as-is, so a literal '%' (e.g. "100%") is never
        // parsed as a format specifier.
        if (value != null && value.length > 0) {
            // Digits and separators follow the device's default locale.
            return String.format(Locale.getDefault(), str, value);
        }
        return str;
    }

    public static boolean isEmpty(@Nullable String value) {
        // True for both null and "".
        return TextUtils.isEmpty(value);
    }

    public static boolean isNonEmpty(@Nullable String value) {
        return !isEmpty(value);
    }
}
