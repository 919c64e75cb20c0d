/*
 * Contract between a banner's host and its presenter. The host sets a listener, loads content with
 * the banner's data, forwards pause, resume and destroy, and places getView in its layout. The
 * presenter reports clicks, start and close back through PresenterListener.
 */
package com.my.target.core.presenters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.my.target.BannerContent;
import com.my.target.core.models.banners.BannerData;

public interface BannerPresenterContract {
    void setListener(@Nullable PresenterListener listener);

    void load(@NonNull BannerContent bannerContent, @NonNull BannerData banner);

    void destroy();

    void pause();

    void resume();

    @NonNull
    View getView();

    interface PresenterListener {
        void onCloseClick();

        void onClick(@NonNull String uri, @NonNull Context context);

        void onAdStart(@NonNull Context context);

        void onClose();
    }
}
