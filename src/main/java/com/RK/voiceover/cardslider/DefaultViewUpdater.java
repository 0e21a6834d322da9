package com.RK.voiceover.cardslider;

import android.view.View;

/**
 * Shapes one card by its distance from the active slot (0 is the active card, negative is to its
 * left): cards that leave to the left fade out, cards waiting to the right are drawn smaller.
 */
public class DefaultViewUpdater {

    private CardSliderLayoutManager layoutManager;

    void onLayoutManagerAttached(CardSliderLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public CardSliderLayoutManager getLayoutManager() {
        return layoutManager;
    }

    public void updateView(View view, float itemPositionToCenterDiff) {
        float scale;
        float alpha;
        if (itemPositionToCenterDiff < 0) {
            alpha = Math.max(0f, 1f + itemPositionToCenterDiff);
            scale = 1f;
        } else {
            alpha = 1f;
            scale = 1f - 0.1f * Math.min(itemPositionToCenterDiff, 3f);
        }
        view.setAlpha(alpha);
        view.setScaleX(scale);
        view.setScaleY(scale);
    }
}
