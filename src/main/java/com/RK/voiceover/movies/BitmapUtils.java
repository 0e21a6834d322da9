/*
 * Bitmap helpers kept in one eagerly built singleton: decode a file, blur a bitmap after scaling
 * it to 854x480 with RenderScript, draw a half-size foreground over a background, and stamp two
 * lines of white text near a bitmap's lower-right corner. The methods share no state, so each can
 * be called on its own and in any order.
 */
package com.RK.voiceover.movies;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

public class BitmapUtils {
    private static final BitmapUtils ourInstance = new BitmapUtils();

    public static BitmapUtils getInstance() {
        return ourInstance;
    }

    private BitmapUtils() {
    }

    public Bitmap createBitmap(String filePath) {
        return BitmapFactory.decodeFile(filePath);
    }

    public Bitmap createBlurBitmap(Context context, Bitmap bitmap) {
        RenderScript renderScript = RenderScript.create(context);

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The measured size is overwritten, so the blurred result is always 854x480 whatever the
        // input's aspect ratio.
        width = 854;
        height = 480;

        bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);

        Allocation input = Allocation.createFromBitmap(renderScript,
                bitmap,
                Allocation.MipmapControl.MIPMAP_FULL,
                Allocation.USAGE_SHARED);
        // The output allocation takes the input's type, so it matches the scaled bitmap and can be
        // copied back into it at the end.
        Allocation output = Allocation.createTyped(renderScript, input.getType());

        ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        blur.setInput(input);
        blur.setRadius(10f);
        blur.forEach(output);

        output.copyTo(bitmap);

        return bitmap;
    }

    public Bitmap mergeBitmaps(Bitmap background, Bitmap foreground) {
        int backgroundWidth = background.getWidth();
        int backgroundHeight = background.getHeight();
        int foregroundWidth = (int) (foreground.getWidth() * 0.5);
        int foregroundHeight = (int) (foreground.getHeight() * 0.5);
        foreground = Bitmap.createScaledBitmap(foreground, foregroundWidth, foregroundHeight, false);

        Bitmap mergedBitmap = Bitmap.createBitmap(backgroundWidth, backgroundHeight, background.getConfig());
        Canvas canvas = new Canvas(mergedBitmap);
        canvas.drawBitmap(background, new Matrix(), null);
        // The foreground is placed so its bottom-right corner sits at the background's center: a
        // 1000x500 background with a 400x200 foreground scales it to 200x100 and draws it at (300,
        // 150).
        canvas.drawBitmap(foreground, (float) (backgroundWidth * 0.5 - foregroundWidth), (float) (backgroundHeight * 0.5 - foregroundHeight), null);

        return mergedBitmap;
    }

    public Bitmap putCompanyLogo(Bitmap source) {
        // Text is drawn on a mutable copy, so the bitmap passed in is left unchanged.
        Bitmap bitmap = source.copy(source.getConfig(), true);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(12);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        canvas.drawBitmap(source, 0, 0, paint);
        // Both lines start 200 px left of the right edge, the first 200 px and the second 100 px
        // above the bottom, so a bitmap narrower or shorter than 200 px puts them partly or fully
        // outside the canvas.
        canvas.drawText("Made awesome by", source.getWidth() - 200, source.getHeight() - 200, paint);
        paint.setTextSize(16);
        canvas.drawText("VoiceOver", source.getWidth() - 200, source.getHeight() - 100, paint);
        return bitmap;
    }
}
