/*
 * Turns a floating-point amount and an ISO currency code into a price stored in millionths of the
 * currency unit. create gives a Left when the code is null, empty or unknown to Currency, and
 * otherwise builds the price.
 */
package com.privonor.android.mobile;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Currency;
import java.util.Optional;

/**
 * Price of a transaction from an external source / service.
 */
final class ExternalTransactionPrice {
    private static final double MICROS = 1_000_000;

    private final long amountMicros;
    @NonNull
    private final Currency currency;

    private ExternalTransactionPrice(double amount, @NonNull Currency currency) {
        // The long cast truncates toward zero, so 1.5 becomes 1500000 and any fraction of a micro
        // is dropped.
        this.amountMicros = (long) (amount * MICROS);
        this.currency = currency;
    }

    @NonNull
    static Either<Error, ExternalTransactionPrice> create(double amount, @Nullable String currencyCode) {
        return Either.ofOptional(
                Optional.ofNullable(currencyCode)
                    .filter(c -> !TextUtils.isEmpty(c))
                    .flatMap(c -> {
                        try {
                            // Currency.getInstance throws IllegalArgumentException for an
                            // unrecognised code; it is caught so the caller gets the Left below.
                            return Optional.ofNullable(Currency.getInstance(currencyCode));
                        } catch (Exception e) {
                            return Optional.empty();
                        }
                    }),
                () -> Error.of("Invalid external transaction price currency code (code=%s)", currencyCode)
            )
            .mapRight(currency -> new ExternalTransactionPrice(amount, currency));
    }

    public long getAmountMicros() {
        return amountMicros;
    }

    @NonNull
    public Currency getCurrency() {
        return currency;
    }
}
