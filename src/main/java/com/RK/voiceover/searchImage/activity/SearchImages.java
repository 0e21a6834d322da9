/*
 * Lets the user search Pixabay images and returns the chosen image's URL to the activity that
 * started this one. A submitted query clears the current results, fetches up to 50 hits
 * asynchronously and, on success, mixes banner AdViews into the shared items list for non-premium
 * users before handing a copy to ImageAdapter. Ads load one after another, and each finished load
 * triggers the ad four slots further on. The searching flag ignores new submissions until a
 * callback clears it, and the lifecycle methods pause, resume and destroy every AdView still in
 * the list.
 */
package com.RK.voiceover.searchImage.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.voiceover.VoiceOverUtils;
import com.RK.voiceover.R;
import com.RK.voiceover.pixabay.model.ImageHit;
import com.RK.voiceover.pixabay.client.PixabayClient;
import com.RK.voiceover.pixabay.response.ImageSearchResult;
import com.RK.voiceover.utils.WindowUtils;
import com.RK.voiceover.searchImage.view.StateView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.BaseAdView;
import com.google.android.gms.ads.LoadAdError;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class SearchImages extends AppCompatActivity {

    /**
     * Activity-owned mix of ImageHit and AdView entries; the adapter holds its own copy, so
     * changes here reach the screen only through setItems.
     */
    private List<Object> items = new ArrayList<>();
    private StateView stateView;
    RecyclerView recyclerView;
    RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    /**
     * Set when a query is submitted and cleared by the success or error callback; while it is set,
     * further submissions are ignored.
     */
    private boolean searching = false;

    private void addBannerAds() {
        // Loop through the items array and add a new ad for every
        // fourth item in the list.
        for (int i = 0; i <= items.size(); i += 4) {
            final BaseAdView adView = new AdView(this);
            adView.setAdSize(AdSize.LARGE_BANNER);
            adView.setAdUnitId(getResources().getString(R.string.admob_scroll_list_banner));
            items.add(i, adView);
        }
    }

    /**
     * Loads the ad at index and, once it loads or fails, chains to index + 4, so ads are requested
     * one at a time in list order; the chain stops at the first index past the list end. It relies
     * on the spacing from addBannerAds and throws if a visited index holds something other than an
     * AdView.
     */
    private void loadAd(int index) {
        int thisIndex = index;
        if (index >= items.size()) {
            return;
        }

        Object item = items.get(index);
        if (!(item instanceof AdView)) {
            throw new ClassCastException("Expected item at index " + index + " to be a banner ad");
        }

        final BaseAdView adView = (AdView) item;
        // The listener is attached before loadAd so the chaining callback is in place when the
        // request finishes.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(final LoadAdError error) {
                loadAd(thisIndex + 4);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                loadAd(thisIndex + 4);
            }
        });

        // Load the banner ad.
        adView.loadAd(new AdRequest.Builder().build());
    }

    private void loadFirstAd() {
        loadAd(0);
    }

    /**
     * Destroys every AdView in the given list, then always empties the activity's own list,
     * whichever list was passed.
     */
    private void destroyAds(List<Object> items){
        for (Object item : items) {
            if (item instanceof AdView) {
                ((AdView) item).destroy();
            }
        }
        this.items.clear();
    }

    private void loadImages(String query) {
        // Credentials are set on the shared client before every search.
        PixabayClient.getInstance(this).setUsername(getString(R.string.pixabay_username));
        PixabayClient.getInstance(this).setApiKey(getString(R.string.pixabay_key));
        // A null or empty query makes no request and only shows the empty state.
        if(query == null || query.isEmpty()) {
            stateView.showEmpty();
        }
        else {
            // Requests page 1 with 50 hits per page; the Retrofit callback hands the outcome to
            // onSearchError or onSearchSuccess.
            PixabayClient.getInstance(this).searchImages(query, 1, 50, new retrofit.Callback<ImageSearchResult>() {
                @Override
                public void failure(RetrofitError error) {
                    onSearchError(error);
                }

                @Override
                public void success(ImageSearchResult response, Response r) {
                    onSearchSuccess(response);
                }
            });
        }
    }

    private void onSearchError(RetrofitError error) {
        // Clearing the flag lets the user submit another query after a failed request.
        stateView.showContent();
        this.searching = false;
    }

    private void onSearchSuccess(ImageSearchResult response) {
        // Only a non-empty result replaces the adapter contents; an empty one shows the empty
        // state and leaves the adapter unchanged.
        if (!response.hits.isEmpty()) {
            this.items.addAll(response.hits);

            // If the UI is ad-free don't show ads.
            if (!VoiceOverUtils.isPremiumUser(SearchImages.this)){
                // Ads must be inserted before loading starts, because loadFirstAd expects an
                // AdView at index 0.
                addBannerAds();
                loadFirstAd();
            }

            ((ImageAdapter)adapter).setItems(this.items);
            // The adapter receives the list after ad insertion, so ad rows appear at their final
            // positions.
            stateView.showContent();
        }
        else {
            stateView.showEmpty();
        }
        // Cleared in both branches so the next submission is accepted.
        this.searching = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_images);
        ConstraintLayout rootView = (ConstraintLayout)findViewById(R.id.search_video_layout);
        WindowUtils.applyInsets(rootView, this);
        stateView = findViewById(R.id.state_view);
        recyclerView = stateView.findViewById(R.id.recycler_view_images);
        recyclerView.setLayoutManager(new MatchParentLayoutManager(this));
        adapter = new ImageAdapter();
        recyclerView.setAdapter(adapter);

        SearchView searchView = findViewById(R.id.search_video);
        searchView.setQueryHint("Search Images...");
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Old ads are destroyed and the list cleared before the new search begins.
                if(!searching){
                    SearchImages.this.destroyAds(SearchImages.this.items);
                    loadImages(query);
                    WindowUtils.hideKeyboard(SearchImages.this);
                    searching = true;
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning true consumes text changes without acting on them, so searching
                // happens only on submit.
                return true;
            }
        });
        WindowUtils.hideKeyboard(SearchImages.this);
    }

    /**
     * Layout manager whose default child layout params fill the RecyclerView in both width and
     * height; they apply to children added without params of their own.
     */
    static class MatchParentLayoutManager extends LinearLayoutManager {

        MatchParentLayoutManager(Context context) {
            super(context);
        }

        @Override
        public RecyclerView.LayoutParams generateDefaultLayoutParams() {
            return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    public class ImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * The adapter's own copy of the rows, replaced as a whole by setItems.
         */
        List<Object> items;

        public class ImageViewHolder extends RecyclerView.ViewHolder {
            ImageView imageView;
            View infoContainer;
            public TextView favoritesView;
            TextView downloadsView;
            Button selectButton;

            ImageViewHolder(View view) {
                super(view);
            }
        }

        public class BannerViewHolder extends RecyclerView.ViewHolder {
            BannerViewHolder(View view) {
                super(view);
            }

        }

        public ImageAdapter() {
            items = new ArrayList<>(50);
        }

        /**
         * Copies the given list rather than keeping a reference to it, then redraws every row.
         */
        public void setItems(List<Object> items) {
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        /**
         * Uses one decimal and a unit letter picked by the base-1000 exponent: 1500 gives exp 1
         * and "1.5 k", and 2,500,000 gives exp 2 and "2.5 M"; counts below 1000 print as they are.
         * Locale.US keeps the decimal separator a dot.
         */
        String formatCount(long count) {
            if (count < 1000)
                return "" + count;
            int exp = (int) (Math.log(count) / Math.log(1000));
            return String.format(Locale.US,"%.1f %c",
                    count / Math.pow(1000, exp),
                    "kMGTPE".charAt(exp-1));
        }

        @Override
        public int getItemViewType(int position) {
            // Positions holding a banner ad use the banner view type
            if (items.get(position) instanceof AdView) {
                return 1;
            }
            return 0;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Each case checks the item's class again before using it, so a mismatched item is
            // skipped rather than cast.
            switch (getItemViewType(position)) {

                case 0:
                    ImageViewHolder myViewHolder = (ImageViewHolder) holder;
                    Object item = items.get(position);
                    if (item instanceof ImageHit) {
                        ImageHit hit = (ImageHit) item;
                        // The accent colour fills the image view until Glide draws the picture.
                        myViewHolder.imageView.setBackgroundColor(PixabayClient.accentColor());
                        myViewHolder.favoritesView.setText(formatCount(hit.favorites));
                        myViewHolder.downloadsView.setText(formatCount(hit.downloads));
                        try {
                            com.bumptech.glide.Glide.with(myViewHolder.itemView.getContext()).load(hit.url).into(myViewHolder.imageView);
                        }
                        catch (IllegalArgumentException e) {
                            // the image is simply left unloaded
                        }
                        // Tapping select returns this hit's URL and closes the activity.
                        myViewHolder.selectButton.setOnClickListener(v -> openImage(hit,v));
                    }
                    break;
                case 1:
                    BannerViewHolder bannerHolder = (BannerViewHolder) holder;
                    Object item1 = items.get(position);
                    if (item1 instanceof AdView) {
                        final AdView adView = (AdView) item1;
                        ViewGroup adCardView = (ViewGroup) bannerHolder.itemView;
                        // An AdView can have only one parent, so the recycled card is emptied and
                        // the ad is detached from any card that held it before it is added here.
                        if(adCardView.getChildCount() > 0) {
                            adCardView.removeAllViews();
                        }
                        if(adView.getParent() != null) {
                            ((ViewGroup)adView.getParent()).removeView(adView);
                        }
                        adCardView.addView(adView);
                    }
                    break;
            }
        }

        /**
         * Puts the hit URL under the "ImageUrl" extra with RESULT_OK and finishes, handing the
         * choice back to the calling activity.
         */
        private void openImage(ImageHit hit, View view) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("ImageUrl", hit.url);
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
            RecyclerView.ViewHolder holder;
            // View type 0 builds an image row and caches its child views in the holder; any other
            // type builds an empty banner card that onBindViewHolder fills with an AdView.
            switch (i) {
                case 0:
                    View listRow = layoutInflater.inflate(R.layout.list_row_search, viewGroup, false);
                    holder = new ImageViewHolder(listRow);
                    ((ImageViewHolder) holder).imageView = listRow.findViewById(R.id.image);
                    ((ImageViewHolder) holder).infoContainer = listRow.findViewById(R.id.info_container);
                    ((ImageViewHolder) holder).favoritesView = listRow.findViewById(R.id.text_view_favorites);
                    ((ImageViewHolder) holder).downloadsView = listRow.findViewById(R.id.text_view_downloads);
                    ((ImageViewHolder) holder).selectButton = listRow.findViewById(R.id.select);
                    break;
                default:
                    View bannerLayoutView = LayoutInflater.from(
                            viewGroup.getContext()).inflate(R.layout.scroll_list_banner, viewGroup, false);
                    holder = new BannerViewHolder(bannerLayoutView);
                    break;
            }
            return holder;

        }

    }

    // Called when leaving the activity
    @Override
    protected void onPause() {
        // Every AdView in the list is paused so that it stops its work while the activity is
        // hidden.
        for (Object item : this.items) {
            if (item instanceof AdView) {
                ((AdView) item).pause();
            }
        }
        super.onPause();
    }

    // Called when returning to the activity
    @Override
    protected void onResume() {
        // Paused ads are restarted when the activity returns to the foreground.
        for (Object item : this.items) {
            if (item instanceof AdView) {
                ((AdView) item).resume();
            }
        }
        super.onResume();
    }

    // Called before the activity is destroyed
    @Override
    protected void onDestroy() {
        // Each AdView still in the list is released before the activity goes away.
        for (Object item : items) {
            if (item instanceof AdView) {
                ((AdView) item).destroy();
            }
        }
        super.onDestroy();
    }

}
