/*
 * Robolectric tests of the path from SplashActivity through LauncherActivity to each tool's first
 * screen. setUp gives WorkManager a direct-executor delegate and binds four services to their real
 * binders, so screens that bind on start get a working service. The tests drive the launcher's
 * bottom navigation and More entries and check which fragment its container shows. They then tap
 * each tool row and start the activity the resulting intent names, checking its host, its
 * key_audio_ops extra and its first fragment. The PREFERENCE file carries the onboarding flags
 * between splash runs.
 */
package com.RK.voiceover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.app.Activity;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.cloud.CloudBackupFragment;
import app.voiceover.GuideFragment;
import app.voiceover.HelpFragment;
import app.voiceover.LegalFragment;
import app.voiceover.RateAppFragment;
import app.voiceover.SettingsFragment;
import app.voiceover.SponsorFragment;

import com.RK.voiceover.coverMovie.view.CoverMovieMaker;
import com.RK.voiceover.gifMovie.views.GIFMovieMaker;
import com.RK.voiceover.membership.SubscriptionFragment;
import com.RK.voiceover.movieSound.view.MovieSoundActivity;

import app.bravevel.AudioPickerFragment;
import app.bravevel.BraveVelFragment;
import app.gif.GifPickerFragment;
import app.ui.LantazoFragment;
import app.voiceover.MergeAudioFragment;
import app.voiceover.MixAudioFragment;

import com.RK.voiceover.coverMovie.view.GetImage;
import com.RK.voiceover.movieSound.view.GetVideo;

import main.MoreFragment;
import main.ToolsLandingFragment;
import main.VideoLandingFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The program's start: SplashActivity (onboarding, first-run copy), then LauncherActivity. */
@RunWith(RobolectricTestRunner.class)
public class ProgramStartTest {

    /**
     * The app's own preferences file, which the tests read and seed.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        TestSetup.initWorkManager(context);
        TestSetup.bindRealServices(RuntimeEnvironment.getApplication(),
                com.RK.voiceover.audioRecorder.AudioRecorderService.class,
                com.RK.voiceover.audioNarrator.service.MediaRecorderService.class,
                com.RK.voiceover.lantazo.service.LantaZoService.class,
                com.RK.voiceover.movieSound.service.OverDubbingService.class);
        prefs = context.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
    }

    @Test
    public void firstRunShowsTheOnboardingAndItsDoneButtonStartsTheLauncher() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        // The onboarding setup waits on the main looper and must run before the pager is read.
        shadowOf(Looper.getMainLooper()).idle();

        ViewPager pager = splash.findViewById(R.id.onboarding_pager);
        assertEquals(4, pager.getAdapter().getCount());
        // On a first run the splash starts nothing until the done button is pressed.
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        // isFirstRun is already false after this first splash run; USER_ONBOARDING_DONE is set
        // only by the done button.
        assertFalse(prefs.getBoolean("isFirstRun", true));

        splash.findViewById(R.id.onboarding_done).performClick();
        assertTrue(prefs.getBoolean("USER_ONBOARDING_DONE", false));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void laterRunGoesStraightToTheLauncher() {
        // apply updates the in-memory values at once, so the splash built next sees both flags.
        prefs.edit().putBoolean("USER_ONBOARDING_DONE", true).putBoolean("isFirstRun", false).apply();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
        // On this path the onboarding pager is never inflated.
        assertEquals(null, splash.findViewById(R.id.onboarding_pager));

        // The launcher is built from the intent the splash sent, as the framework would do.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(launcher.getSupportFragmentManager().findFragmentByTag("FRAGMENT_TAG_AUDIO_LANDING"));
    }

    private LauncherActivity startLauncher() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return launcher;
    }

    /**
     * Idles first, so the navigation's fragment transactions commit, then reads what the container
     * holds.
     */
    private static Fragment shown(LauncherActivity launcher) {
        shadowOf(Looper.getMainLooper()).idle();
        return launcher.getSupportFragmentManager().findFragmentById(R.id.launcher_activity_container);
    }

    @Test
    public void eachBottomNavigationItemShowsItsTab() {
        LauncherActivity launcher = startLauncher();
        assertEquals(app.voiceover.LibraryFragment.class, shown(launcher).getClass());
        // The audio item comes last, which checks that returning to it brings the library back.
        int[] items = {R.id.navigation_video_activity, R.id.navigation_toolkit,
                R.id.navigation_favorite, R.id.navigation_more, R.id.navigation_audio_activity};
        Class<?>[] tabs = {VideoLandingFragment.class, ToolsLandingFragment.class,
                app.voiceover.RecordingListFragment.class, MoreFragment.class,
                app.voiceover.LibraryFragment.class};
        for (int i = 0; i < items.length; i++) {
            launcher.bottomNavigation.setSelectedItemId(items[i]);
            assertEquals(tabs[i], shown(launcher).getClass());
        }
    }

    @Test
    public void eachEntryOfTheMoreTabOpensItsScreen() {
        LauncherActivity launcher = startLauncher();
        int[] entries = {R.id.more_settings, R.id.more_help, R.id.more_guide, R.id.more_legal,
                R.id.more_sponsor, R.id.more_cloud, R.id.more_premium, R.id.more_rate};
        Class<?>[] screens = {SettingsFragment.class, HelpFragment.class, GuideFragment.class,
                LegalFragment.class, SponsorFragment.class, CloudBackupFragment.class,
                SubscriptionFragment.class, RateAppFragment.class};
        for (int i = 0; i < entries.length; i++) {
            // Each round selects More again, because the previous entry's screen replaced it in
            // the container.
            launcher.bottomNavigation.setSelectedItemId(R.id.navigation_more);
            launcher.setName("FRAGMENT_TAG_MORE");
            shown(launcher).getView().findViewById(entries[i]).performClick();
            assertEquals(screens[i], shown(launcher).getClass());
        }
    }

    /** Lets Room's seeding thread and the list's LiveData deliver the tab's three tools. */
    private static RecyclerView toolList(LauncherActivity launcher) throws InterruptedException {
        // Rows come from Room, seeded on a background thread, through LiveData, so the list fills
        // some time after the tab appears.
        RecyclerView list = shown(launcher).getView().findViewById(R.id.recycler_view);
        // Both the adapter items and the laid-out children must reach 3, since
        // findViewHolderForAdapterPosition needs bound views. Up to 200 rounds of 10 ms make about
        // 2 s. Each round measures and lays out, because nothing lays views out in a test.
        for (int i = 0; i < 200 && (list.getAdapter().getItemCount() < 3 || list.getChildCount() < 3); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            list.measure(0, 0);
            list.layout(0, 0, 1080, 1920);
        }
        assertEquals(3, list.getAdapter().getItemCount());
        return list;
    }

    /** Starts the activity the intent names, and returns the fragment shown under tag. */
    private static Fragment firstScreen(Intent intent, String tag) {
        Class<? extends Activity> host;
        try {
            // The host class is taken from the intent, so one helper serves AudioActivity,
            // MovieSoundActivity and the movie makers; every host must be a FragmentActivity.
            host = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        androidx.fragment.app.FragmentActivity activity =
                (androidx.fragment.app.FragmentActivity) Robolectric.buildActivity(host, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void aToolTappedInATabOpensItsScreen() throws Exception {
        LauncherActivity launcher = startLauncher();
        int[] tabs = {R.id.navigation_audio_activity, R.id.navigation_toolkit, R.id.navigation_video_activity};
        // feature id -> (host, key_audio_ops or -1, tag of its first screen, class of that screen)
        java.util.Map<Integer, Object[]> expected = new java.util.HashMap<>();
        // Worked: feature 2 must start AudioActivity with key_audio_ops 5 and show
        // recorder.ui.RecorderFragment under FRAGMENT_AUDIO_NARRATOR. The video tools send no key,
        // so they read getIntExtra's default of -1.
        expected.put(1, new Object[]{AudioActivity.class, 0, "FRAGMENT_TAG_RECORDER", app.recorder3.RecorderFragment.class});
        expected.put(2, new Object[]{AudioActivity.class, 5, "FRAGMENT_AUDIO_NARRATOR", recorder.ui.RecorderFragment.class});
        expected.put(3, new Object[]{AudioActivity.class, 1, "FRAGMENT_TAG_SA_RECORDER", LantazoFragment.class});
        expected.put(7, new Object[]{AudioActivity.class, 6, "FRAGMENT_TAG_AUDIO_MIXER", MixAudioFragment.class});
        expected.put(8, new Object[]{AudioActivity.class, 2, "FRAGMENT_TAG_MERGE", MergeAudioFragment.class});
        expected.put(9, new Object[]{AudioActivity.class, 3, "FRAGMENT_TAG_IMPORT", AudioPickerFragment.class});
        expected.put(4, new Object[]{MovieSoundActivity.class, -1, "movie_sound_get_movie", GetVideo.class});
        expected.put(5, new Object[]{GIFMovieMaker.class, -1, "gif_movie_get_gif", GifPickerFragment.class});
        expected.put(6, new Object[]{CoverMovieMaker.class, -1, "cover_movie_get_image", GetImage.class});
        for (int tab : tabs) {
            launcher.bottomNavigation.setSelectedItemId(tab);
            RecyclerView list = toolList(launcher);
            for (int position = 0; position < 3; position++) {
                RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
                // The id comes from the adapter's current list, not from the row's text, so the
                // rows may appear in any order.
                int id = ((app.feature.Feature) ((androidx.recyclerview.widget.ListAdapter<?, ?>) list.getAdapter())
                        .getCurrentList().get(position)).getId();
                row.itemView.performClick();
                Intent intent = shadowOf(launcher).getNextStartedActivity();
                // remove makes a feature listed twice fail, because the second lookup yields null.
                // The isEmpty check after the loops proves all nine appeared across the three
                // tabs.
                Object[] e = expected.remove(id);
                assertEquals(((Class<?>) e[0]).getName(), intent.getComponent().getClassName());
                assertEquals((int) e[1], intent.getIntExtra("key_audio_ops", -1));
                Fragment screen = firstScreen(intent, (String) e[2]);
                assertEquals(e[3], screen.getClass());
            }
        }
        assertTrue(expected.isEmpty());
        // the editor: openTool(10), as the library's "edit" asks for it
        launcher.openTool(10);
        Intent editor = shadowOf(launcher).getNextStartedActivity();
        // No row in any tab carries id 10, since its remove would have returned null, so the
        // editor is reached only through openTool.
        assertEquals(7, editor.getIntExtra("key_audio_ops", -1));
        assertEquals(BraveVelFragment.class, firstScreen(editor, "FRAGMENT_TAG_EDITOR").getClass());
    }
}
