package com.my.target;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.Nullable;

public class BitmapHelper {
    /** Decodes encoded image bytes (PNG, JPEG); null when there are none or they don't decode. */
    @Nullable
    public static Bitmap decodeBitmap(@Nullable byte[] data) {
        if (data == null) {
            return null;
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }
}
