/*
 * Broadcasts ad-display requests app-wide through one static LiveData. Callers push IMMEDIATELY,
 * STANDARD or RESET, and observers of getShowAds react to each value.
 */
package com.norlavik.pvpskins.data.managers;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

public class AdShowManager {

    private static MutableLiveData<STATUS> mShowAds = new MutableLiveData<>();


    public enum STATUS {
        IMMEDIATELY, STANDARD, RESET
    }

    /**
     * LiveData's setValue must run on the main thread, and background callers use showAdsPost
     * instead, which queues the value.
     */
    public static void showAds(STATUS status) {
        mShowAds.setValue(status);
    }

    public static void showAdsPost(STATUS status) {
        if (mShowAds != null)
        mShowAds.postValue(status);
    }

    public static void resetAds() {
        mShowAds.setValue(STATUS.RESET);
    }

    public static LiveData<STATUS> getShowAds() {
        return mShowAds;
    }


}
