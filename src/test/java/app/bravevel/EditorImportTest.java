package app.bravevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.SearchView;

import com.RK.voiceover.AudioActivity;
import com.RK.voiceover.DeviceAudio;
import com.RK.voiceover.TestSetup;

import app.voiceover.AudioSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;

/** Editor import (key_audio_ops 3): device audio listed, searched, previewed, converted, edited. */
@RunWith(RobolectricTestRunner.class)
public class EditorImportTest {
    private Context context;
    private DeviceAudio media;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        TestSetup.initWorkManager(context);
        TestSetup.loadNativeLibraries();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        media = DeviceAudio.install();
        File music = new File(context.getExternalFilesDir(null), "Music");
        media.add(TestSetup.writeTone(new File(music, "morning.wav"), 2000, 1, 330), "Morning", "Ann", "Days");
        media.add(TestSetup.writeTone(new File(music, "evening.wav"), 1000, 2, 440), "Evening", "Bob", "Days");
    }

    @Test
    public void searchPreviewAndImportOpensTheEditorOnTheConvertedTrack() throws Exception {
        AudioActivity activity = Robolectric.buildActivity(AudioActivity.class,
                new Intent(context, AudioActivity.class).putExtra("key_audio_ops", 3)).setup().get();
        AudioPickerFragment picker = (AudioPickerFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("FRAGMENT_TAG_IMPORT");
        ListView list = picker.requireView().findViewById(com.RK.voiceover.R.id.list_files);
        waitForRows(list, 2);

        ((SearchView) picker.requireView().findViewById(com.RK.voiceover.R.id.search_bar)).setQuery("eve", false);
        waitForRows(list, 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("evening.wav"));

        java.util.List<android.media.MediaPlayer> players = new java.util.ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(players.get(0).isPlaying());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(activity);

        File vocal = new File(context.getCacheDir(), "rec_vocal.wav");
        assertEquals(vocal, AudioSession.getInstance().vocalFile);
        assertTrue(vocal.length() > 44100 * 4);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_TAG_EDITOR") instanceof BraveVelFragment);
    }

    private static void waitForRows(ListView list, int rows) throws InterruptedException {
        for (int i = 0; i < 200 && list.getAdapter().getCount() != rows; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(rows, list.getAdapter().getCount());
    }

    private static void idle(AudioActivity activity) throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
