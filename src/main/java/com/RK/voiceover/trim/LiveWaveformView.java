/*
 * Draws a live waveform with fading history. Each setSamples call maps the samples across the view
 * width into line segments and keeps the six most recent frames in a list. onDraw paints them
 * oldest first with rising alpha, so newer frames look brighter. A size change recomputes the
 * geometry and clears the history, because the point arrays are sized for the old width. The audio
 * length is derived from the sample count, sample rate and channels once all three are set.
 */
package com.RK.voiceover.trim;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.RK.voiceover.AudioUtils;
import com.RK.voiceover.R;

import java.util.LinkedList;

public class LiveWaveformView extends View {

    /**
     * With 6 frames, colorDelta is 255 / 7 = 36, so frames are drawn at alpha 36, 72, and so on up
     * to 216.
     */
    private static final int HISTORY_SIZE = 6;

    private TextPaint mTextPaint;

    private Paint mStrokePaint;

    private Paint mFillPaint;

    private Paint mMarkerPaint;

    private int mMarkerPosition;

    private int mAudioLength;

    private int mSampleRate;

    private int mChannels;

    private short[] mSamples;

    private Rect drawRect;

    private LinkedList<float[]> mHistoricalData;

    private int colorDelta = 255 / (HISTORY_SIZE + 1);

    private int width;
    private int height;
    private float centerY;
    /**
     * Width per unit of audio length; while mAudioLength is 0 the float division yields infinity,
     * or NaN if width is also 0.
     */
    private float xStep;

    private int brightness;


    public LiveWaveformView(Context context) {
        super(context);
        init(context, null, 0);
    }
    public LiveWaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public LiveWaveformView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // Only index 4 is read from the styled attributes, as the line thickness (default 2); all
        // colors come from resources.
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.WaveformView, defStyle, 0);
        float lineThickness = a.getFloat(4, 2);
        int waveformColor = ContextCompat.getColor(context, R.color.default_waveform);
        int waveformFillColor = ContextCompat.getColor(context, R.color.default_waveformFill);
        int timecodeColor = ContextCompat.getColor(context, R.color.default_timecode);
        a.recycle();
        mTextPaint = new TextPaint();
        mTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setColor(timecodeColor);
        mStrokePaint = new Paint();
        mStrokePaint.setColor(waveformColor);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeWidth(lineThickness);
        mStrokePaint.setAntiAlias(true);
        mFillPaint = new Paint();
        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setAntiAlias(true);
        mFillPaint.setColor(waveformFillColor);
        mMarkerPaint = new Paint();
        mMarkerPaint.setStyle(Paint.Style.STROKE);
        // A stroke width of 0 draws a hairline, one pixel wide at any scale.
        mMarkerPaint.setStrokeWidth(0);
        mMarkerPaint.setAntiAlias(true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = getMeasuredWidth();
        height = getMeasuredHeight();
        xStep = width / (1.0f * mAudioLength);
        centerY = height / 2f;
        drawRect = new Rect(0, 0, width, height);
        // Stored arrays hold width * 4 floats for the old width, so they cannot be reused after a
        // resize.
        if (mHistoricalData != null) {
            mHistoricalData.clear();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mHistoricalData != null) {
            // Reset on every draw so the oldest frame always starts at the lowest alpha.
            brightness = colorDelta;
            for (float[] points : mHistoricalData) {
                mStrokePaint.setAlpha(brightness);
                canvas.drawLines(points, mStrokePaint);
                brightness += colorDelta;
            }

        }
    }

    public void setSamples(short[] samples) {
        mSamples = samples;
        calculateAudioLength();
        onSamplesChanged();
    }

    public void setMarkerPosition(int position) {
        mMarkerPosition = position;
        postInvalidate();
    }

    public int getAudioLength() {
        return mAudioLength;
    }

    public void setSampleRate(int sampleRate) {
        mSampleRate = sampleRate;
        calculateAudioLength();
    }

    public void setChannels(int channels) {
        mChannels = channels;
        calculateAudioLength();
    }

    private void calculateAudioLength() {
        // Returns early until samples, rate and channels are all set, which keeps the previous
        // length.
        if (mSamples == null || mSampleRate == 0 || mChannels == 0)
            return;
        mAudioLength = AudioUtils.calculateAudioLength(mSamples.length, mSampleRate, mChannels);
    }

    private void onSamplesChanged() {
        if (mHistoricalData == null) {
           mHistoricalData = new LinkedList<>();
        }
        float[] newWaveform;
        // Edits a copy and then swaps the field, so a list that onDraw is already iterating is not
        // changed.
        LinkedList<float[]> temp = new LinkedList<>(mHistoricalData);
        // When the history is full, the oldest array is removed, overwritten with the new frame
        // and appended. This keeps six arrays with no new allocation.
        if (temp.size() == HISTORY_SIZE) {
            newWaveform = temp.removeFirst();
        } else {
            // Four floats per pixel column, one segment (x0, y0, x1, y1) each.
            newWaveform = new float[width * 4];
        }
        drawRecordingWaveform(mSamples, newWaveform);
        temp.addLast(newWaveform);
        mHistoricalData = temp;
        postInvalidate();
    }

    // Fills points with consecutive line segments (x0, y0, x1, y1) across the view width
    void drawRecordingWaveform(short[] samples, float[] points) {
        float lastX = -1;
        float lastY = -1;
        int index = 0;
        for (int i = 0; i < width; i++) {
            // The factor stays below 1, so the index stays inside any non-empty array; for
            // example, width 400 with 1600 samples at column 100 gives factor 0.25 and sample
            // index 400.
            float currentFactor = i * 1.0f / width;
            int currentSampleIndex = (int) (currentFactor * samples.length);
            short sample = samples[currentSampleIndex];
            float x = (float) i;
            // Maps amplitude to height: with centerY 100, Short.MAX_VALUE gives 0 (top), 0 gives
            // 100 and 16384 gives about 50.
            float y = centerY - ((sample / (float) Short.MAX_VALUE) * centerY);
            // The first column only records a point, so width - 1 segments are written.
            if (lastX != -1) {
                points[index++] = lastX;
                points[index++] = lastY;
                points[index++] = x;
                points[index++] = y;
            }
            lastX = x;
            lastY = y;
        }
    }
}
