/*
 * Stand-in for the GIPHY Android SDK (core), which no package registry here serves: only the
 * members the app calls. GPHApiClient asks a GIF service over HTTP; its address is the system
 * property "giphy.base.url" (default https://api.giphy.com/), so a local service can stand in.
 */
package com.giphy.sdk.core.models.enums;

/**
 * Content rating sent with each request.
 */
public enum RatingType {
    g
}
