/*
 * Holds the membership code's shared constants. Tier numbers 0 to 2 are what
 * MembershipViewModel.checkMembership switches on, the key strings are what saveMembership stores
 * and the tier readers look up, and there are fixed integer codes for requests and product types.
 */
package com.RK.voiceover.membership.constants;

public class MembershipConstants {

    /**
     * Tiers rise with the number, and checkMembership lets a higher tier pass every lower check,
     * so lifelong (2) passes a premium (0) check.
     */
    public static final int MEMBERSHIP_TYPE_PREMIUM=0;
    public static final int MEMBERSHIP_TYPE_JOURNEY=1;
    public static final int MEMBERSHIP_TYPE_LIFELONG=2;

    public static final String PREMIUM_MEMBERSHIP_KEY = "premiumuser";
    public static final String JOURNEY_MEMBERSHIP_KEY = "vo_journey_partner";
    public static final String LIFETIME_MEMBERSHIP_KEY = "vo_lifelong";
    public static final String APPID = "YOUR_APP_ID";

    public static final int REQ_CODE_LOGIN=2001;
    public static final int REQ_CODE_BUYWITHPRICE=4001;
    public static final int REQ_CODE_BUY_PREMIUM=4002;
    public static final int REQ_CODE_BUY_JOURNEY=4003;
    public static final int REQ_CODE_BUY_LIFELONG=4004;
    public static final int REQ_CODE_CONTINUE=4005;

    public static final int PRODUCT_TYPE_CONSUMABLE=0;
    public static final int PRODUCT_TYPE_NON_CONSUMABLE=1;
    public static final int PRODUCT_TYPE_RENEWABLE_SUBSCRIPTION=2;
    public static final int PRODUCT_TYPE_RENEWABLE_NON_SUBSCRIPTION=3;
}
