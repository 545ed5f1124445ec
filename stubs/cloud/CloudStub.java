/*
 * Stand-in for the cloud service the cloner talks to (sign-in, versions, assigned builds and file
 * downloads), for running and testing on a machine without that service. It is not the real
 * service: it answers from the files in its folder.
 *
 * Run: java stubs/cloud/CloudStub.java <stub folder> [port]   (start.sh does this)
 *
 * HTTPS with the key in work/keystore.p12. The requested host (Host header) picks the server:
 * - POST .../auth/user/login: {"userName","password"} checked against data/accounts.txt for that
 *   host; issues a token, or answers 401.
 * - GET .../machineDiagnostic/getVersions and .../build/user/assigned: need an issued token in the
 *   token_user header; answer data/versions.json and data/assigned/<account's file>.json.
 * - HEAD /: 200, the internet check.
 * - Any other path: the file work/hosts/<host>/<path>, else work/files/<path>, with HEAD,
 *   Content-Length and Range (206).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CloudStub {
    private static Path folder;
    /** token -> assigned-builds file of the account that signed in. */
    private static final Map<String, String> tokens = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        folder = Path.of(args.length > 0 ? args[0] : "stubs/cloud").toAbsolutePath();
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(folder.resolve("work/keystore.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", CloudStub::handle);
        server.setExecutor(Executors.newFixedThreadPool(16));
        server.start();
        System.out.println("Cloud stand-in listening on https://127.0.0.1:" + port);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (path.endsWith("/auth/user/login") && method.equals("POST")) {
                login(exchange, host);
            } else if (path.endsWith("/machineDiagnostic/getVersions")) {
                withToken(exchange, account -> folder.resolve("data/versions.json"));
            } else if (path.endsWith("/build/user/assigned")) {
                withToken(exchange, account -> folder.resolve("data/assigned/" + account + ".json"));
            } else if (path.equals("/") && method.equals("HEAD")) {
                exchange.sendResponseHeaders(200, -1);
            } else {
                serveFile(exchange, host, path);
            }
        } catch (Exception e) {
            send(exchange, 500, e.toString());
        } finally {
            exchange.close();
        }
    }

    private static String jsonField(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return matcher.find() ? matcher.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    private static void login(HttpExchange exchange, String host) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String user = jsonField(body, "userName");
        String password = jsonField(body, "password");
        for (String line : Files.readAllLines(folder.resolve("data/accounts.txt"))) {
            String[] account = line.trim().split("\\s+");
            if (line.isBlank() || line.startsWith("#") || account.length < 4) {
                continue;
            }
            if (account[0].equals(host) && account[1].equals(user) && account[2].equals(password)) {
                String token = UUID.randomUUID().toString();
                tokens.put(token, account[3]);
                send(exchange, 200, "{\"success\":true,\"token\":\"" + token + "\"}");
                return;
            }
        }
        send(exchange, 401, "{\"success\":false,\"message\":\"Invalid credentials\"}");
    }

    interface AccountFile {
        Path of(String account);
    }

    private static void withToken(HttpExchange exchange, AccountFile file) throws IOException {
        String account = tokens.get(String.valueOf(exchange.getRequestHeaders().getFirst("token_user")));
        if (account == null) {
            send(exchange, 401, "{\"success\":false,\"message\":\"Invalid token\"}");
            return;
        }
        send(exchange, 200, Files.readString(file.of(account)));
    }

    private static void serveFile(HttpExchange exchange, String host, String path) throws IOException {
        Path work = folder.resolve("work");
        Path file = null;
        for (Path base : List.of(work.resolve("hosts").resolve(host), work.resolve("files"))) {
            Path candidate = base.resolve(path.substring(1)).normalize();
            if (candidate.startsWith(base) && Files.isRegularFile(candidate)) {
                file = candidate;
                break;
            }
        }
        if (file == null) {
            send(exchange, 404, "Not found: " + path);
            return;
        }
        long size = Files.size(file);
        long start = 0;
        long end = size - 1;
        int status = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher matcher = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
        if (matcher != null && matcher.matches()) {
            start = Long.parseLong(matcher.group(1));
            end = matcher.group(2).isEmpty() ? size - 1 : Math.min(size - 1, Long.parseLong(matcher.group(2)));
            if (start >= size) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + size);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + size);
        }
        long length = end - start + 1;
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(length));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, length);
        try (RandomAccessFile in = new RandomAccessFile(file.toFile(), "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[64 * 1024];
            long left = length;
            int read;
            while (left > 0 && (read = in.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0) {
                out.write(buffer, 0, read);
                left -= read;
            }
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
