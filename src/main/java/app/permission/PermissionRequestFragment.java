/*
 * Requests the single permission returned by AppConstants.getAudioReadPermission. On a grant, the
 * shared StorageDirectories instance resolves its audio and movies directories before the hosting
 * activity is finished. onCreateView wires the grant button to launch the request and the dismiss
 * view to finish the activity. A denial keeps the screen open and swaps in resource-based button
 * and message text.
 */
package app.permission;

import com.RK.voiceover.R;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import androidx.activity.result.ActivityResultLauncher;

import androidx.activity.result.contract.ActivityResultContracts.RequestPermission;

import app.voiceover.AppConstants;
import app.voiceover.StorageDirectories;

public class PermissionRequestFragment extends Fragment {

    Button grantButton;
    TextView messageText;
    TextView dismissButton;

    // Handles the user's response to the system permission dialog.
    private final ActivityResultLauncher permissionLauncher =
            registerForActivityResult(new RequestPermission(), result -> onPermissionResult(result));

    private void onPermissionResult(Boolean isGranted) {
        if (isGranted) {
            // Both directories are resolved only on a grant, and before finish; a denial leaves
            // them untouched.
            StorageDirectories.getInstance().resolveAudioDir(requireContext());
            StorageDirectories.getInstance().resolveMoviesDir(requireContext());
            requireActivity().finish();
        } else {
            // The listener is unchanged, so a later tap launches the same request again.
            grantButton.setText(getString(R.string.settings));
            dismissButton.setVisibility(View.VISIBLE);
            messageText.setText(R.string.permission_request_home_message);
        }
    }

    private void requestPermission(View v) {
        // The permission string comes from AppConstants, so this screen requests whatever single
        // permission that method returns.
        permissionLauncher.launch(AppConstants.getAudioReadPermission());
    }

    private void onDismiss(View v) {
        requireActivity().finish();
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
