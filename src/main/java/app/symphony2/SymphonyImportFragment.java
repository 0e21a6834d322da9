/*
 * Lists the audio files in an import directory as a horizontal selectable row and mixes a chosen
 * one with the active recording, either as a short preview or as a full mix. The chosen row is
 * held in the static selectedPosition, which controls which buttons and item controls are visible
 * and feeds the preview and mix actions. Both actions enqueue an AudioMixer WorkManager job, show
 * a dialog and observe the job until it reports status -1. A preview result is played through
 * previewPlayer, and a mix result is posted to the activity-scoped ThemeViewModel. Two bottom
 * sheets hold the delay and volume seek bars, which write their values into static AudioSession
 * fields.
 */
package app.symphony2;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Constraints;
import androidx.work.OneTimeWorkRequest;

import audiofiles.AudioFilesViewModel;
import app.callbacks.RecorderListener;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import logging.Logger;
import app.theme2.ThemeViewModel;
import app.voiceover.AudioSession;
import app.voiceover.VoiceOverUtils;
import app.voiceover.VoiceOverViewModel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.ContextMenu;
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
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Data;

import com.RK.voiceover.R;
import com.RK.voiceover.SPOperation;
import com.RK.voiceover.worker.AudioMixer;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class SymphonyImportFragment extends Fragment {
    /**
     * Static, so the selection outlives a recreated fragment and is shared by every instance; -1
     * means no row is selected.
     */
    private static int selectedPosition = -1;
    private RecorderListener callbacks;
    private ImportAdapter importAdapter;
    /**
     * Holds bare file names, not paths. The adapter keeps this same list instance, so
     * reloadImports can clear and refill it in place and then only needs to notify the adapter.
     */
    private List importedFiles = new ArrayList<>();

    private ImageButton mixSelectedButton, mixButton;
    private ImageButton openSymphonyButton;

    private AudioFilesViewModel audioFilesModel;
    /**
     * previewPlayer is created lazily by playPreview and torn down by stopPreview; playbackPlayer
     * is only ever cleared here, by stopPlayback.
     */
    private MediaPlayer previewPlayer, playbackPlayer;
    private BottomSheetDialog previewSheet, importSheet;
    private VoiceOverViewModel importViewModel;
    private ThemeViewModel mixViewModel;

    private SeekBar delaySeekBar;
    private TextView delayValueText, delayDescriptionText;
    private TextView backgroundVolumeText, voiceVolumeText;
    private TextView premiumText;
    private int pendingCount = 0;
    /**
     * Id of the most recent preview job, kept so the STOP PREVIEW button can cancel it.
     */
    private UUID previewWorkId;

    private ConstraintLayout containerLayout;

    /**
     * Shared by both volume seek bars in the preview sheet. It shows a label one higher than the
     * progress and sets an AudioSession factor in steps of 0.1: progress 4 shows "5" and stores
     * 0.5f.
     */
    private final SeekBar.OnSeekBarChangeListener volumeChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only drags by the user pass this check, so setProgress calls from
            // onVolumeSheetDismiss change neither the labels nor the pivots.
            if (fromUser) {
                switch (seekBar.getId()) {
                    case R.id.voice_over_pivot_change:
                        backgroundVolumeText.setText(String.format(Locale.US, "%d", progress + 1));
                        // The voice_over_pivot_change bar drives defaultPivotY and
                        // backgroundVolumeText; the import_pivot_change bar drives defaultPivotX
                        // and voiceVolumeText.
                        AudioSession.defaultPivotY = (progress + 1) * 0.1f;
                        break;
                    case R.id.import_pivot_change:
                        voiceVolumeText.setText(String.format(Locale.US, "%d", progress + 1));
                        AudioSession.defaultPivotX = (progress + 1) * 0.1f;
                        break;
                    }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public SymphonyImportFragment() {

    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // audioFilesModel is assigned in onCreateView, which runs before this method, so it is set
        // here. The observer is bound to the view lifecycle, and each emission re-reads the whole
        // list from disk; the emitted directory itself is ignored.
        audioFilesModel.importsLive.observe(getViewLifecycleOwner(), dir -> onImportsUpdated((File) dir));

        // Activity-scoped, so segment bounds and mixed output are shared with the activity's other
        // fragments; previewImport and mixImport depend on this assignment having run.
        mixViewModel = new ViewModelProvider(requireActivity()).get(ThemeViewModel.class);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement RecorderListener, because the open_sym_fm button calls
        // setOutputPath on it.
        if (context instanceof RecorderListener) {
            callbacks = (RecorderListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        super.onAttach(context);
    }

    /**
     * Mixes the active recording with the import at pos into a fixed cache file, shows a dialog
     * with a stop button, and plays the result once the job reports success.
     */
    private void previewImport(int pos) {
        mixViewModel.processing.postValue(true);
        if (getContext() == null) {
            return;
        }
        WorkManager workManager = WorkManager.getInstance(getContext());
        Constraints constraints = new Constraints.Builder().build();
        Data.Builder dataBuilder = new Data.Builder();

        File activeFile = AudioSession.getActiveFile();
        // With no active recording there is nothing to mix, so the method returns before any
        // dialog or job is created.
        if (activeFile == null) return;

        // The file name is fixed, so each preview overwrites the previous one; stopPreview deletes
        // it through AudioSession.tempFile.
        File mergedFile = new File(getContext().getCacheDir() + File.separator + "audio_import_preview.wav");

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialogue_preview, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(view);
        // Non-cancelable, so the back key does not close it; it closes through STOP PREVIEW or
        // when playback completes.
        alertDialogBuilder.setCancelable(false)
                .setNegativeButton("STOP PREVIEW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        onPreviewStopClicked(dialog, id);
                    }
                });

        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                onPreviewCancel(alertDialog, dialog);
            }
        });
        // pos indexes importedFiles, and the name is resolved against the view model's import
        // directory.
        String backgroundPath = new File(audioFilesModel.getImportDir(), (String) importedFiles.get(pos)).getAbsolutePath();

        alertDialog.setTitle(FilenameUtils.getBaseName((String) importedFiles.get(pos)));
        alertDialog.show();

        // These keys are the job's input contract. The preview flag is true here and false in
        // mixImport, while the remaining values are built the same way in both methods.
        dataBuilder.putString("key_output_path", mergedFile.getAbsolutePath());
        dataBuilder.putString("key_in put_path", activeFile.getAbsolutePath());
        dataBuilder.putString("key_background_path", backgroundPath);
        dataBuilder.putBoolean("key_generate_preview", true);
        dataBuilder.putInt("key_audio_mixer_type", 1);
        dataBuilder.putInt("key_segment_start", mixViewModel.segmentStart);
        dataBuilder.putInt("key_segment_end", mixViewModel.segmentEnd);

        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(AudioMixer.class)
                .setInputData(dataBuilder.build())
                .setConstraints(constraints)
                .build();
        workManager.enqueue(workRequest);
        // Saved so onPreviewStopClicked can cancel this job by id.
        previewWorkId = workRequest.getId();

        // The LiveData fires on every state change of the job; onPreviewResult ignores all but the
        // finished status.
        workManager.getWorkInfoByIdLiveData(workRequest.getId()).observe(getViewLifecycleOwner(), workInfo -> onPreviewResult(mergedFile, alertDialog, (WorkInfo) workInfo));
    }

    private void onImportsUpdated(File dir) {
        // The directory argument is not used; the list is always rebuilt from disk.
        Log.e("SymphonyImportFragment", "update 2...");
        reloadImports();
    }

    /**
     * Cancels the job if one was started, then releases any preview playback and deletes the
     * preview file.
     */
    private void onPreviewStopClicked(DialogInterface dialog, int id) {
        if (previewWorkId != null && getContext() != null) {
            WorkManager.getInstance(getContext()).cancelWorkById(previewWorkId);
        }
        stopPreview();
    }

    private void onPreviewCancel(AlertDialog alertDialog, DialogInterface dialog) {
        stopPreview();
        if (alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

    /**
     * Runs when preview playback ends by itself: it releases the player, deletes the preview file
     * and closes the dialog if it is still open.
     */
    private void onPreviewCompletion(AlertDialog alertDialog, MediaPlayer mp) {
        stopPreview();
        if (alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

    private void onPreviewResult(File mergedFile, AlertDialog alertDialog, WorkInfo workInfo) {
        // Only output status -1 starts playback. Enqueued and running updates carry no such value
        // and fall to the default 0, so they do nothing.
        if (workInfo != null && workInfo.getOutputData().getInt("key_worker_status", 0) == -1) {
            // Stored in the session so playPreview knows what to play and stopPreview knows what
            // to delete.
            AudioSession.getInstance().tempFile = mergedFile;
            playPreview();
            // The completion listener is attached only if playPreview managed to create a player.
            if (previewPlayer != null) {
                previewPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        onPreviewCompletion(alertDialog, mp);
                    }
                });
            }
        }
    }

    /**
     * Shared by the delay sheet's preview and mix buttons; without a selection it only shows a
     * snackbar.
     */
    private void onSheetClick(View view) {
        if (selectedPosition == -1) {
            showSnackbar("Please select imported audio");
            return;
        }
        switch (view.getId()) {
            case R.id.sheet_preview_import:
                previewImport(selectedPosition);
                break;
            case R.id.sheet_mix_import:
                mixImport(selectedPosition);
                break;
        }
    }

    private void onVolumeSheetDismiss(SeekBar toneCorrection, SeekBar timeCorrection, DialogInterface dialog) {
        // For non-premium users, closing the volume sheet resets both pivots to fixed defaults. In
        // onCreateView, toneCorrection is the import_pivot_change bar (set to 10) and
        // timeCorrection is the voice_over_pivot_change bar (set to 5).
        if (!VoiceOverUtils.isPremiumUser(getContext())) {
            AudioSession.defaultPivotX = 1;
            AudioSession.defaultPivotY = 0.5f;
            toneCorrection.setProgress(10);
            timeCorrection.setProgress(5);
        }
    }

    /**
     * Static and fed entirely by its parameters: it stops SPOperation filter processing, cancels
     * the mix job by id and closes the dialog.
     */
    private static void stopMixing(WorkManager workManager, OneTimeWorkRequest workRequest, DialogInterface dialog, int id) {
        SPOperation.stopFilterProcessing();
        workManager.cancelWorkById(workRequest.getId());
        dialog.dismiss();
    }

    private void onMixCancel(AlertDialog alertDialog, DialogInterface dialog) {
        stopPreview();
        if (alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

    private void onMixResult(AlertDialog alertDialog, File mergedFile, File activeFile, WorkInfo workInfo) {
        // Acts only on the finished status -1. An empty output file, which File.length also
        // reports for a missing file, falls back to the unmixed active recording.
        if (workInfo != null && workInfo.getOutputData().getInt("key_worker_status", 0) == -1) {
            alertDialog.dismiss();
            if (mergedFile.length() == 0) {
                AudioSession.getInstance().mixedFile = activeFile;
                // Observers of mixedMusic receive whichever file was chosen, and the same file is
                // kept on AudioSession as mixedFile.
                mixViewModel.mixedMusic.postValue(activeFile);
            } else {
                AudioSession.getInstance().mixedFile = mergedFile;
                mixViewModel.mixedMusic.postValue(mergedFile);
            }
            Toast.makeText(getActivity(), "audio mixed!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the delay offset as the user drags. For example, progress 1500 shows "-500 ms" and
     * "start early by 500 ms", while 2300 shows "300 ms" and "late by 300 ms"; an offset of 0
     * counts as late.
     */
    private final SeekBar.OnSeekBarChangeListener delayChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                // The bar is centred on 2000, so the offset in ms may be negative.
                delayValueText.setText(String.format(Locale.US, "%s ms", progress - 2000));
                int offset = seekBar.getProgress() - 2000;
                if (offset < 0) {
                    delayDescriptionText.setText(String.format(Locale.US, "Background music start early by %s ms", Math.abs(seekBar.getProgress() - 2000)));
                } else {
                    delayDescriptionText.setText(String.format(Locale.US, "Background music start late  by %s ms", seekBar.getProgress() - 2000));
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The offset is committed to AudioSession.frameCount only when the drag ends, so
            // intermediate positions change only the text.
            AudioSession.frameCount = (seekBar.getProgress() - 2000);
        }
    };

    private void showSnackbar(String message) {
        // Anchored to containerLayout, so this requires onCreateView to have run.
        Snackbar.make(containerLayout, message, Snackbar.LENGTH_SHORT).show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the main layout, obtains the view models, wires the list and buttons, and
        // builds both bottom sheets once per view; the sheets are shown later by
        // mainClickListener.
        final View view = inflater.inflate(R.layout.sym_imports_fragment, container, false);
        RecyclerView importsRecyclerView = (RecyclerView) view.findViewById(R.id.imports_recycler_view);
        audioFilesModel = new ViewModelProvider(requireActivity()).get(AudioFilesViewModel.class);
        // The import model is fragment-scoped, unlike the activity-scoped audio files and theme
        // models.
        importViewModel = new ViewModelProvider(this).get(VoiceOverViewModel.class);

        // Passes the same list instance that reloadImports fills, so no new adapter is needed when
        // the files change.
        importAdapter = new ImportAdapter(importedFiles);

        openSymphonyButton = (ImageButton) view.findViewById(R.id.open_sym_fm);
        mixSelectedButton = (ImageButton) view.findViewById(R.id.mix_selected_btn);

        view.findViewById(R.id.import_recorder_button).setOnClickListener(mainClickListener);
        containerLayout = (ConstraintLayout) view.findViewById(R.id.sym_imp_container);
        view.findViewById(R.id.open_sym_fm).setOnClickListener(mainClickListener);
        view.findViewById(R.id.mix_selected_btn).setOnClickListener(mainClickListener);
        view.findViewById(R.id.stop_playback_b).setOnClickListener(mainClickListener);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        // Items scroll horizontally; setHasFixedSize tells the RecyclerView that content changes
        // do not alter its own size.
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        importsRecyclerView.setLayoutManager(layoutManager);
        importsRecyclerView.setHasFixedSize(true);

        importsRecyclerView.setAdapter(importAdapter);

        // The delay sheet, whose preview and mix buttons go through sheetClickListener; it is
        // opened by stop_playback_b.
        importSheet = new BottomSheetDialog(getActivity());
        View sheetContent = inflater.inflate(R.layout.sheet_recorder_import, null);

        ImageButton mixImportBtn = (ImageButton) sheetContent.findViewById(R.id.sheet_mix_import);
        ImageButton previewImportBtn = (ImageButton) sheetContent.findViewById(R.id.sheet_preview_import);

        delaySeekBar = sheetContent.findViewById(R.id.delay_seek);
        delayValueText = sheetContent.findViewById(R.id.delay_value);
        delayDescriptionText = sheetContent.findViewById(R.id.delay_description);

        previewImportBtn.setOnClickListener(sheetClickListener);
        mixImportBtn.setOnClickListener(sheetClickListener);
        delaySeekBar.setOnSeekBarChangeListener(delayChangeListener);

        importSheet.setContentView(sheetContent);

        // The volume sheet, whose preview, mix and premium-notice controls go through
        // recordClickListener; it is opened by import_recorder_button.
        previewSheet = new BottomSheetDialog(getActivity());
        View previewContent = inflater.inflate(R.layout.sheet_recorder_preview, null);
        previewSheet.setContentView(previewContent);

        SeekBar backgroundPivotSeek = (SeekBar)previewContent.findViewById(R.id.voice_over_pivot_change);
        SeekBar micPivotSeek =(SeekBar)previewContent.findViewById(R.id.import_pivot_change);

        backgroundVolumeText = previewContent.findViewById(R.id.voice_over_t_text);
        voiceVolumeText = previewContent.findViewById(R.id.volume_seek_text);

        backgroundPivotSeek.setOnSeekBarChangeListener(volumeChangeListener);
        micPivotSeek.setOnSeekBarChangeListener(volumeChangeListener);

        mixButton = (ImageButton) previewContent.findViewById(R.id.record_mix_btn);
        premiumText = (TextView) previewContent.findViewById(R.id.starcut_expired);

        previewContent.findViewById(R.id.record_preview_btn).setOnClickListener(recordClickListener);
        mixButton.setOnClickListener(recordClickListener);
        premiumText.setOnClickListener(recordClickListener);

        // The keep-screen-on choice comes from the "ScreenOn" preference and defaults to off.
        SharedPreferences mPreferences = getActivity().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
        boolean on = mPreferences.getBoolean("ScreenOn", false);
        view.setKeepScreenOn(on);

        // Closing the volume sheet may reset the volume settings, depending on premium status.
        previewSheet.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                onVolumeSheetDismiss(micPivotSeek, backgroundPivotSeek, dialog);
            }
        });

        return view;
    }

    private void reloadImports() {
        // Rebuilds importedFiles from the files in the external "VO_Imports" directory, then
        // repairs the selection and refreshes the adapter.
        Context context = getActivity();
        if (context == null) {
            return;
        }
        File importDir = context.getExternalFilesDir("VO_Imports");
        // The list is cleared before the directory checks, so a missing or unreadable directory
        // leaves it empty.
        importedFiles.clear();
        if (importDir == null) {
            return;
        }
        if (!importDir.canRead()) {
            Log.e("SymphonyImportFragment", "Not accessible :" + importDir.getAbsoluteFile());
            return;
        }
        if (!importDir.canRead()) {
            Log.e("SymphonyImportFragment", "Not accessible :" + importDir.getAbsoluteFile());
            return;
        }
        // File.list returns null on an I/O error, and the order of the names is not specified.
        // Names starting with "." are skipped as hidden files.
        String[] filesArray = importDir.list();
        if (filesArray != null) {
            for (String file : filesArray) {
                if (!file.startsWith(".")) {
                    importedFiles.add(file);
                }
            }
        }
        // The selection is dropped if its row no longer exists. For example, if row 3 was selected
        // and only 2 files remain, selectedPosition becomes -1 and the open button returns in
        // place of the mix button.
        if (selectedPosition >= importedFiles.size()) {
            selectedPosition = -1;
            openSymphonyButton.setVisibility(View.VISIBLE);
            mixSelectedButton.setVisibility(View.GONE);
        }

        if (importAdapter != null) {
            // A full refresh is used because the list may have changed anywhere.
            importAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Works like previewImport, but writes to a unique cache file with the preview flag off, and
     * hands the result to the shared model instead of playing it.
     */
    private void mixImport(int pos) {
        mixViewModel.processing.postValue(true);
        if (getContext() == null) {
            return;
        }
        WorkManager workManager = WorkManager.getInstance(getContext());
        Constraints constraints = new Constraints.Builder().build();
        Data.Builder dataBuilder = new Data.Builder();

        File activeFile = AudioSession.getActiveFile();
        if (activeFile == null) return;

        // A timestamped name keeps successive mixes from overwriting each other; the file is not
        // deleted here because it can become the session's mixedFile.
        File mergedFile = new File(getContext().getCacheDir() + File.separator + System.currentTimeMillis() + "_import_mix_temp_.wav");

        String backgroundPath = new File(audioFilesModel.getImportDir(), (String) importedFiles.get(pos)).getAbsolutePath();
        dataBuilder.putString("key_output_path", mergedFile.getAbsolutePath());
        dataBuilder.putString("key_in put_path", activeFile.getAbsolutePath());
        dataBuilder.putString("key_background_path", backgroundPath);
        dataBuilder.putBoolean("key_generate_preview", false);
        dataBuilder.putInt("key_audio_mixer_type", 1);
        dataBuilder.putInt("key_segment_start", mixViewModel.segmentStart);
        dataBuilder.putInt("key_segment_end", mixViewModel.segmentEnd);

        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(AudioMixer.class)
                .setInputData(dataBuilder.build())
                .setConstraints(constraints)
                .build();
        // The job is enqueued before the dialog exists; the STOP button cancels it by request id.
        workManager.enqueue(workRequest);

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialogue_mix, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(view);
        alertDialogBuilder.setCancelable(false)
                .setNegativeButton("STOP", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        stopMixing(workManager, workRequest, dialog, id);
                    }
                });

        final AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.setTitle(FilenameUtils.getBaseName((String) importedFiles.get(pos)));
        alertDialog.show();
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                onMixCancel(alertDialog, dialog);
            }
        });


        // Touches outside the dialog do not close it, so it stays up until the job finishes or
        // STOP is pressed.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();

        // Each state change of the job is sent to onMixResult, which acts only on the finished
        // status.
        workManager.getWorkInfoByIdLiveData(workRequest.getId()).observe(getViewLifecycleOwner(), workInfo -> onMixResult(alertDialog, mergedFile, activeFile, (WorkInfo) workInfo));

    }

    /**
     * Binds file names to item views and styles each item as selected or not from the static
     * selectedPosition. Tapping the icon toggles selection, the preview text starts a preview, and
     * the menu button or a long press offers Trim and Delete.
     */
    public class ImportAdapter extends RecyclerView.Adapter {
        private List items;

        class ImportViewHolder extends RecyclerView.ViewHolder {
            TextView titleText;
            ImageView iconView;
            ImageButton menuButton;

            ConstraintLayout itemLayout;
            TextView previewText;

            /**
             * Opens the trimmer activity through an explicit component with ACTION_EDIT, the
             * import's absolute path as the data URI, TRIMMER_TYPE 2 and request code 1. Any
             * failure to launch it is logged and swallowed.
             */
            private boolean onTrimMenu(MenuItem item) {
                try {
                    File selectedImportFile = new File(audioFilesModel.getImportDir(), FilenameUtils.getName((String) ImportAdapter.this.items.get(getAdapterPosition())));
                    Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(selectedImportFile.getAbsolutePath()));
                    intent.setClassName("com.RK.voiceover", "com.RK.voiceover.vo_trimmer");
                    intent.putExtra("TRIMMER_TYPE", 2);
                    startActivityForResult(intent, 1);
                } catch (Exception exception) {
                    Log.e("SymphonyImportFragment", "Couldn't start audio trimmer " + exception);
                }
                // Returning true marks the menu click as handled.
                return true;
            }

            /**
             * Deletes the file quietly, without throwing on failure, then removes its name from
             * the shared list and notifies the adapter.
             */
            private boolean onDeleteMenu(MenuItem item) {
                FileUtils.deleteQuietly(new File(audioFilesModel.getImportDir(), FilenameUtils.getName((String) ImportAdapter.this.items.get(getAdapterPosition()))));
                ImportAdapter.this.items.remove(getAdapterPosition());
                importAdapter.notifyItemRemoved(getAdapterPosition());
                return true;
            }

            private void buildContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menu.add("Trim").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        return onTrimMenu(item);
                    }
                });
                menu.add("Delete").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        return onDeleteMenu(item);
                    }
                });
            }

            private ImportViewHolder(View view) {
                super(view);
                this.titleText = (TextView) view.findViewById(R.id.title_text);
                this.iconView = (ImageView) view.findViewById(R.id.icon_background);
                this.menuButton = (ImageButton) view.findViewById(R.id.menu_btn);
                this.previewText = (TextView) view.findViewById(R.id.click_to_preview);
                this.itemLayout = (ConstraintLayout) view.findViewById(R.id.sym_imp_container);

                // A long press on the item opens a context menu built by buildContextMenu.
                view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                        buildContextMenu(menu, v, menuInfo);
                    }
                });
            }

            private void initShowingBehavior() {
                // Animates the visibility changes below within the fragment's container.
                TransitionManager.beginDelayedTransition(containerLayout);

                // Tapping the selected item clears the selection. Tapping another item first
                // redraws the old row and then the new one: with row 2 selected, tapping row 5
                // notifies 2, sets selectedPosition to 5, and notifies 5.
                if (getAdapterPosition() == selectedPosition) {
                    selectedPosition = -1;
                    openSymphonyButton.setVisibility(View.VISIBLE);
                    mixSelectedButton.setVisibility(View.GONE);
                    menuButton.setVisibility(View.INVISIBLE);
                    previewText.setVisibility(View.INVISIBLE);
                    ImportAdapter.this.notifyItemChanged(getAdapterPosition());
                } else {
                    openSymphonyButton.setVisibility(View.GONE);
                    mixSelectedButton.setVisibility(View.VISIBLE);
                    menuButton.setVisibility(View.VISIBLE);
                    previewText.setVisibility(View.VISIBLE);
                    ImportAdapter.this.notifyItemChanged(selectedPosition);
                    selectedPosition = getAdapterPosition();
                    ImportAdapter.this.notifyItemChanged(selectedPosition);
                }
            }
        }

        /**
         * Icon taps toggle selection through the holder.
         */
        private void onItemClick(ImportViewHolder holder, View view) {
            ((ImportViewHolder)holder).initShowingBehavior();
        }

        /**
         * Starts a preview of this row at its current adapter position.
         */
        private void onPreviewClick(ImportViewHolder holder, View view) {
            previewImport(((ImportViewHolder)holder).getAdapterPosition());
        }

        private void onMenuClick(ImportViewHolder holder, View view) {
            // Anchors a popup menu with Trim and Delete to the tapped menu button.
            PopupMenu popupMenu = new PopupMenu(requireContext(), view);
            popupMenu.getMenu().add("Trim").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    return onTrimClick((ImportViewHolder) holder, item);
                }
            });
            popupMenu.getMenu().add("Delete").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    return onDeleteClick((ImportViewHolder) holder, item);
                }
            });

            popupMenu.show();
        }

        /**
         * Does the same as onTrimMenu, but reads the position from the holder passed in from the
         * popup.
         */
        private boolean onTrimClick(ImportViewHolder holder, MenuItem item) {
            try {
                File selectedImportFile = new File(audioFilesModel.getImportDir(), FilenameUtils.getName((String) ImportAdapter.this.items.get(holder.getAdapterPosition())));
                Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(selectedImportFile.getAbsolutePath()));
                intent.setClassName("com.RK.voiceover", "com.RK.voiceover.vo_trimmer");
                intent.putExtra("TRIMMER_TYPE", 2);
                startActivityForResult(intent, 1);
            } catch (Exception exception) {
                Log.e("SymphonyImportFragment", "Couldn't start audio trimmer " + exception);
            }
            return true;
        }

        /**
         * Unlike onDeleteMenu, this also clears the selection whichever row was deleted, restoring
         * the open button and hiding the mix button.
         */
        private boolean onDeleteClick(ImportViewHolder holder, MenuItem item) {
            FileUtils.deleteQuietly(new File(audioFilesModel.getImportDir(), FilenameUtils.getName((String) ImportAdapter.this.items.get(holder.getAdapterPosition()))));
            ImportAdapter.this.items.remove(holder.getAdapterPosition());
            selectedPosition = -1;
            openSymphonyButton.setVisibility(View.VISIBLE);
            mixSelectedButton.setVisibility(View.GONE);
            notifyItemRemoved(holder.getAdapterPosition());
            return true;
        }

        /**
         * Reads the row from the holder's adapter position rather than the position argument.
         * Selected rows get highlight resources and show their menu and preview controls.
         */
        public void bindItem(ImportViewHolder viewHolder, int position) {

            viewHolder.titleText.setText(FilenameUtils.getBaseName((String) ImportAdapter.this.items.get(viewHolder.getAdapterPosition())));

            if (selectedPosition == viewHolder.getAdapterPosition()) {
                ((ImportViewHolder) viewHolder).itemView.setSelected(true);
                viewHolder.itemLayout.setBackgroundResource(R.color.color_selection_draggable_item);
                viewHolder.iconView.setBackgroundResource(R.drawable.color_pressed_imports);
                ((ImportViewHolder) viewHolder).menuButton.setVisibility(View.VISIBLE);
                ((ImportViewHolder) viewHolder).previewText.setVisibility(View.VISIBLE);
            } else {
                viewHolder.itemView.setSelected(false);
                viewHolder.itemLayout.setBackgroundResource(R.color.color_animator_duration);
                viewHolder.iconView.setBackgroundResource(R.drawable.color_unpressed_imports);
                ((ImportViewHolder) viewHolder).menuButton.setVisibility(View.INVISIBLE);
                ((ImportViewHolder) viewHolder).previewText.setVisibility(View.INVISIBLE);
            }

            // Listeners are set again on every bind and capture the holder, so each click reads
            // the holder's position at click time.
            viewHolder.menuButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    onMenuClick((ImportViewHolder) viewHolder, view);
                }
            });
            viewHolder.iconView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    onItemClick((ImportViewHolder) viewHolder, view);
                }
            });
            viewHolder.previewText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    onPreviewClick((ImportViewHolder) viewHolder, view);
                }
            });
        }

        private ImportAdapter(List items) {
            this.items = items;
        }

        @Override
        public ImportViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ImportViewHolder holder = new ImportViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.symphony_audio_item, parent, false));
            // The holder is stored as the item view's tag.
            holder.itemView.setTag(holder);
            return holder;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
            bindItem((ImportViewHolder) holder, pos);
        }
    }

    /**
     * Toggles playback of the session's temporary file: it pauses a playing player, resumes an
     * existing paused one, or otherwise creates a player, loads the file through its descriptor
     * and prepares it synchronously before starting. An IOException is only logged.
     */
    private void playPreview() {
        File mergedFile = AudioSession.getInstance().tempFile;
        if (mergedFile == null) return;
        if (previewPlayer != null && previewPlayer.isPlaying()) {
            previewPlayer.pause();
        } else {
            if (previewPlayer != null) {
                previewPlayer.start();
            } else {
                previewPlayer = new MediaPlayer();
                try {
                    FileInputStream fis = new FileInputStream(mergedFile);
                    previewPlayer.setDataSource(fis.getFD());
                    previewPlayer.prepare();
                    previewPlayer.start();
                } catch (IOException e) {
                    Logger.log("prepare() failed");
                }
            }
        }
    }

    /**
     * Releases and nulls the player so the next playPreview builds a fresh one. The preview file
     * is deleted only when a player existed.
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

    @Override
    public void onPause() {
        // Stopping playback on pause keeps audio from continuing after the fragment leaves the
        // screen.
        super.onPause();
        stopPlayback();
    }

    private void stopPlayback() {
        // Clears the playback player reference.
        if (playbackPlayer != null) {
            if (playbackPlayer.isPlaying()) {
                playbackPlayer.stop();
                playbackPlayer.release();
            }
            playbackPlayer = null;
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Premium status decides whether the mix button or the premium notice is shown in the
        // volume sheet.
        if (VoiceOverUtils.isPremiumUser(getContext())) {
            premiumText.setVisibility(View.GONE);
            mixButton.setVisibility(View.VISIBLE);
        } else {
            premiumText.setVisibility(View.VISIBLE);
            mixButton.setVisibility(View.GONE);
        }
        // The list is re-read on every resume, so files added or removed while the fragment was
        // paused appear.
        reloadImports();
    }

    private final View.OnClickListener sheetClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            onSheetClick(view);
        }
    };

    /**
     * The mix_selected_btn case mixes the current selection directly, and open_sym_fm passes a
     * fragment tag to the host. The stop_playback_b case stops playback and opens the delay sheet,
     * and import_recorder_button opens the volume sheet.
     */
    private final View.OnClickListener mainClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.mix_selected_btn:
                    mixImport(selectedPosition);
                    break;
                case R.id.open_sym_fm:
                    callbacks.setOutputPath("FRAGMENT_TAG_SYM_IMP");
                    break;
                case R.id.stop_playback_b:
                    stopPlayback();
                    importSheet.show();
                    break;
                case R.id.import_recorder_button:
                    previewSheet.show();
                    break;
            }
        }
    };
    private final View.OnClickListener recordClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            onRecordClick(view);
        }
    };

    /**
     * Guards against having no selection, then starts a preview or mix of the selected import, or
     * shows the premium notice.
     */
    private void onRecordClick(View view) {
        if (selectedPosition == -1) {
            Toast.makeText(getContext(), "Please select recorded audio", Toast.LENGTH_SHORT).show();
            return;
        }
        switch (view.getId()) {
            case R.id.record_preview_btn:
                previewImport(selectedPosition);
                break;
            case R.id.record_mix_btn:
                mixImport(selectedPosition);
                break;
            case R.id.starcut_expired:
                Toast.makeText(getContext(), "You stumbled upon a premium feature", Toast.LENGTH_SHORT).show();
                break;
        }
    }

}
