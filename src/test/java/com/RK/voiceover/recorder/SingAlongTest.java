package com.RK.voiceover.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.RK.voiceover.AudioActivity;
import com.RK.voiceover.R;
import com.RK.voiceover.TestSetup;
import com.RK.voiceover.WavAudioRecorder;
import com.RK.voiceover.lantazo.service.LantaZoService;
import com.RK.voiceover.lantazo.utils.LantazoUtils;

import app.ui.LantaZoEditorFragment;
import app.ui.TrackPickerFragment;
import app.voiceover.AudioSession;
import mixer.AudioMixState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The sing-along (key_audio_ops 1): app.ui.LantazoFragment over LantaZoService. */
@RunWith(RobolectricTestRunner.class)
public class SingAlongTest {
    private RecorderKit kit;
    private AudioActivity activity;
    private View screen;
    private File alpha;
    private File beta;

    @Before
    public void setUp() throws Exception {
        LantazoUtils.setLantaZoSessionState(0);
        AudioMixState.reset();
        AudioMixState.active = false;
        AudioMixState.stopOnKaraoke = AudioMixState.saveOnKaraoke = false;
        AudioMixState.continueOnKaraoke = true;
        AudioActivity.headsetConnected = false;
        AudioSession.resetFiles();
        kit = new RecorderKit(LantaZoService.class);
        File music = new File(kit.app.getExternalFilesDir(null), "Music");
        alpha = TestSetup.writeTone(new File(music, "alpha.wav"), 3000, 2, 220);
        beta = TestSetup.writeTone(new File(music, "beta.wav"), 3000, 2, 330);
        File broken = new File(music, "broken.mp3");
        Files.write(broken.toPath(), "not audio".getBytes());
        DeviceAudio store = Robolectric.setupContentProvider(DeviceAudio.class, "media");
        store.add(1, alpha, "Alpha");
        store.add(2, beta, "Beta");
        store.add(3, broken, "Broken");
        activity = kit.start(1);
        screen = kit.shown(activity, "FRAGMENT_TAG_SA_RECORDER").getView();
    }

    @After
    public void tearDown() throws Exception {
        kit.release();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        kit.idle();
    }

    /** The import button, then the device's tracks as the picker lists them. */
    private ListView openPicker() throws InterruptedException {
        click(R.id.import_btn);
        ListView list = kit.shown(activity, "FRAGMENT_TAG_SA_IMPORT").getView().findViewById(R.id.tracks_list_view);
        return rows(list, 3);
    }

    /** Waits for the loader's cursor, and lays the list out. */
    private ListView rows(ListView list, int count) throws InterruptedException {
        for (int i = 0; i < 200 && list.getChildCount() != count; i++) {
            Thread.sleep(10);
            kit.idle();
            list.measure(0, 0);
            list.layout(0, 0, 1080, 1920);
        }
        assertEquals(count, list.getChildCount());
        return list;
    }

    /** Picks the list's row, previews it and hands it to the recorder. */
    private View pick(ListView list, int row) {
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        View picker = kit.shown(activity, "FRAGMENT_TAG_SA_IMPORT").getView();
        picker.findViewById(R.id.tracks_list_select_button).performClick();
        kit.idle();
        return picker;
    }

    @Test
    public void aPickedTrackIsPreviewedCheckedAndHandedToTheRecorder() throws Exception {
        ListView list = openPicker();
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        View picker = kit.shown(activity, "FRAGMENT_TAG_SA_IMPORT").getView();
        assertEquals("Alpha", ((TextView) picker.findViewById(R.id.home_title)).getText().toString());
        Button play = picker.findViewById(R.id.play);
        play.performClick();
        kit.idle();
        assertEquals(kit.app.getString(R.string.action_stop), play.getText().toString());
        play.performClick();
        assertEquals(kit.app.getString(R.string.action_play), play.getText().toString());

        SearchView search = picker.findViewById(R.id.search_view);
        search.setQuery("bro", false);
        list.performItemClick(rows(list, 1).getChildAt(0), 0, list.getItemIdAtPosition(0));
        picker.findViewById(R.id.tracks_list_select_button).performClick();
        kit.idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("Background Import"));
        assertEquals(null, AudioMixState.karaokeFile);

        search.setQuery("", false);
        pick(rows(list, 3), 0);
        assertEquals(alpha, AudioMixState.karaokeFile);
        assertTrue(AudioMixState.active);
        screen = kit.shown(activity, "FRAGMENT_TAG_SA_RECORDER").getView();
        assertEquals("alpha.wav", ((TextView) screen.findViewById(R.id.file_title)).getText().toString());
        File karaoke = new File(kit.app.getCacheDir(), "karaoke.wav");
        for (int i = 0; i < 100 && karaoke.length() < 44 + 3 * 176400; i++) {
            Thread.sleep(20);
            kit.idle();
        }
        assertTrue(karaoke.length() >= 44 + 3 * 176400 * 9 / 10);
    }

    @Test
    public void singingOverTheTrackRecordsAndMixesTheVocalForTheEditor() throws Exception {
        pick(openPicker(), 1);
        screen = kit.shown(activity, "FRAGMENT_TAG_SA_RECORDER").getView();
        kit.app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        click(R.id.start);
        assertEquals(1, LantazoUtils.getLantaZoSessionState());
        assertTrue(players.get(0).isPlaying());
        kit.record(1500);
        click(R.id.pause);
        assertEquals(2, LantazoUtils.getLantaZoSessionState());
        assertFalse(players.get(0).isPlaying());
        click(R.id.start);
        assertEquals(1, LantazoUtils.getLantaZoSessionState());
        kit.record(1500);
        click(R.id.release);
        File mix = new File(kit.app.getCacheDir(), "sa_mix.wav");
        assertTrue(mix.length() > 44 + 176400);
        assertEquals(mix, AudioMixState.mixedTrack);
        assertEquals(new File(kit.app.getCacheDir(), "rec_vocal.wav"), AudioMixState.recordedTrack);
        assertTrue(kit.shown(activity, "FRAGMENT_TAG_SA_EDITOR") instanceof LantaZoEditorFragment);
    }

    /** A picked track, as the picker leaves it (the decoded copy beside it in the cache). */
    private void picked() throws Exception {
        AudioMixState.karaokeFile = beta;
        AudioMixState.active = true;
        Files.copy(beta.toPath(), new File(kit.app.getCacheDir(), "karaoke.wav").toPath());
    }

    @Test
    public void theSettingsAreStoredAndStopAtTheEndOfTheTrackEndsTheTake() throws Exception {
        picked();
        click(R.id.restart);
        View settings = kit.shown(activity, "FRAGMENT_LANTAZO_SETTINGS").getView();
        ((RadioButton) settings.findViewById(R.id.mp3_button)).performClick();
        ((RadioButton) settings.findViewById(R.id.low_quality)).performClick();
        ((RadioButton) settings.findViewById(R.id.microphone_source)).performClick();
        SeekBar volume = settings.findViewById(R.id.audio_volume_seek_bar);
        shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 79, true);
        ((RadioButton) settings.findViewById(R.id.stop_on_end)).performClick();
        SharedPreferences prefs = kit.app.getSharedPreferences("PREFERENCE", 0);
        assertEquals(2, prefs.getInt("FileFormat", 0));
        assertEquals(64000, prefs.getInt("key_audio_quality", 0));
        assertEquals(1, prefs.getInt("key_audio_source", 0));
        assertEquals(0.8f, AudioMixState.backgroundVolume, 0.001f);
        assertTrue(AudioMixState.stopOnKaraoke);
        settings.findViewById(R.id.show_main_menu).performClick();
        kit.idle();
        screen = kit.shown(activity, "FRAGMENT_TAG_SA_RECORDER").getView();
        click(R.id.start);
        kit.record(2500);
        kit.idleFor(3100);
        assertTrue(kit.shown(activity, "FRAGMENT_TAG_SA_EDITOR") instanceof LantaZoEditorFragment);
        assertEquals(new File(kit.app.getCacheDir(), "rec_vocal.wav"), AudioMixState.recordedTrack);
    }

    @Test
    public void aPausedTakeIsDeletedOnConfirmation() throws Exception {
        picked();
        click(R.id.start);
        kit.record(1000);
        click(R.id.pause);
        click(R.id.pause);
        kit.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, LantazoUtils.getLantaZoSessionState());
        LantaZoService service = kit.service(LantaZoService.class);
        assertEquals(WavAudioRecorder.State.REC_RELEASED, service.getRecorderState());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /** The device's media store: the audio table that the picker's loader queries, with its SQL. */
    public static final class DeviceAudio extends ContentProvider {
        private final SQLiteDatabase db = SQLiteDatabase.create(null);

        @Override
        public boolean onCreate() {
            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, artist TEXT,"
                    + " album TEXT, is_ringtone INTEGER, is_alarm INTEGER, is_notification INTEGER,"
                    + " is_music INTEGER, album_id INTEGER, title_key TEXT)");
            return true;
        }

        void add(int id, File file, String title) {
            ContentValues row = new ContentValues();
            row.put("_id", id);
            row.put("_data", file.getAbsolutePath());
            row.put("title", title);
            row.put("artist", "Artist");
            row.put("album", "Album");
            row.put("is_music", 1);
            row.put("album_id", id);
            row.put("title_key", title.toLowerCase());
            db.insert("audio", null, row);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return db.query("audio", projection, selection, args, null, null, order);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
