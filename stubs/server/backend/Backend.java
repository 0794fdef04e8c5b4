// Stands in for the app's backend, which is not here: the HTTP API at App.HTTP_HOST (encrypted
// JSON envelope), the image host at App.IMAGE_HOST and the TCP upload service at
// App.FILE_HOST:App.FILE_PORT. One small in-memory server listening on 127.0.0.1 only.
package backend;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The API envelope (ObjectRequest): POST, form field text = URL-safe Base64 of AES/ECB/PKCS5
 * (= PKCS7) of the JSON params, header X-User-ID = session id. Every reply has header X-Status
 * ("1" ok, "402" unknown session) and, for a body, the JSON encrypted the same way.
 * Endpoints live in their own files (UserApi, ...), each registering its paths in the constructor.
 */
public class Backend {

    public static final Gson GSON = new Gson();

    public final Store store = new Store();

    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private final Set<String> anonymous = new HashSet<>();
    private final Map<String, Function<String, Endpoint.Reply>> plain = new HashMap<>();

    private ExecutorService executor;
    private HttpServer http;
    private HttpServer image;
    private UploadService files;

    public Backend() {
        UserApi.register(this);
        CoinApi.register(this);
        DiaryApi.register(this);
        BabyApi.register(this);
        MessageApi.register(this);
    }

    /** Registers an endpoint for logged-in sessions; any other session gets 402. */
    public void on(String path, Endpoint endpoint) {
        endpoints.put(path, endpoint);
    }

    /** Registers an endpoint that also takes the session made by /user/getKey. */
    public void onAnonymous(String path, Endpoint endpoint) {
        on(path, endpoint);
        anonymous.add(path);
    }

    /** Registers an endpoint whose form field text is plain and whose String body goes out as is. */
    public void onPlain(String path, Function<String, Endpoint.Reply> endpoint) {
        plain.put(path, endpoint);
    }

    /** Starts the three services on 127.0.0.1; a port 0 takes a free port. */
    public void start(int httpPort, int imagePort, int filePort) throws IOException {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "backend");
            thread.setDaemon(true);
            return thread;
        });
        http = HttpServer.create(new InetSocketAddress(local, httpPort), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        http.start();
        image = HttpServer.create(new InetSocketAddress(local, imagePort), 0);
        image.createContext("/", exchange -> ImageHost.handle(this, exchange));
        image.setExecutor(executor);
        image.start();
        files = new UploadService(this, local, filePort);
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int imagePort() {
        return image.getAddress().getPort();
    }

    public int filePort() {
        return files.port();
    }

    /** Takes no new exchange, lets the replies already being written finish, then closes. */
    public void stop() throws InterruptedException {
        executor.shutdown();
        executor.awaitTermination(10, TimeUnit.SECONDS);
        http.stop(0);
        image.stop(0);
        files.close();
    }

    /** The captcha last sent to phone (what the SMS would carry), or null. */
    public String lastCaptcha(String phone) {
        synchronized (store) {
            return store.lastCaptcha.get(phone);
        }
    }

    /** A logged-in session for phone, as /user/validateCaptcha makes it (for tests). */
    public Store.Session login(String phone) {
        synchronized (store) {
            store.user(phone);
            return store.newSession(phone);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String text = formField(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        Endpoint.Reply reply;
        byte[] key = null;
        synchronized (store) {
            Function<String, Endpoint.Reply> plainEndpoint = plain.get(path);
            Endpoint endpoint = endpoints.get(path);
            if (plainEndpoint != null) {
                reply = plainEndpoint.apply(text);
            } else if (endpoint == null && store.sessions.containsKey(exchange.getRequestHeaders().getFirst("X-User-ID"))) {
                // Only a known session learns that a path is missing; any other gets 402 below.
                System.out.println("backend: no endpoint " + path);
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            } else {
                Store.Session session = store.sessions.get(exchange.getRequestHeaders().getFirst("X-User-ID"));
                if (session == null || (session.uid == null && !anonymous.contains(path))) {
                    reply = Endpoint.Reply.status("402");
                } else {
                    // Taken before the endpoint runs: /user/validateCaptcha drops the session
                    // whose key encrypts its reply.
                    key = unhex(session.key);
                    try {
                        String json = new String(aes(Cipher.DECRYPT_MODE, key,
                                Base64.getUrlDecoder().decode(text.replaceAll("\\s", ""))), StandardCharsets.UTF_8);
                        Map<String, Object> params = GSON.fromJson(json, new TypeToken<Map<String, Object>>() { }.getType());
                        reply = endpoint.handle(session, params == null ? new HashMap<>() : params);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                        reply = Endpoint.Reply.status("0");
                    }
                }
            }
        }
        byte[] body = new byte[0];
        if (reply.body() != null) {
            String out = key == null ? reply.body().toString()
                    : Base64.getUrlEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, key,
                            GSON.toJson(reply.body()).getBytes(StandardCharsets.UTF_8)));
            body = out.getBytes(StandardCharsets.US_ASCII);
        }
        exchange.getResponseHeaders().set("X-Status", reply.status());
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The value of form field text (Volley URL-encodes it for /user/getKey only). */
    private static String formField(String form) {
        for (String pair : form.split("&")) {
            if (pair.startsWith("text=")) {
                return URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    static byte[] aes(int mode, byte[] key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    public static byte[] unhex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static void main(String[] args) throws Exception {
        Backend backend = new Backend();
        backend.start(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]));
        System.out.println("backend on 127.0.0.1: http " + backend.httpPort() + ", image "
                + backend.imagePort() + ", file " + backend.filePort());
    }
}
