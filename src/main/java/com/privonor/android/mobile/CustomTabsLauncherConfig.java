/*
 * Holds the immutable settings for a Custom Tabs launcher: two optional colors, a share flag and
 * the bind parameters. Callers start from the shared default returned by getDefault and derive
 * variants through the with* methods, each of which returns a new instance that copies the other
 * three fields unchanged. Getters expose the unset colors as empty Optionals rather than null.
 */
package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Optional;

/**
 * The immutable configuration of a {@link CustomTabsLauncher}.
 */
@AnyThread
final class CustomTabsLauncherConfig {

    /**
     * Null means no toolbar color was chosen; the getter turns that into an empty Optional.
     */
    @Nullable
    private final Integer toolbarColor;
    @Nullable
    private final Integer navigationBarColor;
    /**
     * False in the default configuration.
     */
    private final boolean shareEnabled;
    @NonNull
    private final CustomTabsBinding.BindParams bindParams;

    @NonNull
    public Optional<Integer> getToolbarColor() {
        return Optional.ofNullable(this.toolbarColor);
    }

    @NonNull
    public Optional<Integer> getNavigationBarColor() {
        return Optional.ofNullable(this.navigationBarColor);
    }

    public boolean isShareEnabled() {
        return this.shareEnabled;
    }

    /**
     * Parameters applied when binding to a Custom Tabs provider.
     */
    @NonNull
    public CustomTabsBinding.BindParams getBindParams() {
        return this.bindParams;
    }

    // region with* API
    @NonNull
    public CustomTabsLauncherConfig withToolbarColor(@ColorInt final int toolbarColor) {
        // The int is boxed on the way in. No with* method accepts null, so once a color is set it
        // stays set on every derived config; start again from getDefault to have none.
        return new CustomTabsLauncherConfig(toolbarColor, this.navigationBarColor, this.shareEnabled, this.bindParams);
    }

    @NonNull
    public CustomTabsLauncherConfig withNavigationBarColor(@ColorInt final int navigationBarColor) {
        return new CustomTabsLauncherConfig(this.toolbarColor, navigationBarColor, this.shareEnabled, this.bindParams);
    }

    @NonNull
    public CustomTabsLauncherConfig withShareEnabled(final boolean shareEnabled) {
        return new CustomTabsLauncherConfig(this.toolbarColor, this.navigationBarColor, shareEnabled, this.bindParams);
    }

    @NonNull
    public CustomTabsLauncherConfig withBindParams(@NonNull final CustomTabsBinding.BindParams bindParams) {
        return new CustomTabsLauncherConfig(this.toolbarColor, this.navigationBarColor, this.shareEnabled, bindParams);
    }
    // endregion with* API

    // region Constructor
    @NonNull
    public static CustomTabsLauncherConfig getDefault() {
        // Every call returns the same instance, which can be shared because all fields are final
        // and the with* methods build new objects.
        return DEFAULT;
    }

    /**
     * Static initialization runs before any call to getDefault, so declaring this field after that
     * method does not matter.
     */
    @NonNull
    private static final CustomTabsLauncherConfig DEFAULT = new CustomTabsLauncherConfig(
        null,  // toolbarColor
        null,  // navigationBarColor
        false, // shareEnabled
        CustomTabsBinding.BindParams.newBuilder().build() // bindParams
    );

    /**
     * Being private, instances come only from DEFAULT and the with* methods.
     */
    private CustomTabsLauncherConfig(
        @Nullable final Integer toolbarColor,
        @Nullable final Integer navigationBarColor,
        final boolean shareEnabled,
        @NonNull final CustomTabsBinding.BindParams bindParams
    ) {
        this.toolbarColor = toolbarColor;
        this.navigationBarColor = navigationBarColor;
        this.shareEnabled = shareEnabled;
        this.bindParams = bindParams;
    }
    // endregion Constructor
}
