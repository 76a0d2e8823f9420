package com.talsario.sdk;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 测试用的埋点服务器，监听127.0.0.1的随机端口，记录收到的每个请求
 */
class TrackingServer {

    /**
     * One received batch: the request path, undecoded query parameters, raw body, parsed events
     * and the status sent back.
     */
    static class Post {
        String path;
        Map<String, String> query = new HashMap<>();
        String body;
        JSONArray events;
        int status;
    }

    /**
     * These are written by the server's handler thread and read by test threads, hence the
     * concurrent list and the volatile fields.
     */
    final List<Post> posts = new CopyOnWriteArrayList<>();
    volatile String clockRequest;
    volatile long clockOffset;
    volatile int failures;
    private final HttpServer server;

    TrackingServer() throws IOException {
        // Port 0 lets the OS choose a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static Map<String, String> config(String url) {
        Map<String, String> config = new HashMap<>();
        config.put(Touch.TOUCH_SDK_APP_URL, url);
        config.put(Touch.TOUCH_SDK_APP_KEY, "K");
        config.put(Touch.TOUCH_SDK_APP_SECRET, "S");
        config.put(Touch.TOUCH_SDK_PUBLIC_APP_NAME, "demo");
        config.put(Touch.TOUCH_SDK_PUBLIC_APP_VERSION, "1.0");
        return config;
    }

    /**
     * 等待某个用户的事件被服务器接收(200)，最多10秒
     */
    List<JSONObject> await(String distinctId, int count) throws InterruptedException {
        List<JSONObject> found = new ArrayList<>();
        // Polls up to 100 times at 100 ms, about 10 s, rebuilding the list each pass from posts
        // answered 200, so failed posts never count. Too many events also fail: with count 1 and 2
        // matches, the loop ends and the check below throws.
        for (int i = 0; i < 100 && found.size() < count; i++) {
            Thread.sleep(100);
            found.clear();
            for (Post post : posts) {
                for (int j = 0; post.status == 200 && j < post.events.size(); j++) {
                    if (distinctId.equals(post.events.getJSONObject(j).getString("distinct_id"))) {
                        found.add(post.events.getJSONObject(j));
                    }
                }
            }
        }
        if (found.size() != count) {
            throw new AssertionError(distinctId + ": " + found.size() + " events received, " + count + " expected");
        }
        return found;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        int status = 200;
        if ("GET".equals(exchange.getRequestMethod())) {
            clockRequest = exchange.getRequestURI().toString();
            answer = "{\"content\":" + clockOffset + "}";
        } else {
            Post post = new Post();
            post.path = exchange.getRequestURI().getPath();
            // Query pairs are split on & and on the first =, with no URL decoding.
            for (String pair : exchange.getRequestURI().getQuery().split("&")) {
                post.query.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
            post.body = read(exchange.getRequestBody());
            // A path containing "encryption" means a Base64 body, as SendAllTest expects.
            String json = post.path.contains("encryption")
                    ? new String(Base64.getDecoder().decode(post.body), StandardCharsets.UTF_8) : post.body;
            post.events = JSON.parseArray(json);
            // Each post that arrives while failures is positive consumes one and gets 500, and it
            // is still recorded with that status.
            if (failures > 0) {
                failures--;
                status = 500;
            }
            post.status = status;
            posts.add(post);
            answer = "{\"count\":" + post.events.size() + "}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 at end of stream, which ends the loop.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
