/*
 * Searches videos through PixabayClient, lists them with a banner ad on every fourth row, and
 * autoplays the most visible video. One shared ExoPlayer and one PlayerView move from row to row.
 * After a search, and whenever scrolling stops, selectCurrentItem picks a row and takes the
 * PlayerView out of the old row's frame into the new one, resuming from the position saved for
 * that row. The scroll listener, onPause and onResume keep the saved positions, playerAttached and
 * playingIndex in step. onPause drops the PlayerView and onResume builds a new one. Choosing a
 * video downloads it to the cache through WorkManager and returns RESULT_OK.
 */
package com.RK.voiceover.searchMedia.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.RK.voiceover.pixabay.client.PixabayClient;
import com.RK.voiceover.R;
import com.RK.voiceover.searchMedia.view.StateView;
import com.RK.voiceover.searchMedia.worker.DownloadMovie;
import com.bumptech.glide.RequestManager;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.RK.voiceover.pixabay.response.MovieSearchResult;
import app.state.AppState;
import app.format.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SearchMovies extends AppCompatActivity {

    RecyclerView recyclerView;
    /**
     * Holds banners and Hit results in display order and is shared as the adapter's items after a
     * load; selectCurrentItem indexes it by adapter position.
     */
    private final List adViews = new ArrayList<>();
    private StateView stateView;
    RecyclerView.Adapter adapter;

    private VolumeState volumeState;
    private ExoPlayer player;

    // Data
    private boolean searchStarted = false;

    /**
     * Playback positions in milliseconds for rows 0 to 4; savedPosition5 is shared by every row
     * from 5 on.
     */
    private long savedPosition0 = 0;
    private long savedPosition1 = 0;
    private long savedPosition2 = 0;
    private long savedPosition3 = 0;
    private long savedPosition4 = 0;
    private long savedPosition5 = 0;
    private int topBound = 0;
    private int bottomBound = 0;

    /**
     * The row the player is meant for. The save paths store the player position under it, so it
     * still names the old row when the scroll listener saves.
     */
    int currentIndex;


    // Views
    private ImageView fadeOverlay;
    /**
     * These fields point into the row that currently holds the player and are replaced on each
     * attach.
     */
    private ProgressBar progressBar;
    private RequestManager requestManager;
    private ImageView previousThumbnail;
    private View itemView;
    private PlayerView playerView;
    private FrameLayout playerFrame;

    // Misc
    private int playingIndex = -1;
    /**
     * True while playerView sits in a row's frame.
     */
    private boolean playerAttached;
    /**
     * Set to 1 by savePlaybackPosition and back to 0 in onResume. While it is 1, the scroll
     * listener does not overwrite saved positions.
     */
    private long positionSaved = 0;

    static class MovieLayoutManager extends LinearLayoutManager {

        MovieLayoutManager(Context context) {
            super(context);
        }

        @Override
        public RecyclerView.LayoutParams generateDefaultLayoutParams() {
            return new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    private void clearAds(List nativeAds) {
        for (Object ad : nativeAds) {
            if (ad instanceof AdView) {
                ((AdView) ad).destroy();
            }
        }
        adViews.clear();
    }

    private void loadMovies(String query) {

        AppState.getInstance().setTitle(getString(R.string.admob_native_video_unit_id));
        AppState.getInstance().setUrl(getString(R.string.youTubeApiKey));

        // Every outcome, an empty query included, clears searchStarted, so another submit is
        // accepted afterwards.
        if (query != null && !query.isEmpty()) {

            PixabayClient.getInstance(SearchMovies.this)
                    .searchMovies(query, 1, 50, new Callback() {
                        @Override
                        public void onResponse(Call call, Response response) {
                            searchStarted = false;
                            if (response.isSuccessful()) {
                                // requireNonNull throws if a successful response has no body,
                                // instead of passing null to onMoviesLoaded.
                                java.util.Objects.requireNonNull(response.body());
                                SearchMovies.this.onMoviesLoaded((MovieSearchResult) response.body());
                            } else {
                                stateView.showEmptyView();
                            }
                        }

                        @Override
                        public void onFailure(Call call, Throwable t) {
                            searchStarted = false;
                            stateView.showEmptyView();
                        }
                    });

        } else {
            searchStarted = false;
            stateView.showEmptyView();
        }
    }

    /**
     * A tap on the row holding the player toggles its sound.
     */
    private void onPlayClicked(View v) {
        toggleVolume();
    }

    /**
     * Lists the found videos with a banner slot at positions 0, 4, 8 and so on, where the adapter
     * puts its ad rows, shows the list, and plays the most visible video once it is laid out. No
     * video shows the empty view.
     */
    private void onMoviesLoaded(MovieSearchResult data) {
        if (data.hits == null || data.hits.isEmpty()) {
            stateView.showEmptyView();
            return;
        }
        for (MovieSearchResult.Hit hit : data.hits) {
            // Banners are interleaved as in the picture search. With three hits the list is
            // banner, hit, hit, hit, so the first video sits at position 1.
            if (adViews.size() % 4 == 0) {
                AdView banner = new AdView(this);
                banner.setAdSize(AdSize.LARGE_BANNER);
                banner.setAdUnitId(getString(R.string.admob_native_video_unit_id));
                banner.loadAd(new AdRequest.Builder().build());
                adViews.add(banner);
            }
            adViews.add(hit);
        }
        ((MovieAdapter) adapter).items = adViews;
        adapter.notifyDataSetChanged();
        stateView.setDisplayedChild(stateView.indexOfChild(stateView.getContentView()));
        // Posted so the selection runs after the list lays out the new rows; before that no row is
        // visible and selectCurrentItem returns early.
        recyclerView.post(() -> selectCurrentItem(false));
    }

    /**
     * Downloads the chosen video to the cache as pixabay_movie.mp4, where the movie-sound picker
     * reads it, and returns RESULT_OK once it is there.
     */
    private void useMovie(MovieSearchResult.Hit hit, ProgressBar loading) {
        loading.setVisibility(View.VISIBLE);
        // Every download writes the same file, so a new choice overwrites the previous one.
        File movie = new File(getCacheDir(), "pixabay_movie.mp4");
        OneTimeWorkRequest download = new OneTimeWorkRequest.Builder(DownloadMovie.class)
                .setInputData(new Data.Builder().putString("Uri", hit.url)
                        .putString("Output", movie.getAbsolutePath()).build())
                .build();
        WorkManager.getInstance(this).enqueue(download);
        // Observing with the activity as owner stops the updates once it is destroyed. Enqueued
        // and running states leave the spinner showing, and a failure hides it so another video
        // can be chosen.
        WorkManager.getInstance(this).getWorkInfoByIdLiveData(download.getId()).observe(this, info -> {
            if (info != null && info.getState() == WorkInfo.State.SUCCEEDED) {
                setResult(RESULT_OK);
                finish();
            } else if (info != null && info.getState() == WorkInfo.State.FAILED) {
                loading.setVisibility(View.GONE);
                Toast.makeText(this, "Download failed", Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Scores how much of the row at an adapter position is visible; position minus findFirstVisibleItemPosition() is used as
     * the child index, and a row with no child scores 0. With topBound 1000 and y -300 the result
     * is 700; with bottomBound 1800 and y 600 it is 1200.
     */
    private int getVisibleOffset(int position) {

        // Treats children as laid out in adapter order from the first visible position; a position
        // outside the attached children gives a null child.
        int index = position - ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();

        View child = recyclerView.getChildAt(index);

        if (child == null) {
            return 0;
        }

        int[] loc = new int[2];

        child.getLocationInWindow(loc);

        // A row that starts above the window top is scored by how far it reaches into topBound;
        // any other row by the room from its top to bottomBound.
        if (loc[1] < 0) {
            return loc[1] + topBound;
        } else {
            return bottomBound - loc[1];
        }
    }

    /**
     * Removes the shared view from its parent and clears that row's tap handler. A view without a
     * parent is left as it is, and playerAttached is not changed.
     */
    private void detachPlayer(PlayerView playerView) {
        ViewGroup parent = ((ViewGroup) playerView.getParent());
        if (parent == null) {
            return;
        }
        int index = parent.indexOfChild(playerView);
        if (index >= 0) {
            parent.removeViewAt(index);
            playerAttached = false;
            itemView.setOnClickListener(null);
        }
    }

    /**
     * Acts only while attached. It takes the player out and forgets playingIndex, so the next
     * selection attaches it again, and shows the row's thumbnail in place of the video.
     */
    private void resetPlayer() {
        if (playerAttached) {
            detachPlayer(playerView);
            playingIndex = -1;
            playerView.setVisibility(View.INVISIBLE);
            previousThumbnail.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A single listener instance, reused for every row that gets the player.
     */
    private View.OnClickListener clickListener = v -> onPlayClicked(v);

    private void setVolumeState(VolumeState volumeState) {
        // Needs the player to exist. OFF sets volume 0 and ON sets volume 1, and either change
        // flashes the sound icon.
        this.volumeState = volumeState;

        if (volumeState == VolumeState.OFF) {
            player.setVolume(0f);
            showVolumeOverlay();
        } else if (volumeState == VolumeState.ON) {
            player.setVolume(1f);
            showVolumeOverlay();
        }
    }

    /**
     * @see VolumeState
     * Toggle between pressing on the volume button and the volume value of the player.
     */
    private void toggleVolume() {
        if (player != null) {
            if (volumeState == VolumeState.OFF) {
                setVolumeState(VolumeState.ON);

            } else if (volumeState == VolumeState.ON) {
                recyclerView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                setVolumeState(VolumeState.OFF);
            }
        }
    }

    /**
     * Briefly shows the sound icon of the current item and fades it out.
     */
    private void showVolumeOverlay() {
        if (fadeOverlay != null) {

            fadeOverlay.bringToFront();

            fadeOverlay.animate().cancel();

            fadeOverlay.setAlpha(1f);

            // The icon fades to alpha 0 over 600 ms after a 1000 ms delay. Cancelling first makes
            // a quick second tap start the fade over at full opacity.
            fadeOverlay.animate()
                    .alpha(0f)
                    .setDuration(600).setStartDelay(1000);
        }
    }

    /**
     * Runs after super.onPause. It stores player.getCurrentPosition() under currentIndex and marks the position as
     * saved. playerView then becomes null, so selections return before attaching until onResume
     * creates a new one.
     */
    public void savePlaybackPosition() {

        // A null playerView means this pause already saved, so a second call does nothing.
        if (playerView != null) {

            detachPlayer(playerView);

            player.pause();

            switch (currentIndex) {
                case 0:
                    savedPosition0 = player.getCurrentPosition();
                    break;
                case 1:
                    savedPosition1 = player.getCurrentPosition();
                    break;
                case 2:
                    savedPosition2 = player.getCurrentPosition();
                    break;
                case 3:
                    savedPosition3 = player.getCurrentPosition();
                    break;
                case 4:
                    savedPosition4 = player.getCurrentPosition();
                    break;
                default:
                    savedPosition5 = player.getCurrentPosition();
                    break;
            }

            positionSaved = 1;
            // With the view dropped, selectCurrentItem stops before attaching, and onResume knows
            // to build a fresh one.
            playerView = null;
        }
    }

    /**
     * Picks the row to play, then moves the shared player there. When scrolled to the bottom it
     * picks the last item; otherwise it picks the more visible of the first two visible rows.
     */
    public void selectCurrentItem(boolean scrolledToBottom) {

        int newIndex = 0;

        currentIndex = 0;

        if (!scrolledToBottom) {

            int start = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
            int end = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();

            int range = end - start;

            // Only the first two visible rows compete. With rows 3 to 6 visible, end becomes 4,
            // and rows 3 and 4 are compared.
            if (range > 1) {
                end = start + 1;
            }

            // The layout manager reports -1 when no rows are laid out yet.
            if (start < 0 || end < 0) {
                return;
            }

            if (start != end) {
                // When both rows score the same, end wins.
                newIndex = (getVisibleOffset(start) > getVisibleOffset(end)) ? start : end;
            } else {
                newIndex = start;
            }
        } else {
            // If the last index is a banner position, its row has no holder tag, and the selection
            // stops at the check below.
            newIndex = adViews.size() - 1;
        }

        currentIndex = newIndex;

        // Same row again: the scroll listener has just shown the thumbnail, so it is hidden again
        // while the player is still in that row.
        if (currentIndex == playingIndex) {
            if (playerAttached && previousThumbnail != null) {
                previousThumbnail.setVisibility(View.INVISIBLE);
            }
            return;
        }

        // Set before the checks below, so a selection that ends early still counts as this row
        // unless playingIndex is reset to -1.
        playingIndex = currentIndex;

        if (playerView == null) {
            return;
        }

        playerView.setVisibility(View.INVISIBLE);

        detachPlayer(playerView);

        // The adapter position is turned into a child index, as in getVisibleOffset.
        int offset = currentIndex - ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();

        View newChild = recyclerView.getChildAt(offset);

        if (newChild == null) {
            return;
        }

        // Only movie rows tag their view with the holder. Banner rows give null, so no player is
        // attached, and playingIndex is cleared so the row is tried again next time.
        MovieAdapter.MovieViewHolder holder = (MovieAdapter.MovieViewHolder) newChild.getTag();

        if (holder == null) {
            playingIndex = -1;
            return;
        }

        previousThumbnail = holder.thumbnail;
        progressBar = holder.loadingBar;
        fadeOverlay = holder.soundIcon;
        itemView = holder.itemView;
        requestManager = holder.requestManager;
        playerFrame = itemView.findViewById(R.id.videoFrame);

        playerView.setPlayer(player);
        itemView.setOnClickListener(clickListener);

        // Bound to the main thread's looper here; it posts the view changes made from the player
        // listener.
        Handler mainHandler = new Handler();

        // Only movie rows reach this cast, because banner rows returned at the tag check.
        MovieSearchResult.Hit hit = (MovieSearchResult.Hit) adViews.get(currentIndex);
        // The row's frame gets the shared player, which resumes from the position saved for this
        // index; the thumbnail hides once the first frame is drawn.
        playerFrame.addView(playerView);
        playerAttached = true;
        playerView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        player.setMediaItem(MediaItem.fromUri(hit.url));
        player.prepare();
        player.seekTo(savedPosition(currentIndex));
        player.setPlayWhenReady(true);
        // The locals keep this listener tied to this row's views after the fields move on to
        // another row.
        ProgressBar loading = progressBar;
        ImageView thumbnail = previousThumbnail;
        player.addListener(new Player.Listener() {
            @Override
            public void onRenderedFirstFrame() {
                mainHandler.post(() -> {
                    loading.setVisibility(View.GONE);
                    thumbnail.setVisibility(View.INVISIBLE);
                });
                // The listener removes itself, so it fires once per selection instead of piling
                // up.
                player.removeListener(this);
            }
        });
    }

    /**
     * The position saved for a row index: indexes 0 to 4 have their own, higher ones share one.
     */
    private long savedPosition(int index) {
        switch (index) {
            case 0:
                return savedPosition0;
            case 1:
                return savedPosition1;
            case 2:
                return savedPosition2;
            case 3:
                return savedPosition3;
            case 4:
                return savedPosition4;
            default:
                return savedPosition5;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_search_results);

        ConstraintLayout rootView = findViewById(R.id.rootView);

        AppUtils.setupTouchToHideKeyboard(rootView, this);

        stateView = findViewById(R.id.state_view);

        recyclerView = stateView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new MovieLayoutManager(this));

        adapter = new MovieAdapter();
        recyclerView.setAdapter(adapter);

        final SearchView searchView = findViewById(R.id.searchView);

        searchView.setQueryHint("Search free videos...");

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {

                if (!searchStarted) {
                    searchStarted = true;
                    clearAds(adViews);
                    loadMovies(query);
                    AppUtils.hideKeyboard(SearchMovies.this);
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return true;
            }
        });

        AppUtils.hideKeyboard(this);

        player = new ExoPlayer.Builder(this).build();

        playerView = new PlayerView(this);
        playerView.setUseController(false);
        playerView.setPlayer(player);

        // setVolumeState sets the player volume, so it must come after the player is built;
        // playback starts with sound on.
        setVolumeState(VolumeState.ON);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // On each stop the old row's thumbnail is shown again. Unless a pause already
                // saved it, the player position is stored under currentIndex, which still names
                // the previous row because selection runs afterwards.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {

                    if (previousThumbnail != null) { // previous player exists
                        previousThumbnail.setVisibility(View.VISIBLE); // show the old thumbnail

                        if (positionSaved == 0) {

                            switch (currentIndex) {

                                case 0: {
                                    savedPosition0 = player.getCurrentPosition();
                                    break;
                                }
                                case 1: {
                                    savedPosition1 = player.getCurrentPosition();
                                    break;
                                }
                                case 2: {
                                    savedPosition2 = player.getCurrentPosition();
                                    break;
                                }
                                case 3: {
                                    savedPosition3 = player.getCurrentPosition();
                                    break;
                                }
                                case 4: {
                                    savedPosition4 = player.getCurrentPosition();
                                    break;
                                }
                                default: {
                                    savedPosition5 = player.getCurrentPosition();
                                    break;
                                }
                            }
                        }
                    }


                    // When the list cannot scroll down it is at its end, and the last item is
                    // chosen instead of the first two visible rows.
                    if (!recyclerView.canScrollVertically(1)) {
                        selectCurrentItem(true);
                    } else {
                        selectCurrentItem(false);
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // When the view holding the player is attached to the window again, the player is
                // taken out of it and its thumbnail shown; a later idle selection attaches the
                // player afresh.
                if (itemView != null && itemView.equals(view)) {
                    resetPlayer();
                }
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    @Override
    protected void onDestroy() {

        for (Object ad : adViews) {
            if (ad instanceof AdView) {
                ((AdView) ad).destroy();
            }
        }

        // The player is built only in onCreate, so releasing it here ends playback for good.
        player.release();

        super.onDestroy();
    }

    @Override
    protected void onPause() {

        for (Object ad : adViews) {
            if (ad instanceof AdView) {
                ((AdView) ad).pause();
            }
        }

        super.onPause();
        // Runs after super.onPause and pauses the player and detaches its view.
        savePlaybackPosition();
    }

    @Override
    protected void onResume() {

        for (Object ad : adViews) {
            if (ad instanceof AdView) {
                ((AdView) ad).resume();
            }
        }

        super.onResume();

        // A null playerView means a pause dropped it. A fresh view is built, the saved flag is
        // cleared and playingIndex is reset, so the posted selection reattaches the player to the
        // current row at its saved position.
        if (playerView == null) {
            playerView = new PlayerView(this);
            playerView.setUseController(false);
            playerView.setPlayer(player);
            positionSaved = 0;
            playingIndex = -1;
            recyclerView.post(() -> selectCurrentItem(!recyclerView.canScrollVertically(1)));
        }
    }

    private enum VolumeState {
        ON, OFF
    }

    /**
     * Binding fills only the title and the choose button. Thumbnails, the player and the sound
     * icon are handled by the activity through the holder tag.
     */
    public class MovieAdapter extends RecyclerView.Adapter {

        List items = new ArrayList<>(50);

        MovieAdapter() {
        }

        public class AdViewHolder extends RecyclerView.ViewHolder {
            AdViewHolder(View v) {
                super(v);
            }
        }

        public class MovieViewHolder extends RecyclerView.ViewHolder {
            View container;
            public TextView titleView;
            TextView subtitleView;
            Button actionButton;
            View root;
            ImageView thumbnail;
            FrameLayout playerFrame;
            ProgressBar loadingBar;
            TextView durationLabel;
            ImageView soundIcon;
            RequestManager requestManager;

            MovieViewHolder(View v) {
                super(v);
                root = v;
                playerFrame = root.findViewById(R.id.videoFrame);
                thumbnail = root.findViewById(R.id.img_thumbnail);
                durationLabel = root.findViewById(R.id.durationLabel);
                loadingBar = root.findViewById(R.id.progressBar);
                soundIcon = root.findViewById(R.id.mute);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Type 1 marks banners at positions 0, 4, 8 and so on, which matches the order built
            // by onMoviesLoaded.
            return position % 4 == 0 ? 1 : 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            if (viewType == 0) {

                int layout = R.layout.video_result_item;
                View v = inflater.inflate(layout, parent, false);

                MovieViewHolder holder = new MovieViewHolder(v);

                holder.container = v.findViewById(R.id.container);
                holder.thumbnail = v.findViewById(R.id.img_thumbnail);
                holder.titleView = v.findViewById(R.id.title);
                holder.subtitleView = v.findViewById(R.id.subtitle);
                holder.actionButton = v.findViewById(R.id.video_action_button);

                // The tag lets selectCurrentItem get from a child view back to its holder.
                holder.itemView.setTag(holder);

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
                        // have only one parent, so both are cleared before the banner is added.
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

                    MovieViewHolder movieViewHolder = (MovieViewHolder) viewHolder;

                    MovieSearchResult.Hit hit = (MovieSearchResult.Hit) items.get(position);
                    movieViewHolder.titleView.setText(hit.tags);
                    // The button downloads this hit and shows the row's own spinner while the
                    // download runs.
                    movieViewHolder.actionButton.setOnClickListener(v -> useMovie(hit, movieViewHolder.loadingBar));

                    break;
            }
        }
    }
}
