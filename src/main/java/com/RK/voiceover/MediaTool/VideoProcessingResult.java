package com.RK.voiceover.MediaTool;

/**
 * The outcome of one Command: the output path and the command's exit code (0 for success).
 */
public class VideoProcessingResult {
    private final String path;
    private final int code;

    public VideoProcessingResult(String path, int code) {
        this.path = path;
        this.code = code;
    }

    public boolean isSuccessful() {
        return code == 0;
    }

    public String getPath() {
        return path;
    }

    public int getCode() {
        return code;
    }
}
