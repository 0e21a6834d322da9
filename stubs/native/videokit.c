/*
 * Stand-in for the native library "videokit" (an FFmpeg command runner), which VoiceOverApp
 * loads and com.RK.voiceover.MediaTool.MediaKit binds to. Not project code. It runs the argument
 * array that MediaKit's command builder makes (-y -i in [-i in2] <options> out) with Debian's
 * ffmpeg command-line tool.
 */
#include <jni.h>
#include <stdlib.h>

#include "ffmpeg_run.h"

/**
 * Returns ffmpeg's exit code (0 for success). Throws java.lang.Exception when ffmpeg could not
 * run or was stopped.
 */
JNIEXPORT jint JNICALL Java_com_RK_voiceover_MediaTool_MediaKit_RunNativeMediaCommand(
        JNIEnv *env, jclass cls, jobjectArray data) {
    jsize n = data == NULL ? 0 : (*env)->GetArrayLength(env, data);
    jstring *strings = calloc((size_t) n + 1, sizeof(jstring));
    const char **args = calloc((size_t) n + 1, sizeof(char *));
    for (jsize i = 0; i < n; i++) {
        strings[i] = (jstring) (*env)->GetObjectArrayElement(env, data, i);
        args[i] = strings[i] == NULL ? "" : (*env)->GetStringUTFChars(env, strings[i], NULL);
    }
    int rc = ffmpeg_run(args, n);
    for (jsize i = 0; i < n; i++) {
        if (strings[i] != NULL) (*env)->ReleaseStringUTFChars(env, strings[i], args[i]);
    }
    free(args);
    free(strings);
    if (rc < 0) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/Exception"), "ffmpeg did not run to its end");
    }
    return rc;
}
