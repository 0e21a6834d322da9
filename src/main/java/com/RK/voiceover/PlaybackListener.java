/*
 * Callbacks a playback source uses to report progress and completion.
 */
package com.RK.voiceover;

public interface PlaybackListener {

    void onProgress(int progress);
    void onCompletion();
}
