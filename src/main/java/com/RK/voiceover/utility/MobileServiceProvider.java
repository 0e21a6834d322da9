/*
 * Keeps one process-wide answer to which mobile services the device offers.
 * findMobileServiceProvider computes it from package lookups, and getMobileServiceProvider reads
 * it; until detection runs, the answer stays 0.
 */
package com.RK.voiceover.utility;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Which store services the device has: 0 Google mobile services (the default), 1 Huawei mobile
 * services. findMobileServiceProvider detects it once from the installed packages.
 */
public class MobileServiceProvider {

    private static MobileServiceProvider instance;
    private int mobileServiceProvider = 0;

    private MobileServiceProvider() {
    }

    /**
     * Synchronized so that two threads cannot each create an instance.
     */
    public static synchronized MobileServiceProvider getInstance() {
        if (instance == null) {
            instance = new MobileServiceProvider();
        }
        return instance;
    }

    /** Huawei services count only on a device without Google Play services. */
    public void findMobileServiceProvider(Context context) {
        mobileServiceProvider = !isInstalled(context, "com.google.android.gms")
                && isInstalled(context, "com.huawei.hwid") ? 1 : 0;
    }

    public int getMobileServiceProvider() {
        return mobileServiceProvider;
    }

    /**
     * A package counts as installed when the package manager finds it; NameNotFoundException means
     * it is absent.
     */
    private static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
