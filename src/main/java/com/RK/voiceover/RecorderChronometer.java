/*
 * Shows the time elapsed since base as minutes, seconds and tenths. While the view is both visible
 * and started, a handler message that reposts itself refreshes the text every 100 ms. pause keeps
 * the elapsed time as a negative offset, and start or resume rebuild base from it, so counting
 * continues from where it stopped; reset clears both.
 */
package com.RK.voiceover;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.Locale;

public class RecorderChronometer extends AppCompatTextView {
    private final String timeFormat = "%02d:%02d.%02d"; // minutes:seconds.tenths
    private long base;
    private boolean visible;
    private boolean started;
    private boolean running;
    private long offset = 0;
    private Handler handler;

    public RecorderChronometer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecorderChronometer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Each message redraws the text and posts the next message 100 ms later; the chain ends at
        // the first message that finds started false.
        handler = new Handler() {
            @Override
            public void handleMessage(Message m) {
                if (started) {
                    updateText(SystemClock.elapsedRealtime());
                    sendMessageDelayed(Message.obtain(), 100);
                }
            }
        };

        resetBase();
    }

    private void resetBase() {
        base = SystemClock.elapsedRealtime();
        updateText(base);
    }

    private void updateTicking() {
        boolean running = visible && started;
        if (running != this.running) {
            if (running) {
                updateText(SystemClock.elapsedRealtime());
                handler.sendMessageDelayed(Message.obtain(), 100);
            }
            this.running = running;
        }
    }

    private synchronized void updateText(long now) {
        long millis = now - this.base;
        // Example: 75,340 ms gives (75,340 mod 3,600,000) / 60,000 = 1 minute, (75,340 mod 60,000)
        // / 1000 = 15 seconds and 340 / 100 = 3 tenths, shown as "01:15.03". Minutes start again
        // from 0 after each full hour.
        String text = String.format(Locale.US, "%02d:%02d.%02d",
                (int) ((millis % (60 * 60 * 1000)) / (1000 * 60)),
                (int) ((millis % (60 * 1000)) / 1000),
                (int) millis % 1000 / 100); // tenths of a second
        this.setText(text);
    }

    public void pause() {
        // The offset is base minus now, which is minus the elapsed time. With base 1,000 and now
        // 6,000 the offset is -5,000, and a later resume sets base to now - 5,000, so the display
        // continues at 5 s.
        offset = this.getBase() - SystemClock.elapsedRealtime();
        started = false;
    }

    public void resume() {
        // pause leaves running true, so it is cleared here; otherwise updateTicking would see no
        // change and would not post a new tick.
        if (running) {
            running = false;
        }
        started = true;
        setBase(SystemClock.elapsedRealtime() + offset);
        updateTicking();
    }

    public void start() {
        started = true;
        setBase(SystemClock.elapsedRealtime() + offset);
        updateTicking();
    }

    public void reset() {
        started = false;
        updateTicking();
        long now = SystemClock.elapsedRealtime();
        setBase(now);
        updateText(now);
        offset = 0;
    }

    public long getBase() {
        return base;
    }

    public void setBase(long base) {
        this.base = base;
        updateText(SystemClock.elapsedRealtime());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        visible = false;
        updateTicking();
        // Removes any tick still queued, so the loop does not keep updating a detached view.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        visible = visibility == VISIBLE;
        updateTicking();
    }
}
