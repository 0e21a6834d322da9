/*
 * Room database holding the Feature table, reached through one lazily built, process-wide
 * instance. The first time the database file is created, a callback fills it on a background
 * thread with nine fixed features. Their names and descriptions come from string resources, read
 * through the stored application context. A version change with no migration drops and recreates
 * the table instead of migrating it.
 */
package com.RK.voiceover.feature;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import androidx.sqlite.db.SupportSQLiteDatabase;

import android.content.Context;

import app.feature.Feature;
import app.feature.FeatureDao;

import com.RK.voiceover.R;

import java.util.concurrent.Executors;

public abstract class FeatureDatabase extends RoomDatabase {

	/**
	 * Assigned only inside getInstance. The create callback reads it, which works because Room
	 * fires that callback on the first open, after build() has returned and this field is set.
	 */
	private static FeatureDatabase instance;
	/**
	 * Application context kept so that string resources can be read on the background seeding
	 * thread without holding an activity.
	 */
	private static Context appContext;

	private static final Callback callback = new Callback() {
		@Override
		public void onCreate(SupportSQLiteDatabase db) {
			super.onCreate(db);
			// population of db
			FeatureDao dao = instance.featureDao();
			// Seeding runs on a fresh single-thread executor, so onCreate returns before the rows
			// exist and an early query may see an empty table.
			Executors.newSingleThreadExecutor().execute(() -> populateFeatures(dao));
		}
		// Ids 1 to 3 go in group 1, ids 7 to 9 in group 2 and ids 4 to 6 in group 3; only ids 1, 2
		// and 7 pass true as the last argument.
		private static void populateFeatures(FeatureDao dao) {
			dao.insertFeature(new Feature(1 ,
					appContext.getString(R.string.name_feature_1_record_audio) ,
					appContext.getString(R.string.desc_feature_1_record_audio) ,
					R.drawable.microphone ,
					1,
					true));
			dao.insertFeature(new Feature(2 ,
					appContext.getString(R.string.name_feature_10_game) ,
					appContext.getString(R.string.desc_feature_10_game) ,
					R.drawable.game ,
					1,
					true));
			dao.insertFeature(new Feature(3 ,
					appContext.getString(R.string.name_feature_2_video_with_audio) ,
					appContext.getString(R.string.desc_feature_2_video_with_audio) ,
					R.drawable.video ,
					1,
					false));

			dao.insertFeature(new Feature(9 ,
					appContext.getString(R.string.name_feature_8_image_to_video) ,
					appContext.getString(R.string.desc_feature_8_image_to_video) ,
					R.drawable.tool ,
					2,
					false));

			dao.insertFeature(new Feature(7 ,
					appContext.getString(R.string.name_feature_9_gif) ,
					appContext.getString(R.string.desc_feature_9_gif) ,
					R.drawable.gif ,
					2,
					true));

			dao.insertFeature(new Feature(8 ,
					appContext.getString(R.string.name_feature_6_video_to_video_or_audio) ,
					appContext.getString(R.string.desc_feature_6_video_to_video_or_audio) ,
					R.drawable.conversion ,
					2,
					false));

			dao.insertFeature(new Feature(4 ,
					appContext.getString(R.string.name_feature_5_audio_editor) ,
					appContext.getString(R.string.desc_feature_5_audio_editor) ,
					R.drawable.audio_edit ,
					3,
					false));
			dao.insertFeature(new Feature(5 ,
					appContext.getString(R.string.name_feature_3_cover_movie) ,
					appContext.getString(R.string.desc_feature_3_cover_movie) ,
					R.drawable.cover ,
					3,
					false));
			dao.insertFeature(new Feature(6 ,
					appContext.getString(R.string.name_feature_4_screen_recorder) ,
					appContext.getString(R.string.desc_feature_4_screen_recorder) ,
					R.drawable.recording ,
					3,
					false));
		}
	};

	/**
	 * synchronized stops two threads from each building an instance; after the first call, the
	 * context passed in is ignored.
	 */
	public static synchronized FeatureDatabase getInstance(Context context){
		if (instance == null){
			appContext = context.getApplicationContext();
			instance = Room.databaseBuilder(context.getApplicationContext() ,
					FeatureDatabase.class, "Feature")
					.fallbackToDestructiveMigration()
					.addCallback(callback)
					.build();
		}
		return instance;
	}

	public abstract FeatureDao featureDao();
}
