package com.RK.voiceover.pixabay.response;

import com.RK.voiceover.pixabay.model.ImageHit;

import java.util.List;

/**
 * The search service's answer to an image query.
 */
public class ImageSearchResult {
    public List<ImageHit> hits;
}
