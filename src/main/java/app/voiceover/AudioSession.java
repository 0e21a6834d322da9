/*
 * Holds the current session's audio file references in one lazily created shared instance, next to
 * static values that any class can read or change. Code reaches the instance through getInstance.
 * getActiveFile prefers the mixed file and falls back to the vocal file, and resetFiles clears
 * both, so getActiveFile returns null afterwards.
 */
package app.voiceover;

import org.apache.commons.io.FileUtils;

import java.io.File;

public class AudioSession {
    private static AudioSession instance;

    public File lastRecording;

    public File tempFile;

    public File vocalFile;
    public File mixedFile;
    public File currentTrack;

    public File backupFile;

    public File exportFile;
    public Boolean hasChanges;
    public static int frameCount;
    /**
     * Offset in ms of the first (voice) track in a mix; frameCount is the background's.
     */
    public static int fadeOut;

    private AudioSession() {
        lastRecording = null;
        vocalFile = null;
        mixedFile = null;
        currentTrack = null;
        backupFile = null;
        exportFile = null;
        hasChanges = false;
        tempFile = null;
    }

    public static AudioSession getInstance() {
        if (instance==null) {
            instance = new AudioSession();
        }

        return instance;
    }

    public static int sampleRate;
    public static float scaleX = 1;
    public static float scaleY = 1;

    public static float defaultPivotX = 0.5f;
    public static float defaultPivotY = 0.5f;

    public static File getActiveFile() {
        // With mixedFile null and vocalFile set to a recording, the recording is returned; once a
        // mix is assigned, the mix wins.
        return (getInstance().mixedFile == null) ? getInstance().vocalFile : getInstance().mixedFile;
    }

    public static void deleteTempFile(File audioFile) {
        // Only the bare file name is compared, not its folder, so any file with one of these three
        // names survives; deleteQuietly reports no failure to the caller.
        if (audioFile.getName().equals("rec_vocal.wav") || audioFile.getName().equals("sa_mix.wav") || audioFile.getName().equals("demuxed_audio.wav")) {
            // Keep the working files
        } else {
            FileUtils.deleteQuietly(audioFile);
        }
    }

    // Reset Files
    public static void resetFiles() {
        // Other fields such as currentTrack and lastRecording keep their values.
        getInstance().mixedFile = null;
        getInstance().vocalFile = null;
    }
}
