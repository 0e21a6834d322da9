/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads, not served
 * here): only the members the app calls. No ad ever loads.
 */
package com.google.android.gms.ads.initialization;

/** Result of MobileAds.initialize; it carries no adapter states here. */
public class InitializationStatus {
}
