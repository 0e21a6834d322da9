/*
 * A ViewPager whose paging can be switched off: while the flag is false, both touch handlers
 * return false without calling ViewPager, so drags neither turn pages nor are taken from child
 * views.
 */
package com.RK.voiceover;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class LockedViewPager extends ViewPager {
    /**
     * Starts true, so paging works as usual until setPagingEnabled(false).
     */
    private boolean pagingEnabled = true;

    public LockedViewPager(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        if (this.pagingEnabled && super.onInterceptTouchEvent(motionEvent)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        if (this.pagingEnabled && super.onTouchEvent(motionEvent)) {
            return true;
        }
        return false;
    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }
}
