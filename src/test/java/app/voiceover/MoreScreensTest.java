/*
 * Exercises the launcher's More tab under Robolectric. Each test asks LauncherActivity to show a
 * screen by its tag name and clicks that screen's controls. It then checks either which fragment
 * now fills the launcher container or which intent was started. An https VIEW handler installed in
 * setUp gives link clicks a target that the activity shadow records. Mail clicks arrive wrapped in
 * a chooser, whose inner SENDTO intent is unwrapped. The permission tests feed results straight
 * into onRequestPermissionsResult, with no system dialog involved.
 */
package app.voiceover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.permission.MultiPermissionFragment;
import app.permission.PermissionRequestFragment;

import com.RK.voiceover.LauncherActivity;
import com.RK.voiceover.R;
import com.RK.voiceover.TestSetup;

import java.io.File;

import main.MoreFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The More tab's help, guide, legal, rating and sponsor screens, and the permission screens. */
@RunWith(RobolectricTestRunner.class)
public class MoreScreensTest {

    private Context context;
    private LauncherActivity launcher;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        TestSetup.initWorkManager(context);
        // setup() runs the activity through create, start and resume, so its fragment manager can
        // take transactions straight away.
        launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        IntentFilter browser = new IntentFilter(Intent.ACTION_VIEW);
        browser.addDataScheme("https");
        // Registers an activity that handles https VIEW intents, so the link buttons have an app
        // to open.
        TestSetup.installHandler(context, browser);
    }

    private Fragment shown() {
        // Fragment transactions are posted to the main looper. Idling it first lets the lookup see
        // the fragment committed by the last click.
        shadowOf(Looper.getMainLooper()).idle();
        return launcher.getSupportFragmentManager().findFragmentById(R.id.launcher_activity_container);
    }

    private View open(int moreEntry) {
        // Goes to the More screen by tag, clicks one entry, and returns the root view of whatever
        // screen that entry put in the container.
        launcher.setName("FRAGMENT_TAG_MORE");
        shown().getView().findViewById(moreEntry).performClick();
        return shown().getView();
    }

    /** Clicks the view and returns the address of the page it opens. */
    private String opened(View screen, int id) {
        screen.findViewById(id).performClick();
        // getNextStartedActivity takes the intent off the shadow's queue, so successive calls see
        // successive clicks. If the click started nothing, it returns null and the test fails on
        // the next line.
        Intent view = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        return view.getDataString();
    }

    /** Clicks the view and returns the mailto address of the chooser's e-mail intent. */
    private String mailed(View screen, int id) {
        screen.findViewById(id).performClick();
        // The click starts a chooser, and the mail intent itself is carried in the chooser's
        // EXTRA_INTENT.
        Intent send = shadowOf(launcher).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, send.getAction());
        return send.getDataString();
    }

    @Test
    public void helpSendsFeedbackAndOpensTheFaqAndTheAppsPages() {
        View help = open(R.id.more_help);
        // In the data string the @ of the address appears percent-encoded as %40, which is why the
        // prefix is matched in that form.
        assertTrue(mailed(help, R.id.feedback).startsWith("mailto:support%40company.example?subject=Feedback"));
        assertEquals(AppConstants.facebookUrl, opened(help, R.id.facebook));
        assertEquals("https://www.company.example", opened(help, R.id.official));
        assertTrue(opened(help, R.id.youtube).startsWith("https://www.youtube.com/playlist"));
        // The FAQ entry replaces the help screen with a BackButtonFragment. back_btn returns to
        // help, and btnMore from help returns to More.
        help.findViewById(R.id.faqs).performClick();
        assertEquals(BackButtonFragment.class, shown().getClass());
        shown().getView().findViewById(R.id.back_btn).performClick();
        assertEquals(HelpFragment.class, shown().getClass());
        shown().getView().findViewById(R.id.btnMore).performClick();
        assertEquals(MoreFragment.class, shown().getClass());
    }

    @Test
    public void theGuideOpensItsSections() {
        View guide = open(R.id.more_guide);
        assertTrue(opened(guide, R.id.gif_movie).endsWith("vo_guide.html#gif_movie"));
        assertTrue(opened(guide, R.id.cover_movie).endsWith("#cover_movie"));
        assertTrue(opened(guide, R.id.moment).endsWith("#moment"));
        assertTrue(opened(guide, R.id.filter).endsWith("#filter"));
        guide.findViewById(R.id.backButton).performClick();
        assertEquals(MoreFragment.class, shown().getClass());
    }

    @Test
    public void legalOpensThePrivacyPolicyAndTheTerms() {
        View legal = open(R.id.more_legal);
        assertEquals(context.getString(R.string.privacy_policy_url), opened(legal, R.id.privacy_policy));
        assertEquals(context.getString(R.string.terms_url), opened(legal, R.id.terms_of_use));
    }

    @Test
    public void rateOpensTheStoreListingAndLeaves() {
        View rate = open(R.id.more_rate);
        // After opening the store listing, the rate screen leaves on its own. The screen is then
        // opened a second time to check that no_rate also returns to More.
        assertEquals("market://details?id=com.RK.voiceover", opened(rate, R.id.rate));
        assertEquals(MoreFragment.class, shown().getClass());
        open(R.id.more_rate).findViewById(R.id.no_rate).performClick();
        assertEquals(MoreFragment.class, shown().getClass());
    }

    @Test
    public void theSponsorPageOpensThePartnerAppsAndTheSponsorshipMail() {
        View sponsor = open(R.id.more_sponsor);
        assertEquals("market://details?id=com.resonancevista.sing", opened(sponsor, R.id.rec));
        assertEquals("market://details?id=com.zionapplabs.bravevel", opened(sponsor, R.id.rec_logo));
        assertTrue(mailed(sponsor, R.id.cr).startsWith("mailto:support%40vendor.example?subject=Sponsorship"));
        sponsor.findViewById(R.id.close).performClick();
        assertEquals(MoreFragment.class, shown().getClass());
    }

    @Test
    public void theAudioPermissionScreenExplainsADenialAndMakesTheFoldersOnceGranted() {
        launcher.setName("FRAGMENT_TAG_AUDIO_READ_PERMISSION");
        assertEquals(PermissionRequestFragment.class, shown().getClass());
        shown().getView().findViewById(R.id.grantButton).performClick();
        // The shadow records the last permission request, both its permissions and its request
        // code, which are passed back unchanged below.
        String[] asked = shadowOf(launcher).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_MEDIA_AUDIO, asked[0]);
        // A denial is delivered first. The screen must then show the home message and offer the
        // dismiss button.
        launcher.onRequestPermissionsResult(shadowOf(launcher).getLastRequestedPermission().requestCode,
                asked, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(context.getString(R.string.permission_request_home_message),
                ((TextView) shown().getView().findViewById(R.id.messageText)).getText().toString());
        assertEquals(View.VISIBLE, shown().getView().findViewById(R.id.dismissButton).getVisibility());

        // Granting at the application shadow makes the second grant click find the permission
        // already held. The screen then creates the VO_MyMovies folder under the public Movies
        // directory and finishes the launcher.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        shown().getView().findViewById(R.id.grantButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "VO_MyMovies").isDirectory());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void theRecordingPermissionScreenGoesBackOnceGranted() {
        launcher.setName("FRAGMENT_TAG_REQUEST_ALL_PERMISSION");
        assertEquals(MultiPermissionFragment.class, shown().getClass());
        shown().getView().findViewById(R.id.grantButton).performClick();
        String[] asked = shadowOf(launcher).getLastRequestedPermission().requestedPermissions;
        assertTrue(java.util.Arrays.asList(asked).contains(Manifest.permission.RECORD_AUDIO));
        // A new int array is all zeros, and PERMISSION_GRANTED is 0, so this reports every
        // requested permission as granted.
        int[] granted = new int[asked.length];
        launcher.onRequestPermissionsResult(shadowOf(launcher).getLastRequestedPermission().requestCode, asked, granted);
        assertEquals(LibraryFragment.class, shown().getClass());
    }
}
