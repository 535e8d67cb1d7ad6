package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A container class for error messages. Contains a human-friendly error message, an optional
 * throwable (if any), and a recoverability indicator.
 */
@AnyThread
public final class Error {
    @NonNull
    public String message;
    @Nullable
    public Throwable throwable;

    @NonNull
    private final Recoverability recoverability;

    /**
     * Errors built here default to ABSOLUTE recoverability. Only withRecoverability or the
     * Classified overload of of set another value.
     */
    public Error(@NonNull String message, @Nullable Throwable throwable) {
        this(message, throwable, Recoverability.ABSOLUTE);
    }

    private Error(
        @NonNull String message,
        @Nullable Throwable throwable,
        @NonNull Recoverability recoverability
    ) {
        this.message = message;
        this.throwable = throwable;
        this.recoverability = recoverability;
    }

    @NonNull
    private static Error forMessage(@NonNull String message) {
        return new Error(message, null);
    }

    /**
     * Demonstratively indicate that some feature is not implemented (yet?).
     *
     * @return Some NOT_IMPLEMENTED error.
     */
    @NonNull
    static Error forNotImplemented() {
        // The holder class is loaded on the first call, and every call returns that same instance.
        return NotImplementedInstanceHolder.INSTANCE;
    }

    @NonNull
    private static Error forThrowable(@NonNull String message, @Nullable Throwable throwable) {
        return new Error(message, throwable);
    }

    @NonNull
    static Error of(@NonNull Recoverability.Classified classified, @NonNull String template, Object... values) {
        // The message comes from the template, while the throwable and recoverability are both
        // taken from classified.
        return new Error(
            StringUtils.format(template, values),
            classified.getThrowable(),
            classified.getRecoverability()
        );
    }

    @NonNull
    public static Error of(@NonNull String template, Object... values) {
        return forMessage(StringUtils.format(template, values));
    }

    @NonNull
    public static Error of(@NonNull Throwable throwable) {
        // Only throwable.toString() is kept and the throwable itself is not stored, so toString
        // adds no parenthesised cause.
        return forMessage(throwable.toString());
    }

    @NonNull
    public static Error of(@Nullable Throwable throwable, @NonNull String template, Object... values) {
        return forThrowable(StringUtils.format(template, values), throwable);
    }

    @NonNull
    Recoverability getRecoverability() {
        return recoverability;
    }

    boolean isRecoverable() {
        // Only RECOVERABLE counts; every other value, ABSOLUTE included, is not recoverable.
        return recoverability == Recoverability.RECOVERABLE;
    }

    /**
     * Convert an SDK {@link Error} to a {@link BillingResult} with response code 6.
     *
     * @return A matching {@link BillingResult}.
     */
    @SuppressWarnings("unused")
    @NonNull
    public BillingResult toBillingResult() {
        return toBillingResult(BillingClient.BillingResponseCode.ERROR);
    }

    /**
     * Convert an SDK {@link Error} to a {@link BillingResult}.
     *
     * @param responseCode {@link BillingClient.BillingResponseCode} to use on conversion.
     * @return A matching {@link BillingResult}.
     */
    @NonNull
    public BillingResult toBillingResult(@BillingClient.BillingResponseCode int responseCode) {
        return BillingResult.create(responseCode, toString(), recoverability);
    }

    @Override
    @NonNull
    public String toString() {
        // For example, message "Load failed" with a throwable whose message is "timeout" gives
        // "Load failed (timeout)".
        return StringUtils.format(
            "%s%s",
            message,
            throwable != null
                ? " (" + throwable.getMessage() + ")"
                : ""
        );
    }

    /**
     * Add some prefix to error's message string.
     *
     * @param prefix Prefix to add.
     * @return Same error with prefixed message.
     */
    @NonNull
    public Error withPrefix(@NonNull String prefix) {
        // Returns a new Error, and this instance keeps its old message.
        return new Error(
            prefix + message,
            throwable,
            recoverability
        );
    }

    @NonNull
    Error withRecoverability(@NonNull Recoverability recoverability) {
        return new Error(
            message,
            throwable,
            recoverability
        );
    }

    /**
     * Tag the error's message with some tag string. Adds a tag as a prefix of format [tag].
     *
     * @param tag Tag string to use (without brackets).
     * @return Same error with prefixed message.
     */
    @NonNull
    public Error withTag(@NonNull String tag) {
        // For example, tag "net" turns "Load failed" into "[net] Load failed".
        return withPrefix(StringUtils.format("[%s] ", tag));
    }

    private static final class NotImplementedInstanceHolder {
        @NonNull
        public static final Error INSTANCE = Error.forMessage("Not implemented");
    }
}
