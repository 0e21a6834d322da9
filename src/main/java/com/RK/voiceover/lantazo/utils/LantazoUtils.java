/*
 * Stores one session state integer in a static field behind a static getter and setter; the
 * eagerly created singleton holds no state of its own.
 */
package com.RK.voiceover.lantazo.utils;

/**
 * LantazoUtils class contains generic lantazo functions.
 */

public class LantazoUtils {
    private static int LANTAZO_SESSION_STATE;

    private static final LantazoUtils ourInstance = new LantazoUtils();

    public static LantazoUtils getInstance() {
        return ourInstance;
    }

    private LantazoUtils() {
    }

    public static int getLantaZoSessionState() {
        return LANTAZO_SESSION_STATE;
    }

    public static void setLantaZoSessionState(int lantaZoSessionState) {
        LANTAZO_SESSION_STATE = lantaZoSessionState;
    }
}
