/*
 * Gson target for one top-list entry, holding only its JSON "id".
 */
package com.norlavik.pvpskins.data.dto;

import com.google.gson.annotations.SerializedName;

public class GetTopSkins {

    @SerializedName("id")
    public String id;

    public GetTopSkins() {
    }

}
