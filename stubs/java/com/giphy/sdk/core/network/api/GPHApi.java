/*
 * Stand-in for the GIPHY Android SDK (core), which no package registry here serves: only the
 * members the app calls. GPHApiClient asks a GIF service over HTTP; its address is the system
 * property "giphy.base.url" (default https://api.giphy.com/), so a local service can stand in.
 */
package com.giphy.sdk.core.network.api;

import com.giphy.sdk.core.models.enums.MediaType;
import com.giphy.sdk.core.models.enums.RatingType;
import com.giphy.sdk.core.network.response.ListMediaResponse;

/**
 * The GIF service's two listings.
 */
public interface GPHApi {
    /**
     * The trending GIFs, at most limit of them from offset (null: from the start).
     */
    void trending(MediaType type, Integer limit, Integer offset, RatingType rating,
                  CompletionHandler<ListMediaResponse> completionHandler);

    /**
     * The GIFs matching query; lang is a language code, or null for the service's default.
     */
    void search(String query, MediaType type, Integer limit, Integer offset, RatingType rating,
                String lang, CompletionHandler<ListMediaResponse> completionHandler);
}
