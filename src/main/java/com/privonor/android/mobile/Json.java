package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Android's {@link JSONObject JSON} objects' system wrapper.
 */
@AnyThread
final class Json {

    @NonNull
    private final JSONObject raw;

    private Json(@NonNull final JSONObject raw) {
        this.raw = raw;
    }

    /**
     * Builds a deterministic text form: object keys are sorted in String natural order, members
     * whose value is JSON null are dropped, and array elements keep their order (a null element
     * prints as null). Other values go through String.valueOf, so a number's text follows the Java
     * type org.json produced. Example: {"b":1,"c":null,"a":"x"} becomes {"a":"x","b":1}.
     */
    @NonNull
    private static String canonicalize(@NonNull final Object object) {
        if (object instanceof JSONObject) {
            final JSONObject jsonObject = (JSONObject) object;
            final List<String> keys = new ArrayList<>(jsonObject.length());
            for (final Iterator<String> iterator = jsonObject.keys(); iterator.hasNext();) {
                final String key = iterator.next();
                // isNull is true for JSONObject.NULL, so null-valued members are left out rather
                // than printed.
                if (!jsonObject.isNull(key)) {
                    keys.add(key);
                }
            }

            // Sorting removes any dependence on the object's own key iteration order.
            Collections.sort(keys);

            final StringBuilder stringBuilder = new StringBuilder("{");
            for (int i = 0; i < keys.size(); i++) {
                final String key = keys.get(i);
                if (i > 0) {
                    stringBuilder.append(',');
                }

                // quote escapes keys exactly like string values, and nested values are
                // canonicalized recursively.
                stringBuilder.append(JSONObject.quote(key)).append(':').append(canonicalize(jsonObject.opt(key)));
            }

            return stringBuilder.append('}').toString();
        } else if (object instanceof JSONArray) {
            final JSONArray array = (JSONArray) object;
            final StringBuilder stringBuilder = new StringBuilder("[");
            for (int i = 0; i < array.length(); i++) {
                if (i > 0) {
                    stringBuilder.append(',');
                }
                stringBuilder.append(canonicalize(array.opt(i)));
            }
            return stringBuilder.append(']').toString();
        } else if (object instanceof String) {
            return JSONObject.quote((String) object);
        } else {
            return String.valueOf(object);
        }
    }

    /**
     * Creates a new {@link Json JSON} object wrapper.
     * @return A {@link Json JSON} object wrapper.
     */
    @NonNull
    public static Json empty() {
        return new Json(new JSONObject());
    }

    /**
     * Wraps an existing {@link JSONObject JSON} object.
     * @param jsonObject A {@link JSONObject JSON} object.
     * @return A {@link Json JSON} object wrapper.
     */
    @NonNull
    public static Json of(@NonNull final JSONObject jsonObject) {
        return new Json(jsonObject);
    }

    /**
     * Attempts to parse a {@link String} into a {@link JSONObject} and returns a wrapper.
     * @param data A {@link String}.
     * @return A wrapper.
     */
    @NonNull
    public static Either<Error, Json> parse(@NonNull final String data) {
        try {
            // Only a top-level object parses; array or scalar text ends up as a Left.
            return Either.right(new Json(new JSONObject(data)));
        } catch (final JSONException exception) {
            return Either.left(Error.of(exception, "Failed to parse JSON"));
        }
    }

    /**
     * Attempts to get a {@link BigDecimal} from a {@link JSONObject}'s key.
     * @param key A key.
     * @return A {@link BigDecimal} value.
     */
    @NonNull
    public Either<Error, BigDecimal> getBigDecimal(@NonNull final String key,
                                                   @NonNull final Supplier<Error> /* @AnyThread */provider) {
        return getBigDecimal(key).toEither(provider);
    }

    /**
     * Attempts to get a {@link BigDecimal} from a {@link JSONObject}'s key.
     * @param key A key.
     * @return A {@link BigDecimal} value.
     */
    @NonNull
    public Maybe<BigDecimal> getBigDecimal(@NonNull final String key) {
        // Reads through getString, so an absent key or empty text gives none. The text must be
        // accepted by BigDecimalUtils.fromString; a Left from it also becomes none.
        return getString(key).flatMap(string -> BigDecimalUtils.fromString(string).asMaybeRight());
    }

    /**
     * Attempts to get a {@link Boolean} from a {@link JSONObject}'s key.
     * @param key A key.
     * @return A {@link Boolean} value.
     */
    @NonNull
    public Either<Error, Boolean> getBoolean(@NonNull final String key,
                                             @NonNull final Supplier<Error> /* @AnyThread */provider) {
        return getBoolean(key).toEither(provider);
    }

    /**
     * Attempts to get a {@link Boolean} from a {@link JSONObject}'s key.
     * @param key A key.
     * @return A {@link Boolean} value.
     */
    @NonNull
    public Maybe<Boolean> getBoolean(@NonNull final String key) {
        try {
            // A missing key, or a value org.json cannot read as a boolean, gives none instead of
            // throwing.
            return Maybe.of(raw.getBoolean(key));
        } catch (final JSONException exception) {
            return Maybe.none();
        }
    }

    /**
     * Canonicalizes the value identified by the {@code key}: object keys are sorted, {@code null} members are
     * dropped and strings are quoted.
     * @param key A key.
     * @return The canonicalized JSON representation as a {@link String}.
     */
    @NonNull
    public Maybe<String> getCanonicalText(@NonNull final String key) {
        // isNull covers both a missing key and JSON null, so both give none.
        return Maybe.whenFlat(!raw.isNull(key), () -> Maybe.ofNullable(raw.opt(key)).map(Json::canonicalize));
    }

    /**
     * Attempts to get an {@link Integer} from a {@link JSONObject}'s key.
     * @param key A key.
     * @return An {@link Integer} value.
     */
    @NonNull
    public Either<Error, Integer> getInt(@NonNull final String key,
                                         @NonNull final Supplier<Error> /* @AnyThread */provider) {
        return getInt(key).toEither(provider);
    }

    /**
     * Attempts to get an {@link Integer} from a {@link JSONObject}'s key.
     * @param key A key.
     * @return An {@link Integer} value.
     */
    @NonNull
    public Maybe<Integer> getInt(@NonNull final String key) {
        try {
            // As with getBoolean, a missing or unconvertible value becomes none.
            return Maybe.of(raw.getInt(key));
        } catch (final JSONException exception) {
            return Maybe.none();
        }
    }

    /**
     * Gets the {@link JSONObject}'s keys.
     * @return An unmodifiable list of the keys.
     */
    @NonNull
    public List<String> getKeys() {
        final List<String> keys = new ArrayList<>(raw.length());
        for (final Iterator<String> keysIterator = raw.keys(); keysIterator.hasNext();) {
            keys.add(keysIterator.next());
        }
        // This is a snapshot: keys added to the object later are not reflected, and the list
        // cannot be modified.
        return Collections.unmodifiableList(keys);
    }

    /**
     * Attempts to get a {@link Long} from a {@link JSONObject}'s key.
     * @param key A key.
     * @return A {@link Long} value.
     */
    @NonNull
    public Either<Error, Long> getLong(@NonNull final String key,
                                       @NonNull final Supplier<Error> /* @AnyThread */provider) {
        return getLong(key).toEither(provider);
    }

    /**
     * Attempts to get a {@link Long} from a {@link JSONObject}'s key.
     * @param key A key.
     * @return A {@link Long} value.
     */
    @NonNull
    public Maybe<Long> getLong(@NonNull final String key) {
        try {
            // As with getInt, a missing or unconvertible value becomes none.
            return Maybe.of(raw.getLong(key));
        } catch (final JSONException exception) {
            return Maybe.none();
        }
    }

    /**
     * Attempts to get a {@link Json} from a {@link JSONObject}'s key.
     * @param key A key.
     * @return A {@link Json} value.
     */
    @NonNull
    public Either<Error, Json> getObject(@NonNull final String key,
                                         @NonNull final Supplier<Error> /* @AnyThread */provider) {
        return getObject(key).toEither(provider);
    }

    /**
     * Attempts to get a {@link Json} from a {@link JSONObject}'s key.
     * @param key A key.
     * @return A {@link Json} value.
     */
    @NonNull
    public Maybe<Json> getObject(@NonNull final String key) {
        // A missing key and a non-object value under the key both give none.
        return Maybe.ofNullable(raw.optJSONObject(key)).map(Json::of);
    }

    /**
     * Tries to extract a {@link JSONArray} from the {@link JSONObject}, based on the {@code key}, and then it maps
     * its object elements into a list of {@link Json} objects, skipping the other ones.
     * @param key A key.
     * @return A list of {@link Json} objects.
     */
    @NonNull
    public List<Json> getObjectArray(@NonNull final String key) {
        final JSONArray array = raw.optJSONArray(key);
        if (array == null) {
            return Collections.emptyList();
        }

        final List<Json> jsonList = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            // optJSONObject returns null for non-object elements, which are skipped, so indices in
            // the result need not match the array's.
            final JSONObject object = array.optJSONObject(i);
            if (object == null) {
                continue;
            }

            jsonList.add(of(object));
        }
        return Collections.unmodifiableList(jsonList);
    }

    /**
     * Attempts to get a non-empty {@link String} from a {@link JSONObject}'s key.
     * @param key A key.
     * @return A non-empty {@link String} value.
     */
    @NonNull
    public Either<Error, String> getString(@NonNull final String key,
                                           @NonNull final Supplier<Error> /* @AnyThread */provider) {
        return getString(key).toEither(provider);
    }

    /**
     * Attempts to get a non-empty {@link String} from a {@link JSONObject}'s key.
     * @param key A key.
     * @return A non-empty {@link String} value.
     */
    @NonNull
    public Maybe<String> getString(@NonNull final String key) {
        // optString yields an empty string for a missing key, which NonEmptyString turns into
        // none.
        return Maybe.fromOptional(NonEmptyString.of(raw.optString(key)))
                .map(NonEmptyString::getString);
    }

    /**
     * Tries to get a {@link JSONArray} from the {@link JSONObject} and map it into a list of non-empty
     * {@link String strings}.
     * @param key A key.
     * @return A list of non-empty {@link String strings}.
     */
    @NonNull
    public List<String> getStringList(@NonNull final String key) {
        final JSONArray array = raw.optJSONArray(key);
        if (array == null) {
            return Collections.emptyList();
        }

        final List<String> stringList = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            // Elements whose text is empty are dropped, so the list can be shorter than the array.
            NonEmptyString.of(array.optString(i)).ifPresent(string -> stringList.add(string.getString()));
        }
        return Collections.unmodifiableList(stringList);
    }

    /**
     * Tries to put {@code value} into {@link JSONObject}'s key.
     * @return This instance.
     */
    @NonNull
    public Json put(@NonNull final String key,
                    final long value) {
        try {
            raw.put(key, value);
            return this;
        } catch (final JSONException exception) {
            // Failures are logged and swallowed. This instance is returned either way, so chained
            // puts keep going.
            Logger.errorD(exception, "Unexpected JSONException putting long key=%s", key);
            return this;
        }
    }

    /**
     * Tries to put {@code value} into {@link JSONObject}'s key.
     * @return This instance.
     */
    @NonNull
    public Json put(@NonNull final String key,
                    @NonNull final Json value) {
        try {
            raw.put(key, value.raw);
            return this;
        } catch (final JSONException exception) {
            Logger.errorD(exception, "Unexpected JSONException putting Json key=%s", key);
            return this;
        }
    }

    /**
     * Tries to put {@code value} into {@link JSONObject}'s key.
     * @return This instance.
     */
    @NonNull
    public Json put(@NonNull final String key,
                    @NonNull final String value) {
        try {
            raw.put(key, value);
            return this;
        } catch (final JSONException exception) {
            Logger.errorD(exception, "Unexpected JSONException putting String key=%s", key);
            return this;
        }
    }

    /**
     * Stores strings from the {@code value} {@link Collection} as a {@link JSONArray} under the {@link JSONObject}'s
     * key.
     * @return This instance.
     */
    @NonNull
    public Json put(@NonNull final String key,
                    @NonNull final Collection<String> value) {
        try {
            // Stored as a JSONArray holding the strings in the collection's iteration order.
            raw.put(key, new JSONArray(value));
            return this;
        } catch (final JSONException exception) {
            Logger.errorD(exception, "Unexpected JSONException putting String collection key=%s", key);
            return this;
        }
    }

    /**
     * Tries to put {@code value} into {@link JSONObject}'s key.
     * @return This instance.
     */
    @SuppressWarnings("unused")
    @NonNull
    public Json put(@NonNull final String key,
                    final boolean value) {
        try {
            raw.put(key, value);
            return this;
        } catch (final JSONException exception) {
            Logger.errorD(exception, "Unexpected JSONException putting boolean key=%s", key);
            return this;
        }
    }

    /**
     * Tries to put {@code value} into {@link JSONObject}'s key, if it is not {@code null}.
     * @return This instance.
     */
    @SuppressWarnings("UnusedReturnValue")
    @NonNull
    public Json putIfNonNull(@NonNull final String key,
                             @SuppressWarnings("NullableProblems") @Nullable final Json value) {
        // A null value leaves any existing mapping under key untouched; JSONObject.put with null
        // would remove it.
        if (value != null) {
            put(key, value);
        }
        return this;
    }

    /**
     * Tries to put {@code value} into {@link JSONObject}'s key, if it is not {@code null}.
     * @return This instance.
     */
    @NonNull
    public Json putIfNonNull(@NonNull final String key,
                             @SuppressWarnings("NullableProblems") @Nullable final String value) {
        if (value != null) {
            put(key, value);
        }
        return this;
    }

    /**
     * Returns a raw {@link JSONObject} object wrapped by this {@link Json} instance.
     * @return A raw object.
     */
    @NonNull
    public JSONObject unwrap() {
        // This is the live object, so changes made through it show up in this wrapper too.
        return raw;
    }
}
