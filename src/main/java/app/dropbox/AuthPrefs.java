package app.dropbox;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class AuthPrefs {

    public static boolean isLoggedOut(Context context) {
        // A null context reports "not logged out".
        if (context == null) return false;
        SharedPreferences prefs = context.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
        // This checks only whether the key is present, so an empty string still counts as a token.
        return prefs.getString("access-token", null) == null;
    }

    public static boolean isLoggedIn(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
        return prefs.getString("access-token", null) != null;
    }

    public static void restoreAccessToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
        String savedToken = prefs.getString("access-token", null);
        // A saved token takes precedence. A token from Auth.getOAuth2Token() is stored before use, so later
        // starts read it from preferences. If neither exists, the client stays unset and getClient
        // throws.
        if (savedToken == null) {
            String tokenFromStore = com.dropbox.core.android.Auth.getOAuth2Token();
            if (tokenFromStore != null) {
                prefs.edit().putString("access-token", tokenFromStore).apply();
                DropboxClientHolder.initClient(tokenFromStore);
            }
        } else {
            DropboxClientHolder.initClient(savedToken);
        }
    }
}
