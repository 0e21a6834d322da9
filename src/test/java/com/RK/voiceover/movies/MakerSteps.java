/*
 * Shared Robolectric steps for the movie maker tests, in three groups. The first drives the main
 * looper and the UI: idle and waitFor, looking up and tapping fragments, rows and dialogs, and
 * delivering the intents of started services. The second stages the device: a fresh process,
 * shared storage, a validated network, a premium purchase and the media store. The third makes and
 * measures real media files by running the ffmpeg and ffprobe tools, so those tools must be on the
 * PATH. Every UI step ends with idle(), so posted main-thread work has run before the next step or
 * assertion reads state.
 */
package com.RK.voiceover.movies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.RK.voiceover.WavAudioRecorder;

import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.StringJoiner;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** Steps that the movie makers' tests share: waiting, tapping, recording, and the test's media. */
public final class MakerSteps {

    private MakerSteps() {
    }

    /**
     * Runs everything queued on the paused main looper; each UI step below depends on it so
     * clicks, fragment transactions and posted callbacks have taken effect.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for work on other threads (up to 10 s). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The fragment the host shows under tag. */
    static Fragment shown(FragmentActivity host, String tag) {
        idle();
        // A fragment that is found but not yet resumed also fails, with the tag as the assertion
        // message.
        Fragment fragment = host.getSupportFragmentManager().findFragmentByTag(tag);
        assertTrue(tag, fragment != null && fragment.isResumed());
        return fragment;
    }

    /** Taps the view of the shown fragment, or of its dialog. */
    static void click(Fragment fragment, int id) {
        // A DialogFragment that built its dialog in onCreateDialog has no fragment view, so the
        // views are looked up in the dialog window's decor view. Plain fragments use getView(); a
        // missing id gives a NullPointerException, not an assertion failure.
        View root = fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null
                ? ((DialogFragment) fragment).getDialog().getWindow().getDecorView() : fragment.getView();
        root.findViewById(id).performClick();
        idle();
    }

    /** Taps the row at position of a list, laid out as on a phone. */
    static void clickRow(RecyclerView list, int position) {
        // A RecyclerView binds view holders only during layout, so it is measured and laid out at
        // 1080 x 1920 first. Without this, findViewHolderForAdapterPosition returns null for every
        // row.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    /** Types name into the latest dialog's field, and taps its positive button. */
    static void answerSaveDialog(int field, String name) {
        // Relies on Robolectric's record of the most recently shown AlertDialog, so the save
        // dialog must be the last one opened.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(field)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * What a new app process starts with (NewProcess), and Glide afresh, with its cache in this
     * test's folders. Shared storage, too, is as on a device: Robolectric puts the public folders
     * (Movies, ...) in external-files but names external-cache as their root.
     */
    static void freshProcess() throws Exception {
        // Order matters: the process state is reset and Glide torn down before storage is
        // repointed. The external storage root becomes the parent of the Movies public folder, so
        // code that resolves Movies from that root lands in the same folder.
        com.RK.voiceover.NewProcess.start();
        com.bumptech.glide.Glide.tearDown();
        File movies = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_MOVIES);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(movies.getParentFile().toPath());
    }

    /**
     * The device is online: WorkManager runs a download that needs a network only on a validated
     * one, which Robolectric's default network is not.
     */
    static void online(android.content.Context context) {
        android.net.ConnectivityManager manager = context.getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities capabilities = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // The capabilities are attached to the current active network, so this must run before
        // WorkManager evaluates its network constraint.
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    /** What the framework does after startForegroundService: the started intent reaches the service. */
    static void deliverStart(Application app, Service service) {
        // Drains every started-service intent Robolectric queued. Only intents with an action are
        // handed to onStartCommand, with flags 0 and start id 1; intents without an action are
        // consumed and dropped.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            if (i.getAction() != null) {
                service.onStartCommand(i, 0, 1);
            }
        }
        idle();
    }

    /**
     * Records a take on the screen: taps start, lets the service start on the sent intent, waits
     * for 2 s of sound, taps stop.
     */
    static void recordTake(Application app, Service service, Fragment screen,
                           int start, int stop) throws Exception {
        // Order matters: the start tap queues the service intent, deliverStart runs it, and only
        // then does the recorder write rec_vocal.wav, which must pass 2 s before stop is tapped.
        click(screen, start);
        deliverStart(app, service);
        recordTwoSeconds(new File(app.getCacheDir(), "rec_vocal.wav"));
        click(screen, stop);
    }

    /**
     * For each {opener, sheet tag, apply button}: opens the sheet, applies it, and checks that the
     * session's track is then a new audio file.
     */
    static void applySheets(FragmentActivity host, java.util.function.Consumer<Object> open, Object[][] sheets)
            throws Exception {
        // Each row is {argument for open, fragment tag as String, apply button id as Integer}; the
        // casts fail if the row is built otherwise.
        for (Object[] sheet : sheets) {
            // The active file before the sheet opens must be non-null, because the wait below
            // calls equals on it.
            File before = app.voiceover.AudioSession.getActiveFile();
            open.accept(sheet[0]);
            click(shown(host, (String) sheet[1]), (Integer) sheet[2]);
            // Waits until the session points at a different file, then checks with ffprobe that it
            // holds exactly one audio stream; the sheet's tag is the failure message.
            waitFor(() -> !before.equals(app.voiceover.AudioSession.getActiveFile()));
            assertEquals((String) sheet[1], "audio", streams(app.voiceover.AudioSession.getActiveFile()));
        }
    }

    /** The user's purchase, restored on the launcher's premium screen. */
    static void premiumUser() {
        // The purchase is set only while the launcher's restore button is tapped, then cleared, so
        // later billing queries see no purchase.
        com.android.billingclient.api.BillingClient.setPurchaseForTest("remove_voiceover_ads");
        com.RK.voiceover.LauncherActivity launcher =
                org.robolectric.Robolectric.buildActivity(com.RK.voiceover.LauncherActivity.class).setup().get();
        // Switches the launcher to the premium screen's fragment tag before the restore button is
        // looked up in it.
        launcher.setName("FRG_TAG_PREMIUM");
        idle();
        launcher.findViewById(com.RK.voiceover.R.id.restore_purchase).performClick();
        idle();
        com.android.billingclient.api.BillingClient.setPurchaseForTest(null);
    }

    /**
     * Taps the share icon of a showroom's target (0: the last, "More"; 1: the one before) and
     * checks that the chooser sends the movie through the app's FileProvider; returns what it sends.
     */
    static Intent share(FragmentActivity host, RecyclerView targets, int icon, int fromEnd, File movie) throws Exception {
        // Clears earlier started activities so the next started activity read below is the chooser
        // this tap opens.
        shadowOf(host).clearNextStartedActivities();
        targets.measure(0, 0);
        targets.layout(0, 0, 1080, 300);
        // Position counts from the end: with 5 targets, fromEnd 0 taps position 4 and fromEnd 1
        // taps position 3.
        targets.findViewHolderForAdapterPosition(targets.getAdapter().getItemCount() - 1 - fromEnd).itemView
                .findViewById(icon).performClick();
        Intent send = shadowOf(host).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        android.net.Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.RK.voiceover.provider", shared.getAuthority());
        // Reading the shared URI back through the content resolver proves the provider maps it to
        // the whole movie, byte for byte in length.
        assertEquals(movie.length(), host.getContentResolver().openInputStream(shared).readAllBytes().length);
        return send;
    }

    /** Waits until the recorder has written more than 2 s (Robolectric's microphone gives silence at once). */
    static void recordTwoSeconds(File take) throws InterruptedException {
        // 44 is the WAV header and 176400 is the bytes per second that the doc comment's 2 s
        // implies, so the file must exceed 352844 bytes.
        waitFor(() -> take.length() > 44 + 2 * 176400);
    }

    /**
     * The device's media store (MediaStoreProvider) with the files, in order: pictures in the
     * images collection, the others as the scanner would index them. The gallery hands back
     * content://media/external/KIND/media/ID, where ID is the file's place in the order (from 1).
     */
    static void mediaStore(File... files) {
        com.RK.voiceover.MediaStoreProvider store = com.RK.voiceover.MediaStoreProvider.install();
        for (File file : files) {
            // Only .png files go into the images collection, through insert with a _data path.
            // Every other file goes through add with its name, and each file's ID is its position
            // in the argument list.
            if (file.getName().endsWith(".png")) {
                android.content.ContentValues values = new android.content.ContentValues();
                values.put("_data", file.getPath());
                store.insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                // In the movie maker setup the order is clip, film, song, so the film is
                // video/media/2.
                store.add(file, file.getName(), 1);
            }
        }
    }

    /** A 64 x 64 picture, half colour, half white, as gif, png or jpg. */
    public static File picture(File file, Color colour) throws Exception {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                // Columns 0 to 31 take the colour and 32 to 63 are white, on every row.
                image.setRGB(x, y, (x < 32 ? colour : Color.WHITE).getRGB());
            }
        }
        file.getParentFile().mkdirs();
        String name = file.getName();
        // The format name is the text after the last dot, e.g. "scene.png" gives "png"; with no
        // dot the whole name is used.
        ImageIO.write(image, name.substring(name.lastIndexOf('.') + 1), file);
        return file;
    }

    /** A movie (test pattern and tone, or no sound) of the given seconds, made with the ffmpeg tool. */
    public static File movie(File movie, int seconds, boolean sound) throws Exception {
        movie.getParentFile().mkdirs();
        // -y overwrites an existing output, so a test can remake a file in place. testsrc gives a
        // 64 x 64, 10 fps pattern lasting the given seconds.
        java.util.List<String> command = new java.util.ArrayList<>(java.util.Arrays.asList("ffmpeg", "-v", "error",
                "-y", "-f", "lavfi", "-i", "testsrc=size=64x64:rate=10:duration=" + seconds));
        if (sound) {
            // The optional second input is a 330 Hz sine of the same length, encoded as AAC;
            // without it the file has only a video stream.
            command.addAll(java.util.Arrays.asList("-f", "lavfi", "-i", "sine=f=330:duration=" + seconds, "-c:a", "aac"));
        }
        command.addAll(java.util.Arrays.asList("-c:v", "libx264", "-pix_fmt", "yuv420p", movie.getPath()));
        // inheritIO sends ffmpeg's errors to the test output, and a nonzero exit fails the
        // assertion.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
        return movie;
    }

    /** The types of the file's streams in order, e.g. "video,audio". */
    public static String streams(File file) throws Exception {
        // With csv=p=0, ffprobe prints one codec_type per line with no key, e.g. "video" then
        // "audio".
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_type",
                "-of", "csv=p=0", file.getPath()).start();
        StringJoiner types = new StringJoiner(",");
        // The whole output is read before waitFor, so the process cannot block on a full pipe; an
        // unreadable file gives an empty string.
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            for (String line = r.readLine(); line != null; line = r.readLine()) {
                types.add(line.trim());
            }
        }
        p.waitFor();
        return types.toString();
    }

    /** The loudest sample of an audio file in dB, as ffmpeg's volumedetect finds it (-91 for silence). */
    static double maxVolume(File file) throws Exception {
        // ffmpeg writes the volumedetect report to stderr, so stderr is merged into the stream
        // that is read.
        Process p = new ProcessBuilder("ffmpeg", "-v", "info", "-i", file.getPath(), "-af", "volumedetect",
                "-f", "null", "-").redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        // The capture allows a minus sign, digits, dots and the letters of "inf", so a reading
        // such as "-inf" also matches.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("max_volume: (-?[0-9.inf]+) dB").matcher(out);
        assertTrue(out, m.find());
        // An infinite reading maps to -1000, below any finite level. The full ffmpeg output is the
        // failure message when no max_volume line appears.
        return m.group(1).contains("inf") ? -1000 : Double.parseDouble(m.group(1));
    }

    /** The duration of a media file in milliseconds, as ffprobe reads it. */
    static long durationMs(File file) throws Exception {
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "csv=p=0", file.getPath()).start();
        // ffprobe prints the duration in seconds, e.g. "3.000000", which becomes 3000; the cast
        // truncates any fraction of a millisecond.
        String out = new String(p.getInputStream().readAllBytes()).trim();
        p.waitFor();
        return (long) (Double.parseDouble(out) * 1000);
    }
}
