/*
 * Drives the launcher's More tab into the subscription screen under Robolectric and checks the
 * result through VoiceOverUtils.isPremiumUser. setUp builds a fresh launcher once NewProcess.start
 * and WorkManager are set up. openPremium switches to the More fragment, taps the premium entry,
 * lays out the plan cards and returns the subscription view. shown idles the main looper before
 * every lookup so pending fragment transactions have landed. tearDown clears any purchase injected
 * through BillingClient.setPurchaseForTest so it cannot carry into the next test.
 */
package com.RK.voiceover.membership;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.voiceover.VoiceOverUtils;

import com.RK.voiceover.LauncherActivity;
import com.RK.voiceover.NewProcess;
import com.RK.voiceover.R;
import com.RK.voiceover.TestSetup;
import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The premium screen (More tab), on the billing stand-in that answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

    private Context context;
    private LauncherActivity launcher;

    @Before
    public void setUp() throws Exception {
        NewProcess.start();
        context = RuntimeEnvironment.getApplication();
        TestSetup.initWorkManager(context);
        // setup() runs the activity through create, start and resume, so its fragment container
        // exists before setName is called.
        launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Resets the injected purchase to null; without it the restored purchase of the second
        // test could make a later free-user test see a premium user.
        BillingClient.setPurchaseForTest(null);
    }

    private View openPremium() {
        // setName with a fragment tag swaps the container's fragment; shown() idles first, so the
        // More fragment's view is there before it is searched.
        launcher.setName("FRAGMENT_TAG_MORE");
        shown().getView().findViewById(R.id.more_premium).performClick();
        assertEquals(SubscriptionFragment.class, shown().getClass());
        RecyclerView cards = shown().getView().findViewById(R.id.recycler_view);
        // Robolectric does not lay views out by itself; measuring and laying out at 1080 by 1920
        // makes the RecyclerView bind its rows, so card views such as tv_country_1 can be found.
        cards.measure(0, 0);
        cards.layout(0, 0, 1080, 1920);
        shadowOf(Looper.getMainLooper()).idle();
        return shown().getView();
    }

    private Fragment shown() {
        // Without this idle, findFragmentById could still return the fragment from before the last
        // click or setName.
        shadowOf(Looper.getMainLooper()).idle();
        return launcher.getSupportFragmentManager().findFragmentById(R.id.launcher_activity_container);
    }

    @Test
    public void aFreeUserIsOfferedThePlansAndBuysNothing() {
        View premium = openPremium();
        assertEquals(3, ((RecyclerView) premium.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        assertEquals("Premium", ((TextView) premium.findViewById(R.id.tv_country_1)).getText().toString());
        // With no purchase injected, neither buying nor restoring may turn the user premium.
        premium.findViewById(R.id.membership_purchase).performClick();
        premium.findViewById(R.id.restore_purchase).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(VoiceOverUtils.isPremiumUser(context));
    }

    @Test
    public void aPurchaseRestoredOnThePremiumScreenMakesAPremiumUser() {
        // Set before the screen opens, so the restore query started below finds this purchase.
        BillingClient.setPurchaseForTest("remove_voiceover_ads");
        View premium = openPremium();
        premium.findViewById(R.id.restore_purchase).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(VoiceOverUtils.isPremiumUser(context));
        // the settings now let the user pick a premium theme
        launcher.setName("FRG_TAG_SETTING");
        shown().getView().findViewById(R.id.theme4).performClick();
        // getInt defaults to 0, so a missing "Theme" key fails the check instead of passing by
        // chance.
        assertEquals(4, context.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).getInt("Theme", 0));
    }
}
