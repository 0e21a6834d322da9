package com.RK.voiceover.pixabay.response;

import java.util.List;

/**
 * The search service's answer to a video query.
 */
public class MovieSearchResult {
    public List<Hit> hits;

    /**
     * One video found by the search: the address of its file, and its tags (the row's title).
     */
    public static class Hit {
        public String url;
        public String tags;
    }
}
