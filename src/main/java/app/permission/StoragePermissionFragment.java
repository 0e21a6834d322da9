/*
 * Asks for the external-storage write permission from a background-styled layout. Whatever the
 * answer, it then has the shared StorageDirectories instance resolve its audio and movies
 * directories and pops itself off the parent back stack. The grant button is looked up under a
 * different view id than on the other permission screens, and dismiss finishes the hosting
 * activity.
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

import app.voiceover.StorageDirectories;

public class StoragePermissionFragment extends Fragment {

    Button grantButton;
    TextView messageText;
    TextView dismissButton;

    // Handles the user's response to the system permission dialog.
    private final ActivityResultLauncher permissionLauncher =
            registerForActivityResult(new RequestPermission(), result -> onPermissionResult(result));

    private void onPermissionResult(Boolean isGranted) {
        // Continues whether or not the permission was granted.
        StorageDirectories.getInstance().resolveAudioDir(requireContext());
        StorageDirectories.getInstance().resolveMoviesDir(requireContext());
        // Popping rather than finishing returns to the previous entry in the parent fragment
        // manager, so the hosting activity stays open after either outcome.
        getParentFragmentManager().popBackStack();
    }

    private void requestPermission(View v) {
        permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void onDismiss(View v) {
        requireActivity().finish();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.permission_background, container, false);
        // This layout names its grant button backgroundGrantButton. messageText is bound but never
        // changed in this class.
        grantButton = root.findViewById(R.id.backgroundGrantButton);
        messageText = root.findViewById(R.id.messageText);
        dismissButton = root.findViewById(R.id.dismissButton);

        grantButton.setOnClickListener(this::requestPermission);
        dismissButton.setOnClickListener(this::onDismiss);

        return root;
    }

}
