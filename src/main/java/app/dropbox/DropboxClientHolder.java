package app.dropbox;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;

public abstract class DropboxClientHolder {

    private static final String USER_AGENT = "VoiceOver";
    /**
     * One client is shared per process and lives as long as the class.
     */
    private static DbxClientV2 client;

    public static DbxClientV2 getClient() {
        if (client == null) {
            throw new IllegalStateException("Client not initialized.");
        }
        return client;
    }

    public static void initClient(String accessToken) {
        // Only the first token takes effect. Later calls with a different token leave the existing
        // client unchanged.
        if (client == null) {
            DbxRequestConfig builder = DbxRequestConfig.newBuilder(USER_AGENT).build();
            client = new DbxClientV2(builder, accessToken);
        }
    }
}
