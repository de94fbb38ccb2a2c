/*
 * Builds a random string of the requested length from the 62 ASCII letters and digits, one
 * character per loop pass; a length of zero or less gives an empty string.
 */
package com.norlavik.pvpskins.utils;

import java.util.Random;

public class GeneratorHashIcon {

    public static String createHash(int num_chars) {
        int i = num_chars;
        String chars = "abcdefghijklmnopqrstuvwxyz" + "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
                + "1234567890";
        Random rand = new Random();
        String result = "";
        while (i > 0) {
            result += chars.charAt(rand.nextInt(chars.length()));
            i--;
        }
        return result;
    }

}
