/*
 * Stand-in for the Huawei IAP helper classes the premium screen uses (shaped after Huawei's IAP
 * sample, which is not reachable here): only the members the app calls. Every store call reports
 * "not available", and no signature ever verifies, so nothing is unlocked.
 */
package com.RK.voiceover.membership.common;

/** Result of an IAP request. */
public interface IapApiCallback<T> {
    void onSuccess(T result);

    void onFail(Exception e);
}
