package app.dropbox;

import com.dropbox.core.DbxHost;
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
            client = new DbxClientV2(builder, accessToken, host());
        }
    }

    /**
     * The Dropbox servers: the host named by the system property "voiceover.dropbox.host" (one
     * host for the API, content and web calls), or Dropbox's own when it is not set.
     */
    static DbxHost host() {
        String host = System.getProperty("voiceover.dropbox.host");
        if (host == null || host.isEmpty()) {
            return DbxHost.DEFAULT;
        }
        return new DbxHost(host, host, host, host);
    }
}
