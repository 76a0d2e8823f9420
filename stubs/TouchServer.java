// Stand-in for the tracking server that the SDK sends its events to: a small working replacement
// for trying the SDK on this machine, not the real server.
// Usage: java stubs/TouchServer.java PORT APP_KEY APP_SECRET   (listens on 127.0.0.1 only)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TouchServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String key = args[1];
        String secret = args[2];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, key, secret);
            } catch (Exception e) {
                answer(exchange, 500, "{\"error\":\"" + e + "\"}");
            }
        });
        server.start();
        System.out.println("TouchServer listening on http://127.0.0.1:" + port + " for appkey " + key);
    }

    private static void handle(HttpExchange exchange, String key, String secret) throws Exception {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            query.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
        }
        String path = exchange.getRequestURI().getPath();
        if ("GET".equals(exchange.getRequestMethod())) {
            if (!"/clock".equals(path) || !query.getOrDefault("t", "").matches("\\d+")) {
                answer(exchange, 404, "{\"error\":\"GET /clock?t=<ms> only\"}");
                return;
            }
            long offset = System.currentTimeMillis() - Long.parseLong(query.get("t"));
            System.out.println("clock: offset " + offset + " ms");
            answer(exchange, 200, "{\"content\":" + offset + "}");
            return;
        }
        String t = query.getOrDefault("t", "");
        String token = md5(t + "_" + key + "_" + secret);
        if (!key.equals(query.get("appkey"))) {
            answer(exchange, 401, "{\"error\":\"unknown appkey " + query.get("appkey") + "\"}");
            return;
        }
        if (!token.equals(query.get("token"))) {
            answer(exchange, 401, "{\"error\":\"token is not MD5(t_appkey_secret) for t=" + t + "\"}");
            return;
        }
        String body = new String(readAll(exchange), StandardCharsets.UTF_8);
        if (path.contains("encryption")) {
            body = new String(Base64.getMimeDecoder().decode(body), StandardCharsets.UTF_8);
        }
        List<String> events = elements(body.trim());
        System.out.println("POST " + path + ": " + events.size() + " events, token valid");
        for (String event : events) {
            System.out.println("  " + event);
        }
        answer(exchange, 200, "{\"received\":" + events.size() + "}");
    }

    /**
     * Splits a JSON array into the text of its elements, minding strings and nesting.
     */
    private static List<String> elements(String array) {
        if (!array.startsWith("[") || !array.endsWith("]")) {
            throw new IllegalArgumentException("body is not a JSON array");
        }
        List<String> elements = new ArrayList<>();
        int depth = 0;
        int start = 1;
        boolean inString = false;
        for (int i = 1; i < array.length() - 1; i++) {
            char c = array.charAt(i);
            if (inString) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '{' || c == '[') {
                depth++;
            } else if (c == '}' || c == ']') {
                depth--;
            } else if (c == ',' && depth == 0) {
                elements.add(array.substring(start, i).trim());
                start = i + 1;
            }
        }
        String last = array.substring(start, array.length() - 1).trim();
        if (!last.isEmpty()) {
            elements.add(last);
        }
        return elements;
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }

    private static byte[] readAll(HttpExchange exchange) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = exchange.getRequestBody().read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
