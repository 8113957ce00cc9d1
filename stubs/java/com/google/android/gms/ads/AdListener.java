package com.google.android.gms.ads;

/**
 * Stand-in for the Mobile Ads SDK's ad listener: callbacks that a subclass may override, doing
 * nothing by default.
 */
public abstract class AdListener {
    public void onAdClicked() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdImpression() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
