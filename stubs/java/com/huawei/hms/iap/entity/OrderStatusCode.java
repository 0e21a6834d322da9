/*
 * Stand-in for Huawei In-App Purchases (com.huawei.hms:iap, not reachable here): only the members
 * the app calls. The store answers "unpaid": it owns nothing and sells nothing.
 */
package com.huawei.hms.iap.entity;

/** Result codes of the store. */
public final class OrderStatusCode {
    public static final int ORDER_STATE_SUCCESS = 0;
    public static final int ORDER_STATE_CANCEL = 60000;
    public static final int ORDER_HWID_NOT_LOGIN = 60050;
    public static final int ORDER_PRODUCT_OWNED = 60051;
    public static final int ORDER_ACCOUNT_AREA_NOT_SUPPORTED = 60054;

    private OrderStatusCode() {
    }
}
