package app.media;

import com.RK.voiceover.soundfile.SoundFile;

/**
 * The audio file extensions the pickers list: the ones the editors' waveform can decode.
 */
public final class MediaExtensions {

    private MediaExtensions() {
    }

    /**
     * Lower-case extensions without the dot, for example "mp3" and "wav".
     */
    public static String[] getExtensions() {
        return SoundFile.getSupportedExtensions();
    }
}
