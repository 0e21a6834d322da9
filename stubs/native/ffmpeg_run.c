/*
 * Shared by the two stand-ins in this folder: runs Debian's ffmpeg command-line tool (see
 * ffmpeg_run.h). Not project code.
 */
#include "ffmpeg_run.h"

#include <errno.h>
#include <pthread.h>
#include <signal.h>
#include <spawn.h>
#include <stdlib.h>
#include <sys/types.h>
#include <sys/wait.h>

extern char **environ;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pid_t running = 0;

int ffmpeg_run(const char *const *args, int count) {
    const char *head[] = {"ffmpeg", "-hide_banner", "-nostdin", "-v", "error"};
    int n = (int) (sizeof head / sizeof head[0]);
    char **argv = calloc((size_t) (n + count + 1), sizeof(char *));
    if (argv == NULL) return -1;
    for (int i = 0; i < n; i++) argv[i] = (char *) head[i];
    for (int i = 0; i < count; i++) argv[n + i] = (char *) args[i];
    pid_t pid;
    int rc = posix_spawnp(&pid, "ffmpeg", NULL, NULL, argv, environ);
    free(argv);
    if (rc != 0) return -1;
    pthread_mutex_lock(&lock);
    running = pid;
    pthread_mutex_unlock(&lock);
    int status = 0, exited = 1;
    while (waitpid(pid, &status, 0) < 0) {
        if (errno != EINTR) {
            exited = 0;
            break;
        }
    }
    pthread_mutex_lock(&lock);
    running = 0;
    pthread_mutex_unlock(&lock);
    return exited && WIFEXITED(status) ? WEXITSTATUS(status) : -1;
}

int ffmpeg_stop(void) {
    pthread_mutex_lock(&lock);
    int rc = running > 0 ? kill(running, SIGTERM) : -1;
    pthread_mutex_unlock(&lock);
    return rc == 0 ? 0 : -1;
}
