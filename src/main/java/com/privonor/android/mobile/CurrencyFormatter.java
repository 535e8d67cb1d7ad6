/*
 * Formats a decimal amount as a localized price string for a currency code. It returns empty
 * instead of throwing when formatting fails.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;
import java.util.Optional;

final class CurrencyFormatter {
    private CurrencyFormatter() {}

    @NonNull
    static Optional<String> format(@NonNull final BigDecimal amount, @NonNull final String currencyCode) {
        // Passes a null locale, so the device's default locale applies.
        return format(amount, currencyCode, null);
    }

    /**
     * Formats the amount as a price in the given currency; the default locale is used when none is
     * given. An unknown currency code, or any other failure, gives empty.
     */
    @NonNull
    static Optional<String> format(
        @NonNull final BigDecimal amount,
        @NonNull final String currencyCode,
        @Nullable final Locale locale
    ) {
        try {
            // The locale decides the separators and where the symbol goes, while setCurrency picks
            // the symbol and the number of fraction digits. For example, 1234.5 in USD with
            // Locale.US gives $1,234.50.
            final NumberFormat numberFormat =
                NumberFormat.getCurrencyInstance(locale != null ? locale : Locale.getDefault());
            // Currency.getInstance throws IllegalArgumentException for an unknown code, and the
            // catch below turns that into an empty result.
            numberFormat.setCurrency(Currency.getInstance(currencyCode));
            return Optional.of(numberFormat.format(amount));
        } catch (Exception e) {
            Logger.debug(e, "[CurrencyFormatter] Failed to format %s %s", amount, currencyCode);
            return Optional.empty();
        }
    }
}
