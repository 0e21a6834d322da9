package com.RK.voiceover.MediaTool;

public class MediaKit {
    private LogLevel mLogger = LogLevel.NO_LOG;

    /**
     * Each call returns a new MediaSession; nothing is cached here.
     */
    public MediaSession createCommand() {
        return new MediaSession();
    }

    public static native int RunNativeMediaCommand(String[] data) throws Exception;
}
