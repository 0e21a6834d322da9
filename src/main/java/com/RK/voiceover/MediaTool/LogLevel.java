/*
 * Three logging levels, each carrying an integer code from 0 to 2 that getValue returns.
 */
package com.RK.voiceover.MediaTool;

public enum LogLevel {

    NO_LOG(0),

    ERRORS_ONLY(1),

    FULL(2);

    private final int integerValue;

    LogLevel(int value) {
        integerValue = value;
    }

    public int getValue() {
        return integerValue;
    }
}
