/*
 * Hosts the audio tools screen. On creation it applies the saved theme, inflates the root layout
 * and opens one tool fragment in the shared container, chosen by the integer extra key_audio_ops.
 * The RecorderListener callbacks act as commands from those fragments: a string tag picks a
 * fragment to show or remove, and an integer picks a flipper page or an ad lifecycle event.
 * Navigation state lives in the fragment back stack, keyed by tag. The public static fields prefs,
 * constraintRoot, appContext and headsetConnected are shared with other code, and a headset plug
 * receiver keeps headsetConnected current while the activity is started.
 */
package com.RK.voiceover;

import mixer.AudioMixState;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import app.ads2.AdLifecycleStub;
import app.ads2.BannerAdManager;
import app.ads2.InterstitialAdHelper;
import app.ui.recorder.AudioRecorderFragment;
import app.bravevel.BraveVelFragment;
import app.callbacks.RecorderListener;
import config.ConfigLoader;
import app.dialog.ClearCacheDialog;
import app.format.AppUtils;
import app.permission.AudioPermissionFragment;
import app.permission.MultiPermissionFragment;
import app.permission.PermissionRequestFragment;
import app.permission.StoragePermissionFragment;
import app.recorder3.RecorderFragment;
import app.symphony2.AudioPickerFragment;
import app.ui.LantaZoEditorFragment;
import app.ui.LantazoFragment;
import app.ui.TrackPickerFragment;
import app.voiceover.AppConstants;
import app.voiceover.MergeAudioFragment;
import app.voiceover.MixAudioFragment;
import app.voiceover.MixPlayerFragment;
import app.voiceover.RecorderSettingsFragment;
import app.voiceover.SettingsFragment;
import app.voiceover.TrackEditorFragment;
import app.voiceover.VoiceOverUtils;
import app.voiceover.VoiceOverViewModel;

import recorder.ui.AudioSettingsFragment;

import java.io.File;

public class AudioActivity extends AppCompatActivity implements RecorderListener {
    /**
     * Set in onCreate from the preference file named by AppConstants.preferenceName. It stays null
     * until an AudioActivity has been created.
     */
    public static SharedPreferences prefs;
    /**
     * Main page flipper; setQuality selects its child by index.
     */
    private ViewFlipper pageFlipper;
    public ViewFlipper auxFlipper;
    /**
     * A single receiver instance. It is created in onCreate, registered in onStart and in
     * onResume, and unregistered in onStop.
     */
    private HeadsetPlugReceiver headsetReceiver;
    private VoiceOverViewModel viewModel;
    /**
     * Volatile, so the write made in the receiver's onReceive is visible to readers on other
     * threads. It is true only when the last plug broadcast reported state 1.
     */
    public static volatile boolean headsetConnected;
    public static ConstraintLayout constraintRoot;
    /**
     * Holds the application context rather than this activity, so code keeping the static
     * reference does not keep the activity alive.
     */
    public static Context appContext;

    @Override
    public void setGain(int progress) {
        switch (progress) {
            case 0:
                onRecordingFinished(this);
                break;
            case 1:
                AdLifecycleStub.getInstance().onActivityShown(this);
                break;
            case 2:
                AdLifecycleStub.getInstance().onActivityHidden(this);
            default:
                break;
        }

    }

    @Override
    public void setQuality(int quality) {
        pageFlipper.setDisplayedChild(quality);
        if(quality == 1) this.showResultFragment();
    }

    @Override
    public void setOutputPath(String outputPath) {
        FragmentTransaction fragmentTransaction = this.getSupportFragmentManager().beginTransaction();
        // Looking the tag up first reuses an existing instance, so a repeated request does not
        // build a second fragment with the same tag.
        Fragment fragment = this.getSupportFragmentManager().findFragmentByTag(outputPath);
        if (fragment == null) {
            switch (outputPath) {
                case "FRAGMENT_TAG_SYM_IMP":
                    fragment = new AudioPickerFragment();
                    break;
            }
            if (fragment == null) {
                Log.e("AudioActivity", "Failed to create fragment");
                return;
            }
            fragmentTransaction.add(R.id.audio_activity_container, fragment, outputPath);
            // Using the tag as the back stack name lets Back undo this add.
            fragmentTransaction.addToBackStack(outputPath);
            fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
            // commitAllowingStateLoss lets the transaction run even after the activity state has
            // been saved, but the change can be lost if the activity is later restored.
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            fragmentTransaction.replace(R.id.audio_activity_container, fragment, outputPath);
            fragmentTransaction.addToBackStack(outputPath);
            fragmentTransaction.commitAllowingStateLoss();
            fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);

        }
    }

    @Override
    public void reset() {
        if (VoiceOverUtils.isPremiumUser(this)) {
            return;
        }
        InterstitialAdHelper.getInstance().showSaveAd(this);
    }

    @Override
    public void setArtist(String artist) {
        FragmentTransaction fragmentTransaction = this.getSupportFragmentManager().beginTransaction();
        Fragment fragment = this.getSupportFragmentManager().findFragmentByTag(artist);
        if (fragment != null) {
            fragmentTransaction.remove(fragment).commit();
        }
    }

    @Override
    public void setTitle(String title) {
        FragmentTransaction fragmentTransaction = this.getSupportFragmentManager().beginTransaction();
        Fragment fragment = this.getSupportFragmentManager().findFragmentByTag(title);
        if (fragment == null) {
            switch (title) {
                case "FRAGMENT_TAG_REQUEST_ALL_PERMISSION":
                    fragment = new MultiPermissionFragment();
                    break;
                case "FRAGMENT_TAG_NARRATOR_SETTING":
                    fragment = new AudioSettingsFragment();
                    break;
                case "FRAGMENT_AUDIO_SETTINGS":
                    fragment = new RecorderSettingsFragment();
                    break;
                case "FRAGMENT_LANTAZO_SETTINGS":
                    // Fully qualified because SettingsFragment in this file already means
                    // app.voiceover.SettingsFragment.
                    fragment = new app.ui.SettingsFragment();
                    break;
                case "FRAGMENT_TAG_AUDIO_RECORD_PERMISSION":
                    fragment = new AudioPermissionFragment();
                    break;
                case "FRAGMENT_TAG_AUDIO_READ_PERMISSION":
                    fragment = new PermissionRequestFragment();
                    break;
                case "FRAGMENT_TAG_MEDIA_WRITE_PERMISSION":
                    fragment = new StoragePermissionFragment();
                    break;
                case "FRAGMENT_TAG_RECORDER":
                    fragment = new RecorderFragment();
                    break;
                case "FRAGMENT_AUDIO_BYTE":
                    fragment = new AudioRecorderFragment();
                    break;
                case "FRAGMENT_TAG_AUDIO_MIXER":
                    fragment = new MixAudioFragment();
                    break;
                case "FRAGMENT_AUDIO_NARRATOR":
                    // Fully qualified because RecorderFragment in this file already means
                    // app.recorder3.RecorderFragment.
                    fragment = new recorder.ui.RecorderFragment();
                    break;
                case "FRAGMENT_TAG_ID3EDITOR":
                    fragment = new TrackEditorFragment();
                    break;
                case "FRAGMENT_TAG_EDITOR":
                    fragment = new BraveVelFragment();
                    break;
                case "FRAGMENT_TAG_SYM_IMP":
                    fragment = new AudioPickerFragment();
                    break;
                case "FRAGMENT_TAG_IMPORT":
                    // Fully qualified because AudioPickerFragment in this file already means
                    // app.symphony2.AudioPickerFragment.
                    fragment = new app.bravevel.AudioPickerFragment();
                    break;
                case "FRAGMENT_TAG_MERGE":
                    fragment = new MergeAudioFragment();
                    break;
                case "FRG_TAG_PREMIUM":
                    // The premium purchase screen, the one LauncherActivity opens for this tag.
                    fragment = new com.RK.voiceover.membership.SubscriptionFragment();
                    break;
                case "FRAGMENT_TAG_SA_RECORDER":
                    fragment = new LantazoFragment();
                    break;
                case "FRAGMENT_TAG_SA_IMPORT":
                    fragment = new TrackPickerFragment();
                    break;
                case "FRAGMENT_TAG_SA_EDITOR":
                    fragment = new LantaZoEditorFragment();
                    break;

            }
            if (fragment == null) {
                Log.e("AudioActivity", "Failed to create fragment");
                return;
            }
            // replace removes every fragment currently in the container before adding this one,
            // and the back stack entry restores them on Back.
            fragmentTransaction.replace(R.id.audio_activity_container, fragment, title);
            fragmentTransaction.addToBackStack(title);
            fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            // An existing instance with this tag is put back instead of a new one being
            // constructed.
            fragmentTransaction.replace(R.id.audio_activity_container, fragment, title);
            fragmentTransaction.addToBackStack(title);
            fragmentTransaction.commitAllowingStateLoss();
            fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        }

    }

    /**
     * Places the result player in the separate voice_over_results pane and reuses the instance
     * tagged FRAGMENT_TAG_RESULT when one exists. Both branches push the same back stack name, so
     * each call adds another entry.
     */
    public void showResultFragment() {
        FragmentTransaction fragmentTransaction = this.getSupportFragmentManager().beginTransaction();
        Fragment fragment = this.getSupportFragmentManager().findFragmentByTag("FRAGMENT_TAG_RESULT");
        if (fragment == null) {
            fragmentTransaction.replace(R.id.voice_over_results, new MixPlayerFragment(), "FRAGMENT_TAG_RESULT");
            fragmentTransaction.addToBackStack("FRAGMENT_TAG_RESULT");
            fragmentTransaction.commitAllowingStateLoss();

        } else {
            fragmentTransaction.replace(R.id.voice_over_results, fragment, "FRAGMENT_TAG_RESULT");
            fragmentTransaction.addToBackStack("FRAGMENT_TAG_RESULT");
            fragmentTransaction.commitAllowingStateLoss();
        }

    }

    public void onRecordingFinished(final Activity activity) {
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Acts only on request code 2 with RESULT_OK while AudioMixState.active is set.
        // A null or empty "FileName" extra leaves state unchanged.
        if (requestCode == 2
                && resultCode == RESULT_OK && AudioMixState.active) {
            String recordedFilePath = data.getStringExtra("FileName");
            if (recordedFilePath != null && !recordedFilePath.isEmpty()) {
                // Stored in the shared static AudioMixState before the screen switches to the
                // recorder.
                AudioMixState.karaokeFile = new File(recordedFilePath);
                // Open the recorder with the returned file
                this.setTitle("FRAGMENT_TAG_RECORDER");
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (VoiceOverUtils.getRecordState() == 3) {
            FragmentManager fragmentManager = getSupportFragmentManager();

            // create the Fragment and show it as a dialog
            ClearCacheDialog mixerDialog = ClearCacheDialog.newInstance();
            // The dialog is tagged with the localised cancel_recording string.
            mixerDialog.show(fragmentManager, getString(R.string.cancel_recording));
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences(AppConstants.preferenceName, Context.MODE_PRIVATE);
        AppUtils.themeStyle = prefs.getInt("Theme", 0);
        AppUtils.applyThemeFromSettings(this);

        setContentView(R.layout.activity_root);
        appContext = getApplicationContext();
        pageFlipper = findViewById(R.id.voice_over_activity_flipper);
        constraintRoot = findViewById(R.id.voice_over_entry_points_container);
        auxFlipper = findViewById(R.id.auxilliary_recorder_flipper);
        FrameLayout layoutB2 = findViewById(R.id.b1Layout);

        // Open the screen for the operation requested by the caller
        Intent i = getIntent();
        // Stored in the shared static VoiceOverUtils.pendingAction before dispatch. Values 0 to 7
        // each open one tool (for example, 2 opens the merge screen), and any other value opens
        // nothing. A missing extra defaults to 0, which opens the recorder.
        VoiceOverUtils.pendingAction = i.getIntExtra("key_audio_ops", 0);
        switch (VoiceOverUtils.pendingAction){
            case 0:
                setTitle("FRAGMENT_TAG_RECORDER");
                break;
            case 1:
                setTitle("FRAGMENT_TAG_SA_RECORDER");
                break;
            case 2:
                setTitle("FRAGMENT_TAG_MERGE");
                break;
            case 3:
                setTitle("FRAGMENT_TAG_IMPORT");
                break;
            case 4:
                setTitle("FRAGMENT_AUDIO_BYTE");
                break;
            case 5:
                setTitle("FRAGMENT_AUDIO_NARRATOR");
                break;
            case 6:
                setTitle("FRAGMENT_TAG_AUDIO_MIXER");
                break;
            case 7:
                setTitle("FRAGMENT_TAG_EDITOR");
                break;
        }
        // Obtained through ViewModelProvider, so the same VoiceOverViewModel instance survives
        // configuration-change recreation of this activity.
        viewModel = new ViewModelProvider(this).get(VoiceOverViewModel.class);
        RelativeLayout layoutB1 = findViewById(R.id.voiceover_advertisement_view);

        // Toggle banner visibility depending on user mode.
        if (!VoiceOverUtils.isPremiumUser(this)) {

            // Initialize ads
            BannerAdManager.getInstance().initializeAds(this);
            // initialize top banner
            BannerAdManager.getInstance().loadTopBanner(this, layoutB2);
            // Initialize the interstitial ad
            InterstitialAdHelper.getInstance().loadSecondaryAd(getBaseContext());
            InterstitialAdHelper.getInstance().loadSaveAd(getBaseContext());

        } else {
            // For premium users the advertisement view is hidden and none of the ad managers are
            // initialised.
            layoutB1.setVisibility(View.GONE);
        }
        // Installs a VM policy built with no checks enabled, which replaces any VmPolicy set
        // earlier.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        headsetReceiver = new HeadsetPlugReceiver();
        ConfigLoader.init(getApplicationContext());

    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancelAll();
        }

    }




    @Override
    protected void onResume() {
        SharedPreferences prefs = getSharedPreferences("PREFERENCE", MODE_PRIVATE);

        int savedTheme = prefs.getInt("Theme", 0);
        if (AppUtils.themeStyle != savedTheme) {
            recreate();
        }
        // Check if app is now running in free more, then change all locked themes back to default
        if ((savedTheme != 0 && savedTheme != 1 && savedTheme != 2)
                && !VoiceOverUtils.isPremiumUser(this) && !SettingsFragment.isThemeLocked(this)) {
            this.setTheme(0);
            prefs.edit().putInt("Theme", 0).apply();
            recreate();
        }

        IntentFilter headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(headsetReceiver, headsetFilter);
        super.onResume();


    }



    @Override
    protected void onStart() {
        IntentFilter headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(headsetReceiver, headsetFilter);
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(headsetReceiver);
    }

    /**
     * A static nested class, so it holds no reference to the activity; it writes only the static
     * headsetConnected field.
     */
    private static class HeadsetPlugReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Guards the equals call below against a broadcast that carries no action.
            if (intent.getAction() == null) return;
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                // The state extra is 1 when plugged and 0 when unplugged. A missing extra gives -1
                // and therefore false.
                headsetConnected = (intent.getIntExtra("state", -1) == 1);
            }
        }
    }
}
