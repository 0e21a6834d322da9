/*
 * Stand-in for Google Sign-In and Identity (com.google.android.gms:play-services-auth and
 * play-services-tasks, not used here): only the members the app calls. Sign-in never succeeds:
 * every task fails with an ApiException.
 */
package com.google.android.gms.auth.api.identity;

/** What a one-tap sign-in offers: saved passwords and/or Google ID tokens. */
public class BeginSignInRequest {
    private final PasswordRequestOptions passwordOptions;
    private final GoogleIdTokenRequestOptions idTokenOptions;
    private final boolean autoSelect;

    private BeginSignInRequest(PasswordRequestOptions passwordOptions,
                               GoogleIdTokenRequestOptions idTokenOptions, boolean autoSelect) {
        this.passwordOptions = passwordOptions;
        this.idTokenOptions = idTokenOptions;
        this.autoSelect = autoSelect;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Builds a BeginSignInRequest. */
    public static final class Builder {
        private PasswordRequestOptions passwordOptions;
        private GoogleIdTokenRequestOptions idTokenOptions;
        private boolean autoSelect;

        public Builder setPasswordRequestOptions(PasswordRequestOptions options) {
            passwordOptions = options;
            return this;
        }

        public Builder setGoogleIdTokenRequestOptions(GoogleIdTokenRequestOptions options) {
            idTokenOptions = options;
            return this;
        }

        public Builder setAutoSelectEnabled(boolean enabled) {
            autoSelect = enabled;
            return this;
        }

        public BeginSignInRequest build() {
            // Options that were never set stay null here, whereas the Identity SDK's builder
            // starts with both offers set as not supported.
            return new BeginSignInRequest(passwordOptions, idTokenOptions, autoSelect);
        }
    }

    /** Whether saved passwords are offered. */
    public static final class PasswordRequestOptions {
        private final boolean supported;

        private PasswordRequestOptions(boolean supported) {
            this.supported = supported;
        }

        public static Builder builder() {
            return new Builder();
        }

        /** Builds PasswordRequestOptions. */
        public static final class Builder {
            private boolean supported;

            public Builder setSupported(boolean supported) {
                this.supported = supported;
                return this;
            }

            public PasswordRequestOptions build() {
                return new PasswordRequestOptions(supported);
            }
        }
    }

    /** Whether Google ID tokens are offered, for which server and which accounts. */
    public static final class GoogleIdTokenRequestOptions {
        private final boolean supported;
        private final String serverClientId;
        private final boolean filterByAuthorizedAccounts;

        private GoogleIdTokenRequestOptions(boolean supported, String serverClientId,
                                            boolean filterByAuthorizedAccounts) {
            this.supported = supported;
            this.serverClientId = serverClientId;
            this.filterByAuthorizedAccounts = filterByAuthorizedAccounts;
        }

        public static Builder builder() {
            return new Builder();
        }

        /** Builds GoogleIdTokenRequestOptions. */
        public static final class Builder {
            private boolean supported;
            private String serverClientId;
            private boolean filterByAuthorizedAccounts;

            public Builder setSupported(boolean supported) {
                this.supported = supported;
                return this;
            }

            public Builder setServerClientId(String serverClientId) {
                this.serverClientId = serverClientId;
                return this;
            }

            public Builder setFilterByAuthorizedAccounts(boolean filter) {
                filterByAuthorizedAccounts = filter;
                return this;
            }

            public GoogleIdTokenRequestOptions build() {
                return new GoogleIdTokenRequestOptions(supported, serverClientId, filterByAuthorizedAccounts);
            }
        }
    }
}
