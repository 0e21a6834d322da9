/*
 * Stand-in for the GIPHY Android SDK (core), which no package registry here serves: only the
 * members the app calls. GPHApiClient asks a GIF service over HTTP; its address is the system
 * property "giphy.base.url" (default https://api.giphy.com/), so a local service can stand in.
 */
package com.giphy.sdk.core.network.api;

/**
 * Receives a request's result on the main thread: the result, or null and the failure.
 */
public interface CompletionHandler<T> {
    void onComplete(T result, Throwable e);
}
