/*
 * Shows Moment rows in a RecyclerView and diffs each submitted list by id, then by the lock and
 * download flags. Each bound row shows exactly one action button, chosen from its flags. Taps on
 * that button and on the row are forwarded to the listener set through
 * setMomentAdapterClickListener. The adapter also tracks one selected position and redraws the old
 * and new rows when the selection moves.
 */
package com.RK.voiceover.moment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.RK.voiceover.R;

public class MomentAdapter extends ListAdapter<Moment, MomentAdapter.MomentHolder> {
    /**
     * Both start at -1, meaning no row has been selected yet.
     */
    private int mPreviousItemSelected = -1;
    private int mSelectedItem = -1;
    private MomentAdapterClickListener momentAdapterClickListener;

    public MomentAdapter() {
        super(DIFF_CALLBACK);
    }

    private static final DiffUtil.ItemCallback<Moment> DIFF_CALLBACK = new DiffUtil.ItemCallback<Moment>() {
        @Override
        public boolean areItemsTheSame(Moment oldItem, Moment newItem) {
            return oldItem.get_ID() == newItem.get_ID();
        }

        @Override
        public boolean areContentsTheSame(Moment oldItem, Moment newItem) {
            // Only the lock and download flags count as content, so a row is rebound when either
            // flips. A change to the name or URI alone does not rebind it.
            return (oldItem.isLocked() == newItem.isLocked()) && (oldItem.isDownloaded() == newItem.isDownloaded());
        }
    };

    @NonNull
    @Override
    public MomentHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_row_moment, parent, false);
        MomentHolder rcc = new MomentHolder(itemView);
        // Storing the holder as the view's tag lets code that has only the row view get back to
        // its holder.
        rcc.itemView.setTag(rcc);
        return rcc;
    }

    @Override
    public void onBindViewHolder(@NonNull MomentHolder holder, int position) {
        Moment currentMoment = getItem(position);
        holder.title.setText(currentMoment.getName());
        // The progress bar is hidden on every bind. A rebind, such as after the download flag
        // changes, therefore clears a spinner shown by an earlier download tap.
        holder.downloadProgress.setVisibility(View.GONE);

        if (mSelectedItem == position) {
            holder.viewHolder.setSelected(true);
        } else {
            holder.viewHolder.setSelected(false);
        }

        // These lambdas call the listener without a null check, so setMomentAdapterClickListener
        // must be called before any button in a bound row is tapped.
        holder.downloadMoment.setOnClickListener(view -> {
            momentAdapterClickListener.onDownloadMomentClick(currentMoment);
            holder.downloadProgress.setVisibility(View.VISIBLE);
        });
        holder.playMoment.setOnClickListener(view -> momentAdapterClickListener.onPlayMomentClick(currentMoment));
        holder.unlockMoment.setOnClickListener(view -> momentAdapterClickListener.onUnlockMomentClick(currentMoment));
        holder.viewHolder.setOnClickListener(view -> {
            // Example: moving the selection from row 2 to row 5 sets previous to 2 and selected to
            // 5. Both rows are redrawn, so row 2 loses its selected state. The position used is
            // the one captured at bind time.
            mPreviousItemSelected = mSelectedItem;
            mSelectedItem = position;
            notifyItemChanged(mPreviousItemSelected);
            notifyItemChanged(position);
            momentAdapterClickListener.onMomentClick(currentMoment);
        });

        // Lock wins over download state: a locked moment shows only unlock even if it is
        // downloaded. An unlocked moment shows download until it is downloaded, then only play.
        if (currentMoment.isLocked()) {
            holder.unlockMoment.setVisibility(View.VISIBLE);
            holder.playMoment.setVisibility(View.GONE);
            holder.downloadMoment.setVisibility(View.GONE);
        } else if (!currentMoment.isDownloaded()) {
            holder.downloadMoment.setVisibility(View.VISIBLE);
            holder.unlockMoment.setVisibility(View.GONE);
            holder.playMoment.setVisibility(View.GONE);
        } else {
            holder.playMoment.setVisibility(View.VISIBLE);
            holder.downloadMoment.setVisibility(View.GONE);
            holder.unlockMoment.setVisibility(View.GONE);
        }
    }

    public void setMomentAdapterClickListener(MomentAdapterClickListener momentAdapterClickListener) {
        this.momentAdapterClickListener = momentAdapterClickListener;
    }

    class MomentHolder extends RecyclerView.ViewHolder {
        public TextView title;
        ImageButton downloadMoment;
        ImageButton playMoment;
        ProgressBar downloadProgress;
        ImageButton unlockMoment;
        ConstraintLayout viewHolder;

        MomentHolder(@NonNull View view) {
            super(view);
            title = view.findViewById(R.id.list_item_title);
            downloadMoment = itemView.findViewById(R.id.downloadMoment);
            playMoment = itemView.findViewById(R.id.playMoment);
            downloadProgress = itemView.findViewById(R.id.downloadProgress);
            unlockMoment = itemView.findViewById(R.id.unlockMoment);
            viewHolder = itemView.findViewById(R.id.viewHolder);

            view.setOnClickListener(v -> {
                // This handler skips the call when no listener is set or when the holder is no
                // longer tied to an adapter position.
                if (momentAdapterClickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION)
                    momentAdapterClickListener.onMomentClick(getItem(getAdapterPosition()));
            });
        }
    }

    public interface MomentAdapterClickListener {
        void onDownloadMomentClick(Moment moment);

        void onPlayMomentClick(Moment moment);

        void onUnlockMomentClick(Moment moment);

        void onMomentClick(Moment moment);
    }
}
