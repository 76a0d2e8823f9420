/*
 * Checks that with the enable flag set to "false" the SDK refuses events and posts nothing. It
 * also checks that DataValidator treats a config missing the url, key or secret as invalid. The
 * class starts its own TrackingServer once, so that server's posts hold only this class's
 * requests.
 */
package com.talsario.sdk;

import com.talsario.sdk.Dto.Result;
import com.talsario.sdk.constant.Code;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * touch.sdk.app.enable为false的配置：埋点关闭
 */
public class DisabledTest {
    private static TrackingServer server;
    private static Touch touch;

    @BeforeClass
    public static void init() throws Exception {
        server = new TrackingServer();
        Map<String, String> config = TrackingServer.config(server.url("/track"));
        config.put(Touch.TOUCH_SDK_APP_ENABLE, "false");
        touch = Touch.init(config, new LogConsumer());
    }

    @Test
    public void disabledSdkRefusesAndSendsNothing() {
        Result result = touch.track("u9", false, "view", null);
        assertFalse(result.isSuccess());
        assertEquals(Code.CLOSE_TOUCH.getMessage(), result.getMessage());
        touch.sendAll();
        // Even an explicit sendAll must not reach the server.
        assertTrue(server.posts.isEmpty());
    }

    @Test
    public void configWithoutUrlKeyOrSecretIsOff() {
        assertFalse(DataValidator.checkTouchProperties(null));
        assertTrue(DataValidator.checkTouchProperties(TrackingServer.config("http://127.0.0.1/track")));
        // Each pass starts from a full config with enable set to "TRUE" and removes one of the
        // three keys, so any refusal is due to that key alone. The key is passed as the assertion
        // message.
        for (String key : new String[]{Touch.TOUCH_SDK_APP_URL, Touch.TOUCH_SDK_APP_KEY, Touch.TOUCH_SDK_APP_SECRET}) {
            Map<String, String> config = TrackingServer.config("http://127.0.0.1/track");
            config.put(Touch.TOUCH_SDK_APP_ENABLE, "TRUE");
            config.remove(key);
            assertFalse(key, DataValidator.checkTouchProperties(config));
        }
    }
}
