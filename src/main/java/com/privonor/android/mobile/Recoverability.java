package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.net.HttpURLConnection;

/** Represents a "recoverability" flag of an operation. */
enum Recoverability {

  // region [Constructors]

  /** The operation can be retried. */
  RECOVERABLE,

  /** The operation cannot be retried. */
  ABSOLUTE;

  // endregion [Constructors]

  // region [Classification]

  static @NonNull Classified classifyThrowable(@NonNull Throwable throwable) {
    return new Classified(throwable, fromThrowable(throwable));
  }

  /**
   * 408, 429 and every 5xx status are worth retrying. All other codes, including 2xx, other 4xx
   * and out-of-range values such as 0, are absolute.
   */
  static @NonNull Recoverability fromHttpStatus(int status) {
    switch (status) {
      case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
      case 429: // too many requests
        return Recoverability.RECOVERABLE;
    }
    return (status >= 500 && status <= 599)
        ? Recoverability.RECOVERABLE
        : Recoverability.ABSOLUTE;
  }

  /**
   * Only IOException and its subclasses are retryable; runtime and all other exceptions are
   * absolute.
   */
  static @NonNull Recoverability fromThrowable(@NonNull Throwable throwable) {
    return (throwable instanceof IOException)
        ? Recoverability.RECOVERABLE
        : Recoverability.ABSOLUTE;
  }

  // endregion [Classification]

  // region [Classified]

  static final class Classified {

    // region [Constructors]

    private Classified(@NonNull Throwable throwable, @NonNull Recoverability recoverability) {
      this.throwable = throwable;
      this.recoverability = recoverability;
    }

    // endregion [Constructors]

    // region [Public API]

    @NonNull Recoverability getRecoverability() {
      return recoverability;
    }

    @NonNull Throwable getThrowable() {
      return throwable;
    }

    // endregion [Public API]

    // region [Fields]

    private final @NonNull Throwable throwable;
    private final @NonNull Recoverability recoverability;

    // endregion [Fields]

  }

  // endregion [Classified]

}
