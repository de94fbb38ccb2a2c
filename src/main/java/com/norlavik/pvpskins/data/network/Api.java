/*
 * Retrofit declaration of the skin server's calls, all GET requests to the one MyConfig.API_PATH,
 * told apart by the act query value. Each method returns an unsent Call; callers enqueue it, and
 * Gson maps the JSON reply to the declared type.
 */
package com.norlavik.pvpskins.data.network;

import com.norlavik.pvpskins.data.dto.GetTopSkins;
import com.norlavik.pvpskins.data.dto.RandomSkins;
import com.norlavik.pvpskins.data.dto.SkinsInfoData;
import com.norlavik.pvpskins.utils.MyConfig;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface Api {

    @GET(MyConfig.API_PATH)
    Call<SkinsInfoData> getData(@Query("act") String action, @Query("id") String id, @Query("type") String typesNet);

    @GET(MyConfig.API_PATH)
    Call<ServerResponse> setData(@Query("act") String action, @Query("id") String id, @Query("type") String typesNet);

    /**
     * The limit is sent as text; MainViewModel passes "100" to getTopLikes.
     */
    @GET(MyConfig.API_PATH)
    Call<ArrayList<GetTopSkins>> getTopLikes(@Query("act") String action, @Query("type") String typesNet, @Query("limit") String limit);

    @GET(MyConfig.API_PATH)
    Call<ArrayList<RandomSkins>> getRandomSkins(@Query("act") String action, @Query("type") String typesNet, @Query("limit") String limit);
}
