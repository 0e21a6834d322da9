/*
 * Lets the user set how far background music is shifted against the vocals and how loud each track
 * is, then reports these choices to a target fragment. Three seek bars share one listener, which
 * writes into this fragment's fields. When OK is pressed, those fields are packed into an Intent
 * and passed to the target fragment's onActivityResult with RESULT_OK. The caller must set the
 * target fragment and request code before OK is pressed. Cancel only dismisses and reports
 * nothing.
 */
package com.RK.voiceover.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.RK.voiceover.R;

public class BackgroundMusicSync extends DialogFragment {
    public String TAG = "BackgroundMusicSync";

    LinearLayout mSyncVolumes;

    /**
     * Offset in milliseconds, taken as the sync bar's progress minus 2000. A negative value means
     * the background music starts earlier and a positive value means it starts later.
     */
    private int mSyncFactor = 0;
    /**
     * These defaults are sent when the user never moves a volume bar. The matching Changed flags
     * let the receiver tell a default apart from a chosen value.
     */
    private float mVocalVolume = 100f;
    private float mBackgroundVolume = 50f;
    private boolean mVocalVolumeChanged = false;
    private boolean mBackgroundVolumeChanged = false;
    /**
     * Nothing shown here changes this, so OK always sends true.
     */
    private boolean mMixerVocalOnly = true;

    private TextView tvSyncFactor, tvSyncExplain;

    public BackgroundMusicSync() {
    }

    public static BackgroundMusicSync newInstance() {
        return new BackgroundMusicSync();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View layoutView = getActivity().getLayoutInflater().inflate(R.layout.dialog_background_sync, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        Button okButton = layoutView.findViewById(R.id.sync_ok);
        Button cancelButton = layoutView.findViewById(R.id.sync_cancel);
        tvSyncFactor = layoutView.findViewById(R.id.tvSyncSelection);
        tvSyncExplain = layoutView.findViewById(R.id.tvSyncExplain);
        SeekBar syncFactor = layoutView.findViewById(R.id.syncBar);
        SeekBar syncVocalVolume = layoutView.findViewById(R.id.syncVocalVolume);
        SeekBar mSyncBackgroundVolume= layoutView.findViewById(R.id.syncBackgroundMusicVolume);
        mSyncVolumes = layoutView.findViewById(R.id.syncVolumes);

        okButton.setOnClickListener(mSyncListener);
        cancelButton.setOnClickListener(mSyncListener);
        syncFactor.setOnSeekBarChangeListener(syncSeekBar);
        syncVocalVolume.setOnSeekBarChangeListener(syncSeekBar);
        mSyncBackgroundVolume.setOnSeekBarChangeListener(syncSeekBar);

        builder.setView(layoutView);

        return builder.create();
    }

    @SuppressLint("SetTextI18n")
    private SeekBar.OnSeekBarChangeListener syncSeekBar = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only drags by the user are recorded, so a setProgress call from code leaves the
            // fields and their Changed flags untouched.
            if (fromUser) {
                switch (seekBar.getId()) {
                    case R.id.syncBar:
                        // Example: progress 1500 gives -500 ms and progress 2000 gives 0 ms.
                        // getProgress() returns the same value as the progress argument here.
                        mSyncFactor = seekBar.getProgress() - 2000;
                        tvSyncFactor.setText(Integer.toString(mSyncFactor) + " ms");
                        break;
                    case R.id.syncVocalVolume:
                        // The int progress is stored as a float, in the same units as the float
                        // defaults above.
                        mVocalVolume = progress;
                        mVocalVolumeChanged = true;
                        break;
                    case R.id.syncBackgroundMusicVolume:
                        mBackgroundVolume = progress;
                        mBackgroundVolumeChanged = true;
                        break;
                    default:
                        break;
                }
            }
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // The explanation text changes only when a touch begins on the sync bar. During a
            // drag, tvSyncFactor follows the thumb, while tvSyncExplain keeps the value from the
            // start of the touch.
            switch (seekBar.getId()) {
                case R.id.syncBar:
                    mSyncFactor = seekBar.getProgress() - 2000;
                    tvSyncFactor.setText(Integer.toString(mSyncFactor) + " ms");
                    // An offset of zero takes the else branch and reads "late by 0 ms".
                    if (mSyncFactor < 0) {
                        tvSyncExplain.setText("Background music start early by "+ Integer.toString(Math.abs(mSyncFactor)) + " ms");
                    } else {
                        tvSyncExplain.setText("Background music start late by "+ Integer.toString(mSyncFactor) + " ms");
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    private View.OnClickListener mSyncListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.sync_ok: {
                    Intent intent = new Intent();
                    // the key is { "SyncFactor", "mVocalVolume", "mBackgroundVolume", "mVocalVolumeChanged", "mBackgroundVolumeChanged", "mMixerVocalOnly"}
                    intent.putExtra("SyncFactor", mSyncFactor);
                    intent.putExtra("mVocalVolume", mVocalVolume);
                    intent.putExtra("mBackgroundVolume", mBackgroundVolume);
                    intent.putExtra("mVocalVolumeChanged", mVocalVolumeChanged);
                    intent.putExtra("mBackgroundVolumeChanged", mBackgroundVolumeChanged);
                    intent.putExtra("mMixerVocalOnly", mMixerVocalOnly);

                    // getTargetFragment() is not checked, so it has to be set beforehand. The
                    // result is delivered before dismiss() closes the dialog.
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                    dismiss();
                }
                break;
                // Leaves through dismiss alone, so the target fragment gets no callback at all,
                // not even RESULT_CANCELED.
                case R.id.sync_cancel:
                    dismiss();
                    break;
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }
}
