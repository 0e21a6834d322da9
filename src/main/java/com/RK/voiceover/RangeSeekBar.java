/*
 * Draws an audio waveform under a two-thumb selector and turns touches into an integer range from
 * 0 to maxValue. The first onDraw after construction or reset starts a thread that reads the WAV
 * stream from setAudio. That thread averages sample peaks into about one amplitude per pixel
 * column, scales them to half the view height and posts an invalidate through the Handler. Later
 * onDraw passes paint those amplitudes as vertical bars, tinting the span between the thumbs, then
 * draw the track lines and thumbs. Touches drag a thumb, constrainThumbs keeps minRange between
 * the two values, and a SeekBarChangeListener hears drag start, drag end and range changes.
 */
package com.RK.voiceover;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.RK.voiceover.ui.state.AppFlags;
import com.RK.voiceover.ui.screens.MainViews;
import com.RK.voiceover.wav.WavFile;
import com.RK.voiceover.wav.WavFileException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * RangeSeekBar is a component for selecting a range of values, Custom made for VoiceOver
 */
public class RangeSeekBar extends View {

    private InputStream audioStream;
    /**
     * Frames requested per readFrames call; the sample buffer holds this many frames times the
     * channel count.
     */
    private final int readFrameCount = 100;
    /**
     * One bar height per pixel column, filled and rescaled by loadWaveform on the loader thread
     * and read by drawWaveform; Vector makes each single call synchronized.
     */
    private final Vector<Float> amplitudes = new Vector<>(0);
    /**
     * True until onDraw has launched the loader thread; reset sets it again so the next draw
     * reloads.
     */
    private boolean waveformPending = true;
    /**
     * Selection values run from 0 to maxValue; minRange is the smallest allowed gap between the
     * thumb values and is at least 1 after setMinRange.
     */
    private int maxValue;
    private int minThumbValue;
    private int maxThumbValue;
    private int minRange;
    private int touchRadius;
    private int sidePadding;
    private int trackThickness;
    private int trackColor;
    private int trackSelectedThickness;
    private int trackSelectedColor;
    private Drawable minThumbDrawable;
    private Drawable maxThumbDrawable;
    /**
     * Pixel shifts applied to each thumb drawable relative to its track position and the vertical
     * centre.
     */
    private Point minThumbOffset;
    private Point maxThumbOffset;
    private boolean trackRoundedCaps;
    private boolean trackSelectedRoundedCaps;
    private SeekBarChangeListener seekBarChangeListener;
    /**
     * Distance, in value units, between the finger and the grabbed thumb at ACTION_DOWN, so the
     * thumb moves with the finger rather than snapping to it.
     */
    private int dragOffset;
    private final Paint strokePaint;
    /**
     * Values last reported to onRangeChanged; they are copied from the thumb values before setMax
     * runs, so both start at 0.
     */
    private int lastMinValue;
    private int lastMaxValue;
    /**
     * 0 when no thumb is dragged, 1 for the min thumb, 2 for the max thumb; the same codes are
     * passed to constrainThumbs.
     */
    private int activeThumb;
    private boolean singleThumb;

    /**
     * Created in the constructor on that thread's Looper; the loader thread posts progress-bar
     * hiding and the redraw through it.
     */
    private Handler handler;

    /**
     * Runs on the thread started by onDraw. Hides the progress bar first and returns with no
     * amplitudes if setAudio was never given a stream; otherwise it reads the whole file, fills
     * amplitudes and posts a redraw.
     */
    private void loadWaveform() throws IOException, WavFileException {
        handler.post(ProgressBarHider.instance);

        InputStream in = audioStream;

        if (in == null) {
            return;
        }

        /* Read waveform from file */

        WavFile wavFile = WavFile.open(in);

        // Holds the channel count, so the sample counts below are frames times channels.
        final int frames = wavFile.getNumChannels();

        double buffer[] = new double[readFrameCount * frames];

        int actualAmplitudeCount = 0;
        // Samples per pixel column. Example: 50,000 stereo frames in a view 1,000 pixels wide give
        // 100,000 / 1,000 = 100, so a bar is emitted every 100 samples.
        int amplitudeCount = (int) ((wavFile.getNumFrames()) * frames) / getMeasuredWidth();
        int frameNumber = 0;
        double xAxis = 0;
        // max tracks the largest column average for the later scaling; min is reused as the
        // running largest sample in the current 256-sample block.
        double max = Double.MIN_VALUE;
        double min = Double.MIN_VALUE;

        int frameOffset;

        // Loops until readFrames returns 0; frameNumber counts individual samples across channels,
        // not frames.
        do {

            // read frames
            frameOffset = wavFile.readFrames(buffer, readFrameCount);

            if (frameOffset != 1) {

                for (int i = 0; i < (frameOffset * frames); i++) {

                    // Keeps the largest sample value seen since the last block boundary.
                    if (buffer[i] > min)
                        min = buffer[i];

                    // Every 256 samples, the block's largest value is added to xAxis as one peak
                    // and the tracker resets; sample 0 also counts as a boundary.
                    if (frameNumber % 256 == 0) {
                        xAxis += Math.abs(min);
                        actualAmplitudeCount++;
                        min = Double.MIN_VALUE;
                    }

                    // At each column boundary the collected peaks are averaged into one bar; a
                    // column reached before any peak has been collected gets 0.
                    if (frameNumber % amplitudeCount == 0) {

                        if (actualAmplitudeCount == 0) {
                            this.amplitudes.add((float) 0);
                        } else {
                            float amplitude = (float) (xAxis / actualAmplitudeCount);
                            this.amplitudes.add(amplitude);

                            if (amplitude > max) {
                                max = amplitude;
                            }

                            // re-initialise variable
                            xAxis = 0;
                            actualAmplitudeCount = 0;
                        }

                    }

                    frameNumber++;

                }
            }

        } while (frameOffset != 0);

        // Scales so the largest bar reaches half the height less vertical padding. Example: height
        // 400 with no padding and max 0.5 gives ratio 200 / 0.5 = 400, so a 0.25 bar becomes 100
        // pixels above and below the centre.
        double ratio = (getMeasuredHeight() / 2 -
                getPaddingTop() - getPaddingBottom()) / max;

        // re-fill Yaxis array with actual proportional value
        for (int i = 0; i < amplitudes.size(); i++) {
            amplitudes.set(i, (float) (amplitudes.get(i) * ratio));
        }

        wavFile.close();

        // View changes must happen on the UI thread, so the redraw and the progress-bar hiding go
        // through the Handler.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // redraw this view
                invalidate();
                // and hide progress bar
                if (AppFlags.mainViewActive && MainViews.progressBar != null) {
                    MainViews.progressBar.setVisibility(View.GONE);
                } else if (AudioFiles.progressBar != null) {
                    AudioFiles.progressBar.setVisibility(View.GONE);
                }
            }
        });

    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Builds the shared stroke paint, loads default dimensions, colours and thumb drawables, then
     * overrides each from the RangeSeekBar XML attributes.
     */
    public RangeSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        strokePaint = paint;
        lastMinValue = minThumbValue;
        lastMaxValue = maxThumbValue;

        // Gather resources
        Resources resources = context.getResources();

        final int defaultTrackThickness =
                resources.getDimensionPixelSize(R.dimen.rsb_trackDefaultThickness);
        final int defaultSidePadding =
                resources.getDimensionPixelSize(R.dimen.rsb_defaultSidePadding);
        final int defaultTouchRadius =
                resources.getDimensionPixelSize(R.dimen.rsb_touchRadius);
        final int defaultTrackColor =
                androidx.core.content.ContextCompat.getColor(context, R.color.rsb_trackDefaultColor);
        final int defaultTrackSelectedColor =
                androidx.core.content.ContextCompat.getColor(context, R.color.rsb_trackSelectedDefaultColor);
        final Drawable defaultMinDrawable =
                androidx.core.content.ContextCompat.getDrawable(context, R.drawable.ic_range_marker_start_28dp);
        // A missing default thumb drawable fails construction at once; onDraw and measureHeight
        // use the drawables without null checks.
        if (defaultMinDrawable == null) {
            throw new NullPointerException();
        }
        final Drawable defaultMaxDrawable =
                androidx.core.content.ContextCompat.getDrawable(context, R.drawable.ic_range_marker_end_28dp);
        if (defaultMaxDrawable == null) {
            throw new NullPointerException();
        }

        // Retrieve custom attributes
        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.RangeSeekBar, 0, 0);

        // The no-argument Handler binds to the constructing thread's Looper, so this view must be
        // created on a thread that has one.
        handler = new Handler();

        try {
            // setMax runs first because it resets both thumbs to 0 and the new maximum.
            setMax(readMaxValue(a));
            setMinRange(readMinRange(a));
            sidePadding = readSidePadding(a, defaultSidePadding);
            touchRadius = readTouchRadius(a, defaultTouchRadius);
            trackThickness = readTrackThickness(a, defaultTrackThickness);
            trackSelectedThickness = readTrackSelectedThickness(a, defaultTrackThickness);
            trackColor = readTrackColor(a, defaultTrackColor);
            trackSelectedColor = readTrackSelectedColor(a, defaultTrackSelectedColor);
            minThumbDrawable = readMinThumbDrawable(a, defaultMinDrawable);
            maxThumbDrawable = readMaxThumbDrawable(a, defaultMaxDrawable);
            minThumbOffset = defaultMinThumbOffset();
            maxThumbOffset = defaultMaxThumbOffset();
            trackRoundedCaps = readTrackRoundedCaps(a);
            trackSelectedRoundedCaps = readTrackSelectedRoundedCaps(a);
        } finally {
            // TypedArray must be recycled even when a read throws, hence the finally.
            a.recycle();
        }
    }

    /**
     * Only stores the stream; loading waits for the next onDraw with a pending waveform, which
     * start or reset requests.
     */
    public void setAudio(InputStream intStream) {
        audioStream = intStream;
    }

    // The numbers below are attribute indices within the RangeSeekBar styleable

    private Drawable readMaxThumbDrawable(TypedArray attrs, Drawable defaultDrawable) {
        Drawable drawable = attrs.getDrawable(1);
        return drawable != null ? drawable : defaultDrawable;
    }

    /**
     * Shifts the end thumb 14 dp right and 12 dp up, in pixels at the current density.
     */
    private Point defaultMaxThumbOffset() {
        Context context = getContext();
        float x = dpToPx(14, context);

        context = getContext();
        float y = dpToPx(12, context) * -1;

        return new Point((int) x, (int) y);
    }

    private Drawable readMinThumbDrawable(TypedArray attrs, Drawable defaultDrawable) {
        Drawable drawable = attrs.getDrawable(5);
        return drawable != null ? drawable : defaultDrawable;
    }

    /**
     * Mirror of the end thumb offset: 14 dp left and 12 dp down.
     */
    private Point defaultMinThumbOffset() {
        Context context = getContext();
        float x = dpToPx(14, context) * -1;

        context = getContext();
        float y = dpToPx(12, context);

        return new Point((int) x, (int) y);
    }

    private int readSidePadding(TypedArray attrs, int defaultValue) {
        return attrs.getDimensionPixelSize(8, defaultValue);
    }

    private int readTouchRadius(TypedArray attrs, int defaultValue) {
        return attrs.getDimensionPixelSize(9, defaultValue);
    }

    private int readTrackColor(TypedArray attrs, int defaultValue) {
        return attrs.getColor(10, defaultValue);
    }

    private boolean readTrackRoundedCaps(TypedArray attrs) {
        return attrs.getBoolean(11, false);
    }

    private int readTrackSelectedColor(TypedArray attrs, int defaultValue) {
        return attrs.getColor(12, defaultValue);
    }

    private boolean readTrackSelectedRoundedCaps(TypedArray attrs) {
        return attrs.getBoolean(13, false);
    }

    private int readTrackSelectedThickness(TypedArray attrs, int defaultValue) {
        return attrs.getDimensionPixelSize(14, defaultValue);
    }

    private int readTrackThickness(TypedArray attrs, int defaultValue) {
        return attrs.getDimensionPixelSize(15, defaultValue);
    }

    /**
     * Defaults to 100 when the attribute is absent.
     */
    private int readMaxValue(TypedArray attrs) {
        return attrs.getInteger(0, 100);
    }

    /**
     * Defaults to 1; setMinRange raises anything smaller to 1.
     */
    private int readMinRange(TypedArray attrs) {
        return attrs.getInteger(4, 1);
    }

    /**
     * Returns the fixed 100-frame read size used by the loader.
     */
    public int getREAD_FRAME_COUNT() {
        return readFrameCount;
    }

    public int getMax() {
        return maxValue;
    }

    /**
     * Also resets the selection to the full range 0..max, discarding earlier thumb positions; it
     * neither redraws nor notifies the listener.
     */
    public void setMax(int max) {
        this.maxValue = max;
        minThumbValue = 0;
        maxThumbValue = max;
    }

    public int getMinThumbValue() {
        return minThumbValue;
    }

    /**
     * The value is not clamped to 0..max; constrainThumbs(1) pushes the max thumb up if the gap
     * falls below minRange, and the listener is not called.
     */
    public void setMinThumbValue(int minThumbValue) {
        this.minThumbValue = minThumbValue;
        constrainThumbs(1);
        invalidate();
    }

    public int getMaxThumbValue() {
        return maxThumbValue;
    }

    /**
     * constrainThumbs(2) pulls the min thumb down when the gap is minRange or less; there is no
     * clamping to 0..max and no listener call.
     */
    public void setMaxThumbValue(int maxThumbValue) {
        this.maxThumbValue = maxThumbValue;
        constrainThumbs(2);
        invalidate();
    }

    public int getMinRange() {
        return minRange;
    }

    /**
     * Values below 1 become 1.
     */
    public void setMinRange(int minRange) {
        this.minRange = Math.max(minRange, 1);
    }

    public int getTouchRadius() {
        return touchRadius;
    }

    public void setTouchRadius(int touchRadius) {
        this.touchRadius = touchRadius;
    }

    public int getSidePadding() {
        return sidePadding;
    }

    public void setSidePadding(int sidePadding) {
        this.sidePadding = sidePadding;
    }

    public int getTrackThickness() {
        return trackThickness;
    }

    public void setTrackThickness(int trackThickness) {
        this.trackThickness = trackThickness;
    }

    public int getTrackColor() {
        return trackColor;
    }

    public void setTrackColor(int trackColor) {
        this.trackColor = trackColor;
    }

    public boolean getTrackRoundedCaps() {
        return trackRoundedCaps;
    }

    public void setTrackRoundedCaps(boolean trackRoundedCaps) {
        this.trackRoundedCaps = trackRoundedCaps;
    }

    public int getTrackSelectedThickness() {
        return trackSelectedThickness;
    }

    public void setTrackSelectedThickness(int trackSelectedThickness) {
        this.trackSelectedThickness = trackSelectedThickness;
    }

    public int getTrackSelectedColor() {
        return trackSelectedColor;
    }

    public void setTrackSelectedColor(int trackSelectedColor) {
        this.trackSelectedColor = trackSelectedColor;
    }

    public boolean getTrackSelectedRoundedCaps() {
        return trackSelectedRoundedCaps;
    }

    public void setTrackSelectedRoundedCaps(boolean trackSelectedRoundedCaps) {
        this.trackSelectedRoundedCaps = trackSelectedRoundedCaps;
    }

    public Drawable getMinThumbDrawable() {
        return minThumbDrawable;
    }

    public void setMinThumbDrawable(Drawable minThumbDrawable) {
        this.minThumbDrawable = minThumbDrawable;
    }

    public Point getMinThumbOffset() {
        return minThumbOffset;
    }

    public void setMinThumbOffset(Point minThumbOffset) {
        this.minThumbOffset = minThumbOffset;
    }

    public Drawable getMaxThumbDrawable() {
        return maxThumbDrawable;
    }

    public void setMaxThumbDrawable(Drawable maxThumbDrawable) {
        this.maxThumbDrawable = maxThumbDrawable;
    }

    public Point getMaxThumbOffset() {
        return maxThumbOffset;
    }

    public void setMaxThumbOffset(Point maxThumbOffset) {
        this.maxThumbOffset = maxThumbOffset;
    }

    public SeekBarChangeListener getSeekBarChangeListener() {
        return seekBarChangeListener;
    }

    public void setSeekBarChangeListener(SeekBarChangeListener listener) {
        seekBarChangeListener = listener;
    }

    /**
     * Places the drawable at its intrinsic size, with its left edge at left plus offset.x and its
     * top at the vertically centred position plus offset.y; bounds are set on every draw because
     * the drawable is reused.
     */
    private void drawThumb(
            Drawable drawable, Canvas canvas, int left, Point offset) {

        int x = left + offset.x;
        int y = ((getHeight() - drawable.getIntrinsicHeight()) / 2) + offset.y;

        drawable.setBounds(
                x,
                y,
                x + drawable.getIntrinsicWidth(),
                y + drawable.getIntrinsicHeight()
        );

        drawable.draw(canvas);
    }

    /**
     * Adds one vertical bar per pixel column from left to right inclusive, using the amplitude at
     * that column index and stopping at the end of the list; the whole path is then stroked once
     * in the given colour.
     */
    private void drawWaveform(int left, int right, int color,
                              Paint p, Canvas canvas) {

        Path path = new Path();

        // Ax is the vertical centre line the bars are mirrored around.
        int Ax = getMeasuredHeight() / 2;
        float Bx;

        // Drawing either positive and negative
        // line to draw Rectangle
        outer:
        for (int i = left; i <= right && i < amplitudes.size(); i++) {

            // A negative index throws ArrayIndexOutOfBoundsException from Vector.get; the loop
            // then ends and the bars already added are still drawn.
            try {
                // Bars under one pixel are replaced by a short fixed stub around the centre.
                // Example: height 200 gives centre 100, so the stub spans 99 to 101.
                if (Math.floor(amplitudes.get(i)) >= 1) {
                    Bx = amplitudes.get(i);
                    path.moveTo(i, Ax - Bx);
                    path.lineTo(i, Ax + Bx);
                } else {
                    path.moveTo(i, (float) (1.01 * Ax));
                    path.lineTo(i, (float) (0.99 * Ax));
                }
            } catch (ArrayIndexOutOfBoundsException error) {
                path.close();
                break outer;
            }
        }

        path.close();
        p.setColor(color);
        canvas.drawPath(path, p);
        path.reset();

    }

    /**
     * Reconfigures the single shared stroke paint, so each track line must be configured
     * immediately before it is drawn.
     */
    private void configurePaint(int strokeWidth, int color, boolean roundedStroke) {
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setColor(color);
        strokePaint.setStrokeCap(roundedStroke ? Paint.Cap.ROUND : Paint.Cap.SQUARE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Horizontal insets combine the custom side padding with the view padding; thumb values
        // map linearly onto the width between them.
        int leftSidePadding = sidePadding + getPaddingLeft();
        int rightSidePadding = sidePadding + getPaddingRight();
        int sidePaddingsSum = leftSidePadding + rightSidePadding;
        int usableWidth = getWidth() - sidePaddingsSum;
        int height = getHeight();

        /* Here track is decided to represent form of audio if file is set */
        int rangeBase = maxValue;
        float thumbCenterY = ((float) height) / 2;
        // Example: left inset 20, usable width 960, maxValue 100 and a min thumb of 25 put
        // thumbStartX at 20 + 0.25 * 960 = 260.
        float thumbStartX = leftSidePadding + (((float) minThumbValue) / rangeBase * usableWidth);
        float thumbEndX = leftSidePadding + (((float) maxThumbValue) / rangeBase * usableWidth);

        // The first draw after construction or reset only launches the loader and paints nothing;
        // the loader's posted invalidate brings the real draw. Clearing the flag first stops later
        // draws from starting a second thread.
        if (waveformPending) {
            waveformPending = false;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {

                    try {

                        loadWaveform();

                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    } catch (WavFileException wve) {
                        wve.printStackTrace();
                    }

                }
            });

            thread.start();
        } else {

            Paint p = new Paint();
            p.setStyle(Paint.Style.STROKE);
            p.setAntiAlias(true);

            // Single-thumb mode paints the whole waveform and baseline in the unselected colour
            // and shows only the start thumb.
            if (singleThumb) {
                /* Draw Waveform */
                drawWaveform(0, usableWidth + rightSidePadding + leftSidePadding, trackColor, p, canvas);

                configurePaint(trackThickness, trackColor, trackRoundedCaps);

                canvas.drawLine(
                        0,
                        thumbCenterY,
                        usableWidth + rightSidePadding + leftSidePadding,
                        thumbCenterY,
                        strokePaint
                );

                drawThumb(minThumbDrawable, canvas, (int) thumbStartX, minThumbOffset);

            } else {
                /* Draw Waveform */
                drawWaveform(0, (int) thumbStartX, trackColor, p, canvas);
                // Segments are drawn left to right, so where the selected span, widened by the
                // insets, overlaps the left span, its colour is painted on top.
                drawWaveform(
                        (int) thumbStartX - leftSidePadding,
                        (int) thumbEndX + rightSidePadding,
                        trackSelectedColor,
                        p,
                        canvas
                );
                drawWaveform(
                        (int) thumbEndX + rightSidePadding,
                        usableWidth + rightSidePadding + leftSidePadding,
                        trackColor,
                        p,
                        canvas
                );

                // The full-width baseline goes down first, so the selected line drawn next covers
                // it between the thumbs.
                configurePaint(trackThickness, trackColor, trackRoundedCaps);
                canvas.drawLine(
                        0,
                        thumbCenterY,
                        usableWidth + rightSidePadding + leftSidePadding,
                        thumbCenterY,
                        strokePaint
                );

                configurePaint(
                        trackSelectedThickness,
                        trackSelectedColor,
                        trackSelectedRoundedCaps
                );

                canvas.drawLine(
                        thumbStartX - leftSidePadding,
                        thumbCenterY,
                        thumbEndX + rightSidePadding,
                        thumbCenterY,
                        strokePaint
                );

                drawThumb(minThumbDrawable, canvas, (int) thumbStartX, minThumbOffset);
                // The end thumb is shifted left by its width so its right edge sits at thumbEndX
                // before the offset is applied.
                drawThumb(
                        maxThumbDrawable,
                        canvas,
                        (int) thumbEndX - maxThumbDrawable.getIntrinsicWidth(),
                        maxThumbOffset
                );
            }

        }
    }

    /**
     * Scales by densityDpi over the 160 dpi baseline; for example, 14 dp at 480 dpi is 14 * 3 = 42
     * pixels.
     */
    public float dpToPx(int dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        return dp * ((float) displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Compares squared distances, avoiding a square root; with radius 30 a touch counts when dx² +
     * dy² is below 900.
     */
    private boolean isTouchWithinRadius(
            MotionEvent event, int center, int y, int radius) {

        float x = event.getX() - center;
        float circleY = event.getY() - y;

        return (x * x) + (circleY * circleY) < (radius * radius);
    }

    /**
     * Moves the thumb not being dragged so the gap stays at least minRange; byThumb 1 moves the
     * max value, 2 moves the min value, and any other code does nothing. Example: minRange 5, max
     * 50, min set to 48 gives max 53.
     */
    private void constrainThumbs(int byThumb) {
        if (byThumb == 2 && maxThumbValue <= minThumbValue + minRange) {
            minThumbValue = maxThumbValue - minRange;
        } else if (byThumb == 1 && minThumbValue > maxThumbValue - minRange) {
            maxThumbValue = minThumbValue + minRange;
        }
    }

    /**
     * Width follows the default measure; height comes from measureHeight.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(
                getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                measureHeight(heightMeasureSpec)
        );
    }

    /**
     * An EXACTLY spec is used as given; AT_MOST and UNSPECIFIED both take the taller thumb plus
     * sidePadding, so 84-pixel thumbs and padding 16 give 100.
     */
    @SuppressLint("SwitchIntDef")
    private int measureHeight(int measureSpec) {
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        int maxThumbHeight = Math.max(
                minThumbDrawable.getIntrinsicHeight(),
                maxThumbDrawable.getIntrinsicHeight()
        );

        switch (specMode) {
            case MeasureSpec.EXACTLY:
                return specSize;
            default:
                return maxThumbHeight + sidePadding;
        }
    }

    /**
     * Maps the touch x to a value, grabs a thumb on ACTION_DOWN, moves it on ACTION_MOVE and
     * releases it on ACTION_UP, then enforces minRange, redraws and reports any change. Returning
     * false for an ACTION_DOWN that hits neither thumb means the rest of that gesture is not
     * delivered to this view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int leftSidePadding = sidePadding + getPaddingLeft();
        int rightSidePadding = sidePadding + getPaddingRight();
        int sidePaddingsSum = leftSidePadding + rightSidePadding;
        int usableWidth = getWidth() - sidePaddingsSum;

        // Touches left of the padded track give 0, touches on it a proportional value,
        // anything else maxValue. Example: left padding 20, usableWidth 960, x 500 gives 50 of
        // 100.
        int scaledX = event.getX() < leftSidePadding
                ? 0
                : event.getX() >= leftSidePadding && event.getX() <= getWidth() - rightSidePadding
                ? (int) ((event.getX() - leftSidePadding) / usableWidth * maxValue)
                : maxValue;

        // Thumb centres use the same mapping as onDraw, so hit tests match what is drawn.
        float minX = leftSidePadding + ((float) minThumbValue) / maxValue * usableWidth;
        float maxX = leftSidePadding + ((float) maxThumbValue) / maxValue * usableWidth;

        boolean result = false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The min thumb is tested first, so when both thumbs lie within the radius the min
                // thumb is grabbed.
                if (isTouchWithinRadius(event, (int) minX, getHeight() / 2, touchRadius)) {
                    activeThumb = 1;
                    // Example: touching value 52 on a min thumb at 50 gives offset 2; moving to 60
                    // then sets min to 60 - 2 = 58.
                    dragOffset = scaledX - minThumbValue;
                    if (seekBarChangeListener != null) {
                        seekBarChangeListener.onDragStart();
                    }
                    result = true;
                } else if (isTouchWithinRadius(event, (int) maxX, getHeight() / 2, touchRadius)) {
                    activeThumb = 2;
                    // Stored with the opposite sign, so the move step adds it: max 80 touched at
                    // 78 gives offset 2, and moving to 70 gives 72.
                    dragOffset = maxThumbValue - scaledX;
                    if (seekBarChangeListener != null) {
                        seekBarChangeListener.onDragStart();
                    }
                    result = true;
                }
                break;

            // Releases any thumb and always calls onDragEnd; result stays false, so the method
            // returns before redrawing or reporting.
            case MotionEvent.ACTION_UP:
                activeThumb = 0;
                if (seekBarChangeListener != null) {
                    seekBarChangeListener.onDragEnd();
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (activeThumb == 1) {
                    // Clamped to 0..maxValue - minRange before constrainThumbs pushes the max
                    // thumb.
                    minThumbValue = Math.max(
                            Math.min(scaledX - dragOffset, maxValue - minRange),
                            0
                    );
                    result = true;
                } else if (activeThumb == 2) {

                    // Clamped to minRange..maxValue before constrainThumbs pulls the min thumb.
                    maxThumbValue = Math.min(
                            Math.max(scaledX + dragOffset, minRange),
                            maxValue
                    );
                    result = true;
                }
                break;
        }

        // Runs for every action; after ACTION_UP activeThumb is 0, so it does nothing.
        constrainThumbs(activeThumb);
        if (!result) {
            return false;
        }

        invalidate();

        // The listener only hears actual changes; because lastMaxValue starts at 0, the first
        // handled touch reports the range when maxValue is above 0, even if nothing moved.
        if (lastMinValue != minThumbValue || lastMaxValue != maxThumbValue) {
            lastMinValue = minThumbValue;
            lastMaxValue = maxThumbValue;

            SeekBarChangeListener listener = seekBarChangeListener;
            if (listener != null) {
                listener.onRangeChanged(minThumbValue, maxThumbValue);
            }
        }

        return true;
    }

    /**
     * Callbacks come on the thread delivering touch events; onRangeChanged receives the new min
     * and max thumb values.
     */
    public interface SeekBarChangeListener {

        void onDragStart();

        void onDragEnd();

        void onRangeChanged(int minLate, int maxLate);

    }

    /**
     * Switches onDraw between a single start thumb and the two-thumb range; thumb values are
     * unchanged and touch handling still tests both thumbs.
     */
    public void setSingleThumb(boolean setStatus) {
        singleThumb = setStatus;
        invalidate();
    }

    /**
     * Starts showing the stream given to setAudio: the next onDraw loads its waveform.
     */
    public void start() {
        reset();
    }

    /**
     * Drops the loaded bars and marks the waveform pending, so the next onDraw starts a new loader
     * thread on the stream last given to setAudio.
     */
    public void reset() {
        amplitudes.clear();
        waveformPending = true;
        invalidate();
    }
}
