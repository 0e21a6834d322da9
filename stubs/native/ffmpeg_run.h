/*
 * Shared by the two stand-ins in this folder (SuperpoweredLibrary.c, videokit.c): runs Debian's
 * ffmpeg command-line tool as a child process. Not project code.
 */
#ifndef FFMPEG_RUN_H
#define FFMPEG_RUN_H

/**
 * Runs "ffmpeg -hide_banner -nostdin -v error" followed by the count given arguments, and waits
 * for it. Returns ffmpeg's exit code, or -1 when it could not start or was stopped.
 */
int ffmpeg_run(const char *const *args, int count);

/** Stops the ffmpeg that ffmpeg_run is waiting for. Returns 0, or -1 when none is running. */
int ffmpeg_stop(void);

#endif
