/*
 * Holds one public, mutable static string named TESTDEVICE.
 */
package com.RK.voiceover;

public class AdvManager {

    public static String TESTDEVICE = "YOUR_TEST_DEVICE_ID";
}
