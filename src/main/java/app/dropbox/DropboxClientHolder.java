package app.dropbox;

import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.v2.DbxClientV2;

import java.io.IOException;
import java.net.HttpURLConnection;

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
            DbxRequestConfig builder = DbxRequestConfig.newBuilder(USER_AGENT).withHttpRequestor(requestor()).build();
            client = new DbxClientV2(builder, accessToken, host());
        }
    }

    /**
     * How the SDK reaches the servers: over HTTPS with its pinned certificates, or, when
     * "voiceover.dropbox.host" names a local stand-in of the Dropbox servers (host:port), over
     * plain HTTP to it.
     */
    static HttpRequestor requestor() {
        final String host = System.getProperty("voiceover.dropbox.host");
        if (host == null || host.isEmpty()) {
            return StandardHttpRequestor.INSTANCE;
        }
        return new StandardHttpRequestor(StandardHttpRequestor.Config.DEFAULT_INSTANCE) {
            @Override
            protected HttpURLConnection prepRequest(String url, Iterable<Header> headers, boolean streaming)
                    throws IOException {
                // the SDK's https://NAME/2/... goes to http://host:port/2/...
                String path = url.substring(url.indexOf('/', "https://".length()));
                return super.prepRequest("http://" + host + path, headers, streaming);
            }
        };
    }

    /**
     * The Dropbox servers: the host named by the system property "voiceover.dropbox.host" (one
     * host for the API, content and web calls; a port after it is left to requestor), or
     * Dropbox's own when it is not set.
     */
    static DbxHost host() {
        String host = System.getProperty("voiceover.dropbox.host");
        if (host == null || host.isEmpty()) {
            return DbxHost.DEFAULT;
        }
        host = host.split(":")[0];
        return new DbxHost(host, host, host, host);
    }
}
