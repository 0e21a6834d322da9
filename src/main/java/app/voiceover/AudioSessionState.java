/*
 * Keeps a single lazily created instance of mutable session fields (progress, an enabled flag, a
 * preview file) that callers share through getInstance.
 */
package app.voiceover;

import java.io.File;

public class AudioSessionState {
    private static AudioSessionState instance;
    public int progress = 0;
    public static int counter = 0;
    public boolean enabled = false;
    public File previewFile;

    private AudioSessionState() {}

    public static AudioSessionState getInstance() {
        if (instance == null) {
            instance = new AudioSessionState();
        }
        return instance;
    }
}
