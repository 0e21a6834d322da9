/*
 * Shows a two-column grid of ten voice effects and runs the chosen effect on the active audio file
 * through WorkManager. Preview and Apply both enqueue a one-time AudioEffectProcessor request that
 * carries the input and output paths, the effect id and the ThemeViewModel segment bounds. Each
 * shows a non-cancelable progress dialog and observes the request's WorkInfo. A preview result
 * goes to a fixed cache file and plays in a MediaPlayer, while an applied result is posted to
 * mixedMusic. onCreateView must fill the list and onViewCreated must set viewModel and mainHandler
 * before any click.
 */
package app.voiceover;

import app.dialog.RecommendationDialog;
import app.dialog.SecretFeatureDialog;

import app.theme2.ThemeViewModel;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.Constraints;
import androidx.work.OneTimeWorkRequest;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.RK.voiceover.R;
import com.RK.voiceover.SPOperation;
import com.RK.voiceover.worker.AudioEffectProcessor;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class EffectsFragment extends Fragment {
    /**
     * Filled by loadEffects with ids 0 to 9 in order, so an effect id is also its index;
     * previewEffect, applyEffect and onEffectApplied rely on this when they call
     * effects.get(effectId).
     */
    private final List<EffectItem> effects = new ArrayList<>();
    RecyclerView recyclerView;
    private ThemeViewModel viewModel;
    /**
     * Player for the preview result; it is null whenever no preview is loaded, and
     * togglePreviewPlayback uses that to decide whether to create a new player.
     */
    private MediaPlayer previewPlayer;
    /**
     * The last enqueued preview request, kept so the STOP PREVIEW button can cancel it by id.
     */
    private WorkRequest previewRequest;

    /**
     * Static and only assigned in onViewCreated, so showRecommendationDialog depends on onViewCreated having run first.
     */
    public static Handler mainHandler;
    /**
     * Auto-dismiss task for the most recent recommendation dialog, replaced each time that dialog
     * is shown.
     */
    public static Runnable recommendationRunnable;

    /**
     * Runs the effect on the active file into a fixed cache file and plays the result once the
     * worker reports success.
     */
    private void previewEffect(int effectId) {
        viewModel.processing.postValue(true);
        Context context = getContext();
        if (context == null) return;

        // Ids 6 and 7 only get a snackbar warning; id 4 may get the secret-feature dialog and
        // every other id the recommendation dialog, each depending on its preference flag.
        if (effectId == 6 || effectId == 7) {
            Snackbar.make(recyclerView, "Heavy effect processing may take while", Snackbar.LENGTH_SHORT).show();
        } else if (effectId == 4) {
            showSecretFeatureDialog();
        } else {
            showRecommendationDialog();
        }

        var workManager = WorkManager.getInstance(context);
        var constraints = new Constraints.Builder().build();
        var inputData = new androidx.work.Data.Builder();

        // Without an active file nothing is enqueued and no progress dialog appears.
        File inputFile = AudioSession.getActiveFile();
        if (inputFile == null) return;
        // The fixed name means each preview overwrites the output of the previous one.
        File previewFile = new File(getContext().getCacheDir() + File.separator + "audio_effect_preview.wav");

        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_progress_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCancelable(false)
                .setNegativeButton("STOP PREVIEW", this::onPreviewStopClick);

        AlertDialog dialog = builder.create();
        dialog.setOnCancelListener(d -> onPreviewCancel(dialog, d));
        // The title lookup uses the effect id as a list index.
        dialog.setTitle(effects.get(effectId).name);

        dialog.show();
        // These keys carry the worker's parameters; the apply path sends the same set with
        // key_generate_preview false and a unique output file.
        inputData.putString("key_output_path", previewFile.getAbsolutePath());
        inputData.putString("key_in put_path", inputFile.getAbsolutePath());
        inputData.putInt("key_effect_id", effectId);
        inputData.putBoolean("key_generate_preview", true);

        inputData.putInt("key_segment_start", viewModel.segmentStart);
        inputData.putInt("key_segment_end", viewModel.segmentEnd);


        WorkRequest workRequest = new OneTimeWorkRequest.Builder(AudioEffectProcessor.class)
                .setInputData(inputData.build())
                .setConstraints(constraints)
                .build();

        workManager.enqueue(workRequest);
        // Stored so onPreviewStopClick can cancel this request.
        previewRequest = workRequest;

        // The observer is bound to the view lifecycle, so it stops when the view is destroyed;
        // until then it runs on every state change of the request.
        workManager.getWorkInfoByIdLiveData(workRequest.getId())
                .observe(getViewLifecycleOwner(), (workStatus) -> onPreviewProcessed(previewFile, dialog, (WorkInfo) workStatus));
    }

    /**
     * Cancels only when the fragment is attached and a request has been enqueued; playback is
     * stopped in either case.
     */
    private void onPreviewStopClick(DialogInterface d, int which) {
        Context context = getContext();
        if (context != null && previewRequest != null) {
            SPOperation.stopFilterProcessing();
            WorkManager.getInstance(context).cancelWorkById(previewRequest.getId());
        }
        stopPreviewPlayback();
    }

    /**
     * Stops playback, which also deletes the session temp file, then closes the dialog if it is
     * still open.
     */
    private void onPreviewCancel(AlertDialog dialog, DialogInterface d) {
        stopPreviewPlayback();
        if (dialog.isShowing())
            dialog.dismiss();
    }

    /**
     * Runs when preview playback reaches the end; releasing the player here also deletes the
     * preview file, so the next preview starts with a new player.
     */
    private void onPreviewCompletion(AlertDialog dialog, MediaPlayer mp) {
        stopPreviewPlayback();
        if (dialog.isShowing())
            dialog.dismiss();
    }

    /**
     * Status -1 is treated as success; any other value, including the 0 default when the key is
     * absent, does nothing.
     */
    private void onPreviewProcessed(File previewFile, AlertDialog dialog, WorkInfo workStatus) {
        if (workStatus == null) return;

        int success = workStatus.getOutputData().getInt("key_worker_status", 0);
        if (success == -1) {
            // togglePreviewPlayback reads this field, so it must be set before the call.
            AudioSession.getInstance().tempFile = previewFile;
            togglePreviewPlayback();
            if (previewPlayer != null) {
                // Attached only if the player was created; if creating it failed, previewPlayer is
                // null and the dialog stays open until STOP PREVIEW is pressed.
                previewPlayer.setOnCompletionListener((mp) -> onPreviewCompletion(dialog, mp));
            }
        }
    }

    /**
     * Takes the work manager and request from the STOP button lambda; it stops the filter
     * processing, cancels the request and closes the dialog.
     */
    private static void cancelEffectWork(WorkManager workManager, OneTimeWorkRequest workRequest, DialogInterface dialog, int which) {
        SPOperation.stopFilterProcessing();
        workManager.cancelWorkById(workRequest.getId());
        dialog.dismiss();
    }

    private void onApplyCancel(AlertDialog dialog, DialogInterface d) {
        stopPreviewPlayback();
        if (dialog.isShowing())
            dialog.dismiss();
    }


    /**
     * On status -1, an empty output file (length 0, which File.length also returns for a missing
     * file) falls back to the input file as the mixed result; otherwise the new temp file is used.
     * For example, a worker that wrote nothing leaves mixedFile pointing at the previous active
     * file.
     */
    private void onEffectApplied(AlertDialog dialog, File temp, File prev, int effectId, WorkInfo output) {
        if (output == null) return;
        int success = output.getOutputData().getInt("key_worker_status", 0);
        if (success == -1) {
            dialog.dismiss();
            if (temp.length() == 0) {
                AudioSession.getInstance().mixedFile = prev;
                viewModel.mixedMusic.postValue(prev);
            } else {
                AudioSession.getInstance().mixedFile = temp;
                viewModel.mixedMusic.postValue(temp);
            }
            Toast.makeText(getActivity(), effects.get(effectId).name + " applied!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Skipped when the skipRecommendation preference is true. Otherwise the dialog is shown and
     * dismissed after 10 seconds on mainHandler, using dismissAllowingStateLoss so the delayed
     * dismissal does not throw if the activity state was already saved.
     */
    private void showRecommendationDialog() {
        SharedPreferences pref = requireActivity().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
        var skipRecommendation = pref.getBoolean("skipRecommendation", false);
        if (!skipRecommendation) {
            FragmentManager fm = requireActivity().getSupportFragmentManager();

            RecommendationDialog alertDialog = RecommendationDialog.newInstance();
            alertDialog.show(fm, "Recommendation");
            recommendationRunnable = () -> {
                alertDialog.dismissAllowingStateLoss();
            };
            mainHandler.postDelayed(recommendationRunnable, 10_000L);
        }
    }

    /**
     * Shown only while the secretFeature preference is false; unlike the recommendation dialog, it
     * is not dismissed automatically.
     */
    private void showSecretFeatureDialog() {
        SharedPreferences pref = requireActivity().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
        var secretFeature = pref.getBoolean("secretFeature", false);
        if (!secretFeature) {
            FragmentManager fm = requireActivity().getSupportFragmentManager();
            SecretFeatureDialog alertDialog = SecretFeatureDialog.newInstance();
            alertDialog.show(fm, "SecretFeature");
        }
    }

    /**
     * Runs the effect on the active file into a new timestamped cache file and publishes that file
     * as the mixed music once the worker reports success.
     */
    private void applyEffect(int effectId) {
        viewModel.processing.postValue(true);
        Context context = getContext();
        if (context == null) return;

        // Here ids 6 and 7 get the recommendation dialog instead of the snackbar that
        // previewEffect shows.
        if (effectId == 4) {
            showSecretFeatureDialog();
        }else{
            showRecommendationDialog();
        }

        var workManager = WorkManager.getInstance(context);
        var constraints = new Constraints.Builder().build();
        var inputData = new androidx.work.Data.Builder();

        File inputFile = AudioSession.getActiveFile();
        if (inputFile == null) return;
        // The millisecond timestamp gives each applied result its own file, so earlier results are
        // not overwritten.
        File tempFile = new File(getContext().getCacheDir() + File.separator + System.currentTimeMillis() + "_effect_temp_.wav");

        inputData.putString("key_output_path", tempFile.getAbsolutePath());
        inputData.putString("key_in put_path", inputFile.getAbsolutePath());
        inputData.putInt("key_effect_id", effectId);
        inputData.putBoolean("key_generate_preview", false);
        inputData.putInt("key_segment_start", viewModel.segmentStart);
        inputData.putInt("key_segment_end", viewModel.segmentEnd);

        var workRequest = (OneTimeWorkRequest) new OneTimeWorkRequest.Builder(AudioEffectProcessor.class)
                .setInputData(inputData.build())
                .setConstraints(constraints)
                .build();

        // Unlike in preview, the request is enqueued before the dialog is built and is not stored
        // in a field; only the STOP button lambda below holds it.
        workManager.enqueue(workRequest);

        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_effect_progress, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCancelable(false)
                .setNegativeButton("STOP", (d, i) -> cancelEffectWork(workManager, workRequest, d, i));
        AlertDialog dialog = builder.create();
        dialog.setOnCancelListener((d) -> onApplyCancel(dialog, d));
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        // Observed through the view lifecycle; the callback dismisses the dialog only on status
        // -1, and otherwise the dialog stays open until STOP is pressed.
        workManager.getWorkInfoByIdLiveData(workRequest.getId())
                .observe(getViewLifecycleOwner(), (output) -> onEffectApplied(dialog, tempFile, inputFile, effectId, (WorkInfo) output));
    }

    /**
     * Sets the fields that previewEffect, applyEffect and showRecommendationDialog use; it runs
     * right after onCreateView returns, before any click can arrive.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewModel = new ViewModelProvider(requireActivity()).get(ThemeViewModel.class);
        // Reassigned each time a view is created, so the static handler follows the current
        // activity's main looper.
        mainHandler = new Handler(requireActivity().getMainLooper());
    }

    /**
     * Plays the AudioSession temp file: a missing player is created, prepared asynchronously and
     * started once prepared; a paused player resumes; a playing player pauses.
     */
    private void togglePreviewPlayback() {

        File audioFile = AudioSession.getInstance().tempFile;
        if (audioFile == null || !audioFile.exists()) return;

        if (previewPlayer == null || !previewPlayer.isPlaying()) {
            if (previewPlayer != null) {
                previewPlayer.start();
            } else {
                previewPlayer = new MediaPlayer();
                // The stream is closed when the try block ends, after setDataSource has been given
                // its descriptor.
                try(var fis = new FileInputStream(audioFile)) {
                    previewPlayer.setDataSource(fis.getFD());
                    previewPlayer.prepareAsync();
                    previewPlayer.setOnPreparedListener(MediaPlayer::start);
                } catch (IOException | IllegalStateException e) {
                    timber.log.Timber.e("Error during audio preview: %s", e.getMessage());
                    if (previewPlayer != null) {
                        previewPlayer.release();
                        previewPlayer = null;
                    }
                }
            }
        } else {
            previewPlayer.pause();
        }
    }

    /**
     * Tears the player down fully so previewPlayer goes back to null, then deletes the current
     * session temp file; with no player, nothing happens and the file is kept.
     */
    private void stopPreviewPlayback() {
        if (previewPlayer != null) {
            previewPlayer.stop();
            previewPlayer.reset();
            previewPlayer.release();
            previewPlayer = null;

            if (AudioSession.getInstance().tempFile != null)
                AudioSession.getInstance().tempFile.delete();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root;
        root = inflater.inflate(R.layout.fragment_effects, container, false);
        recyclerView = root.findViewById(R.id.recyclerview_id);
        recyclerView.setHasFixedSize(true);
        // The effect list is loaded before the adapter is attached, so the first layout sees all
        // ten items.
        loadEffects();
        var adapter = new EffectsAdapter();
        recyclerView.setAdapter(adapter);
        var llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.HORIZONTAL);
        // Items are laid out in a grid of two columns.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        adapter.notifyDataSetChanged();
        // Keeps the screen on while this view is shown if the ScreenOn preference is set.
        root.setKeepScreenOn(requireActivity().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).getBoolean("ScreenOn", false));
        return root;
    }


    /**
     * Clears the list first so recreating the view does not append a second copy of the items.
     */
    private void loadEffects() {
        effects.clear();
        effects.add(new EffectItem(0, "Chipmunk", R.drawable.chipmunk));
        effects.add(new EffectItem(1, "Robot", R.drawable.robot_2));
        effects.add(new EffectItem(2, "Ghost", R.drawable.ghost_2));
        effects.add(new EffectItem(3, "Chorus", R.drawable.chorus));
        effects.add(new EffectItem(4, "Secret", R.drawable.secret));
        effects.add(new EffectItem(5, "Radio", R.drawable.radio));
        effects.add(new EffectItem(6, "Batman", R.drawable.batman));
        effects.add(new EffectItem(7, "Martian", R.drawable.alien));
        effects.add(new EffectItem(8, "Female to Male", R.drawable.male));
        effects.add(new EffectItem(9, "Male to Female", R.drawable.female));
    }

    /**
     * Binds each effect row and turns its two buttons into previewEffect or applyEffect calls for
     * that row's effect id.
     */
    public class EffectsAdapter extends RecyclerView.Adapter {
        int _selectedPosition = 0;

        public EffectsAdapter() {
        }

        private void onApplyClick(EffectViewHolder viewHolder, View view) {
            // The position is read at click time rather than captured at bind time, so the click
            // follows the holder's current position.
            int pos = viewHolder.getAdapterPosition();
            applyEffect(effects.get(pos).id);
        }

        private void onPreviewClick(EffectViewHolder viewHolder, View view) {
            int pos = viewHolder.getAdapterPosition();
            previewEffect(effects.get(pos).id);
        }

        public void bindItem(EffectViewHolder holder, final int position) {

            var item = effects.get(position);
            holder.titleView.setText(item.name);

            // Glide is tied to this fragment, so image loads follow the fragment's lifecycle.
            com.bumptech.glide.Glide.with(EffectsFragment.this)
                    .load(item.iconRes)
                    .into(holder.iconView);

            // Listeners are set again on every bind because holders are reused for different
            // positions.
            holder.applyButton.setOnClickListener((view) -> onApplyClick(holder, view));
            holder.previewButton.setOnClickListener((view) -> onPreviewClick(holder, view));

            _selectedPosition = holder.getAdapterPosition();
        }

        @NonNull
        @Override
        public EffectViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            var v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_popup_effect, parent, false);
            var vh = new EffectViewHolder(v);
            // The holder is stored as the row's tag so code that holds only the row view can get
            // the holder back.
            vh.itemView.setTag(vh);
            return vh;
        }

        @Override
        public int getItemCount() {
            return effects.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            EffectViewHolder temp = (EffectViewHolder) holder;
            bindItem(temp, position);
        }

        class EffectViewHolder extends RecyclerView.ViewHolder {
            TextView titleView;
            ImageView iconView;
            Button previewButton;
            Button applyButton;

            EffectViewHolder(View row) {
                super(row);
                titleView = row.findViewById(R.id.title);
                iconView = row.findViewById(R.id.icon);
                previewButton = row.findViewById(R.id.btnPreview);
                applyButton = row.findViewById(R.id.btnApply);
            }
        }
    }

    /**
     * One grid entry: the id that is sent to the worker and used as the list index, the display
     * name and the drawable resource.
     */
    private static class EffectItem {
        int id;
        String name;
        int iconRes;

        public EffectItem(int i, String n, int icon) {
            id = i;
            name = n;
            iconRes = icon;
        }
    }
}
