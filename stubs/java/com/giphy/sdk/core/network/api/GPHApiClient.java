/*
 * Stand-in for the GIPHY Android SDK (core), which no package registry here serves: only the
 * members the app calls. GPHApiClient asks a GIF service over HTTP; its address is the system
 * property "giphy.base.url" (default https://api.giphy.com/), so a local service can stand in.
 */
package com.giphy.sdk.core.network.api;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.giphy.sdk.core.models.Image;
import com.giphy.sdk.core.models.Images;
import com.giphy.sdk.core.models.Media;
import com.giphy.sdk.core.models.enums.MediaType;
import com.giphy.sdk.core.models.enums.RatingType;
import com.giphy.sdk.core.network.response.ListMediaResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Asks the GIF service at the address of the system property "giphy.base.url" for
 * v1/{type}s/trending and v1/{type}s/search, each a JSON object whose "data" array holds items with
 * images.original.url. Requests run on a background thread; results reach the handler on the main
 * thread.
 */
public class GPHApiClient implements GPHApi {
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final String apiKey;

    public GPHApiClient(String apiKey) {
        this.apiKey = apiKey;
    }

    @Override
    public void trending(MediaType type, Integer limit, Integer offset, RatingType rating,
                         CompletionHandler<ListMediaResponse> completionHandler) {
        request(type, "trending", null, limit, offset, rating, null, completionHandler);
    }

    @Override
    public void search(String query, MediaType type, Integer limit, Integer offset, RatingType rating,
                       String lang, CompletionHandler<ListMediaResponse> completionHandler) {
        request(type, "search", query, limit, offset, rating, lang, completionHandler);
    }

    private void request(MediaType type, String listing, String query, Integer limit, Integer offset,
                         RatingType rating, String lang, CompletionHandler<ListMediaResponse> handler) {
        Uri.Builder uri = Uri.parse(System.getProperty("giphy.base.url", "https://api.giphy.com/"))
                .buildUpon()
                .appendEncodedPath("v1/" + type.name() + "s/" + listing)
                .appendQueryParameter("api_key", apiKey);
        if (query != null) uri.appendQueryParameter("q", query);
        if (limit != null) uri.appendQueryParameter("limit", limit.toString());
        if (offset != null) uri.appendQueryParameter("offset", offset.toString());
        if (rating != null) uri.appendQueryParameter("rating", rating.name());
        if (lang != null) uri.appendQueryParameter("lang", lang);
        String url = uri.build().toString();
        Handler main = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            try {
                ListMediaResponse response = parse(fetch(url));
                main.post(() -> handler.onComplete(response, null));
            } catch (Exception e) {
                main.post(() -> handler.onComplete(null, e));
            }
        });
    }

    private static String fetch(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    private static ListMediaResponse parse(String body) throws Exception {
        // Only each item's images.original.url is read; the GIPHY SDK maps every item's full
        // fields and renditions, and the response's pagination and meta.
        JSONArray data = new JSONObject(body).optJSONArray("data");
        if (data == null) return new ListMediaResponse(null);
        List<Media> media = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            JSONObject original = data.getJSONObject(i).getJSONObject("images").getJSONObject("original");
            media.add(new Media(new Images(new Image(original.getString("url")))));
        }
        return new ListMediaResponse(media);
    }
}
