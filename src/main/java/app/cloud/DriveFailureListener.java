/*
 * Logs the message of a failed one-tap sign-in request, begun from the fragment's sign-in button,
 * under the same tag the fragment uses.
 */
package app.cloud;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;

class DriveFailureListener implements OnFailureListener {
    final CloudBackupFragment fragment;

    DriveFailureListener(CloudBackupFragment fragment2) {
        this.fragment = fragment2;
    }

    @Override
    public void onFailure(Exception e) {
        Log.d("FragmentGoogleDrive", e.getLocalizedMessage());
    }
}
