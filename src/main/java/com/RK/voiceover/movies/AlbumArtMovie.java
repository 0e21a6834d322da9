/*
 * Shows the album-art movie editor fragment inside a screen that also carries promotion content.
 * Non-premium users get a banner ad and no promotion panels. Premium users get a rotating set of
 * promotion panels, driven by a Handler that reposts updateView every four seconds. The rotation
 * is stopped in onPause and restarted in onResume. One shared click listener dispatches panel taps
 * to feedback, share, page-open and purchase actions.
 */
package com.RK.voiceover.movies;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.RK.voiceover.R;
import com.RK.voiceover.dialog.UserFeedback;
import com.RK.voiceover.utility.vo_utilities;
import com.RK.voiceover.vo_Billing;
import com.RK.voiceover.vo_advManager;
import com.RK.voiceover.vo_constants;
import com.RK.voiceover.vo_main_activity;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.Random;

public class AlbumArtMovie extends AppCompatActivity {
    public static String FRAGMENT_ALBUMART_MOVIE_EDITOR = "FRG_ALBUMART_EDITOR";
    public static String mInputFileName = null;
    public static String TAG = "AlbumArtMovieMaker";
    /**
     * A single Handler is used both to post and to remove updateView, so removeCallbacks in
     * onPause cancels exactly the pending rotation.
     */
    private final Handler voViewChangeHandler = new Handler();
    private ConstraintLayout mAlbumArtMovieMakerLayout;
    private vo_Billing mBilling;
    /**
     * Built only for premium users in onCreate and null otherwise, which turns updateView into a
     * no-op.
     */
    private LinearLayout[] userInteraction;
    private File mVoiceOverFile;
    private View.OnClickListener btnClickHandler = v -> {
        switch (v.getId()) {
            case R.id.albumart_movie_cancel:
                AlbumArtMovie.this.finish();
                break;
        }
    };
    /**
     * Shared by every promotion panel and the premium link, and dispatches on the clicked view's
     * id.
     */
    private View.OnClickListener btnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.voResult_rateApp:
                    String enjoyingApp = getResources().getString(R.string.enjoying_vo);
                    String yes = getResources().getString(R.string.enjoying_vo_yes);
                    String no = getResources().getString(R.string.enjoying_vo_no);

                    // The arguments go in the order question, then the "no" label, then the "yes"
                    // label.
                    UserFeedback feedback = UserFeedback.newInstance(enjoyingApp,
                            no, yes);

                    feedback.show(getSupportFragmentManager(), "User Feedback");
                    break;

                case R.id.voResult_shareApp:
                    try {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "VoiceOver");
                        // The store link is built from getPackageName(), so it names whichever
                        // package is running this code.
                        String shareBody = "\n Try out this application\n\n" +
                                "http://play.google.com/store/apps/details?id="
                                + getPackageName();
                        sendIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                        AlbumArtMovie.this.startActivity(Intent.createChooser(sendIntent, "Share via"));
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }
                    break;

                case R.id.voResult_visitFB:
                case R.id.voResult_likeus:
                    Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
                    String facebookUrl = vo_utilities.getFacebookPageURL(AlbumArtMovie.this.getApplicationContext());
                    facebookIntent.setData(Uri.parse(facebookUrl));
                    final PackageManager packageManager = getPackageManager();

                    // The page URL from vo_utilities is tried first. If no installed activity
                    // resolves it, the constant URL is tried, and the toast appears only when
                    // neither resolves.
                    if (facebookIntent.resolveActivity(packageManager) != null) {
                        AlbumArtMovie.this.startActivity(facebookIntent);
                    } else {
                        facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(vo_constants.FACEBOOK_URL));
                        if (facebookIntent.resolveActivity(packageManager) != null) {
                            AlbumArtMovie.this.startActivity(facebookIntent);
                        } else {
                            Toast.makeText(getApplicationContext(), "Can't open Facebook page!",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;

                case R.id.voVisitRVWeb:
                    Uri uri = Uri.parse("https://www.vendor-site.example");
                    AlbumArtMovie.this.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    // falls through: non-premium users are also offered the purchase

                case R.id.goPremium:
                    // A new vo_Billing is created and started on each click, and only for
                    // non-premium users.
                    if (!vo_main_activity.premiumUser()) {
                        mBilling = new vo_Billing(AlbumArtMovie.this);
                        mBilling.onCreate();
                    }
                    break;

                default:
                    break;
            }
        }
    };
    /**
     * Each run hides every panel, shows one picked at random and reposts itself after 4000 ms, so
     * it loops until removed. nextInt(SIZE) returns 0 to SIZE-1, so the first clamp never fires,
     * and a draw of 0 is raised to 1. With five panels, index 1 therefore comes up 2 times in 5,
     * and index 0 appears only from the initial show.
     */
    private Runnable updateView = new Runnable() {
        @Override
        public void run() {
            if (userInteraction != null) {
                Random rand = new Random();
                int SIZE = userInteraction.length;
                int value = rand.nextInt(SIZE);

                if (value >= SIZE)
                    value = 1;

                if (value < 1)
                    value = 1;

                // Groups the hide and show below into one animated transition on the root layout,
                // only on API levels above KitKat.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT)
                    TransitionManager.beginDelayedTransition(mAlbumArtMovieMakerLayout);

                for (LinearLayout ll : userInteraction) {
                    if (ll != null)
                        ll.setVisibility(View.GONE);
                }

                if (userInteraction[value] != null)
                    userInteraction[value].setVisibility(View.VISIBLE);

                voViewChangeHandler.postDelayed(this, 4000);
            }
        }
    };

    /**
     * mVoiceOverFile is read only in onCreate, so this has an effect only when called on an
     * instance before its onCreate runs.
     */
    public void setInputFile(File av_inputFile) {
        mVoiceOverFile = av_inputFile;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_albumart_movie);

        View voPromotionView = findViewById(R.id.voPromotionView);

        LinearLayout voVisitFB = (LinearLayout) findViewById(R.id.voResult_visitFB);
        LinearLayout voShareApp = (LinearLayout) findViewById(R.id.voResult_shareApp);
        LinearLayout voRateApp = (LinearLayout) findViewById(R.id.voResult_rateApp);
        LinearLayout voInventory = (LinearLayout) findViewById(R.id.voResultInventory);
        LinearLayout voVisitWeb = (LinearLayout) findViewById(R.id.voVisitRVWeb);
        LinearLayout voLikeUs = (LinearLayout) findViewById(R.id.voResult_likeus);

        TextView goPremium = (TextView) findViewById(R.id.goPremium);

        mAlbumArtMovieMakerLayout = (ConstraintLayout) findViewById(R.id.AlbumArtMovieMakerLayout);

        // The path goes into a static field, so every reader of AlbumArtMovie.mInputFileName sees
        // the file of the latest instance that was given one.
        if (mVoiceOverFile != null)
            mInputFileName = mVoiceOverFile.getAbsolutePath();

        // Adds the editor fragment only on a fresh start; after recreation the restored fragment
        // with this tag is kept.
        if (getSupportFragmentManager().findFragmentByTag(FRAGMENT_ALBUMART_MOVIE_EDITOR) == null) {
            Fragment registerFrg = new fragment_albumart_editor();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.albumart_movie_holder, registerFrg, FRAGMENT_ALBUMART_MOVIE_EDITOR);
            ft.commit();
        }

        // The banner view is stored in vo_advManager before loading, because vo_advManager loads
        // and resumes it through that static field.
        if (!vo_main_activity.premiumUser()) {
            voPromotionView.setVisibility(View.GONE);
            vo_advManager.voAlbumArtMovie_Banner = (AdView) findViewById(R.id.AlbumArtMovieBanner);
            vo_advManager.loadAlbumArtMovieBanner();
        } else {
            // Array order fixes the indices that updateView picks from; index 0 is the panel shown
            // for the first 2000 ms.
            userInteraction = new LinearLayout[]{
                    voVisitFB, voLikeUs, voShareApp, voRateApp, voVisitWeb};

            userInteraction[0].setVisibility(View.VISIBLE);
            voViewChangeHandler.postDelayed(updateView, 2000);
        }

        // Listeners are attached for every user, even when the promotion panels are not shown.
        voVisitFB.setOnClickListener(btnClick);
        voLikeUs.setOnClickListener(btnClick);
        voShareApp.setOnClickListener(btnClick);
        voRateApp.setOnClickListener(btnClick);
        voVisitWeb.setOnClickListener(btnClick);
        goPremium.setOnClickListener(btnClick);
    }

    @Override
    public void onPause() {
        // Removal is tied to premium status because updateView is only posted for premium users.
        if (vo_main_activity.premiumUser()) {
            voViewChangeHandler.removeCallbacks(updateView);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        vo_advManager.onResumeAlbumArtMovieBanner();

        // Restarts the rotation that onPause removed. It relies on userInteraction having been
        // built in onCreate under the same premium state.
        if (vo_main_activity.premiumUser()) {
            userInteraction[0].setVisibility(View.VISIBLE);
            voViewChangeHandler.postDelayed(updateView, 2000);
        }
    }
}
