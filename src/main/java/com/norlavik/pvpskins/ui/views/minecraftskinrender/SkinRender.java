package com.norlavik.pvpskins.ui.views.minecraftskinrender;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

/**
 * Reads and draws skins in the 64x64 layout (and the legacy 64x32 one) pixel by pixel.
 */
public class SkinRender {

    /**
     * Boxes of the skin layout as {u, v, width, height, depth}: the base layer and its outer layer.
     */
    private static final int[] HEAD = {0, 0, 8, 8, 8};
    private static final int[] HAT = {32, 0, 8, 8, 8};
    private static final int[] BODY = {16, 16, 8, 12, 4};
    private static final int[] JACKET = {16, 32, 8, 12, 4};
    private static final int[] RIGHT_ARM = {40, 16, 4, 12, 4};
    private static final int[] RIGHT_SLEEVE = {40, 32, 4, 12, 4};
    private static final int[] LEFT_ARM = {32, 48, 4, 12, 4};
    private static final int[] LEFT_SLEEVE = {48, 48, 4, 12, 4};
    private static final int[] RIGHT_LEG = {0, 16, 4, 12, 4};
    private static final int[] RIGHT_TROUSERS = {0, 32, 4, 12, 4};
    private static final int[] LEFT_LEG = {16, 48, 4, 12, 4};
    private static final int[] LEFT_TROUSERS = {0, 48, 4, 12, 4};

    private static final int FRONT = 3;
    /**
     * Face order of faces(): top, bottom, right, front, left, back. A mirrored box swaps right and left.
     */
    private static final int[] MIRRORED_FACE = {0, 1, 4, 3, 2, 5};

    /**
     * The six faces of a box as {x, y, width, height} rectangles.
     */
    private static int[][] faces(int[] box) {
        int u = box[0], v = box[1], w = box[2], h = box[3], d = box[4];
        return new int[][]{{u + d, v, w, d}, {u + d + w, v, w, d}, {u, v + d, d, h},
                {u + d, v + d, w, h}, {u + d + w, v + d, d, h}, {u + d + w + d, v + d, w, h}};
    }

    public static boolean isOldSkin(Bitmap skin) {
        return skin.getHeight() * 2 == skin.getWidth();
    }

    /**
     * The top half is kept; the left leg and arm are the right ones mirrored, as the game does.
     */
    public static Bitmap convertSkin(Bitmap skin) {
        Bitmap converted = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        new Canvas(converted).drawBitmap(skin, 0, 0, null);
        mirrorBox(skin, RIGHT_LEG, converted, LEFT_LEG);
        mirrorBox(skin, RIGHT_ARM, converted, LEFT_ARM);
        return converted;
    }

    private static void mirrorBox(Bitmap source, int[] from, Bitmap target, int[] to) {
        int[][] sourceFaces = faces(from), targetFaces = faces(to);
        for (int f = 0; f < 6; f++) {
            int[] s = sourceFaces[f], t = targetFaces[MIRRORED_FACE[f]];
            for (int y = 0; y < s[3]; y++)
                for (int x = 0; x < s[2]; x++)
                    target.setPixel(t[0] + s[2] - 1 - x, t[1] + y, source.getPixel(s[0] + x, s[1] + y));
        }
    }

    /**
     * Slim (3-pixel) arms leave the last column of the right arm's back transparent.
     */
    public static boolean isSteveSkin(Bitmap skin) {
        if (isOldSkin(skin)) return true;
        for (int y = 20; y < 32; y++) {
            if (Color.alpha(skin.getPixel(55, y)) != 0) return true;
        }
        return false;
    }

    /**
     * Clears each outer-layer part whose pixels are all one colour: a filler that would hide the
     * part under it.
     */
    public static Bitmap checkSameParts(Bitmap skin) {
        Bitmap checked = skin.copy(Bitmap.Config.ARGB_8888, true);
        int[][] parts = isOldSkin(skin) ? new int[][]{HAT}
                : new int[][]{HAT, JACKET, RIGHT_SLEEVE, LEFT_SLEEVE, RIGHT_TROUSERS, LEFT_TROUSERS};
        for (int[] part : parts) {
            int[][] partFaces = faces(part);
            int first = checked.getPixel(partFaces[0][0], partFaces[0][1]);
            boolean same = true;
            for (int[] r : partFaces)
                for (int y = r[1]; y < r[1] + r[3] && same; y++)
                    for (int x = r[0]; x < r[0] + r[2] && same; x++)
                        same = checked.getPixel(x, y) == first;
            if (same) {
                for (int[] r : partFaces)
                    checked.setPixels(new int[r[2] * r[3]], 0, r[2], r[0], r[1], r[2], r[3]);
            }
        }
        return checked;
    }

    private static void drawFace(Canvas canvas, Bitmap skin, int[] face, int x, int y) {
        canvas.drawBitmap(skin, new Rect(face[0], face[1], face[0] + face[2], face[1] + face[3]),
                new Rect(x, y, x + face[2], y + face[3]), null);
    }

    /**
     * The 8x8 front of the head with the hat layer drawn over it.
     */
    public static Bitmap getHeadFrontOfSkin(Bitmap skin) {
        Bitmap head = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(head);
        drawFace(canvas, skin, faces(HEAD)[FRONT], 0, 0);
        drawFace(canvas, skin, faces(HAT)[FRONT], 0, 0);
        return head;
    }

    public static Bitmap renderFrontHead(Bitmap skin) {
        return getHeadFrontOfSkin(skin);
    }

    public static Bitmap renderBodyFront(Bitmap skin) {
        return renderFront(skin, new int[][]{HEAD, BODY, RIGHT_ARM, LEFT_ARM, RIGHT_LEG, LEFT_LEG});
    }

    public static Bitmap renderBackFront(Bitmap skin) {
        return renderFront(skin, new int[][]{HAT, JACKET, RIGHT_SLEEVE, LEFT_SLEEVE, RIGHT_TROUSERS, LEFT_TROUSERS});
    }

    /**
     * The 16x32 front view of the figure: head, body, its right arm on the viewer's left, the
     * left arm, the legs. Arms are 3 pixels wide on slim skins.
     */
    private static Bitmap renderFront(Bitmap skin, int[][] parts) {
        if (isOldSkin(skin)) skin = convertSkin(skin);
        int arm = isSteveSkin(skin) ? 4 : 3;
        int[][] at = {{4, 0}, {4, 8}, {4 - arm, 8}, {12, 8}, {4, 20}, {8, 20}};
        Bitmap figure = Bitmap.createBitmap(16, 32, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(figure);
        for (int i = 0; i < parts.length; i++) {
            int[] box = parts[i].clone();
            if (i == 2 || i == 3) box[2] = arm;
            drawFace(canvas, skin, faces(box)[FRONT], at[i][0], at[i][1]);
        }
        return figure;
    }

    public static Bitmap overlay(Bitmap bottom, Bitmap top) {
        Bitmap merged = Bitmap.createBitmap(bottom.getWidth(), bottom.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(merged);
        canvas.drawBitmap(bottom, 0, 0, null);
        canvas.drawBitmap(top, 0, 0, null);
        return merged;
    }
}
