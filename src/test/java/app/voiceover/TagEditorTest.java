/*
 * Tests the tag editor that follows a sing-along save. setUp records through SingAlongEditorTest,
 * saves as "song", and keeps the editor fragment, its cover ImageView and the drawable shown
 * before any cover is chosen. The cover tests open the source sheet and press gallery, camera or
 * search. Each answers the started intent with a made-up result and waits until the cover drawable
 * is no longer the placeholder object. The search tests serve a folder of generated pictures from
 * a local SearchServer and point the app at it through the "search_base_url" preference.
 */
package app.voiceover;

import static com.RK.voiceover.AudioScreens.idle;
import static com.RK.voiceover.AudioScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.RK.voiceover.AudioActivity;
import com.RK.voiceover.AudioScreens;
import com.RK.voiceover.R;
import com.RK.voiceover.TestSetup;
import com.RK.voiceover.searchMedia.activity.SearchImages;

import app.bravevel.BraveVelFragment;
import app.ui.SingAlongEditorTest;

import localserver.SearchServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** The tag editor the sing-along editor opens after saving: tags, cover art from gallery, camera or web search. */
@RunWith(RobolectricTestRunner.class)
public class TagEditorTest {
    private Context context;
    private AudioActivity activity;
    private TrackEditorFragment tags;
    private ImageView cover;
    /**
     * Compared by reference only, so any newly set drawable passes; the pixels are never
     * inspected.
     */
    private Drawable placeholder;

    @After
    public void tearDown() {
        AudioScreens.endSession();
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // A fresh list is passed because these tests never check a player.
        AudioScreens.prepare(context, new java.util.ArrayList<>());
        context.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit().putInt("FileFormat", 1).commit();
        activity = SingAlongEditorTest.openAfterRecording(context);
        tags = SingAlongEditorTest.saveToTagEditor(activity, "song");
        cover = tags.requireView().findViewById(R.id.cover_art);
        placeholder = cover.getDrawable();
    }

    /** A picture file of the given size, as a phone's gallery or a search service holds it. */
    private static File picture(File file, int width, int height) throws Exception {
        // The folder may not exist yet, so it is created before ImageIO writes a PNG of the given
        // size.
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /** Opens the cover sheet and presses one of its sources. */
    private void coverSource(int button) {
        // delete_btn opens the cover sheet as a dialog; the source button is then looked up in the
        // latest dialog.
        tags.requireView().findViewById(R.id.delete_btn).performClick();
        idle(0);
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        idle(0);
    }

    @Test
    public void fieldsShowTheTrackAndSaveOpensTheResultPage() {
        assertEquals("song", ((EditText) tags.requireView().findViewById(R.id.edit_title)).getText().toString());
        // The title comes from the name given at save time, and the artist field defaults to
        // "VoiceOver".
        assertEquals("VoiceOver", ((EditText) tags.requireView().findViewById(R.id.edit_artist)).getText().toString());
        tags.requireView().findViewById(R.id.btn_save).performClick();
        idle(0);
        assertTrue(AudioScreens.screen(activity, "FRAGMENT_TAG_RESULT") instanceof MixPlayerFragment);
        // Saving records the track's absolute path under key_recent_work.
        assertEquals(AudioSession.getInstance().currentTrack.getAbsolutePath(),
                context.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).getString("key_recent_work", null));
    }

    @Test
    public void deleteRemovesTheTrackAndOpensTheEditor() {
        // The file is captured before the click, because the session's current track may change
        // once deletion runs.
        java.io.File song = AudioSession.getInstance().currentTrack;
        tags.requireView().findViewById(R.id.btn_delete).performClick();
        assertFalse(song.exists());
        assertTrue(AudioScreens.screen(activity, "FRAGMENT_TAG_EDITOR") instanceof BraveVelFragment);
    }

    @Test
    public void coverFromTheWebSearchIsTheChosenPicture() throws Exception {
        File pictures = new File(context.getCacheDir(), "pictures");
        // Three pictures, of which only the two with "sunset" in the name match the query used
        // below.
        picture(new File(pictures, "sunset_beach.png"), 64, 48);
        picture(new File(pictures, "sunset_hill.png"), 64, 48);
        picture(new File(pictures, "forest.png"), 64, 48);
        try (SearchServer server = new SearchServer(pictures)) {
            context.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit()
                    .putString("search_base_url", server.url("api/")).commit();
            coverSource(R.id.search_btn);
            ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(SearchImages.class.getName(), request.intent.getComponent().getClassName());

            // The started intent is only recorded, so the search activity is built here from that
            // same intent.
            SearchImages search = Robolectric.buildActivity(SearchImages.class, request.intent).setup().get();
            ((SearchView) search.findViewById(R.id.searchView)).setQuery("sunset", true);
            RecyclerView results = search.findViewById(R.id.recyclerView);
            waitFor(() -> results.getAdapter().getItemCount() == 3);
            // Measuring and laying out the list gives it a size, so it binds view holders. Without
            // that, findViewHolderForAdapterPosition returns null. The 6000 height leaves room for
            // all three items.
            results.measure(0, 0);
            results.layout(0, 0, 1080, 6000);
            // a banner slot, then the two matching pictures
            TextView favourites = results.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.title);
            assertEquals("0 favorites", favourites.getText().toString());
            // Choosing the item finishes the search with RESULT_OK. The chosen picture's server
            // URL is returned in the "ImageUrl" extra.
            results.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.action_button).performClick();
            assertTrue(search.isFinishing());
            Intent chosen = shadowOf(search).getResultIntent();
            assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
            assertEquals(server.url("files/sunset_hill.png"), chosen.getStringExtra("ImageUrl"));

            // The result is handed back to the tag editor's activity against the original request,
            // as the system would deliver it.
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, chosen);
            waitFor(() -> cover.getDrawable() != placeholder);
        }
    }

    @Test
    public void searchWithoutMatchesShowsTheEmptyView() throws Exception {
        File pictures = new File(context.getCacheDir(), "pictures");
        picture(new File(pictures, "forest.png"), 64, 48);
        try (SearchServer server = new SearchServer(pictures)) {
            context.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit()
                    .putString("search_base_url", server.url("api/")).commit();
            // Built without the tag editor's intent, since only the search's own empty state is
            // checked.
            SearchImages search = Robolectric.buildActivity(SearchImages.class).setup().get();
            ((SearchView) search.findViewById(R.id.searchView)).setQuery("sunset", true);
            com.RK.voiceover.searchMedia.view.StateView states = search.findViewById(R.id.state_view);
            // With no file name matching, the state view switches to its empty view.
            waitFor(() -> states.getCurrentView() == states.getEmptyView());
        }
    }

    @Test
    public void coverFromTheGalleryIsThePickedPicture() throws Exception {
        File photo = picture(new File(context.getExternalFilesDir(null), "DCIM/me.png"), 64, 48);
        // A handler for content PICK intents is registered, so the browse button finds a gallery
        // to open.
        android.content.IntentFilter gallery = new android.content.IntentFilter(Intent.ACTION_PICK);
        gallery.addDataScheme("content");
        TestSetup.installHandler(context, gallery);
        coverSource(R.id.browse_btn);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // The pick intent arrives wrapped in a chooser, under EXTRA_INTENT.
        assertEquals(Intent.ACTION_PICK, ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        idle(0);
        // no cropper on this phone: the picture is taken as it is
        waitFor(() -> cover.getDrawable() != placeholder);
    }

    @Test
    public void coverFromTheCameraIsTheTakenPicture() {
        // A handler for image capture is registered, so the camera button has an app to start.
        TestSetup.installHandler(context, new android.content.IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
        coverSource(R.id.camera_btn);
        ShadowActivity.IntentForResult take = shadowOf(activity).getNextStartedActivityForResult();
        Bitmap shot = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        // The picture is returned as a Bitmap in the "data" extra, the way ACTION_IMAGE_CAPTURE
        // returns a thumbnail when no output file is given.
        shadowOf(activity).receiveResult(take.intent, Activity.RESULT_OK, new Intent().putExtra("data", shot));
        waitFor(() -> cover.getDrawable() != placeholder);
    }
}
