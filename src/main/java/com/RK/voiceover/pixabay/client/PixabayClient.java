package com.RK.voiceover.pixabay.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.RK.voiceover.R;
import com.RK.voiceover.pixabay.response.ImageSearchResult;
import com.RK.voiceover.pixabay.response.MovieSearchResult;

import java.io.IOException;

import app.voiceover.AppConstants;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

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
    private final String apiKey;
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
     * Asks for one page of videos matching query; the answer reaches callback on the main
     * thread.
     */
    public void searchMovies(String query, int page, int perPage, Callback<MovieSearchResult> callback) {
        api.searchMovies(apiKey, query, page, perPage).enqueue(callback);
    }
}
