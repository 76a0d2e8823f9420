/*
 * Exercises the public Touch calls against a local TrackingServer, with batches of at most 2
 * events and a 500 ms send interval. One Touch and one server are shared by every test in the
 * class, so each test uses its own distinct ids. Results are read through server.await, which
 * waits for accepted posts. The log callback collects SDK messages into logs for the last test.
 */
package com.talsario.sdk;

import com.alibaba.fastjson.JSONObject;
import com.talsario.sdk.Dto.Result;
import org.junit.BeforeClass;
import org.junit.Test;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * 批量2条、间隔500毫秒的配置下，调用方的各项操作
 */
public class TouchTest {
    /**
     * CopyOnWriteArrayList lets the SDK add messages from its own threads while a test iterates
     * the list.
     */
    private static final List<String> logs = new CopyOnWriteArrayList<>();
    private static TrackingServer server;
    private static Touch touch;

    @BeforeClass
    public static void init() throws Exception {
        server = new TrackingServer();
        // The path repeats the host: a clock url made by cutting the path out of the text loses it.
        Map<String, String> config = TrackingServer.config(server.url("/127.0.0.1"));
        config.put(Touch.TOUCH_SDK_APP_PACK_TASK_NUM, "2");
        config.put(Touch.TOUCH_SDK_APP_SEND_INTERVAL, "500");
        touch = Touch.init(config, new LogConsumer().setCallBackFunction(logs::add));
    }

    /**
     * Builds a map from alternating key/value arguments, e.g. props("price", 12) gives {price=12}.
     * Keys must be Strings and the count even, or the cast or index fails.
     */
    private static Map<String, Object> props(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @Test
    public void trackSendsSignedBatches() throws Exception {
        for (int i = 0; i < 3; i++) {
            assertTrue(touch.track("u1", true, "buy", props("price", 12)).isSuccess());
        }
        JSONObject event = server.await("u1", 3).get(0);
        assertEquals("track", event.getString("type"));
        assertTrue(event.getBoolean("is_login_id"));
        assertEquals("buy", event.getString("event_code"));
        assertTrue(event.get("_datetime") instanceof Number);
        JSONObject properties = event.getJSONObject("properties");
        assertEquals(12, properties.getIntValue("price"));
        assertEquals("demo", properties.getString("_app_name"));
        assertEquals("1.0", properties.getString("_app_version"));
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        // Every post so far is checked, including those of earlier tests. Each must hold at most 2
        // events and use the configured path. Its token must equal MD5 of "t_K_S", with K and S
        // taken from TrackingServer.config, zero-padded to 32 hex digits.
        for (TrackingServer.Post post : server.posts) {
            assertTrue(post.events.size() <= 2);
            assertEquals("/127.0.0.1", post.path);
            assertEquals("K", post.query.get("appkey"));
            byte[] signed = (post.query.get("t") + "_K_S").getBytes(StandardCharsets.UTF_8);
            assertEquals(String.format("%032x", new BigInteger(1, md5.digest(signed))), post.query.get("token"));
        }
    }

    @Test
    public void trackSignUpSendsOriginalId() throws Exception {
        assertTrue(touch.trackSignUp("login1", "anon1", null).isSuccess());
        JSONObject event = server.await("login1", 1).get(0);
        assertEquals("track_signup", event.getString("type"));
        assertEquals("_SignUp", event.getString("event_code"));
        assertEquals("anon1", event.getString("original_id"));
    }

    @Test
    public void superPropertiesYieldToCallerProperties() throws Exception {
        // The caller's tier "b" must win over the super property "a", while plan, set only as a
        // super property, must still appear.
        touch.registerSuperProperties(props("plan", "gold", "tier", "a"));
        touch.track("u3", false, "view", props("tier", "b"));
        JSONObject properties = server.await("u3", 1).get(0).getJSONObject("properties");
        assertEquals("gold", properties.getString("plan"));
        assertEquals("b", properties.getString("tier"));
    }

    @Test
    public void reSetPropOverridesEventsWithinRange() throws Exception {
        long hour = 3600 * 1000L;
        long now = System.currentTimeMillis();
        // The window is [now-2h, now-1h]. The first event at now-1h-1 ms lies 1 ms inside it and
        // takes channel x. The second, at now-3h, lies before it and keeps y.
        touch.reSetProp(new Date(now - 2 * hour), new Date(now - hour), "channel", "x");
        touch.track("u4in", false, "view", props("channel", "y", "_datetime", now - hour - 1));
        touch.track("u4out", false, "view", props("channel", "y", "_datetime", now - 3 * hour));
        assertEquals("x", server.await("u4in", 1).get(0).getJSONObject("properties").getString("channel"));
        assertEquals("y", server.await("u4out", 1).get(0).getJSONObject("properties").getString("channel"));
    }

    @Test
    public void syncClockShiftsEventTimeByServerOffset() throws Exception {
        // The server answers the clock GET with this offset. After syncClock, an event stamped
        // 1000 is expected at 1000 + 3600000 = 3601000.
        server.clockOffset = 3600000;
        try {
            touch.syncClock();
            assertTrue(server.clockRequest, String.valueOf(server.clockRequest).matches("/clock\\?t=\\d+"));
            touch.track("u5", false, "view", props("_datetime", 1000L));
            assertEquals(3601000L, server.await("u5", 1).get(0).getLongValue("_datetime"));
        } finally {
            server.clockOffset = 0;
            touch.syncClock();
        }
    }

    @Test
    public void failedBatchIsSentAgainInOrder() throws Exception {
        // The next post is answered with 500. Both events must still arrive in later accepted
        // posts, first before second, and a failed post holding u7 must exist.
        server.failures = 1;
        touch.track("u7", false, "first", null);
        touch.track("u7", false, "second", null);
        List<JSONObject> events = server.await("u7", 2);
        assertEquals("first", events.get(0).getString("event_code"));
        assertEquals("second", events.get(1).getString("event_code"));
        assertTrue(server.posts.stream().anyMatch(post -> post.status == 500 && post.events.toString().contains("u7")));
    }

    @Test
    public void badInputIsRefused() {
        // Each call breaks one rule: a blank id, the event name "event_code", a name starting with
        // a digit, a nested map value, a list mixing a string and a number, and _datetime given as
        // a string.
        List<Result> refused = Arrays.asList(
                touch.track(" ", false, "view", null),
                touch.track("u10", false, "event_code", null),
                touch.track("u10", false, "1view", null),
                touch.track("u10", false, "view", props("m", new HashMap<>())),
                touch.track("u10", false, "view", props("l", Arrays.asList("a", 1))),
                touch.track("u10", false, "view", props("_datetime", "2020-01-01")));
        for (Result result : refused) {
            assertFalse(result.isSuccess());
            assertEquals("PARAM_ERROR", result.getMessage());
        }
    }

    @Test
    public void dateAndEnumAreConvertedWithoutWritingToCallerMap() throws Exception {
        Map<String, Object> mine = props("_datetime", new Date(1234567L), "unit", TimeUnit.SECONDS);
        // An unmodifiable map makes any write into the caller's map throw, so success shows the
        // Date and enum were converted elsewhere. Date(1234567) becomes 1234567 and
        // TimeUnit.SECONDS becomes its name.
        assertTrue(touch.track("u10", false, "view", Collections.unmodifiableMap(mine)).isSuccess());
        JSONObject event = server.await("u10", 1).get(0);
        assertEquals(1234567L, event.getLongValue("_datetime"));
        assertEquals("SECONDS", event.getJSONObject("properties").getString("unit"));
    }

    @Test
    public void flushThreadDoesNotKeepJvmAlive() {
        // The flush thread is the one with a stack frame of a class nested in Touch, whose name
        // starts with "Touch$". get() throws if no such thread is running.
        Thread flusher = Thread.getAllStackTraces().entrySet().stream()
                .filter(e -> Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().startsWith(Touch.class.getName() + "$")))
                .map(Map.Entry::getKey).findFirst().get();
        assertTrue(flusher.isDaemon());
    }

    @Test
    public void logConsumerReceivesMessages() {
        // Null dates must be refused with a logged message that reaches the callback.
        touch.reSetProp(null, null, "f", "v");
        assertTrue(logs.toString(), logs.stream().anyMatch(m -> m.contains("方法参数存在为null或空的")));
    }
}
