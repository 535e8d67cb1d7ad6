/*
 * Holds the SDK's configuration as an immutable value: Config adds an Integration to the common,
 * payments and analytics parts kept by ConfigWithoutIntegration. Every with method on Config
 * builds a new Config from the current parts plus the one replaced, so older references keep their
 * old values. Integration is a closed family of Auto, Privonor and GooglePlay, and callers branch
 * on it through fold. Privonor pairs one of six Authentication variants, told apart by their as
 * methods, with optional Events made by a Builder. GooglePlay wraps an alternative Integration,
 * and its two variants differ only in type.
 */
package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.jetbrains.annotations.Contract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

/**
 * Final, so the with methods can return Config without a subclass losing its own state; the
 * common, payments and analytics fields used below are inherited.
 */
@AnyThread
public final class Config extends ConfigWithoutIntegration {
    /**
     * The only part this class adds; it is stored exactly as passed and never replaced, only
     * carried into new Config objects.
     */
    @NonNull
    private final Integration integration;

    /**
     * Passes the three shared parts to the superclass and keeps integration without copying or
     * checking it.
     */
    public Config(
        @NonNull Common common,
        @NonNull Integration integration,
        @NonNull Payments payments,
        @NonNull Analytics analytics
    ) {
        super(common, payments, analytics);
        this.integration = integration;
    }

    @NonNull
    public Integration getIntegration() {
        return integration;
    }


    /* withCommon */

    @NonNull
    public Config withCommon(@NonNull Common common) {
        // Reuses the current integration, payments and analytics, so only common differs in the
        // result, and the receiver stays unchanged.
        return new Config(common, integration, payments, analytics);
    }

    /**
     * Hands the current common to the transformation and passes whatever it returns to the
     * overload above, e.g. config.withCommon(c -> changed(c)) yields a new Config holding
     * changed(common).
     */
    @NonNull
    public Config withCommon(@NonNull Function<Common, Common> transformation) {
        return withCommon(transformation.apply(common));
    }


    /* withIntegration */

    @NonNull
    public Config withIntegration(@NonNull Integration integration) {
        // Swaps the integration and keeps the other three parts; the usual way to move between
        // Auto, Privonor and GooglePlay setups.
        return new Config(common, integration, payments, analytics);
    }

    /**
     * Lets a caller edit the current integration in place of building one from scratch; the
     * function's result is used as is.
     */
    @NonNull
    public Config withIntegration(@NonNull Function<Integration, Integration> transformation) {
        return withIntegration(transformation.apply(integration));
    }


    /* withPayments */

    @NonNull
    public Config withPayments(@NonNull Payments payments) {
        // New Config with the same common, integration and analytics and the given payments.
        return new Config(common, integration, payments, analytics);
    }

    /**
     * Applies the transformation to the current payments and delegates to the plain overload.
     */
    @NonNull
    public Config withPayments(@NonNull Function<Payments, Payments> transformation) {
        return withPayments(transformation.apply(payments));
    }


    /* withAnalytics */

    @NonNull
    public Config withAnalytics(@NonNull Analytics analytics) {
        // New Config with the given analytics and the other three parts unchanged.
        return new Config(common, integration, payments, analytics);
    }

    /**
     * Applies the transformation to the current analytics and delegates to the plain overload.
     */
    @NonNull
    public Config withAnalytics(@NonNull Function<Analytics, Analytics> transformation) {
        return withAnalytics(transformation.apply(analytics));
    }


    /* other */

    @NonNull
    @Override
    public String toString() {
        // Only the integration's simple class name is appended, e.g. "Integration: Privonor" or
        // "Integration: WithUserChoice", so none of its fields or credentials show up in the text.
        return super.toString()+
            "\n"+"Integration: "+integration.getClass().getSimpleName();
    }


    /* Integration */

    public static abstract class Integration {
        <T> T fold(
            @NonNull Function<Auto, T> autoMapper,
            @NonNull Function<Privonor, T> privonorMapper,
            @NonNull Function<GooglePlay, T> googlePlayMapper
        ) {
            // Anything that is neither Auto nor Privonor is cast to GooglePlay. A new direct
            // subclass of Integration would therefore fail here with ClassCastException until it
            // gets its own branch.
            return
                this instanceof Auto ? autoMapper.apply((Auto)this) :
                this instanceof Privonor ? privonorMapper.apply((Privonor)this) :
                /* this instanceof GooglePlay */ googlePlayMapper.apply((GooglePlay)this);
        }

        /**
         * Starts from an empty allowed list; add entries with withAllowedIntegration.
         */
        @NonNull
        public static Auto forAuto() {
            return new Auto();
        }

        /**
         * The result has no Events; add them with withEvents.
         */
        @NonNull
        public static Privonor forPrivonor(@NonNull Privonor.Authentication authentication) {
            return new Privonor(authentication);
        }

        /**
         * Package-private, unlike forAuto and forPrivonor. Only code in this package can create a
         * GooglePlay integration through this factory.
         */
        @NonNull
        static GooglePlay.WithUserChoice forGooglePlayWithChoice(@NonNull Integration alternativeIntegration) {
            return new GooglePlay.WithUserChoice(alternativeIntegration);
        }

        /**
         * Package-private like the factory above; both start lazy and not mirroring through
         * GooglePlay's one-argument constructor.
         */
        @NonNull
        static GooglePlay.WithAlternativeOnly forGooglePlayWithAlternativeOnly(@NonNull Integration alternativeIntegration) {
            return new GooglePlay.WithAlternativeOnly(alternativeIntegration);
        }

        /**
         * Carries a list of integrations; it is folded like any other Integration through
         * autoMapper.
         */
        public final static class Auto extends Integration {
            /**
             * Kept as passed by the public constructor and handed out by the getter as the same
             * list, not a copy.
             */
            @NonNull
            private final List<Integration> allowedIntegrations;

            public Auto(@NonNull List<Integration> allowedIntegrations) {
                this.allowedIntegrations = allowedIntegrations;
            }

            /**
             * Collections.emptyList() cannot be added to, which is harmless here because
             * withAllowedIntegration always builds a fresh list and never mutates this one.
             */
            public Auto() {
                this(Collections.emptyList());
            }

            @NonNull
            public List<Integration> getAllowedIntegrations() {
                return allowedIntegrations;
            }

            /**
             * Returns this when the entry is already present, otherwise a new Auto; the receiver's
             * list is never modified.
             */
            @NonNull
            @Contract("_ -> new")
            public Auto withAllowedIntegration(@NonNull Integration allowedIntegration) {
                // The duplicate check uses ==, not equals, so only the very same instance counts:
                // adding a twice to [a] returns this, while a second Privonor equal in content to
                // a is appended.
                if (allowedIntegrations.stream().anyMatch(allowedIntegrationVariant -> allowedIntegrationVariant == allowedIntegration)) {
                    return this;
                } else {
                    // Copies into a list sized for one more entry, e.g. [a] plus b gives a new
                    // list [a, b] with capacity 2, leaving the old list untouched.
                    List<Integration> newAllowedIntegrations = new ArrayList<>(allowedIntegrations.size()+1);
                    newAllowedIntegrations.addAll(allowedIntegrations);
                    newAllowedIntegrations.add(allowedIntegration);
                    return new Auto(newAllowedIntegrations);
                }
            }
        }

        /**
         * Each with method returns a new Privonor and leaves this one unchanged. Events are
         * optional, and withEvents(null) removes them.
         */
        public final static class Privonor extends Integration {
            /**
             * Decides how the user signs in; it is always set, unlike events.
             */
            @NonNull
            private final Authentication authentication;
            /**
             * Null means no event handling was configured.
             */
            @Nullable
            private final Events events;

            @NonNull
            public Authentication getAuthentication() {
                return authentication;
            }

            @Nullable
            public Events getEvents() {
                return events;
            }

            @NonNull
            public Privonor withAuthentication(@NonNull Authentication authentication) {
                // Keeps the current events and replaces only the authentication.
                return new Privonor(authentication, events);
            }

            @NonNull
            public Privonor withEvents(@Nullable Events events) {
                // Keeps the authentication; passing null removes events from the copy.
                return new Privonor(authentication, events);
            }

            /**
             * Same as the two-argument constructor with events set to null.
             */
            public Privonor(@NonNull Authentication authentication) {
                this(authentication, null);
            }

            public Privonor(@NonNull Authentication authentication, @Nullable Events events) {
                this.authentication = authentication;
                this.events = events;
            }

            /**
             * Base of six sign-in variants that all carry a projectId; each variant answers
             * Optional.of(this) from the one as method for its kind and Optional.empty() from the
             * other five, and fold relies on that.
             */
            public static abstract class Authentication implements IAuthentication {
                /* fields */
                @NonNull
                private final ProjectId projectId;

                /* getters */
                @NonNull
                public ProjectId getProjectId() {
                    // Shared by every variant, so callers can read it without folding first.
                    return projectId;
                }

                /* folders */
                public <T> T fold(
                    @NonNull Function<ForOAuth2, ? extends T> forOAuth2Mapper,
                    @NonNull Function<ForJWT, ? extends T> forJWTMapper,
                    @NonNull Function<ForAutoJWT, ? extends T> forAutoJWTMapper,
                    @NonNull Function<ForWidget, ? extends T> forWidgetMapper,
                    @NonNull Function<ForSocialWithOAuth2, ? extends T> forSocialWithOAuth2Mapper,
                    @NonNull Function<ForSocial, ? extends T> forSocialMapper
                ) {
                    // Tries the as methods in a fixed order, OAuth2, JWT, AutoJWT, Widget,
                    // SocialWithOAuth2, Social, and the later ones are passed as suppliers. Each
                    // variant yields a value from exactly one as method, so exactly one mapper
                    // matches; a mapper returning null turns its Optional empty through map, the
                    // chain then moves on to later checks, and the final get has nothing to
                    // return.
                    return
                        OptionalUtils
                            .or(
                                OptionalUtils.or(
                                    OptionalUtils.or(
                                        OptionalUtils.or(
                                            OptionalUtils.or(
                                                asForOAuth2().map(forOAuth2Mapper),
                                                () -> asForJWT().map(forJWTMapper)
                                            ),
                                            () -> asForAutoJWT().map(forAutoJWTMapper)
                                        ),
                                        () -> asForWidget().map(forWidgetMapper)
                                    ),
                                    () -> asForSocialWithOAuth2().map(forSocialWithOAuth2Mapper)
                                ),
                                () -> asForSocial().map(forSocialMapper)
                            )
                            .get();
                }

                /**
                 * ForWidget and ForSocialWithOAuth2 inherit from ForOAuth2 but override this to
                 * return empty, so they never match the OAuth2 branch.
                 */
                @NonNull
                public abstract Optional<ForOAuth2> asForOAuth2();

                @NonNull
                public abstract Optional<ForJWT> asForJWT();

                @NonNull
                public abstract Optional<ForAutoJWT> asForAutoJWT();

                @NonNull
                public abstract Optional<ForWidget> asForWidget();

                @NonNull
                public abstract Optional<ForSocialWithOAuth2> asForSocialWithOAuth2();

                @NonNull
                public abstract Optional<ForSocial> asForSocial();

                /* fabrics */
                @NonNull
                @Contract(value = "_, _, _, _ -> new", pure = true)
                public static ForOAuth2 forOAuth2(
                    @NonNull ProjectId projectId,
                    @NonNull LoginUuid loginUuid,
                    @NonNull OAuth2ClientId oAuth2ClientId,
                    boolean socialClaimsDecayAllowed
                ) {
                    return new ForOAuth2(projectId, loginUuid, oAuth2ClientId, socialClaimsDecayAllowed);
                }

                /**
                 * Defaults socialClaimsDecayAllowed to true, the same value ForWidget and
                 * ForSocialWithOAuth2 always use.
                 */
                @NonNull
                @Contract(value = "_, _, _ -> new", pure = true)
                public static ForOAuth2 forOAuth2(
                    @NonNull ProjectId projectId,
                    @NonNull LoginUuid loginUuid,
                    @NonNull OAuth2ClientId oAuth2ClientId
                ) {
                    return forOAuth2(projectId, loginUuid, oAuth2ClientId, true);
                }

                /**
                 * Without a refresher the resulting ForJWT returns null from getRefresher.
                 */
                @NonNull
                @Contract(value = "_, _ -> new", pure = true)
                public static ForJWT forJWT(@NonNull ProjectId projectId, @NonNull JWT jwt) {
                    return forJWT(projectId, jwt, null);
                }

                /**
                 * The refresher is optional and stored as passed.
                 */
                @NonNull
                @Contract(value = "_, _, _ -> new", pure = true)
                public static ForJWT forJWT(@NonNull ProjectId projectId, @NonNull JWT jwt, @Nullable JWTRefresher refresher) {
                    return new ForJWT(projectId, jwt, refresher);
                }

                @NonNull
                @Contract(value = "_, _, _, _ -> new", pure = true)
                public static ForAutoJWT forAutoJWT(
                    @NonNull ProjectId projectId,
                    @NonNull LoginUuid loginUuid,
                    @NonNull ForAutoJWT.DeviceIdGenerationMethod deviceIdGenerationMethod,
                    boolean forceLogoutExistingJWTs
                ) {
                    return new ForAutoJWT(projectId, loginUuid, deviceIdGenerationMethod, forceLogoutExistingJWTs);
                }

                /**
                 * Defaults to NATIVE_DEVICE_ID and to not forcing logout of existing JWTs.
                 */
                @NonNull
                @Contract(value = "_, _ -> new", pure = true)
                public static ForAutoJWT forAutoJWT(@NonNull ProjectId projectId, @NonNull LoginUuid loginUuid) {
                    return forAutoJWT(
                        projectId,
                        loginUuid,
                        ForAutoJWT.DeviceIdGenerationMethod.NATIVE_DEVICE_ID,
                        false
                    );
                }

                /**
                 * Package-private, unlike the other factories; it always passes a null locale, so
                 * getLocale on the result is empty.
                 */
                @NonNull
                @Contract(value = "_, _, _ -> new", pure = true)
                static ForWidget forWidget(
                    @NonNull ProjectId projectId,
                    @NonNull LoginUuid loginUuid,
                    @NonNull OAuth2ClientId oAuth2ClientId
                ) {
                    return new ForWidget(projectId, loginUuid, oAuth2ClientId, null);
                }

                /**
                 * The overloads are told apart by arity: with an OAuth2ClientId (five arguments)
                 * this returns ForSocialWithOAuth2, and without one (four arguments) the next
                 * overload returns ForSocial.
                 */
                @NonNull
                @Contract(value = "_, _, _, _, _ -> new", pure = true)
                public static ForSocialWithOAuth2 forSocial(
                    @NonNull ProjectId projectId,
                    @NonNull LoginUuid loginUuid,
                    @NonNull OAuth2ClientId oAuth2ClientId,
                    @NonNull LoginUtils.SocialProvider socialProvider,
                    @NonNull String socialAccessToken
                ) {
                    return new ForSocialWithOAuth2(
                        projectId,
                        loginUuid,
                        oAuth2ClientId,
                        socialProvider,
                        socialAccessToken
                    );
                }

                /**
                 * The result is folded through forSocialMapper, not through the OAuth2-based
                 * branch.
                 */
                @NonNull
                @Contract(value = "_, _, _, _ -> new", pure = true)
                public static ForSocial forSocial(
                    @NonNull ProjectId projectId,
                    @NonNull LoginUuid loginUuid,
                    @NonNull LoginUtils.SocialProvider socialProvider,
                    @NonNull String socialAccessToken
                ) {
                    return new ForSocial(
                        projectId,
                        loginUuid,
                        socialProvider,
                        socialAccessToken
                    );
                }

                /* constructor */
                protected Authentication(@NonNull ProjectId projectId) {
                    // Protected, and every variant's constructor is private, so outside Config the
                    // static factories above are the only way to make a variant.
                    this.projectId = projectId;
                }

                /* variants */
                public static class ForOAuth2 extends Authentication {
                    /* fields */
                    @NonNull
                    private final LoginUuid loginUuid;
                    /**
                     * Paired with loginUuid for the OAuth2 sign-in; ForWidget and
                     * ForSocialWithOAuth2 inherit both fields.
                     */
                    @NonNull
                    private final OAuth2ClientId oAuth2ClientId;
                    /**
                     * True from the three-argument factory and always true for ForWidget and
                     * ForSocialWithOAuth2, whose constructors pass true.
                     */
                    private final boolean socialClaimsDecayAllowed;

                    /* getters */
                    @NonNull
                    public LoginUuid getLoginUuid() {
                        return loginUuid;
                    }

                    @NonNull
                    public OAuth2ClientId getOAuth2ClientId() {
                        return oAuth2ClientId;
                    }

                    public boolean isSocialClaimsDecayAllowed() {
                        return socialClaimsDecayAllowed;
                    }

                    /* as */
                    @Override
                    @SuppressWarnings("OptionalAssignedToNull")
                    @NonNull
                    public Optional<ForOAuth2> asForOAuth2() {
                        // Subclasses that should not be treated as plain OAuth2 must override
                        // this; the two subclasses below both do.
                        return Optional.of(this);
                    }

                    @Override
                    @SuppressWarnings("OptionalAssignedToNull")
                    @NonNull
                    public Optional<ForJWT> asForJWT() {
                        return Optional.empty();
                    }

                    @Override
                    @SuppressWarnings("OptionalAssignedToNull")
                    @NonNull
                    public Optional<ForAutoJWT> asForAutoJWT() {
                        return Optional.empty();
                    }

                    @Override
                    @SuppressWarnings("OptionalAssignedToNull")
                    @NonNull
                    public Optional<ForWidget> asForWidget() {
                        return Optional.empty();
                    }

                    @Override
                    @SuppressWarnings("OptionalAssignedToNull")
                    @NonNull
                    public Optional<ForSocialWithOAuth2> asForSocialWithOAuth2() {
                        return Optional.empty();
                    }

                    @Override
                    @SuppressWarnings("OptionalAssignedToNull")
                    @NonNull
                    public Optional<ForSocial> asForSocial() {
                        return Optional.empty();
                    }

                    /* constructor */
                    private ForOAuth2(
                        @NonNull ProjectId projectId,
                        @NonNull LoginUuid loginUuid,
                        @NonNull OAuth2ClientId oAuth2ClientId,
                        boolean socialClaimsDecayAllowed
                    ) {
                        // This constructor is private but still reachable from ForWidget and
                        // ForSocialWithOAuth2, because all these classes are nested in Config.
                        super(projectId);
                        this.loginUuid = loginUuid;
                        this.oAuth2ClientId = oAuth2ClientId;
                        this.socialClaimsDecayAllowed = socialClaimsDecayAllowed;
                    }
                }

                /**
                 * Sign-in with a JWT the caller already holds, plus an optional refresher.
                 */
                public final static class ForJWT extends Authentication {
                    /* fields */
                    @NonNull
                    private final JWT jwt;
                    /**
                     * Null when the two-argument factory was used.
                     */
                    @Nullable
                    private final JWTRefresher refresher;

                    /* getters */
                    @NonNull
                    public JWT getJwt() {
                        return jwt;
                    }

                    @Nullable
                    public JWTRefresher getRefresher() {
                        return refresher;
                    }

                    /* as */
                    @Override
                    @SuppressWarnings("OptionalAssignedToNull")
                    @NonNull
                    public Optional<ForOAuth2> asForOAuth2() {
                        return Optional.empty();
                    }

                    @Override
                    @SuppressWarnings("OptionalAssignedToNull")
                    @NonNull
                    public Optional<ForJWT> asForJWT() {
                        // The only as method that yields a value for this variant, so fold sends
                        // it to forJWTMapper.
                        return Optional.of(this);
                    }

                    @Override
                    @SuppressWarnings("OptionalAssignedToNull")
                    @NonNull
                    public Optional<ForAutoJWT> asForAutoJWT() {
                        return Optional.empty();
                    }

                    @Override
                    @SuppressWarnings("OptionalAssignedToNull")
                    @NonNull
                    public Optional<ForWidget> asForWidget() {
                        return Optional.empty();
                    }

                    @Override
                    @SuppressWarnings("OptionalAssignedToNull")
                    @NonNull
                    public Optional<ForSocialWithOAuth2> asForSocialWithOAuth2() {
                        return Optional.empty();
                    }

                    @Override
                    @SuppressWarnings("OptionalAssignedToNull")
                    @NonNull
                    public Optional<ForSocial> asForSocial() {
                        return Optional.empty();
                    }

                    /* constructor */
                    private ForJWT(@NonNull ProjectId projectId, @NonNull JWT jwt, @Nullable JWTRefresher refresher) {
                        super(projectId);
                        this.jwt = jwt;
                        this.refresher = refresher;
                    }
                }

                /**
                 * JWT sign-in driven by a loginUuid, with a device id made in the chosen way
                 * instead of a token from the caller.
                 */
                public final static class ForAutoJWT extends Authentication {
                    /* variants */
                    public enum DeviceIdGenerationMethod {
                        /**
                         * Chosen at creation; the two-argument factory picks NATIVE_DEVICE_ID.
                         */
                        RANDOM_UUID,
                        NATIVE_DEVICE_ID
                    }

                    /* fields */
                    @NonNull
                    private final LoginUuid loginUuid;
                    @NonNull
                    private final DeviceIdGenerationMethod deviceIdGenerationMethod;
                    /**
                     * False unless the four-argument factory is called with true.
                     */
                    private final boolean forceLogoutExistingJWTs;

                    /* getters */
                    @NonNull
                    public LoginUuid getLoginUuid() {
                        return loginUuid;
                    }

                    @NonNull
                    public DeviceIdGenerationMethod getDeviceIdGenerationMethod() {
                        return deviceIdGenerationMethod;
                    }

                    public boolean isForceLogoutExistingJWTs() {
                        return forceLogoutExistingJWTs;
                    }

                    /* as */
                    @Override
                    @SuppressWarnings("OptionalAssignedToNull")
                    @NonNull
                    public Optional<ForOAuth2> asForOAuth2() {
                        return Optional.empty();
                    }

                    @Override
                    @SuppressWarnings("OptionalAssignedToNull")
                    @NonNull
                    public Optional<ForJWT> asForJWT() {
                        return Optional.empty();
                    }

                    @Override
                    @SuppressWarnings("OptionalAssignedToNull")
                    @NonNull
                    public Optional<ForAutoJWT> asForAutoJWT() {
                        // Matched third in fold's order, after the OAuth2 and JWT checks both
                        // return empty.
                        return Optional.of(this);
                    }

                    @Override
                    @SuppressWarnings("OptionalAssignedToNull")
                    @NonNull
                    public Optional<ForWidget> asForWidget() {
                        return Optional.empty();
                    }

                    @Override
                    @SuppressWarnings("OptionalAssignedToNull")
                    @NonNull
                    public Optional<ForSocialWithOAuth2> asForSocialWithOAuth2() {
                        return Optional.empty();
                    }

                    @Override
                    @SuppressWarnings("OptionalAssignedToNull")
                    @NonNull
                    public Optional<ForSocial> asForSocial() {
                        return Optional.empty();
                    }

                    /* constructor */
                    private ForAutoJWT(
                        @NonNull ProjectId projectId,
                        @NonNull LoginUuid loginUuid,
                        @NonNull DeviceIdGenerationMethod deviceIdGenerationMethod,
                        boolean forceLogoutExistingJWTs
                    ) {
                        // Stores the values as given; the factories are the only callers.
                        super(projectId);
                        this.loginUuid = loginUuid;
                        this.deviceIdGenerationMethod = deviceIdGenerationMethod;
                        this.forceLogoutExistingJWTs = forceLogoutExistingJWTs;
                    }
                }

                /**
                 * Reuses ForOAuth2's loginUuid, client id and decay flag, but reports itself only
                 * as a widget through the as methods.
                 */
                public final static class ForWidget extends ForOAuth2 {
                    /* fields */
                    @Nullable
                    private final LocaleInfo locale;

                    /* getters */
                    @NonNull
                    Optional<LocaleInfo> getLocale() {
                        // Package-private; wraps the nullable field, so callers get an empty
                        // Optional in place of null.
                        return Optional.ofNullable(locale);
                    }

                    /* as */
                    @Override
                    @SuppressWarnings("OptionalAssignedToNull")
                    @NonNull
                    public Optional<ForOAuth2> asForOAuth2() {
                        // Without this override the inherited method would return this, and fold,
                        // which checks OAuth2 first, would send widgets to forOAuth2Mapper.
                        return Optional.empty();
                    }

                    @Override
                    @SuppressWarnings("OptionalAssignedToNull")
                    @NonNull
                    public Optional<ForWidget> asForWidget() {
                        return Optional.of(this);
                    }

                    /* constructor */
                    private ForWidget(
                        @NonNull ProjectId projectId,
                        @NonNull LoginUuid loginUuid,
                        @NonNull OAuth2ClientId oAuth2ClientId,
                        @Nullable LocaleInfo locale
                    ) {
                        // socialClaimsDecayAllowed is fixed to true for widgets.
                        super(projectId, loginUuid, oAuth2ClientId, true);
                        this.locale = locale;
                    }
                }

                /**
                 * OAuth2 sign-in that also carries a social provider and its access token; it
                 * still holds loginUuid and client id from ForOAuth2.
                 */
                public final static class ForSocialWithOAuth2 extends ForOAuth2 {
                    /* fields */
                    @NonNull
                    private final LoginUtils.SocialProvider socialProvider;
                    /**
                     * Kept as given and returned as is by the getter.
                     */
                    @NonNull
                    private final String socialAccessToken;

                    /* getters */
                    @NonNull
                    public LoginUtils.SocialProvider getSocialProvider() {
                        return socialProvider;
                    }

                    @NonNull
                    public String getSocialAccessToken() {
                        return socialAccessToken;
                    }

                    /* as */
                    @Override
                    @SuppressWarnings("OptionalAssignedToNull")
                    @NonNull
                    public Optional<ForOAuth2> asForOAuth2() {
                        // Hides the inherited OAuth2 match, as in ForWidget, so fold reaches
                        // forSocialWithOAuth2Mapper.
                        return Optional.empty();
                    }

                    @Override
                    @SuppressWarnings("OptionalAssignedToNull")
                    @NonNull
                    public Optional<ForSocialWithOAuth2> asForSocialWithOAuth2() {
                        return Optional.of(this);
                    }

                    /* constructor */
                    private ForSocialWithOAuth2(
                        @NonNull ProjectId projectId,
                        @NonNull LoginUuid loginUuid,
                        @NonNull OAuth2ClientId oAuth2ClientId,
                        @NonNull LoginUtils.SocialProvider socialProvider,
                        @NonNull String socialAccessToken
                    ) {
                        // Like ForWidget, the decay flag is always true here.
                        super(projectId, loginUuid, oAuth2ClientId, true);
                        this.socialProvider = socialProvider;
                        this.socialAccessToken = socialAccessToken;
                    }
                }

                /**
                 * Social sign-in without an OAuth2 client id; it extends Authentication directly,
                 * so all six as methods are overridden here.
                 */
                public final static class ForSocial extends Authentication {
                    /* fields */
                    @NonNull
                    private final LoginUuid loginUuid;
                    @NonNull
                    private final LoginUtils.SocialProvider socialProvider;
                    @NonNull
                    private final String socialAccessToken;

                    /* getters */
                    @NonNull
                    public LoginUuid getLoginUuid() {
                        return loginUuid;
                    }

                    @NonNull
                    public LoginUtils.SocialProvider getSocialProvider() {
                        return socialProvider;
                    }

                    @NonNull
                    public String getSocialAccessToken() {
                        return socialAccessToken;
                    }

                    /* as */
                    @Override
                    @SuppressWarnings("OptionalAssignedToNull")
                    @NonNull
                    public Optional<ForOAuth2> asForOAuth2() {
                        return Optional.empty();
                    }

                    @Override
                    @SuppressWarnings("OptionalAssignedToNull")
                    @NonNull
                    public Optional<ForJWT> asForJWT() {
                        return Optional.empty();
                    }

                    @Override
                    @SuppressWarnings("OptionalAssignedToNull")
                    @NonNull
                    public Optional<ForAutoJWT> asForAutoJWT() {
                        return Optional.empty();
                    }

                    @Override
                    @SuppressWarnings("OptionalAssignedToNull")
                    @NonNull
                    public Optional<ForWidget> asForWidget() {
                        return Optional.empty();
                    }

                    @Override
                    @SuppressWarnings("OptionalAssignedToNull")
                    @NonNull
                    public Optional<ForSocialWithOAuth2> asForSocialWithOAuth2() {
                        return Optional.empty();
                    }

                    @Override
                    @SuppressWarnings("OptionalAssignedToNull")
                    @NonNull
                    public Optional<ForSocial> asForSocial() {
                        // Checked last in fold, after every other as method for this variant
                        // returns empty.
                        return Optional.of(this);
                    }

                    /* constructor */
                    private ForSocial(
                        @NonNull ProjectId projectId,
                        @NonNull LoginUuid loginUuid,
                        @NonNull LoginUtils.SocialProvider socialProvider,
                        @NonNull String socialAccessToken
                    ) {
                        super(projectId);
                        this.loginUuid = loginUuid;
                        this.socialProvider = socialProvider;
                        this.socialAccessToken = socialAccessToken;
                    }
                }
            }

            /**
             * Event settings for a Privonor integration; the constructor is private, so instances
             * come only from Builder.build.
             */
            public final static class Events {
                @Nullable
                private final IPrivonorEventListener eventListener;
                /**
                 * Null when the builder's period was set to null; otherwise it holds at least a
                 * positive period.
                 */
                @Nullable
                private final EventQueryPeriod defaultQueryPeriod;
                /**
                 * Null unless withQueryProfileIfExpectingPurchases was given a profile.
                 */
                @Nullable
                private final EventQueryProfile queryProfileIfExpectingPurchases;
                /**
                 * False unless the builder enabled it.
                 */
                private final boolean externalFreePurchaseHandlingEnabled;

                @Nullable
                public IPrivonorEventListener getEventListener() {
                    return eventListener;
                }

                @Nullable
                public EventQueryPeriod getDefaultQueryPeriod() {
                    return defaultQueryPeriod;
                }

                @Nullable
                public EventQueryProfile getQueryProfileIfExpectingPurchases() {
                    return queryProfileIfExpectingPurchases;
                }

                public boolean isExternalFreePurchaseHandlingEnabled() {
                    return externalFreePurchaseHandlingEnabled;
                }

                @NonNull
                @Contract(" -> new")
                public static Builder newBuilder() {
                    // Each call returns a fresh builder with the defaults below.
                    return new Builder();
                }

                private Events(
                    @Nullable IPrivonorEventListener eventListener,
                    @Nullable EventQueryPeriod defaultQueryPeriod,
                    @Nullable EventQueryProfile queryProfileIfExpectingPurchases,
                    boolean externalFreePurchaseHandlingEnabled
                ) {
                    this.eventListener = eventListener;
                    this.defaultQueryPeriod = defaultQueryPeriod;
                    this.queryProfileIfExpectingPurchases = queryProfileIfExpectingPurchases;
                    this.externalFreePurchaseHandlingEnabled = externalFreePurchaseHandlingEnabled;
                }

                /**
                 * Mutable: each with method changes this builder and returns it for chaining, and
                 * build reads the current values, so one builder can produce several Events.
                 */
                public final static class Builder {
                    /**
                     * Used both as the starting period and as the replacement for a non-positive
                     * one.
                     */
                    public final static long DEFAULT_QUERY_PERIOD_MILLIS = 5000;

                    /**
                     * No listener unless withEventListener is called.
                     */
                    @Nullable
                    private IPrivonorEventListener eventListener = null;
                    /**
                     * Starts at the default, not null; only an explicit null from
                     * withDefaultQueryPeriodMillis removes the period.
                     */
                    @Nullable
                    private Long defaultQueryPeriodMillis = DEFAULT_QUERY_PERIOD_MILLIS;
                    @Nullable
                    private EventQueryProfile queryProfileIfExpectingPurchases = null;
                    private boolean externalFreePurchaseHandlingEnabled = false;

                    private Builder() {}

                    @NonNull
                    @Contract("_ -> this")
                    public Builder withEventListener(@Nullable IPrivonorEventListener eventListener) {
                        this.eventListener = eventListener;
                        return this;
                    }

                    @NonNull
                    @Contract("_ -> this")
                    public Builder withDefaultQueryPeriodMillis(@Nullable Long defaultQueryPeriodMillis) {
                        // Stored unchecked; build later replaces zero or negative values and keeps
                        // null as no period.
                        this.defaultQueryPeriodMillis = defaultQueryPeriodMillis;
                        return this;
                    }

                    @NonNull
                    @Contract("_ -> this")
                    public Builder withQueryProfileIfExpectingPurchases(@Nullable EventQueryProfile queryProfileIfExpectingPurchases) {
                        this.queryProfileIfExpectingPurchases = queryProfileIfExpectingPurchases;
                        return this;
                    }

                    @NonNull
                    @Contract("_ -> this")
                    public Builder withExternalFreePurchaseHandlingEnabled(boolean externalFreePurchaseHandlingEnabled) {
                        // Simply copied into the built Events.
                        this.externalFreePurchaseHandlingEnabled = externalFreePurchaseHandlingEnabled;
                        return this;
                    }

                    @NonNull
                    @Contract(" -> new")
                    public Events build() {
                        // Converts the stored millis into the period: null gives a null period,
                        // 2000 gives 2000, and 0 or -3 fall back to 5000 because only values above
                        // zero are kept.
                        return new Events(
                            eventListener,
                            Optional
                                .ofNullable(defaultQueryPeriodMillis)
                                .map(queryPeriodMillis ->
                                    new EventQueryPeriod(queryPeriodMillis > 0 ? defaultQueryPeriodMillis : DEFAULT_QUERY_PERIOD_MILLIS)
                                )
                                .orElse(null),
                            queryProfileIfExpectingPurchases,
                            externalFreePurchaseHandlingEnabled);
                    }
                }
            }
        }

        /**
         * Package-private base for the two GooglePlay variants; both share the alternative
         * integration and the two flags, and differ only in which branch fold takes.
         */
        abstract static class GooglePlay extends Integration {
            /**
             * Any Integration can be the alternative, including another GooglePlay.
             */
            @NonNull
            private final Integration alternativeIntegration;
            /**
             * True by default through the one-argument constructor.
             */
            private final boolean lazyAlternativeIntegration;
            /**
             * False by default through the one-argument constructor.
             */
            private final boolean mirrorProductQueryingForAlternativeIntegration;

            @NonNull
            public Integration getAlternativeIntegration() {
                return alternativeIntegration;
            }

            public boolean isLazyAlternativeIntegration() {
                return lazyAlternativeIntegration;
            }

            public boolean isMirroringProductQueriesForAlternativeIntegration() {
                return mirrorProductQueryingForAlternativeIntegration;
            }

            <T> T fold(
                @NonNull Function<WithUserChoice, ? extends T> withUserChoiceMapper,
                @NonNull Function<WithAlternativeOnly, ? extends T> withAlternativeOnlyMapper
            ) {
                // Anything that is not WithUserChoice is cast to WithAlternativeOnly, so a further
                // subclass of GooglePlay would fail here with ClassCastException until it gets its
                // own branch.
                return
                    this instanceof WithUserChoice
                        ? withUserChoiceMapper.apply((WithUserChoice)this)
                        : /* this instanceof WithAlternativeOnly */ withAlternativeOnlyMapper.apply((WithAlternativeOnly)this);
            }

            /**
             * Used directly only by the variants' private constructors, which the with methods
             * call to copy flags.
             */
            protected GooglePlay(
                @NonNull Integration alternativeIntegration,
                boolean lazyAlternativeIntegration,
                boolean mirrorProductQueryingForAlternativeIntegration
            ) {
                this.alternativeIntegration = alternativeIntegration;
                this.lazyAlternativeIntegration = lazyAlternativeIntegration;
                this.mirrorProductQueryingForAlternativeIntegration = mirrorProductQueryingForAlternativeIntegration;
            }

            /**
             * Defaults: lazy alternative integration on, mirroring of product queries off.
             */
            protected GooglePlay(@NonNull Integration alternativeIntegration) {
                this(alternativeIntegration, true, false);
            }

            /**
             * Folded through withUserChoiceMapper; its public constructor starts from the
             * defaults.
             */
            public final static class WithUserChoice extends GooglePlay {
                public WithUserChoice(@NonNull Integration alternativeIntegration) {
                    super(alternativeIntegration);
                }

                @NonNull
                @Contract("_ -> new")
                public WithUserChoice withLazyAlternativeIntegration(boolean lazyAlternativeIntegration) {
                    // Copies the alternative integration and the current mirroring flag, changing
                    // only the lazy flag; the receiver is unchanged.
                    return new WithUserChoice(
                        getAlternativeIntegration(),
                        lazyAlternativeIntegration,
                        isMirroringProductQueriesForAlternativeIntegration()
                    );
                }

                @NonNull
                @Contract("_ -> new")
                public WithUserChoice withMirrorProductQueriesForAlternativeIntegration(boolean mirrorProductQueryingForAlternativeIntegration) {
                    // Keeps the current lazy flag and alternative integration and replaces only
                    // the mirroring flag.
                    return new WithUserChoice(
                        getAlternativeIntegration(),
                        isLazyAlternativeIntegration(),
                        mirrorProductQueryingForAlternativeIntegration
                    );
                }

                /**
                 * Private so that arbitrary flag combinations are reached only through the with
                 * methods.
                 */
                private WithUserChoice(
                    @NonNull Integration alternativeIntegration,
                    boolean lazyAlternativeIntegration,
                    boolean mirrorProductQueryingForAlternativeIntegration
                ) {
                    super(alternativeIntegration, lazyAlternativeIntegration, mirrorProductQueryingForAlternativeIntegration);
                }
            }

            /**
             * Same shape as WithUserChoice, but fold sends it to withAlternativeOnlyMapper.
             */
            public final static class WithAlternativeOnly extends GooglePlay {
                public WithAlternativeOnly(@NonNull Integration alternativeIntegration) {
                    super(alternativeIntegration);
                }

                @NonNull
                @Contract("_ -> new")
                public WithAlternativeOnly withLazyAlternativeIntegration(boolean lazyAlternativeIntegration) {
                    // Returns a copy with the new lazy flag and the other two values kept.
                    return new WithAlternativeOnly(
                        getAlternativeIntegration(),
                        lazyAlternativeIntegration,
                        isMirroringProductQueriesForAlternativeIntegration()
                    );
                }

                @NonNull
                @Contract("_ -> new")
                public WithAlternativeOnly withMirrorProductQueriesForAlternativeIntegration(boolean mirrorProductQueryingForAlternativeIntegration) {
                    // Returns a copy with the new mirroring flag and the other two values kept.
                    return new WithAlternativeOnly(
                        getAlternativeIntegration(),
                        isLazyAlternativeIntegration(),
                        mirrorProductQueryingForAlternativeIntegration
                    );
                }

                /**
                 * Private, reached only through the two with methods above.
                 */
                private WithAlternativeOnly(
                    @NonNull Integration alternativeIntegration,
                    boolean lazyAlternativeIntegration,
                    boolean mirrorProductQueryingForAlternativeIntegration
                ) {
                    super(alternativeIntegration, lazyAlternativeIntegration, mirrorProductQueryingForAlternativeIntegration);
                }
            }
        }
    }
}
