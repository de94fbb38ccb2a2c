/*
 * On a broadcast carrying a skin_id extra, reports one download of that skin to the server and, on
 * a 200 status, posts true to a static LiveData. Because the flag is static, every receiver
 * instance shares it; observers read it through updateDownloadCount, and MainViewModel.clearData
 * resets it to null through resetDownloadCount. Failures and other statuses post nothing.
 */
package com.norlavik.pvpskins.data.recivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.norlavik.pvpskins.data.network.Api;
import com.norlavik.pvpskins.data.network.ApiClient;
import com.norlavik.pvpskins.data.network.ServerResponse;
import com.norlavik.pvpskins.data.viewmodel.MainViewModel;
import com.norlavik.pvpskins.utils.MyConfig;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ApplicationSelectorReceiver extends BroadcastReceiver {

    private static final MutableLiveData<Boolean> updateDownloads = new MutableLiveData<>();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getExtras().get("skin_id") != null) {
            // The extra must be stored as an Integer; the cast unboxes it.
            int idSkin = (int) intent.getExtras().get("skin_id");
            ApiClient.getApiClient().create(Api.class).setData(MainViewModel.UPDATE_DOWNLOADS, String.valueOf(idSkin), MyConfig.DATABASE).enqueue(new Callback<ServerResponse>() {
                @Override
                public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                    if (response.body() != null) {
                        if (Integer.parseInt(response.body().getResponse()) == 200) {
                            updateDownloads.postValue(true);
                        }
                    }
                }

                @Override
                public void onFailure(Call<ServerResponse> call, Throwable t) {

                }
            });
        }
    }

    public static LiveData<Boolean> updateDownloadCount() {
        return updateDownloads;
    }

    public static void resetDownloadCount() {
        // postValue hands the null to the main thread, so this can be called from any thread;
        // observers then see no reported download.
        updateDownloads.postValue(null);
    }

}
