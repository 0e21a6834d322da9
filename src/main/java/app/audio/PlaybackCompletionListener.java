/*
 * When playback completes, sets the clicked row's button back to the play icon and leaves the
 * player alone.
 */
package app.audio;

import com.RK.voiceover.R;
import android.media.MediaPlayer;

class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    final PlayButtonListener listener;

    PlaybackCompletionListener(PlayButtonListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        listener.holder.playButton.setBackgroundResource(R.drawable.play);
    }
}
