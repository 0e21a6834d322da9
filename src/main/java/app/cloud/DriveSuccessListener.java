/*
 * Receives the result of a one-tap sign-in started by the fragment's sign-in button and passes it
 * to handleCredential, which is empty in this class.
 */
package app.cloud;

import com.google.android.gms.auth.api.identity.BeginSignInResult;

import com.google.android.gms.tasks.OnSuccessListener;

class DriveSuccessListener implements OnSuccessListener<BeginSignInResult> {
    final CloudBackupFragment fragment;

    DriveSuccessListener(CloudBackupFragment fragment2) {
        this.fragment = fragment2;
    }

    @Override
    public void onSuccess(BeginSignInResult result) {
        handleCredential(result);
    }

    public void handleCredential(BeginSignInResult result) {
    }
}
