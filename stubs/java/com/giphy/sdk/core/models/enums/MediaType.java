/*
 * Stand-in for the GIPHY Android SDK (core), which no package registry here serves: only the
 * members the app calls. GPHApiClient asks a GIF service over HTTP; its address is the system
 * property "giphy.base.url" (default https://api.giphy.com/), so a local service can stand in.
 */
package com.giphy.sdk.core.models.enums;

/**
 * Kind of media asked for; the service path is named after it ("gifs").
 */
public enum MediaType {
    gif
}
