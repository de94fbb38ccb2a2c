/*
 * Builds a background image from random skins fetched over the network. doWork runs the request
 * synchronously, decodes each returned skin, and cuts out the front of its head. It tiles those
 * heads into a grid sized by BackgroundManager.COLUMNS and ROWS and darkens it. The result is
 * stored as a JPEG in the cache file BackgroundManager names, after Picasso's cached copy of that
 * file is invalidated. It then records the update time and posts true to finishLoad, which
 * observers reset through clearFinish.
 */
package com.norlavik.pvpskins.jobs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import androidx.lifecycle.MutableLiveData;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.norlavik.pvpskins.data.dto.RandomSkins;
import com.norlavik.pvpskins.data.managers.BackgroundManager;
import com.norlavik.pvpskins.data.managers.PreferencesManager;
import com.norlavik.pvpskins.data.network.Api;
import com.norlavik.pvpskins.data.network.ApiClient;
import com.norlavik.pvpskins.ui.views.minecraftskinrender.SkinRender;
import com.norlavik.pvpskins.utils.Base64Util;
import com.norlavik.pvpskins.utils.MyConfig;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import retrofit2.Response;

public class GeneratePreviewImage extends Worker {
    public static final String TAG = "generate_preview_image";
    private static final String GET_RANDOM_SKINS = "get_skins_for_background";
    /**
     * Set to true once a new background is on disk, and reset by clearFinish. setValue may only be
     * called on the main thread, so the worker posts it.
     */
    public static final MutableLiveData<Boolean> finishLoad = new MutableLiveData<>();

    /**
     * Uses setValue, so it must be called on the main thread.
     */
    public static void clearFinish() {
        finishLoad.setValue(false);
    }

    public GeneratePreviewImage(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        // Synchronous, so the work ends only once the background is written, and a failed request
        // fails the work.
        Response<ArrayList<RandomSkins>> response;
        try {
            response = ApiClient.getApiClient().create(Api.class).getRandomSkins(
                    GET_RANDOM_SKINS,
                    MyConfig.DATABASE,
                    String.valueOf(BackgroundManager.MAX_SKINS)).execute();
        } catch (IOException e) {
            // A network error fails the work; nothing on disk or in preferences changes.
            return Result.failure();
        }
        // A null or empty body still returns success but leaves the old background, time and flag
        // untouched.
        if (response.body() != null && response.body().size() > 0) {
            ArrayList<Bitmap> head_skins = new ArrayList<>();
            for (int i = 0; i < response.body().size(); i++) {
                Bitmap temp = Base64Util.decodeBase64WithoutSubString(response.body().get(i).skin);
                // Conversion happens before the head is cut, so every tile comes from the same
                // layout.
                if (SkinRender.isOldSkin(temp))
                    temp = SkinRender.convertSkin(temp);
                head_skins.add(SkinRender.getHeadFrontOfSkin(temp));
            }
            Bitmap bitmap = combineImageIntoOneFlexWidth(head_skins);

            // Drops Picasso's memory entry for the file before it is overwritten, so the next load
            // reads the new image rather than the old cached one.
            invalidateImage(getApplicationContext());
            putBitmapInDiskCache(getApplicationContext(), bitmap);
            PreferencesManager.getInstance().setTimeUpdateBackground(System.currentTimeMillis());

            finishLoad.postValue(true);
        }

        return Result.success();
    }


    public void invalidateImage(Context context) {
        File sourceCache = new File(context.getCacheDir(), BackgroundManager.FILE_NAME);
        Picasso.get().invalidate(sourceCache);
    }

    public void putBitmapInDiskCache(Context context, Bitmap img) {
        File sourceCache = new File(context.getCacheDir(), BackgroundManager.FILE_NAME);
        OutputStream fos;
        try {
            // createNewFile does nothing when the file exists. The stream then truncates it, so
            // old content never survives the write.
            sourceCache.createNewFile();
            fos = new FileOutputStream(sourceCache);
            img.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            // handle exception
        }
    }

    /**
     * Every cell takes the first bitmap's size, so the list must be non-empty; doWork only calls
     * this after checking the body size.
     */
    private Bitmap combineImageIntoOneFlexWidth(ArrayList<Bitmap> bitmaps) {
        int count = bitmaps.size();

        // get width and height of image is grid
        final int newImgWidth = bitmaps.get(0).getWidth();
        final int newImgHeight = bitmaps.get(0).getHeight();

        Bitmap output = Bitmap.createBitmap(newImgWidth * BackgroundManager.COLUMNS, newImgHeight * BackgroundManager.ROWS, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        int marginLeft = 0;
        int marginTop = 0;
        int showedLine = 0;

        for (int i = 0; i < count; i++) {
            marginLeft += newImgWidth;

            // start a new line every COLUMNS images
            if ((i % BackgroundManager.COLUMNS) == 0) {
                showedLine++;
                marginTop = newImgHeight * (showedLine - 1);
                marginLeft = 0;
            }

            canvas.drawBitmap(bitmaps.get(i), marginLeft, marginTop, null);

        }
        // Paints a translucent dark layer over the whole canvas after all heads are drawn.
        canvas.drawColor(Color.parseColor("#70000000"));
        return output;
    }
}
