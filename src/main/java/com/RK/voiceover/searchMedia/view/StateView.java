package com.RK.voiceover.searchMedia.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ViewFlipper;

import app.resources2.StyleableAttrs;

/**
 * Displays content for specific states
 */
public class StateView extends ViewFlipper {

    /** The landing screen layout id */
    private int landingLayoutId;

    /** The loading screen layout id */
    private int loadingLayoutId;

    /** The actual content screen layout id */
    private int contentLayoutId;

    /** The empty screen layout id */
    private int emptyLayoutId;

    /** The content view */
    private View contentView;

    /** The empty view */
    private View emptyView;

    /** Landing view */
    private View landingView;

    /** Loading view */
    private View loadingView;

    /** Content index */
    private int contentIndex;

    /** Empty index */
    private int emptyIndex;

    private int landingIndex;

    private int loadingIndex;

    /** Flag signifying if this view has layout attributes */
    private boolean hasAttributes;

    /** Default constructor
     *
     * @param context the current context
     *
     * @param attrs the layout attributes
     */
    public StateView(Context context, AttributeSet attrs) {
        super(context, attrs);

        readAttributes(context, attrs);
    }

    /**
     * Inflates without attaching, then appends, so the child gets layout params from this parent.
     * Until all four views exist, indexOfChild(null) leaves the missing views' indices at -1.
     */
    private View inflateChild(final int resId) {
        final View newView = LayoutInflater.from(getContext()).inflate(resId, this, false);
        addView(newView);
        updateChildIndices();
        return newView;
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // Without attributes every layout id stays 0.
        hasAttributes = (attrs != null);

        if (attrs != null) {
            final TypedArray a = getContext().getApplicationContext().
                    obtainStyledAttributes(attrs, StyleableAttrs.stateView);

            // The indices 0 to 3 are positions in StyleableAttrs.stateView, so that array's order,
            // not the order of these reads, decides which attribute fills which field.
            landingLayoutId = a.getResourceId(2, 0);
            loadingLayoutId = a.getResourceId(3, 0);
            contentLayoutId = a.getResourceId(0, 0);
            emptyLayoutId = a.getResourceId(1, 0);
            // The TypedArray must not be touched after recycle.
            a.recycle();
        }
    }

    protected void updateChildIndices() {
        landingIndex = indexOfChild(landingView);
        loadingIndex = indexOfChild(loadingView);
        contentIndex = indexOfChild(contentView);
        emptyIndex = indexOfChild(emptyView);
    }

    /** Shows the empty screen. */
    public void showEmptyView() {
        // Posting queues the switch on the UI thread, so this can be called from any thread. It
        // also runs after any pending inflation has set emptyIndex.
        post(new Runnable() {
            @Override
            public void run() {
                setDisplayedChild(emptyIndex);
            }
        });
    }


    /** Returns the content view container. */
    public View getContentView() {
        return contentView;
    }

    /** Returns the empty view container. */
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
        // These are appended after any children declared in XML. Landing is child 0, and so shown
        // first, only when the XML declares none.
        landingView = inflateChild(landingLayoutId);
        loadingView = inflateChild(loadingLayoutId);
        contentView = inflateChild(contentLayoutId);
        emptyView = inflateChild(emptyLayoutId);
        updateChildIndices();
    }
}
