package com.RK.voiceover.voInterface;

/**
 * What the session recovery dialog asks of the main activity.
 */
public interface vo_Main_Activity_Interface {
    /**
     * Saves the recovered recording (its path) under the output path and ends the recovered session.
     */
    void saveRecoverySession(String recoveredFile, String outputFile);

    /**
     * Drops the recovered session.
     */
    void discardRecoverySession();
}
