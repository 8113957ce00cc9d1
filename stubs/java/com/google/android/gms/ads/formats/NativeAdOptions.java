package com.google.android.gms.ads.formats;

/**
 * Stand-in for the Mobile Ads SDK's native ad options; the stand-in loader draws no AdChoices.
 */
public class NativeAdOptions {
    public static final int ADCHOICES_TOP_RIGHT = 1;

    public static class Builder {
        public Builder setAdChoicesPlacement(int placement) {
            return this;
        }

        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}
