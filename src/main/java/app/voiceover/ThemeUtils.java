package app.voiceover;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

public abstract class ThemeUtils {

    /**
     * Resolves the theme attribute id to a style and returns that style's textSize in whole
     * pixels. Returns -1 when the style sets no textSize.
     */
    public static float resolveTextSize(Context ctx, int id) {
        // resolve id to a style resource
        TypedValue resolvedAttr = new TypedValue();
        ctx.getTheme().resolveAttribute(id, resolvedAttr, true);
        // obtain TypedArray: array of attributes for id
        int[] textSizeAttr = new int[]{android.R.attr.textSize};
        TypedArray a = ctx.obtainStyledAttributes(resolvedAttr.data, textSizeAttr);
        float size = a.getDimensionPixelSize(/* index */0, -1);
        // The TypedArray must be recycled after reading, and before returning.
        a.recycle();
        return size;
    }

}
