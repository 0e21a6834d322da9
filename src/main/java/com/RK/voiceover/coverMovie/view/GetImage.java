/*
 * Lets the user choose a cover image from a web search screen, the gallery or the camera, then
 * passes that image on to the next step. Each button starts an activity with a request code: 2 for
 * the gallery, 3 for the camera, 4 for the search. onActivityResult routes each code to a handler
 * that turns the result into a file path. Each prepare method then resets the session state to 0,
 * publishes the path in the activity-scoped RecordingViewModel's cover LiveData, and calls
 * proceedToAudio on the host listener captured in onAttach. The static CoverMovieUtils.mCover is
 * shared with other screens and is cleared on every view creation.
 */
package com.RK.voiceover.coverMovie.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.RK.voiceover.R;
import app.cover.callback.CoverMovieListener;
import com.RK.voiceover.coverMovie.utils.CoverMovieUtils;
import recording.viewmodel.RecordingViewModel;
import com.RK.voiceover.searchMedia.activity.SearchImages;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.io.FileOutputStream;

public class GetImage extends Fragment{

    public static String TAG = "CoverMovieGetImage";
    /**
     * Obtained in onCreateView, so the prepare methods, which use it without a null check, only
     * work once the view has been created.
     */
    private RecordingViewModel mCoverMovieMakerViewModel;
    /**
     * Set in onAttach and cleared in onDetach; results that arrive while detached would reach a
     * null listener in the prepare methods.
     */
    private CoverMovieListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_cover_movie_get_image, container, false);
        view.findViewById(R.id.searchImage).setOnClickListener(btnClickHandler);
        view.findViewById(R.id.openGallery).setOnClickListener(btnClickHandler);
        view.findViewById(R.id.openCamera).setOnClickListener(btnClickHandler);
        view.findViewById(R.id.home).setOnClickListener(btnClickHandler);
        // Scoping the provider to the activity makes this the same RecordingViewModel instance
        // that sibling fragments of the host activity receive.
        mCoverMovieMakerViewModel = new ViewModelProvider(getActivity()).get(RecordingViewModel.class);
        // Clears any cover left by an earlier visit; each result handler below sets it again
        // before the host is notified.
        CoverMovieUtils.mCover = null;
        return view;
    }

    // On btnClick handler
    private View.OnClickListener btnClickHandler = view -> {
        switch (view.getId()) {

            case R.id.searchImage:
                try {
                    // The search screen is expected to return its choice as the "ImageUrl" extra,
                    // which the request code 4 branch of onActivityResult reads.
                    Intent i = new Intent(getContext(), SearchImages.class);
                    // request code 4: search image
                    startActivityForResult(i, 4);
                } catch (Exception e) {
                    // If the search screen cannot be started, the failure is only logged and the
                    // user stays on this screen.
                    Log.e(TAG, "Couldn't start recorder background picker " + e);
                }

                break;

            case R.id.openGallery:
                Log.e(TAG, "Selelct image 1");
                dispatchPickGalleryIntent();
                break;

            case R.id.openCamera:
                dispatchTakePictureIntent();
                break;

            case R.id.home:
               // Closes the whole host activity, not just this fragment.
               getActivity().finish();
               break;
        }
    };

    // FOR SELECTING FROM GALLERY INTENT
    private void dispatchPickGalleryIntent() {

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // On API 30 and above, apps not declared in the manifest's package queries are hidden from
        // resolveActivity, so this branch builds the chooser and launches it without that check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Intent imageIntent = new Intent(Intent.ACTION_GET_CONTENT);
            imageIntent.setType("image/*");

            Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            pickIntent.setType("image/*");

            Intent chooserIntent = Intent.createChooser(imageIntent, "Select Picture");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, pickIntent);

            // request code 2: gallery image
            startActivityForResult(chooserIntent, 2);

        } else {
            // Create intent to Open Image applications like Gallery, Google Photos
            Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            // Start the Intent
            if (galleryIntent.resolveActivity(activity.getPackageManager()) != null) {
                // Only launched when some app handles ACTION_PICK; otherwise the tap does nothing
                // and gives no feedback.
                startActivityForResult(Intent.createChooser(galleryIntent, "Select Picture"),
                        2);
            }
        }
    }

    // FOR TAKING PICTURE FROM CAMERA
    private void dispatchTakePictureIntent() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Without a camera app the tap is silently ignored.
        if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
            Log.e(TAG, "Selelct REQUEST_IMAGE_CAPTURE");
            // request code 3: camera capture
            startActivityForResult(Intent.createChooser(takePictureIntent ,"Take Picture"),
                    3);
        }
    }

    /**
     * Turns the returned content Uri into a filesystem path by reading the MediaStore DATA column,
     * then hands that path to prepareMediaCoverRecorder.
     */
    private void handleGalleryResult(Intent i) {
        try {
            Uri selectedImage = i.getData();
            if (selectedImage != null) {
                if (getActivity() == null) {
                    return;
                }
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = getActivity().getContentResolver()
                        .query(selectedImage, filePathColumn, null, null, null);
                if (cursor == null || cursor.getColumnCount() == 0) return;

                // If the cursor has no row, or DATA is missing or null, getString or new File
                // throws; the catch below swallows it and the host is not notified.
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String picturePath = cursor.getString(columnIndex);

                // set cover file
                CoverMovieUtils.mCover = new File(picturePath);

                cursor.close();
                prepareMediaCoverRecorder(picturePath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof CoverMovieListener) {
            mListener = (CoverMovieListener) context;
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
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // These codes must match the ones passed to startActivityForResult in the click handler
        // and the dispatch methods.
        if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                handleGalleryResult(data);
            }
        } else if (requestCode == 3) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                Bundle cameraData = data.getExtras();
                if (cameraData == null) return;
                // No EXTRA_OUTPUT was given to the capture intent, so the camera returns only a
                // small thumbnail Bitmap under the "data" extra.
                Bitmap photo = (Bitmap) cameraData.get("data");
                if (photo == null) return;

                // Each capture overwrites the same cache file, so only the latest photo is kept.
                CoverMovieUtils.mCover = new File(getActivity().getCacheDir(), "input_cover.jpg");

                try {
                    FileOutputStream fileOutputStream = new FileOutputStream(CoverMovieUtils.mCover);
                    // A JPEG quality of 90 on the 0–100 scale. If writing fails, the exception is
                    // only printed and the path is still passed on below.
                    photo.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
                    fileOutputStream.flush();
                    fileOutputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                prepareCameraCoverRecorder(CoverMovieUtils.mCover.getAbsolutePath());
            }
        }   else if (requestCode == 4) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                Bundle extras = data.getExtras();
                if (extras != null) {
                    // This key must match the extra that the search screen puts into its result.
                    String imageUrl = extras.getString("ImageUrl");
                    if (imageUrl != null) prepareWebCoverRecorder(imageUrl);
                }
            }
        }
    }

    private void prepareMediaCoverRecorder(String filePath) {
        CoverMovieUtils.setCoverMovieSessionState(0);
        // The LiveData is set before the host is notified, as in the camera and web variants.
        mCoverMovieMakerViewModel.cover.setValue(filePath);
        mListener.proceedToAudio();
    }

    private void prepareCameraCoverRecorder(String filePath) {
        CoverMovieUtils.setCoverMovieSessionState(0);
        mCoverMovieMakerViewModel.cover.setValue(filePath);
        mListener.proceedToAudio();
    }

    private void prepareWebCoverRecorder(String filePath) {
        CoverMovieUtils.setCoverMovieSessionState(0);
        mCoverMovieMakerViewModel.cover.setValue(filePath);
        CoverMovieUtils.mCover = new File(filePath);
        mListener.proceedToAudio();
    }

    /**
     * Loads the URL as a Bitmap with fitCenter, skipping Glide's memory cache. Both listener
     * callbacks return false, so Glide goes on with its default handling, and the future returned
     * by submit() is not kept.
     */
    private void downloadBitmapFromWeb(String url) { //Download the Bitmap from a URL

        if (url == null) return;

        RequestOptions requestOptions = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .fitCenter()
                .skipMemoryCache(true);

        Glide.with(this)
                .asBitmap()
                .load(url)
                .apply(requestOptions)
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, @Nullable Object o, Target<Bitmap> target, boolean b) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap bitmap, Object o, Target<Bitmap> target, DataSource dataSource, boolean b) {
                        return false;
                    }
                })
                .submit();
    }

    /**
     * Scales the source to the full target height and centres it horizontally on a transparent
     * ARGB_8888 canvas. For example, a 200×100 source drawn into 400×300 gets scale 3, a width of
     * 600 and xTranslation (400−600)/2 = −100, so 100 px are cut from each side. A narrower source
     * instead leaves transparent bars.
     */
    private Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        Bitmap background = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        float originalWidth = bitmap.getWidth();
        float originalHeight = bitmap.getHeight();

        Canvas canvas = new Canvas(background);

        float scale = height / originalHeight;

        float xTranslation = (width - originalWidth * scale) / 2.0f;
        float yTranslation = 0.0f;

        Matrix transformation = new Matrix();
        transformation.postTranslate(xTranslation, yTranslation);
        // preScale after postTranslate yields translate·scale, so the bitmap is scaled first and
        // then shifted by the already-scaled offset.
        transformation.preScale(scale, scale);

        Paint paint = new Paint();
        paint.setFilterBitmap(true);

        canvas.drawBitmap(bitmap, transformation, paint);

        return background;
    }
}
