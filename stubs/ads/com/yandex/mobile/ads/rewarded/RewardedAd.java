// Stand-in for the Yandex Mobile Ads SDK, which no registry here serves: only what the app calls.
package com.yandex.mobile.ads.rewarded;

public interface RewardedAd {
}
