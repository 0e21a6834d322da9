/*
 * Shows a horizontal strip of feature cards, each with a label and an icon. The static feature
 * list is the only data source: the adapter reads an entry by adapter position to fill each card,
 * and reports the list's size as its item count. onCreateView inflates the layout, finds the
 * RecyclerView, and attaches the adapter and a horizontal layout manager. The featureID values
 * repeat across the audio and video constants, so a card is identified by its position, not by its
 * ID.
 */
package com.RK.voiceover;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ListingFragment extends Fragment {

    private static final int VIDEO_FEATURE_COVER_MOVIE = 0;
    private static final int VIDEO_FEATURE_GIF_MOVIE = 1;

    private static final int AUDIO_FEATURE_SMART_RECORDER = 0;
    private static final int AUDIO_FEATURE_AUDIO_BYTE = 1;
    private static final int AUDIO_FEATURE_LANTAZO = 2;
    private static final int AUDIO_FEATURE_AUDIO_EDITOR = 3;
    private static final int AUDIO_FEATURE_AUDIO_MERGE = 4;
    private static final int AUDIO_FEATURE_AUDIO_NARRATOR = 5;
    /**
     * List order is display order. It has five entries: the three audio features first, then the
     * two video features. Cover Movie shares ID 0 with Smart Recorder, and GIF Movie shares ID 1
     * with Audio Bytes.
     */
    private static List<Feature> AudioFeature = new ArrayList<>(Arrays.asList(
            new Feature(AUDIO_FEATURE_SMART_RECORDER, "Smart Recorder", R.drawable.ic_mic_28dp),
            new Feature(AUDIO_FEATURE_AUDIO_BYTE, "Audio Bytes", R.drawable.ic_byte_28dp),
            new Feature(AUDIO_FEATURE_LANTAZO, "LantaZo", R.drawable.ic_music_note_28dp),

            new Feature(VIDEO_FEATURE_COVER_MOVIE, "Cover Movie", R.drawable.ic_image_28dp),
            new Feature(VIDEO_FEATURE_GIF_MOVIE, "GIF Movie", R.drawable.ic_movie_28dp)
    ));

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.listing_fragment, container, false);

        RecyclerView recView = root.findViewById(R.id.audio_features);
        // Tells RecyclerView that adapter changes do not alter its own size, so item updates need
        // no relayout of the parent.
        recView.setHasFixedSize(true);
        recView.setAdapter(new AudioFeatureAdapter());
        // The layout is horizontal and not reversed, so list index 0 is laid out first, at the
        // start edge.
        recView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false));

        return root;
    }

    /**
     * Immutable-by-use record pairing a numeric ID, a display label and a drawable resource ID.
     */
    private static class Feature {
        String featureName;
        int featureID;
        int featureDrawableResID;

        Feature(int ID, String Name, int ResID){
            featureID = ID;
            featureName = Name;
            featureDrawableResID = ResID;
        }
    }

    private class AudioFeatureAdapter extends RecyclerView.Adapter<ListingFragment.AudioFeatureAdapter.AudioFeatureViewHolder> {

        int mPosition = 0;

        @NonNull
        @Override
        public AudioFeatureViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.listing_feature, parent, false);

            AudioFeatureViewHolder vh = new AudioFeatureViewHolder(v);
            // Stores the holder as the item view's tag, so code that has only the view can get the
            // holder back through getTag().
            vh.itemView.setTag(vh);

            return vh;
        }


        @Override
        public void onBindViewHolder(@NonNull ListingFragment.AudioFeatureAdapter.AudioFeatureViewHolder holder, int position) {
            // position is between 0 and getItemCount() - 1, so both lookups into the list stay in
            // range.
            holder.mFeatureName.setText(AudioFeature.get(position).featureName);
            holder.mFeatureDrawable.setBackgroundResource(AudioFeature.get(position).featureDrawableResID);
            // Every card gets the same background, whichever feature it shows.
            holder.mCardView.setBackgroundResource(R.drawable.audio_filter_background);

            mPosition = holder.getAdapterPosition();
        }

        @Override
        public int getItemCount() {
            // The count is the shared list's size, currently 5.
            return AudioFeature.size();
        }

        /**
         * Caches the four child views, looked up once when the holder is created, so binding does
         * not repeat findViewById.
         */
        class AudioFeatureViewHolder extends RecyclerView.ViewHolder {
            ImageView mFeatureDrawable;
            TextView mFeatureName;
            CardView mFeatureView;
            LinearLayout mCardView;

            AudioFeatureViewHolder(@NonNull View itemView) {
                super(itemView);
                mFeatureDrawable = itemView.findViewById(R.id.feature_drawable);
                mFeatureName = itemView.findViewById(R.id.feature_name);
                mFeatureView = itemView.findViewById(R.id.feature_view);
                mCardView = itemView.findViewById(R.id.card_view);
            }
        }
    }
}
