/*
 * A single-method contract whose execute runs an operation and returns a VideoProcessingResult.
 */
package com.RK.voiceover.MediaTool;

public interface Command {

    VideoProcessingResult execute();
}
