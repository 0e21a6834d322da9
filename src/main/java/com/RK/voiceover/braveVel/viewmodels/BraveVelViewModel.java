/*
 * Android view model with one public LiveData of strings, mAudioImported, that screens can observe
 * and post to; it holds no other state or logic.
 */
package com.RK.voiceover.braveVel.viewmodels;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

public class BraveVelViewModel extends AndroidViewModel {
    private static final String TAG = "BraveVelVM";

    /**
     * Instantiate VO VM
     * @param application app
     */
    public BraveVelViewModel(@NonNull Application application) {
        super(application);

    }
    public MutableLiveData<String> mAudioImported = new MutableLiveData<>();
}
