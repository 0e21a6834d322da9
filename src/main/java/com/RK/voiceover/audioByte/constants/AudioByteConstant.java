/*
 * Integer codes for the audio byte session state and for the voice effects, plus the effect count
 * and the recording time limit. The state codes run from 0 to 4 and the effect codes from 0 to 15.
 */
package com.RK.voiceover.audioByte.constants;

public class AudioByteConstant {

    /**
     * Session states; AudioByteUtils stores one of these values as the current state.
     */
    public static final int AUDIO_BYTE_SESSION_READY = 0;
    public static final int AUDIO_BYTE_SESSION_RECORDING = 1;
    public static final int AUDIO_BYTE_SESSION_PAUSED = 2;
    public static final int AUDIO_BYTE_SESSION_EDITING = 3;
    public static final int AUDIO_BYTE_SESSION_SHOWROOM =  4;


    //constants for interface
    public static final int AUDIO_BYTE_FEMALE= 0;
    public static final int  AUDIO_BYTE_MALE= 1;
    public static final int AUDIO_BYTE_MONSTER = 2;
    public static final int AUDIO_BYTE_CHIPMUNK = 3;
    public static final int AUDIO_BYTE_ROBOT= 4;
    public static final int AUDIO_BYTE_SLOTH= 5;
    public static final int AUDIO_BYTE_CATHEDRAL= 6;
    public static final int AUDIO_BYTE_DRUNK_MAN= 7;
    public static final int AUDIO_BYTE_CHILD= 8;
    public static final int AUDIO_BYTE_FLANGER= 9;
    public static final int AUDIO_BYTE_UNDERWATER = 10;
    public static final int AUDIO_BYTE_RADIO = 11;
    public static final int AUDIO_BYTE_ECHO_1 = 12;
    public static final int AUDIO_BYTE_ECHO_2 = 13;
    public static final int AUDIO_BYTE_EQ_BASS = 14;
    public static final int AUDIO_BYTE_EQ_TREBLE = 15;

    /**
     * One more than the highest effect code, 15, so effect codes 0 to 15 index an array of this
     * size.
     */
    public static final int NUM_AUDIO_BYTE = 16;

    //the limit for audio recording is set to 30 sec
    public static final int AUDIO_BYTE_TIME_LIMIT_SEC = 30;
}
