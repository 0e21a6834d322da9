/*
 * Stand-in for the User Messaging Platform consent SDK (com.google.android.ump, not served here):
 * only the members the app calls. No consent is required, so no form is ever shown.
 */
package com.google.android.ump;

/** Parameters of a consent-info update. */
public class ConsentRequestParameters {
    /**
     * Never read in this stub; the real SDK sends it with its request.
     */
    private final boolean underAgeOfConsent;

    private ConsentRequestParameters(boolean underAgeOfConsent) {
        this.underAgeOfConsent = underAgeOfConsent;
    }

    /** Builds ConsentRequestParameters. */
    public static class Builder {
        private boolean underAgeOfConsent;

        public Builder setUnderAgeOfConsent(boolean underAge) {
            underAgeOfConsent = underAge;
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters(underAgeOfConsent);
        }
    }
}
