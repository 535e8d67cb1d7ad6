/*
 * Wraps a drawable resource ID for splash screen images, with 0 marking no image. The constructor
 * is private, so the shared empty instance from getEmpty is the only one this code creates.
 */
package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;

/**
 * A reference to a splash screen image; the empty reference means no image.
 */
@AnyThread
final class CustomTrustedWebActivityImageRef {
    private CustomTrustedWebActivityImageRef(@DrawableRes final int drawableId) {
        this.drawableId = drawableId;
    }

    @NonNull
    static CustomTrustedWebActivityImageRef getEmpty() {
        return EMPTY;
    }

    /**
     * 0 is never a valid Android resource ID, which is why it serves as the empty marker.
     */
    boolean isEmpty() {
        return drawableId == 0;
    }

    @DrawableRes
    int getDrawableId() {
        return drawableId;
    }

    @DrawableRes
    private final int drawableId;

    @NonNull
    private static final CustomTrustedWebActivityImageRef EMPTY = new CustomTrustedWebActivityImageRef(0);
}
