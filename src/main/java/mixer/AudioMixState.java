/*
 * Holds session state in static fields shared by every screen in the process; only
 * hasBackgroundTrack is volatile, and there is no locking. The two getters choose a file by which
 * fields are set: getEncoderInputFile falls back to getInputFile when there is no background
 * track. reset only forgets file references. discard deletes a superseded file unless it is the
 * recorder's.
 */
package mixer;

import java.io.File;

import org.apache.commons.io.FileUtils;

/**
 * Process-wide mix state of a session over a backing track (sing-along, recorder with
 * background, mixer result): the files passed from the recorder to the editor, its filters and
 * its encoders, and the volumes, offsets and end-of-track choice of the mix.
 */
public class AudioMixState {
    /**
     * A backing track was picked for the current session.
     */
    public static boolean active;
    /**
     * The vocal was recorded apart from the backing track (headset), so the two are mixed.
     */
    public static volatile boolean hasBackgroundTrack;

    /**
     * The backing track.
     */
    public static File karaokeFile;
    /**
     * The raw vocal recording.
     */
    public static File vocalFile;
    /**
     * The vocal as it reached the editor, before any edit.
     */
    public static File recordedTrack;
    /**
     * The latest edit or filter result of the vocal; null while unedited.
     */
    public static File editedTrack;
    /**
     * The latest mix of the vocal (or its edit) with the backing track.
     */
    public static File mixedTrack;
    /**
     * The first mix of the unedited vocal with the backing track, shown as the preview.
     */
    public static File mixedFile;
    /**
     * The preview written by the last filter run.
     */
    public static File previewFile;

    /**
     * Default gains: the vocal at full level and the backing track at half.
     */
    public static float vocalVolume = 1.0f;
    public static float backgroundVolume = 0.5f;
    /**
     * Sync factor of the vocal, in samples.
     */
    public static int vocalOffset;
    /**
     * Delay of the backing track in ms; negative starts it early.
     */
    public static int backgroundOffset;
    public static int chorusLevel = 1;

    /**
     * What happens when the backing track ends: exactly one is set by the settings screen.
     * saveOnKaraoke plays the track again from the start.
     */
    public static boolean stopOnKaraoke;
    /**
     * Continuing is the default end-of-track choice until the settings screen changes it.
     */
    public static boolean continueOnKaraoke = true;
    public static boolean saveOnKaraoke;

    private AudioMixState() {
    }

    /**
     * The editor's input: the latest edit once one exists, otherwise the recorded vocal.
     */
    public static File getInputFile() {
        // For example, with recordedTrack a.wav and editedTrack null this returns a.wav; after one
        // edit to b.wav it returns b.wav.
        return editedTrack == null ? recordedTrack : editedTrack;
    }

    /**
     * What the encoders save: the mix when there is a background track, else the editor's input.
     */
    public static File getEncoderInputFile() {
        // While hasBackgroundTrack is true this returns mixedTrack even when it is still null, so
        // callers must not read it before a mix exists.
        return hasBackgroundTrack ? mixedTrack : getInputFile();
    }

    /**
     * Forgets the session's files; volumes, offsets and the end-of-track choice stay.
     */
    public static void reset() {
        // The files themselves stay on disk; only the references are cleared.
        karaokeFile = null;
        vocalFile = null;
        recordedTrack = null;
        editedTrack = null;
        mixedTrack = null;
        mixedFile = null;
        previewFile = null;
    }

    /**
     * Deletes a superseded input file; the recorder's rec_vocal.wav is always kept.
     */
    public static void discard(File file) {
        // Matches by name only, so a rec_vocal.wav in any directory is kept. A null file throws
        // NullPointerException. deleteQuietly removes directories recursively and ignores
        // failures.
        if (!file.getName().equals("rec_vocal.wav")) {
            FileUtils.deleteQuietly(file);
        }
    }
}
