/*
 * Refreshes expired authentication tokens for an authenticator that can use an OAuth2 refresh
 * token, an embedded social login token, or neither. hasAuthTokenExpired sorts each check into a
 * TokenExpiryScenario and stores it under a lock. allowsAuthTokenRefresh and refreshAuthToken then
 * read that stored scenario, so the expiry check must run before either of them gives a useful
 * answer. refreshAuthToken picks a path from the scenario: the XLogin OAuth2 refresh, a server
 * exchange of a still-valid social token, or a server social-token refresh. The server paths write
 * the new token to preferences through AuthUtilsPrivonor, and every result travels as a future of
 * Either with a BillingResult on the left.
 */
package com.privonor.android.mobile;

import android.content.Context;
import android.util.Pair;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import com.privonor.android.login.XLogin;
import com.privonor.android.login.callback.RefreshTokenCallback;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

import static com.privonor.android.mobile.LogLevel.DEBUG;
import static com.privonor.android.mobile.Logger.debug;
import static com.privonor.android.mobile.Logger.errorD;
import static com.privonor.android.mobile.Logger.isAllowed;
import static com.privonor.android.mobile.Logger.verbose;
import static com.privonor.android.mobile.Logger.warn;

abstract class IAuthenticatorPrivonorWithOAuth2 extends IAuthenticator {
  /**
   * Guards lastTokenExpiryScenario, which hasAuthTokenExpired writes and the refresh calls read,
   * possibly from other threads.
   */
  @NonNull private final Object lastTokenExpiryScenarioLock = new Object();
  /**
   * Outcome of the latest hasAuthTokenExpired call, null when that call found nothing to resolve;
   * only that method writes it, so a completed refresh leaves it in place.
   */
  @Nullable private TokenExpiryScenario lastTokenExpiryScenario = null;

  protected IAuthenticatorPrivonorWithOAuth2(@NonNull final JWTCache jwtCache) {
    super(jwtCache);
  }

  /**
   * Completes the future with the token AuthUtilsPrivonor currently holds, or with a Left
   * "invalid" error when none is stored; the OAuth2 path relies on this because XLogin's success
   * callback carries no token.
   */
  @AnyThread
  protected static void completeFutureForCurrentAuthToken(
      @NonNull final CompletableFuture<Either<BillingResult, AuthToken>> future) {
    final Optional<AuthToken> optToken = AuthUtilsPrivonor.getCurrentToken();
    if (isAllowed(DEBUG)) {
      optToken.ifPresent(token -> debug("AuthToken is available."));
    }
    future.complete(
        Either.ofOptional(
            optToken,
            () ->
                Error.of("Authentication token is invalid").toBillingResult()));
  }

  /**
   * Wraps the message and optional cause in a BillingResult with response code ERROR and completes
   * the future as Left.
   */
  protected static void completeFutureForError(
      @NonNull final CompletableFuture<Either<BillingResult, AuthToken>> future,
      @NonNull final String message,
      @Nullable final Throwable throwable) {
    future.complete(Either.left(BillingResult.create(BillingClient.BillingResponseCode.ERROR, message, throwable)));
  }

  /**
   * Decodes the token through the JWT cache and takes its social claim; a failed decode and a
   * token without a social claim both give empty.
   */
  @AnyThread
  @NonNull
  private static Optional<DecodedJWT.Social> decodeSocialFromToken(
      @NonNull final AuthToken token, @NonNull final JWTCache jwtCache) {
    return token.getValue().decode(jwtCache).asRight().flatMap(DecodedJWT::getSocial);
  }

  /**
   * Reads under the same lock as the write in hasAuthTokenExpired, so the latest scenario is
   * visible across threads.
   */
  @AnyThread
  @NonNull
  private Optional<TokenExpiryScenario> getLastTokenExpiryScenario() {
    synchronized (lastTokenExpiryScenarioLock) {
      return Optional.ofNullable(lastTokenExpiryScenario);
    }
  }

  /**
   * Asks the server for a fresh social token for the scenario's provider and login id. Both
   * outcomes are mapped on the pool's executor: a failure is logged and turned into a
   * BillingResult, while a success is stored together with the refresh token already in
   * preferences, so that stored refresh token is kept.
   */
  @NonNull
  private static CompletableFuture<Either<BillingResult, AuthToken>> refreshSocialToken(
      @NonNull final Context applicationContext,
      @NonNull final TokenExpiryScenario.Social scenario,
      @NonNull final JWTCache jwtCache,
      @NonNull final ThreadPool threadPool) {
    verbose("Trying to refresh social token.");
    if (isAllowed(DEBUG)) {
      debug(
          "Social token refresh (social_provider=%s)",
          scenario.getSocialProvider().getName());
    }

    return FutureUtils.mapBoth(
        Server.refreshSocialTokenAsync(
            scenario.getSocialProvider(),
            scenario.getToken(),
            scenario.getLoginId(),
            threadPool.getExecutorService()),
        error -> {
          errorD("Social token refresh failed: %s", error);
          return error.toBillingResult();
        },
        token -> {
          final AuthToken newToken = token.toAuthToken();

          AuthUtilsPrivonor.writeToPrefs(
              applicationContext,
              newToken,
              AuthUtilsPrivonor.getCurrentRefreshToken().orElse(null),
              jwtCache);

          debug("Refreshed social token.");
          return newToken;
        },
        threadPool.getExecutorService());
  }

  /**
   * Starts the XLogin refresh and bridges its callback into a future. A callback failure becomes a
   * Left whose recoverability is classified from the throwable; success completes with the token
   * read back from storage.
   */
  @NonNull
  private static CompletableFuture<Either<BillingResult, AuthToken>> refreshTokenViaOAuth2(
      @NonNull final TokenExpiryScenario.OAuth2 scenario) {

    verbose("Trying to refresh token via OAuth2.");

    if (isAllowed(DEBUG)) {
      debug("Token refresh via OAuth2.");
    }

    final CompletableFuture<Either<BillingResult, AuthToken>> refreshFuture =
        new CompletableFuture<>();
    try {
      // XLogin stores the refreshed token itself, so onSuccess reads it back through
      // AuthUtilsPrivonor.getCurrentToken instead of receiving it.
      XLogin.refreshToken(
          new RefreshTokenCallback() {
            @Override
            public void onError(@Nullable Throwable error, @Nullable String message) {
              errorD("OAuth2 token refresh failed ('%s')", message);
              FutureUtils.completeAsLeft(
                  refreshFuture,
                  Error.of(
                      Recoverability.classifyThrowable(error),
                      "OAuth2 token refresh failed ('%s')",
                      message)
                      .toBillingResult());
            }

            @Override
            public void onSuccess() {
              verbose("Authentication token refresh via OAuth2 succeeded.");
              completeFutureForCurrentAuthToken(refreshFuture);
            }
          });
    } catch (final Throwable error) {
      // Covers a refreshToken call that throws before any callback fires, so the returned future
      // still completes.
      FutureUtils.completeAsLeft(
          refreshFuture,
          Error.of(error, "Failed to initiate a refresh via OAuth2").toBillingResult());
    }
    return refreshFuture;
  }

  /**
   * Exchanges a social access token that has not yet expired for full login info from the server.
   * It then stores the new authentication token together with the refresh token from the response,
   * or null when the response has none.
   */
  @NonNull
  private static CompletableFuture<Either<BillingResult, AuthToken>>
  refreshTokenViaSocialClaimsDecay(
      @NonNull final TokenExpiryScenario.SocialClaimsDecay scenario,
      @NonNull final Context applicationContext,
      @NonNull final JWTCache jwtCache,
      @NonNull final ThreadPool threadPool) {

    verbose("Trying to refresh token via social claims decay.");

    // The social expiry is decoded only for this log line, and shows "n/a" when decoding fails or
    // the token has no expiry.
    if (isAllowed(DEBUG)) {
      debug(
          "Refresh via social claims decay (social_provider=%s social_expiry_time=%s)",
          scenario.getSocialProvider().getName(),
          scenario.getSocialToken()
              .getValue()
              .decode(jwtCache)
              .asRight()
              .flatMap(jwt -> jwt.getExpiryTime())
              .map(ExpiryTime::toEpochSecs)
              .map(String::valueOf)
              .orElse("n/a"));
    }

    return FutureUtils.mapBoth(
        Server.socialAccessTokenToLoginInfoAsync(
            scenario.getSocialProvider(),
            scenario.getSocialToken().getValue().toString(),
            scenario.getOAuth2ClientId(),
            threadPool.getExecutorService()),
        Error::toBillingResult,
        info -> {
          AuthUtilsPrivonor.writeToPrefs(
              applicationContext,
              info.getToken(),
              info.getRefreshToken().orElse(null),
              jwtCache);
          return info.getToken();
        },
        threadPool.getExecutorService());
  }

  @NonNull
  public abstract LoginUuid getLoginUuid();

  @NonNull
  public abstract OAuth2ClientId getOAuth2ClientId();

  /**
   * Gives empty when no scenario is stored or when it is Relogin, since neither can be refreshed;
   * otherwise the expired token's own value is wrapped as the refresh hint.
   */
  @Override
  @NonNull
  public Optional<AuthRefreshToken> allowsAuthTokenRefresh(@NonNull final AuthToken expiredToken) {
    return getLastTokenExpiryScenario()
        .flatMap(
            scenario ->
                OptionalUtils.of(
                    !scenario.isRelogin(), () -> AuthRefreshToken.of(expiredToken.getValue())));
  }

  /**
   * Classifies the token and records the result for the refresh methods. When the base check
   * reports expiry the answer is always true: a stored refresh token gives OAuth2; otherwise an
   * allowed and still-valid embedded social token gives SocialClaimsDecay; anything else gives
   * Relogin. When the base check passes, the token still counts as expired if its embedded social
   * token has expired and can be refreshed, giving Social; otherwise the answer is false.
   */
  @Override
  public boolean hasAuthTokenExpired(@NonNull final AuthToken authToken) {
    debug("Checking if authentication token expired.");

    final Optional<TokenExpiryScenario> opt;
    if (super.hasAuthTokenExpired(authToken)) {
      debug("Authentication token expired.");
      opt = Optional.of(
          OptionalUtils.fold(
              AuthUtilsPrivonor.getCurrentRefreshToken(),
              refreshToken -> TokenExpiryScenario.forOAuth2(authToken, refreshToken),
              () -> OptionalUtils.ofFlat(
                      isSocialClaimsDecayAllowed(),
                      () -> TokenExpiryScenario.forSocialClaimsDecay(
                              authToken, getOAuth2ClientId(), getJWTCache()))
                      .<TokenExpiryScenario>map(scenario -> scenario)
                      .orElseGet(() -> TokenExpiryScenario.forRelogin(authToken)))
      );
    } else {
      opt = TokenExpiryScenario.forSocial(authToken, getLoginUuid(), getJWTCache())
          .<TokenExpiryScenario>map(scenario -> scenario);
      if (isAllowed(DEBUG) && opt.isPresent()) {
        debug("Embedded social access token has expired.");
      }
    }

    if (isAllowed(DEBUG) && opt.isPresent()) {
      debug("Token expiration resolution scenario: '%s'", opt.get().getClass().getSimpleName());
    }

    // Written even when empty, so a token found valid clears any scenario left from an earlier
    // check.
    synchronized (lastTokenExpiryScenarioLock) {
      lastTokenExpiryScenario = opt.orElse(null);
    }
    return opt.isPresent();
  }

  public abstract boolean isSocialClaimsDecayAllowed();

  /**
   * Runs the refresh path chosen by the last hasAuthTokenExpired call. If the OAuth2 refresh
   * fails, it falls back to social claims decay when that is allowed. If it succeeds, it checks
   * whether the new token carries an expired social token that needs its own refresh. Relogin, or
   * having no stored scenario, gives an immediate Left.
   */
  @Override
  @NonNull
  public CompletableFuture<Either<BillingResult, AuthToken>> refreshAuthToken(
      @NonNull final AuthRefreshToken hintToken,
      @NonNull final Context applicationContext,
      @NonNull final ThreadPool threadPool) {
    return OptionalUtils.fold(
        getLastTokenExpiryScenario(),
        scenario ->
            scenario.fold(
                oAuth2 ->
                    FutureUtils.flatMap(
                        refreshTokenViaOAuth2(oAuth2),
                        tokenResult ->
                            tokenResult.fold(
                                errorResult -> {
                                  // The fallback needs a still-valid social token inside the old
                                  // token; without one the OAuth2 error is returned unchanged.
                                  warn("Failed to refresh token via OAuth2 (%s)", errorResult);
                                  return OptionalUtils.fold(
                                      OptionalUtils.ofFlat(
                                          isSocialClaimsDecayAllowed(),
                                          () -> TokenExpiryScenario.forSocialClaimsDecay(
                                              oAuth2.getToken(), getOAuth2ClientId(),
                                              getJWTCache())).map(scenarioCSD -> scenarioCSD),
                                      scenarioCSD -> refreshTokenViaSocialClaimsDecay(
                                          scenarioCSD, applicationContext, getJWTCache(), threadPool),
                                      () -> FutureUtils.completedAsLeft(errorResult));
                                },
                                token -> {
                                  // A fresh OAuth2 token can still embed an expired social token,
                                  // so it is checked with the same rule hasAuthTokenExpired uses.
                                  debug("Checking if embedded social token needs to be refreshed "
                                      + "in the new authentication token.");
                                  return OptionalUtils.fold(
                                      TokenExpiryScenario.forSocial(
                                          token, getLoginUuid(), getJWTCache()),
                                      scenarioS -> refreshSocialToken(
                                          applicationContext, scenarioS, getJWTCache(), threadPool),
                                      () -> {
                                        debug("Social token is already up-to-date inside the new authentication "
                                            + "token.");
                                        return FutureUtils.completedAsRight(token);
                                      });
                                }
                            ),
                        threadPool.getExecutorService()),
                scenarioCSD -> refreshTokenViaSocialClaimsDecay(
                    scenarioCSD, applicationContext, getJWTCache(), threadPool),
                scenarioS -> refreshSocialToken(
                    applicationContext, scenarioS, getJWTCache(), threadPool),
                scenarioRL -> FutureUtils.completedAsLeft(
                    Error.of("Refresh flow couldn't deduce a resolution path.")
                        .toBillingResult())),
        () -> FutureUtils.completedAsLeft(
            Error.of("Refresh flow has been initiated without a valid expiration scenario.")
                .toBillingResult()));
  }

  /**
   * Closed set of expiry outcomes: its subclasses are the four final nested classes with private
   * constructors, which is why fold's last branch can cast to Relogin. Each keeps the token that
   * was checked.
   */
  private abstract static class TokenExpiryScenario {
    @NonNull private final AuthToken token;

    protected TokenExpiryScenario(@NonNull final AuthToken token) {
      this.token = token;
    }

    @NonNull
    public static TokenExpiryScenario forOAuth2(
        @NonNull final AuthToken token, @NonNull final AuthRefreshToken refreshToken) {
      return new OAuth2(token, refreshToken);
    }

    @NonNull
    public static TokenExpiryScenario forRelogin(@NonNull final AuthToken token) {
      return new Relogin(token);
    }

    @NonNull
    public static TokenExpiryScenario forSocial(
        @NonNull final AuthToken token,
        @NonNull final LoginUtils.SocialProvider socialProvider,
        @NonNull final LoginUuid loginId) {
      return new Social(token, socialProvider, loginId);
    }

    /**
     * Builds a Social scenario only when the token embeds a social token that has expired and a
     * social refresh token is present; the provider comes from the same claim. For example, an
     * expired social token with no refresh token gives empty, so hasAuthTokenExpired does not
     * treat the token as expired on that account.
     */
    @NonNull
    public static Optional<Social> forSocial(
        @NonNull final AuthToken token,
        @NonNull final LoginUuid loginId,
        @NonNull final JWTCache jwtCache) {

      return decodeSocialFromToken(token, jwtCache)
          .flatMap(
              social ->
                  OptionalUtils.ofFlat(
                      OptionalUtils.contains(
                          social.getToken(), t -> t.getValue().isExpired(jwtCache)),
                      () -> social.getRefreshToken().map(refreshToken -> social.getProvider())))
          .flatMap(socialProvider -> forSocial(token, socialProvider, loginId).asSocial());
    }

    @NonNull
    public static TokenExpiryScenario forSocialClaimsDecay(
        @NonNull final AuthToken token,
        @NonNull final AuthToken socialToken,
        @NonNull final LoginUtils.SocialProvider socialProvider,
        @NonNull final OAuth2ClientId oAuth2ClientId) {
      return new SocialClaimsDecay(token, socialToken, socialProvider, oAuth2ClientId);
    }

    /**
     * Builds a SocialClaimsDecay scenario when the embedded social token exists and has not
     * expired, pairing it with its provider; an expired or missing social token gives empty.
     */
    @NonNull
    public static Optional<SocialClaimsDecay> forSocialClaimsDecay(
        @NonNull final AuthToken token,
        @NonNull final OAuth2ClientId oAuth2ClientId,
        @NonNull final JWTCache jwtCache) {

      return decodeSocialFromToken(token, jwtCache)
          .flatMap(
              social ->
                  social
                      .getToken()
                      .filter(t -> !t.getValue().isExpired(jwtCache))
                      .map(t -> Pair.create(t, social.getProvider())))
          .flatMap(
              pair ->
                  forSocialClaimsDecay(
                          token, pair.first, pair.second, oAuth2ClientId)
                      .asSocialClaimsDecay());
    }

    /**
     * Downcast helper that gives empty for any other variant; the Optional factories use it to
     * return the concrete subtype.
     */
    @NonNull
    public Optional<Social> asSocial() {
      return Optional.ofNullable(this instanceof Social ? (Social) this : null);
    }

    @NonNull
    public Optional<SocialClaimsDecay> asSocialClaimsDecay() {
      return Optional.ofNullable(
          this instanceof SocialClaimsDecay ? ((SocialClaimsDecay) this) : null);
    }

    /**
     * Calls the handler for this variant and returns its result, which may be null when the
     * handler returns null, as voidFold's adapters do.
     */
    @Nullable
    public <T> T fold(
        @NonNull final Function<OAuth2, T> onOAuth2,
        @NonNull final Function<SocialClaimsDecay, T> onSocialClaimsDecay,
        @NonNull final Function<Social, T> onSocial,
        @NonNull final Function<Relogin, T> onRelogin) {
      T target;
      if (this instanceof OAuth2) {
        target = onOAuth2.apply((OAuth2) this);
      } else if (this instanceof SocialClaimsDecay) {
        target = onSocialClaimsDecay.apply((SocialClaimsDecay) this);
      } else if (this instanceof Social) {
        target = onSocial.apply((Social) this);
      } else {
        target = onRelogin.apply((Relogin) this);
      }
      return target;
    }

    @NonNull
    public AuthToken getToken() {
      return token;
    }

    public boolean isRelogin() {
      return this instanceof Relogin;
    }

    /**
     * Consumer form of fold: each handler is wrapped so that it returns null.
     */
    public void voidFold(
        @NonNull final Consumer<OAuth2> onOAuth2,
        @NonNull final Consumer<SocialClaimsDecay> onSocialClaimsDecay,
        @NonNull final Consumer<Social> onSocial,
        @NonNull final Consumer<Relogin> onRelogin) {
      fold(
          (OAuth2 j) -> {
            onOAuth2.accept(j);
            return null;
          },
          (SocialClaimsDecay j) -> {
            onSocialClaimsDecay.accept(j);
            return null;
          },
          (Social j) -> {
            onSocial.accept(j);
            return null;
          },
          (Relogin j) -> {
            onRelogin.accept(j);
            return null;
          });
    }

    /**
     * Keeps the refresh token found in preferences when the expiry was classified.
     */
    public static final class OAuth2 extends TokenExpiryScenario {
      @NonNull private final AuthRefreshToken refreshToken;

      @NonNull
      public AuthRefreshToken getRefreshToken() {
        return refreshToken;
      }

      private OAuth2(
          @NonNull final AuthToken token, @NonNull final AuthRefreshToken refreshToken) {
        super(token);
        this.refreshToken = refreshToken;
      }
    }

    /**
     * socialToken is the still-valid embedded social token that is sent to the server in place of
     * the expired authentication token.
     */
    public static final class SocialClaimsDecay extends TokenExpiryScenario {
      @NonNull private final AuthToken socialToken;
      @NonNull private final LoginUtils.SocialProvider socialProvider;
      @NonNull private final OAuth2ClientId oAuth2ClientId;

      @NonNull
      public OAuth2ClientId getOAuth2ClientId() {
        return oAuth2ClientId;
      }

      @NonNull
      public LoginUtils.SocialProvider getSocialProvider() {
        return socialProvider;
      }

      @NonNull
      public AuthToken getSocialToken() {
        return socialToken;
      }

      private SocialClaimsDecay(
          @NonNull final AuthToken token,
          @NonNull final AuthToken socialToken,
          @NonNull final LoginUtils.SocialProvider socialProvider,
          @NonNull final OAuth2ClientId oAuth2ClientId) {
        super(token);
        this.socialToken = socialToken;
        this.socialProvider = socialProvider;
        this.oAuth2ClientId = oAuth2ClientId;
      }
    }

    /**
     * The login id comes from the authenticator's getLoginUuid and goes with the provider to the
     * server refresh.
     */
    public static final class Social extends TokenExpiryScenario {
      @NonNull private final LoginUtils.SocialProvider socialProvider;
      @NonNull private final LoginUuid loginId;

      @NonNull
      public LoginUuid getLoginId() {
        return loginId;
      }

      @NonNull
      public LoginUtils.SocialProvider getSocialProvider() {
        return socialProvider;
      }

      private Social(
          @NonNull final AuthToken token,
          @NonNull final LoginUtils.SocialProvider socialProvider,
          @NonNull final LoginUuid loginId) {
        super(token);
        this.socialProvider = socialProvider;
        this.loginId = loginId;
      }
    }

    /**
     * Carries only the token; refreshAuthToken turns this variant into an error, and
     * allowsAuthTokenRefresh refuses it.
     */
    public static final class Relogin extends TokenExpiryScenario {
      private Relogin(@NonNull final AuthToken token) {
        super(token);
      }
    }
  }
}
