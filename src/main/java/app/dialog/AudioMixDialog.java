/*
 * Confirms a mix step. The positive button first reports RESULT_OK to the target fragment, then
 * updates the static AudioMixState. With a background track, the vocal and karaoke files are mixed
 * into sa_mix.wav in the cache directory, and that file is recorded as mixedTrack. Without one,
 * the vocal file becomes recordedTrack. In both cases editedTrack is cleared.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.RK.voiceover.R;
import com.RK.voiceover.SPOperation;

import mixer.AudioMixState;

import java.io.File;
import java.util.Objects;

public class AudioMixDialog extends DialogFragment {
    private void onConfirm(DialogInterface dialog, int whichButton) {
        // The target fragment is called before the mix runs, so anything it reads from
        // AudioMixState inside onActivityResult still holds the old values. A target fragment must
        // be set before showing, or requireNonNull throws.
        Objects.requireNonNull(getTargetFragment()).onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, requireActivity().getIntent());
        try {
            if(AudioMixState.hasBackgroundTrack==true) {
                    File mixFile = new File(requireActivity().getCacheDir() + "/sa_mix.wav");
                    // Every confirm overwrites the volumes with 1.0 for vocals and 0.5 for the
                    // background. The offsets are passed on as they stand.
                    AudioMixState.vocalVolume=1.0f;
                    AudioMixState.backgroundVolume=.5f;
                    // AudioMixFull receives the vocal path, the karaoke path, the output path, the
                    // cache directory path, both volumes, both offsets and false, in that order.
                    SPOperation.AudioMixFull(AudioMixState.vocalFile.getAbsolutePath(), AudioMixState.karaokeFile.getAbsolutePath(),
                            mixFile.getAbsolutePath(), requireActivity().getCacheDir().getAbsolutePath(),
                            AudioMixState.vocalVolume, AudioMixState.backgroundVolume,
                            AudioMixState.vocalOffset, AudioMixState.backgroundOffset, false);
                    AudioMixState.mixedTrack = mixFile;
            } else {
                AudioMixState.recordedTrack = AudioMixState.vocalFile;
            }
            AudioMixState.editedTrack=null;
        }catch (NullPointerException e) {
            e.printStackTrace();
        }

    }

    private static void onCancel(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
    }

    public static AudioMixDialog newInstance() {
        return new AudioMixDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder mAlertBuilder = new AlertDialog.Builder(getActivity())
                .setPositiveButton(R.string.clear, this::onConfirm)
                .setNegativeButton(R.string.cancel, AudioMixDialog::onCancel);

        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View dialoglayout = inflater.inflate(R.layout.clear_confirmation_dialog, null);
        mAlertBuilder.setView(dialoglayout);
        AlertDialog alert = mAlertBuilder.create();

        return alert;
    }
}
