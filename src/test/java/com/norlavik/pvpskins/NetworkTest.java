/*
 * Checks that API requests go to the address set in ApiClient's system property, and that the
 * api_key header is added only once a key has been stored.
 */
package com.norlavik.pvpskins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.norlavik.pvpskins.data.managers.PreferencesManager;
import com.norlavik.pvpskins.data.network.Api;
import com.norlavik.pvpskins.data.network.ApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    @Test
    public void requestsGoToTheSetAddressWithTheStoredKeyOnlyWhenThereIsOne() throws Exception {
        TestHost.start();
        try (MockWebServer server = new MockWebServer()) {
            // Two responses are queued, one for each request below; MockWebServer hands them out
            // in order.
            server.enqueue(new MockResponse().setBody("{\"response\":\"200\"}"));
            server.enqueue(new MockResponse().setBody("{\"response\":\"200\"}"));
            server.start();
            System.setProperty(ApiClient.BASE_URL_SETTING, server.url("/").toString());
            // Called after the address changes, as TestHost.start does, so requests go to this
            // server.
            ApiClient.updateClient();

            assertEquals("200", ApiClient.getApiClient().create(Api.class).setData("likes", "1", "Pvp2021").execute().body().getResponse());
            RecordedRequest plain = server.takeRequest();
            assertEquals("/project/skinsapi.php?act=likes&id=1&type=Pvp2021", plain.getPath());
            // TestHost.start dropped the PreferencesManager instance before this test, and the
            // first request goes without the header.
            assertNull(plain.getHeader("api_key"));

            // TokenInterceptor reads the key on every request, so the next call made after this
            // line carries it.
            PreferencesManager.getInstance().setApiKey("key-1");
            ApiClient.getApiClient().create(Api.class).setData("likes", "1", "Pvp2021").execute();
            assertEquals("key-1", server.takeRequest().getHeader("api_key"));
        }
    }
}
