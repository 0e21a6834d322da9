/*
 * Shows a finished recording with play and pause over a waveform seek bar, the recording's title,
 * artist and album looked up in MediaStore, and buttons to favorite, share, delete or leave.
 * onViewCreated binds the views and obtains the activity-scoped VoiceOverViewModel, whose selected
 * file drives showRecordingInfo; the waveform and the player both read AudioSession's backupFile.
 * togglePlayback builds a new MediaPlayer on each start and posts progressUpdater on mainHandler
 * every 10 ms to move the waveform, and stopPlayback releases that player and resets progress. The
 * delete dialog targets this fragment with request code 1, and onActivityResult finishes the
 * deletion only on RESULT_OK. The host activity must implement RecorderListener, which onAttach
 * enforces.
 */
package app.voiceover;



import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import app.ads2.BannerAdManager;
import app.callbacks.RecorderListener;
import app.dialog.ResultConfirmDialog;
import app.format.AppUtils;
import app.media.MediaStoreViewModel;

import com.RK.voiceover.R;
import com.RK.voiceover.SPOperation;
import com.RK.voiceover.WaveformSeekBar;
import com.bumptech.glide.Glide;

import mixer.AudioMixState;
import com.RK.voiceover.lantazo.utils.LantazoUtils;

import com.bumptech.glide.request.RequestOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class MixPlayerFragment extends Fragment {

    /**
     * Scoped to the activity, so the selected file is shared with other screens of the same
     * activity.
     */
    private VoiceOverViewModel viewModel;
    /**
     * Scoped to this fragment; used only to remove the current track from MediaStore after a
     * confirmed delete.
     */
    private MediaStoreViewModel recordingViewModel;

    /**
     * Set in onAttach; used to send screen tags and quality values to the host activity.
     */
    private RecorderListener listener;

    /**
     * Null whenever nothing is loaded; stopPlayback releases it and sets it back to null, so each
     * start builds a fresh player.
     */
    private MediaPlayer player;
    private WaveformSeekBar waveform;
    private TextView titleView, artistView, albumView;
    private ConstraintLayout container;
    private TextView timeView;
    private ImageView coverView;
    private ImageButton playButton;
    private ImageButton favoriteButton;

    /**
     * Created in onViewCreated on the main looper; progressUpdater reschedules itself on it.
     */
    private Handler mainHandler;

    /**
     * Columns requested by showRecordingInfo, which reads only TITLE, ARTIST and ALBUM from them.
     */
    private String projection[] = {
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media._ID,
    };

    /**
     * Tracks what the favorite button shows; onViewCreated draws the button as not-favorite, but
     * this flag changes only in the constructor and in the favorite toggle.
     */
    private boolean isFavorite = false;

    /**
     * Filled from AppUtils.getMediaDuration in showRecordingInfo.
     */
    private long duration;

    public MixPlayerFragment() {
        // Required empty public constructor
        isFavorite = false;
        duration = 0;
    }

    /**
     * One listener for every action button, dispatching on the clicked view's id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.addBack:
                    // Clears the shared selection before routing, so observers of selectedFile get
                    // null.
                    viewModel.setSelectedFile(null);
                    routeNextScreen();
                    break;

                case R.id.addPremium:
                    listener.setQuality(0);
                    listener.setTitle("FRG_TAG_PREMIUM");
                    break;

                // The current track's file name is the key stored in FavoritesDb; a toast appears
                // only on removal, while adding plays the scale animation instead.
                case R.id.add_favourite: {
                    String name = AudioSession.getInstance().currentTrack.getName();
                    if (isFavorite) {
                        favoriteButton.setBackgroundResource(R.drawable.ic_favorite_border);
                        FavoritesDb.getInstance(getContext()).removeFavorite(name);
                        isFavorite = false;
                        Toast.makeText(getActivity(), R.string.audio_removed_from_favorite, Toast.LENGTH_SHORT).show();
                    } else {
                        favoriteButton.setBackgroundResource(R.drawable.ic_favorite_selected);
                        FavoritesDb.getInstance(getContext()).addFavorite(name);
                        favoriteButton.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.scale));
                        isFavorite = true;
                    }
                }
                break;

                case R.id.rk3:  // share
                {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    File source = AudioSession.getInstance().currentTrack;
                    Uri uri;
                    try {
                        // The authority string must match a FileProvider declared for the app;
                        // getUriForFile throws IllegalArgumentException when the file is outside
                        // that provider's configured paths, which the catch turns into a toast.
                        uri = FileProvider.getUriForFile(requireContext(), "com.RK.voiceover.provider", source);
                        shareIntent.setType("audio/*");
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        startActivity(Intent.createChooser(shareIntent, "Share via"));
                    } catch (IllegalArgumentException ex) {
                        Log.e("Mix", "The selected file can't be shared: " + source.toString());
                        Toast.makeText(requireContext(), "Not able to share!", Toast.LENGTH_SHORT).show();
                    }
                }
                break;

                case R.id.add_delete:
                    // Playback is stopped before the confirmation dialog opens, so audio does not
                    // keep running behind it.
                    stopPlayback();
                    showDeleteDialog();
                    break;

                case R.id.mix3: {
                    // Resets both session states to 0 and clears the selection before finishing,
                    // so a later screen starts from idle state.
                    VoiceOverUtils.setRecordState(0);
                    LantazoUtils.setLantaZoSessionState(0);
                    viewModel.setSelectedFile(null);
                    requireActivity().finish();
                }
                break;

                case R.id.play_pause:
                    togglePlayback();
                    break;
            }
        }
    };

    /**
     * Picks the next screen from VoiceOverUtils.pendingAction: 0, 2 and 3 open the editor, 1 runs
     * the mix, and 5 closes the activity. Any other value only updates the listener. Nothing
     * happens when getActivity() returns null. Playback is stopped before leaving.
     */
    private void routeNextScreen() {
        if (getActivity() == null) return;
        listener.setQuality(0);
        listener.setArtist("FRAGMENT_TAG_RESULT");
        if (player != null) {
            stopPlayback();
        }
        switch (VoiceOverUtils.pendingAction) {
            case 0:
            case 2:
            case 3:
                openEditor();
                break;

            case 1:
                runAudioMix();
                break;

            case 5:
                getActivity().finish();
                break;
        }
    }

    /**
     * Runs SPOperation.AudioMixFull on the calling thread, which from the click handler is the UI
     * thread. With a background track the mix is written to sa_mix.wav in the cache dir and stored
     * as both mixedTrack and mixedFile; otherwise the vocal file becomes recordedTrack. A caught
     * Resources.NotFoundException or NullPointerException is only printed, leaving any fields
     * already set in place.
     */
    private void runAudioMix() {
        listener.setTitle("FRAGMENT_TAG_SA_EDITOR");
        LantazoUtils.setLantaZoSessionState(3);

        try {
            if (AudioMixState.hasBackgroundTrack) {
                File mixed = new File(getActivity().getCacheDir(), "sa_mix.wav");
                SPOperation.AudioMixFull(AudioMixState.vocalFile.getAbsolutePath(), AudioMixState.karaokeFile.getAbsolutePath(), mixed.getAbsolutePath(),
                        requireActivity().getCacheDir().getAbsolutePath(),
                        AudioMixState.vocalVolume, AudioMixState.backgroundVolume, AudioMixState.vocalOffset, AudioMixState.backgroundOffset,
                        false);
                AudioMixState.mixedTrack = mixed;
                AudioMixState.mixedFile = mixed;
            } else {
                AudioMixState.recordedTrack = AudioMixState.vocalFile;
            }
            // editedTrack is cleared on both branches, so the editor starts without an earlier
            // edit.
            AudioMixState.editedTrack = null;
        } catch (Resources.NotFoundException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the session's mixedFile and sets record state 3 after asking the host for the editor
     * tag.
     */
    private void openEditor() {
        listener.setTitle("FRAGMENT_TAG_EDITOR");
        AudioSession.getInstance().mixedFile = null;
        VoiceOverUtils.setRecordState(3);
    }

    /**
     * Decodes the image behind a content URI and saves it to the gallery, returning the new
     * entry's URI as a string. Returns null when the URI has no authority or the file cannot be
     * opened; the stream is closed in finally on every path.
     */
    public static String readImageUri(Context context, Uri selectedFileUri) {
        InputStream inputStream = null;
        try {
            if (selectedFileUri.getAuthority() != null) {
                inputStream = context.getContentResolver().openInputStream(selectedFileUri);
                Bitmap image = BitmapFactory.decodeStream(inputStream);
                Uri uri = saveBitmapToGallery(context, image);
                return uri.toString();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Fills the title, artist and album labels from the MediaStore row whose DATA column equals
     * the file's absolute path. Returns early, leaving the labels untouched, when the activity is
     * gone, the file is null or no row matches.
     */
    private void showRecordingInfo(File file) {
        if (getActivity() == null || file == null) return;
        String path = file.getAbsolutePath();
        duration = AppUtils.getMediaDuration(file);

        // From Android Q onward the external volume is addressed through
        // getContentUri(VOLUME_EXTERNAL); earlier versions use EXTERNAL_CONTENT_URI.
        Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL) : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri artsUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? MediaStore.Audio.Artists.getContentUri(MediaStore.VOLUME_EXTERNAL) : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        // The path is passed as a bound selection argument rather than joined into the SQL text.
        Cursor cursor = getActivity().getContentResolver().query(uri, projection, MediaStore.Audio.Media.DATA + " = ? ", new String[]{path}, MediaStore.Audio.Media.TITLE + " ASC");
        if (cursor == null) {
            return;
        }
        if (cursor.getCount() == 0) {
            cursor.close();
            return;
        }
        // With several matching rows the TITLE ASC order means the alphabetically first title is
        // shown.
        cursor.moveToFirst();

        int albumIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
        int title = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
        int artist = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);

        String album = cursor.getString(albumIndex);
        String audioArtist = cursor.getString(artist);

        titleView.setText(cursor.getString(title));

        // A null artist or album falls back to the fixed app labels.
        if (audioArtist == null) {
            artistView.setText("VoiceOver");
        } else {
            artistView.setText(audioArtist);
        }

        if (album == null) {
            albumView.setText("My VoiceOver");
        } else {
            albumView.setText(album);
        }

        // Loading a null model makes Glide show the placeholder, so the cover always shows the
        // default playlist image.
        RequestOptions options = new RequestOptions().clone().skipMemoryCache(true)
                .placeholder(R.drawable.pro_default_playlist);
        Glide.with(this)
                .load((Object) null).apply(options).into(coverView);
    }

    private void onPlayClick(View v) {
        togglePlayback();
    }

    /**
     * Releases the finished player, so the next toggle builds a new one from the start of the
     * file.
     */
    private void onPlaybackComplete(MediaPlayer mp) {
        stopPlayback();
        playButton.setBackgroundResource(R.drawable.ic_play_selected);
    }

    private void showDeleteDialog() {
        if (getActivity() == null) {
            return;
        }
        androidx.fragment.app.FragmentManager fm = getActivity().getSupportFragmentManager();
        ResultConfirmDialog deleteConfirmDialog = ResultConfirmDialog.newInstance();
        // Request code 1 is the value onActivityResult checks when the dialog reports back.
        deleteConfirmDialog.setTargetFragment(this, 1);
        deleteConfirmDialog.show(fm, "Delete VoiceOver");
    }

    /**
     * A second tap while playing only stops. Otherwise it plays AudioSession's backupFile, the
     * same file refreshWaveform draws, and does nothing if that file is null.
     */
    private void togglePlayback() {
        if (player != null) {
            if (player.isPlaying()) {
                stopPlayback();
                return;
            }
        }

        File audioFile = AudioSession.getInstance().backupFile;
        if (audioFile == null) {
            return;
        }

        player = new MediaPlayer();
        try {
            FileInputStream inputStream = new FileInputStream(audioFile);
            // The player reads through the stream's file descriptor rather than a path.
            player.setDataSource(inputStream.getFD());
            player.prepare();
            player.start();
            playButton.setBackgroundResource(R.drawable.ic_pause);
        } catch (IOException e) {
            Log.e("Mix", "prepare() failed");
        }

        player.getCurrentPosition();
        player.setOnCompletionListener(mp -> onPlaybackComplete(mp));

        // Removing any pending updater first keeps a single 10 ms update chain running.
        mainHandler.removeCallbacks(progressUpdater);
        mainHandler.postDelayed(progressUpdater, 10);
    }

    /**
     * Copies the player position in milliseconds into the waveform, whose max refreshWaveform sets
     * to the file duration. Stops rescheduling once the player is null or not playing.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (player != null && player.isPlaying()) {
                int currentPlayerPosition = player.getCurrentPosition();
                waveform.setProgress(currentPlayerPosition);
                mainHandler.postDelayed(this, 10);
            } else {
                mainHandler.removeCallbacks(this);
            }
        }
    };

    private void stopPlayback() {
        if (player == null) return;

        // The icon is reset before release, so the button shows play even if stop() throws
        // afterwards.
        playButton.setBackgroundResource(R.drawable.ic_play_selected);
        player.stop();
        player.release();
        player = null;

        // The waveform returns to the start, so the next play and the display agree.
        if (waveform != null) {
            waveform.setProgress(0);
        }
    }

    /**
     * Loads backupFile into the waveform and sets its max to the duration cast to int, so progress
     * values share units with getCurrentPosition. A null file or read error is caught and logged
     * with the duration.
     */
    private void refreshWaveform() {
        File audioFile = AudioSession.getInstance().backupFile;
        if (waveform == null) return;
        long dur = AppUtils.getMediaDuration(audioFile);
        try {
            waveform.setAudio(new FileInputStream(audioFile));
            waveform.setShowTimeLabels(false);
            waveform.setAudioDuration(dur);
            waveform.reset();
            waveform.setMax((int) dur);
        } catch (IOException | NullPointerException ex) {
            Log.e("Mix", "Update showroom error" + dur);
            ex.printStackTrace();
        }
    }

    /**
     * Stores the bitmap through MediaStore.Images.Media.insertImage under the title "Title" and
     * parses the returned string into a Uri.
     */
    private static Uri saveBitmapToGallery(Context context, Bitmap image) {
        ByteArrayOutputStream outputBytes = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, outputBytes);
        return Uri.parse(MediaStore.Images.Media.insertImage(context.getContentResolver(), image, "Title", null));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Bound to the main looper, so progressUpdater can touch the waveform view.
        mainHandler = new Handler(requireActivity().getMainLooper());

        playButton = view.findViewById(R.id.play_pause);
        favoriteButton = view.findViewById(R.id.add_favourite);
        coverView = view.findViewById(R.id.img_music_thumb);
        container = view.findViewById(R.id.acItemLayout);
        timeView = view.findViewById(R.id.main_Format);
        titleView = view.findViewById(R.id.mp_selected);
        artistView = view.findViewById(R.id.main_N);
        albumView = view.findViewById(R.id.c_main_S);
        titleView.setSelected(true);
        FrameLayout res = view.findViewById(R.id.adView);
        view.findViewById(R.id.fiveone);
        CardView cardView = view.findViewById(R.id.cardAd);
        // Non-premium users get ads initialized and a large banner in the ad frame; premium users
        // have the ad card hidden.
        if (!VoiceOverUtils.isPremiumUser(getContext())) {
            BannerAdManager.getInstance().initializeAds(getContext());
            BannerAdManager.getInstance().loadLargeBanner(getContext(), res);
        } else {
            cardView.setVisibility(View.GONE);
        }

        playButton.setOnClickListener(clickListener);
        favoriteButton.setOnClickListener(clickListener);
        coverView.setOnClickListener(clickListener);
        view.findViewById(R.id.rk3).setOnClickListener(clickListener);
        view.findViewById(R.id.add_delete).setOnClickListener(clickListener);
        view.findViewById(R.id.addBack).setOnClickListener(clickListener);
        view.findViewById(R.id.mix3).setOnClickListener(clickListener);
        view.findViewById(R.id.addPremium).setOnClickListener(clickListener);

        favoriteButton.setBackgroundResource(R.drawable.ic_favorite_border);

        waveform = view.findViewById(R.id.sample_data_waveform);
        // Replaces the clickListener set on the play button above, so taps reach togglePlayback
        // through onPlayClick.
        playButton.setOnClickListener(v -> onPlayClick(v));

        viewModel = new ViewModelProvider(requireActivity()).get(VoiceOverViewModel.class);
        recordingViewModel = new ViewModelProvider(this).get(MediaStoreViewModel.class);
        // Each new selected file, including the current one when observation starts, refreshes the
        // metadata labels.
        viewModel.selectedFile.observe(getViewLifecycleOwner(), file -> showRecordingInfo((File) file));
        waveform.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek the player; the updater's own setProgress calls
                // arrive with fromUser false and are ignored.
                if (fromUser && player != null) player.seekTo(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        refreshWaveform();
        BannerAdManager adBanner = BannerAdManager.getInstance();
        // Runs for every user, after the premium branch above.
        adBanner.loadBottomBanner(getActivity(), res);
    }

    /**
     * On a confirmed delete the current track is removed from MediaStore and cleared, the mix is
     * marked inactive, both session states go back to 0 and the activity finishes. Any other
     * request code or result leaves everything unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                if (AudioSession.getInstance().currentTrack != null) {
                    recordingViewModel.deleteFromMediaStore(AudioSession.getInstance().currentTrack);
                    AudioSession.getInstance().currentTrack = null;
                }
                AudioMixState.active = false;
                viewModel.setSelectedFile(null);
                VoiceOverUtils.setRecordState(0);
                LantazoUtils.setLantaZoSessionState(0);
                requireActivity().finish();
            }
        }
    }

    /**
     * Throws RuntimeException when the host does not implement RecorderListener, so listener is
     * never null after attach.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof RecorderListener) {
            listener = (RecorderListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_mix_player, container, false);
    }

    /**
     * Stops and releases the player whenever the fragment pauses, so audio does not continue in
     * the background.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopPlayback();
    }
}
