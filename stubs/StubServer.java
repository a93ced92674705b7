// Stand-in for the two servers the app talks to, which can't be had here: the account server under
// /mobile (pairing codes, sync snapshots, sessions; accounts from stubs/accounts.tsv) and the update
// server under /android (latest.json signed with the key in stubs/stub.p12, and the release APK).
// HTTPS on localhost with the same key's certificate. Run alone (after a Maven build made the APK):
//   java stubs/StubServer.java [port] [release apk] [its versionCode]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    private static final char[] PASSWORD = "stubpass".toCharArray();
    private final Map<String, List<String>> accounts = new LinkedHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final PrivateKey key;
    private final Path apk;
    private final long versionCode;

    private StubServer(List<String> rows, PrivateKey key, Path apk, long versionCode) {
        String[] columns = rows.get(0).split("\t");
        for (String row : rows.subList(1, rows.size())) {
            String[] values = row.split("\t");
            List<String> fields = new ArrayList<>();
            for (int i = 1; i < columns.length; i++) fields.add(quote(columns[i]) + ":" + quote(values[i]));
            accounts.computeIfAbsent(values[0], code -> new ArrayList<>()).add("{" + String.join(",", fields) + "}");
        }
        this.key = key;
        this.apk = apk;
        this.versionCode = versionCode;
    }

    public static HttpsServer start(int port, Path stubs, Path apk, long versionCode) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(stubs.resolve("stub.p12"))) { store.load(input, PASSWORD); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(store, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        StubServer stub = new StubServer(Files.readAllLines(stubs.resolve("accounts.tsv")), (PrivateKey) store.getKey("stub", PASSWORD), apk, versionCode);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/mobile/api/v1/", exchange -> stub.handle(exchange, stub::mobile));
        server.createContext("/android/", exchange -> stub.handle(exchange, stub::android));
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18443;
        start(port, Path.of("stubs"), Path.of(args.length > 1 ? args[1] : "target/release.apk"), args.length > 2 ? Long.parseLong(args[2]) : 3);
        System.out.println("Stub server on https://localhost:" + port + "/mobile and /android");
    }

    private interface Route { Object answer(HttpExchange exchange, String path) throws Exception; }

    /** A route answers a String (JSON, 200), a byte[] (200) or an Integer (that status, body {}). */
    private void handle(HttpExchange exchange, Route route) throws IOException {
        try (exchange) {
            Object answer;
            try {
                answer = route.answer(exchange, exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length()));
            } catch (Exception error) {
                answer = 500;
            }
            int status = answer instanceof Integer code ? code : 200;
            byte[] body = answer instanceof byte[] bytes ? bytes : (answer instanceof String text ? text : "{}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", answer instanceof byte[] ? "application/vnd.android.package-archive" : "application/json");
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
        }
    }

    private Object mobile(HttpExchange exchange, String path) throws IOException {
        String method = exchange.getRequestMethod();
        if (method.equals("POST") && path.equals("pair")) {
            Matcher code = Pattern.compile("\"code\"\\s*:\\s*\"([^\"]*)\"").matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (!code.find() || !accounts.containsKey(code.group(1))) return 403;
            String token = UUID.randomUUID().toString();
            sessions.put(token, code.group(1));
            return "{\"token\":" + quote(token) + "}";
        }
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String code = header != null && header.startsWith("Bearer ") ? sessions.get(header.substring(7)) : null;
        if (method.equals("GET") && path.equals("sync")) return code == null ? 401 : "{\"records\":[" + String.join(",", accounts.get(code)) + "]}";
        if (method.equals("DELETE") && path.equals("session")) return code == null || sessions.remove(header.substring(7)) == null ? 401 : "{}";
        return 404;
    }

    private Object android(HttpExchange exchange, String path) throws Exception {
        if (!exchange.getRequestMethod().equals("GET")) return 405;
        byte[] release = Files.readAllBytes(apk);
        String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(release));
        if (path.equals("releases/" + sha + ".apk")) return release;
        if (!path.equals("latest.json")) return 404;
        byte[] payload = ("{\"schema\":1,\"package\":\"ru.obtaria.app\",\"versionCode\":" + versionCode + ",\"size\":" + release.length
                + ",\"sha256\":\"" + sha + "\",\"expires\":" + (System.currentTimeMillis() / 1000 + 86400) + "}").getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(key);
        signer.update(payload);
        Base64.Encoder base64 = Base64.getEncoder();
        return "{\"payload\":" + quote(base64.encodeToString(payload)) + ",\"signature\":" + quote(base64.encodeToString(signer.sign())) + "}";
    }

    private static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) out.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return out.append('"').toString();
    }
}
