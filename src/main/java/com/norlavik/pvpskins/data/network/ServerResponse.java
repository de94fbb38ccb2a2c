/*
 * Gson holder for the reply's response field, a status string that callers parse and compare with
 * 200.
 */
package com.norlavik.pvpskins.data.network;

import com.google.gson.annotations.SerializedName;

public class ServerResponse {

    @SerializedName("response")
    private String response;

    public String getResponse() {
        return response;
    }
}
