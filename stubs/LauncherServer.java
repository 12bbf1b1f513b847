/*
 * Stand-in for the launcher's server, which cannot be had here. It is not the real service: it
 * answers, from a data folder, the requests that the app's code sends and reads.
 *   POST .../v2/TwoGetSyContent  {"request":{"gameId":...}}      -> the game from games/<gameId>.json
 *   POST .../v2/TwoCorrelation   {"request":{"contentId":..., "contentType":"news"|"shouyou"}}
 *                                                                  -> the array in related/<contentId>-<contentType>.json, or []
 *   HEAD and GET on any other path -> the file files/<path>, with Range support; 404 when missing.
 * The two POST requests are answered over HTTPS only; plain HTTP gets 403.
 * The app reaches it through the JVM proxy settings, so it reads the full URL of every request and
 * serves every host. https:// URLs come as CONNECT tunnels on tunnelPort(), which end at an HTTPS
 * server with a self-signed certificate for api.launcher.example from stubs/launcher.p12 (password
 * "launcher"); the tests give the JVM that file as its trust store.
 * Run alone: java stubs/LauncherServer.java <data folder> [port]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class LauncherServer {
    private static final File KEY_STORE = new File("stubs/launcher.p12");
    private static final String KEY_STORE_PASSWORD = "launcher";

    private final HttpServer server;
    private final HttpsServer httpsServer;
    private final ServerSocket tunnel;
    private final File dataFolder;
    // Requests are served side by side: a multi-part download opens its parts while the first is still being read.
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private LauncherServer(File dataFolder, int port) throws Exception {
        this.dataFolder = dataFolder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            keyStore.load(in, KEY_STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEY_STORE_PASSWORD.toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);
        httpsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        httpsServer.createContext("/", this::handle);
        httpsServer.setExecutor(executor);
        httpsServer.start();

        tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        executor.execute(this::acceptTunnels);
    }

    public static LauncherServer start(File dataFolder, int port) throws Exception {
        return new LauncherServer(dataFolder, port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public int tunnelPort() {
        return tunnel.getLocalPort();
    }

    public void stop() {
        server.stop(0);
        httpsServer.stop(0);
        try {
            tunnel.close();
        } catch (IOException e) {
            // Already closed.
        }
    }

    public static void main(String[] args) throws Exception {
        LauncherServer server = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("LauncherServer on 127.0.0.1:" + server.port() + " (HTTPS tunnels on " + server.tunnelPort() + ") serving " + args[0]);
    }

    // Each CONNECT request gets "200" and then its bytes go both ways to the HTTPS server.
    private void acceptTunnels() {
        while (!tunnel.isClosed()) {
            try {
                Socket client = tunnel.accept();
                executor.execute(() -> {
                    try (Socket app = client; Socket https = new Socket(InetAddress.getLoopbackAddress(), httpsServer.getAddress().getPort())) {
                        InputStream in = app.getInputStream();
                        String head = "";
                        int b;
                        while (!head.endsWith("\r\n\r\n") && (b = in.read()) >= 0) {
                            head += (char) b;
                        }
                        app.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                        executor.execute(() -> pipe(https, app));
                        pipe(app, https);
                    } catch (IOException e) {
                        // The tunnel ends with either side.
                    }
                });
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // The other side has closed.
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (method.equals("POST") && !(exchange instanceof HttpsExchange)) {
                // The API answers over HTTPS only.
                exchange.sendResponseHeaders(403, -1);
            } else if (method.equals("POST") && path.endsWith("/v2/TwoGetSyContent")) {
                String gameId = requestValue(body, "gameId");
                File game = new File(dataFolder, "games/" + gameId + ".json");
                if (gameId.isEmpty() || !game.isFile()) {
                    answer(exchange, 1, "no game with gameId \"" + gameId + "\"", "null");
                } else {
                    answer(exchange, 0, "", read(game));
                }
            } else if (method.equals("POST") && path.endsWith("/v2/TwoCorrelation")) {
                String name = requestValue(body, "contentId") + "-" + requestValue(body, "contentType");
                File related = new File(dataFolder, "related/" + name + ".json");
                answer(exchange, 0, "", related.isFile() ? read(related) : "[]");
            } else if (method.equals("GET") || method.equals("HEAD")) {
                serveFile(exchange, new File(dataFolder, "files" + path));
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } finally {
            exchange.close();
        }
    }

    // The request body is the envelope GLData builds: {..., "request":{"key":"value", ...}}.
    private static String requestValue(String body, String key) {
        int request = body.indexOf("\"request\"");
        Matcher matcher = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
        return request >= 0 && matcher.find(request) ? matcher.group(1) : "";
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
    }

    private static void answer(HttpExchange exchange, int errorCode, String errorMessage, String result) throws IOException {
        byte[] body = ("{\"errorCode\":" + errorCode + ",\"errorMessage\":\"" + errorMessage.replace("\"", "\\\"")
                + "\",\"result\":" + result + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void serveFile(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        long length = file.length();
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(length));
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        long first = 0;
        long last = length - 1;
        int status = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher matcher = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range);
        if (matcher != null && matcher.matches()) {
            if (matcher.group(1).isEmpty()) {
                // Suffix range "bytes=-n": the last n bytes.
                first = Math.max(0, length - Long.parseLong(matcher.group(2)));
            } else {
                first = Long.parseLong(matcher.group(1));
                if (!matcher.group(2).isEmpty()) {
                    last = Math.min(last, Long.parseLong(matcher.group(2)));
                }
            }
            if (first > last) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + length);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(status, last - first + 1);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(first);
            byte[] buffer = new byte[64 * 1024];
            for (long left = last - first + 1; left > 0; ) {
                int count = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (count < 0) {
                    break;
                }
                out.write(buffer, 0, count);
                left -= count;
            }
        }
    }
}
