/*
 * Tests InstallSkinToMine, which writes a skin into a game folder on external storage and switches
 * the skin type in options.txt, and ShowOnMarket, which opens the store page or shows a toast.
 * Skins are the stub's images decoded with Base64Util. Each install result reaches a callback that
 * adds it to a list, so the list shows how many times the callback ran and with what.
 */
package com.norlavik.pvpskins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;

import com.norlavik.pvpskins.utils.Base64Util;
import com.norlavik.pvpskins.utils.InstallSkinToMine;
import com.norlavik.pvpskins.utils.ShowOnMarket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import skinsapi.SkinsApiServer;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /**
     * Creates games/<game>/minecraftpe under external storage and writes the given text as its
     * options.txt.
     */
    private static File gameFolder(String game, String options) throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "games/" + game + "/minecraftpe");
        folder.mkdirs();
        Files.writeString(new File(folder, "options.txt").toPath(), options);
        return folder;
    }

    /**
     * The assertions read the list right after the call returns, so they expect the callback to
     * have run by then.
     */
    private static List<Boolean> install(boolean trial, int skinId) {
        List<Boolean> results = new ArrayList<>();
        Bitmap skin = Base64Util.decodeBase64WithoutSubString(SkinsApiServer.image(skinId));
        if (trial) InstallSkinToMine.InstallToTrial(skin, results::add);
        else InstallSkinToMine.Install(skin, results::add);
        return results;
    }

    @Test
    public void installWritesTheSkinAndSetsItsType() throws Exception {
        // The options mix CRLF and LF endings; after install every line ends in LF, including the
        // last one, which had none.
        File folder = gameFolder("com.mojang", "gfx_fov:60\r\ngame_skintypefull:Standard_Steve\nlast:1");
        assertEquals(List.of(true), install(false, 3));
        assertTrue(new File(folder, "custom.png").length() > 0);
        assertEquals("gfx_fov:60\ngame_skintypefull:Standard_Custom\nlast:1\n",
                Files.readString(new File(folder, "options.txt").toPath()));
        // With skin 3 the type became Standard_Custom; with skin 4 it becomes Standard_CustomSlim.
        assertEquals(List.of(true), install(false, 4));
        assertTrue(Files.readString(new File(folder, "options.txt").toPath()).contains("game_skintypefull:Standard_CustomSlim\n"));
    }

    @Test
    public void installFailsWithoutTheOptionLineOrTheFolder() throws Exception {
        // No trial folder exists yet, so install reports false; a folder whose options lack the
        // game_skintypefull line also gives false.
        assertEquals(List.of(false), install(true, 3));
        File trial = gameFolder("com.mojang.trial", "gfx_fov:60\n");
        assertEquals(List.of(false), install(true, 3));
        Files.writeString(new File(trial, "options.txt").toPath(), "game_skintypefull:Standard_Steve\n");
        // Once the line is present, install succeeds and that single line becomes the slim custom
        // type.
        assertEquals(List.of(true), install(true, 4));
        assertEquals("game_skintypefull:Standard_CustomSlim\n", Files.readString(new File(trial, "options.txt").toPath()));
    }

    @Test
    public void storePageOpensTheMarketOrToastsWithoutOne() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric records the started intent: a view action on the market details link for the
        // package.
        ShowOnMarket.show(app, "com.norlavik.pvpskins");
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.norlavik.pvpskins", market.getDataString());
        // checkActivities(true) makes the shadow application require an activity that resolves the
        // intent; with none for market links the second call shows the toast instead.
        shadowOf(app).checkActivities(true);
        ShowOnMarket.show(app, "com.norlavik.pvpskins");
        assertEquals("Couldn't launch the Google Play market", ShadowToast.getTextOfLatestToast());
    }
}
