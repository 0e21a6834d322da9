package com.RK.voiceover.cardslider;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

/** Lets a fling or drag come to rest with a card's left edge on the active slot. */
public class CardSnapHelper extends LinearSnapHelper {

    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        if (!(layoutManager instanceof CardSliderLayoutManager)) {
            return super.findSnapView(layoutManager);
        }
        int position = ((CardSliderLayoutManager) layoutManager).getActiveCardPosition();
        return position == RecyclerView.NO_POSITION ? null : layoutManager.findViewByPosition(position);
    }

    @Override
    public int[] calculateDistanceToFinalSnap(@NonNull RecyclerView.LayoutManager layoutManager, @NonNull View targetView) {
        if (!(layoutManager instanceof CardSliderLayoutManager)) {
            return super.calculateDistanceToFinalSnap(layoutManager, targetView);
        }
        int left = layoutManager.getDecoratedLeft(targetView);
        return new int[]{left - ((CardSliderLayoutManager) layoutManager).getActiveCardLeft(), 0};
    }
}
