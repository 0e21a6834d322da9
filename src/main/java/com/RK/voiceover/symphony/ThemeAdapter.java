/*
 * Binds a list of Symphony themes into RecyclerView rows and forwards taps on a row, its play
 * button and its download button to a listener set by the host. The row layout is chosen once,
 * from the viewType given at construction. Each bind shows the play button, the download button or
 * neither, based on the locked and downloaded flags. It also marks the row at mSelectedItem as
 * selected, and tapping a row moves that selection and rebinds the old and new rows.
 * updateAlbumArt reads a file's embedded picture and loads it through Glide, using the Context
 * captured when rows are created.
 */
package com.RK.voiceover.symphony;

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

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.RK.voiceover.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ThemeAdapter extends RecyclerView.Adapter<ThemeAdapter.ThemeHolder> {
    private List<Symphony> symphonyList = new ArrayList<>();
    private SymphonyThemeAdapterClickListener symphonyThemeAdapterClickListener;
    private final static String TAG = "ThemeAdapter";
    /**
     * -1 means no row is selected; mPreviousItemSelected keeps the index that was selected before
     * the latest tap so that row can be redrawn.
     */
    private int mPreviousItemSelected = -1, mSelectedItem = -1;
    /**
     * Set in onCreateViewHolder, so updateAlbumArt and downloadBitmap rely on at least one row
     * having been created first.
     */
    private Context mContext;
    /**
     * 1 selects the full row layout; any other value, including the default 0, selects the compact
     * layout.
     */
    private int mViewType = 0;

    public ThemeAdapter() {
    }

    public ThemeAdapter(int viewType) {
        this.mViewType = viewType;
    }

    @NonNull
    @Override
    public ThemeHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        // The viewType argument is not used; every row gets the layout chosen by mViewType.
        if(mViewType==1)
        {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_background_full,parent,false );
        }
        else
        {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_background,parent,false );
        }
        mContext = parent.getContext();
        return new ThemeHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ThemeHolder holder, int position) {
        Symphony Symphony = symphonyList.get(position);
        holder.themeName.setText(Symphony.getName());

        // Reset on every bind because a recycled holder may still show the progress bar from a
        // download tap on another item.
        holder.downloadProgress.setVisibility(View.GONE);

        if (mSelectedItem == position) {
            holder.viewHolder.setSelected(true);
        } else {
            holder.viewHolder.setSelected(false);
        }
        // The listener is not null-checked, so it must be set before rows can be tapped; the
        // progress bar stays visible until this row is bound again.
        holder.themeDownload.setOnClickListener(view -> {
            symphonyThemeAdapterClickListener.onDownloadSymphonyClick(Symphony);
            holder.downloadProgress.setVisibility(View.VISIBLE);
        });


        holder.themePlay.setOnClickListener(view -> {
            symphonyThemeAdapterClickListener.onPlaySymphonyClick(Symphony);
        });

        holder.viewHolder.setOnClickListener(view -> {
            // For example, with row 2 selected, a tap on row 5 sets the previous index to 2 and
            // the selection to 5, then rebinds both rows so 2 loses its highlight and 5 gains it.
            mPreviousItemSelected = mSelectedItem;
            mSelectedItem = position;
            notifyItemChanged(mPreviousItemSelected);
            notifyItemChanged(position);

            symphonyThemeAdapterClickListener.onSymphonyClick(Symphony);
        });

        // Locked wins: a locked theme hides both buttons even if it is downloaded. An unlocked
        // theme that is not downloaded shows download, and one that is downloaded shows play.
        if (Symphony.isLocked()) {
            holder.themePlay.setVisibility(View.GONE);
            holder.themeDownload.setVisibility(View.GONE);
        } else if (!Symphony.isDownloaded()) {
            holder.themeDownload.setVisibility(View.VISIBLE);
            holder.themePlay.setVisibility(View.GONE);
        } else {
            holder.themePlay.setVisibility(View.VISIBLE);
            holder.themeDownload.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        return symphonyList.size();
    }

    public void setSymphonyList(List<Symphony> symphonyList) {
        // Replaces the whole list and redraws every row; mSelectedItem is not reset, so after a
        // change it may point at a different item.
        this.symphonyList = symphonyList;
        notifyDataSetChanged();
    }

    /**
     * Looks up the row's views once per inflated row, so binds reuse them.
     */
    class ThemeHolder extends RecyclerView.ViewHolder {

        CardView viewHolder;
        private TextView themeName;
        private ImageView albumArt;
        private ImageButton themePlay;
        private ImageButton themeUnlock;
        private ImageButton themeDownload;
        ProgressBar downloadProgress;

        public ThemeHolder(@NonNull View itemView) {
            super(itemView);
            albumArt = itemView.findViewById(R.id.albumArt);
            themeName = itemView.findViewById(R.id.list_item_title);
            themePlay = itemView.findViewById(R.id.btnBgPlay);
            themeDownload = itemView.findViewById(R.id.downloadBG);
            downloadProgress = itemView.findViewById(R.id.downloadBGProgress);
            viewHolder = itemView.findViewById(R.id.symphony_theme_viewholder);
        }


    }


    public void setSymphonyThemeAdapterClickListener(SymphonyThemeAdapterClickListener symphonyThemeAdapterClickListener) {
        this.symphonyThemeAdapterClickListener = symphonyThemeAdapterClickListener;
    }

    public interface SymphonyThemeAdapterClickListener {
        void onSymphonyClick(Symphony Symphony);
        void onPlaySymphonyClick(Symphony Symphony);
        void onUnlockSymphonyClick(Symphony Symphony);
        void onDownloadSymphonyClick(Symphony Symphony);
    }

    // Falls back to the placeholder resource when the file has no embedded picture
    private Bitmap downloadBitmap(String uri, int placeholder){
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        Bitmap bitmapImage;
        mmr.setDataSource(uri, new HashMap<String, String>());
        try {

            byte [] data = mmr.getEmbeddedPicture();
            bitmapImage = BitmapFactory.decodeByteArray(data, 0, data.length);
        }catch (Exception e){
            bitmapImage = BitmapFactory.decodeResource(mContext.getResources(), placeholder);
        }

        return bitmapImage;
    }
    /**
     * Reads the metadata through the file descriptor. If there is no embedded picture, the
     * ImageView is left unchanged; any exception is logged and swallowed.
     */
    public void updateAlbumArt(File file, ImageView albumArt){
        Bitmap bitmap;
        RequestOptions requestOptions;
        try {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            try (FileInputStream inputStream = new FileInputStream(file.getAbsolutePath())) {

            mediaMetadataRetriever.setDataSource(inputStream.getFD());
            byte[] embeddedPic = mediaMetadataRetriever.getEmbeddedPicture();
            if (embeddedPic != null) {
                bitmap = BitmapFactory.decodeByteArray(embeddedPic, 0, embeddedPic.length);
                // The image is cropped to fill the view and bypasses Glide's memory cache.
                requestOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).centerCrop().skipMemoryCache(true);
                Glide.with(mContext).load(bitmap).apply(requestOptions).into(albumArt);
            }
            } finally {
                // Runs whether or not reading succeeds, after try-with-resources has already
                // closed the stream.
                mediaMetadataRetriever.release();
            }
        } catch (Exception e) {
            Log.e(TAG, "Theme music exception  " + e);
        }
    }
}
