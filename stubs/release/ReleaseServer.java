// Stand-in for the release server, which can't be had here: a small HTTPS server on this machine.
// GET /mosaic-creator/<channel>.json answers a catalog built when asked from releases.properties in
// its folder, in the envelope {"payload", "signature"} signed with its own P-256 key (server.p12,
// which also holds its certificate for localhost); GET /mosaic-creator/files/<name> serves a file
// of that folder. Start: java stubs/release/ReleaseServer.java [port] [folder]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ReleaseServer {
    static final Path KEYS = Path.of("stubs/release/server.p12");
    static final char[] PASSWORD = "release".toCharArray();

    public static HttpsServer start(int port, Path folder) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(KEYS)) {
            keys.load(input, PASSWORD);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        PrivateKey key = (PrivateKey) keys.getKey("server", PASSWORD);
        String base = "https://localhost:" + port;
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/mosaic-creator/", exchange -> {
            try {
                String name = exchange.getRequestURI().getPath().substring("/mosaic-creator/".length());
                Properties list = new Properties();
                try (InputStream input = Files.newInputStream(folder.resolve("releases.properties"))) {
                    list.load(input);
                }
                if (name.startsWith("files/")) {
                    send(exchange, Files.readAllBytes(folder.resolve(name.substring("files/".length()))));
                } else if (name.equals(list.getProperty("channel") + ".json")) {
                    byte[] payload = catalog(list, folder, base).getBytes(StandardCharsets.UTF_8);
                    Signature signature = Signature.getInstance("SHA256withECDSA");
                    signature.initSign(key);
                    signature.update(payload);
                    Base64.Encoder encoder = Base64.getEncoder();
                    send(exchange, ("{\"payload\":\"" + encoder.encodeToString(payload) + "\",\"signature\":\""
                        + encoder.encodeToString(signature.sign()) + "\"}").getBytes(StandardCharsets.UTF_8));
                } else {
                    exchange.sendResponseHeaders(404, -1);
                }
            } catch (Exception cause) {
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    /** The catalog of the list: release.N = build|version|minimum_os|file|notes[|store_url]. */
    static String catalog(Properties list, Path folder, String base) throws Exception {
        List<String> releases = new ArrayList<>();
        for (String name : list.stringPropertyNames()) {
            if (!name.startsWith("release.")) continue;
            String[] field = list.getProperty(name).split("\\|");
            Path file = folder.resolve(field[3]);
            String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)));
            releases.add("{\"platform\":\"android\",\"build\":" + field[0] + ",\"version\":" + quote(field[1])
                + ",\"minimum_os\":" + quote(field[2]) + ",\"notes\":" + quote(field[4])
                + (field.length > 5 ? ",\"store_url\":" + quote(field[5]) : "")
                + ",\"artifacts\":{\"apk\":{\"url\":" + quote(base + "/mosaic-creator/files/" + field[3])
                + ",\"size\":" + Files.size(file) + ",\"sha256\":\"" + hash + "\"}}}");
        }
        return "{\"schema\":1,\"channel\":" + quote(list.getProperty("channel")) + ",\"sequence\":"
            + list.getProperty("sequence") + ",\"expires\":\"" + Instant.now().plus(7, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS)
            + "\",\"releases\":[" + String.join(",", releases) + "]}";
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void send(HttpExchange exchange, byte[] body) throws java.io.IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 47443;
        start(port, Path.of(args.length > 1 ? args[1] : "stubs/release"));
        System.out.println("Release server on https://localhost:" + port);
    }
}
