package com.up.ads.adapter.exit.inner;

/**
 * Every method has an empty default body, so a subclass overrides only the events it needs.
 */
public abstract class ExitAdCallback {

    /**
     * ad request success
     */
    public void onLoadSuccess() {

    }

    /**
     * ad request failed
     *
     * @param error error code of the failure
     */
    public void onLoadFailed(int error) {

    }

    /**
     * ad is shown
     */
    public void onAdShown() {

    }

    /**
     * ad is clicked
     */

    public void onAdClicked() {

    }

    /**
     * ad more clicked
     */
    public void onAdMore() {

    }

    /**
     * ad is closed
     */

    public void onAdClosed() {

    }

    /**
     * ad impression
     */
    public void onAdImpression() {

    }

    /**
     * ad is clicked cancel
     */
    public void onAdCancel() {

    }
}
