package com.RK.voiceover.pixabay.model;

import com.google.gson.annotations.SerializedName;

/**
 * One image found by the search: the address of its web-sized picture and its counts.
 */
public class ImageHit {
    @SerializedName("webformatURL")
    public String url;
    public int downloads;
    public int favorites;
}
