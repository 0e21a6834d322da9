/*
 * Base of the local stand-ins for the servers the app talks to (stubs/server, started by the
 * tests): an HTTP or HTTPS server on 127.0.0.1 that serves the files of one folder under /files/
 * and leaves the other paths to the service that extends it.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Serves GET /files/NAME from the folder; every other path goes to answer(). An HTTPS server
 * makes a self-signed certificate for 127.0.0.1 and, while it runs, is the one HTTPS server that
 * this JVM's clients trust (HttpsURLConnection and OkHttp alike).
 */
public abstract class LocalServer implements AutoCloseable {
    private static final String[] TRUST_PROPERTIES =
            {"javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType"};

    protected final File folder;
    private final HttpServer server;
    private final String scheme;
    private SSLSocketFactory previousFactory;
    private final String[] previousTrust = new String[TRUST_PROPERTIES.length];

    protected LocalServer(File folder, boolean https) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", 0);
        scheme = https ? "https" : "http";
        if (https) {
            HttpsServer secure = HttpsServer.create(address, 0);
            secure.setHttpsConfigurator(new HttpsConfigurator(trustOwnCertificate()));
            server = secure;
        } else {
            server = HttpServer.create(address, 0);
        }
        server.createContext("/", exchange -> {
            try {
                String path = exchange.getRequestURI().getPath();
                if (path.startsWith("/files/")) {
                    File file = new File(folder, path.substring("/files/".length()));
                    send(exchange, 200, file.isFile() ? Files.readAllBytes(file.toPath()) : null);
                } else {
                    answer(exchange, path);
                }
            } catch (Exception e) {
                send(exchange, 500, null);
            }
        });
        server.start();
    }

    /** Answers a request outside /files/. */
    protected abstract void answer(HttpExchange exchange, String path) throws Exception;

    /** The address of path on this server, e.g. url("files/a.gif"). */
    public String url(String path) {
        return scheme + "://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    /** The files of the folder whose names end with one of the endings and hold query, by name. */
    protected File[] files(String query, String... endings) {
        File[] found = folder.listFiles(file -> {
            String name = file.getName().toLowerCase();
            boolean typed = false;
            for (String ending : endings) typed |= name.endsWith(ending);
            return typed && (query == null || name.contains(query.toLowerCase()));
        });
        java.util.Arrays.sort(found);
        return found;
    }

    /** The value of a query parameter of the request, or null. */
    protected static String parameter(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getQuery();
        if (query == null) return null;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    protected static void sendJson(HttpExchange exchange, String json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
    }

    /** Sends body with the status, or a 404 without body when body is null. */
    protected static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(status == 200 ? 404 : status, -1);
        } else {
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    /**
     * Makes a key and self-signed certificate for 127.0.0.1 with the JDK's keytool, and points
     * HttpsURLConnection's default factory and the default trust store (read by OkHttp) at it.
     */
    private SSLContext trustOwnCertificate() throws IOException {
        File store = new File(folder.getParentFile(), "localserver-" + System.nanoTime() + ".p12");
        try {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1",
                    "-ext", "SAN=ip:127.0.0.1", "-validity", "1", "-storetype", "PKCS12", "-keystore",
                    store.getPath(), "-storepass", "password", "-keypass", "password")
                    .redirectErrorStream(true).start();
            keytool.getInputStream().readAllBytes();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(store)) {
                keys.load(in, "password".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, "password".toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keys);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            previousFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
            HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
            String[] trust = {store.getPath(), "password", "PKCS12"};
            for (int i = 0; i < TRUST_PROPERTIES.length; i++) {
                previousTrust[i] = System.getProperty(TRUST_PROPERTIES[i]);
                System.setProperty(TRUST_PROPERTIES[i], trust[i]);
            }
            return ssl;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** Stops the server and gives back the trust settings it replaced. */
    @Override
    public void close() {
        server.stop(0);
        if (previousFactory != null) {
            HttpsURLConnection.setDefaultSSLSocketFactory(previousFactory);
            for (int i = 0; i < TRUST_PROPERTIES.length; i++) {
                if (previousTrust[i] == null) System.clearProperty(TRUST_PROPERTIES[i]);
                else System.setProperty(TRUST_PROPERTIES[i], previousTrust[i]);
            }
        }
    }
}
