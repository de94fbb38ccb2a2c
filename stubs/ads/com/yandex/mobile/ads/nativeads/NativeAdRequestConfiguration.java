// Stand-in for the Yandex Mobile Ads SDK, which no registry here serves: only what the app calls.
package com.yandex.mobile.ads.nativeads;

public class NativeAdRequestConfiguration {
    public static class Builder {
        public Builder(String adUnitId) {
        }

        public NativeAdRequestConfiguration build() {
            return new NativeAdRequestConfiguration();
        }
    }
}
