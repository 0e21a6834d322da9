/*
 * Builds the home screen: three horizontal rows of feature tiles, a row of recently used features,
 * a now-playing card for the last saved recording, an ad card and footer links. Every tile click
 * goes through a launcher method that adds one to a per-feature counter in PreferenceStore before
 * it starts an activity. onResume reads those counters back, sorts them and feeds the recent row.
 * The combined featureItems list, filled in onViewCreated, is the shared index that the launchers,
 * the counters and the recent adapter all look up. Requests for other screens, such as premium or
 * the library, go to the host activity through the StatusListener attached in onAttach.
 */
package app.voiceover;

import app.dialog.FeedbackPromptDialog;
import app.dialog.InfoDialog;

import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.RK.voiceover.AudioActivity;
import com.RK.voiceover.R;
import com.RK.voiceover.cardslider.CardSliderLayoutManager;
import com.RK.voiceover.gifMovie.views.GIFMovieMaker;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import app.ads2.BannerAdManager;
import app.callbacks.StatusListener;
import app.format.AppUtils;
import app.format.PreferenceStore;
import app.media.MediaStoreViewModel;
import com.bumptech.glide.request.RequestOptions;
import app.viewmodel.LibraryViewModel;

/**
 * The host activity must implement StatusListener; onAttach throws a RuntimeException otherwise.
 */
public class HomeFragment extends Fragment
{

    private CardSliderLayoutManager sliderLayoutManager;

    /**
     * Each feature row is filled by its own adapter from one of the static item lists; recentList
     * is instead filled from the usage counters.
     */
    RecyclerView audioNotesList;
    RecyclerView recentList;
    RecyclerView movieList;
    RecyclerView audioEditList;
    /**
     * The host is cast in onAttach and is then used for premium, library and finish requests, so
     * these clicks expect the fragment to be attached.
     */
    private StatusListener listener;

    // Data
    private static final List audioNoteItems = new ArrayList<>(Arrays.asList(
                                                new FeatureItem(0, "Audio Notes", R.drawable.audio_recorder_light),
                                                new FeatureItem(1, "LantaZo", R.drawable.sing_mic),
                                                new FeatureItem(2, "Smart Recorder", R.drawable.smart_record)
                                                ));
    /**
     * Across the three static lists the ids run from 0 to 10 with none repeated. The adapters'
     * switch statements key their click listeners on these ids, and the usage counters use them as
     * preference keys.
     */
    private static final List movieItems = new ArrayList<>(Arrays.asList(
                                                new FeatureItem(3, "GIF Movie", R.drawable.gif_icon),
                                                new FeatureItem(4, "Cover Movie", R.drawable.video_avatar),
                                                new FeatureItem(5, "SlideShow Movie (Beta)", R.drawable.slideshow_movie),
                                                new FeatureItem(6, "Sound Track Editor", R.drawable.movie_music_intro)
                                                ));
    /**
     * Id 8 is listed before id 7 here. Once the lists are concatenated into featureItems, index 7
     * holds id 8 and index 8 holds id 7; at every other index the position equals the id.
     */
    private static final List audioEditItems = new ArrayList<>(Arrays.asList(
                                                new FeatureItem(8, "Audio Mixer", R.drawable.ic_audio_mixer),
                                                new FeatureItem(7, "Audio Bytes", R.drawable.note_edit),
                                                new FeatureItem(9, "Audio Merger", R.drawable.merge_icon),
                                                new FeatureItem(10, "Audio Editor",  R.drawable.audio_edit)
                                                ));
    /**
     * Subtitle text for the switchers; only the first entry of recordSubtitles and of
     * editSubtitles is shown, set once in onViewCreated.
     */
    private final String[] recordSubtitles = new String[] {
            "Best suited for long recording",
            "Sing with confidence",
            "HD configurable audio recorder"
    };

    private final String[] movieSubtitles = new String[] {
            "Select Image, add audio and make Movie",
            "Select Gif, add audio and make Movie",
            "Create slide show ( coming soon ..)",
            "Edit Sound Track of Movie"
    };

    private final String[] editSubtitles = new String[] {
            "Mix upto 4 audio",
            "Create instant short message ",
            "Merge audio ",
            "Edit audio with filters"
    };
    /**
     * Per-instance concatenation of the three static lists, in the order audio notes, movies,
     * audio edit, rebuilt in onViewCreated. The launchers and RecentAdapter index into it by
     * position, so the order of those addAll calls fixes every index.
     */
    private List featureItems = new ArrayList<>();

    /**
     * Each switcher gets a TextSwitcherFactory before any text is set, because a TextSwitcher
     * needs its child views created first.
     */
    private TextSwitcher recordSwitcher;
    private TextSwitcher movieSwitcher;
    private TextSwitcher editSwitcher;

    /**
     * Shown instead of recentList when no feature has a positive usage count, or right after the
     * history is cleared.
     */
    private TextView emptyView;
    private ImageButton menuButton;

    private MediaStoreViewModel homeViewModel;
    private LibraryViewModel sharedViewModel;

    /**
     * Path of the most recent work as last read by loadNowPlaying; openAudioLibrary posts it to
     * the shared view model.
     */
    private String currentAudioPath;

    /**
     * Projection for the MediaStore lookup in loadNowPlaying; the album, title, artist and album
     * id columns are read back by name.
     */
    private final String[] mediaColumns = { MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.TITLE, MediaStore.Audio.AlbumColumns.ALBUM_ID, MediaStore.Audio.Media._ID };

    private TextView songTitle;
    private TextView artistName;
    private TextView albumName;
    private ImageView albumArt;
    /**
     * Hidden when there is no recent path or its file is gone, and made visible once MediaStore
     * returns a matching row.
     */
    private CardView nowPlayingCard;

    /**
     * Hidden for premium users; otherwise the banner is loaded into adContainer.
     */
    private CardView adCard;
    private FrameLayout adContainer;

    public HomeFragment()
    {
        // Required empty public constructor
    }

    /**
     * Scrolls the movie row toward its last tile, index movieItems.size() - 1 = 3, and only when
     * both the slider layout manager and the list are set.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        if( sliderLayoutManager != null && movieList != null )
            sliderLayoutManager.smoothScrollToPosition(movieList, null, movieItems.size() - 1);
    }

    /**
     * Adds one entry titled with the clear-history string and uses the view's id as the item id;
     * onContextItemSelected handles the choice.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.add(0, v.getId(), 0, getString(R.string.clear_history));
    }
    // Setup

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Binds every view, builds featureItems, wires the adapters and click listeners, and
        // decides whether ads load. onResume and the click handlers use views looked up here, so
        // they rely on this having run first.
        super.onViewCreated(view, savedInstanceState);

        ScrollView scrollview = (ScrollView)view.findViewById(R.id.homeScrollView);

        CardView cardOne = (CardView)view.findViewById(R.id.card_one);
        CardView cardTwo = (CardView)view.findViewById(R.id.card_two);

        view.findViewById(R.id.ad_free_offer).setOnClickListener(this::showAdFreeOffer);

        // Add to the list all existing lists so we can model their selection history
        featureItems.clear( );
        // Clearing first keeps the list at 11 entries when the view is recreated for the same
        // fragment instance. The addAll order sets indices 0-2 for audio notes, 3-6 for movies and
        // 7-10 for audio edit.
        featureItems.addAll(audioNoteItems);
        featureItems.addAll(movieItems);
        featureItems.addAll(audioEditItems);

        // Initialize the viewModel
        homeViewModel = new ViewModelProvider(this).get(MediaStoreViewModel.class);
        // The library view model is scoped to the activity, so other fragments of the same
        // activity see the path posted by openAudioLibrary; the home view model is scoped to this
        // fragment.
        sharedViewModel = new ViewModelProvider(requireActivity()).get(LibraryViewModel.class);

        adContainer = (FrameLayout)view.findViewById(R.id.ad_container);

        recordSwitcher = (TextSwitcher)view.findViewById(R.id.recordSwitcher);
        movieSwitcher = (TextSwitcher)view.findViewById(R.id.movieSwitcher);
        editSwitcher = (TextSwitcher)view.findViewById(R.id.editSwitcher);
        emptyView = (TextView) view.findViewById(R.id.no_recent_message);
        menuButton = (ImageButton) view.findViewById(R.id.menu);

        // Each switcher needs its own factory call. The style argument is the text appearance, and
        // true centers the text.
        recordSwitcher.setFactory(new TextSwitcherFactory(R.style.AppTextView_Tiny_Bold_SecondaryLight, true));
        movieSwitcher.setFactory( new TextSwitcherFactory(R.style.AppTextView_Tiny_Bold_SecondaryLight, true));
        editSwitcher.setFactory( new TextSwitcherFactory(R.style.AppTextView_Tiny_Bold_SecondaryLight, true));

        // setCurrentText changes the text without running the switch animation.
        recordSwitcher.setCurrentText(recordSubtitles[0]);
        editSwitcher.setCurrentText(editSubtitles[0]);

       // horizontal RecyclerView
        recentList = (RecyclerView)view.findViewById(R.id.recent_list);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recentList.setHasFixedSize(true);

        // Kept in a field so onResume can push the sorted ids into it.
        recentAdapter = new RecentAdapter();
        recentList.setAdapter(recentAdapter);
        // All four rows scroll horizontally, with the layout not reversed.
        recentList.setLayoutManager( new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));

        audioNotesList =  (RecyclerView)view.findViewById(R.id.card_audio_notes);
        audioNotesList.setHasFixedSize(true);
        audioNotesList.setAdapter(new AudioNotesAdapter());

        audioNotesList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));

        movieList = (RecyclerView)view.findViewById(R.id.card_movies);
        movieList.setHasFixedSize(true);
        movieList.setAdapter(new MovieAdapter());

        movieList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));

        audioEditList = (RecyclerView)view.findViewById(R.id.card_audio_editor);
        audioEditList.setHasFixedSize(true);
        audioEditList.setAdapter(new AudioEditAdapter());
        audioEditList.setLayoutManager( new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));

        // The six footer and toolbar views share footerClick, which dispatches on the view id.
        view.findViewById(R.id.footer_facebook).setOnClickListener( this.footerClick);
        view.findViewById(R.id.footer_instagram).setOnClickListener( this.footerClick);
        view.findViewById(R.id.footer_website).setOnClickListener( this.footerClick);

        view.findViewById(R.id.review).setOnClickListener( this.footerClick);
        view.findViewById(R.id.premium).setOnClickListener( this.footerClick);
        view.findViewById(R.id.share).setOnClickListener( this.footerClick);

        // Sends the same premium request as the premium footer entry and the ad popup.
        view.findViewById(R.id.recording_notification_stop).setOnClickListener(this::openPremium);

        songTitle = (TextView)view.findViewById(R.id.song_title);
        artistName = (TextView)view.findViewById(R.id.artist_name);
        albumName = (TextView)view.findViewById(R.id.album_name);
        albumArt = (ImageView)view.findViewById(R.id.song_image);
        nowPlayingCard = (CardView)view.findViewById(R.id.now_playing_card);
        adCard = (CardView)view.findViewById(R.id.ads_card);

        // Ads are initialized and the top banner loaded only for users who aren't premium. Premium
        // users get the ad card hidden instead, and adContainer stays empty.
        if (!VoiceOverUtils.isPremiumUser(getContext()))
        {
            BannerAdManager.getInstance().initializeAds(getContext());
            BannerAdManager.getInstance().loadTopBanner(getContext(),adContainer);
        }
        else
            adCard.setVisibility(View.GONE);

        // Tapping the now-playing card asks the host for the audio library and passes the current
        // path along.
        nowPlayingCard.setOnClickListener(this::openAudioLibrary);

        // Popup menu
        menuButton.setOnClickListener(this::showOverflowMenu);

        // The three ad-card controls share one listener, so each opens the same two-item Remove Ad
        // / Why This Ad popup.
        view.findViewById(R.id.disable_ad).setOnClickListener(adMenuClick);
        view.findViewById(R.id.get_ad_free).setOnClickListener(adMenuClick);
        view.findViewById(R.id.why_this_ad).setOnClickListener(adMenuClick);

        // Store links dispatch on the view id in openStoreApp.
        view.findViewById(R.id.sl_market_1).setOnClickListener(storeClick);
        view.findViewById(R.id.sl_market_2).setOnClickListener(storeClick);
        view.findViewById(R.id.sl_market_3).setOnClickListener(storeClick);
    }

    /**
     * Builds a new popup each time the menu button is tapped; its single clear-history entry runs
     * clearHistory.
     */
    private void showOverflowMenu(View view)
    {
        PopupMenu popup = new PopupMenu(requireContext(), view);

        popup.getMenu().add(getString(R.string.clear_history)).setOnMenuItemClickListener(this::clearHistory);
        popup.show();
    }

    /**
     * Only inflates the layout. All binding happens in onViewCreated, which runs after this
     * returns the view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment

        return inflater.inflate(R.layout.content_home, container, false);
    }
    // Listener

    @Override
    public void onAttach(Context context)
    {
        // Throws a RuntimeException when the host doesn't implement StatusListener, so later
        // listener calls always have a host to call.
        super.onAttach(context);

        if (context instanceof StatusListener)
            listener = (StatusListener)context;
        else
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
    }

    /**
     * Removes the stored counter for each of the 11 features, using the same key format that
     * recordUsage writes: the id as text, e.g. "4".
     */
    private void resetUsageCounts()
    {
         for(int i=0;i<featureItems.size();i++)
            PreferenceStore.getInstance().remove2(requireContext( ), String.valueOf(((FeatureItem)featureItems.get(i)).getId()));
    }

    /**
     * Looks up the most recent saved audio path and hides the card if there is none or the file no
     * longer exists. Otherwise it queries MediaStore for that path and fills the card with the
     * title, artist, album and album art. A null cursor returns without changing the card's
     * visibility; an empty result closes the cursor and returns the same way.
     */
    private void loadNowPlaying()
    {
        // getActivity() is null when the fragment is detached, and returning here keeps the
        // content resolver query from running without a context.
        Context context = getActivity();

        if (context == null)
            return;

        currentAudioPath = VoiceOverUtils.getRecentWork(context);

        if (currentAudioPath == null)
        {
            nowPlayingCard.setVisibility(View.GONE);

            return;
        }

        File audioFile = new File(currentAudioPath);

        if (!audioFile.exists())
        {
            nowPlayingCard.setVisibility(View.GONE);

            return;
        }

        // Matches the row whose DATA column equals the path exactly, ordered by the title key
        // column; only the first row is read below.
        Cursor cursor = context.getContentResolver().query(
                android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mediaColumns,
                android.provider.MediaStore.Audio.Media.DATA + " = ? ",
                new String[]{currentAudioPath},
                android.provider.MediaStore.Audio.Media.TITLE + "_key");

        if (cursor == null)
        {
            return;
        }
        else if (cursor.getCount() == 0)
        {
            // no matching media entry
            cursor.close();

            return;
        }

        // moveToFirst lands on a row here, because the count check above already ruled out an
        // empty result.
        cursor.moveToFirst();

        // Get album info
        String album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM));
        String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
        String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
        long albumId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM_ID));

        // Closed as soon as the values are copied out, before any UI work.
        cursor.close();

        nowPlayingCard.setVisibility(View.VISIBLE);

        songTitle.setText(title);
        artistName.setText(artist);
        albumName.setText(album);

        // Album art is addressed by appending the album id to the albumart content path, e.g.
        // album id 42 gives .../albumart/42. Glide center-crops the image and shows the music-note
        // placeholder until it loads.
        Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
        Uri uri = ContentUris.withAppendedId(sArtworkUri, albumId);
        RequestOptions options = new RequestOptions().centerCrop().placeholder(R.drawable.ic_music_note_tiny);

        Glide.with(this).load(uri).apply(options).into(albumArt);
    }

    // Adapter		 *********************************************************************************************

    private boolean clearHistory(MenuItem item)
    {
        // Resets the counters and switches the recent row to its empty message at once, without
        // waiting for onResume. Returning false leaves the menu click unconsumed.
        resetUsageCounts();

        recentList.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);

        return(false);
    }

    RecentAdapter recentAdapter;

    /**
     * Shows the ids from getMostUsedIds, most used first. Each stored value is used as an index
     * into featureItems to get the title, icon and id, and that id picks the click listener.
     */
    private class RecentAdapter extends RecyclerView.Adapter {
        List items = new ArrayList();

        /**
         * Holder for one recent tile; clicks attach to the container layout rather than to a card.
         */
        class RecentViewHolder extends RecyclerView.ViewHolder {
            ImageView icon;
            TextView title;

            LinearLayout container;

            RecentViewHolder(View v) {
                super(v);

                icon = (ImageView)v.findViewById(R.id.icon);
                title =(TextView)v.findViewById(R.id.feature_title);
                container = (LinearLayout)v.findViewById(R.id.feature_container);
            }
        }

        // Create new views (invoked by the layout manager)
        @Override
        public RecentViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // create a new view
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_feature, parent, false);

            RecentViewHolder vh = new RecentViewHolder(v);

            vh.itemView.setTag(vh);

            return vh;
        }

        /**
         * Copies the elements into the adapter's own list, so later structural changes to the
         * caller's list don't reach it. It then redraws every row.
         */
        public void setItems(List newlist)
        {
            items.clear();
            items.addAll(newlist);

            notifyDataSetChanged();
        }

        int position = 0;

        public void bindItem(RecentViewHolder holder, int position)
        {
            // The raw list holds Integer values placed by getMostUsedIds, and the cast unboxes
            // one.
            int i = (int)items.get(position);

            holder.title.setText(((FeatureItem)featureItems.get(i)).title);

            holder.icon.setBackgroundResource(((FeatureItem)featureItems.get(i)).iconRes);

            int id = ((FeatureItem)featureItems.get(i)).id;

            // Ids 0 to 10 each have a case. This is the same id-to-listener mapping the three
            // category adapters use, all gathered in one switch.
            switch(id)
            {
                case 0:
                    holder.container.setOnClickListener(audioNotesClick);
                    break;
                case 1:
                    holder.container.setOnClickListener(lantaZoClick);
                    break;
                case 2:
                    holder.container.setOnClickListener(smartRecorderClick);
                    break;
                case 3:
                    holder.container.setOnClickListener(gifMovieClick);
                    break;
                case 4:
                    holder.container.setOnClickListener(coverMovieClick);
                    break;
                case 5:
                    holder.container.setOnClickListener(comingSoonClick);
                    break;
                case 6:
                    holder.container.setOnClickListener(movieSoundClick);
                    break;
                case 7:
                    holder.container.setOnClickListener(audioBytesClick);
                    break;
                case 8:
                    holder.container.setOnClickListener(audioMixerClick);
                    break;
                case 9:
                    holder.container.setOnClickListener(audioMergerClick);
                    break;
                case 10:
                    holder.container.setOnClickListener(braveVelClick);
                    break;
            }

            this.position = holder.getAdapterPosition( );
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((RecentViewHolder)holder, position);
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount( )
        {
            return items.size( );
        }
    }

    // Note
    private class AudioNotesAdapter extends RecyclerView.Adapter {
        /**
         * Holder for the audio-notes row. The card receives the click listener and the inner
         * container receives the background.
         */
        class AudioNotesViewHolder extends RecyclerView.ViewHolder {
            ImageView icon;
            TextView title;

            LinearLayout background;
            CardView card;

            AudioNotesViewHolder(View v) {
                super(v);

                icon = (ImageView)v.findViewById(R.id.icon);
                title =(TextView)v.findViewById(R.id.feature_title);
                card = (CardView)v.findViewById(R.id.feature_card);

                background = (LinearLayout)v.findViewById(R.id.feature_container);
            }
        }

        // Create new views (invoked by the layout manager)
        @Override
        public AudioNotesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.audio_note_feature, parent, false);

            AudioNotesViewHolder vh = new AudioNotesViewHolder(v);

            vh.itemView.setTag(vh);

            return vh;
        }

        int position = 0;

        /**
         * Binds tile i straight from audioNoteItems, so positions 0-2 map to ids 0-2; each id gets
         * its launcher and the grid background.
         */
        public void bindItem(AudioNotesViewHolder holder, int i)
        {
            holder.title.setText(((FeatureItem)audioNoteItems.get(i)).title);

            holder.icon.setBackgroundResource(((FeatureItem)audioNoteItems.get(i)).iconRes);

            int id = ((FeatureItem)audioNoteItems.get(i)).id;

            switch(id)
            {
                case 0:
                    holder.card.setOnClickListener(audioNotesClick);
                    holder.background.setBackgroundResource(R.drawable.grid_item_background);
                    break;
                case 1:
                    holder.card.setOnClickListener(lantaZoClick);
                    holder.background.setBackgroundResource(R.drawable.grid_item_background);
                    break;
                case 2:
                    holder.card.setOnClickListener(smartRecorderClick);
                    holder.background.setBackgroundResource(R.drawable.grid_item_background);
                    break;
            }

            position = holder.getAdapterPosition( );
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((AudioNotesViewHolder)holder, position);
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount( )
        {
            return audioNoteItems.size( );
        }
    }


    // Movies	 *****************************************************************
    private class MovieAdapter extends RecyclerView.Adapter {
        /**
         * Uses the same tile layout as the audio-notes row, bound from movieItems; the id 5 tile
         * only shows a toast.
         */
        class MovieViewHolder extends RecyclerView.ViewHolder {
            ImageView icon;
            TextView title;

            LinearLayout background;
            CardView card;

            MovieViewHolder(View v) {
                super(v);

                icon = (ImageView)v.findViewById(R.id.icon);
                title =(TextView)v.findViewById(R.id.feature_title);
                card = (CardView)v.findViewById(R.id.feature_card);

                background = (LinearLayout)v.findViewById(R.id.feature_container);
            }
        }

        // Create new views (invoked by the layout manager)
        @Override
        public MovieViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.audio_note_feature, parent, false);

            MovieViewHolder vh = new MovieViewHolder(v);

            vh.itemView.setTag(vh);

            return vh;
        }

        int position = 0;

        /**
         * Position i indexes movieItems directly, so positions 0-3 give ids 3-6.
         */
        public void bindItem(MovieViewHolder holder, int i)
        {
            holder.title.setText(((FeatureItem)movieItems.get(i)).title);

            holder.icon.setBackgroundResource(((FeatureItem)movieItems.get(i)).iconRes);

            int id = ((FeatureItem)movieItems.get(i)).id;

            switch(id)
            {
                case 3:
                    holder.card.setOnClickListener(gifMovieClick);
                    holder.background.setBackgroundResource(R.drawable.grid_item_background);
                    break;
                case 4:
                    holder.card.setOnClickListener(coverMovieClick);
                    holder.background.setBackgroundResource(R.drawable.grid_item_background);
                    break;
                case 5:
                    holder.card.setOnClickListener(comingSoonClick);
                    holder.background.setBackgroundResource(R.drawable.grid_item_background);
                    break;
                case 6:
                    holder.card.setOnClickListener(movieSoundClick);
                    holder.background.setBackgroundResource(R.drawable.grid_item_background);
                    break;
            }

            position = holder.getAdapterPosition( );
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((MovieViewHolder)holder, position);
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount( )
        {
            return movieItems.size( );
        }
    }

    /**
     * Row of audio editing tiles from audioEditItems, shown in list order, so the ids come out 8,
     * 7, 9, 10.
     */
    private class AudioEditAdapter extends RecyclerView.Adapter {
        class AudioEditViewHolder extends RecyclerView.ViewHolder {
            ImageView icon;
            TextView title;

            LinearLayout background;
            CardView card;

            AudioEditViewHolder(View v) {
                super(v);

                icon = (ImageView)v.findViewById(R.id.icon);
                title =(TextView)v.findViewById(R.id.feature_title);
                card = (CardView)v.findViewById(R.id.feature_card);
                background = (LinearLayout)v.findViewById(R.id.feature_container);
            }
        }

        // Create new views (invoked by the layout manager)
        @Override
        public AudioEditViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.audio_note_feature, parent, false);

            AudioEditViewHolder vh = new AudioEditViewHolder(v);

            vh.itemView.setTag(vh);

            return vh;
        }

        int position = 0;

        public void bindItem(AudioEditViewHolder holder, int i)
        {
            holder.title.setText(((FeatureItem)audioEditItems.get(i)).title);

            holder.icon.setBackgroundResource(((FeatureItem)audioEditItems.get(i)).iconRes);
            // A default background is set before the switch; every id in audioEditItems has a case
            // below that replaces it with grid_item_background.
            holder.background.setBackgroundResource(R.drawable.card_item_background);

            int id = ((FeatureItem)audioEditItems.get(i)).id;

            switch(id)
            {
                case 7:
                    holder.card.setOnClickListener(audioBytesClick);
                    holder.background.setBackgroundResource(R.drawable.grid_item_background);
                    break;
                case 8:
                    holder.card.setOnClickListener(audioMixerClick);
                    holder.background.setBackgroundResource(R.drawable.grid_item_background);
                    break;
                case 9:
                    holder.card.setOnClickListener(audioMergerClick);
                    holder.background.setBackgroundResource(R.drawable.grid_item_background);
                    break;
                case 10:
                    holder.card.setOnClickListener(braveVelClick);
                    holder.background.setBackgroundResource(R.drawable.grid_item_background);
                    break;
            }

            position = holder.getAdapterPosition( );
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((AudioEditViewHolder)holder, position);
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount( )
        {
            return audioEditItems.size( );
        }
    }

    /**
     * The fields are never reassigned after construction. id serves as both the preference key and
     * the switch selector; title and iconRes are the tile's text and drawable.
     */
    private static class FeatureItem
    {
        int id;
        String title;
        int  iconRes;

        FeatureItem(int i, String t, int r)
        {
            id= i;

            title = t;
            iconRes = r;
        }

        public int getId( )
        {
            return id;
        }
    }

    /**
     * Supplies the TextViews that a TextSwitcher flips between; the switcher calls makeView once
     * for each child it creates.
     */
    private class TextSwitcherFactory implements ViewSwitcher.ViewFactory
    {
        final int textAppearance;
        final boolean centered;

        TextSwitcherFactory(int textAppearance, boolean centered)
        {
            this.textAppearance = textAppearance;
            this.centered = centered;
        }

        /**
         * requireContext throws if the fragment isn't attached; the factory is only set from
         * onViewCreated, when it is attached.
         */
        @Override
        public View makeView()
        {
            TextView textView = new TextView(requireContext( ));

            if (centered)
                textView.setGravity(Gravity.CENTER);
            textView.setTextAppearance(textAppearance);

            return textView;
        }
    }

    /**
     * Returns the ids of features used at least once, highest count first. Counts are gathered
     * into a map keyed by id text, sorted in descending order of value, copied into an
     * insertion-ordered map, then parsed back to ints. For counts 0→2, 3→5 and 8→1 the result is
     * [3, 0, 8]. An empty list means no counter is above zero.
     */
    private List getMostUsedIds()
    {
        List ids = new ArrayList();

        Map<String, Integer> usage = new HashMap<>();

        for( int i=0;i<featureItems.size();i++)
        {
            String key = String.valueOf(((FeatureItem)featureItems.get(i)).getId());

            int times = getUsageCount(key);

            // Skipping zero counts keeps never-used features, and those whose keys were cleared,
            // out of the recent row.
            if ( times > 0)
                usage.put(key, times);
        }

        List<Map.Entry<String, Integer>> list = new LinkedList<Map.Entry<String, Integer>>(usage.entrySet() );

        // Comparing o2 to o1 gives descending order. Collections.sort is stable, so tied counts
        // keep the HashMap's iteration order, which is not defined.
        Collections.sort(list, new Comparator <Map.Entry<String, Integer>>( )
        {
            @Override
            public int compare(Map.Entry<String, Integer> o1, Map.Entry<String, Integer> o2)
            {
                return (o2.getValue().compareTo(o1.getValue()));
            }
        });

        // The LinkedHashMap keeps the sorted order when its keys are walked below; the keys are
        // already unique, so no entry is lost.
        Map <String, Integer> result = new LinkedHashMap<String, Integer> ( );
        for (Map.Entry <String, Integer> entry : list)
            result.put( entry.getKey(), entry.getValue( ));

        for (Map.Entry <String, Integer> entry : result.entrySet() )
            ids.add(Integer.parseInt(entry.getKey()));

        return ids;
    }

    // Usage

    private int getUsageCount(String key)
    {
        // Reads the counter for one id, with 0 as the default.
        return (PreferenceStore.getInstance().getInt2(requireContext( ), key, 0));
    }

    /**
     * Reads the id's counter and writes it back one higher, e.g. a feature at 2 becomes 3.
     */
    private void recordUsage(FeatureItem item)
    {
        String key = String.valueOf(item.getId());

        int times = getUsageCount(key);

        PreferenceStore.getInstance().putInt2(requireContext( ), key, times + 1);
    }

    // 6
    private final View.OnClickListener movieSoundClick = view -> startMovieSound(view);

    /**
     * Starts the movie-sound activity with MOVIE_TYPE set to movie_sound and counts a use at
     * featureItems index 6.
     */
    private void startMovieSound(View view)
    {
        Intent intent = new Intent( getContext(), com.RK.voiceover.movieSound.view.MovieSoundActivity.class);

        intent.putExtra("MOVIE_TYPE", "movie_sound");

        recordUsage((FeatureItem)featureItems.get(6));

        startActivityForResult(intent, 0);
    }

    // 5
    private final View.OnClickListener comingSoonClick = view -> showComingSoon(view);

    /**
     * Only shows a toast and records no usage; no launcher adds to the counter for featureItems
     * index 5.
     */
    private void showComingSoon(View view)
    {
        Toast.makeText( getContext(), "Coming soon", Toast.LENGTH_SHORT). show();
    }

    // 4
    private final View.OnClickListener coverMovieClick = view -> startCoverMovie(view);

    /**
     * Counts a use at index 4 and opens the cover-movie maker with MOVIE_TYPE set to cover.
     */
    private void startCoverMovie(View view)
    {
        recordUsage((FeatureItem)featureItems.get(4));

        Intent intent = new Intent( getContext(), com.RK.voiceover.coverMovie.view.CoverMovieMaker.class);

        intent.putExtra("MOVIE_TYPE", "cover");

        startActivityForResult(intent, 0);
    }

    // 3
    private final View.OnClickListener gifMovieClick = view -> startGifMovie(view);

    /**
     * Counts a use at index 3 and starts the GIF movie maker with startActivity rather than
     * startActivityForResult.
     */
    private void startGifMovie(View view)
    {
        recordUsage((FeatureItem)featureItems.get(3));

        startActivity(new Intent( getContext(), GIFMovieMaker.class));
    }

    // 2
    private final View.OnClickListener smartRecorderClick = view -> startSmartRecorder(view);

    /**
     * Counts a use at index 2 and sends key_audio_ops 0. The seven AudioActivity launchers pass
     * the distinct values 0 to 6, each with request code 0.
     */
    private void startSmartRecorder(View view)
    {
        recordUsage((FeatureItem)featureItems.get(2));

        Intent intent = new Intent( getContext( ), AudioActivity.class);

        // Params
        intent.putExtra("key_audio_ops", 0);

        startActivityForResult(intent, 0);
    }

    // 7
    private final View.OnClickListener audioBytesClick = view -> startAudioBytes(view);

    /**
     * Counts a use at featureItems index 7 and sends key_audio_ops 4 to AudioActivity.
     */
    private void startAudioBytes(View view)
    {
        recordUsage((FeatureItem)featureItems.get(7));

        Intent intent = new Intent( getContext( ), AudioActivity.class);

        // Params
        intent.putExtra("key_audio_ops", 4);

        startActivityForResult(intent, 0);
    }

    // 1
    private final View.OnClickListener lantaZoClick = view -> startLantaZo(view);

    /**
     * Counts a use at featureItems index 1 and sends key_audio_ops 1 to AudioActivity.
     */
    private void startLantaZo(View view)
    {
        recordUsage((FeatureItem)featureItems.get(1));

        Intent intent = new Intent( getContext( ), AudioActivity.class);

        // Params
        intent.putExtra("key_audio_ops", 1);

        startActivityForResult(intent, 0);
    }

    // 10
    private final View.OnClickListener braveVelClick = view -> startBraveVel(view);

    /**
     * Counts a use at featureItems index 10 and sends key_audio_ops 3 to AudioActivity.
     */
    private void startBraveVel(View view)
    {
        recordUsage((FeatureItem)featureItems.get(10));

        Intent intent = new Intent( getContext(), AudioActivity.class);

        // Params
        intent.putExtra("key_audio_ops", 3);

        startActivityForResult(intent, 0);
    }

    // 9
    private final View.OnClickListener audioMergerClick = view -> startAudioMerger(view);

    /**
     * Counts a use at featureItems index 9 and sends key_audio_ops 2 to AudioActivity.
     */
    private void startAudioMerger(View view)
    {
        recordUsage((FeatureItem)featureItems.get(9));

        Intent intent = new Intent( getContext( ), AudioActivity.class);

        // Params
        intent.putExtra("key_audio_ops", 2);

        startActivityForResult(intent, 0);
    }

    // 0
    private final View.OnClickListener audioNotesClick = view -> startAudioNotes(view);

    /**
     * Counts a use at featureItems index 0 and sends key_audio_ops 5 to AudioActivity.
     */
    private void startAudioNotes(View view)
    {
        recordUsage((FeatureItem)featureItems.get(0));

        Intent intent = new Intent(getContext( ), AudioActivity.class);

        // Params
        intent.putExtra("key_audio_ops", 5);

        startActivityForResult(intent, 0);
    }

    // 8
    private final View.OnClickListener audioMixerClick = view -> startAudioMixer(view);

    /**
     * Counts a use at featureItems index 8 and sends key_audio_ops 6 to AudioActivity.
     */
    private void startAudioMixer(View view)
    {
        recordUsage((FeatureItem)featureItems.get(8));

        Intent intent = new Intent( getContext( ), AudioActivity.class);

        // Params
        intent.putExtra("key_audio_ops", 6);

        startActivityForResult(intent, 0);
    }

    /**
     * Shared by the three ad-card controls; builds a two-item popup anchored on the tapped view
     * each time.
     */
    private View.OnClickListener adMenuClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            PopupMenu popup = new PopupMenu(requireContext(), view);

            popup.getMenu().add("Remove Ad").setOnMenuItemClickListener( item -> onRemoveAdClick(item));
            popup.getMenu().add("Why This Ad").setOnMenuItemClickListener( item -> onWhyAdClick(item));
            popup.show();
        }

        // Asks the host for the premium screen; returning false leaves the menu click unconsumed.
        private boolean onRemoveAdClick(MenuItem item)
        {
            listener.showMessage("FRG_TAG_PREMIUM");

            return(false);
        }

        // Shows an InfoDialog about the ad through the activity's fragment manager, under the tag
        // Notify.
        private boolean onWhyAdClick(MenuItem item)
        {
            InfoDialog dialog = InfoDialog.newInstance("Almost all features of VoiceOver are free. " + "\n Ad generate revenue to keep it going");

            dialog.show(getActivity().getSupportFragmentManager( ), "Notify");

            return(false);
        }
    };

    // Store

    private View.OnClickListener storeClick = view->openStoreApp(view);

    /**
     * Maps the tapped view id to a package name and opens its store page; ids without a case do
     * nothing.
     */
    private void openStoreApp(View v)
    {
        switch (v.getId())
        {
            case R.id.sl_market_1:
               openStorePage("com.vendor.bravevel");
                break;
            case R.id.sl_market_2:
                openStorePage("com.vendor.sing");
                break;
        }
    }

    /**
     * Tries the store app's market scheme first. If no activity handles it, startActivity throws
     * ActivityNotFoundException and the same package is opened as a web page instead.
     */
    public void openStorePage(String packageName)
    {
        Uri uri = Uri.parse("market://details?id=" + packageName);

        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

        // MULTIPLE_TASK combined with NEW_DOCUMENT opens the store in its own document task
        // instead of on top of this app's task.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

        try {
             startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
             startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Sends the same premium request as the ad popup and the premium footer entry.
     */
    private void openPremium(View view)
    {
        listener.showMessage("FRG_TAG_PREMIUM");
    }

    /**
     * Passes the ad-free offer tap to the host as onFinish.
     */
    private void showAdFreeOffer(View view)
    {
        listener.onFinish();
    }

    /**
     * Requests the library screen first, then posts currentAudioPath to the activity-scoped view
     * model. setValue must run on the main thread, and a click handler does.
     */
    private void openAudioLibrary(View view)
    {
        listener.showMessage("FRAGMENT_TAG_LIBRARY_AUDIO");
        sharedViewModel.selectedAudio.setValue(currentAudioPath);
    }

    /**
     * Dispatches every footer and toolbar link by view id.
     */
    private final View.OnClickListener footerClick = new View.OnClickListener() {
        
        @Override
        public void onClick(View view)
        {
            Context context = getActivity();

            // Each branch below needs the activity context, so a detached fragment returns here.
            if(context == null)
                return;

            switch( view.getId( ))
            {
                case R.id.share:

                    // Any exception while building or starting the share chooser is caught and
                    // ignored, so the tap simply does nothing.
                    try
                    {
                        Intent shareIntent = new Intent( Intent.ACTION_SEND);

                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "VoiceOver");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, "\n Try out this application\n\n" + "http://play.google.com/store/apps/details?id=" + context.getPackageName());

                        startActivity(Intent.createChooser(shareIntent, "Share via"));
                    } catch(Exception e) {
                    }

                    break;

                case R.id.review:

                    // The dialog is built from three string resources and is shown only while the
                    // activity is still present.
                    DialogFragment dialog = FeedbackPromptDialog.newInstance(getResources().getString(R.string.feedback_dialog_heading),
                                                        getResources().getString(R.string.feedback_dialog_info), getResources().getString(R.string.feedback_dialog_info_des));

                    if (getActivity() != null)
                        dialog.show(getActivity().getSupportFragmentManager( ), "User Feedback");

                    break;
                case R.id.premium:
                    listener.showMessage("FRG_TAG_PREMIUM");

                    break;

                // Both social ids share one branch and one URL from AppUtils. resolveActivity
                // checks for a handler before each start; if none is found, the fixed web URL is
                // tried, and if that fails too a short toast appears (duration 0 is LENGTH_SHORT).
                case R.id.footer_facebook:
                case R.id.footer_instagram:

                    Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
                    String facebookUrl = AppUtils.getFacebookUrl(context);

                    facebookIntent.setData(Uri.parse(facebookUrl));

                    PackageManager packageManager = context.getPackageManager();

                    if (facebookIntent.resolveActivity(packageManager) != null)
                        startActivity(facebookIntent);
                    else
                    {
                        // Fall back to the web page
                        facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConstants.facebookUrl));

                        if (facebookIntent.resolveActivity(packageManager) != null)
                            startActivity(facebookIntent);
                        else
                            Toast.makeText(requireContext(), "Can't open Facebook page!", 0).show();
                    }
                break;
                case R.id.footer_website:
                    // The website opens only if some app can handle the link; otherwise the tap is
                    // ignored without a message.
                    Intent websiteIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example"));

                    PackageManager manager = context.getPackageManager();

                    if (websiteIntent.resolveActivity(manager) != null)
                        startActivity(websiteIntent);
                    break;
            }
        }
    };

    // lifeCycleMethods

    @Override
    public void onResume( )
    {
        // Runs on every return to this screen, so counts added by a launcher show up as soon as
        // the launched activity finishes.
        super.onResume( );

        // With ids [3, 0, 8] the recent row shows three tiles in that order; an empty list swaps
        // in the empty message instead.
        List ids = getMostUsedIds();

        if(ids.size() > 0)
        {
            recentList.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);

            recentAdapter.setItems(ids);
        }
        else
        {
            recentList.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }

        // Reloads the now-playing card too, because the most recent work may have changed while
        // another activity was in front.
        loadNowPlaying();
    }

    /**
     * Returns true for every item, so the context menu always treats the selection as handled.
     * When the title test passes, it repeats clearHistory's steps.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        if( item.getTitle() == getString(R.string.clear_history))
        {
            resetUsageCounts();

            recentList.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }

        return(true);
    }
    
}
