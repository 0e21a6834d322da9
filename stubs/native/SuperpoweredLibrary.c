/*
 * Stand-in for the native library "SuperpoweredLibrary" (the Superpowered audio SDK with the
 * app's LAME glue), which VoiceOverApp loads and com.RK.voiceover.SPOperation binds to. Not
 * project code. Every native of SPOperation is here, written from its callers (see the table of
 * arguments in the reference inventory, section 5.1): each does its work on the given files by
 * running Debian's ffmpeg command-line tool, with the filters that MediaTool.AudioOperation uses
 * for the same effects. Outputs are 16-bit 44.1 kHz stereo WAV (MP3 for startMP3Encoding); times
 * are milliseconds. The results follow the callers: 0 for success, -1 on failure (a decoder's
 * caller then falls back to MediaCodec). The trailing preview flag renders the same output.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "ffmpeg_run.h"

/* Every stream is brought to this format before and after an effect, so that the parts join. */
#define FORMAT "aresample=44100,aformat=sample_fmts=s16:channel_layouts=stereo"
#define GRAPH_SIZE 4096

/* The voice effects of AudioEffectProcessor (ids 0-9) and the presets of AudioByte (0-14). */
static const char *const EFFECTS[] = {
    /* 0 chipmunk */ "asetrate=44100*3/2,aresample=44100,atempo=2/3",
    /* 1 robot */ "aecho=0.8:0.88:6:0.4",
    /* 2 ghost */ "asetrate=44100*0.85,aresample=44100,atempo=1/0.85,aecho=0.8:0.7:250|500:0.5|0.3",
    /* 3 chorus */ "chorus=0.5:0.9:50|60|40:0.4|0.32|0.3:0.25|0.4|0.3:2|2.3|1.3",
    /* 4 secret */ "areverse",
    /* 5 radio */ "asplit[dry][lo];[lo]equalizer=f=31.5:width_type=o:width=1:g=0.1,"
                  "equalizer=f=120:width_type=o:width=1:g=20,equalizer=f=400:width_type=o:width=1:g=0.1,"
                  "aresample=8000," FORMAT "[wet];[wet][dry]amix=inputs=2",
    /* 6 batman */ "equalizer=f=120:width_type=o:width=1:g=10,asetrate=44100*0.8,aresample=44100,atempo=1/0.8",
    /* 7 martian */ "flanger=delay=10:depth=5:speed=2,asetrate=44100*1.2,aresample=44100,atempo=1/1.2",
    /* 8 male */ "asetrate=44100*3/4,aresample=44100,atempo=4/3",
    /* 9 female */ "asetrate=44100*4/3,aresample=44100,atempo=3/4",
    /* 10 fast */ "atempo=1.5",
    /* 11 slow */ "atempo=0.75",
    /* 12 echo */ "aecho=0.6:0.3:300:0.5",
    /* 13 flanger */ "flanger=delay=5:depth=5:speed=0.5",
    /* 14 vibrato */ "vibrato=f=6:d=0.5",
};

/* The state that initMP3Encoder, startMP3Encoding and destroyMP3Encoder share. */
static struct {
    int ready, channels, sampleRate, kbps, mode, quality;
} mp3;

static double clampd(double v, double lo, double hi) {
    return v < lo ? lo : (v > hi ? hi : v);
}

/** A copy of the Java string (NULL for null), to be freed. */
static char *cstr(JNIEnv *env, jstring s) {
    if (s == NULL) return NULL;
    const char *utf = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(utf);
    (*env)->ReleaseStringUTFChars(env, s, utf);
    return copy;
}

/** Runs ffmpeg with the arguments; 0 when it succeeded, else -1. */
static int run(const char *const *args, int count) {
    for (int i = 0; i < count; i++) {
        if (args[i] == NULL) return -1;
    }
    return ffmpeg_run(args, count) == 0 ? 0 : -1;
}

/** "ffmpeg -y -i in -filter_complex graph out" on Java paths. */
static int graph(JNIEnv *env, jstring in, jstring out, const char *filters) {
    char *i = cstr(env, in), *o = cstr(env, out);
    const char *args[] = {"-y", "-i", i, "-filter_complex", filters, o};
    int rc = run(args, 6);
    free(i);
    free(o);
    return rc;
}

/** Applies the filter chain fx to the span startMs..endMs only (an end at or before the start, or
 *  past the file, means its end); the parts before and after it are kept as they are. Unless the
 *  effect is meant to change the length (a tempo), an echo's tail is cut at the span's end, so
 *  that what follows keeps its time. */
static int segment(JNIEnv *env, jstring in, jstring out, jint startMs, jint endMs, const char *fx,
                   int changesLength) {
    double s = startMs > 0 ? startMs / 1000.0 : 0, e = endMs > startMs ? endMs / 1000.0 : 1e6;
    char g[GRAPH_SIZE];
    snprintf(g, sizeof g, "[0:a]" FORMAT ",asplit=3[head][mid][tail];"
             "[head]atrim=end=%.3f,asetpts=PTS-STARTPTS[a];"
             "[mid]atrim=start=%.3f:end=%.3f,asetpts=PTS-STARTPTS,%s," FORMAT ",atrim=end=%.3f[b];"
             "[tail]atrim=start=%.3f,asetpts=PTS-STARTPTS[c];[a][b][c]concat=n=3:v=0:a=1",
             s, s, e, fx, changesLength ? 1e6 : e - s, e);
    return graph(env, in, out, g);
}

/** Applies the filter chain fx to the whole file. */
static int whole(JNIEnv *env, jstring in, jstring out, const char *fx) {
    char g[GRAPH_SIZE];
    snprintf(g, sizeof g, "[0:a]" FORMAT ",%s," FORMAT, fx);
    return graph(env, in, out, g);
}

/** Decodes in (any format ffmpeg reads) to WAV, up to tillSeconds when it is positive. */
static int decode(JNIEnv *env, jstring in, jstring out, double tillSeconds) {
    char *i = cstr(env, in), *o = cstr(env, out), till[32];
    snprintf(till, sizeof till, "%.3f", tillSeconds > 0 ? tillSeconds : 1e6);
    const char *args[] = {"-y", "-i", i, "-vn", "-t", till, "-af", FORMAT, "-c:a", "pcm_s16le", o};
    int rc = run(args, 11);
    free(i);
    free(o);
    return rc;
}

/** The pitch shift by the given factor, keeping the duration. */
static void pitch(char *buf, size_t size, double factor) {
    snprintf(buf, size, "asetrate=44100*%.6f,aresample=44100,atempo=%.6f", factor, 1 / factor);
}

/** Moves a track by offsetMs: later when positive, earlier (its start cut) when negative. */
static void shift(char *buf, size_t size, int offsetMs) {
    if (offsetMs >= 0) {
        snprintf(buf, size, "adelay=%d:all=1", offsetMs);
    } else {
        snprintf(buf, size, "atrim=start=%.3f,asetpts=PTS-STARTPTS", -offsetMs / 1000.0);
    }
}

static int mix(JNIEnv *env, jstring track1, jstring track2, jstring out, const char *filters) {
    char *a = cstr(env, track1), *b = cstr(env, track2), *o = cstr(env, out);
    const char *args[] = {"-y", "-i", a, "-i", b, "-filter_complex", filters, o};
    int rc = run(args, 8);
    free(a);
    free(b);
    free(o);
    return rc;
}

static int effect(JNIEnv *env, jstring in, jstring out, jint start, jint end, int id) {
    return segment(env, in, out, start, end, EFFECTS[id], strncmp(EFFECTS[id], "atempo", 6) == 0);
}

JNIEXPORT jint JNICALL Java_com_RK_voiceover_SPOperation_AudioFullDecoder(
        JNIEnv *env, jclass cls, jstring in, jstring out) {
    return decode(env, in, out, 0);
}

/** (input, tillMs, outputWav): decodes the first tillMs only. */
JNIEXPORT jint JNICALL Java_com_RK_voiceover_SPOperation_AudioDecoder(
        JNIEnv *env, jclass cls, jstring in, jlong tillMs, jstring out) {
    return decode(env, in, out, tillMs / 1000.0);
}

/** Copies or converts the recording to the working output (WAV). */
JNIEXPORT jint JNICALL Java_com_RK_voiceover_SPOperation_RenameAudioFile(
        JNIEnv *env, jclass cls, jstring in, jstring out) {
    return decode(env, in, out, 0);
}

/** 0 when the file's first audio stream can be decoded directly, else -1. */
JNIEXPORT jint JNICALL Java_com_RK_voiceover_SPOperation_SuperPoweredFileSupport(
        JNIEnv *env, jclass cls, jstring in) {
    char *i = cstr(env, in);
    const char *args[] = {"-i", i, "-map", "0:a:0", "-t", "0.1", "-f", "null", "-"};
    int rc = run(args, 9);
    free(i);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_RK_voiceover_SPOperation_AudioEffectChipmunk(
        JNIEnv *env, jclass cls, jstring in, jstring out, jstring cacheDir, jint s, jint e, jboolean p) {
    return effect(env, in, out, s, e, 0);
}

JNIEXPORT jint JNICALL Java_com_RK_voiceover_SPOperation_AudioEffectRobot(
        JNIEnv *env, jclass cls, jstring in, jstring out, jstring cacheDir, jint s, jint e, jboolean p) {
    return effect(env, in, out, s, e, 1);
}

/** The sound beds of scoreDir are not used: the effect is made from the voice alone. */
JNIEXPORT jint JNICALL Java_com_RK_voiceover_SPOperation_AudioEffectGhost(
        JNIEnv *env, jclass cls, jstring in, jstring out, jstring cacheDir, jstring scoreDir,
        jint s, jint e, jboolean p) {
    return effect(env, in, out, s, e, 2);
}

JNIEXPORT jint JNICALL Java_com_RK_voiceover_SPOperation_AudioEffectChorus(
        JNIEnv *env, jclass cls, jstring in, jstring out, jstring cacheDir, jint s, jint e, jboolean p) {
    return effect(env, in, out, s, e, 3);
}

JNIEXPORT jint JNICALL Java_com_RK_voiceover_SPOperation_AudioEffectSecret(
        JNIEnv *env, jclass cls, jstring in, jstring out, jstring cacheDir, jint s, jint e, jboolean p) {
    return effect(env, in, out, s, e, 4);
}

JNIEXPORT jint JNICALL Java_com_RK_voiceover_SPOperation_AudioEffectRadio(
        JNIEnv *env, jclass cls, jstring in, jstring out, jstring cacheDir, jstring scoreDir,
        jint s, jint e, jboolean p) {
    return effect(env, in, out, s, e, 5);
}

JNIEXPORT jint JNICALL Java_com_RK_voiceover_SPOperation_AudioEffectBatman(
        JNIEnv *env, jclass cls, jstring in, jstring out, jstring cacheDir, jstring scoreDir,
        jint s, jint e, jboolean p) {
    return effect(env, in, out, s, e, 6);
}

JNIEXPORT jint JNICALL Java_com_RK_voiceover_SPOperation_AudioEffectMartian(
        JNIEnv *env, jclass cls, jstring in, jstring out, jstring cacheDir, jint s, jint e, jboolean p) {
    return effect(env, in, out, s, e, 7);
}

JNIEXPORT jint JNICALL Java_com_RK_voiceover_SPOperation_AudioEffectMale(
        JNIEnv *env, jclass cls, jstring in, jstring out, jstring cacheDir, jint s, jint e, jboolean p) {
    return effect(env, in, out, s, e, 8);
}

JNIEXPORT jint JNICALL Java_com_RK_voiceover_SPOperation_AudioEffectFemale(
        JNIEnv *env, jclass cls, jstring in, jstring out, jstring cacheDir, jint s, jint e, jboolean p) {
    return effect(env, in, out, s, e, 9);
}

/** (recording, output, cacheDir, scoreDir, startMs, endMs, presetId 0-14). */
JNIEXPORT jint JNICALL Java_com_RK_voiceover_SPOperation_AudioByte(
        JNIEnv *env, jclass cls, jstring in, jstring out, jstring cacheDir, jstring scoreDir,
        jint s, jint e, jint preset) {
    int count = (int) (sizeof EFFECTS / sizeof EFFECTS[0]);
    return effect(env, in, out, s, e, preset >= 0 && preset < count ? preset : 0);
}

/** (in, out, startMs, endMs, delayMs, decay, volume, preview); volume 0 leaves the level. */
JNIEXPORT jint JNICALL Java_com_RK_voiceover_SPOperation_FilterEcho(
        JNIEnv *env, jclass cls, jstring in, jstring out, jint s, jint e, jfloat delay,
        jfloat decay, jfloat volume, jboolean p) {
    char fx[256];
    int n = snprintf(fx, sizeof fx, "aecho=0.6:0.3:%.0f:%.3f", clampd(delay, 1, 90000), clampd(decay, 0.01, 1));
    if (volume > 0) snprintf(fx + n, sizeof fx - n, ",volume=%.3f", volume);
    return segment(env, in, out, s, e, fx, 0);
}

/** (in, out, startMs, endMs, the five band gains in dB at 31.5/120/400/1000/4000 Hz, preview). */
JNIEXPORT jint JNICALL Java_com_RK_voiceover_SPOperation_FilterEQ(
        JNIEnv *env, jclass cls, jstring in, jstring out, jint s, jint e, jintArray bands, jboolean p) {
    static const char *const freq[] = {"31.5", "120", "400", "1000", "4000"};
    jint g[5] = {0, 0, 0, 0, 0};
    if (bands != NULL) {
        jsize n = (*env)->GetArrayLength(env, bands);
        (*env)->GetIntArrayRegion(env, bands, 0, n < 5 ? n : 5, g);
    }
    char fx[512];
    size_t used = 0;
    for (int i = 0; i < 5; i++) {
        used += snprintf(fx + used, sizeof fx - used, "%sequalizer=f=%s:width_type=o:width=1:g=%d",
                         i > 0 ? "," : "", freq[i], g[i]);
    }
    return segment(env, in, out, s, e, fx, 0);
}

/** (in, out, startMs, endMs, linear gain, preview); 0 mutes the span. */
JNIEXPORT jint JNICALL Java_com_RK_voiceover_SPOperation_FilterGain(
        JNIEnv *env, jclass cls, jstring in, jstring out, jint s, jint e, jfloat gain, jboolean p) {
    char fx[64];
    snprintf(fx, sizeof fx, "volume=%.4f", clampd(gain, 0, 64));
    return segment(env, in, out, s, e, fx, 0);
}

/** (in, out, startMs, endMs, semitones, preview). */
JNIEXPORT jint JNICALL Java_com_RK_voiceover_SPOperation_FilterPitchShifting(
        JNIEnv *env, jclass cls, jstring in, jstring out, jint s, jint e, jint steps, jboolean p) {
    char fx[128];
    pitch(fx, sizeof fx, pow(2, clampd(steps, -12, 12) / 12.0));
    return segment(env, in, out, s, e, fx, 0);
}

/** (in, out, startMs, endMs, tempo rate, preview): 2 plays twice as fast. */
JNIEXPORT jint JNICALL Java_com_RK_voiceover_SPOperation_FilterTimeStretch(
        JNIEnv *env, jclass cls, jstring in, jstring out, jint s, jint e, jfloat rate, jboolean p) {
    char fx[64];
    snprintf(fx, sizeof fx, "atempo=%.4f", clampd(rate, 0.5, 100));
    return segment(env, in, out, s, e, fx, 1);
}

/** (in, out, startMs, endMs, dry, wet, room size, width, damping, preview), each 0-1: a
 *  three-tap echo whose spacing grows with the room and width and whose decay falls with the
 *  damping. */
JNIEXPORT jint JNICALL Java_com_RK_voiceover_SPOperation_FilterReverb(
        JNIEnv *env, jclass cls, jstring in, jstring out, jint s, jint e, jfloat dry, jfloat wet,
        jfloat room, jfloat width, jfloat damp, jboolean p) {
    double base = 20 + 80 * clampd(room, 0, 1), spread = 1 + clampd(width, 0, 1);
    double decay = clampd(wet, 0.05, 0.95) * (1 - 0.5 * clampd(damp, 0, 1));
    char fx[256];
    snprintf(fx, sizeof fx, "aecho=%.2f:0.9:%.0f|%.0f|%.0f:%.3f|%.3f|%.3f",
             clampd(0.4 + dry, 0.1, 1), base, base * spread, base * spread * spread,
             decay, decay * 0.7, decay * 0.5);
    return segment(env, in, out, s, e, fx, 0);
}

/** (in, out, startMs, endMs, depth ms, delay ms, speed Hz, preview). */
JNIEXPORT jint JNICALL Java_com_RK_voiceover_SPOperation_FilterFlanger(
        JNIEnv *env, jclass cls, jstring in, jstring out, jint s, jint e, jfloat depth,
        jfloat delay, jfloat speed, jboolean p) {
    char fx[128];
    snprintf(fx, sizeof fx, "flanger=delay=%.2f:depth=%.2f:speed=%.2f",
             clampd(delay, 0, 30), clampd(depth, 0, 10), clampd(speed, 0.1, 10));
    return segment(env, in, out, s, e, fx, 0);
}

/** (in, out, cacheDir, startMs, endMs, preset 0-5, preview): the hard-tuned voice of each preset,
 *  a pitch step and a short robotic echo. */
JNIEXPORT jint JNICALL Java_com_RK_voiceover_SPOperation_FilterAutoTune(
        JNIEnv *env, jclass cls, jstring in, jstring out, jstring cacheDir, jint s, jint e,
        jint preset, jboolean p) {
    static const int steps[] = {0, 1, 2, -1, -2, 3};
    char fx[192];
    pitch(fx, sizeof fx, pow(2, steps[preset >= 0 && preset < 6 ? preset : 0] / 12.0));
    strncat(fx, ",aecho=0.8:0.88:6:0.4", sizeof fx - strlen(fx) - 1);
    return segment(env, in, out, s, e, fx, 0);
}

/** (in, out, threshold dB, makeup gain, knee, attack s, release ms, ratio, preview): whole file. */
JNIEXPORT jint JNICALL Java_com_RK_voiceover_SPOperation_FilterCompressor(
        JNIEnv *env, jclass cls, jstring in, jstring out, jfloat threshold, jfloat makeup,
        jfloat knee, jfloat attack, jfloat release, jfloat ratio, jboolean p) {
    char fx[256];
    snprintf(fx, sizeof fx, "acompressor=threshold=%.6f:ratio=%.2f:attack=%.2f:release=%.2f:makeup=%.2f:knee=%.2f",
             clampd(pow(10, threshold / 20), 0.000976563, 1), clampd(fabs(ratio), 1, 20),
             clampd(attack * 1000, 0.01, 2000), clampd(fabs(release), 0.01, 9000),
             clampd(makeup, 1, 64), clampd(knee, 1, 8));
    return whole(env, in, out, fx);
}

/** (in, out, ceiling dB, threshold dB, release s, preview): whole file; the input is raised by
 *  the threshold and held under the ceiling. */
JNIEXPORT jint JNICALL Java_com_RK_voiceover_SPOperation_FilterLimiter(
        JNIEnv *env, jclass cls, jstring in, jstring out, jfloat ceiling, jfloat threshold,
        jfloat release, jboolean p) {
    char fx[192];
    snprintf(fx, sizeof fx, "alimiter=level_in=%.4f:limit=%.4f:release=%.1f",
             clampd(pow(10, -threshold / 20), 0.015625, 64), clampd(pow(10, ceiling / 20), 0.0625, 1),
             clampd(release * 1000, 1, 8000));
    return whole(env, in, out, fx);
}

/** (track1, track2, out, cacheDir, volume1, volume2, offset1 ms, offset2 ms, preview): the two
 *  tracks mixed over the longer length. */
JNIEXPORT jint JNICALL Java_com_RK_voiceover_SPOperation_AudioMixFull(
        JNIEnv *env, jclass cls, jstring t1, jstring t2, jstring out, jstring cacheDir,
        jfloat v1, jfloat v2, jint off1, jint off2, jboolean p) {
    char s1[64], s2[64], g[GRAPH_SIZE];
    shift(s1, sizeof s1, off1);
    shift(s2, sizeof s2, off2);
    snprintf(g, sizeof g, "[0:a]" FORMAT ",%s,volume=%.3f[a];[1:a]" FORMAT ",%s,volume=%.3f[b];"
             "[a][b]amix=inputs=2:duration=longest:normalize=0," FORMAT, s1, v1, s2, v2);
    return mix(env, t1, t2, out, g);
}

/** (track1, track2, out, cacheDir, volume1, volume2, offset1 ms, offset2 ms, startMs, endMs,
 *  preview): track 2 mixed into track 1 between start and end only. */
JNIEXPORT jint JNICALL Java_com_RK_voiceover_SPOperation_AudioMixSegment(
        JNIEnv *env, jclass cls, jstring t1, jstring t2, jstring out, jstring cacheDir,
        jfloat v1, jfloat v2, jfloat off1, jint off2, jint start, jint end, jboolean p) {
    char s1[64], s2[64], g[GRAPH_SIZE];
    double s = start > 0 ? start / 1000.0 : 0, e = end > start ? end / 1000.0 : 1e6;
    shift(s1, sizeof s1, (int) off1);
    shift(s2, sizeof s2, off2);
    snprintf(g, sizeof g, "[0:a]" FORMAT ",%s,volume=%.3f:enable='between(t,%.3f,%.3f)'[a];"
             "[1:a]" FORMAT ",%s,atrim=end=%.3f,asetpts=PTS-STARTPTS,adelay=%d:all=1,volume=%.3f[b];"
             "[a][b]amix=inputs=2:duration=first:normalize=0," FORMAT,
             s1, v1, s, e, s2, e - s, (int) (s * 1000), v2);
    return mix(env, t1, t2, out, g);
}

/** (base, clip, out, cacheDir, volume1, volume2, offset1 ms, offset2 ms, atMs, preview): the clip
 *  laid over the base from atMs on. The base keeps its level outside the clip; where the two
 *  overlap, volume1 applies to the base (a mask as long as the clip adds volume1 - 1 of it) and
 *  volume2 to the clip. */
JNIEXPORT jint JNICALL Java_com_RK_voiceover_SPOperation_AudioMixAt(
        JNIEnv *env, jclass cls, jstring t1, jstring t2, jstring out, jstring cacheDir,
        jfloat v1, jfloat v2, jfloat off1, jint off2, jint at, jboolean p) {
    char s1[64], g[GRAPH_SIZE];
    int d = at + off2 > 0 ? at + off2 : 0;
    shift(s1, sizeof s1, (int) off1);
    snprintf(g, sizeof g, "[0:a]" FORMAT ",%s,asplit[a][m];[1:a]" FORMAT ",asplit[c][k];"
             "[c]adelay=%d:all=1,volume=%.3f[b];[k]aeval=%.3f:c=same,adelay=%d:all=1[e];[m][e]amultiply[x];"
             "[a][b][x]amix=inputs=3:duration=longest:normalize=0," FORMAT,
             s1, d, v2, v1 - 1, d);
    return mix(env, t1, t2, out, g);
}

/** (inputs in order, output, flag): the inputs joined end to end. */
JNIEXPORT jint JNICALL Java_com_RK_voiceover_SPOperation_MergeAudios(
        JNIEnv *env, jclass cls, jobjectArray inputs, jstring out, jboolean flag) {
    jsize n = inputs == NULL ? 0 : (*env)->GetArrayLength(env, inputs);
    if (n < 1) return -1;
    const char **args = calloc((size_t) (2 * n + 4), sizeof(char *));
    char *g = malloc(GRAPH_SIZE);
    size_t used = 0;
    for (jsize i = 0; i < n; i++) {
        args[2 * i] = "-i";
        args[2 * i + 1] = cstr(env, (jstring) (*env)->GetObjectArrayElement(env, inputs, i));
        used += snprintf(g + used, GRAPH_SIZE - used, "[%d:a]" FORMAT "[a%d];", (int) i, (int) i);
    }
    for (jsize i = 0; i < n; i++) used += snprintf(g + used, GRAPH_SIZE - used, "[a%d]", (int) i);
    snprintf(g + used, GRAPH_SIZE - used, "concat=n=%d:v=0:a=1", (int) n);
    char *o = cstr(env, out);
    args[2 * n] = "-y";
    args[2 * n + 1] = "-filter_complex";
    args[2 * n + 2] = g;
    args[2 * n + 3] = o;
    int rc = run(args, 2 * n + 4);
    for (jsize i = 0; i < n; i++) free((char *) args[2 * i + 1]);
    free(o);
    free(g);
    free(args);
    return rc;
}

/** (in, out, startMs, endMs): removes the span. */
JNIEXPORT jint JNICALL Java_com_RK_voiceover_SPOperation_cutAudio(
        JNIEnv *env, jclass cls, jstring in, jstring out, jint start, jint end) {
    char g[GRAPH_SIZE];
    snprintf(g, sizeof g, "[0:a]" FORMAT ",asplit=2[head][tail];[head]atrim=end=%.3f,asetpts=PTS-STARTPTS[a];"
             "[tail]atrim=start=%.3f,asetpts=PTS-STARTPTS[b];[a][b]concat=n=2:v=0:a=1",
             start / 1000.0, end / 1000.0);
    return graph(env, in, out, g);
}

/** (in, out, startMs, endMs): keeps the span only. */
JNIEXPORT jint JNICALL Java_com_RK_voiceover_SPOperation_trimAudio(
        JNIEnv *env, jclass cls, jstring in, jstring out, jint start, jint end) {
    char g[GRAPH_SIZE];
    snprintf(g, sizeof g, "[0:a]atrim=start=%.3f:end=%.3f,asetpts=PTS-STARTPTS," FORMAT,
             start / 1000.0, end > start ? end / 1000.0 : 1e6);
    return graph(env, in, out, g);
}

/** Ends the operation that is running. */
JNIEXPORT jint JNICALL Java_com_RK_voiceover_SPOperation_stopFilterProcessing(JNIEnv *env, jclass cls) {
    return ffmpeg_stop();
}

/** Called as (channels, sampleRate, bitrate kbps, LAME mode, LAME quality 0-9). */
JNIEXPORT void JNICALL Java_com_RK_voiceover_SPOperation_initMP3Encoder(
        JNIEnv *env, jclass cls, jint channels, jint sampleRate, jint kbps, jint mode, jint quality) {
    mp3.channels = mode == 3 ? 1 : (channels > 0 ? channels : 2);
    mp3.sampleRate = sampleRate > 0 ? sampleRate : 44100;
    mp3.kbps = kbps > 0 ? kbps : 128;
    mp3.mode = mode;
    mp3.quality = (int) clampd(quality, 0, 9);
    mp3.ready = 1;
}

/** (input WAV or PCM file, output MP3 file), with the settings of initMP3Encoder. */
JNIEXPORT void JNICALL Java_com_RK_voiceover_SPOperation_startMP3Encoding(
        JNIEnv *env, jclass cls, jstring in, jstring out) {
    if (!mp3.ready) return;
    char ch[8], rate[16], bitrate[16], quality[8];
    snprintf(ch, sizeof ch, "%d", mp3.channels);
    snprintf(rate, sizeof rate, "%d", mp3.sampleRate);
    snprintf(bitrate, sizeof bitrate, "%dk", mp3.kbps);
    snprintf(quality, sizeof quality, "%d", mp3.quality);
    char *i = cstr(env, in), *o = cstr(env, out);
    const char *args[] = {"-y", "-i", i, "-vn", "-ac", ch, "-ar", rate, "-c:a", "libmp3lame",
                          "-b:a", bitrate, "-compression_level", quality,
                          "-joint_stereo", mp3.mode == 1 ? "1" : "0", o};
    run(args, 17);
    free(i);
    free(o);
}

/** Frees the encoder: a new initMP3Encoder must come before the next encoding. */
JNIEXPORT void JNICALL Java_com_RK_voiceover_SPOperation_destroyMP3Encoder(JNIEnv *env, jclass cls) {
    memset(&mp3, 0, sizeof mp3);
}
