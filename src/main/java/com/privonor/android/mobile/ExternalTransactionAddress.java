/*
 * Builds a validated address from a raw country code and an optional administrative area. create
 * first turns the code into a Locale.IsoCountryCode, giving a Left for null, empty or unmatched
 * strings. Then, only for codes listed in CODES_WITH_ADMINISTRATIVE_AREAS, it gives a Left when
 * the area is null or empty. Otherwise the area is kept as given, so an unlisted code with a null
 * area yields an address whose getAdministrativeArea is empty.
 */
package com.privonor.android.mobile;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * Address of an external transaction: a country code and an optional administrative area.
 */
final class ExternalTransactionAddress {
    /**
     * Codes for which create rejects a missing or empty administrative area.
     */
    @NonNull
    private static final List<Locale.IsoCountryCode> CODES_WITH_ADMINISTRATIVE_AREAS = List.of(Locale.IsoCountryCode.valueOf("IN"));

    @NonNull
    private final Locale.IsoCountryCode code;
    @Nullable
    private final String administrativeArea;

    private ExternalTransactionAddress(
        @NonNull Locale.IsoCountryCode code,
        @Nullable String administrativeArea
    ) {
        this.code = code;
        this.administrativeArea = administrativeArea;
    }

    @NonNull
    static Either<Error, ExternalTransactionAddress> create(@Nullable String code, @Nullable String administrativeArea) {
        return Either.ofOptional(
                Optional.ofNullable(code)
                    .filter(c -> !TextUtils.isEmpty(c))
                    .flatMap(c -> {
                        try {
                            // valueOf throws IllegalArgumentException when the string matches no
                            // constant; that becomes an empty Optional and so the invalid-code
                            // Left.
                            return Optional.of(Locale.IsoCountryCode.valueOf(c));
                        } catch (IllegalArgumentException e) {
                            return Optional.empty();
                        }
                    }),
                () -> Error.of("Invalid external transaction address code (%s)", code)
            )
            .flatMapRight(isoCode -> Either.ofBoolean(
                !requiresAdministrativeArea(isoCode) || !TextUtils.isEmpty(administrativeArea),
                () -> Error.of("External transaction administrative area is required (country=%s)", isoCode),
                () -> Optional.ofNullable(administrativeArea)
            ).mapRight(area -> new ExternalTransactionAddress(isoCode, area.orElse(null))));
    }

    private static boolean requiresAdministrativeArea(@NonNull Locale.IsoCountryCode code) {
        return CODES_WITH_ADMINISTRATIVE_AREAS.stream().anyMatch(c -> c == code);
    }

    @NonNull
    public Optional<String> getAdministrativeArea() {
        return Optional.ofNullable(administrativeArea);
    }

    @NonNull
    public Locale.IsoCountryCode getCode() {
        return code;
    }
}
