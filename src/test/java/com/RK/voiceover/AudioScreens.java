/*
 * Drives the app's AudioActivity screens inside a Robolectric test the way a user would. A test
 * calls prepare first, and goOnline where work needs a network. It then starts the activity with
 * start, reaches a fragment with screen, and acts on it by sliding bars, answering the track
 * picker or clicking popup rows. Every action ends by running the main looper, so that work it
 * posted has landed before the test looks. idle and waitFor are the shared clock: they alternate
 * draining the main looper with real sleeps, so that background threads can post back. endSession
 * resets the editor's static state, so the next test in the same JVM starts clean.
 */
package com.RK.voiceover;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

/** Starts AudioActivity as the launcher does, and waits for what its screens do off the main thread. */
public final class AudioScreens {

    private AudioScreens() {
    }

    /** The device is online: its active network reaches the internet, as WorkManager's CONNECTED asks. */
    public static void goOnline(Context context) {
        android.net.ConnectivityManager manager = context.getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities online = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        // Both capabilities go on one object, which is then attached to whichever network the same
        // manager reports as active.
        shadowOf(online).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(online).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), online);
    }

    /**
     * The test's phone: a new process (NewProcess), WorkManager in test mode, the natives loaded,
     * and players that open any file (as 3 s of audio) and are listed in players.
     */
    public static void prepare(Context context, java.util.List<android.media.MediaPlayer> players)
            throws ReflectiveOperationException {
        // Order matters: the process statics are cleared before WorkManager gets its delegate and
        // before the native code or any activity runs.
        NewProcess.start();
        TestSetup.initWorkManager(context);
        TestSetup.loadNativeLibraries();
        // Every source gets a 3000 ms duration and no preparation delay (the second argument), so
        // any path the screens hand to a player opens as a 3 s clip.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
                source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 0));
        // Players the screens create internally are appended to the caller's list, which keeps
        // growing for the whole test.
        org.robolectric.shadows.ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /**
     * Ends the test's session as closing the app would: the statics that the editor's screens
     * leave set (the record and session states, the files, levels and volumes of a mix, the
     * microphone gain) are cleared, so that the next test starts as a new process does.
     */
    public static void endSession() {
        // Each assignment returns a static to the value the next test expects to find. A new
        // static that the screens set must be reset here too, or it leaks into the next test run
        // in the same JVM.
        app.voiceover.VoiceOverUtils.setRecordState(0);
        com.RK.voiceover.lantazo.utils.LantazoUtils.setLantaZoSessionState(0);
        com.RK.voiceover.symphony.utils.SymphonyUtils.setSymphonySelvodorSessionState(0);
        mixer.AudioMixState.reset();
        mixer.AudioMixState.active = false;
        mixer.AudioMixState.hasBackgroundTrack = false;
        app.voiceover.AudioSession.resetFiles();
        // These fields live on the singleton instance, not on the class, so they are cleared
        // through getInstance().
        app.voiceover.AudioSession.getInstance().currentTrack = null;
        app.voiceover.AudioSession.getInstance().backupFile = null;
        app.voiceover.AudioSession.getInstance().tempFile = null;
        app.voiceover.AudioSession.frameCount = 0;
        app.voiceover.AudioSession.fadeOut = 0;
        app.voiceover.AudioSession.defaultPivotX = 0.5f;
        app.voiceover.AudioSession.defaultPivotY = 0.5f;
        app.voiceover.AudioSessionState.getInstance().progress = 0;
    }

    /** Indexes a track as the media scanner would, with the artist the pickers show. */
    public static void addTrack(MediaStoreProvider media, java.io.File file, String title, String artist) {
        // Every track gets dateAdded 0. add writes no artist, so a second update matches the row
        // by its absolute path and sets it.
        media.add(file, title, 0);
        android.content.ContentValues tags = new android.content.ContentValues();
        tags.put("artist", artist);
        // The update goes through the audio collection, so it reaches only audio rows; a .mp4
        // indexed as video keeps no artist.
        media.update(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, tags, "_data = ?",
                new String[] {file.getAbsolutePath()});
    }

    /** AudioActivity started with the key_audio_ops the launcher sends for a tool. */
    public static AudioActivity start(Context context, int audioOps) {
        // setup() takes the activity through create, start, resume and visible; the key_audio_ops
        // extra selects which tool's first screen it shows.
        return Robolectric.buildActivity(AudioActivity.class,
                new Intent(context, AudioActivity.class).putExtra("key_audio_ops", audioOps)).setup().get();
    }

    /** The screen shown under tag. */
    public static Fragment screen(AudioActivity activity, String tag) {
        // Fragment transactions committed during setup wait on the main looper, so draining it
        // first lets the tag lookup see them. The result is null when no fragment carries tag.
        idle(0);
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Moves a seek bar to progress with a tap, as the user does (its listener hears fromUser). */
    public static void slide(android.widget.SeekBar bar, int progress) {
        // Touch handling needs a laid-out bar with a width; the fixed 1000 px layout makes the
        // mapping from position to progress predictable.
        bar.layout(0, 0, 1000, 40);
        int width = 1000 - bar.getPaddingLeft() - bar.getPaddingRight();
        // Worked: with no padding, min 0, max 100 and progress 25, x = 0 + 1000 * 25 / 100 = 250.
        // The float cast keeps fractional positions.
        float x = bar.getPaddingLeft() + width * (progress - bar.getMin()) / (float) (bar.getMax() - bar.getMin());
        long t = android.os.SystemClock.uptimeMillis();
        // A down and an up at the same x, 10 ms apart, make a tap that sets progress from x.
        bar.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, 20, 0));
        bar.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10, android.view.MotionEvent.ACTION_UP, x, 20, 0));
    }

    /** The seek bar in the row of a sheet whose name reads name, as the user finds it. */
    public static android.widget.SeekBar barNamed(android.view.View sheet, String name) {
        // A TextView whose text equals name exactly is the label. The first SeekBar among its
        // parent's children is returned; if that parent holds none, the search goes on below.
        if (sheet instanceof android.widget.TextView && name.equals(((android.widget.TextView) sheet).getText().toString())) {
            android.view.ViewGroup row = (android.view.ViewGroup) sheet.getParent();
            for (int i = 0; i < row.getChildCount(); i++) {
                if (row.getChildAt(i) instanceof android.widget.SeekBar) {
                    return (android.widget.SeekBar) row.getChildAt(i);
                }
            }
        }
        // Depth-first over the children in order, so the first matching label in layout order
        // wins; null when nothing under sheet matches.
        for (int i = 0; sheet instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) sheet).getChildCount(); i++) {
            android.widget.SeekBar bar = barNamed(((android.view.ViewGroup) sheet).getChildAt(i), name);
            if (bar != null) {
                return bar;
            }
        }
        return null;
    }

    /** The user's purchase of sku, restored on the launcher's premium screen. */
    public static void restorePurchase(String sku) {
        // The purchase is set before the launcher is built, so the restore click finds it, and
        // cleared afterwards, so later tests see none.
        com.android.billingclient.api.BillingClient.setPurchaseForTest(sku);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The idle lets the switch to the premium screen commit before findViewById looks for the
        // restore button.
        launcher.setName("FRG_TAG_PREMIUM");
        idle(0);
        launcher.findViewById(R.id.restore_purchase).performClick();
        idle(0);
        com.android.billingclient.api.BillingClient.setPurchaseForTest(null);
    }

    /**
     * Answers the track picker the screen has just started (vo_track_selection) by tapping the row
     * titled title, and hands its result back to the screen.
     */
    public static void pickTrack(AudioActivity activity, String title) {
        // Takes the latest startActivityForResult from the activity, and builds the picker from
        // that same intent, so it sees the extras the screen sent.
        org.robolectric.shadows.ShadowActivity.IntentForResult request =
                shadowOf(activity).getNextStartedActivityForResult();
        vo_track_selection picker = Robolectric.buildActivity(vo_track_selection.class, request.intent).setup().get();
        android.widget.ListView rows = picker.findViewById(R.id.track_selection_list);
        // The ListView creates its rows only once measured and laid out; at 2000 px tall, only
        // rows that fit are searched.
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 2000);
        for (int i = 0; i < rows.getChildCount(); i++) {
            android.widget.TextView row = rows.getChildAt(i).findViewById(R.id.track_row_title);
            if (title.equals(row.getText().toString())) {
                // The loop goes on after a match, so a second row with the same title is clicked
                // too.
                rows.performItemClick(rows.getChildAt(i), i, i);
            }
        }
        // The tap must have finished the picker. Its result code and intent are then delivered to
        // the activity under the original request.
        assertTrue(picker.isFinishing());
        shadowOf(activity).receiveResult(request.intent, shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
        idle(0);
    }

    /** Clicks the row titled title in the popup menu on screen (the windows the window manager holds). */
    public static void clickPopupItem(String title) throws ReflectiveOperationException {
        // WindowManagerGlobal is hidden API, so it is reached by reflection. Its root views
        // include popup windows, which are not part of the activity's view tree.
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        Object windows = global.getMethod("getInstance").invoke(null);
        for (String name : (String[]) global.getMethod("getViewRootNames").invoke(windows)) {
            android.widget.ListView list = findList((android.view.View) global.getMethod("getRootView", String.class)
                    .invoke(windows, name));
            // An item matches when its String.valueOf equals title. getView builds a fresh row to
            // pass as the clicked view. Only the first ListView of each window is searched.
            for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
                if (title.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                    list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                    idle(0);
                    return;
                }
            }
        }
        throw new AssertionError("no popup item " + title);
    }

    /**
     * Depth-first; returns the first ListView at or under view, or null.
     */
    private static android.widget.ListView findList(android.view.View view) {
        if (view instanceof android.widget.ListView) {
            return (android.widget.ListView) view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            android.widget.ListView list = findList(((android.view.ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    /** Runs the main looper, lets other threads work for millis, and runs it again. */
    public static void idle(int millis) {
        // The main looper is paused in these tests, and idle runs everything queued. The sleep
        // gives worker threads real time, and the second idle runs what they posted back; idle(0)
        // is two drains in a row.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt fails the test instead of being swallowed.
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles until done holds, for at most about five seconds. */
    public static void waitFor(BooleanSupplier done) {
        // 500 rounds of idle(10) give at least 5 s of sleeping, plus looper work. The final assert
        // checks done once more and fails the test if it still does not hold.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idle(10);
        }
        assertTrue(done.getAsBoolean());
    }
}
