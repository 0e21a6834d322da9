package app.voiceover;

import app.dialog.RecommendationDialog;
import app.dialog.SecretFeatureDialog;

import app.theme2.ThemeViewModel;

import Q1.K_2;
import Q1.L_2;
import Q1.M_2;
import Q1.d_2;
import Q1.w_2;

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
import androidx.fragment.app.i_2;
import androidx.fragment.app.q_2;
import androidx.lifecycle.P_2;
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

/**
 * Grid of voice effects. Preview renders a short clip in the background and plays it. Apply
 * renders the active recording into a new file that becomes the mixed result.
 */
public class EffectsFragment extends i_2 {
    private final List<EffectItem> effects = new ArrayList<>();
    RecyclerView recyclerView;
    private ThemeViewModel viewModel;
    private MediaPlayer previewPlayer;

    /**
     * Static and only assigned in D1, so showRecommendationDialog depends on D1 having run first.
     */
    public static Handler mainHandler;
    public static Runnable recommendationRunnable;

    private void previewEffect(int effectId) {
        viewModel.processing.m(true);
        Context context = W();
        if (context == null) return;

        // Effects 6 and 7 only get this notice; neither the secret-feature nor the recommendation
        // dialog appears for them.
        if (effectId == 6 || effectId == 7) {
            Snackbar.n0(recyclerView, "Heavy effect processing may take while", Snackbar.LENGTH_SHORT).X();
        } else if (effectId == 4) {
            showSecretFeatureDialog();
        } else {
            showRecommendationDialog();
        }

        var workManager = L_2.e(context);
        var constraints = new d_2.a_2().a();
        var inputData = new androidx.work.b_2.a_2();

        File inputFile = RecordingSession.getActiveFile();
        // With no active recording this returns before any dialog is shown or work is queued.
        if (inputFile == null) return;
        // The name is fixed, so each preview overwrites the last clip. stopPreviewPlayback later
        // deletes it through tempFile.
        File previewFile = new File(W().getCacheDir() + File.separator + "audio_effect_preview.wav");

        View dialogView = LayoutInflater.from(P()).inflate(R.layout.layout_progress_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(P());
        builder.setView(dialogView);
        builder.setCancelable(false)
                .setNegativeButton("STOP PREVIEW", this::onPreviewStopClick);

        AlertDialog dialog = builder.create();
        dialog.setOnCancelListener(d -> onPreviewCancel(dialog, d));
        // Indexes the list by effect id. This holds because loadEffects adds the items in id
        // order, 0 to 9.
        dialog.setTitle(effects.get(effectId).name);

        dialog.show();
        // Same keys and spellings as in applyEffect, including the space in the input key; only
        // key_generate_preview differs.
        inputData.i("key_output_path", previewFile.getAbsolutePath());
        inputData.i("key_in put_path", inputFile.getAbsolutePath());
        inputData.g("key_effect_id", effectId);
        inputData.e("key_generate_preview", true);

        inputData.g("key_segment_start", viewModel.segmentStart);
        inputData.g("key_segment_end", viewModel.segmentEnd);


        M_2 workRequest = new w_2.a_2(AudioEffectProcessor.class)
                .k(inputData.a())
                .i(constraints)
                .b();

        workManager.c(workRequest);

        workManager.f(workRequest.a())
                .i(H0(), (workStatus) -> onPreviewProcessed(previewFile, dialog, (K_2) workStatus));
    }

    private void onPreviewStopClick(DialogInterface d, int which) {
        stopPreviewPlayback();
    }

    private void onPreviewCancel(AlertDialog dialog, DialogInterface d) {
        stopPreviewPlayback();
        if (dialog.isShowing())
            dialog.dismiss();
    }

    private void onPreviewCompletion(AlertDialog dialog, MediaPlayer mp) {
        stopPreviewPlayback();
        if (dialog.isShowing())
            dialog.dismiss();
    }

    /**
     * May run more than once. Only a status of -1 starts playback, and a missing status reads as
     * 0.
     */
    private void onPreviewProcessed(File previewFile, AlertDialog dialog, K_2 workStatus) {
        if (workStatus == null) return;

        int success = workStatus.a().d("key_worker_status", 0);
        if (success == -1) {
            // togglePreviewPlayback reads the clip from tempFile, so this must be set before the
            // call.
            RecordingSession.getInstance().tempFile = previewFile;
            togglePreviewPlayback();
            // Still null if player setup failed, so no completion listener is attached.
            if (previewPlayer != null) {
                previewPlayer.setOnCompletionListener((mp) -> onPreviewCompletion(dialog, mp));
            }
        }
    }

    private static void cancelEffectWork(L_2 workManager, w_2 workRequest, DialogInterface dialog, int which) {
        SPOperation.stopFilterProcessing();
        workManager.b(workRequest.a());
        dialog.dismiss();
    }

    private void onApplyCancel(AlertDialog dialog, DialogInterface d) {
        stopPreviewPlayback();
        if (dialog.isShowing())
            dialog.dismiss();
    }


    /**
     * Takes the result only on status -1. An empty output file leaves prev, the input, as the
     * mixed file.
     */
    private void onEffectApplied(AlertDialog dialog, File temp, File prev, int effectId, K_2 output) {
        if (output == null) return;
        int success = output.a().d("key_worker_status", 0);
        if (success == -1) {
            dialog.dismiss();
            if (temp.length() == 0) {
                RecordingSession.getInstance().mixedFile = prev;
                viewModel.mixedMusic.m(prev);
            } else {
                RecordingSession.getInstance().mixedFile = temp;
                viewModel.mixedMusic.m(temp);
            }
            Toast.makeText(P(), effects.get(effectId).name + " applied!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shown unless skipRecommendation is stored as true; an absent value counts as false.
     */
    private void showRecommendationDialog() {
        SharedPreferences pref = g2().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
        var skipRecommendation = pref.getBoolean("skipRecommendation", false);
        if (!skipRecommendation) {
            q_2 fm = g2().J0();

            RecommendationDialog alertDialog = RecommendationDialog.newInstance();
            alertDialog.S2(fm, "Recommendation");
            recommendationRunnable = () -> {
                alertDialog.F2();
            };
            // The runnable fires 10 000 ms later on mainHandler and stays in the static field.
            mainHandler.postDelayed(recommendationRunnable, 10_000L);
        }
    }

    /**
     * Shown every time effect 4 is used until secretFeature is stored as true.
     */
    private void showSecretFeatureDialog() {
        SharedPreferences pref = g2().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
        var secretFeature = pref.getBoolean("secretFeature", false);
        if (!secretFeature) {
            q_2 fm = g2().J0();
            SecretFeatureDialog alertDialog = SecretFeatureDialog.newInstance();
            alertDialog.S2(fm, "SecretFeature");
        }
    }

    private void applyEffect(int effectId) {
        viewModel.processing.m(true);
        Context context = W();
        if (context == null) return;

        if (effectId == 4) {
            showSecretFeatureDialog();
        }else{
            showRecommendationDialog();
        }

        var workManager = L_2.e(context);
        var constraints = new d_2.a_2().a();
        var inputData = new androidx.work.b_2.a_2();

        File inputFile = RecordingSession.getActiveFile();
        if (inputFile == null) return;
        // The timestamp gives each apply its own output file, so an earlier result is not
        // overwritten.
        File tempFile = new File(W().getCacheDir() + File.separator + System.currentTimeMillis() + "_effect_temp_.wav");

        inputData.i("key_output_path", tempFile.getAbsolutePath());
        inputData.i("key_in put_path", inputFile.getAbsolutePath());
        inputData.g("key_effect_id", effectId);
        inputData.e("key_generate_preview", false);
        inputData.g("key_segment_start", viewModel.segmentStart);
        inputData.g("key_segment_end", viewModel.segmentEnd);

        var workRequest = (w_2) new w_2.a_2(AudioEffectProcessor.class)
                .k(inputData.a())
                .i(constraints)
                .b();

        workManager.c(workRequest);

        View dialogView = LayoutInflater.from(P()).inflate(R.layout.layout_effect_progress, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(P());
        builder.setView(dialogView);
        // Back and outside touches are both disabled, so STOP is the only manual way out.
        // Otherwise the dialog closes only when onEffectApplied sees status -1.
        builder.setCancelable(false)
                .setNegativeButton("STOP", (d, i) -> cancelEffectWork(workManager, workRequest, d, i));
        AlertDialog dialog = builder.create();
        dialog.setOnCancelListener((d) -> onApplyCancel(dialog, d));
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        workManager.f(workRequest.a())
                .i(H0(), (output) -> onEffectApplied(dialog, tempFile, inputFile, effectId, (K_2) output));
    }

    @Override
    public void D1(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.D1(view, savedInstanceState);
        viewModel = new P_2(g2()).b(ThemeViewModel.class);
        mainHandler = new Handler(g2().getMainLooper());
    }

    /**
     * Resumes a paused player, pauses a playing one, or builds a new player from tempFile. Does
     * nothing when tempFile is null or no longer exists.
     */
    private void togglePreviewPlayback() {

        File audioFile = RecordingSession.getInstance().tempFile;
        if (audioFile == null || !audioFile.exists()) return;

        if (previewPlayer == null || !previewPlayer.isPlaying()) {
            if (previewPlayer != null) {
                previewPlayer.start();
            } else {
                previewPlayer = new MediaPlayer();
                // The stream closes when this block ends, and playback starts from the prepared
                // listener. On failure the player is released and nulled, so the next call builds
                // a fresh one.
                try(var fis = new FileInputStream(audioFile)) {
                    previewPlayer.setDataSource(fis.getFD());
                    previewPlayer.prepareAsync();
                    previewPlayer.setOnPreparedListener(MediaPlayer::start);
                } catch (IOException | IllegalStateException e) {
                    j9.a_2.a("Error during audio preview: %s", e.getMessage());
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
     * Releases and clears the player, then deletes the preview clip. With no player, the file is
     * left in place.
     */
    private void stopPreviewPlayback() {
        if (previewPlayer != null) {
            previewPlayer.stop();
            previewPlayer.reset();
            previewPlayer.release();
            previewPlayer = null;

            if (RecordingSession.getInstance().tempFile != null)
                RecordingSession.getInstance().tempFile.delete();
        }
    }

    @Override
    public View i1(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root;
        root = inflater.inflate(R.layout.fragment_effects, container, false);
        recyclerView = root.findViewById(R.id.recyclerview_id);
        recyclerView.setHasFixedSize(true);
        loadEffects();
        var adapter = new EffectsAdapter();
        recyclerView.setAdapter(adapter);
        var llm = new LinearLayoutManager(P());
        llm.J2(LinearLayoutManager.HORIZONTAL);
        // Two-column grid.
        recyclerView.setLayoutManager(new GridLayoutManager(P(), 2));
        adapter.p();
        // Keeps the screen awake while this view is shown, if the ScreenOn preference is true.
        root.setKeepScreenOn(g2().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).getBoolean("ScreenOn", false));
        return root;
    }


    /**
     * Each item's position must equal its id, because previewEffect and onEffectApplied index this
     * list by id.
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

    public class EffectsAdapter extends RecyclerView.h_2 {
        int _selectedPosition = 0;

        public EffectsAdapter() {
        }

        private void onApplyClick(EffectViewHolder viewHolder, View view) {
            int pos = viewHolder.l();
            applyEffect(effects.get(pos).id);
        }

        private void onPreviewClick(EffectViewHolder viewHolder, View view) {
            int pos = viewHolder.l();
            previewEffect(effects.get(pos).id);
        }

        public void bindItem(EffectViewHolder holder, final int position) {

            var item = effects.get(position);
            holder.titleView.setText(item.name);

            com.bumptech.glide.b_2.u(EffectsFragment.this)
                    .v(item.iconRes)
                    .u0(holder.iconView);

            holder.applyButton.setOnClickListener((view) -> onApplyClick(holder, view));
            holder.previewButton.setOnClickListener((view) -> onPreviewClick(holder, view));

            _selectedPosition = holder.l();
        }

        @NonNull
        @Override
        public EffectViewHolder z(@NonNull ViewGroup parent, int viewType) {
            var v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_popup_effect, parent, false);
            var vh = new EffectViewHolder(v);
            // The row view's tag points back to its holder.
            vh.a.setTag(vh);
            return vh;
        }

        @Override
        public int k() {
            return effects.size();
        }

        @Override
        public void x(@NonNull RecyclerView.G_2 holder, int position) {
            EffectViewHolder temp = (EffectViewHolder) holder;
            bindItem(temp, position);
        }

        class EffectViewHolder extends RecyclerView.G_2 {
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
     * The id is what is sent as key_effect_id.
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
