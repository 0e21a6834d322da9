/*
 * Reads styled attribute values as colors, drawables, text appearances and pixel dimensions from a
 * TypedArray, a TintTypedArray, the theme or a style. The color and drawable readers first load
 * the attribute's resource id through AppCompatResources. They fall back to the array's own getter
 * when there is no id or that load returns null. The dimension readers follow a theme reference
 * one level or read a dimension out of a style, and the font-scale helpers compare the
 * configuration's fontScale to fixed thresholds. Every member is static and the class keeps no
 * state.
 */
package app.theme;

import styles.StyleableAttrs;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.annotation.NonNull;
import androidx.annotation.Px;
import androidx.annotation.StyleableRes;
import androidx.appcompat.widget.TintTypedArray;

import androidx.appcompat.content.res.AppCompatResources;

public abstract class AttributeUtils {

    /**
     * Returns index if the array holds a value there, otherwise fallbackIndex without checking it;
     * e.g. with no value at 3, resolveIndex(a, 3, 5) returns 5.
     */
    static int resolveIndex(@NonNull TypedArray a, int index, int fallbackIndex) {
        return a.hasValue(index) ? index : fallbackIndex;
    }

    /**
     * Reaches the plain getter when the attribute is absent, holds a literal color with no
     * resource id, or the AppCompatResources load returns null; in the absent case the getter's
     * result may be null.
     */
    public static ColorStateList getColorStateList(
            @NonNull Context context, @NonNull TypedArray attributes, int index) {
        if (attributes.hasValue(index)) {
            int resourceId = attributes.getResourceId(index, Resources.ID_NULL);
            if (resourceId != Resources.ID_NULL) {
                ColorStateList value = AppCompatResources.getColorStateList(context, resourceId);
                if (value != null) {
                    return value;
                }
            }
        }

        return attributes.getColorStateList(index);
    }

    /**
     * Follows the same order as getColorStateList, reading from a TintTypedArray wrapper instead
     * of a TypedArray.
     */
    public static ColorStateList getTintColorStateList(
            @NonNull Context context, @NonNull TintTypedArray tintTypedArray, int index) {
        if (tintTypedArray.hasValue(index)) {
            int resourceId = tintTypedArray.getResourceId(index, Resources.ID_NULL);
            if (resourceId != Resources.ID_NULL) {
                ColorStateList value = AppCompatResources.getColorStateList(context, resourceId);
                if (value != null) {
                    return value;
                }
            }
        }

        return tintTypedArray.getColorStateList(index);
    }

    /**
     * Builds a Material TextAppearance only for a nonzero resource id, so callers must handle a
     * null result when the attribute is missing or not a reference.
     */
    public static com.google.android.material.resources.TextAppearance getThemeWrapper(
            @NonNull Context context, @NonNull TypedArray attributes, int index) {
        if (attributes.hasValue(index)) {
            int resourceId = attributes.getResourceId(index, Resources.ID_NULL);
            if (resourceId != Resources.ID_NULL) {
                return new com.google.android.material.resources.TextAppearance(context, resourceId);
            }
        }
        return null;
    }

    public static int getDimensionPixelSize(
            @NonNull Context context,
            @NonNull TypedArray attributes,
            @StyleableRes int index,
            @Px int defaultValue) {
        TypedValue value = new TypedValue();

        if (attributes.getValue(index, value)) {
            // A ?attr reference stores the referenced attribute id in value.data, which is
            // resolved against the context's theme; the temporary array is recycled before
            // returning.
            if (value.type == TypedValue.TYPE_ATTRIBUTE) {
                int attr = value.data;
                int[] attrIds = {attr};
                TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrIds);
                int dimensionPixelSize = typedArray.getDimensionPixelSize(0, defaultValue);
                typedArray.recycle();
                return dimensionPixelSize;
            }
        }

        // Covers absent attributes and direct dimensions; e.g. 16dp at density 2.0 gives 32
        // pixels, and a missing attribute gives defaultValue.
        return attributes.getDimensionPixelSize(index, defaultValue);
    }

    public static Drawable getDrawable(
            @NonNull Context context,
            @NonNull TypedArray attributes,
            @StyleableRes int index) {
        // Uses 0 as the missing-id value, the same number as Resources.ID_NULL in the color
        // readers, then falls back to the array's own getDrawable.
        if (attributes.hasValue(index)) {
            int resourceId = attributes.getResourceId(index, 0);
            if (resourceId != 0) {
                Drawable temp = AppCompatResources.getDrawable(context, resourceId);
                if (temp != null) {
                    return temp;
                }
            }
        }

        return attributes.getDrawable(index);
    }

     private static int getComplexUnit(TypedValue value) {
        return value.getComplexUnit();
    }

     public static float getFontScale(Context context) {
        return context.getResources().getConfiguration().fontScale;
    }

    /**
     * Both thresholds are inclusive: a fontScale of exactly 1.3 is large, and any scale of 2.0 or
     * more is both large and extra large.
     */
    public static boolean isLargeFontScale(Context context) {return getFontScale(context) >= 1.3f;}

    public static boolean isExtraLargeFontScale(Context context) {return getFontScale(context) >= 2.0f;}


    // Values in "sp" are converted with the display density only, ignoring the font scale.
    public static int getDimensionFromAttr(Context context, int attributeId, int defaultValue) {
        // A zero id returns defaultValue at once, without reading any style.
        if (attributeId == 0) {
            return defaultValue;
        }

        // attributeId is read as a style resource, and only the entry at
        // StyleableAttrs.dimensionIndex within dimensionAttrs is looked at.
        TypedArray a = context.obtainStyledAttributes(attributeId, StyleableAttrs.dimensionAttrs);
        TypedValue value = new TypedValue();
        boolean found = a.getValue(StyleableAttrs.dimensionIndex, value);
        // Recycling before the found check releases the array on both paths; the data was already
        // copied into value.
        a.recycle();

        if (!found) {
            return defaultValue;
        }

        // E.g. 14sp at density 3.0 gives round(14 × 3.0) = 42 at any font scale, while the else
        // branch turns 10dp at density 2.5 into 25 pixels.
        if (getComplexUnit(value) == TypedValue.COMPLEX_UNIT_SP) {
            return Math.round(TypedValue.complexToFloat(value.data) * context.getResources().getDisplayMetrics().density);
        } else {
            return TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());
        }
    }


}
