/*
 * Edits the title, artist, album and cover art of the session's current track. The cover comes
 * from the gallery (request 2, then a crop with request 9), the camera (request 3) or an image
 * search that returns a URL (request 4). Each source ends by setting the static coverBitmap and a
 * blurred copy, shown in the cover view and the blurred background. Saving writes tags and art
 * through MediaStoreViewModel on versions below Android 11, records the track as recent work and
 * publishes it through the activity-wide VoiceOverViewModel.
 */
package app.voiceover;

import com.RK.voiceover.R;
import com.RK.voiceover.FileResolver;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import app.callbacks.RecorderListener;
import app.format.AlbumArtLookup;
import app.format.AppUtils;
import app.media.MediaStoreViewModel;

import com.RK.voiceover.searchMedia.activity.SearchImages;
import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import com.bumptech.glide.request.RequestListener;

import com.bumptech.glide.request.target.Target;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class TrackEditorFragment extends Fragment {

    private ImageView coverView; //First Cover
    private ImageView backgroundView; //BackGround
    private EditText albumField;
    private EditText titleField;
    private EditText artistField;
    private TextView filePathView;
    private TextView fileNameView;
    /**
     * Both fields are read by the click handler and the key handler, so the text typed here is
     * what save and the album-art lookup use.
     */
    private Uri tempUri = null;
    private RecorderListener listener;
    private BottomSheetDialog sheetDialog;
    private MediaStoreViewModel coverViewModel;
    private VoiceOverViewModel sharedViewModel;

    /**
     * Static, so the chosen cover is held outside any single fragment instance; onCreateView
     * resets it to null so each new view starts without a cover.
     */
    private static Bitmap coverBitmap;
    private static Bitmap blurredBitmap;
    /**
     * Created in onCreateView and required by blurBitmap, which runs the blur through it.
     */
    private static RenderScript renderScript;

    /**
     * Where the final image is expected when request 9 completes: the crop output, or the source
     * image itself when no crop app exists.
     */
    private Uri pendingImageUri = null; // crop output

    private String[] projection = new String[]{
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.YEAR,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media._ID,
    };

    /**
     * Glide callbacks post this task to the handler, which is bound to the thread that constructs
     * the fragment, so updateCovers touches the views there rather than on Glide's callback
     * thread.
     */
    private final Runnable updateImagesTask = this::updateCovers;
    private final Handler handler = new Handler();

    // Open crop dialog
    private void startCrop(Uri file, Uri outputUri) {
        // Looks for an installed activity that handles the crop action; both branches end in the
        // request-9 handling of onActivityResult, either after the crop app returns or by a direct
        // call.
        Intent crop = new Intent("com.android.camera.action.CROP");
        crop.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        crop.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        crop.setType("image/*");

        List<ResolveInfo> list = getContext().getPackageManager()
                .queryIntentActivities(crop, 0);
        if (list.size() == 0) {
            Toast.makeText(getContext(), "Can't crop!", Toast.LENGTH_SHORT).show();
            // not cropped
            pendingImageUri = file;
            crop.putExtra(MediaStore.EXTRA_OUTPUT, file);
            // With no crop app the source is used uncropped, and onActivityResult is called
            // directly with a null intent, which the request-9 branch does not read.
            onActivityResult(9, Activity.RESULT_OK, null);
        } else {
            crop.setDataAndType(file, "image/*");
            // Asks for a square 1:1 crop scaled to 300 by 300 pixels and written to outputUri.
            crop.putExtra("aspectX", 1)
                    .putExtra("aspectY", 1)
                    .putExtra("outputY", 300)
                    .putExtra("outputX", 300)
                    .putExtra("scale", true)
                    .putExtra("output", outputUri);

            pendingImageUri = outputUri; // cropped

            Intent cropIntent = new Intent(crop);
            ResolveInfo res = list.get(0);
            cropIntent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            startActivityForResult(crop, 9);
        }
    }

    // Open image intent
    private void pickImage() {
        // Returns without doing anything when detached or when no app can handle the pick.
        if (getActivity() == null) return;
        Intent photoPick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        if (photoPick.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivityForResult(Intent.createChooser(photoPick, getString(R.string.select_picture)), 2);
        }
    }

    // Open camera
    private void takePicture() {
        if (getActivity() == null) return;
        Intent imageTake = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (imageTake.resolveActivity(getActivity().getPackageManager()) != null) {
            // No output file is supplied, so the camera result is read later as the small bitmap
            // in the data extra.
            startActivityForResult(Intent.createChooser(imageTake, "Take Picture"), 3);
        }
    }

    // gallery image
    private void handlePickedImage(Intent data) {
        try {
            // FileResolver supplies a file in the public Pictures folder as the crop destination.
            File outputFile = FileResolver.getInstance(getActivity()).uniqueFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
            Uri outputUri = Uri.fromFile(outputFile);

            // The content Uri is turned into a path, falling back to
            // MixPlayerFragment.readImageUri; an existing file is cropped through a file Uri,
            // otherwise the original Uri is passed on.
            String filePath = FileResolver.getPath(getContext(), data.getData());
            if (filePath == null) {
                filePath = MixPlayerFragment.readImageUri(getContext(), data.getData());
            }

            File sourceFile = new File(filePath);
            if (sourceFile.exists()) {
                startCrop(Uri.fromFile(sourceFile), outputUri);
            } else {
                startCrop(data.getData(), outputUri);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Main menu button monitoring
    private void handleClick(View view) {
        switch (view.getId()) {
            case R.id.btn_save:
                String album = albumField.getText().toString();
                String artist = artistField.getText().toString();
                String title = titleField.getText().toString();
                File trackFile = AudioSession.getInstance().currentTrack;

                // Saving needs a current track and an attached activity; without either the click
                // does nothing.
                if ((trackFile == null) || (getActivity() == null)) {
                    break;
                }

                // MediaStore tags and album art are written only below Android 11 (API 30); on
                // newer versions the save still records recent work and notifies the shared view
                // model.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    coverViewModel.addAudio(trackFile.getAbsolutePath(), title, album, artist);
                    // Passes whatever cover is held, which is null if none was chosen since the
                    // view was created.
                    coverViewModel.saveAlbumArt(trackFile.getAbsolutePath(), coverBitmap);
                }

                VoiceOverUtils.setRecentWork(getContext(), trackFile.getAbsolutePath());
                listener.setQuality(1);
                // Publishing through the activity-scoped view model lets other fragments of the
                // same activity react to the saved file.
                sharedViewModel.setSelectedFile(trackFile);
                break;

            case R.id.btn_delete: // remove track
                // Deletes the track file from disk without a prompt, then returns the host to the
                // editor screen.
                FileUtils.deleteQuietly(AudioSession.getInstance().currentTrack);
                listener.setTitle("FRAGMENT_TAG_EDITOR");
                break;

            case R.id.delete_btn: // SelectCover
                sheetDialog.show();
                break;

            case R.id.browse_btn: // Open Gallery
                pickImage();
                break;

            case R.id.search_btn:
                try {
                    startActivityForResult(new Intent(getContext(), SearchImages.class), 4);
                } catch (Exception e) {
                    Log.e("TAG_EDITOR", "Couldn't start recorder background picker " + e);
                }
                break;

            case R.id.camera_btn:
                takePicture();
                break;

            default:
                break;
        }
    }

    // for ENTER button
    private boolean handleKey(View view, int i, KeyEvent keyEvent) {
        // Only ENTER is consumed: the album text is used to look up existing album art and the
        // keyboard is hidden; other keys fall through to default handling.
        if (i == KeyEvent.KEYCODE_ENTER) {
            loadCoverFromPath(albumField.getText().toString());
            AppUtils.hideKeyboardIfFocused(getActivity());
            return true;
        } else
            return false;
    }

    private void loadCoverFromUri(Uri imageUri) {
        Context context = getContext();
        if (context == null) return;

        // submit() starts the request without a view target, so the bitmap reaches this fragment
        // only through the listener; on failure coverBitmap and the views stay as they were.
        Glide.with(context)
                .asBitmap()
                .load(imageUri)
                .listener(new RequestListener() {
                    // Not a RequestListener method; onResourceReady funnels into it after a cast
                    // that holds because the request was built with asBitmap.
                    public boolean onBitmapReady(Bitmap bitmap, Object model, Target target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                        coverBitmap = bitmap;
                        handler.post(updateImagesTask);
                        // Returning false lets Glide finish its normal handling of the result.
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(com.bumptech.glide.load.engine.GlideException e, Object model, Target target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Object resource, Object model, Target target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                        return onBitmapReady((Bitmap) resource, model, target, dataSource, isFirstResource);
                    }
                }).submit();
    }

    /**
     * Same flow as loadCoverFromUri, but loading the web URL string returned by the image search.
     */
    private void loadCoverFromUrl(String imageUrl) {
        Context context = getContext();
        if (context == null) return;

        Glide.with(context)
                .asBitmap()
                .load(imageUrl)
                .listener(new RequestListener() {
                    public boolean onBitmapReady(Bitmap bitmap, Object model, Target target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                        coverBitmap = bitmap;
                        handler.post(updateImagesTask);
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(com.bumptech.glide.load.engine.GlideException e, Object model, Target target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Object resource, Object model, Target target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                        return onBitmapReady((Bitmap) resource, model, target, dataSource, isFirstResource);
                    }
                }).submit();
    }

    private void loadCoverFromPath(String path) {
        // Resolves art for the given album text; when no match is found nothing is loaded and the
        // current cover stays.
        Uri imageUri = AlbumArtLookup.getAlbumArtByAlbum(getActivity(), path);

        if (imageUri != null) {
            loadCoverFromUri(imageUri);
        }
    }

    /**
     * Called when the view is created, so later resumes keep unsaved edits. The
     * title is the file name without its extension, e.g. "take1.wav" gives "take1".
     */
    private void populateFields() {
        File trackFile = AudioSession.getInstance().currentTrack;
        // Without a current track the fields keep whatever the layout defines.
        if (trackFile == null) return;

        // Each label is joined with ": " before formatting; the path line shows the resolved audio
        // directory rather than the track file's own path.
        fileNameView.setText(String.format(Locale.US, getString(R.string.file_name_label) + ": %s", trackFile.getName()));
        filePathView.setText(String.format(Locale.US, getString(R.string.file_path_label) + ": %s", StorageDirectories.getInstance().resolveAudioDir(getContext()).getAbsolutePath()));

        String title = FilenameUtils.getBaseName(trackFile.getName());
        SharedPreferences prefs = requireActivity().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
        // Artist and album come from the PREFERENCE store, falling back to VoiceOver and My
        // VoiceOvers when unset.
        String artist = prefs.getString("DefaultTrackArtist", "VoiceOver");
        String album = prefs.getString("DefaultTrackAlbum", "My VoiceOvers");

        titleField.setText(title);
        albumField.setText(album);
        artistField.setText(artist);
    }

    // Blur Image
    private void blurBitmap(Bitmap bitmap) {
        if (bitmap == null)
            return;

        // Scales to 40% per side before blurring, for example 1000x800 becomes 400x320, so the
        // blur works on fewer pixels; the result is later copied back into this same scaled
        // bitmap.
        blurredBitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 0.4F), (int) (bitmap.getHeight() * 0.4F), false);
        Allocation tmpIn = Allocation.createFromBitmap(renderScript, blurredBitmap, Allocation.MipmapControl.MIPMAP_FULL, Allocation.USAGE_SHARED);
        Allocation tmpOut = Allocation.createTyped(renderScript, tmpIn.getType());
        // Element.U8_4 matches the four-byte-per-pixel layout of the allocation built from the
        // bitmap.
        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        theIntrinsic.setInput(tmpIn);
        // Radius 10 lies within the 0 to 25 range that ScriptIntrinsicBlur accepts.
        theIntrinsic.setRadius(10.f);
        theIntrinsic.forEach(tmpOut);
        tmpOut.copyTo(blurredBitmap);
    }

    // View Cover, BackGround
    private void updateCovers() {
        // Returns when detached; otherwise rebuilds the blurred copy from the current cover, then
        // shows the cover and its blur with the memory cache skipped.
        if (getContext() == null) return;

        blurBitmap(coverBitmap);

        com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions()
                .centerCrop()
                .skipMemoryCache(true)
                .skipMemoryCache(true);

        Glide.with(getContext())
                .load(coverBitmap)
                .apply(options)
                .into(coverView);

        Glide.with(getContext())
                .load(blurredBitmap)
                .apply(options)
                .into(backgroundView);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Each branch acts only on RESULT_OK, so a cancelled picker, camera or crop leaves the
        // current cover unchanged.
        switch (requestCode) {
            case 4: // from url
                if (resultCode == Activity.RESULT_OK) {
                    if (intent != null) {
                        Bundle bundle = intent.getExtras();

                        if (bundle != null) {
                            String imageUrl = bundle.getString("ImageUrl");
                            loadCoverFromUrl(imageUrl);
                        }
                    }
                }
                break;

            case 2: // from gallery
                if (resultCode == Activity.RESULT_OK) {
                    if (intent != null) {
                        handlePickedImage(intent);
                    }
                }
                break;

            case 3: // from camera
                if (resultCode == Activity.RESULT_OK) {
                    if (intent != null) {
                        Bundle extras = intent.getExtras();

                        if (extras != null) {
                            Bitmap bitmap = (Bitmap) extras.get("data");
                            com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions()
                                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.AUTOMATIC)
                                    .centerCrop()
                                    .override(100, 100)
                                    .skipMemoryCache(true);

                            // The camera bitmap becomes the cover with no crop step, and both
                            // views are filled here directly rather than through updateCovers.
                            coverBitmap = bitmap;
                            blurBitmap(bitmap);

                            Glide.with(getActivity())
                                    .load(coverBitmap)
                                    .apply(options)
                                    .into(coverView);

                            Glide.with(getActivity())
                                    .load(blurredBitmap)
                                    .apply(options)
                                    .into(backgroundView);
                        }
                    }
                }
                break;

            case 9: // from crop
                if (resultCode == Activity.RESULT_OK) {
                    com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions()
                            .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.AUTOMATIC)
                            .centerCrop()
                            .override(100, 100)
                            .skipMemoryCache(true);

                    // The crop output is shown at once, then loaded again as a bitmap so
                    // coverBitmap and the blurred background follow; the intent can be null here
                    // because startCrop may call this method itself.
                    if (getActivity() != null)
                        Glide.with(getActivity())
                                .load(pendingImageUri)
                                .apply(options)
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .into(coverView);

                    loadCoverFromUri(pendingImageUri);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof RecorderListener) {
            listener = (RecorderListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    private final View.OnClickListener clickListener = this::handleClick;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.fragment_track_editor, viewGroup, false);

        inflate.findViewById(R.id.delete_btn).setOnClickListener(clickListener);
        coverView = inflate.findViewById(R.id.cover_art);
        backgroundView = inflate.findViewById(R.id.blur_image);
        fileNameView = inflate.findViewById(R.id.text_file_name);
        filePathView = inflate.findViewById(R.id.text_file_path);
        titleField = inflate.findViewById(R.id.edit_title);
        artistField = inflate.findViewById(R.id.edit_artist);
        albumField = inflate.findViewById(R.id.edit_album);

        // A RenderScript context is created on each view creation and stored in the static field
        // that blurBitmap uses.
        renderScript = RenderScript.create(getActivity());
        sheetDialog = new BottomSheetDialog(requireContext(), R.style.BottomSheetDialogTheme);
        // The cover source sheet has its own view; its three buttons share clickListener, so
        // handleClick also switches on their ids.
        View dialogView = layoutInflater.inflate(R.layout.sheet_cover_source, null);
        sheetDialog.setContentView(dialogView);

        TextView browseButton = dialogView.findViewById(R.id.browse_btn);
        TextView cameraButton = dialogView.findViewById(R.id.camera_btn);
        TextView searchButton = dialogView.findViewById(R.id.search_btn);
        inflate.findViewById(R.id.btn_save).setOnClickListener(clickListener);
        inflate.findViewById(R.id.btn_delete).setOnClickListener(clickListener);
        browseButton.setOnClickListener(clickListener);
        cameraButton.setOnClickListener(clickListener);
        searchButton.setOnClickListener(clickListener);
        ((CardView) inflate.findViewById(R.id.cover_container)).setCardBackgroundColor(Color.TRANSPARENT);
        ((CardView) inflate.findViewById(R.id.card_button)).setCardBackgroundColor(Color.TRANSPARENT);

        albumField.setOnKeyListener((view, i, keyEvent) -> handleKey(view, i, keyEvent));

        // coverViewModel is scoped to this fragment, while sharedViewModel is scoped to the
        // activity and shared with its other fragments.
        coverViewModel = new ViewModelProvider(this).get(MediaStoreViewModel.class);
        sharedViewModel = new ViewModelProvider(requireActivity()).get(VoiceOverViewModel.class);
        // The static cover is cleared before the fields are filled, so a save without a picked
        // cover passes null art.
        coverBitmap = null;
        populateFields();
        return inflate;
    }

    @Override
    public void onPause() {
        // Dismissing the sheet on pause keeps it from staying on screen while the fragment is not
        // in the foreground.
        if (sheetDialog != null)
            sheetDialog.dismiss();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
