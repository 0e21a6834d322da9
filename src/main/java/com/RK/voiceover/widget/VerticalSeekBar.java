/*
 * Swaps width and height when measured and resized, so the base SeekBar lays itself out along the
 * view's height, then rotates the canvas to draw it upright. Touches are read here instead of by
 * the base class, turned into progress from their height and applied through setProgress. The base
 * class only ever holds an internal relay listener. The caller's listener is kept in a field, and
 * the relay forwards to it with a touching flag folded into fromUser.
 */
package com.RK.voiceover.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * A SeekBar turned upright for the equalizer bands: the bottom is 0 and the top is the maximum.
 * It is drawn rotated and reads touches by their height. Changes made by touch reach the
 * listener with fromUser true, like a plain SeekBar's.
 */
public class VerticalSeekBar extends AppCompatSeekBar {

    private SeekBar.OnSeekBarChangeListener changeListener;
    /**
     * Set only around setProgressFromTouch's call to setProgress, so the relay can tell those
     * changes apart from changes made by code.
     */
    private boolean touching;

    public VerticalSeekBar(Context context) {
        super(context);
        relayChanges();
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        relayChanges();
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        relayChanges();
    }

    /**
     * The base class reports every change to this relay, which marks the ones made by a touch as
     * coming from the user.
     */
    private void relayChanges() {
        // Set on super because this class's own setOnSeekBarChangeListener only stores the
        // listener.
        super.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (changeListener != null) {
                    // setProgress reports fromUser as false, so without the flag, touch changes
                    // would look like changes made by code.
                    changeListener.onProgressChanged(seekBar, progress, fromUser || touching);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (changeListener != null) {
                    changeListener.onStartTrackingTouch(seekBar);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (changeListener != null) {
                    changeListener.onStopTrackingTouch(seekBar);
                }
            }
        });
    }

    @Override
    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        changeListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The base class takes the height as its width, so the track length and the thumb position
        // follow the upright length.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // The base measures with the specs swapped, and its result is swapped back so that the
        // parent sees a tall, narrow view.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Rotating by -90 and shifting by the height maps the base's left end to the bottom and
        // its right end to the top, so 0 is drawn at the bottom.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    /**
     * Also moves the thumb, which the base class places by its unrotated width.
     */
    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // A disabled bar leaves the touch unhandled, for other views to take.
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                if (changeListener != null) {
                    changeListener.onStartTrackingTouch(this);
                }
                setProgressFromTouch(event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                setProgressFromTouch(event.getY());
                break;
            case MotionEvent.ACTION_UP:
                setProgressFromTouch(event.getY());
                setPressed(false);
                if (changeListener != null) {
                    changeListener.onStopTrackingTouch(this);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled touch keeps the last progress and does not move to the final
                // position.
                setPressed(false);
                if (changeListener != null) {
                    changeListener.onStopTrackingTouch(this);
                }
                break;
        }
        return true;
    }

    /**
     * The top edge gives the maximum and the bottom edge 0; for example y 25 on a bar 100 high
     * with maximum 20 gives 15.
     */
    private void setProgressFromTouch(float y) {
        int height = getHeight();
        // Before layout there is no height to divide by, so the touch changes nothing.
        if (height <= 0) {
            return;
        }
        int progress = getMax() - Math.round(getMax() * y / height);
        touching = true;
        // Touches above or below the bar are clamped; for example, y -10 on a bar 100 high with
        // maximum 20 gives 22, which is kept at 20.
        setProgress(Math.max(0, Math.min(getMax(), progress)));
        touching = false;
    }
}
