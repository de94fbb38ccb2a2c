/*
 * Builds a zipped .mcpack skin pack from a list of bitmaps in the background and publishes its
 * URI. makePack writes each bitmap as skin_N.png into a "<displayPackName>_pack" folder under the
 * app's external Downloads files directory. It then marks the job running and enqueues this worker
 * as unique work. doWork writes manifest.json, language files and skins.json into that folder,
 * zips it, and deletes the folder. It posts the archive's FileProvider URI with the pack number to
 * a shared LiveData and clears the running flag. Callers poll isJobDoing and observe
 * getUriAfterCreatePack, using resetUriAfterCreatePack to clear a consumed result.
 */
package com.norlavik.pvpskins.jobs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.util.Pair;

import androidx.core.content.FileProvider;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.preference.PreferenceManager;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.norlavik.pvpskins.ui.views.minecraftskinrender.SkinRender;
import com.norlavik.pvpskins.utils.ZipFolderToMcPack;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class MakeSkinPack extends Worker {
    public final static String TAG = "make_skin_packs";
    /**
     * Preference key set to true on every makePack call.
     */
    public final static String SHOW_ONCE = "show_once_install_pack";
    public final static String PACK_EXTENSION = ".mcpack";
    /**
     * Holds the finished archive URI paired with displayPackName parsed as an integer. It is null
     * while a build runs or after a reset.
     */
    private static final MutableLiveData<Pair<Uri,Integer>> sSendUriAfterEnd = new MutableLiveData<>();
    /**
     * Volatile because it is written by the executor and worker threads and read by callers on
     * other threads.
     */
    private static volatile boolean sJob = false;

    /**
     * Uses postValue, so it can run off the main thread, and clears any previous result when a new
     * build starts.
     */
    public static void setJobDoing() {
        sJob = true;
        sSendUriAfterEnd.postValue(null);
    }

    public static void resetUriAfterCreatePack() {
        sSendUriAfterEnd.postValue(null);
    }

    public MakeSkinPack(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Does nothing for a null or empty list. Otherwise the skins must be on disk before the
     * request is enqueued, since doWork reads them by index.
     */
    public static void makePack(String skinPackName, String displayPackName, Context context, ArrayList<Bitmap> skins) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (skins == null) return;
                if (skins.size() == 0) return;
                //store skins on disk so the worker can build the pack from them
                uploadSkinsToCache(context, skins, displayPackName);

                Data.Builder data = new Data.Builder();
                data.putString("id", displayPackName);
                data.putString("tag", skinPackName);
                data.putInt("size", skins.size());

                // keepResultsForAtLeast of 1 ms lets WorkManager drop the finished record quickly.
                // The unique name TAG with REPLACE means a new pack replaces one still queued or
                // running.
                OneTimeWorkRequest request =
                        new OneTimeWorkRequest.Builder(MakeSkinPack.class)
                                .setInputData(data.build())
                                .addTag(TAG)
                                .keepResultsForAtLeast(1, TimeUnit.MILLISECONDS)
                                .build();

                PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(SHOW_ONCE, true).apply();
                setJobDoing();

                WorkManager.getInstance(context)
                        .beginUniqueWork(TAG, ExistingWorkPolicy.REPLACE, request)
                        .enqueue();
            }
        });
        executor.shutdown();
    }

    @Override
    public Result doWork() {
        //get pack info from input
        String displayPackName = getInputData().getString("id");
        String skinPackName = getInputData().getString("tag");
        int size = getInputData().getInt("size", 0);

        Uri uri;
        StringBuilder allSkinJsonItems = new StringBuilder();
        // Same folder uploadSkinsToCache wrote to, so skin_0.png to skin_(size-1).png are found
        // here.
        File skinFolder = new File(getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), displayPackName + "_pack");
        if (!skinFolder.exists()) skinFolder.mkdir();

        // The header and module each get a fresh random UUID, so every build yields a pack with
        // new identifiers.
        String manifest = "{\n" +
                "    \"format_version\": 1,\n" +
                "    \"header\": {\n" +
                "        \"description\":  \"" + displayPackName + " Packs by Tallgrass \",\n" +
                "        \"name\": \"" + skinPackName + " " + displayPackName + " Skins by Tallgrass" + "\",\n" +
                "        \"uuid\": \"" + UUID.randomUUID().toString() + "\",\n" +
                "            \"version\": [\n" +
                "1,\n" +
                " 0,\n" +
                " 0\n" +
                "]\n" +
                "    },\n" +
                "    \"modules\": [\n" +
                "        {\n" +
                "        \"description\":  \"" + displayPackName + " Packs by Tallgrass \",\n" +
                "            \"type\": \"skin_pack\",\n" +
                "        \"uuid\": \"" + UUID.randomUUID().toString() + "\",\n" +
                "            \"version\": [\n" +
                "1,\n" +
                " 0,\n" +
                " 0\n" +
                "]" +
                "}" +
                "]" +
                "}";
        try {
            File manifestJson = new File(skinFolder, "manifest.json");
            manifestJson.createNewFile();
            FileWriter writer = new FileWriter(manifestJson);
            writer.append(manifest);
            writer.flush();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
            return Result.failure();
        }


        File textsFolder = new File(skinFolder, "texts");
        textsFolder.mkdirs();
        StringBuilder lang = new StringBuilder();

        for (int i = 0; i < size; i++) {
            lang.append("skin." + displayPackName + ".skin" + i + "=" + displayPackName + " skin " + (i + 1) + "\n");
        }
        lang.append("skinpack." + displayPackName + "=" + skinPackName + " Skins by Tallgrass: " + displayPackName);
        try {
            // Writes identical text to the device-locale file and to en_US.lang; on an en_US
            // device both writes hit the same file.
            String language = Locale.getDefault().getLanguage();
            String country = Locale.getDefault().getCountry();
            File localeLang = new File(textsFolder, language + "_" + country + ".lang");
            localeLang.createNewFile();
            FileWriter writer = new FileWriter(localeLang);
            writer.append(lang);
            writer.flush();
            writer.close();

            File enUsLang = new File(textsFolder, "en_US" + ".lang");
            enUsLang.createNewFile();
            writer = new FileWriter(enUsLang);
            writer.append(lang);
            writer.flush();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // An index whose file cannot be decoded is logged and left out of skins.json, though its
        // lang entry stays.
        for (int i = 0; i < size; i++) {
            String pathFile = new File(skinFolder, "skin_" + i + ".png").getPath();
            //read png file and decode it into bitmap
            Bitmap skin = BitmapFactory.decodeFile(pathFile);
            if (skin != null) {
                if (SkinRender.isOldSkin(skin)) {
                    skin = SkinRender.convertSkin(skin);
                }
                //pick geometry by skin model; the last item has no trailing comma
                if (i == size - 1) {
                    if (SkinRender.isSteveSkin(skin)) {
                        allSkinJsonItems.append("\t{\n" +
                                "      \"localization_name\": \"" + "skin" + i + "\",\n" +
                                "      \"geometry\": \"geometry.humanoid.custom\",\n" +
                                "      \"texture\": \"" + "skin_" + i + ".png\",\n" +
                                "      \"type\": \"free\"\n" +
                                "    }\n");
                    } else
                        allSkinJsonItems.append("\t{\n" +
                                "      \"localization_name\": \"" + "skin" + i + "\",\n" +
                                "      \"geometry\": \"geometry.humanoid.customSlim\",\n" +
                                "      \"texture\": \"" + "skin_" + i + ".png\",\n" +
                                "      \"type\": \"free\"\n" +
                                "    }\n");
                } else {
                    if (SkinRender.isSteveSkin(skin)) {
                        allSkinJsonItems.append("\t{\n" +
                                "      \"localization_name\": \"" + "skin" + i + "\",\n" +
                                "      \"geometry\": \"geometry.humanoid.custom\",\n" +
                                "      \"texture\": \"" + "skin_" + i + ".png\",\n" +
                                "      \"type\": \"free\"\n" +
                                "    },\n");
                    } else {
                        allSkinJsonItems.append("\t{\n" +
                                "      \"localization_name\": \"" + "skin" + i + "\",\n" +
                                "      \"geometry\": \"geometry.humanoid.customSlim\",\n" +
                                "      \"texture\": \"" + "skin_" + i + ".png\",\n" +
                                "      \"type\": \"free\"\n" +
                                "    },\n");
                    }
                }
            } else {
                Log.e("UPLOAD PACK:", "Error");
            }
        }

        // A skipped last file leaves a trailing comma on the entry before it, which is dropped here.
        if (allSkinJsonItems.toString().endsWith("},\n"))
            allSkinJsonItems.deleteCharAt(allSkinJsonItems.length() - 2);

        String skins = "{\n" +
                "  \"geometry\": \"skinpacks/" + "skins.json" + "\",\n" +
                "  \"skins\": [\n" +
                allSkinJsonItems.toString() +
                "  ],\n" +
                "  \"serialize_name\": \"" + skinPackName + " " + displayPackName + " Skins" + "\",\n" +
                "  \"localization_name\": \"" + displayPackName + "\"\n" +
                "}";
        try {
            File skinsJson = new File(skinFolder, "skins.json");
            skinsJson.createNewFile();
            FileWriter writer = new FileWriter(skinsJson);
            writer.append(skins);
            writer.flush();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
            // A failed manifest.json or skins.json write fails the work; lang errors are logged
            // and the build goes on.
            return Result.failure();
        }

        // The archive is made before the folder is deleted, and the URI points to the archive, not
        // the folder.
        File archiveFile = ZipFolderToMcPack.zipFolder(skinFolder);

        uri = FileProvider.getUriForFile(getApplicationContext(), "com.norlavik.pvpskins.provider", archiveFile);

        deleteFolder(skinFolder);

        // displayPackName must be a decimal integer string, since parseInt throws on anything
        // else.
        sSendUriAfterEnd.postValue(new Pair<>(uri,Integer.parseInt(displayPackName)));

        // Clears the flag set by makePack once the result is posted.
        jobIsDone();

        return Result.success();
    }



    /**
     * Names files skin_0.png, skin_1.png and so on in list order. These are the names and indices
     * doWork and skins.json rely on.
     */
    private static void uploadSkinsToCache(Context context, ArrayList<Bitmap> skins, String displayName) {
        File folder = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), displayName + "_pack");
        if (!folder.exists()) folder.mkdir();
        for (int i = 0; i < skins.size(); i++) {
            File skinFile = new File(folder, "skin_" + i + ".png");
            OutputStream fos;
            try {
                fos = new FileOutputStream(skinFile);
                skins.get(i).compress(Bitmap.CompressFormat.PNG, 100, fos);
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
    }

    /**
     * Deletes children depth first and stops at the first one that fails, returning false and
     * leaving the rest. Otherwise it returns the result of deleting the folder itself.
     */
    public static boolean deleteFolder(File fileOrDirectory) {
        File[] children = fileOrDirectory.listFiles();
        if (children != null && children.length > 0)
            for (File child : children)
                if (child.isDirectory() ? !deleteFolder(child) : !child.delete())
                    return false;

        return fileOrDirectory.delete();
    }

    public static LiveData<Pair<Uri,Integer>> getUriAfterCreatePack(){
        return sSendUriAfterEnd;
    }

    public static boolean isJobDoing(){
        return sJob;
    }

    private void jobIsDone(){
        sJob = false;
    }
}
