/*
 * Runs MainActivity and MainViewModel against the test host's skins API stub and test WorkManager.
 * The first test launches the activity with skinOpen 42 and waits for the avatar and header images
 * and for the daily check's unique work. The second sets the stored background time to one hour
 * ago and then to a day and a minute ago, and checks that init queues the background job only in
 * the second case and that the job then reaches its finish signal.
 */
package com.norlavik.pvpskins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.norlavik.pvpskins.data.managers.PreferencesManager;
import com.norlavik.pvpskins.data.viewmodel.MainViewModel;
import com.norlavik.pvpskins.jobs.CheckNewSkins;
import com.norlavik.pvpskins.jobs.GeneratePreviewImage;
import com.norlavik.pvpskins.ui.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        TestHost.start();
    }

    @Test
    public void launchedWithSkinOpenShowsItsAvatarAndTheBackgroundAndQueuesTheDailyCheck() throws Exception {
        // clearFinish resets the static finishLoad signal before the activity starts observing it.
        GeneratePreviewImage.clearFinish();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("skinOpen", 42);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ImageView avatar = activity.findViewById(R.id.skin_avatar);
        ImageView header = activity.findViewById(R.id.header_background);
        // await pumps the main looper until both views have drawables, and fails after its 500
        // rounds.
        TestHost.await(() -> avatar.getDrawable() != null && header.getDrawable() != null);
        // A width of 8 matches the 8x8 head front that SkinRender.getHeadFrontOfSkin makes.
        assertEquals(8, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());
        WorkManager workManager = WorkManager.getInstance(activity);
        // onCreate schedules the check on another thread, so the test waits until exactly one
        // unique work exists under CheckNewSkins.TAG; get() blocks on the future, and its checked
        // exceptions are rethrown unchecked.
        TestHost.await(() -> {
            try {
                return workManager.getWorkInfosForUniqueWork(CheckNewSkins.TAG).get().size() == 1;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        List<WorkInfo> daily = workManager.getWorkInfosForUniqueWork(CheckNewSkins.TAG).get();
        assertEquals(WorkInfo.State.ENQUEUED, daily.get(0).getState());
    }

    @Test
    public void initQueuesTheBackgroundOnlyWhenADayHasPassed() throws Exception {
        WorkManager workManager = WorkManager.getInstance(RuntimeEnvironment.getApplication());
        PreferencesManager preferences = PreferencesManager.getInstance();
        GeneratePreviewImage.clearFinish();
        // One hour is less than a day, so init leaves the background job unqueued.
        preferences.setTimeUpdateBackground(System.currentTimeMillis() - 3_600_000L);
        new MainViewModel().init();
        assertTrue(workManager.getWorkInfosByTag(GeneratePreviewImage.TAG).get().isEmpty());
        // 86,460,000 ms is 24 hours plus 60 s, just past a day.
        long dayAndMinuteAgo = System.currentTimeMillis() - 86_460_000L;
        preferences.setTimeUpdateBackground(dayAndMinuteAgo);
        new MainViewModel().init();
        assertEquals(1, workManager.getWorkInfosByTag(GeneratePreviewImage.TAG).get().size());
        // The job, once run, stores a later update time and sets finishLoad to true.
        TestHost.await(() -> preferences.getTimeUpdateBackground() > dayAndMinuteAgo && Boolean.TRUE.equals(GeneratePreviewImage.finishLoad.getValue()));
    }
}
