/*
 * Runs Touch with the default batch size and send interval against a url whose path contains
 * "encryption". It checks that sendAll delivers every queued event in one post and that such a url
 * gets a Base64 body.
 */
package com.talsario.sdk;

import org.junit.BeforeClass;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * 默认批量和间隔、url含encryption的配置：事件只由sendAll发出
 */
public class SendAllTest {
    private static TrackingServer server;
    private static Touch touch;

    @BeforeClass
    public static void init() throws Exception {
        server = new TrackingServer();
        touch = Touch.init(TrackingServer.config(server.url("/encryption/track")), new LogConsumer());
    }

    @Test
    public void sendAllSendsEveryQueuedEventAtOnce() {
        // Both tests share the server and their order is not fixed, so counts are taken relative
        // to the posts already seen.
        int before = server.posts.size();
        for (int i = 0; i < 3; i++) {
            touch.track("all", false, "view", null);
        }
        touch.sendAll();
        assertEquals(before + 1, server.posts.size());
        assertEquals(3, server.posts.get(before).events.size());
    }

    @Test
    public void encryptionUrlSendsBase64() {
        touch.track("secret", false, "view", null);
        touch.sendAll();
        TrackingServer.Post post = server.posts.get(server.posts.size() - 1);
        // TrackingServer already decoded the body to parse events; here the raw Base64 text kept
        // in post.body is decoded again.
        String json = new String(Base64.getDecoder().decode(post.body), StandardCharsets.UTF_8);
        assertTrue(json, json.startsWith("[{") && json.contains("\"distinct_id\":\"secret\""));
    }
}
