/*
 * Shows Feature rows in a RecyclerView. ListAdapter diffs each submitted list with DIFF_CALLBACK,
 * onCreateViewHolder inflates a row and its holder, and bindFeature fills in the texts, icon and
 * favourite marker. Row taps and favourite taps both go to the single listener set with
 * setListener; until one is set, taps do nothing.
 */
package app.feature;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;

import com.RK.voiceover.R;

public class FeatureAdapter extends ListAdapter {

    /**
     * Rows are matched by id, and their contents count as the same whenever the favourite flags
     * match. So a row whose name, description or icon changed but whose flag did not is not
     * rebound.
     */
    private static final DiffUtil.ItemCallback DIFF_CALLBACK = new DiffUtil.ItemCallback<Feature>() {
        @Override
        public boolean areContentsTheSame(Feature oldItem, Feature newItem) {
            return oldItem.isFavorite() == newItem.isFavorite();
        }
        @Override
        public boolean areItemsTheSame(Feature oldItem, Feature newItem) {
            return oldItem.getId() == newItem.getId();
        }
    };

    private OnFeatureClickListener listener;
    private int selectedPosition = RecyclerView.NO_POSITION;

    public FeatureAdapter() {
        super(DIFF_CALLBACK);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FeatureViewHolder featureViewHolder = (FeatureViewHolder) holder;
        bindFeature(featureViewHolder, position);
    }

    public void bindFeature(FeatureViewHolder holder, int position) {
        // The raw ListAdapter returns Object, so each item is cast back to Feature.
        Feature feature = (Feature) getItem(position);

        holder.nameView.setText(feature.getName());
        holder.descriptionView.setText(feature.getDescription());
        // A null iconRes clears the background, so a reused row shows no stale icon.
        Integer iconRes = feature.getIconRes();
        holder.iconView.setBackgroundResource(iconRes != null ? iconRes : 0);
        // Both branches set a drawable, so a recycled row never keeps the previous row's marker.
        if (feature.isFavorite()){
            holder.favoriteView.setBackgroundResource(R.drawable.is_favorite);
        }else {
            holder.favoriteView.setBackgroundResource(R.drawable.is_not_favorite);
        }

        // The lambda captures the feature bound at this moment, so a favourite tap reports the
        // item as of the last bind, not a later list value.
        holder.favoriteView.setOnClickListener(v -> handleFavoriteClick(feature, v));
    }

    @Override
    public FeatureViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflate the custom layout
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View contactView = inflater.inflate(R.layout.feature_list, parent, false);

        FeatureViewHolder viewHolder = new FeatureViewHolder(contactView);
        // Stores the holder on the row view so code holding only the view can reach it.
        contactView.setTag(viewHolder);

        // Return a new holder instance
        return viewHolder;
    }

    /**
     * Replaces any earlier listener; rows already bound pick up the new one on their next tap,
     * since they read the field at click time.
     */
    public void setListener(OnFeatureClickListener listener){
        this.listener = listener;
    }

    public interface OnFeatureClickListener {
        void onFeatureClick(Feature feature);
        void onFavoriteClick(Feature feature);
    }

    /**
     * Inner (not static) so the row click can reach the adapter's listener and getItem.
     */
    class FeatureViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView descriptionView;
        ImageView iconView;
        ImageView favoriteView;

         FeatureViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.feature_name_view);
            descriptionView = itemView.findViewById(R.id.feature_description);
            iconView = itemView.findViewById(R.id.feature_icon_view);
            favoriteView = itemView.findViewById(R.id.favorite_view);

             // Setup click listener on the item
             itemView.setOnClickListener(this::onRowClick);
        }

         private void onRowClick(View view) {
             // getAdapterPosition is NO_POSITION while the row is being removed or not yet laid
             // out, so such taps are dropped.
             if (listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                 // The item is read at tap time, so it reflects the latest submitted list, unlike
                 // the favourite click, which uses the captured item.
                 listener.onFeatureClick((Feature) getItem(getAdapterPosition()));
             }
         }
    }

    private void handleFavoriteClick(Feature feature,View view) {
        if (listener != null) {
            listener.onFavoriteClick(feature);
        }
    }
}
