package com.RK.voiceover.moment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.RK.voiceover.TestSetup;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * DownloadMoment, enqueued with the keys of the moment and background screens, fetching from an
 * HTTPS server that the test starts on this machine with a certificate it makes.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadMomentTest {
    private Context context;
    private HttpsServer server;
    private SSLSocketFactory defaultFactory;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        TestSetup.initWorkManager(context);
        defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
    }

    @After
    public void tearDown() {
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void downloadsTheMomentAndEchoesItsId() throws Exception {
        File tone = TestSetup.writeTone(new File(context.getCacheDir(), "moment_source.wav"), 500, 2, 440);
        byte[] body = Files.readAllBytes(tone.toPath());
        String url = serve("/moments/clap.wav", body);
        File out = new File(context.getFilesDir(), "clap.wav");

        WorkInfo info = download(url, out);
        WorkInfo missing = download(url.replace("clap", "none"), new File(context.getFilesDir(), "none.wav"));

        assertEquals(WorkInfo.State.SUCCEEDED, info.getState());
        assertEquals(7, info.getOutputData().getInt("ID", 0));
        assertArrayEquals(body, Files.readAllBytes(out.toPath()));
        assertEquals(WorkInfo.State.FAILED, missing.getState());
    }

    private WorkInfo download(String url, File out) throws Exception {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(DownloadMoment.class)
                .setInputData(new Data.Builder().putString("Uri", url).putString("Output", out.getPath())
                        .putInt("ID", 7).build()).build();
        WorkManager.getInstance(context).enqueue(request);
        shadowOf(Looper.getMainLooper()).idle();
        return WorkManager.getInstance(context).getWorkInfoById(request.getId()).get();
    }

    /** Serves body at path over HTTPS on 127.0.0.1, trusted by HttpsURLConnection; returns its URL. */
    private String serve(String path, byte[] body) throws Exception {
        File store = new File(context.getCacheDir(), "server.p12");
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=ip:127.0.0.1", "-validity", "1", "-storetype", "PKCS12", "-keystore",
                store.getPath(), "-storepass", "password", "-keypass", "password").inheritIO().start();
        assertEquals(0, keytool.waitFor());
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

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            byte[] reply = exchange.getRequestURI().getPath().equals(path) ? body : new byte[0];
            exchange.sendResponseHeaders(reply.length > 0 ? 200 : 404, reply.length > 0 ? reply.length : -1);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(reply);
            }
        });
        server.start();
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        return "https://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
