/*
 * Loads the file twice. A MediaPlayer gives the length in milliseconds that becomes both bars'
 * maximum and plays the previews. A background thread decodes a SoundFile for the waveform and
 * posts it back to the main thread. Every bar change goes through showRange. Save hands the range
 * to a WorkManager job that writes a cache file, and the job's LiveData brings control back to
 * onTrimFinished, which copies that file over the original and closes the screen.
 */
package com.RK.voiceover;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.RK.voiceover.soundfile.SoundFile;
import com.RK.voiceover.waveform.view.WaveformView;
import com.RK.voiceover.worker.BraveVelFileEdit;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Trims an audio file in place. It is started by class name with ACTION_EDIT and the file's
 * path as the data (the Selvodor and Import tabs pass "TRIMMER_TYPE" 2). Two bars choose the
 * start and the end, the waveform shows the kept part, Play previews it, and Save keeps only
 * that part (BraveVelFileEdit, operation 1), then ends with RESULT_OK.
 */
public class vo_trimmer extends AppCompatActivity {

    private File audioFile;
    private WaveformView waveformView;
    private SeekBar startBar;
    private SeekBar endBar;
    private TextView rangeText;
    private MediaPlayer player;
    /**
     * Created on the main thread, so posts from the decode thread and the preview loop run there.
     */
    private final Handler handler = new Handler();
    /**
     * Length in milliseconds; it stays 0 when the player cannot open the file, which gives both
     * bars zero length.
     */
    private int duration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trimmer);
        if (getIntent().getData() == null) {
            finish();
            return;
        }
        audioFile = new File(getIntent().getData().getPath());

        ((TextView) findViewById(R.id.trimmer_title)).setText(audioFile.getName());
        waveformView = findViewById(R.id.trimmer_waveform);
        startBar = findViewById(R.id.trimmer_start);
        endBar = findViewById(R.id.trimmer_end);
        rangeText = findViewById(R.id.trimmer_range);
        Button playButton = findViewById(R.id.trimmer_play);
        Button saveButton = findViewById(R.id.trimmer_save);

        player = new MediaPlayer();
        try {
            player.setDataSource(audioFile.getAbsolutePath());
            player.prepare();
            duration = player.getDuration();
        } catch (IOException e) {
            Toast.makeText(this, "Unable to open " + audioFile.getName(), Toast.LENGTH_SHORT).show();
        }
        startBar.setMax(duration);
        endBar.setMax(duration);
        // The end starts at the far right, so the first range is the whole file.
        endBar.setProgress(duration);

        SeekBar.OnSeekBarChangeListener rangeListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Fires for changes made by code as well as by touch, so the text also follows
                // setProgress.
                showRange();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        startBar.setOnSeekBarChangeListener(rangeListener);
        endBar.setOnSeekBarChangeListener(rangeListener);
        playButton.setOnClickListener(v -> togglePreview());
        saveButton.setOnClickListener(v -> saveTrimmed());
        findViewById(R.id.trimmer_close).setOnClickListener(v -> finish());

        // Decoding can be slow, so it runs off the main thread; until it is done the range is
        // shown as text only.
        new Thread(this::loadWaveform).start();
        showRange();
    }

    private void loadWaveform() {
        try {
            SoundFile soundFile = SoundFile.create(audioFile.getAbsolutePath(), null);
            if (soundFile != null) {
                handler.post(() -> {
                    waveformView.setSoundFile(soundFile);
                    showRange();
                });
            }
        } catch (IOException e) {
            // The message replaces the range text until a bar next moves.
            handler.post(() -> rangeText.setText(e.getMessage()));
        }
    }

    /**
     * Shows the kept range as text and on the waveform; an end before the start keeps nothing.
     */
    private void showRange() {
        int start = startBar.getProgress();
        // With the start at 5000 and the end bar at 3000, both ends show 00:05.0.
        int end = Math.max(start, endBar.getProgress());
        rangeText.setText(String.format(Locale.US, "%s - %s", formatTime(start), formatTime(end)));
        if (waveformView.isInitialized()) {
            // Converted to pixels at the waveform's current zoom; offset 0 scrolls back to the
            // beginning.
            waveformView.setParameters(waveformView.millisecsToPixels(start),
                    waveformView.millisecsToPixels(end), 0);
            waveformView.invalidate();
        }
    }

    private static String formatTime(int millis) {
        // For 75300 ms: 75 s gives minutes 1, seconds 15 and tenths 3, shown as 01:15.3.
        int seconds = millis / 1000;
        return String.format(Locale.US, "%02d:%02d.%d", seconds / 60, seconds % 60, millis % 1000 / 100);
    }

    /**
     * Plays from the start bar and stops at the end bar; a second press stops.
     */
    private void togglePreview() {
        if (player.isPlaying()) {
            player.pause();
            return;
        }
        // The end is read once here, so moving the end bar during playback does not change where
        // this preview stops.
        int end = endBar.getProgress();
        player.seekTo(startBar.getProgress());
        player.start();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The loop ends once playback has been paused, by this check or by a second press,
                // or once the player has been released.
                if (player != null && player.isPlaying()) {
                    if (player.getCurrentPosition() >= end) {
                        player.pause();
                    } else {
                        // Polls every 50 ms, so playback can run up to about that long past the
                        // end.
                        handler.postDelayed(this, 50);
                    }
                }
            }
        });
    }

    private void saveTrimmed() {
        int start = startBar.getProgress();
        int end = endBar.getProgress();
        // Equal bars would keep nothing, so they are refused as well.
        if (end <= start) {
            Toast.makeText(this, "The end must come after the start", Toast.LENGTH_SHORT).show();
            return;
        }
        if (player.isPlaying()) {
            player.pause();
        }
        // Written to the cache rather than straight over the source, which the job is reading; the
        // time in the name keeps repeated saves apart.
        File trimmed = new File(getCacheDir(), System.currentTimeMillis() + "_trim_temp_.wav");
        // Start and end go in as the bars' milliseconds.
        Data input = new Data.Builder()
                .putString("key_in put_path", audioFile.getAbsolutePath())
                .putString("key_output_path", trimmed.getAbsolutePath())
                .putInt("key_file_edit_feat", 1)
                .putInt("key_segment_start", start)
                .putInt("key_segment_end", end)
                .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(BraveVelFileEdit.class)
                .setInputData(input).build();
        WorkManager workManager = WorkManager.getInstance(this);
        workManager.enqueue(request);
        // Observed with this activity as owner, so updates stop once it is destroyed; every state
        // change calls onTrimFinished.
        workManager.getWorkInfoByIdLiveData(request.getId())
                .observe(this, info -> onTrimFinished(info, trimmed));
    }

    /**
     * A trim that wrote nothing leaves the file as it was.
     */
    private void onTrimFinished(WorkInfo info, File trimmed) {
        // Enqueued and running states arrive here too and are ignored; success, failure and
        // cancellation all count as finished.
        if (info == null || !info.getState().isFinished()) {
            return;
        }
        try {
            // A file that does not exist also has length 0, so a job that failed before writing
            // ends up here too.
            if (trimmed.length() == 0) {
                throw new IOException("empty result");
            }
            FileUtils.copyFile(trimmed, audioFile);
            setResult(Activity.RESULT_OK);
        } catch (IOException e) {
            Toast.makeText(this, "Trimming failed", Toast.LENGTH_SHORT).show();
        }
        // The temporary file is removed whatever the outcome and the screen closes; without
        // RESULT_OK the caller sees RESULT_CANCELED.
        FileUtils.deleteQuietly(trimmed);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the preview loop so it cannot reach the released player.
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
