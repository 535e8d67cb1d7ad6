package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import java.util.Optional;

import org.json.JSONObject;

/**
 * SDK's representation of discount display info.
 */
public class DiscountDisplayInfo {
    @NonNull
    private final NonEmptyString formattedPriceNE;
    private final int percentageDiscount;

    private DiscountDisplayInfo(
        int percentageDiscount,
        @NonNull NonEmptyString formattedPriceNE
    ) {
        this.percentageDiscount = percentageDiscount;
        this.formattedPriceNE = formattedPriceNE;
    }

    @NonNull
    static Either<Error, DiscountDisplayInfo> parse(@NonNull JSONObject json) {
        try {
            // A missing or non-numeric percentage reads as -1 and is rejected, so a stored
            // percentage is always 0 or more.
            return Either.ofOptional(
                    Optional.of(json.optInt("percentageDiscount", -1))
                            .filter(p -> p >= 0),
                    () -> "Failed to parse discount percentage"
                )
                .flatMapRight(percentageDiscount -> Either.ofOptional(
                        NonEmptyString.of(json.optString("formattedPrice")),
                        () -> "Failed to parse discounted formatted price"
                    )
                    .mapRight(formattedPriceNE -> new DiscountDisplayInfo(percentageDiscount, formattedPriceNE))
                )
                .mapLeft(Error::of);
        } catch (Exception e) {
            // Catches anything the checks above throw, so callers always get an Either instead of
            // an exception.
            return Either.left(Error.of(e, "Failed to parse discounted display info"));
        }
    }

    /**
     * Get the discounted price string with currency symbol formatted.
     *
     * @return The discounted price string with currency symbol, e.g. "$7.99", "C$43.00", "£14.29", or
     * "€6.99".
     */
    @NonNull
    public String getFormattedPrice() {
        return formattedPriceNE.toString();
    }

    /**
     * Get the discount percentage.
     *
     * @return The discount percentage. This value will be greater than or equal to 0.
     */
    public int getPercentageDiscount() {
        return percentageDiscount;
    }
}
