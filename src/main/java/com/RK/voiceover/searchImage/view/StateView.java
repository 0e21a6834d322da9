/*
 * Switches between four child views (landing, loading, content and empty) inside a ViewFlipper,
 * taking their layouts from XML attributes read in the constructor. Once the tag's inflation
 * finishes, onFinishInflate inflates each layout, appends it and records where the content and
 * empty views sit, so showContent and showEmpty are only meaningful after that point. The getters
 * expose the inflated views for callers to fill in, and they return null before then.
 */
package com.RK.voiceover.searchImage.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ViewFlipper;

import app.resources2.StyleableAttrs;

public class StateView extends ViewFlipper {

    private int contentLayoutRes;
    private int emptyLayoutRes;
    private int landingLayoutRes;
    private int loadingLayoutRes;

    private View contentView;
    private View emptyView;
    private View landingView;
    private View loadingView;

    private int contentIndex;
    private int emptyIndex;


    public StateView(Context context, AttributeSet attrs) {
        super(context, attrs);

        readAttributes(context, attrs);
    }

    private View inflateChild(int layout) {
        View child = LayoutInflater.from(getContext())
                .inflate(layout, this, false);

        addView(child);
        indexViews();

        return child;
    }

    /**
     * Each id defaults to 0 when its attribute is absent, and all four stay 0 when attrs is null;
     * every one must be set, because onFinishInflate inflates all four.
     */
    private void readAttributes(Context context, AttributeSet attr) {
        if (attr != null) {
            TypedArray a = getContext().getApplicationContext().obtainStyledAttributes(attr, StyleableAttrs.stateView);

            landingLayoutRes = a.getResourceId(2, 0);
            loadingLayoutRes = a.getResourceId(3, 0);
            contentLayoutRes = a.getResourceId(0, 0);
            emptyLayoutRes = a.getResourceId(1, 0);

            a.recycle();
        }
    }

    protected void indexViews() {
        indexOfChild(landingView);
        indexOfChild(loadingView);
        contentIndex = indexOfChild(contentView);
        emptyIndex = indexOfChild(emptyView);
    }

    public void showContent() {
        post(new Runnable() {

            public void run() {
                setDisplayedChild(contentIndex);
            }
        });
    }

    public void showEmpty() {
        post(new Runnable() {

            public void run() {
                setDisplayedChild(emptyIndex);
            }
        });
    }

    public View getContentView() {
        return contentView;
    }

    public View getEmptyView() {
        return emptyView;
    }

    public View getLandingView() {
        return landingView;
    }

    public View getLoadingView() {
        return loadingView;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Landing is appended first, so when no children are declared in XML it sits at index 0,
        // the child a ViewFlipper shows initially.
        landingView = inflateChild(landingLayoutRes);
        loadingView = inflateChild(loadingLayoutRes);
        contentView = inflateChild(contentLayoutRes);
        emptyView = inflateChild(emptyLayoutRes);

        indexViews();
    }

}
