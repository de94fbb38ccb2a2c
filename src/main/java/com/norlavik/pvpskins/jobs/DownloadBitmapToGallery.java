/*
 * Saves a skin bitmap to the shared picture gallery as a background job and shows a notification
 * before and after. startDownload writes the bitmap to a cache file named by the stamp, then
 * enqueues this worker with the name and stamp as input. doWork reads that file back and renders a
 * front-and-back preview for the notification icon. It writes the unchanged skin as PNG through
 * MediaStore on Android Q and later, or into a public folder on older versions. It then posts a
 * finished notification that opens the saved image and returns its URI as output.
 */
package com.norlavik.pvpskins.jobs;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.norlavik.pvpskins.R;
import com.norlavik.pvpskins.ui.views.minecraftskinrender.SkinRender;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadBitmapToGallery extends Worker {
    /**
     * Serves as the notification channel ID. With the stamp appended, it also serves as the unique
     * work name and tag.
     */
    public static final String CHANNEL = "pvp_skins_for_minecraft_2";
    /**
     * Names the gallery subfolder under Pictures (or DCIM on older versions) and fills the
     * MediaStore description column.
     */
    public static final String FOLDER_NAME = "PvP Skins(Tallgrass)";
    /**
     * The downloading and finished notifications share this ID, so the finished one replaces the
     * downloading one rather than stacking beside it.
     */
    public static final int NOTIFICATION_ID = 3092;
    /**
     * The cache file that doWork decodes is the stamp followed by this name, so downloads with
     * different stamps keep files of their own.
     */
    private static final String NAME_SOURCE = "cachesoruce.png";

    public DownloadBitmapToGallery(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Writes the bitmap as PNG, where the quality argument has no effect. Errors are only printed,
     * so a failed write shows up later as a worker failure when doWork cannot decode the file.
     */
    private static void uploadFileToCache(Context context, Bitmap source, String fileName) {
        File sourceCache = new File(context.getCacheDir(), fileName);
        OutputStream fos;
        try {
            fos = new FileOutputStream(sourceCache);
            source.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            // handle exception
            e.printStackTrace();
        } catch (IOException e) {
            // handle exception
            e.printStackTrace();
        }
    }

    /**
     * Registers the channel on Android O and later, with its sound cleared so the notification is
     * silent. It then posts the "Downloading..." notification under the shared ID.
     */
    private static void preNotification(Context context, String skinName) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, CHANNEL);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setSound(null, null);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }

        mBuilder
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.placeholder))
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle("Skin: " + skinName)
                .setContentText("Downloading...");

        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * Runs off the calling thread in a fixed order: notify, write the cache file, then enqueue.
     * The file must exist before the worker runs, because doWork reads it by the same stamp-based
     * name.
     */
    public static void startDownload(String skinName, final Context context, Bitmap skin, String currentStamp) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                 preNotification(context, skinName);

                //upload skin in cache so the worker can read it
                uploadFileToCache(context, skin, currentStamp + NAME_SOURCE);

                Data.Builder data = new Data.Builder();
                data.putString("name", skinName);
                data.putString("timestamp", currentStamp);

                // A request with a stamp that is already queued replaces the earlier one because
                // of REPLACE. Different stamps run as separate work.
                OneTimeWorkRequest request =
                        new OneTimeWorkRequest.Builder(DownloadBitmapToGallery.class)
                                .addTag(CHANNEL+currentStamp)
                                .setInputData(data.build())
                                .build();
                WorkManager.getInstance(context)
                        .enqueueUniqueWork(CHANNEL+currentStamp, ExistingWorkPolicy.REPLACE, request);
            }
        });
        // The task already handed to the executor still runs; shutdown only stops new tasks and
        // lets the thread end afterwards.
        executor.shutdown();
    }

    @Override
    public Result doWork() {
        //get skin name from input
        String skinName = getInputData().getString("name");
        String currentStamp = getInputData().getString("timestamp");
        Bitmap skin;
        Bitmap skinPreview;
        Uri uri = null;

        // Must build the same name startDownload used, so a stamp of "42" reads "42" followed by
        // NAME_SOURCE from the cache directory.
        String path = new File(getApplicationContext().getCacheDir(), currentStamp + NAME_SOURCE).getPath();

        skin = BitmapFactory.decodeFile(path);
        // A missing or undecodable cache file ends the work here, before any notification or
        // gallery entry is changed.
        if(skin == null) return Result.failure();

        // The rendered preview serves only as the notification's large icon; the raw skin is what
        // gets saved.
        skinPreview = SkinRender.overlay(SkinRender.renderBodyFront(skin),SkinRender.renderBackFront(skin));

        // From Q on, the image goes through MediaStore with RELATIVE_PATH, so no direct path into
        // shared storage is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            final long currentTime = System.currentTimeMillis();
            final ContentValues values = new ContentValues();

            final ContentResolver resolver = getApplicationContext().getContentResolver();
            values.put(MediaStore.Images.Media.TITLE, "SKIN: " + skinName);
            values.put(MediaStore.Images.Media.DISPLAY_NAME, skinName + "_" + currentStamp + ".png");
            values.put(MediaStore.Images.Media.DESCRIPTION, FOLDER_NAME);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            // The date-added and date-modified columns take seconds while DATE_TAKEN takes
            // milliseconds, so 5,250 ms becomes 5 for the first two.
            values.put(MediaStore.Images.ImageColumns.DATE_ADDED, currentTime / 1000);
            values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, currentTime / 1000);
            values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, currentTime);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + FOLDER_NAME);
            // The pending flag hides the row from other apps while the bytes are still being
            // written.
            values.put(MediaStore.Images.Media.IS_PENDING, 1);

            uri = resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
            OutputStream fos;
            try {
                fos = resolver.openOutputStream(uri);
                skin.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                fos.close();
            } catch (FileNotFoundException e) {
                // handle exception
                e.printStackTrace();
            } catch (IOException e) {
                // handle exception
                e.printStackTrace();
            }

            // Clearing first means the update sends only IS_PENDING = 0 and leaves the other
            // columns as inserted.
            values.clear();
            values.put(MediaStore.Images.Media.IS_PENDING, 0);
            resolver.update(uri, values, null, null);
        } else {
            // Uses public Pictures when it exists and falls back to DCIM.
            final File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath());
            File fs;
            if (file.exists()) fs = file;
            else {
                fs = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath());
            }

            File folder = new File(fs, FOLDER_NAME);
            if (!folder.exists()) folder.mkdir();

            File image = new File(folder, skinName + "_" + currentStamp + ".png");

            try {
                OutputStream fos = new FileOutputStream(image);
                try {
                    skin.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.flush();
                    fos.close();
                } catch (FileNotFoundException e) {
                    // handle exception
                    e.printStackTrace();
                } catch (IOException e) {
                    // handle exception
                    e.printStackTrace();
                }
                // The authority string must match the app's declared FileProvider. The resulting
                // content URI is what the notification's view intent opens.
                uri = FileProvider.getUriForFile(getApplicationContext(), "com.norlavik.pvpskins.provider", image);
                // Tell the media scanner about the new file so that it is
                // immediately available to the user.

                MediaScannerConnection.scanFile(getApplicationContext(), new String[]{image.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i("ExternalStorage", "Scanned " + path + ":");
                        Log.i("ExternalStorage", "-> uri=" + uri);
                    }
                });
            } catch (FileNotFoundException e) {
                // handle exception
                e.printStackTrace();
                // Failure is returned only when the file cannot be opened. Errors during compress
                // or close are printed and the work still succeeds.
                return Result.failure();
            }
        }

        // Here uri is either the MediaStore row or the FileProvider URI, depending on the branch
        // taken.
        setNotificationDownload(skinPreview, skinName, uri, getApplicationContext());

        Data output = createOutputData(uri);

        return Result.success(output);
    }

    /**
     * Exposes the saved image's URI to observers of the work under the key "uriString".
     */
    private Data createOutputData(Uri uri) {
        return new Data.Builder()
                .putString("uriString", uri.toString())
                .build();
    }


    /**
     * Builds an ACTION_VIEW intent on the URI with read permission granted, so the viewer app can
     * open a FileProvider or MediaStore URI it does not own.
     */
    private static void setNotificationDownload(Bitmap bitmapSrc, String skinName, Uri uri, Context context) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setData(uri);

        PendingIntent pendingIntent;
        // FLAG_IMMUTABLE is only passed from M on, where the constant exists. Both branches cancel
        // any earlier pending intent with request code 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setSound(null, null);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, CHANNEL);
        mBuilder
                .setContentIntent(pendingIntent)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setLargeIcon(bitmapSrc)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle(context.getString(R.string.notify_skin_downloaded) + " " + skinName)
                .setContentText(context.getString(R.string.skin_downloaded_notify));

        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }
}
