/*
 * Stand-in for the Huawei IAP helper classes the premium screen uses (shaped after Huawei's IAP
 * sample, which is not reachable here): only the members the app calls. Every store call reports
 * "not available", and no signature ever verifies, so nothing is unlocked.
 */
package com.RK.voiceover.membership.common;

import android.app.Activity;

import com.huawei.hms.iap.IapApiException;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.OrderStatusCode;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.support.api.client.Status;

import java.util.List;

/** Requests to the Huawei store; each one fails because no Huawei ID is signed in. */
public final class IapRequestHelper {
    private IapRequestHelper() {
    }

    private static IapApiException notLoggedIn() {
        return new IapApiException(new Status(OrderStatusCode.ORDER_HWID_NOT_LOGIN));
    }

    public static void obtainProductInfo(IapClient client, List<String> productIds, int type,
                                         IapApiCallback<ProductInfoResult> callback) {
        // This fails at once on the caller's thread without using the client; the Huawei sample
        // helper sends the request through IapClient and reports later from the task's listeners.
        callback.onFail(notLoggedIn());
    }

    public static void obtainOwnedPurchases(IapClient client, int type, String continuationToken,
                                            IapApiCallback<OwnedPurchasesResult> callback) {
        callback.onFail(notLoggedIn());
    }

    public static void createPurchaseIntent(IapClient client, String productId, int type,
                                            IapApiCallback<PurchaseIntentResult> callback) {
        callback.onFail(notLoggedIn());
    }

    /** A status without a resolution opens nothing. */
    public static void startResolutionForResult(Activity activity, Status status, int requestCode) {
    }
}
