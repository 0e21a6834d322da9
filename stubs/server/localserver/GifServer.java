/*
 * Stand-in for the GIPHY API that GiphyActivity asks through the GIPHY SDK stand-in
 * (stubs/java/com/giphy): lists and serves the GIF files of a folder. The app finds it through the
 * system property giphy.base.url, which start() sets.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.util.StringJoiner;

/**
 * GET v1/gifs/trending lists every .gif of the folder, and v1/gifs/search?q=WORD those whose
 * names hold WORD, as {"data": [{"images": {"original": {"url": ...}}}]} with at most limit
 * items; the files themselves are under /files/.
 */
public class GifServer extends LocalServer {

    private GifServer(File folder) throws IOException {
        super(folder, false);
    }

    /** Starts the service on the GIFs of folder and points giphy.base.url at it. */
    public static GifServer start(File folder) throws IOException {
        GifServer server = new GifServer(folder);
        System.setProperty("giphy.base.url", server.url(""));
        return server;
    }

    @Override
    protected void answer(HttpExchange exchange, String path) throws IOException {
        boolean trending = path.equals("/v1/gifs/trending");
        if (!trending && !path.equals("/v1/gifs/search")) {
            send(exchange, 404, null);
            return;
        }
        String limit = parameter(exchange, "limit");
        int max = limit == null ? Integer.MAX_VALUE : Integer.parseInt(limit);
        // Only images.original.url of each item is written, with no pagination or meta object, and
        // no api_key is required, unlike the GIPHY API.
        StringJoiner data = new StringJoiner(",", "{\"data\":[", "]}");
        File[] gifs = files(trending ? null : parameter(exchange, "q"), ".gif");
        for (int i = 0; i < gifs.length && i < max; i++) {
            data.add("{\"images\":{\"original\":{\"url\":\"" + url("files/" + gifs[i].getName()) + "\"}}}");
        }
        sendJson(exchange, data.toString());
    }

    @Override
    public void close() {
        System.clearProperty("giphy.base.url");
        super.close();
    }
}
