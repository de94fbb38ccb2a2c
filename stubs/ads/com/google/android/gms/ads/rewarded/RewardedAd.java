// Stand-in for the Google Mobile Ads SDK, which no registry here serves: only what the app calls.
// A load is always filled: a stand-in rewarded ad goes to the callback on the main thread.
package com.google.android.gms.ads.rewarded;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public abstract class RewardedAd {
    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdLoaded(new RewardedAd() {
        }));
    }
}
