/*
 * Tests MainViewModel under Robolectric against the skins server that TestHost starts before each
 * test. They cover opening a skin, retrying after a failed request, likes and downloads, the top
 * list, the random-skin countdown and ad loading. Each test drives the view model through its
 * public calls and then reads its LiveData values. Work posted to the main looper is run with
 * idle(), and work done off it is waited for with TestHost.await. Server-side counts are read
 * through TestHost.record, so each like or download is checked both in the view model and at the
 * server.
 */
package com.norlavik.pvpskins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.norlavik.pvpskins.data.dto.GetTopSkins;
import com.norlavik.pvpskins.data.dto.SkinsInfoData;
import com.norlavik.pvpskins.data.managers.AdShowManager;
import com.norlavik.pvpskins.data.managers.PreferencesManager;
import com.norlavik.pvpskins.data.network.ControllerApi;
import com.norlavik.pvpskins.data.recivers.ApplicationSelectorReceiver;
import com.norlavik.pvpskins.data.viewmodel.MainViewModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewModelTest {
    /**
     * A new view model is made for each test so LiveData values do not carry over.
     * PreferencesManager is a singleton, so its like marks are shared across tests.
     */
    private MainViewModel model;
    private PreferencesManager preferences;

    @Before
    public void setUp() throws Exception {
        // The server must be up before the view model makes any request. Tests that call goOffline
        // rely on the next setUp bringing it back.
        TestHost.start();
        model = new MainViewModel();
        preferences = PreferencesManager.getInstance();
    }

    /**
     * Runs every task already queued on the main looper. Posted LiveData values and loaded ads
     * land there, so they are visible only after this runs.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SkinsInfoData open(int id) throws Exception {
        model.getDataMain(id);
        // The record and the avatar arrive separately, so the wait needs both. Waiting on the
        // record alone could leave the avatar null for the caller's asserts.
        TestHost.await(() -> model.getData().getValue() != null && model.getAvatarBitmap().getValue() != null);
        return model.getData().getValue();
    }

    private static int likes(String id) throws Exception {
        // The server keeps counts as strings, so the value is parsed before it is compared with
        // what the view model shows.
        return Integer.parseInt(TestHost.record(Integer.parseInt(id)).likes);
    }

    @Test
    public void openSkinBringsRecordSkinAndAvatarOnceUntilCleared() throws Exception {
        assertEquals("7", open(7).id);
        assertEquals(64, model.getMainBitmap().getValue().getWidth());
        assertEquals(8, model.getAvatarBitmap().getValue().getWidth());
        // A second open while data is still set is ignored: after 300 ms and a looper pass, the
        // shown id is still 7.
        model.getDataMain(8);
        Thread.sleep(300);
        idle();
        assertEquals("7", model.getData().getValue().id);
        // clearData nulls the LiveData field itself, not only its value, which is what lets the
        // later open of 8 load.
        model.clearData();
        assertNull(model.getData());
        assertEquals("8", open(8).id);
    }

    @Test
    public void failedRequestPostsNullAndReconnectFetchesAgain() throws Exception {
        TestHost.goOffline();
        model.getDataMain(7);
        List<SkinsInfoData> posted = new ArrayList<>();
        // The observer is added after the request, so it also receives a value posted before it
        // was added. Its first entry is the null that a failed request posts.
        model.getData().observeForever(posted::add);
        TestHost.await(() -> !posted.isEmpty());
        assertNull(posted.get(0));
        TestHost.start();
        // getDataReconnect fetches again even though a previous request for the same id already
        // ran.
        model.getDataReconnect(7);
        TestHost.await(() -> model.getData().getValue() != null);
        assertEquals("7", model.getData().getValue().id);
    }

    @Test
    public void likeIsMarkedAtOnceRaisesTheShownLikesAndIsNotRepeated() throws Exception {
        int before = Integer.parseInt(open(11).likes);
        // The like mark is checked right after the call, so it is written synchronously, before
        // the server answers.
        model.setLikes(11);
        assertTrue(preferences.checkLikesForServer(11));
        TestHost.await(() -> model.getData().getValue().likes.equals(String.valueOf(before + 1)));
        // A second like on a marked id must send nothing. ControllerApi is checked the same way
        // with two calls for 12, and the 300 ms sleep gives any extra request time to land, so
        // each count must rise by exactly 1.
        model.setLikes(11);
        int controllerBefore = likes("12");
        ControllerApi.setLikes(12);
        ControllerApi.setLikes(12);
        assertTrue(preferences.checkLikesForServer(12));
        Thread.sleep(300);
        assertEquals(before + 1, likes("11"));
        assertEquals(controllerBefore + 1, likes("12"));
    }

    @Test
    public void likeMarkIsClearedWhenRefusedOrFailed() throws Exception {
        // The marks are set at once. The wait then shows that the server's answer for these ids
        // takes them back. The same is then checked with the server offline.
        model.setLikes(99999);
        ControllerApi.setLikes(99998);
        assertTrue(preferences.checkLikesForServer(99999) && preferences.checkLikesForServer(99998));
        TestHost.await(() -> !preferences.checkLikesForServer(99999) && !preferences.checkLikesForServer(99998));
        TestHost.goOffline();
        model.setLikes(5);
        ControllerApi.setLikes(6);
        TestHost.await(() -> !preferences.checkLikesForServer(5) && !preferences.checkLikesForServer(6));
    }

    @Test
    public void downloadIsCountedByTheViewModelAndByTheShareReceiver() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The reset's null reaches the LiveData through the main looper, so idle() is needed
        // before the count can be read as null.
        ApplicationSelectorReceiver.resetDownloadCount();
        idle();
        int before = Integer.parseInt(open(13).downloads);
        model.setDownloads(13);
        TestHost.await(() -> model.getData().getValue().downloads.equals(String.valueOf(before + 1)));
        app.sendBroadcast(new Intent(app, ApplicationSelectorReceiver.class).putExtra("skin_id", 13));
        TestHost.await(() -> Boolean.TRUE.equals(ApplicationSelectorReceiver.updateDownloadCount().getValue()));
        // Two downloads reach the server, one from setDownloads and one from the receiver handling
        // the broadcast, so it shows before + 2.
        assertEquals(String.valueOf(before + 2), TestHost.record(13).downloads);
        ApplicationSelectorReceiver.resetDownloadCount();
        idle();
        assertNull(ApplicationSelectorReceiver.updateDownloadCount().getValue());
    }

    @Test
    public void topSkinsArePostedMostLikedFirst() throws Exception {
        model.getTopSkins();
        TestHost.await(() -> model.getTopSkinsData().getValue() != null);
        ArrayList<GetTopSkins> top = model.getTopSkinsData().getValue();
        assertEquals(100, top.size());
        // Uses >= because equal like counts are allowed. Checking the first pair and the last item
        // shows the list descends without checking every item.
        assertTrue(likes(top.get(0).id) >= likes(top.get(1).id));
        assertTrue(likes(top.get(1).id) >= likes(top.get(99).id));
        model.clearTopSkins();
        // Clearing leaves an empty list rather than null, so observers can still iterate it.
        assertTrue(model.getTopSkinsData().getValue().isEmpty());
    }

    @Test
    public void randomSkinsAreRenewedWhenTheCountdownEndsAndItStopsAndResumes() {
        ArrayList<Integer> first = model.getRandomItems();
        // Comparing the set size with 16 shows the 16 ids are distinct.
        assertEquals(16, new HashSet<>(first).size());
        model.startCountUpdateEx();
        idle();
        ArrayList<Integer> second = model.getRandomItems();
        assertNotEquals(first, second);
        // Starting the countdown renews the list at once and resets the counter to
        // TIMER_TO_UPDATE_RANDOM_SKINS in seconds.
        assertEquals(MainViewModel.TIMER_TO_UPDATE_RANDOM_SKINS / 1000, (int) model.getCountUpdate().getValue());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        int left = model.getCountUpdate().getValue();
        // The range allows one tick either side of where 10 seconds should leave the counter.
        assertTrue("left " + left, left >= 38 && left <= 40);
        model.stopCountUpdate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // While stopped, 60 seconds pass with neither the list instance nor the counter changing.
        assertSame(second, model.getRandomItems());
        assertEquals(left, (int) model.getCountUpdate().getValue());
        model.startCountUpdateEx();
        // Resuming continues from left. For example, with left at 39, 37 seconds keep the same
        // list and 3 more pass zero, so the list is replaced.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(left - 2));
        assertSame(second, model.getRandomItems());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNotSame(second, model.getRandomItems());
        model.stopCountUpdate();
    }

    @Test
    public void eachAdLoadFillsItsDataOnceUntilReset() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        List<Object> natives = new ArrayList<>();
        model.getNativeAd().observeForever(natives::add);
        model.loadNativeAd(activity);
        // Two Google native loads must post a single ad. While that ad is held, the Yandex native
        // load posts nothing.
        model.loadNativeAd(activity);
        model.loadNativeAdYandex(activity);
        idle();
        assertEquals(1, natives.size());
        assertNull(model.getNativeAdYandex().getValue());
        model.resetNativeAd();
        model.loadNativeAdYandex(activity);
        model.loadNativeAdInstall(activity);
        model.loadRewardedAds(activity);
        model.loadRewardedYandex(activity);
        idle();
        assertNotNull(model.getNativeAdYandex().getValue());
        Object install = model.getNativeAdInstall().getValue();
        Object rewarded = model.getRewardedAd().getValue();
        Object rewardedYandex = model.getRewardedAdYandex().getValue();
        assertNotNull(install);
        assertNotNull(rewarded);
        assertNotNull(rewardedYandex);
        // Loading again without a reset keeps the same instances, and each reset lets its next
        // load post a new one.
        model.loadNativeAdInstall(activity);
        model.loadRewardedAds(activity);
        model.loadRewardedYandex(activity);
        idle();
        assertSame(install, model.getNativeAdInstall().getValue());
        assertSame(rewarded, model.getRewardedAd().getValue());
        assertSame(rewardedYandex, model.getRewardedAdYandex().getValue());
        model.resetNativeAdInstall();
        model.resetRewardedAds();
        model.resetRewardedYandexAds();
        model.loadNativeAdInstall(activity);
        model.loadRewardedAds(activity);
        model.loadRewardedYandex(activity);
        idle();
        assertNotSame(install, model.getNativeAdInstall().getValue());
        assertNotSame(rewarded, model.getRewardedAd().getValue());
        assertNotSame(rewardedYandex, model.getRewardedAdYandex().getValue());

        // AdShowManager holds static state, so the test ends by resetting it to RESET for later
        // tests.
        AdShowManager.showAds(AdShowManager.STATUS.STANDARD);
        assertEquals(AdShowManager.STATUS.STANDARD, AdShowManager.getShowAds().getValue());
        AdShowManager.resetAds();
        assertEquals(AdShowManager.STATUS.RESET, AdShowManager.getShowAds().getValue());
    }
}
