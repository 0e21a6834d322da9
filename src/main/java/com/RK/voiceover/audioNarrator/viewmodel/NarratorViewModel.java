/*
 * Sits between the narrator screens and a bound recording service, exposing recorder status,
 * errors, duration and the finished file as LiveData. bindRecordingService connects to the
 * service. On connection the service receives a listener whose callbacks update the session state
 * in NarratorUtils and post status codes. startAudioRecording reads that session state to decide
 * whether to start the service, resume it or do nothing. The pause, resume and stop controls skip
 * silently while no service is connected. Stopping copies the recorder output file into the
 * EditorSettings singleton so the editor can open it.
 */
package com.RK.voiceover.audioNarrator.viewmodel;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.RK.voiceover.AudioRecorderSettings;
import com.RK.voiceover.EditorSettings;
import com.RK.voiceover.VoiceOverConstants;
import com.RK.voiceover.audioNarrator.service.MediaRecorderService;
import com.RK.voiceover.audioNarrator.utils.NarratorUtils;

import java.io.File;

public class NarratorViewModel extends AndroidViewModel {

	private static final String TAG = "NarratorViewModel";
	/**
	 * Set only when bindService returns true, so unbindService is never called for a binding that
	 * was not made; that call throws IllegalArgumentException for an unregistered connection.
	 */
	private boolean mShouldUnbind;
	/**
	 * Null until onServiceConnected and again after a disconnect; the control methods check it
	 * before use.
	 */
	private MediaRecorderService mMediaRecorderService;

	/**
	 * Status codes are listed above updateRecorderStateOnStart. postValue lets service callbacks
	 * on any thread update it, and observers receive the latest value on the main thread.
	 */
	public MutableLiveData<Integer> mAudioRecorderStatus = new MutableLiveData<>();
	/**
	 * resetRecordingService posts 1; otherwise this carries the code reported by the service.
	 */
	public MutableLiveData<Integer> mAudioRecorderError = new MutableLiveData<>();
	public MutableLiveData<File> mAudioInput = new MutableLiveData<>();
	public MutableLiveData<String> mAudioRecorderDuration = new MutableLiveData<>();

	/**
	 * Created once and handed to the service on each connection; each callback maps to one private
	 * state update below.
	 */
	private final MediaRecorderService.IMediaRecorderListener mAudioRecorderListener = new MediaRecorderService.IMediaRecorderListener() {
		@Override
		public void onAudioRecorderStart() {
			updateRecorderStateOnStart();
		}

		@Override
		public void onAudioRecorderStop() {
			updateRecorderStateOnStop();
		}

		@Override
		public void onAudioRecorderReset() {
			updateRecorderStateOnReset();
		}

		@Override
		public void onAudioRecorderPause() {
			updateRecorderStateOnPause();
		}

		@Override
		public void onAudioRecorderResume() {
			updateRecorderStateOnResume();
		}

		@Override
		public void onAudioRecorderError(int errorCode) {
			handleAudioRecordingError(errorCode);
		}
	};

	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// The cast requires the binder to be the service's own local binder, which holds when
			// the service runs in the same process.
			mMediaRecorderService = ((MediaRecorderService.MediaRecordServiceBinder) iBinder).getService();
			mMediaRecorderService.setMediaRecorderListener(mAudioRecorderListener);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Detaches the listener so the service stops calling into this view model after a
			// disconnect.
			if (mMediaRecorderService != null) {
				mMediaRecorderService.setMediaRecorderListener(null);
			}
			mMediaRecorderService = null;
		}

		@Override
		public void onBindingDied(ComponentName componentName) {
		}
	};

	public NarratorViewModel(Application application) {
		super(application);
	}

	public void startAudioRecording() {
		// session state: 0 = not initialized, 1 = recording, 2 = paused
		switch (NarratorUtils.getNarratorSessionState()) {
			case 1:
				//service already running
				break;
			case 2:
				if (mMediaRecorderService == null) {
					return;
				}
				mMediaRecorderService.resumeAudioRecording();
				break;
			case 0:
				Intent intent = new Intent(getApplication(), MediaRecorderService.class);
				intent.setAction("ACTION_START_RECORDING_SERVICE");

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // API 23
					ContextCompat.startForegroundService(getApplication(), intent);
				} else {
					getApplication().startService(intent);
				}
		}
	}


	public void resetRecordingService() {
		if (mMediaRecorderService != null) {
			mMediaRecorderService.deleteAudioRecording();
			mMediaRecorderService.stopForegroundService();
		}
		// Posted even when the service is not connected.
		mAudioRecorderError.postValue(1);
	}

	public void bindRecordingService() {
		Intent intent = new Intent(getApplication(), MediaRecorderService.class);
		if (getApplication().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE)) {
			mShouldUnbind = true;
		}
	}

	public void unBindRecordingService() {
		if (mShouldUnbind) {
			getApplication().unbindService(mServiceConnection);
			mShouldUnbind = false;
		}
	}

	public void pauseAudioRecording() {
		if (mMediaRecorderService == null) {
			return;
		}

		mMediaRecorderService.pauseAudioRecording();
	}

	/**
	 * Resets the session state to 0 so the next startAudioRecording launches a fresh service.
	 */
	private void handleAudioRecordingError(int errorCode) {
		NarratorUtils.setNarratorSessionState(0);
		mMediaRecorderService.stopForegroundService();
		mAudioRecorderError.postValue(errorCode);
	}

	private void updateRecordingProgress(String recordingDuration) {
		mAudioRecorderDuration.postValue(recordingDuration);
	}

	// recorder status: 1 = start, 2 = pause, 3 = stop, 4 = resume, 5 = reset
	private void updateRecorderStateOnStart() {
		NarratorUtils.setNarratorSessionState(1);
		mAudioRecorderStatus.postValue(1);
	}

	private void updateRecorderStateOnPause() {
		NarratorUtils.setNarratorSessionState(2);
		mAudioRecorderStatus.postValue(2);
	}

	private void updateRecorderStateOnResume() {
		NarratorUtils.setNarratorSessionState(1);
		mAudioRecorderStatus.postValue(4);
	}

	/**
	 * Also clears the displayed duration back to 00:00.
	 */
	public void updateRecorderStateOnReset() {
		NarratorUtils.setNarratorSessionState(0);
		mAudioRecorderStatus.postValue(5);
		mAudioRecorderDuration.postValue("00:00");
	}

	private void updateRecorderStateOnStop() {
		mAudioRecorderDuration.postValue("00:00");
		NarratorUtils.setNarratorSessionState(0);
		// The recorder's output becomes both the editor input and the voice-over file, and is
		// published through mAudioInput.
		EditorSettings.getInstance().mEditorInput = AudioRecorderSettings.getInstance().mRecorderOutputFile;
		EditorSettings.getInstance().mVoiceOverFile = AudioRecorderSettings.getInstance().mRecorderOutputFile;
		mAudioInput.postValue(EditorSettings.getInstance().mEditorInput);
		mAudioRecorderStatus.postValue(3);
	}

	public void stopAudioRecording() {
		if (mMediaRecorderService == null) {
			return;
		}
		mMediaRecorderService.stopAudioRecording();
		mMediaRecorderService.stopForegroundService();
		// Sets the editor files and state 0 here directly, without waiting for the stop callback.
		EditorSettings.getInstance().mEditorInput = AudioRecorderSettings.getInstance().mRecorderOutputFile;
		EditorSettings.getInstance().mVoiceOverFile = AudioRecorderSettings.getInstance().mRecorderOutputFile;
		NarratorUtils.setNarratorSessionState(0);
	}

	public SharedPreferences getSharedPreferences() {
		return getApplication().getSharedPreferences(VoiceOverConstants.SHARED_PREF_NAME, Context.MODE_PRIVATE);
	}

	private void clearCachedAudio() {
		File cacheDir = getApplication().getCacheDir();
		if (cacheDir != null && cacheDir.isDirectory()) {
			deleteDir(cacheDir);
		}
	}

	/**
	 * Recurses only into children whose names end in .wav and returns false at the first failed
	 * delete. It then deletes dir itself, and File.delete fails on a directory that still holds
	 * entries.
	 */
	private boolean deleteDir(File dir) {
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			for (String child : children) {
				if (child.endsWith(".wav")) {
					boolean success = deleteDir(new File(dir, child));
					if (!success) {
						return false;
					}
				}
			}
		}
		return dir != null && dir.delete();
	}
}
