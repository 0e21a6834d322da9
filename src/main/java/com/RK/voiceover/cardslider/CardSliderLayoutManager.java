package com.RK.voiceover.cardslider;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Lays cards out in one horizontal row that scrolls sideways: every card is cardWidth pixels
 * wide, cards are cardsGap pixels apart, and the first card starts activeCardLeft pixels from
 * the list's left edge.
 */
public class CardSliderLayoutManager extends LinearLayoutManager {

    private final int activeCardLeft;
    private final int cardWidth;
    private final int cardsGap;

    public CardSliderLayoutManager(int activeCardLeft, int cardWidth, float cardsGap) {
        super((Context) null, RecyclerView.HORIZONTAL, false);
        this.activeCardLeft = activeCardLeft;
        this.cardWidth = cardWidth;
        this.cardsGap = Math.round(cardsGap);
    }

    /**
     * Gives the list its left inset; the padding is not clipped, so cards scroll through it.
     */
    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        view.setPadding(activeCardLeft, view.getPaddingTop(), view.getPaddingRight(),
                view.getPaddingBottom());
        view.setClipToPadding(false);
    }

    /**
     * Fixes the card's width and puts the gap after it before it is measured.
     */
    @Override
    public void measureChildWithMargins(View child, int widthUsed, int heightUsed) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        params.width = cardWidth;
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) params).rightMargin = cardsGap;
        }
        super.measureChildWithMargins(child, widthUsed, heightUsed);
    }
}
