/*
 * Lets the user pick a GIF from the Giphy service and hands its URL back to the calling activity
 * as a result. onCreate connects a RecyclerView to GIFAdapter, which reads the shared mGifUrls
 * list. getTrendingGifs and searchGifs refill that same list from the Giphy API callbacks and then
 * notify the adapter. The tabs and the SearchView both lead into those two fetch methods, so each
 * fetch replaces the earlier results. Tapping a row's select button puts the URL under the
 * "GIFUrl" extra, sets RESULT_OK and finishes the activity.
 */
package com.RK.voiceover;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.format.AppUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.giphy.sdk.core.models.Media;
import com.giphy.sdk.core.models.enums.MediaType;
import com.giphy.sdk.core.models.enums.RatingType;
import com.giphy.sdk.core.network.api.CompletionHandler;
import com.giphy.sdk.core.network.api.GPHApi;
import com.giphy.sdk.core.network.api.GPHApiClient;
import com.giphy.sdk.core.network.response.ListMediaResponse;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class GiphyActivity extends AppCompatActivity {
    private static final String TAG = "GIF";
    /**
     * Tab positions matched in onTabSelected; they must follow the order of the tabs in the
     * layout, because the switch compares tab.getPosition() against these values.
     */
    private static final int TRENDING = 0;
    private static final int HAPPY = 1;
    private static final int FUN = 2;
    private static final int MUSIC = 3;

    /**
     * Page size for both trending and search requests, and also the starting capacity of mGifUrls,
     * so a full page of 25 URLs fits without the list growing.
     */
    private static final int GIF_FETCH_LIMIT = 25;
    /**
     * Content rating passed with every trending and search request.
     */
    private static final RatingType mRatingType = RatingType.g;
    GPHApi mGPHClient;
    /**
     * This one list is shared by reference with the adapter: the fetch callbacks clear and refill
     * this object, so reassigning the field would leave the adapter showing a stale list.
     */
    List<String> mGifUrls = new ArrayList<>(GIF_FETCH_LIMIT);
    private GIFAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_giphy);

        AppUtils.setupTouchToHideKeyboard((ConstraintLayout) findViewById(R.id.giphyActivityLayout), this);

        RecyclerView mRecyclerView = findViewById(R.id.giphy_recycler_view);
        RecyclerView.LayoutManager mLayoutManager;
        TextView mConnectivity = findViewById(R.id.giphyConnectivity);

        // Declares that content changes do not alter the RecyclerView's own size, so item updates
        // need not trigger a full re-layout of the view.
        mRecyclerView.setHasFixedSize(true);
        // The adapter receives the same list instance that the fetch callbacks fill, not a copy.
        mAdapter = new GIFAdapter(this.mGifUrls);
        mRecyclerView.setAdapter(mAdapter);


        // CustomLayoutManager gives rows created without their own params MATCH_PARENT width and
        // height.
        mLayoutManager = new CustomLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mAdapter.notifyDataSetChanged();

        // Client built from the API key string resource; both fetch methods rebuild it if the
        // field is ever null.
        mGPHClient = new GPHApiClient(getResources().getString(R.string.giphy_api_key));

        // The first fetch fills the list with trending GIFs, so content appears before any tab or
        // search is used.
        getTrendingGifs();

        SearchView searchView = findViewById(R.id.search_gif);
        searchView.setQueryHint("Search GIFs...");
        // Only a submitted query starts a search; onQueryTextChange returns true without fetching,
        // so typing alone sends no request.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                searchGifs(s);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return true;
            }
        });

        TabLayout tabLayout = findViewById(R.id.tabs);

        // Positions outside 0 to 3 match no case and fetch nothing; reselecting the current tab
        // does nothing because onTabReselected is empty.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Log.e(TAG, "pos " + tab.getPosition());
                switch (tab.getPosition()) {
                    case GiphyActivity.TRENDING:
                        getTrendingGifs();
                        break;
                    case GiphyActivity.HAPPY:
                        searchGifs("happy");
                        break;
                    case GiphyActivity.FUN:
                        searchGifs("fun");
                        break;
                    case GiphyActivity.MUSIC:
                        searchGifs("music");
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Connectivity is checked once, at startup, after the trending request has already been
        // sent; when offline the list is hidden and the giphyConnectivity message is shown
        // instead.
        if (!isNetworkConnected()) {
            mRecyclerView.setVisibility(View.GONE);
            mConnectivity.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Gives true only when a ConnectivityManager exists and reports an active network that is
     * connected or connecting; a null manager or no active network both give false.
     */
    private boolean isNetworkConnected() {

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null) {
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            return netInfo != null && netInfo.isConnectedOrConnecting();
        }

        return false;
    }

    /**
     * Requests up to GIF_FETCH_LIMIT trending GIFs; the callback stores the original-rendition GIF
     * URL of each returned item in mGifUrls and refreshes the adapter.
     */
    public void getTrendingGifs() {
        if (mGPHClient == null)
            mGPHClient = new GPHApiClient(getResources().getString(R.string.giphy_api_key));

        mGPHClient.trending(
                MediaType.gif,
                GIF_FETCH_LIMIT, null, mRatingType,
                new CompletionHandler<ListMediaResponse>() {
                    @Override
                    public void onComplete(ListMediaResponse result, Throwable e) {
                        // A null result is only logged, whatever the Throwable says, and the
                        // current list stays as it was; a result whose data is null shows the
                        // no-results toast instead.
                        if (result == null) {
                            Log.e(TAG, "Giphy media response Error");
                        } else {
                            if (result.getData() != null) {
                                // Clearing before the loop makes the new page replace the earlier
                                // results rather than append to them.
                                mGifUrls.clear();
                                for (Media media : result.getData()) {
                                    mGifUrls.add(media.getImages().getOriginal().getGifUrl());
                                    mAdapter.notifyDataSetChanged();
                                }
                            } else {
                                Toast.makeText(GiphyActivity.this, R.string.no_gif_search_results, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
        );
    }

    /**
     * Same flow as getTrendingGifs but for a text query; the SearchView passes the user's text and
     * the category tabs pass fixed words.
     */
    public void searchGifs(String query) {
        if (mGPHClient == null)
            mGPHClient = new GPHApiClient(getResources().getString(R.string.giphy_api_key));

        mGPHClient.search(query, MediaType.gif, GIF_FETCH_LIMIT, null, mRatingType, null, new CompletionHandler<ListMediaResponse>() {
            @Override
            public void onComplete(ListMediaResponse result, Throwable e) {
                if (result == null) {
                    Log.e(TAG, "Giphy media response Error");
                } else {
                    if (result.getData() != null) {

                        mGifUrls.clear();
                        for (Media media : result.getData()) {
                            mGifUrls.add(media.getImages().getOriginal().getGifUrl());
                            mAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(GiphyActivity.this, R.string.no_gif_search_results, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Binds each URL to a row, loading the image with Glide, and returns the chosen URL to the
     * caller when that row's button is pressed.
     */
    public class GIFAdapter extends RecyclerView.Adapter<GIFAdapter.CharacterViewHolder> {
        private List<String> mDataset;
        /**
         * Holds the adapter position of the most recently bound row; it is overwritten on every
         * bind.
         */
        int mPosition = 0;

        GIFAdapter(List<String> myDataset) {
            mDataset = myDataset;
        }

        @NonNull
        @Override
        public CharacterViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                                      int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_row_gif, parent, false);
            CharacterViewHolder vh = new CharacterViewHolder(v);
            // Stores the holder as the row view's tag so code holding only the view can get back
            // to its holder.
            vh.itemView.setTag(vh);
            return vh;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @SuppressWarnings("ConstantConditions")
        @Override
        public void onBindViewHolder(@NonNull final CharacterViewHolder holder,
                                     int position) {

            // Reads from mGifUrls, which is the same list object as mDataset, at the holder's
            // current adapter position.
            final String gifUrl = mGifUrls.get(holder.getAdapterPosition());
            mPosition = holder.getAdapterPosition();
            // Glide Implementation.
            final RequestOptions options = new RequestOptions();
            Glide.with(GiphyActivity.this).load(gifUrl)
                    .apply(options)
                    .into(holder.mImageView);

            // The listener captures this row's URL; a click returns it under the key "GIFUrl" with
            // RESULT_OK and closes the activity, so the caller receives it in its activity-result
            // handling.
            holder.mSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent returnUrl = new Intent();
                    returnUrl.putExtra("GIFUrl", gifUrl);

                    setResult(RESULT_OK, returnUrl);
                    finish();
                }
            });
        }

        @Override
        public int getItemCount() {
            return mDataset.size();
        }

        class CharacterViewHolder extends RecyclerView.ViewHolder {
            ImageView mImageView;
            Button mSelect;

            CharacterViewHolder(View itemView) {
                super(itemView);
                mImageView = itemView.findViewById(R.id.gif_image_view);
                mSelect = itemView.findViewById(R.id.select_gif);
            }
        }
    }

    /**
     * LinearLayoutManager whose default row layout params are MATCH_PARENT in both directions, so
     * rows inflated without their own params fill the RecyclerView.
     */
    static class CustomLayoutManager extends LinearLayoutManager {

        CustomLayoutManager(Context context) {
            super(context);
        }

        @Override
        public RecyclerView.LayoutParams generateDefaultLayoutParams() {
            return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.MATCH_PARENT);
        }
    }
}
