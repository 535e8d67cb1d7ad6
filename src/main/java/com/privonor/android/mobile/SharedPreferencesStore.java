/*
 * Adapts Android SharedPreferences to the PreferenceStore interface. Each read checks contains
 * first and wraps the stored value in a Maybe, so a missing key gives an empty result rather than
 * a default. edit wraps a platform editor whose chained changes are only staged until apply is
 * called.
 */
package com.privonor.android.mobile;

import android.content.SharedPreferences;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

@AnyThread
final class SharedPreferencesStore implements PreferenceStore {
    /**
     * Forwards each staged change to the wrapped platform editor and returns itself so calls can
     * chain; nothing is written until apply.
     */
    @AnyThread
    private static final class SharedPreferencesEditor implements Editor {
        @NonNull
        private final SharedPreferences.Editor editor;

        SharedPreferencesEditor(@NonNull SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        @Override
        @NonNull
        public Editor clear() {
            editor.clear();
            return this;
        }

        @Override
        @NonNull
        public Editor remove(@NonNull String key) {
            editor.remove(key);
            return this;
        }

        @Override
        @NonNull
        public Editor putBoolean(@NonNull String key, boolean value) {
            editor.putBoolean(key, value);
            return this;
        }

        @Override
        @NonNull
        public Editor putLong(@NonNull String key, long value) {
            editor.putLong(key, value);
            return this;
        }

        @Override
        @NonNull
        public Editor putString(@NonNull String key, @NonNull String value) {
            editor.putString(key, value);
            return this;
        }

        @Override
        public void apply() {
            // apply updates the in-memory preferences at once, writes to disk in the background
            // and reports no result.
            editor.apply();
        }
    }

    @NonNull
    private final SharedPreferences prefs;

    SharedPreferencesStore(@NonNull SharedPreferences prefs) {
        this.prefs = prefs;
    }

    @Override
    public boolean contains(@NonNull String key) {
        return prefs.contains(key);
    }

    @Override
    @NonNull
    public Maybe<Boolean> getBoolean(@NonNull String key) {
        // The false default is never returned for a missing key, because contains decides first.
        // Reading a key stored under another type makes SharedPreferences throw
        // ClassCastException.
        return Maybe.when(prefs.contains(key), () -> prefs.getBoolean(key, false));
    }

    @Override
    @NonNull
    public Maybe<Long> getLong(@NonNull String key) {
        return Maybe.when(prefs.contains(key), () -> prefs.getLong(key, 0L));
    }

    @Override
    @NonNull
    public Maybe<String> getString(@NonNull String key) {
        // If getString still yields null, ofNullable maps it to an empty result, the same as a
        // missing key.
        return prefs.contains(key) ?
            Maybe.ofNullable(prefs.getString(key, null)) :
            Maybe.none();
    }

    @Override
    @NonNull
    public Editor edit() {
        return new SharedPreferencesEditor(prefs.edit());
    }
}
