/*
 * Manages a background image file kept in the app cache directory. generateBackground queues a
 * GeneratePreviewImage work job when the network is up. The other methods check, load or decode
 * the file named FILE_NAME under getCacheDir, so they all share that one path.
 */
package com.norlavik.pvpskins.data.managers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.norlavik.pvpskins.MyApp;
import com.norlavik.pvpskins.jobs.GeneratePreviewImage;
import com.norlavik.pvpskins.utils.NetworkStatusChecker;
import com.squareup.picasso.Picasso;

import java.io.File;

public class BackgroundManager {
    /**
     * 54 equals ROWS × COLUMNS (6 × 9). It is not final, so code elsewhere can assign it.
     */
    public static int MAX_SKINS = 54;
    public static final int ROWS = 6;
    public static final int COLUMNS = 9;

    public static final String FILE_NAME = "background.jpg";

    /**
     * Schedules nothing when the network check fails, and no retry is set up here. Each successful
     * call enqueues a new one-time request tagged with GeneratePreviewImage.TAG, so repeated calls
     * can queue several jobs.
     */
    public static void generateBackground() {
        if (NetworkStatusChecker.isNetworkAvailable(MyApp.getAppContext())) {

            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(GeneratePreviewImage.class).addTag(GeneratePreviewImage.TAG).build();
            WorkManager.getInstance(MyApp.getAppContext()).enqueue(request);
        }
    }

    /**
     * Checks existence only; unlike isImage, it does not test whether the file decodes as an
     * image.
     */
    public boolean ifExists(Context context) {
        File file = new File(context.getCacheDir(), FILE_NAME);
        if (file.exists()) return true;
        else return false;
    }

    /**
     * Picasso loads the file into the view asynchronously, so the image may appear after this
     * method returns.
     */
    public static void putBackgroundInToHeader(Context context, ImageView background) {
        File filepath = new File(context.getCacheDir(), FILE_NAME);

        Picasso.get()
                .load(filepath)
                .into(background);
    }

    /**
     * Returns null when the file is missing or cannot be decoded. The full pixel decode happens
     * only after isImage's header-only check has passed.
     */
    public static Bitmap getBackground(Context context) {
        File mFile = new File(context.getCacheDir(), FILE_NAME);
        if (isImage(mFile)) return BitmapFactory.decodeFile(mFile.getPath());
        return null;
    }

    /**
     * Builds a 300×300 ARGB bitmap filled with the single given color and wraps it as a drawable
     * using the context's resources.
     */
    private static Drawable placeHolder(Context context, int color) {
        Bitmap tempBitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(tempBitmap);
        canvas.drawColor(color);
        canvas.setBitmap(tempBitmap);
        return new BitmapDrawable(context.getResources(), tempBitmap);
    }

    public static boolean isImage(File f) {

        if (f != null && f.exists()) {
            // With inJustDecodeBounds set, decodeFile reads only the header and allocates no pixel
            // memory. It leaves outWidth and outHeight at -1 when the file cannot be decoded.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(f.getPath(), options);

            // if width and height are set, it means that the image can be decoded by BitmapFactory so it is an image.
            if (options.outWidth != -1 && options.outHeight != -1) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

}
