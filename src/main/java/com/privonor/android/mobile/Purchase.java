package com.privonor.android.mobile;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a one-time purchase that has been made.
 */
public final class Purchase {

  // region [Static API]

  @Retention(RetentionPolicy.SOURCE)
  public @interface PurchaseState {
    /** Purchase state is unknown. */
    int UNSPECIFIED_STATE = 0;

    /** The user has completed the purchase and the purchased product is ready for the user to be consumed.*/
    int PURCHASED = 1;

    /** The user has started the purchase process for the product but the final state of the purchase is pending. */
    int PENDING = 2;
  }

  // endregion [Static API]

  // region [Constants]

  private static final String FIELD_PURCHASE_EVENT_ID = "purchaseEventId";
  private static final String FIELD_TRACKING_ID = "trackingId";

  // endregion [Constants]

  // region [Constructors]

  /**
   * Created a new instance of the {@code Purchase} class.
   *
   * @param jsonPurchaseInfo String in JSON format that contains sensitive purchase data (like purchase token).
   * @param signature Signature for new {@code Purchase} object.
   *
   * @throws JSONException Thrown when {@code jsonPurchaseInfo} is not in JSON format.
   */
  private Purchase(@NonNull String jsonPurchaseInfo, @NonNull String signature) throws JSONException {
    this.jsonPurchaseInfo = jsonPurchaseInfo;
    this.signature = signature;
    // Parsing here makes malformed input fail construction with JSONException. The raw string is
    // still kept verbatim, because equals, hashCode and getOriginalJson work on it rather than on
    // the parsed copy.
    this.json = new JSONObject(this.jsonPurchaseInfo);
  }

  // endregion [Constructors]

  // region [Fields]

  private final String jsonPurchaseInfo;
  private final String signature;
  private final JSONObject json;

  // endregion [Fields]

  // region [Internal API]

  @NonNull
  private ArrayList<String> asProductIds() {
    // An array under "productIds" wins over a single "productId". If "productIds" exists but is
    // not an array, the list stays empty and "productId" is not read. With neither key the result
    // is empty.
    final ArrayList<String> ids = new ArrayList<>();
    if (json.has("productIds")) {
      final JSONArray jsonIds = json.optJSONArray("productIds");
      if (jsonIds != null) {
        for (int i = 0; i < jsonIds.length(); i++) {
          ids.add(jsonIds.optString(i));
        }
      }
    }
    else if (json.has("productId")) {
      ids.add(json.optString("productId"));
    }
    return ids;
  }

  /**
   * Builds the purchase JSON and pairs it with the signature text. Null or empty strings, null
   * numbers and a quantity below 1 are left out, so the getters fall back to their defaults. Any
   * failure comes back as a left value instead of being thrown.
   */
  @NonNull
  static Either<Error, Purchase> create(
      @Nullable String inventoryProductId,
      int inventoryQuantity,
      @NonNull UUID signature,
      @Nullable Long orderId,
      @Nullable Long originalOrderId,
      @Nullable String developerPayload,
      @Nullable String externalTransactionId,
      @Nullable String obfuscatedAccountId,
      @Nullable String obfuscatedProfileId,
      @Nullable String trackingId,
      @Nullable Integer purchaseEventId,
      @Nullable String purchaseToken
  ) {
    try {
      // A newly built purchase always starts unacknowledged.
      final JSONObject obj = new JSONObject().put("acknowledged", false);
      if (!TextUtils.isEmpty(purchaseToken)) {
        obj.put("purchaseToken", purchaseToken);
      }
      if (!TextUtils.isEmpty(inventoryProductId)) {
        obj.put("productId", inventoryProductId); // inventory product id
      }
      if (inventoryQuantity >= 1) {
        obj.put("quantity", inventoryQuantity);
      }
      if (orderId != null) {
        // Stored as a JSON number; getOrderId reads it back through optString, so 42 comes back as
        // "42".
        obj.put("orderId", orderId);
      }
      if (originalOrderId != null) {
        obj.put("originalOrderId", originalOrderId);
      }
      if (!TextUtils.isEmpty(developerPayload)) {
        obj.put("developerPayload", developerPayload);
      }
      if (!TextUtils.isEmpty(externalTransactionId)) {
        obj.put("externalTransactionId", externalTransactionId);
      }
      if (!TextUtils.isEmpty(obfuscatedAccountId)) {
        obj.put("obfuscatedAccountId", obfuscatedAccountId);
      }
      if (!TextUtils.isEmpty(obfuscatedProfileId)) {
        obj.put("obfuscatedProfileId", obfuscatedProfileId);
      }
      if (!TextUtils.isEmpty(trackingId)) {
        obj.put(FIELD_TRACKING_ID, trackingId);
      }
      if (purchaseEventId != null) {
        obj.put(FIELD_PURCHASE_EVENT_ID, purchaseEventId);
      }
      return Either.right(new Purchase(obj.toString(), signature.toString()));
    }
    catch (Exception e) {
      return Either.left(Error.of(e, "Failed to encode a purchase token"));
    }
  }

  /**
   * The purchase token is derived from the product, order ids and quantity first; if that fails,
   * create is never called. Errors from either step become a BillingResult.
   */
  @NonNull
  static Either<BillingResult, Purchase> createForPrivonor(
      @NonNull NonEmptyString inventoryProductId,
      int inventoryQuantity,
      @NonNull UUID signature,
      @Nullable Long orderId,
      @Nullable Long originalOrderId,
      @Nullable String developerPayload,
      @Nullable String externalTransactionId,
      @Nullable String obfuscatedAccountId,
      @Nullable String obfuscatedProfileId,
      @Nullable String trackingId,
      @Nullable Integer purchaseEventId
  ) {
    return DecodedPurchaseToken.forPrivonor(inventoryProductId, orderId, originalOrderId, inventoryQuantity).deflate()
        .flatMapRight((purchaseToken) -> Purchase.create(
            inventoryProductId.getString(),
            inventoryQuantity,
            signature,
            orderId,
            originalOrderId,
            developerPayload,
            externalTransactionId,
            obfuscatedAccountId,
            obfuscatedProfileId,
            trackingId,
            purchaseEventId,
            purchaseToken
        ))
        .mapLeft(Error::toBillingResult)
    ;
  }

  /**
   * Name-based UUID over the UTF-8 text "partA:partB", so the same pair always gives the same
   * value; e.g. (12, 34) hashes "12:34". Logs and returns null instead of throwing.
   */
  @Nullable
  static UUID generateSignature(long partA, long partB) {
    try {
      return UUID.nameUUIDFromBytes((String.valueOf(partA) + ":" + partB).getBytes(StandardCharsets.UTF_8));
    }
    catch (Exception e) {
      Logger.errorD(Error.of(e, "Failed to generate a signature (partA=%d partB=%d)", partA, partB));
      return null;
    }
  }

  // endregion [Internal API]

  // region [Public API]

  /**
   * @param o Object that should be compared to current.
   *
   * @return True means that the objects o and current are equal.
   */
  @Override
  public boolean equals(@Nullable Object o) {
    if (this == o) {
      return true;
    }
    if (o instanceof Purchase) {
      boolean jsonEquality = TextUtils.equals(this.jsonPurchaseInfo, ((Purchase) o).getOriginalJson());
      boolean signatureEquality = TextUtils.equals(this.signature, ((Purchase) o).getSignature());
      return jsonEquality && signatureEquality;
    }
    return false;
  }

  /**
   * @return The obfuscated account and profile identifiers of this purchase,
   * <code>null</code> if neither of them is set.
   */
  @Nullable
  public AccountIdentifiers getAccountIdentifiers() {
    // Empty strings count as absent; null is returned only when both ids are missing or empty.
    String obfuscatedId = json.optString("obfuscatedAccountId");
    if (obfuscatedId.isEmpty()) {
      obfuscatedId = null;
    }
    String obfuscatedProfileId = json.optString("obfuscatedProfileId");
    if (obfuscatedProfileId.isEmpty()) {
      obfuscatedProfileId = null;
    }
    if (obfuscatedId == null && obfuscatedProfileId == null) {
      return null;
    }
    return new AccountIdentifiers(obfuscatedId, obfuscatedProfileId);
  }

  /**
   * @return The developer specific payload for this purchase.
   */
  @NonNull
  public String getDeveloperPayload() {
    return json.optString("developerPayload");
  }

  /**
   * @return The external transaction ID for this purchase.
   */
  @Nullable
  public String getExternalTransactionId() {
    return NonEmptyString.of(json.optString("externalTransactionId", ""))
        .map(NonEmptyString::getString)
        .orElse(null);
  }

  /**
   * @return The unique order identifier for this purchase.
   */
  @Nullable
  public String getOrderId() {
    final String orderId = json.optString("orderId");
    return TextUtils.isEmpty(orderId) ? null : orderId;
  }

  /**
   * @return The JSON string that corresponds to this purchase.
   */
  @NonNull
  public String getOriginalJson() {
    return jsonPurchaseInfo;
  }

  /**
   * @return The original unique order identifier for this purchase.
   */
  @Nullable
  public String getOriginalOrderId() {
    final String originalOrderId = json.optString("originalOrderId");
    return TextUtils.isEmpty(originalOrderId) ? null : originalOrderId;
  }

  /**
   * @return The application package from which the purchase originated.
   */
  @NonNull
  public String getPackageName() {
    return json.optString("packageName");
  }

  /**
   * @return The first product that was purchased.
   */
  @NonNull
  Maybe<String> getProduct() {
    final List<String> products = getProducts();
    // None when the purchase lists no products.
    return Maybe.when(!products.isEmpty(), () -> products.get(0));
  }

  /**
   * @return Gets products IDs of in-app products in this purchase.
   */
  @NonNull
  public List<String> getProducts() {
    return asProductIds();
  }

  @NonNull
  Maybe<Integer> getPurchaseEventId() {
    try {
      // getInt throws when the field is missing or not a number, which maps to none.
      return Maybe.of(json.getInt(FIELD_PURCHASE_EVENT_ID));
    }
    catch (Exception e) {
      return Maybe.none();
    }
  }

  /**
   * @return The state of the purchase.
   */
  @Purchase.PurchaseState
  public int getPurchaseState() {
    // A stored state of 4 marks a pending purchase; anything else counts as purchased.
    if (json.optInt("purchaseState", Purchase.PurchaseState.PURCHASED) == 4) {
      return Purchase.PurchaseState.PENDING;
    }
    return Purchase.PurchaseState.PURCHASED;
  }

  /**
   * @return The time the product was purchased, in milliseconds, starting from the UNIX epoch.
   */
  public long getPurchaseTime() {
    return json.optLong("purchaseTime");
  }

  /**
   * @return A token that uniquely identifies a purchase for a given product and user pair.
   */
  @NonNull
  public String getPurchaseToken() {
    return json.optString("purchaseToken");
  }

  /**
   * @return Quantity of the purchased product.
   */
  public int getQuantity() {
    // Defaults to 1 when absent, which is also what a purchase built by create with a quantity
    // below 1 reads back.
    return json.optInt("quantity", 1);
  }

  /**
   * @return A String containing the signature of the purchase data.
   */
  @NonNull
  public String getSignature() {
    return signature;
  }

  /**
   * @return The tracking id for this purchase event
   */
  @Nullable
  public String getTrackingId() {
    final String trackingId = json.optString(FIELD_TRACKING_ID);
    return TextUtils.isEmpty(trackingId) ? null : trackingId;
  }

  /**
   * @return A hash code value for the object at runtime.
   */
  @Override
  public int hashCode() {
    // Uses only the JSON string; objects equal under equals share that string, so they always hash
    // alike.
    return jsonPurchaseInfo.hashCode();
  }

  /**
   * @return True means the purchase has been acknowledged.
   */
  public boolean isAcknowledged() {
    return json.optBoolean("acknowledged", false);
  }

  /**
   * @return Auto-renewing state of the subscription.
   */
  public boolean isAutoRenewing() {
    return json.optBoolean("autoRenewing", false);
  }

  /** If {@code false} than user has made purchase, else user had received purchased product for free. */
  public boolean isFree() {
    // A purchase with no order id, or an empty one, counts as free.
    return getOrderId() == null;
  }

  /** Returns a human readable representation of this object. */
  @NonNull
  @Override
  public String toString() {
    return "Purchase. Json: " + jsonPurchaseInfo;
  }

  // endregion [Public API]

}
