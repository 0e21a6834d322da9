/*
 * Confirms clearing the recording session. On OK it wipes the app's internal and external cache
 * directories when no recording is running, then resets the audio files, the mix state, the
 * recorder title, the view model and the editor recovery flag. Cancel only dismisses. onAttach
 * takes the host activity as the RecorderListener, and onActivityCreated fetches the view model.
 */
package app.dialog;

import com.RK.voiceover.R;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProviders;

import app.voiceover.VoiceOverUtils;
import app.voiceover.VoiceOverViewModel;
import app.voiceover.AudioSession;

import mixer.AudioMixState;

import app.recorder3.RecorderFragment;

import app.callbacks.RecorderListener;

import java.io.File;

public class ClearCacheDialog extends DialogFragment {

    private RecorderListener recorderListener;
    private VoiceOverViewModel sessionViewModel;
    /**
     * Log tag for cache deletion errors.
     */
    private static String TAG_DELETE = "DELETE_SESSION";


    /**
     * Any exception is logged and swallowed, so a failure on the internal cache also skips the
     * external one.
     */
    private void clearAppCache(){
          try {
              File cacheDir = requireActivity().getCacheDir();
              if (cacheDir != null && cacheDir.isDirectory())
                  deleteRecursive(cacheDir);
              // getExternalCacheDir can return null when shared storage is unavailable, which the
              // null check covers.
              cacheDir = requireActivity().getExternalCacheDir();
              if (cacheDir != null && cacheDir.isDirectory())
                  deleteRecursive(cacheDir);
          } catch (Exception ex) {
              Log.e(TAG_DELETE, "Clear Cache " + ex);
          }
    }

    /**
     * Deletes depth first, because File.delete only removes empty directories. The first child
     * that fails makes the whole call return false at once, leaving its remaining siblings and the
     * parent in place. The directory passed in is deleted too, not just its contents.
     */
    private boolean deleteRecursive(File fileOrDirectory) {

        if (fileOrDirectory != null && fileOrDirectory.isDirectory()) {
            String[] childList = fileOrDirectory.list();
            // list returns null on an I/O error, and then only the delete of this directory itself
            // is attempted.
            if (childList != null) {
                for (String child : childList) {
                    if (!deleteRecursive(new File(fileOrDirectory, child)))
                        return false;
                }
            }
        }
        return fileOrDirectory.delete();
    }

    private void onClearConfirmed(DialogInterface dialog, int i) {
       // The cache is cleared only when no recording is running, while the resets below happen
       // either way.
       if(RecorderFragment.isNotRecording()) {
           clearAppCache();
       }
        AudioSession.resetFiles();
        AudioMixState.active = false;
        // recorderListener is set in onAttach and sessionViewModel in onActivityCreated. Both must be done before
        // the user can confirm.
        recorderListener.setTitle("FRAGMENT_TAG_RECORDER");
        sessionViewModel.onRecordingCancelled();
        VoiceOverUtils.setEditorRecovery(getActivity(), false);
    }

    private static void dismissDialog(DialogInterface dialog, int i) {
        dialog.dismiss();
    }

    public static ClearCacheDialog newInstance() {
        return new ClearCacheDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setPositiveButton(R.string.ok_msg, (dialog, which) -> onClearConfirmed(dialog, which))
                .setNegativeButton(R.string.cancel, (dialog, which) -> dismissDialog(dialog, which));

        // Get the layout inflater
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.clear_cache_layout, null);
        builder.setView(v);

        return builder.create();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
            // ViewModelProviders.of(this) scopes the view model to this dialog fragment.
            sessionViewModel = (VoiceOverViewModel) ViewModelProviders.of(this).get(VoiceOverViewModel.class);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws for any host that does not implement RecorderListener, so the dialog can only be
        // attached to such a context.
        if(context instanceof RecorderListener) {
            this.recorderListener = (RecorderListener) context;
        }else{
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }
}
