package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Optional;
import java.util.UUID;

/**
 * Google Play purchase token whose JSON must carry this class's vendor tag, an SKU and a non-empty
 * "payload".
 */
final class DecodedPurchaseTokenGooglePlay
    extends DecodedPurchaseToken
{

    // C O N S T A N T S

    @NonNull
    private static final UUID VENDOR_UUID =
            UUID.fromString("15262551-5355-4b41-b3b5-8ffeb8ccc254");


    // F I E L D S

    @NonNull
    private final String payload;


    // C O N S T R U C T O R

    DecodedPurchaseTokenGooglePlay(@NonNull NonEmptyString sku, @NonNull NonEmptyString payload) {
        super(sku);
        // Stored as a plain String. It is non-empty because NonEmptyString was required.
        this.payload = payload.getString();
    }


    // P A C K A G E   P R I V A T E   I N T E R F A C E

    // C H A I N   V A L I D A T O R

    static Either<Error, DecodedPurchaseTokenGooglePlay> parse(@Nullable String raw) {
        // The tag is mandatory here. Unlike parseJson, an empty or null raw string is an error
        // because a Google Play token must exist.
        return parseJson(raw, VENDOR_UUID, true)
                .flatMapRight(j -> OptionalUtils.fold(
                        j,
                        sj -> OptionalUtils.fold(
                                NonEmptyString.of(sj.getJson().optString("payload", "")),
                                str -> Either.right(new DecodedPurchaseTokenGooglePlay(sj.getSkuNe(), str)),
                                () -> Either.left(Error.of("Purchase token is missing the payload value"))
                        ),
                        () -> Either.left(Error.of("Purchase token cannot be empty"))
                ));
    }

    // P U B L I C   I N T E R F A C E

    @Override
    @AnyThread
    @NonNull
    public Either<Error, String> deflate() {
        return Either.left(Error.forNotImplemented());
    }

    @Override
    @AnyThread
    @NonNull
    @CheckResult
    public Optional<DecodedPurchaseTokenGooglePlay> asGooglePlay() {
        return Optional.of(this);
    }

    @Override
    @AnyThread
    @NonNull
    @CheckResult
    public Optional<DecodedPurchaseTokenPrivonor> asPrivonor() {
        return Optional.empty();
    }
}
