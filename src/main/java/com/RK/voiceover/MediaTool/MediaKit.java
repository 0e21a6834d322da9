package com.RK.voiceover.MediaTool;

import engine.LogLevel;
import engine.MediaSession;

public class MediaKit {
    private LogLevel mLogger = LogLevel.NO_LOG;

    /**
     * Each call returns a new KitSession; nothing is cached here.
     */
    public MediaSession createSession() {
        return new KitSession();
    }

    public static native int RunNativeMediaCommand(String[] data) throws Exception;
}
