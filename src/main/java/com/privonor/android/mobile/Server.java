/*
 * Builds and sends the app's HTTPS calls for OAuth2 and social login, device JWT requests, event
 * polling and acknowledgement, store order details and payment status, and turns each reply into a
 * CompletableFuture holding Either an Error or a parsed value. Each public method builds an OkHttp
 * Request and hands it to one of the sendForJson overloads or straight to sendRequest, which
 * enqueues the call and completes a future from OkHttp's callback. sendForJson reads the body as
 * JSON through parseResponseBody and passes it to a per-endpoint handler. parseErrorResponse turns
 * error bodies into Error values whose recoverability comes from the HTTP status. Exceptions
 * thrown while a request is built are caught in each public method and returned as an already
 * completed Left. The only shared state is the volatile client override and the default
 * OkHttpClient, which Impl creates on first use.
 */
package com.privonor.android.mobile;

import android.annotation.SuppressLint;
import android.net.Uri;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.payments.data.AccessToken;
import com.privonor.android.payments.entity.response.InvoicesDataResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.BiFunction;
import java.util.function.Function;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static and no call keeps per-call state in the class, so calls may start on any
 * thread. The futures made by sendRequest are completed on OkHttp's callback threads, or at once
 * on the caller's thread when dispatch fails.
 */
@AnyThread
final class Server {
    /**
     * Holds an authorization code taken from the `login_url` reply of
     * socialAccessTokenToAuthCodeAsync. authCodeToAuthTokenAsync sends it as the `code` form
     * field.
     */
    public static final class AuthCode {
        @NonNull private final String code;

        public AuthCode(@NonNull final String code) { this.code = code; }
        @NonNull public final String getCode() { return code; }
    }

    /**
     * Order contents from the store endpoint, held as a list of SKU and quantity pairs in the
     * order the server listed them.
     */
    static final class OrderDetails {
        static final class Item {
            /**
             * parseJson builds an Item only when NonEmptyString.of yields a value, so every Item
             * it creates has a SKU.
             */
            @NonNull private final NonEmptyString skuNe;
            private final int quantity;

            Item(@NonNull final NonEmptyString skuNe, final int quantity) {
                this.skuNe = skuNe;
                this.quantity = quantity;
            }

            public int getQuantity() { return quantity; }
            @NonNull public NonEmptyString getSkuNe() { return skuNe; }
        }

        @NonNull private final List<Item> items;

        public OrderDetails(@NonNull final List<Item> items) {
            this.items = items;
        }

        /**
         * Expects `content.items` to be an array of objects, each with a string `sku`. Any bad
         * item fails the whole order, unlike OrderStatusInfo.parse, which skips bad invoices.
         * Every failure, including a missing `content` or a missing `sku`, gives the same message
         * with the full JSON text, and the caught exception is not attached.
         */
        @NonNull
        public static Either<Error, OrderDetails> parseJson(@NonNull final JSONObject json) {
            try {
                final JSONArray items = json.getJSONObject("content").getJSONArray("items");

                final int n = items.length();
                final List<Item> itemList = new ArrayList<>(items.length());

                for (int i = 0; i < n; ++i) {
                    final JSONObject element = items.getJSONObject(i);
                    final Optional<NonEmptyString> skuNeOpt = NonEmptyString.of(
                            element.getString("sku"));
                    // optInt also falls back to 1 when `quantity` is present but not numeric, so
                    // {"sku":"a","quantity":"x"} gives quantity 1. There is no range check, so 0
                    // or a negative quantity passes through.
                    final int quantity = element.optInt("quantity", 1);

                    // The thrown exception only moves control to the catch below, and its
                    // item-index message is not kept in the returned Error.
                    if (!skuNeOpt.isPresent()) {
                        throw new Exception(
                                StringUtils.format("Invalid SKU (item_index=%d)", i));
                    }

                    itemList.add(new Item(skuNeOpt.get(), quantity));
                }

                return Either.right(new OrderDetails(itemList));
            } catch (final Exception e) {
                return Either.left(
                        Error.of("Failed to parse order details from JSON:\n%s",
                                json.toString()));
            }
        }

        @NonNull public List<Item> getItems() { return items; }
    }

    /**
     * Payment status of an order, with one entry for each invoice in the status reply that parsed.
     */
    public static final class OrderStatusInfo {
        public static final class Invoice {
            @NonNull private final InvoicesDataResponse.Status status;
            private final long invoiceId;
            @Nullable private final Long completedOrderId;

            public Invoice(
                    @NonNull final InvoicesDataResponse.Status status,
                    final long invoiceId,
                    @Nullable final Long completedOrderId)
            {
                this.status = status;
                this.invoiceId = invoiceId;
                this.completedOrderId = completedOrderId;
            }

            /**
             * Reads `invoice_id` and `status` as required and `order_id` as optional, and returns
             * a Left at the first required field that is missing or out of range.
             */
            @NonNull
            public static Either<Error, Invoice> parse(@NonNull final JSONObject json) {
                // -1 is the absence sentinel, so a missing id, a non-numeric id and a literal -1
                // are all reported as missing.
                final long invoiceId = json.optLong("invoice_id", -1);
                if (invoiceId == -1) {
                    return Either.left(Error.of("Missing or invalid `invoice_id`"));
                }

                final int statusN = json.optInt("status", -1);
                // `status` is a 1-based index into the Status enum's declaration order: 1 maps to
                // values()[0]. If the enum had three constants, 3 would map to values()[2], while
                // 0, 4 or a missing value (sentinel -1) would give null.
                final InvoicesDataResponse.Status status = statusN < 1 || statusN > InvoicesDataResponse.Status.values().length
                        ? null
                        : InvoicesDataResponse.Status.values()[statusN - 1];
                if (status == null) {
                    return Either.left(
                            Error.of("Invalid or missing status value: %s", statusN));
                }

                // A missing or negative `order_id` becomes null, so getCompletedOrderId returns
                // empty. 0 is kept as a real id.
                final long completedOrderIdTmp = json.optLong("order_id", -1);
                final Long completedOrderId = completedOrderIdTmp >= 0 ? completedOrderIdTmp : null;

                return Either.right(new Invoice(status, invoiceId, completedOrderId));
            }

            /**
             * Wraps the nullable field so callers test presence instead of checking for null.
             */
            @NonNull public Optional<Long> getCompletedOrderId() {
                return Optional.ofNullable(completedOrderId);
            }
            @NonNull public InvoicesDataResponse.Status getStatus() { return status; }
            public long getInvoiceId() { return invoiceId; }
        }

        @NonNull private final List<Invoice> invoices;

        public OrderStatusInfo(@NonNull final List<Invoice> invoices) {
            this.invoices = invoices;
        }

        /**
         * An absent or empty `invoices_data` array is an error. Invoices that fail Invoice.parse
         * are only logged and dropped, so a Right may hold fewer invoices than the array, or none
         * at all.
         */
        @NonNull
        public static Either<Error, OrderStatusInfo> parse(@NonNull final JSONObject json) {
            try {
                final JSONArray invoicesData = json.optJSONArray("invoices_data");
                if (invoicesData == null || invoicesData.length() == 0) {
                    return Either.left(
                            Error.of("No invoices found in the response"));
                }

                final List<Invoice> invoices = new ArrayList<>(invoicesData.length());
                for (int i = 0; i < invoicesData.length(); ++i) {
                    // org.json throws when the element is not a JSON object. That sends the whole
                    // response to the catch below instead of skipping just that element.
                    final JSONObject invoiceElem = invoicesData.getJSONObject(i);

                    if (invoiceElem == null) {
                        Logger.warn("Invoice is missing (%d/%d), skipping..",
                                (i + 1), invoicesData.length());
                        continue;
                    }

                    // A copy of the loop index that the lambda can capture as effectively final.
                    // The warning prints it 1-based, so index 0 of 3 shows as 1/3.
                    final int eN = i;
                    Invoice
                            .parse(invoiceElem)
                            .voidFold(e -> {
                                        Logger.warn("Failed to parse an invoice (%d/%d), skipping..",
                                                (eN + 1), invoicesData.length());
                                    },
                                    invoices::add);
                }

                return Either.right(new OrderStatusInfo(invoices));
            } catch (final Exception e) {
                return Either.left(
                        Error.of(e, "Error parsing OrderStatusInfo"));
            }
        }

        @NonNull
        public List<Invoice> getInvoices() { return invoices; }
    }

    /**
     * Longest `payload` query value that requestJWTAsync sends. truncateDeviceAuthPayload cuts
     * longer values to their first 499 characters.
     */
    private static final int MAX_DEVICE_AUTH_PAYLOAD_LENGTH = 499;

    /**
     * When set, this client replaces the default one for every request dispatched afterwards. It
     * is volatile so that a value set on one thread is seen by calls that start on other threads.
     */
    @Nullable private static volatile OkHttpClient httpClientOverride;

    /**
     * Exchanges an authorization code for tokens with a form-encoded OAuth2 authorization_code
     * grant. OAuth2 requires the redirect_uri here to equal the one sent when the code was
     * requested, and it matches the value used in socialAccessTokenToAuthCodeAsync. The Function
     * overload of sendForJson is used, so only HTTP 200 reaches the parser, and any other code
     * becomes an error through parseErrorResponse.
     */
    @NonNull
    public static CompletableFuture<Either<Error, LoginInfo>> authCodeToAuthTokenAsync(
            @NonNull final AuthCode authCode,
            @NonNull final OAuth2ClientId clientId,
            @Nullable final ExecutorService executor)
    {
        try {
            final RequestBody authCodeBody = new FormBody.Builder()
                    .add("code", authCode.getCode())
                    .add("grant_type", "authorization_code")
                    .add("client_id", String.valueOf(clientId.toInteger()))
                    .add("redirect_uri", "https://login.privonor.com/api/blank")
                    .build();
            final HttpUrl authCodeExchangeUrl = new HttpUrl.Builder()
                    .scheme("https")
                    .host("login.privonor.com")
                    .addPathSegments("api/oauth2/token")
                    .build();

            final String tag = "AuthCodeToAuthToken";
            return sendForJson(
                    new Request.Builder()
                            .url(authCodeExchangeUrl)
                            .post(authCodeBody)
                            .build(),
                    tag,
                    json -> {
                        try {
                            // `access_token` and `refresh_token` must both be present: getString
                            // throws when either is missing, and the catch below turns that into a
                            // Left.
                            final String accessTokenValue = json.getString("access_token");
                            // If TokenValue.of gives a Left for the refresh token, the Optional is
                            // empty and LoginInfo gets null for it, and the login still succeeds.
                            final Optional<AuthRefreshToken> refreshTokenOpt =
                                    TokenValue.of(json.getString("refresh_token"))
                                              .mapRight(AuthRefreshToken::of)
                                              .asRight();
                            // `expires_in` is optional. A missing value, or any value of -1 or
                            // below, leaves the expiry null, while 3600 becomes
                            // ExpiryTime.ofRelativeSecs(3600).
                            final long expiresInSecs = json.optLong("expires_in", -1);
                            final ExpiryTime expiryMaybe =
                                    expiresInSecs <= -1 ? null : ExpiryTime.ofRelativeSecs(expiresInSecs);

                            // Only the access token can fail the parsed result: a Left from
                            // TokenValue.of is returned as is, and a Right is paired with the
                            // refresh token or null.
                            return TokenValue.of(accessTokenValue, expiryMaybe)
                                             .mapRight(accessTokenVal -> LoginInfo.create(
                                                     AuthToken.of(accessTokenVal),
                                                     refreshTokenOpt.orElse(null)));
                        } catch (final Exception e) {
                            return Either.left(
                                    Error.of(e, "Failed to parse the authentication code to login information response"));
                        }
                    },
                    "Failed to exchange the authentication code for login information",
                    executor);
        } catch (final Exception e) {
            // Exceptions from the form or URL builders come back as a completed Left, so callers
            // handle every failure through the future.
            return FutureUtils.completedAsLeft(
                    Error.of(e, "Failed to build the auth-code exchange request"));
        }
    }

    /**
     * Reads the volatile override once into a local, so the null check and the return see the same
     * value even if another thread changes it in between. Without an override, the shared Impl
     * client is used.
     */
    @NonNull
    private static OkHttpClient getHttpClient() {
        final OkHttpClient override = httpClientOverride;
        if (override != null) {
            return override;
        }
        return getImpl().getHttpClient();
    }

    /**
     * Going through the holder class delays creating Impl, and with it the default client, until
     * the first call. JVM class initialization makes that creation run once, even when first calls
     * come from several threads at the same time.
     */
    @NonNull
    private static Impl getImpl() {
        return ImplInstanceHolder.INSTANCE;
    }

    /**
     * Posts to the event's `processed` path, so eventId 42 gives events/42/processed, and resolves
     * to the same eventId on HTTP 200. It calls sendRequest directly because the reply body is
     * never read. Any status other than 200, even another 2xx, is an error carrying the response
     * summary and a recoverability taken from the status.
     */
    @NonNull
    public static CompletableFuture<Either<Error, Integer>> markEventAsync(
            @NonNull final AuthToken authToken,
            final int eventId,
            @Nullable final ExecutorService executor)
    {
        try {
            final HttpUrl markEventUrl = new HttpUrl.Builder()
                    .scheme("https")
                    .host("getupdate.privonor.com")
                    .addPathSegments("events")
                    .addPathSegments(String.valueOf(eventId))
                    .addPathSegments("processed")
                    .build();

            final String tag = "MarkEvent";
            return FutureUtils.map(
                    sendRequest(
                            new Request.Builder()
                                    .url(markEventUrl)
                                    .post(RequestBody.create(
                                            new byte[0]))
                                    .addHeader(
                                            "Authorization",
                                            "Bearer " + authToken.getValue())
                                    .build(),
                            tag),
                    either -> either.flatMapRight(response -> {
                        try {
                            // The body is closed before the status check, so the connection is
                            // released on both the success path and the error path.
                            final ResponseBody body = response.body();
                            if (body != null) {
                                body.close();
                            }

                            if (response.code() == 200) {
                                return Either.right(eventId);
                            } else {
                                // Response.toString gives the protocol, code, message and URL, not
                                // the body.
                                return Either.left(Error.of(response.toString())
                                        .withRecoverability(
                                                Recoverability.fromHttpStatus(response.code())));
                            }
                        } catch (final Exception e1) {
                            Logger.errorD(e1, "[%s] Response handling has thrown", tag);
                            return Either.left(Error.of(e1, "Failed to handle the response"));
                        }
                    }),
                    executor);
        } catch (final Exception e){
            return FutureUtils.completedAsLeft(
                    Error.of(e, "Failed to build the mark-event request"));
        }
    }

    /**
     * Builds the message from the caller's text and the status code. When the body has an `error`
     * object, its code, description and details are appended, each defaulting to n/a. For example,
     * "Failed to query events", code 401 and {"error":{"code":"x"}} give the message plus
     * "(code=401)", then lines code=x, description=n/a and details=n/a. Recoverability is set from
     * the HTTP status in every case.
     */
    @NonNull
    static Error parseErrorResponse(
            @NonNull final JSONObject json,
            @NonNull final String errorMessage,
            final int code)
    {
        return Error.of("%s (code=%d)%s",
                errorMessage,
                code,
                Optional.ofNullable(json.optJSONObject("error"))
                        .map(errJson -> StringUtils.format(
                                ":\n  code=%s\n  description=%s\n  details=%s\n",
                                errJson.optString("code", "n/a"),
                                errJson.optString("description", "n/a"),
                                errJson.optString("details", "n/a")))
                        // Otherwise, the unadorned form:
                        .orElse(""))
                .withRecoverability(Recoverability.fromHttpStatus(code));
    }

    /**
     * Reads the whole body as text and parses it as one JSON object, so an empty body, a JSON
     * array or non-JSON text gives a Left. Reading consumes the body, so callers work only with
     * the returned object and must not read response.body() again.
     */
    @NonNull
    static Either<Error, JSONObject> parseResponseBody(
            @NonNull final Response response,
            @NonNull final String tag)
    {
        try {
            if (response.body() == null) {
                Logger.errorD("[%s] Response is empty", tag);
                return Either.left(Error.of("Response body is missing"));
            }
            final String responseBodyStr = response.body().string();
            // The body may carry tokens, so only its length is logged
            Logger.debug("[%s] Response body received (length=%d)", tag, responseBodyStr.length());
            // Closing after the read releases the connection for reuse.
            response.body().close();

            return Either.right(new JSONObject(responseBodyStr));
        } catch (final Exception e) {
            Logger.errorD(e, "[%s] Failed to parse response body:\n%s", tag);
            return Either.left(
                    Error.of(e, "Failed to parse response body"));
        }
    }

    /**
     * Fetches a project's events with a GET, since a Request.Builder with no method set sends GET,
     * using bearer auth. The `events` array is returned as raw JSON for callers to interpret.
     */
    @NonNull
    public static CompletableFuture<Either<Error, JSONArray>> queryEventsAsync(
            @NonNull final ProjectId projectId,
            @NonNull final AuthToken authToken,
            @Nullable final ExecutorService executor)
    {
        try {
            final HttpUrl eventsQueryUrl = new HttpUrl.Builder()
                    .scheme("https")
                    .host("getupdate.privonor.com")
                    .addPathSegments("events")
                    .addQueryParameter("project_id", String.valueOf(projectId.value))
                    .build();
            final String tag = "QueryEvents";
            return sendForJson(
                    new Request.Builder()
                            .url(eventsQueryUrl)
                            .addHeader("Authorization", "Bearer " + authToken.getValue())
                            .build(),
                    tag,
                    // An absent `events` field is not an error, just an empty array:
                    json -> {
                        try {
                            // getJSONArray throws both when the key is missing and when its value
                            // is not an array. has() tells these apart, so only an `events` value
                            // that is present but of the wrong type is an error.
                            return Either.right(json.getJSONArray("events"));
                        } catch (final Exception e) {
                            return json.has("events")
                                    ? Either.left(Error.of(e, "Failed to parse the events"))
                                    : Either.right(new JSONArray());
                        }
                    },
                    "Failed to query events",
                    executor);
        } catch (final Exception e) {
            return FutureUtils.completedAsLeft(
                    Error.of(e, "Failed to build the events query request"));
        }
    }

    /**
     * Uses the BiFunction overload of sendForJson, so a non-200 reply gives an error naming the
     * order id instead of the server's error body, while recoverability still comes from the
     * status. The path is built from both ids: project 7 and order 15 give
     * api/v2/project/7/order/15.
     */
    @NonNull
    public static CompletableFuture<Either<Error, OrderDetails>> queryOrderDetailsAsync(
            final int orderId,
            @NonNull final ProjectId projectId,
            @NonNull final AccessToken accessToken,
            @Nullable final ExecutorService executor)
    {
        try {
            final HttpUrl orderDetailsUrl = new HttpUrl.Builder()
                    .scheme("https")
                    .host("store.privonor.com")
                    .addPathSegments(StringUtils.format(
                            "api/v2/project/%d/order/%d",
                            projectId.value,
                            orderId))
                    .build();
            final String tag = "GetOrderDetailsAsync";
            return sendForJson(
                    new Request.Builder()
                            .url(orderDetailsUrl)
                            .addHeader("Authorization", "Bearer " + accessToken.getToken())
                            .build(),
                    tag,
                    (response, json) -> {
                        // This handler runs only after the body has parsed as JSON. An error reply
                        // with a non-JSON body has already become an error inside sendForJson.
                        if (response.code() == 200) {
                            return OrderDetails.parseJson(json);
                        } else {
                            return Either.left(
                                    Error.of(
                                            "Failed to retrieve order details (order_id=%d)",
                                            orderId)
                                            .withRecoverability(
                                                    Recoverability.fromHttpStatus(response.code())));
                        }
                    },
                    executor);
        } catch (final Exception e) {
            return FutureUtils.completedAsLeft(
                    Error.of(e, "Failed to build the order-details request"));
        }
    }

    /**
     * Sends the access token as a query parameter on a plain GET, with no Authorization header.
     * HTTP 404 is turned into an OrderStatusInfo with an empty invoice list. Every other status,
     * successful or not, goes to OrderStatusInfo.parse.
     */
    @NonNull
    public static CompletableFuture<Either<Error, OrderStatusInfo>> queryOrderStatusAsync(
            @NonNull final AccessToken accessToken,
            final boolean isSandbox,
            @Nullable final ExecutorService executor)
    {
        try {
            // Sandbox builds target `sandbox-secure.privonor.com`, others `secure.privonor.com`.
            final String serverHost = (isSandbox ? "sandbox-" : "") + "secure.privonor.com";
            final HttpUrl statusUrl = new HttpUrl.Builder()
                    .scheme("https")
                    .host(serverHost)
                    .addPathSegments("paystation2/api/payments/status")
                    .addQueryParameter("access_token", accessToken.getToken())
                    .build();
            final String tag = "GetOrderStatusAsync";

            return sendForJson(
                    new Request.Builder()
                            .url(statusUrl)
                            .build(),
                    tag,
                    (response, responseJson) -> {
                        // The 404 case is reached only when the 404 body is itself JSON, because
                        // sendForJson parses the body before calling this handler.
                        if (response.code() == 404) {
                            return Either.right(new OrderStatusInfo(Collections.emptyList()));
                        } else {
                            return OrderStatusInfo.parse(responseJson);
                        }
                    },
                    executor);
        } catch (final Exception e) {
            return FutureUtils.completedAsLeft(
                    Error.of(e, "Failed to build the order-status request"));
        }
    }

    /**
     * POSTs an empty JSON object with the current bearer token to the provider's refresh_token
     * path, and reads the `token` field of a 200 reply as a JWT. addPathSegment percent-encodes
     * the provider name as a single segment, while addPathSegments splits the fixed parts on
     * slashes.
     */
    @NonNull
    public static CompletableFuture<Either<Error, JWT>> refreshSocialTokenAsync(
            @NonNull final LoginUtils.SocialProvider socialProvider,
            @NonNull final AuthToken authToken,
            @NonNull final LoginUuid loginUuid,
            @Nullable final ExecutorService executor)
    {
        try {
            final HttpUrl refreshTokenUrl = new HttpUrl.Builder()
                    .scheme("https")
                    .host("login.privonor.com")
                    .addPathSegments("api/social")
                    .addPathSegment(socialProvider.getName())
                    .addPathSegments("refresh_token")
                    .addQueryParameter("projectId", loginUuid.toString())
                    .build();

            // Request.Builder.post needs a body, so an empty JSON object is sent.
            final String emptyJsonBody = "{}";
            final String authHeaderValue = "Bearer " + authToken.getValue();
            final String tag = "RefreshSocialToken";
            return sendForJson(
                    new Request.Builder()
                            .url(refreshTokenUrl)
                            .post(RequestBody.create(
                                    emptyJsonBody,
                                    MediaType.parse("application/json")))
                            .addHeader("Authorization", authHeaderValue)
                            .build(),
                    tag,
                    json -> JWT.parse(json.optString("token")),
                    StringUtils.format("Failed to refresh %s social token", socialProvider.getName()),
                    executor);
        } catch (final Exception e) {
            return FutureUtils.completedAsLeft(
                    Error.of(e, "Failed to build the social-token refresh request"));
        }
    }

    /**
     * Requests a device JWT by posting the device name and id as JSON. `with_logout` is sent as 1
     * or 0. The optional payload becomes a query parameter only when it has non-whitespace text,
     * and it is first capped at 499 characters.
     */
    @SuppressLint("HardwareIds")
    @NonNull
    public static CompletableFuture<Either<Error, JWT>> requestJWTAsync(
            @NonNull final RequestJWTIdentity identity,
            @NonNull final LoginUuid loginUuid,
            final boolean withLogout,
            @Nullable final String payloadMaybe,
            @Nullable final ExecutorService executor)
    {
        try {
            final JSONObject requestBodyJson = new JSONObject()
                    .put("device", identity.deviceName.name)
                    .put("device_id", identity.deviceId.id);

            final RequestBody requestBody = RequestBody.create(
                    requestBodyJson.toString(),
                    MediaType.parse("application/json"));

            // The Optional chain is a fluent way to build the URL. It starts from a non-null
            // builder, and the inner Optional chooses between adding the payload and returning the
            // builder unchanged. For example, a payload of "   " is left out, and a 600-character
            // payload is sent as its first 499 characters.
            final Optional<HttpUrl> urlOpt = Optional.of(new HttpUrl.Builder())
                    .map(urlBuilder -> urlBuilder
                            .scheme("https")
                            .host("login.privonor.com")
                            .addPathSegments("api/login/device/android")
                            .addQueryParameter("projectId", loginUuid.toUuid().toString())
                            .addQueryParameter("with_logout", withLogout ? "1" : "0")
                    )
                    .map(urlBuilder -> Optional
                            .ofNullable(payloadMaybe)
                            .filter(payload -> !payload.trim().isEmpty())
                            .map(Server::truncateDeviceAuthPayload)
                            .map(payload -> urlBuilder.addQueryParameter("payload", payload))
                            .orElse(urlBuilder)
                    )
                    .map(HttpUrl.Builder::build);
            Logger.debug("JWT request url: " + urlOpt.get());

            final String tag = "RequestJWTAsync";
            return sendForJson(
                    new Request.Builder()
                            .url(urlOpt.get())
                            .post(requestBody)
                            .build(),
                    tag,
                    json -> JWT.parse(json.optString("token")),
                    "JWT request failed",
                    executor);
        } catch (final Exception e) {
            return FutureUtils.completedAsLeft(
                    Error.of(e, "Failed to request a JWT"));
        }
    }

    /**
     * Core path for JSON endpoints: send the request, read the body as JSON, then call the handler
     * with both the Response and the JSON. When the body cannot be parsed, the error gets a
     * status-based recoverability only for non-2xx replies; a 2xx reply with a bad body keeps the
     * plain parse error. The handler can use the status and headers, but the body has already been
     * consumed. Any exception the handler throws becomes a Left instead of failing the future.
     */
    @NonNull
    static <T> CompletableFuture<Either<Error, T>> sendForJson(
            @NonNull final Request request,
            @NonNull final String tag,
            @NonNull final BiFunction<Response, JSONObject, Either<Error, T>> responseHandler,
            @Nullable final ExecutorService executor)
    {
        return FutureUtils.map(
                sendRequest(request, tag),
                either -> either.flatMapRight(response ->
                        parseResponseBody(response, tag).fold(
                                err -> response.isSuccessful()
                                        ? Either.left(err)
                                        : Either.left(
                                        err.withRecoverability(
                                                Recoverability.fromHttpStatus(
                                                        response.code()))),
                                json -> {
                                    try {
                                        return responseHandler.apply(response, json);
                                    } catch (final Exception e) {
                                        Logger.errorD(e, "[%s] Response handler has thrown", tag);
                                        return Either.left(Error.of(e, "Failed to handle the response"));
                                    }
                                })),
                executor);
    }

    /**
     * Adapts a body-only extractor: it runs only when the status is exactly 200. Any other code,
     * including 201 or other 2xx codes, becomes an error through parseErrorResponse with the given
     * message.
     */
    @NonNull
    static <T> CompletableFuture<Either<Error, T>> sendForJson(
            @NonNull final Request request,
            @NonNull final String tag,
            @NonNull final Function<JSONObject, Either<Error, T>> extractorHandler,
            @NonNull final String errorMessage,
            @Nullable final ExecutorService executor)
    {
        return sendForJson(
                request,
                tag,
                (response, json) -> response.code() == 200
                        ? extractorHandler.apply(json)
                        : Either.left(parseErrorResponse(json, errorMessage, response.code())),
                executor);
    }

    /**
     * For endpoints whose success reply holds nothing to read: any 2xx gives Unit after the body
     * is closed. On failure the body is still parsed as JSON so its `error` object can add detail.
     * If it is not JSON, the error is just "errorMessage (code=500)" for a 500 reply. Both error
     * branches take their recoverability from the status.
     */
    @NonNull
    static CompletableFuture<Either<Error, Unit>> sendForNoContent(
            @NonNull final Request request,
            @NonNull final String tag,
            @NonNull final String errorMessage,
            @Nullable final ExecutorService executor)
    {
        return FutureUtils.map(
                sendRequest(request, tag),
                either -> either.flatMapRight(response -> {
                    try {
                        if (response.isSuccessful()) {
                            // Close the body but otherwise ignore it:
                            final ResponseBody body = response.body();
                            if (body != null) {
                                body.close();
                            }
                            return Either.rightUnit();
                        } else {
                            return Either.left(
                                    parseResponseBody(response, tag).fold(
                                            err -> Error.of("%s (code=%d)",
                                                    errorMessage, response.code())
                                                    .withRecoverability(
                                                            Recoverability.fromHttpStatus(
                                                                    response.code())),
                                            json -> parseErrorResponse(
                                                    json, errorMessage, response.code())));
                        }
                    } catch (final Exception e) {
                        Logger.errorD(e, "[%s] Response handling has thrown", tag);
                        return Either.left(
                                Error.of(e, "Failed to handle the response"));
                    }
                }),
                executor);
    }

    /**
     * Enqueues the call on OkHttp's dispatcher and returns at once with a future that the callback
     * later completes. onResponse fires for every HTTP status, including 4xx and 5xx, so callers
     * handle status codes. onFailure covers transport errors such as timeouts or dropped
     * connections, classified for recoverability. The Response is handed over still open, and
     * whoever receives it must read or close its body.
     */
    @NonNull
    static CompletableFuture<Either<Error, Response>> sendRequest(
            @NonNull final Request request,
            @NonNull final String debugTag)
    {
        final CompletableFuture<Either<Error, Response>> promise = new CompletableFuture<>();
        try {
            final OkHttpClient httpClient = getHttpClient();
            httpClient.newCall(request).enqueue(new Callback() {
                @Override public void onFailure(
                        @NonNull final Call call,
                        @NonNull final IOException e)
                {
                    // redact() drops credentials, path and query from the logged URL. Tokens sent
                    // as query parameters, such as the access_token in queryOrderStatusAsync,
                    // therefore stay out of the log.
                    Logger.errorD(e,
                            "[%s] Sending a request has failed:\n  -> %s: %s",
                            debugTag, request.method(), request.url().redact());
                    promise.complete(Either.left(Error.of(
                            Recoverability.classifyThrowable(e),
                            "Sending a request has failed")));
                }

                @Override public void onResponse(
                        @NonNull final Call call,
                        @NonNull final Response response)
                {
                    Logger.debug(
                            "[%s] Received a response from the request (code=%d):\n  -> %s: %s",
                            debugTag, response.code(), request.method(), request.url().redact());
                    // Dependent stages added without an executor run on this OkHttp callback
                    // thread when the future completes.
                    promise.complete(Either.right(response));
                }
            });
        } catch (final Exception e) {
            // Covers synchronous failures before the call is queued, such as exceptions from
            // getHttpClient or newCall. The returned future is then already complete.
            Logger.errorD(e,
                    "[%s] Dispatching a request has failed:\n  -> %s: %s",
                    debugTag, request.method(), request.url().redact());
            promise.complete(Either.left(Error.of(
                    Recoverability.classifyThrowable(e),
                    "Dispatching a request has failed")));
        }
        return promise;
    }

    /**
     * Passing null goes back to the default client. Calls already dispatched keep the client they
     * were sent with, because sendRequest chooses the client at dispatch time.
     */
    static void setHttpClientOverride(@Nullable final OkHttpClient httpClientOpt) {
        httpClientOverride = httpClientOpt;
    }

    /**
     * Trades a provider access token for an OAuth2 authorization code. The reply's `login_url`
     * carries the code and the echoed state as query parameters. The code is accepted only when
     * the echoed state equals the random one sent. The resulting AuthCode is what
     * authCodeToAuthTokenAsync exchanges, with the same client id, in the two-step login overload.
     */
    @NonNull
    public static CompletableFuture<Either<Error, AuthCode>> socialAccessTokenToAuthCodeAsync(
            @NonNull final LoginUtils.SocialProvider socialProvider,
            @NonNull final String socialAccessToken,
            @NonNull final OAuth2ClientId clientId,
            @Nullable final ExecutorService executor)
    {
        try {
            final String provider = socialProvider.getName();

            // A fresh random UUID for each call. The lambda below captures it to compare with the
            // echoed value.
            final String state = UUID.randomUUID().toString();

            final HttpUrl socialLoginUrl = new HttpUrl.Builder()
                    .scheme("https")
                    .host("login.privonor.com")
                    .addPathSegments("api/oauth2/social")
                    .addPathSegment(provider)
                    .addPathSegments("login_with_token")
                    .addQueryParameter("client_id", String.valueOf(clientId.toInteger()))
                    .addQueryParameter("state", state)
                    .addQueryParameter("redirect_uri", "https://login.privonor.com/api/blank")
                    .addQueryParameter("response_type", "code")
                    .addQueryParameter("scope", "offline")
                    .build();

            // org.json's put with a null value removes the key instead of storing JSON null, so
            // the body sent holds only `access_token`.
            final JSONObject requestBodyJson = new JSONObject()
                    .put("access_token", socialAccessToken)
                    .put("access_token_secret", null)
                    .put("openid", null);

            final RequestBody requestBody = RequestBody.create(
                    requestBodyJson.toString(),
                    MediaType.parse("application/json"));

            final String tag = "SocialAccessTokenToAuthCode";
            return sendForJson(
                    new Request.Builder()
                            .url(socialLoginUrl)
                            .post(requestBody)
                            .build(),
                    tag,
                    loginResponse -> {
                        try {
                            // Unwrap `login_url`:
                            final Uri loginUrl = Uri.parse(loginResponse.getString("login_url"));
                            {
                                final String state2 = loginUrl.getQueryParameter("state");
                                // A missing echo also fails here: getQueryParameter returns null,
                                // and equals(null) is false.
                                if (!state.equals(state2)) {
                                    Logger.warn("Social login state echo does not match the value sent "
                                            + "(sent=%s echoed=%s)", state, state2);
                                    return Either.left(
                                            Error.of("The social token code state does not match"));
                                }
                            }
                            // Extract `code`:
                            return Either.ofNullable(
                                    loginUrl.getQueryParameter("code"),
                                    () -> Error.of("The parsed social token code is invalid"))
                                    .mapRight(AuthCode::new);
                        } catch (final Throwable e) {
                            return Either.left(
                                    Error.of(e, "Failed to parse the social token code response"));
                        }
                    },
                    "Failed to acquire the social token code",
                    executor);
        } catch (final Exception e) {
            return FutureUtils.completedAsLeft(
                    Error.of(e, "Failed to build the social auth-code request"));
        }
    }

    /**
     * Two-step social login: the first request yields an AuthCode, and the lambda given to
     * FutureUtils.flatMapRight passes it to authCodeToAuthTokenAsync with the same client id and
     * executor.
     */
    @NonNull
    public static CompletableFuture<Either<Error, LoginInfo>> socialAccessTokenToLoginInfoAsync(
            @NonNull final LoginUtils.SocialProvider socialProvider,
            @NonNull final String socialAccessToken,
            @NonNull final OAuth2ClientId clientId,
            @Nullable final ExecutorService executor)
    {
        return FutureUtils.flatMapRight(
                socialAccessTokenToAuthCodeAsync(
                        socialProvider,
                        socialAccessToken,
                        clientId,
                        executor),
                authCode -> authCodeToAuthTokenAsync(
                        authCode,
                        clientId,
                        executor),
                executor);
    }

    /**
     * Single-request social login against the project-based social endpoint. The reply's `token`
     * is wrapped as an AuthToken and LoginInfo is created from it alone, while the OAuth2 overload
     * also reads `refresh_token`.
     */
    @NonNull
    public static CompletableFuture<Either<Error, LoginInfo>> socialAccessTokenToLoginInfoAsync(
            @NonNull final LoginUtils.SocialProvider socialProvider,
            @NonNull final String socialAccessToken,
            @NonNull final LoginUuid loginUuid,
            @Nullable final ExecutorService executor)
    {
        try {
            final HttpUrl tokenUrl = new HttpUrl.Builder()
                    .scheme("https")
                    .host("login.privonor.com")
                    .addPathSegments("api/social")
                    .addPathSegment(socialProvider.getName())
                    .addPathSegments("login_with_token")
                    .addQueryParameter("projectId", loginUuid.toString())
                    .build();

            // As in socialAccessTokenToAuthCodeAsync, the null puts leave only `access_token` in
            // the JSON body.
            final JSONObject requestBodyJson = new JSONObject()
                    .put("access_token", socialAccessToken)
                    .put("access_token_secret", null)
                    .put("openid", null);

            final RequestBody requestBody = RequestBody.create(
                    requestBodyJson.toString(),
                    MediaType.parse("application/json"));

            return sendForJson(
                    new Request.Builder()
                            .url(tokenUrl)
                            .post(requestBody)
                            .build(),
                    "SocialAccessTokenToAuthCode(JWT)",
                    tokenResponse -> {
                        try {
                            return TokenValue.of(tokenResponse.getString("token"))
                                             .mapRight(AuthToken::of)
                                             .mapRight(LoginInfo::create);
                        } catch (final Exception e) {
                            return Either.left(
                                    Error.of(e, "Failed to parse the social token JWT response"));
                        }
                    },
                    "Failed to acquire the social token JWT",
                    executor);
        } catch (final Exception e) {
            return FutureUtils.completedAsLeft(
                    Error.of(e, "Failed to build the social login-info request"));
        }
    }

    /**
     * Returns the payload unchanged when it has 499 characters or fewer. A longer one is cut to
     * its first 499 characters and a warning logs both lengths, so 620 characters in gives 499
     * out.
     */
    @NonNull
    private static String truncateDeviceAuthPayload(@NonNull final String payload) {
        if (payload.length() <= MAX_DEVICE_AUTH_PAYLOAD_LENGTH) {
            return payload;
        }
        Logger.warn("JWT request payload is too long, truncating (length=%d limit=%d)",
                payload.length(), MAX_DEVICE_AUTH_PAYLOAD_LENGTH);
        return payload.substring(0, MAX_DEVICE_AUTH_PAYLOAD_LENGTH);
    }

    // IMPL

    private static final class ImplInstanceHolder {
        /**
         * Initialized by the JVM the first time getImpl reads it, which makes creation lazy and
         * run once without explicit locking.
         */
        @NonNull public static final Impl INSTANCE = new Impl();
    }

    /**
     * Owns the default OkHttpClient, built with stock settings. Sharing one client lets every
     * request reuse its connection pool and dispatcher threads.
     */
    private static final class Impl {
        @NonNull private final OkHttpClient httpClient;

        public Impl() {
            this.httpClient = new OkHttpClient.Builder().build();
        }

        @NonNull public final OkHttpClient getHttpClient() { return httpClient; }
    }
}
