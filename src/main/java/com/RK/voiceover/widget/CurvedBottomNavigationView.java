/*
 * Draws a filled shape over the whole view, leaving a rounded notch that dips down from the middle
 * of the top edge, in a colour chosen by a saved theme index. The constructor sets up the paint
 * and colour once. onSizeChanged rebuilds the path from the current width and height, and onDraw
 * only paints that stored path, so the shape changes only when the size does. All offsets are
 * fixed pixel counts and are not scaled by screen density.
 */
package com.RK.voiceover.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

public class CurvedBottomNavigationView extends ConstraintLayout {

    /**
     * Horizontal distance of each inner control point from the bottom of the notch; a larger value
     * makes the bottom of the dip flatter.
     */
    private final int curveDepth = 98;
    private Path wavePath;
    private Paint fillPaint;
    private int viewWidth, viewHeight;

    /**
     * The endpoints and control points of the two cubic curves that form the notch; the same
     * objects are reset on every size change.
     */
    private Point leftShoulder =    new Point();
    private Point centerDip =       new Point();
    private Point leftControlOut =  new Point();
    private Point leftControlIn =   new Point();

    private Point centerPoint =     new Point();
    private Point rightShoulder =   new Point();
    private Point rightControlIn =  new Point();
    private Point rightControlOut = new Point();

    public CurvedBottomNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        wavePath = new Path();
        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        // The theme index comes from the "Theme" key of the private "PREFERENCE" store and
        // defaults to 0. An index outside 0 to 5 matches no case and leaves the paint with its
        // default colour.
        SharedPreferences prefs = context.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
        int selectedTheme = prefs.getInt("Theme", 0);
        // Fill colour follows the selected theme
        switch (selectedTheme) {
            case 0:
                fillPaint.setColor(getResources().getColor(2131100500));
                break;
            case 1:
                fillPaint.setColor(getResources().getColor(2131100426));
                break;
            case 2:
                fillPaint.setColor(getResources().getColor(2131100249));
                break;
            case 3:
                fillPaint.setColor(getResources().getColor(2131099683));
                break;
            case 4:
                fillPaint.setColor(getResources().getColor(2131100557));
                break;
            case 5:
                fillPaint.setColor(getResources().getColor(2131100582));
                break;
        }

        // Make sure background is transparent
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Paints the path built in onSizeChanged; the path stays empty until onSizeChanged has
        // run.
        canvas.drawPath(wavePath, fillPaint);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Example: a 1080 px wide view gives a centre x of 540, shoulders at (312, 0) and (768,
        // 0), and a dip at (540, 122). The control points then land at (434, 0), (442, 122), (638,
        // 122) and (646, 0), for a notch 456 px wide and 122 px deep. On a view narrower than 456
        // px the shoulders fall outside the side edges.
        viewWidth = getWidth();
        viewHeight = getHeight();

        // Define key points for the curve
        leftShoulder.set(viewWidth / 2 - 228, 0);
        centerDip.set(viewWidth / 2, 122);

        // centerPoint becomes the same object as centerDip, not a copy, so the right curve's inner
        // control point is taken from the point where the left curve ends.
        centerPoint = centerDip;
        rightShoulder.set(viewWidth / 2 + 228, 0);

        // Control points for smooth bezier curves
        leftControlOut.set(leftShoulder.x + 122, leftShoulder.y);
        leftControlIn.set(centerDip.x - curveDepth, centerDip.y);

        rightControlIn.set(centerPoint.x + curveDepth, centerPoint.y);
        rightControlOut.set(rightShoulder.x - 122, rightShoulder.y);

        // Clears the previous outline so that repeated size changes do not stack shapes on top of
        // each other.
        wavePath.reset();
        // The outline starts at the top-left corner, runs along the top edge into the notch and
        // back out, then goes down the right edge and across the bottom, and closes at the start;
        // the enclosed area is what gets filled.
        wavePath.moveTo(0, 0);

        // Draw line to left shoulder
        wavePath.lineTo(leftShoulder.x, leftShoulder.y);

        // Draw left curve using cubic bezier for smoothness
        wavePath.cubicTo(
                leftControlOut.x, leftControlOut.y,
                leftControlIn.x, leftControlIn.y,
                centerDip.x, centerDip.y
        );

        // Draw right curve
        wavePath.cubicTo(
                rightControlIn.x, rightControlIn.y,
                rightControlOut.x, rightControlOut.y,
                rightShoulder.x, rightShoulder.y
        );

        // Top right corner
        wavePath.lineTo(viewWidth, 0);

        // Bottom right
        wavePath.lineTo(viewWidth, viewHeight);

        // Bottom left
        wavePath.lineTo(0, viewHeight);
        wavePath.close();
    }
}
