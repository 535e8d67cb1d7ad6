/*
 * Holds an optional account id and an optional profile id, set once through a package-private
 * constructor and read back through getters; either value may be null.
 */
package com.privonor.android.mobile;

import androidx.annotation.Nullable;

// NOTE: Immutable.
public final class AccountIdentifiers {
    @Nullable private final String obfuscatedAccountId;
    @Nullable private final String obfuscatedProfileId;

    AccountIdentifiers(@Nullable String obfuscatedAccountId, @Nullable String obfuscatedProfileId) {
        this.obfuscatedAccountId = obfuscatedAccountId;
        this.obfuscatedProfileId = obfuscatedProfileId;
    }

    @Nullable
    public String getObfuscatedAccountId() {
        return obfuscatedAccountId;
    }

    @Nullable
    public String getObfuscatedProfileId() {
        return obfuscatedProfileId;
    }
}
