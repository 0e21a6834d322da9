/*
 * Holds the request code used to start the Huawei sign-in flow.
 */
package com.RK.voiceover.cloud.hwDrive;

public class HwConstant {
    public final static int REQUEST_HUAWEI_SIGN_IN_LOGIN = 1;
}
