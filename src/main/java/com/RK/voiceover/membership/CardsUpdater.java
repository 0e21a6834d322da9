/*
 * Adjusts each slider card as it moves relative to the center. After the base updater runs, cards
 * before the center stay fully opaque while their logo and shadow layers fade according to the
 * alpha the base set. Cards at or past the center show only the shadow. Below Lollipop it also
 * sets elevation by position.
 */
package com.RK.voiceover.membership;

import android.os.Build;
import android.view.View;

import androidx.cardview.widget.CardView;
import androidx.core.view.ViewCompat;

import com.RK.voiceover.cardslider.CardSliderLayoutManager;
import com.RK.voiceover.cardslider.DefaultViewUpdater;

/*
 * Transform logic.
 */
public class CardsUpdater extends DefaultViewUpdater {

    @Override
    public void updateView(View view, float itemPositionToCenterDiff) {

        super.updateView(view, itemPositionToCenterDiff);

        // Relies on the card layout having the shadow as child 0 and the logo as child 1.
        CardView card = (CardView) view;
        View logo = card.getChildAt(1);
        View shadow = card.getChildAt(0);

        if (itemPositionToCenterDiff < 0) {
            // This is the alpha the base updater just set; for example, 0.4 gives the logo 0.5 and
            // the shadow 0.7.
            float square = ViewCompat.getAlpha(view);
            ViewCompat.setAlpha(view, 1f);
            ViewCompat.setAlpha(logo, 0.9f - square);
            ViewCompat.setAlpha(shadow, 0.3f + square);
        } else {
            ViewCompat.setAlpha(logo, 0f);
            ViewCompat.setAlpha(shadow, 1f);
        }

        // Before Lollipop the card elevation is adjusted here by position
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CardSliderLayoutManager lm =  getLayoutManager();
            // Ratio of this card's left edge to the active card's left edge; for example, 100 over
            // 200 gives 0.5 and an elevation of 6.
            float posX = (float) lm.getDecoratedLeft(view) / (lm.getActiveCardLeft());

            // Past the center, a difference below 0.5 gives 12, below 1 gives 16, and anything
            // else gives 8.
            float res = itemPositionToCenterDiff < 0 ?
                        12f * posX :
                        itemPositionToCenterDiff < 0.5f ?
                        12f :
                        itemPositionToCenterDiff < 1 ?
                        16f : 8f;


            card.setCardElevation(Math.max(0, res));
        }
    }

}
