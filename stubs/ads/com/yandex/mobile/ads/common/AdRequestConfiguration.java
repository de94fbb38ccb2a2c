// Stand-in for the Yandex Mobile Ads SDK, which no registry here serves: only what the app calls.
package com.yandex.mobile.ads.common;

public class AdRequestConfiguration {
    public static class Builder {
        public Builder(String adUnitId) {
        }

        public AdRequestConfiguration build() {
            return new AdRequestConfiguration();
        }
    }
}
