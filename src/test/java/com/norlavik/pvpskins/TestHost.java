package com.norlavik.pvpskins;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.work.testing.WorkManagerTestInitHelper;

import com.norlavik.pvpskins.data.dto.SkinsInfoData;
import com.norlavik.pvpskins.data.managers.PreferencesManager;
import com.norlavik.pvpskins.data.network.Api;
import com.norlavik.pvpskins.data.network.ApiClient;
import com.norlavik.pvpskins.data.viewmodel.MainViewModel;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import skinsapi.SkinsApiServer;

/**
 * The host's part in the tests: the skins API stub on this machine, the providers the manifest
 * declares, a WorkManager whose delays and constraints the tests set, and a fresh PreferencesManager for each test.
 */
public final class TestHost {
    private static SkinsApiServer server;

    public static SkinsApiServer start() throws Exception {
        if (server == null) server = new SkinsApiServer(0);
        System.setProperty(ApiClient.BASE_URL_SETTING, "http://127.0.0.1:" + server.port() + "/");
        ApiClient.updateClient();
        Field instance = PreferencesManager.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication(),
                WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS);
        Robolectric.setupContentProvider(PicassoProvider.class);
        return server;
    }

    /** The skin's record as the server keeps it now. */
    public static SkinsInfoData record(int id) throws IOException {
        return ApiClient.getApiClient().create(Api.class).getData(MainViewModel.GET_ALL_DATA_FROM_SKIN_NEW, String.valueOf(id), "Pvp2021").execute().body();
    }

    /** Points the app at a port where nothing answers, so that every request fails. */
    public static void goOffline() {
        System.setProperty(ApiClient.BASE_URL_SETTING, "http://127.0.0.1:1/");
        ApiClient.updateClient();
    }

    /** Runs the main looper, and the clock that delayed messages wait for, until done holds. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(done.getAsBoolean());
    }
}
