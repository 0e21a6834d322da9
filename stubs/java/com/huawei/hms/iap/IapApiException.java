/*
 * Stand-in for Huawei In-App Purchases (com.huawei.hms:iap, not reachable here): only the members
 * the app calls. The store answers "unpaid": it owns nothing and sells nothing.
 */
package com.huawei.hms.iap;

import com.huawei.hms.support.api.client.Status;

/** A failed IAP call with its status. */
public class IapApiException extends Exception {
    /**
     * This stub lacks getStatusCode, which the SDK inherits from ApiException.
     */
    private final Status status;

    public IapApiException(Status status) {
        super("IAP status " + status.getStatusCode());
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
