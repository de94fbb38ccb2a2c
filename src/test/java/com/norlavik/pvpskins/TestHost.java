package com.norlavik.pvpskins;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.norlavik.pvpskins.data.managers.PreferencesManager;
import com.norlavik.pvpskins.data.network.ApiClient;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import skinsapi.SkinsApiServer;

/**
 * The host's part in the tests: the skins API stub on this machine, the providers the manifest
 * declares, a WorkManager that runs work at once, and a fresh PreferencesManager for each test.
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
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        Robolectric.setupContentProvider(PicassoProvider.class);
        return server;
    }

    /** Runs the main looper until done holds, as replies from the server come in. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
