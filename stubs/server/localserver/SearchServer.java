/*
 * Stand-in for the image and video search service (Pixabay's API) that PixabayClient asks for
 * SearchImages and SearchMovies: builds its answers from the pictures and movies in a folder and
 * serves them over HTTPS (the app downloads a chosen movie with an HTTPS connection). The app
 * finds it through the preference search_base_url, which the test sets to url("api/").
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.util.StringJoiner;

/**
 * GET api/?q=WORD&page=P&per_page=N answers {"hits": [{"webformatURL": ..., "downloads": 0,
 * "favorites": 0}]} for the .jpg and .png files whose names hold WORD, and api/videos/ answers
 * {"hits": [{"url": ..., "tags": NAME}]} for the .mp4 files; page P of N hits each.
 */
public class SearchServer extends LocalServer {

    public SearchServer(File folder) throws IOException {
        super(folder, true);
    }

    @Override
    protected void answer(HttpExchange exchange, String path) throws IOException {
        boolean videos = path.equals("/api/videos/");
        if (!videos && !path.equals("/api/")) {
            send(exchange, 404, null);
            return;
        }
        // Only q is read, so requests without the key that Pixabay's API requires still get hits
        // here.
        String q = parameter(exchange, "q");
        File[] found = videos ? files(q, ".mp4") : files(q, ".jpg", ".png");
        int perPage = number(parameter(exchange, "per_page"), 20);
        int first = (number(parameter(exchange, "page"), 1) - 1) * perPage;
        StringJoiner hits = new StringJoiner(",", "{\"total\":" + found.length + ",\"hits\":[", "]}");
        for (int i = first; i < found.length && i < first + perPage; i++) {
            String url = url("files/" + found[i].getName());
            String name = found[i].getName().replaceFirst("\\.[^.]*$", "");
            // Downloads and favorites are always 0 here, unlike Pixabay, which reports real
            // counts.
            hits.add(videos ? "{\"url\":\"" + url + "\",\"tags\":\"" + name + "\"}"
                    : "{\"webformatURL\":\"" + url + "\",\"downloads\":0,\"favorites\":0}");
        }
        sendJson(exchange, hits.toString());
    }

    private static int number(String value, int otherwise) {
        return value == null ? otherwise : Integer.parseInt(value);
    }
}
