/*
 * Stand-in for the Huawei IAP helper classes the premium screen uses (shaped after Huawei's IAP
 * sample, which is not reachable here): only the members the app calls. Every store call reports
 * "not available", and no signature ever verifies, so nothing is unlocked.
 */
package com.RK.voiceover.membership.common;

/** Signature check of purchase data: no store key exists here, so no data verifies. */
public final class CipherUtil {
    private CipherUtil() {
    }

    public static boolean doCheck(String content, String sign, String publicKey) {
        return false;
    }

    /** No public key of the store is known. */
    public static String getPublicKey() {
        return "";
    }
}
