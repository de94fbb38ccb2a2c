/*
 * Shows a skin: on creation it inflates the layout, takes the MainViewModel and initialises it,
 * and puts the stored background into the header now and again whenever background generation
 * reports it has finished. It then opens any skin id the launching intent carries and schedules
 * the daily new-skins check from a worker thread. Later intents reaching the running activity are
 * opened the same way through onNewIntent.
 */
package com.norlavik.pvpskins.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.work.WorkManager;

import com.norlavik.pvpskins.R;
import com.norlavik.pvpskins.data.managers.BackgroundManager;
import com.norlavik.pvpskins.data.viewmodel.MainViewModel;
import com.norlavik.pvpskins.jobs.CheckNewSkins;
import com.norlavik.pvpskins.jobs.GeneratePreviewImage;

import java.util.concurrent.Executors;

public class MainActivity extends ComponentActivity {

    private MainViewModel viewModel;
    private ImageView avatar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ImageView header = findViewById(R.id.header_background);
        avatar = findViewById(R.id.skin_avatar);

        viewModel = new ViewModelProvider(this).get(MainViewModel.class);
        viewModel.init();

        // The header is filled at once only when a background already exists; otherwise it waits
        // for the finishLoad signal below.
        if (new BackgroundManager().ifExists(this)) BackgroundManager.putBackgroundInToHeader(this, header);
        // Observed with this activity as owner, so it stops with the activity; Boolean.TRUE.equals
        // treats null and false alike as not finished.
        GeneratePreviewImage.finishLoad.observe(this, finished -> {
            if (Boolean.TRUE.equals(finished)) BackgroundManager.putBackgroundInToHeader(this, header);
        });

        openSkin(getIntent());

        // startSchedule waits for WorkManager, so it must not run on the main thread.
        WorkManager workManager = WorkManager.getInstance(getApplicationContext());
        Executors.newSingleThreadExecutor().execute(() -> CheckNewSkins.Companion.startSchedule(workManager));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openSkin(intent);
    }

    /**
     * A tap on a head in the daily notification sends that skin's id as skinOpen.
     */
    private void openSkin(Intent intent) {
        // Without a skinOpen extra nothing is loaded; an extra that is present but not an int
        // reads as 0.
        if (intent != null && intent.hasExtra("skinOpen")) {
            viewModel.clearData();
            viewModel.getDataMain(intent.getIntExtra("skinOpen", 0));
            viewModel.getAvatarBitmap().observe(this, avatar::setImageBitmap);
        }
    }
}
