package com.norlavik.pvpskins.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

public class Base64Util {

    /**
     * Decodes the whole string, with no prefix cut off, into a Bitmap.
     */
    public static Bitmap decodeBase64WithoutSubString(String input) {
        byte[] bytes = Base64.decode(input, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
