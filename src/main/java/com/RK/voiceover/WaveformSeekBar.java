/*
 * Draws an audio waveform as the track of a seek bar, with the played part and the unplayed part
 * in different colours. On the first draw after construction or reset(), onDraw starts a
 * background thread that decodes the stream given to setAudio into one amplitude per horizontal
 * pixel, then posts an invalidate to the main thread. Later draws split the waveform at the
 * progress position, and time labels spread across the width come from setAudioDuration. The
 * decode thread writes the shared amplitudes list and the UI thread reads it.
 */
package com.RK.voiceover;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

import app.resources2.StyleableAttrs;
import app.voiceover.ThemeUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import audio.AudioDecoder;
import audio.AudioDecodeException;

public class WaveformSeekBar extends AppCompatSeekBar {
    private TextPaint timePaint;
    /**
     * One scaled half-height per x pixel: index i is drawn at x = i. It is filled on the decode
     * thread and read in onDraw.
     */
    private final Vector amplitudes = new Vector(0);
    private int playedColor;
    private int unplayedColor;
    private InputStream audioStream;
    /**
     * Set by reset() so that the next onDraw starts a new decode, and cleared before the thread
     * starts so that only one decode is launched per load.
     */
    private boolean needsLoad = true;
    private Handler handler;
    private long audioDuration = 0;
    private boolean showTimeLabels = true;

    private void drawTimeLabels(Canvas canvas, int w) {
        if (!showTimeLabels)
            return;
        // Five labels at 0, w/4, w/2, 3w/4 and w: with a duration of 120000 ms the step is 30000,
        // so i = 2 gives 60000 ms, which prints as "01:00" at x = w/2 - textPadX.
        double durationOffset = audioDuration / 4.0;
        float timeXOffset = w / 4.0f;
        float textPadY = timePaint.getTextSize();
        float textPadX = timePaint.measureText("06.00") / 2.0f;
        canvas.drawText("00:00 ", textPadX, textPadY, timePaint);
        for (int i = 1; i <= 4; i++) {
            // Whole minutes come first, then the leftover seconds, which are the total seconds
            // minus those minutes in seconds.
            canvas.drawText(String.format(Locale.US, "%02d:%02d", TimeUnit.MILLISECONDS.toMinutes((long) durationOffset * i), TimeUnit.MILLISECONDS.toSeconds((long) durationOffset * i) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) durationOffset * i))), i * timeXOffset - textPadX, textPadY, timePaint);
        }
    }

    private void drawWaveform(int from, int to, int color, Paint paint, Canvas canvas) {
        Path waveformPath = new Path();
        int halfHeight = getMeasuredHeight() / 2;
        // Each pixel becomes one vertical stroke centred on the middle of the view, 2 * amplitude
        // tall. The range is inclusive and is also capped at the list size, so the progress pixel
        // is drawn in both passes.
        for (int i = from; i <= to && i < amplitudes.size(); ++i) {
            if (Math.floor((float) amplitudes.get(i)) >= 1.0) {
                waveformPath.moveTo(i, halfHeight - (float) amplitudes.get(i));
                waveformPath.lineTo(i, halfHeight + (float) amplitudes.get(i));
            } else {
                // Amplitudes below 1 still get a short line around the centre
                waveformPath.moveTo(i, (float) (halfHeight * 1.01));
                waveformPath.lineTo(i, (float) (halfHeight * 0.99));
            }
        }
        waveformPath.close();
        paint.setColor(color);
        canvas.drawPath(waveformPath, paint);
        drawTimeLabels(canvas, getMeasuredWidth());
        waveformPath.reset();
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, StyleableAttrs.waveformSeekBarAttrs, 0, 0);
        int alpha = 0;
        try {
            playedColor = a.getInteger(0, 0);
            unplayedColor = a.getInteger(1, 0);
            int percentage = a.getInteger(2, 0);
            // Maps a 0 to 100 percentage onto 0 to 255: 50 gives (int) 127.5 = 127, and anything
            // above 100 is clamped to 255.
            alpha = (percentage > 100) ? 255 : (int) ((percentage / 100.0) * 255);

            timePaint = new TextPaint();
            timePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
            timePaint.setTextAlign(Paint.Align.CENTER);
            timePaint.setColor(Color.BLACK);
            timePaint.setTextSize(ThemeUtils.resolveTextSize(getContext(), android.R.attr.textAppearanceSmall));
        } finally {
            a.recycle();
        }

        // A zero colour or zero alpha counts as "not set". With neither set, the unplayed colour
        // is the played colour at 200/255 of its alpha. A set alpha alone is applied to the played
        // colour, and a set alpha with a set colour is applied to that colour.
        if (unplayedColor == 0 && alpha == 0) { // They both weren't set
            unplayedColor = withAlpha(playedColor, 200 / 255f);
        } else if (unplayedColor == 0) {
            unplayedColor = withAlpha(playedColor, alpha / 255f);
        } else if (alpha != 0) {
            unplayedColor = withAlpha(unplayedColor, alpha / 255f);
        }
    }

    private void decodeWaveformSafely() {
        try {
            decodeWaveform();
        } catch (IOException | AudioDecodeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs a measured width, since pixelSize divides by it. onDraw is the only caller and starts
     * it.
     */
    private void decodeWaveform() throws IOException, AudioDecodeException {
        if (audioStream == null)
            return;
        AudioDecoder decoder = AudioDecoder.open(audioStream);

        final int channels = decoder.getChannelCount();
        // The buffer holds 100 interleaved frames of all channels.
        final int bufSize = 100 * channels;
        double[] buf = new double[bufSize];
        int read;

        final int sampleSum = 256;
        final int totalSamples = (int) (decoder.getFrameCount() * channels);
        // Interleaved samples per output pixel: 1,000,000 samples across 1000 px gives 1000. With
        // fewer samples than pixels this is 0, and then no amplitude is added.
        final int pixelSize = totalSamples / getMeasuredWidth();

        double maxValue = Double.MIN_VALUE;
        double sum = 0;
        int numSamples = 0;
        double sample = Double.MIN_VALUE;
        int i = 0;
        do {
            read = decoder.readFrames(buf, 100);

            if (read == 1) {
                continue;
            }

            for (int j = 0; j < read * channels; ++j) {
                double val = buf[j];
                if (val > sample) {
                    sample = val;
                }

                // Every 256th sample, the running peak since the last checkpoint is added to sum
                // and the peak restarts.
                if (i % sampleSum == 0) {
                    sum += Math.abs(sample);
                    sample = Double.MIN_VALUE;
                    ++numSamples;
                }

                // At each pixel boundary the checkpoints collected so far are averaged into one
                // amplitude. If there are none yet, 0 is added instead.
                if (pixelSize != 0 && i % pixelSize == 0) {
                    if (numSamples == 0) {
                        amplitudes.add((float) 0);
                    } else {
                        // Averages all the sampled values
                        float avg = (float) (sum / numSamples);
                        amplitudes.add(avg);

                        if (avg > maxValue)
                            maxValue = avg;

                        sum = 0;
                        numSamples = 0;
                    }
                }

                ++i;
            }
        } while (read != 0);

        // Multiply every wave form value by this so that the maxValue is at the top of the canvas
        double multiplier = ((getMeasuredHeight() / 2 - getPaddingTop() - getPaddingBottom()) / maxValue);

        // Apply max amplitude
        for (i = 0; i < amplitudes.size(); ++i) {
            amplitudes.set(i, (float) (((Float) amplitudes.get(i)) * multiplier));
        }

        decoder.close();
        // invalidate must run on the UI thread, so it is posted through the main-looper handler.
        handler.post(this::invalidate);
    }

    public WaveformSeekBar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        handler = new Handler(context.getMainLooper());
    }

    public int withAlpha(final int color, final float ratio) {
        // Multiplies the existing alpha by ratio and rounds. An opaque colour with ratio 200/255
        // ends up with alpha 200.
        return Color.argb(Math.round(Color.alpha(color) * ratio), Color.red(color), Color.green(color), Color.blue(color));
    }

    public void setShowTimeLabels(boolean showText) {
        this.showTimeLabels = showText;
    }

    /**
     * Drops the decoded amplitudes and forces a re-decode of the current stream on the next draw.
     */
    public void reset() {
        amplitudes.clear();
        needsLoad = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Progress mapped to pixels: width 800, progress 25, max 100 gives x = 200.
        final int progress = (int) ((double) getMeasuredWidth() * getProgress() / getMax());
        if (needsLoad) {
            needsLoad = false;
            // Nothing is drawn on this pass. The decode thread posts an invalidate when it
            // finishes, and that draw renders the waveform.
            new Thread(this::decodeWaveformSafely).start();
        } else {
            Paint backgroundColorPaint = new Paint();
            backgroundColorPaint.setStyle(Paint.Style.STROKE);
            backgroundColorPaint.setAntiAlias(true);
            drawWaveform(0, progress, playedColor, backgroundColorPaint, canvas);
            drawWaveform(progress, getMeasuredWidth(), unplayedColor, backgroundColorPaint, canvas);
        }
    }

    public void setAudio(InputStream in) {
        this.audioStream = in;
    }

    public void setAudioDuration(long millis) {
        this.audioDuration = millis;
    }
}
