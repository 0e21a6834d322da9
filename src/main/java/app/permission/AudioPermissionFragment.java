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

public class AudioPermissionFragment extends Fragment {

    Button grantButton;
    TextView messageText;
    TextView dismissButton;

    // Handles the user's response to the system permission dialog.
    private final c_2 permissionLauncher =
            registerForActivityResult(new h_2(), result -> onPermissionResult(result));

    private void onPermissionResult(Boolean isGranted) {
        if (isGranted) {
            g2().finish();
        } else {
            grantButton.setText("Feature unavailable");
            dismissButton.setVisibility(View.VISIBLE);
            messageText.setText("This feature is unavailable because the feature requires a permission that the has been denied.\n Go to phone Settings and allow permission.");
        }
    }

    private void requestPermission(View v) {
        permissionLauncher.a(Manifest.permission.RECORD_AUDIO);
    }

    private void onDismiss(View v) {
        g2().finish();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(2131558553, container, false);
        grantButton = root.findViewById(R.id.grantButton);
        messageText = root.findViewById(R.id.messageText);
        dismissButton = root.findViewById(R.id.dismissButton);

        grantButton.setOnClickListener(this::requestPermission);
        dismissButton.setOnClickListener(this::onDismiss);

        return root;
    }

}
