/*
 * Holds the editor's state in static fields shared between screens: the pair of markers in
 * milliseconds, the range bar and the preview player, each set by whichever screen owns it.
 * setEditorInputWaveform loads a new input, fitting the markers inside it before drawing the bar,
 * and resetEditorMarker widens them to the whole file; both work without a range bar. UpdateInput
 * and resetInputOutput pass straight through to EditorSettings.
 */
package com.RK.voiceover;

import android.content.Context;
import android.media.MediaPlayer;
import app.format.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * The older voice-over editor's shared state, reached statically by its filters, mixers and
 * dialogs: the range markers, the preview player and the range bar of the screen that shows the
 * editor. Its files are EditorSettings' (mEditorInput, mEditorOutput).
 */
public final class vo_Editor {

    /**
     * The editor screen's range bar, set by that screen; null before.
     */
    public static RangeSeekBar voEditorRangeSeekBar;
    /**
     * Start and end of the selected range in milliseconds of the editor input.
     */
    public static int RangeSeekbarMinMarker;
    /**
     * A value of 0 or less counts as unset, and setEditorInputWaveform then moves it to the file's
     * end.
     */
    public static int RangeSeekbarMaxMarker;
    /**
     * The editor's preview player, set by the screen while it plays; null otherwise.
     */
    public static MediaPlayer voEditorPlayer;

    /**
     * Only static members, so the class is never instantiated.
     */
    private vo_Editor() {
    }

    /**
     * The file to edit next: the last output, or the input while nothing has been applied.
     */
    public static File UpdateInput() {
        return EditorSettings.UpdateInput();
    }

    /**
     * Drops the editor's input and output, so the next project starts without them.
     */
    public static void resetInputOutput() {
        EditorSettings.resetInputOutput();
    }

    /**
     * Stops and releases the preview player when it is playing.
     */
    public static void stopEditorPlayerIfPlaying() {
        // A paused player is not playing, so it is left as it is.
        if (voEditorPlayer != null && voEditorPlayer.isPlaying()) {
            voEditorPlayer.stop();
            voEditorPlayer.release();
            // Set to null after release, so a second call finds no player to stop.
            voEditorPlayer = null;
        }
    }

    /**
     * Takes the file as the editor's input: the end marker is kept when it lies inside the file,
     * else it goes to the file's end, the range bar (when a screen has set it) draws the file's
     * waveform with the markers as its thumbs, and the path is saved for session recovery.
     * Returns false, changing nothing, for a null or missing file.
     */
    public static boolean setEditorInputWaveform(File inputFile) {
        if (inputFile == null || !inputFile.exists())
            return false;

        // The Long milliseconds are narrowed to int for the bar and the markers.
        int duration = AppUtils.getMediaDuration(inputFile).intValue();
        // For example, with a 30000 ms file, a max of 0 or 45000 becomes 30000, while a max of
        // 20000 is kept.
        if (RangeSeekbarMaxMarker <= 0 || RangeSeekbarMaxMarker > duration)
            RangeSeekbarMaxMarker = duration;
        // min is kept unless it now lies past max; for example, a min of 40000 against a new max
        // of 30000 drops to 0.
        if (RangeSeekbarMinMarker > RangeSeekbarMaxMarker)
            RangeSeekbarMinMarker = 0;

        if (voEditorRangeSeekBar != null) {
            try {
                // The bar reads the waveform from this stream, and the thumbs are set only after
                // setMax and start.
                voEditorRangeSeekBar.setAudio(new FileInputStream(inputFile));
                voEditorRangeSeekBar.setMax(duration);
                voEditorRangeSeekBar.start();
                voEditorRangeSeekBar.setMinThumbValue(RangeSeekbarMinMarker);
                voEditorRangeSeekBar.setMaxThumbValue(RangeSeekbarMaxMarker);
            } catch (IOException e) {
                // A file that cannot be opened leaves the bar as it was, but the markers stay
                // changed, the path is still saved and true is returned.
                e.printStackTrace();
            }
        }

        // RecoverSession reads this path back after a crash.
        if (AudioActivity.appContext != null) {
            AudioActivity.appContext.getSharedPreferences(VoiceOverConstants.SHARED_PREF_NAME,
                    Context.MODE_PRIVATE).edit()
                    .putString("recovery_editor_input", inputFile.getAbsolutePath()).apply();
        }
        return true;
    }

    /**
     * Puts the markers, and the range bar's thumbs when a screen has set it, back to the whole
     * file (0 to its length in milliseconds) and stops the preview.
     */
    public static void resetEditorMarker(File inputFile) {
        RangeSeekbarMinMarker = 0;
        // For a null or missing file getMediaDuration gives 0, so both markers become 0.
        RangeSeekbarMaxMarker = AppUtils.getMediaDuration(inputFile).intValue();
        if (voEditorRangeSeekBar != null) {
            voEditorRangeSeekBar.setMinThumbValue(RangeSeekbarMinMarker);
            voEditorRangeSeekBar.setMaxThumbValue(RangeSeekbarMaxMarker);
        }
        stopEditorPlayerIfPlaying();
    }
}
