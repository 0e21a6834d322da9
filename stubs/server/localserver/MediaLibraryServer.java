/*
 * Stand-in for the media library server that the theme, background and moment music lists
 * download from (DownloadMoment, over HTTPS): serves the audio files of a folder under /files/.
 * The lists read each file's address from their database rows, which the test points here.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;

/** Serves the folder's files over HTTPS; it answers nothing else. */
public class MediaLibraryServer extends LocalServer {

    public MediaLibraryServer(File folder) throws IOException {
        super(folder, true);
    }

    @Override
    protected void answer(HttpExchange exchange, String path) throws IOException {
        send(exchange, 404, null);
    }
}
