/*
 * Holds one slider card and loads its drawable as a bitmap sized to the card. The size is measured
 * once, on the first card's layout, and kept in static fields that every later card reuses.
 * Decoding runs through DecodeBitmapTask, whose callback sets the image.
 */
package com.RK.voiceover.membership;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.RK.voiceover.R;

public class SubscriptionCard extends RecyclerView.ViewHolder implements DecodeBitmapTask.Listener {

    /**
     * Shared by all cards; zero means no card has been measured yet.
     */
    private static int viewWidth = 0;
    private static int viewHeight = 0;

    private final ImageView imageView;
    private DecodeBitmapTask task;

    public SubscriptionCard(View view) {
        super(view);
        imageView = (ImageView)view.findViewById( R.id.image);
    }

    void setContent(@DrawableRes final int res) {
        if (viewWidth == 0) {
            // Waits for the first layout so that width and height are real, then removes itself so
            // it runs only once.
            itemView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    itemView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    viewWidth = itemView.getWidth();
                    viewHeight = itemView.getHeight();
                    loadBitmap(res);
                }
            });
        } else {
            loadBitmap(res);
        }
    }

    void clearContent() {
        if (task != null) {
            task.cancel(true);
        }
    }

    private void loadBitmap(@DrawableRes int resId) {
        // The field keeps only the latest task, which clearContent cancels.
        task = new DecodeBitmapTask(itemView.getResources(), resId, viewWidth, viewHeight, this);
        task.execute();
    }

    @Override
    public void onPostExecuted(@Nullable Bitmap bitmap) {
        // A null bitmap clears the image.
        imageView.setImageBitmap(bitmap);
    }

}
