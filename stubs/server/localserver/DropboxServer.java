/*
 * Local stand-in for the Dropbox API v2 servers (its api and content hosts), for the app's Dropbox
 * SDK client: the app reaches it over HTTP at the address of the system property
 * voiceover.dropbox.host (app.dropbox.DropboxClientHolder). The app's backup folder is a folder
 * here: files/list_folder lists it, files/upload stores an upload in it, files/download sends a
 * file of it and files/delete_v2 deletes one, for requests that carry the access token given.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The Dropbox file calls the app makes, on one folder, for one access token. */
public class DropboxServer implements AutoCloseable {
    private static final Pattern PATH = Pattern.compile("\"path\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    private final File folder;
    private final String token;
    private final HttpServer server;

    /** Starts serving the folder (created if missing) on a free port of 127.0.0.1. */
    public DropboxServer(File folder, String token) throws IOException {
        this.folder = folder;
        this.token = token;
        folder.mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/2/files/", exchange -> {
            try {
                answer(exchange);
            } catch (Exception e) {
                send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
    }

    /** The host and port, the value of voiceover.dropbox.host. */
    public String host() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    private void answer(HttpExchange exchange) throws IOException {
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            error(exchange, 401, "invalid_access_token", "{\".tag\":\"invalid_access_token\"}");
            return;
        }
        String call = exchange.getRequestURI().getPath().substring("/2/files/".length());
        // RPC calls carry their argument in the body, content calls in the Dropbox-API-Arg header
        String argument = call.equals("upload") || call.equals("download")
                ? exchange.getRequestHeaders().getFirst("Dropbox-API-Arg")
                : new String(body, StandardCharsets.UTF_8);
        File file = file(argument);
        switch (call) {
            case "list_folder":
                File[] files = folder.listFiles();
                Arrays.sort(files);
                StringBuilder entries = new StringBuilder();
                for (File each : files) {
                    entries.append(entries.length() == 0 ? "" : ",").append(metadata(each));
                }
                json(exchange, "{\"entries\":[" + entries + "],\"cursor\":\"" + files.length + "\",\"has_more\":false}");
                break;
            case "upload":
                Files.write(file.toPath(), body);
                json(exchange, metadata(file));
                break;
            case "download":
                if (!notFound(exchange, file, "path")) {
                    exchange.getResponseHeaders().set("Dropbox-API-Result", metadata(file));
                    send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
                }
                break;
            case "delete_v2":
                if (!notFound(exchange, file, "path_lookup")) {
                    String deleted = "{\"metadata\":" + metadata(file) + "}";
                    Files.delete(file.toPath());
                    json(exchange, deleted);
                }
                break;
            default:
                send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    /** The file of the folder that the argument's "path" (e.g. "/take.wav") names, or null. */
    private File file(String argument) {
        Matcher path = argument == null ? null : PATH.matcher(argument);
        if (path == null || !path.find()) {
            return null;
        }
        String name = path.group(1).replace("\\/", "/").replace("\\\"", "\"").replace("\\\\", "\\");
        return new File(folder, name.substring(name.lastIndexOf('/') + 1));
    }

    /** Answers the call's not_found error (under the given error tag) when the file is missing. */
    private static boolean notFound(HttpExchange exchange, File file, String tag) throws IOException {
        if (file != null && file.isFile()) {
            return false;
        }
        error(exchange, 409, tag + "/not_found/", "{\".tag\":\"" + tag + "\",\"" + tag + "\":{\".tag\":\"not_found\"}}");
        return true;
    }

    /** The FileMetadata of a file of the folder (FolderMetadata of a subfolder), as the API writes it. */
    private static String metadata(File file) {
        String name = file.getName().replace("\\", "\\\\").replace("\"", "\\\"");
        if (file.isDirectory()) {
            return "{\".tag\":\"folder\",\"name\":\"" + name + "\",\"id\":\"id:" + name + "\",\"path_lower\":\"/"
                    + name.toLowerCase(Locale.US) + "\",\"path_display\":\"/" + name + "\"}";
        }
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        String modified = iso.format(new Date(file.lastModified()));
        return "{\".tag\":\"file\",\"name\":\"" + name + "\",\"id\":\"id:" + name + "\",\"client_modified\":\""
                + modified + "\",\"server_modified\":\"" + modified + "\",\"rev\":\""
                + String.format(Locale.US, "%016x", file.lastModified()) + "\",\"size\":" + file.length()
                + ",\"path_lower\":\"/" + name.toLowerCase(Locale.US) + "\",\"path_display\":\"/" + name + "\"}";
    }

    private static void error(HttpExchange exchange, int status, String summary, String error) throws IOException {
        send(exchange, status, "application/json",
                ("{\"error_summary\":\"" + summary + "\",\"error\":" + error + "}").getBytes(StandardCharsets.UTF_8));
    }

    private static void json(HttpExchange exchange, String json) throws IOException {
        send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        exchange.close();
    }

    /** Stops the server. */
    @Override
    public void close() {
        server.stop(0);
    }
}
