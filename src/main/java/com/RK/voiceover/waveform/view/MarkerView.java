/*
 * A focusable image view that keeps no position of its own. Every touch, focus gain, arrow key and
 * draw is forwarded to one MarkerListener, which decides where the selection and the marker go.
 * Without a listener, touches and key presses go to ImageView's own handling. The only state kept
 * is a key-press count that speeds up held arrow keys and is cleared on any key release.
 */
package com.RK.voiceover.waveform.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * A draggable start or end marker over the waveform. Drags, focus and arrow keys are handed to
 * the listener, which moves the selection and lays the marker out again.
 */
public class MarkerView extends ImageView {

    /**
     * Receives the marker's gestures. Touch positions are raw screen x values, so they stay
     * comparable while the marker itself moves.
     */
    public interface MarkerListener {
        void markerTouchStart(MarkerView marker, float x);

        void markerTouchMove(MarkerView marker, float x);

        void markerTouchEnd(MarkerView marker);

        void markerFocus(MarkerView marker);

        /** Moves the marker left by step pixels (an arrow key). */
        void markerLeft(MarkerView marker, int step);

        /** Moves the marker right by step pixels (an arrow key). */
        void markerRight(MarkerView marker, int step);

        void markerEnter(MarkerView marker);

        void markerKeyUp();

        /** Called after each draw of the marker. */
        default void markerDraw() {
        }
    }

    private MarkerListener listener;
    /**
     * Counts key-down events since the last key up; each repeat of a held key counts.
     */
    private int keyPresses;

    public MarkerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Focusable so that arrow keys reach onKeyDown.
        setFocusable(true);
    }

    public void setListener(MarkerListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Focus is requested first, so an unfocused marker reports markerFocus before
                // markerTouchStart.
                requestFocus();
                listener.markerTouchStart(this, event.getRawX());
                break;
            case MotionEvent.ACTION_MOVE:
                listener.markerTouchMove(this, event.getRawX());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A cancelled touch ends the drag just as a lift does.
                listener.markerTouchEnd(this);
                break;
        }
        // Consuming every event, the down included, keeps the following moves and the lift coming
        // to this view.
        return true;
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // Losing focus tells the listener nothing.
        if (gainFocus && listener != null) {
            listener.markerFocus(this);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (listener != null) {
            listener.markerDraw();
        }
    }

    /**
     * A held arrow key moves faster the longer it is held: the step is the square root of the
     * presses so far, so 1 for the first, 2 from the fourth, 3 from the ninth.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (listener == null) {
            return super.onKeyDown(keyCode, event);
        }
        // Every key counts, including keys the switch below does not handle.
        keyPresses++;
        int step = (int) Math.sqrt(keyPresses);
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                listener.markerLeft(this, step);
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                listener.markerRight(this, step);
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                listener.markerEnter(this);
                return true;
        }
        // Other keys go to ImageView's own handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The release of any key restarts the speed-up at step 1.
        keyPresses = 0;
        if (listener != null) {
            listener.markerKeyUp();
        }
        return super.onKeyUp(keyCode, event);
    }
}
