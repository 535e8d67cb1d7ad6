/*
 * Abstracts persistent key-value storage behind typed getters that return Maybe, plus a chained
 * editor for writes.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;

/**
 * A key-value store; absent keys read as {@link Maybe#none()}. Edits are staged in an
 * {@link Editor} and written by {@link Editor#apply()}.
 */
interface PreferenceStore {
    /**
     * Every staging method returns an Editor, so several edits can be chained before the one
     * apply.
     */
    interface Editor {
        @NonNull
        Editor clear();

        @NonNull
        Editor remove(@NonNull String key);

        @NonNull
        Editor putBoolean(@NonNull String key, boolean value);

        @NonNull
        Editor putLong(@NonNull String key, long value);

        @NonNull
        Editor putString(@NonNull String key, @NonNull String value);

        void apply();
    }

    /**
     * Reports whether a key is present without reading its value or type.
     */
    boolean contains(@NonNull String key);

    @NonNull
    Maybe<Boolean> getBoolean(@NonNull String key);

    @NonNull
    Maybe<Long> getLong(@NonNull String key);

    @NonNull
    Maybe<String> getString(@NonNull String key);

    @NonNull
    Editor edit();
}
