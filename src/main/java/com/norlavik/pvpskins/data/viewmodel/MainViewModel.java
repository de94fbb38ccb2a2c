/*
 * Holds the state behind the skin screens: one skin's info and its decoded bitmaps, the top-likes
 * list, like and download counts, a repeating countdown that reshuffles 16 random skin ids, and
 * native and rewarded ads from the Google and Yandex SDKs. getDataMain creates mSkinInfo and
 * fetches, and when the reply carries an id, decodeSkins turns its image into the main and avatar
 * bitmaps on a worker thread. clearData drops the per-skin state so that the next getDataMain
 * fetches afresh. Each ad loader is guarded by a loading flag that stays set after success until
 * its reset method runs. The countdown must be started on the main thread, because its callbacks
 * call setValue.
 */
package com.norlavik.pvpskins.data.viewmodel;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.CountDownTimer;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.norlavik.pvpskins.data.dto.GetTopSkins;
import com.norlavik.pvpskins.data.dto.SkinsInfoData;
import com.norlavik.pvpskins.data.managers.BackgroundManager;
import com.norlavik.pvpskins.data.managers.PreferencesManager;
import com.norlavik.pvpskins.data.network.Api;
import com.norlavik.pvpskins.data.network.ApiClient;
import com.norlavik.pvpskins.data.network.ServerResponse;
import com.norlavik.pvpskins.data.recivers.ApplicationSelectorReceiver;
import com.norlavik.pvpskins.ui.views.minecraftskinrender.SkinRender;
import com.norlavik.pvpskins.utils.Base64Util;
import com.norlavik.pvpskins.utils.MyConfig;
import com.norlavik.pvpskins.utils.Randomer;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.yandex.mobile.ads.common.AdRequestConfiguration;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.nativeads.NativeAdLoadListener;
import com.yandex.mobile.ads.nativeads.NativeAdLoader;
import com.yandex.mobile.ads.nativeads.NativeAdRequestConfiguration;
import com.yandex.mobile.ads.rewarded.RewardedAdLoadListener;
import com.yandex.mobile.ads.rewarded.RewardedAdLoader;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainViewModel extends ViewModel {

    /**
     * These are the act values that pick the server operation; ApplicationSelectorReceiver also
     * sends UPDATE_DOWNLOADS.
     */
    public static final String GET_ALL_DATA_FROM_SKIN_NEW = "get_new";
    private static final String GET_TOPS_SKINS = "get_top_likes_new";
    private static final long LIMIT_TOP_ITEMS = 100L;
    public static final String UPDATE_DOWNLOADS = "downloads";
    private static final String UPDATE_LIKE = "likes";

    /**
     * Each ad LiveData holds the latest ad its loader delivered, and nothing here clears it, so
     * observers keep getting the old ad until a new one loads.
     */
    private final MutableLiveData<NativeAd> mNativeAd = new MutableLiveData<>();
    private final MutableLiveData<NativeAd> mNativeAdInstall = new MutableLiveData<>();
    private final MutableLiveData<RewardedAd> mRewardedAd = new MutableLiveData<>();
    private final MutableLiveData<com.yandex.mobile.ads.nativeads.NativeAd> mNativeAdYandex = new MutableLiveData<>();
    private final MutableLiveData<com.yandex.mobile.ads.rewarded.RewardedAd> mRewardedAdYandex = new MutableLiveData<>();
    /**
     * Kept so that loadRewardedAd can reach the loader that loadRewardedYandex built and gave a
     * listener.
     */
    private RewardedAdLoader mRewardedAdLoader = null;
    /**
     * clearData replaces both bitmap LiveData objects instead of clearing them, so an observer
     * must call the getters again after clearData to see the next skin's images.
     */
    private MutableLiveData<Bitmap> mMainBitmap = new MutableLiveData<>();
    private MutableLiveData<Bitmap> mAvatarBitmap = new MutableLiveData<>();
    private MutableLiveData<ArrayList<GetTopSkins>> mTopSkins = new MutableLiveData<>();
    /**
     * This is null until getDataMain runs and again after clearData. Every callback checks it, so
     * a reply that arrives after clearData and before the next getDataMain posts nothing.
     */
    private MutableLiveData<SkinsInfoData> mSkinInfo;
    private AdLoader adLoader;

    /**
     * Runs at construction, so a list exists before the first countdown; each finished countdown
     * replaces it.
     */
    private ArrayList<Integer> randomSkinsIds = generateRandomSkins();
    private MutableLiveData<Integer> mCountUpdate = new MutableLiveData<>();
    private CountDownTimer updateTime;

    /**
     * Holds the executor from the latest decodeSkins call. clearData's shutdown stops no task
     * already submitted, and that task runs to the end.
     */
    private ExecutorService executor;
    /**
     * Holds the latest skin info request, which clearData cancels.
     */
    private Call<SkinsInfoData> call;
    private PreferencesManager preferencesManager;

    /**
     * Milliseconds per cycle: 50000 is 50 s. onFinish posts it to mCountUpdate in seconds, as
     * ticks do.
     */
    public static int TIMER_TO_UPDATE_RANDOM_SKINS = 50000;
    /**
     * True while no timer started by startCountUpdateEx is running. startCountUpdateEx starts one
     * only when this is true, and startCountUpdate leaves it unchanged.
     */
    private boolean stoppedTime = true;
    public boolean manuallyStoppedTimer = false;
    /**
     * Milliseconds left at the latest tick, kept across stopCountUpdate so that startCountUpdateEx
     * can resume. It starts at 0, so the first resume finishes at once, reshuffles and starts a
     * full 50 s cycle.
     */
    private long currentTimeToUpdate = 0;

    /**
     * loadNativeAd and loadNativeAdYandex share isLoadingNative, so while it is set neither of
     * them loads; resetNativeAd clears it for both.
     */
    private boolean isLoadingNative = false;
    private boolean isLoadingReward = false;
    private boolean isLoadingNativeInstall = false;
    private boolean isLoadingRewardYandex = false;

    /**
     * TIME_OF_UPDATE_BACKGROUND is 24 h. This is true once a full day has passed since the stored
     * background update time.
     */
    private boolean availableUpdateBackground() {
        return System.currentTimeMillis() - PreferencesManager.getInstance().getTimeUpdateBackground() > MyConfig.TIME_OF_UPDATE_BACKGROUND;
    }

    /**
     * Cancelling keeps currentTimeToUpdate, so a later startCountUpdateEx resumes: stopped with
     * 23400 ms left, it runs a 23400 ms timer and then full cycles.
     */
    public void stopCountUpdate() {
        if (updateTime != null) {
            updateTime.cancel();
        }
        stoppedTime = true;
    }

    /**
     * Resumes the countdown from currentTimeToUpdate. While a timer is already running,
     * stoppedTime is false, so repeated calls start no second timer.
     */
    public void startCountUpdateEx() {
        if (stoppedTime) {
            stoppedTime = false;
            updateTime = new CountDownTimer(currentTimeToUpdate, 1000) {
                @Override
                public void onTick(long l) {
                    currentTimeToUpdate = l;
                    // l / 1000 is long division, so the seconds are cut, not rounded: with 49987
                    // ms left the display shows 49.
                    mCountUpdate.setValue(Math.round(l / 1000));
                }

                @Override
                public void onFinish() {
                    // Reshuffles the ids and shows the full 50 before the next cycle begins;
                    // stoppedTime stays false across the chain until stopCountUpdate.
                    randomSkinsIds = generateRandomSkins();
                    mCountUpdate.setValue(TIMER_TO_UPDATE_RANDOM_SKINS / 1000);
                    startCountUpdate();
                }
            };
            // A 0 ms timer finishes inside start() and chains the next one into updateTime, so
            // start() must not overwrite that reference.
            updateTime.start();
        }
    }

    /**
     * Starts a full TIMER_TO_UPDATE_RANDOM_SKINS countdown and stores it in updateTime; it cancels
     * nothing and ignores stoppedTime.
     */
    public void startCountUpdate() {
        updateTime = new CountDownTimer(TIMER_TO_UPDATE_RANDOM_SKINS, 1000) {
            @Override
            public void onTick(long l) {
                currentTimeToUpdate = l;
                mCountUpdate.setValue(Math.round(l / 1000));
            }

            @Override
            public void onFinish() {
                randomSkinsIds = generateRandomSkins();
                mCountUpdate.setValue(TIMER_TO_UPDATE_RANDOM_SKINS / 1000);
                startCountUpdate();
            }
        }.start();
    }

    /**
     * Resets the per-skin state so that the next getDataMain fetches again. Cancelling the request
     * makes its onFailure run with isCanceled true, and resetting the receiver's flag clears a
     * download flag left over from the previous skin.
     */
    public void clearData() {
        mMainBitmap = new MutableLiveData<>();
        mAvatarBitmap = new MutableLiveData<>();
        mSkinInfo = null;
        if (executor != null) {
            executor.shutdown();
        }
        if (call != null) {
            call.cancel();
        }
        ApplicationSelectorReceiver.resetDownloadCount();
    }

    /**
     * Replaces the list with an empty one only when a value is present; a null left by a failed
     * load stays null.
     */
    public void clearTopSkins() {
        if (mTopSkins != null) {
            if (mTopSkins.getValue() != null) {
                mTopSkins.setValue(new ArrayList<>());
            }
        }
    }

    public LiveData<com.yandex.mobile.ads.rewarded.RewardedAd> getRewardedAdYandex() {
        return mRewardedAdYandex;
    }

    /**
     * Builds a new loader each time the flag lets it through. The flag stays set after a load
     * until resetRewardedYandexAds or a failure clears it.
     */
    public void loadRewardedYandex(Activity activity) {
        if (!isLoadingRewardYandex) {
            isLoadingRewardYandex = true;
            mRewardedAdLoader = new RewardedAdLoader(activity);
            mRewardedAdLoader.setAdLoadListener(new RewardedAdLoadListener() {
                @Override
                public void onAdLoaded(com.yandex.mobile.ads.rewarded.RewardedAd rewardedAd) {
                    mRewardedAdYandex.setValue(rewardedAd);
                }

                @Override
                public void onAdFailedToLoad(AdRequestError adRequestError) {
                    isLoadingRewardYandex = false;
                }
            });
            loadRewardedAd();
        }
    }

    private void loadRewardedAd() {
        if (mRewardedAdLoader != null) {
            AdRequestConfiguration adRequestConfiguration = new AdRequestConfiguration.Builder("YANDEX_REWARDED_AD_UNIT_ID").build();
            mRewardedAdLoader.loadAd(adRequestConfiguration);
        }
    }

    public LiveData<RewardedAd> getRewardedAd() {
        return mRewardedAd;
    }

    /**
     * Uses the same guard as loadRewardedYandex: isLoadingReward stays set after success until
     * resetRewardedAds runs, and only a failure clears it by itself.
     */
    public void loadRewardedAds(Activity activity) {
        if (!isLoadingReward) {
            isLoadingReward = true;
            String adUnitId = "ADMOB_REWARDED_AD_UNIT_ID";
            RewardedAd.load(activity, adUnitId, MyConfig.getAds(), new RewardedAdLoadCallback() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    isLoadingReward = false;
                }

                @Override
                public void onAdLoaded(RewardedAd rewardedAd) {
                    mRewardedAd.setValue(rewardedAd);
                    Log.e("rewared", "good");
                }
            });
        }
    }

    public void resetRewardedAds() {
        isLoadingReward = false;
    }

    public void resetRewardedYandexAds() {
        isLoadingRewardYandex = false;
    }


    /**
     * Adds one to the shown download count, so "41" becomes "42". It changes the held object and
     * sets it again, and LiveData notifies observers even though the instance is the same. It does
     * nothing while mSkinInfo or its value is null.
     */
    public void increaseDownloads() {
        if (mSkinInfo != null) {
            if (mSkinInfo.getValue() != null) {
                SkinsInfoData skinsInfoData = mSkinInfo.getValue();
                int downloads = Integer.parseInt(skinsInfoData.downloads);
                skinsInfoData.downloads = String.valueOf(downloads + 1);
                mSkinInfo.setValue(skinsInfoData);
            }
        }
    }

    /**
     * Works like increaseDownloads, for likes; only setLikes calls it, on a 200 status.
     */
    private void increaseLikes() {
        if (mSkinInfo != null) {
            if (mSkinInfo.getValue() != null) {
                SkinsInfoData skinsInfoData = mSkinInfo.getValue();
                int likes = Integer.parseInt(skinsInfoData.likes);
                skinsInfoData.likes = String.valueOf(likes + 1);
                mSkinInfo.setValue(skinsInfoData);
            }
        }
    }

    public LiveData<com.yandex.mobile.ads.nativeads.NativeAd> getNativeAdYandex() {
        return mNativeAdYandex;
    }

    /**
     * Checks isLoadingNative, the same flag loadNativeAd checks, and delivers the ad with
     * postValue.
     */
    public void loadNativeAdYandex(Activity activity) {
        if (!isLoadingNative) {
            isLoadingNative = true;
            NativeAdLoader nativeAdLoader = new NativeAdLoader(activity);
            nativeAdLoader.setNativeAdLoadListener(new NativeAdLoadListener() {
                @Override
                public void onAdLoaded(com.yandex.mobile.ads.nativeads.NativeAd nativeAd) {
                    mNativeAdYandex.postValue(nativeAd);
                }

                @Override
                public void onAdFailedToLoad(AdRequestError error) {
                    isLoadingNative = false;
                }
            });
            nativeAdLoader.loadAd(new NativeAdRequestConfiguration.Builder("YANDEX_NATIVE_AD_UNIT_ID").build());
        }
    }

    public void resetNativeAdInstall() {
        isLoadingNativeInstall = false;
    }

    /**
     * Has its own flag, but it writes the adLoader field that loadNativeAd also writes, so the
     * field holds whichever loader was built last.
     */
    public void loadNativeAdInstall(Activity activity) {
        if (!isLoadingNativeInstall) {
            isLoadingNativeInstall = true;
            adLoader = new AdLoader.Builder(activity, "ADMOB_NATIVE_INSTALL_AD_UNIT_ID")
                    .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                        @Override
                        public void onNativeAdLoaded(NativeAd nativeAd) {
                            mNativeAdInstall.setValue(nativeAd);
                            Log.e("NATIVE", "LOAD NATIVE INSTALL");
                        }
                    })
                    .withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            super.onAdFailedToLoad(loadAdError);
                            isLoadingNativeInstall = false;
                        }
                    })
                    .withNativeAdOptions(new NativeAdOptions.Builder()
                            .setAdChoicesPlacement(2)
                            .build())
                    .build();

            adLoader.loadAd(MyConfig.getAds());
        }
    }

    public LiveData<NativeAd> getNativeAdInstall() {
        return mNativeAdInstall;
    }


    public void resetNativeAd() {
        isLoadingNative = false;
    }

    public void loadNativeAd(Activity activity) {
        if (!isLoadingNative) {
            isLoadingNative = true;
            VideoOptions videoOptions = new VideoOptions.Builder()
                    .setStartMuted(false)
                    .build();

            NativeAdOptions adOptions = new NativeAdOptions.Builder()
                    .setVideoOptions(videoOptions)
                    .build();

            AdLoader.Builder builder = new AdLoader.Builder(activity, "ADMOB_NATIVE_AD_UNIT_ID");

            builder.withNativeAdOptions(adOptions);

            adLoader = builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                @Override
                public void onNativeAdLoaded(NativeAd nativeAd) {
                    mNativeAd.setValue(nativeAd);
                    Log.e("MAIN NATIVE", "LOAD");
                }
            }).withAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);
                    isLoadingNative = false;
                }
            }).withNativeAdOptions(new NativeAdOptions.Builder()
                    .setVideoOptions(videoOptions)
                    .setAdChoicesPlacement(2)
                    .build())
                    .build();

            adLoader.loadAd(MyConfig.getAds());
        }
    }

    public LiveData<NativeAd> getNativeAd() {
        return mNativeAd;
    }

    /**
     * Regenerates the background only when availableUpdateBackground reports that a full day has
     * passed since the stored time.
     */
    public void init() {
        if (availableUpdateBackground()) {
            BackgroundManager.generateBackground();
        }
    }

    public LiveData<ArrayList<GetTopSkins>> getTopSkinsData() {
        return mTopSkins;
    }

    /**
     * Posts the body on success, and null when the body is missing or the request fails, so
     * observers treat null as no list. Each call sends a new request.
     */
    public void getTopSkins() {
        ApiClient.getApiClient().create(Api.class).getTopLikes(GET_TOPS_SKINS, MyConfig.DATABASE, String.valueOf(LIMIT_TOP_ITEMS)).enqueue(new Callback<ArrayList<GetTopSkins>>() {
            @Override
            public void onResponse(Call<ArrayList<GetTopSkins>> call, Response<ArrayList<GetTopSkins>> response) {
                if (response.body() != null) {
                    mTopSkins.postValue(response.body());
                } else {
                    mTopSkins.postValue(null);
                }
            }

            @Override
            public void onFailure(Call<ArrayList<GetTopSkins>> call, Throwable t) {
                Log.e("Response getAll Error", t.getMessage());
                mTopSkins.postValue(null);
            }
        });
    }

    /**
     * Works like ControllerApi.setLikes, but a 200 status also raises the shown like count through
     * increaseLikes.
     */
    public void setLikes(final int id) {
        if (!PreferencesManager.getInstance().checkLikesForServer(id)) {
            ApiClient.getApiClient().create(Api.class).setData(UPDATE_LIKE, String.valueOf(id), MyConfig.DATABASE).enqueue(new Callback<ServerResponse>() {
                @Override
                public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                    if (response.body() != null) {
                        if (Integer.parseInt(response.body().getResponse()) == 200) {
                            increaseLikes();
                        } else {
                            PreferencesManager.getInstance().cancelLikesForServer(id);
                        }
                    } else {
                        PreferencesManager.getInstance().cancelLikesForServer(id);
                    }
                }

                @Override
                public void onFailure(Call<ServerResponse> call, Throwable t) {
                    PreferencesManager.getInstance().cancelLikesForServer(id);
                }
            });
            // On the main thread, where Retrofit delivers callbacks, the mark is set before any
            // callback runs, so a fast failure still finds a mark to clear.
            PreferencesManager.getInstance().setLikesForServer(id);
        }
    }

    /**
     * Unlike setLikes, this keeps no mark, so each call counts another download; failures and
     * other statuses change nothing.
     */
    public void setDownloads(int id) {
        ApiClient.getApiClient().create(Api.class).setData(UPDATE_DOWNLOADS, String.valueOf(id), MyConfig.DATABASE).enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                if (response.body() != null) {
                    if (Integer.parseInt(response.body().getResponse()) == 200) {
                        increaseDownloads();
                    }
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {

            }
        });

    }

    /**
     * Fetches only when mSkinInfo is null, which is on first use and after clearData; later calls
     * keep the current data.
     */
    public void getDataMain(int id) {
        if (mSkinInfo == null) {
            mSkinInfo = new MutableLiveData<>();
            getDataReconnect(id);
        }
    }

    /**
     * Sends the request again as a retry. It does nothing until getDataMain has created mSkinInfo,
     * and each call replaces call, so clearData cancels only the latest request.
     */
    public void getDataReconnect(int id) {
        if (mSkinInfo != null) {
            call = ApiClient.getApiClient().create(Api.class).getData(GET_ALL_DATA_FROM_SKIN_NEW, String.valueOf(id), MyConfig.DATABASE);
            call.enqueue(new Callback<SkinsInfoData>() {
                @Override
                public void onResponse(Call<SkinsInfoData> call, Response<SkinsInfoData> response) {
                    if (response.body() != null) {
                        // A body without an id posts nothing and leaves observers on the previous
                        // value, while a missing body posts null.
                        if (response.body().id != null) {
                            if (mSkinInfo != null) {
                                mSkinInfo.postValue(response.body());
                                // Decoding starts after the info is posted and writes into the
                                // bitmap LiveData that are current at this moment.
                                decodeSkins(response.body().image);
                            }
                        }
                    } else {
                        if (mSkinInfo != null) {
                            mSkinInfo.postValue(null);
                        }
                    }
                }

                @Override
                public void onFailure(Call<SkinsInfoData> call, Throwable t) {
                    // A call that clearData cancelled posts nothing into the next skin's data.
                    if (mSkinInfo != null && !call.isCanceled()) {
                        mSkinInfo.postValue(null);
                    }
                    Log.e("Response getData Error", t.getMessage());
                }
            });
        }
    }

    /**
     * Draws values with Randomer.getRandomFrom(0, MyConfig.MAX_SKINS) and skips repeats until it
     * holds 16 distinct ids, so that range must offer at least 16 values or the loop never ends.
     */
    private ArrayList<Integer> generateRandomSkins() {
        ArrayList<Integer> itemsId = new ArrayList<>();
        int count = 16;
        while (itemsId.size() < count) {
            int at = Randomer.getRandomFrom(0, MyConfig.MAX_SKINS);
            if (itemsId.contains(at)) {
            } else {
                itemsId.add(at);
            }
        }
        return itemsId;
    }

    /**
     * Each call makes a new executor, which is shut down once its one task is done. The task posts
     * into the data of the skin it was started for, even after clearData replaces them.
     */
    private void decodeSkins(String image) {
        final MutableLiveData<Bitmap> mainBitmapData = mMainBitmap;
        final MutableLiveData<Bitmap> avatarBitmapData = mAvatarBitmap;
        // Each call gets a fresh single-thread executor; the field keeps only the latest one, for
        // clearData.
        executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (mainBitmapData != null) {
                    Bitmap mainBitmap = Base64Util.decodeBase64WithoutSubString(image);
                    mainBitmapData.postValue(mainBitmap);
                    // The avatar is drawn from the decoded bitmap, so it is posted after that
                    // bitmap; postValue is needed because this runs on the worker thread.
                    avatarBitmapData.postValue(SkinRender.renderFrontHead(mainBitmap));
                }
            }
        });
        // shutdown lets the queued task finish and then ends the thread, without waiting here.
        executor.shutdown();
    }

    public LiveData<Bitmap> getAvatarBitmap() {
        return mAvatarBitmap;
    }

    public LiveData<Integer> getCountUpdate() {
        return mCountUpdate;
    }

    /**
     * Returns null until getDataMain runs and again after clearData, so getDataMain must run
     * before a caller observes this.
     */
    public LiveData<SkinsInfoData> getData() {
        return mSkinInfo;
    }

    public LiveData<Bitmap> getMainBitmap() {
        return mMainBitmap;
    }

    /**
     * Returns the current list itself. Each finished countdown assigns a new list, so a reference
     * held by a caller keeps the old ids.
     */
    public ArrayList<Integer> getRandomItems() {
        return randomSkinsIds;
    }

}
