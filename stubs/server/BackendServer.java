/*
 * Stand-in for the app's back end, which can't be had here: a plain JDK HTTP server on 127.0.0.1.
 * POST newsim1.php, lollipopdualsim.php and Nonlollipopdualsim.php store a registration by its
 * MobileNo and answer its provider's ProviderName, DailNo, SMSNo and SMSRoutNo from the table in
 * stubs/providers.tsv (missing Name or MobileNo: 400; unknown provider: 404). POST api2.php answers
 * the same four for the provider registered under the posted MobileNo, else for the posted
 * ProviderName (unknown: 404). Run from the project's root: java stubs/server/BackendServer.java PORT
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {
    private static final Pattern STRING_FIELD = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private final HttpServer server;
    private final List<String[]> providers = new ArrayList<>();
    /** The registrations, by MobileNo: the fields that were posted. */
    public final Map<String, Map<String, String>> registrations = new ConcurrentHashMap<>();

    public BackendServer(int port) throws IOException {
        for (String line : Files.readAllLines(Paths.get("stubs", "providers.tsv"))) {
            if (!line.startsWith("#") && !line.trim().isEmpty()) {
                providers.add(line.split("\t"));
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        for (String path : new String[]{"/newsim1.php", "/lollipopdualsim.php", "/Nonlollipopdualsim.php"}) {
            server.createContext(path, this::register);
        }
        server.createContext("/api2.php", this::serviceInfo);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void register(HttpExchange exchange) throws IOException {
        Map<String, String> body = readBody(exchange);
        String name = body.get("Name"), mobileNo = body.get("MobileNo");
        if (name == null || name.isEmpty() || mobileNo == null || mobileNo.isEmpty()) {
            reply(exchange, 400, "{\"error\":\"Name and MobileNo are required\"}");
            return;
        }
        String[] provider = provider(body.get("NWProvider"));
        if (provider != null) {
            registrations.put(mobileNo, body);
        }
        replyProvider(exchange, provider);
    }

    private void serviceInfo(HttpExchange exchange) throws IOException {
        Map<String, String> body = readBody(exchange);
        Map<String, String> registration = registrations.get(String.valueOf(body.get("MobileNo")));
        replyProvider(exchange, provider(registration != null ? registration.get("NWProvider") : body.get("ProviderName")));
    }

    /** The table's row whose name starts the given operator name, ignoring case ("Vodafone IN"). */
    private String[] provider(String operator) {
        for (String[] row : providers) {
            if (operator != null && operator.toLowerCase().startsWith(row[0].toLowerCase())) {
                return row;
            }
        }
        return null;
    }

    private void replyProvider(HttpExchange exchange, String[] provider) throws IOException {
        if (provider == null) {
            reply(exchange, 404, "{\"error\":\"unknown provider\"}");
        } else {
            reply(exchange, 200, String.format("{\"ProviderName\":\"%s\",\"DailNo\":\"%s\",\"SMSNo\":\"%s\",\"SMSRoutNo\":\"%s\"}",
                    provider[0], provider[1], provider[2], provider[3]));
        }
    }

    /** The string fields of a flat JSON object, which is all the app posts. */
    private static Map<String, String> readBody(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<>();
        try (InputStream in = exchange.getRequestBody()) {
            Matcher m = STRING_FIELD.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            while (m.find()) {
                fields.put(m.group(1).replaceAll("\\\\(.)", "$1"), m.group(2).replaceAll("\\\\(.)", "$1"));
            }
        }
        return fields;
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Back-end stand-in listening on http://127.0.0.1:" + server.port());
    }
}
