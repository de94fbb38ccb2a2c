/*
 * Tests the app's WorkManager jobs under Robolectric with the skins server from TestHost. The jobs
 * cover building the darkened background grid, the daily new-skins notification, saving a skin to
 * the gallery through MediaStore, and building a zipped skin pack. Each test starts a job through
 * the app's own entry point and waits for it with finalState or TestHost.await, reading state from
 * WorkManager. It then checks the outcome in the shadow notification manager, the shadow content
 * resolver or the files written. For the daily check, TestDriver satisfies the delay and
 * constraints, so the periodic schedule runs at once.
 */
package com.norlavik.pvpskins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.preference.PreferenceManager;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.norlavik.pvpskins.data.managers.BackgroundManager;
import com.norlavik.pvpskins.data.network.ApiClient;
import com.norlavik.pvpskins.jobs.CheckNewSkins;
import com.norlavik.pvpskins.jobs.DownloadBitmapToGallery;
import com.norlavik.pvpskins.jobs.GeneratePreviewImage;
import com.norlavik.pvpskins.jobs.MakeSkinPack;
import com.norlavik.pvpskins.utils.Base64Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipFile;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import skinsapi.SkinsApiServer;

@RunWith(RobolectricTestRunner.class)
public class WorkersTest {
    private Application app;
    private WorkManager workManager;

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        app = RuntimeEnvironment.getApplication();
        // This is the WorkManager instance the app's jobs enqueue into, so their WorkInfos can be
        // read here.
        workManager = WorkManager.getInstance(app);
    }

    private static Bitmap skin(int id) {
        // Decodes the same image the server serves for an id, so saved output can be compared
        // pixel by pixel with the source.
        return Base64Util.decodeBase64WithoutSubString(SkinsApiServer.image(id));
    }

    @Test
    public void backgroundIsADarkenedGridOfHeadsAndNothingIsQueuedOffline() throws Exception {
        // Clearing the finish flag and deleting the file first means that a true flag and a valid
        // image afterwards can only come from this run.
        GeneratePreviewImage.clearFinish();
        File file = new File(app.getCacheDir(), BackgroundManager.FILE_NAME);
        file.delete();
        BackgroundManager.generateBackground();
        assertEquals(WorkInfo.State.SUCCEEDED, finalState(GeneratePreviewImage.TAG));
        assertTrue(BackgroundManager.isImage(file));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.TRUE, GeneratePreviewImage.finishLoad.getValue());
        assertTrue(new BackgroundManager().ifExists(app));
        Bitmap background = BackgroundManager.getBackground(app);
        // The grid is 9 heads across and 6 down at 8 pixels each, giving 72 by 48.
        assertEquals(9 * 8, background.getWidth());
        assertEquals(6 * 8, background.getHeight());
        // Takes the brightest red channel over every pixel. A value between 100 and 170 shows
        // bright pixels were dimmed but not blacked out.
        int brightest = 0;
        for (int x = 0; x < background.getWidth(); x++)
            for (int y = 0; y < background.getHeight(); y++)
                brightest = Math.max(brightest, Color.red(background.getPixel(x, y)));
        assertTrue("white eyes darkened: " + brightest, brightest > 100 && brightest < 170);

        // Offline while a network is still reported, the job is queued, runs and fails. Pruning
        // first removes the earlier finished info so finalState reads this run.
        TestHost.goOffline();
        workManager.pruneWork().getResult().get();
        BackgroundManager.generateBackground();
        assertEquals(WorkInfo.State.FAILED, finalState(GeneratePreviewImage.TAG));

        // With no active network, nothing is enqueued at all, so the tag has no work after
        // cancelling and pruning the earlier runs.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        workManager.cancelAllWork().getResult().get();
        workManager.pruneWork().getResult().get();
        BackgroundManager.generateBackground();
        assertTrue(workManager.getWorkInfosByTag(GeneratePreviewImage.TAG).get().isEmpty());
    }

    /** Waits until the work under this tag has ended, and returns how it ended. */
    private WorkInfo.State finalState(String tag) throws Exception {
        TestHost.await(() -> {
            try {
                List<WorkInfo> infos = workManager.getWorkInfosByTag(tag).get();
                // Only the first info is read, so callers prune or use a tag unique to one job. A
                // future's checked exception cannot leave the lambda, so it is rethrown unchecked.
                return !infos.isEmpty() && infos.get(0).getState().isFinished();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return workManager.getWorkInfosByTag(tag).get().get(0).getState();
    }

    /** Runs the scheduled daily check and returns once it has queued the next one. */
    private void runDailyCheck() throws Exception {
        CheckNewSkins.Companion.startSchedule(workManager);
        // Takes the id of the one work under the unique name so the driver can release it and the
        // wait can tell it apart from its successor.
        UUID scheduled = workManager.getWorkInfosForUniqueWork(CheckNewSkins.TAG).get().get(0).getId();
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(app);
        driver.setAllConstraintsMet(scheduled);
        driver.setInitialDelayMet(scheduled);
        TestHost.await(() -> {
            try {
                List<WorkInfo> queued = workManager.getWorkInfosForUniqueWork(CheckNewSkins.TAG).get();
                // The check counts as done when the unique name holds exactly one enqueued work
                // whose id differs from the released one, meaning the worker queued its next run.
                return queued.size() == 1 && !queued.get(0).getId().equals(scheduled)
                        && queued.get(0).getState() == WorkInfo.State.ENQUEUED;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void dailyCheckPostsFourteenHeadsThatOpenTheirSkinsAndQueuesTheNextRun() throws Exception {
        runDailyCheck();
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(CheckNewSkins.NOTIFY_ID);
        // contentView is RemoteViews. Applying it inflates real views whose click handlers can be
        // fired.
        View heads = notification.contentView.apply(app, new FrameLayout(app));
        Set<Integer> opened = new HashSet<>();
        for (int i = 1; i <= 14; i++) {
            // Heads are found by resource name, skin_notification_1 to 14. Each click must start
            // MainActivity with a skinOpen extra, and the 14 extras must be distinct and never the
            // -1 default.
            ImageView head = heads.findViewById(app.getResources().getIdentifier("skin_notification_" + i, "id", app.getPackageName()));
            assertNotNull(head.getDrawable());
            head.performClick();
            Intent intent = shadowOf(app).getNextStartedActivity();
            assertEquals("com.norlavik.pvpskins.ui.activities.MainActivity", intent.getComponent().getClassName());
            opened.add(intent.getIntExtra("skinOpen", -1));
        }
        assertEquals(14, opened.size());
        assertFalse(opened.contains(-1));
    }

    @Test
    public void dailyCheckPairsEachHeadWithItsOwnSkinWhenSomeRequestsFail() throws Exception {
        // The dispatcher runs on the server's threads, hence the concurrent set and atomic
        // counter. Every second request gets a 500, and only ids actually answered are added to
        // served.
        Set<Integer> served = ConcurrentHashMap.newKeySet();
        AtomicInteger requests = new AtomicInteger();
        try (MockWebServer server = new MockWebServer()) {
            server.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    int id = Integer.parseInt(request.getRequestUrl().queryParameter("id"));
                    if (requests.incrementAndGet() % 2 == 0) return new MockResponse().setResponseCode(500);
                    served.add(id);
                    return new MockResponse().setBody("{\"id\":\"" + id + "\",\"image\":\"" + SkinsApiServer.image(id) + "\"}");
                }
            });
            // The base URL is redirected to the mock server and the client is rebuilt to use it.
            // The server closes once the check has run, and the notification is read afterwards.
            System.setProperty(ApiClient.BASE_URL_SETTING, server.url("/").toString());
            ApiClient.updateClient();
            runDailyCheck();
        }
        View heads = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(CheckNewSkins.NOTIFY_ID).contentView.apply(app, new FrameLayout(app));
        for (int i = 1; i <= 7; i++) {
            heads.findViewById(app.getResources().getIdentifier("skin_notification_" + i, "id", app.getPackageName())).performClick();
            int opened = shadowOf(app).getNextStartedActivity().getIntExtra("skinOpen", -1);
            // A head must open an id whose request succeeded, so heads were not shifted onto the
            // skins of failed requests.
            assertTrue("opened " + opened + " of " + served, served.contains(opened));
        }
    }

    @Test
    public void dailyCheckPostsNothingWhenTurnedOffButQueuesTheNextRun() throws Exception {
        // commit writes synchronously, so the worker reads the setting turned off. runDailyCheck
        // still returns, which shows the next run is queued.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notification_skins", false).commit();
        runDailyCheck();
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(CheckNewSkins.NOTIFY_ID));
    }

    @Test
    public void gallerySaveWritesThePngThroughMediaStoreAndNotifies() throws Exception {
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        resolver.setNextDatabaseIdForInserts(0);
        // The insert is expected to come back as this uri. registerOutputStream captures whatever
        // the job writes to it.
        Uri expected = Uri.parse(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) + "/1");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        resolver.registerOutputStream(expected, written);

        DownloadBitmapToGallery.startDownload("Knight", app, skin(3), "123");
        // The work tag is CHANNEL followed by the id passed to startDownload.
        String tag = DownloadBitmapToGallery.CHANNEL + "123";
        assertEquals(WorkInfo.State.SUCCEEDED, finalState(tag));
        assertEquals(expected.toString(), workManager.getWorkInfosByTag(tag).get().get(0).getOutputData().getString("uriString"));
        android.content.ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        // The file is named from the name and id, and placed in a folder under Pictures.
        assertEquals("Knight_123.png", values.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertEquals(Environment.DIRECTORY_PICTURES + "/" + DownloadBitmapToGallery.FOLDER_NAME, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        byte[] png = written.toByteArray();
        assertEquals(64, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());

        Notification done = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(DownloadBitmapToGallery.NOTIFICATION_ID);
        // The notification's content intent views the saved uri, so tapping it opens the image.
        Intent view = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(expected, view.getData());
    }

    @Test
    public void twoGallerySavesInQuickSuccessionEachSaveTheirOwnSkin() throws Exception {
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        Uri images = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        // Streams are keyed by uri string, so each job's output uriString finds its own bytes
        // whichever insert ran first.
        Map<String, ByteArrayOutputStream> written = new HashMap<>();
        for (int i = 1; i <= 2; i++) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            written.put(images + "/" + i, out);
            resolver.registerOutputStream(Uri.parse(images + "/" + i), out);
        }
        // Robolectric's native runtime can abort when two threads make its first calls at once,
        // so the file write and read that both saves make are made here first.
        File warm = new File(app.getCacheDir(), "warm.png");
        try (FileOutputStream out = new FileOutputStream(warm)) {
            skin(3).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        BitmapFactory.decodeFile(warm.getPath());
        DownloadBitmapToGallery.startDownload("Knight", app, skin(3), "1");
        DownloadBitmapToGallery.startDownload("Archer", app, skin(4), "2");
        for (int id = 3; id <= 4; id++) {
            // Skin 3 was saved under id "1" and skin 4 under "2", hence the tag id - 2. Matching
            // pixel (20, 20) shows each save wrote its own skin.
            String tag = DownloadBitmapToGallery.CHANNEL + (id - 2);
            assertEquals(WorkInfo.State.SUCCEEDED, finalState(tag));
            byte[] png = written.get(workManager.getWorkInfosByTag(tag).get().get(0).getOutputData().getString("uriString")).toByteArray();
            assertEquals(skin(id).getPixel(20, 20), BitmapFactory.decodeByteArray(png, 0, png.length).getPixel(20, 20));
        }
    }

    @Test
    public void skinPackHoldsEverySkinWithItsGeometryAndIsPosted() throws Exception {
        // Resetting the posted uri means the await below can only be satisfied by this pack.
        MakeSkinPack.resetUriAfterCreatePack();
        MakeSkinPack.makePack("PvP", "7", app, new ArrayList<>(Arrays.asList(skin(3), skin(4), skin(5))));
        TestHost.await(() -> MakeSkinPack.getUriAfterCreatePack().getValue() != null);
        assertFalse(MakeSkinPack.isJobDoing());
        // The posted pair holds the provider uri first and the pack id, parsed to 7, second.
        assertEquals(7, (int) MakeSkinPack.getUriAfterCreatePack().getValue().second);
        assertEquals("com.norlavik.pvpskins.provider", MakeSkinPack.getUriAfterCreatePack().getValue().first.getAuthority());

        File downloads = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // The 7_pack working folder is gone and only the zip with PACK_EXTENSION remains.
        assertFalse(new File(downloads, "7_pack").exists());
        try (ZipFile pack = new ZipFile(new File(downloads, "7_pack" + MakeSkinPack.PACK_EXTENSION))) {
            for (String name : new String[]{"manifest.json", "texts/en_US.lang", "skin_0.png", "skin_1.png", "skin_2.png"})
                assertNotNull(name, pack.getEntry(name));
            String skins = new String(pack.getInputStream(pack.getEntry("skins.json")).readAllBytes(), StandardCharsets.UTF_8);
            // Splitting on localization_name leaves the text before the first skin in items[0], so
            // items 1 to 3 are the three skins in order. Only the second uses the slim geometry.
            String[] items = skins.split("localization_name");
            assertTrue(items[1].contains("\"geometry.humanoid.custom\""));
            assertTrue(items[2].contains("\"geometry.humanoid.customSlim\""));
            assertTrue(items[3].contains("\"geometry.humanoid.custom\""));
        }
    }
}
