/*
 * Helpers for Google Play integration: they check which package installed the app, whether the
 * Play Store is present and enabled, and the Play billing country code. The country-code query
 * reaches the billing library only by reflection through GooglePlayBillingClientReflector. It
 * connects a client, calls getBillingConfigAsync with a proxy listener, and sends every outcome
 * into one future. Once that future completes, any connected client is disconnected and the result
 * goes to the caller's callback on the main thread.
 */
package com.privonor.android.mobile;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import static com.privonor.android.mobile.LogLevel.DEBUG;
import static com.privonor.android.mobile.Logger.errorD;
import static com.privonor.android.mobile.Logger.isAllowed;

class IntegrationUtilsGoogle {
  /**
   * A null installer name from PackageManager becomes an empty string, so callers compare plain
   * text; any exception from the query becomes a Left.
   */
  @AnyThread
  @NonNull
  public static Either<Error, String> getInstallerPackageName(@NonNull final Context context) {
    try {
      final String packageName = context.getPackageManager().getInstallerPackageName(
          context.getPackageName());
      return Either.right(packageName == null ? "" : packageName);
    } catch (Exception e) {
      return Either.left(Error.of(e, "Failed to query the installer package name"));
    }
  }

  /**
   * True only when the Play Store package is found and enabled; the exception thrown for a missing
   * package is caught and reported as false.
   */
  @AnyThread
  public static boolean isGooglePlayStoreInstalled(@NonNull final Context context) {
    try {
      final ApplicationInfo applicationInfo =
          context.getPackageManager().getApplicationInfo(
              GooglePlayBillingDetails.STORE_PACKAGE_NAME, PackageManager.GET_META_DATA);
      return applicationInfo.enabled;
    } catch (Exception e) {
      return false;
    }
  }

  @AnyThread
  public static boolean isInstalledFromGooglePlayStore(@NonNull final Context context) {
    return isInstallerPackageName(context, GooglePlayBillingDetails.STORE_PACKAGE_NAME);
  }

  /**
   * A failed installer lookup is logged only at DEBUG and counts as a mismatch; otherwise
   * TextUtils.equals compares the strings, so an empty installer name never matches a non-empty
   * package name.
   */
  @AnyThread
  public static boolean isInstallerPackageName(
      @NonNull final Context context, @NonNull final String expectedPackageName) {

    final Either<Error, String> actualPackageName = IntegrationUtilsGoogle.getInstallerPackageName(context);
    if (actualPackageName.isLeft()) {
      if (isAllowed(DEBUG)) {
        errorD(actualPackageName.getLeft());
      }
      return false;
    }
    return TextUtils.equals(actualPackageName.getRight(), expectedPackageName);
  }

  /**
   * Every outcome completes the future with the connected client, if any, and either a country
   * code or an error. A CompletableFuture keeps only its first value, so any later completion from
   * the listener or an exception handler is ignored.
   */
  @AnyThread
  public static void queryGooglePlayCountryCodeAsync(
      @NonNull final Context context,
      @NonNull final IntegrationUtils.IQueryGooglePlayCountryCodeCallback callback) {

    // The Optional holds the client only after connect has succeeded, so the final step knows
    // whether there is a client to disconnect.
    final CompletableFuture<Pair<Optional<GooglePlayBillingClientReflector.Client>,
        Either<Error, String>>> future = new CompletableFuture<>();
    if (!isGooglePlayStoreInstalled(context)) {
      future.complete(
          Pair.create(
              Optional.empty(),
              Either.left(Error.of("Google Play Store is not installed on the device"))));
    } else {
      // Creating the reflector and connecting each yield an Either; a failure at either stage
      // completes the future with no client.
      GooglePlayBillingClientReflector
          .create(GooglePlayBillingClientReflector.FeatureLevel.FEATURE_LEVEL_61)
          .voidFold(
              error -> future.complete(
                  Pair.create(Optional.empty(), Either.left(error))),
              reflector -> FutureUtils.ifCompleted(
                  reflector.connect(context),
                  either ->
                      either.voidFold(
                          error -> future.complete(
                              Pair.create(Optional.empty(), Either.left(error))),
                          client -> {
                            try {
                              // The billing-config types are looked up by simple name among the
                              // reflector's extra classes; requireNonNull turns a missing one into
                              // an exception that the catch below reports as an error.
                              final Map<String, Class<?>> additionalClasses =
                                  reflector.getAdditionalClasses();
                              final Class<?> billingConfigParamsClass =
                                  additionalClasses.get("GetBillingConfigParams");
                              final Class<?> billingConfigListenerClass =
                                  additionalClasses.get("BillingConfigResponseListener");
                              final Class<?> billingConfigClass =
                                  additionalClasses.get("BillingConfig");

                              Objects.requireNonNull(billingConfigParamsClass);
                              Objects.requireNonNull(billingConfigListenerClass);
                              Objects.requireNonNull(billingConfigClass);

                              // Builds GetBillingConfigParams through its static newBuilder and
                              // the builder's build method, both called reflectively with no
                              // arguments.
                              Object paramsBuilder = billingConfigParamsClass
                                  .getMethod("newBuilder")
                                  .invoke(null);

                              Objects.requireNonNull(paramsBuilder);
                              final Object params = paramsBuilder.getClass()
                                  .getMethod("build")
                                  .invoke(paramsBuilder);

                              Objects.requireNonNull(params);
                              // Proxy for the listener interface that handles
                              // onBillingConfigResponse; it runs when the billing client responds,
                              // which may be after this method has returned.
                              final Object listener =
                                  ReflectionProxyUtils.newVoidListenerProxy(
                                      GooglePlayBillingClientReflector.getClassLoader(),
                                      billingConfigListenerClass,
                                      "onBillingConfigResponse",
                                      (proxy, method, args) -> {
                                        // The response is expected as a BillingResult followed by
                                        // a BillingConfig; a call with fewer arguments is reported
                                        // as an unexpected response.
                                        if (args == null || args.length < 2) {
                                          future.complete(
                                              Pair.create(
                                                  Optional.of(client),
                                                  Either.left(
                                                      Error.of(
                                                          "Received an unexpected response for the "
                                                              + "country code query from Google Play "
                                                              + "services"))));
                                          return;
                                        }

                                        final Either<Error, GooglePlayBillingClientReflector.BillingResult> billingResultOpt =
                                            GooglePlayBillingClientReflector
                                                .BillingResult.parse(args[0]);

                                        billingResultOpt.voidFold(
                                            error -> future.complete(
                                                Pair.create(
                                                    Optional.of(client), Either.left(error))),
                                            billingResult -> {
                                              if (!billingResult.isSuccess()) {
                                                future.complete(
                                                    Pair.create(
                                                        Optional.of(client),
                                                        Either.left(
                                                            Error.of(
                                                                "Failed to retrieve the Google Play "
                                                                    + "store country code"))));
                                                return;
                                              }

                                              try {
                                                final Object config = args[1];
                                                // A null config after a successful result means the
                                                // billing config is unavailable from this Play
                                                // Store, which gets its own error message.
                                                if (config != null) {
                                                  final Object countryCodeObj =
                                                      billingConfigClass
                                                          .getMethod("getCountryCode")
                                                          .invoke(config);

                                                  // Only a String return counts as a country code;
                                                  // anything else, including null, gives an error.
                                                  if (countryCodeObj instanceof String) {
                                                    future.complete(
                                                        Pair.create(
                                                            Optional.of(client),
                                                            Either.right((String) countryCodeObj)));
                                                  } else {
                                                    future.complete(Pair.create(
                                                        Optional.of(client),
                                                        Either.left(
                                                            Error.of(
                                                                "Unexpected 'BillingConfig"
                                                                    + ".getCountryCode' method "
                                                                    + "return type"))));
                                                  }
                                                } else {
                                                  future.complete(
                                                      Pair.create(
                                                          Optional.of(client),
                                                          Either.left(
                                                              Error.of(
                                                                  "'BillingConfig' is unavailable (not "
                                                                      + "supported or Google Play Store is "
                                                                      + "too old)"))));
                                                }
                                              } catch (Exception e) {
                                                future.complete(
                                                    Pair.create(
                                                        Optional.of(client),
                                                        Either.left(
                                                            Error.of(
                                                                e,
                                                                "Failed retrieving information from "
                                                                    + "'BillingConfig'"))));
                                              }
                                            });
                                      });

                              // getBillingConfigAsync is looked up with its exact parameter types,
                              // then invoked on the connected client's underlying billing client
                              // with the params and listener built above.
                              final Class<?> billingClientClass = reflector
                                  .getBillingClientClasses()
                                  .getBillingClientClass();

                              billingClientClass
                                  .getMethod(
                                      "getBillingConfigAsync",
                                      billingConfigParamsClass,
                                      billingConfigListenerClass)
                                  .invoke(client.getBillingClient(), params, listener);
                            } catch (Exception e) {
                              // Catches reflection failures during setup and during the call
                              // itself; the client is still passed along so it gets disconnected.
                              future.complete(
                                  Pair.create(
                                      Optional.of(client),
                                      Either.left(
                                          Error.of(
                                              e, "Failed to query Google Play's country code"))));
                            }
                          })));
    }

    // Runs once the future completes, whichever path completed it: it disconnects first, then
    // posts the callback to the main thread.
    FutureUtils.ifCompleted(
        future,
        it -> {
          it.first.ifPresent(GooglePlayBillingClientReflector.Client::disconnect);
          MainThreadScheduler.schedule(() -> callback.onQueryGooglePlayCountryCode(it.second));
        });
  }


  /**
   * STORE_PACKAGE_NAME is the Play Store's package name, used both for the installed check and as
   * the expected installer.
   */
  public static final class GooglePlayBillingDetails {
    @NonNull public static final String STORE_PACKAGE_NAME = "com.android.vending";

    /**
     * Shared no-op listener that ignores the response code and purchase list it is given.
     */
    public static final class PurchasesUpdatedListener {
      @NonNull
      private static final com.android.billingclient.api.PurchasesUpdatedListener INSTANCE =
          (responseCode, purchasesList) -> { };
      @NonNull
      public static com.android.billingclient.api.PurchasesUpdatedListener getInstance() {
        return INSTANCE;
      }
    }
  }
}
