/*
 * Shows a RecyclerView list that mixes Symphony theme rows with banner AdView rows, both held as
 * plain Objects in mAdapterList. The row kind comes from the position alone: every fourth
 * position, starting at 0, is a banner slot. The list given to setSymphonyList must therefore put
 * an AdView at those positions and a Symphony everywhere else, because a mismatched item binds to
 * an empty row. Row taps, play taps and download taps go to the ThemeMusicAdapterClickListener,
 * which must be set before any row is tapped because the handlers call it without a null check.
 */
package com.RK.voiceover.movieSound.adapter;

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
import com.RK.voiceover.symphony.Symphony;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

public class ThemeMusicAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "ThemeMusicAdapter";

    /**
     * Spacing of banner rows: positions 0, 4, 8 and so on are banners, which leaves three Symphony
     * rows between each pair.
     */
    final public static int ITEMS_PER_AD = 4;

    private final static int MENU_ITEM_VIEW_TYPE = 0;
    private final static int BANNER_AD_VIEW_TYPE = 1;

    private Context mContext;

    private ThemeMusicAdapterClickListener themeMusicAdapterClickListener;

    private List<Symphony> symphonyList = new ArrayList<>();
    /**
     * Selection bookkeeping updated by a row tap; both values start at -1, meaning nothing has
     * been selected yet.
     */
    private int mPreviousItemSelected = -1;
    private int mSelectedItem = -1;

    /**
     * Backing list for every row; its size is the item count, and each entry is expected to be a
     * Symphony or an AdView.
     */
    List<Object> mAdapterList;

    public ThemeMusicAdapter(){
        mAdapterList = new ArrayList<>(50);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View viewItem;
        RecyclerView.ViewHolder viewHolder;

        if(viewType == MENU_ITEM_VIEW_TYPE){
            viewItem = inflater.inflate(R.layout.list_row_background_full, parent, false);
            ThemeMusicHolder themeMusicHolder = new ThemeMusicHolder(viewItem);
            themeMusicHolder.albumArt = viewItem.findViewById(R.id.albumArt);
            themeMusicHolder.themeName = viewItem.findViewById(R.id.list_item_title);
            themeMusicHolder.themePlay = viewItem.findViewById(R.id.btnBgPlay);
            themeMusicHolder.themeDownload = viewItem.findViewById(R.id.downloadBG);
            themeMusicHolder.downloadProgress = viewItem.findViewById(R.id.downloadBGProgress);

            themeMusicHolder.viewHolder = viewItem.findViewById(R.id.symphony_theme_viewholder);
            viewHolder = themeMusicHolder;
        } else {
            viewItem = inflater.inflate(R.layout.row_banner_view, parent, false);
            viewHolder = new AdViewHolder(viewItem);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        if(getItemViewType(position) != MENU_ITEM_VIEW_TYPE){
            AdViewHolder adViewHolder = (AdViewHolder) holder;
            Object item = mAdapterList.get(position);
            if(item instanceof AdView){
                AdView ad = (AdView) item;
                ViewGroup adCardView = (ViewGroup) adViewHolder.itemView;
                // One AdView object can be bound to a different recycled row, and a View may have
                // only one parent, so this row's old child is cleared and the ad is detached from
                // its previous container before it is added here.
                if(adCardView.getChildCount() > 0){
                    adCardView.removeAllViews();
                }
                if(ad.getParent() != null){
                    ViewGroup v_parent = (ViewGroup)ad.getParent();
                    v_parent.removeView(ad);
                }
                adCardView.addView(ad);
            }
        } else {
            ThemeMusicHolder themeMusicHolder = (ThemeMusicHolder) holder;
            Object item = mAdapterList.get(position);
            if (item instanceof Symphony) {
                Symphony symphony = (Symphony) item;
                themeMusicHolder.themeName.setText(symphony.getName());
                // Rebinding always hides the progress bar, so the download indicator shown by the
                // tap below disappears whenever this row is rebound.
                themeMusicHolder.downloadProgress.setVisibility(View.GONE);

                themeMusicHolder.themeDownload.setOnClickListener(view -> {
                    themeMusicAdapterClickListener.onDownloadSymphonyClick(symphony);
                    themeMusicHolder.downloadProgress.setVisibility(View.VISIBLE);
                });

                themeMusicHolder.themePlay.setOnClickListener(view -> {
                    themeMusicAdapterClickListener.onPlaySymphonyClick(symphony);
                });

                themeMusicHolder.viewHolder.setOnClickListener(view -> {
                    mPreviousItemSelected = mSelectedItem;
                    // The old and new selected positions are both notified so RecyclerView rebinds
                    // both rows.
                    mSelectedItem = position;

                    notifyItemChanged(mPreviousItemSelected);
                    notifyItemChanged(position);

                    themeMusicAdapterClickListener.onSymphonyClick(symphony);
                });

                /**Button visibility by symphony state */
                if (symphony.isLocked()) {
                    // Locked themes show neither button; an unlocked theme shows only download
                    // until it is downloaded, and after that only play.
                    themeMusicHolder.themePlay.setVisibility(View.GONE);
                    themeMusicHolder.themeDownload.setVisibility(View.GONE);
                } else if(!symphony.isDownloaded()) {
                    themeMusicHolder.themeDownload.setVisibility(View.VISIBLE);
                    themeMusicHolder.themePlay.setVisibility(View.GONE);
                } else {
                    themeMusicHolder.themePlay.setVisibility(View.VISIBLE);
                    themeMusicHolder.themeDownload.setVisibility(View.GONE);
                }

                Log.e(TAG, "Update view ..");
            }
        }
    }

    @Override
    public int getItemCount() {
        return mAdapterList.size();
    }

    public void setSymphonyList(List<Object> symphonyList) {
        // Copies the given elements into the existing list instead of keeping the caller's list,
        // then rebinds every row; an empty list leaves no rows.
        this.mAdapterList.clear();
        this.mAdapterList.addAll(symphonyList);
        notifyDataSetChanged();
    }

    public void setThemeMusicAdapterClickListener(ThemeMusicAdapterClickListener listener) {
        this.themeMusicAdapterClickListener = listener;
    }

    public void updateAlbumArt(File path, ImageView target){
        try {

            // Reads the picture embedded in the audio file's metadata through its file descriptor;
            // when there is no picture, the target ImageView is left unchanged.
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            FileInputStream inputStream = new FileInputStream(path.getAbsolutePath());
            mmr.setDataSource(inputStream.getFD());

            byte[] albumArt = mmr.getEmbeddedPicture();
            if(albumArt != null) {
                RequestOptions options = new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .centerCrop()
                        .skipMemoryCache(true);

                // The bytes are decoded to a Bitmap here, and Glide only center-crops it into the
                // target while bypassing its memory cache.
                Bitmap artPic = BitmapFactory.decodeByteArray(albumArt, 0, albumArt.length);
                Glide.with(target).load(artPic).apply(options)
                        .into(target);
            }
            mmr.release();
        } catch (Exception e){
            Log.e(TAG, "Theme music exception  "+e);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Example: positions 0 and 4 give BANNER_AD_VIEW_TYPE, while positions 1, 2, 3 and 5 give
        // MENU_ITEM_VIEW_TYPE.
        return (position % ITEMS_PER_AD == 0) ? BANNER_AD_VIEW_TYPE : MENU_ITEM_VIEW_TYPE;
    }

    /**
     * Caches the child views of one theme row; they are looked up once in onCreateViewHolder.
     */
    class ThemeMusicHolder extends RecyclerView.ViewHolder {
        CardView viewHolder;
        private ImageView albumArt;
        private TextView themeName;
        private ImageButton themePlay;
        ProgressBar downloadProgress;
        private ImageButton themeDownload;
        private ImageButton themeUnlock;

        public ThemeMusicHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * Implemented by the host to react to a theme row; a whole-row tap, a play tap and a download
     * tap each pass that row's Symphony.
     */
    public interface ThemeMusicAdapterClickListener {
        void onSymphonyClick(Symphony _symphony);
        void onPlaySymphonyClick(Symphony _symphony);
        void onDownloadSymphonyClick(Symphony _symphony);
        void onUnlockSymphonyClick(Symphony _symphony);
    }

    /**
     * Holds a banner row whose itemView is a ViewGroup that receives the AdView at bind time.
     */
    public class AdViewHolder extends RecyclerView.ViewHolder{

        AdViewHolder(View itemView) {
            super(itemView);
        }
    }

}
