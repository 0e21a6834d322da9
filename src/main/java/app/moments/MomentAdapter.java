/*
 * Renders a mixed list of SymphonyEntity themes and AdView banners, choosing the row type by each
 * item's class. A theme row shows play or download depending on the entity's downloaded flag, and
 * it forwards taps to an optional ActionListener. A banner row hosts the AdView itself inside an
 * empty frame. The list is replaced whole through setItems, which redraws every row.
 */
package app.moments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.RK.voiceover.R;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

import app.symphony.SymphonyEntity;

/**
 * The theme music list of the movie-sound maker: theme rows, with banner ads between them. A theme
 * that is downloaded can be played and chosen; one that is not can be downloaded.
 */
public class MomentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Any item that is not an AdView is bound as a theme and cast to SymphonyEntity, so any other
     * object would throw a ClassCastException in onBindViewHolder.
     */
    private static final int TYPE_THEME = 0;
    private static final int TYPE_AD = 1;

    /**
     * Themes (SymphonyEntity) and banners (AdView) in the order shown.
     */
    private List items = new ArrayList();
    /**
     * May be null, in which case taps are ignored rather than failing.
     */
    private ActionListener listener;

    /**
     * Receives the taps on a theme row.
     */
    public interface ActionListener {
        void onItemSelected(SymphonyEntity entity);

        void onPlayClicked(SymphonyEntity entity);

        void onDownloadClicked(SymphonyEntity entity);
    }

    public void setActionListener(ActionListener listener) {
        this.listener = listener;
    }

    /**
     * Shows this list, which the adapter keeps rather than copies.
     */
    public void setItems(List items) {
        // Changes made to the list afterwards are not shown until another notify call.
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position) instanceof AdView ? TYPE_AD : TYPE_THEME;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_AD) {
            // An empty holder is enough, because the banner is placed into its frame at bind time.
            return new RecyclerView.ViewHolder(inflater.inflate(R.layout.search_result_banner_ad_item, parent, false)) { };
        }
        return new ThemeHolder(inflater.inflate(R.layout.theme_music_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Object item = items.get(position);
        if (item instanceof AdView) {
            // A banner can have one parent only, so it leaves the row it was in before.
            ViewGroup frame = (ViewGroup) holder.itemView;
            AdView banner = (AdView) item;
            // A recycled frame may still hold another banner, so it is emptied first.
            frame.removeAllViews();
            // Detaching the banner from its old parent avoids the IllegalStateException that
            // addView throws for a view that already has a parent.
            if (banner.getParent() != null) {
                ((ViewGroup) banner.getParent()).removeView(banner);
            }
            frame.addView(banner);
            return;
        }
        SymphonyEntity entity = (SymphonyEntity) item;
        ThemeHolder themeHolder = (ThemeHolder) holder;
        themeHolder.title.setText(entity.getName());
        // Exactly one of play and download is visible: a downloaded theme shows play, and any
        // other shows download.
        themeHolder.play.setVisibility(entity.isDownloaded() ? View.VISIBLE : View.GONE);
        themeHolder.download.setVisibility(entity.isDownloaded() ? View.GONE : View.VISIBLE);
        // The listeners are reset on every bind, so a recycled holder acts on the entity now at
        // its position.
        themeHolder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onItemSelected(entity);
        });
        themeHolder.play.setOnClickListener(v -> {
            if (listener != null) listener.onPlayClicked(entity);
        });
        themeHolder.download.setOnClickListener(v -> {
            if (listener != null) listener.onDownloadClicked(entity);
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ThemeHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final ImageButton play;
        final ImageButton download;

        ThemeHolder(View view) {
            super(view);
            title = view.findViewById(R.id.theme_title);
            play = view.findViewById(R.id.theme_play);
            download = view.findViewById(R.id.theme_download);
        }
    }
}
