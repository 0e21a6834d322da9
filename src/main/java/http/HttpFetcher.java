package http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/**
 * Makes HTTP requests. It needs an implementation.
 */
public abstract class HttpFetcher {

    /**
     * A short timeout in milliseconds.
     */
    public static final long SHORT_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(20);

    /**
     * A longer timeout in milliseconds.
     */
    public static final long LONG_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(2);

    /**
     * Opens a connection to the given {@code url}.
     *
     * @param url          The url to request
     * @param headers      Headers for the request
     * @return A {@code Connection} for the request.
     * @throws IOException If a connection couldn't be created.
     */
    public abstract Connection fetch(String url, Iterable<Header> headers)
            throws IOException;

    /**
     * A very basic abstraction of the HTTP request result.
     */
    public static abstract class Connection {
        public abstract void disconnect();

        /**
         * Returns the response of the request.
         *
         * @throws IOException if a problem occurred talking to the server.
         */
        public abstract Response getResponse() throws IOException;

        /**
         * The stream to write the request body to.
         */
        public abstract OutputStream getOutputStream();

        /**
         * Writes the given bytes to the request body and closes the stream.
         *
         * @param bytes The bytes to write to the body of the request.
         * @throws IOException If the content can't be written for some reason.
         */
        public void writeBytes(byte[] bytes) throws IOException {
            // The stream is closed even if write throws, so the whole body must be passed in this
            // one call.
            OutputStream out = getOutputStream();
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
        }
    }

    /**
     * Holds status, body stream and headers normalized once at construction.
     */
    public static final class Response {
        private final int statusCode;
        private final InputStream body;
        private final Map<String, List<String>> headers;

        public Response(final int statusCode, final InputStream body,
                         Map<String, List<String>> headers) {
            this.statusCode = statusCode;
            this.body = body;

            // normalize headers
            this.headers = normalizeHeaders(headers);
        }

        /**
         * Convert a {@link Map} of Map<String, List<String>> to something more practical
         * to work with: no null or blank keys, keys sorted case-insensitively, all value lists immutable.
         */
        private static final Map<String, List<String>> normalizeHeaders(Map<String, List<String>> headers) {
            // Case-insensitive order lets get("content-type") find "Content-Type". If two keys
            // differ only in case, the later value list replaces the earlier one while the first
            // key's spelling is kept.
            Map<String, List<String>> res = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, List<String>> e : (Set<Map.Entry<String, List<String>>>) headers.entrySet()) {
                String key = e.getKey();
                // Null and whitespace-only keys are dropped.
                if (key == null || key.trim().length() == 0) continue;
                // unmodifiableList wraps rather than copies, so later changes to the caller's list
                // show through; a null value list throws NullPointerException.
                res.put(key, Collections.unmodifiableList(e.getValue()));
            }
            return Collections.unmodifiableMap(res);
        }

        /**
         * An http status code.
         */
        public int getStatusCode() {
            return statusCode;
        }

        /**
         * An interface to read the http response body.
         */
        public InputStream getBody() {
            // The stream is handed out as given; reading it consumes it, and the caller is
            // responsible for closing it.
            return body;
        }

        /**
         * An http response headers.
         */
        public Map<String, List<String>> getHeaders() {
            return headers;
        }
    }

    /*
    * For request headers.
    */
    public static final class Header {
        private final String name;
        private final String value;

        public Header(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }
}
