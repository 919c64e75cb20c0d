package com.my.target.core.models.banners;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.my.target.common.models.ImageData;

/**
 * A banner: its id, its own close icon if any, and the seconds before it may be closed.
 */
public class BannerData {
    @NonNull
    private final String id;
    @Nullable
    private final ImageData closeIcon;
    private final float allowCloseDelay;

    public BannerData(@NonNull String id, @Nullable ImageData closeIcon, float allowCloseDelay) {
        this.id = id;
        this.closeIcon = closeIcon;
        this.allowCloseDelay = allowCloseDelay;
    }

    @NonNull
    public String getId() {
        return id;
    }

    @Nullable
    public ImageData getCloseIcon() {
        return closeIcon;
    }

    public float getAllowCloseDelay() {
        return allowCloseDelay;
    }
}
