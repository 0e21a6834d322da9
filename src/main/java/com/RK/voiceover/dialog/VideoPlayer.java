/*
 * Plays a video in a dialog: newInstance takes a URI string, and onCreateDialog parses it, hands
 * it to a VideoView, starts playback and attaches standard media controls. The name is kept both
 * in the arguments and in a static copy, and the arguments take precedence when the dialog is
 * built.
 */
package com.RK.voiceover.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.RK.voiceover.R;

public class VideoPlayer extends DialogFragment {

    private static String TAG = "VideoPlayer";
    /**
     * Static copy of the last newInstance file name; each dialog reads its own from its arguments.
     */
    private static String FileName;

    public static VideoPlayer newInstance(String fileName){
        VideoPlayer videoPlayer = new VideoPlayer();
        FileName = fileName;
        Bundle args = new Bundle();
        args.putString("fileName", fileName);
        videoPlayer.setArguments(args);
        return videoPlayer;
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.dialog_video_player, null);

        builder.setView(view);

        // The static copy is used only when there are no arguments or the fileName key is absent
        // or null, for example in a dialog created without newInstance.
        String fileName = getArguments() != null ? getArguments().getString("fileName", FileName) : FileName;
        Uri videoUri = Uri.parse(fileName);

        VideoView videoView = view.findViewById(R.id.videoPlayer);

        videoView.setVideoURI(videoUri);
        // Playback starts before the controller is attached; the controller only adds on-screen
        // controls.
        videoView.start();
        videoView.setMediaController(new MediaController(getActivity()));
        return builder.create();
    }

    /**
     * The system needs this no-argument constructor to recreate the fragment; the file name then
     * comes back from the arguments.
     */
    public VideoPlayer() {
        // Default Constructor
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
