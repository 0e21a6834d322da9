package app.cloud;

import identity.SignInResult;

import tasks.OnSuccessListener;

/**
 * Receives the SignInResult from beginSignIn in CloudBackupFragment and passes it straight to
 * handleCredential.
 */
class DriveSuccessListener implements OnSuccessListener<SignInResult> {
    final CloudBackupFragment fragment;

    DriveSuccessListener(CloudBackupFragment fragment2) {
        this.fragment = fragment2;
    }

    @Override
    public void onSuccess(SignInResult result) {
        handleCredential(result);
    }

    public void handleCredential(SignInResult result) {
    }
}
