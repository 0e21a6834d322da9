/*
 * Picks the source video for a movie-sound session and splits it into separate video and audio
 * files. The user records with a camera app, picks from the gallery or searches; onActivityResult
 * turns each result into a File in MovieSoundUtils.mInputMovie and calls demuxMovie. demuxMovie
 * runs MovieSoundWorker with operation code 5 while a progress dialog shows, and on a -1 status it
 * resets the session state, loads the two cache outputs into the shared BraveVelViewModel and asks
 * the host to open the audio view. A few private helpers set cover-movie state or fetch and scale
 * bitmaps.
 */
package com.RK.voiceover.movieSound.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.RK.voiceover.R;
import app.voiceover.VoiceOverUtils;
import app.ads2.BannerAdManager;
import com.RK.voiceover.coverMovie.utils.CoverMovieUtils;
import app.dialog.MessageDialog;
import listeners.MovieSoundListener;
import com.RK.voiceover.movieSound.utils.MovieSoundUtils;
import recording.BraveVelViewModel;
import app.voiceover.StorageDirectories;
import com.RK.voiceover.searchMedia.activity.SearchMovies;
import com.RK.voiceover.worker.MovieSoundWorker;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.io.File;

public class GetVideo extends Fragment {

    private MovieSoundListener mListener;
    private BraveVelViewModel mMovieSoundViewModel;
    /**
     * Request codes in use: 1 for camera capture, 0 for the gallery picker and 4 for the search
     * screen; onActivityResult switches on these same values.
     */
    static final int REQUEST_VIDEO_CAPTURE = 1;
    private MessageDialog customProgressDialog;

    public static String TAG = "GetVideo";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View root = inflater.inflate(R.layout.fragment_movie_sound_get_video, container, false);

        root.findViewById(R.id.searchImage).setOnClickListener(btnClickHandler);
        root.findViewById(R.id.openGallery).setOnClickListener(btnClickHandler);
        root.findViewById(R.id.openCamera).setOnClickListener(btnClickHandler);
        root.findViewById(R.id.home).setOnClickListener(btnClickHandler);


        FrameLayout frameLayout = root.findViewById(R.id.ad_view_container);

        // Scoped to the activity, so the demuxed files loaded here reach the audio view fragment
        // through the same instance.
        mMovieSoundViewModel = new ViewModelProvider(getActivity()).get(BraveVelViewModel.class);
        // Clears any movie left from an earlier session, so demuxMovie only ever sees a file
        // chosen on this screen.
        MovieSoundUtils.mInputMovie = null;

        //Init banner ads (currently disabled)
        VoiceOverUtils.isPremiumUser(getContext());
        if(false){
            BannerAdManager.getInstance().initializeAds(getContext());
            BannerAdManager.getInstance().loadBottomBanner(getContext(), frameLayout);
        }

        return  root;
    }


    /**
     * One handler serves all four buttons and picks the action by view id; "home" closes the whole
     * activity.
     */
    private View.OnClickListener btnClickHandler = view -> {

        switch (view.getId()){

            case R.id.openCamera:
                dispatchTakeVideoIntent();
                break;
            case R.id.openGallery:
                dispatchPickGalleryIntent();
                break;

            case R.id.home:
                getActivity().finish();
                break;

            case R.id.searchImage:
                try {
                    Intent intent = new Intent(getContext(), SearchMovies.class);
                    // Any failure to start the search screen is logged and the screen stays as it
                    // was.
                    startActivityForResult(intent, 4);
                } catch (Exception e) {
                    Log.e(TAG, "Couldn't start recorder background picker " + e);
                }
                break;
        }
    };

    private void dispatchTakeVideoIntent() {

        if(getActivity() == null)
            return;

        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // The intent is sent only when some camera app can handle it; otherwise the tap does
        // nothing.
        if (takeVideoIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            File voVideo = new File(StorageDirectories.getInstance().resolveMoviesDir(getContext()), "video_recording.mp4");
            // The camera app writes to this file through the FileProvider authority;
            // onActivityResult rebuilds the same path, so both names have to match.
            takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getContext(), "com.RK.voiceover.provider", voVideo));
            startActivityForResult(takeVideoIntent, REQUEST_VIDEO_CAPTURE);
        }
    }


    private void dispatchPickGalleryIntent() {

        FragmentActivity activity = getActivity();

        if(activity == null)
            return;

        Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        if (pickIntent.resolveActivity(activity.getPackageManager()) != null) {
            // Wrapped in a chooser titled "Select Video"; the result comes back under request code
            // 0.
            startActivityForResult(Intent.createChooser(pickIntent, "Select Video"), 0);
        }
    }


    private void handleGalleryResult(Intent data) {
        // Video Source
        try {
            if (data == null) {
                return;
            }
            Uri vidUri;
            vidUri = data.getData();
            if(vidUri== null  || getActivity() == null){
                return;
            }
            // Asks the content resolver for the DATA column to turn the picked content Uri into a
            // filesystem path.
            String[] filePathCol = {MediaStore.Video.Media.DATA};
            Cursor videoCursor = getActivity().getContentResolver().query(vidUri, filePathCol, null, null, null);
            // A null cursor or a cursor with no columns ends the import quietly, with no dialog
            // and no error shown.
            if(videoCursor== null || videoCursor.getColumnCount() == 0){
                return;
            }

            // Only the first row is read; a picked Uri names one video.
            videoCursor.moveToFirst();
            int columnIndex = videoCursor.getColumnIndex(filePathCol[0]);
            String videoPath = videoCursor.getString(columnIndex);
            //Create File
            MovieSoundUtils.mInputMovie = new File(videoPath);
            videoCursor.close();
            // Any exception during lookup or demux setup is printed and the import stops.
            demuxMovie();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Requires MovieSoundUtils.mInputMovie to be set first, since its absolute path is read below.
     */
    private void demuxMovie(){

        if(getActivity() == null)
            return;

        // Shown from the activity's fragment manager and dismissed only when the worker reports
        // success.
        customProgressDialog = MessageDialog.newInstanceWithMessage("Importing Movie. Please wait ...");
        customProgressDialog.show(getActivity().getSupportFragmentManager(), "CustomProgressDialog");


        WorkManager workManager = WorkManager.getInstance(getActivity());

        Constraints constraints = new Constraints.Builder()
                .build();

        Data.Builder workData = new Data.Builder();

        // Operation code 5 and the input path under "key_movie_input" are all the worker receives
        // here.
        workData.putInt("key_movie_audio_ops", 5);
        workData.putString("key_movie_input", MovieSoundUtils.mInputMovie.getAbsolutePath());

        OneTimeWorkRequest demuxingWork = new OneTimeWorkRequest.Builder(MovieSoundWorker.class)
                .setInputData(workData.build())
                .setConstraints(constraints)
                .build();

        workManager.enqueue(demuxingWork);

        // Observed with the view lifecycle owner, so results that arrive after this view is
        // destroyed are not delivered.
        workManager.getWorkInfoByIdLiveData(demuxingWork.getId())
                .observe(getViewLifecycleOwner(), workInfo -> {
                    if (workInfo != null) {
                        // Defaults to 0 when the worker has set no status, so only an explicit -1
                        // moves on.
                        int status = workInfo.getOutputData().getInt("key_worker_status", 0);

                        // -1 marks a successful demux
                        if (status == -1) {
                            if(customProgressDialog != null)
                                customProgressDialog.dismissAllowingStateLoss();

                            // Session state is reset to 0 before the new movie is loaded.
                            MovieSoundUtils.setMovieSoundSessionState(0);
                            // The worker writes the two tracks under these fixed cache names.
                            mMovieSoundViewModel.loadMovie(
                                    new File(getActivity().getCacheDir(), "demuxed_video.mp4"),
                                    new File(getActivity().getCacheDir(), "demuxed_audio.wav"));
                            // Navigation goes through the host, so this needs the listener
                            // attached in onAttach.
                            mListener.openFragment("movie_sound_audio_view");
                        }
                    }
                });
    }


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // The host activity must implement MovieSoundListener, or attaching fails with a
        // RuntimeException.
        if (context instanceof MovieSoundListener) {
            mListener = (MovieSoundListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Non-OK results, such as a cancelled picker or camera, fall through each case and leave
        // the current state as it was.
        switch (requestCode){
            case REQUEST_VIDEO_CAPTURE:
                if(resultCode == Activity.RESULT_OK){
                    // Same file name the capture intent wrote to, rebuilt from the movies
                    // directory.
                    File mVideo = new File(StorageDirectories.getInstance().resolveMoviesDir(getContext()), "video_recording.mp4");
                    MovieSoundUtils.mInputMovie = mVideo;
                    demuxMovie();
                }
                break;


            case 0:
                // Gallery results also need non-null data, since the picked Uri travels inside the
                // intent.
                if(resultCode == Activity.RESULT_OK && data != null){
                    handleGalleryResult(data);
                }
                break;

            case 4:
                if (resultCode == Activity.RESULT_OK) {
                    // The search screen leaves its chosen movie at a fixed name in the cache
                    // directory, which is read back here.
                    MovieSoundUtils.mInputMovie = new File(getContext().getCacheDir(), "pixabay_movie.mp4");
                    demuxMovie();
                }
                break;
        }
    }



    /**
     * Resets the cover-movie session state to 0 and demuxes the file at the given path.
     */
    private void prepareCameraCoverRecorder(String mPath) {
        CoverMovieUtils.setCoverMovieSessionState(0);
        MovieSoundUtils.mInputMovie = new File(mPath);
        demuxMovie();
    }



    @SuppressWarnings("unused")
    private void downloadBitmapFromWeb(String url){
        if(url == null)
            return;

        // The disk cache is allowed, the memory cache is skipped and the image is fit to center.
        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .fitCenter()
                .skipMemoryCache(true);


        Glide.with(this).asBitmap().load(url)
                .apply(options)
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {

                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {

                        return false;
                    }
                }).submit();
    }


    @SuppressWarnings("unused")
    private void prepareWebCoverRecorder(String mPath) {
        // The same path becomes both the movie input and the cover-movie cover file before
        // demuxing.
        CoverMovieUtils.setCoverMovieSessionState(0);
        MovieSoundUtils.mInputMovie = new File(mPath);

        CoverMovieUtils.mCover = new File(mPath);
        demuxMovie();
    }



    /**
     * Scales the bitmap to fill the target height, keeps its aspect ratio and centers it across
     * the width on a transparent ARGB_8888 canvas.
     */
    private Bitmap scaleBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        Bitmap scaledBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        float bitmapWidth = bitmap.getWidth();
        float bitmapHeight = bitmap.getHeight();
        Canvas canvas = new Canvas(scaledBitmap);
        float view = newHeight / bitmapHeight;
        // Example: a 100x100 source into 300x150 gives scale 1.5, drawn width 150 and x = (300 -
        // 150) / 2 = 75, leaving 75-pixel empty bands on both sides; a 400x100 source gives x =
        // -150, so the sides are cropped.
        float x = (newWidth - bitmapWidth * view) / 2;
        Matrix matrix = new Matrix();
        matrix.postTranslate(x, 0);
        // preScale goes before the earlier translate, so each point is scaled first and then
        // shifted by x.
        matrix.preScale(view, view);
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        canvas.drawBitmap(bitmap, matrix, paint);
        return scaledBitmap;
    }


}
