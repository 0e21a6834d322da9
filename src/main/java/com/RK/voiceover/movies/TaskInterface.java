/*
 * Callbacks the encoding task uses: output file on success, or failure.
 */
package com.RK.voiceover.movies;

import java.io.File;

public interface TaskInterface {
    void onTaskCompletion(File outputFile);
    void onTaskFailed();
}
