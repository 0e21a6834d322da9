/*
 * Draws a live waveform as polylines, keeping the most recent sample buffers and fading older
 * ones. Each setSamples call computes one line batch in view coordinates and appends it, recycling
 * the oldest array once six are held. onDraw paints every batch with alpha that rises toward the
 * newest. A size change clears the batches, because their coordinates depend on the view's width
 * and height.
 */
package com.RK.voiceover;

import androidx.core.content.ContextCompat;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import app.voiceover.DurationUtil;
import app.resources2.StyleableAttrs;

import java.util.AbstractCollection;
import java.util.LinkedList;

public class WaveformView extends View {
    private Rect bounds;
    private int viewWidth;
    private int viewHeight;
    private int alphaStep = 36;
    private LinkedList lineBatches;
    private int currentAlpha;
    private Paint fillPaint;
    private Paint linePaint;
    private Paint hairlinePaint;
    private float xScale;
    private float centerY;
    private int sampleRate;
    private int channelCount;
    private short[] samples;
    private int sampleCount;
    private TextPaint textPaint;

    private void updateSampleCount() {
        // Runs only when samples, sample rate and channel count are all set, so the setters can be
        // called in any order. The channel count only gates this step and is not passed on.
        if (samples == null || sampleRate == 0 || channelCount == 0) {
            return;
        }
        sampleCount = DurationUtil.computeDurationMillis(samples.length, sampleRate, 2);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defaultRes) {
        final TypedArray a = getContext().obtainStyledAttributes(attrs, StyleableAttrs.waveformViewAttrs, defaultRes, 0);
        float strokeWidth = a.getFloat(4, 2f);
        int lineColor = ContextCompat.getColor(context, R.color.waveform_line);
        int fillColor = ContextCompat.getColor(context, R.color.waveform_fill);
        int textColor = ContextCompat.getColor(context, R.color.waveform_text);
        a.recycle();

        textPaint = new TextPaint();
        textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(textColor);

        linePaint = new Paint();
        linePaint.setColor(lineColor);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(strokeWidth);
        linePaint.setAntiAlias(true);

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(fillColor);

        hairlinePaint = new Paint();
        hairlinePaint.setStyle(Paint.Style.STROKE);
        hairlinePaint.setStrokeWidth(0);
        hairlinePaint.setAntiAlias(true);
    }

    private void rebuildLines() {
        if (lineBatches == null) {
            lineBatches = new LinkedList();
        }
        // The list is built as a copy and then swapped in, so a draw in progress iterates over a
        // list that is not being changed.
        LinkedList newLineBatches = new LinkedList(this.lineBatches);
        float[] linesArray = null;
        // At most six batches are kept; the oldest array is reused
        if (newLineBatches.size() == 6) {
            linesArray = ((float[]) newLineBatches.removeFirst());
        } else {
            // Four floats per segment (x0, y0, x1, y1). computeLines fills viewWidth - 1 segments,
            // so the last four slots are not written by it.
            linesArray = new float[viewWidth * 4];
        }
        computeLines(samples, linesArray);
        newLineBatches.addLast(linesArray);
        lineBatches = newLineBatches;
        // postInvalidate can be called from any thread, unlike invalidate.
        postInvalidate();
    }

    /**
     * Samples must be non-empty whenever the view has a width, because each pixel reads one sample
     * by index.
     */
    void computeLines(short[] samples, float[] lines) {
        float lastLineX = -1;
        float lastLineY = -1;
        int lineIndex = 0;
        for (int i = 0; i < viewWidth; i++) {
            float xCoord = i;
            // Proportional pick: width 100 and 4410 samples gives sample 2205 at pixel 50.
            int sampleIndex = (int) (1f * i / viewWidth * samples.length);
            short sample = samples[sampleIndex];
            // Maps full scale to the edges: 32767 gives y = 0 (top), 0 gives centerY, and -32767
            // gives 2 * centerY.
            float y = centerY - (sample / 32767f) * centerY;
            // The first pixel only sets the starting point. Each later pixel adds a segment from
            // the previous point.
            if (lastLineX != -1) {
                // The x coordinates are scaled by 1.5, so pixel 10 is drawn at x = 15.
                lines[lineIndex++] = (float) (lastLineX * 1.5);
                lines[lineIndex++] = lastLineY;
                lines[lineIndex++] = (float) (xCoord * 1.5);
                lines[lineIndex++] = y * 1f;
            }
            lastLineX = xCoord;
            lastLineY = y;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (lineBatches != null) {
            // Newer batches are drawn more opaque
            currentAlpha = alphaStep;
            for (float[] lines : (LinkedList<float[]>) this.lineBatches) {
                this.linePaint.setAlpha(currentAlpha);
                canvas.drawLines(lines, this.linePaint);
                currentAlpha += alphaStep;
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
        // sampleCount is zero until updateSampleCount has run, and float division then gives
        // infinity rather than an exception.
        xScale = viewWidth / (sampleCount * 1f);
        centerY = viewHeight / 2f;
        bounds = new Rect(0, 0, viewWidth, viewHeight);

        // Existing batches were computed for the old size, so they are discarded.
        if (this.lineBatches != null) {
            ((AbstractCollection) lineBatches).clear();
        }
    }

    public void setChannels(int channels) {
        this.channelCount = channels;
        updateSampleCount();
    }

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
        updateSampleCount();
    }

    public void setSamples(short[] samples) {
        this.samples = samples;
        updateSampleCount();
        // Call setSampleRate and setChannels first if sampleCount is needed. The new batch is
        // built right away from the current width and centre.
        rebuildLines();
    }
}
