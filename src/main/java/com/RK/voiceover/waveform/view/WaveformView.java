/*
 * setSoundFile turns the file's frame gains into precomputed height arrays, one per zoom level,
 * ordered from the coarsest at index 0 to the finest. zoomLevel picks one of them, and every pixel
 * position indexes into it. The selection, scroll offset and playback line are all kept in pixels
 * of that level, so zooming rescales them. The conversion methods go between pixels and time using
 * the level's pixels per frame together with the file's sample rate and samples per frame. Until a
 * file is set, only the centre line is drawn.
 */
package com.RK.voiceover.waveform.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.RK.voiceover.soundfile.SoundFile;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the frame gains of a decoded sound file as vertical lines, one per pixel, with the
 * selection between the start and end positions in its own colour and the playback position as
 * a line. Positions are pixels at the current zoom level. Each zoom level doubles the pixels per
 * frame of the one before; the finest shows two pixels per frame. Touches, flings and pinches
 * are handed to the listener, which owns the scrolling and decides when to zoom.
 */
public class WaveformView extends View {

    /**
     * Receives the gestures on the waveform and is told after each draw and each change of the
     * selection.
     */
    public interface WaveformListener {
        void waveformTouchStart(float x);

        void waveformTouchMove(float x);

        void waveformTouchEnd();

        void waveformFling(float velocity);

        void waveformDraw();

        void waveformZoomIn();

        void waveformZoomOut();

        /** Called when setParameters moves the selection's start or end. */
        void onSegmentChanged();

        /** Called when a touch is cancelled instead of ending with a lift. */
        default void waveformRelease() {
        }
    }

    /** Zoom levels with fewer pixels than this are not offered. */
    private static final int MIN_LEVEL_PIXELS = 64;

    private final Paint selectedPaint = new Paint();
    private final Paint unselectedPaint = new Paint();
    private final Paint playbackPaint = new Paint();
    private final Paint centerPaint = new Paint();

    private SoundFile soundFile;
    /**
     * One height array per zoom level, index 0 the coarsest; each value is the height, from 0 to
     * 1, of one pixel.
     */
    private final List<double[]> levelHeights = new ArrayList<>();
    /**
     * Kept in step with levelHeights: the pixels per frame of each level, for example 0.25, 0.5, 1
     * and 2 for four levels.
     */
    private final List<Double> levelPixelsPerFrame = new ArrayList<>();
    private int zoomLevel;
    private int sampleRate;
    private int samplesPerFrame;
    private int offset;
    /**
     * In pixels of the current level; onDraw colours pixels from the start up to, but not
     * including, the end.
     */
    private int selectionStart;
    private int selectionEnd;
    private int playbackPos = -1;
    private float density = 1f;
    private WaveformListener listener;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private float zoomScale;

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(false);
        selectedPaint.setColor(Color.rgb(0x4f, 0xc3, 0xf7));
        unselectedPaint.setColor(Color.rgb(0x60, 0x7d, 0x8b));
        playbackPaint.setColor(Color.WHITE);
        centerPaint.setColor(Color.rgb(0x37, 0x47, 0x4f));
        // Sets the line widths for a density of 1 until the owner passes the real one.
        setDensity(1f);

        gestureDetector = new GestureDetector(context,
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                        if (listener != null) {
                            listener.waveformFling(vx);
                        }
                        // Returning true makes onTouchEvent treat the lift as a fling, so the
                        // listener gets waveformFling instead of waveformTouchEnd for that
                        // gesture.
                        return true;
                    }
                });

        scaleDetector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScaleBegin(ScaleGestureDetector d) {
                        zoomScale = 1f;
                        return true;
                    }

                    /**
                     * A pinch asks for one zoom step each time it has grown or shrunk by 40
                     * percent since the last step.
                     */
                    @Override
                    public boolean onScale(ScaleGestureDetector d) {
                        // For example, factors 1.2 and 1.2 multiply to 1.44, above 1.4, so one
                        // zoom in follows and the count restarts at 1; factors 0.8 and 0.85 give
                        // 0.68, below 0.7, so one zoom out follows.
                        zoomScale *= d.getScaleFactor();
                        if (listener != null && zoomScale > 1.4f) {
                            listener.waveformZoomIn();
                            zoomScale = 1f;
                        } else if (listener != null && zoomScale < 0.7f) {
                            listener.waveformZoomOut();
                            zoomScale = 1f;
                        }
                        return true;
                    }
                });
    }

    public void setListener(WaveformListener listener) {
        this.listener = listener;
    }

    /**
     * Takes a newly decoded file, builds its zoom levels and starts at the coarsest level that
     * still fills the view's width (the finest when none does, one pixel per frame before the
     * view is measured). The selection, offset and playback position are reset.
     */
    public void setSoundFile(SoundFile soundFile) {
        this.soundFile = soundFile;
        sampleRate = soundFile.getSampleRate();
        samplesPerFrame = soundFile.getSamplesPerFrame();
        buildLevels(soundFile.getFrameGains());
        int width = getMeasuredWidth();
        // buildLevels always ends with the one-pixel-per-frame level followed by the two-pixel
        // level, so size - 2 and size - 1 always exist.
        zoomLevel = width > 0 ? levelHeights.size() - 1 : levelHeights.size() - 2;
        // Levels run coarse to fine, so the first one long enough is the coarsest that fills the
        // width; for example, levels of 75, 150, 300 and 600 pixels give level 2 on a view 200
        // wide, while on a view 700 wide none is long enough and level 3 stays.
        for (int i = 0; width > 0 && i < levelHeights.size(); i++) {
            if (levelHeights.get(i).length >= width) {
                zoomLevel = i;
                break;
            }
        }
        offset = 0;
        selectionStart = 0;
        selectionEnd = 0;
        playbackPos = -1;
        invalidate();
    }

    /**
     * Heights from 0 to 1 for every level: the gains are smoothed over three frames and divided
     * by the largest. A coarser level takes the larger of each pair of pixels of the next.
     */
    private void buildLevels(int[] gains) {
        int n = gains.length;
        double[] base = new double[n];
        // Starting the maximum at 1 avoids dividing by zero for a silent file and leaves gains
        // below 1 unstretched.
        double max = 1;
        for (int i = 0; i < n; i++) {
            // Each frame is averaged with the neighbours it has, so the two end frames average
            // only two values; gains 3, 6 and 9 give 4.5, 6 and 7.5, which divided by 7.5 become
            // 0.6, 0.8 and 1.
            double sum = gains[i];
            int count = 1;
            if (i > 0) {
                sum += gains[i - 1];
                count++;
            }
            if (i < n - 1) {
                sum += gains[i + 1];
                count++;
            }
            base[i] = sum / count;
            max = Math.max(max, base[i]);
        }
        for (int i = 0; i < n; i++) {
            base[i] /= max;
        }

        List<double[]> coarser = new ArrayList<>();
        List<Double> coarserScale = new ArrayList<>();
        double[] level = base;
        double scale = 1;
        // Halving stops before a level would drop under MIN_LEVEL_PIXELS; for example, 300 frames
        // give levels of 150 and 75 pixels, and then 37 would be too short.
        while (level.length / 2 >= MIN_LEVEL_PIXELS) {
            double[] half = new double[(level.length + 1) / 2];
            for (int i = 0; i < half.length; i++) {
                // With an odd length the last pixel has no partner; the partner counts as 0, so
                // that pixel keeps its own height.
                double second = 2 * i + 1 < level.length ? level[2 * i + 1] : 0;
                half[i] = Math.max(level[2 * i], second);
            }
            level = half;
            scale /= 2;
            // Inserted at the front so that the list ends up coarsest first.
            coarser.add(0, level);
            coarserScale.add(0, scale);
        }

        // Two pixels per frame: each frame's height, then the midpoint to the next frame; the last
        // frame is repeated.
        double[] fine = new double[n * 2];
        for (int i = 0; i < n; i++) {
            fine[2 * i] = base[i];
            fine[2 * i + 1] = i < n - 1 ? (base[i] + base[i + 1]) / 2 : base[i];
        }

        levelHeights.clear();
        levelPixelsPerFrame.clear();
        levelHeights.addAll(coarser);
        levelPixelsPerFrame.addAll(coarserScale);
        levelHeights.add(base);
        levelPixelsPerFrame.add(1.0);
        levelHeights.add(fine);
        levelPixelsPerFrame.add(2.0);
    }

    public boolean hasSoundFile() {
        return soundFile != null;
    }

    /**
     * True once a sound file has been set and its zoom levels built.
     */
    public boolean isInitialized() {
        return soundFile != null && !levelHeights.isEmpty();
    }

    /**
     * The waveform's length in pixels at the current zoom level.
     */
    public int maxPos() {
        return isInitialized() ? levelHeights.get(zoomLevel).length : 0;
    }

    private double pixelsPerSecond() {
        // For example, with a rate of 44100 and 1024 samples per frame, the level with 2 pixels
        // per frame gives about 86.13 pixels per second.
        return levelPixelsPerFrame.get(zoomLevel) * sampleRate / samplesPerFrame;
    }

    public int secondsToPixels(double seconds) {
        // Adding 0.5 before the cast rounds positive values to the nearest pixel; before a file is
        // set, every conversion returns 0.
        return isInitialized() ? (int) (seconds * pixelsPerSecond() + 0.5) : 0;
    }

    public double pixelsToSeconds(int pixels) {
        return isInitialized() ? pixels / pixelsPerSecond() : 0;
    }

    public int millisecsToPixels(int msecs) {
        // Continuing the example above, 1500 ms gives 129.2, plus 0.5 is 129.7, so pixel 129.
        return isInitialized() ? (int) (msecs * pixelsPerSecond() / 1000.0 + 0.5) : 0;
    }

    public int pixelsToMillisecs(int pixels) {
        return isInitialized() ? (int) (pixels * 1000.0 / pixelsPerSecond() + 0.5) : 0;
    }

    /**
     * Sets the selection and the scroll offset, in pixels. The listener is told when the start
     * or the end has moved.
     */
    public void setParameters(int start, int end, int offset) {
        // Only the selection counts as a change; a new offset alone does not notify the listener.
        boolean changed = start != selectionStart || end != selectionEnd;
        selectionStart = start;
        selectionEnd = end;
        this.offset = offset;
        if (changed && listener != null) {
            listener.onSegmentChanged();
        }
    }

    public int getStart() {
        return selectionStart;
    }

    public int getEnd() {
        return selectionEnd;
    }

    public int getOffset() {
        return offset;
    }

    /**
     * The playback line's position in pixels; -1 hides it.
     */
    public void setPlayback(int pos) {
        playbackPos = pos;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    /**
     * Zooms step by step to the given level, as far as the levels reach.
     */
    public void setZoomLevel(int level) {
        // Each step goes through zoomIn or zoomOut, so the selection and offset are rescaled at
        // every level passed; a level beyond either end stops at the last level there is.
        while (zoomLevel < level && canZoomIn()) {
            zoomIn();
        }
        while (zoomLevel > level && canZoomOut()) {
            zoomOut();
        }
    }

    public boolean canZoomIn() {
        return isInitialized() && zoomLevel < levelHeights.size() - 1;
    }

    public boolean canZoomOut() {
        return isInitialized() && zoomLevel > 0;
    }

    /**
     * Doubles the pixels per frame. The selection and playback position are scaled with it, and
     * the offset keeps the middle of the view on the same moment.
     */
    public void zoomIn() {
        if (canZoomIn()) {
            zoomLevel++;
            rescale(2);
        }
    }

    public void zoomOut() {
        if (canZoomOut()) {
            zoomLevel--;
            rescale(0.5);
        }
    }

    /**
     * Called after zoomLevel has changed, so maxPos in the clamp is the length of the new level.
     */
    private void rescale(double factor) {
        int half = getMeasuredWidth() / 2;
        selectionStart = (int) (selectionStart * factor);
        selectionEnd = (int) (selectionEnd * factor);
        if (playbackPos > 0) {
            playbackPos = (int) (playbackPos * factor);
        }
        // For example, a view 400 wide (half 200) with offset 100 has its middle at pixel 300;
        // zooming in makes that 600, so the offset becomes 400.
        offset = (int) ((offset + half) * factor) - half;
        // The offset is kept between 0 and half a view short of the end; when the level is shorter
        // than half the view, the offset becomes 0.
        offset = Math.max(0, Math.min(offset, maxPos() - half));
        invalidate();
    }

    /**
     * Scales the line widths to the screen density.
     */
    public void setDensity(float density) {
        this.density = density;
        playbackPaint.setStrokeWidth(2 * density);
        centerPaint.setStrokeWidth(density);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getMeasuredHeight();
        int width = getMeasuredWidth();
        int center = height / 2;
        canvas.drawLine(0, center, width, center, centerPaint);
        if (isInitialized()) {
            double[] heights = levelHeights.get(zoomLevel);
            // Bars leave a margin of 4 dp at the top and bottom.
            int halfHeight = center - (int) (4 * density);
            for (int x = 0; x < width; x++) {
                int i = offset + x;
                // A waveform shorter than the view leaves the rest of the view blank.
                if (i >= heights.length) {
                    break;
                }
                int h = (int) (heights[i] * halfHeight);
                Paint paint = i >= selectionStart && i < selectionEnd ? selectedPaint : unselectedPaint;
                // The extra pixel below means a silent stretch still draws a line one pixel high.
                canvas.drawLine(x, center - h, x, center + 1 + h, paint);
                if (i == playbackPos) {
                    canvas.drawLine(x, 0, x, height, playbackPaint);
                }
            }
        }
        if (listener != null) {
            listener.waveformDraw();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event, including those the gesture detector consumes, so a
        // pinch is tracked throughout the touch.
        scaleDetector.onTouchEvent(event);
        // Without a listener, events are still consumed, so the detectors keep receiving the rest
        // of the touch.
        if (gestureDetector.onTouchEvent(event) || listener == null) {
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                listener.waveformTouchStart(event.getX());
                break;
            case MotionEvent.ACTION_MOVE:
                listener.waveformTouchMove(event.getX());
                break;
            case MotionEvent.ACTION_UP:
                listener.waveformTouchEnd();
                break;
            case MotionEvent.ACTION_CANCEL:
                listener.waveformRelease();
                break;
        }
        return true;
    }
}
