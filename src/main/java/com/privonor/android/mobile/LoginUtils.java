/*
 * Exchanges an access token from a social identity provider for a LoginInfo through Server, and
 * defines SocialProvider with a fixed registry of names. The two async overloads differ only in
 * whether the request carries an OAuth state UUID or an OAuth2 client id; both pass null as the
 * last argument. Each waits for the server future via FutureUtils.ifCompleted and then reposts the
 * completion through MainThreadScheduler. SocialProvider.parse looks names up in a lazily built
 * set of the predefined constants.
 */
package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

public final class LoginUtils {

    @AnyThread
    public static void loginWithSocialTokenAsync(
            @NonNull SocialProvider provider,
            @NonNull String accessToken,
            @NonNull LoginUuid oauthState,
            @NonNull Consumer<Either<Error, LoginInfo>> completion) {
        // The completion receives the Either as-is, so server errors and successes take the same
        // path to the main-thread callback.
        FutureUtils.ifCompleted(
                Server.socialAccessTokenToLoginInfoAsync(
                        provider,
                        accessToken,
                        oauthState,
                        null),
                result -> MainThreadScheduler.schedule(() -> completion.accept(result)));
    }

    @AnyThread
    public static void loginWithSocialTokenAsync(
            @NonNull SocialProvider provider,
            @NonNull String accessToken,
            @NonNull OAuth2ClientId oauthClientId,
            @NonNull Consumer<Either<Error, LoginInfo>> completion) {
        // Identical flow to the state-based overload. Only the third argument, an OAuth2 client id
        // instead of a LoginUuid, changes the server request.
        FutureUtils.ifCompleted(
                Server.socialAccessTokenToLoginInfoAsync(
                        provider,
                        accessToken,
                        oauthClientId,
                        null),
                result -> MainThreadScheduler.schedule(() -> completion.accept(result)));
    }

    // region Helper Types
    public static final class SocialProvider {

        // region Objects
        @NonNull
        public static Either<Error, SocialProvider> parse(@NonNull String providerName) {
            // The lambda ignores the wrapped name and compares the raw providerName
            // case-insensitively. "Google" matches GOOGLE, but " google" with a space does not,
            // because nothing is trimmed. An empty string falls straight to the unknown-provider
            // Error. All constant names are distinct, so at most one provider can match.
            return Either
                    .ofOptional(
                            NonEmptyString.of(providerName)
                                    .flatMap(name -> KnownProviders
                                            .getInstance()
                                            .getProviders()
                                            .stream()
                                            .filter(provider -> provider.getName().equalsIgnoreCase(providerName))
                                            .findFirst()),
                            () -> Error.of("Unknown social provider '%s'", providerName));
        }
        // endregion

        // region Constructor
        SocialProvider(@NonNull String name) {
            // The constructor is package-private, so code outside the package can only obtain
            // providers through the constants or parse.
            this.name = name;
        }
        // endregion

        // region Properties
        @NonNull
        public String getName() { return name; }
        // endregion

        // region Fields
        @NonNull private final String name;
        // endregion

        // region Constants
        @NonNull public static final SocialProvider GOOGLE = new SocialProvider("google");
        /**
         * Names are lowercase and parse compares them ignoring case. A new constant must also be
         * added in KnownProviders, or parse will never return it.
         */
        @NonNull public static final SocialProvider FACEBOOK = new SocialProvider("facebook");
        @NonNull public static final SocialProvider TWITTER = new SocialProvider("twitter");
        @NonNull public static final SocialProvider LINKEDIN = new SocialProvider("linkedin");
        @NonNull public static final SocialProvider NAVER = new SocialProvider("naver");
        @NonNull public static final SocialProvider BAIDU = new SocialProvider("baidu");
        @NonNull public static final SocialProvider AMAZON = new SocialProvider("amazon");
        @NonNull public static final SocialProvider APPLE = new SocialProvider("apple");
        @NonNull public static final SocialProvider BATTLENET = new SocialProvider("battlenet");
        @NonNull public static final SocialProvider DISCORD = new SocialProvider("discord");
        @NonNull public static final SocialProvider GITHUB = new SocialProvider("github");
        @NonNull public static final SocialProvider KAKAO = new SocialProvider("kakao");
        @NonNull public static final SocialProvider MAILRU = new SocialProvider("mailru");
        @NonNull public static final SocialProvider MICROSOFT = new SocialProvider("microsoft");
        @NonNull public static final SocialProvider MSN = new SocialProvider("msn");
        @NonNull public static final SocialProvider OK = new SocialProvider("ok");
        @NonNull public static final SocialProvider PAYPAL = new SocialProvider("paypal");
        @NonNull public static final SocialProvider PSN = new SocialProvider("psn");
        @NonNull public static final SocialProvider QQ = new SocialProvider("qq");
        @NonNull public static final SocialProvider REDDIT = new SocialProvider("reddit");
        @NonNull public static final SocialProvider STEAM = new SocialProvider("steam");
        @NonNull public static final SocialProvider TWITCH = new SocialProvider("twitch");
        @NonNull public static final SocialProvider VIMEO = new SocialProvider("vimeo");
        @NonNull public static final SocialProvider VK = new SocialProvider("vk");
        @NonNull public static final SocialProvider WECHAT = new SocialProvider("wechat");
        @NonNull public static final SocialProvider WEIBO = new SocialProvider("weibo");
        @NonNull public static final SocialProvider YAHOO = new SocialProvider("yahoo");
        @NonNull public static final SocialProvider YANDEX = new SocialProvider("yandex");
        @NonNull public static final SocialProvider YOUTUBE = new SocialProvider("youtube");
        @NonNull public static final SocialProvider XBOX = new SocialProvider("xbox");
        @NonNull public static final SocialProvider BABKA = new SocialProvider("babka");
        @NonNull public static final SocialProvider PRIVONOR = new SocialProvider("privonor");
        @NonNull public static final SocialProvider EPICGAMES = new SocialProvider("epicgames");
        // endregion

        // region Helpers
        private static final class KnownProviders {

            // region Instance
            @NonNull
            public static KnownProviders getInstance() {
                // The holder class is initialized on first use, and JVM class initialization
                // ensures a single instance without explicit locking.
                return InstanceHolder.instance;
            }

            private static final class InstanceHolder {
                @NonNull
                private static final KnownProviders instance = new KnownProviders();
            }
            // endregion

            @NonNull
            public Set<SocialProvider> getProviders() {
                // Returns the set itself rather than a copy.
                return providers;
            }

            @NonNull
            private final Set<SocialProvider> providers;

            // region Constructors
            private KnownProviders() {
                // HashSet keeps no insertion order, so the order of these add calls has no effect
                // on lookups.
                this.providers = new HashSet<>();

                this.providers.add(GOOGLE);
                this.providers.add(FACEBOOK);
                this.providers.add(TWITTER);
                this.providers.add(LINKEDIN);
                this.providers.add(NAVER);
                this.providers.add(BAIDU);
                this.providers.add(AMAZON);
                this.providers.add(APPLE);
                this.providers.add(BATTLENET);
                this.providers.add(DISCORD);
                this.providers.add(GITHUB);
                this.providers.add(KAKAO);
                this.providers.add(MAILRU);
                this.providers.add(MICROSOFT);
                this.providers.add(MSN);
                this.providers.add(OK);
                this.providers.add(PAYPAL);
                this.providers.add(PSN);
                this.providers.add(QQ);
                this.providers.add(REDDIT);
                this.providers.add(STEAM);
                this.providers.add(TWITCH);
                this.providers.add(VIMEO);
                this.providers.add(VK);
                this.providers.add(WECHAT);
                this.providers.add(WEIBO);
                this.providers.add(YAHOO);
                this.providers.add(YANDEX);
                this.providers.add(YOUTUBE);
                this.providers.add(XBOX);
                this.providers.add(BABKA);
                this.providers.add(EPICGAMES);
                this.providers.add(PRIVONOR);
            }
            // endregion
        }
        // endregion
    }
    // endregion
}
