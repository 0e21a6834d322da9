/*
 * Tests the settings screen reached from the More tab of a LauncherActivity held as an
 * ActivityController. Holding the controller lets a test pause and resume the activity as well as
 * read it. Preferences are read from the "PREFERENCE" store to confirm what each control wrote.
 * shown() idles the main looper before looking up the container fragment, so view() always
 * searches the screen currently displayed.
 */
package app.voiceover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.IntentFilter;
import android.media.audiofx.AudioEffect;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.format.AppUtils;

import com.RK.voiceover.LauncherActivity;
import com.RK.voiceover.R;
import com.RK.voiceover.TestSetup;

import java.io.File;
import java.nio.file.Files;

import main.MoreFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The settings screen, opened from the More tab. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Context context;
    private SharedPreferences prefs;
    private ActivityController<LauncherActivity> controller;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        TestSetup.initWorkManager(context);
        prefs = context.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
        // Kept as a controller rather than a bare activity so the cache test can drive pause and
        // resume.
        controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        openSettings();
    }

    /**
     * Called again after a theme change, because the settings screen has to be reopened to read
     * its state.
     */
    private void openSettings() {
        controller.get().setName("FRAGMENT_TAG_MORE");
        shown().getView().findViewById(R.id.more_settings).performClick();
    }

    private Fragment shown() {
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get().getSupportFragmentManager().findFragmentById(R.id.launcher_activity_container);
    }

    private View view(int id) {
        return shown().getView().findViewById(id);
    }

    @Test
    public void aFreeThemeIsAppliedAndThePremiumOnesStayLockedForAFreeUser() {
        view(R.id.themeLayout).performClick();
        assertEquals(View.VISIBLE, view(R.id.theme_panel).getVisibility());
        view(R.id.theme2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A free theme is written to the preferences and applied to AppUtils.themeStyle once the
        // looper has run.
        assertEquals(2, prefs.getInt("Theme", 0));
        // the launcher is created again in the new theme
        assertEquals(2, AppUtils.themeStyle);
        openSettings();
        // Reopening settings shows the stored theme as the checked radio button.
        assertTrue(((RadioButton) view(R.id.theme2)).isChecked());

        view(R.id.themeLayout).performClick();
        view(R.id.theme4).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A premium theme leaves the stored theme at 2 and its radio button unchecked. It shows
        // the "Premium Theme" dialog instead.
        assertEquals(2, prefs.getInt("Theme", 0));
        assertFalse(((RadioButton) view(R.id.theme4)).isChecked());
        assertNotNull(controller.get().getSupportFragmentManager().findFragmentByTag("Premium Theme"));
    }

    @Test
    public void keepScreenOnIsStored() {
        ((Switch) view(R.id.disable_screen_switch)).setChecked(true);
        assertTrue(prefs.getBoolean("ScreenOn", false));
        ((Switch) view(R.id.disable_screen_switch)).setChecked(false);
        assertFalse(prefs.getBoolean("ScreenOn", true));
    }

    @Test
    public void theSystemAudioEffectPanelOpensOrANoticeSaysThereIsNone() {
        // With no app able to show audio effects, the click shows the "Notify Audio Setting"
        // notice instead of starting an activity.
        view(R.id.general_sound_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(controller.get().getSupportFragmentManager().findFragmentByTag("Notify Audio Setting"));

        // Once a handler for the control panel intent exists, the same click starts it for a
        // result.
        TestSetup.installHandler(context, new IntentFilter(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL));
        view(R.id.general_sound_settings).performClick();
        assertEquals(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL,
                shadowOf(controller.get()).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void theCacheSizeIsShownAndClearCacheEmptiesIt() throws Exception {
        File cached = new File(context.getCacheDir(), "rec_vocal.wav");
        // 1536 bytes is 1.5 × 1024, which the screen shows as "1.50 KB used".
        Files.write(cached.toPath(), new byte[1536]);
        // Pausing and resuming makes the screen show the size again, now counting the file just
        // written.
        controller.pause().resume();
        assertEquals("1.50 KB used",
                ((TextView) view(R.id.cache_size_text)).getText().toString());
        view(R.id.clear_cache).performClick();
        assertFalse(cached.exists());
        assertEquals("0 Byte", ((TextView) view(R.id.cache_size_text)).getText().toString());
    }

    @Test
    public void theVersionIsShownAndTheLegalLinkAndCloseButtonOpenTheirScreens() {
        assertEquals("VoiceOver " + AppUtils.getVersionName(context),
                ((TextView) view(R.id.version)).getText().toString());
        view(R.id.legalLayout).performClick();
        assertEquals(LegalFragment.class, shown().getClass());
        // After the legal screen opens, settings is shown again by tag so its close button can be
        // checked.
        controller.get().setName("FRG_TAG_SETTING");
        view(R.id.close).performClick();
        assertEquals(MoreFragment.class, shown().getClass());
    }
}
