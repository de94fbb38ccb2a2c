/*
 * Static helpers return random numbers in a range, and each call uses a fresh Random.
 */
package com.norlavik.pvpskins.utils;

import java.util.Random;

public class Randomer {

    public static int getRandomFrom(int min, int max) {
        Random r = new Random();
        // Both ends are included, so min 3 and max 5 give nextInt(3) plus 3, which is 3 to 5.
        return r.nextInt(max - min + 1) + min;
    }

    public static double getDoubleRandom(double RangeMin, double RangeMax) {
        Random r = new Random();
        return RangeMin + (RangeMax - RangeMin) * r.nextDouble();
    }
}
