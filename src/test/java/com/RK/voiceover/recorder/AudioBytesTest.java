/*
 * Records a clip on the Audio Bytes screen through RecorderKit and checks the service leaves the
 * foreground on stop. It then waits for the effect WAV that a worker writes to the cache folder
 * and checks that the newest player is playing it. Finally it taps the last share target and
 * checks that the chooser's stream URI reads as many bytes as the exported m4a.
 */
package com.RK.voiceover.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.RK.voiceover.AudioActivity;
import com.RK.voiceover.R;
import com.RK.voiceover.audioByte.service.AudioByteService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Audio Bytes, which AudioActivity opens for key_audio_ops 4 (no screen of the program sends it):
 * app.ui.recorder.AudioRecorderFragment over AudioByteService.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioBytesTest {
    /**
     * Created inside the test; tearDown calls end on it.
     */
    private RecorderKit kit;

    @After
    public void tearDown() throws Exception {
        kit.end();
    }

    /** Waits for the worker that the screen started to deliver its result. */
    private void await(File file) throws InterruptedException {
        // A file of 44 bytes or fewer, no more than a WAV header, counts as not yet written; up to
        // 200 rounds of 20 ms, about 4 s.
        for (int i = 0; i < 200 && file.length() <= 44; i++) {
            Thread.sleep(20);
            kit.idle();
        }
        // A last idle runs callbacks posted after the file grew.
        kit.idle();
    }

    @Test
    public void aClipIsRecordedTurnedIntoAnEffectPlayedAndShared() throws Exception {
        kit = new RecorderKit(AudioByteService.class);
        kit.open(4, "FRAGMENT_AUDIO_BYTE");
        kit.click(R.id.record_button);
        assertEquals(View.VISIBLE, kit.screen.findViewById(R.id.stop_button).getVisibility());
        kit.record(3000);
        kit.click(R.id.stop_button);
        assertTrue(shadowOf(kit.service(AudioByteService.class)).isForegroundStopped());

        File effect = new File(kit.app.getCacheDir(), "audioByte.wav");
        await(effect);
        // Requires more than 176400 bytes beyond a 44-byte header.
        assertTrue(effect.length() > 44 + 176400);
        // The kit's most recently created player is the one expected to play the effect.
        assertTrue(kit.players.get(kit.players.size() - 1).isPlaying());

        RecyclerView share = kit.screen.findViewById(R.id.share_menu);
        // Laying out creates the view holders that findViewHolderForAdapterPosition needs; the
        // last position is the share target tapped.
        share.measure(0, 0);
        share.layout(0, 0, 1080, 300);
        RecyclerView.ViewHolder more = share.findViewHolderForAdapterPosition(share.getAdapter().getItemCount() - 1);
        more.itemView.findViewById(R.id.movie_share_target_icon).performClick();
        File clip = new File(kit.app.getExternalCacheDir(), "audiobyte.m4a");
        await(clip);
        Intent chooser = shadowOf(kit.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream goes through the app's own provider authority, and reading it must yield the
        // exported clip's full length.
        assertEquals("com.RK.voiceover.provider", shared.getAuthority());
        assertTrue(clip.length() > 0);
        assertEquals(clip.length(), kit.app.getContentResolver().openInputStream(shared).readAllBytes().length);
    }
}
