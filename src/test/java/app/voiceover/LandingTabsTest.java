/*
 * Checks the launcher's landing tabs against Room data. setUp calls NewProcess.start, initializes
 * WorkManager and builds LauncherActivity. list() keeps idling the main looper until the LiveData
 * has filled a RecyclerView. The first test stars a tool and follows it into the Favorite tab, a
 * tool launch and Delete all. The second lays out both tool tabs on a fixed-size screen to test
 * text contrast and row position, and the third ties the library button to audio read permission.
 */
package app.voiceover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import app.audio.AudioLibraryFragment;
import app.feature.Feature;
import app.permission.PermissionRequestFragment;

import com.RK.voiceover.AudioActivity;
import com.RK.voiceover.LauncherActivity;
import com.RK.voiceover.NewProcess;
import com.RK.voiceover.R;
import com.RK.voiceover.TestSetup;

import java.util.List;
import java.util.function.IntPredicate;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The Audio tab (tools with favourite stars, the library button) and the Favorite tab. */
@RunWith(RobolectricTestRunner.class)
public class LandingTabsTest {

    private LauncherActivity launcher;

    @Before
    public void setUp() throws Exception {
        NewProcess.start();
        TestSetup.initWorkManager(RuntimeEnvironment.getApplication());
        // setup() takes the activity through create, start and resume; the idle then runs the
        // fragment transactions posted on the way.
        launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The stars set here stay in this test's database. */
    @After
    public void tearDown() throws Exception {
        NewProcess.start();
    }

    /**
     * Idles first so pending fragment transactions are done before the container's current
     * fragment is read.
     */
    private Fragment shown() {
        shadowOf(Looper.getMainLooper()).idle();
        return launcher.getSupportFragmentManager().findFragmentById(R.id.launcher_activity_container);
    }

    /** Lets Room's thread and the LiveData deliver until the list's size passes the test. */
    private RecyclerView list(int id, IntPredicate size) throws InterruptedException {
        RecyclerView list = shown().getView().findViewById(id);
        // At most 300 rounds of 10 ms, about 3 s. The loop ends only when the size passes and
        // every item has a child view, so every position has a view holder; if time runs out the
        // list is returned anyway and the caller's assertions fail.
        for (int i = 0; i < 300 && !(size.test(list.getAdapter().getItemCount())
                && list.getChildCount() == list.getAdapter().getItemCount()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            // Measured and laid out each round, since new items only get child views through
            // layout.
            list.measure(0, 0);
            list.layout(0, 0, 1080, 1920);
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    private static List<Feature> features(RecyclerView list) {
        // Reads the adapter's current list, the Feature objects behind the rows.
        return ((ListAdapter<Feature, ?>) list.getAdapter()).getCurrentList();
    }

    @Test
    public void aStarredToolIsListedInTheFavoriteTabAndDeleteAllClearsTheStars() throws Exception {
        // the seeded stars: the recorder (1), the narrator (2) and the mixer (7)
        RecyclerView tools = list(R.id.recycler_view, n -> n == 3);
        // The third tool starts unstarred.
        assertFalse(features(tools).get(2).isFavorite());
        tools.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.favorite_view).performClick();
        // The predicate ignores the count and waits for the star to reach the Feature at position
        // 2 once the database update is delivered.
        list(R.id.recycler_view, n -> features(tools).get(2).isFavorite());
        assertTrue(features(tools).get(2).isFavorite());

        launcher.bottomNavigation.setSelectedItemId(R.id.navigation_favorite);
        RecyclerView favorites = list(R.id.recordings_recycler_view, n -> n == 4);
        // The new star sorts in among 1, 2 and 7 by id, so the starred tool has id 3 and sits at
        // position 2.
        assertEquals(List.of(1, 2, 3, 7), features(favorites).stream().map(Feature::getId).collect(Collectors.toList()));
        favorites.findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent tool = shadowOf(launcher).getNextStartedActivity();
        assertEquals(AudioActivity.class.getName(), tool.getComponent().getClassName());
        // Opening that favourite starts AudioActivity with key_audio_ops 1.
        assertEquals(1, tool.getIntExtra("key_audio_ops", -1));

        shown().getView().findViewById(R.id.record_list).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ListView) popup.getContentView()).performItemClick(null, 0, 0);
        assertEquals(0, list(R.id.recordings_recycler_view, n -> n == 0).getAdapter().getItemCount());
    }

    /**
     * On a 720x1520 px xhdpi screen, each tool tab's first row reads against the tab's background
     * (WCAG's 4.5:1 for text) and starts below the tab's header button.
     */
    @Test
    @Config(qualifiers = "w360dp-h760dp-xhdpi")
    public void theToolRowsReadAgainstTheTabBackgroundBelowTheHeaderButton() throws Exception {
        // 360 dp by 760 dp at xhdpi's 2x density is the 720 by 1520 px screen measured below.
        int[][] tabs = {{R.id.navigation_audio_activity, R.id.audio_library},
                {R.id.navigation_video_activity, R.id.movie_library}};
        for (int[] tab : tabs) {
            launcher.bottomNavigation.setSelectedItemId(tab[0]);
            RecyclerView tools = list(R.id.recycler_view, n -> n == 3);
            // list() lays the list out alone; the window lays out the whole screen
            tools.requestLayout();
            View screen = launcher.getWindow().getDecorView();
            // Exact measure specs give the whole decor the screen's size, so window positions
            // match a real 720 by 1520 layout.
            screen.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1520, View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, 720, 1520);
            // The background colour is taken as the top-left pixel of the background bitmap.
            int background = ((BitmapDrawable) launcher.findViewById(R.id.background_layout).getBackground())
                    .getBitmap().getPixel(0, 0);
            View row = tools.findViewHolderForAdapterPosition(0).itemView;
            for (int text : new int[] {R.id.feature_name_view, R.id.feature_description}) {
                int color = ((TextView) row.findViewById(text)).getCurrentTextColor();
                // calculateContrast gives the ratio between the two colours; both the name and the
                // description must reach 4.5.
                assertTrue(ColorUtils.calculateContrast(color, background) >= 4.5);
            }
            View header = shown().getView().findViewById(tab[1]);
            int[] headerAt = new int[2];
            int[] rowAt = new int[2];
            header.getLocationInWindow(headerAt);
            row.getLocationInWindow(rowAt);
            // The row's top in window coordinates must be at or below the header's bottom, its top
            // plus its height.
            assertTrue(rowAt[1] >= headerAt[1] + header.getHeight());
        }
    }

    @Test
    public void theLibraryButtonOpensTheLibraryOnceAudioMayBeRead() {
        // With permission denied, the library button opens the permission request screen instead
        // of the library.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        shown().getView().findViewById(R.id.audio_library).performClick();
        assertEquals(PermissionRequestFragment.class, shown().getClass());

        // Re-selecting the Audio tab brings its fragment back before permission is granted and the
        // button is clicked again.
        launcher.bottomNavigation.setSelectedItemId(R.id.navigation_audio_activity);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        shown().getView().findViewById(R.id.audio_library).performClick();
        assertEquals(AudioLibraryFragment.class, shown().getClass());
    }
}
