/*
 * Keeps one lazily created, process-wide instance that holds a Giphy API client. initGiphyClient
 * must run before getGiphyClient returns anything but null.
 */
package com.RK.voiceover.gifMovie.api_services;

import com.giphy.sdk.core.network.api.GPHApi;
import com.giphy.sdk.core.network.api.GPHApiClient;

 public class GiphyService {


    private static final String TAG = "GiphyService";
    private static GiphyService Instance;
    private GPHApi mGPHClient;

     private  GiphyService(){

     }

    public static GiphyService getInstance(){
        if(Instance == null)
            Instance = new GiphyService();
        return Instance;
    }

    public void initGiphyClient(String apiKey) {
        this.mGPHClient = new GPHApiClient(apiKey);
    }

    /**
     * Returns null until initGiphyClient has run; each later init call replaces the client.
     */
    public GPHApi getGiphyClient(){
        return mGPHClient;
    }

}
