/*
 * Lists the audio files kept in the app's external "VO_OverDubs" directory as a horizontal list
 * and mixes the selected one with AudioSession's active file through a WorkManager AudioMixer job.
 * A preview mix goes to a fixed cache file and plays in a MediaPlayer, while a full mix goes to a
 * timestamped cache file that is posted to ThemeViewModel.mixedMusic. The file list, the static
 * selection index and the AudioSession fields set by the offset and volume sheets are shared by
 * the adapter, the listeners and both mix paths. onCreateView builds the views, sheets and
 * adapter, onViewCreated subscribes to the recorder's LiveData and obtains themeViewModel, and
 * onResume reloads the directory. Preview and mix read themeViewModel, so they depend on
 * onViewCreated having run first.
 */
package selvodor;

import app.dialog.InfoDialog;
import app.dialog.PermissionDialog;
import com.RK.voiceover.symphony.utils.SymphonyUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import logging.Logger;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import app.theme2.ThemeViewModel;
import app.voiceover.AppConstants;
import app.voiceover.VoiceOverUtils;
import app.voiceover.AudioSession;
import androidx.work.Constraints;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import norrorix.SelvodorViewModel;

import androidx.work.WorkRequest;
import androidx.work.OneTimeWorkRequest;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Data;

import com.RK.voiceover.R;
import com.RK.voiceover.SPOperation;
import com.RK.voiceover.worker.AudioMixer;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SelvodorFragment extends Fragment {

    /**
     * Index of the selected selvodor, or -1 when none. Being static, it is shared by all instances
     * and outlives the view, so every read must tolerate a stale or -1 value.
     */
    private static int selectedPosition = -1;
    /**
     * reloadOverdubs shows either this list or emptyView, depending on whether any file names were
     * found.
     */
    RecyclerView selvodorList;
    TextView emptyView;
    private ConstraintLayout rootLayout;
    private SelvodorAdapter selvodorAdapter;
    private LinearLayoutManager selvodorLayoutManager;
    /**
     * recordButton and mixButton are switched as a pair: selecting an item hides record (8, GONE)
     * and shows mix (0, VISIBLE), and clearing or deleting the selection reverses this.
     */
    private ImageButton recordButton;
    private ImageButton mixButton;
    private SelvodorViewModel recorderViewModel;
    /**
     * Created lazily by playPreview and released and set to null by stopPreview, so null means no
     * preview is loaded.
     */
    private MediaPlayer previewPlayer;
    private MediaPlayer samplePlayer;
    private ThemeViewModel themeViewModel;
    /**
     * Both bottom sheets are built once in onCreateView and only shown later from
     * sheetClickListener.
     */
    private com.google.android.material.bottomsheet.BottomSheetDialog offsetSheet;
    private com.google.android.material.bottomsheet.BottomSheetDialog volumeSheet;

    /**
     * Updated only by offsetChangeListener while the user drags the offset bar.
     */
    private TextView offsetValueView;

    private TextView offsetHintView;
    private TextView backgroundVolumeView;
    private TextView selvodorVolumeView;
    /**
     * onResume shows exactly one of mixActionButton and premiumBadgeView, depending on the premium
     * check.
     */
    private ImageButton mixActionButton;
    View volumeSheetView;
    private TextView premiumBadgeView;

    /**
     * Holds bare file names relative to VO_OverDubs, not full paths. The adapter receives this
     * same instance, so clearing, adding or removing here changes what it shows, and a notify call
     * must follow.
     */
    private final List selvodorFiles = new ArrayList();

    /**
     * Both volume bars map progress to a factor of (progress + 1) * 0.1 and show progress + 1 as
     * the label. For example, progress 9 gives label 10 and factor 1.0. The background bar writes
     * defaultPivotY and the selvodor bar writes defaultPivotX. Only user-driven changes are
     * applied.
     */
    private final SeekBar.OnSeekBarChangeListener volumeChangeListener = new SeekBar.OnSeekBarChangeListener() {
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The programmatic setProgress in onCreateView arrives with fromUser false, so it does
            // not overwrite AudioSession.defaultPivotX.
            if (fromUser) {
                // One listener serves both volume bars, so the bar is identified by its view id.
                switch (seekBar.getId()) {
                    case R.id.background_volume_seekbar :
                        backgroundVolumeView.setText(String.format(Locale.US, "%d", progress + 1));
                        AudioSession.defaultPivotY = (progress + 1) * 0.1f;
                        return;
                    case R.id.selvodor_volume_seekbar :
                        selvodorVolumeView.setText(String.format(Locale.US, "%d", progress + 1));
                        AudioSession.defaultPivotX = (progress + 1) * 0.1f;
                        return;
                    default :
                        return;
                }
            }
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };
    /**
     * Progress is shifted by 2000, so progress 0 means -2000 ms. For example, progress 1500 shows
     * "-500 ms" and "early by 500 ms", and progress 2500 shows "500 ms" and "late by 500 ms".
     */
    private final SeekBar.OnSeekBarChangeListener offsetChangeListener = new SeekBar.OnSeekBarChangeListener() {
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                offsetValueView.setText(String.format(Locale.US, "%s ms", Integer.valueOf(seekBar.getProgress() - 2000)));
                // Only a negative offset counts as early, so exactly 0 ms is reported as late by 0
                // ms.
                if (seekBar.getProgress() - 2000 < 0) {
                    offsetHintView.setText(String.format(Locale.US, "Background music start early by %s ms", Integer.valueOf(Math.abs(seekBar.getProgress() - 2000))));
                } else {
                    offsetHintView.setText(String.format(Locale.US, "Background music start late  by %s ms", Integer.valueOf(seekBar.getProgress() - 2000)));

                }
            }
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
            // AudioSession.frameCount is written only when the finger is lifted, so dragging
            // updates the labels but commits just the final offset.
            AudioSession.frameCount = seekBar.getProgress() - 2000;
        }
    };

    /**
     * Forwards clicks from the volume sheet's preview, mix and premium views to onBottomAction.
     */
    private final View.OnClickListener bottomActionListener = (v) -> {
        onBottomAction(v);
    };
    /**
     * Forwards clicks from the offset sheet's preview and mix buttons to onDialogAction.
     */
    private final View.OnClickListener dialogActionListener = (v) -> {
        onDialogAction(v);
    };
    /**
     * Serves three views of the main layout: mix_button mixes right away, offset opens the offset
     * sheet and volume opens the volume sheet. The mix path does not check for -1 itself; an
     * invalid index is caught inside mixSelvodor and reported with a snackbar.
     */
    private final View.OnClickListener sheetClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            int id = view.getId();
            if (id != R.id.mix_button) {
                if (id != R.id.offset) {
                    if (id != R.id.volume) {
                        return;
                    }
                    SelvodorFragment.this.volumeSheet.show();
                    return;
                }
                // Any sample playback is stopped before the offset sheet opens.
                SelvodorFragment.this.stopSamplePlayer();
                SelvodorFragment.this.offsetSheet.show();
                return;
            }
            SelvodorFragment.this.mixSelvodor(SelvodorFragment.selectedPosition);
        }
    };

    /**
     * Click handlers read holder.getAbsoluteAdapterPosition() when they run, not the position
     * passed at bind time, so they act on the row's current index after earlier inserts or
     * removals.
     */
    public class SelvodorAdapter extends RecyclerView.Adapter {

        private final List selvodorFiles;

        /**
         * FilenameUtils.getName strips any directory part of the stored name before the file is
         * resolved under VO_OverDubs. The trimmer is then started by explicit class name with
         * TRIMMER_TYPE 2 and request code 1. Any exception is only logged, and true is returned in
         * both cases so the menu counts the click as handled.
         */
        private boolean onTrimClicked(SelvodorHolder selvodorHolder, MenuItem item) {
            File file = null;
            try {
                file = new File(SelvodorFragment.this.getContext().getExternalFilesDir("VO_OverDubs"), FilenameUtils.getName((String) this.selvodorFiles.get(selvodorHolder.getAbsoluteAdapterPosition())));
                Intent intent = new Intent("android.intent.action.EDIT", Uri.parse(file.getAbsolutePath()));

                intent.setClassName("com.RK.voiceover", "com.RK.voiceover.vo_trimmer");
                intent.putExtra("TRIMMER_TYPE", 2);
                SelvodorFragment.this.startActivityForResult(intent, 1);
            } catch (Exception exception) {
                Log.e("SelvodorFragment", "Couldn't start audio trimmer " + exception);
            }
            return true;
        }

        /**
         * deleteQuietly does not throw when the file is missing. The entry is removed, the
         * selection is cleared and the record button comes back. notifyItemRemoved runs last;
         * until then the adapter has no pending update, so all three position reads return the
         * same index.
         */
        private boolean onDeleteClicked(SelvodorHolder holder, MenuItem item) {
            FileUtils.deleteQuietly(new File(SelvodorFragment.this.getContext().getExternalFilesDir("VO_OverDubs"),  FilenameUtils.getName(( String) this.selvodorFiles.get(holder.getAbsoluteAdapterPosition()))));
            this.selvodorFiles.remove(holder.getAbsoluteAdapterPosition());
            selectedPosition = -1;
            SelvodorFragment.this.recordButton.setVisibility(0);
            SelvodorFragment.this.mixButton.setVisibility(8);
            notifyItemRemoved (holder.getAbsoluteAdapterPosition());
            return true;
        }

        /**
         * A new popup is built on every tap, and both items capture this holder so they act on the
         * row that was tapped.
         */
        private void showItemMenu(SelvodorHolder holder, View view) {
            PopupMenu popUp = new PopupMenu(SelvodorFragment.this.getContext(), view);
            popUp.getMenu().add("Trim").setOnMenuItemClickListener((item) -> {
                return this.onTrimClicked(holder, item);
            });
            popUp.getMenu().add("Delete").setOnMenuItemClickListener((item) -> {
                return onDeleteClicked(holder, item);
            });
            popUp.show();
        }

        /**
         * Tapping the selected row clears the selection. Tapping another row refreshes the old and
         * the new index. For example, with 2 selected, tapping row 5 notifies 2 so it rebinds as
         * unselected, stores 5, then notifies 5.
         */
        private void toggleSelection(SelvodorHolder holder, View view) {
            // Animates the record and mix button swap and the row button visibility changes inside
            // rootLayout.
            TransitionManager.beginDelayedTransition(rootLayout);

            if (holder.getAbsoluteAdapterPosition() == selectedPosition) {
                selectedPosition = -1;
                SelvodorFragment.this.recordButton.setVisibility(0);
                SelvodorFragment.this.mixButton.setVisibility(8);
                // INVISIBLE (4) rather than GONE keeps the row's layout size stable while the
                // buttons are hidden.
                holder.menuButton.setVisibility(4);
                holder.previewButton.setVisibility(4);
                notifyItemChanged (holder.getAbsoluteAdapterPosition());
                return;
            }
            SelvodorFragment.this.recordButton.setVisibility(8);
            SelvodorFragment.this.mixButton.setVisibility(0);
            holder.menuButton.setVisibility(0);
            holder.previewButton.setVisibility(0);
            notifyItemChanged (selectedPosition);
            selectedPosition = holder.getAbsoluteAdapterPosition();
            notifyItemChanged (selectedPosition);
        }

        private void previewItem(SelvodorHolder holder, View view) {
            previewSelvodor(holder.getAbsoluteAdapterPosition());
        }

        /**
         * Selection is derived only from the static selectedPosition. Both branches set every
         * visual because holders are recycled, so a reused row must not keep the previous row's
         * look. The title drops the extension, so "take1.wav" shows as "take1".
         */
        public void bindItem(SelvodorHolder holder, int position) {
            holder.titleView.setText(FilenameUtils.getBaseName((String) selvodorFiles.get(holder.getAbsoluteAdapterPosition())));

            if (selectedPosition == holder.getAbsoluteAdapterPosition()) {
                holder.itemView.setSelected(true);
                holder.itemContainer.setBackgroundResource(R.color.selected_item_background_color);
                holder.iconView.setBackgroundResource(R.drawable.selected_item_foreground);
                holder.menuButton.setVisibility(View.VISIBLE);
                holder.previewButton.setVisibility(View.VISIBLE);
            } else {
                holder.itemView.setSelected(false);
                holder.itemContainer.setBackgroundResource(R.color.item_background_color);
                holder.iconView.setBackgroundResource(R.drawable.default_item_foreground);
                holder.menuButton.setVisibility(View.INVISIBLE);
                holder.previewButton.setVisibility(View.INVISIBLE);
            }
            // Listeners are set again on every bind so they capture the holder now showing this
            // row.
            holder.menuButton.setOnClickListener(view -> {
                showItemMenu(holder, view);
            });

            holder.iconView.setOnClickListener(view -> {
                toggleSelection(holder, view);
            });

            holder.previewButton.setOnClickListener(view -> {
                previewItem(holder, view);
            });
        }

        @Override
        public SelvodorHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches the item view itself.
            View onCreateViewHolder = LayoutInflater.from(parent.getContext()).inflate(R.layout.selvodor_item, parent, false);
            SelvodorHolder holder = new SelvodorHolder(onCreateViewHolder);
            holder.itemView.setTag(holder);
            return holder;
        }

        @Override
        public int getItemCount() {
            return this.selvodorFiles.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // The cast holds because onCreateViewHolder only creates SelvodorHolder instances.
            SelvodorHolder selvodorHolder = (SelvodorHolder) viewHolder;
            bindItem(selvodorHolder, position);
        }

        /**
         * Keeps the caller's list by reference; the fragment's list is passed in, so both share
         * one instance.
         */
        private SelvodorAdapter(List list) {
            this.selvodorFiles = list;
        }

        /**
         * Looks up the row's child views once so each bind reuses them.
         */
        class SelvodorHolder extends RecyclerView.ViewHolder {

            TextView titleView;
            ImageView iconView;
            ImageButton menuButton;
            TextView previewButton;
            ConstraintLayout itemContainer;

            private SelvodorHolder(View view) {
                super(view);
                this.titleView = (TextView) view.findViewById(R.id.title);
                this.iconView = (ImageView) view.findViewById(R.id.icon);
                this.menuButton = (ImageButton) view.findViewById(R.id.menu);
                this.previewButton = (TextView) view.findViewById(R.id.preview);
                this.itemContainer = (ConstraintLayout) view.findViewById(R.id.container);
            }
        }
    }

    /**
     * processing is posted before the early returns, so it is set even when no preview starts.
     * Without a context or an active session file nothing is queued. Otherwise a non-cancelable
     * dialog with STOP PREVIEW is built, the index is checked, and a preview mix job is queued
     * whose result is handled in onPreviewMixed.
     */
    private void previewSelvodor(int position) {
        themeViewModel.processing.postValue(true);
        if (getContext() == null) {
            return;
        }

        File tempFile;
        WorkManager workManager = WorkManager.getInstance(getContext());
        // No constraints are set, so the job is eligible to run as soon as it is queued.
        Constraints constraints = new Constraints.Builder()
                .build();
        Data.Builder dataBuilder = new Data.Builder();
        File inputFile = AudioSession.getActiveFile();
        if (inputFile == null) {
            return;
        }
        String separator = File.separator;
        // The same cache path is reused for every preview, so each preview overwrites the previous
        // one, and stopPreview deletes it.
        tempFile = new File(getContext().getCacheDir() + separator + "audio_selvodor_preview.wav");

        View progressBarContainer = LayoutInflater.from(getActivity()).inflate(R.layout.progressbar, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setView(progressBarContainer);
        alertDialogBuilder.setCancelable(false)
                .setNegativeButton("STOP PREVIEW", (d, i) -> {
                    onPreviewCancel(d, i);
                });
        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.setOnCancelListener((dialog) -> {
            onPreviewDismissed(alertDialog, dialog);
        });

        // An out-of-range index, including -1, is only logged: the dialog is never shown and no
        // work is queued.
        if (selvodorFiles.isEmpty() || position < 0 || position >= selvodorFiles.size()) {
            Log.e("SelvodorFragment", "Error: mSelvodorList is empty or fileID is out of bounds");
        } else {
            // The background path is built by string joining, using the same directory and stored
            // name that reloadOverdubs listed.
            String backgroundPath = getContext().getExternalFilesDir("VO_OverDubs") + separator + (String) selvodorFiles.get(position);

            alertDialog.setTitle(FilenameUtils.getBaseName((String) selvodorFiles.get(position)));
            alertDialog.show();

            // Same input keys and mixer type as mixSelvodor; only the output path and the preview
            // flag differ.
            dataBuilder.putString("key_output_path", tempFile.getAbsolutePath());
            dataBuilder.putString("key_in put_path", inputFile.getAbsolutePath());
            dataBuilder.putString("key_background_path", backgroundPath);
            dataBuilder.putBoolean("key_generate_preview", true);
            dataBuilder.putInt("key_audio_mixer_type", 2);
            dataBuilder.putInt("key_segment_start", themeViewModel.segmentStart);
            dataBuilder.putInt("key_segment_end", themeViewModel.segmentEnd);
            WorkRequest workRequest = new OneTimeWorkRequest.Builder(AudioMixer.class)
                    .setInputData(dataBuilder.build())
                    .setConstraints(constraints)
                    .build();

            workManager.enqueue(workRequest);

            // The LiveData emits on every work state change, and observing with the view lifecycle
            // owner removes the observer when the view is destroyed.
            workManager.getWorkInfoByIdLiveData(workRequest.getId())
                    .observe(getViewLifecycleOwner(), (result) -> {
                        onPreviewMixed(tempFile, alertDialog, result);
                    });
        }
    }

    /**
     * Only the negative codes shown are handled; any other value is ignored. Each case stops the
     * selvodor and resets the record button. Only -4 also binds the service again.
     */
    private void handleRecorderError(Integer errorCode) {
        if (getActivity() == null) {
            return;
        }
        switch (errorCode) {
            case -4 :
                InfoDialog.newInstance("Please record minimum 2 secs audio.").show(getActivity().getSupportFragmentManager(), "Invalid File");
                recorderViewModel.stopSelvodor();
                resetRecordButton();
                // Only this case binds the recorder service again after stopping.
                recorderViewModel.bindService2();
                return;
            case -3 :
                InfoDialog.newInstance("Audio recorder init failed.").show(getActivity().getSupportFragmentManager(), "Recorder not initialized");
                recorderViewModel.stopSelvodor();
                resetRecordButton();
                return;
            case -2 :
                InfoDialog.newInstance("It seem microphone is used by other app").show(getActivity().getSupportFragmentManager(), "Recorder busy");
                recorderViewModel.stopSelvodor();
                resetRecordButton();
                return;
            case -1 :
                InfoDialog.newInstance("Audio recorder error.").show(getActivity().getSupportFragmentManager(), "Recorder Error");
                recorderViewModel.stopSelvodor();
                resetRecordButton();
                return;

            default :
                return;
        }
    }

    /**
     * The file argument is ignored and the whole directory is read again. With more than two
     * entries the list scrolls to the last one; for example, three files scroll to position 2.
     */
    private void onSelvodorSaved(File file) {
        reloadOverdubs();
        if (selvodorFiles.size() > 2) {
            selvodorLayoutManager.scrollToPosition(selvodorFiles.size() - 1);
        }
    }

    /**
     * STOP PREVIEW releases the player and deletes the preview file; AlertDialog closes itself
     * after the button runs.
     */
    private void onPreviewCancel(DialogInterface dialog, int which) {
        stopPreview();
    }

    /**
     * isShowing is checked so a dialog that has already closed is not dismissed again.
     */
    private void onPreviewDismissed(AlertDialog alertDialog, DialogInterface d) {
        stopPreview();

        if (alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

    /**
     * When playback ends, the player is released and the progress dialog closes.
     */
    private void onPreviewCompleted(AlertDialog alertDialog, MediaPlayer player) {
        stopPreview();
        if (alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

    /**
     * Only a worker status of -1 starts playback. Any other value, including the 0 default for a
     * missing key, is ignored, so progress emissions do nothing.
     */
    private void onPreviewMixed(File tempFile, AlertDialog alertDialog, WorkInfo result) {
        if(result == null) {
            return;
        }

        int workStatus = result.getOutputData().getInt("key_worker_status", 0);
        if (workStatus == -1) {
            // playPreview reads the file from AudioSession, so it must be stored there first.
            AudioSession.getInstance().tempFile = tempFile;
            playPreview();
            // If a player already existed, playPreview paused or resumed it instead of loading the
            // new file. The completion listener is attached to whichever player is current.
            if (previewPlayer != null) {
                previewPlayer.setOnCompletionListener((completedPlayer) -> {
                    onPreviewCompleted(alertDialog, completedPlayer);
                });
            }
        }
    }

    /**
     * Without a selection only a toast is shown. The premium view shows a toast instead of mixing.
     */
    private void onBottomAction(View view) {
        if (selectedPosition == -1) {
            Toast.makeText(getContext(), "Please select recorded audio", Toast.LENGTH_SHORT).show();
            return;
        }
        switch (view.getId()) {
            case R.id.mix_audio_button:
                mixSelvodor(selectedPosition);
                return;
            case R.id.preview_audio_button:
                previewSelvodor(selectedPosition);
                return;
            case R.id.premium_text:
                Toast.makeText(getContext(), "You stumbled upon a premium feature", Toast.LENGTH_SHORT).show();
                return;
            default:
                return;
        }
    }

    /**
     * Same routing as onBottomAction, but for the offset sheet; a missing selection is reported
     * with a snackbar anchored to rootLayout.
     */
    private void onDialogAction(View view) {
        if (selectedPosition == -1) {
            showSnackbar("Please select recorded audio");
            return;
        }
        switch (view.getId()) {
            case R.id.preview_selvodor:
                previewSelvodor(selectedPosition);
                return;
            case R.id.mix_selvodor:
                mixSelvodor(selectedPosition);
                return;
            default:
                return;
        }
    }

    /**
     * With permission, session state 0 starts recording and state 1 discards it and restores the
     * play icon; other states do nothing. Without permission, a rationale dialog is shown when
     * Android asks for one, otherwise the permission is requested with code 1.
     */
    private void onRecordClicked(View view) {
        int permissionResult = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO);

        if (permissionResult == PackageManager.PERMISSION_GRANTED) {
            if (SymphonyUtils.getSymphonySelvodorSessionState() == 0) {
                recorderViewModel.startRecording();
            } else if (SymphonyUtils.getSymphonySelvodorSessionState() == 1) {
                recordButton.setBackgroundResource(R.drawable.ic_play);
                recorderViewModel.discardRecording();
            }
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), Manifest.permission.RECORD_AUDIO)) {
            FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();

            PermissionDialog.newInstance("Selvodor feature needs permission to record Audio. Feature is unavailable without permission", AppConstants.readAudioPermissions)
                    .show(fragmentManager, "VoiceOver Permission");
        } else {
            ActivityCompat.requestPermissions(requireActivity(), AppConstants.recordAudioPermission, 1);
        }
    }

    /**
     * Stops filter processing and cancels the job by id. A cancelled job carries no output data,
     * so the status read in onMixFinished falls back to 0 and no result is published.
     */
    private static void cancelMixing(WorkManager workManager, OneTimeWorkRequest oneTimeWorkRequest, DialogInterface dialog, int choice) {
        SPOperation.stopFilterProcessing();
        workManager.cancelWorkById(oneTimeWorkRequest.getId());
        dialog.dismiss();
    }

    /**
     * Tears down any preview player as well, then closes the mix dialog if it is still shown.
     */
    private void onMixDialogCancelled(AlertDialog mixProgressDialog, DialogInterface d) {
        stopPreview();
        if (mixProgressDialog.isShowing()) {
            mixProgressDialog.dismiss();
        }
    }

    /**
     * Acts only on status -1. An output file of length 0 (File.length also gives 0 for a missing
     * file) falls back to the unmixed input. The chosen file is stored in AudioSession and posted
     * to mixedMusic.
     */
    private void onMixFinished(AlertDialog alertDialog, File outputFile, File inputFile, WorkInfo result) {
        if(result == null) {
            return;
        }
        int workStatus = result.getOutputData().getInt("key_worker_status", 0);
        if (workStatus == -1) {
            alertDialog.dismiss();
            if (outputFile.length() == 0) {
                AudioSession.getInstance().mixedFile = inputFile;
                themeViewModel.mixedMusic.postValue(inputFile);
            } else {
                AudioSession.getInstance().mixedFile = outputFile;
                themeViewModel.mixedMusic.postValue(outputFile);
            }
            Toast.makeText(getActivity(), "audio mixed!", Toast.LENGTH_SHORT).show();
        }
    }

    private void showSnackbar(String message) {
        Snackbar.make(rootLayout, message, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * The list is cleared before the directory checks. Only bare names are added, and dot-prefixed
     * entries are skipped. File.list gives no ordering guarantee, so the list order follows the
     * file system.
     */
    private void reloadOverdubs() {
        if (getContext() == null) {
            return;
        }
        File selvodor = getContext().getExternalFilesDir("VO_OverDubs");

        selvodorFiles.clear();

        if (selvodor == null) {
            return;
        }

        if (!selvodor.canRead()) {
            Log.e("SelvodorFragment", "Not accessible :" + selvodor.getAbsoluteFile());
            return;
        }
        String[] listFiles = selvodor.list();

        if (listFiles != null) {
            for (String fileName : listFiles) {
                // Skip hidden files
                if (!fileName.startsWith(".")) {
                    selvodorFiles.add(fileName);
                }
            }
        }

        if (selvodorAdapter != null) {
            // The whole list is replaced, so the full data set is refreshed rather than single
            // items.
            selvodorAdapter.notifyDataSetChanged();
        }

        if (selvodorFiles.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            selvodorList.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            selvodorList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Follows the preview flow, but with key_generate_preview false and a per-call output file,
     * and the job is queued before its dialog is built. An invalid index is caught when the name
     * is read, so nothing is queued in that case.
     */
    private void mixSelvodor(int position) {
        File inputFile;
        String selvodorName;

        themeViewModel.processing.postValue(true);
        if (getContext() == null) {
            return;
        }

        WorkManager workScheduler = WorkManager.getInstance(getContext());
        Constraints constraints = new Constraints.Builder()
                .build();

        Data.Builder dataBuilder = new Data.Builder();

        inputFile = AudioSession.getActiveFile();
        if (inputFile == null) {
            return;
        }

        String separator = File.separator;
        // A millisecond timestamp prefix (millis_mixer_temp_.wav) keeps successive mixes from
        // overwriting each other.
        File outputFile = new File(getContext().getCacheDir() + separator + System.currentTimeMillis() + "_mixer_temp_.wav");

        try {
            selvodorName = (String) this.selvodorFiles.get(position);
        } catch (IndexOutOfBoundsException e) {
            showSnackbar("Unable to get file for mixing.");
            return;
        }
        String backgroundPath = getContext().getExternalFilesDir("VO_OverDubs") + separator + selvodorName;
        dataBuilder.putString("key_output_path", outputFile.getAbsolutePath());
        dataBuilder.putString("key_in put_path", inputFile.getAbsolutePath());
        dataBuilder.putString("key_background_path", backgroundPath);
        dataBuilder.putBoolean("key_generate_preview", false);
        dataBuilder.putInt("key_audio_mixer_type", 2);
        dataBuilder.putInt("key_segment_start", themeViewModel.segmentStart);
        dataBuilder.putInt("key_segment_end", themeViewModel.segmentEnd);

        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(AudioMixer.class)
                .setInputData(dataBuilder.build())
                .setConstraints(constraints)
                .build();

        workScheduler.enqueue(workRequest);

        View progressBarContainer = LayoutInflater.from(getActivity()).inflate(R.layout.mixing_progressbar, null);
        AlertDialog.Builder mixProgressDialogBuilder = new AlertDialog.Builder(getActivity());

        mixProgressDialogBuilder.setView(progressBarContainer);
        mixProgressDialogBuilder.setCancelable(false)
                .setNegativeButton("STOP", (d, c) -> {
                    // STOP cancels the queued job through cancelMixing rather than just closing
                    // the dialog.
                    cancelMixing(workScheduler, workRequest, d, c);
                });
        AlertDialog mixProgressDialog = mixProgressDialogBuilder.create();
        mixProgressDialog.setTitle(FilenameUtils.getBaseName((String) this.selvodorFiles.get(position)));
        mixProgressDialog.show();
        mixProgressDialog.setOnCancelListener((dialog) -> {
            onMixDialogCancelled(mixProgressDialog, dialog);
        });
        mixProgressDialog.setCanceledOnTouchOutside(false);
        mixProgressDialog.show();
        // onMixFinished publishes the result only when the status is -1; other emissions leave the
        // dialog open.
        workScheduler.getWorkInfoByIdLiveData(workRequest.getId()).observe(getViewLifecycleOwner(), (result) -> {
            onMixFinished(mixProgressDialog, outputFile, inputFile, result);
        });
    }

    /**
     * Acts as a toggle: a playing player is paused, an existing paused player resumes, and only
     * when none exists is a new one loaded from AudioSession.tempFile. prepare runs synchronously,
     * and the stream is closed once prepare and start return.
     */
    private void playPreview() {
        File file = AudioSession.getInstance().tempFile;

        if (file == null) {
            return;
        }

        if (previewPlayer != null && previewPlayer.isPlaying()) {
            previewPlayer.pause();
        } else if (previewPlayer != null) {
            previewPlayer.start();
        } else {
            previewPlayer = new MediaPlayer();
            try (FileInputStream fileInputStream = new FileInputStream(file)) {
                previewPlayer.setDataSource(fileInputStream.getFD());
                previewPlayer.prepare();
                previewPlayer.start();
            } catch (IOException e) {
                Logger.error("prepare() failed");
            }
        }
    }

    /**
     * Does nothing when no player exists, so the preview file is deleted only when a player was
     * active.
     */
    private void stopPreview() {
        if (previewPlayer != null) {
            previewPlayer.stop();
            previewPlayer.reset();
            previewPlayer.release();
            previewPlayer = null;

            if (AudioSession.getInstance().tempFile != null) {
                AudioSession.getInstance().tempFile.delete();
            }
        }
    }

    private void stopSamplePlayer() {
        if (samplePlayer != null) {
            if (samplePlayer.isPlaying()) {
                samplePlayer.stop();
                samplePlayer.release();
            }
            samplePlayer = null;
        }
    }

    /**
     * States 3 and 5 restore the play icon and reload the list, and states 1 and 4 show the
     * recording icon; any other state is ignored.
     */
    private void onRecorderStateChanged(Integer state) {
        switch (state) {
            case 3:
            case 5:
                resetRecordButton();
                return;
            case 1:
            case 4:
                recordButton.setBackgroundResource(R.drawable.ic_mic_playing);
                return;
            default:
                return;
        }
    }

    /**
     * Besides the icon, this reloads the directory through onSelvodorSaved, so a finished or
     * failed recording refreshes the list.
     */
    private void resetRecordButton() {
        recordButton.setBackgroundResource(R.drawable.ic_play);
        onSelvodorSaved(null);
    }

    /**
     * The three observers are tied to the view lifecycle. themeViewModel comes from the activity
     * scope, so it is shared with other fragments of the same activity.
     */
    @Override
    public void onViewCreated(View view, Bundle bundle) {

        super.onViewCreated(view, bundle);

        this.recorderViewModel.selectedClip.observe(getViewLifecycleOwner(), (file) -> {
            onSelvodorSaved((File) file);
        });
        this.recorderViewModel.progress.observe(getViewLifecycleOwner(), (code) -> {
            handleRecorderError((Integer) code);
        });
        this.recorderViewModel.recordingState.observe(getViewLifecycleOwner(), (code) -> {
            onRecorderStateChanged((Integer) code);
        });

        this.themeViewModel = (ThemeViewModel) new ViewModelProvider(requireActivity()).get(ThemeViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {

        View selvodorLayout = layoutInflater.inflate(R.layout.fragment_selvodor, viewGroup, false);
        rootLayout = selvodorLayout.findViewById(R.id.coordinator_layout);
        // Activity-scoped, so the recorder state outlives this fragment's view.
        recorderViewModel = (SelvodorViewModel) new ViewModelProvider(requireActivity()).get(SelvodorViewModel.class);
        selvodorList = selvodorLayout.findViewById(R.id.selvodor_list);
        emptyView = selvodorLayout.findViewById(R.id.empty);

        offsetSheet = new com.google.android.material.bottomsheet.BottomSheetDialog(requireActivity());
        View offsetSheetContainer = layoutInflater.inflate(R.layout.layout_synch_audios, null);

        SeekBar offsetSeekBar = offsetSheetContainer.findViewById(R.id.synch_seekbar);
        offsetValueView = offsetSheetContainer.findViewById(R.id.seekbar_value);
        offsetHintView = offsetSheetContainer.findViewById(R.id.animation_message);
        offsetSheetContainer.findViewById(R.id.preview_selvodor).setOnClickListener(dialogActionListener);
        offsetSheetContainer.findViewById(R.id.mix_selvodor).setOnClickListener(dialogActionListener);

        offsetSeekBar.setOnSeekBarChangeListener(offsetChangeListener);

        volumeSheet = new com.google.android.material.bottomsheet.BottomSheetDialog(requireActivity());
        volumeSheetView = layoutInflater.inflate(R.layout.layout_volume_sheet, null);
        volumeSheet.setContentView(volumeSheetView);

        SeekBar selvodorVolumeSeekBar = volumeSheetView.findViewById(R.id.selvodor_volume_seekbar);
        SeekBar backgroundVolumeSeekBar = volumeSheetView.findViewById(R.id.background_volume_seekbar);

        backgroundVolumeView = volumeSheetView.findViewById(R.id.background_volume_label);
        selvodorVolumeView = volumeSheetView.findViewById(R.id.selvodor_volume_label);
        mixActionButton = volumeSheetView.findViewById(R.id.mix_audio_button);
        premiumBadgeView = volumeSheetView.findViewById(R.id.premium_text);
        volumeSheetView.findViewById(R.id.preview_audio_button).setOnClickListener(bottomActionListener);
        mixActionButton.setOnClickListener(bottomActionListener);
        premiumBadgeView.setOnClickListener(bottomActionListener);

        selvodorVolumeSeekBar.setOnSeekBarChangeListener(volumeChangeListener);
        backgroundVolumeSeekBar.setOnSeekBarChangeListener(volumeChangeListener);

        selvodorLayout.findViewById(R.id.volume).setOnClickListener(sheetClickListener);

        offsetSheet.setContentView(offsetSheetContainer);

        recordButton = ((ImageButton) selvodorLayout.findViewById(R.id.record_button));
        mixButton = ((ImageButton) selvodorLayout.findViewById(R.id.mix_button));
        selvodorAdapter = new SelvodorAdapter(this.selvodorFiles);
        selvodorLayoutManager = new LinearLayoutManager(getContext());
        selvodorLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        selvodorList.setLayoutManager(this.selvodorLayoutManager);
        selvodorList.setHasFixedSize(true);
        selvodorList.setAdapter(this.selvodorAdapter);
        recordButton.setOnClickListener(view -> onRecordClicked(view));
        // Paired with unbindService2 in onDestroyView.
        recorderViewModel.bindService2();
        mixButton.setOnClickListener(sheetClickListener);
        selvodorLayout.findViewById(R.id.offset).setOnClickListener(sheetClickListener);

        // Resets the background factor on every view creation. 0.5 matches progress 4, label 5,
        // under the volume bar mapping. The selvodor bar and its label show the factor the mix will use.
        AudioSession.defaultPivotY = 0.5f;
        // The selvodor bar reflects the stored factor. For example, defaultPivotX 1.0 gives
        // round(10) - 1 = 9 and label 10.
        selvodorVolumeSeekBar.setProgress(Math.round(AudioSession.defaultPivotX * 10) - 1);
        selvodorVolumeView.setText(String.format(Locale.US, "%d", selvodorVolumeSeekBar.getProgress() + 1));
        return selvodorLayout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Discards any recording in progress before unbinding, so none outlives the view.
        recorderViewModel.discardRecording();
        recorderViewModel.unbindService2();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Checked on each resume, so a change in premium status shows up when the fragment
        // returns.
        if (VoiceOverUtils.isPremiumUser(getContext())) {
            premiumBadgeView.setVisibility(View.GONE);
            mixActionButton.setVisibility(View.VISIBLE);
        } else {
            premiumBadgeView.setVisibility(View.VISIBLE);
            mixActionButton.setVisibility(View.GONE);
        }
        // Reloading on resume picks up files changed while paused, such as after the trimmer
        // activity returns.
        reloadOverdubs();
    }
}
