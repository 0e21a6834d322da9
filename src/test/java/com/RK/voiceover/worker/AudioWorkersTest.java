/*
 * Runs each audio worker end to end through WorkManager on tones the test writes, then reads back
 * the WAV it produced and compares it with the input over time windows. setUp gets WorkManager and
 * the native libraries ready, then writes the 3 s input tone into the cache dir. run enqueues one
 * request, drains the main looper and requires SUCCEEDED. segment, filter and mix build the input
 * keys that all callers share. Several tests first set static fields of PreviewState, AudioSession
 * or AudioMixState, which the workers then run with, and Wav and probe inspect the results.
 */
package com.RK.voiceover.worker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.media.MediaFormat;
import android.os.Looper;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.RK.voiceover.SPOperation;
import com.RK.voiceover.TestSetup;

import app.voiceover.AppConstants;
import app.voiceover.AudioSession;
import app.voiceover.FavoritesDb;
import app.voiceover.PreviewState;
import app.voiceover.StorageDirectories;

import mixer.AudioMixState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The audio workers, each enqueued through WorkManager with the input the screens give it, running
 * the natives of SPOperation (stubs/native) on a tone the test writes.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioWorkersTest {
    private Context context;
    /**
     * The app's cache dir; every input and output file of these tests is created here, so paths
     * stay inside the sandbox Robolectric gives the application.
     */
    private File cache;
    /** 3 s of 440 Hz, stereo. */
    private File tone;

    /**
     * WorkManager must be initialised before any run call enqueues, and the native libraries must
     * be loaded before a worker or a direct SPOperation call reaches them; the tone is written
     * again before every test.
     */
    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        TestSetup.initWorkManager(context);
        TestSetup.loadNativeLibraries();
        cache = context.getCacheDir();
        tone = TestSetup.writeTone(new File(cache, "tone.wav"), 3000, 2, 440);
    }

    /**
     * Decoder type 0 decodes the whole file and type 1 stops at key_decode_till, in ms: a 3 s mono
     * tone gives a 3 s stereo 44100 Hz WAV, and stopping at 1000 gives 1.0 s.
     */
    @Test
    public void decoderWritesStereoWavWholeOrUpToATime() throws Exception {
        File mono = TestSetup.writeTone(new File(cache, "mono.wav"), 3000, 1, 440);
        File whole = new File(cache, "whole.wav");
        File head = new File(cache, "head.wav");
        run(WAVDecoder.class, new Data.Builder().putString("key_in put_path", mono.getPath())
                .putString("key_output_path", whole.getPath()).putInt("key_audio_decoder_type", 0).build());
        run(WAVDecoder.class, new Data.Builder().putString("key_in put_path", mono.getPath())
                .putLong("key_decode_till", 1000).putString("key_output_path", head.getPath())
                .putInt("key_audio_decoder_type", 1).build());

        Wav w = Wav.read(whole);
        assertEquals(2, w.channels);
        assertEquals(44100, w.rate);
        assertEquals(3.0, w.seconds(), 0.01);
        assertEquals(1.0, Wav.read(head).seconds(), 0.01);
    }

    /**
     * The native decoder returns -1 for a four-byte file, so the worker has to fall back to the
     * platform extractor and codec, which the shadows here feed with 1 s of PCM.
     */
    @Test
    public void decoderFallsBackToMediaCodecWhenTheNativeRefuses() throws Exception {
        // A file the native decoder cannot read, that the platform extractor and codec can.
        File odd = new File(cache, "odd.bin");
        Files.write(odd.toPath(), new byte[] {1, 2, 3, 4});
        // Skips the 44-byte canonical WAV header and takes 88200 bytes, which as mono 16-bit
        // samples at 44100 Hz is exactly 1 s, matching the 1,000,000 µs duration set on the
        // format.
        byte[] pcm = Arrays.copyOfRange(Files.readAllBytes(tone.toPath()), 44, 44 + 44100 * 2);
        MediaFormat format = MediaFormat.createAudioFormat("audio/mpeg", 44100, 1);
        format.setLong(MediaFormat.KEY_DURATION, 1_000_000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(odd.getPath()), format, pcm);
        // A decoder that copies each input buffer to the output unchanged, with 8192 for both
        // buffer sizes, so the decoded PCM is just the bytes given to the extractor.
        ShadowMediaCodec.addDecoder("audio/mpeg", new ShadowMediaCodec.CodecConfig(8192, 8192,
                (in, out) -> out.put(in)));
        File out = new File(cache, "fallback.wav");

        run(WAVDecoder.class, new Data.Builder().putString("key_in put_path", odd.getPath())
                .putString("key_output_path", out.getPath()).putInt("key_audio_decoder_type", 0).build());

        // Checked alongside the output to prove that the native path really refuses this file, so
        // the 1 s result can only have come through the fallback.
        assertEquals(-1, SPOperation.AudioFullDecoder(odd.getPath(), new File(cache, "x.wav").getPath()));
        assertEquals(1.0, Wav.read(out).seconds(), 0.1);
    }

    /**
     * Every effect id from 0 to 9 runs on the 1–2 s segment: the length must stay 3 s, samples
     * before 0.9 s must match the tone exactly, and inside 1.1–1.9 s some sample must differ by
     * more than 1000. The windows stop 0.1 s short of the segment edges, so only samples clearly
     * outside or inside it are compared.
     */
    @Test
    public void voiceEffectsChangeOnlyTheSegment() throws Exception {
        for (int id = 0; id <= 9; id++) {
            File out = new File(cache, "effect" + id + ".wav");
            run(AudioEffectProcessor.class, segment(1000, 2000).putInt("key_effect_id", id)
                    .putBoolean("key_generate_preview", false).putString("key_output_path", out.getPath()).build());
            Wav w = Wav.read(out);
            assertEquals("effect " + id, 3.0, w.seconds(), 0.05);
            assertEquals("effect " + id, 0, w.maxDifference(Wav.read(tone), 0, 0.9));
            assertTrue("effect " + id, w.maxDifference(Wav.read(tone), 1.1, 1.9) > 1000);
        }
    }

    /**
     * Filter ids run with the PreviewState values set first; each output must stay near 3 s, with
     * a 0.1 s tolerance, and must differ by more than 500 somewhere inside 1.2–1.8 s, a window
     * narrower than in the effect test.
     */
    @Test
    public void filtersApplyTheScreensSettings() throws Exception {
        // The values the effect screens write (app.bravevel.EffectsFragment and the sheets).
        PreviewState.maxDuration = 70;
        PreviewState.smoothing = 0.4f;
        PreviewState.gainOffset = 1;
        PreviewState.bandLevels = new int[] {12, -12, 6, 0, -6};
        PreviewState.peakCount = 2;
        PreviewState.attackRate = 0.5f;
        PreviewState.releaseRate = 0.6f;
        PreviewState.highThreshold = 0.8f;
        PreviewState.maxGain = 1;
        PreviewState.decayFactor = 0.3f;
        PreviewState.bufferIndex = 5;
        PreviewState.midpoint = 2;
        PreviewState.balance = 5;
        PreviewState.scaleFactor = 0.5f;
        PreviewState.startOffset = -20;
        PreviewState.endOffset = 8;
        PreviewState.lowThreshold = 0.1f;
        PreviewState.minLevel = -20;
        PreviewState.unityGain = 1;
        PreviewState.epsilon = 0.01f;
        PreviewState.zeroLevel = -12;
        PreviewState.ceilingLevel = -3;
        PreviewState.dampening = 0.5f;
        // echo, EQ, auto-tune, reverb, pitch, flanger, compressor, limiter
        for (int id : new int[] {0, 1, 2, 4, 5, 6, 8, 9}) {
            // Each id writes its own filter<id>.wav, so results from earlier ids in the loop are
            // not overwritten.
            File out = filter(id, 1000, 2000);
            Wav w = Wav.read(out);
            // an echo or reverb may ring on past the segment
            assertEquals("filter " + id, 3.0, w.seconds(), 0.1);
            assertTrue("filter " + id, w.maxDifference(Wav.read(tone), 1.2, 1.8) > 500);
        }
    }

    /**
     * Filter 3 must halve the peak inside the segment and leave it unchanged after, filter 11 must
     * zero it, and filter 7 must shorten the file: 3 s with the 1 s segment played in 0.5 s gives
     * 2.0 + 0.5 = 2.5 s.
     */
    @Test
    public void gainMuteAndTempoWorkOnTheSegment() throws Exception {
        PreviewState.maxTracks = 5;
        Wav half = Wav.read(filter(3, 1000, 2000));
        Wav muted = Wav.read(filter(11, 1000, 2000));
        // Set only after the gain and mute runs, so only the tempo run that follows sees this
        // value.
        PreviewState.fadeLevel = 2;
        Wav fast = Wav.read(filter(7, 1000, 2000));

        Wav in = Wav.read(tone);
        // Compared at the peak with a tolerance of 100 because halving a sample can round either
        // way.
        assertEquals(in.peak(1.1, 1.9) / 2, half.peak(1.1, 1.9), 100);
        assertEquals(in.peak(2.1, 2.9), half.peak(2.1, 2.9));
        // 1.01–1.99 s sits just inside the segment, so every sample there must be exactly zero.
        assertEquals(0, muted.peak(1.01, 1.99));
        assertEquals(in.peak(0, 0.9), muted.peak(0, 0.9));
        assertEquals(2.5, fast.seconds(), 0.05);
    }

    /**
     * Mixer type 0 lays the 2 s music over the track from its start, type 1 only over 1–2 s, and
     * type 2 from 2.5 s with no end (-1). The track is 3 s long, so the music starting at 2.5 s
     * runs on to 2.5 + 2 = 4.5 s, and the output grows to that length.
     */
    @Test
    public void mixerMixesFullInASegmentOrAtATime() throws Exception {
        File music = TestSetup.writeTone(new File(cache, "music.wav"), 2000, 2, 660);
        AudioSession.defaultPivotX = 0.5f;
        AudioSession.defaultPivotY = 0.5f;
        AudioSession.frameCount = 0;
        File full = mix(0, music, 0, -1);
        File segment = mix(1, music, 1000, 2000);
        File at = mix(2, music, 2500, -1);

        assertEquals(3.0, Wav.read(full).seconds(), 0.02);
        // The 2 s music covers 0–2 s of the full mix, so the difference is looked for only up to
        // 1.9 s.
        assertTrue(Wav.read(full).maxDifference(Wav.read(tone), 0, 1.9) > 1000);
        Wav seg = Wav.read(segment);
        assertEquals(3.0, seg.seconds(), 0.02);
        assertEquals(0, seg.maxDifference(Wav.read(tone), 0, 0.95));
        assertTrue(seg.maxDifference(Wav.read(tone), 1.1, 1.9) > 1000);
        // Past the segment, from 2.05 s, the mixed output must equal the track again.
        assertEquals(0, seg.maxDifference(Wav.read(tone), 2.05, 2.9));
        Wav late = Wav.read(at);
        assertEquals(4.5, late.seconds(), 0.02);
        // The track keeps its level until the music comes in at 2.5 s.
        assertEquals(0, late.maxDifference(Wav.read(tone), 0, 2.45));
    }

    /**
     * The 3 s stereo tone and a 4 s mono tone are mixed with both scales at 0.5 and frameCount at
     * 1000; the 5 s result is longer than either input, so the second track comes in after the
     * first has started.
     */
    @Test
    public void twoTrackMixerUsesTheTrackVolumes() throws Exception {
        File second = TestSetup.writeTone(new File(cache, "second.wav"), 4000, 1, 440);
        AudioSession.scaleX = 0.5f;
        AudioSession.scaleY = 0.5f;
        AudioSession.frameCount = 1000;
        File out = new File(cache, "twotracks.wav");

        run(AudioFullMixer.class, new Data.Builder().putString("key_first_track", tone.getPath())
                .putString("key_second_track", second.getPath()).putString("key_output_path", out.getPath())
                .putBoolean("key_generate_preview", false).build());

        Wav w = Wav.read(out);
        Wav in = Wav.read(tone);
        assertEquals(5.0, w.seconds(), 0.02);
        // Before the second track starts only the first plays, at half its level.
        assertEquals(in.peak(0, 0.9) / 2, w.peak(0, 0.9), 100);
    }

    /**
     * Feature 0 removes the 1–2 s selection from the 3 s tone, leaving 2 s whose first 0.99 s is
     * unchanged; feature 1 keeps only the selection, giving 1 s; feature 2 also cuts and gives 2
     * s. AudioMixState.active is cleared first.
     */
    @Test
    public void editorCutsOrKeepsTheSelection() throws Exception {
        AudioMixState.active = false;
        File cut = new File(cache, "cut.wav");
        File kept = new File(cache, "kept.wav");
        File singAlongCut = new File(cache, "sing_along_cut.wav");

        run(BraveVelFileEdit.class, segment(1000, 2000).putInt("key_file_edit_feat", 0)
                .putString("key_output_path", cut.getPath()).build());
        run(BraveVelFileEdit.class, segment(1000, 2000).putInt("key_file_edit_feat", 1)
                .putString("key_output_path", kept.getPath()).build());
        // the sing-along editor's cut, with no backing track to mix first
        run(BraveVelFileEdit.class, segment(1000, 2000).putInt("key_file_edit_feat", 2)
                .putString("key_output_path", singAlongCut.getPath()).build());

        Wav in = Wav.read(tone);
        assertEquals(2.0, Wav.read(cut).seconds(), 0.01);
        assertEquals(0, Wav.read(cut).maxDifference(in, 0, 0.99));
        assertEquals(1.0, Wav.read(kept).seconds(), 0.01);
        assertEquals(2.0, Wav.read(singAlongCut).seconds(), 0.01);
    }

    /**
     * The sing-along filter reads its input from AudioMixState rather than an output path. With a
     * backing track it stores the filtered file in editedTrack and a mix in mixedTrack; the second
     * run, without a backing track, must replace editedTrack and delete the file it held.
     */
    @Test
    public void singAlongFilterMixesInTheBackingTrackWhenThereIsOne() throws Exception {
        File vocal = Files.copy(tone.toPath(), new File(cache, "vocal.wav").toPath()).toFile();
        AudioMixState.recordedTrack = vocal;
        AudioMixState.editedTrack = null;
        AudioMixState.karaokeFile = TestSetup.writeTone(new File(cache, "backing.wav"), 3000, 2, 660);
        AudioMixState.hasBackgroundTrack = true;
        PreviewState.bufferIndex = 3;
        // Built once and used for both runs, so only hasBackgroundTrack changes between them.
        Data pitch = segment(1000, 2000).putInt("key_filter_id", 5).putBoolean("key_generate_preview", false).build();

        run(LantaZoFilterProcessor.class, pitch);
        // Both results are read before the second run, because that run deletes this file and
        // changes editedTrack.
        File filtered = AudioMixState.editedTrack;
        Wav pitched = Wav.read(filtered);
        Wav mixed = Wav.read(AudioMixState.mixedTrack);
        AudioMixState.hasBackgroundTrack = false;
        run(LantaZoFilterProcessor.class, pitch);

        assertEquals(3.0, pitched.seconds(), 0.02);
        assertEquals(0, pitched.maxDifference(Wav.read(tone), 0, 0.99));
        assertTrue(pitched.maxDifference(Wav.read(tone), 1.1, 1.9) > 1000);
        // the backing track comes in over the segment only
        assertEquals(0, mixed.maxDifference(pitched, 0, 0.99));
        assertTrue(mixed.maxDifference(pitched, 1.1, 1.9) > 1000);
        // without a backing track the new filter result replaces the last one, which goes
        assertEquals(3.0, Wav.read(AudioMixState.editedTrack).seconds(), 0.02);
        assertFalse(filtered.exists());
    }

    /**
     * Calls the native merge directly rather than through a worker: 3 s followed by 1 s gives 4 s,
     * and the first 2.9 s must be the first track unchanged.
     */
    @Test
    public void mergeJoinsTheTracksInOrder() throws Exception {
        File second = TestSetup.writeTone(new File(cache, "second.wav"), 1000, 2, 880);
        File out = new File(cache, "merged.wav");

        SPOperation.MergeAudios(new String[] {tone.getPath(), second.getPath()}, out.getPath(), false);

        Wav w = Wav.read(out);
        assertEquals(4.0, w.seconds(), 0.02);
        assertEquals(0, w.maxDifference(Wav.read(tone), 0, 2.9));
    }

    /**
     * WAVEncoder's copy must be the source bytes followed by padding up to a whole number of
     * 4096-byte blocks. ffprobe must report mp3, 44100 Hz, 2 channels and
     * AppConstants.defaultAudioQuality rounded down to a whole thousand by integer division
     * (128500 would give 128000), and aac for the m4a.
     */
    @Test
    public void savesAsWavCopyMp3AndM4a() throws Exception {
        File wav = new File(cache, "saved.wav");
        File mp3 = new File(cache, "saved.mp3");
        File m4a = new File(cache, "saved.m4a");
        // One builder serves all three runs: each putString replaces the output path key while the
        // input path stays the same.
        Data.Builder in = new Data.Builder().putString("key_in put_path", tone.getPath());

        run(WAVEncoder.class, in.putString("key_output_path", wav.getPath()).build());
        run(MP3Encoder.class, in.putString("key_output_path", mp3.getPath()).build());
        run(AACEncoder.class, in.putString("key_output_path", m4a.getPath()).build());

        byte[] source = Files.readAllBytes(tone.toPath());
        byte[] copy = Files.readAllBytes(wav.toPath());
        assertEquals(0, copy.length % 4096);
        assertArrayEquals(source, Arrays.copyOf(copy, source.length));
        assertEquals("mp3,44100,2," + AppConstants.defaultAudioQuality / 1000 * 1000, probe(mp3, "codec_name,channels,sample_rate,bit_rate"));
        assertEquals("aac", probe(m4a, "codec_name"));
    }

    /**
     * Fills the audio and movies dirs and the favourites, then runs DeleteLibrary with no input.
     * It must report -1 under key_worker_status (the default of 0 shows when the key is missing),
     * leave both dirs empty, clear the favourite, and pass both absolute paths to the media
     * store's delete.
     */
    @Test
    public void deleteLibraryEmptiesAudioAndMoviesAndFavourites() throws Exception {
        File audio = StorageDirectories.getInstance().resolveAudioDir(context);
        File movies = StorageDirectories.getInstance().resolveMoviesDir(context);
        Files.copy(tone.toPath(), new File(audio, "song.wav").toPath());
        Files.write(new File(movies, "movie.mp4").toPath(), new byte[] {1});
        FavoritesDb.getInstance(context).addFavorite("song.wav");

        // Registered under the media authority, so the worker's media store deletes reach
        // MediaRows instead of the platform provider.
        MediaRows rows = Robolectric.setupContentProvider(MediaRows.class, "media");

        WorkInfo info = run(DeleteLibrary.class, Data.EMPTY);

        assertEquals(-1, info.getOutputData().getInt("key_worker_status", 0));
        assertEquals(0, audio.list().length);
        assertEquals(0, movies.list().length);
        assertFalse(FavoritesDb.getInstance(context).isFavorite("song.wav"));
        assertTrue(rows.deleted.contains(new File(audio, "song.wav").getAbsolutePath()));
        assertTrue(rows.deleted.contains(new File(movies, "movie.mp4").getAbsolutePath()));
    }

    /**
     * The tone as input with the segment bounds in milliseconds; callers add the worker's own keys
     * and build.
     */
    private Data.Builder segment(int start, int end) {
        return new Data.Builder().putString("key_in put_path", tone.getPath())
                .putInt("key_segment_start", start).putInt("key_segment_end", end);
    }

    /**
     * Preview generation is off, so the worker writes only to the given output path.
     */
    private File filter(int id, int start, int end) throws Exception {
        File out = new File(cache, "filter" + id + ".wav");
        run(FilterProcessor.class, segment(start, end).putInt("key_filter_id", id)
                .putBoolean("key_generate_preview", false).putString("key_output_path", out.getPath()).build());
        return out;
    }

    /**
     * The output is named by mixer type, so the three mixes in one test don't overwrite each
     * other; end -1 is passed when the type needs no end.
     */
    private File mix(int type, File background, int start, int end) throws Exception {
        File out = new File(cache, "mix" + type + ".wav");
        run(AudioMixer.class, segment(start, end).putString("key_background_path", background.getPath())
                .putString("key_output_path", out.getPath()).putInt("key_audio_mixer_type", type)
                .putBoolean("key_generate_preview", false).build());
        return out;
    }

    /**
     * Idling the main looper lets the enqueued work and its state updates complete before the info
     * future is read, so get() returns the final state. A worker that fails makes the test fail
     * here.
     */
    private WorkInfo run(Class<? extends ListenableWorker> worker, Data input) throws Exception {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(worker).setInputData(input).build();
        WorkManager.getInstance(context).enqueue(request);
        shadowOf(Looper.getMainLooper()).idle();
        WorkInfo info = WorkManager.getInstance(context).getWorkInfoById(request.getId()).get();
        assertEquals(WorkInfo.State.SUCCEEDED, info.getState());
        return info;
    }

    /** The given stream entries of the file's first stream, as ffprobe prints them. */
    public static String probe(File file, String entries) throws Exception {
        // Selects the first audio stream and prints only the values of the chosen entries,
        // comma-separated with no section name; ffprobe must be on the PATH, or start throws.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "a:0",
                "-show_entries", "stream=" + entries, "-of", "csv=p=0", file.getPath()).start();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            String line = r.readLine();
            // Waited for only after the line is read, so output that fills the pipe can't block
            // the process; a file with no audio stream gives a null line.
            p.waitFor();
            return line;
        }
    }

    /** A 16-bit PCM WAV read back: the samples interleaved. */
    public static final class Wav {
        /**
         * Channels and sample rate come from the fmt chunk; samples holds every channel
         * interleaved, frame by frame.
         */
        int channels;
        int rate;
        short[] samples;

        /**
         * Skips the 12-byte RIFF header, then walks the chunks by id and little-endian size. For
         * fmt it skips the format code, reads channels and rate, and skips the rest, size minus
         * the 8 bytes read. Unknown chunks are skipped whole, and reading stops at the first data
         * chunk.
         */
        public static Wav read(File file) throws Exception {
            ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
            Wav w = new Wav();
            b.position(12);
            while (b.remaining() >= 8) {
                byte[] id = new byte[4];
                b.get(id);
                int size = b.getInt();
                String name = new String(id, "US-ASCII");
                if (name.equals("fmt ")) {
                    b.getShort();
                    w.channels = b.getShort();
                    w.rate = b.getInt();
                    b.position(b.position() + size - 8);
                } else if (name.equals("data")) {
                    // A data size larger than the bytes left is cut to what is present; 3 s of
                    // 44100 Hz stereo is 529200 bytes, giving 264600 samples.
                    size = Math.min(size, b.remaining()) / 2;
                    w.samples = new short[size];
                    // The short view takes the little-endian order set on the buffer and starts at
                    // the current position, the first data byte.
                    b.asShortBuffer().get(w.samples);
                    break;
                } else {
                    b.position(b.position() + size);
                }
            }
            return w;
        }

        public double seconds() {
            // Samples divided by channels gives frames; 264600 / 2 / 44100 = 3.0 s.
            return samples.length / (double) channels / rate;
        }

        /** The largest absolute sample of the first channel between the two times (s). */
        public int peak(double from, double to) {
            int max = 0;
            // The loop counts frames, not samples: from and to are turned into frame indexes, the
            // end is limited to the frames present, and samples[i * channels] is the first channel
            // of frame i.
            for (int i = (int) (from * rate); i < Math.min(to * rate, samples.length / channels); i++) {
                max = Math.max(max, Math.abs(samples[i * channels]));
            }
            return max;
        }

        /** The root mean square of the first channel between the two times (s). */
        public double rms(double from, double to) {
            double sum = 0;
            int end = (int) Math.min(to * rate, samples.length / channels);
            for (int i = (int) (from * rate); i < end; i++) {
                sum += (double) samples[i * channels] * samples[i * channels];
            }
            // The divisor is at least 1, so an empty window returns 0 rather than NaN.
            return Math.sqrt(sum / Math.max(1, end - (int) (from * rate)));
        }

        /** The factor by which track, a tone that no other sound here shares, sounds in this between the two times (s). */
        public double level(Wav track, double from, double to) {
            double both = 0;
            double own = 0;
            int end = (int) Math.min(to * rate, Math.min(samples.length / channels, track.samples.length / track.channels));
            for (int i = (int) (from * rate); i < end; i++) {
                both += (double) samples[i * channels] * track.samples[i * track.channels];
                own += (double) track.samples[i * track.channels] * track.samples[i * track.channels];
            }
            // both / own is the least-squares factor of track in this signal; a window where track
            // is all zero gives 0 / 0, which is NaN.
            return both / own;
        }

        /** The factor of the steady tone other, which sounds here beside track, between the two times (s). */
        public double levelBeside(Wav track, Wav other, double from, double to) {
            // The power left once the track's part (its factor times its RMS, squared) is taken
            // away, clamped at 0, is set against the other tone's RMS measured 0.1 s in from each
            // of its ends.
            double rest = Math.pow(rms(from, to), 2) - Math.pow(level(track, from, to) * track.rms(from, to), 2);
            return Math.sqrt(Math.max(0, rest)) / other.rms(0.1, other.seconds() - 0.1);
        }

        /** The largest difference from the other's first channel between the two times (s). */
        public int maxDifference(Wav other, double from, double to) {
            int max = 0;
            // The window ends at the shorter of the two files, and frames are matched by index, so
            // a stereo file can be compared with a mono one channel against channel.
            int end = (int) Math.min(to * rate, Math.min(samples.length / channels, other.samples.length / other.channels));
            for (int i = (int) (from * rate); i < end; i++) {
                max = Math.max(max, Math.abs(samples[i * channels] - other.samples[i * other.channels]));
            }
            return max;
        }
    }

    /** The device's media store, as far as the library's delete uses it: the paths of the rows deleted. */
    public static final class MediaRows extends ContentProvider {
        /**
         * Every delete adds its selection args, which the media store delete fills with file
         * paths, so tests can check which files were removed.
         */
        final List<String> deleted = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            deleted.addAll(Arrays.asList(selectionArgs));
            // Always reports one row deleted, whatever the arguments.
            return 1;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A null cursor, so any query through this provider finds no rows.
            return null;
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
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
