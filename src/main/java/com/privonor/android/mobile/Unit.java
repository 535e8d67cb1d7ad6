package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import java.util.Objects;

import org.jetbrains.annotations.Contract;

/**
 * <p>The type with only one instance and which is used where a type is required conceptually, but
 * an actual value is not.</p>
 */
@AnyThread
public final class Unit {
    /**
     * <p>The single instance of the {@code Unit} type.</p>
     */
    @NonNull
    private static final Unit INSTANCE = new Unit();

    // region Methods

    // region Private

    // region Constructors
    /**
     * <p>Disable the creation of {@code Unit} instances via the public constructor.</p>
     *
     * @see #getInstance() to obtain the single instance of {@link Unit} type.
     */
    private Unit() {

    }
    // endregion

    // endregion

    // region Public

    // region Static
    /**
     * <p>Obtains the single instance of {@link Unit} type.</p>
     *
     * @return The single instance of a {@link Unit} type.
     */
    @NonNull
    public static Unit getInstance() {
        // This is always the same object, so reference comparison and the inherited equals agree.
        return INSTANCE;
    }
    // endregion

    // region Overrides
    @Override
    public int hashCode() {
        // Objects.hash with no arguments hashes an empty array and always returns 1, which fits a
        // single instance.
        return Objects.hash();
    }

    /**
     * {@inheritDoc}
     *
     * <p>In case of the {@link Unit}, it does not make sense other than simply returning a bracketless
     * unit type name.</p>
     *
     * @return The bracketless unit type name.
     */
    @NonNull
    @Contract(pure = true)
    @Override
    public String toString() {
        return "Unit";
    }
    // endregion

    // endregion

    // endregion
}
