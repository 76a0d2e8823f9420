/*
 * Shows one SDK call sequence end to end. It builds the config from up to three command-line
 * arguments, falling back to local defaults, and creates a Touch whose LogConsumer prints each SDK
 * message with a "[sdk]" prefix. It then registers a super property, tracks a few events and
 * prints each returned Result, and calls sendAll before main returns.
 */
import com.talsario.sdk.LogConsumer;
import com.talsario.sdk.Touch;
import com.talsario.sdk.Dto.Result;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 埋点sdk示例：java example/TouchExample.java [url] [appkey] [appsecret]
 */
public class TouchExample {

    public static void main(String[] args) {
        Map<String, String> config = new HashMap<>();
        // Arguments are optional and read by position, so passing only a url keeps the demo key
        // and secret.
        config.put(Touch.TOUCH_SDK_APP_URL, args.length > 0 ? args[0] : "http://127.0.0.1:8080/track");
        config.put(Touch.TOUCH_SDK_APP_KEY, args.length > 1 ? args[1] : "demo-key");
        config.put(Touch.TOUCH_SDK_APP_SECRET, args.length > 2 ? args[2] : "demo-secret");
        config.put(Touch.TOUCH_SDK_PUBLIC_APP_NAME, "touch-example");
        config.put(Touch.TOUCH_SDK_PUBLIC_APP_VERSION, "1.0.0");
        Touch touch = Touch.init(config, new LogConsumer().setCallBackFunction(msg -> System.out.println("[sdk] " + msg)));

        Map<String, Object> superProperties = new HashMap<>();
        superProperties.put("channel", "web");
        touch.registerSuperProperties(superProperties);

        Map<String, Object> view = new HashMap<>();
        view.put("page", "/home");
        print("track page_view", touch.track("device-1", false, "page_view", view));
        Map<String, Object> buy = new HashMap<>();
        buy.put("price", 99.5);
        buy.put("items", Arrays.asList("book", "pen"));
        print("track buy", touch.track("user-1", true, "buy", buy));
        Map<String, Object> signUp = new HashMap<>();
        signUp.put("method", "email");
        print("trackSignUp", touch.trackSignUp("user-1", "device-1", signUp));

        long now = System.currentTimeMillis();
        // The window runs from now minus 60000 ms to now plus 60000 ms, so events stamped inside
        // it should carry channel "app", as reSetPropOverridesEventsWithinRange in TouchTest
        // expects.
        touch.reSetProp(new Date(now - 60000), new Date(now + 60000), "channel", "app");
        touch.syncClock();
        // A blank id is refused, so this line prints success=false, as badInputIsRefused in
        // TouchTest expects.
        print("track with blank id", touch.track(" ", false, "page_view", null));

        touch.sendAll();
    }

    private static void print(String call, Result result) {
        System.out.println(call + ": success=" + result.isSuccess() + ", message=" + result.getMessage());
    }
}
