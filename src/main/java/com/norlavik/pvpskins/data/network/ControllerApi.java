/*
 * Sends one like for a skin while no local mark for that id is set. The mark goes on as the
 * request is queued and comes off on a failure or any status other than 200, so a later call can
 * retry; while the mark is on, calls do nothing.
 */
package com.norlavik.pvpskins.data.network;

import com.norlavik.pvpskins.data.managers.PreferencesManager;
import com.norlavik.pvpskins.utils.MyConfig;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ControllerApi {

    private static final String UPDATE_LIKE = "likes";

    public static void setLikes(final int id) {
        if (!PreferencesManager.getInstance().checkLikesForServer(id)) {
            ApiClient.getApiClient().create(Api.class).setData(UPDATE_LIKE, String.valueOf(id), MyConfig.DATABASE).enqueue(new Callback<ServerResponse>() {
                @Override
                public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                    // The status arrives as a string such as "200". A null body, as an HTTP error
                    // status gives, clears the mark too.
                    if (response.body() == null || Integer.parseInt(response.body().getResponse()) != 200) {
                        PreferencesManager.getInstance().cancelLikesForServer(id);
                    }
                }

                @Override
                public void onFailure(Call<ServerResponse> call, Throwable t) {
                    PreferencesManager.getInstance().cancelLikesForServer(id);
                }
            });
            // On the main thread, where Retrofit runs callbacks, this mark is set before any
            // callback can clear it.
            PreferencesManager.getInstance().setLikesForServer(id);
        }
    }

}
