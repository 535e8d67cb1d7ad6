package com.privonor.android.mobile;

import android.util.Base64;

import androidx.annotation.AnyThread;
import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Base for purchase tokens, which are Base64 text of a JSON object holding an SKU and a vendor
 * UUID.
 */
abstract class DecodedPurchaseToken {


    // C O N S T A N T S

    private static final String JSON_KEY_SKU = "sku";
    /**
     * The vendor UUID is written and read under the key "tag".
     */
    private static final String JSON_KEY_VENDOR_UUID = "tag";


    // F I E L D S

    @NonNull
    private final NonEmptyString skuNe;


    // C O N S T R U C T O R

    protected DecodedPurchaseToken(@NonNull NonEmptyString skuNe) {
        this.skuNe = skuNe;
    }


    // C H A I N   V A L I D A T O R

    @AnyThread
    @NonNull
    @CheckResult
    static Either<Error, JSONObject> createJson(@NonNull UUID vendor, @NonNull NonEmptyString sku) {
        try {
            return Either.right(new JSONObject()
                    .put(JSON_KEY_VENDOR_UUID, vendor.toString())
                    .put(JSON_KEY_SKU, sku.getString()));
        } catch (Exception e) {
            return Either.left(Error.of(e, "Failed to create a purchase token JSON"));
        }
    }


    /**
     * Null or empty raw gives Right(empty), not an error, and callers decide what that means.
     * Otherwise the result is Right(ParsedJson) or Left.
     */
    @NonNull
    static Either<Error, Optional<ParsedJson>> parseJson(@Nullable String raw, @NonNull UUID vendor, boolean mandatoryTag) {
        return OptionalUtils.fold(
                NonEmptyString.of(raw),
                ne -> {
                    try {
                        // The standard Base64 alphabet is used here, unlike the URL-safe one for
                        // JWTs.
                        final JSONObject json = new JSONObject(
                                new String(Base64.decode(ne.getString(), Base64.DEFAULT), StandardCharsets.UTF_8)
                        );

                        // The tag check runs first, so a wrong or missing mandatory tag is
                        // reported even when the SKU is also absent.
                        return OptionalUtils.fold(
                                OptionalUtils.fold(
                                        NonEmptyString.of(json.optString(JSON_KEY_VENDOR_UUID, ""))
                                                .map(s -> UUID.fromString(s.getString())),
                                            parsed -> {
                                                // A present tag must equal the given vendor. A
                                                // malformed UUID throws and ends in the catch below.
                                                if (parsed.equals(vendor)) {
                                                    return Optional.empty();
                                                }

                                                return Optional.of(Error.of("Purchase token has a wrong tag"));
                                            },
                                        () -> {
                                            // With mandatoryTag false, a token with no tag passes
                                            // on to the SKU check.
                                            if (mandatoryTag) {
                                                return Optional.of(Error.of("Purchase token tag is missing"));
                                            }

                                            return Optional.empty();
                                        }
                                ),
                                Either::left,
                                () -> OptionalUtils.fold(
                                        NonEmptyString.of(json.optString(JSON_KEY_SKU, "")),
                                        skuNe -> Either.right(Optional.of(new ParsedJson(skuNe, json))),
                                        () -> Either.left(Error.of("Purchase token doesn't have an SKU value"))
                                )
                        );
                    } catch (Exception e) {
                        // This catches bad Base64, bad JSON and bad UUID text alike.
                        return Either.left(Error.of(e, "Failed to parse decoded purchase token JSON"));
                    }
                },
                () -> Either.right(Optional.empty())
        );
    }

    @AnyThread
    @NonNull
    @CheckResult
    public static DecodedPurchaseTokenPrivonor forPrivonor(@NonNull NonEmptyString sku, @Nullable Long invoiceId, @Nullable Long originalOrderId, int quantity) {
        return new DecodedPurchaseTokenPrivonor(sku, invoiceId, originalOrderId, quantity);
    }

    @AnyThread
    @NonNull
    @CheckResult
    public static DecodedPurchaseTokenGooglePlay forGooglePlay(@NonNull NonEmptyString sku, @NonNull NonEmptyString payload) {
        return new DecodedPurchaseTokenGooglePlay(sku, payload);
    }


    // P U B L I C   I N T E R F A C E

    @AnyThread
    @NonNull
    @CheckResult
    public NonEmptyString getSkuNe() {
        return skuNe;
    }

    @AnyThread
    @NonNull
    @CheckResult
    public abstract Optional<DecodedPurchaseTokenGooglePlay> asGooglePlay();

    @AnyThread
    @NonNull
    @CheckResult
    public abstract Optional<DecodedPurchaseTokenPrivonor> asPrivonor();

    @AnyThread
    @NonNull
    @CheckResult
    public abstract Either<Error, String> deflate();


    // D A T A

    protected static final class ParsedJson {

        // F I E L D S

        @NonNull
        private final JSONObject json;

        @NonNull
        private final NonEmptyString skuNe;


        // C O N S T R U C T O R

        private ParsedJson(@NonNull NonEmptyString skuNe, @NonNull JSONObject json) {
            this.skuNe = skuNe;
            this.json = json;
        }


        // P U B L I C   I N T E R F A C E

        @NonNull
        public JSONObject getJson() {
            return json;
        }


        // P A C K A G E   P R I V A T E   I N T E R F A C E

        @NonNull
        NonEmptyString getSkuNe() {
            return skuNe;
        }
    }
}
