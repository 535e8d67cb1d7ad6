/*
 * Turns the user-inventory endpoints of a project API into asynchronous calls and parses their
 * JSON replies into read-only value objects. Each method in Api builds a project URL tagged with a
 * fixed platform parameter, lets the base class decorate the request with the auth token, and
 * hands it to a sender with a parser callback. Inventory, TimeLimitedItems and VirtualBalance
 * parse an "items" array one entry at a time, logging and dropping entries that fail, so the list
 * itself always parses. The three enums map wire strings to constants, case-insensitively, and
 * leave unknown values unset.
 */
package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

final class InventoryApi {

  /**
   * Only a namespace for the nested types, so it is never instantiated.
   */
  private InventoryApi() {
    // do nothing
  }

  /**
   * Stateless beyond the analytics passed to the base class. Each method returns a future holding
   * either an Error or the parsed result.
   */
  @AnyThread
  static final class Api extends PrivonorProjectApi {

    /**
     * Sent as the "platform" query parameter on every request built below.
     */
    @NonNull
    private static final String PLATFORM = "android_standalone";

    Api(@NonNull PrivonorApiAnalytics analytics) {
      super(analytics);
    }

    /**
     * Posts a JSON body with sku, quantity and instance_id to the consume endpoint. The success
     * side carries only Unit, because the sender is asked for no content.
     */
    @NonNull
    CompletableFuture<Either<Error, Unit>> consumeItemAsync(
        @NonNull ProjectId projectId,
        @NonNull AuthToken authToken,
        @NonNull String sku,
        @Nullable Long quantity,
        @Nullable String instanceId,
        @Nullable ExecutorService executorService
    ) {
      try {

        // A null quantity or instanceId is written as JSONObject.NULL, so the key is sent with an
        // explicit JSON null. Passing a plain null to org.json's put would drop the key from the
        // body.
        final JSONObject body;
        body = new JSONObject()
            .put("sku", sku)
            .put("quantity", (quantity == null) ? JSONObject.NULL : quantity)
            .put("instance_id", (instanceId == null) ? JSONObject.NULL : instanceId);

        final HttpUrl url;
        url = newProjectUrlBuilder(projectId, "user/inventory/item/consume")
            .addQueryParameter("platform", PLATFORM)
            .build();

        final Request.Builder requestBuilder;
        requestBuilder = new Request.Builder()
            .url(url)
            .post(RequestBody.create(body.toString(), JSON_MEDIA_TYPE));

        // Runs before build() so whatever it adds to the builder, such as auth from authToken,
        // ends up in the built request.
        decorateRequest(requestBuilder, authToken);

        return Server.sendForNoContent(
            requestBuilder.build(), "InventoryConsumeItem",
            "Failed to consume an item", executorService
        );

      } catch (Exception e) {
        // Any exception raised while building the body, URL or request becomes an
        // already-completed future holding a Left. Callers get a failed result rather than a
        // thrown exception, and the message includes the sku.
        return FutureUtils.completedAsLeft(Error.of(e,
            "Failed to consume an item (sku=%s)", sku
        ));
      }
    }

    /**
     * Fetches one page of inventory items with a GET request. limit and offset are passed through
     * unchecked; for example, limit 50 and offset 100 give
     * ?limit=50&offset=100&platform=android_standalone.
     */
    @NonNull
    CompletableFuture<Either<Error, Inventory>> queryInventoryAsync(
        @NonNull ProjectId projectId,
        @NonNull AuthToken authToken,
        int limit,
        int offset,
        @Nullable ExecutorService executorService
    ) {
      try {

        final HttpUrl url;
        url = newProjectUrlBuilder(projectId, "user/inventory/items")
            .addQueryParameter("limit", String.valueOf(limit))
            .addQueryParameter("offset", String.valueOf(offset))
            .addQueryParameter("platform", PLATFORM)
            .build();

        final Request.Builder requestBuilder;
        requestBuilder = new Request.Builder()
            .url(url);

        decorateRequest(requestBuilder, authToken);

        // The lambda turns the reply's JSON object into an Inventory. Inventory.parse always
        // returns Right, so parsing adds no failure beyond whatever the sender itself reports.
        return sendForProjectJson(
            requestBuilder.build(), "InventoryGetItems",
            jsonObject -> Inventory.parse(Json.of(jsonObject)),
            "Failed to fetch inventory items", executorService
        );

      } catch (Exception e) {
        return FutureUtils.completedAsLeft(Error.of(e,
            "Failed to fetch inventory items"
        ));
      }
    }

    /**
     * Same GET pattern as the inventory query, without paging parameters, parsed into
     * TimeLimitedItems.
     */
    @NonNull
    CompletableFuture<Either<Error, TimeLimitedItems>> queryTimeLimitedItemsAsync(
        @NonNull ProjectId projectId,
        @NonNull AuthToken authToken,
        @Nullable ExecutorService executorService
    ) {
      try {

        final HttpUrl url;
        url = newProjectUrlBuilder(projectId, "user/time_limited_items")
            .addQueryParameter("platform", PLATFORM)
            .build();

        final Request.Builder requestBuilder;
        requestBuilder = new Request.Builder()
            .url(url);

        decorateRequest(requestBuilder, authToken);

        return sendForProjectJson(
            requestBuilder.build(), "InventoryGetTimeLimitedItems",
            jsonObject -> TimeLimitedItems.parse(Json.of(jsonObject)),
            "Failed to fetch time-limited items", executorService
        );

      } catch (Exception e) {
        return FutureUtils.completedAsLeft(Error.of(e,
            "Failed to fetch time-limited items"
        ));
      }
    }

    /**
     * Same GET pattern, parsed into VirtualBalance; errors are wrapped the same way as in the
     * other queries.
     */
    @NonNull
    CompletableFuture<Either<Error, VirtualBalance>> queryVirtualBalanceAsync(
        @NonNull ProjectId projectId,
        @NonNull AuthToken authToken,
        @Nullable ExecutorService executorService
    ) {
      try {

        final HttpUrl url;
        url = newProjectUrlBuilder(projectId, "user/virtual_currency_balance")
            .addQueryParameter("platform", PLATFORM)
            .build();

        final Request.Builder requestBuilder;
        requestBuilder = new Request.Builder()
            .url(url);

        decorateRequest(requestBuilder, authToken);

        return sendForProjectJson(
            requestBuilder.build(), "InventoryGetVirtualBalance",
            jsonObject -> VirtualBalance.parse(Json.of(jsonObject)),
            "Failed to fetch virtual currency balance", executorService
        );

      } catch (Exception e) {
        return FutureUtils.completedAsLeft(Error.of(e,
            "Failed to fetch virtual currency balance"
        ));
      }
    }
  }

  /**
   * Read-only list of time-limited items taken from the reply's "items" array.
   */
  static final class TimeLimitedItems {

    @NonNull
    private final List<TimeLimitedItem> items;

    private TimeLimitedItems(@NonNull List<TimeLimitedItem> items) {
      this.items = items;
    }

    @NonNull
    static Either<Error, TimeLimitedItems> parse(@NonNull final Json json) {
      final List<Json> itemsJson;
      itemsJson = json.getObjectArray("items");
      final List<TimeLimitedItem> items;
      items = new ArrayList<>(itemsJson.size());
      for (int idx = 0; idx < itemsJson.size(); ++idx) {
        final int itemIdx;
        // idx changes on every pass and so cannot be captured by the lambda; this effectively
        // final copy can. The +1 makes the log read "1/3" for the first of three entries.
        itemIdx = idx + 1;
        TimeLimitedItem.parse(itemsJson.get(idx)).voidFold(
            error -> {
              Logger.warnD("[Inventory] Failed to parse a time-limited item (%d/%d), skipping: %s",
                  itemIdx, itemsJson.size(), error.message
              );
            },
            items::add
        );
      }
      // Wrapped as unmodifiable, so the list that getItems hands out cannot be changed by callers.
      return Either.right(new TimeLimitedItems(
          Collections.unmodifiableList(items)
      ));
    }

    @NonNull
    List<TimeLimitedItem> getItems() {
      return items;
    }
  }

  /**
   * One time-limited entitlement. Only sku is guaranteed; every other field is null when absent or
   * unrecognised, and the getters expose those fields as Maybe.
   */
  static final class TimeLimitedItem {

    @NonNull
    private final String sku;

    @Nullable
    private final ItemType type;

    @Nullable
    private final String name;

    @Nullable
    private final String description;

    @Nullable
    private final String imageUrl;

    @Nullable
    private final Long expiredAt;

    @Nullable
    private final TimeLimitedItemStatus status;

    private TimeLimitedItem(
        @NonNull String sku,
        @Nullable ItemType type,
        @Nullable String name,
        @Nullable String description,
        @Nullable String imageUrl,
        @Nullable Long expiredAt,
        @Nullable TimeLimitedItemStatus status
    ) {
      this.sku = sku;
      this.type = type;
      this.name = name;
      this.description = description;
      this.imageUrl = imageUrl;
      this.expiredAt = expiredAt;
      this.status = status;
    }

    @NonNull
    static Either<Error, TimeLimitedItem> parse(@NonNull final Json json) {
      return json.getString("sku", () -> {
        return Error.of("Time-limited item is missing `sku`");
      }).mapRight(sku -> {
        return new TimeLimitedItem(
            sku,
            ItemType.parse(json.getString("type").orElse(null)).orElse(null),
            json.getString("name").orElse(null),
            json.getString("description").orElse(null),
            json.getString("image_url").orElse(null),
            json.getLong("expired_at").orElse(null),
            TimeLimitedItemStatus.parse(json.getString("status").orElse(null)).orElse(null)
        );
      });
    }

    @NonNull
    Maybe<String> getDescription() {
      return Maybe.ofNullable(description);
    }

    @NonNull
    Maybe<Long> getExpiredAt() {
      return Maybe.ofNullable(expiredAt);
    }

    @NonNull
    Maybe<String> getImageUrl() {
      return Maybe.ofNullable(imageUrl);
    }

    @NonNull
    Maybe<String> getName() {
      return Maybe.ofNullable(name);
    }

    @NonNull
    String getSku() {
      return sku;
    }

    @NonNull
    Maybe<TimeLimitedItemStatus> getStatus() {
      return Maybe.ofNullable(status);
    }

    @NonNull
    Maybe<ItemType> getType() {
      return Maybe.ofNullable(type);
    }
  }

  /**
   * Read-only list of currency and item balances taken from the reply's "items" array.
   */
  static final class VirtualBalance {

    @NonNull
    private final List<VirtualBalanceItem> items;

    private VirtualBalance(@NonNull List<VirtualBalanceItem> items) {
      this.items = items;
    }

    @NonNull
    static Either<Error, VirtualBalance> parse(@NonNull final Json json) {
      final List<Json> itemsJson;
      itemsJson = json.getObjectArray("items");
      final List<VirtualBalanceItem> items;
      items = new ArrayList<>(itemsJson.size());
      for (int idx = 0; idx < itemsJson.size(); ++idx) {
        final int itemIdx;
        itemIdx = idx + 1;
        VirtualBalanceItem.parse(itemsJson.get(idx)).voidFold(
            error -> {
              Logger.warnD("[Inventory] Failed to parse a virtual balance item (%d/%d), skipping: %s",
                  itemIdx, itemsJson.size(), error.message
              );
            },
            items::add
        );
      }
      return Either.right(new VirtualBalance(
          Collections.unmodifiableList(items)
      ));
    }

    @NonNull
    List<VirtualBalanceItem> getItems() {
      return items;
    }
  }

  /**
   * One balance line. Unlike the other item types, amount is required, so it is kept as a
   * primitive long that is always set.
   */
  static final class VirtualBalanceItem {

    @NonNull
    private final String sku;

    @Nullable
    private final ItemType type;

    @Nullable
    private final String name;

    private final long amount;

    @Nullable
    private final String description;

    @Nullable
    private final String imageUrl;

    private VirtualBalanceItem(
        @NonNull String sku,
        @Nullable ItemType type,
        @Nullable String name,
        long amount,
        @Nullable String description,
        @Nullable String imageUrl
    ) {
      this.sku = sku;
      this.type = type;
      this.name = name;
      this.amount = amount;
      this.description = description;
      this.imageUrl = imageUrl;
    }

    @NonNull
    static Either<Error, VirtualBalanceItem> parse(@NonNull final Json json) {
      return json.getString("sku", () -> {
        return Error.of("Virtual balance item is missing `sku`");
      }).flatMapRight(sku -> {
        return json.getLong("amount", () -> {
          return Error.of("Virtual balance item is missing `amount` (sku=%s)", sku);
        }).mapRight(amount -> {
          return new VirtualBalanceItem(
              sku,
              ItemType.parse(json.getString("type").orElse(null)).orElse(null),
              json.getString("name").orElse(null),
              amount,
              json.getString("description").orElse(null),
              json.getString("image_url").orElse(null)
          );
        });
      });
    }

    long getAmount() {
      return amount;
    }

    @NonNull
    Maybe<String> getDescription() {
      return Maybe.ofNullable(description);
    }

    @NonNull
    Maybe<String> getImageUrl() {
      return Maybe.ofNullable(imageUrl);
    }

    @NonNull
    Maybe<String> getName() {
      return Maybe.ofNullable(name);
    }

    @NonNull
    String getSku() {
      return sku;
    }

    @NonNull
    Maybe<ItemType> getType() {
      return Maybe.ofNullable(type);
    }
  }

  /**
   * Read-only page of inventory items taken from the reply's "items" array.
   */
  static final class Inventory {

    @NonNull
    private final List<InventoryItem> items;

    private Inventory(@NonNull List<InventoryItem> items) {
      this.items = items;
    }

    @NonNull
    static Either<Error, Inventory> parse(@NonNull final Json json) {
      final List<Json> itemsJson;
      itemsJson = json.getObjectArray("items");
      final List<InventoryItem> items;
      items = new ArrayList<>(itemsJson.size());
      for (int idx = 0; idx < itemsJson.size(); ++idx) {
        final int itemIdx;
        itemIdx = idx + 1;
        InventoryItem.parse(itemsJson.get(idx)).voidFold(
            error -> {
              Logger.warnD("[Inventory] Failed to parse an item (%d/%d), skipping: %s",
                  itemIdx, itemsJson.size(), error.message
              );
            },
            items::add
        );
      }
      return Either.right(new Inventory(
          Collections.unmodifiableList(items)
      ));
    }

    @NonNull
    List<InventoryItem> getItems() {
      return items;
    }
  }

  /**
   * One inventory entry with its optional metadata, group memberships and attributes. The groups
   * and attributes lists are never null, though they may be empty.
   */
  static final class InventoryItem {

    /**
     * Group membership of an item; both fields are optional and come straight from the JSON.
     */
    static final class Group {

      @Nullable
      private final String externalId;

      @Nullable
      private final String name;

      private Group(@Nullable String externalId, @Nullable String name) {
        this.externalId = externalId;
        this.name = name;
      }

      @NonNull
      static Group of(@NonNull final Json json) {
        return new Group(
            json.getString("external_id").orElse(null),
            json.getString("name").orElse(null)
        );
      }

      @NonNull
      Maybe<String> getExternalId() {
        return Maybe.ofNullable(externalId);
      }

      @NonNull
      Maybe<String> getName() {
        return Maybe.ofNullable(name);
      }
    }

    /**
     * Named attribute of an item together with its list of values.
     */
    static final class ItemAttribute {

      @Nullable
      private final String externalId;

      @Nullable
      private final String name;

      @NonNull
      private final List<AttributeValue> values;

      private ItemAttribute(
          @Nullable String externalId,
          @Nullable String name,
          @NonNull List<AttributeValue> values
      ) {
        this.externalId = externalId;
        this.name = name;
        this.values = values;
      }

      @NonNull
      static ItemAttribute of(@NonNull final Json json) {
        final List<Json> valuesJson;
        valuesJson = json.getObjectArray("values");
        final List<AttributeValue> values;
        values = new ArrayList<>(valuesJson.size());
        for (Json valueJson : valuesJson) {
          values.add(AttributeValue.of(valueJson));
        }
        return new ItemAttribute(
            json.getString("external_id").orElse(null),
            json.getString("name").orElse(null),
            Collections.unmodifiableList(values)
        );
      }

      @NonNull
      Maybe<String> getExternalId() {
        return Maybe.ofNullable(externalId);
      }

      @NonNull
      Maybe<String> getName() {
        return Maybe.ofNullable(name);
      }

      @NonNull
      List<AttributeValue> getValues() {
        return values;
      }
    }

    /**
     * A single attribute value; both fields are optional strings.
     */
    static final class AttributeValue {

      @Nullable
      private final String externalId;

      @Nullable
      private final String value;

      private AttributeValue(@Nullable String externalId, @Nullable String value) {
        this.externalId = externalId;
        this.value = value;
      }

      @NonNull
      static AttributeValue of(@NonNull final Json json) {
        return new AttributeValue(
            json.getString("external_id").orElse(null),
            json.getString("value").orElse(null)
        );
      }

      @NonNull
      Maybe<String> getExternalId() {
        return Maybe.ofNullable(externalId);
      }

      @NonNull
      Maybe<String> getValue() {
        return Maybe.ofNullable(value);
      }
    }

    @NonNull
    private final String sku;

    @Nullable
    private final String instanceId;

    @Nullable
    private final ItemType type;

    @Nullable
    private final String name;

    @Nullable
    private final Long quantity;

    @Nullable
    private final String description;

    @Nullable
    private final String imageUrl;

    @NonNull
    private final List<Group> groups;

    @NonNull
    private final List<ItemAttribute> attributes;

    @Nullable
    private final Long remainingUses;

    @Nullable
    private final VirtualItemType virtualItemType;

    private InventoryItem(
        @NonNull String sku,
        @Nullable String instanceId,
        @Nullable ItemType type,
        @Nullable String name,
        @Nullable Long quantity,
        @Nullable String description,
        @Nullable String imageUrl,
        @NonNull List<Group> groups,
        @NonNull List<ItemAttribute> attributes,
        @Nullable Long remainingUses,
        @Nullable VirtualItemType virtualItemType
    ) {
      this.sku = sku;
      this.instanceId = instanceId;
      this.type = type;
      this.name = name;
      this.quantity = quantity;
      this.description = description;
      this.imageUrl = imageUrl;
      this.groups = groups;
      this.attributes = attributes;
      this.remainingUses = remainingUses;
      this.virtualItemType = virtualItemType;
    }

    @NonNull
    static Either<Error, InventoryItem> parse(@NonNull final Json json) {
      return json.getString("sku", () -> Error.of("Inventory item is missing `sku`"))
          .mapRight(sku -> {

            final List<Json> groupsJson;
            groupsJson = json.getObjectArray("groups");
            final List<Group> groups;
            groups = new ArrayList<>(groupsJson.size());
            for (Json groupJson : groupsJson) {
              groups.add(Group.of(groupJson));
            }

            final List<Json> attributesJson;
            attributesJson = json.getObjectArray("attributes");
            final List<ItemAttribute> attributes;
            attributes = new ArrayList<>(attributesJson.size());
            for (Json attributeJson : attributesJson) {
              attributes.add(ItemAttribute.of(attributeJson));
            }

            // Scalar fields that are absent become null. type and virtual_item_type strings that
            // do not match a known constant also become null, after a warning.
            return new InventoryItem(
                sku,
                json.getString("instance_id").orElse(null),
                ItemType.parse(json.getString("type").orElse(null)).orElse(null),
                json.getString("name").orElse(null),
                json.getLong("quantity").orElse(null),
                json.getString("description").orElse(null),
                json.getString("image_url").orElse(null),
                Collections.unmodifiableList(groups),
                Collections.unmodifiableList(attributes),
                json.getLong("remaining_uses").orElse(null),
                VirtualItemType.parse(json.getString("virtual_item_type").orElse(null)).orElse(null)
            );

          });
    }

    @NonNull
    List<ItemAttribute> getAttributes() {
      return attributes;
    }

    @NonNull
    Maybe<String> getDescription() {
      return Maybe.ofNullable(description);
    }

    @NonNull
    List<Group> getGroups() {
      return groups;
    }

    @NonNull
    Maybe<String> getImageUrl() {
      return Maybe.ofNullable(imageUrl);
    }

    @NonNull
    Maybe<String> getInstanceId() {
      return Maybe.ofNullable(instanceId);
    }

    @NonNull
    Maybe<String> getName() {
      return Maybe.ofNullable(name);
    }

    @NonNull
    Maybe<Long> getQuantity() {
      return Maybe.ofNullable(quantity);
    }

    @NonNull
    Maybe<Long> getRemainingUses() {
      return Maybe.ofNullable(remainingUses);
    }

    @NonNull
    String getSku() {
      return sku;
    }

    @NonNull
    Maybe<ItemType> getType() {
      return Maybe.ofNullable(type);
    }

    @NonNull
    Maybe<VirtualItemType> getVirtualItemType() {
      return Maybe.ofNullable(virtualItemType);
    }
  }

  /**
   * Wire names for item types, each paired with the matching public PrivonorItemType that
   * getPrivonorItemType returns.
   */
  enum ItemType {
    VIRTUAL_GOOD("virtual_good", PrivonorItemType.VIRTUAL_GOOD),
    VIRTUAL_CURRENCY("virtual_currency", PrivonorItemType.VIRTUAL_CURRENCY);

    @NonNull
    private final String value;

    @NonNull
    private final PrivonorItemType privonorItemType;

    ItemType(String value, PrivonorItemType privonorItemType) {
      this.value = value;
      this.privonorItemType = privonorItemType;
    }

    /**
     * Matches case-insensitively, so "Virtual_Good" gives VIRTUAL_GOOD.
     */
    @NonNull
    static Maybe<ItemType> parse(@Nullable String value) {
      // Null or empty input means the field was absent, so none is returned without logging.
      if (value == null || value.isEmpty()) {
        return Maybe.none();
      }
      for (ItemType type : values()) {
        if (type.value.equalsIgnoreCase(value)) {
          return Maybe.of(type);
        }
      }
      // Only non-empty strings matching no constant reach this warning, for example "bundle". The
      // caller then stores null.
      Logger.warn("[Inventory] Couldn't map `type`"
          + " to a known item type, leaving it unset"
          + " (type=%s)", value);
      return Maybe.none();
    }

    @NonNull
    PrivonorItemType getPrivonorItemType() {
      return privonorItemType;
    }
  }

  /**
   * Status strings of a time-limited item. Parsing follows the same rules as ItemType:
   * case-insensitive, none for absent input, warn and none for unknown values.
   */
  enum TimeLimitedItemStatus {
    NONE("none"),
    ACTIVE("active"),
    EXPIRED("expired");

    @NonNull
    private final String value;

    TimeLimitedItemStatus(String value) {
      this.value = value;
    }

    @NonNull
    static Maybe<TimeLimitedItemStatus> parse(@Nullable String value) {
      if (value == null || value.isEmpty()) {
        return Maybe.none();
      }
      for (TimeLimitedItemStatus status : values()) {
        if (status.value.equalsIgnoreCase(value)) {
          return Maybe.of(status);
        }
      }
      Logger.warn("[Inventory] Couldn't map `status`"
          + " to a known time-limited item status, leaving it unset"
          + " (status=%s)", value);
      return Maybe.none();
    }
  }

  /**
   * Virtual item kinds. parse follows the same case-insensitive, warn-on-unknown rules as the
   * other enums.
   */
  enum VirtualItemType {
    CONSUMABLE("consumable"),
    NON_CONSUMABLE("non_consumable"),
    /**
     * The wire value differs from the constant name: "non_renewing_subscription" maps to
     * TIME_LIMITED_ITEM.
     */
    TIME_LIMITED_ITEM("non_renewing_subscription");

    @NonNull
    private final String value;

    VirtualItemType(String value) {
      this.value = value;
    }

    @NonNull
    static Maybe<VirtualItemType> parse(@Nullable String value) {
      if (value == null || value.isEmpty()) {
        return Maybe.none();
      }
      for (VirtualItemType type : values()) {
        if (type.value.equalsIgnoreCase(value)) {
          return Maybe.of(type);
        }
      }
      Logger.warn("[Inventory] Couldn't map `virtual_item_type`"
          + " to a known virtual item type, leaving it unset"
          + " (virtual_item_type=%s)", value);
      return Maybe.none();
    }
  }
}
