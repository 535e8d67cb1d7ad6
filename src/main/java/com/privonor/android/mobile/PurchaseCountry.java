package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Represents algebraic `PurchaseCountry` type with three subtypes: `None`, `Default`, and `Custom`.
 */
public abstract class PurchaseCountry {

  // region [Constructors]

  private PurchaseCountry() {}

  // endregion [Constructors]

  // region [Static API]

  /** Creates a `PurchaseCountry` with set to `None`. */
  @NonNull
  public static PurchaseCountry forNone() {
    // None and Default carry no data, so every call returns the same shared instance.
    return None.INSTANCE;
  }

  /** Creates a `PurchaseCountry` with set to `Default`. */
  @NonNull
  public static PurchaseCountry forDefault() {
    return Default.INSTANCE;
  }

  /**
   * Creates a new `PurchaseCountry` with the given locale.
   *
   * @param localeInfo a locale.
   *
   * @see LocaleInfo
   */
  @NonNull
  public static PurchaseCountry forCustom(@NonNull LocaleInfo localeInfo) {
    // Each call makes a new instance; fold tells cases apart by type, not by identity.
    return new Custom(localeInfo);
  }

  // endregion [Static API]

  // region [Customizations]

  @SuppressWarnings("SameParameterValue")
  <T> T fold(
      @NonNull Supplier<T> none,
      @NonNull Supplier<T> def,
      @NonNull Function<Custom, T> custom) {
    // The base constructor is private, so None, Default and Custom are the only subclasses.
    // Anything that is neither None nor Default must be Custom, so the cast below cannot fail.
    if (this instanceof None) {
      return none.get();
    }
    if (this instanceof Default) {
      return def.get();
    }
    return custom.apply((Custom) this);
  }

  // endregion [Customizations]

  // region [None]

  /**
   * Represents a `PurchaseCountry` with no country code and language.
   */
  @SuppressWarnings("unused")
  public static final class None extends PurchaseCountry {

    // region [Constructors]

    private None() {}

    // endregion [Constructors]

    // region [Internal API]

    @NonNull
    private static final None INSTANCE = new None();

    // endregion [Internal API]

  }

  // endregion [None]

  // region [Default]

  @SuppressWarnings("unused")
  public static final class Default extends PurchaseCountry {

    // region [Constructors]

    private Default() {}

    // endregion [Constructors]

    // region [Internal API]

    @NonNull
    private static final Default INSTANCE = new Default();

    // endregion [Internal API]

  }

  // endregion [Default]

  // region [Custom]

  /**
   * Represents a custom country.
   *
   * @see #forCustom
   */
  @SuppressWarnings("unused")
  public static final class Custom extends PurchaseCountry {

    // region [Constructors]

    private Custom(@NonNull LocaleInfo localeInfo) {
      this.localeInfo = localeInfo;
    }

    // endregion [Constructors]

    // region [Public API]

    /**
     * Gets a locale specified by the user.
     *
     * @see LocaleInfo
     */
    @NonNull
    public LocaleInfo getLocaleInfo() {
      return localeInfo;
    }

    // endregion [Public API]

    // region [Fields]

    @NonNull
    private final LocaleInfo localeInfo;

    // endregion [Fields]

  }

  // endregion [Custom]

}
