package com.privonor.android.mobile;

import android.os.Build;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.BiConsumer;
import java.util.function.Function;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;

import org.json.JSONObject;

/**
 * A base implementation of project API classes.
 */
@AnyThread
abstract class PrivonorProjectApi {
    /**
     * The Privonor API host.
     */
    @NonNull
    protected static final String HOST = "store.privonor.com";

    /**
     * An application/JSON media type.
     */
    @Nullable
    protected static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json");

    /**
     * The API analytics parameters.
     */
    @NonNull
    protected final PrivonorApiAnalytics analytics;

    /**
     * Creates a project API client.
     * @param analytics The API analytics parameters.
     */
    PrivonorProjectApi(@NonNull final PrivonorApiAnalytics analytics) {
        this.analytics = analytics;
    }

    /**
     * Adds a key-value pair if the value is not blank.
     * @param addHeader The method for adding a key-value pair.
     * @param name The added key.
     * @param value The added value.
     */
    private static void addIfNotBlank(
        @NonNull final BiConsumer<String, String> addHeader,
        @NonNull final String name,
        @NonNull final String value
    ) {
        // Empty or whitespace-only values are skipped. The value must be non-null because trim()
        // is called on it.
        if (!value.trim().isEmpty()) {
            addHeader.accept(name, value);
        }
    }

    /**
     * Adds the analytics parameters using the {@code addQueryParameter} method.
     * @param urlBuilder The URL builder to add the query parameters to.
     */
    private void appendAnalyticsQuery(@NonNull final HttpUrl.Builder urlBuilder) {
        // The engine and SDK parameters are always sent, even when empty. Only the game engine
        // pair is optional.
        urlBuilder
            .addQueryParameter("engine", "android")
            .addQueryParameter("engine_v", Build.VERSION.RELEASE)
            .addQueryParameter("sdk", analytics.getSdk())
            .addQueryParameter("sdk_v", analytics.getSdkVersion());

        addIfNotBlank((name, value) -> urlBuilder.addQueryParameter(name, value), "game_engine", analytics.getGameEngine());
        addIfNotBlank((name, value) -> urlBuilder.addQueryParameter(name, value), "game_engine_v", analytics.getGameEngineVersion());
    }

    /**
     * Sends a HTTP request to the specified API endpoint using {@link Server#sendForJson}, then parses a successful response or converts an unsuccessful one into an error.
     * @param request The HTTP request.
     * @param baseErrorCode The error code prefix.
     * @param extractor The constructor of the response object from JSON.
     * @param defaultErrorDescription The default error description.
     * @param executor The optional executor to execute the request in.
     * @param <T> The API response.
     * @return The future that completes with the response when the network request is completed.
     */
    @NonNull
    protected static <T> CompletableFuture<Either<Error, T>> sendForProjectJson(
        @NonNull final Request request,
        @NonNull final String baseErrorCode,
        @NonNull final Function<JSONObject, Either<Error, T>> extractor,
        @NonNull final String defaultErrorDescription,
        @Nullable final ExecutorService executor
    ) {
        return Server.sendForJson(
            request,
            baseErrorCode,
            (response, json) -> response.isSuccessful()
                ? extractor.apply(json)
                : Either.left(Server.parseErrorResponse(json, defaultErrorDescription, response.code())),
            executor
        );
    }

    /**
     * Sets the default request headers.
     * @param builder The request builder.
     * @param token The auth token.
     */
    protected void decorateRequest(@NonNull final Request.Builder builder, @Nullable final AuthToken token) {
        // With a null token, the request is sent without an Authorization header.
        if (token != null) {
            builder.addHeader("Authorization", "Bearer " + token.getValue());
        }

        builder
            .addHeader("X-ENGINE", "ANDROID")
            .addHeader("X-ENGINE-V", Build.VERSION.RELEASE)
            .addHeader("X-SDK", analytics.getSdk().toUpperCase(Locale.ROOT))
            .addHeader("X-SDK-V", analytics.getSdkVersion().toUpperCase(Locale.ROOT));

        // Upper-casing happens before the blank check, which gives the same result because
        // whitespace stays blank.
        addIfNotBlank((name, value) -> builder.addHeader(name, value), "X-GAME-ENGINE", analytics.getGameEngine().toUpperCase(Locale.ROOT));
        addIfNotBlank((name, value) -> builder.addHeader(name, value), "X-GAME-ENGINE-V", analytics.getGameEngineVersion().toUpperCase(Locale.ROOT));
    }

    /**
     * Produces a URL for the project API in the form of {@code https://store.privonor.com/api/v2/project/$projectId/$basePath}, adding the analytics parameters. You can extend the resulting builder if necessary.
     * @param projectId The project id.
     * @param basePath The project API path.
     * @return The URL builder for the project API.
     */
    @NonNull
    protected HttpUrl.Builder newProjectUrlBuilder(@NonNull final ProjectId projectId, @NonNull final String basePath) {
        final HttpUrl.Builder builder = new HttpUrl.Builder()
            .scheme("https")
            .host(HOST)
            .addPathSegments("api/v2/project/" + projectId.value + "/" + basePath);
        appendAnalyticsQuery(builder);
        return builder;
    }
}
