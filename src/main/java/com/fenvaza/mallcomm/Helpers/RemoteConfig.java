/*
 * Singleton that keeps the urls object of the server's config answer; load replaces it, and getUrl
 * looks names up in it.
 */
package com.fenvaza.mallcomm.Helpers;

import com.fenvaza.mallcomm.api.ApiClient;
import com.fenvaza.mallcomm.api.result.AsyncResult;
import com.fenvaza.mallcomm.api.result.Response;

import org.json.JSONObject;

/** Urls the server hands the app at start, by name. */
public class RemoteConfig {

    public static class Urls {

        private JSONObject urls = new JSONObject();

        public String getUrl(String key) {
            return urls.optString(key);
        }
    }

    private static final RemoteConfig INSTANCE = new RemoteConfig();

    private final Urls urls = new Urls();

    public static RemoteConfig getInstance() {
        return INSTANCE;
    }

    public static AsyncResult load() {
        return new AsyncResult(() -> {
            Response response = ApiClient.ApiRequest.config().execute();
            if (response.isSuccessful() && response.getJson() != null && response.getJson().has("urls")) {
                // Replaced inside the shared Urls object rather than swapping that object, so a
                // Urls reference taken earlier sees the new values; an unsuccessful answer or one
                // without "urls" keeps the old ones.
                INSTANCE.urls.urls = response.getJson().getJSONObject("urls");
            }
            return response;
        });
    }

    public Urls getUrls() {
        return urls;
    }
}
