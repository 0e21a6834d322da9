/*
 * Offers to recover a previous editing session. The user can reopen it in an editor, discard it,
 * or save its audio under a new name. newInstance stores the session kind (1 for the editor, 2 for
 * the LantaZo editor) and the main-activity callback in static fields. The button handlers read
 * the stored file paths from the view model's shared preferences. Reopening loads an editor
 * fragment through the host's FragmentInteractionInterface and fills EditorSettings or
 * LantaZoSettings with the recovered files. Saving opens a second "save as" dialog that checks the
 * name and hands the source and destination paths to the main-activity callback.
 */
package com.RK.voiceover.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProviders;

import com.RK.voiceover.AudioActivity;
import com.RK.voiceover.EditorSettings;
import com.RK.voiceover.R;
import com.RK.voiceover.VoiceOverUtils;
import com.RK.voiceover.VoiceOverViewModel;
import com.RK.voiceover.lantazo.utils.LantaZoSettings;
import com.RK.voiceover.utility.vo_utilities;
import com.RK.voiceover.voInterface.FragmentInteractionInterface;
import com.RK.voiceover.voInterface.vo_Main_Activity_Interface;

import java.io.File;

public class RecoverSession extends DialogFragment {
    private static String TAG = "RECOVERSESSION";
    /**
     * A static callback supplied by newInstance. encodeFile and fileOverwriteWarning also cast it
     * to Context and Activity, so it must be an activity.
     */
    private static vo_Main_Activity_Interface voListner;



    private FragmentInteractionInterface mListener;
    /**
     * Filled by the Save button from the session-specific preference, then read by the save-as
     * handler. It is null if no recovery path was stored.
     */
    private String fileToSave;
    private VoiceOverViewModel mVoiceOverViewModel;
    /**
     * 1 selects the standard editor keys and 2 the recovery_sa_* keys. Any other value makes Edit
     * and Save do nothing session-specific.
     */
    private static int mSession;

    public RecoverSession() {
    }


    /**
     * Writes both arguments to static fields instead of a Bundle, so they are shared by every
     * instance, and the latest call wins.
     */
    public static RecoverSession newInstance(int session, vo_Main_Activity_Interface interfaceName) {
        RecoverSession fragment = new RecoverSession();
        mSession = session;
        voListner = interfaceName;
        return fragment;
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Scopes the view model to this dialog fragment. It exists before any button click because
        // clicks can only happen after the fragment is created.
        mVoiceOverViewModel = ViewModelProviders.of(this).get(VoiceOverViewModel.class);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement FragmentInteractionInterface, because recovery loads editor
        // fragments through it. Any other host throws when attached.
        if (context instanceof FragmentInteractionInterface) {
            mListener = (FragmentInteractionInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder a_builder = new AlertDialog.Builder(getActivity())
                .setPositiveButton("Edit", (dialog, which) -> {
                    // Edit restores the saved paths into the matching editor's settings, or shows
                    // a failure toast when the paths are missing.
                    switch (mSession) {
                        case 1:
                            recoverEditor();
                            break;
                        case 2:
                            recoverLantaZoEditor();
                            break;
                    }
                })
                .setNeutralButton("Discard", (dialog, which) -> {

                    // Discard clears the recovery flag and nulls the two standard editor paths and
                    // the headset flag. The recovery_sa_* entries are not touched here.
                    VoiceOverUtils.setEditorRecovery(getActivity(), false);
                    SharedPreferences.Editor sPeditor = mVoiceOverViewModel.getSharedPreferences().edit();
                    sPeditor.putString(
                            "recovery_editor_base_input", null);
                    sPeditor.putString(
                            "recovery_editor_input", null);
                    sPeditor.putBoolean("background_record_Headset", false);
                    sPeditor.apply();

                    dialog.dismiss();
                })

                .setNegativeButton("Save", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Save picks the recovered output file for the current session kind and
                        // then opens the save-as prompt; this dialog closes right after.
                        SharedPreferences sharedPreferences = mVoiceOverViewModel.getSharedPreferences();
                        switch (mSession) {
                            case 1:
                                fileToSave = sharedPreferences.getString("recovery_editor_input", null);
                                break;
                            case 2:
                                fileToSave = sharedPreferences.getString("recovery_sa_editor_input", null);
                                break;
                        }

                        encodeFile();
                        dialog.dismiss();
                    }
                });


        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_confirm_recover, null);
        a_builder.setView(dialogView);
        AlertDialog lg = a_builder.create();
        return lg;

    }


    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Needs both the base input and the edited output paths to be stored and to exist on disk. If
     * either check fails, the user sees a toast and the dialog closes.
     */
    private void recoverEditor() {
        SharedPreferences sharedPreferences = mVoiceOverViewModel.getSharedPreferences();
        String recoverEditorBaseInput = sharedPreferences.getString("recovery_editor_base_input", null);
        String recoverEditorInput = sharedPreferences.getString("recovery_editor_input", null);
        if (recoverEditorInput == null || recoverEditorBaseInput == null) {
            Toast.makeText(getContext(), "Session recovery failed!", Toast.LENGTH_SHORT).show();
            dismiss();
            return;
        }
        File existEditorInput = new File(recoverEditorInput);
        File existBaseInput = new File(recoverEditorBaseInput);

        // A stored path may point to a file that is gone, for example a cleared cache, so
        // existence is checked before loading the editor.
        if (existEditorInput.exists() && existBaseInput.exists()) {
            // load Editor
            mListener.loadFragmentByTag("FRAGMENT_TAG_EDITOR");
            // The base input is the unedited source and the output is the edited result, which
            // matches what Revert in ResetSession falls back to.
            EditorSettings.getInstance().mEditorInput = new File(recoverEditorBaseInput);
            EditorSettings.getInstance().mEditorOutput = new File(recoverEditorInput);

        } else {
            Toast.makeText(getContext(), "Session recovery failed!", Toast.LENGTH_SHORT).show();
            dismiss();
        }
    }

    /**
     * Unlike recoverEditor, this checks only that the three paths are non-null, not that the files
     * exist.
     */
    private void recoverLantaZoEditor() {
        SharedPreferences sharedPreferences = mVoiceOverViewModel.getSharedPreferences();
        String recoverVocalInput = sharedPreferences.getString("recovery_sa_editor_base_input", null);
        String recoverVocalOutput = sharedPreferences.getString("recovery_sa_editor_input", null);
        String recoverBackgroundInput = sharedPreferences.getString("recovery_sa_editor_background", null);
        // The vocal input, vocal output and background paths are checked before the sing-along
        // editor is loaded.
        if (recoverVocalInput == null || recoverVocalOutput == null || recoverBackgroundInput == null) {
            Toast.makeText(getContext(), "Session recovery failed!", Toast.LENGTH_SHORT).show();
            dismiss();
            return;
        }

        mListener.loadFragmentByTag("FRAGMENT_TAG_SA_EDITOR");
        LantaZoSettings.mVocalRecordingFile = new File(recoverVocalInput);
        LantaZoSettings.mLantaZoMixedOutputFile = new File(recoverVocalOutput);
        LantaZoSettings.mLantaZoFile = new File(recoverBackgroundInput);
        // The editor starts on the vocal recording as input and the mixed file as output,
        // mirroring the restored vocal and mix paths.
        LantaZoSettings.mLantaZoEditorInput = LantaZoSettings.mVocalRecordingFile;
        LantaZoSettings.mLantaZoEditorOutput = LantaZoSettings.mLantaZoMixedOutputFile;
        // Marks the LantaZo mode as on; ResetSession reads this flag to decide which editor to
        // revert.
        LantaZoSettings.mLantaZoOn = true;
        // Defaults to false when no headset flag was stored. ResetSession uses this value to
        // choose between remixing and plain revert.
        LantaZoSettings.mLantaZoWithHeadset = sharedPreferences.getBoolean("background_record_Headset", false);
    }


    /**
     * Creates the storage directory if needed and proposes a default name. It then shows a
     * non-cancelable save-as dialog whose Save button either rejects a taken name or passes
     * fileToSave and the target path to saveRecoverySession.
     */
    public void encodeFile() {
        File storageDir = VoiceOverUtils.getVOStorageDir((Context) voListner);
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }


        // The default name is derived from "Untitled_VoiceOver" and the current directory
        // contents, and is shown only as a hint, not as text.
        String defaultAudioFileName = vo_utilities.getDefaultAudioName(
                storageDir,"Untitled_VoiceOver");

        // Setup layout for dialog box
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View saveDialogBox = inflater.inflate(R.layout.dialog_save_as, null);
        LinearLayout saveDialogAds = saveDialogBox.findViewById(R.id.saveDialogAds);
        // The save-as layout's ad area is hidden in this recovery flow.
        saveDialogAds.setVisibility(View.GONE);
        AlertDialog.Builder a_builder = new AlertDialog.Builder(getActivity());
        a_builder.setView(saveDialogBox);

        final EditText userInput = saveDialogBox.findViewById(R.id.editTextDialogUserInput);
        userInput.setHint(defaultAudioFileName);
        userInput.setSelectAllOnFocus(true);

        // setCancelable(false) means back or outside taps cannot close it; only Save or Cancel
        // can.
        a_builder.setCancelable(false).setPositiveButton("Save", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String audioNewName = userInput.getText().toString();
                userInput.requestFocus();
                userInput.setError("File name already exist");

                // An empty field falls back to the hint, so pressing Save without typing uses the
                // proposed default name.
                if (audioNewName.isEmpty()) {
                    audioNewName = userInput.getHint().toString();
                }

                // If the name already exists, the field shakes, a warning dialog and toast appear,
                // and nothing is saved. The AlertDialog still closes after this handler returns.
                if (mVoiceOverViewModel.checkGivenFileExist(audioNewName)) {
                    userInput.requestFocus();
                    userInput.setError("File name already exist");
                    Animation animShake = AnimationUtils.loadAnimation((Context) voListner, R.anim.shake);
                    userInput.startAnimation(animShake);
                    fileOverwriteWarning();
                    return;
                } else {

                    // The name gets ".wav" appended under the storage directory. For example,
                    // "take1" becomes storageDir/take1.wav.
                    String outPutFile = storageDir + File.separator + audioNewName + ".wav";
                    voListner.saveRecoverySession(fileToSave, outPutFile);
                }

            }
        }).setNegativeButton("Cancel", (dialog, which) -> {
            // Cancel closes the prompt and tells the main activity to drop the recovery session
            // instead of saving it.
            dialog.cancel();
            voListner.discardRecoverySession();
        });

        AlertDialog alert = a_builder.create();
        alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alert.show();
    }

    /**
     * The warning dialog is shown only while this fragment is attached to an activity. The toast
     * uses the static callback as its context, so it appears either way.
     */
    private void fileOverwriteWarning() {
        if (getActivity() != null) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            Notification.newInstance("File name already exist!")
                    .show(fm, "voEditor Warning");
        }
        Toast.makeText((Activity) voListner, "File Name exist. Choose different file name", Toast.LENGTH_LONG).show();
    }
}
