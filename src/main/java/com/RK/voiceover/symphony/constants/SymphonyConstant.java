package com.RK.voiceover.symphony.constants;

/**
 * Selvodor session states stored by SymphonyUtils. READY is 0, the same value an unset int field
 * holds.
 */
public class SymphonyConstant {
    public static final int SYMPHONY_SELVODOR_SESSION_READY = 0;
    public static final int SYMPHONY_SELVODOR_SESSION_RECORDING = 1;
    public static final int SYMPHONY_SELVODOR_SESSION_PAUSED = 2;
    public static final int SYMPHONY_SELVODOR_SESSION_EDITING = 3;
    public static final int SYMPHONY_SELVODOR_SESSION_SHOWROOM = 4;
}
