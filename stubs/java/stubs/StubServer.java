/*
 * Stand-in for the two servers the app reaches, served over HTTPS on 127.0.0.1:443 with the
 * certificate make.sh puts in the tests' trust store (the JVM's hosts file points app.example and
 * updates.example here):
 * - the alerts server, POST /user/api/notifications/device/poll: 401 for a token it was not given,
 *   else {"enabled":true,"items":[…]} from the items it was handed, or the status it was handed;
 * - the update server, GET /delivery/api/app-updates?channel=user: {"apk":{"url","sha256","code"}}
 *   computed from the package file and version code it was given (404 without one), and
 *   GET /user/Flowly-User.apk: that file with its Content-Length.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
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
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StubServer implements AutoCloseable {
    /** The one device token the alerts server knows. */
    public volatile String token;
    /** When not 0, the alerts server answers a known token with this status and no body. */
    public volatile int status;
    public final List<JSONObject> items = new CopyOnWriteArrayList<>();
    /** The package the update server offers, with its version code. */
    public volatile File apk;
    public volatile int code;
    /** Spaces appended to the update metadata (still valid JSON). */
    public volatile int padding;
    /** Bytes of the package left unsent while its full Content-Length is declared. */
    public volatile int cut;
    /** When set, the package is sent only once this is counted down. */
    public volatile CountDownLatch gate;

    private final HttpsServer server;
    private final ExecutorService workers = Executors.newCachedThreadPool();

    private StubServer() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (var input = new FileInputStream(made("tls.p12"))) { keys.load(input, password); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(workers);
        server.createContext("/user/api/notifications/device/poll", this::poll);
        server.createContext("/delivery/api/app-updates", this::metadata);
        server.createContext("/user/Flowly-User.apk", this::apk);
        server.start();
    }

    public static StubServer start() throws Exception { return new StubServer(); }

    /** A file make.sh made beside the trust store (tls.p12, update.apk, …). */
    public static File made(String name) {
        return new File(new File(System.getProperty("javax.net.ssl.trustStore")).getParentFile(), name);
    }

    @Override public void close() {
        server.stop(0);
        workers.shutdownNow();
    }

    private void poll(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) { send(exchange, 405, new byte[0]); return; }
            String sent = new JSONObject(new String(exchange.getRequestBody().readAllBytes(),
                StandardCharsets.UTF_8)).optString("token");
            if (token == null || !token.equals(sent)) send(exchange, 401, new byte[0]);
            else if (status != 0) send(exchange, status, new byte[0]);
            else send(exchange, 200, new JSONObject().put("enabled", true)
                .put("items", new JSONArray(items)).toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception failure) {
            send(exchange, 400, new byte[0]);
        }
    }

    private void metadata(HttpExchange exchange) throws IOException {
        File offered = apk;
        if (offered == null || !"channel=user".equals(exchange.getRequestURI().getQuery())) {
            send(exchange, 404, new byte[0]);
            return;
        }
        try {
            StringBuilder hash = new StringBuilder();
            for (byte item : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(offered.toPath())))
                hash.append(String.format("%02x", item & 0xff));
            String body = new JSONObject().put("apk", new JSONObject().put("url", "/user/Flowly-User.apk")
                .put("sha256", hash.toString()).put("code", code)) + " ".repeat(padding);
            send(exchange, 200, body.getBytes(StandardCharsets.UTF_8));
        } catch (Exception failure) {
            send(exchange, 500, new byte[0]);
        }
    }

    private void apk(HttpExchange exchange) throws IOException {
        File offered = apk;
        if (offered == null) { send(exchange, 404, new byte[0]); return; }
        try {
            if (gate != null) gate.await();
        } catch (InterruptedException stopped) {
            Thread.currentThread().interrupt();
        }
        byte[] bytes = Files.readAllBytes(offered.toPath());
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes, 0, bytes.length - cut);
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
    }
}
