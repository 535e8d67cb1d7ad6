/*
 * Builds a read-only view of a store product from a JSON string and exposes its text fields,
 * subscription offers, one-time offers and bundle contents. The constructor parses the string once
 * and rejects a product without an id or type. It hands each nested object to a nested class:
 * SubscriptionOfferDetails to PricingPhases to PricingPhase, then OneTimePurchaseOfferDetails, and
 * BundleDetails to ContentItem and Price; each reads its own keys with defaults.
 * fromFetchedVirtualItem is the second entry point: it turns a catalog virtual item into the same
 * JSON layout, adding a derived offer token and discount block, then feeds that text back through
 * the constructor, so both paths share one parser. Equality and hashing depend only on the raw
 * JSON text.
 */
package com.privonor.android.mobile;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ProductDetails
{
    /**
     * Kept exactly as given, because equals, hashCode and toString work on this text rather than
     * on the parsed fields.
     */
    @NonNull  private final String jsonString;
    @NonNull  private final JSONObject parsedJson;
    @NonNull  private final String productId;
    @NonNull  private final String productType;
    @NonNull  private final String title;
    @NonNull  private final String name;
    @NonNull  private final String description;
    @NonNull  private final String packageDisplayName;
    @NonNull  private final String iconUrl;
    /**
     * Filled from the JSON key skuDetailsToken, not from a key named productDetailsToken.
     */
    @NonNull  private final String productDetailsToken;
    @NonNull  private final String serializedDocid;

    /**
     * Whether this is null or an empty list depends on productType when the JSON carries no
     * offers; callers must check for null.
     */
    @Nullable private final List<SubscriptionOfferDetails>       subscriptionOfferDetails;
    /**
     * Null only when the JSON has neither the list form nor the single-object form of the one-time
     * offer. A present but empty array gives an empty list instead.
     */
    @Nullable private final List<OneTimePurchaseOfferDetails>    oneTimePurchaseOfferDetailsList;
    /**
     * Null unless the JSON has a bundleDetails object; fromFetchedVirtualItem writes that object
     * only for items that have a bundle type.
     */
    @Nullable private final BundleDetails                        bundleDetails;

    @NonNull public String getProductId()     { return productId; }
    @NonNull public String getProductType()   { return productType; }
    @NonNull public String getName()          { return name; }
    @NonNull public String getTitle()         { return title; }
    @NonNull public String getDescription()   { return description; }
    @NonNull public String getIconUrl()       { return iconUrl; }

    /**
     * Returns the first entry of the list. A null list and an empty list both give null, so this
     * method cannot tell the two cases apart.
     */
    @Nullable
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails()
    {
        if (oneTimePurchaseOfferDetailsList != null)
        {
            return oneTimePurchaseOfferDetailsList.stream()
                .findFirst()
                .orElse(null);
        }
        else
        {
            return null;
        }
    }

    /**
     * Package-private and returns the stored list as it is, so callers see null for
     * subscription-type products that had no offers.
     */
    @Nullable
    List<SubscriptionOfferDetails> getSubscriptionOfferDetails()
    {
        return subscriptionOfferDetails;
    }

    @NonNull
    public String getPackageDisplayName() { return packageDisplayName; }

    @Nullable
    public BundleDetails getBundleDetails() { return bundleDetails; }

    /**
     * Matches equals: both use only jsonString, so two objects built from the same text are equal.
     * The same data written with a different key order or spacing produces a different hash and is
     * not equal.
     */
    @Override
    public int hashCode() { return jsonString.hashCode(); }

    @Override
    public boolean equals(@Nullable Object obj)
    {
        // Identity shortcut first; otherwise only the raw JSON texts are compared, never the
        // parsed fields.
        if (this == obj) return true;
        return obj instanceof ProductDetails
            && TextUtils.equals(jsonString, ((ProductDetails) obj).jsonString);
    }

    @NonNull
    @Override
    public String toString()
    {
        // Prints both the raw text and the parsed object, and prints n/a for a null subscription
        // list. Name, description, one-time offers and bundle details are not part of the output.
        return new StringBuilder().append("ProductDetails{jsonString='")
            .append(jsonString)
            .append("', parsedJson=")
            .append(parsedJson)
            .append(", productId='")
            .append(productId)
            .append("', productType='")
            .append(productType)
            .append("', title='")
            .append(title)
            .append("', productDetailsToken='")
            .append(productDetailsToken)
            .append("', subscriptionOfferDetails=")
            .append(subscriptionOfferDetails != null ? subscriptionOfferDetails : "n/a")
            .append(", iconUrl=")
            .append(iconUrl)
            .append("}")
            .toString();
    }

    /**
     * Parsing new JSONObject throws JSONException on malformed text. An empty or absent productId
     * or type throws IllegalArgumentException before any other field is read. Nested constructors
     * below can also throw JSONException, which leaves this constructor and fails the whole
     * object.
     */
    ProductDetails(@NonNull String jsonString)
        throws IllegalArgumentException, JSONException
    {
        this.jsonString = jsonString;
        this.parsedJson = new JSONObject(jsonString);
        this.productId = this.parsedJson.optString("productId");
        this.productType = this.parsedJson.optString("type");

        // The id is checked before the type, so JSON lacking both keys reports the product id
        // error.
        if (TextUtils.isEmpty(this.productId))
        {
            throw new IllegalArgumentException("Product id cannot be empty");
        }

        if (TextUtils.isEmpty(this.productType))
        {
            throw new IllegalArgumentException("Product type cannot be empty");
        }

        // These keys are optional; an absent one becomes an empty string rather than failing
        // construction.
        this.title = this.parsedJson.optString("title");
        this.name = this.parsedJson.optString("name");
        this.description = this.parsedJson.optString("description");
        this.packageDisplayName = this.parsedJson.optString("packageDisplayName");
        this.iconUrl = this.parsedJson.optString("iconUrl");
        this.productDetailsToken = this.parsedJson.optString("skuDetailsToken");
        this.serializedDocid = this.parsedJson.optString("serializedDocid");

        // Only a non-empty array is parsed. Each element must be a JSON object, since
        // getJSONObject throws otherwise, and an offer missing offerIdToken or pricingPhases also
        // throws.
        JSONArray subscriptionsArray = parsedJson.optJSONArray("subscriptionOfferDetails");
        if (subscriptionsArray != null && subscriptionsArray.length() > 0)
        {
            // Starts with capacity 8, then trimToSize shrinks the stored list to exactly the
            // number of offers.
            ArrayList<SubscriptionOfferDetails> offerDetails = new ArrayList<>(8);
            for (int i = 0; i < subscriptionsArray.length(); ++i)
            {
                offerDetails.add(new SubscriptionOfferDetails(subscriptionsArray.getJSONObject(i)));
            }
            offerDetails.trimToSize();
            this.subscriptionOfferDetails = offerDetails;
        }
        else
        {
            // With no offers, the two subscription types get null while every other type gets an
            // empty list. Example: type subs with a missing or empty array stores null; any other
            // type string stores Collections.emptyList().
            if (this.productType.equals("subs")
                || this.productType.equals("play_pass_subs"))
            {
                this.subscriptionOfferDetails = null;
            }
            else
            {
                this.subscriptionOfferDetails = Collections.emptyList();
            }
        }

        // The array form wins whenever the key holds an array. The single-object form is read only
        // when it does not, and fromFetchedVirtualItem writes the single-object form.
        JSONArray oneTimePurchaseOfferDetailsArray =
            parsedJson.optJSONArray("oneTimePurchaseOfferDetailsList");
        if (oneTimePurchaseOfferDetailsArray != null)
        {
            ArrayList<OneTimePurchaseOfferDetails> offerDetails = new ArrayList<>(8);
            for (int i = 0; i < oneTimePurchaseOfferDetailsArray.length(); ++i)
            {
                offerDetails.add(new OneTimePurchaseOfferDetails(
                    oneTimePurchaseOfferDetailsArray.getJSONObject(i)));
            }
            offerDetails.trimToSize();
            this.oneTimePurchaseOfferDetailsList = offerDetails;
        }
        else
        {
            JSONObject offerDetailsObject =
                parsedJson.optJSONObject("oneTimePurchaseOfferDetails");
            if (offerDetailsObject != null)
            {
                // The single-object case becomes a fixed-size singletonList, unlike the ArrayList
                // built from the array form.
                this.oneTimePurchaseOfferDetailsList = Collections.singletonList(
                    new OneTimePurchaseOfferDetails(offerDetailsObject));
            }
            else
            {
                this.oneTimePurchaseOfferDetailsList = null;
            }
        }

        // optJSONObject returns null for a missing key or a non-object value, and both leave
        // bundleDetails null.
        JSONObject bundleDetailsObject = this.parsedJson.optJSONObject("bundleDetails");
        this.bundleDetails = (bundleDetailsObject != null) ?
            new BundleDetails(bundleDetailsObject) : null;
    }

    /**
     * Converts a catalog virtual item into the JSON layout the constructor reads, then parses that
     * text, so the item passes the same checks and defaults as any other source. Any exception
     * thrown while building or parsing, including the constructor's IllegalArgumentException, is
     * caught and returned as a left BillingResult with code ERROR. Success is a right
     * ProductDetails. Failures inside the price block are caught earlier and drop only the
     * one-time offer.
     */
    static Either<BillingResult, ProductDetails> fromFetchedVirtualItem(
        @NonNull FetchedVirtualItem fetchedVirtualItem)
    {
        final StoreApi.VirtualItem item = fetchedVirtualItem.getVirtualItem();
        // May be null. It is passed unchanged to CurrencyFormatter for the offer price and bundle
        // prices, but the discount block formats its price without it.
        final Locale locale = fetchedVirtualItem.getLocale().orElse(null);

        try
        {
            // org.json's put removes the key when the value is null, so each orElse(null) leaves
            // its key absent and the constructor later reads an empty string. packageDisplayName,
            // skuDetailsToken and serializedDocid are written as null, so they read back empty. A
            // raw type that PrivonorItemType.parse does not recognise, or a missing type, also
            // leaves no type key, which ends in the constructor's IllegalArgumentException and so
            // in a left result.
            final JSONObject itemJson = new JSONObject()
                .put("productId", item.getSku())
                .put("type", item.getType()
                    .flatMap(type -> PrivonorItemType.parse(type)
                        .map(PrivonorItemType::getProductType)
                        .or(() ->
                        {
                            // Only the unrecognised-type case logs. Returning none makes the outer
                            // orElse(null) drop the type key.
                            Logger.debug(String.format(
                                "Encountered a unknown virtual item type: %s (sku=%s)",
                                type, item.getSku()));
                            return Maybe.none();
                        }))
                    .orElse(null))
                .put("title", item.getName().orElse(null))
                .put("name", item.getName().orElse(null))
                .put("description", item.getDescription().orElse(null))
                .put("packageDisplayName", null)
                .put("iconUrl", item.getImageUrl().orElse(null))
                .put("skuDetailsToken", null)
                .put("serializedDocid", null)
                .put("oneTimePurchaseOfferDetails", item
                    .getPrice()
                    .toOptional()
                    .flatMap(price ->
                    {
                        // Any exception while building the offer object is caught below, logged
                        // with the sku, and turned into an empty Optional. Control then goes to
                        // orElseGet exactly as if the item had no price.
                        try
                        {
                            // formattedPrice and priceAmountMicros give the current (discounted)
                            // amount and fullPriceMicros the undiscounted one. formattedPrice
                            // becomes "n/a" when the amount or the currency is missing, or when
                            // the formatter returns nothing. Micro amounts are written with
                            // toPlainString, so a value such as 1E+7 appears as "10000000" rather
                            // than in exponent notation.
                            return Optional.of(
                                new JSONObject()
                                    .put("formattedPrice", price.getAmount()
                                        .toOptional()
                                        .flatMap(amount -> price.getCurrency()
                                            .toOptional()
                                            .flatMap(currency ->
                                                CurrencyFormatter.format(amount, currency, locale)))
                                        .orElse("n/a"))
                                    .put("priceAmountMicros", price.getAmount()
                                        .map(amount -> BigDecimalUtils.toMicros(amount).toPlainString())
                                        .orElse(null))
                                    .put("priceCurrencyCode", price.getCurrency().orElse(null))
                                    .put("fullPriceMicros", price.getAmountWithoutDiscount()
                                        .map(amount -> BigDecimalUtils.toMicros(amount).toPlainString())
                                        .orElse(null))
                                    // The offer id token is a hash over all fields of the item
                                    .put("offerIdToken", Optional.of(new ArrayList<Integer>(8))
                                        .map(v ->
                                        {
                                            // Each call adds the hash of one top-level field to v,
                                            // in a fixed order. v.hashCode is the List hash: 31
                                            // times the running value plus each element. So
                                            // reordering these calls or adding a field changes
                                            // every token even when the item's values are
                                            // unchanged.
                                            ListUtils.appendHashIfNotNull(v, item.getSku());
                                            ListUtils.appendHashIfNotNull(v,
                                                item.getType().orElse(null));
                                            ListUtils.appendHashIfNotNull(v,
                                                item.getVirtualItemType().orElse(null));

                                            // Nested objects are first reduced to their own lists
                                            // of hashes by the lambdas: limits through the
                                            // per-user values, and those through the recurrent
                                            // schedule. Each list is then handed to
                                            // appendHashIfNotNullAsList to add to the parent list.
                                            ListUtils.appendHashIfNotNullAsList(v,
                                                item.getLimits().orElse(null), limits
                                                -> {
                                                    ArrayList<Integer> limitsList = new ArrayList<>(1);
                                                    ListUtils.appendHashIfNotNullAsList(
                                                        limitsList,
                                                        limits.getPerUser().orElse(null),
                                                        perUser -> {
                                                            ArrayList<Integer> perUserList = new ArrayList<>(3);
                                                            ListUtils.appendHashIfNotNull(perUserList,
                                                                perUser.getAvailable());
                                                            ListUtils.appendHashIfNotNull(perUserList,
                                                                perUser.getTotal());
                                                            ListUtils.appendHashIfNotNullAsList(
                                                                perUserList,
                                                                perUser.getRecurrentSchedule().orElse(null),
                                                                recurrentSchedule -> {
                                                                    ArrayList<Integer> rsList = new ArrayList<>(2);
                                                                    ListUtils.appendHashIfNotNull(rsList,
                                                                        recurrentSchedule.getIntervalType().orElse(null));
                                                                    ListUtils.appendHashIfNotNull(rsList,
                                                                        recurrentSchedule.getResetNextDate());
                                                                    return rsList;
                                                                });
                                                            return perUserList;
                                                        });
                                                    return limitsList;
                                                });

                                            ListUtils.appendHashIfNotNull(v, item.isFree());

                                            // The real-money price adds its amount, its amount
                                            // without discount and its currency, so any price
                                            // change also changes the token.
                                            ListUtils.appendHashIfNotNullAsList(v,
                                                item.getPrice().orElse(null),
                                                priceValue -> {
                                                    ArrayList<Integer> list = new ArrayList<>(3);
                                                    ListUtils.appendHashIfNotNull(list,
                                                        priceValue.getAmount().orElse(null));
                                                    ListUtils.appendHashIfNotNull(list,
                                                        priceValue.getAmountWithoutDiscount().orElse(null));
                                                    ListUtils.appendHashIfNotNull(list,
                                                        priceValue.getCurrency().orElse(null));
                                                    return list;
                                                });

                                            // For list fields, appendHashIfNotNullList takes a
                                            // mapper that returns an Optional hash for each
                                            // element.
                                            ListUtils.appendHashIfNotNullList(v,
                                                item.getVirtualPrices(),
                                                virtualPrice -> {
                                                    ArrayList<Integer> fields = new ArrayList<>(4);
                                                    ListUtils.appendHashIfNotNull(fields,
                                                        virtualPrice.getSku().orElse(null));
                                                    ListUtils.appendHashIfNotNull(fields,
                                                        virtualPrice.getType().orElse(null));
                                                    ListUtils.appendHashIfNotNull(fields,
                                                        virtualPrice.isDefault().orElse(null));

                                                    ListUtils.appendHashIfNotNullAsList(fields,
                                                        virtualPrice.getCalculatedPrice().orElse(null),
                                                        calculatedPrice -> {
                                                            ArrayList<Integer> list = new ArrayList<>(2);
                                                            ListUtils.appendHashIfNotNull(list,
                                                                calculatedPrice.getAmount().orElse(null));
                                                            ListUtils.appendHashIfNotNull(list,
                                                                calculatedPrice.getAmountWithoutDiscount().orElse(null));
                                                            return list;
                                                        });

                                                    // An element with no collected hashes returns empty
                                                    // rather than the hash of an empty list, which is 1
                                                    // for every such element.
                                                    if (!fields.isEmpty())
                                                    {
                                                        return Optional.of(fields.hashCode());
                                                    }
                                                    else
                                                    {
                                                        return Optional.empty();
                                                    }
                                                });

                                            ListUtils.appendHashIfNotNull(v,
                                                item.getAttributesJson().orElse(null));

                                            // Each promotion adds its start and end dates,
                                            // discount percent and value, and its bonus and limits
                                            // JSON.
                                            ListUtils.appendHashIfNotNullList(v,
                                                item.getPromotions(),
                                                promotion -> {
                                                    ArrayList<Integer> fields = new ArrayList<>(6);
                                                    ListUtils.appendHashIfNotNull(fields,
                                                        promotion.getDateStart().orElse(null));
                                                    ListUtils.appendHashIfNotNull(fields,
                                                        promotion.getDateEnd().orElse(null));
                                                    ListUtils.appendHashIfNotNull(fields,
                                                        promotion.getDiscount().flatMap(StoreApi.VirtualItem.Promotion.Discount::getPercent).orElse(null));
                                                    ListUtils.appendHashIfNotNull(fields,
                                                        promotion.getDiscount().flatMap(StoreApi.VirtualItem.Promotion.Discount::getValue).orElse(null));
                                                    ListUtils.appendHashIfNotNull(fields,
                                                        promotion.getBonusJson().orElse(null));
                                                    ListUtils.appendHashIfNotNull(fields,
                                                        promotion.getLimitsJson().orElse(null));
                                                    // Uses the same empty rule as virtual prices: a
                                                    // promotion with nothing collected adds nothing
                                                    // rather than the constant 1.
                                                    if (!fields.isEmpty())
                                                    {
                                                        return Optional.of(fields.hashCode());
                                                    }
                                                    else
                                                    {
                                                        return Optional.empty();
                                                    }
                                                });

                                            // For the consumable, the mapper overload hashes only
                                            // its usages count, through HashUtils, not the
                                            // consumable object itself.
                                            ListUtils.appendHashIfNotNullAsList(v,
                                                item.getInventoryOption().orElse(null),
                                                inventoryOption -> {
                                                    ArrayList<Integer> list = new ArrayList<>(2);
                                                    ListUtils.appendHashIfNotNull(list,
                                                        inventoryOption.getConsumable().orElse(null),
                                                        consumable -> HashUtils.computeHashIfNotNull(
                                                            consumable.getUsagesCount().orElse(null)));
                                                    ListUtils.appendHashIfNotNull(list,
                                                        inventoryOption.getExpirationPeriodJson().orElse(null));
                                                    return list;
                                                });

                                            // %x prints the int as unsigned hexadecimal without
                                            // padding. So a hash of -1 becomes ffffffff and 255
                                            // becomes ff, giving a token of 1 to 8 lowercase hex
                                            // digits.
                                            final String result = String.format("%x", v.hashCode());
                                            Logger.debug("sku=" + item.getSku()
                                                + " offerIdToken=" + result);
                                            return result;
                                        })
                                        .orElse(null))
                                    .put("discountDisplayInfo", price
                                        .getAmount()
                                        .toOptional()
                                        .flatMap(amountWithDiscount -> price.getAmountWithoutDiscount()
                                            .toOptional()
                                            .filter(amountWithoutDiscount ->
                                                amountWithoutDiscount.compareTo(BigDecimal.ZERO) > 0)
                                            .flatMap(amountWithoutDiscount -> price.getCurrency()
                                                .toOptional()
                                                .flatMap(currency ->
                                                    CurrencyFormatter.format(amountWithDiscount, currency))
                                                .flatMap(productFormattedPrice ->
                                                {
                                                    // The discount needs an amount, an undiscounted
                                                    // amount above zero, which also protects the
                                                    // division, and a currency that formats; otherwise
                                                    // the key is dropped. divide keeps the scale of
                                                    // amount times 100 and rounds half-down at that
                                                    // scale, then intValue truncates. Example: 7.49
                                                    // against 9.99 gives 749.00 / 9.99 = 74.97, then int
                                                    // 74, so the discount is 26. An amount above the
                                                    // full price, such as 12 against 10, gives 100 - 120
                                                    // = -20, which is clamped to 0.
                                                    final long percentageDiscount = Math.max(0L, 100L -
                                                        ((amountWithDiscount
                                                            .multiply(BigDecimal.valueOf(100L)))
                                                            .divide(amountWithoutDiscount,
                                                                RoundingMode.HALF_DOWN)
                                                            .intValue()));
                                                    // A failure here drops only discountDisplayInfo; the
                                                    // other offer fields are kept.
                                                    try
                                                    {
                                                        return Optional.of(
                                                            (new JSONObject()
                                                                .put("percentageDiscount", percentageDiscount)
                                                                .put("formattedPrice", productFormattedPrice)));
                                                    }
                                                    catch (Exception e)
                                                    {
                                                        Logger.errorD(String.format(Locale.getDefault(),
                                                            "Failed to serialize discount information (sku=%s)",
                                                            item.getSku()), e);
                                                        return Optional.empty();
                                                    }
                                                })))
                                        .orElse(null)));
                        }
                        catch (Exception e)
                        {
                            Logger.errorD(String.format(Locale.getDefault(),
                                "Failed to parse virtual item's pricing (sku=%s)",
                                item.getSku()), e);
                            return Optional.empty();
                        }
                    })
                    .orElseGet(() ->
                    {
                        // Reached both when the item has no price and when building the offer
                        // failed above. Free items log at debug level and all others log as
                        // errors. Returning null leaves oneTimePurchaseOfferDetails absent, so the
                        // product is still built but has no one-time offer.
                        if (item.isFree())
                        {
                            Logger.debug(StringUtils.format(
                                "Virtual item is free, no real-money price (sku=%s)",
                                item.getSku()));
                        }
                        else
                        {
                            Logger.error(StringUtils.format(
                                "Virtual item doesn't have a price (sku=%s)", item.getSku()));
                        }
                        return null;
                    }));

            // Bundle details are written only when the item has a bundle type. The raw string is
            // stored, and BundleDetails later maps it to its Type ignoring case.
            final var bundleType = item.getBundleType().orElse(null);
            if (bundleType != null)
            {
                final var bundleDetails = new JSONObject()
                    .put("bundleType", bundleType);

                // A total price without an amount or a currency makes serializePriceBlock return
                // null and is skipped, so getTotalContentPrice then returns null.
                final var totalContentPrice = item.getTotalContentPrice().orElse(null);
                if (totalContentPrice != null)
                {
                    final JSONObject totalPrice = serializePriceBlock(totalContentPrice, locale);
                    if (totalPrice != null)
                    {
                        bundleDetails.put("totalContentPrice", totalPrice);
                    }
                }

                // contents is always written for a bundle, possibly as an empty array, which
                // BundleDetails reads as an empty list.
                final var bundle = new JSONArray();
                for (final var content : item.getContent())
                {
                    bundle.put(serializeContentItem(content, locale));
                }
                bundleDetails.put("contents", bundle);
                itemJson.put("bundleDetails", bundleDetails);
            }

            // The JSON is turned into text and parsed again, so the stored jsonString is exactly
            // what equals and hashCode later compare.
            return Either.right(new ProductDetails(itemJson.toString()));
        }
        catch (Exception e)
        {
            return Either.left(
                BillingResult.create(BillingClient.BillingResponseCode.ERROR,
                    String.format("Failed to parse a virtual item (sku=%s)", item.getSku()), e));
        }
    }

    /**
     * Serializes a price block ({@code amount}, {@code currency}) into the
     * {@code formattedPrice / priceAmountMicros / priceCurrencyCode} layout read by {@link Price}.
     * Returns {@code null} when the block carries no usable price (no amount or no currency).
     */
    @Nullable
    private static JSONObject serializePriceBlock(
        @NonNull StoreApi.VirtualItem.Price price, @Nullable Locale locale) throws JSONException
    {
        final BigDecimal amount = price.getAmount().orElse(null);
        final String currency = price.getCurrency().orElse(null);
        // Both parts are required, so an amount without a currency returns null even though micros
        // could be computed. Only formattedPrice falls back to n/a, when the formatter yields
        // nothing.
        if (amount == null || currency == null) return null;
        return new JSONObject()
            .put("formattedPrice",
                CurrencyFormatter.format(amount, currency, locale).orElse("n/a"))
            .put("priceAmountMicros", BigDecimalUtils.toMicros(amount).toPlainString())
            .put("priceCurrencyCode", currency);
    }

    /**
     * Recursively serializes a {@link StoreApi.VirtualItem.Content} node into the shape read by
     * {@link ContentItem}: {@code type} is emitted as the raw catalog string, nested
     * {@code contents} only when present.
     */
    @NonNull
    private static JSONObject serializeContentItem(
        @NonNull StoreApi.VirtualItem.Content content, @Nullable Locale locale)
        throws JSONException
    {
        // Values from orElse(null) drop their keys. On reading, ContentItem turns a missing string
        // into an empty one and a missing quantity into 1.
        final var obj = new JSONObject()
            .put("sku", content.getSku())
            .put("type", content.getType().orElse(null))
            .put("name", content.getName().orElse(null))
            .put("description", content.getDescription().orElse(null))
            .put("iconUrl", content.getImageUrl().orElse(null))
            .put("quantity", content.getQuantity());
        final StoreApi.VirtualItem.Price price = content.getPrice().orElse(null);
        if (price != null)
        {
            final JSONObject priceJson = serializePriceBlock(price, locale);
            if (priceJson != null)
            {
                obj.put("price", priceJson);
            }
        }
        // Nested contents are written only when non-empty. ContentItem reads a missing array as an
        // empty list, so both cases come back the same, and recursion depth follows the catalog
        // nesting.
        final var nestedContent = content.getContent();
        if (!nestedContent.isEmpty())
        {
            final var nestedJson = new JSONArray();
            for (final var nestedItem : nestedContent)
            {
                nestedJson.put(serializeContentItem(nestedItem, locale));
            }
            obj.put("contents", nestedJson);
        }
        return obj;
    }

    /**
     * Built only from the ProductDetails constructor in this file. offerIdToken and pricingPhases
     * are required, and every other key has a fallback.
     */
    final static class SubscriptionOfferDetails
    {
        @NonNull
        private final PricingPhases pricingPhases;

        @NonNull private final String basePlanId;
        @Nullable private final String offerId;
        @NonNull private final String offerToken;
        @NonNull private final List<String> offerTags;

        @Nullable
        private final InstallmentPlanDetails installmentPlanDetails;

        @NonNull
        public PricingPhases getPricingPhases() { return pricingPhases; }

        @NonNull
        public String getBasePlanId() { return basePlanId; }

        @Nullable
        public String getOfferId() { return offerId; }

        @NonNull
        public String getOfferToken() { return offerToken; }

        @NonNull
        public List<String> getOfferTags() { return offerTags; }

        SubscriptionOfferDetails(@NonNull JSONObject json)
            throws JSONException
        {
            this.basePlanId = json.optString("basePlanId");
            // An empty or absent offerId becomes null through NonEmptyString, whereas an absent
            // basePlanId stays an empty string.
            this.offerId = NonEmptyString.maybeOf(json.optString("offerId"))
                .map(NonEmptyString::toString)
                .orElse(null);
            // getString and getJSONArray throw JSONException when the key is missing, which fails
            // the whole ProductDetails construction.
            this.offerToken = json.getString("offerIdToken");
            this.pricingPhases = new PricingPhases(json.getJSONArray("pricingPhases"));

            JSONObject installmentObject = json.optJSONObject("installmentPlanDetails");
            this.installmentPlanDetails = (installmentObject != null) ?
                new InstallmentPlanDetails(installmentObject) : null;

            // A missing or empty tag array gives Collections.emptyList(); otherwise each entry is
            // read as a string in array order.
            JSONArray tagsArray = json.optJSONArray("offerTags");
            if (tagsArray != null && tagsArray.length() > 0)
            {
                ArrayList<String> tags = new ArrayList<>(8);
                for (int i = 0; i < tagsArray.length(); ++i)
                {
                    tags.add(tagsArray.getString(i));
                }
                tags.trimToSize();
                this.offerTags = tags;
            }
            else
            {
                this.offerTags = Collections.emptyList();
            }
        }
    }

    /**
     * Holds the phases of one offer in the order they appear in the JSON array.
     */
    static final class PricingPhases
    {
        @NonNull
        private final List<PricingPhase> pricingPhases;

        @NonNull
        public List<PricingPhase> getPricingPhaseList() { return pricingPhases; }

        /**
         * Tolerant reader: a null or empty array gives an empty list, and entries that are not
         * JSON objects are skipped, so the list can be shorter than the array. Example: an array
         * holding an object, the number 5 and another object yields two phases.
         */
        private PricingPhases(JSONArray json)
        {
            if (json != null && json.length() > 0)
            {
                var pricingPhaseList = new ArrayList<PricingPhase>(8);
                for (int i = 0; i < json.length(); ++i)
                {
                    var pricingPhaseObject = json.optJSONObject(i);
                    if (pricingPhaseObject != null)
                    {
                        pricingPhaseList.add(new PricingPhase(pricingPhaseObject));
                    }
                }
                pricingPhaseList.trimToSize();
                this.pricingPhases = pricingPhaseList;
            }
            else
            {
                this.pricingPhases = Collections.emptyList();
            }
        }
    }

    static final class PricingPhase
    {
        @NonNull private final String billingPeriod;
        @NonNull private final String priceCurrencyCode;
        @NonNull private final String formattedPrice;

        private final long priceAmountMicros;
        @RecurrenceMode
        private final int recurrenceMode;
        private final int billingCycleCount;

        public int getBillingCycleCount() { return billingCycleCount; }

        @RecurrenceMode
        public int getRecurrenceMode() { return recurrenceMode; }

        public long getPriceAmountMicros() { return priceAmountMicros; }

        @NonNull
        public String getBillingPeriod() { return billingPeriod; }

        @NonNull
        public String getFormattedPrice() { return formattedPrice; }

        @NonNull
        public String getPriceCurrencyCode() { return priceCurrencyCode; }

        /**
         * Every key is optional. Missing strings become empty and missing numbers become 0, so an
         * absent recurrenceMode reads as 0, which matches none of the RecurrenceMode values.
         */
        private PricingPhase(@NonNull JSONObject json)
        {
            this.billingPeriod = json.optString("billingPeriod");
            this.priceCurrencyCode = json.optString("priceCurrencyCode");
            this.formattedPrice = json.optString("formattedPrice");
            this.priceAmountMicros = json.optLong("priceAmountMicros");
            this.recurrenceMode = json.optInt("recurrenceMode");
            this.billingCycleCount = json.optInt("billingCycleCount");
        }
    }

    /**
     * SOURCE retention: the annotation exists only for compile-time checks on int values and
     * leaves nothing at runtime; the three values are plain int constants.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface RecurrenceMode
    {
        /**
         * The billing plan payment recurs for infinite billing periods.
         */
        int INFINITE_RECURRING = 1;

        /**
         * The billing plan payment recurs for a fixed number of billing periods set in
         * {@link PricingPhase#billingCycleCount}.
         */
        int FINITE_RECURRING = 2;

        /**
         * The billing plan payment is a one time charge that does not repeat.
         */
        int NON_RECURRING = 3;
    }

    /**
     * Reads one one-time offer, whether written by fromFetchedVirtualItem or supplied as JSON.
     * Amounts go through BigDecimalUtils, while display strings use optString with empty-string
     * defaults.
     */
    public final static class OneTimePurchaseOfferDetails
    {
        private final long priceAmountMicros;

        @NonNull private final String formattedPrice;
        @NonNull private final String priceCurrencyCode;
        @NonNull private final String offerIdToken;
        @NonNull private final String offerId;
        @NonNull private final List<String> offerTags;

        /**
         * Null when fullPriceMicros cannot be read; getFullPriceAmountMicros then falls back to
         * priceAmountMicros.
         */
        @Nullable private final Long fullPriceAmountMicros;
        @Nullable private final DiscountDisplayInfo discountDisplayInfo;

        @Nullable private final ValidTimeWindow validTimeWindow;
        @Nullable private final LimitedQuantityInfo limitedQuantityInfo;
        @Nullable private final PreorderDetails preorderDetails;

        public long getPriceAmountMicros() { return priceAmountMicros; }

        @NonNull
        public String getFormattedPrice() { return formattedPrice; }

        @NonNull
        public String getPriceCurrencyCode() { return priceCurrencyCode; }

        @NonNull
        public String getOfferIdToken() { return offerIdToken; }

        @NonNull
        public String getOfferId() { return offerId; }

        /**
         * Gets the full price of the one-time purchase in micro-units. If no full price
         * is known, it returns the only product price.
         */
        public long getFullPriceAmountMicros()
        {
            // Example: fullPriceMicros 9990000 with priceAmountMicros 7490000 returns 9990000;
            // without a readable fullPriceMicros the result is 7490000.
            if (fullPriceAmountMicros != null)
            {
                return fullPriceAmountMicros;
            }

            return getPriceAmountMicros();
        }

        @Nullable
        public DiscountDisplayInfo getDiscountDisplayInfo()
        {
            return discountDisplayInfo;
        }

        OneTimePurchaseOfferDetails(@NonNull JSONObject json)
            throws JSONException
        {
            this.formattedPrice = json.optString("formattedPrice");
            // An unreadable value is logged and stored as 0 micros rather than failing
            // construction, so a caller cannot tell a broken price from a zero one.
            this.priceAmountMicros = BigDecimalUtils.fromJsonStringAsLong(json, "priceAmountMicros")
                .getRightOr(error -> {
                    Logger.error(error);
                    return 0L;
                });
            this.priceCurrencyCode = json.optString("priceCurrencyCode");
            this.offerIdToken = json.optString("offerIdToken");
            this.offerId = json.optString("offerId");

            JSONArray tagsArray = json.optJSONArray("offerTags");
            if (tagsArray != null && tagsArray.length() > 0)
            {
                ArrayList<String> tags = new ArrayList<>(8);
                for (int i = 0; i < tagsArray.length(); ++i)
                {
                    tags.add(tagsArray.getString(i));
                }
                tags.trimToSize();
                this.offerTags = tags;
            }
            else
            {
                this.offerTags = Collections.emptyList();
            }

            // getRightOr with a null Long turns any error into null without logging, unlike
            // priceAmountMicros above.
            this.fullPriceAmountMicros = BigDecimalUtils.fromJsonStringAsLong(json,
                "fullPriceMicros").getRightOr((Long) null);

            // A present but unparseable discountDisplayInfo is logged and stored as null; an
            // absent one becomes null with no log.
            this.discountDisplayInfo = Optional.ofNullable(json.optJSONObject("discountDisplayInfo"))
                .flatMap(v -> DiscountDisplayInfo.parse(v).fold(error -> {
                    Logger.error(error);
                    return Optional.empty();
                }, Optional::of))
                .orElse(null);

            // validTimeWindow, limitedQuantityInfo and preorderDetails are each built only when
            // their key holds a JSON object, and are otherwise null.
            final JSONObject validTimeWindowObject = json.optJSONObject("validTimeWindow");
            this.validTimeWindow = (validTimeWindowObject != null) ?
                new ValidTimeWindow(validTimeWindowObject) : null;

            final JSONObject limitedQuantityInfoObject = json.optJSONObject("limitedQuantityInfo");
            this.limitedQuantityInfo = (limitedQuantityInfoObject != null) ?
                new LimitedQuantityInfo(limitedQuantityInfoObject) : null;

            final JSONObject preorderDetailsObject = json.optJSONObject("preorderDetails");
            this.preorderDetails = (preorderDetailsObject != null) ?
                new PreorderDetails(preorderDetailsObject) : null;
        }
    }

    /**
     * A price read from {@code formattedPrice}, {@code priceAmountMicros} and
     * {@code priceCurrencyCode}.
     */
    public static final class Price
    {
        @NonNull private final String formattedPrice;
        private final long priceAmountMicros;
        @NonNull private final String priceCurrencyCode;

        @NonNull
        public String getFormattedPrice()
        {
            return formattedPrice;
        }

        public long getPriceAmountMicros()
        {
            return priceAmountMicros;
        }

        @NonNull
        public String getPriceCurrencyCode()
        {
            return priceCurrencyCode;
        }

        @NonNull
        @Override
        public String toString()
        {
            return "Price{" +
                  "formattedPrice='" + formattedPrice + '\'' +
                ", priceAmountMicros=" + priceAmountMicros +
                ", priceCurrencyCode='" + priceCurrencyCode + '\'' +
            '}';
        }

        /**
         * Used for bundle totals and content prices, with the same read rules as
         * OneTimePurchaseOfferDetails: an unreadable amount is logged and becomes 0, and missing
         * strings become empty.
         */
        Price(@NonNull JSONObject json)
        {
            this.formattedPrice = json.optString("formattedPrice");
            this.priceAmountMicros = BigDecimalUtils.fromJsonStringAsLong(json, "priceAmountMicros")
                .getRightOr(error -> {
                    Logger.error(error);
                    return 0L;
                });
            this.priceCurrencyCode = json.optString("priceCurrencyCode");
        }
    }

    /**
     * Contents of a bundle.
     */
    public static final class BundleDetails
    {
        public enum Type
        {
            STANDARD,
            VIRTUAL_CURRENCY_PACKAGE,
            PARTNER_SIDE_CONTENT,

            /**
             * Unrecognized bundle type
             */
            UNKNOWN;

            /**
             * Matching ignores case, so Standard and STANDARD both give STANDARD. null, the empty
             * string from a missing key, and any other value give UNKNOWN.
             */
            @NonNull
            static Type fromCatalogType(@Nullable String catalogBundleType)
            {
                if ("standard".equalsIgnoreCase(catalogBundleType))
                {
                    return STANDARD;
                }
                else if ("virtual_currency_package".equalsIgnoreCase(catalogBundleType))
                {
                    return VIRTUAL_CURRENCY_PACKAGE;
                }
                else if ("partner_side_content".equalsIgnoreCase(catalogBundleType))
                {
                    return PARTNER_SIDE_CONTENT;
                }
                else
                {
                    return UNKNOWN;
                }
            }
        }

        @NonNull
        private final Type bundleType;

        // Null when the JSON has no totalContentPrice
        @Nullable
        private final Price totalContentPrice;

        // Never null; empty when the JSON has no contents
        @NonNull
        private final List<ContentItem> contents;

        @NonNull
        public Type getBundleType() { return bundleType; }

        @Nullable
        public Price getTotalContentPrice() { return totalContentPrice; }

        @NonNull
        public List<ContentItem> getContents() { return contents; }

        /**
         * Linear search over the top-level contents only; nested ContentItem contents are not
         * searched, and the first match wins when skus repeat. Searching for an empty string
         * matches items whose JSON had no sku.
         */
        @Nullable
        public ContentItem getContent(@NonNull String sku)
        {
            for (ContentItem item : contents)
            {
                if (item.getSku().equals(sku)) return item;
            }

            return null;
        }

        @NonNull
        @Override
        public String toString()
        {
            return "BundleDetails{" +
                "bundleType=" + bundleType +
                ", totalContentPrice=" + totalContentPrice +
                ", contents=" + contents +
            '}';
        }

        /**
         * contents is wrapped as unmodifiable here, unlike the lists kept by ProductDetails. A
         * contents entry that is not a JSON object makes getJSONObject throw JSONException.
         */
        BundleDetails(@NonNull JSONObject json)
            throws JSONException
        {
            this.bundleType = BundleDetails.Type.fromCatalogType(
                json.optString("bundleType"));
            JSONObject priceJson = json.optJSONObject("totalContentPrice");
            this.totalContentPrice = (priceJson != null) ?
                new Price(priceJson) : null;
            JSONArray contentsArray = json.optJSONArray("contents");
            if (contentsArray != null && contentsArray.length() > 0)
            {
                final var list = new ArrayList<ContentItem>(contentsArray.length());
                for (int i = 0; i < contentsArray.length(); ++i)
                {
                    list.add(new ContentItem(contentsArray.getJSONObject(i)));
                }
                list.trimToSize();

                this.contents = Collections.unmodifiableList(list);
            }
            else
            {
                this.contents = Collections.emptyList();
            }
        }
    }

    public static final class ContentItem
    {
        public enum Type
        {
            VIRTUAL_GOOD(PrivonorItemType.VIRTUAL_GOOD),
            VIRTUAL_CURRENCY(PrivonorItemType.VIRTUAL_CURRENCY),
            BUNDLE(PrivonorItemType.BUNDLE),
            UNKNOWN(null);

            @Nullable private final PrivonorItemType privonorItemType;

            /**
             * Parses the catalog string into a PrivonorItemType and returns the constant holding
             * that same value, compared by identity. An unparseable string, or a type with no
             * matching constant, gives UNKNOWN.
             */
            @NonNull
            static Type fromCatalogType(@Nullable String catalogType)
            {
                return PrivonorItemType.parse(catalogType).fold(matchingPrivonorItemType -> {
                    for (Type type : Type.values())
                    {
                        if (type.privonorItemType == matchingPrivonorItemType)
                        {
                            return type;
                        }
                    }
                    return UNKNOWN;
                }, () -> UNKNOWN);
            }

            Type(@Nullable PrivonorItemType privonorItemType)
            {
                this.privonorItemType = privonorItemType;
            }
        }

        @NonNull private final String sku;
        @NonNull private final Type type;
        @NonNull private final String name;
        @NonNull private final String description;
        @NonNull private final String iconUrl;
        private final int quantity;

        // Null when the JSON has no price
        @Nullable private final Price price;

        // Never null; empty when the JSON has no contents
        @NonNull
        private final List<ContentItem> contents;

        @NonNull
        public String getSku() { return sku; }

        @NonNull
        public Type getType() { return type; }

        @NonNull
        public String getName() { return name; }

        @NonNull
        public String getDescription() { return description; }

        @NonNull
        public String getIconUrl() { return iconUrl; }

        public int getQuantity() { return quantity; }

        @Nullable
        public Price getPrice() { return price; }

        @NonNull
        public List<ContentItem> getContents() { return contents; }

        @NonNull
        @Override
        public String toString()
        {
            // Nested contents are left out of this text, so a BundleDetails string shows only one
            // level of items.
            return "ContentItem{" +
                "sku='" + sku + '\'' +
                ", type=" + type +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", iconUrl='" + iconUrl + '\'' +
                ", quantity=" + quantity +
                ", price=" + price +
            '}';
        }

        /**
         * Recursive: each nested contents entry is built the same way, with no depth limit other
         * than the input itself. quantity reads as 1 when the key is absent, and a missing price
         * leaves price null.
         */
        ContentItem(@NonNull JSONObject json)
            throws JSONException
        {
            this.sku = json.optString("sku");
            this.type = Type.fromCatalogType(json.optString("type"));
            this.name = json.optString("name");
            this.description = json.optString("description");
            this.iconUrl = json.optString("iconUrl");
            this.quantity = json.optInt("quantity", 1);
            JSONObject priceJson = json.optJSONObject("price");
            this.price = (priceJson != null) ?
                new Price(priceJson) : null;
            JSONArray contentsArray = json.optJSONArray("contents");
            if (contentsArray != null && contentsArray.length() > 0)
            {
                final var list = new ArrayList<ContentItem>(contentsArray.length());
                for (int i = 0; i < contentsArray.length(); ++i)
                {
                    list.add(new ContentItem(contentsArray.getJSONObject(i)));
                }
                list.trimToSize();

                this.contents = Collections.unmodifiableList(list);
            }
            else
            {
                this.contents = Collections.emptyList();
            }
        }
    }
}
