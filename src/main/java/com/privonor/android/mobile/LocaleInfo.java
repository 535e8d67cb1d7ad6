/*
 * Wraps a java.util.Locale and resolves one from ISO-style code strings by matching them against
 * the platform's available locales. The String and Locale overloads check that their input is
 * non-empty, build a single code, and pass it to the NonEmptyString overload. Failures come back
 * as an Either holding an Error. Results are memoized in one process-wide concurrent map.
 * getDefault builds an instance directly and does not use that map.
 */
package com.privonor.android.mobile;

import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.Currency;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

@AnyThread
public final class LocaleInfo {

    // region Objects
    @NonNull
    static Either<Error, LocaleInfo> parse(@NonNull NonEmptyString code) {
        // An empty Optional from the cache becomes a left Error naming the code.
        return Either.ofOptional(
                Cache.getInstance().getLocaleByISOCode(code),
                () -> Error.of("Failed to locate a descriptor for locale (code=%s)", code.getString()));
    }

    @NonNull
    static Either<Error, LocaleInfo> parse(
            @NonNull NonEmptyString language,
            @NonNull NonEmptyString country) {
        // The underscore separator matches Locale.toString(), which renders language en and
        // country US as en_US.
        final NonEmptyString code = language.join(country, "_");
        return parse(code);
    }

    @NonNull
    public static Either<Error, LocaleInfo> parse(@NonNull String code) {
        // An empty string yields a left Error without consulting the cache.
        return OptionalUtils.<NonEmptyString, Either<Error, LocaleInfo>>fold(
                NonEmptyString.of(code),
                LocaleInfo::parse,
                () -> Either.left(Error.of("Locale ISO code string cannot be empty!")));
    }

    @NonNull
    public static Either<Error, LocaleInfo> parse(@NonNull String language, @NonNull String country) {
        // Both parts must be non-empty. If either is empty, one shared Error is returned before
        // any lookup happens.
        return Either
                .ofOptional(
                        NonEmptyString.of(language)
                                .flatMap(lang -> NonEmptyString
                                        .of(country)
                                        .map(ctry -> Pair.create(lang, ctry))),
                        () -> Error.of("Locale country or language code is empty!"))
                .flatMapRight(pair -> parse(pair.first, pair.second));
    }

    @NonNull
    public static Either<Error, LocaleInfo> parse(@NonNull Locale locale) {
        // Locale.getCountry() returns an empty string for language-only locales such as
        // Locale.ENGLISH, so those fail with the empty-code Error.
        return parse(locale.getLanguage(), locale.getCountry());
    }

    @NonNull
    Optional<NonEmptyString> getCurrencyCode() {
        // Currency.getInstance throws for locales without a supported country. The catch maps
        // that, and any other exception, to an empty Optional.
        try {
            return Optional
                    .ofNullable(Currency.getInstance(locale))
                    .flatMap(currency -> NonEmptyString.of(currency.getCurrencyCode()));
        }
        catch (Exception ignored) {
            return Optional.empty();
        }
    }

    @NonNull
    public static LocaleInfo getDefault() {
        // The result skips parse and the cache, so it need not appear in
        // Locale.getAvailableLocales().
        return new LocaleInfo(Locale.getDefault());
    }

    LocaleInfo(@NonNull Locale locale) {
        this.locale = locale;
    }
    // endregion

    @Override
    @NonNull
    public String toString() {
        return locale.toString();
    }

    @NonNull
    public Locale getLocale() {
        return locale;
    }

    @NonNull
    private final Locale locale;

    // region Cache
    private static final class Cache {

        // region Instance
        @NonNull
        public static Cache getInstance() {
            return instance;
        }

        private static final Cache instance = new Cache();
        // endregion

        @NonNull
        public Optional<LocaleInfo> getLocaleByISOCode(@NonNull NonEmptyString code) {
            // On a miss this scans every available locale for an exact, case-sensitive toString()
            // match. ConcurrentHashMap stores nothing when the mapping function returns null, so
            // an unknown code is scanned again on every call.
            return Optional.ofNullable(
                    codeToLocaleDescMap.computeIfAbsent(
                            code.getString(),
                            isoCode -> Arrays.stream(Locale.getAvailableLocales())
                                    .filter(locale -> TextUtils.equals(locale.toString(), isoCode))
                                    .findFirst()
                                    .map(LocaleInfo::new)
                                    .orElse(null)));
        }

        private Cache() {}

        @NonNull
        private final ConcurrentMap<String, LocaleInfo> codeToLocaleDescMap = new ConcurrentHashMap<>(4);
    }
    // endregion
}
