/*
 * Checks the app's dialog fragments by showing each on a bare FragmentActivity's fragment manager,
 * reading the AlertDialog behind it and pressing its buttons. show idles the main looper after
 * DialogFragment.show, so the dialog exists and is showing before the test touches it. click and
 * tap idle again, so dismissals, follow-up dialogs, activity starts and results have been
 * delivered before the assertions. Confirm dialogs report to a Target fragment through the
 * target-fragment result, the reward dialog reports to a Host activity through RecorderListener,
 * and the feedback flow is followed from dialog to dialog by fragment tag.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.callbacks.RecorderListener;
import app.voiceover.AudioSession;

import com.RK.voiceover.R;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    /**
     * A plain FragmentActivity with no app layout. Every dialog except the reward one is added to
     * its fragment manager fm.
     */
    private FragmentActivity activity;
    private FragmentManager fm;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        fm = activity.getSupportFragmentManager();
    }

    @Test
    public void noticeDialogsShowTheirMessageAndOkDismissesThem() {
        // Each notice dialog is paired by index with the text it must show. Two texts come from
        // string resources, so the test follows any change to them.
        DialogFragment[] dialogs = {InfoDialog.newInstance("Select minimum 2 tracks for merging"),
                AcknowledgeDialog.newInstance(), VoiceOverNotificationDialog.newInstance()};
        String[] messages = {"Select minimum 2 tracks for merging",
                activity.getString(R.string.acknowledge_message),
                activity.getString(R.string.voiceover_notification_message)};
        for (int i = 0; i < dialogs.length; i++) {
            AlertDialog alert = show(dialogs[i], "Notice " + i);
            // shows searches the whole decor view, so the message is found whether the dialog puts
            // it in the built-in message view or in a custom layout.
            assertTrue(shows(alert.getWindow().getDecorView(), messages[i]));
            click(alert, DialogInterface.BUTTON_POSITIVE);
            assertFalse(alert.isShowing());
        }
        // The progress dialog has no button to press; only its info_box text is checked.
        AlertDialog progress = show(MessageDialog.newInstanceWithMessage("Importing audio .."), "Progress");
        assertEquals("Importing audio ..", ((TextView) progress.findViewById(R.id.info_box)).getText().toString());
    }

    @Test
    public void confirmDialogsReportOkToTheirTargetAndCancelOnlyDismisses() throws Exception {
        // A mix file is set first, so the final assertNull proves that one of the confirm dialogs
        // cleared it.
        AudioSession.getInstance().mixedFile = new File("mix.wav");
        DialogFragment[] dialogs = {ConfirmDeleteDialog.newInstance(), ResultConfirmDialog.newInstance(),
                RecordDeleteDialog.newInstance(), SessionDeleteDialog.newInstance(),
                ExitConfirmDialog.newInstance(), ClearDialog.newInstance()};
        for (int i = 0; i < dialogs.length; i++) {
            Target target = new Target();
            // commitNow attaches each Target synchronously, before setTargetFragment names it.
            fm.beginTransaction().add(target, "target" + i).commitNow();
            // Request codes start at 1, so a Target still holding its default 0 proves no result
            // arrived. For example, ClearDialog at index 5 must report 6 on OK.
            dialogs[i].setTargetFragment(target, i + 1);
            click(show(dialogs[i], "Confirm " + i), DialogInterface.BUTTON_POSITIVE);
            assertEquals(i + 1, target.requestCode);
            assertEquals(Activity.RESULT_OK, target.resultCode);

            Target cancelled = new Target();
            fm.beginTransaction().add(cancelled, "cancelled" + i).commitNow();
            // A second instance of the same class is built through its public no-argument
            // constructor, so the cancel path starts from a fresh dialog.
            DialogFragment again = dialogs[i].getClass().getDeclaredConstructor().newInstance();
            again.setTargetFragment(cancelled, i + 1);
            AlertDialog alert = show(again, "Cancel " + i);
            click(alert, DialogInterface.BUTTON_NEGATIVE);
            assertFalse(alert.isShowing());
            // 0 is the field's default, which shows that onActivityResult never ran for the
            // cancelled target.
            assertEquals(0, cancelled.requestCode);
        }
        // Clear also drops the mix, so the session goes back to its vocal file.
        assertNull(AudioSession.getInstance().mixedFile);
    }

    @Test
    public void itemDeleteDialogShowsItsMessageAndDeleteCallsTheListener() {
        ItemDeleteDialog dialog = ItemDeleteDialog.newInstance("Delete this VoiceOver?");
        // A one-element array lets the lambda set a flag the test can read afterwards.
        boolean[] deleted = {false};
        dialog.setListener(() -> deleted[0] = true);
        AlertDialog alert = show(dialog, "Delete VoiceOver");
        assertEquals("Delete this VoiceOver?",
                ((TextView) alert.findViewById(R.id.item_delete_dialog_message)).getText().toString());
        click(alert, DialogInterface.BUTTON_POSITIVE);
        assertTrue(deleted[0]);
    }

    @Test
    public void rewardConfirmDialogHandsTheRewardIdToItsHost() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // Shown on Host's own fragment manager, so the dialog's activity is the RecorderListener
        // that receives the reward.
        AlertDialog alert = show(host.getSupportFragmentManager(),
                RewardConfirmDialog.newInstance(2, "Watch a video to unlock this filter?"), "Reward");
        assertTrue(shows(alert.getWindow().getDecorView(), "Watch a video to unlock this filter?"));
        click(alert, DialogInterface.BUTTON_POSITIVE);
        // The reward id given to newInstance, 2, must arrive unchanged through setGain, replacing
        // Host's starting -1.
        assertEquals(2, host.gain);
    }

    @Test
    public void permissionDialogShowsWhyAndOkRequestsThePermissions() {
        String[] permissions = {Manifest.permission.RECORD_AUDIO};
        AlertDialog alert = show(PermissionDialog.newInstance("Recording needs the microphone", permissions),
                "VoiceOver Permission");
        assertEquals("Recording needs the microphone",
                ((TextView) alert.findViewById(R.id.message)).getText().toString());
        click(alert, DialogInterface.BUTTON_POSITIVE);
        // Robolectric records the requestPermissions call, so the first requested permission shows
        // that OK passed the dialog's array on.
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void feedbackPromptLeadsToTheFeedbackMail() {
        AlertDialog prompt = showFeedbackPrompt();
        assertEquals("Enjoying VoiceOver?", text(prompt, R.id.feedback_message));
        // The follow-up dialog is looked up under the same tag the prompt used. The text assertion
        // confirms it is the new dialog and not the prompt.
        AlertDialog next = tap(prompt, R.id.firstButton, "User Feedback");
        assertEquals("Would you mind giving us some feedback?", text(next, R.id.feedback_message));
        AlertDialog form = tap(next, R.id.secondButton, "Collect Feedback");
        ((Switch) form.findViewById(R.id.switch_noise)).setChecked(true);
        ((TextView) form.findViewById(R.id.input_text_feedback)).setText("Hiss at the start");
        form.findViewById(R.id.button_send_feedback).performClick();
        idle();
        // The started activity carries the mail intent in EXTRA_INTENT, the way
        // Intent.createChooser wraps a target.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The body travels percent-encoded inside the mailto data URI, so it is decoded before it
        // is matched.
        String body = Uri.decode(mail.getDataString());
        assertTrue(body.contains("VoiceOver has background noise : Yes"));
        assertTrue(body.endsWith("Hiss at the start"));
    }

    @Test
    public void feedbackPromptLeadsToTheStoreRating() {
        AlertDialog prompt = showFeedbackPrompt();
        AlertDialog next = tap(prompt, R.id.secondButton, "User Feedback");
        assertEquals("How about a rating on the Play Store, then?", text(next, R.id.feedback_message));
        next.findViewById(R.id.secondButton).performClick();
        idle();
        assertEquals("market://details?id=com.RK.voiceover",
                shadowOf(activity).getNextStartedActivity().getDataString());
        // Agreeing to rate leaves SaveCount at -1 in PREFERENCE. The getInt default of 0 would
        // show if the key had never been written.
        assertEquals(-1, activity.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).getInt("SaveCount", 0));
    }

    /** A fragment that records the result a dialog reports to it. */
    public static class Target extends Fragment {
        /**
         * Both fields keep their default 0 until a dialog reports a result.
         */
        int requestCode;
        int resultCode;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
        }
    }

    /** A host such as AudioActivity, which takes the reward through setGain. */
    public static class Host extends FragmentActivity implements RecorderListener {
        /**
         * Starts at -1, so a call to setGain with any reward id shows as a change.
         */
        int gain = -1;

        /**
         * The other listener methods are empty because only setGain is checked.
         */
        @Override public void setQuality(int quality) { }
        @Override public void setGain(int gain) { this.gain = gain; }
        @Override public void reset() { }
        @Override public void setOutputPath(String outputPath) { }
        @Override public void setTitle(String title) { }
        @Override public void setArtist(String artist) { }
    }

    private AlertDialog show(DialogFragment dialog, String tag) {
        return show(fm, dialog, tag);
    }

    private static AlertDialog show(FragmentManager manager, DialogFragment dialog, String tag) {
        dialog.show(manager, tag);
        idle();
        // The cast expects onCreateDialog to build an AlertDialog; a dialog of any other type
        // would fail here.
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        // Asserting here means every caller starts from a visible dialog.
        assertTrue(alert.isShowing());
        return alert;
    }

    /** Shows the prompt the way ExitDialog does, with its texts. */
    private AlertDialog showFeedbackPrompt() {
        return show(FeedbackPromptDialog.newInstance(activity.getString(R.string.feedback_subject),
                activity.getString(R.string.feedback_message), activity.getString(R.string.your_message)),
                "User Feedback");
    }

    /** Taps a layout button of a prompt and returns the dialog it shows next under the tag. */
    private AlertDialog tap(AlertDialog prompt, int button, String tag) {
        prompt.findViewById(button).performClick();
        idle();
        // The next dialog is shown through the fragment manager, so it is reached by tag rather
        // than through the prompt.
        return (AlertDialog) ((DialogFragment) fm.findFragmentByTag(tag)).getDialog();
    }

    private static void click(AlertDialog alert, int which) {
        // getButton returns the dialog's standard positive or negative button. The idle after the
        // click lets dismissal and any result callback run.
        Button button = alert.getButton(which);
        button.performClick();
        idle();
    }

    private static String text(AlertDialog alert, int id) {
        return ((TextView) alert.findViewById(id)).getText().toString();
    }

    private static boolean shows(View view, String text) {
        // contentEquals compares against any CharSequence, so styled text matches too. The search
        // is depth-first and stops at the first match.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
