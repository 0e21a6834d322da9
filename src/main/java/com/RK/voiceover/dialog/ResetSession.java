/*
 * Reverts the open editor to its unedited input after the user confirms. The Revert handler
 * branches on LantaZoSettings: when LantaZo mode is on with a headset, it remixes the vocal and
 * background tracks into a cache file. When the mode is on without a headset, it reloads the
 * stored editor input. Otherwise it resets the standard vo_Editor from EditorSettings. Each branch
 * clears the stored editor output, redraws the waveform and markers through static editor members,
 * and plays an enlarge animation on the range seek bar.
 */
package com.RK.voiceover.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.RK.voiceover.EditorSettings;
import com.RK.voiceover.R;
import com.RK.voiceover.SPOperation;
import com.RK.voiceover.lantazo.utils.LantaZoSettings;
import com.RK.voiceover.lantazo.view.LantaZoEditorFragment;
import com.RK.voiceover.vo_Editor;

import java.io.File;

public class ResetSession extends DialogFragment {
    private static String TAG = "RESETSESSION";



    public static ResetSession newInstance() {
        ResetSession fragment = new ResetSession();
        return fragment;
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder a_builder = new AlertDialog.Builder(getActivity())
                .setPositiveButton("Revert", (dialog, which) -> {

                    // The handler reaches static editor fields and settings that may be unset if
                    // no editor is showing, so null dereferences are caught here.
                    try {
                        // The mode flag is set by LantaZo session recovery and selects which
                        // editor's statics are reset.
                        if (LantaZoSettings.mLantaZoOn) {

                            // With a headset the vocal and background were recorded apart, so
                            // reverting means mixing them again rather than reusing a stored file.
                            if (LantaZoSettings.mLantaZoWithHeadset) {

                                // The remix always writes to the same sa_mix.wav in the app cache,
                                // replacing any earlier mix.
                                File mixedAACVoiceOutputFile = new File(requireActivity().getCacheDir() + "/sa_mix.wav");
                                // Both volumes are reset to fixed defaults, 1.0 for vocals and 0.5
                                // for the background, so the reverted mix drops any volume changes
                                // made while editing.
                                LantaZoSettings.mVocalVolume = 1.0f;
                                LantaZoSettings.mLantaZoVolume = 0.5f;
                                // Mixes the vocal recording and the background into the cache
                                // file, using the current sync factors and the cache directory as
                                // working space. The waveform and markers are then pointed at the
                                // result.
                                SPOperation.AudioMixFull(
                                        LantaZoSettings.mVocalRecordingFile.getAbsolutePath(),
                                        LantaZoSettings.mLantaZoFile.getAbsolutePath(),
                                        mixedAACVoiceOutputFile.getAbsolutePath(),
                                        requireActivity().getCacheDir().getAbsolutePath(),
                                        LantaZoSettings.mVocalVolume, LantaZoSettings.mLantaZoVolume,
                                        LantaZoSettings.mMasterSyncFactor, LantaZoSettings.mSyncFactor, false
                                );
                                LantaZoEditorFragment.setEditorInputWaveform(
                                        mixedAACVoiceOutputFile
                                );
                                // The fresh mix becomes the mixed output, so later edits start
                                // from it.
                                LantaZoSettings.mLantaZoMixedOutputFile = mixedAACVoiceOutputFile;
                                LantaZoEditorFragment.resetEditorMarket(mixedAACVoiceOutputFile);
                            } else {
                                // Without a headset, the stored editor input is already the
                                // unedited audio, so it is reloaded directly.
                                LantaZoEditorFragment.setEditorInputWaveform(
                                        LantaZoSettings.mLantaZoEditorInput);
                                LantaZoEditorFragment.resetEditorMarket(
                                        LantaZoSettings.mLantaZoEditorInput);
                            }
                            // Clearing the output marks that no edit is pending after the revert.
                            LantaZoSettings.mLantaZoEditorOutput = null;
                            LantaZoEditorFragment.voLantaZoEditorRangeSeekBar.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.enlarge));
                        } else {
                            // In the standard editor, the waveform and markers are reset to the
                            // original input and the pending output is cleared.
                            vo_Editor.setEditorInputWaveform(EditorSettings.getInstance().mEditorInput);
                            EditorSettings.getInstance().mEditorOutput = null;
                            vo_Editor.resetEditorMarker(EditorSettings.getInstance().mEditorInput);
                            vo_Editor.voEditorRangeSeekBar.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.enlarge));
                            vo_Editor.resetEditorMarker(EditorSettings.getInstance().mEditorInput);
                        }
                    }catch (NullPointerException e){
                        // A null field at any step stops the revert at that point. The trace is
                        // printed and the dialog still closes normally.
                        e.printStackTrace();
                    }

                })
                .setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());

        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_confirm_reset, null);
        a_builder.setView(dialogView);
        AlertDialog lg = a_builder.create();
        return lg;

    }


}
