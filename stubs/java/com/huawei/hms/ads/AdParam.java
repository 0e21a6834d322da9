/*
 * Stand-in for Huawei Ads Kit (com.huawei.hms:ads-lite, not reachable here): only the members the
 * app calls. No ad ever loads.
 */
package com.huawei.hms.ads;

/** An ad request; it holds nothing. */
public class AdParam {
    private AdParam() {
    }

    /** Builds an AdParam. */
    public static final class Builder {
        public AdParam build() {
            return new AdParam();
        }
    }

    /** Why a load failed. */
    public static final class ErrorCode {
        /** No ad was available. */
        public static final int NO_AD = 3;

        private ErrorCode() {
        }
    }
}
