/*
 * Supplies count slider cards whose images cycle through a fixed array of drawables. It wires an
 * optional shared click listener onto every card and cancels a card's image decode when the card
 * is recycled.
 */
package com.RK.voiceover.membership;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.RK.voiceover.R;

/*
 * Adapter for cards, extends default recycler adapter.
 */
public class SubscriptionAdapter extends RecyclerView.Adapter<SubscriptionCard> {

    private final int[] content;
    /**
     * Independent of content.length, so the list can be longer than the drawable set.
     */
    private final int count;
    private final View.OnClickListener listener;

    SubscriptionAdapter(int[] content, int count, View.OnClickListener listener) {
        this.content = content;
        this.count = count;
        this.listener = listener;
    }

    @Override
    public SubscriptionCard onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_slider_card, parent, false);

        // With a null listener, cards get no click handler.
        if (listener != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(v);
                }
            });
        }
        return new SubscriptionCard(view);
    }

    @Override
    public void onBindViewHolder( SubscriptionCard holder, int position) {
        // Cycles through the drawables: with 3 of them, position 4 uses content[1]. Content must
        // be non-empty whenever count is above zero, since position % 0 throws
        // ArithmeticException.
        holder.setContent(content[position % content.length]);
    }

    @Override
    public void onViewRecycled( SubscriptionCard holder) {
        // Cancels the decode started for the card this holder showed before.
        holder.clearContent();
    }

    @Override
    public int getItemCount() {
        return count;
    }
}
