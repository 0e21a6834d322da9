/*
 * Lists SymphonyEntity rows in a RecyclerView and keeps track of one selected row. Each bind picks
 * which of the play, pause and download buttons shows, based on the selection and the downloaded
 * flag, and loads embedded cover art from the downloaded file. Taps are handed to a
 * SymphonyListener, which must be set before the first click. setSymphonies swaps in a new list
 * and redraws everything. The context used for Glide and file paths is captured in
 * onCreateViewHolder, which RecyclerView runs before any bind.
 */
package app.symphony;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.voiceover.VoiceOverUtils;

import com.RK.voiceover.R;

import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

public class SymphonyAdapter extends RecyclerView.Adapter {

    /**
     * Taken from the parent view in onCreateViewHolder. bind and loadAlbumArt rely on it having
     * been set.
     */
    private Context context;
    private List<SymphonyEntity> symphonies = new ArrayList<>();
    private SymphonyAdapter.SymphonyListener listener;
    /**
     * The layout choice uses this field, not the viewType argument RecyclerView passes in: 1
     * inflates the full item layout and any other value the compact one.
     */
    private int viewType;
    /**
     * Starts at 0, the Java default, so the first row binds as selected until another is chosen.
     * -1 means no row is selected.
     */
    private int selectedPosition;

    public SymphonyAdapter() {
        viewType = 0;
    }

    public void bind(SymphonyAdapter.SymphonyViewHolder holder, int position) {
        SymphonyEntity entity = symphonies.get(position);
        holder.title.setText(entity.getName());
        holder.progressBar.setVisibility(View.GONE);
        // Holders are recycled, so the pending Glide load and the old image are cleared first;
        // otherwise the previous row's art could show through.
        com.bumptech.glide.Glide.with(context).clear(holder.albumArt);
        holder.albumArt.setImageDrawable(null);
        // Selected and downloaded shows pause, unselected and downloaded shows play, and not
        // downloaded shows download with a placeholder background whether selected or not.
        if (selectedPosition == holder.getAdapterPosition()) {
            holder.itemView.setSelected(true);
            if (symphonies.get(holder.getAdapterPosition()).isDownloaded()) {
                holder.pauseButton.setVisibility(View.VISIBLE);
                holder.playButton.setVisibility(View.GONE);
                holder.downloadButton.setVisibility(View.GONE);
                // The local file is the backgrounds directory plus the last path segment of the
                // entity's URI; for example, a URI ending in a/b/track.mp3 maps to track.mp3 in
                // that directory.
                loadAlbumArt(new File(VoiceOverUtils.getInstance().getBackgroundsDir(context) + File.separator  + org.apache.commons.io.FilenameUtils.getName(symphonies.get(holder.getAdapterPosition()).getUri())) , holder.albumArt);
            } else {
                holder.albumArt.setBackgroundResource(R.drawable.earth_asia);
                holder.pauseButton.setVisibility(View.GONE);
                holder.playButton.setVisibility(View.GONE);
                holder.downloadButton.setVisibility(View.VISIBLE);
            }
        } else {
            holder.itemView.setSelected(false);
            if (symphonies.get(holder.getAdapterPosition()).isDownloaded()) {
                holder.pauseButton.setVisibility(View.GONE);
                holder.playButton.setVisibility(View.VISIBLE);
                holder.downloadButton.setVisibility(View.GONE);
                loadAlbumArt(new File(VoiceOverUtils.getInstance().getBackgroundsDir(context) + File.separator  + org.apache.commons.io.FilenameUtils.getName(symphonies.get(holder.getAdapterPosition()).getUri())) , holder.albumArt);
            } else {
                holder.pauseButton.setVisibility(View.GONE);
                holder.playButton.setVisibility(View.GONE);
                holder.downloadButton.setVisibility(View.VISIBLE);
                holder.albumArt.setBackgroundResource(R.drawable.earth_asia);
            }

        }
        // Click handlers are set again on every bind so they capture this row's entity rather than
        // the one the recycled holder showed before.
        holder.downloadButton.setOnClickListener(view -> onDownloadClick(entity, holder, view));
        holder.playButton.setOnClickListener(view -> onRemoveClick(entity, view));
        holder.pauseButton.setOnClickListener(view -> onLockClick(entity, view));
        holder.card.setOnClickListener(view -> onItemClick(holder, entity, view));
    }

    private void onDownloadClick(SymphonyEntity entity, SymphonyViewHolder holder, View view) {
        listener.onDownloadRequested(entity);
        // The progress bar appears right away. The next bind of this row hides it again at the
        // start of bind.
        holder.progressBar.setVisibility(View.VISIBLE);
    }

    private void onRemoveClick(SymphonyEntity entity, View view) {
        listener.onRemoveRequested(entity);
    }

    private void onLockClick(SymphonyEntity entity, View view) {
        listener.onLockRequested(entity);
    }

    private void onItemClick(SymphonyAdapter.SymphonyViewHolder holder, SymphonyEntity entity, View view) {
        // Tapping the selected row clears the selection. Tapping any other row redraws the old
        // selection, moves the selection and tells the listener.
        if (holder.getAdapterPosition() == selectedPosition) {
            selectedPosition = -1;
            holder.pauseButton.setVisibility(View.INVISIBLE);
            holder.playButton.setVisibility(View.VISIBLE);
            notifyItemChanged(holder.getAdapterPosition());
        } else {
            holder.playButton.setVisibility(View.GONE);
            holder.pauseButton.setVisibility(View.VISIBLE);
            // Notified before selectedPosition is overwritten, so the previously selected row
            // rebinds in its unselected state.
            notifyItemChanged(selectedPosition);
            selectedPosition = holder.getAdapterPosition();
            notifyItemChanged(selectedPosition);
            listener.onSelected(entity);
        }
    }

    @Override
    public SymphonyAdapter.SymphonyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        if (this.viewType == 1) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.symphony_full_item, parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.symphony_item, parent, false);
        }
        context = parent.getContext();
        return new SymphonyViewHolder(v);
    }

    class SymphonyViewHolder extends RecyclerView.ViewHolder {

        ProgressBar progressBar;
        private ImageView albumArt;
        private TextView title;
        private ImageButton playButton, pauseButton, downloadButton;
        CardView card;

        public SymphonyViewHolder(View view) {
            super(view);
            albumArt = view.findViewById(R.id.album);
            title = view.findViewById(R.id.title);

            playButton = view.findViewById(R.id.play);
            pauseButton = view.findViewById(R.id.pause);
            downloadButton = view.findViewById(R.id.download);
            progressBar = view.findViewById(R.id.download_progress);
            card = view.findViewById(R.id.card);
        }
    }

    public void setSymphonies(List<SymphonyEntity> constel) {
        this.symphonies = constel;
        notifyDataSetChanged();
    }

    public void setListener(SymphonyAdapter.SymphonyListener listener) {
        this.listener = listener;
    }

    /**
     * Reads the file's embedded picture through a file descriptor and hands the decoded bitmap to
     * Glide. A file with no picture leaves the image empty, and any exception, such as a missing
     * file, is logged and swallowed.
     */
    public void loadAlbumArt(File file, ImageView img) {
        try {
            MediaMetadataRetriever md = new MediaMetadataRetriever();
            try (FileInputStream in = new FileInputStream(file.getAbsolutePath())) {
                md.setDataSource(in.getFD());
            }
            byte[] art = md.getEmbeddedPicture();
            if (art != null) {
                Bitmap songImage = BitmapFactory.decodeByteArray(art, 0, art.length);
                // The casts are needed because the chained option methods return a base options
                // type. Disk caching is left automatic while the memory cache is skipped.
                RequestOptions requestOptions = (RequestOptions) ((RequestOptions) ((RequestOptions) new RequestOptions().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)).centerCrop()).skipMemoryCache(true);
                com.bumptech.glide.Glide.with(context).load(songImage)
                        .apply(requestOptions)
                        .into(img);
            }
            md.release();
        } catch (Exception error) {
            Log.e("ThemeAdapter", "Theme music exception  " + error);
        }
    }

    @Override
    public int getItemCount() {
        return symphonies.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder comes from onCreateViewHolder, so the cast to SymphonyViewHolder holds.
        bind((SymphonyViewHolder) holder, position);
    }

    public interface SymphonyListener {
        void onSelected(SymphonyEntity entity);

        void onRemoveRequested(SymphonyEntity entity);

        void onDownloadRequested(SymphonyEntity entity);

        void onLockRequested(SymphonyEntity entity);
    }
}
