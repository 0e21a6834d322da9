/*
 * Shows an audio file's media-library tags in editable fields and writes the edited values back to
 * the MediaStore row for that file. newInstance keeps the target file in a static field.
 * onCreateDialog inflates the form and calls populateData, which prefills it from a MediaStore
 * query matched on the file's absolute path. The Save button routes through updateDB, which
 * updates the same row and then dismisses. Because the file is not passed in arguments,
 * newInstance must run before the dialog is shown, and every instance reads the most recent file.
 */
package com.RK.voiceover.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.RK.voiceover.R;
import com.RK.voiceover.VoiceOverUtils;
import com.RK.voiceover.utility.vo_utilities;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

public class TagEditor extends DialogFragment {

    private static String TAG = "TAGEDITOR";
    /**
     * Target file shared by every TagEditor instance; set only by newInstance and read by
     * populateData and the Save handler, which just dismisses when it is null.
     */
    private static File mFile;

    private EditText etTitle, etArtist, etAlbum, etYear;
    private TextView tvFileName;
    private TextView  etLocation;
    /**
     * Columns read by populateData; every name looked up there with getColumnIndex is listed here,
     * so each lookup finds its column.
     */
    private String[] projection = {
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.YEAR,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media._ID,
    };

    /**
     * The returned dialog has no arguments; the file reaches it only through the static field.
     */
    public static TagEditor newInstance(File file){
        mFile = file;
        return new TagEditor();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = requireActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.dialog_tag_editor, null);

        etTitle = view.findViewById(R.id.tagEditorTitle);
        etArtist = view.findViewById(R.id.tagEditorArtist);
        etAlbum = view.findViewById(R.id.tagEditorAlbum);
        etYear = view.findViewById(R.id.tagEditorDate);
        tvFileName = view.findViewById(R.id.tagFileName);
        etLocation = view.findViewById(R.id.tagEditorcLocation);

        Button btnSave = view.findViewById(R.id.tagSave);
        Button btnCancel = view.findViewById(R.id.tagCancel);

        btnSave.setOnClickListener(mTagEditorBtnClick);
        btnCancel.setOnClickListener(mTagEditorBtnClick);

        populateData();

        if (getDialog() != null && getDialog().getWindow() != null){
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        builder.setView(view);
        return builder.create();
    }

    @SuppressLint("DefaultLocale")
    private void populateData() {

        if (getActivity() == null)
            return;

        // The location field shows the app's storage folder, not the folder of the edited file.
        File file = VoiceOverUtils.getVOStorageDir(getContext());
        etLocation.setText(file.getAbsolutePath());

        try {

            // A null mFile throws here and is absorbed by the NullPointerException catch, leaving
            // every field but the location empty.
            String path = mFile.getAbsolutePath();

            // Matches the row whose DATA column equals the exact absolute path, e.g.
            // /storage/emulated/0/VoiceOver/take1.mp3; any difference in the path string gives
            // zero rows.
            Cursor cursor = getActivity().getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    MediaStore.Audio.Media.DATA + " = ? ",
                    new String[]{path},
                    MediaStore.Audio.Media.TITLE + " ASC"
            );

            if (cursor == null) {
                Log.e(TAG, "Failed to retrieve");
            } else if (cursor.getCount() == 0) {
                Log.e(TAG, "Nothing to retrieve");
                cursor.close();
            } else {
                cursor.moveToFirst();
                etTitle.setText(cursor
                        .getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)));
                etArtist.setText(cursor
                        .getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
                etAlbum.setText(cursor
                        .getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)));
                tvFileName.setText(cursor
                        .getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME)));
                // The year field is filled with the current calendar year, not the queried YEAR
                // column; Locale.US keeps the digits ASCII.
                Calendar instance = Calendar.getInstance();
                int year = instance.get(Calendar.YEAR);
                etYear.setText(String.format(Locale.US, "%d", year));
            }
        }
        catch (NullPointerException e){
            Log.e(TAG, "NPE " + e.getMessage());
        }
    }

    /**
     * Writes the form values to the row whose DATA equals outputFile, then shows a toast and
     * dismisses; on an argument or null error it logs and dismisses without a toast.
     */
    private void updateDB(final String outputFile)  {
        if (getActivity() == null)
            return;
        try {
            // The MIME type comes from the extension, case-sensitively: take1.m4a gives
            // audio/mp4a-latm and take1.wav gives audio/wav, while take1.mp3 or TAKE1.M4A fall
            // through to audio/mpeg.
            String mimeType = "audio/mpeg";
            if (outputFile.endsWith(".m4a"))
                mimeType = "audio/mp4a-latm";
            else if(outputFile.endsWith(".wav"))
                mimeType = "audio/wav";

            File outFile = new File(outputFile);
            long fileSize = outFile.length();
            Long duration = vo_utilities.getFileDuration(outFile);;

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, outputFile);
            values.put(MediaStore.MediaColumns.SIZE, fileSize);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            values.put(MediaStore.Audio.Media.ARTIST, etArtist.getText().toString());
            values.put(MediaStore.Audio.Media.TITLE, etTitle.getText().toString());
            values.put(MediaStore.Audio.Media.ALBUM, etAlbum.getText().toString());
            values.put(MediaStore.Audio.Media.YEAR, etYear.getText().toString());
            // Duration is written only on API 29 (Q) and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                values.put(MediaStore.Audio.Media.DURATION, duration);
            values.put(MediaStore.Audio.Media.IS_MUSIC, true);

            // Picks the content URI of the volume holding the path; if there is none, the method
            // returns early and leaves the dialog open with no toast.
            Uri tempUri = MediaStore.Audio.Media.getContentUriForPath(outputFile);
            if (tempUri == null)
                return;
            // This is an update, not an insert: a file with no existing row stays unchanged, yet
            // the toast below still shows.
            getActivity().getContentResolver().update(tempUri, values, MediaStore.MediaColumns.DATA
                    + " = ?", new String[]{outputFile});
            Toast.makeText(getActivity(), "Media info updated!", Toast.LENGTH_LONG).show();
            dismiss();
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "IllegalArgumentException " + e.getMessage() );
            dismiss();
        }catch (NullPointerException e){
            Log.e(TAG, "NullPointerException " + e.getMessage());
            dismiss();
        }
    }

    /* ###########  User Interface Handlers  ################ */
    private View.OnClickListener mTagEditorBtnClick = new View.OnClickListener() {

        public void onClick(View v) {
            switch (v.getId()){
                case R.id.tagCancel:
                    dismiss();
                    break;
                case R.id.tagSave:
                    if (mFile != null)
                        updateDB(mFile.getAbsolutePath());
                    else
                        dismiss();
                    break;
            }
        }
    };

}
