/*
 * Tests SkinRender on small synthetic skins in which each part's front, or a single marked column,
 * has its own colour, so a pixel's colour in a result tells which part of the layout it came from.
 * The cases cover legacy 64x32 conversion, telling classic from slim arms, clearing one-colour
 * outer parts, the head front with the hat over it, and the front views of the base and outer
 * layers.
 */
package com.norlavik.pvpskins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.norlavik.pvpskins.ui.views.minecraftskinrender.SkinRender;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SkinRenderTest {

    private static void fill(Bitmap skin, int color, int x, int y, int width, int height) {
        // With the stride equal to width, setPixels writes a width by height rectangle whose top
        // left corner is (x, y).
        skin.setPixels(filled(color, width * height), 0, width, x, y, width, height);
    }

    private static int[] filled(int color, int size) {
        int[] pixels = new int[size];
        java.util.Arrays.fill(pixels, color);
        return pixels;
    }

    /** A classic or slim 64x64 skin, each part's front in its own colour. */
    private static Bitmap drawSkin(boolean slim) {
        Bitmap skin = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        int arm = slim ? 3 : 4;
        // Head front: HEAD = {0, 0, 8, 8, 8} puts the front face at (8, 8), 8x8; the body front is
        // at (20, 20), 8x12.
        fill(skin, Color.RED, 8, 8, 8, 8);
        fill(skin, Color.GREEN, 20, 20, 8, 12);
        // The whole 16x16 right-arm area from (40, 16) is blue, including column 55 that
        // isSteveSkin checks on rows 20 to 31.
        fill(skin, Color.BLUE, 40, 16, 16, 16);
        // On the slim skin columns 54 and 55 of rows 20 to 31 are cleared, so column 55 is
        // transparent and isSteveSkin returns false.
        if (slim) fill(skin, Color.TRANSPARENT, 54, 20, 2, 12);
        // Left arm front at (36, 52), 3 or 4 pixels wide; the right leg front is at (4, 20) and
        // the left leg front at (20, 52).
        fill(skin, Color.YELLOW, 36, 52, arm, 12);
        fill(skin, Color.CYAN, 4, 20, 4, 12);
        fill(skin, Color.MAGENTA, 20, 52, 4, 12);
        return skin;
    }

    @Test
    public void legacySkinIsClassicAndConvertedWithMirroredLeftLimbs() {
        Bitmap legacy = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        fill(legacy, Color.RED, 8, 8, 8, 8);
        // On the 64x32 skin the right leg front is blue with its leftmost column white, its right
        // face at (0, 20) is green, and the right arm front at (44, 20) is cyan.
        fill(legacy, Color.BLUE, 4, 20, 4, 12);
        fill(legacy, Color.WHITE, 4, 20, 1, 12);
        fill(legacy, Color.GREEN, 0, 20, 4, 12);
        fill(legacy, Color.CYAN, 44, 20, 4, 12);
        assertTrue(SkinRender.isOldSkin(legacy));
        assertTrue(SkinRender.isSteveSkin(legacy));

        Bitmap converted = SkinRender.convertSkin(legacy);
        assertEquals(64, converted.getHeight());
        assertFalse(SkinRender.isOldSkin(converted));
        assertEquals(Color.RED, converted.getPixel(8, 8));
        // The left leg's front is the right one mirrored, its outer side is the right one's.
        assertEquals(Color.WHITE, converted.getPixel(23, 52));
        // Trace: RIGHT_LEG's front face starts at (4, 20) and LEFT_LEG's at (20, 52); source
        // column x goes to target column 20 + 4 - 1 - x, so the white column x=0 lands at 23 and
        // the blue column x=3 at 20.
        assertEquals(Color.BLUE, converted.getPixel(20, 52));
        // The right leg's right face, index 2 at (0, 20), goes to the left leg's face at index 4,
        // at (16 + 4 + 4, 48 + 4) = (24, 52); its row 8 is y = 60.
        assertEquals(Color.GREEN, converted.getPixel(24, 60));
        // The right arm front at (44, 20) goes to LEFT_ARM's front at (32 + 4, 48 + 4) = (36, 52).
        assertEquals(Color.CYAN, converted.getPixel(36, 52));
    }

    @Test
    public void classicAndSlimArmsAreToldApart() {
        assertTrue(SkinRender.isSteveSkin(drawSkin(false)));
        assertFalse(SkinRender.isSteveSkin(drawSkin(true)));
    }

    @Test
    public void fillerOuterPartIsClearedAndDrawnOneKept() {
        Bitmap skin = drawSkin(false);
        // Black fills the whole hat region, x 32 to 63 and y 0 to 15, so every HAT face is one
        // colour and checkSameParts clears it.
        fill(skin, Color.BLACK, 32, 0, 32, 16);
        // Gray fills the jacket region, 24x16 from (16, 32), which holds all six JACKET faces.
        fill(skin, Color.GRAY, 16, 32, 24, 16);
        // Two white pixels on the jacket front at (20, 36) break its single colour, so the jacket
        // is kept.
        fill(skin, Color.WHITE, 20, 36, 2, 2);

        Bitmap checked = SkinRender.checkSameParts(skin);
        // (40, 8) lies on the hat front and (56, 12) on the hat back, and both are cleared.
        assertEquals(Color.TRANSPARENT, checked.getPixel(40, 8));
        assertEquals(Color.TRANSPARENT, checked.getPixel(56, 12));
        assertEquals(Color.GRAY, checked.getPixel(24, 40));
        assertEquals(Color.WHITE, checked.getPixel(20, 36));
        // The input still holds black: checkSameParts works on a copy.
        assertEquals(Color.BLACK, skin.getPixel(40, 8));
    }

    @Test
    public void headFrontHasTheHatOverIt() {
        Bitmap skin = drawSkin(false);
        // (41, 9) is pixel (1, 1) of the hat front, whose face sits at (40, 8).
        skin.setPixel(41, 9, Color.BLUE);
        Bitmap head = SkinRender.getHeadFrontOfSkin(skin);
        assertEquals(8, head.getWidth());
        assertEquals(8, head.getHeight());
        assertEquals(Color.RED, head.getPixel(0, 0));
        // The hat's one opaque pixel covers the red head there; at (0, 0) the hat is transparent,
        // so the head shows.
        assertEquals(Color.BLUE, head.getPixel(1, 1));
        assertEquals(Color.BLUE, SkinRender.renderFrontHead(skin).getPixel(1, 1));
    }

    @Test
    public void bodyFrontLaysOutEveryPartAndOuterLayerGoesOver() {
        Bitmap classic = SkinRender.renderBodyFront(drawSkin(false));
        assertEquals(16, classic.getWidth());
        assertEquals(32, classic.getHeight());
        // Each entry is {colour, x, y}: head at (4, 0), body at (4, 8), right arm at (0, 8), left
        // arm at (12, 8), legs at (4, 20) and (8, 20), each 8x8, 8x12 or 4x12.
        int[][] expected = {{Color.RED, 4, 0}, {Color.RED, 11, 7}, {Color.GREEN, 4, 8}, {Color.BLUE, 0, 8},
                {Color.YELLOW, 15, 19}, {Color.CYAN, 4, 20}, {Color.MAGENTA, 11, 31}};
        for (int[] part : expected) assertEquals(part[0], classic.getPixel(part[1], part[2]));

        Bitmap slim = SkinRender.renderBodyFront(drawSkin(true));
        // On the slim skin the right arm is 3 wide and drawn from x = 4 - 3 = 1, so column 0 stays
        // empty; the left arm covers x 12 to 14 and column 15 stays empty.
        assertEquals(Color.TRANSPARENT, slim.getPixel(0, 8));
        assertEquals(Color.BLUE, slim.getPixel(1, 8));
        assertEquals(Color.YELLOW, slim.getPixel(14, 8));
        assertEquals(Color.TRANSPARENT, slim.getPixel(15, 8));

        Bitmap skin = drawSkin(false);
        // White on the jacket front makes the outer-layer figure white over the body, while its
        // hat front is transparent, so (4, 0) stays empty.
        fill(skin, Color.WHITE, 20, 36, 8, 12);
        Bitmap outer = SkinRender.renderBackFront(skin);
        assertEquals(Color.WHITE, outer.getPixel(4, 8));
        assertEquals(Color.TRANSPARENT, outer.getPixel(4, 0));
        // overlay draws the outer layer over the base, so white covers the body and the base's red
        // head shows where the outer layer is clear.
        Bitmap merged = SkinRender.overlay(classic, outer);
        assertEquals(Color.WHITE, merged.getPixel(4, 8));
        assertEquals(Color.RED, merged.getPixel(4, 0));
    }
}
