/*
 * Entry screen that either runs the onboarding pager or goes straight to LauncherActivity,
 * depending on a saved flag. On the first run it also copies bundled asset folders into private
 * app directories on a background task. In both cases it then asks the User Messaging Platform for
 * the consent status; a successful update loads the consent form, which is shown while consent is
 * required and loaded again after each dismissal. The "PREFERENCE" file holds both the onboarding
 * flag and the first-run flag.
 */
package com.RK.voiceover;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.ump.FormError;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentRequestParameters;

import onboarding.OnboardingPage;
import onboarding.OnboardingView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class SplashActivity extends AppCompatActivity {
    public static String TAG = "Splash Activity";
    private ConsentInformation consentInformation;
    private ConsentForm consentForm;

    private void copyStream(InputStream in, OutputStream out) throws IOException {
        // Copies in 1024-byte chunks until read returns -1 at end of stream. Neither stream is
        // closed here; the caller closes them.
        byte[] buffer = new byte[1024];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }

    /**
     * Returns the four pages as a raw list in display order. The last color has only six hex
     * digits, which Color.parseColor reads as fully opaque.
     */
    private ArrayList buildOnboardingPages() {
        OnboardingPage page0 = new OnboardingPage(
                getString(R.string.title_audio),
                getString(R.string.desc_audio),
                Color.parseColor("#FF324D95"),
                R.drawable.ic_hint_audio,
                R.drawable.logo
        );
        OnboardingPage page1 = new OnboardingPage(
                getString(R.string.title_video),
                getString(R.string.desc_video),
                Color.parseColor("#FF447880"),
                R.drawable.ic_hint_video,
                R.drawable.ic_instructions_video
        );
        OnboardingPage page2 = new OnboardingPage(
                getString(R.string.appguide_rec_ttl),
                getString(R.string.splsh_s_pge3_desc),
                Color.parseColor("#FF6A5893"),
                R.drawable.menu_more,
                R.drawable.ic_instructions_recorder
        );
        OnboardingPage page3 = new OnboardingPage(
                getString(R.string.splsh_s_pge4_txt),
                getString(R.string.splsh_s_pge4_desc),
                Color.parseColor("#DD782C"),
                R.drawable.ic_tool,
                R.drawable.ic_settings
        );

        ArrayList pages = new ArrayList();
        pages.add(page0);
        pages.add(page1);
        pages.add(page2);
        pages.add(page3);

        return pages;
    }

    private void onConsentFormDismissed(FormError formError) {
        // The status read here is not used. The form is simply loaded again, and
        // onConsentFormLoaded shows it again only while the status is still 2.
        consentInformation.getConsentStatus();
        loadConsentForm();
    }

    private void onConsentFormLoaded(ConsentForm consentForm) {
        // Consent form loaded successfully.
        this.consentForm = consentForm;
        // 2 is the UMP value ConsentStatus.REQUIRED, so the form appears only while the user still
        // has to answer.
        if (consentInformation.getConsentStatus() == 2) {
            consentForm.show(this, this::onConsentFormDismissed);
        }
    }

    /**
     * Form load errors are dropped with no retry and no message, and the activity carries on
     * without a form.
     */
    private static void ignoreConsentError(FormError formError) {
    }

    private void markOnboardingDone() {
        // apply saves the flag asynchronously. LauncherActivity is then started on top of this
        // activity, which is not finished.
        getSharedPreferences("PREFERENCE", MODE_PRIVATE)
                .edit()
                .putBoolean("USER_ONBOARDING_DONE", true)
                .apply();
        startActivity(new Intent(this, LauncherActivity.class));
    }

    private class CopyAssetsTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            // Runs on the AsyncTask worker thread. Nothing happens when it ends, so no caller is
            // told that copying finished.
            copyAssetsToStorage();
            return null;
        }
    }

    private void onConsentInfoUpdated() {
        if (consentInformation.isConsentFormAvailable()) {
            loadConsentForm();
        }
    }

    private static void ignoreConsentInfoError(FormError error) {
    }


    private void copyAssetsToStorage() {
        AssetManager assetManager = getAssets();

        try {
            String[] files = assetManager.list("");
            if (files != null) {

                for (String folder : files) {
                    // These top-level asset folders are left out of the copy, and the match
                    // ignores case.
                    if (folder.equalsIgnoreCase("webkit") ||
                            folder.equalsIgnoreCase("webview") ||
                            folder.equalsIgnoreCase("sounds") ||
                            folder.equalsIgnoreCase("images") ||
                            folder.equalsIgnoreCase("textures")) {
                        continue;
                    }
                    // getDir creates this folder's private directory if it does not exist yet. A
                    // top-level entry that is a file lists no children, but it still gets a
                    // directory.
                    getDir(folder, MODE_PRIVATE);

                    if (folder.length() > 0) {
                        String[] fileNames = assetManager.list("" + folder);

                        // Copies one level deep: each child name is opened as a file and written
                        // into the folder's private directory, replacing any copy already there.
                        for (String filename : fileNames) {
                            InputStream inputStream = assetManager.open(folder
                                    + File.separator + filename);
                            File fileOut = new File(getDir(folder, MODE_PRIVATE), filename);
                            OutputStream out = new FileOutputStream(fileOut);
                            copyStream(inputStream, out);
                            inputStream.close();
                            out.close();
                        }
                    }
                }
            }
        } catch (IOException e) {
            // Any IOException ends the whole copy at that point; files already written stay in
            // place.
            Log.e(TAG, "Failed to get asset file list.", e);

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        SharedPreferences settings = getSharedPreferences("PREFERENCE", MODE_PRIVATE);

        // Without the done flag, the pager is shown and reports completion through
        // markOnboardingDone; with it, LauncherActivity starts at once. Either way, the code below
        // still runs.
        if (!settings.getBoolean("USER_ONBOARDING_DONE", false)) {
            new OnboardingView(
                    findViewById(R.id.view), buildOnboardingPages(), getApplicationContext()
            ).setOnDoneListener(this::markOnboardingDone);
        } else {
            startActivity(new Intent(this, LauncherActivity.class));


        }


        // The flag is cleared as soon as the task is started, not when it finishes, so the copy is
        // attempted only on the first launch.
        if (settings.getBoolean("isFirstRun", true)) {
            getDir("RECDIR", MODE_PRIVATE);
            new CopyAssetsTask().execute();
            getSharedPreferences("PREFERENCE", MODE_PRIVATE)
                    .edit()
                    .putBoolean("isFirstRun", false)
                    .apply();
        }

        ConsentRequestParameters params =
                new ConsentRequestParameters.Builder()
                        // Set tag for under age of consent.
                        .setUnderAgeOfConsent(false)
                        .build();


        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        // On success, onConsentInfoUpdated loads the form only if one is available; update errors
        // are ignored.
        consentInformation.requestConsentInfoUpdate(
                this,
                params,
                this::onConsentInfoUpdated,
                SplashActivity::ignoreConsentInfoError);
    }


    public void loadConsentForm() {
        UserMessagingPlatform.loadConsentForm(
                this, this::onConsentFormLoaded, SplashActivity::ignoreConsentError);
    }


}
