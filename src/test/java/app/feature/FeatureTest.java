/*
 * Tests the feature catalogue. FeatureViewModel reads a Room database seeded with nine tools and
 * exposes them as LiveData per group and as a favourites list. FeatureAdapter binds Feature rows
 * into a RecyclerView and passes row and star taps to its OnFeatureClickListener. Room delivers
 * LiveData values from its own threads, so await keeps an observer attached and polls, idling the
 * main looper, until a value passes the check.
 */
package app.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.RK.voiceover.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeatureTest {

    @Test
    public void databaseSeedsTheNineToolsAndTheFavoriteToggles() throws Exception {
        // Built directly on the application, with no ViewModelProvider.
        FeatureViewModel viewModel = new FeatureViewModel(RuntimeEnvironment.getApplication());
        // Groups: the Audio tab (1), the audio tools (2) and the movie makers (3).
        assertEquals(Arrays.asList(1, 2, 3), ids(await(viewModel.getFeaturesByGroup(1), l -> l.size() == 3)));
        assertEquals(Arrays.asList(7, 8, 9), ids(await(viewModel.getFeaturesByGroup(2), l -> l.size() == 3)));
        List<Feature> movies = await(viewModel.getFeaturesByGroup(3), l -> l.size() == 3);
        assertEquals(Arrays.asList(4, 5, 6), ids(movies));
        assertEquals("Movie Sound", movies.get(0).getName());
        // The seeded favourites are tools 1, 2 and 7.
        assertEquals(Arrays.asList(1, 2, 7), ids(await(viewModel.getFeatureList(), l -> l.size() == 3)));

        // The lists pass the row's current flag: a star taps off, an empty one taps on.
        viewModel.updateFavorite(true, 7);
        viewModel.updateFavorite(false, 4);
        // By that rule 7, passed true, drops out and 4, passed false, joins, so [1, 2, 7] becomes
        // [1, 2, 4].
        await(viewModel.getFeatureList(), l -> ids(l).equals(Arrays.asList(1, 2, 4)));
        viewModel.clearFavorites();
        // List::isEmpty passes once the list is cleared, because await only tests non-null values.
        await(viewModel.getFeatureList(), List::isEmpty);
    }

    @Test
    public void adapterBindsTheRowsAndHandsTheTappedFeatureToItsListener() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        activity.setContentView(list);
        list.setLayoutManager(new LinearLayoutManager(activity));
        FeatureAdapter adapter = new FeatureAdapter();
        list.setAdapter(adapter);
        List<Feature> opened = new ArrayList<>();
        List<Feature> starred = new ArrayList<>();
        adapter.setListener(new FeatureAdapter.OnFeatureClickListener() {
            @Override public void onFeatureClick(Feature feature) { opened.add(feature); }
            @Override public void onFavoriteClick(Feature feature) { starred.add(feature); }
        });
        // The last constructor argument is the favourite flag, so row 0 starts starred and row 1
        // does not.
        adapter.submitList(Arrays.asList(
                new Feature(1, "Voice Recorder", "Record", R.drawable.microphone, 1, true),
                new Feature(3, "Sing-along", "Sing", R.drawable.video, 1, false)));
        // Idles so the submitted list is applied to the adapter before layout.
        shadowOf(Looper.getMainLooper()).idle();
        // Exact measure specs give the RecyclerView a real size, so both rows are created and
        // bound.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);

        View row = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Sing-along", ((TextView) row.findViewById(R.id.feature_name_view)).getText().toString());
        row.performClick();
        row.findViewById(R.id.favorite_view).performClick();
        assertEquals(3, opened.get(0).getId());
        assertEquals(3, starred.get(0).getId());
        // The listener receives the Feature as submitted, still false; any toggle is left to
        // whoever handles the tap.
        assertFalse(starred.get(0).isFavorite());
        // The created-from resource id shows which drawable the starred row's background was
        // inflated from.
        assertEquals(R.drawable.is_favorite, shadowOf(list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.favorite_view).getBackground()).getCreatedFromResId());
    }

    private static List<Integer> ids(List<Feature> features) {
        List<Integer> ids = new ArrayList<>();
        for (Feature feature : features) ids.add(feature.getId());
        return ids;
    }

    /** Observes the Room LiveData until its value passes the check (Room works on its own threads). */
    private static List<Feature> await(LiveData<List<Feature>> data, Predicate<List<Feature>> check)
            throws InterruptedException {
        // An active observer makes Room's LiveData run its query; the empty body is enough for
        // that.
        data.observeForever(value -> { });
        // Up to 500 × 10 ms. On timeout the AssertionError shows the last value seen.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (data.getValue() != null && check.test(data.getValue())) return data.getValue();
            Thread.sleep(10);
        }
        throw new AssertionError("no such value: " + data.getValue());
    }
}
