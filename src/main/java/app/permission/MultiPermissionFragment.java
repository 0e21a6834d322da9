/*
 * Asks for the permissions in AppConstants.readAudioPermissions in one dialog. When recording
 * audio is among those granted, it pops itself off the parent fragment manager's back stack
 * instead of ending the activity. The grant button starts the request, and onPermissionResult
 * reads the returned map and either pops or turns the screen into a denial notice. Dismiss
 * finishes the hosting activity.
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

import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions;

import app.voiceover.AppConstants;
import app.voiceover.StorageDirectories;

import java.util.Map;

public class MultiPermissionFragment extends Fragment {

    Button grantButton;
    TextView messageText;
    TextView dismissButton;
    // Handles the user's response to the system permission dialog.
    private final ActivityResultLauncher permissionLauncher =
            registerForActivityResult(new RequestMultiplePermissions(), result -> onPermissionResult(result));

    private void onPermissionResult(Map<String, Boolean> result) {
        // Only the RECORD_AUDIO result decides whether to continue.
        boolean isGranted = false;
        // A map without a RECORD_AUDIO key leaves isGranted false. For example,
        // {RECORD_AUDIO=true, other=false} pops the fragment, while {other=true} shows the denial
        // text.
        for (Map.Entry<String, Boolean> entry : result.entrySet()) {
            if (entry.getKey().equals(Manifest.permission.RECORD_AUDIO)) {
                isGranted = entry.getValue();
            }
        }

        // Called on every result before the branch, so it runs whether or not the permission was
        // granted; its return value is not used here.
        StorageDirectories.getInstance().getAudioDir(requireContext());
        if (isGranted) {
            getParentFragmentManager().popBackStack();
        } else {
            grantButton.setText(R.string.settings);
            dismissButton.setVisibility(View.VISIBLE);
            messageText.setText("This feature is unavailable because the feature requires a permission that has been denied.\n Please go to phone Settings and allow permission.");
        }
    }

    private void requestPermission(View v) {
        permissionLauncher.launch(AppConstants.readAudioPermissions);
    }

    private void onDismiss(View v) {
        requireActivity().finish();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_multi_permission, container, false);
        grantButton = root.findViewById(R.id.grantButton);
        messageText = root.findViewById(R.id.messageText);
        dismissButton = root.findViewById(R.id.dismissButton);

        grantButton.setOnClickListener(this::requestPermission);
        dismissButton.setOnClickListener(this::onDismiss);

        return root;
    }

}
