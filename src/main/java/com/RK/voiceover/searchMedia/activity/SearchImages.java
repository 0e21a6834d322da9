/*
 * Searches pictures through PixabayClient, lists them with banner ads on every fourth row, and
 * returns the chosen picture's address to the calling activity. A submitted query goes to
 * loadImages, whose callback hands a successful result to onImagesLoaded. That method fills
 * adViews with banners and hits and gives this same list to ImageAdapter for display.
 * searchStarted blocks new submits while a search is pending. The banners in adViews are paused,
 * resumed and destroyed with the activity, and are destroyed before each new search.
 */
package com.RK.voiceover.searchMedia.activity;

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

import com.RK.voiceover.pixabay.client.PixabayClient;
import com.RK.voiceover.pixabay.model.ImageHit;
import com.RK.voiceover.R;
import com.RK.voiceover.searchMedia.view.StateView;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.RK.voiceover.pixabay.response.ImageSearchResult;
import app.state.AppState;
import app.format.AppUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SearchImages extends AppCompatActivity {

    RecyclerView recyclerView;
    /**
     * Holds AdView banners and ImageHit results in display order. After a load the adapter holds
     * this same list object, so clearing it also empties the adapter's items.
     */
    private List adViews = new ArrayList<>();
    private StateView stateView;
    RecyclerView.Adapter adapter;


    /**
     * Set on submit and cleared by the failure paths in loadImages; while it is true, further
     * submits are ignored.
     */
    private boolean searchStarted = false;

    /**
     * Its default layout params match the parent in both width and height.
     */
    static class ImageLayoutManager extends LinearLayoutManager {

        ImageLayoutManager(Context context) {
            super(context);
        }

        @Override
        public RecyclerView.LayoutParams generateDefaultLayoutParams() {
            return new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Destroys every banner in the given list and then empties adViews; it is only called with
     * adViews itself.
     */
    private void clearAds(List nativeAds) {
        for (Object ad : nativeAds) {
            if (ad instanceof AdView) {
                ((AdView) ad).destroy();
            }
        }
        adViews.clear();
    }

    private void loadImages(String query) {

        // Stores two string resources in the shared AppState before every search, empty queries
        // included.
        AppState.getInstance().setTitle(getString(R.string.admob_native_video_unit_id));
        AppState.getInstance().setUrl(getString(R.string.youTubeApiKey));

        // A null or empty query shows the empty view without making any request.
        if (query != null && !query.isEmpty()) {

            try {

                PixabayClient.getInstance(SearchImages.this)
                        .searchImages(query, 1, 50, new Callback() {
                            @Override
                            public void onResponse(Call call, Response response) {
                                // Only a successful response reaches onImagesLoaded. A failure or
                                // unsuccessful response shows the empty view and allows a new search.
                                if (response.isSuccessful()) {
                                    // requireNonNull throws if a successful response has no body,
                                    // instead of passing null to onImagesLoaded.
                                    java.util.Objects.requireNonNull(response.body());
                                    SearchImages.this.onImagesLoaded((ImageSearchResult) response.body());
                                } else {
                                    stateView.showEmptyView();
                                    searchStarted = false;
                                }
                            }

                            @Override
                            public void onFailure(Call call, Throwable t) {
                                stateView.showEmptyView();
                                searchStarted = false;
                            }
                        });

            } catch (IOException e) {
                // An IOException thrown by the client call is rethrown unchecked.
                throw new RuntimeException(e);
            }

        } else {
            stateView.showEmptyView();
        }
    }

    private void onBackClicked(View v) {
        finish();
    }

    /**
     * Lists the found pictures with a banner slot at positions 0, 4, 8 and so on, where the
     * adapter puts its ad rows, and shows the list. No picture shows the empty view.
     */
    private void onImagesLoaded(ImageSearchResult data) {
        if (data.hits == null || data.hits.isEmpty()) {
            stateView.showEmptyView();
            return;
        }
        for (ImageHit hit : data.hits) {
            // A banner is added before a hit whenever the list size is a multiple of 4. With five
            // hits: size 0 adds a banner, then hit 1; sizes 2 and 3 add hits 2 and 3; size 4 adds
            // a banner, then hit 4; size 6 adds hit 5. The result is banner, 1, 2, 3, banner, 4,
            // 5.
            if (adViews.size() % 4 == 0) {
                AdView banner = new AdView(this);
                banner.setAdSize(AdSize.LARGE_BANNER);
                banner.setAdUnitId(getString(R.string.admob_native_video_unit_id));
                banner.loadAd(new AdRequest.Builder().build());
                adViews.add(banner);
            }
            adViews.add(hit);
        }
        ((ImageAdapter) adapter).items = adViews;
        adapter.notifyDataSetChanged();
        // Switches the state view to the child that holds the list.
        stateView.setDisplayedChild(stateView.indexOfChild(stateView.getContentView()));
    }

    /**
     * Hands the chosen picture's address back to the caller under "ImageUrl", the key the tag
     * editor reads, and closes.
     */
    private void useImage(ImageHit hit) {
        setResult(RESULT_OK, new Intent().putExtra("ImageUrl", hit.url));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_search_results);

        ConstraintLayout rootView = findViewById(R.id.rootView);

        AppUtils.setupTouchToHideKeyboard(rootView, this);

        stateView = findViewById(R.id.state_view);

        recyclerView = stateView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new ImageLayoutManager(this));

        findViewById(R.id.btn_back).setOnClickListener(v -> onBackClicked(v));

        adapter = new ImageAdapter();
        recyclerView.setAdapter(adapter);

        final SearchView searchView = findViewById(R.id.searchView);

        searchView.setQueryHint("Search Images...");

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // A submit while a search is pending is consumed and ignored. Otherwise the old
                // banners are destroyed before the new search starts.
                if (!searchStarted) {
                    clearAds(adViews);
                    loadImages(query);
                    AppUtils.hideKeyboard(SearchImages.this);
                    searchStarted = true;
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return true;
            }
        });

        AppUtils.hideKeyboard(this);
    }

    @Override
    protected void onDestroy() {
        // Each banner is destroyed with the activity; pictures in the same list are skipped.
        for (Object ad : adViews) {
            if (ad instanceof AdView) {
                ((AdView) ad).destroy();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {

        // Banners are paused before the activity pauses and resumed before it resumes.
        for (Object ad : adViews) {
            if (ad instanceof AdView) {
                ((AdView) ad).pause();
            }
        }
        super.onPause();
    }

    @Override
    protected void onResume() {

        for (Object ad : adViews) {
            if (ad instanceof AdView) {
                ((AdView) ad).resume();
            }
        }
        super.onResume();
    }

    /**
     * Renders items by position: every fourth position from 0 is a banner row and all others are
     * picture rows, which matches the order built by onImagesLoaded.
     */
    public class ImageAdapter extends RecyclerView.Adapter {

        List items = new ArrayList<>(50);

        public class ImageViewHolder extends RecyclerView.ViewHolder {
            View container;
            public TextView titleView;
            TextView subtitleView;
            ImageView imageView;
            Button actionButton;

            ImageViewHolder(View v) {
                super(v);
            }
        }

        public class AdViewHolder extends RecyclerView.ViewHolder {
            AdViewHolder(View v) {
                super(v);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Type 1 is a banner row and type 0 a picture row; position 4 gives 1 and position 5
            // gives 0.
            return position % 4 == 0 ? 1 : 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            if (viewType == 0) {

                int layout = R.layout.image_result_item;
                View v = inflater.inflate(layout, parent, false);

                ImageViewHolder holder = new ImageViewHolder(v);

                holder.imageView = v.findViewById(R.id.thumbnail);
                holder.container = v.findViewById(R.id.container);
                holder.titleView = v.findViewById(R.id.title);
                holder.subtitleView = v.findViewById(R.id.subtitle);
                holder.actionButton = v.findViewById(R.id.action_button);

                return holder;

            } else {

                int layout = R.layout.search_result_banner_ad_item;
                View v = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
                return new AdViewHolder(v);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            switch (getItemViewType(position)) {
                case 1:

                    AdViewHolder adViewHolder = (AdViewHolder) viewHolder;
                    Object ad = items.get(position);

                    if (ad instanceof AdView) {
                        AdView bannerView = (AdView) ad;

                        ViewGroup viewGroup = (ViewGroup) adViewHolder.itemView;

                        // A recycled banner row may still hold an earlier banner, and a view can
                        // have only one parent. So the row is emptied, and the banner is taken
                        // from any old parent, before it is added here.
                        if (viewGroup.getChildCount() > 0) {
                            viewGroup.removeAllViews();
                        }

                        if (bannerView.getParent() != null) {
                            ((ViewGroup) bannerView.getParent()).removeView(bannerView);
                        }

                        viewGroup.addView(bannerView);
                    }
                    break;

                default:
                    ImageViewHolder imageViewHolder = (ImageViewHolder) viewHolder;
                    ImageHit hit = (ImageHit) items.get(position);
                    // Glide loads the picture from hit.url. The favorites and downloads counts are
                    // formatted in US locale, and the button passes this hit to useImage.
                    Glide.with(imageViewHolder.imageView).load(hit.url).into(imageViewHolder.imageView);
                    imageViewHolder.titleView.setText(String.format(Locale.US, "%d favorites", hit.favorites));
                    imageViewHolder.subtitleView.setText(String.format(Locale.US, "%d downloads", hit.downloads));
                    imageViewHolder.actionButton.setOnClickListener(v -> useImage(hit));

                    break;
            }
        }
    }
}
