/*
 * Sets up process-wide state before any activity runs. The static initializer loads the native
 * libraries, and attachBaseContext swaps in a context set to the device's first locale and then
 * runs the startup installer. onCreate then sets up, in order, ads, the notification channel,
 * Firebase, a launch counter and a crash handler. The crash handler counts and reports each
 * uncaught exception and then passes it to the handler that was installed before it.
 */
package com.RK.voiceover;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.LocaleList;
import android.util.Log;

import com.google.android.gms.ads.MobileAds;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.voiceover.NotificationChannelUtils;

import app.ads2.AppOpenAdManager;

import com.google.android.gms.ads.initialization.InitializationStatus;

import java.util.Locale;

import startup.StartupInstaller;

/**
 * Base class for maintaining global application state.
 */
public class VoiceOverApp extends Application {
    static {
        // Runs once when the class is loaded, before any callback of this class, so the native
        // methods declared in SPOperation can bind. A library that cannot be found throws
        // UnsatisfiedLinkError here, and the app fails at start.
        System.loadLibrary("SuperpoweredLibrary");
        System.loadLibrary("mp3lame");
        System.loadLibrary("avutil");
        System.loadLibrary("swresample");
        System.loadLibrary("avcodec");
        System.loadLibrary("avformat");
        System.loadLibrary("swscale");
        System.loadLibrary("avfilter");
        System.loadLibrary("avdevice");
        System.loadLibrary("videokit");
    }

    public static String TAG = "VoiceOverApp";
    private NotificationManager notificationManager;
    /**
     * Static, so the ad manager stays reachable for the rest of the process after onCreate builds
     * it.
     */
    private static AppOpenAdManager appComponent;
    private Thread.UncaughtExceptionHandler previousHandler;

    private void ensureNotificationChannel(String channelId, String name) {
        // The channel is created only if absent, so a channel that already exists keeps its stored
        // settings.
        if (notificationManager.getNotificationChannel(channelId) == null) {
            NotificationChannel notificationChannel =
                    NotificationChannelUtils.createChannel(channelId, name, NotificationManager.IMPORTANCE_HIGH);

            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            // A null sound, with lights and vibration off, makes the channel silent despite its
            // high importance.
            notificationChannel.setSound(null, null);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    private void incrementLaunchCount() {
        SharedPreferences settings = getSharedPreferences("PREFERENCE", MODE_PRIVATE);
        // Reads, adds one and writes back, and apply saves asynchronously. With no saved value the
        // count starts at 0, so the first launch stores 1.
        int launchCount = settings.getInt("app_launches", 0);
        launchCount++;
        settings.edit().putInt("app_launches", launchCount).apply();
    }

    private void incrementCrashCount() {
        SharedPreferences settings = getSharedPreferences("PREFERENCE", MODE_PRIVATE);
        int crashCount = settings.getInt("app_crash_count", 0);
        crashCount++;
        Log.d(TAG, "incrementCrashCount: Crash count: " + crashCount);
        settings.edit().putInt("app_crash_count", crashCount).apply();
    }

    private static void onMobileAdsInitialized(InitializationStatus initializationStatus) {
    }

    private void handleUncaughtException(Thread thread, Throwable error) {
        Log.e(TAG, "setupCrashHandler: Uncaught exception", error);
        incrementCrashCount();
        // Recorded before the exception is passed on, because the previous handler may end the
        // process.
        FirebaseCrashlytics.getInstance().recordException(error);
        // Hand over to the handler that was installed before this one
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, error);
        }
    }

    private void setupCrashHandler() {
        // The current default handler is saved before it is replaced, so handleUncaughtException
        // can pass the exception on to it.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handleUncaughtException(thread, error));
    }

    private Context localizeContext(Context context) {
        // Takes the first entry of the device's locale list and also makes it the JVM default, so
        // Locale-based formatting follows it.
        Locale deviceLocale = LocaleList.getDefault().get(0);
        Locale.setDefault(deviceLocale);

        Configuration config = context.getResources().getConfiguration();
        config.setLocale(deviceLocale);

        return context.createConfigurationContext(config);
    }

    @Override
    protected void attachBaseContext(Context base) {
        Context localizedContext = localizeContext(base);
        // The context is wrapped before super.attachBaseContext, so the application's resources
        // use the device locale. StartupInstaller.install runs only after the base context is
        // attached.
        super.attachBaseContext(localizedContext);
        StartupInstaller.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The initialization callback does nothing, so nothing waits for ads to become ready.
        MobileAds.initialize(this, VoiceOverApp::onMobileAdsInitialized);
        appComponent = new AppOpenAdManager(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8.0 (API 26), so older versions skip this
        // step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ensureNotificationChannel(
                    "com.RK.voiceover.NotificationId",
                    "Default"
            );
        }

        FirebaseApp.initializeApp(this);
        incrementLaunchCount();
        // Installed last, after FirebaseApp.initializeApp, so FirebaseCrashlytics.getInstance
        // inside the handler finds an initialized app.
        setupCrashHandler();
    }

    @Override
    public void onTerminate() {
        // Android documents onTerminate as not called on production devices, so this cleanup runs
        // only in emulated processes.
        super.onTerminate();
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }
}
