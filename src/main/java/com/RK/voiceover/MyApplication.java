/*
 * Sets up process-wide services when the app starts. It gets the notification manager and, on
 * Android 8.0 and later, creates the recorder notification channel once. It then asks
 * MobileServiceProvider which service stack is present and branches on the result. Value 0 runs a
 * Firebase Remote Config fetch. Value 1 enables Huawei analytics and runs an AppGallery Connect
 * config fetch. Any other value does neither. attachBaseContext installs MultiDex before onCreate
 * runs, and onTerminate cancels every posted notification.
 */
package com.RK.voiceover;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.multidex.MultiDex;

import com.RK.voiceover.utility.MobileServiceProvider;
import com.RK.voiceover.utility.vo_utilities;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.huawei.agconnect.remoteconfig.AGConnectConfig;
import com.huawei.agconnect.remoteconfig.ConfigValues;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hms.analytics.HiAnalytics;
import com.huawei.hms.analytics.HiAnalyticsInstance;
import com.huawei.hms.analytics.HiAnalyticsTools;

import java.util.HashMap;
import java.util.Map;

public class MyApplication extends Application {

	public static String TAG = "VoiceOverApp";
	private NotificationManager mNotificationManager;

	/**
	 * Public so that notifications built elsewhere can post to the same channel this class
	 * creates.
	 */
	public static final String RECORDER_CHANNEL_ID = "com.RK.voiceover.NotificationId";
	private static final String NOTIFICATION_CHANNEL_NAME = "Default";

	@Override
	public void onCreate() {
		super.onCreate();

		// This must be assigned before createNotificationChannel runs, because that method
		// dereferences it.
		mNotificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// NotificationChannel exists only from API 26, and the called method is marked
		// @RequiresApi(O).
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			createNotificationChannel(RECORDER_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME);
		}

		// Detection is called before the provider value is read on the next line.
		MobileServiceProvider.getInstance().findMobileServiceProvider(getBaseContext());
		int provider = MobileServiceProvider.getInstance().getMobileServiceProvider();

		/* check for updates: 0 = Google services, 1 = Huawei services */
		if (provider == 0) {
			checkForUpdates();
		} else if (provider == 1) {
			HiAnalyticsTools.enableLog();
			// Get instance of HiAnalytics
			HiAnalyticsInstance instance = HiAnalytics.getInstance(getBaseContext());

			instance.setAnalyticsEnabled(true);

			checkUpdateOnAppGallery();
		}
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Installed in attachBaseContext so classes in secondary dex files can be loaded before
		// onCreate uses them.
		MultiDex.install(this);
	}

	public void checkForUpdates() {
		// Firebase is initialized explicitly here, before getInstance, and only on the Google
		// branch.
		FirebaseApp.initializeApp(this);
		FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
		String current_version = "1.0.0";

		//defaults
		Map<String, Object> def = new HashMap<>();
		// Forced update required or not
		def.put("force_update_required", false);
		// This is app current running version
		def.put("force_update_current_version", current_version);
		// Store URL where an app is there
		def.put("force_update_store_url", "https://play.google.com/store/apps/details?id=com.RK.voiceover");
		// Defaults are the values getters return for any key that has no activated fetched value.
		mFirebaseRemoteConfig.setDefaultsAsync(def);

		// Config fetched less than 60 seconds ago is reused without a network request.
		long cacheExpiration = 60; // 1 minutes, in seconds
		// Any previously fetched config older than cacheExpiration seconds is considered expired.
		// This call triggers fetch request to firebase backend.
		Task<Void> task = mFirebaseRemoteConfig.fetch(cacheExpiration);
		// Fetched values become visible only after activate(). If the fetch fails, the defaults or
		// the previously activated values stay in effect.
		task.addOnCompleteListener(task1 -> {
			if (task1.isSuccessful()) {
				// Remote data fetched successfully, now activate fetched data
				mFirebaseRemoteConfig.activate();
			}

		});
	}

	private void checkUpdateOnAppGallery() {
		AGConnectConfig config = AGConnectConfig.getInstance();
		config.fetch().addOnSuccessListener(new OnSuccessListener<ConfigValues>() {
			@Override
			public void onSuccess(ConfigValues aVoid) {
				// fetched successfully, get now activation
				config.apply(aVoid);

				// When the flag is false, nothing else happens.
				boolean force_update = config.getValueAsBoolean("force_update_required");
				if (force_update) {
					String new_version = config.getValueAsString("force_update_current_version");
					// The check is plain string inequality, not a version ordering. For example,
					// "1.2" against "1.10" just counts as different.
					String current_version = vo_utilities.getAppVersion(getApplicationContext());

					// if our version is outdated
					if (!new_version.equals(current_version)) {
					}
				}

			}
		}).addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(Exception e) {
			}
		});
	}

	@RequiresApi(api = Build.VERSION_CODES.O)
	private void createNotificationChannel(String channelId, String channelName) {
			// Creates the channel only if no channel with this ID exists yet, so later launches
			// leave the existing channel as it is.
			if (mNotificationManager.getNotificationChannel(channelId) == null) {
				NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName,
						NotificationManager.IMPORTANCE_HIGH);

				notificationChannel.setLightColor(Color.BLUE);
				notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
				// Passing a null sound and disabling lights and vibration make this
				// high-importance channel silent and without light or vibration.
				notificationChannel.setSound(null, null);
				notificationChannel.enableLights(false);
				notificationChannel.enableVibration(false);
				mNotificationManager.createNotificationChannel(notificationChannel);
			}
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		// The null check guards the cancelAll call in case the manager was never assigned.
		if (mNotificationManager!=null)
			mNotificationManager.cancelAll();
	}
}
