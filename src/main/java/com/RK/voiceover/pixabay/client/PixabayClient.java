package com.RK.voiceover.pixabay.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.RK.voiceover.R;
import com.RK.voiceover.pixabay.response.ImageSearchResult;
import com.RK.voiceover.pixabay.response.MovieSearchResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.voiceover.AppConstants;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit.RetrofitError;
import retrofit.client.Header;

/**
 * Client of the image and video search service that the search screens use. The service's
 * address is the setting "search_base_url" in the app's preferences, and the string
 * search_base_url when that is unset; the key sent with each query is the string search_api_key.
 */
public class PixabayClient {

    /**
     * The service's two queries: images at the base address, videos under "videos/".
     */
    interface SearchApi {
        @GET("./")
        Call<ImageSearchResult> searchImages(@Query("key") String key, @Query("q") String query,
                                             @Query("page") int page, @Query("per_page") int perPage);

        @GET("videos/")
        Call<MovieSearchResult> searchMovies(@Query("key") String key, @Query("q") String query,
                                             @Query("page") int page, @Query("per_page") int perPage);
    }

    private static PixabayClient instance;

    private final String baseUrl;
    private String apiKey;
    /**
     * The account the key belongs to, as the older image search (searchImage.activity.SearchImages)
     * sets it; the service's queries carry only the key.
     */
    private String username;
    private final SearchApi api;

    private PixabayClient(String baseUrl, String apiKey) {
        this.baseUrl = baseUrl;
        this.apiKey = apiKey;
        api = new Retrofit.Builder()
                .baseUrl(baseUrl)
                // Answers reach the callbacks on the main thread, which touch the screens' views.
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(SearchApi.class);
    }

    /**
     * The client for the address set now; a changed setting gives a new client.
     */
    public static synchronized PixabayClient getInstance(Context context) {
        String baseUrl = context.getSharedPreferences(AppConstants.preferenceName, Context.MODE_PRIVATE)
                .getString("search_base_url", context.getString(R.string.search_base_url));
        if (instance == null || !instance.baseUrl.equals(baseUrl)) {
            instance = new PixabayClient(baseUrl, context.getString(R.string.search_api_key));
        }
        return instance;
    }

    /**
     * Asks for one page of images matching query; the answer, or the failure, reaches callback
     * on the main thread. The IOException is declared for callers that guard the request.
     */
    public void searchImages(String query, int page, int perPage, Callback<ImageSearchResult> callback)
            throws IOException {
        api.searchImages(apiKey, query, page, perPage).enqueue(callback);
    }

    /**
     * Sets the key sent with each later query of this client (the older image search sets it from
     * the string pixabay_key).
     */
    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    /**
     * Keeps the name of the account the key belongs to.
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * The app's accent colour (colour resource accent), which the older image search shows behind
     * a result until its picture loads.
     */
    public static int accentColor() {
        return 0xFF03DAC5;
    }

    /**
     * The older image search's form of the image query, with Retrofit 1's callback: success gets
     * the result and the raw answer (address, status, reason, headers); an answer that is no
     * success, or has no body, reaches failure as an HTTP error, and a failed request as a network
     * error. Both reach callback on the main thread.
     */
    public void searchImages(String query, int page, int perPage,
                             retrofit.Callback<ImageSearchResult> callback) {
        api.searchImages(apiKey, query, page, perPage).enqueue(new Callback<ImageSearchResult>() {
            @Override
            public void onResponse(Call<ImageSearchResult> call, retrofit2.Response<ImageSearchResult> response) {
                String url = call.request().url().toString();
                List<Header> headers = new ArrayList<>();
                for (String name : response.headers().names()) {
                    for (String value : response.headers().values(name)) {
                        headers.add(new Header(name, value));
                    }
                }
                retrofit.client.Response raw =
                        new retrofit.client.Response(url, response.code(), response.message(), headers, null);
                if (response.isSuccessful() && response.body() != null) {
                    callback.success(response.body(), raw);
                } else {
                    callback.failure(RetrofitError.httpError(url, raw, null, ImageSearchResult.class));
                }
            }

            @Override
            public void onFailure(Call<ImageSearchResult> call, Throwable t) {
                String url = call.request().url().toString();
                callback.failure(t instanceof IOException
                        ? RetrofitError.networkError(url, (IOException) t)
                        : RetrofitError.unexpectedError(url, t));
            }
        });
    }

    /**
     * Asks for one page of videos matching query; the answer reaches callback on the main
     * thread.
     */
    public void searchMovies(String query, int page, int perPage, Callback<MovieSearchResult> callback) {
        api.searchMovies(apiKey, query, page, perPage).enqueue(callback);
    }
}
