package com.my.target.common.models;

import android.graphics.Bitmap;
import android.support.annotation.Nullable;

/**
 * An image of a banner; the bitmap is null until it is loaded.
 */
public class ImageData {
    @Nullable
    private final Bitmap bitmap;

    public ImageData(@Nullable Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Nullable
    public Bitmap getBitmap() {
        return bitmap;
    }
}
