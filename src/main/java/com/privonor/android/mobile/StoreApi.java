/*
 * Talks to a project-scoped store backend over HTTP and models the data that goes in and out. Api
 * builds OkHttp requests to create an order by SKU, read an order's status and page through item
 * catalogs. It hands each request to a shared sender that completes a CompletableFuture with an
 * Either of Error or a parsed result, and it turns exceptions thrown while building a request into
 * an already-completed left. Catalog JSON flows through VirtualItems.parse into immutable
 * VirtualItem trees. The order body comes from PaymentOptions, an immutable value whose
 * with-methods copy it through a ProxyState, and whose nested settings objects each serialize
 * themselves to Json. InstallSource and TrackingId supply the user fields of that body.
 */
package com.privonor.android.mobile;

import android.content.Context;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Only a holder for nested types; the private constructor keeps it from being instantiated.
 */
final class StoreApi {
    private StoreApi() {
    }

    /**
     * Every request method gets its base URL from newProjectUrlBuilder and its auth headers from
     * decorateRequest, both inherited, so project scoping and authentication are decided in the
     * superclass. The analytics object is only passed up to that superclass.
     */
    static final class Api extends PrivonorProjectApi {
        Api(PrivonorApiAnalytics privonorApiAnalytics) {
            super(privonorApiAnalytics);
        }

        // Builds the geo locale from the response headers; null if either header is missing or empty.
        private static Locale parseGeoLocale(Response response) {
            // The request methods call this only when with_geo=true was sent. Both headers must be
            // present and non-empty, so a response with only a country code gives null instead of
            // a half-filled Locale. Example: a locale header of en with a country header of US
            // gives the Locale en_US.
            String localeHeader = response.header("X-User-Locale-Code");
            String countryHeader = response.header("X-User-Country-Code");
            if (localeHeader == null || localeHeader.isEmpty() || countryHeader == null || countryHeader.isEmpty()) {
                return null;
            }
            return new Locale(localeHeader, countryHeader);
        }

        /**
         * Posts a JSON order body to the payment/item path with the SKU appended, and completes
         * with the server's order id and token. An exception thrown anywhere while building the
         * request, including inside toRequestJson, is caught and returned as an already-completed
         * left whose message names the SKU, so such a failure reaches the caller as a value rather
         * than as a thrown exception.
         */
        CompletableFuture<Either<Error, CreateOrderResult>> createOrderBySkuAsync(ProjectId projectId, AuthToken authToken, String sku, PaymentOptions paymentOptions, long quantity, String externalTransactionToken, ExecutorService executorService) {
            try {
                // A null options argument falls back to the shared default, which has sandbox
                // switched on and no currency, locale or country, so those three keys are then
                // left out of the body.
                if (paymentOptions == null) {
                    paymentOptions = PaymentOptions.getDefault();
                }
                // Quantity and the optional external transaction token go into the body, not the
                // URL. The token changes only the settings serialized for this one request, and
                // paymentOptions itself stays unchanged.
                JSONObject requestJson = paymentOptions.toRequestJson(quantity, externalTransactionToken);
                HttpUrl.Builder newProjectUrlBuilder = newProjectUrlBuilder(projectId, "payment/item");
                // addPathSegment adds the SKU as exactly one encoded segment, so reserved
                // characters in a SKU, a slash included, cannot add extra path levels.
                newProjectUrlBuilder.addPathSegment(sku);
                Request.Builder requestBuilder = new Request.Builder().url(newProjectUrlBuilder.build());
                requestBuilder.post(RequestBody.create(requestJson.toString(), PrivonorProjectApi.JSON_MEDIA_TYPE));
                // Auth decoration runs after the URL and body are set, on the same builder, and
                // just before build so the built request carries them all.
                decorateRequest(requestBuilder, authToken);
                // The second argument is the operation label and the fourth the fallback error
                // message. The parse function turns the response object into a CreateOrderResult,
                // or into a left that names whichever required field is missing.
                return PrivonorProjectApi.sendForProjectJson(requestBuilder.build(), "StoreCreateOrderBySku",
                        jsonObject -> CreateOrderResult.parse(Json.of(jsonObject)), "Failed to create an order", executorService);
            } catch (Exception e) {
                // The SKU is formatted into the message so a failed order can be traced to its
                // item in logs.
                return FutureUtils.completedAsLeft(Error.of(e, "Failed to create an order (sku=%s)", sku));
            }
        }

        /**
         * GETs one order and completes with a Maybe status, so a missing or unrecognised status is
         * not an error. Example: a body with status PAID maps to PAID because matching ignores
         * case, while a status of refunded logs a warning and yields none.
         */
        CompletableFuture<Either<Error, Maybe<OrderStatus>>> queryOrderStatusAsync(ProjectId projectId, AuthToken authToken, long orderId, ExecutorService executorService) {
            try {
                // The order id is joined to the path as text instead of through addPathSegment.
                // Since it is a long, it can only contain digits and an optional leading minus
                // sign.
                HttpUrl.Builder newProjectUrlBuilder = newProjectUrlBuilder(projectId, "order/" + orderId);
                Request.Builder requestBuilder = new Request.Builder().url(newProjectUrlBuilder.build());
                decorateRequest(requestBuilder, authToken);
                // No body is set, so OkHttp sends a GET. A missing status field becomes null
                // before parsing, and OrderStatus.parse turns null into none without logging.
                return PrivonorProjectApi.sendForProjectJson(requestBuilder.build(), "StoreGetOrderStatus",
                        jsonObject -> Either.right(OrderStatus.parse(Json.of(jsonObject).getString("status").orElse(null))),
                        "Failed to query an order", executorService);
            } catch (Exception e) {
                return FutureUtils.completedAsLeft(Error.of(e, "Failed to query an order"));
            }
        }

        /**
         * Fetches one page of sellable items. Lists of more than 50 SKUs are rejected before any
         * request is built, so callers must split larger lists into chunks of at most 50; exactly
         * 50 passes. Example: 51 SKUs complete at once as a left reporting requested=51 and
         * max=50. Null lists and null scalar arguments are left out of the query, while limit and
         * offset are always sent.
         */
        CompletableFuture<Either<Error, VirtualItems>> querySellableItemsAsync(ProjectId projectId, AuthToken authToken, int limit, int offset, List<String> skus, String locale, List<String> additionalFields, String country, Boolean withGeo, ExecutorService executorService) {
            // The cap check sits outside the try block, so it returns before projectId or any
            // other argument is used.
            if (skus != null && skus.size() > 50) {
                return FutureUtils.completedAsLeft(Error.of("Too many SKUs in a single sellable items query; chunk to the per-page cap (requested=%d max=%d)", Integer.valueOf(skus.size()), Integer.valueOf(50)));
            }
            try {
                HttpUrl.Builder newProjectUrlBuilder = newProjectUrlBuilder(projectId, "items");
                // limit and offset are sent exactly as given. No range check happens here, so zero
                // or negative values reach the server unchanged.
                newProjectUrlBuilder.addQueryParameter("limit", String.valueOf(limit)).addQueryParameter("offset", String.valueOf(offset));
                if (skus != null) {
                    for (String sku : skus) {
                        // Each SKU becomes its own repeated sku[] parameter, in list order.
                        // Duplicates are sent twice, and an empty list adds no parameter at all,
                        // which makes it the same request as a null list.
                        newProjectUrlBuilder.addQueryParameter("sku[]", sku);
                    }
                }
                if (locale != null) {
                    newProjectUrlBuilder.addQueryParameter("locale", locale);
                }
                if (additionalFields != null) {
                    for (String field : additionalFields) {
                        // additional_fields is repeated once per entry under a name without
                        // brackets, unlike sku[], so each list must keep the parameter name the
                        // server expects.
                        newProjectUrlBuilder.addQueryParameter("additional_fields", field);
                    }
                }
                if (country != null) {
                    newProjectUrlBuilder.addQueryParameter("country", country);
                }
                if (withGeo != null) {
                    // with_geo is sent only when the caller set it. An explicit false is still
                    // sent as the string false, which is a different request from leaving the flag
                    // out.
                    newProjectUrlBuilder.addQueryParameter("with_geo", withGeo.booleanValue() ? "true" : "false");
                }
                Request.Builder requestBuilder = new Request.Builder().url(newProjectUrlBuilder.build());
                decorateRequest(requestBuilder, authToken);
                // Held in a final local so the response callback can capture it; it also decides
                // whether the geo headers are read at all.
                final boolean parseGeo = withGeo != null && withGeo.booleanValue();
                // Uses Server.sendForJson rather than the project JSON sender because this
                // callback needs the raw Response, both to read the geo headers and to pass the
                // HTTP status code into the parsed error.
                return Server.sendForJson(requestBuilder.build(), "StoreGetSellableItems", (response, jsonObject) -> {
                    Locale geoLocale = parseGeo ? parseGeoLocale(response) : null;
                    // Only 2xx responses are parsed as a catalog page. Any other status becomes a
                    // left built from the JSON error body and the response code.
                    if (response.isSuccessful()) {
                        return VirtualItems.parse(Json.of(jsonObject), geoLocale);
                    }
                    return Either.left(Server.parseErrorResponse(jsonObject, "Failed to fetch sellable items", response.code()));
                }, executorService);
            } catch (Exception e) {
                return FutureUtils.completedAsLeft(Error.of(e, "Failed to fetch sellable items"));
            }
        }

        /**
         * Same query shape, same 50-SKU cap and same geo handling as querySellableItemsAsync, but
         * it targets items/virtual_items and uses its own operation label and error messages. A
         * change to one parameter rule usually has to be made in both methods to keep them
         * consistent.
         */
        CompletableFuture<Either<Error, VirtualItems>> queryVirtualItemsAsync(ProjectId projectId, AuthToken authToken, int limit, int offset, List<String> skus, String locale, List<String> additionalFields, String country, Boolean withGeo, ExecutorService executorService) {
            if (skus != null && skus.size() > 50) {
                return FutureUtils.completedAsLeft(Error.of("Too many SKUs in a single virtual items query; chunk to the per-page cap (requested=%d max=%d)", Integer.valueOf(skus.size()), Integer.valueOf(50)));
            }
            try {
                // The path differs from the sellable items call only by the virtual_items suffix;
                // everything appended after it matches that call parameter for parameter.
                HttpUrl.Builder newProjectUrlBuilder = newProjectUrlBuilder(projectId, "items/virtual_items");
                newProjectUrlBuilder.addQueryParameter("limit", String.valueOf(limit)).addQueryParameter("offset", String.valueOf(offset));
                if (skus != null) {
                    for (String sku : skus) {
                        newProjectUrlBuilder.addQueryParameter("sku[]", sku);
                    }
                }
                if (locale != null) {
                    newProjectUrlBuilder.addQueryParameter("locale", locale);
                }
                if (additionalFields != null) {
                    for (String field : additionalFields) {
                        newProjectUrlBuilder.addQueryParameter("additional_fields", field);
                    }
                }
                if (country != null) {
                    newProjectUrlBuilder.addQueryParameter("country", country);
                }
                if (withGeo != null) {
                    newProjectUrlBuilder.addQueryParameter("with_geo", withGeo.booleanValue() ? "true" : "false");
                }
                Request.Builder requestBuilder = new Request.Builder().url(newProjectUrlBuilder.build());
                decorateRequest(requestBuilder, authToken);
                final boolean parseGeo = withGeo != null && withGeo.booleanValue();
                // The geo locale is read before the status check, so a successful page carries it
                // in VirtualItems whenever with_geo was true and both headers came back.
                return Server.sendForJson(requestBuilder.build(), "StoreGetVirtualItems", (response, jsonObject) -> {
                    Locale geoLocale = parseGeo ? parseGeoLocale(response) : null;
                    if (response.isSuccessful()) {
                        return VirtualItems.parse(Json.of(jsonObject), geoLocale);
                    }
                    return Either.left(Server.parseErrorResponse(jsonObject, "Failed to fetch virtual items", response.code()));
                }, executorService);
            } catch (Exception e) {
                return FutureUtils.completedAsLeft(Error.of(e, "Failed to fetch virtual items"));
            }
        }
    }

    /**
     * Each constant carries the lowercase wire string that the server uses in an order's status
     * field.
     */
    enum OrderStatus {
        NEW("new"),
        PAID("paid"),
        DONE("done"),
        CANCELED("canceled");
        
        private final String value;

        OrderStatus(String value) {
            this.value = value;
        }

        String getValue() {
            return this.value;
        }

        /**
         * Scans the constants in declaration order and returns the first whose wire string matches
         * ignoring case. Null and empty input give none silently, while any other unmatched text
         * gives none after a warning, so callers have to treat none as not owned rather than as a
         * failed query.
         */
        static Maybe<OrderStatus> parse(String status) {
            if (status != null && !status.isEmpty()) {
                for (OrderStatus orderStatus : values()) {
                    if (orderStatus.value.equalsIgnoreCase(status)) {
                        return Maybe.of(orderStatus);
                    }
                }
                Logger.warn("[Store] Couldn't map `status` to a known order status, treating the order as not owned (status=%s)", status);
            }
            return Maybe.none();
        }
    }

    /**
     * Immutable pair of the server's order id and payment token. The constructor is private and
     * only parse calls it, so an instance exists only when both fields were present.
     */
    static final class CreateOrderResult {
        private final long orderId;
        private final String token;

        private CreateOrderResult(long orderId, String token) {
            this.orderId = orderId;
            this.token = token;
        }

        long getOrderId() {
            return this.orderId;
        }

        String getToken() {
            return this.token;
        }

        /**
         * Reads order_id first and token only after it succeeds, so when both are missing the
         * error names order_id. Example: a body with order_id 42 and token abc yields orderId 42
         * and token abc.
         */
        static Either<Error, CreateOrderResult> parse(Json json) {
            return json.getLong("order_id", () -> Error.of("Create-order response is missing `order_id`"))
                    .flatMapRight(orderId -> json.getString("token", () -> Error.of("Create-order response is missing `token`"))
                            .mapRight(token -> new CreateOrderResult(orderId, token)));
        }
    }

    /**
     * One page of catalog results plus the geo locale taken from response headers, if any. The
     * item list is stored unmodifiable, so callers cannot change a page after it is parsed.
     */
    static final class VirtualItems {
        private final Locale geoLocale;
        private final boolean hasMore;
        private final List<VirtualItem> items;

        private VirtualItems(boolean hasMore, List<VirtualItem> items, Locale geoLocale) {
            this.hasMore = hasMore;
            this.items = items;
            this.geoLocale = geoLocale;
        }

        List<VirtualItem> getItems() {
            return this.items;
        }

        boolean hasMore() {
            return this.hasMore;
        }

        Maybe<Locale> getGeoLocale() {
            return Maybe.ofNullable(this.geoLocale);
        }

        // Items that fail to parse are logged and skipped instead of failing the whole page.
        static Either<Error, VirtualItems> parse(Json json, Locale geoLocale) {
            // A missing has_more reads as false, so a caller that pages until hasMore is false
            // stops after this page.
            boolean hasMore = json.getBoolean("has_more").orElse(Boolean.FALSE).booleanValue();
            List<Json> itemObjects = json.getObjectArray("items");
            List<VirtualItem> items = new ArrayList<>(itemObjects.size());
            for (int i = 0; i < itemObjects.size(); i++) {
                // position is one-based and copied into a final local because the lambda cannot
                // capture the changing loop counter. Example: if the third of five entries fails,
                // the log reads 3/5.
                final int position = i + 1;
                VirtualItem.parse(itemObjects.get(i)).voidFold(
                        e -> Logger.warnD("[Store] Failed to parse an item (%d/%d), skipping: %s", Integer.valueOf(position), Integer.valueOf(itemObjects.size()), e.message),
                        items::add);
            }
            // Always a right: even a page where every item failed becomes an empty list, so item
            // parse errors never fail the request as a whole.
            return Either.right(new VirtualItems(hasMore, Collections.unmodifiableList(items), geoLocale));
        }
    }

    /**
     * Immutable catalog entry. sku is the only required field; every other scalar may be null and
     * is exposed through Maybe, the lists are unmodifiable, and the attributes block is kept as
     * canonical JSON text rather than a typed object.
     */
    static final class VirtualItem {
        private final String attributesJson;
        private final String bundleType;
        private final List<Content> content;
        private final String description;
        private final String imageUrl;
        private final InventoryOption inventoryOption;
        private final boolean isFree;
        private final ItemLimits limits;
        private final String name;
        private final Price price;
        private final List<Promotion> promotions;
        private final String sku;
        private final Price totalContentPrice;
        private final String type;
        private final String virtualItemType;
        private final List<VirtualPrice> virtualPrices;

        private VirtualItem(String sku, String type, String virtualItemType, String name, String description, String imageUrl, String attributesJson, boolean isFree, Price price, List<VirtualPrice> virtualPrices, List<Promotion> promotions, InventoryOption inventoryOption, ItemLimits limits, String bundleType, Price totalContentPrice, List<Content> content) {
            this.sku = sku;
            this.type = type;
            this.virtualItemType = virtualItemType;
            this.name = name;
            this.description = description;
            this.imageUrl = imageUrl;
            this.attributesJson = attributesJson;
            this.isFree = isFree;
            this.price = price;
            this.virtualPrices = virtualPrices;
            this.promotions = promotions;
            this.inventoryOption = inventoryOption;
            this.limits = limits;
            this.bundleType = bundleType;
            this.totalContentPrice = totalContentPrice;
            this.content = content;
        }

        /**
         * Returned as a plain String, not a Maybe, because parse rejects any item without a sku.
         */
        String getSku() {
            return this.sku;
        }

        Maybe<String> getType() {
            return Maybe.ofNullable(this.type);
        }

        Maybe<String> getVirtualItemType() {
            return Maybe.ofNullable(this.virtualItemType);
        }

        Maybe<String> getName() {
            return Maybe.ofNullable(this.name);
        }

        Maybe<String> getDescription() {
            return Maybe.ofNullable(this.description);
        }

        Maybe<String> getImageUrl() {
            return Maybe.ofNullable(this.imageUrl);
        }

        Maybe<String> getAttributesJson() {
            return Maybe.ofNullable(this.attributesJson);
        }

        boolean isFree() {
            return this.isFree;
        }

        Maybe<Price> getPrice() {
            return Maybe.ofNullable(this.price);
        }

        /**
         * Never null once built by parse, which wraps even an absent array into an unmodifiable
         * list.
         */
        List<VirtualPrice> getVirtualPrices() {
            return this.virtualPrices;
        }

        List<Promotion> getPromotions() {
            return this.promotions;
        }

        Maybe<InventoryOption> getInventoryOption() {
            return Maybe.ofNullable(this.inventoryOption);
        }

        Maybe<ItemLimits> getLimits() {
            return Maybe.ofNullable(this.limits);
        }

        Maybe<String> getBundleType() {
            return Maybe.ofNullable(this.bundleType);
        }

        Maybe<Price> getTotalContentPrice() {
            return Maybe.ofNullable(this.totalContentPrice);
        }

        List<Content> getContent() {
            return this.content;
        }

        /**
         * Only a missing sku yields a left. Optional strings fall back to null, is_free to false,
         * and the arrays map through their element factories into unmodifiable lists. Those
         * factories never return an error, so a malformed nested object gives a value with null
         * fields instead of dropping the whole item.
         */
        static Either<Error, VirtualItem> parse(Json json) {
            return json.getString("sku", () -> Error.of("Virtual item is missing `sku`")).mapRight(sku -> new VirtualItem(sku,
                    json.getString("type").orElse(null),
                    json.getString("virtual_item_type").orElse(null),
                    json.getString("name").orElse(null),
                    json.getString("description").orElse(null),
                    json.getString("image_url").orElse(null),
                    json.getCanonicalText("attributes").orElse(null),
                    json.getBoolean("is_free").orElse(Boolean.FALSE).booleanValue(),
                    json.getObject("price").map(Price::of).orElse(null),
                    Collections.unmodifiableList(json.getObjectArray("virtual_prices").stream().map(VirtualPrice::of).collect(Collectors.toList())),
                    Collections.unmodifiableList(json.getObjectArray("promotions").stream().map(Promotion::of).collect(Collectors.toList())),
                    json.getObject("inventory_options").map(InventoryOption::of).orElse(null),
                    json.getObject("limits").map(ItemLimits::of).orElse(null),
                    json.getString("bundle_type").orElse(null),
                    json.getObject("total_content_price").map(Price::of).orElse(null),
                    Collections.unmodifiableList(json.getObjectArray("content").stream().map(Content::of).collect(Collectors.toList()))));
        }

        /**
         * Amounts are BigDecimal so money values avoid binary floating-point rounding. All three
         * parts are optional, and amountWithoutDiscount is filled only when the server sends a
         * pre-discount amount.
         */
        static final class Price {
            private final BigDecimal amount;
            private final BigDecimal amountWithoutDiscount;
            private final String currency;

            private Price(BigDecimal amount, BigDecimal amountWithoutDiscount, String currency) {
                this.amount = amount;
                this.amountWithoutDiscount = amountWithoutDiscount;
                this.currency = currency;
            }

            Maybe<BigDecimal> getAmount() {
                return Maybe.ofNullable(this.amount);
            }

            Maybe<BigDecimal> getAmountWithoutDiscount() {
                return Maybe.ofNullable(this.amountWithoutDiscount);
            }

            Maybe<String> getCurrency() {
                return Maybe.ofNullable(this.currency);
            }

            /**
             * Never fails: each missing key simply leaves its field null.
             */
            static Price of(Json json) {
                return new Price(json.getBigDecimal("amount").orElse(null), json.getBigDecimal("amount_without_discount").orElse(null), json.getString("currency").orElse(null));
            }
        }

        /**
         * Price of an item expressed in terms of another sku. isDefault is a boxed Boolean so a
         * missing is_default stays distinct from an explicit false.
         */
        static final class VirtualPrice {
            private final CalculatedPrice calculatedPrice;
            private final Boolean isDefault;
            private final String sku;
            private final String type;

            private VirtualPrice(String sku, String type, Boolean isDefault, CalculatedPrice calculatedPrice) {
                this.sku = sku;
                this.type = type;
                this.isDefault = isDefault;
                this.calculatedPrice = calculatedPrice;
            }

            Maybe<String> getSku() {
                return Maybe.ofNullable(this.sku);
            }

            Maybe<String> getType() {
                return Maybe.ofNullable(this.type);
            }

            Maybe<Boolean> isDefault() {
                return Maybe.ofNullable(this.isDefault);
            }

            Maybe<CalculatedPrice> getCalculatedPrice() {
                return Maybe.ofNullable(this.calculatedPrice);
            }

            /**
             * calculated_price becomes a typed object only when present; otherwise it stays null.
             */
            static VirtualPrice of(Json json) {
                return new VirtualPrice(json.getString("sku").orElse(null), json.getString("type").orElse(null), json.getBoolean("is_default").orElse(null), json.getObject("calculated_price").map(CalculatedPrice::of).orElse(null));
            }

            /**
             * Same shape as Price but without a currency; both amounts are optional.
             */
            static final class CalculatedPrice {
                private final BigDecimal amount;
                private final BigDecimal amountWithoutDiscount;

                private CalculatedPrice(BigDecimal amount, BigDecimal amountWithoutDiscount) {
                    this.amount = amount;
                    this.amountWithoutDiscount = amountWithoutDiscount;
                }

                Maybe<BigDecimal> getAmount() {
                    return Maybe.ofNullable(this.amount);
                }

                Maybe<BigDecimal> getAmountWithoutDiscount() {
                    return Maybe.ofNullable(this.amountWithoutDiscount);
                }

                static CalculatedPrice of(Json json) {
                    return new CalculatedPrice(json.getBigDecimal("amount").orElse(null), json.getBigDecimal("amount_without_discount").orElse(null));
                }
            }
        }

        /**
         * Promotion window and effects. Dates stay as the raw strings the server sent with no
         * parsing, and bonus and limits are kept as canonical JSON text for callers to read
         * themselves.
         */
        static final class Promotion {
            private final String bonusJson;
            private final String dateEnd;
            private final String dateStart;
            private final Discount discount;
            private final String limitsJson;

            private Promotion(String dateStart, String dateEnd, Discount discount, String bonusJson, String limitsJson) {
                this.dateStart = dateStart;
                this.dateEnd = dateEnd;
                this.discount = discount;
                this.bonusJson = bonusJson;
                this.limitsJson = limitsJson;
            }

            Maybe<String> getDateStart() {
                return Maybe.ofNullable(this.dateStart);
            }

            Maybe<String> getDateEnd() {
                return Maybe.ofNullable(this.dateEnd);
            }

            Maybe<Discount> getDiscount() {
                return Maybe.ofNullable(this.discount);
            }

            Maybe<String> getBonusJson() {
                return Maybe.ofNullable(this.bonusJson);
            }

            Maybe<String> getLimitsJson() {
                return Maybe.ofNullable(this.limitsJson);
            }

            static Promotion of(Json json) {
                return new Promotion(json.getString("date_start").orElse(null), json.getString("date_end").orElse(null), json.getObject("discount").map(Discount::of).orElse(null), json.getCanonicalText("bonus").orElse(null), json.getCanonicalText("limits").orElse(null));
            }

            /**
             * percent and value are read as strings, not numbers, so any formatting or conversion
             * is left to the caller.
             */
            static final class Discount {
                private final String percent;
                private final String value;

                private Discount(String percent, String value) {
                    this.percent = percent;
                    this.value = value;
                }

                Maybe<String> getPercent() {
                    return Maybe.ofNullable(this.percent);
                }

                Maybe<String> getValue() {
                    return Maybe.ofNullable(this.value);
                }

                static Discount of(Json json) {
                    return new Discount(json.getString("percent").orElse(null), json.getString("value").orElse(null));
                }
            }
        }

        /**
         * expiration_period is kept as canonical JSON text, while consumable becomes a typed
         * object only when present.
         */
        static final class InventoryOption {
            private final Consumable consumable;
            private final String expirationPeriodJson;

            private InventoryOption(Consumable consumable, String expirationPeriodJson) {
                this.consumable = consumable;
                this.expirationPeriodJson = expirationPeriodJson;
            }

            Maybe<Consumable> getConsumable() {
                return Maybe.ofNullable(this.consumable);
            }

            Maybe<String> getExpirationPeriodJson() {
                return Maybe.ofNullable(this.expirationPeriodJson);
            }

            static InventoryOption of(Json json) {
                return new InventoryOption(json.getObject("consumable").map(Consumable::of).orElse(null), json.getCanonicalText("expiration_period").orElse(null));
            }

            /**
             * usagesCount is a boxed Long so a missing usages_count stays null rather than turning
             * into 0.
             */
            static final class Consumable {
                private final Long usagesCount;

                private Consumable(Long usagesCount) {
                    this.usagesCount = usagesCount;
                }

                Maybe<Long> getUsagesCount() {
                    return Maybe.ofNullable(this.usagesCount);
                }

                static Consumable of(Json json) {
                    return new Consumable(json.getLong("usages_count").orElse(null));
                }
            }
        }

        /**
         * Wraps the per-user limit block; null when per_user is absent.
         */
        static final class ItemLimits {
            private final PerUser perUser;

            private ItemLimits(PerUser perUser) {
                this.perUser = perUser;
            }

            Maybe<PerUser> getPerUser() {
                return Maybe.ofNullable(this.perUser);
            }

            static ItemLimits of(Json json) {
                return new ItemLimits(json.getObject("per_user").map(PerUser::of).orElse(null));
            }

            /**
             * available and total default to 0 when missing, so a missing total cannot be told
             * apart from a limit of zero.
             */
            static final class PerUser {
                private final int available;
                private final RecurrentSchedule recurrentSchedule;
                private final int total;

                private PerUser(int available, int total, RecurrentSchedule recurrentSchedule) {
                    this.available = available;
                    this.total = total;
                    this.recurrentSchedule = recurrentSchedule;
                }

                int getAvailable() {
                    return this.available;
                }

                int getTotal() {
                    return this.total;
                }

                Maybe<RecurrentSchedule> getRecurrentSchedule() {
                    return Maybe.ofNullable(this.recurrentSchedule);
                }

                static PerUser of(Json json) {
                    return new PerUser(json.getInt("available").orElse(0).intValue(), json.getInt("total").orElse(0).intValue(), json.getObject("recurrent_schedule").map(RecurrentSchedule::of).orElse(null));
                }

                /**
                 * resetNextDate is read as an int and defaults to 0 when absent; no date
                 * conversion happens here.
                 */
                static final class RecurrentSchedule {
                    private final String intervalType;
                    private final int resetNextDate;

                    private RecurrentSchedule(String intervalType, int resetNextDate) {
                        this.intervalType = intervalType;
                        this.resetNextDate = resetNextDate;
                    }

                    Maybe<String> getIntervalType() {
                        return Maybe.ofNullable(this.intervalType);
                    }

                    int getResetNextDate() {
                        return this.resetNextDate;
                    }

                    static RecurrentSchedule of(Json json) {
                        return new RecurrentSchedule(json.getString("interval_type").orElse(null), json.getInt("reset_next_date").orElse(0).intValue());
                    }
                }
            }
        }

        /**
         * Entry of a bundle's contents; each entry can carry its own nested content list, built
         * recursively by of.
         */
        static final class Content {
            private final List<Content> content;
            private final String description;
            private final String imageUrl;
            private final String name;
            private final Price price;
            private final int quantity;
            private final String sku;
            private final String type;

            private Content(String sku, String type, String name, String description, String imageUrl, int quantity, Price price, List<Content> content) {
                this.sku = sku;
                this.type = type;
                this.name = name;
                this.description = description;
                this.imageUrl = imageUrl;
                this.quantity = quantity;
                this.price = price;
                this.content = content;
            }

            Maybe<String> getType() {
                return Maybe.ofNullable(this.type);
            }

            Maybe<String> getName() {
                return Maybe.ofNullable(this.name);
            }

            Maybe<String> getDescription() {
                return Maybe.ofNullable(this.description);
            }

            String getSku() {
                return this.sku;
            }

            Maybe<String> getImageUrl() {
                return Maybe.ofNullable(this.imageUrl);
            }

            int getQuantity() {
                return this.quantity;
            }

            Maybe<Price> getPrice() {
                return Maybe.ofNullable(this.price);
            }

            List<Content> getContent() {
                return this.content;
            }

            /**
             * Unlike VirtualItem.parse, a missing sku becomes the empty string instead of failing,
             * and a missing quantity defaults to 1. Recursion follows nested content arrays with
             * no depth limit, so nesting depth is bounded only by the JSON itself.
             */
            static Content of(Json json) {
                return new Content(json.getString("sku").orElse(""), json.getString("type").orElse(null), json.getString("name").orElse(null), json.getString("description").orElse(null), json.getString("image_url").orElse(null), json.getInt("quantity").orElse(1).intValue(), json.getObject("price").map(Price::of).orElse(null), Collections.unmodifiableList(json.getObjectArray("content").stream().map(Content::of).collect(Collectors.toList())));
            }
        }
    }

    /**
     * Closed hierarchy: the private constructor limits subclasses to the nested Known and Custom.
     * getValue yields the string sent as install_source in the payment body.
     */
    abstract static class InstallSource {
        /**
         * Compared exactly, case included, against the installer name that the package manager
         * reports.
         */
        private static final String INSTALLER_APTOIDE = "cm.aptoide.pt";
        private static final String INSTALLER_EPIC_GAMES = "com.epicgames.portal";
        private static final String INSTALLER_GOOGLE_PLAY = "com.android.vending";

        abstract String getValue();

        /**
         * Fixed singletons for the three recognised installers, so they can be compared by
         * identity. Their value is a short label sent to the server, not the package name.
         */
        private static final class Known extends InstallSource {
            static final Known APTOIDE = new Known("aptoide");
            static final Known EPIC_GAMES_STORE = new Known("epic_games_store");
            static final Known GOOGLE_PLAY = new Known("google_play");
            private final String value;

            private Known(String value) {
                this.value = value;
            }

            /**
             * Returns the label fixed at construction.
             */
            @Override
            String getValue() {
                return this.value;
            }
        }

        /**
         * Any other installer; its package name is sent to the server as-is.
         */
        private static final class Custom extends InstallSource {
            private final String installerPackageName;

            private Custom(String installerPackageName) {
                this.installerPackageName = installerPackageName;
            }

            /**
             * The raw package name doubles as the wire value.
             */
            @Override
            String getValue() {
                return this.installerPackageName;
            }
        }

        private InstallSource() {
        }

        /**
         * Maps the installer package name to a Known singleton by exact comparison and falls back
         * to Custom for any other non-null name. Returns none when the package manager reports no
         * installer or when the lookup throws.
         */
        static Maybe<InstallSource> detect(Context context) {
            String installerPackageName = resolveInstallerPackageName(context);
            if (installerPackageName == null) {
                return Maybe.none();
            }
            if (installerPackageName.equals(INSTALLER_GOOGLE_PLAY)) {
                return Maybe.of(Known.GOOGLE_PLAY);
            }
            if (installerPackageName.equals(INSTALLER_APTOIDE)) {
                return Maybe.of(Known.APTOIDE);
            }
            if (installerPackageName.equals(INSTALLER_EPIC_GAMES)) {
                return Maybe.of(Known.EPIC_GAMES_STORE);
            }
            return Maybe.of(new Custom(installerPackageName));
        }

        private static String resolveInstallerPackageName(Context context) {
            try {
                // PackageManager throws when the package cannot be found; the catch logs that and
                // maps it to null, so detect never throws.
                return context.getPackageManager().getInstallerPackageName(context.getPackageName());
            } catch (Exception e) {
                Logger.warnD(e, "[Store] Couldn't resolve the installer package name");
                return null;
            }
        }
    }

    /**
     * Immutable settings for one create-order body. Each with-method returns a new instance and
     * leaves this one as it was; fields it does not touch are shared by reference with the
     * original, including the nested settings objects, which are immutable themselves.
     */
    static final class PaymentOptions {
        private final String country;
        private final String currency;
        private final Map<String, String> customParameters;
        private final InstallSource installSource;
        private final String locale;
        private final ProjectSettings projectSettings;
        private final boolean sandbox;
        private final TrackingId trackingId;

        private PaymentOptions(String currency, String locale, String country, boolean sandbox, Map<String, String> customParameters, TrackingId trackingId, InstallSource installSource, ProjectSettings projectSettings) {
            this.currency = currency;
            this.locale = locale;
            this.country = country;
            this.sandbox = sandbox;
            this.customParameters = customParameters;
            this.trackingId = trackingId;
            this.installSource = installSource;
            this.projectSettings = projectSettings;
        }

        /**
         * Lazy holder idiom: the instance is built when the holder class initializes on first
         * call, which the JVM does once and thread-safely.
         */
        static PaymentOptions getDefault() {
            return DefaultInstanceHolder.INSTANCE;
        }

        /**
         * Copies every field into a mutable ProxyState, lets the consumer change some of them,
         * then builds a fresh instance. Adding a field means updating the constructor, the
         * ProxyState constructor and toPaymentOptions together, or the field is silently lost on
         * every copy.
         */
        private PaymentOptions copyWith(Consumer<ProxyState> consumer) {
            ProxyState proxyState = new ProxyState(this);
            consumer.accept(proxyState);
            return proxyState.toPaymentOptions();
        }

        PaymentOptions withCurrency(String currency) {
            return copyWith(state -> state.currency = currency);
        }

        PaymentOptions withLocale(String locale) {
            return copyWith(state -> state.locale = locale);
        }

        PaymentOptions withCountry(String country) {
            return copyWith(state -> state.country = country);
        }

        PaymentOptions withSandbox(boolean sandbox) {
            return copyWith(state -> state.sandbox = sandbox);
        }

        /**
         * Copies the argument into a LinkedHashMap so later changes to the caller's map do not
         * leak in, and insertion order carries through to the JSON body. A null map throws a
         * NullPointerException from the copy.
         */
        PaymentOptions withCustomParameters(Map<String, String> customParameters) {
            return copyWith(state -> state.customParameters = new LinkedHashMap<>(customParameters));
        }

        /**
         * Copies the current map before putting because it may be the shared immutable empty map
         * of the default. Putting a key that already exists replaces its value but keeps its
         * original position.
         */
        PaymentOptions withCustomParameter(String key, String value) {
            return copyWith(state -> {
                Map<String, String> customParameters = new LinkedHashMap<>(state.customParameters);
                customParameters.put(key, value);
                state.customParameters = customParameters;
            });
        }

        PaymentOptions withTrackingId(TrackingId trackingId) {
            return copyWith(state -> state.trackingId = trackingId);
        }

        PaymentOptions withInstallSource(InstallSource installSource) {
            return copyWith(state -> state.installSource = installSource);
        }

        PaymentOptions withProjectSettings(ProjectSettings projectSettings) {
            return copyWith(state -> state.projectSettings = projectSettings);
        }

        /**
         * The function receives the current settings and must not return null, because
         * toRequestJson later calls toJson on the stored settings.
         */
        PaymentOptions withProjectSettings(Function<ProjectSettings, ProjectSettings> function) {
            return withProjectSettings(function.apply(this.projectSettings));
        }

        /**
         * Reaches two levels down: the function gets the current Ui, and its result replaces it
         * inside a fresh ProjectSettings inside a fresh PaymentOptions.
         */
        PaymentOptions withUi(Function<Ui, Ui> function) {
            return withProjectSettings(settings -> settings.withUi(function));
        }

        /**
         * Replaces only the theme; size, the quick payment flag and both headers keep their
         * values.
         */
        PaymentOptions withTheme(String theme) {
            return withUi(ui -> ui.withTheme(theme));
        }

        /**
         * Reads the SDK settings from the same settings instance it updates, so an external
         * transaction token already stored there is kept.
         */
        PaymentOptions withBrowserType(BrowserType browserType) {
            return withProjectSettings(settings -> settings.withSdkTokenSettings(settings.getSdk().withBrowserType(browserType)));
        }

        /**
         * Builds the create-order body: optional currency, locale and country, then sandbox,
         * quantity, the serialized settings and a user block. Example: default options with
         * quantity 2 give sandbox true, quantity 2, the default settings, and a user block holding
         * only mobile_app with platform android.
         */
        JSONObject toRequestJson(long quantity, String externalTransactionToken) {
            // The external transaction token only applies to the settings of this request.
            ProjectSettings settings;
            if (externalTransactionToken != null) {
                ProjectSettings projectSettings = this.projectSettings;
                settings = projectSettings.withSdkTokenSettings(projectSettings.getSdk().withExternalTransactionToken(externalTransactionToken));
            } else {
                settings = this.projectSettings;
            }
            // mobile_app is always present with platform android; install_source is added only
            // when a source was set.
            Json mobileApp = Json.empty().put("platform", "android");
            InstallSource installSource = this.installSource;
            if (installSource != null) {
                mobileApp.put("install_source", installSource.getValue());
            }
            Json user = Json.empty().put("mobile_app", mobileApp);
            TrackingId trackingId = this.trackingId;
            if (trackingId != null) {
                // The tracking id is nested as an object with a value key, not sent as a bare
                // string.
                user.put("tracking_id", Json.empty().put("value", trackingId.getValue()));
            }
            Json request = Json.empty().putIfNonNull("currency", this.currency).putIfNonNull("locale", this.locale).putIfNonNull("country", this.country).put("sandbox", this.sandbox).put("quantity", quantity).put("settings", settings.toJson()).put("user", user);
            // custom_parameters is left out entirely when the map is empty, rather than sent as an
            // empty object; when present, entries follow the map's iteration order.
            if (!this.customParameters.isEmpty()) {
                Json customParameters = Json.empty();
                for (Map.Entry<String, String> entry : this.customParameters.entrySet()) {
                    customParameters.put(entry.getKey(), entry.getValue());
                }
                request.put("custom_parameters", customParameters);
            }
            return request.unwrap();
        }

        Maybe<String> getCurrency() {
            return Maybe.ofNullable(this.currency);
        }

        Maybe<String> getLocale() {
            return Maybe.ofNullable(this.locale);
        }

        Maybe<String> getCountry() {
            return Maybe.ofNullable(this.country);
        }

        boolean isSandbox() {
            return this.sandbox;
        }

        /**
         * Returns a read-only view, so callers cannot change the map that this instance and its
         * copies share.
         */
        Map<String, String> getCustomParameters() {
            return Collections.unmodifiableMap(this.customParameters);
        }

        Maybe<TrackingId> getTrackingId() {
            return Maybe.ofNullable(this.trackingId);
        }

        Maybe<InstallSource> getInstallSource() {
            return Maybe.ofNullable(this.installSource);
        }

        ProjectSettings getProjectSettings() {
            return this.projectSettings;
        }

        /**
         * Mutable scratch copy used only inside copyWith; its fields must mirror those of
         * PaymentOptions one for one.
         */
        private static final class ProxyState {
            String country;
            String currency;
            Map<String, String> customParameters;
            InstallSource installSource;
            String locale;
            ProjectSettings projectSettings;
            boolean sandbox;
            TrackingId trackingId;

            ProxyState(PaymentOptions paymentOptions) {
                this.currency = paymentOptions.currency;
                this.locale = paymentOptions.locale;
                this.country = paymentOptions.country;
                this.sandbox = paymentOptions.sandbox;
                this.customParameters = paymentOptions.customParameters;
                this.trackingId = paymentOptions.trackingId;
                this.installSource = paymentOptions.installSource;
                this.projectSettings = paymentOptions.projectSettings;
            }

            PaymentOptions toPaymentOptions() {
                return new PaymentOptions(this.currency, this.locale, this.country, this.sandbox, this.customParameters, this.trackingId, this.installSource, this.projectSettings);
            }
        }

        /**
         * The default has sandbox on, an empty immutable parameter map and the default project
         * settings; currency, locale, country, tracking id and install source are null and
         * therefore left out of the body.
         */
        private static final class DefaultInstanceHolder {
            static final PaymentOptions INSTANCE = new PaymentOptions(null, null, null, true, Collections.emptyMap(), null, null, ProjectSettings.getDefault());
        }

        /**
         * Settings block of the payment body. ui and sdk are always serialized, while every other
         * field appears only when set.
         */
        static final class ProjectSettings {
            private final Boolean emailConsent;
            private final String externalId;
            private final Integer paymentMethodId;
            private final RedirectPolicy redirectPolicy;
            private final String returnUrl;
            private final SdkTokenSettings sdk;
            private final Solution solution;
            private final Ui ui;

            private ProjectSettings(Ui ui, Integer paymentMethodId, String returnUrl, RedirectPolicy redirectPolicy, String externalId, Solution solution, SdkTokenSettings sdk, Boolean emailConsent) {
                this.ui = ui;
                this.paymentMethodId = paymentMethodId;
                this.returnUrl = returnUrl;
                this.redirectPolicy = redirectPolicy;
                this.externalId = externalId;
                this.solution = solution;
                this.sdk = sdk;
                this.emailConsent = emailConsent;
            }

            static ProjectSettings getDefault() {
                return DefaultInstanceHolder.INSTANCE;
            }

            private ProjectSettings copyWith(Consumer<ProxyState> consumer) {
                ProxyState proxyState = new ProxyState(this);
                consumer.accept(proxyState);
                return proxyState.toProjectSettings();
            }

            /**
             * The Ui must be non-null, because toJson serializes it without a null check.
             */
            ProjectSettings withUi(Ui ui) {
                return copyWith(state -> state.ui = ui);
            }

            /**
             * The function receives the current Ui, and its result is stored as given, under the
             * same non-null rule.
             */
            ProjectSettings withUi(Function<Ui, Ui> function) {
                return withUi(function.apply(this.ui));
            }

            ProjectSettings withPaymentMethodId(Integer paymentMethodId) {
                return copyWith(state -> state.paymentMethodId = paymentMethodId);
            }

            ProjectSettings withReturnUrl(String returnUrl) {
                return copyWith(state -> state.returnUrl = returnUrl);
            }

            ProjectSettings withRedirectPolicy(RedirectPolicy redirectPolicy) {
                return copyWith(state -> state.redirectPolicy = redirectPolicy);
            }

            ProjectSettings withExternalId(String externalId) {
                return copyWith(state -> state.externalId = externalId);
            }

            ProjectSettings withSolution(Solution solution) {
                return copyWith(state -> state.solution = solution);
            }

            /**
             * Takes a primitive, so once set, consent is always true or false; only an instance
             * that was never given a value leaves it null and out of the JSON.
             */
            ProjectSettings withEmailConsent(boolean emailConsent) {
                return copyWith(state -> state.emailConsent = Boolean.valueOf(emailConsent));
            }

            /**
             * Must be non-null for the same reason as the Ui: toJson serializes the SDK settings
             * without a null check.
             */
            ProjectSettings withSdkTokenSettings(SdkTokenSettings sdk) {
                return copyWith(state -> state.sdk = sdk);
            }

            Ui getUi() {
                return this.ui;
            }

            Maybe<Integer> getPaymentMethodId() {
                return Maybe.ofNullable(this.paymentMethodId);
            }

            Maybe<String> getReturnUrl() {
                return Maybe.ofNullable(this.returnUrl);
            }

            Maybe<RedirectPolicy> getRedirectPolicy() {
                return Maybe.ofNullable(this.redirectPolicy);
            }

            Maybe<String> getExternalId() {
                return Maybe.ofNullable(this.externalId);
            }

            Maybe<Solution> getSolution() {
                return Maybe.ofNullable(this.solution);
            }

            Maybe<Boolean> isEmailConsentEnabled() {
                return Maybe.ofNullable(this.emailConsent);
            }

            SdkTokenSettings getSdk() {
                return this.sdk;
            }

            /**
             * Dereferences ui and sdk without a check, so both must be set; the default provides
             * them. Example: default settings serialize to just ui and sdk, and setting payment
             * method id 5 adds payment_method 5.
             */
            Json toJson() {
                Json json = Json.empty().put("ui", this.ui.toJson()).put("sdk", this.sdk.toJson());
                Integer paymentMethodId = this.paymentMethodId;
                if (paymentMethodId != null) {
                    // Widened to a long before writing; the number itself does not change.
                    json.put("payment_method", paymentMethodId.longValue());
                }
                json.putIfNonNull("return_url", this.returnUrl);
                RedirectPolicy redirectPolicy = this.redirectPolicy;
                if (redirectPolicy != null) {
                    json.put("redirect_policy", redirectPolicy.toJson());
                }
                json.putIfNonNull("external_id", this.externalId);
                Solution solution = this.solution;
                if (solution != null) {
                    json.put("solution", solution.getValue());
                }
                Boolean emailConsent = this.emailConsent;
                if (emailConsent != null) {
                    // The JSON key differs from the field name; consent goes out under
                    // collect_partner_event_email_consent.
                    json.put("collect_partner_event_email_consent", emailConsent.booleanValue());
                }
                return json;
            }

            /**
             * Mutable mirror of ProjectSettings used only inside copyWith; adding a setting means
             * adding it here and in toProjectSettings.
             */
            private static final class ProxyState {
                Boolean emailConsent;
                String externalId;
                Integer paymentMethodId;
                RedirectPolicy redirectPolicy;
                String returnUrl;
                SdkTokenSettings sdk;
                Solution solution;
                Ui ui;

                ProxyState(ProjectSettings projectSettings) {
                    this.ui = projectSettings.ui;
                    this.paymentMethodId = projectSettings.paymentMethodId;
                    this.returnUrl = projectSettings.returnUrl;
                    this.redirectPolicy = projectSettings.redirectPolicy;
                    this.externalId = projectSettings.externalId;
                    this.solution = projectSettings.solution;
                    this.sdk = projectSettings.sdk;
                    this.emailConsent = projectSettings.emailConsent;
                }

                ProjectSettings toProjectSettings() {
                    return new ProjectSettings(this.ui, this.paymentMethodId, this.returnUrl, this.redirectPolicy, this.externalId, this.solution, this.sdk, this.emailConsent);
                }
            }

            private static final class DefaultInstanceHolder {
                /**
                 * Only ui and sdk get defaults; every other setting starts null and is left out of
                 * the JSON.
                 */
                static final ProjectSettings INSTANCE = new ProjectSettings(Ui.getDefault(), null, null, null, null, null, SdkTokenSettings.getDefault(), null);
            }
        }

        /**
         * Payment UI settings. All fields may be null and are then left out of the JSON.
         */
        static final class Ui {
            private final DesktopHeader desktopHeader;
            private final Boolean googlePayQuickPaymentButtonEnabled;
            private final MobileHeader mobileHeader;
            private final String size;
            private final String theme;

            private Ui(String size, String theme, Boolean googlePayQuickPaymentButtonEnabled, DesktopHeader desktopHeader, MobileHeader mobileHeader) {
                this.size = size;
                this.theme = theme;
                this.googlePayQuickPaymentButtonEnabled = googlePayQuickPaymentButtonEnabled;
                this.desktopHeader = desktopHeader;
                this.mobileHeader = mobileHeader;
            }

            static Ui getDefault() {
                return DefaultInstanceHolder.INSTANCE;
            }

            private Ui copyWith(Consumer<ProxyState> consumer) {
                ProxyState proxyState = new ProxyState(this);
                consumer.accept(proxyState);
                return proxyState.toUi();
            }

            Ui withSize(String size) {
                return copyWith(state -> state.size = size);
            }

            Ui withTheme(String theme) {
                return copyWith(state -> state.theme = theme);
            }

            /**
             * Takes a boxed Boolean, so passing null removes gp_quick_payment_button from the JSON
             * again.
             */
            Ui withGooglePayQuickPaymentButtonEnabled(Boolean enabled) {
                return copyWith(state -> state.googlePayQuickPaymentButtonEnabled = enabled);
            }

            Ui withDesktopHeader(DesktopHeader desktopHeader) {
                return copyWith(state -> state.desktopHeader = desktopHeader);
            }

            Ui withMobileHeader(MobileHeader mobileHeader) {
                return copyWith(state -> state.mobileHeader = mobileHeader);
            }

            Maybe<String> getSize() {
                return Maybe.ofNullable(this.size);
            }

            Maybe<String> getTheme() {
                return Maybe.ofNullable(this.theme);
            }

            Maybe<Boolean> isGooglePayQuickPaymentButtonEnabled() {
                return Maybe.ofNullable(this.googlePayQuickPaymentButtonEnabled);
            }

            Maybe<DesktopHeader> getDesktopHeader() {
                return Maybe.ofNullable(this.desktopHeader);
            }

            Maybe<MobileHeader> getMobileHeader() {
                return Maybe.ofNullable(this.mobileHeader);
            }

            Json toJson() {
                // size and theme are left out when null, and each header is wrapped in a desktop
                // or mobile object under a header key. Example: a Ui with only a mobile header
                // gives mobile with header holding close_button and close_button_icon, next to the
                // theme and quick payment flag.
                Json json = Json.empty().putIfNonNull("size", this.size).putIfNonNull("theme", this.theme);
                Boolean googlePayQuickPaymentButtonEnabled = this.googlePayQuickPaymentButtonEnabled;
                if (googlePayQuickPaymentButtonEnabled != null) {
                    json.put("gp_quick_payment_button", googlePayQuickPaymentButtonEnabled.booleanValue());
                }
                DesktopHeader desktopHeader = this.desktopHeader;
                if (desktopHeader != null) {
                    json.put("desktop", Json.empty().put("header", desktopHeader.toJson()));
                }
                MobileHeader mobileHeader = this.mobileHeader;
                if (mobileHeader != null) {
                    json.put("mobile", Json.empty().put("header", mobileHeader.toJson()));
                }
                return json;
            }

            private static final class ProxyState {
                DesktopHeader desktopHeader;
                Boolean googlePayQuickPaymentButtonEnabled;
                MobileHeader mobileHeader;
                String size;
                String theme;

                ProxyState(Ui ui) {
                    this.size = ui.size;
                    this.theme = ui.theme;
                    this.googlePayQuickPaymentButtonEnabled = ui.googlePayQuickPaymentButtonEnabled;
                    this.desktopHeader = ui.desktopHeader;
                    this.mobileHeader = ui.mobileHeader;
                }

                Ui toUi() {
                    return new Ui(this.size, this.theme, this.googlePayQuickPaymentButtonEnabled, this.desktopHeader, this.mobileHeader);
                }
            }

            private static final class DefaultInstanceHolder {
                /**
                 * The default sets a fixed theme identifier and turns the quick payment button on;
                 * size and both headers stay unset.
                 */
                static final Ui INSTANCE = new Ui(null, "63295aab2e47fab76f7708e3", Boolean.TRUE, null, null);
            }
        }

        /**
         * Desktop header of the payment UI. toJson writes all seven fields, booleans included, so
         * every desktop header sent carries a full set of keys.
         */
        static final class DesktopHeader {
            private static final String DEFAULT_CLOSE_BUTTON_ICON = "cross";
            private static final String DEFAULT_TYPE = "normal";
            private final boolean closeButton;
            private final String closeButtonIcon;
            private final String type;
            private final boolean visible;
            private final boolean visibleLogo;
            private final boolean visibleName;
            private final boolean visiblePurchase;

            private DesktopHeader(boolean visible, boolean visibleLogo, boolean visibleName, boolean visiblePurchase, String type, boolean closeButton, String closeButtonIcon) {
                this.visible = visible;
                this.visibleLogo = visibleLogo;
                this.visibleName = visibleName;
                this.visiblePurchase = visiblePurchase;
                this.type = type;
                this.closeButton = closeButton;
                this.closeButtonIcon = closeButtonIcon;
            }

            static DesktopHeader getDefault() {
                return DefaultInstanceHolder.INSTANCE;
            }

            private DesktopHeader copyWith(Consumer<ProxyState> consumer) {
                ProxyState proxyState = new ProxyState(this);
                consumer.accept(proxyState);
                return proxyState.toDesktopHeader();
            }

            /**
             * Changes only is_visible; the logo, name and purchase flags keep their values and are
             * still sent.
             */
            DesktopHeader withVisible(boolean visible) {
                return copyWith(state -> state.visible = visible);
            }

            DesktopHeader withLogoVisible(boolean visible) {
                return copyWith(state -> state.visibleLogo = visible);
            }

            DesktopHeader withNameVisible(boolean visible) {
                return copyWith(state -> state.visibleName = visible);
            }

            DesktopHeader withPurchaseVisible(boolean visible) {
                return copyWith(state -> state.visiblePurchase = visible);
            }

            DesktopHeader withType(String type) {
                return copyWith(state -> state.type = type);
            }

            DesktopHeader withCloseButtonShown(boolean shown) {
                return copyWith(state -> state.closeButton = shown);
            }

            DesktopHeader withCloseButtonIcon(String icon) {
                return copyWith(state -> state.closeButtonIcon = icon);
            }

            boolean isVisible() {
                return this.visible;
            }

            boolean isLogoVisible() {
                return this.visibleLogo;
            }

            boolean isNameVisible() {
                return this.visibleName;
            }

            boolean isPurchaseVisible() {
                return this.visiblePurchase;
            }

            String getType() {
                return this.type;
            }

            boolean isCloseButtonShown() {
                return this.closeButton;
            }

            String getCloseButtonIcon() {
                return this.closeButtonIcon;
            }

            Json toJson() {
                return Json.empty().put("is_visible", this.visible).put("visible_logo", this.visibleLogo).put("visible_name", this.visibleName).put("visible_purchase", this.visiblePurchase).put("type", this.type).put("close_button", this.closeButton).put("close_button_icon", this.closeButtonIcon);
            }

            private static final class ProxyState {
                String closeButtonIcon;
                boolean closeButton;
                String type;
                boolean visibleLogo;
                boolean visibleName;
                boolean visiblePurchase;
                boolean visible;

                ProxyState(DesktopHeader desktopHeader) {
                    this.visible = desktopHeader.visible;
                    this.visibleLogo = desktopHeader.visibleLogo;
                    this.visibleName = desktopHeader.visibleName;
                    this.visiblePurchase = desktopHeader.visiblePurchase;
                    this.type = desktopHeader.type;
                    this.closeButton = desktopHeader.closeButton;
                    this.closeButtonIcon = desktopHeader.closeButtonIcon;
                }

                DesktopHeader toDesktopHeader() {
                    return new DesktopHeader(this.visible, this.visibleLogo, this.visibleName, this.visiblePurchase, this.type, this.closeButton, this.closeButtonIcon);
                }
            }

            private static final class DefaultInstanceHolder {
                /**
                 * Everything visible, with the normal header type and the cross close icon.
                 */
                static final DesktopHeader INSTANCE = new DesktopHeader(true, true, true, true, DEFAULT_TYPE, true, DEFAULT_CLOSE_BUTTON_ICON);
            }
        }

        /**
         * Mobile header of the payment UI; it only controls the close button. The default hides
         * the button but still carries the cross icon.
         */
        static final class MobileHeader {
            private static final String DEFAULT_CLOSE_BUTTON_ICON = "cross";
            private final boolean closeButton;
            private final String closeButtonIcon;

            private MobileHeader(boolean closeButton, String closeButtonIcon) {
                this.closeButton = closeButton;
                this.closeButtonIcon = closeButtonIcon;
            }

            static MobileHeader getDefault() {
                return DefaultInstanceHolder.INSTANCE;
            }

            private MobileHeader copyWith(Consumer<ProxyState> consumer) {
                ProxyState proxyState = new ProxyState(this);
                consumer.accept(proxyState);
                return proxyState.toMobileHeader();
            }

            MobileHeader withCloseButtonShown(boolean shown) {
                return copyWith(state -> state.closeButton = shown);
            }

            MobileHeader withCloseButtonIcon(String icon) {
                return copyWith(state -> state.closeButtonIcon = icon);
            }

            boolean isCloseButtonShown() {
                return this.closeButton;
            }

            String getCloseButtonIcon() {
                return this.closeButtonIcon;
            }

            Json toJson() {
                return Json.empty().put("close_button", this.closeButton).put("close_button_icon", this.closeButtonIcon);
            }

            private static final class ProxyState {
                boolean closeButton;
                String closeButtonIcon;

                ProxyState(MobileHeader mobileHeader) {
                    this.closeButton = mobileHeader.closeButton;
                    this.closeButtonIcon = mobileHeader.closeButtonIcon;
                }

                MobileHeader toMobileHeader() {
                    return new MobileHeader(this.closeButton, this.closeButtonIcon);
                }
            }

            private static final class DefaultInstanceHolder {
                static final MobileHeader INSTANCE = new MobileHeader(false, "cross");
            }
        }

        /**
         * SDK block of the settings. platform android is written on every serialization, while the
         * external transaction token and browser type appear only when set.
         */
        static final class SdkTokenSettings {
            private final BrowserType browserType;
            private final String externalTransactionToken;

            private SdkTokenSettings(String externalTransactionToken, BrowserType browserType) {
                this.externalTransactionToken = externalTransactionToken;
                this.browserType = browserType;
            }

            static SdkTokenSettings getDefault() {
                return DefaultInstanceHolder.INSTANCE;
            }

            private SdkTokenSettings copyWith(Consumer<ProxyState> consumer) {
                ProxyState proxyState = new ProxyState(this);
                consumer.accept(proxyState);
                return proxyState.toSdkTokenSettings();
            }

            /**
             * toRequestJson calls this to add a per-request token to a copy, without changing the
             * stored options.
             */
            SdkTokenSettings withExternalTransactionToken(String externalTransactionToken) {
                return copyWith(state -> state.externalTransactionToken = externalTransactionToken);
            }

            SdkTokenSettings withBrowserType(BrowserType browserType) {
                return copyWith(state -> state.browserType = browserType);
            }

            Maybe<String> getExternalTransactionToken() {
                return Maybe.ofNullable(this.externalTransactionToken);
            }

            Maybe<BrowserType> getBrowserType() {
                return Maybe.ofNullable(this.browserType);
            }

            Json toJson() {
                Json json = Json.empty().put("platform", "android").putIfNonNull("external_transaction_token", this.externalTransactionToken);
                BrowserType browserType = this.browserType;
                if (browserType != null) {
                    json.put("browser_type", browserType.getValue());
                }
                return json;
            }

            private static final class ProxyState {
                BrowserType browserType;
                String externalTransactionToken;

                ProxyState(SdkTokenSettings sdkTokenSettings) {
                    this.externalTransactionToken = sdkTokenSettings.externalTransactionToken;
                    this.browserType = sdkTokenSettings.browserType;
                }

                SdkTokenSettings toSdkTokenSettings() {
                    return new SdkTokenSettings(this.externalTransactionToken, this.browserType);
                }
            }

            private static final class DefaultInstanceHolder {
                /**
                 * Both fields start null, so the default SDK block serializes to platform alone.
                 */
                static final SdkTokenSettings INSTANCE = new SdkTokenSettings(null, null);
            }
        }

        /**
         * Redirect behaviour after payment. delay is a primitive int and is always written, 0 by
         * default, while the three strings appear only when set. Example: the default with delay 3
         * serializes to just delay 3.
         */
        static final class RedirectPolicy {
            private final int delay;
            private final String redirectButtonCaption;
            private final String redirectConditions;
            private final String statusForManualRedirection;

            private RedirectPolicy(String redirectConditions, int delay, String statusForManualRedirection, String redirectButtonCaption) {
                this.redirectConditions = redirectConditions;
                this.delay = delay;
                this.statusForManualRedirection = statusForManualRedirection;
                this.redirectButtonCaption = redirectButtonCaption;
            }

            static RedirectPolicy getDefault() {
                return DefaultInstanceHolder.INSTANCE;
            }

            private RedirectPolicy copyWith(Consumer<ProxyState> consumer) {
                ProxyState proxyState = new ProxyState(this);
                consumer.accept(proxyState);
                return proxyState.toRedirectPolicy();
            }

            RedirectPolicy withRedirectConditions(String redirectConditions) {
                return copyWith(state -> state.redirectConditions = redirectConditions);
            }

            RedirectPolicy withDelay(int delay) {
                return copyWith(state -> state.delay = delay);
            }

            RedirectPolicy withStatusForManualRedirection(String status) {
                return copyWith(state -> state.statusForManualRedirection = status);
            }

            RedirectPolicy withRedirectButtonCaption(String caption) {
                return copyWith(state -> state.redirectButtonCaption = caption);
            }

            Maybe<String> getRedirectConditions() {
                return Maybe.ofNullable(this.redirectConditions);
            }

            int getDelay() {
                return this.delay;
            }

            Maybe<String> getStatusForManualRedirection() {
                return Maybe.ofNullable(this.statusForManualRedirection);
            }

            Maybe<String> getRedirectButtonCaption() {
                return Maybe.ofNullable(this.redirectButtonCaption);
            }

            Json toJson() {
                return Json.empty().put("delay", this.delay).putIfNonNull("redirect_conditions", this.redirectConditions).putIfNonNull("status_for_manual_redirection", this.statusForManualRedirection).putIfNonNull("redirect_button_caption", this.redirectButtonCaption);
            }

            private static final class ProxyState {
                int delay;
                String redirectButtonCaption;
                String redirectConditions;
                String statusForManualRedirection;

                ProxyState(RedirectPolicy redirectPolicy) {
                    this.redirectConditions = redirectPolicy.redirectConditions;
                    this.delay = redirectPolicy.delay;
                    this.statusForManualRedirection = redirectPolicy.statusForManualRedirection;
                    this.redirectButtonCaption = redirectPolicy.redirectButtonCaption;
                }

                RedirectPolicy toRedirectPolicy() {
                    return new RedirectPolicy(this.redirectConditions, this.delay, this.statusForManualRedirection, this.redirectButtonCaption);
                }
            }

            private static final class DefaultInstanceHolder {
                /**
                 * No conditions, captions or manual-redirect status, and a zero delay.
                 */
                static final RedirectPolicy INSTANCE = new RedirectPolicy(null, 0, null, null);
            }
        }
    }

    /**
     * Each constant carries the string sent as the SDK browser_type. The constant names differ
     * from those strings, so getValue, not name, must be used when serializing.
     */
    enum BrowserType {
        EXTERNAL("system_browser"),
        WEB_VIEW("webview"),
        CUSTOM_TABS("custom_tabs"),
        TRUSTED_WEB_ACTIVITY("trusted_web_activity");
        
        private final String value;

        BrowserType(String value) {
            this.value = value;
        }

        String getValue() {
            return this.value;
        }
    }

    /**
     * Single option, sent as the solution value in the settings body.
     */
    enum Solution {
        BUY_BUTTON("buy_button");
        
        private final String value;

        Solution(String value) {
            this.value = value;
        }

        String getValue() {
            return this.value;
        }
    }

    /**
     * Validated wrapper: the constructor is private and only parse calls it, so every instance
     * matches the pattern.
     */
    static final class TrackingId {
        /**
         * Exactly 32 ASCII letters or digits; with the anchors and matches, any longer or shorter
         * string fails. Example: a 32-character hex string passes, while a 36-character hyphenated
         * UUID fails.
         */
        private static final Pattern VALID_PATTERN = Pattern.compile("^[a-zA-Z0-9]{32}$");
        private final String value;

        private TrackingId(String value) {
            this.value = value;
        }

        String getValue() {
            return this.value;
        }

        /**
         * Null also gives a left, with id=null in the message; any rejected input is echoed into
         * the message as given.
         */
        static Either<Error, TrackingId> parse(String id) {
            if (id != null && VALID_PATTERN.matcher(id).matches()) {
                return Either.right(new TrackingId(id));
            }
            return Either.left(Error.of("Tracking ID must be exactly 32 alphanumeric characters (id=%s)", id));
        }
    }
}
