/*
 * Stand-in for Google Sign-In and Identity (com.google.android.gms:play-services-auth and
 * play-services-tasks, not used here): only the members the app calls. Sign-in never succeeds:
 * every task fails with an ApiException.
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.List;

/** What a sign-in asks for: e-mail and scopes. */
public class GoogleSignInOptions {
    /**
     * It starts with no scopes and no e-mail, unlike the SDK's default, which already asks for the
     * user's ID and basic profile.
     */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false, new ArrayList<>());

    private final boolean email;
    private final List<Scope> scopes;

    private GoogleSignInOptions(boolean email, List<Scope> scopes) {
        this.email = email;
        this.scopes = scopes;
    }

    /** Builds GoogleSignInOptions from a base set. */
    public static final class Builder {
        private boolean email;
        private final List<Scope> scopes;

        public Builder(GoogleSignInOptions base) {
            email = base.email;
            scopes = new ArrayList<>(base.scopes);
        }

        public Builder requestEmail() {
            email = true;
            return this;
        }

        public Builder requestScopes(Scope scope) {
            scopes.add(scope);
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(email, scopes);
        }
    }
}
