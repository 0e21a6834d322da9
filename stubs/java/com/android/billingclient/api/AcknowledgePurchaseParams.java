/*
 * Stand-in for the Google Play Billing Library (com.android.billingclient:billing, not used here):
 * only the members the app calls. The store answers "unpaid": it offers no product, holds no
 * purchase and cannot start a purchase.
 */
package com.android.billingclient.api;

/** The purchase token to acknowledge. */
public class AcknowledgePurchaseParams {
    private final String purchaseToken;

    private AcknowledgePurchaseParams(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /** Builds AcknowledgePurchaseParams. */
    public static final class Builder {
        private String purchaseToken;

        public Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public AcknowledgePurchaseParams build() {
            // A null token is accepted here, while Play Billing's build() throws when no token was
            // set.
            return new AcknowledgePurchaseParams(purchaseToken);
        }
    }
}
