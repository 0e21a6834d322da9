/*
 * Handles a recording row's play button and drives the fragment's shared MediaPlayer. A player
 * that is playing is paused, and the row shows the play icon. Otherwise playFile starts or resumes
 * playback, the icon becomes pause, a ProgressUpdater starts polling and a
 * PlaybackCompletionListener is installed.
 */
package app.audio;

import com.RK.voiceover.R;
import android.view.View;

class PlayButtonListener implements View.OnClickListener {
    final RecordingListFragment.RecordingAdapter adapter;
    final RecordingListFragment.RecordingAdapter.RecordingViewHolder holder;

    PlayButtonListener(RecordingListFragment.RecordingAdapter adapter, RecordingListFragment.RecordingAdapter.RecordingViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        if (adapter.getFragment().mediaPlayer != null && adapter.getFragment().mediaPlayer.isPlaying()) {
            adapter.getFragment().togglePlayback();
            holder.playButton.setBackgroundResource(R.drawable.play);
        }
        else {
            adapter.getFragment().playFile(holder.file);
            holder.playButton.setBackgroundResource(R.drawable.pause);

            adapter.getFragment().getActivity().runOnUiThread(new ProgressUpdater(this));

            // This replaces the completion listener that playFile just set, so on completion only
            // the row's icon is reset.
            if (adapter.getFragment().mediaPlayer !=null)
                adapter.getFragment().mediaPlayer.setOnCompletionListener(new PlaybackCompletionListener(this));
        }
    }
}
