package com.privonor.android.mobile;

import android.net.Uri;

import androidx.annotation.AnyThread;
import androidx.annotation.DrawableRes;
import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Every field is final and every with-method returns a new object, so an instance can be read from
 * any thread. Mutable state exists only inside the collections and listeners that callers pass in.
 */
@AnyThread
public class ConfigWithoutIntegration {

    // region variables
    @NonNull
    protected final Common common;

    @NonNull
    protected final Payments payments;

    @NonNull
    protected final Analytics analytics;
    // endregion

    // region constructors
    ConfigWithoutIntegration(@NonNull final Common common,
                             @NonNull final Payments payments,
                             @NonNull final Analytics analytics) {
        this.common = common;
        this.payments = payments;
        this.analytics = analytics;
    }
    // endregion

    // region public methods
    /**
     * Returns instance of {@link Common} in which all general SDK settings are contained.
     *
     * @see Common
     */
    @NonNull
    public Common getCommon() {
        return common;
    }

    /**
     * Returns instance of {@link Payments} in which all SDK settings related to payments are contained.
     *
     * @see Payments
     */
    @NonNull
    public Payments getPayments() {
        return payments;
    }

    /**
     * Returns instance of {@link Analytics} in which all SDK settings related to analytics are contained.
     *
     * @see Analytics
     */
    @NonNull
    public Analytics getAnalytics() {
        return analytics;
    }

    @Override
    @NonNull
    public String toString() {
        final String objectSeparator = "\n  -> ";
        final String propertySeparator = "  ";

        // Payments.toString takes (propertySeparator, propertyPrefix), so objectSeparator becomes
        // the Payments property separator and "  " the prefix used to indent its Theme. Common and
        // Analytics use their own default separator, "\n  -> ", which equals objectSeparator.
        // Changing objectSeparator alone therefore changes only the first line of each block and
        // the Payments properties.
        return "Common:" +
                objectSeparator + common + "\n" +
                "Payments:" +
                objectSeparator + payments.toString(objectSeparator, propertySeparator) + "\n" +
                "Analytics:" +
                objectSeparator + analytics;
    }
    // endregion

    // region classes


    public static final class Payments {

        // region enums
        /**
         * {@link IntDef}-annotated interface for `integer`s that specify when the redirect back to the app happens.
         * <p>Possible options:
         * <ul>
         * <li>{@link #REDIRECT_CONDITION_DISABLED}
         * <li>{@link #REDIRECT_CONDITION_SUCCESS}
         * <li>{@link #REDIRECT_CONDITION_SUCCESS_OR_CANCELED}
         * <li>{@link #REDIRECT_CONDITION_ANY}
         * </ul>
         *
         * @see Payments#getRedirectCondition()
         * @see Payments#withRedirectCondition(Integer)
         */
        @IntDef(value = {
                REDIRECT_CONDITION_DISABLED,
                REDIRECT_CONDITION_SUCCESS,
                REDIRECT_CONDITION_SUCCESS_OR_CANCELED,
                REDIRECT_CONDITION_ANY
        })
        @Retention(RetentionPolicy.SOURCE)
        public @interface RedirectCondition {
        }

        /**
         * {@link IntDef}-annotated interface for `integer`s that specify the orientation the `Activity` may be locked in.
         * <p>Possible options:
         * <ul>
         * <li>{@link #ACTIVITY_ORIENTATION_LOCK_PORTRAIT}
         * <li>{@link #ACTIVITY_ORIENTATION_LOCK_LANDSCAPE}
         * </ul>
         *
         * @see Payments#getActivityOrientationLock()
         * @see Payments#isActivityOrientationLock(int)
         */
        @IntDef(value = {
                ACTIVITY_ORIENTATION_LOCK_PORTRAIT,
                ACTIVITY_ORIENTATION_LOCK_LANDSCAPE
        })
        @Retention(RetentionPolicy.SOURCE)
        public @interface ActivityOrientationLock {
        }
        // endregion

        // region consts
        /**
         * Redirect to the app is disabled,
         * so user must click {@link android.widget.Button} if it exists in the payment UI,
         * or return to the app manually.
         */
        public static final int REDIRECT_CONDITION_DISABLED = 0;

        /**
         * Redirect to the app happens when payment is successful.
         */
        public static final int REDIRECT_CONDITION_SUCCESS = 1;

        /**
         * Redirect to the app happens when payment is successful or canceled.
         */
        public static final int REDIRECT_CONDITION_SUCCESS_OR_CANCELED = 2;

        /**
         * Redirect to the app happens always, when payment UI is closing for any reason.
         */
        public static final int REDIRECT_CONDITION_ANY = 3;

        /**
         * Locks any Android {@link android.app.Activity} in the library in portrait orientation.
         *
         * @see ActivityOrientationLock
         */
        public static final int ACTIVITY_ORIENTATION_LOCK_PORTRAIT = 0;

        /**
         * Locks any Android {@link android.app.Activity} in the library in landscape orientation.
         *
         * @see ActivityOrientationLock
         */
        public static final int ACTIVITY_ORIENTATION_LOCK_LANDSCAPE = 1;
        // endregion

        // region variables
        @Nullable
        private final Uri redirectUrl;

        @Nullable
        private final Integer redirectTimeoutSecs;

        @Nullable
        private final String redirectButtonText;

        @Nullable
        private final Integer redirectCondition;

        @NonNull
        private final Theme theme;

        @Nullable
        private final CloseButton closeButton;

        @Nullable
        private final Boolean showLogoEnabled;

        @Nullable
        private final Activity activity;

        @Nullable
        private final Integer activityOrientationLock;

        @Nullable
        private final String customUserId;

        private final boolean buyButtonSolutionEnabled;

        private final boolean invokePurchasesUpdatedIfOrderIdMissing;

        private final boolean emailCollectionConsentOptInEnabled;

        @Nullable
        private final EventListeners eventListeners;

        @Nullable
        private final DomainOverrideConfig domainOverrideConfig;

        private final boolean queryCancellationReasonEnabled;

        private final boolean redirectAppRelaunch;
        // endregion

        // region constructors
        Payments() {
            this(
                    null,
                    null,
                    null,
                    null,
                    Theme.getDefault(),
                    null,
                    null,
                    null,
                    null,
                    null,
                    false,
                    false,
                    false,
                    null,
                    null,
                    false,
                    false
            );
        }

        public Payments(
                @Nullable final Uri redirectUrl,
                @Nullable final Integer redirectTimeoutSecs,
                @Nullable final String redirectButtonText,
                @RedirectCondition @Nullable final Integer redirectCondition,
                @NonNull final Theme theme,
                @Nullable final CloseButton closeButton,
                @Nullable final Boolean showLogoEnabled,
                @Nullable final Activity activity,
                @ActivityOrientationLock @Nullable final Integer activityOrientationLock,
                @Nullable final String customUserId,
                final boolean buyButtonSolutionEnabled,
                final boolean invokePurchasesUpdatedIfOrderIdMissing,
                final boolean emailCollectionConsentOptInEnabled,
                @Nullable final EventListeners eventListeners,
                @Nullable final DomainOverrideConfig domainOverrideConfig,
                final boolean queryCancellationReasonEnabled,
                final boolean redirectAppRelaunch
        ) {
            this.redirectUrl = redirectUrl;
            this.redirectTimeoutSecs = redirectTimeoutSecs;
            this.redirectButtonText = redirectButtonText;
            this.redirectCondition = redirectCondition;
            this.theme = theme;
            this.closeButton = closeButton;
            this.showLogoEnabled = showLogoEnabled;
            this.activity = activity;
            this.activityOrientationLock = activityOrientationLock;
            this.customUserId = customUserId;
            this.buyButtonSolutionEnabled = buyButtonSolutionEnabled;
            this.invokePurchasesUpdatedIfOrderIdMissing = invokePurchasesUpdatedIfOrderIdMissing;
            this.emailCollectionConsentOptInEnabled = emailCollectionConsentOptInEnabled;
            this.eventListeners = eventListeners;
            this.domainOverrideConfig = domainOverrideConfig;
            this.queryCancellationReasonEnabled = queryCancellationReasonEnabled;
            this.redirectAppRelaunch = redirectAppRelaunch;
        }
        // endregion

        // region public methods
        /**
         * Returns the redirect URL (string format).
         *
         * @return the redirect URL or NULL if it hasn't been set
         *
         * @see #withRedirectUrl(URL)
         * @see #withRedirectUrl(Uri)
         * @see #getRedirectTimeoutSecs()
         * @see #getRedirectButtonText()
         * @see #getRedirectCondition()
         */
        @Nullable
        public String getRedirectUrl() {
            // This is the String form for callers, and null when unset. Package code uses
            // getRedirectUri for the Uri itself.
            return (redirectUrl != null)
                    ? redirectUrl.toString()
                    : null;
        }

        @Nullable
        Uri getRedirectUri() {
            return redirectUrl;
        }

        /**
         * Returns the redirect timeout in seconds.
         *
         * @return redirect timeout, if it has been explicitly set, or NULL if it was not set or set to NULL
         *
         * @see #withRedirectTimeoutSecs(Integer)
         * @see #getRedirectUrl()
         * @see #getRedirectButtonText()
         * @see #getRedirectCondition()
         */
        @Nullable
        public Integer getRedirectTimeoutSecs() {
            return redirectTimeoutSecs;
        }

        /**
         * Returns the text of the button which lets the user return to the client app.
         *
         * @return redirect button text, if it has been explicitly set, or NULL if it was not set or set to NULL
         *
         * @see #withRedirectButtonText(String)
         * @see #getRedirectUrl()
         * @see #getRedirectTimeoutSecs()
         * @see #getRedirectCondition()
         */
        @Nullable
        public String getRedirectButtonText() {
            return redirectButtonText;
        }

        /**
         * Returns the redirect condition, which specifies when the user will return to the app after payment.
         *
         * @return redirect condition, if it has been explicitly set, or NULL if it was not set or set to NULL
         * @see RedirectCondition
         * @see #withRedirectCondition(Integer)
         * @see #getRedirectUrl()
         * @see #getRedirectTimeoutSecs()
         * @see #getRedirectButtonText()
         */
        @RedirectCondition
        @Nullable
        public Integer getRedirectCondition() {
            return redirectCondition;
        }

        /**
         * Returns the {@link Theme} instance, which is used for the payment UI theme.
         *
         * @return theme
         *
         * @see Theme
         */
        @NonNull
        public Theme getTheme() {
            return theme;
        }

        /**
         * Returns the {@link CloseButton} instance, which is used for UI setting of the payment.
         *
         * @return close button, if it has been explicitly set, or NULL if it was not set or set to NULL
         *
         * @see CloseButton
         */
        @Nullable
        public CloseButton getCloseButton() {
            return closeButton;
        }

        /**
         * Indicates whether the logo option is enabled.
         *
         * @return <code>true</code> - logo is enabled, <code>false</code> - logo is disabled, NULL if it was not set
         */
        @Nullable
        public Boolean isShowLogoEnabled() {
            return showLogoEnabled;
        }

        /**
         * Returns the {@link Activity} instance, which is used for opening the payment UI.
         *
         * @return activity, if it has been explicitly set, or NULL if it was not set or set to NULL
         *
         * @see Activity
         * @see Activity.System
         * @see Activity.WebView
         * @see Activity.CustomTabs
         * @see Activity.TrustedWebActivity
         */
        @Nullable
        public Activity getActivity() {
            return activity;
        }

        /**
         * Returns the current state of the activity orientation lock option in the payment UI.
         *
         * @return The value, which defines the way of locking the Android `Activity` while payments UI is being shown.
         * @see ActivityOrientationLock
         */
        @ActivityOrientationLock
        @Nullable
        public Integer getActivityOrientationLock() {
            return activityOrientationLock;
        }

        /**
         * Checks if current {@link #getActivityOrientationLock()} value equals to `otherActivityOrientationLock` argument.
         *
         * @return `true` if {@link #getActivityOrientationLock()} returned value equals to `otherActivityOrientationLock`, otherwise `false`.
         */
        public boolean isActivityOrientationLock(final @ActivityOrientationLock int otherActivityOrientationLock) {
            // The null check must come first. Comparing the Integer field with an int unboxes it,
            // which throws NullPointerException when the field is null. Because of the unboxing
            // the comparison is by value, not by Integer identity. An unset lock matches no
            // argument.
            return activityOrientationLock != null
                    && activityOrientationLock == otherActivityOrientationLock;
        }

        /**
         * Returns the current custom user ID.
         *
         * @return custom user id, if it has been explicitly set, or NULL if it was not set or set to NULL
         *
         * @see #withCustomUserId(String)
         */
        @Nullable
        public String getCustomUserId() {
            return customUserId;
        }

        /**
         * Indicates whether the option to use BuyButtonSolution is enabled or not.
         *
         * @return <code>true</code> - use of the BuyButtonSolution is enabled, <code>false</code> - use of the BuyButtonSolution is disabled
         */
        public boolean isBuyButtonSolutionEnabled() {
            return buyButtonSolutionEnabled;
        }

        /**
         * Indicates whether purchase updates are reported even when the corresponding purchase has no `order_id`.
         *
         * @return <code>true</code> - option is enabled, <code>false</code> - option is disabled
         */
        public boolean isInvokePurchasesUpdatedIfOrderIdMissing() {
            return invokePurchasesUpdatedIfOrderIdMissing;
        }

        /**
         * Indicates whether the option to ask customer for consent to email collection is enabled.
         *
         * @return <code>true</code> - option is enabled, <code>false</code> - option is disabled
         */
        public boolean isEmailCollectionConsentOptInEnabled() {
            return emailCollectionConsentOptInEnabled;
        }

        /**
         * Returns the instance of {@link EventListeners}, which provides callback interfaces to track the loading cycle of the payment UI.
         *
         * @return listeners, if they have been explicitly set, or NULL if they were not set or set to NULL
         *
         * @see EventListeners
         */
        @Nullable
        public EventListeners getEventListeners() {
            return eventListeners;
        }

        /**
         * Returns a {@link DomainOverrideConfig} instance containing domain overrides.
         *
         * @return domain override config, if it has been explicitly set, or NULL if it was not set or set to NULL
         *
         * @see DomainOverrideConfig
         */
        @Nullable
        public DomainOverrideConfig getDomainOverrideConfig() {
            return domainOverrideConfig;
        }

        /**
         * Indicates whether the option to query the payment UI cancellation reason is enabled.
         *
         * @return <code>true</code> - option is enabled, <code>false</code> - option is disabled
         */
        public boolean isQueryCancellationReasonEnabled() {
            return queryCancellationReasonEnabled;
        }

        /**
         * Indicates whether the option to return back to the app by relaunching it is enabled or not.
         *
         * @return <code>true</code> - option is enabled, <code>false</code> - option is disabled
         */
        public boolean isRedirectAppRelaunchEnabled() {
            return redirectAppRelaunch;
        }

        /**
         * Returns the copy of this object with new value of the custom payment redirect URL.
         *
         * @param redirectUrl url
         * @return modified config
         */
        @NonNull
        public Payments withRedirectUrl(@Nullable final URL redirectUrl) {
            Uri redirectUri;
            try {
                redirectUri = redirectUrl != null
                        ? Uri.parse(redirectUrl.toString())
                        : null;
            } catch (Exception e) {
                // Only the non-null branch of the ternary can throw, so redirectUrl is non-null
                // here and its toString() in the log call cannot fail on null. Any parse exception
                // leaves redirectUri null, so the returned copy has no redirect URL at all, even
                // if this object had one.
                redirectUri = null;
                Logger.error(e, "Tried to assign an invalid URL as redirect URL: %s", redirectUrl.toString());
            }
            return withRedirectUrl(redirectUri);
        }

        /**
         * Returns the copy of this object with new value of the custom payment redirect URI.
         *
         * @param uri uri
         * @return modified config
         */
        @NonNull
        public Payments withRedirectUrl(@Nullable final Uri uri) {
            return copyWith(state -> state.redirectUrl = uri);
        }

        /**
         * Returns the copy of this object with new value of the custom payment redirect timeout.
         *
         * @param timeout timeout
         * @return modified config
         */
        @NonNull
        public Payments withRedirectTimeoutSecs(@Nullable final Integer timeout) {
            return copyWith(state -> state.redirectTimeoutSecs = timeout);
        }

        /**
         * Returns the copy of this object with new value of the custom payment redirect button text.
         *
         * @param text text
         * @return modified config
         */
        @NonNull
        public Payments withRedirectButtonText(@Nullable final String text) {
            return copyWith(state -> state.redirectButtonText = text);
        }

        /**
         * Returns the copy of this object with new value of the custom payment redirect condition.
         *
         * @param condition condition
         * @return modified config
         * @see RedirectCondition
         */
        @NonNull
        public Payments withRedirectCondition(@RedirectCondition @Nullable final Integer condition) {
            return copyWith(state -> state.redirectCondition = condition);
        }

        /**
         * Returns the copy of this object with new value of the custom payment UI theme.
         *
         * @param theme theme
         * @return modified config
         *
         * @see Theme
         */
        @NonNull
        public Payments withTheme(@NonNull final Theme theme) {
            return copyWith(state -> state.theme = theme);
        }

        /**
         * Shortcut for {@link #withTheme(Theme)} that applies `modifyTheme` to the current theme.
         */
        @NonNull
        public Payments withTheme(@NonNull final Function<Theme, Theme> modifyTheme) {
            // modifyTheme receives the current theme and must return a non-null one, since the
            // theme field is @NonNull.
            return withTheme(modifyTheme.apply(theme));
        }

        /**
         * Returns the copy of this object with new value of the custom payment UI close button.
         *
         * @param closeButton close button
         * @return modified config
         *
         * @see CloseButton
         */
        @NonNull
        public Payments withCloseButton(@Nullable final CloseButton closeButton) {
            return copyWith(state -> state.closeButton = closeButton);
        }

        /**
         * Returns the copy of this object with a new value of the status of the logo option in the payment UI.
         *
         * @param enabled <code>true</code> - logo is enabled, <code>false</code> - logo is disabled
         * @return modified config
         */
        @NonNull
        public Payments withShowLogoEnabled(@Nullable final Boolean enabled) {
            return copyWith(state -> state.showLogoEnabled = enabled);
        }

        /**
         * Returns the copy of this object with new value of the custom payment UI activity type.
         *
         * @param activity activity
         * @return modified config
         *
         * @see Activity
         * @see Activity.System
         * @see Activity.WebView
         * @see Activity.CustomTabs
         * @see Activity.TrustedWebActivity
         */
        @NonNull
        public Payments withActivity(@Nullable final Activity activity) {
            return copyWith(state -> state.activity = activity);
        }

        /**
         * Returns the copy of this object with a value, which defines the way of locking the Android `Activity` while payments UI is being shown.
         *
         * @param activityOrientationLock The way of locking the Android `Activity` while payments UI is being shown.
         * @return modified config
         *
         * @see ActivityOrientationLock
         */
        @NonNull
        public Payments withActivityOrientationLock(@ActivityOrientationLock @Nullable final Integer activityOrientationLock) {
            return copyWith(state -> state.activityOrientationLock = activityOrientationLock);
        }

        /**
         * Returns the copy of this object with a new custom user ID value.
         * You can choose any value to identify the user,
         * but typically you will want to use a unique ID such as a hashed user name, email address, or other value that can be used to identify the user.
         *
         * @param customUserId ID
         * @return modified config
         */
        @NonNull
        public Payments withCustomUserId(@Nullable final String customUserId) {
            return copyWith(state -> state.customUserId = customUserId);
        }

        /**
         * Returns the copy of this object with a new value of the status of BuyButtonSolution option.
         *
         * @param enabled <code>true</code> - use of the BuyButtonSolution is enabled, <code>false</code> - use of the BuyButtonSolution is disabled
         * @return modified config
         */
        @NonNull
        public Payments withBuyButtonSolutionEnabled(final boolean enabled) {
            return copyWith(state -> state.buyButtonSolutionEnabled = enabled);
        }

        /**
         * Returns the copy of this object with a new value of status of the option explained in
         * {@link #isInvokePurchasesUpdatedIfOrderIdMissing() the documentation of the corresponding getter}.
         *
         * @param enabled <code>true</code> - option is enabled, <code>false</code> - option is disabled
         * @return modified config
         */
        @NonNull
        public Payments withInvokePurchasesUpdatedForMissingOrderId(final boolean enabled) {
            return copyWith(state -> state.invokePurchasesUpdatedIfOrderIdMissing = enabled);
        }

        /**
         * Returns the copy of this object with a new value of status of the option to ask customer for consent to email collection.
         *
         * @param enabled <code>true</code> - option is enabled, <code>false</code> - option is disabled
         * @return modified config
         */
        @NonNull
        public Payments withEmailCollectionConsentOptInEnabled(boolean enabled) {
            return copyWith(state -> state.emailCollectionConsentOptInEnabled = enabled);
        }

        /**
         * Returns the copy of this object with a new setting of the {@link EventListeners} interfaces list.
         *
         * @param listeners listeners
         * @return modified config
         *
         * @see EventListeners
         */
        @NonNull
        public Payments withEventListeners(@Nullable final EventListeners listeners) {
            return copyWith(state -> state.eventListeners = listeners);
        }

        /**
         * Returns the copy of this object with a new value of domain override config.
         *
         * @param domainOverrideConfig config
         * @return modified config
         *
         * @see DomainOverrideConfig
         */
        @NonNull
        public Payments withDomainOverrideConfig(@Nullable final DomainOverrideConfig domainOverrideConfig) {
            return copyWith(state -> state.domainOverrideConfig = domainOverrideConfig);
        }

        /**
         * Returns the copy of this object with a new value of status of the option to query the payment UI cancellation reason.
         *
         * @param enabled <code>true</code> - option is enabled, <code>false</code> - option is disabled
         * @return modified config
         */
        @NonNull
        public Payments withQueryCancellationReasonEnabled(final boolean enabled) {
            return copyWith(state -> state.queryCancellationReasonEnabled = enabled);
        }

        /**
         * Returns the copy of this object with a new value of status of the option to return back to the app by relaunching it.
         *
         * @param enabled <code>true</code> - option is enabled, <code>false</code> - option is disabled
         * @return modified config
         */
        @NonNull
        public Payments withRedirectAppRelaunch(final boolean enabled) {
            return copyWith(state -> state.redirectAppRelaunch = enabled);
        }

        @Override
        @NonNull
        public String toString() {
            return toString(", ", "");
        }

        @NonNull
        public String toString(@NonNull final String propertySeparator,
                               @NonNull final String propertyPrefix) {
            // This is placeholder text, printed only when no redirect URL is set.
            final String redirectUrlText = "RedirectUrl: " + OptionalUtils.fold(Optional.ofNullable(redirectUrl),
                    Uri::toString,
                    () -> "app://xpayment.<application_id>");
            // A value of 30 prints "RedirectTimeout: 30 sec(s)"; null prints "<external>".
            final String redirectTimeoutText = "RedirectTimeout: " + (redirectTimeoutSecs != null
                    ? (redirectTimeoutSecs + " sec(s)")
                    : "<external>");
            final String redirectButtonTextText = "RedirectButtonText: " + (redirectButtonText != null
                    ? ("'" + redirectButtonText + "'")
                    : "<external>");
            // redirectConditionToString returns "" for a value outside the four constants, and map
            // keeps "" as a present value. An out-of-range condition therefore prints
            // "RedirectCondition: " with nothing after it; only null prints "<external>".
            final String redirectConditionText = "RedirectCondition: " + Optional.ofNullable(redirectCondition)
                    .map(Payments::redirectConditionToString)
                    .orElse("<external>");
            // Theme properties are nested one level deeper than the Payments ones. With the prefix
            // "  " from the top-level toString, Theme's separator becomes "\n    -> " while
            // Payments properties use "\n  -> ". With the prefix "" from Payments.toString(),
            // Theme gets "\n  -> ".
            final String themeText = "Theme:" + "\n"
                    + propertyPrefix + "  -> " + theme.toString("\n" + propertyPrefix + "  -> ");
            // This prints "Show" or "Hide"; null prints "<default>".
            final String closeButtonText = "CloseButton: " + Optional.ofNullable(closeButton)
                    .map(button -> button.getClass().getSimpleName())
                    .orElse("<default>");
            // Only the simple class name is printed here, so unlike Activity.toString the image
            // kind of a TrustedWebActivity does not appear.
            final String activityText = "Activity: " + Optional.ofNullable(activity).map(activity -> activity.getClass().getSimpleName()).orElse("<default>");
            final String activityOrientationLockText = "ActivityOrientationLock: " + Optional.ofNullable(activityOrientationLock).flatMap(_activityOrientationLock -> {
                switch (_activityOrientationLock) {
                    case ACTIVITY_ORIENTATION_LOCK_PORTRAIT:
                        return Optional.of("Portrait");

                    case ACTIVITY_ORIENTATION_LOCK_LANDSCAPE:
                        return Optional.of("Landscape");

                    default:
                        return Optional.empty();
                }
            }).orElse("<none>");
            final String customUserIdText = "CustomUserId: " + Optional.ofNullable(customUserId).orElse("<none>");
            final String buyButtonSolutionText = "UseBuyButtonSolution: " + buyButtonSolutionEnabled;
            final String invokePurchasesUpdatedIfOrderIdMissingText = "InvokePurchasesUpdatedIfOrderIdMissing: " + invokePurchasesUpdatedIfOrderIdMissing;
            final String emailCollectionConsentOptInEnabledText = "EmailCollectionConsentOptInEnabled: " + emailCollectionConsentOptInEnabled;
            // EventListeners does not override toString, so this prints Object's default
            // class-and-hash text, or "null" when no listeners are set.
            final String listenersText = "EventListeners: " + eventListeners;
            // The format string starts with "   \n", so the production domain begins a new line
            // with no indent, while the sandbox line is indented by three spaces. The private
            // fields are read directly, which is allowed because all nested classes share one
            // top-level class.
            final String domainOverrideConfigText = "DomainOverrideConfig: " + Optional.ofNullable(domainOverrideConfig)
                    .map(config -> StringUtils.format(
                            "   \nProductionDomain: %s" +
                                    "\n   SandboxDomain: %s",
                            Optional.ofNullable(config.productionDomain).orElse("<none>"),
                            Optional.ofNullable(config.sandboxDomain).orElse("<none>")
                    ))
                    .orElse("<none>");
            final String queryCancellationReasonText = "QueryCancellationReason: " + queryCancellationReasonEnabled;

            final String redirectAppRelaunchText = "RedirectAppRelaunch: " + redirectAppRelaunch;

            return ListUtils.reduceToString(Arrays.asList(
                    redirectUrlText,
                    redirectTimeoutText,
                    redirectButtonTextText,
                    redirectConditionText,
                    themeText,
                    closeButtonText,
                    activityText,
                    activityOrientationLockText,
                    customUserIdText,
                    buyButtonSolutionText,
                    invokePurchasesUpdatedIfOrderIdMissingText,
                    emailCollectionConsentOptInEnabledText,
                    listenersText,
                    domainOverrideConfigText,
                    queryCancellationReasonText,
                    redirectAppRelaunchText
            ), propertySeparator);
        }

        @NonNull
        public static Payments getDefault() {
            // One shared instance can be returned to every caller because Payments never changes
            // after construction.
            return Payments.DefaultInstanceHolder.INSTANCE;
        }
        // endregion

        // region nonpublic methods
        @NonNull
        private Payments copyWith(final @NonNull Consumer<ProxyState> modify) {
            // Every with-method goes through here. ProxyState copies all seventeen fields, the
            // consumer changes one, and a new Payments is built, so this instance never changes. A
            // new field must be added to the constructor, the ProxyState fields, the ProxyState
            // constructor and toPayments. If one of these is left out, every with-call resets that
            // field to null or false.
            final ProxyState proxyState = new ProxyState(this);
            modify.accept(proxyState);
            return proxyState.toPayments();
        }
        // endregion

        // region static methods
        @NonNull
        static String redirectConditionToString(@RedirectCondition final int redirectCondition) {
            switch (redirectCondition) {
                case Payments.REDIRECT_CONDITION_DISABLED:
                    return "none";

                case Payments.REDIRECT_CONDITION_SUCCESS:
                    return "successful";

                case Payments.REDIRECT_CONDITION_SUCCESS_OR_CANCELED:
                    return "successful_or_canceled";

                case Payments.REDIRECT_CONDITION_ANY:
                    return "any";

                default:
                    return "";
            }
        }
        // endregion

        // region classes
        private static final class ProxyState {

            // region variables
            @Nullable
            public Uri redirectUrl;

            @Nullable
            public Integer redirectTimeoutSecs;

            @Nullable
            public String redirectButtonText;

            @Nullable
            public Integer redirectCondition;

            @NonNull
            public Theme theme;

            @Nullable
            public CloseButton closeButton;

            @Nullable
            public Boolean showLogoEnabled;

            @Nullable
            public Activity activity;

            @Nullable
            public Integer activityOrientationLock;

            @Nullable
            public String customUserId;

            public boolean buyButtonSolutionEnabled;

            public boolean invokePurchasesUpdatedIfOrderIdMissing;

            public boolean emailCollectionConsentOptInEnabled;

            @Nullable
            public EventListeners eventListeners;

            @Nullable
            public DomainOverrideConfig domainOverrideConfig;

            public boolean queryCancellationReasonEnabled;

            public boolean redirectAppRelaunch;
            // endregion

            // region constructors
            public ProxyState(@NonNull final Payments config) {
                this.redirectUrl = config.redirectUrl;
                this.redirectTimeoutSecs = config.redirectTimeoutSecs;
                this.redirectButtonText = config.redirectButtonText;
                this.redirectCondition = config.redirectCondition;
                this.theme = config.theme;
                this.closeButton = config.closeButton;
                this.showLogoEnabled = config.showLogoEnabled;
                this.activity = config.activity;
                this.activityOrientationLock = config.activityOrientationLock;
                this.customUserId = config.customUserId;
                this.buyButtonSolutionEnabled = config.buyButtonSolutionEnabled;
                this.invokePurchasesUpdatedIfOrderIdMissing = config.invokePurchasesUpdatedIfOrderIdMissing;
                this.emailCollectionConsentOptInEnabled = config.emailCollectionConsentOptInEnabled;
                this.eventListeners = config.eventListeners;
                this.domainOverrideConfig = config.domainOverrideConfig;
                this.queryCancellationReasonEnabled = config.queryCancellationReasonEnabled;
                this.redirectAppRelaunch = config.redirectAppRelaunch;
            }
            // endregion

            // region public methods
            @NonNull
            public Payments toPayments() {
                // Arguments are positional, and several share a type: five booleans, three
                // nullable Integers and two nullable Strings. Swapping two of the same type still
                // compiles but silently moves values between options, so the order must match the
                // Payments constructor exactly.
                return new Payments(redirectUrl, redirectTimeoutSecs, redirectButtonText, redirectCondition, theme, closeButton, showLogoEnabled, activity, activityOrientationLock, customUserId, buyButtonSolutionEnabled, invokePurchasesUpdatedIfOrderIdMissing, emailCollectionConsentOptInEnabled, eventListeners, domainOverrideConfig, queryCancellationReasonEnabled, redirectAppRelaunch);
            }
            // endregion
        }

        public static final class EventListeners {

            // region interfaces
            /**
             * Fires when the payment UI opens.
             *
             * @see EventListeners
             */
            public interface IOpenedListener {

                // region public methods
                /**
                 * The callback method.
                 */
                void onOpened();
                // endregion
            }

            /**
             * Fires when the payment UI finishes loading.
             *
             * @see EventListeners
             */
            public interface ILoadedListener {

                // region public methods
                /**
                 * The callback method.
                 */
                void onLoaded();
                // endregion
            }

            /**
             * Fires when the payment is completed.
             *
             * @see EventListeners
             */
            public interface ICompletedListener {

                // region public methods
                /**
                 * The callback method.
                 */
                void onCompleted();
                // endregion
            }

            /**
             * Fires when the payment is cancelled.
             *
             * @see EventListeners
             */
            public interface ICancelledListener {

                // region public methods
                /**
                 * The callback method.
                 */
                void onCancelled();
                // endregion
            }
            // endregion

            // region variables
            @Nullable
            private final IOpenedListener openedListener;

            @Nullable
            private final ILoadedListener loadedListener;

            @Nullable
            private final ICompletedListener completedListener;

            @Nullable
            private final ICancelledListener cancelledListener;
            // endregion

            // region constructors
            private EventListeners(
                    @Nullable final IOpenedListener openedListener,
                    @Nullable final ILoadedListener loadedListener,
                    @Nullable final ICompletedListener completedListener,
                    @Nullable final ICancelledListener cancelledListener
            ) {
                this.openedListener = openedListener;
                this.loadedListener = loadedListener;
                this.completedListener = completedListener;
                this.cancelledListener = cancelledListener;
            }
            // endregion

            // region public methods
            /**
             * Returns the instance of {@link IOpenedListener} that will be executed upon opening the payment UI.
             *
             * @return listener, if it has been explicitly set, or NULL if it was not set or set to NULL
             *
             * @see #withOpenedListener(IOpenedListener)
             */
            @Nullable
            public IOpenedListener getOpenedListener() {
                return openedListener;
            }

            /**
             * Returns the instance of {@link ILoadedListener} that will be executed upon loading the payment UI.
             *
             * @return listener, if it has been explicitly set, or NULL if it was not set or set to NULL
             *
             * @see #withLoadedListener(ILoadedListener)
             */
            @Nullable
            public ILoadedListener getLoadedListener() {
                return loadedListener;
            }

            /**
             * Returns the instance of {@link ICompletedListener} that will react upon completion of the payment.
             *
             * @return listener, if it has been explicitly set, or NULL if it was not set or set to NULL
             *
             * @see #withCompletedListener(ICompletedListener)
             */
            @Nullable
            public ICompletedListener getCompletedListener() {
                return completedListener;
            }

            /**
             * Returns the instance of {@link ICancelledListener} that will react upon cancellation of the payment.
             *
             * @return listener, if it has been explicitly set, or NULL if it was not set or set to NULL
             *
             * @see #withCancelledListener(ICancelledListener)
             */
            @Nullable
            public ICancelledListener getCancelledListener() {
                return cancelledListener;
            }

            /**
             * Returns the copy of this object with a new value of the custom payment UI opened listener.
             *
             * @param listener listener
             * @return modified listeners
             *
             * @see IOpenedListener
             */
            @NonNull
            public EventListeners withOpenedListener(@Nullable final IOpenedListener listener) {
                return copyWith(state -> state.openedListener = listener);
            }

            /**
             * Returns the copy of this object with a new value of the custom payment UI loaded listener.
             *
             * @param listener listener
             * @return modified listeners
             *
             * @see ILoadedListener
             */
            @NonNull
            public EventListeners withLoadedListener(@Nullable final ILoadedListener listener) {
                return copyWith(state -> state.loadedListener = listener);
            }

            /**
             * Returns the copy of this object with a new value of the custom payment completed listener.
             *
             * @param listener listener
             * @return modified listeners
             *
             * @see ICompletedListener
             */
            @NonNull
            public EventListeners withCompletedListener(@Nullable final ICompletedListener listener) {
                return copyWith(state -> state.completedListener = listener);
            }

            /**
             * Returns the copy of this object with a new value of the custom payment cancelled listener.
             *
             * @param listener listener
             * @return modified listeners
             *
             * @see ICancelledListener
             */
            @NonNull
            public EventListeners withCancelledListener(@Nullable final ICancelledListener listener) {
                return copyWith(state -> state.cancelledListener = listener);
            }

            @NonNull
            public static EventListeners getDefault() {
                return EventListeners.DefaultInstanceHolder.INSTANCE;
            }
            // endregion

            // region nonpublic methods
            @NonNull
            private EventListeners copyWith(final @NonNull Consumer<ProxyState> modify) {
                // Every with-method copies all four listeners and replaces one, so setting one
                // listener never clears the others.
                final ProxyState proxyState = new ProxyState(this);
                modify.accept(proxyState);
                return proxyState.toEventListeners();
            }
            // endregion

            // region classes
            private static final class ProxyState {

                // region variables
                @Nullable
                public IOpenedListener openedListener;

                @Nullable
                public ILoadedListener loadedListener;

                @Nullable
                public ICompletedListener completedListener;

                @Nullable
                public ICancelledListener cancelledListener;
                // endregion

                // region constructors
                public ProxyState(@NonNull final EventListeners config) {
                    this.openedListener = config.openedListener;
                    this.loadedListener = config.loadedListener;
                    this.completedListener = config.completedListener;
                    this.cancelledListener = config.cancelledListener;
                }
                // endregion

                // region public methods
                @NonNull
                public EventListeners toEventListeners() {
                    return new EventListeners(openedListener, loadedListener, completedListener, cancelledListener);
                }
                // endregion
            }

            /**
             * The default has all four listeners null; each with-method returns a new object and
             * leaves this shared one untouched.
             */
            private static final class DefaultInstanceHolder {

                // region variables
                @NonNull
                public static final EventListeners INSTANCE = new EventListeners(null, null, null, null);
                // endregion
            }
            // endregion
        }

        public static final class Theme {

            // region enums
            /**
             * {@link IntDef}-annotated interface for `integer`s that specify the size of the payment UI top navbar.
             * <p>Possible options:
             * <ul>
             * <li>{@link #SIZE_SMALL}
             * <li>{@link #SIZE_MEDIUM}
             * <li>{@link #SIZE_LARGE}
             * </ul>
             *
             * @see Theme#getSize()
             * @see Theme#withSize(Integer)
             */
            @IntDef(value = {
                    SIZE_SMALL,
                    SIZE_MEDIUM,
                    SIZE_LARGE
            })
            @Retention(RetentionPolicy.SOURCE)
            public @interface Size {
            }
            // endregion

            // region consts
            /**
             * Small top navbar.
             */
            public static final int SIZE_SMALL = 0;

            /**
             * Medium top navbar.
             */
            public static final int SIZE_MEDIUM = 1;

            /**
             * Large top navbar.
             */
            public static final int SIZE_LARGE = 2;
            // endregion

            // region variables
            @Nullable
            private final Integer size;

            @Nullable
            private final Style style;
            // endregion

            // region constructors
            public Theme(@Nullable final Integer size, @Nullable final Style style) {
                this.size = size;
                this.style = style;
            }

            /**
             * Both size and style are null, so toString reports "<default>" for each.
             */
            Theme() {
                this(null, null);
            }
            // endregion

            // region public methods
            /**
             * Returns the size of the top navbar.
             *
             * @return size, if it has been explicitly set, or NULL if it was not set or set to NULL
             * @see Size
             * @see #withSize(Integer)
             */
            @Size
            @Nullable
            public Integer getSize() {
                return size;
            }

            /**
             * Returns the current style, either a predefined one or a custom one created from an `id`.
             *
             * @return style, if it has been explicitly set, or NULL if it was not set or set to NULL
             * @see Style
             * @see #withStyle(Style)
             */
            @Nullable
            public Style getStyle() {
                return style;
            }

            /**
             * Returns the copy of this object with a new value of the size of the payment UI top navbar.
             *
             * @param size size
             * @return modified theme
             * @see Size
             */
            @NonNull
            public Theme withSize(@Size @Nullable final Integer size) {
                // Theme has only two fields, so its with-methods build the copy directly instead
                // of going through a ProxyState.
                return new Theme(size, style);
            }

            /**
             * Returns the copy of this object with a new value of the current style in the payments UI.
             *
             * @param style style
             * @return modified theme
             * @see Style
             */
            @NonNull
            public Theme withStyle(@Nullable final Style style) {
                return new Theme(size, style);
            }

            @Override
            @NonNull
            public String toString() {
                return toString(", ");
            }

            @NonNull
            public String toString(@NonNull final String propertySeparator) {
                // This works as for the redirect condition. sizeToString returns "" for a value
                // outside SIZE_SMALL..SIZE_LARGE, so a size of 7 prints "Size: " and only null
                // prints "<default>".
                final String sizeText = "Size: " + Optional.ofNullable(size)
                        .map(Theme::sizeToString)
                        .orElse("<default>");
                final String styleText = "Style: " + Optional.ofNullable(style)
                        .map(style -> style.getClass().getSimpleName() + " " + "(" + "id=" + style.getId() + ")")
                        .orElse("<default>");

                return ListUtils.reduceToString(Arrays.asList(
                        sizeText,
                        styleText
                ), propertySeparator);
            }

            @NonNull
            public static Theme getDefault() {
                return Theme.DefaultHolder.instance;
            }

            @NonNull
            static String sizeToString(@Size final int size) {
                switch (size) {
                    case Theme.SIZE_SMALL:
                        return "small";

                    case Theme.SIZE_MEDIUM:
                        return "medium";

                    case Theme.SIZE_LARGE:
                        return "large";

                    default:
                        return "";
                }
            }
            // endregion

            // region classes
            private static final class DefaultHolder {

                // region variables
                @NonNull
                public static final Theme instance = new Theme();
                // endregion
            }

            /**
             * Style does not override equals or hashCode, so styles compare by identity. forLight
             * and forDark always return the same instances, but two forCustom calls with the same
             * id give unequal objects; compare getId() when the id is what matters.
             */
            public static abstract class Style {

                // region variables
                @NonNull
                private final String id;
                // endregion

                // region constructors
                protected Style(@NonNull final String id) {
                    this.id = id;
                }
                // endregion

                // region public methods
                @NonNull
                public String getId() {
                    return id;
                }

                @Override
                @NonNull
                public String toString() {
                    return getId();
                }
                // endregion

                // region static public methods
                @NonNull
                public static Style forLight() {
                    return Light.instance;
                }

                @NonNull
                public static Style forDark() {
                    return Dark.instance;
                }

                @NonNull
                public static Style forCustom(@NonNull final String id) {
                    // A new object is built on every call, unlike the Light and Dark singletons.
                    return new Custom(id);
                }
                // endregion

                // region classes
                public static final class Light extends Style {

                    // region variables
                    static final Light instance = new Light();
                    // endregion

                    // region constructors
                    Light() {
                        super("63295a9a2e47fab76f7708e1");
                    }
                    // endregion
                }

                public static final class Dark extends Style {

                    // region variables
                    static final Dark instance = new Dark();
                    // endregion

                    // region constructors
                    Dark() {
                        super("63295aab2e47fab76f7708e3");
                    }
                    // endregion
                }

                public static final class Custom extends Style {

                    // region constructors
                    Custom(@NonNull final String id) {
                        super(id);
                    }
                    // endregion
                }
                // endregion
            }
            // endregion
        }

        public static final class DomainOverrideConfig {

            // region variables
            @Nullable
            private final String productionDomain;

            @Nullable
            private final String sandboxDomain;
            // endregion

            // region constructors
            private DomainOverrideConfig(
                    @Nullable final String productionDomain,
                    @Nullable final String sandboxDomain
            ) {
                this.productionDomain = productionDomain;
                this.sandboxDomain = sandboxDomain;
            }
            // endregion

            // region public methods
            /**
             * Returns the current production domain name.
             *
             * @return domain name, if it has been explicitly set, or NULL if it was not set or set to NULL
             *
             * @see #withProductionDomain(String)
             */
            @Nullable
            public String getProductionDomain() {
                return productionDomain;
            }

            /**
             * Returns the current sandbox domain name.
             *
             * @return domain name, if it has been explicitly set, or NULL if it was not set or set to NULL
             *
             * @see #withSandboxDomain(String)
             */
            @Nullable
            public String getSandboxDomain() {
                return sandboxDomain;
            }

            /**
             * Returns the copy of this object with a new value of production domain.
             *
             * @param domain domain
             * @return modified config
             */
            @NonNull
            public DomainOverrideConfig withProductionDomain(final @Nullable String domain) {
                return copyWith(state -> state.productionDomain = domain);
            }

            /**
             * Returns the copy of this object with a new value of sandbox domain.
             *
             * @param domain domain
             * @return modified config
             */
            @NonNull
            public DomainOverrideConfig withSandboxDomain(final @Nullable String domain) {
                return copyWith(state -> state.sandboxDomain = domain);
            }

            @NonNull
            public static DomainOverrideConfig getDefault() {
                return DomainOverrideConfig.DefaultHolder.INSTANCE;
            }
            // endregion

            // region nonpublic methods
            @NonNull
            private DomainOverrideConfig copyWith(final @NonNull Consumer<ProxyState> modify) {
                final ProxyState proxyState = new ProxyState(this);
                modify.accept(proxyState);
                return proxyState.toConfig();
            }
            // endregion

            // region classes
            private static final class ProxyState {

                // region variables
                public @Nullable String productionDomain;

                public @Nullable String sandboxDomain;
                // endregion

                // region constructors
                public ProxyState(final @NonNull DomainOverrideConfig config) {
                    this.productionDomain = config.productionDomain;
                    this.sandboxDomain = config.sandboxDomain;
                }
                // endregion

                // region public methods
                @NonNull
                public DomainOverrideConfig toConfig() {
                    // Both arguments are nullable Strings, so swapping them compiles and exchanges
                    // production and sandbox domains.
                    return new DomainOverrideConfig(productionDomain, sandboxDomain);
                }
                // endregion
            }

            private static final class DefaultHolder {

                // region variables
                @NonNull
                public static final DomainOverrideConfig INSTANCE = new DomainOverrideConfig(null, null);
                // endregion
            }
            // endregion
        }

        public static abstract class CloseButton {

            // region public abstract methods
            public abstract boolean isVisible();
            // endregion

            // region static public methods
            @NonNull
            public static CloseButton show() {
                // Show and Hide have private constructors and single instances, so the two values
                // can also be compared by identity.
                return CloseButton.Show.INSTANCE;
            }

            @NonNull
            public static CloseButton hide() {
                return CloseButton.Hide.INSTANCE;
            }
            // endregion

            // region classes
            public static final class Show extends CloseButton {

                // region variables
                static final Show INSTANCE = new Show();
                // endregion

                // region constructors
                private Show() {
                }
                // endregion

                // region outer overriden methods
                @Override
                public boolean isVisible() {
                    return true;
                }
                // endregion
            }

            public static final class Hide extends CloseButton {

                // region variables
                static final Hide INSTANCE = new Hide();
                // endregion

                // region constructors
                private Hide() {
                }
                // endregion

                // region outer overriden methods
                @Override
                public boolean isVisible() {
                    return false;
                }
                // endregion
            }
            // endregion
        }

        /**
         * The hierarchy has four kinds: System, WebView, CustomTabs and TrustedWebActivity. The
         * last two share the provider settings of EmbeddedBrowser; fold and the isX checks
         * distinguish them by instanceof.
         */
        public static abstract class Activity {

            // region public methods
            public <T> T fold(
                    @NonNull final Supplier<T> ifSystem,
                    @NonNull final Supplier<T> ifWebView,
                    @NonNull final Supplier<T> ifCustomTabs,
                    @NonNull final Function<TrustedWebActivity, T> ifTrustedWebActivity
            ) {
                // For the shown subtypes the order of these checks does not matter. Each is a
                // final class and none extends another, so at most one check succeeds.
                if (isSystem()) {
                    return ifSystem.get();
                } else if (isWebView()) {
                    return ifWebView.get();
                } else if (isCustomTabs()) {
                    return ifCustomTabs.get();
                } else {
                    // Anything that is not System, WebView or CustomTabs lands here and is cast to
                    // TrustedWebActivity. Activity and EmbeddedBrowser have non-private
                    // constructors, so any further Activity subtype needs its own check above this
                    // branch. Otherwise fold, toString and mapIfTrustedWebActivity throw
                    // ClassCastException for it.
                    return ifTrustedWebActivity.apply((TrustedWebActivity) this);
                }
            }

            @Nullable
            public <T> T mapIfTrustedWebActivity(@NonNull final Function<TrustedWebActivity, T> modify) {
                // This returns null for System, WebView and CustomTabs without calling modify.
                return fold(
                        () -> null,
                        () -> null,
                        () -> null,
                        modify
                );
            }

            public boolean isSystem() {
                return this instanceof System;
            }

            public boolean isWebView() {
                return this instanceof WebView;
            }

            public boolean isCustomTabs() {
                return this instanceof CustomTabs;
            }

            public boolean isTrustedWebActivity() {
                return this instanceof TrustedWebActivity;
            }

            @NonNull
            @Override
            public String toString() {
                // For System and WebView the name comes from the shared instances. For CustomTabs
                // a throw-away instance is built only to read its class name. Results look like
                // "CustomTabs", "TrustedWebActivity" or "TrustedWebActivity(DrawableId)"; a
                // TrustedWebActivity without an image gets no parentheses.
                return fold(
                        () -> forSystem().getClass().getSimpleName(),
                        () -> forWebView().getClass().getSimpleName(),
                        () -> forCustomTabs().getClass().getSimpleName(),
                        twa -> twa.getClass().getSimpleName()
                                + Optional.ofNullable(twa.getImage()).map(image -> "(" + image.getClass().getSimpleName() + ")").orElse("")
                );
            }
            // endregion

            // region static public methods
            @NonNull
            public static System forSystem() {
                // System and WebView hold no settings and come from holder classes, so each is a
                // single shared instance. forCustomTabs and the TrustedWebActivity factories build
                // a new object on every call.
                return Activity.System.InstanceHolder.INSTANCE;
            }

            @NonNull
            public static WebView forWebView() {
                return Activity.WebView.InstanceHolder.INSTANCE;
            }

            @NonNull
            public static CustomTabs forCustomTabs() {
                return new CustomTabs();
            }

            @NonNull
            public static TrustedWebActivity forTrustedWebActivity() {
                // No image is set, so Activity.toString prints plain "TrustedWebActivity".
                return new TrustedWebActivity(null);
            }

            @NonNull
            public static TrustedWebActivity forTrustedWebActivityWithImage(@NonNull final TrustedWebActivity.Image image) {
                return new TrustedWebActivity(image);
            }
            // endregion

            // region classes
            public static final class System extends Activity {

                // region classes
                private static final class InstanceHolder {

                    // region variables
                    public static final System INSTANCE = new System();
                    // endregion
                }
                // endregion
            }

            public static abstract class EmbeddedBrowser extends Activity {

                // region variables
                @Nullable
                protected final Set<String> blacklistedProviders;

                protected final boolean internalProviderBlacklistEnabled;

                @Nullable
                protected final Set<String> blacklistedTWAProviders;

                protected final boolean internalTWAProviderBlacklistEnabled;

                @Nullable
                protected final Map<String, Float> providerWeights;

                protected final boolean fallbackToFirstAvailableTWAProvider;
                // endregion

                // region constructors
                protected EmbeddedBrowser() {
                    // These are the defaults for CustomTabs() and TrustedWebActivity(Image). Both
                    // custom blacklists and the weight map are null, both internal blacklists are
                    // enabled, and the fallback to the first available TWA provider is enabled.
                    this(
                            null,
                            true,
                            null,
                            true,
                            null,
                            true
                    );
                }

                protected EmbeddedBrowser(
                        @Nullable final Set<String> blacklistedProviders,
                        final boolean internalProviderBlacklistEnabled,
                        @Nullable final Set<String> blacklistedTWAProviders,
                        final boolean internalTWAProviderBlacklistEnabled,
                        @Nullable final Map<String, Float> providerWeights,
                        final boolean fallbackToFirstAvailableTWAProvider
                ) {
                    // The sets and the map are stored as passed, without a copy. Changes the
                    // caller later makes to them are visible through this object and every copy
                    // made from it.
                    this.blacklistedProviders = blacklistedProviders;
                    this.internalProviderBlacklistEnabled = internalProviderBlacklistEnabled;
                    this.blacklistedTWAProviders = blacklistedTWAProviders;
                    this.internalTWAProviderBlacklistEnabled = internalTWAProviderBlacklistEnabled;
                    this.providerWeights = providerWeights;
                    this.fallbackToFirstAvailableTWAProvider = fallbackToFirstAvailableTWAProvider;
                }

                /**
                 * This is used only by the copy path, and it takes all six settings from the
                 * state, including any values the consumer changed.
                 */
                protected EmbeddedBrowser(@NonNull final ProxyState proxyState) {
                    this(
                            proxyState.blacklistedProviders,
                            proxyState.internalProviderBlacklistEnabled,
                            proxyState.blacklistedTWAProviders,
                            proxyState.internalTWAProviderBlacklistEnabled,
                            proxyState.providerWeights,
                            proxyState.fallbackToFirstAvailableTWAProvider
                    );
                }
                // endregion

                // region public methods
                /**
                 * Returns the blacklist of the installed browser package names for opening the payment UI.
                 *
                 * @return blacklist, if it has been explicitly set, or NULL if it was not set or set to NULL
                 */
                @Nullable
                public Set<String> getBlacklistedProviders() {
                    return blacklistedProviders;
                }

                /**
                 * Returns the status of usage of the internal provider blacklist inside the library.
                 *
                 * @return `true` if internal provider blacklist usage is enabled, otherwise `false`
                 */
                public boolean isInternalProviderBlacklistEnabled() {
                    return internalProviderBlacklistEnabled;
                }

                /**
                 * Returns the blacklist of the installed browser package names that may provide TrustedWebActivity to open the payment UI.
                 *
                 * @return blacklist, if it has been explicitly set, or NULL if it was not set or set to NULL
                 */
                @Nullable
                public Set<String> getBlacklistedTWAProviders() {
                    return blacklistedTWAProviders;
                }

                /**
                 * Returns the status of usage of the internal TWA provider blacklist inside the library.
                 *
                 * @return `true` if internal TWA provider blacklist usage is enabled, otherwise `false`
                 */
                public boolean isInternalTWAProviderBlacklistEnabled() {
                    return internalTWAProviderBlacklistEnabled;
                }

                /**
                 * Returns the priority map of the installed browser package names that is utilised
                 * for cases when there are several possible candidates for opening the payment UI.
                 * The key is the package name of the provider and the value is its priority
                 * (the provider with greater value is preferred if it is installed).
                 *
                 * @return map, or NULL if it was not set
                 */
                @Nullable
                public Map<String, Float> getProviderWeights() {
                    return providerWeights;
                }

                /**
                 * Returns the status of usage of a browser without TWA support as a fallback for opening the payment UI.
                 *
                 * @return `true` if browser fallback is allowed, otherwise `false`
                 */
                public boolean isFallbackToFirstAvailableTWAProvider() {
                    return fallbackToFirstAvailableTWAProvider;
                }
                // endregion

                // region classes
                protected static final class ProxyState {

                    // region variables
                    @Nullable
                    public Set<String> blacklistedProviders;

                    public boolean internalProviderBlacklistEnabled;

                    @Nullable
                    public Set<String> blacklistedTWAProviders;

                    public boolean internalTWAProviderBlacklistEnabled;

                    @Nullable
                    public Map<String, Float> providerWeights;

                    public boolean fallbackToFirstAvailableTWAProvider;
                    // endregion

                    // region constructors
                    public ProxyState(@NonNull final EmbeddedBrowser activity) {
                        // Only references are copied, so all copies made by the with-methods share
                        // the same set and map objects.
                        this.blacklistedProviders = activity.blacklistedProviders;
                        this.internalProviderBlacklistEnabled = activity.internalProviderBlacklistEnabled;
                        this.blacklistedTWAProviders = activity.blacklistedTWAProviders;
                        this.internalTWAProviderBlacklistEnabled = activity.internalTWAProviderBlacklistEnabled;
                        this.providerWeights = activity.providerWeights;
                        this.fallbackToFirstAvailableTWAProvider = activity.fallbackToFirstAvailableTWAProvider;
                    }
                    // endregion
                }
                // endregion
            }

            /**
             * WebView does not extend EmbeddedBrowser, so blacklists, weights and the TWA fallback
             * do not apply to it.
             */
            public static final class WebView extends Activity {

                // region classes
                private static final class InstanceHolder {

                    // region variables
                    public static final WebView INSTANCE = new WebView();
                    // endregion
                }
                // endregion
            }

            public static final class CustomTabs extends EmbeddedBrowser {

                // region constructors
                private CustomTabs() {
                }

                private CustomTabs(@NonNull final ProxyState proxyState) {
                    super(proxyState);
                }
                // endregion

                // region public methods
                /**
                 * Returns the copy of this object with a new value of the list of the installed browser package names,
                 * which will be ignored while deciding which of them is the best option to open the payment UI.
                 *
                 * @param blacklist blacklist
                 * @return modified activity
                 *
                 * @see EmbeddedBrowser#getBlacklistedProviders()
                 * @see CustomTabs#isInternalProviderBlacklistEnabled()
                 */
                @NonNull
                public CustomTabs withBlacklistedProviders(@Nullable final Set<String> blacklist) {
                    return copyWith(state -> state.blacklistedProviders = blacklist);
                }

                /**
                 * Returns the copy of this object with a new value of the status of the internal provider blacklist.
                 *
                 * @param enabled `true` if internal provider blacklist is enabled, otherwise `false`
                 * @return modified activity
                 *
                 * @see EmbeddedBrowser#isInternalProviderBlacklistEnabled()
                 * @see CustomTabs#withBlacklistedProviders(Set)
                 */
                @NonNull
                public CustomTabs withInternalProviderBlacklistEnabled(final boolean enabled) {
                    return copyWith(state -> state.internalProviderBlacklistEnabled = enabled);
                }

                /**
                 * Returns the copy of this object with a new value of the list of the installed browser package names,
                 * which should not be used to provide TWA to show the payment UI.
                 *
                 * @param blacklist blacklist
                 * @return modified activity
                 *
                 * @see EmbeddedBrowser#getBlacklistedTWAProviders()
                 * @see CustomTabs#isInternalTWAProviderBlacklistEnabled()
                 */
                @NonNull
                public CustomTabs withBlacklistedTWAProviders(@Nullable final Set<String> blacklist) {
                    return copyWith(state -> state.blacklistedTWAProviders = blacklist);
                }

                /**
                 * Returns the copy of this object with a new value of the status of the internal TWA provider blacklist.
                 *
                 * @param enabled `true` if internal TWA provider blacklist is enabled, otherwise `false`
                 * @return modified activity
                 *
                 * @see EmbeddedBrowser#isInternalTWAProviderBlacklistEnabled()
                 * @see CustomTabs#withBlacklistedTWAProviders(Set)
                 */
                @NonNull
                public CustomTabs withInternalTWAProviderBlacklistEnabled(final boolean enabled) {
                    return copyWith(state -> state.internalTWAProviderBlacklistEnabled = enabled);
                }

                /**
                 * Returns the copy of this object with a new priority map of the browsers,
                 * where the `String` key is a package name of the provider
                 * and the `Float` value defines its priority (the higher the value the bigger priority).
                 *
                 * @param weights new weighted map
                 * @return modified activity
                 *
                 * @see EmbeddedBrowser#getProviderWeights()
                 * @see CustomTabs#withFallbackToFirstAvailableTWAProvider(boolean)
                 */
                @NonNull
                public CustomTabs withProviderWeights(@Nullable final Map<String, Float> weights) {
                    return copyWith(state -> state.providerWeights = weights);
                }

                /**
                 * Returns the copy of this object with a new value of the status of usage of a browser without TWA support as a fallback for opening
                 * payment UI.
                 *
                 * @param enabled `true` if browser fallback is allowed, otherwise `false`
                 * @return modified activity
                 *
                 * @see EmbeddedBrowser#isFallbackToFirstAvailableTWAProvider()
                 * @see CustomTabs#withProviderWeights(Map)
                 */
                @NonNull
                public CustomTabs withFallbackToFirstAvailableTWAProvider(final boolean enabled) {
                    return copyWith(state -> state.fallbackToFirstAvailableTWAProvider = enabled);
                }
                // endregion

                // region nonpublic methods
                @NonNull
                private CustomTabs copyWith(@NonNull final Consumer<EmbeddedBrowser.ProxyState> modify) {
                    // Inside CustomTabs the bare name ProxyState resolves to the inherited
                    // EmbeddedBrowser.ProxyState, not to Payments.ProxyState from the enclosing
                    // scope, because inherited member types shadow enclosing ones. The explicit
                    // EmbeddedBrowser.ProxyState type on the left makes that visible.
                    final EmbeddedBrowser.ProxyState proxyState = new ProxyState(this);
                    modify.accept(proxyState);
                    return new CustomTabs(proxyState);
                }
                // endregion
            }

            public static final class TrustedWebActivity extends EmbeddedBrowser {

                // region variables
                @Nullable
                private final Image image;
                // endregion

                // region constructors
                private TrustedWebActivity(@Nullable final Image image) {
                    // The implicit super() call gives this instance the EmbeddedBrowser defaults:
                    // no custom blacklists, internal blacklists on, no weights and fallback on.
                    // The six settings change only through the with-methods.
                    this.image = image;
                }

                private TrustedWebActivity(
                        @Nullable final Image image,
                        @NonNull final ProxyState proxyState
                ) {
                    super(proxyState);
                    this.image = image;
                }
                // endregion

                // region public methods
                @Nullable
                public Image getImage() {
                    return image;
                }

                /**
                 * Returns the copy of this object with a new value of the list of the installed browser package names,
                 * which will be ignored while deciding which of them is the best option to open the payment UI.
                 *
                 * @param blacklist blacklist
                 * @return modified activity
                 *
                 * @see TrustedWebActivity#getBlacklistedProviders()
                 * @see TrustedWebActivity#isInternalProviderBlacklistEnabled()
                 */
                @NonNull
                public TrustedWebActivity withBlacklistedProviders(@Nullable final Set<String> blacklist) {
                    return copyWith(state -> state.blacklistedProviders = blacklist);
                }

                /**
                 * Returns the copy of this object with a new value of the status of the internal provider blacklist.
                 *
                 * @param enabled `true` if internal provider blacklist is enabled, otherwise `false`
                 * @return modified activity
                 *
                 * @see TrustedWebActivity#isInternalProviderBlacklistEnabled()
                 * @see TrustedWebActivity#withBlacklistedProviders(Set)
                 */
                @NonNull
                public TrustedWebActivity withInternalProviderBlacklistEnabled(final boolean enabled) {
                    return copyWith(state -> state.internalProviderBlacklistEnabled = enabled);
                }

                /**
                 * Returns the copy of this object with a new value of the list of the installed browser package names,
                 * which should not be used to provide TWA to show the payment UI.
                 *
                 * @param blacklist blacklist
                 * @return modified activity
                 *
                 * @see TrustedWebActivity#getBlacklistedTWAProviders()
                 * @see #withInternalTWAProviderBlacklistEnabled(boolean)
                 */
                @NonNull
                public TrustedWebActivity withBlacklistedTWAProviders(@Nullable final Set<String> blacklist) {
                    return copyWith(state -> state.blacklistedTWAProviders = blacklist);
                }

                /**
                 * Returns the copy of this object with a new value of the status of the internal TWA provider blacklist.
                 *
                 * @param enabled `true` if internal TWA provider blacklist is enabled, otherwise `false`
                 * @return modified activity
                 *
                 * @see TrustedWebActivity#isInternalTWAProviderBlacklistEnabled()
                 * @see TrustedWebActivity#withBlacklistedTWAProviders(Set)
                 */
                @NonNull
                public TrustedWebActivity withInternalTWAProviderBlacklistEnabled(final boolean enabled) {
                    return copyWith(state -> state.internalTWAProviderBlacklistEnabled = enabled);
                }

                /**
                 * Returns the copy of this object with a new priority map of the browsers,
                 * where the `String` key is a package name of the provider
                 * and the `Float` value defines its priority (the higher the value the bigger priority).
                 *
                 * @param weights new weighted map
                 * @return modified activity
                 *
                 * @see TrustedWebActivity#getProviderWeights()
                 * @see TrustedWebActivity#withFallbackToFirstAvailableTWAProvider(boolean)
                 */
                @NonNull
                public TrustedWebActivity withProviderWeights(@Nullable final Map<String, Float> weights) {
                    return copyWith(state -> state.providerWeights = weights);
                }

                /**
                 * Returns the copy of this object with a new value of the status of usage of a browser without TWA support as a fallback for opening
                 * payment UI.
                 *
                 * @param enabled `true` if browser fallback is allowed, otherwise `false`
                 * @return modified activity
                 *
                 * @see TrustedWebActivity#isFallbackToFirstAvailableTWAProvider()
                 * @see TrustedWebActivity#withProviderWeights(Map)
                 */
                @NonNull
                public TrustedWebActivity withFallbackToFirstAvailableTWAProvider(final boolean enabled) {
                    return copyWith(state -> state.fallbackToFirstAvailableTWAProvider = enabled);
                }
                // endregion

                // region nonpublic methods
                @NonNull
                private TrustedWebActivity copyWith(@NonNull final Consumer<EmbeddedBrowser.ProxyState> modify) {
                    // The name resolves the same way as in CustomTabs. The copy holds only the six
                    // EmbeddedBrowser settings, and image is passed separately when the new
                    // instance is built.
                    final EmbeddedBrowser.ProxyState proxyState = new ProxyState(this);
                    modify.accept(proxyState);
                    // The image is carried over unchanged. No with-method replaces it, so the
                    // image is fixed by the factory call that created the first
                    // TrustedWebActivity.
                    return new TrustedWebActivity(image, proxyState);
                }
                // endregion

                // region classes
                public static abstract class Image {

                    // region public methods
                    @Nullable
                    public <T> T fold(
                            @NonNull final Function<DrawableId, T> ifDrawableId,
                            @NonNull final Function<Filepath, T> ifFilepath,
                            @NonNull final Supplier<T> ifDefault
                    ) {
                        // Any Image subtype other than the three shown is logged as an error and
                        // yields null instead of throwing. Image keeps an implicit public
                        // constructor, so such subtypes can exist.
                        if (this instanceof Image.DrawableId) {
                            return ifDrawableId.apply((Image.DrawableId) this);
                        } else if (this instanceof Image.Filepath) {
                            return ifFilepath.apply((Image.Filepath) this);
                        } else if (this instanceof Image.Default) {
                            return ifDefault.get();
                        } else {
                            Logger.error(Error.of("Unsupported activity type '%s'", this.getClass().getSimpleName()));
                            return null;
                        }
                    }
                    // endregion

                    // region static public methods
                    @NonNull
                    public static DrawableId forDrawableId(@DrawableRes int id) {
                        // The id is stored without any check. @DrawableRes is only a lint hint,
                        // not a runtime check.
                        return new DrawableId(id);
                    }

                    @NonNull
                    public static Filepath forFilepath(@NonNull String path) {
                        // The path is stored as given and is not checked for existence here.
                        return new Filepath(path);
                    }

                    public static Image.Default forDefault() {
                        return Image.Default.InstanceHolder.INSTANCE;
                    }
                    // endregion

                    // region classes
                    public static final class DrawableId extends Image {

                        // region variables
                        @DrawableRes
                        private final int id;
                        // endregion

                        // region constructors
                        DrawableId(@DrawableRes int id) {
                            this.id = id;
                        }
                        // endregion

                        // region public methods
                        /**
                         * Retrieves the drawable resource ID of the image.
                         *
                         * @return Resource ID in the app {@code R} class for browser activity toolbar image.
                         */
                        @DrawableRes
                        public int getId() {
                            return id;
                        }
                        // endregion
                    }

                    public static final class Filepath extends Image {

                        // region variables
                        @NonNull
                        private final String path;
                        // endregion

                        // region constructors
                        Filepath(@NonNull String path) {
                            this.path = path;
                        }
                        // endregion

                        // region public methods
                        /**
                         * Retrieves the file path of the browser activity toolbar image.
                         *
                         * @return Path of the image file.
                         */
                        @NonNull
                        public String getPath() {
                            return path;
                        }
                        // endregion
                    }

                    public static final class Default extends Image {

                        // region constructors
                        private Default() {
                        }
                        // endregion

                        // region classes
                        static final class InstanceHolder {

                            // region variables
                            static final Default INSTANCE = new Default();
                            // endregion
                        }
                        // endregion
                    }
                    // endregion
                }
                // endregion
            }
            // endregion
        }

        /**
         * The holder class delays building the default until the first getDefault() call. The JVM
         * runs class initialisation once, even with concurrent callers.
         */
        private static final class DefaultInstanceHolder {

            // region variables
            @NonNull
            public static final Payments INSTANCE = new Payments();
            // endregion
        }
        // endregion
    }

    public static final class Common {

        // region consts
        /**
         * Default cache TTL for cached catalog products: 1 hour.
         */
        public static final long DEFAULT_PRODUCT_CACHE_TTL_MILLIS = 3_600_000L;

        /**
         * Default cap for number of parallel in-flight product catalog requests.
         */
        public static final int DEFAULT_MAX_PARALLEL_PRODUCT_REQUESTS = 4;
        // endregion

        // region variables
        private final boolean sandboxEnabled;

        @NonNull
        private final LogLevel logLevel;

        private final boolean skipNonExistentProductsOnQuery;

        private final boolean fetchPersonalizedProductsOnly;

        private final boolean deferredAuthenticationEnabled;

        private final boolean debugEnabled;

        @Nullable
        private final LocaleInfo localeOverride;

        private final boolean fallbackToDeviceLocale;

        private final boolean useGeoLocaleOnProductQuery;

        @Nullable
        private final RetryPolicies retryPolicies;

        private final boolean collapseRestoredMultiUnitPurchases;

        @Nullable
        private final Long productCacheTtlMillis;

        @Nullable
        private final Integer maxItemsPerProductRequest;

        @Nullable
        private final Integer maxParallelProductRequests;

        private final boolean allowBundlesAsInApp;

        private final boolean allowVirtualCurrencyAsInApp;
        // endregion

        // region constructors
        public Common(
                final boolean sandboxEnabled,
                @NonNull final LogLevel logLevel,
                final boolean skipNonExistentProductsOnQuery,
                final boolean fetchPersonalizedProductsOnly,
                final boolean deferredAuthenticationEnabled,
                final boolean debugEnabled,
                @Nullable final LocaleInfo localeOverride,
                final boolean fallbackToDeviceLocale,
                final boolean useGeoLocaleOnProductQuery,
                @Nullable final RetryPolicies retryPolicies,
                final boolean collapseRestoredMultiUnitPurchases,
                @Nullable final Long productCacheTtlMillis,
                @Nullable final Integer maxItemsPerProductRequest,
                @Nullable final Integer maxParallelProductRequests,
                final boolean allowBundlesAsInApp,
                final boolean allowVirtualCurrencyAsInApp
        ) {
            this.sandboxEnabled = sandboxEnabled;
            this.logLevel = logLevel;
            this.skipNonExistentProductsOnQuery = skipNonExistentProductsOnQuery;
            this.fetchPersonalizedProductsOnly = fetchPersonalizedProductsOnly;
            this.deferredAuthenticationEnabled = deferredAuthenticationEnabled;
            this.debugEnabled = debugEnabled;
            this.localeOverride = localeOverride;
            this.fallbackToDeviceLocale = fallbackToDeviceLocale;
            this.useGeoLocaleOnProductQuery = useGeoLocaleOnProductQuery;
            this.retryPolicies = retryPolicies;
            this.collapseRestoredMultiUnitPurchases = collapseRestoredMultiUnitPurchases;
            this.productCacheTtlMillis = productCacheTtlMillis;
            this.maxItemsPerProductRequest = maxItemsPerProductRequest;
            this.maxParallelProductRequests = maxParallelProductRequests;
            this.allowBundlesAsInApp = allowBundlesAsInApp;
            this.allowVirtualCurrencyAsInApp = allowVirtualCurrencyAsInApp;
        }
        // endregion

        // region public methods
        /**
         * Indicates whether SDK will send requests to sandbox or production endpoint.
         *
         * @return {@code true} if SDK sends requests to sandbox endpoint, {@code false} if SDK sends requests to production endpoint
         * @see Payments.DomainOverrideConfig
         */
        public boolean isSandboxEnabled() {
            return sandboxEnabled;
        }

        /**
         * Returns the current log level, which the library will use for outputting information.
         *
         * @return log level
         * @see LogLevel
         * @see #withLogLevel(LogLevel)
         */
        @NonNull
        public LogLevel getLogLevel() {
            return logLevel;
        }

        /**
         * Indicates whether non-existent products are skipped when querying products.
         *
         * @return <code>true</code> - option is enabled, <code>false</code> - option is disabled
         */
        public boolean isSkipNonExistentProductsOnQuery() {
            return skipNonExistentProductsOnQuery;
        }

        /**
         * Indicates whether only personalized products will be fetched.
         *
         * @return {@code true} if only personalized products are fetched, {@code false} otherwise
         */
        public boolean isFetchPersonalizedProductsOnly() {
            return fetchPersonalizedProductsOnly;
        }

        /**
         * Indicates whether deferred authentication is enabled.
         *
         * @return {@code true} if deferred authentication is enabled, {@code false} otherwise
         */
        public boolean isDeferredAuthenticationEnabled() {
            return deferredAuthenticationEnabled;
        }

        /**
         * Indicates whether debug mode is enabled in the library.
         *
         * @return <code>true</code> - debug enabled, <code>false</code> - debug disabled
         */
        public boolean isDebugEnabled() {
            return debugEnabled;
        }

        /**
         * Returns the locale which overrides the device {@code Locale}, if set.
         *
         * @return locale override, or empty if it was not set or set to {@code NULL}
         * @see LocaleInfo
         * @see #withLocaleOverride(LocaleInfo)
         */
        @NonNull
        public Optional<LocaleInfo> getLocaleOverride() {
            // The field itself stays nullable. The Optional is created on each call, so callers
            // get an empty Optional instead of null.
            return Optional.ofNullable(localeOverride);
        }

        /**
         * Indicates whether falling back to the device locale is allowed.
         *
         * @return {@code true} if fallback to the device {@code Locale} is allowed, {@code false} if not
         */
        public boolean isFallbackToDeviceLocale() {
            return fallbackToDeviceLocale;
        }

        /**
         * Indicates whether GeoIP-based {@code Locale} is used on product queries.
         *
         * @return {@code true}/{@code false} - enabled or not
         */
        public boolean isUseGeoLocaleOnProductQuery() {
            return useGeoLocaleOnProductQuery;
        }

        /**
         * Returns the configured retry policies for SDK network calls, which use retry functionality.
         *
         * @return retry policies, if they have been explicitly set, or NULL if they were not set or set to NULL
         * @see RetryPolicies
         * @see #withRetryPolicies(RetryPolicies)
         */
        @Nullable
        public RetryPolicies getRetryPolicies() {
            return retryPolicies;
        }

        /**
         * Indicates whether restored multi-unit purchases are collapsed.
         *
         * @return {@code true} if restored multi-unit purchases are collapsed, {@code false} otherwise
         *
         * @see #withCollapseRestoredMultiUnitPurchases(boolean)
         */
        public boolean isCollapseRestoredMultiUnitPurchases() {
            return collapseRestoredMultiUnitPurchases;
        }

        /**
         * Returns catalog cache TTL in milliseconds.
         *
         * @return TTL in milliseconds or empty for never-expiring cache
         *
         * @see #withProductCacheTtlMillis(Long)
         */
        @NonNull
        public Optional<Long> getProductCacheTtlMillis() {
            // An empty result means the cache never expires, per the doc above. The default is
            // DEFAULT_PRODUCT_CACHE_TTL_MILLIS, so this is empty only after
            // withProductCacheTtlMillis(null).
            return Optional.ofNullable(productCacheTtlMillis);
        }

        /**
         * Returns client-side cap for items per single product request (single-chunk request size).
         *
         * @return maximum items per one request or empty for backend default
         *
         * @see #withMaxItemsPerProductRequest(Integer)
         */
        @NonNull
        public Optional<Integer> getMaxItemsPerProductRequest() {
            // By default this is empty, because the no-argument constructor passes null.
            return Optional.ofNullable(maxItemsPerProductRequest);
        }

        /**
         * Returns client-side cap for parallel product requests.
         *
         * @return maximum number of parallel product requests or empty for unbounded mode
         *
         * @see #withMaxParallelProductRequests(Integer)
         */
        @NonNull
        public Optional<Integer> getMaxParallelProductRequests() {
            // The default is DEFAULT_MAX_PARALLEL_PRODUCT_REQUESTS (4), so this is present unless
            // withMaxParallelProductRequests(null) was called.
            return Optional.ofNullable(maxParallelProductRequests);
        }

        /**
         * Allows bundles in in-app product queries and cache.
         *
         * @return {@code true} if bundles are allowed
         *
         * @see #withAllowBundlesAsInApp(boolean)
         */
        public boolean isAllowBundlesAsInApp() {
            return allowBundlesAsInApp;
        }

        /**
         * Allows virtual currency in in-app product queries and cache.
         *
         * @return {@code true} if virtual currency is allowed
         *
         * @see #withAllowVirtualCurrencyAsInApp(boolean)
         */
        public boolean isAllowVirtualCurrencyAsInApp() {
            return allowVirtualCurrencyAsInApp;
        }

        /**
         * Returns the copy of this object with a new value of the sandbox mode switch (see {@link #isSandboxEnabled() here} for reference).
         *
         * @param enabled {@code true} for enabling sandbox mode, {@code false} for disabling sandbox mode
         * @return modified config
         */
        @NonNull
        public Common withSandboxEnabled(final boolean enabled) {
            return copyWith(state -> state.sandboxEnabled = enabled);
        }

        /**
         * Returns the copy of this object with a new value of the current log level in SDK.
         *
         * @param logLevel log level
         * @return modified config
         */
        @NonNull
        public Common withLogLevel(@NonNull final LogLevel logLevel) {
            return copyWith(state -> state.logLevel = logLevel);
        }

        /**
         * Returns the copy of this object with a new value indicating
         * whether non-existent products are skipped when querying products.
         *
         * @param enabled <code>true</code> - option is enabled, <code>false</code> - option is disabled
         * @return modified config
         */
        @NonNull
        public Common withSkipNonExistentProductsOnQuery(final boolean enabled) {
            return copyWith(state -> state.skipNonExistentProductsOnQuery = enabled);
        }

        /**
         * Returns the copy of this object with a new value indicating
         * whether only personalized products will be fetched.
         *
         * @param enabled {@code true} - only personalized products, {@code false} - otherwise
         * @return modified config
         */
        @NonNull
        public Common withFetchPersonalizedProductsOnly(final boolean enabled) {
            return copyWith(state -> state.fetchPersonalizedProductsOnly = enabled);
        }

        /**
         * Returns the copy of this object with a new value indicating
         * whether deferred authentication is enabled.
         *
         * @param enabled {@code true} - enabled, {@code false} - otherwise
         * @return modified config
         */
        @NonNull
        public Common withDeferredAuthenticationEnabled(final boolean enabled) {
            return copyWith(state -> state.deferredAuthenticationEnabled = enabled);
        }

        /**
         * Returns the copy of this object with a new value indicating
         * whether debug mode is enabled in the library or not.
         *
         * @param enabled <code>true</code> - debug enabled, <code>false</code> - debug disabled
         * @return modified config
         */
        @NonNull
        public Common withDebugEnabled(final boolean enabled) {
            return copyWith(state -> state.debugEnabled = enabled);
        }

        /**
         * Returns the copy of this object with a new value of the current locale override in SDK.
         *
         * @param locale locale
         * @return modified config
         */
        @NonNull
        public Common withLocaleOverride(@Nullable final LocaleInfo locale) {
            return copyWith(state -> state.localeOverride = locale);
        }

        /**
         * Returns the copy of this object with a new value indicating
         * whether falling back to the device locale is allowed.
         *
         * @param enabled {@code true} if fallback to the device {@code Locale} is allowed, {@code false} if not
         * @return modified config
         */
        @NonNull
        public Common withFallbackToDeviceLocale(final boolean enabled) {
            return copyWith(state -> state.fallbackToDeviceLocale = enabled);
        }

        /**
         * Returns the copy of this object with a new value indicating
         * whether GeoIP-based {@code Locale} is used on product queries.
         *
         * @param enabled {@code true}/{@code false} - enabled or not
         * @return modified config
         */
        @NonNull
        public Common withUseGeoLocaleOnProductQuery(final boolean enabled) {
            return copyWith(state -> state.useGeoLocaleOnProductQuery = enabled);
        }

        /**
         * Returns the copy of this object with a new value of retry policies config in SDK.
         *
         * @param retryPolicies retry policies config
         * @return modified config
         *
         * @see RetryPolicies
         */
        @NonNull
        public Common withRetryPolicies(@Nullable final RetryPolicies retryPolicies) {
            return copyWith(state -> state.retryPolicies = retryPolicies);
        }

        /**
         * Returns the copy of this object with a new value indicating whether restored multi-unit purchases are collapsed.
         *
         * @param collapseRestoredMultiUnitPurchases {@code true} to collapse restored multi-unit purchases
         * @return modified config
         *
         * @see #isCollapseRestoredMultiUnitPurchases()
         */
        @NonNull
        public Common withCollapseRestoredMultiUnitPurchases(final boolean collapseRestoredMultiUnitPurchases) {
            return copyWith(state -> state.collapseRestoredMultiUnitPurchases = collapseRestoredMultiUnitPurchases);
        }

        /**
         * Returns the copy of this object with product catalog cache TTL in milliseconds.
         *
         * @param productCacheTtlMillis TTL in milliseconds or {@code null} to disable expiration
         * @return modified config
         *
         * @see #getProductCacheTtlMillis()
         */
        @NonNull
        public Common withProductCacheTtlMillis(@Nullable final Long productCacheTtlMillis) {
            return copyWith(state -> state.productCacheTtlMillis = productCacheTtlMillis);
        }

        /**
         * Returns the copy of this object with client-side single-request product item cap.
         *
         * @param maxItemsPerProductRequest max items per request, or {@code null} to disable client-side cap
         * @return modified config
         *
         * @see #getMaxItemsPerProductRequest()
         */
        @NonNull
        public Common withMaxItemsPerProductRequest(@Nullable final Integer maxItemsPerProductRequest) {
            return copyWith(state -> state.maxItemsPerProductRequest = maxItemsPerProductRequest);
        }

        /**
         * Returns the copy of this object with client-side cap of parallel product requests.
         *
         * @param maxParallelProductRequests max parallel product requests, or {@code null} to disable parallel request limit
         * @return modified config
         *
         * @see #getMaxParallelProductRequests()
         */
        @NonNull
        public Common withMaxParallelProductRequests(@Nullable final Integer maxParallelProductRequests) {
            return copyWith(state -> state.maxParallelProductRequests = maxParallelProductRequests);
        }

        /**
         * Returns the copy of this object with updated bundle allowance for in-app product queries.
         *
         * @param allowBundlesAsInApp {@code true} to allow bundles
         * @return modified config
         *
         * @see #isAllowBundlesAsInApp()
         */
        @NonNull
        public Common withAllowBundlesAsInApp(final boolean allowBundlesAsInApp) {
            return copyWith(state -> state.allowBundlesAsInApp = allowBundlesAsInApp);
        }

        /**
         * Returns the copy of this object with updated virtual-currency allowance for in-app product queries.
         *
         * @param allowVirtualCurrencyAsInApp {@code true} to allow virtual currency
         * @return modified config
         *
         * @see #isAllowVirtualCurrencyAsInApp()
         */
        @NonNull
        public Common withAllowVirtualCurrencyAsInApp(final boolean allowVirtualCurrencyAsInApp) {
            return copyWith(state -> state.allowVirtualCurrencyAsInApp = allowVirtualCurrencyAsInApp);
        }

        @Override
        @NonNull
        public String toString() {
            return toString("\n  -> ");
        }

        @NonNull
        public String toString(@NonNull final String propertySeparator) {
            // Unset numeric options print their meaning instead of "null": "<never-expire>",
            // "<backend-cap>" and "<unbounded>".
            return ListUtils.reduceToString(Arrays.asList(
                    "Sandbox: " + sandboxEnabled,
                    "LogLevel: " + logLevel,
                    "SkipNonExistentProductsOnQuery: " + skipNonExistentProductsOnQuery,
                    "FetchPersonalizedProductsOnly:" + fetchPersonalizedProductsOnly,
                    "DeferredAuthentication: " + deferredAuthenticationEnabled,
                    "Debug: " + debugEnabled,
                    "LocaleOverride: " + Optional.ofNullable(localeOverride).map(LocaleInfo::toString).orElse("<none>"),
                    "FallbackToDeviceLocale: " + fallbackToDeviceLocale,
                    "UseGeoLocaleOnProductQuery: " + useGeoLocaleOnProductQuery,
                    "RetryPolicies: " + (retryPolicies != null ? retryPolicies : "<default>"),
                    "CollapseRestoredMultiUnitPurchases: " + collapseRestoredMultiUnitPurchases,
                    "ProductCacheTtlMillis: " + (productCacheTtlMillis != null ? productCacheTtlMillis : "<never-expire>"),
                    "MaxItemsPerProductRequest: " + (maxItemsPerProductRequest != null ? maxItemsPerProductRequest : "<backend-cap>"),
                    "MaxParallelProductRequests: " + (maxParallelProductRequests != null ? maxParallelProductRequests : "<unbounded>"),
                    "AllowBundlesAsInApp: " + allowBundlesAsInApp,
                    "AllowVirtualCurrencyAsInApp: " + allowVirtualCurrencyAsInApp
            ), propertySeparator);
        }

        @NonNull
        public static Common getDefault() {
            return Common.DefaultInstanceHolder.INSTANCE;
        }
        // endregion

        // region nonpublic methods
        @NonNull
        private Common copyWith(@NonNull final Consumer<ProxyState> modify) {
            // This uses the same copy pattern as Payments. A new option must appear in the
            // constructor, the no-argument constructor, ProxyState's fields, its constructor and
            // toCommon. If one is left out, the option reverts to false or null on every
            // with-call.
            final ProxyState proxyState = new ProxyState(this);
            modify.accept(proxyState);
            return proxyState.toCommon();
        }
        // endregion

        // region constructors
        Common() {
            // Default configuration: production endpoint, ERROR logging, and skipping non-existent
            // products, personalized-only fetching and deferred authentication all enabled. There
            // is no locale override and no retry policies, the cache TTL is one hour, there is no
            // per-request item cap, and at most four product requests run in parallel.
            this(
                    false,
                    LogLevel.ERROR,
                    true,
                    true,
                    true,
                    false,
                    null,
                    false,
                    false,
                    null,
                    false,
                    DEFAULT_PRODUCT_CACHE_TTL_MILLIS,
                    null,
                    DEFAULT_MAX_PARALLEL_PRODUCT_REQUESTS,
                    false,
                    false
            );
        }
        // endregion

        // region classes
        private static final class ProxyState {

            // region variables
            public boolean sandboxEnabled;

            @NonNull
            public LogLevel logLevel;

            public boolean skipNonExistentProductsOnQuery;

            public boolean fetchPersonalizedProductsOnly;

            public boolean deferredAuthenticationEnabled;

            public boolean debugEnabled;

            @Nullable
            public LocaleInfo localeOverride;

            public boolean fallbackToDeviceLocale;

            public boolean useGeoLocaleOnProductQuery;

            @Nullable
            public RetryPolicies retryPolicies;

            public boolean collapseRestoredMultiUnitPurchases;

            @Nullable
            public Long productCacheTtlMillis;

            @Nullable
            public Integer maxItemsPerProductRequest;

            @Nullable
            public Integer maxParallelProductRequests;

            public boolean allowBundlesAsInApp;

            public boolean allowVirtualCurrencyAsInApp;
            // endregion

            // region constructors
            public ProxyState(final @NonNull Common config) {
                this.sandboxEnabled = config.sandboxEnabled;
                this.logLevel = config.logLevel;
                this.skipNonExistentProductsOnQuery = config.skipNonExistentProductsOnQuery;
                this.fetchPersonalizedProductsOnly = config.fetchPersonalizedProductsOnly;
                this.deferredAuthenticationEnabled = config.deferredAuthenticationEnabled;
                this.debugEnabled = config.debugEnabled;
                this.localeOverride = config.localeOverride;
                this.fallbackToDeviceLocale = config.fallbackToDeviceLocale;
                this.useGeoLocaleOnProductQuery = config.useGeoLocaleOnProductQuery;
                this.retryPolicies = config.retryPolicies;
                this.collapseRestoredMultiUnitPurchases = config.collapseRestoredMultiUnitPurchases;
                this.productCacheTtlMillis = config.productCacheTtlMillis;
                this.maxItemsPerProductRequest = config.maxItemsPerProductRequest;
                this.maxParallelProductRequests = config.maxParallelProductRequests;
                this.allowBundlesAsInApp = config.allowBundlesAsInApp;
                this.allowVirtualCurrencyAsInApp = config.allowVirtualCurrencyAsInApp;
            }
            // endregion

            // region public methods
            @NonNull
            public Common toCommon() {
                // Arguments are positional, with ten booleans, three nullable numbers and the rest
                // of distinct types. A swap between same-typed neighbours compiles and moves
                // values silently, so the order must follow the Common constructor.
                return new Common(
                        sandboxEnabled,
                        logLevel,
                        skipNonExistentProductsOnQuery,
                        fetchPersonalizedProductsOnly,
                        deferredAuthenticationEnabled,
                        debugEnabled,
                        localeOverride,
                        fallbackToDeviceLocale,
                        useGeoLocaleOnProductQuery,
                        retryPolicies,
                        collapseRestoredMultiUnitPurchases,
                        productCacheTtlMillis,
                        maxItemsPerProductRequest,
                        maxParallelProductRequests,
                        allowBundlesAsInApp,
                        allowVirtualCurrencyAsInApp
                );
            }
            // endregion
        }

        private static final class DefaultInstanceHolder {

            // region variables
            @NonNull
            public static final Common INSTANCE = new Common();
            // endregion
        }
        // endregion
    }

    public static final class Analytics {

        // region variables
        @Nullable
        private final String gameEngine;

        @Nullable
        private final String gameEngineVersion;
        // endregion

        // region constructors
        Analytics(
                @Nullable final String gameEngine,
                @Nullable final String gameEngineVersion
        ) {
            this.gameEngine = gameEngine;
            this.gameEngineVersion = gameEngineVersion;
        }
        // endregion

        // region public methods
        @Nullable
        public String getGameEngine() {
            return gameEngine;
        }

        @Nullable
        public String getGameEngineVersion() {
            return gameEngineVersion;
        }

        @NonNull
        public Analytics withGameEngine(@Nullable final String engine) {
            // Analytics has two fields, so the copy is built directly and the other field is
            // carried over unchanged.
            return new Analytics(engine, gameEngineVersion);
        }

        @NonNull
        public Analytics withGameEngineVersion(@Nullable final String version) {
            return new Analytics(gameEngine, version);
        }

        @Override
        @NonNull
        public String toString() {
            return toString("\n  -> ");
        }

        @NonNull
        public String toString(@NonNull final String propertySeparator) {
            return ListUtils.reduceToString(Arrays.asList(
                    "GameEngine: " + gameEngine,
                    "GameEngineVersion: " + gameEngineVersion
            ), propertySeparator);
        }

        @NonNull
        public static Analytics getDefault() {
            return Analytics.DefaultHolder.INSTANCE;
        }
        // endregion

        // region classes
        private static final class DefaultHolder {

            // region variables
            @NonNull
            public static final Analytics INSTANCE = new Analytics(null, null);
            // endregion
        }
        // endregion
    }
    // endregion
}
