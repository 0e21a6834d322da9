/*
 * Static holders through which the recorder screen and its source and quality dialogs share
 * widgets and the background music volume, with no instance ever created.
 */
package com.RK.voiceover;

import android.widget.ImageButton;
import android.widget.TextView;

/**
 * The older recorder screen's shared widgets: the labels and buttons of the audio source and
 * quality, which the source and quality dialogs update after a choice. The screen that shows them
 * sets them; each is null before.
 */
public final class vo_Recorder {

    public static TextView tvAudioSource;
    public static TextView tvAudioSourceSelected;
    public static TextView tvAudioQuality;
    public static TextView tvAudioQualitySelected;
    public static ImageButton ibAudioSource;
    public static ImageButton ibAudioSourceSelected;
    public static ImageButton ibAudioQuality;
    public static ImageButton ibAudioQualitySelected;

    /**
     * Only static members; this constructor and the nested class's constructor keep both classes
     * from being instantiated.
     */
    private vo_Recorder() {
    }

    /**
     * The background music the recorder plays under the voice.
     */
    public static final class BackgroundMusicProperty {
        /**
         * Volume from 0.01 to 1.0; half by default.
         */
        public static float mBackgroundVolume = 0.5f;

        private BackgroundMusicProperty() {
        }
    }
}
