/*
 * Installs a skin bitmap into a game data folder on external storage by writing it as custom.png
 * and then editing options.txt, so that its game_skintypefull line picks the custom skin in the
 * standard or slim model chosen by SkinRender.isSteveSkin. Install works on
 * games/com.mojang/minecraftpe and InstallToTrial on games/com.mojang.trial/minecraftpe, and both
 * run the same steps in the same order. Results go back through SuccessfulInstalls, which is
 * called directly on the caller's thread before the method returns.
 */
package com.norlavik.pvpskins.utils;

import android.graphics.Bitmap;
import android.os.Environment;

import com.norlavik.pvpskins.ui.views.minecraftskinrender.SkinRender;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class InstallSkinToMine {
    /**
     * Writes the bitmap as custom.png in the game folder, then rewrites the game_skintypefull line
     * of options.txt. Reports false if custom.png cannot be written, options.txt cannot be read or
     * has no such line, and true only after options.txt is rewritten.
     */
    public static void Install(Bitmap image, SuccessfulInstalls callback) {
        // The path joins the external storage root to games/com.mojang/minecraftpe, and nothing
        // here creates the folder if it is missing.
        File file_dir = new File(Environment.getExternalStorageDirectory() + "/games/com.mojang/minecraftpe");

        // An existing custom.png is removed first. If the folder is absent this step is skipped,
        // the FileOutputStream below fails instead, and false is reported.
        if (file_dir.isDirectory() && file_dir.exists()) {
            File file = new File(file_dir, "custom.png");
            file.delete();
        }
        // The stream stays null when it cannot be opened, which is the signal checked right after
        // the try.
        FileOutputStream customFileOutputStream = null;
        File customFile = new File(file_dir, "custom.png");
        try {
            customFileOutputStream = new FileOutputStream(customFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (customFileOutputStream == null) {
            callback.isSuccessful(false);
            return;
        }
        try {
            // Quality 100 is ignored for the lossless PNG format. Compress returns false rather
            // than throwing when encoding fails, so that result is turned into an IOException to
            // share the failure path below.
            boolean written = image.compress(Bitmap.CompressFormat.PNG, 100, customFileOutputStream);
            customFileOutputStream.flush();
            customFileOutputStream.close();
            if (!written) throw new IOException("custom.png not written");
        } catch (IOException e) {
            e.printStackTrace();
            callback.isSuccessful(false);
            return;
        }

        File options_file = new File(file_dir, "options.txt");
        ArrayList<String> fileAllLines = new ArrayList<String>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(options_file));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (reader == null) {
            callback.isSuccessful(false);
            return;
        }
        // readLine strips line terminators, so fileAllLines holds bare lines, and CRLF endings
        // come back as plain \n when the file is rewritten.
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                fileAllLines.add(line);
            }

            reader.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
        // A slimPos of -1 marks that no game_skintypefull line was found.
        int slimPos = -1;
        String skinType = null;
        for (String sLine : fileAllLines) {
            if (sLine.contains("game_skintypefull:")) {
                // indexOf returns the first line equal to sLine. If several lines match, the last
                // match visited decides which text is looked up.
                slimPos = fileAllLines.indexOf(sLine);
                // A true result from isSteveSkin picks Standard_Custom and false picks
                // Standard_CustomSlim. The choice depends only on image, so it is the same on
                // every matching line.
                if (SkinRender.isSteveSkin(image))
                    skinType = "game_skintypefull:Standard_Custom";
                else
                    skinType = "game_skintypefull:Standard_CustomSlim";
            }
        }
        if (slimPos != -1) {
            // Removing and re-adding at the same index swaps the line in place, so every other
            // setting keeps its position.
            fileAllLines.remove(slimPos);
            fileAllLines.add(slimPos, skinType);
            StringBuilder text = new StringBuilder();

            // Each line is followed by '\n', so the rewritten file ends with a newline even if the
            // original did not.
            for (String sLine : fileAllLines) {
                text.append(sLine);
                text.append('\n');
            }

            try {
                options_file = new File(file_dir, "options.txt");
                // The old options.txt is deleted and recreated, then filled with the whole
                // buffered text, and true is reported only after the writer is closed.
                options_file.delete();
                options_file.createNewFile();
                FileWriter writer = new FileWriter(options_file);
                writer.append(text);
                writer.flush();
                writer.close();
                callback.isSuccessful(true);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            callback.isSuccessful(false);
        }
    }

    /**
     * Runs the same steps as Install, aimed at games/com.mojang.trial/minecraftpe under external
     * storage.
     */
    public static void InstallToTrial(Bitmap image, SuccessfulInstalls callback) {
        File file_dir = new File(Environment.getExternalStorageDirectory() + "/games/com.mojang.trial/minecraftpe");

        if (file_dir.isDirectory() && file_dir.exists()) {
            File file = new File(file_dir, "custom.png");
            file.delete();
        }
        FileOutputStream customFileOutputStream = null;
        File customFile = new File(file_dir, "custom.png");
        try {
            customFileOutputStream = new FileOutputStream(customFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (customFileOutputStream == null) {
            callback.isSuccessful(false);
            return;
        }
        try {
            boolean written = image.compress(Bitmap.CompressFormat.PNG, 100, customFileOutputStream);
            customFileOutputStream.flush();
            customFileOutputStream.close();
            if (!written) throw new IOException("custom.png not written");
        } catch (IOException e) {
            e.printStackTrace();
            callback.isSuccessful(false);
            return;
        }

        File options_file = new File(file_dir, "options.txt");
        ArrayList<String> fileAllLines = new ArrayList<String>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(options_file));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (reader == null) {
            callback.isSuccessful(false);
            return;
        }
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                fileAllLines.add(line);
            }

            reader.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
        int slimPos = -1;
        String skinType = null;
        for (String sLine : fileAllLines) {
            if (sLine.contains("game_skintypefull:")) {
                slimPos = fileAllLines.indexOf(sLine);
                if (SkinRender.isSteveSkin(image))
                    skinType = "game_skintypefull:Standard_Custom";
                else
                    skinType = "game_skintypefull:Standard_CustomSlim";
            }
        }
        if (slimPos != -1) {
            fileAllLines.remove(slimPos);
            fileAllLines.add(slimPos, skinType);
            StringBuilder text = new StringBuilder();

            for (String sLine : fileAllLines) {
                text.append(sLine);
                text.append('\n');
            }

            try {
                options_file = new File(file_dir, "options.txt");
                options_file.delete();
                options_file.createNewFile();
                FileWriter writer = new FileWriter(options_file);
                writer.append(text);
                writer.flush();
                writer.close();
                callback.isSuccessful(true);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            callback.isSuccessful(false);
        }
    }

    /**
     * Receives the boolean result; both install methods call it directly on the thread that
     * invoked them.
     */
    public interface SuccessfulInstalls {
        void isSuccessful(boolean res);
    }
}
