/*
 * Hosts the GIF-movie flow as one activity. It applies the saved theme, preloads an interstitial
 * for non-premium users and opens the GIF picker, then swaps fragments by tag as they call back
 * through FragmentInteractionListener. Back navigation is driven by a session state number kept in
 * GIFMovieUtils. The back handler maps each state to a screen, cancels an in-progress recording
 * through the RecorderViewModel when leaving it, and writes the new state back.
 */
package com.RK.voiceover.gifMovie.views;

import app.effects.EqualizerSheet;
import app.effects.MixFilterFragment;
import app.effects.PreviewEffectSheet;
import app.effects.PremiumFilterFragment;
import app.effects.ReverbFilterFragment;
import app.effects.ReverbSheet;

import app.gif.GifMovieFragment;
import app.gif.GifPickerFragment;
import app.gif.GifShowroomFragment;
import app.gif.RecordFragment;
import listener.FragmentInteractionListener;
import app.recorder.RecorderViewModel;
import com.RK.voiceover.gifMovie.utils.GIFMovieUtils;

import com.RK.voiceover.membership.SubscriptionFragment;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import app.ads2.InterstitialAdHelper;
import logging.Logger;
import app.format.AppUtils;
import app.voiceover.AppConstants;
import app.voiceover.VoiceOverUtils;

import com.RK.voiceover.R;

public class GIFMovieMaker extends AppCompatActivity
		implements FragmentInteractionListener {
	/**
	 * Activity-scoped, so the activity shares this view model with its fragments; onBackPressed
	 * uses it to stop and unbind the recorder.
	 */
	private RecorderViewModel viewModel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final SharedPreferences sf = getSharedPreferences(AppConstants.preferenceName ,0);
		AppUtils.themeStyle = sf.getInt("Theme" , 0);
		AppUtils.applyThemeFromSettings(this);
		setContentView(R.layout.activity_gif_movie);
		if (!VoiceOverUtils.isPremiumUser(this))
			InterstitialAdHelper.getInstance().loadGifMovieAd(getBaseContext());
		viewModel = new ViewModelProvider(this).get(RecorderViewModel.class);
		showFragment("gif_movie_get_gif");
	}

	@Override
	public void onBackPressed() {
		// States as handled: 0 exits, 1 and 2 stop the recorder and then return to the picker, 3
		// returns to the picker, and 4 returns to the editor and sets state 3; any other value
		// ignores the press.
		final int state = GIFMovieUtils.getGIFMovieSessionState();
		switch (state){
			case 0:
				finish();
				break;
			case 1:
			case 2:
				viewModel.cancelRecording();
				viewModel.unbindRecorder();
				// falls through to return to the GIF picker
			case 3:
				showFragment("gif_movie_get_gif");
				// Example: back from state 2 cancels and unbinds the recorder, shows the picker
				// and stores 0, so a second back press finishes the activity.
				GIFMovieUtils.setGIFMovieSessionState(0);
				break;
			case 4:
				showFragment("gif_movie_editing");
				// Going back from 4 lands on the editor with state 3, so the next press returns to
				// the picker.
				GIFMovieUtils.setGIFMovieSessionState(3);
				break;
		}
	}

	@Override
	public void showFragment(String tag) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();

		// Check if fragment is already added
		Fragment fragment = fragmentManager.findFragmentByTag(tag);
		if (fragment == null) {
			// Create a new instance based on tag
			switch (tag) {
				case "gif_movie_premium" :
					fragment = new SubscriptionFragment();
					break;
				case "gif_movie_recording":
					fragment = new RecordFragment();
					break;
				case "gif_movie_get_gif":
					fragment = new GifPickerFragment();
					break;
				case "gif_movie_editing":
					fragment = new GifMovieFragment();
					break;
				case "gif_movie_showroom":
					fragment = new GifShowroomFragment();
					break;
			}

			if (fragment == null) {
				Logger.log("Failed to create fragment");
				return;
			}
			// Place the fragment in the container
			transaction.replace(R.id.gifFragmentContainer, fragment, tag);
			transaction.addToBackStack(tag);
			transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
			// commitAllowingStateLoss lets the switch happen after the state was saved, but the
			// change is lost if the activity is later restored from that state.
			transaction.commitAllowingStateLoss();

		} else {
			transaction.replace(R.id.gifFragmentContainer, fragment, tag);
			transaction.addToBackStack(tag);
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
		InterstitialAdHelper.getInstance().showGifMovieAd(this);
	}

	@Override
	public void showFilter(int filterNumber) {
			// Only 0, 1, 3, 4, 5 and 7 open a sheet, each under its filter tag name; 2, 6 and any
			// other value do nothing.
			switch (filterNumber) {
				case 0:
					MixFilterFragment.newInstance().show(getSupportFragmentManager(), "FILTER_ECHO");
					break;
				case 1:
					EqualizerSheet.newInstance().show(getSupportFragmentManager(), "FILTER_EQ");
					break;
				case 3:
					ReverbFilterFragment.newInstance().show(getSupportFragmentManager(), "FILTER_GAIN");
					break;
				case 4:
					ReverbSheet.newInstance().show(getSupportFragmentManager(), "FILTER_REVERB");
					break;
				case 5:
					PremiumFilterFragment.newInstance().show(getSupportFragmentManager(), "FILTER_PITCH");
					break;
				case 7:
					PreviewEffectSheet.newInstance().show(getSupportFragmentManager(), "FILTER_TIMESTRETCH");
					break;
			}
		}
}
