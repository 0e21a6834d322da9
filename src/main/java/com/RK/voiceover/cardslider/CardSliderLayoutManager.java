package com.RK.voiceover.cardslider;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Lays cards out in a horizontal row. The active card is the one whose left edge is nearest to
 * activeCardLeft (pixels from the list's left edge); after each layout and scroll every card is
 * handed to the view updater with its distance from the active slot, in card widths plus gap.
 */
public class CardSliderLayoutManager extends LinearLayoutManager {

    private final int activeCardLeft;
    private final int cardWidth;
    private final float cardsGap;
    private final DefaultViewUpdater viewUpdater;

    public CardSliderLayoutManager(int activeCardLeft, int cardWidth, float cardsGap) {
        super(null, HORIZONTAL, false);
        this.activeCardLeft = activeCardLeft;
        this.cardWidth = cardWidth;
        this.cardsGap = cardsGap;
        viewUpdater = new DefaultViewUpdater();
        viewUpdater.onLayoutManagerAttached(this);
    }

    public int getActiveCardLeft() {
        return activeCardLeft;
    }

    /** The adapter position of the card nearest to the active slot, or NO_POSITION. */
    public int getActiveCardPosition() {
        int position = RecyclerView.NO_POSITION;
        int best = Integer.MAX_VALUE;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int distance = Math.abs(getDecoratedLeft(child) - activeCardLeft);
            if (distance < best) {
                best = distance;
                position = getPosition(child);
            }
        }
        return position;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        super.onLayoutChildren(recycler, state);
        updateViews();
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int scrolled = super.scrollHorizontallyBy(dx, recycler, state);
        updateViews();
        return scrolled;
    }

    private void updateViews() {
        float step = cardWidth + cardsGap;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            viewUpdater.updateView(child, (getDecoratedLeft(child) - activeCardLeft) / step);
        }
    }
}
