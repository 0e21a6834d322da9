package app.permission;

import android.Manifest;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import f.c_2;

import g.h_2;

import app.voiceover.StorageDirectories;

public class StoragePermissionFragment extends Fragment {

    Button grantButton;
    TextView messageText;
    TextView dismissButton;

    // Handles the user's response to the system permission dialog.
    private final c_2 permissionLauncher =
            registerForActivityResult(new h_2(), result -> onPermissionResult(result));

    private void onPermissionResult(Boolean isGranted) {
        // Continues whether or not the permission was granted.
        StorageDirectories.getInstance().resolveAudioDir(h2());
        StorageDirectories.getInstance().resolveMoviesDir(h2());
        n0().Z0();
    }

    private void requestPermission(View v) {
        permissionLauncher.a(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void onDismiss(View v) {
        g2().finish();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.permission_background, container, false);
        grantButton = root.findViewById(R.id.backgroundGrantButton);
        messageText = root.findViewById(R.id.messageText);
        dismissButton = root.findViewById(R.id.dismissButton);

        grantButton.setOnClickListener(this::requestPermission);
        dismissButton.setOnClickListener(this::onDismiss);

        return root;
    }

}
