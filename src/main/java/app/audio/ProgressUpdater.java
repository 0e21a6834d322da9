/*
 * Polls the fragment's MediaPlayer every 100 ms on the adapter's handler. Each poll copies the
 * duration and current position into the row's seek bar, the fragment's progress field and the
 * time label. It stops rescheduling once the player is null.
 */
package app.audio;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

class ProgressUpdater implements Runnable {
    final PlayButtonListener listener;

    ProgressUpdater(PlayButtonListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (listener.adapter.getFragment().mediaPlayer !=null) {
            listener.holder.progressBar.setMax(listener.adapter.getFragment().mediaPlayer.getDuration());
            listener.adapter.getFragment().progress = listener.adapter.getFragment().mediaPlayer.getCurrentPosition();
            listener.holder.progressBar.setProgress((int)listener.adapter.getFragment().progress);
            listener.adapter.handler.postDelayed(this, 100);

            // Shows minutes and leftover seconds without padding: 75000 ms is 1 minute and 75 - 60
            // = 15 seconds, "1:15", and 65000 ms shows as "1:5".
            listener.holder.timeView.setText(String.format(Locale.US, "%d:%d",
                    TimeUnit.MILLISECONDS.toMinutes((long) listener.adapter.getFragment().progress),
                    TimeUnit.MILLISECONDS.toSeconds((long) listener.adapter.getFragment().progress) -
                            TimeUnit.MINUTES.toSeconds(
                                    TimeUnit.MILLISECONDS.toMinutes((long) listener.adapter.getFragment().progress))
            ));
        }
    }
}
