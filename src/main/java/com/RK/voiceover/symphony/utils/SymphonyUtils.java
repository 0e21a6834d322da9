package com.RK.voiceover.symphony.utils;

public class SymphonyUtils {
    /**
     * This is static, so one value is shared across the process. It starts at 0, which is
     * SYMPHONY_SELVODOR_SESSION_READY.
     */
    private static int SYMPHONY_SELVODOR_SESSION_STATE;

    private static final SymphonyUtils ourInstance = new SymphonyUtils();

    public static SymphonyUtils getInstance() {
        return ourInstance;
    }
    public static void setSymphonySelvodorSessionState(int state){
        SYMPHONY_SELVODOR_SESSION_STATE = state;
    }

    public static int getSymphonySelvodorSessionState(){
        return SYMPHONY_SELVODOR_SESSION_STATE;
    }
}
