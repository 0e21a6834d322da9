/*
 * Stand-in for the GIPHY Android SDK (core), which no package registry here serves: only the
 * members the app calls. GPHApiClient asks a GIF service over HTTP; its address is the system
 * property "giphy.base.url" (default https://api.giphy.com/), so a local service can stand in.
 */
package com.giphy.sdk.core.models;

/**
 * The renditions of a GIF; only the original one is kept.
 */
public class Images {
    private final Image original;

    public Images(Image original) {
        this.original = original;
    }

    public Image getOriginal() {
        return original;
    }
}
