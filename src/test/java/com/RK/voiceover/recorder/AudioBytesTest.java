package com.RK.voiceover.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.RK.voiceover.AudioActivity;
import com.RK.voiceover.R;
import com.RK.voiceover.audioByte.service.AudioByteService;

import app.state2.SharedValue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Audio Bytes, which AudioActivity opens for key_audio_ops 4 (no screen of the program sends it):
 * app.ui.recorder.AudioRecorderFragment over AudioByteService.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioBytesTest {
    private RecorderKit kit;

    @After
    public void tearDown() throws Exception {
        kit.release();
    }

    /** Waits for the worker that the screen started to deliver its result. */
    private void await(File file) throws InterruptedException {
        for (int i = 0; i < 200 && file.length() <= 44; i++) {
            Thread.sleep(20);
            kit.idle();
        }
        kit.idle();
    }

    @Test
    public void aClipIsRecordedTurnedIntoAnEffectPlayedAndShared() throws Exception {
        SharedValue.setValue(0);
        kit = new RecorderKit(AudioByteService.class);
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        AudioActivity activity = kit.start(4);
        View screen = kit.shown(activity, "FRAGMENT_AUDIO_BYTE").getView();
        screen.findViewById(R.id.record_button).performClick();
        kit.idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.stop_button).getVisibility());
        kit.record(3000);
        screen.findViewById(R.id.stop_button).performClick();
        kit.idle();
        assertTrue(shadowOf(kit.service(AudioByteService.class)).isForegroundStopped());

        File effect = new File(kit.app.getCacheDir(), "audioByte.wav");
        await(effect);
        assertTrue(effect.length() > 44 + 176400);
        assertTrue(players.get(players.size() - 1).isPlaying());

        RecyclerView share = screen.findViewById(R.id.share_menu);
        share.measure(0, 0);
        share.layout(0, 0, 1080, 300);
        RecyclerView.ViewHolder more = share.findViewHolderForAdapterPosition(share.getAdapter().getItemCount() - 1);
        more.itemView.findViewById(R.id.movie_share_target_icon).performClick();
        File clip = new File(kit.app.getExternalCacheDir(), "audiobyte.m4a");
        await(clip);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(clip), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(clip.length() > 0);
    }
}
