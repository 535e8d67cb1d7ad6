/*
 * JUnit rule that sends all of the SDK's HTTP traffic to a local StandInServer. before() starts
 * the server and installs an OkHttpClient override through Server.setHttpClientOverride. That
 * client's interceptor either refuses the request or rewrites its URL to the server. after()
 * removes the override first and then stops the server. refuseRequests is read on every request,
 * so a test can switch it on or off while calls are running. payments() gives configuration whose
 * page domains point at the same server.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.junit.rules.ExternalResource;

import standin.StandInServer;

/**
 * A test rule: starts the stand-in server and points the SDK at it; every REST call is rewritten to the server,
 * keeping the original host in {@code X-Original-Host}; {@link #payments()} moves the Pay Station page domain there.
 */
final class StandIn extends ExternalResource {
    /**
     * Assigned in before(), so it stays null until the rule has run.
     */
    StandInServer server;
    /** While set, every SDK request is refused with 403 before it reaches the server. */
    volatile boolean refuseRequests;

    @Override
    protected void before() throws IOException {
        server = StandInServer.start();
        final int port = server.getPort();
        Server.setHttpClientOverride(new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    final Request request = chain.request();
                    // The check comes before any rewriting, so a refused request never reaches the
                    // server and never shows up in its request log.
                    if (refuseRequests) {
                        return new Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(403).message("Forbidden")
                                .body(ResponseBody.create("{\"error\":{\"code\":\"403\",\"description\":\"refused\"}}",
                                        MediaType.get("application/json")))
                                .build();
                    }
                    final HttpUrl local = request.url().newBuilder().scheme("http").host("127.0.0.1").port(port).build();
                    // The rewritten URL no longer shows which host the SDK meant to call. The
                    // header keeps that host for the server.
                    return chain.proceed(request.newBuilder()
                            .url(local)
                            .header("X-Original-Host", request.url().host())
                            .build());
                })
                .build());
    }

    /** Payments settings whose Pay Station page domains (production and sandbox) are the server's address. */
    @NonNull
    ConfigWithoutIntegration.Payments payments() {
        // One address serves as both the production and the sandbox domain, so both modes open
        // pages on the local server.
        final String domain = server.getAddress();
        return ConfigWithoutIntegration.Payments.getDefault()
                .withDomainOverrideConfig(ConfigWithoutIntegration.Payments.DomainOverrideConfig.getDefault()
                        .withProductionDomain(domain)
                        .withSandboxDomain(domain));
    }

    /** Restores the SDK's default HTTP client and stops the server. */
    @Override
    protected void after() {
        // The override is removed before the server stops, so later code does not keep sending
        // requests to a dead port.
        Server.setHttpClientOverride(null);
        server.stop();
    }
}
