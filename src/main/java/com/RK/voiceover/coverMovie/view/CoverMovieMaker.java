/*
 * Hosts the cover-movie flow as one activity. It applies the saved theme, starts on the
 * image-picking fragment, and swaps fragments by string tag as the child fragments call back
 * through CoverMovieListener. When the launching intent carries an audio path, that file is stored
 * in the shared AudioSession. The editing flag then makes proceedToAudio skip recording and open
 * the editor, posting the file to the RecordingViewModel. Non-premium users get a bottom banner
 * and a preloaded interstitial, which showInterstitialAd later displays.
 */
package com.RK.voiceover.coverMovie.view;

import app.cover.ShowroomFragment;
import app.cover.VoiceRecordFragment;
import app.cover.callback.CoverMovieListener;
import recording.viewmodel.RecordingViewModel;

import app.permission.PermissionRequestFragment;

import com.RK.voiceover.membership.SubscriptionFragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import app.ads2.BannerAdManager;
import app.ads2.InterstitialAdHelper;
import logging.Logger;
import app.format.AppUtils;
import app.voiceover.AppConstants;
import app.voiceover.AudioSession;
import app.voiceover.VoiceOverUtils;

import com.RK.voiceover.R;

import java.io.File;

import app.effect.ui.EffectBottomSheet;
import app.effect.ui.EffectSheet;
import app.effect.ui.EffectsFragment;
import app.effect.ui.EnhanceBottomSheet;
import app.effect.ui.EnhanceFragment;
import app.effect.ui.EqualizerFragment;

public class CoverMovieMaker extends AppCompatActivity
		implements CoverMovieListener {
	/**
	 * Activity-scoped view model shared with the hosted fragments; proceedToAudio posts the chosen
	 * vocal file into it.
	 */
	private RecordingViewModel viewModel;
	/**
	 * Set only in onCreate, when an input audio path arrives; it decides whether proceedToAudio
	 * opens recording or editing.
	 */
	private boolean editing;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final SharedPreferences sf = getSharedPreferences(AppConstants.preferenceName ,0);
		// The theme read here is cached in the static AppUtils.themeStyle so that onResume can
		// tell whether the setting changed while the activity was away.
		AppUtils.themeStyle = sf.getInt("Theme" , 0);
		AppUtils.applyTheme(this , AppUtils.themeStyle);
		setContentView(R.layout.activity_cover_movie);
		viewModel = new ViewModelProvider(this).get(RecordingViewModel.class);
		FrameLayout bannerFragment = findViewById(R.id.adFl);
		// The first screen is always the image picker, whether or not an audio path was passed in.
		showFragment("cover_movie_get_image");
		if (!VoiceOverUtils.isPremiumUser(this)){
			BannerAdManager.getInstance().initializeAds(this);
			BannerAdManager.getInstance().loadBottomBanner(this , bannerFragment);
			InterstitialAdHelper.getInstance().loadCoverMovieAd(getBaseContext());
		}

		Bundle bundle = getIntent().getExtras();
		if (bundle != null){
			String path = bundle.getString("key_audio_input");
			if (path != null){
				// Kept in the process-wide AudioSession so that fragments can read it without
				// access to the intent extras.
				AudioSession.getInstance().vocalFile = new File(path);
				editing = true;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		final SharedPreferences sf = getSharedPreferences(AppConstants.preferenceName ,0);
		int themeStyle = sf.getInt("Theme" , 0);
		// Example: the activity was created with theme 0 and settings changed it to 1, so on
		// return the values differ and the activity is rebuilt to apply the new theme.
		if (AppUtils.themeStyle != themeStyle){
			recreate();
		}
	}
	/**
	 * Left empty, so the system back button neither pops fragments nor closes the activity;
	 * leaving goes through exit().
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void proceedToAudio() {
		if (!editing)
			showFragment("cover_movie_recording");
		else {
			showFragment("cover_movie_editing");
			// postValue delivers on the main thread later, so observers of selectedFile receive
			// the file after the editing fragment has been scheduled.
			viewModel.selectedFile.postValue(AudioSession.getInstance().vocalFile);
		}
	}

	@Override
	public void showFragment(String fragmentTag) {
		// A fragment already registered under the tag is reused rather than recreated; in both
		// branches it replaces the container contents and is pushed onto the back stack under its
		// tag.
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();

		// Check if fragment is already added
		Fragment fragment = fragmentManager.findFragmentByTag(fragmentTag);
		if (fragment == null) {
			// Create a new instance based on tag
			switch (fragmentTag) {
				case "cover_movie_recording":
					fragment = new VoiceRecordFragment();
					break;
				case "cover_movie_get_image":
					fragment = new GetImage();
					break;
				case "cover_movie_premium":
					fragment = new SubscriptionFragment();
					break;
				case "FRAGMENT_TAG_AUDIO_READ_PERMISSION":
					fragment = new PermissionRequestFragment();
					break;
				case "cover_movie_editing":
					fragment = new CoverMovieBraveVel();
					break;
				case "cover_movie_import":
					fragment = new CoverMovieImportAudio();
					break;
				case "cover_movie_showroom":
					fragment = new ShowroomFragment();
					break;
			}

			// An unknown tag leaves fragment null, so the call logs and returns without touching
			// the container.
			if (fragment == null) {
				Logger.log("Failed to create fragment");
				return;
			}
			// Place the fragment in the container
			transaction.replace(R.id.fragmentContainer, fragment, fragmentTag);
			transaction.addToBackStack(fragmentTag);
			transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
			// commitAllowingStateLoss lets the switch happen even after the activity state was
			// saved, but the change is lost if the activity is later restored from that state.
			transaction.commitAllowingStateLoss();

		}else {
			transaction.replace(R.id.fragmentContainer, fragment, fragmentTag);
			transaction.addToBackStack(fragmentTag);
			transaction.commitAllowingStateLoss();
			transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);

		}

	}
	@Override
	public void exit() {
		finish();
	}

	@Override
	public void showInterstitialAd() {
		// Premium user no need to see ads
		if (VoiceOverUtils.isPremiumUser(this)) return;
		InterstitialAdHelper.getInstance().showCoverMovieAd(this);
	}

	@Override
	public void showFilter(int filterNumber) {
		// Only numbers 0, 1, 3, 4, 5 and 7 open a sheet, each tagged with its filter kind; 2, 6
		// and any other value do nothing.
		switch (filterNumber){
			case 0 : EffectsFragment.newInstance().show(getSupportFragmentManager(), "FILTER_ECHO");
				break;
			case 1 : EqualizerFragment.newInstance().show(getSupportFragmentManager(), "FILTER_EQ");
				break;
			case 3 : EnhanceBottomSheet.newInstance().show(getSupportFragmentManager(), "FILTER_GAIN");
				break;
			case 4 : EffectSheet.newInstance().show(getSupportFragmentManager(), "FILTER_REVERB");
				break;
			case 5 : EffectBottomSheet.newInstance().show(getSupportFragmentManager(), "FILTER_PITCH");
				break;
			case 7 : EnhanceFragment.newInstance().show(getSupportFragmentManager(), "FILTER_TIMESTRETCH");
				break;
		}
	}
}
