// Stand-in for the Yandex Mobile Ads SDK, which no registry here serves: only what the app calls.
// A load is always filled: a stand-in native ad goes to the listener on the main thread.
package com.yandex.mobile.ads.nativeads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class NativeAdLoader {
    private NativeAdLoadListener listener;

    public NativeAdLoader(Context context) {
    }

    public void setNativeAdLoadListener(NativeAdLoadListener listener) {
        this.listener = listener;
    }

    public void loadAd(NativeAdRequestConfiguration configuration) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onAdLoaded(new NativeAd() {
        }));
    }
}
