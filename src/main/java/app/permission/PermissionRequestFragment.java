package app.permission;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import f.c_2;

import g.h_2;

import util.AppPrefs;
import app.voiceover.StorageDirectories;

public class PermissionRequestFragment extends Fragment {

    Button grantButton;
    TextView messageText;
    TextView dismissButton;

    // Handles the user's response to the system permission dialog.
    private final c_2 permissionLauncher =
            registerForActivityResult(new h_2(), result -> onPermissionResult(result));

    private void onPermissionResult(Boolean isGranted) {
        if (isGranted) {
            StorageDirectories.getInstance().resolveAudioDir(h2());
            StorageDirectories.getInstance().resolveMoviesDir(h2());
            g2().finish();
        } else {
            grantButton.setText(A0(R.string.settings));
            dismissButton.setVisibility(View.VISIBLE);
            messageText.setText(R.string.permission_request_home_message);
        }
    }

    private void requestPermission(View v) {
        permissionLauncher.a(AppPrefs.getAudioReadPermission());
    }

    private void onDismiss(View v) {
        g2().finish();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_permission_request, container, false);
        grantButton = root.findViewById(R.id.grantButton);
        messageText = root.findViewById(R.id.messageText);
        dismissButton = root.findViewById(R.id.dismissButton);

        grantButton.setOnClickListener(this::requestPermission);
        dismissButton.setOnClickListener(this::onDismiss);

        return root;
    }

}
