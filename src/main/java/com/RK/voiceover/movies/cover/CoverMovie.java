/*
 * Builds an MP4 from an audio recording and one still cover image, moving the user from an input
 * step to a success step. The cover can come from the gallery (cropped where a crop activity
 * exists), a camera thumbnail, or an image search result. Each of these paths scales the bitmap
 * onto a 1280x720 frame and stores it in CoverViewModel, which createMovie later reads. CoverState
 * holds the step number (0, 1 or 2) across pauses and resumes, and showStep maps that number to
 * the fragment shown.
 */
package com.RK.voiceover.movies.cover;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;

import com.RK.voiceover.R;
import com.RK.voiceover.dialogs.MessageDialog;
import com.RK.voiceover.AppDirectories;
import com.RK.voiceover.FileResolver;
import com.RK.voiceover.AudioFiles;
import com.RK.voiceover.Constants;
import com.RK.voiceover.PremiumUtils;
import com.RK.voiceover.audio.session.AppFlags;
import com.RK.voiceover.movies.AudioReencodeTask;
import com.RK.voiceover.movies.CoverActionListener;
import com.RK.voiceover.movies.CoverSuccessFragment;
import com.RK.voiceover.movies.VideoMaker;
import com.RK.voiceover.searchImage.activity.SearchImages;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.huawei.hms.ads.AdParam;
import com.huawei.hms.ads.HwAds;
import com.huawei.hms.ads.banner.BannerView;

import org.jcodec.api.android.AndroidSequenceEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Rational;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class CoverMovie extends AppCompatActivity implements CoverMovieCallback, CoverActionListener {

    public static String TAG = "AlbumArtMovieMaker";
    /**
     * Built in onCreate, opened by showPicker, and dismissed by onPickerClick after any option is
     * tapped.
     */
    BottomSheetDialog pickerDialog;
    public BannerView bannerView;
    /**
     * Path of the current audio file; its extension decides in onAudioSelected whether an audio
     * file is re-encoded before the movie is made.
     */
    private String fileName;

    /**
     * Shared between cropImage and onActivityResult: holds the crop destination (or the source,
     * when no crop activity exists) so the request-9 result knows which image to load.
     */
    private Uri outputUri;

    /**
     * Holds the audio file, cover bitmap and finished movie; obtained through ViewModelProviders,
     * so it outlives configuration changes of the activity.
     */
    private CoverViewModel viewModel;
    /**
     * Base name for the movie file, set by onAudioSelected; if onCoverFileChosen runs first,
     * string concatenation turns the null into a file named "null.mp4".
     */
    private String outputName;

    /**
     * Every cover source is passed through here, so all movies use a 1280x720 frame.
     */
    private Bitmap scaleToCover(Bitmap bmp) {
        return fitBitmapToFrame(bmp, 1280, 720);
    }

    @Override
    public void onAudioSelected(String audioFile) {
        // Stores the name first, because the re-encode branches do not pass it on and
        // onCoverFileChosen reads it later.
        this.outputName = audioFile;
        CoverState.getInstance().setState(1);

        // The extension comes from fileName, not from audioFile, and the comparison is case
        // sensitive, so ".MP3" falls to the else branch; a path with no dot makes lastIndexOf
        // return -1, and substring(-1) throws.
        String ext = fileName.substring(fileName.lastIndexOf("."));
        if(ext.equals(".mp3")) {

            // For MP3 input, the source is the edited audio when AppFlags says to use it,
            // otherwise AudioFiles' output file, not fileName itself.
            File tempOutputFile = AppFlags.useEditedAudio ? AppFlags.getEditedAudio() :
                    AudioFiles.getOutputFile();
            File outFile = new File(getCacheDir(), "reencoded_audio.m4a");

            AudioReencodeTask reencodeTask = new AudioReencodeTask(this,
                    null, tempOutputFile, outFile, Constants.REENCODE_SETTING);
            reencodeTask.execute();

        } else if(ext.equals(".wav")){

            // WAV input is re-encoded from fileName directly into the same cache file the MP3
            // branch uses.
            File outFile = new File(getCacheDir(), "reencoded_audio.m4a");
            AudioReencodeTask reencodeTask = new AudioReencodeTask(this, null,
                    new File(fileName), outFile, Constants.REENCODE_SETTING);
            reencodeTask.execute();

        } else {
            createMovie(audioFile);
        }

    }

    /**
     * Storing the movie before switching to step 2 matters: showStep(2) falls back to the input
     * step when the view model has no movie.
     */
    public void onMovieCreated(File movie) {
        viewModel.setMovie(movie);
        showStep(2);
        CoverState.getInstance().setState(2);


    }

    @Override
    public void onCancel() {
        CoverState.getInstance().setState(0);
    }

    @Override
    public void onCoverFileChosen(File cover) {
        // The chosen file replaces the view model's audio file, and the movie is built under the
        // name saved earlier by onAudioSelected.
        viewModel.setAudioFile(cover);
        createMovie(outputName);
    }

    @Override
    public void onClose() {
        finish();
    }


    @Override
    public void showPicker() {
        pickerDialog.show();
    }

    private View.OnClickListener pickerClickListener = (view) -> {
        onPickerClick(view);
    };

    // Photo picker
    private void pickFromGallery() {
        // Started with request code 2; if no app can handle the pick intent, nothing happens.
        Intent gintent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        if (gintent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(Intent.createChooser(gintent, "Select Picture"), 2);
        }
    }

    private void captureFromCamera() {
        // Request code 3; with no EXTRA_OUTPUT the camera returns only a small thumbnail bitmap in
        // the "data" extra.
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (cameraIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(Intent.createChooser(cameraIntent, "Take Picture"), 3);
        }
    }

    private void loadHighResCover(String imgUrl) {
        Toast.makeText(CoverMovie.this, "Downloading high resolution version", Toast.LENGTH_SHORT).show();

        // DATA caching keeps the downloaded source on disk while skipping the memory cache, and
        // fitCenter bounds the decoded bitmap before it is rescaled.
        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .fitCenter()
                .skipMemoryCache(true)
                .placeholder(new androidx.swiperefreshlayout.widget.CircularProgressDrawable(this));

        RequestBuilder<Bitmap> requestBuilder = Glide
                .with(this)
                .asBitmap();
        requestBuilder.load(imgUrl);
        RequestBuilder<Bitmap> optionsBuilder = requestBuilder.apply(options);

        optionsBuilder.listener(new RequestListener<Bitmap>() {
            // The bitmap is stretched onto the 1280x720 frame and published through the view
            // model; returning false lets Glide finish the request normally.
            @Override
            public boolean onResourceReady(Bitmap bmp, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                Bitmap scaled = scaleToCover(bmp);
                viewModel.setCover(scaled);
                return false;
            }

            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                return false;
            }
        });
        // submit() runs the request without a view target; the result arrives only through the
        // listener above.
        optionsBuilder.submit();
    }

    /**
     * The crop writes into a new file in the public Pictures directory. On API 23 and below, a
     * picked item that resolves to an existing file is cropped from that file; otherwise it is
     * cropped from its content URI. Any exception is only printed.
     */
    private void handlePickedImage(Intent data) {
        try {
            // createImageFile builds the destination in the public Pictures directory, and its
            // file URI becomes the crop output.
            Uri uri = Uri.fromFile(FileResolver.getInstance(this)
                    .createImageFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)));
            String pthe = FileResolver.getPath(this, data.getData());

            File tempFile = new File(pthe);
            if (tempFile.exists()) {
                // Let's crop
                if (Build.VERSION.SDK_INT > 23)
                    cropImage(data.getData(), uri);
                else cropImage(Uri.fromFile(tempFile), uri);
            } else { //Crop from original
                cropImage(data.getData(), uri);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void cropImage(Uri tempUri, Uri destUri) {
        Intent cropImage = new Intent("com.android.camera.action.CROP");
        cropImage.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        cropImage.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        cropImage.setType("image/*");

        // An empty list means no installed app answers the crop action.
        List<ResolveInfo> list = getPackageManager().queryIntentActivities(cropImage, 0);

        if (list.size() == 0) {
            Toast.makeText(CoverMovie.this, "Can't crop!", Toast.LENGTH_SHORT).show();
            // Without a cropper, the picked image is used as is: its URI becomes outputUri and is
            // loaded at once, so no request-9 result is awaited.
            outputUri = tempUri;
            cropImage.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
            loadCoverFromUri(outputUri);
        } else {

            cropImage.setDataAndType(tempUri, "image/*");
            // Asks for a square 1:1 crop scaled to 300x300, which fitBitmapToFrame later places in
            // the middle of the 1280x720 frame.
            cropImage.putExtra("aspectX", 1);
            cropImage.putExtra("aspectY", 1);
            cropImage.putExtra("outputY", 300);
            cropImage.putExtra("outputX", 300);

            cropImage.putExtra("scale", true);
            cropImage.putExtra(MediaStore.EXTRA_OUTPUT, destUri);

            // Recorded before launching, so onActivityResult can load the cropped file when
            // request code 9 returns.
            outputUri = destUri;

            Intent intent = new Intent(cropImage);
            ResolveInfo res = list.get(0);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            startActivityForResult(cropImage, 9);

        }
    }

    private void onPickerClick(View view) {
        int id = view.getId();

        switch (id) {
            case R.id.gallery:
                pickFromGallery();
                break;
            case R.id.camera:
                captureFromCamera();
                break;
            case R.id.sticker:
                try {
                    // Request code 4; the image search activity returns its pick as the "ImageUrl"
                    // extra.
                    startActivityForResult(new Intent(this, SearchImages.class), 4);
                } catch (Exception e) {
                    Log.e(TAG, "Couldn't start recorder background picker " + e);
                }
                break;
        }
        // The sheet closes after any tap, whether or not the chosen activity could start.
        pickerDialog.dismiss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent i) {
        super.onActivityResult(requestCode, resultCode, i);

        // Request codes 2 (gallery), 3 (camera), 4 (image search) and 9 (crop) match the launches
        // above; cancelled results are ignored.
        if (requestCode == 2 && resultCode == RESULT_OK) {//Picked from gallery
            if (i != null) {
                handlePickedImage(i);
            }
        } else if (requestCode == 3 && resultCode == RESULT_OK) {//Captured from camera
            if (i != null) {
                Bundle extras = i.getExtras();
                if (extras != null) {
                    // The camera thumbnail is scaled here on the main thread, unlike the Glide
                    // paths, which deliver through their listeners.
                    Bitmap imgbmp = (Bitmap) extras.get("data");
                    RequestOptions options = new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .centerCrop()
                            .skipMemoryCache(true);
                    Bitmap scaledBmp = scaleToCover(imgbmp);
                    viewModel.setCover(scaledBmp);
                    onCoverReady();
                }
            }
        } else if (requestCode == 4 && resultCode == RESULT_OK) { //Image sticker
            if (i != null) {
                Bundle extras = i.getExtras();
                if (extras != null) {
                    // The search result is a URL, so the full image is downloaded rather than
                    // taken from the extras.
                    String iurl = extras.getString("ImageUrl");
                    loadHighResCover(iurl);
                }
            }
        } else if (resultCode == RESULT_OK && requestCode == 9) {
            // Loads whatever cropImage left in outputUri, the cropped file written to the Pictures
            // directory.
            loadCoverFromUri(outputUri);
        }
    }

    // Scales the image to the frame height and centers it horizontally.
    private Bitmap fitBitmapToFrame(Bitmap realImage, int sideWidth, int sideHeight) {
        float originalWidth = realImage.getWidth();
        float originalHeight = realImage.getHeight();
        float bounding = sideHeight;

        Bitmap outputImage = Bitmap.createBitmap(sideWidth, sideHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(outputImage);

        float scaleHeight = bounding / originalHeight;

        Matrix transformation = new Matrix();
        float cx = (sideWidth - (originalWidth * scaleHeight)) / 2;
        float cy = 0;

        transformation.postTranslate(cx, cy);
        transformation.preScale(scaleHeight, scaleHeight);

        Paint paint = new Paint();
        paint.setFilterBitmap(true);

        canvas.drawBitmap(realImage, transformation, paint);

        return outputImage;

    }

    private void createMovie(String outputFileName) {
        File outputMovie = new File(PremiumUtils.getMovieDirectory(this),
                outputFileName + ".mp4");
        // The cover is first encoded alone into this cache file, then merged with the audio into
        // outputMovie.
        File timedFile = new File(getCacheDir(), "temp.mp4");

        File aud = viewModel.getAudioFile();
        Bitmap cover = viewModel.getCover().getValue();
        // A cover is optional; without one, the bundled movie_cover drawable is used.
        if (cover == null) {
            cover = BitmapFactory.decodeResource(getResources(), R.drawable.movie_cover);
        }
        VideoMaker vm = new VideoMaker();

        SeekableByteChannel out = null;
        try {
            out = NIOUtils.writableFileChannel(timedFile.getAbsolutePath());
            // A single frame at 25 frames per second; the video track is only the still image, and
            // its length on screen comes from the merge with the audio.
            AndroidSequenceEncoder encoder = new AndroidSequenceEncoder(out, Rational.R(25, 1));
            encoder.encodeImage(cover);
            encoder.finish();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            NIOUtils.closeQuietly(out);
        }


        boolean isPremium = PremiumUtils.isPremium(this);

        if(!isPremium) {
            Toast.makeText(this, "Non premium user can create upto 4 mins long video!",
                    Toast.LENGTH_LONG).show();
        }
        // The premium flag is passed on, and the toast above warns non-premium users of the
        // four-minute limit.
        vm.merge(aud, timedFile, outputMovie, isPremium);

        onMovieCreated(outputMovie);
    }

    /**
     * Same flow as loadHighResCover but with default Glide options: the result is scaled to the
     * frame and pushed to the view model, and failures leave the cover unchanged.
     */
    private void loadCoverFromUri(Uri imgUri) {
        RequestBuilder<Bitmap> requestBuilder = Glide
                .with(this)
                .asBitmap();
        requestBuilder.load(imgUri);
        requestBuilder.listener(new RequestListener<Bitmap>() {
            @Override
            public boolean onResourceReady(Bitmap bmp, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                Bitmap scaled = scaleToCover(bmp);
                viewModel.setCover(scaled);

                return false;
            }

            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                return false;
            }
        });
        requestBuilder.submit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cover_movie);
        // Scoped to this activity, so the fragments shown in albumart_movie_holder can share the
        // same CoverViewModel.
        viewModel = ViewModelProviders.of(this).get(CoverViewModel.class);
        Intent intent = getIntent();
        if(intent != null)
            fileName = intent.getStringExtra("FileName");

        // Always overwrites the value read from the "FileName" extra with the path of
        // AppDirectories' current file.
        fileName = AppDirectories.getInstance().currentFile.getAbsolutePath();
        viewModel.setAudioFile(new File(fileName));

        pickerDialog = new BottomSheetDialog(this, R.style.BottomSheetDialogTheme);
        View sheetView = LayoutInflater.from(this).inflate(R.layout.dialog_albumart_picker, null);
        pickerDialog.setContentView(sheetView);

        TextView gallery = sheetView.findViewById(R.id.gallery);
        TextView camera = sheetView.findViewById(R.id.camera);
        TextView sticker = sheetView.findViewById(R.id.sticker);

        gallery.setOnClickListener(pickerClickListener);
        camera.setOnClickListener(pickerClickListener);
        sticker.setOnClickListener(pickerClickListener);

        // The banner exists only on this branch, so bannerView stays null otherwise, and onPause
        // and onResume check for it.
        if (PremiumUtils.isPremium(this)) {
            HwAds.init(this);
            bannerView = findViewById(R.id.hw_banner_view);
            bannerView.setBannerRefresh(30);
            bannerView.loadAd(new AdParam.Builder().build());
        }

    }

    @Override
    public void onPause() {
        if (bannerView != null) {
            bannerView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the screen for the stored step each time the activity resumes, for example
        // after a picker or crop activity returns.
        showStep(CoverState.getInstance().getState());
        if (bannerView != null) {
            bannerView.resume();
        }
    }

    @Override
    public void onReencodeFailed() {
        MessageDialog.newInstance("Re-encoding failed!").show(getSupportFragmentManager(), "notification");
    }

    /**
     * Steps 0 and 1 both show the input fragment; any other number shows nothing new.
     */
    private void showStep(int stage) {
        switch (stage) {
            case 0:
                showFragment("CM_FRG_INPUT");
                break;
            case 1:
                showFragment("CM_FRG_INPUT");
                break;
            case 2:
                //Check if there is any movie created
                if (viewModel.getMovie().getValue() == null) { //There is no video, redirect back.
                    showFragment("CM_FRG_INPUT");
                    // The step is reset as well, so a later resume does not try step 2 again
                    // without a movie.
                    CoverState.getInstance().setState(0);
                } else {
                    showFragment("CM_FRG_SUCCESS");
                }
                break;
        }
    }

    private void onCoverReady() {

    }

    /**
     * If no fragment with the tag exists, a new one replaces the container without a back-stack
     * entry. If one exists but is detached, it is put back and the change goes on the back stack.
     * If it is already added, nothing is committed. commitAllowingStateLoss allows this to run
     * from onResume even after state has been saved.
     */
    private void showFragment(String tag) {
        Fragment f = null;
        FragmentTransaction fragmentTransaction = null;
        switch (tag) {
            case "CM_FRG_INPUT":
                f = getSupportFragmentManager().findFragmentByTag("CM_FRG_INPUT");
                fragmentTransaction = getSupportFragmentManager().beginTransaction();
                if (f == null) {
                    f = new CoverInputFragment();
                    fragmentTransaction.replace(R.id.albumart_movie_holder, f, "CM_FRG_INPUT");
                    fragmentTransaction.commitAllowingStateLoss();
                } else if (!f.isAdded()) {
                    fragmentTransaction.replace(R.id.albumart_movie_holder, f, "CM_FRG_INPUT");
                    fragmentTransaction.addToBackStack("CM_FRG_INPUT");
                    fragmentTransaction.commitAllowingStateLoss();
                }

                break;
            case "CM_FRG_SUCCESS":
                f = getSupportFragmentManager().findFragmentByTag("CM_FRG_SUCCESS");
                fragmentTransaction = getSupportFragmentManager().beginTransaction();
                if (f == null) {
                    f = new CoverSuccessFragment();
                    fragmentTransaction.replace(R.id.albumart_movie_holder, f, "CM_FRG_SUCCESS");
                    fragmentTransaction.commitAllowingStateLoss();
                } else if (!f.isAdded()) {
                    fragmentTransaction.replace(R.id.albumart_movie_holder, f, "CM_FRG_SUCCESS");
                    fragmentTransaction.addToBackStack("CM_FRG_SUCCESS");
                    fragmentTransaction.commitAllowingStateLoss();
                }


                break;
        }
    }


}
