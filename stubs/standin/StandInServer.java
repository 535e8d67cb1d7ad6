// Stand-in for the maker's store, inventory, events, login and Pay Station status services, for tests and the example:
// an in-process HTTP server on 127.0.0.1 with all state in memory, plus the /_control/ calls that play the user and backend.
package standin;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInServer {
    /** Invoice status numbers of the Pay Station status call. */
    public static final int INVOICE_CREATED = 1, INVOICE_PROCESSING = 2, INVOICE_DONE = 3, INVOICE_CANCELED = 4,
            INVOICE_ERROR = 5;
    public static final String DEFAULT_RETURN_URL = "app://xpayment.com.privonor.android.mobile";

    private static final String CATALOG_RESOURCE = "/standin/catalog.json";
    private static final String BLANK_URL = "https://login.privonor.com/api/blank";
    private static final long DEFAULT_TOKEN_TTL_SECS = 3600;

    // Never restart within a JVM, not even on reset (redirect invoice ids are forwarded once per process).
    private static final AtomicLong ORDER_IDS = new AtomicLong(100_000);
    private static final AtomicLong INVOICE_IDS = new AtomicLong(500_000);
    private static final AtomicInteger EVENT_IDS = new AtomicInteger(1);

    private static final Pattern PROJECT = Pattern.compile("/api/v2/project/(\\d+)/(.+)");
    private static final Pattern CREATE_ORDER = Pattern.compile("payment/item/([^/]+)");
    private static final Pattern ORDER = Pattern.compile("order/(\\d+)");
    private static final Pattern EVENT_PROCESSED = Pattern.compile("/events/(\\d+)/processed");
    private static final Pattern SOCIAL_LOGIN = Pattern.compile("/api/social/([^/]+)/login_with_token");
    private static final Pattern SOCIAL_REFRESH = Pattern.compile("/api/social/([^/]+)/refresh_token");
    private static final Pattern OAUTH2_SOCIAL_LOGIN = Pattern.compile("/api/oauth2/social/([^/]+)/login_with_token");
    private static final Pattern CONTROL_ORDER = Pattern.compile("/_control/orders/(\\d+)/(pay|cancel|processing)");
    private static final Pattern CONTROL_USER = Pattern.compile("/_control/users/([^/]+)/(inventory|balance|events)");

    /** An HTTP error reply; also thrown by the control methods when called directly. */
    public static final class HttpError extends RuntimeException {
        public final int status;
        @NonNull public final String code;
        @NonNull public final String description;
        @NonNull public final String details;

        HttpError(final int status, @NonNull final String code, @NonNull final String description,
                  @NonNull final String details) {
            super(description + " (" + status + ", " + details + ")");
            this.status = status;
            this.code = code;
            this.description = description;
            this.details = details;
        }

        @NonNull
        JSONObject toJson() {
            return obj("error", obj("code", code, "description", description, "details", details));
        }
    }

    private static final class User {
        @NonNull final String sub;
        @NonNull final Set<String> identities = new LinkedHashSet<>();
        @NonNull final Set<String> refreshTokens = new LinkedHashSet<>();
        @Nullable JSONObject lastDeviceLogin;

        User(@NonNull final String sub) { this.sub = sub; }
    }

    private static final class AuthCode {
        @NonNull final String sub;
        @NonNull final String clientId;
        @NonNull final String provider;

        AuthCode(@NonNull final String sub, @NonNull final String clientId, @NonNull final String provider) {
            this.sub = sub;
            this.clientId = clientId;
            this.provider = provider;
        }
    }

    private static final class Order {
        final long id;
        @NonNull final String sub;
        @NonNull final String sku;
        final long quantity;
        final boolean sandbox;
        @NonNull final String token;
        @NonNull final String returnUrl;
        @Nullable final JSONObject customParameters;
        @NonNull String status = "new";
        @NonNull final List<long[]> invoices = new ArrayList<>(); // {invoice_id, status}

        Order(final long id, @NonNull final String sub, @NonNull final String sku, final long quantity,
              final boolean sandbox, @NonNull final String token, @NonNull final String returnUrl,
              @Nullable final JSONObject customParameters) {
            this.id = id;
            this.sub = sub;
            this.sku = sku;
            this.quantity = quantity;
            this.sandbox = sandbox;
            this.token = token;
            this.returnUrl = returnUrl;
            this.customParameters = customParameters;
        }
    }

    private static final class Event {
        final int id;
        @NonNull final String sub;
        @NonNull final JSONObject body;
        boolean processed;

        Event(final int id, @NonNull final String sub, @NonNull final JSONObject body) {
            this.id = id;
            this.sub = sub;
            this.body = body;
        }
    }

    private static final class Req {
        @NonNull final String method;
        @NonNull final String host;
        @NonNull final String path;
        @NonNull final Map<String, List<String>> query;
        @NonNull final Map<String, List<String>> headers;
        @NonNull final String body;

        Req(@NonNull final String method, @NonNull final String host, @NonNull final String path,
            @NonNull final Map<String, List<String>> query, @NonNull final Map<String, List<String>> headers,
            @NonNull final String body) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        boolean is(@NonNull final String method, @NonNull final String path) {
            return this.method.equals(method) && this.path.equals(path);
        }

        @Nullable
        String param(@NonNull final String name) {
            final List<String> values = query.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        @Nullable
        String header(@NonNull final String name) {
            for (final Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
                    return e.getValue().get(0);
                }
            }
            return null;
        }

        @NonNull
        JSONObject json() {
            if (body.trim().isEmpty()) {
                return new JSONObject();
            }
            try {
                return new JSONObject(body);
            } catch (final JSONException e) {
                throw new HttpError(400, "invalid_request", "The body is not a JSON object", path);
            }
        }
    }

    private static final class Reply {
        final int status;
        @Nullable final String body;
        @NonNull final Map<String, String> headers = new LinkedHashMap<>();

        Reply(final int status, @Nullable final Object json) {
            this.status = status;
            this.body = json == null ? null : json.toString();
        }
    }

    @NonNull private final HttpServer http;
    @NonNull private final ExecutorService executor;
    @NonNull private final SecureRandom random = new SecureRandom();

    // State, guarded by `this`.
    @NonNull private final List<JSONObject> catalog = new ArrayList<>();
    @NonNull private final Map<String, User> users = new HashMap<>();
    @NonNull private final Map<String, String> identities = new HashMap<>(); // identity key -> sub
    @NonNull private final Map<String, AuthCode> authCodes = new HashMap<>();
    @NonNull private final Map<Long, Order> orders = new LinkedHashMap<>();
    @NonNull private final Map<String, Map<String, JSONObject>> inventory = new HashMap<>();
    @NonNull private final Map<String, Map<String, Long>> balances = new HashMap<>();
    @NonNull private final List<Event> events = new ArrayList<>();
    @NonNull private final List<JSONObject> requestLog = new ArrayList<>();
    private long tokenTtlSecs;
    @NonNull private String geoLocale = "en";
    @NonNull private String geoCountry = "US";

    private StandInServer() throws IOException {
        // Serves plain HTTP on the loopback interface and an ephemeral port, unlike the services
        // it imitates, which answer over HTTPS on their own hosts. Here one server answers for all
        // of them, and the Host or X-Original-Host header is used only for the request log and the
        // sandbox note in the status call.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            final Thread thread = new Thread(r, "standin-http");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        reset();
    }

    /** Binds 127.0.0.1 on an ephemeral port and starts serving. */
    @NonNull
    public static StandInServer start() throws IOException {
        final StandInServer server = new StandInServer();
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** {@code 127.0.0.1:<port>}, e.g. for the Pay Station domain override. */
    @NonNull
    public String getAddress() {
        return "127.0.0.1:" + getPort();
    }

    /** The {@code sub} claim of a JWT-shaped token, decoded without a signature check; null if there is none. */
    @Nullable
    public static String subOf(@Nullable final String jwt) {
        final JSONObject claims = decodeJwt(jwt);
        final Object sub = claims == null ? null : claims.opt("sub");
        return sub instanceof String && !((String) sub).isEmpty() ? (String) sub : null;
    }

    // CONTROL (also reachable under /_control/)

    public synchronized void reset() {
        users.clear();
        identities.clear();
        authCodes.clear();
        orders.clear();
        inventory.clear();
        balances.clear();
        events.clear();
        requestLog.clear();
        tokenTtlSecs = DEFAULT_TOKEN_TTL_SECS;
        geoLocale = "en";
        geoCountry = "US";
        catalog.clear();
        try (InputStream in = StandInServer.class.getResourceAsStream(CATALOG_RESOURCE)) {
            if (in == null) {
                throw new IllegalStateException("Missing class-path resource " + CATALOG_RESOURCE);
            }
            final JSONArray items = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                catalog.add(items.getJSONObject(i));
            }
        } catch (final IOException | JSONException e) {
            throw new IllegalStateException("Failed to read the catalogue " + CATALOG_RESOURCE, e);
        }
    }

    /** Null arguments leave a setting unchanged. */
    public synchronized void updateSettings(@Nullable final Long tokenTtlSecs, @Nullable final String geoLocale,
                                            @Nullable final String geoCountry) {
        if (tokenTtlSecs != null) {
            this.tokenTtlSecs = tokenTtlSecs;
        }
        if (geoLocale != null) {
            this.geoLocale = geoLocale;
        }
        if (geoCountry != null) {
            this.geoCountry = geoCountry;
        }
    }

    /** {@code [{order_id, sub, sku, quantity, token, status, return_url, sandbox}]}, oldest first. */
    @NonNull
    public synchronized JSONArray listOrders() {
        final JSONArray out = new JSONArray();
        for (final Order o : orders.values()) {
            out.put(obj("order_id", o.id, "sub", o.sub, "sku", o.sku, "quantity", o.quantity, "token", o.token,
                    "status", o.status, "return_url", o.returnUrl, "sandbox", o.sandbox));
        }
        return out;
    }

    /** Pays the order: DONE invoice, status done, items granted, a payment event queued. */
    @NonNull
    public synchronized JSONObject payOrder(final long orderId) {
        final Order order = openOrder(orderId);
        final long invoiceId = addInvoice(order, INVOICE_DONE);
        order.status = "done";
        final JSONObject item = catalogItem(order.sku);
        final String type = item == null ? "virtual_good" : item.optString("type", "virtual_good");
        final JSONArray lineItems = new JSONArray()
                .put(obj("sku", order.sku, "quantity", order.quantity, "type", type));
        final List<JSONObject> leaves = new ArrayList<>();
        expand(order.sku, type, order.quantity, item == null ? null : item.optJSONArray("content"), leaves);
        for (final JSONObject leaf : leaves) {
            grant(order.sub, leaf.optString("sku"), leaf.optString("type"), leaf.optLong("quantity"));
            if ("bundle".equals(type)) {
                lineItems.put(leaf);
            }
        }
        final JSONObject body = obj("notification_type", "payment",
                "purchase", obj("order", obj("id", order.id, "lineitems", lineItems)),
                "transaction", obj("id", invoiceId),
                "custom_parameters", order.customParameters == null ? new JSONObject() : copy(order.customParameters));
        events.add(new Event(EVENT_IDS.getAndIncrement(), order.sub, body));
        return invoiceReply(order, invoiceId);
    }

    /** Adds a CANCELED invoice and sets the order canceled. */
    @NonNull
    public synchronized JSONObject cancelOrder(final long orderId) {
        final Order order = openOrder(orderId);
        final long invoiceId = addInvoice(order, INVOICE_CANCELED);
        order.status = "canceled";
        return invoiceReply(order, invoiceId);
    }

    /** Adds a PROCESSING invoice; the order stays new and the SDK keeps polling. */
    @NonNull
    public synchronized JSONObject processOrder(final long orderId) {
        final Order order = openOrder(orderId);
        return invoiceReply(order, addInvoice(order, INVOICE_PROCESSING));
    }

    /** Mints a payment token bound to a new unpaid order, as a developer backend would: {@code {order_id, token}}. */
    @NonNull
    public synchronized JSONObject createPaymentToken(@NonNull final String sub, @NonNull final String sku,
                                                      final long quantity, @Nullable final String returnUrl) {
        if (catalogItem(sku) == null) {
            throw new HttpError(404, "not_found", "Item not found", "sku=" + sku);
        }
        final Order order = newOrder(sub, sku, quantity, true,
                returnUrl == null ? DEFAULT_RETURN_URL : returnUrl, null);
        return obj("order_id", order.id, "token", order.token);
    }

    /** Seeds inventory rows, in the shape of the inventory items answer; a row replaces the user's row of the same SKU. */
    public synchronized void seedInventory(@NonNull final String sub, @NonNull final JSONArray rows) {
        final Map<String, JSONObject> userRows = inventory.computeIfAbsent(sub, k -> new LinkedHashMap<>());
        for (int i = 0; i < rows.length(); i++) {
            final JSONObject row = copy(rows.optJSONObject(i));
            final String sku = row.optString("sku", "");
            if (sku.isEmpty()) {
                throw new HttpError(400, "invalid_request", "An inventory row needs a sku", "index=" + i);
            }
            if (!row.has("quantity")) {
                put(row, "quantity", 1L);
            }
            userRows.put(sku, row);
        }
    }

    /** Seeds balances {@code [{sku, amount}]}; an amount replaces the current one. */
    public synchronized void seedBalance(@NonNull final String sub, @NonNull final JSONArray items) {
        final Map<String, Long> userBalances = balances.computeIfAbsent(sub, k -> new LinkedHashMap<>());
        for (int i = 0; i < items.length(); i++) {
            final JSONObject item = items.optJSONObject(i);
            final String sku = item == null ? "" : item.optString("sku", "");
            if (sku.isEmpty()) {
                throw new HttpError(400, "invalid_request", "A balance item needs a sku", "index=" + i);
            }
            userBalances.put(sku, item.optLong("amount", 0));
        }
    }

    /** Queues event bodies for the user; returns their ids. */
    @NonNull
    public synchronized JSONArray queueEvents(@NonNull final String sub, @NonNull final JSONArray bodies) {
        final JSONArray ids = new JSONArray();
        for (int i = 0; i < bodies.length(); i++) {
            final Event event = new Event(EVENT_IDS.getAndIncrement(), sub, copy(bodies.optJSONObject(i)));
            events.add(event);
            ids.put(event.id);
        }
        return ids;
    }

    /** The log of SDK requests: {@code [{method, host, path, query, headers, body}]}, oldest first. */
    @NonNull
    public synchronized JSONArray getRequests() {
        final JSONArray out = new JSONArray();
        for (final JSONObject entry : requestLog) {
            out.put(copy(entry));
        }
        return out;
    }

    // HTTP

    private void handle(@NonNull final HttpExchange exchange) throws IOException {
        try {
            final String method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
            final Map<String, List<String>> headers = new LinkedHashMap<>(exchange.getRequestHeaders());
            final String originalHost = exchange.getRequestHeaders().getFirst("X-Original-Host");
            final String host = originalHost != null ? originalHost
                    : String.valueOf(exchange.getRequestHeaders().getFirst("Host"));
            final String path = exchange.getRequestURI().getRawPath();
            final String rawQuery = exchange.getRequestURI().getRawQuery();
            final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            final Req req = new Req(method, host, path, parseForm(rawQuery), headers, body);
            Reply reply;
            try {
                synchronized (this) {
                    if (!path.startsWith("/_control/")) {
                        logRequest(req, rawQuery);
                    }
                    reply = route(req);
                }
            } catch (final HttpError e) {
                reply = new Reply(e.status, e.toJson());
            } catch (final RuntimeException e) {
                reply = new Reply(500, new HttpError(500, "server_error", String.valueOf(e), path).toJson());
            }
            System.out.printf(Locale.ROOT, "[standin] %s %s%s -> %d%n", method, host, path, reply.status);
            for (final Map.Entry<String, String> h : reply.headers.entrySet()) {
                exchange.getResponseHeaders().set(h.getKey(), h.getValue());
            }
            if (reply.body == null) {
                exchange.sendResponseHeaders(reply.status, -1);
            } else {
                final byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(reply.status, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
        } finally {
            exchange.close();
        }
    }

    private void logRequest(@NonNull final Req req, @Nullable final String rawQuery) {
        final JSONObject headers = new JSONObject();
        for (final Map.Entry<String, List<String>> h : req.headers.entrySet()) {
            put(headers, h.getKey(), String.join(", ", h.getValue()));
        }
        requestLog.add(obj("method", req.method, "host", req.host, "path", req.path,
                "query", rawQuery == null ? "" : rawQuery, "headers", headers, "body", req.body));
    }

    @NonNull
    private Reply route(@NonNull final Req r) {
        final String p = r.path;
        final boolean get = r.method.equals("GET");
        final boolean post = r.method.equals("POST");
        Matcher m;
        if (p.startsWith("/_control/")) {
            return control(r);
        }
        if ((m = PROJECT.matcher(p)).matches()) {
            // The project id in group 1 is dropped, so every project sees the same catalogue,
            // inventory, balances and orders, unlike the store service, which keeps these per
            // project.
            return project(r, m.group(2));
        }
        if (r.is("GET", "/events")) {
            return listEvents(r);
        }
        if (post && (m = EVENT_PROCESSED.matcher(p)).matches()) {
            return markEventProcessed(r, Integer.parseInt(m.group(1)));
        }
        if (r.is("POST", "/api/login/device/android")) {
            return deviceLogin(r);
        }
        if (post && (m = SOCIAL_LOGIN.matcher(p)).matches()) {
            return socialLogin(r, decodeSegment(m.group(1)));
        }
        if (post && (m = SOCIAL_REFRESH.matcher(p)).matches()) {
            return socialRefresh(r, decodeSegment(m.group(1)));
        }
        if (post && (m = OAUTH2_SOCIAL_LOGIN.matcher(p)).matches()) {
            return oauth2SocialLogin(r, decodeSegment(m.group(1)));
        }
        if (r.is("POST", "/api/oauth2/token")) {
            return oauth2Token(r);
        }
        if (get && p.equals("/paystation2/api/payments/status")) {
            return paymentStatus(r);
        }
        throw new HttpError(404, "not_found", "No such endpoint", r.method + " " + p);
    }

    @NonNull
    private Reply project(@NonNull final Req r, @NonNull final String subPath) {
        final boolean get = r.method.equals("GET");
        final boolean post = r.method.equals("POST");
        Matcher m;
        if (get && subPath.equals("items")) {
            return items(r);
        }
        if (post && (m = CREATE_ORDER.matcher(subPath)).matches()) {
            return createOrder(r, decodeSegment(m.group(1)));
        }
        if (get && (m = ORDER.matcher(subPath)).matches()) {
            return orderStatus(r, Long.parseLong(m.group(1)));
        }
        if (get && subPath.equals("user/inventory/items")) {
            return inventoryItems(r);
        }
        if (get && subPath.equals("user/virtual_currency_balance")) {
            return virtualBalance(r);
        }
        if (post && subPath.equals("user/inventory/item/consume")) {
            return consume(r);
        }
        throw new HttpError(404, "not_found", "No such endpoint", r.method + " " + r.path);
    }

    @NonNull
    private Reply items(@NonNull final Req r) {
        final List<String> skus = r.query.get("sku[]");
        final List<JSONObject> matching = new ArrayList<>();
        for (final JSONObject item : catalog) {
            if (skus == null || skus.contains(item.optString("sku"))) {
                matching.add(item);
            }
        }
        final int offset = Math.max(0, intParam(r, "offset", 0));
        final int limit = Math.max(0, intParam(r, "limit", 50));
        final JSONArray page = new JSONArray();
        for (int i = offset; i < matching.size() && i < offset + limit; i++) {
            page.put(matching.get(i));
        }
        final Reply reply = new Reply(200, obj("has_more", offset + limit < matching.size(), "items", page));
        if ("true".equals(r.param("with_geo"))) {
            reply.headers.put("X-User-Locale-Code", geoLocale);
            reply.headers.put("X-User-Country-Code", geoCountry);
        }
        return reply;
    }

    @NonNull
    private Reply createOrder(@NonNull final Req r, @NonNull final String sku) {
        final String sub = requireSub(r);
        final JSONObject body = r.json();
        final JSONObject item = catalogItem(sku);
        if (item == null) {
            throw new HttpError(404, "not_found", "Item not found", "sku=" + sku);
        }
        if ("virtual_currency".equals(item.optString("type"))) {
            throw new HttpError(422, "unprocessable", "Virtual currency cannot be bought on its own", "sku=" + sku);
        }
        final long quantity = body.optLong("quantity", 1);
        if (quantity < 1) {
            throw new HttpError(422, "unprocessable", "The quantity must be positive", "quantity=" + quantity);
        }
        final JSONObject settings = body.optJSONObject("settings");
        final String returnUrl = settings == null ? null : stringOrNull(settings, "return_url");
        final Order order = newOrder(sub, sku, quantity, body.optBoolean("sandbox", false),
                returnUrl == null ? DEFAULT_RETURN_URL : returnUrl, body.optJSONObject("custom_parameters"));
        return new Reply(200, obj("order_id", order.id, "token", order.token));
    }

    @NonNull
    private Reply orderStatus(@NonNull final Req r, final long orderId) {
        requireSub(r);
        final Order order = orders.get(orderId);
        if (order == null) {
            throw new HttpError(404, "not_found", "Order not found", "order_id=" + orderId);
        }
        return new Reply(200, obj("order_id", order.id, "status", order.status));
    }

    @NonNull
    private Reply inventoryItems(@NonNull final Req r) {
        final List<JSONObject> rows = new ArrayList<>(
                inventory.getOrDefault(requireSub(r), new LinkedHashMap<>()).values());
        final int offset = Math.max(0, intParam(r, "offset", 0));
        final int limit = Math.max(0, intParam(r, "limit", 50));
        final JSONArray page = new JSONArray();
        for (int i = offset; i < rows.size() && i < offset + limit; i++) {
            page.put(rows.get(i));
        }
        return new Reply(200, obj("items", page));
    }

    @NonNull
    private Reply virtualBalance(@NonNull final Req r) {
        final JSONArray items = new JSONArray();
        for (final Map.Entry<String, Long> e : balances.getOrDefault(requireSub(r), new LinkedHashMap<>()).entrySet()) {
            final JSONObject item = catalogItem(e.getKey());
            items.put(obj("sku", e.getKey(), "amount", e.getValue(), "type", "virtual_currency",
                    "name", item == null ? null : stringOrNull(item, "name"),
                    "description", item == null ? null : stringOrNull(item, "description"),
                    "image_url", item == null ? null : stringOrNull(item, "image_url")));
        }
        return new Reply(200, obj("items", items));
    }

    @NonNull
    private Reply consume(@NonNull final Req r) {
        final String sub = requireSub(r);
        final JSONObject body = r.json();
        final String sku = stringOrNull(body, "sku");
        final long quantity = body.isNull("quantity") ? 1 : body.optLong("quantity", 1);
        final Map<String, JSONObject> rows = inventory.get(sub);
        final JSONObject row = sku == null || rows == null ? null : rows.get(sku);
        if (row == null) {
            throw new HttpError(404, "not_found", "The user has no such item", "sku=" + sku);
        }
        final long owned = row.optLong("quantity", 0);
        if (quantity < 1 || quantity > owned) {
            throw new HttpError(422, "unprocessable", "Not enough items to consume",
                    "sku=" + sku + " owned=" + owned + " requested=" + quantity);
        }
        if (owned == quantity) {
            rows.remove(sku);
        } else {
            put(row, "quantity", owned - quantity);
        }
        return new Reply(204, null);
    }

    @NonNull
    private Reply listEvents(@NonNull final Req r) {
        final String sub = requireSub(r);
        final JSONArray out = new JSONArray();
        for (final Event event : events) {
            if (!event.processed && event.sub.equals(sub)) {
                final JSONObject json = copy(event.body);
                put(json, "id", event.id);
                out.put(json);
            }
        }
        return new Reply(200, obj("events", out));
    }

    @NonNull
    private Reply markEventProcessed(@NonNull final Req r, final int eventId) {
        final String sub = requireSub(r);
        for (final Event event : events) {
            if (event.id == eventId && event.sub.equals(sub)) {
                event.processed = true;
                return new Reply(200, new JSONObject());
            }
        }
        throw new HttpError(404, "not_found", "Event not found", "id=" + eventId);
    }

    @NonNull
    private Reply deviceLogin(@NonNull final Req r) {
        final JSONObject body = r.json();
        final String deviceId = stringOrNull(body, "device_id");
        if (deviceId == null) {
            throw new HttpError(400, "invalid_request", "device_id is required", "projectId=" + r.param("projectId"));
        }
        final User user = userFor("device:" + deviceId);
        user.lastDeviceLogin = obj("device", stringOrNull(body, "device"), "project_id", r.param("projectId"),
                "with_logout", r.param("with_logout"), "payload", r.param("payload"));
        return new Reply(200, obj("token", mintUserToken(user, null)));
    }

    @NonNull
    private Reply socialLogin(@NonNull final Req r, @NonNull final String provider) {
        // Any provider access_token is accepted without asking the provider and is mapped straight
        // to a user, unlike the login service, which checks the token with the provider first.
        final User user = userFor(socialIdentity(provider, requireAccessToken(r)));
        return new Reply(200, obj("token", mintUserToken(user, provider)));
    }

    @NonNull
    private Reply socialRefresh(@NonNull final Req r, @NonNull final String provider) {
        final User user = users.get(requireSub(r));
        if (user == null) {
            throw new HttpError(401, "unauthorized", "Unknown user", "provider=" + provider);
        }
        return new Reply(200, obj("token", mintUserToken(user, provider)));
    }

    @NonNull
    private Reply oauth2SocialLogin(@NonNull final Req r, @NonNull final String provider) {
        final String clientId = r.param("client_id");
        if (clientId == null) {
            throw new HttpError(400, "invalid_request", "client_id is required", "provider=" + provider);
        }
        final User user = userFor(socialIdentity(provider, requireAccessToken(r)));
        final String code = randomToken();
        authCodes.put(code, new AuthCode(user.sub, clientId, provider));
        final String redirectUri = r.param("redirect_uri") == null ? BLANK_URL : r.param("redirect_uri");
        final String state = r.param("state");
        final String loginUrl = redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + encode(code)
                + (state == null ? "" : "&state=" + encode(state));
        return new Reply(200, obj("login_url", loginUrl));
    }

    @NonNull
    private Reply oauth2Token(@NonNull final Req r) {
        final Map<String, List<String>> form = parseForm(r.body);
        final String code = first(form, "code");
        final AuthCode authCode = code == null ? null : authCodes.remove(code);
        // Only the client id and grant type are compared with the code's record. The redirect_uri
        // is not compared, and an unused code stays valid until reset, whereas an OAuth2 token
        // endpoint checks both.
        if (authCode == null || !authCode.clientId.equals(first(form, "client_id"))
                || !"authorization_code".equals(first(form, "grant_type"))) {
            throw new HttpError(400, "invalid_grant", "Unknown, used or mismatched authorization code", "code=" + code);
        }
        final User user = users.get(authCode.sub);
        final String refreshToken = randomToken();
        user.refreshTokens.add(refreshToken);
        return new Reply(200, obj("access_token", mintUserToken(user, authCode.provider), "token_type", "bearer",
                "refresh_token", refreshToken, "expires_in", tokenTtlSecs));
    }

    @NonNull
    private Reply paymentStatus(@NonNull final Req r) {
        final String token = r.param("access_token");
        Order order = null;
        for (final Order o : orders.values()) {
            if (o.token.equals(token)) {
                order = o;
            }
        }
        if (order == null || order.invoices.isEmpty()) {
            throw new HttpError(404, "not_found", "No invoice for this payment token yet",
                    order == null ? "unknown token" : "order_id=" + order.id);
        }
        final boolean sandboxHost = r.host.startsWith("sandbox-");
        if (sandboxHost != order.sandbox) {
            System.out.printf(Locale.ROOT, "[standin] note: status of %s order %d asked on %s%n",
                    order.sandbox ? "sandbox" : "production", order.id, r.host);
        }
        final JSONArray invoices = new JSONArray();
        for (final long[] invoice : order.invoices) {
            invoices.put(obj("invoice_id", invoice[0], "status", (int) invoice[1],
                    "order_id", invoice[1] == INVOICE_DONE ? order.id : null));
        }
        return new Reply(200, obj("invoices_data", invoices));
    }

    @NonNull
    private Reply control(@NonNull final Req r) {
        final String p = r.path;
        Matcher m;
        if (r.is("POST", "/_control/reset")) {
            reset();
            return new Reply(200, new JSONObject());
        }
        if (r.is("POST", "/_control/settings")) {
            final JSONObject body = r.json();
            updateSettings(body.has("token_ttl_secs") ? body.optLong("token_ttl_secs") : null,
                    stringOrNull(body, "geo_locale"), stringOrNull(body, "geo_country"));
            return new Reply(200, new JSONObject());
        }
        if (r.is("GET", "/_control/orders")) {
            return new Reply(200, listOrders());
        }
        if (r.method.equals("POST") && (m = CONTROL_ORDER.matcher(p)).matches()) {
            final long id = Long.parseLong(m.group(1));
            switch (m.group(2)) {
                case "pay": return new Reply(200, payOrder(id));
                case "cancel": return new Reply(200, cancelOrder(id));
                default: return new Reply(200, processOrder(id));
            }
        }
        if (r.is("POST", "/_control/payment-tokens")) {
            final JSONObject body = r.json();
            final String sub = stringOrNull(body, "sub");
            final String sku = stringOrNull(body, "sku");
            if (sub == null || sku == null) {
                throw new HttpError(400, "invalid_request", "sub and sku are required", body.toString());
            }
            return new Reply(200, createPaymentToken(sub, sku, body.optLong("quantity", 1),
                    stringOrNull(body, "return_url")));
        }
        if (r.method.equals("POST") && (m = CONTROL_USER.matcher(p)).matches()) {
            final String sub = decodeSegment(m.group(1));
            final JSONObject body = r.json();
            switch (m.group(2)) {
                case "inventory":
                    seedInventory(sub, arrayOrEmpty(body, "items"));
                    return new Reply(200, new JSONObject());
                case "balance":
                    seedBalance(sub, arrayOrEmpty(body, "items"));
                    return new Reply(200, new JSONObject());
                default:
                    return new Reply(200, obj("ids", queueEvents(sub, arrayOrEmpty(body, "events"))));
            }
        }
        if (r.is("GET", "/_control/requests")) {
            return new Reply(200, getRequests());
        }
        throw new HttpError(404, "not_found", "No such control call", r.method + " " + p);
    }

    // STATE HELPERS

    @Nullable
    private JSONObject catalogItem(@Nullable final String sku) {
        for (final JSONObject item : catalog) {
            if (item.optString("sku").equals(sku)) {
                return item;
            }
        }
        return null;
    }

    @NonNull
    private Order newOrder(@NonNull final String sub, @NonNull final String sku, final long quantity,
                           final boolean sandbox, @NonNull final String returnUrl,
                           @Nullable final JSONObject customParameters) {
        final Order order = new Order(ORDER_IDS.incrementAndGet(), sub, sku, quantity, sandbox, randomToken(),
                returnUrl, customParameters == null ? null : copy(customParameters));
        orders.put(order.id, order);
        return order;
    }

    @NonNull
    private Order openOrder(final long orderId) {
        final Order order = orders.get(orderId);
        if (order == null) {
            throw new HttpError(404, "not_found", "Order not found", "order_id=" + orderId);
        }
        if (!order.status.equals("new")) {
            throw new HttpError(409, "conflict", "The order is already " + order.status, "order_id=" + orderId);
        }
        return order;
    }

    private long addInvoice(@NonNull final Order order, final int status) {
        final long invoiceId = INVOICE_IDS.incrementAndGet();
        order.invoices.add(new long[] {invoiceId, status});
        return invoiceId;
    }

    @NonNull
    private static JSONObject invoiceReply(@NonNull final Order order, final long invoiceId) {
        final String redirectUrl = order.returnUrl + (order.returnUrl.contains("?") ? "&" : "?")
                + "invoice_id=" + invoiceId;
        return obj("order_id", order.id, "invoice_id", invoiceId, "redirect_url", redirectUrl);
    }

    /** Expands bundles recursively, multiplying quantities, into {@code {sku, quantity, type}} leaves. */
    private void expand(@NonNull final String sku, @NonNull final String type, final long quantity,
                        @Nullable final JSONArray content, @NonNull final List<JSONObject> leaves) {
        if (!"bundle".equals(type)) {
            leaves.add(obj("sku", sku, "quantity", quantity, "type", type));
            return;
        }
        final JSONObject item = catalogItem(sku);
        final JSONArray parts = content != null && content.length() > 0 ? content
                : item == null ? null : item.optJSONArray("content");
        for (int i = 0; parts != null && i < parts.length(); i++) {
            final JSONObject part = parts.optJSONObject(i);
            if (part == null) {
                continue;
            }
            final String partSku = part.optString("sku");
            final JSONObject partItem = catalogItem(partSku);
            final String partType = stringOrNull(part, "type") != null ? part.optString("type")
                    : partItem == null ? "virtual_good" : partItem.optString("type", "virtual_good");
            expand(partSku, partType, quantity * part.optLong("quantity", 1), part.optJSONArray("content"), leaves);
        }
    }

    private void grant(@NonNull final String sub, @NonNull final String sku, @NonNull final String type,
                       final long quantity) {
        if ("virtual_currency".equals(type)) {
            balances.computeIfAbsent(sub, k -> new LinkedHashMap<>()).merge(sku, quantity, Long::sum);
            return;
        }
        final Map<String, JSONObject> rows = inventory.computeIfAbsent(sub, k -> new LinkedHashMap<>());
        final JSONObject row = rows.get(sku);
        if (row != null) {
            put(row, "quantity", row.optLong("quantity", 0) + quantity);
            return;
        }
        final JSONObject item = catalogItem(sku);
        rows.put(sku, obj("sku", sku, "type", "virtual_good",
                "virtual_item_type", item == null ? null : stringOrNull(item, "virtual_item_type"),
                "name", item == null ? null : stringOrNull(item, "name"),
                "description", item == null ? null : stringOrNull(item, "description"),
                "image_url", item == null ? null : stringOrNull(item, "image_url"),
                "quantity", quantity, "groups", new JSONArray(), "attributes", new JSONArray()));
    }

    @NonNull
    private User userFor(@NonNull final String identity) {
        final String sub = identities.computeIfAbsent(identity,
                k -> UUID.nameUUIDFromBytes(k.getBytes(StandardCharsets.UTF_8)).toString());
        final User user = users.computeIfAbsent(sub, User::new);
        user.identities.add(identity);
        return user;
    }

    @NonNull
    private static String socialIdentity(@NonNull final String provider, @NonNull final String accessToken) {
        return "social:" + provider.toLowerCase(Locale.ROOT) + ":" + accessToken;
    }

    /**
     * Mints the user's JWT {@code {sub, iat, exp}}. For the babka and privonor providers it also carries
     * {@code type:"social"}, {@code provider} and a fresh embedded social token (which logs in as the same user).
     */
    @NonNull
    private String mintUserToken(@NonNull final User user, @Nullable final String provider) {
        final long now = System.currentTimeMillis() / 1000;
        final JSONObject claims = obj("sub", user.sub, "iat", now, "exp", now + tokenTtlSecs, "iss", "standin");
        if (provider != null) {
            put(claims, "provider", provider);
        }
        if ("babka".equalsIgnoreCase(provider) || "privonor".equalsIgnoreCase(provider)) {
            final String socialToken = jwt(obj("sub", user.sub + "@" + provider, "iat", now,
                    "exp", now + tokenTtlSecs, "nonce", randomToken()));
            final String socialRefresh = randomToken();
            identities.put(socialIdentity(provider, socialToken), user.sub);
            user.identities.add(socialIdentity(provider, socialToken));
            user.refreshTokens.add(socialRefresh);
            put(claims, "type", "social");
            put(claims, "social_access_token", socialToken);
            put(claims, "social_refresh_token", socialRefresh);
        }
        return jwt(claims);
    }

    @NonNull
    private String requireSub(@NonNull final Req r) {
        final String auth = r.header("Authorization");
        // Only the payload's sub claim is read. The signature and exp are never checked, so an
        // expired or hand-built token is accepted here, where the services it imitates would
        // reject it.
        final String sub = auth != null && auth.startsWith("Bearer ") ? subOf(auth.substring(7).trim()) : null;
        if (sub == null) {
            throw new HttpError(401, "unauthorized", "A Bearer JWT with a sub claim is required", r.path);
        }
        return sub;
    }

    @NonNull
    private static String requireAccessToken(@NonNull final Req r) {
        final String token = stringOrNull(r.json(), "access_token");
        if (token == null) {
            throw new HttpError(400, "invalid_request", "access_token is required", r.path);
        }
        return token;
    }

    @NonNull
    private String randomToken() {
        final byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        final StringBuilder sb = new StringBuilder(32);
        for (final byte b : bytes) {
            sb.append(String.format(Locale.ROOT, "%02x", b));
        }
        return sb.toString();
    }

    // JSON / TEXT HELPERS

    @NonNull
    private static String jwt(@NonNull final JSONObject claims) {
        // Tokens get an alg none header and a fixed last segment in place of a signature, so they
        // are unsigned, unlike the login service's tokens, which are signed.
        final Base64.Encoder enc = Base64.getUrlEncoder().withoutPadding();
        return enc.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + enc.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8)) + ".standin";
    }

    @Nullable
    private static JSONObject decodeJwt(@Nullable final String jwt) {
        final String[] parts = jwt == null ? new String[0] : jwt.split("\\.");
        if (parts.length < 2) {
            return null;
        }
        try {
            return new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        } catch (final IllegalArgumentException | JSONException e) {
            return null;
        }
    }

    /** Builds an object from key/value pairs; null values are left out. */
    @NonNull
    private static JSONObject obj(@NonNull final Object... keyValues) {
        final JSONObject json = new JSONObject();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            if (keyValues[i + 1] != null) {
                put(json, (String) keyValues[i], keyValues[i + 1]);
            }
        }
        return json;
    }

    private static void put(@NonNull final JSONObject json, @NonNull final String key, @Nullable final Object value) {
        try {
            json.put(key, value);
        } catch (final JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @NonNull
    private static JSONObject copy(@Nullable final JSONObject json) {
        try {
            return json == null ? new JSONObject() : new JSONObject(json.toString());
        } catch (final JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A string member, or null when absent, JSON null or empty. */
    @Nullable
    private static String stringOrNull(@NonNull final JSONObject json, @NonNull final String key) {
        final Object value = json.opt(key);
        return value == null || value == JSONObject.NULL || String.valueOf(value).isEmpty()
                ? null : String.valueOf(value);
    }

    @NonNull
    private static JSONArray arrayOrEmpty(@NonNull final JSONObject json, @NonNull final String key) {
        final JSONArray array = json.optJSONArray(key);
        return array == null ? new JSONArray() : array;
    }

    private static int intParam(@NonNull final Req r, @NonNull final String name, final int fallback) {
        try {
            return r.param(name) == null ? fallback : Integer.parseInt(r.param(name));
        } catch (final NumberFormatException e) {
            throw new HttpError(400, "invalid_request", "Invalid " + name, String.valueOf(r.param(name)));
        }
    }

    /** Parses a query string or form body into name -> values, in order. */
    @NonNull
    private static Map<String, List<String>> parseForm(@Nullable final String raw) {
        final Map<String, List<String>> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return out;
        }
        for (final String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            final int eq = pair.indexOf('=');
            final String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            out.computeIfAbsent(name, k -> new ArrayList<>()).add(eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return out;
    }

    @Nullable
    private static String first(@NonNull final Map<String, List<String>> form, @NonNull final String name) {
        final List<String> values = form.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    @NonNull
    private static String decode(@NonNull final String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** Decodes one path segment, where '+' is literal. */
    @NonNull
    private static String decodeSegment(@NonNull final String s) {
        return decode(s.replace("+", "%2B"));
    }

    @NonNull
    private static String encode(@NonNull final String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
