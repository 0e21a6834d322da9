/*
 * Tests the track merger opened with key_audio_ops 2. setUp registers a 1 s and a 2 s tone in a
 * media store provider, and tests add them through the picker with btn_add. dragFirstBelowSecond
 * feeds raw touch events to the track list so its drag handler moves the first row below the
 * second. After btn_apply the joined WAV becomes the session's vocal file and the editor opens.
 * Row lookups go through tracks(), which lays the list out again on every call.
 */
package app.voiceover;

import static com.RK.voiceover.AudioScreens.idle;
import static com.RK.voiceover.AudioScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.RK.voiceover.AudioActivity;
import com.RK.voiceover.AudioScreens;
import com.RK.voiceover.MediaStoreProvider;
import com.RK.voiceover.R;
import com.RK.voiceover.TestSetup;
import com.RK.voiceover.worker.AudioWorkersTest.Wav;

import app.bravevel.BraveVelFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;

/** The merger (key_audio_ops 2): device tracks added, reordered by dragging, joined and edited. */
@RunWith(RobolectricTestRunner.class)
public class MergerTest {
    private Context context;
    private AudioActivity activity;
    private View merger;
    private File first;
    private File second;

    @After
    public void tearDown() {
        AudioScreens.endSession();
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // No players are checked here, so prepare gets a new list that is not kept.
        AudioScreens.prepare(context, new java.util.ArrayList<>());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        MediaStoreProvider media = MediaStoreProvider.install();
        File songs = new File(context.getExternalFilesDir(null), "Music");
        // Intro lasts 1 s and Story 2 s, so the join must be 3 s, with the seam at 2 s once Story
        // comes first.
        first = TestSetup.writeTone(new File(songs, "intro.wav"), 1000, 2, 660);
        second = TestSetup.writeTone(new File(songs, "story.wav"), 2000, 2, 330);
        media.add(first, "Intro", 0);
        media.add(second, "Story", 0);
        activity = AudioScreens.start(context, 2);
        merger = AudioScreens.screen(activity, "FRAGMENT_TAG_MERGE").requireView();
    }

    private RecyclerView tracks() {
        RecyclerView list = merger.findViewById(R.id.track_list);
        // Exact specs give the list a fixed 1080 by 1500 px size, so its rows get laid out and
        // positioned.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1500, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1500);
        return list;
    }

    /** A long press on the first row, then a drag below the second, as ItemTouchHelper reads it. */
    private void dragFirstBelowSecond() {
        RecyclerView list = tracks();
        View row = list.getChildAt(0);
        float x = row.getWidth() / 2f;
        float y = row.getHeight() / 2f;
        // All events share t as their down time, making them one gesture.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Moving the clock 600 ms ahead before idling lets the long press fire, which starts the
        // drag.
        ShadowSystemClock.advanceBy(Duration.ofMillis(600));
        shadowOf(Looper.getMainLooper()).idle();
        // Ten moves of a fifth of a row height each reach two rows down; laying out after each
        // move lets the list shift rows as the dragged one passes them.
        for (int step = 1; step <= 10; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x, y + step * row.getHeight() * 0.2f, 0));
            tracks();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The up event lands two row heights below the start, past the second row's centre.
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + row.getHeight() * 2, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String title(int position) {
        return ((TextView) tracks().findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.text_title)).getText().toString();
    }

    @Test
    public void reorderedTracksAreJoinedInTheirNewOrderAndOpenTheEditor() throws Exception {
        merger.findViewById(R.id.btn_add).performClick();
        AudioScreens.pickTrack(activity, "Intro");
        merger.findViewById(R.id.btn_add).performClick();
        AudioScreens.pickTrack(activity, "Story");
        // Before the drag, rows follow the order in which tracks were picked.
        assertEquals("Intro", title(0));
        dragFirstBelowSecond();
        assertEquals("Story", title(0));

        merger.findViewById(R.id.btn_apply).performClick();
        waitFor(() -> AudioScreens.screen(activity, "FRAGMENT_TAG_EDITOR") instanceof BraveVelFragment);
        // The join is written to rec_vocal.wav in the cache and becomes the AudioSession's vocal
        // file.
        File joined = new File(context.getCacheDir(), "rec_vocal.wav");
        assertEquals(joined, AudioSession.getInstance().vocalFile);
        Wav merged = Wav.read(joined);
        assertEquals(3.0, merged.seconds(), 0.05);
        // Story's 2 s comes first and matches within 2 up to 1.95 s; Intro then fills 2.05 s to
        // 2.95 s with a peak above 10000, and the 0.05 s gaps leave out the seam.
        assertTrue(merged.maxDifference(Wav.read(second), 0, 1.95) <= 2);
        assertTrue(merged.peak(2.05, 2.95) > 10000);
    }

    @Test
    public void aDoubleTapOnRemoveTakesOutOneTrack() {
        merger.findViewById(R.id.btn_add).performClick();
        AudioScreens.pickTrack(activity, "Intro");
        merger.findViewById(R.id.btn_add).performClick();
        AudioScreens.pickTrack(activity, "Story");
        View remove = tracks().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.remove_btn);
        // Two clicks on the first row's remove button must leave one track, Story.
        remove.performClick();
        remove.performClick();
        assertEquals(1, tracks().getAdapter().getItemCount());
        assertEquals("Story", title(0));
    }

    @Test
    public void joiningNeedsTwoTracks() {
        merger.findViewById(R.id.btn_add).performClick();
        AudioScreens.pickTrack(activity, "Intro");
        merger.findViewById(R.id.btn_apply).performClick();
        idle(0);
        // With a single track, apply shows the screen tagged Notification and does not open the
        // editor.
        assertTrue(AudioScreens.screen(activity, "Notification") != null);
        assertEquals(null, AudioScreens.screen(activity, "FRAGMENT_TAG_EDITOR"));
    }
}
