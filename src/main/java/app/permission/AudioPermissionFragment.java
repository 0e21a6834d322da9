/*
 * Shows a screen that asks for the microphone-recording permission and ends the hosting activity
 * once it is granted. onCreateView binds the grant and dismiss views. Tapping grant launches the
 * system dialog through permissionLauncher, whose callback onPermissionResult either finishes the
 * activity or rewrites the screen to report the denial. Dismiss always finishes the activity.
 */
package app.permission;

import com.RK.voiceover.R;
import android.Manifest;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import androidx.activity.result.ActivityResultLauncher;

import androidx.activity.result.contract.ActivityResultContracts.RequestPermission;

public class AudioPermissionFragment extends Fragment {

    /**
     * Set in onCreateView and read again by onPermissionResult, so the result callback relies on
     * the view having already been created.
     */
    Button grantButton;
    TextView messageText;
    TextView dismissButton;

    // Handles the user's response to the system permission dialog.
    private final ActivityResultLauncher permissionLauncher =
            registerForActivityResult(new RequestPermission(), result -> onPermissionResult(result));

    private void onPermissionResult(Boolean isGranted) {
        if (isGranted) {
            requireActivity().finish();
        } else {
            // The click listener is left as it was, so tapping the button again relaunches the
            // same permission request.
            grantButton.setText("Feature unavailable");
            dismissButton.setVisibility(View.VISIBLE);
            messageText.setText("This feature is unavailable because the feature requires a permission that the has been denied.\n Go to phone Settings and allow permission.");
        }
    }

    private void requestPermission(View v) {
        permissionLauncher.launch(Manifest.permission.RECORD_AUDIO);
    }

    private void onDismiss(View v) {
        requireActivity().finish();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_audio_permission, container, false);
        grantButton = root.findViewById(R.id.grantButton);
        messageText = root.findViewById(R.id.messageText);
        dismissButton = root.findViewById(R.id.dismissButton);

        grantButton.setOnClickListener(this::requestPermission);
        dismissButton.setOnClickListener(this::onDismiss);

        return root;
    }

}
