// Stand-in for the Yandex Mobile Ads SDK, which no registry here serves: only what the app calls.
// A load is always filled: a stand-in rewarded ad goes to the listener on the main thread.
package com.yandex.mobile.ads.rewarded;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.yandex.mobile.ads.common.AdRequestConfiguration;

public class RewardedAdLoader {
    private RewardedAdLoadListener listener;

    public RewardedAdLoader(Context context) {
    }

    public void setAdLoadListener(RewardedAdLoadListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequestConfiguration configuration) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onAdLoaded(new RewardedAd() {
        }));
    }
}
