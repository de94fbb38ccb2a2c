/*
 * Gson target that maps a JSON "image" field into skin.
 */
package com.norlavik.pvpskins.data.dto;

import com.google.gson.annotations.SerializedName;

public class RandomSkins {
    @SerializedName("image")
    public String skin;

    public RandomSkins() {
    }
}
