/*
 * Validates input for event building. Identifiers must be non-blank, and event codes and property
 * keys must also match a naming pattern that rejects reserved words. Property values are limited
 * to a few types and normalised into a new map. Each validation failure throws a plain Exception
 * whose message is the PARAM_ERROR code name. A separate check reads configuration strings, logs
 * each missing setting through Touch.log and returns whether sending is enabled instead of
 * throwing.
 */
package com.talsario.sdk;

import com.talsario.sdk.constant.Code;
import com.talsario.sdk.constant.Constant;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 数据校验
 */
class DataValidator {

    /**
     * key的正则表达式
     */
    private static final Pattern KEY_PATTERN = Pattern
            .compile(
                    "^((?!^distinct_id$|^original_id$|^properties$|^id$|^first_id$|^second_id$|^users$|^events$|^event$|^event_code$|^user_id$|^date$)[a-zA-Z_][a-zA-Z\\d_]{0,99})$",
                    Pattern.CASE_INSENSITIVE);

    /**
     * 检查key的值是否合法
     *
     * @param key key
     * @throws Exception key 的值非法
     */
    static void checkKey(String key) throws Exception {
        // Blank means null or only whitespace, e.g. "  " trims to length zero and is rejected.
        if (key == null || key.trim().length() == 0) {
            throw new Exception(Code.PARAM_ERROR.name());
        }
    }

    /**
     * 检查key的值是否合法
     *
     * @param key key
     * @throws Exception key 的值非法
     */
    static void checkKeyWithRegex(String key) throws Exception {
        // The blank check runs first, so a null key is rejected before matcher() is reached.
        checkKey(key);
        Matcher matcher = KEY_PATTERN.matcher(key);
        // The case-insensitive pattern must match the whole key: a letter or underscore, then up
        // to 99 letters, digits or underscores, and not a reserved name such as event or user_id;
        // "Order_2" passes while "2order" and "EVENT" fail.
        if (!matcher.matches()) {
            throw new Exception(Code.PARAM_ERROR.name());
        }
    }

    /**
     * 检查属性的合法性
     *
     * @param properties 属性
     * @throws Exception properties 非法
     */
    static Map<String, Object> checkProperties(Map<String, Object> properties) throws Exception {
        if (null == properties) {
            // A null map passes as null, and callers must handle that rather than an empty map.
            return null;
        }
        Iterator<Map.Entry<String, Object>> iterator = properties.entrySet().iterator();
        // Results go into a new map, so the caller's map is only read.
        Map<String, Object> map = new HashMap<>();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> property = iterator.next();
            String key = property.getKey();
            Object value = property.getValue();
            // Property keys face the same pattern as event codes, so one reserved or malformed
            // name rejects the whole map.
            checkKeyWithRegex(key);
            if (value == null) {
                // Keys are lower-cased, so "Price" and "price" collapse into one entry and the
                // later one in iteration order wins.
                map.put(key.toLowerCase(), null);
                continue;
            }
            if (value instanceof Number || value instanceof Date || value instanceof String
                    || value instanceof Boolean || value instanceof List || value instanceof Enum) {
                // _datetime 只允许为时间或数字
                if (Constant.DATETIME.equalsIgnoreCase(key) && !(value instanceof Date || value instanceof Number)) {
                    // The datetime key, compared case-insensitively, may only hold a Date or
                    // Number because DataBuilder reads it as the event timestamp.
                    throw new Exception(Code.PARAM_ERROR.name());
                }
                if (value instanceof Date) {
                    // Dates become epoch milliseconds, so the returned map holds a Long instead of
                    // a Date.
                    value = ((Date) value).getTime(); // 格式化时间
                }
                if (value instanceof List) {
                    ListIterator it = ((List) value).listIterator();
                    while (it.hasNext()) {
                        Object element = it.next();
                        // Lists may hold only strings; a null element also fails this test.
                        if (!(element instanceof String)) {
                            throw new Exception(Code.PARAM_ERROR.name());
                        }
                    }
                }
                if (value instanceof Enum) {
                    // Enums are stored by constant name, e.g. a constant RED becomes "RED".
                    value = ((Enum) value).name(); // 枚举取名称
                }
                map.put(key.toLowerCase(), value);
            } else {
                // Any other type, such as a Map or an array, rejects the whole properties map.
                throw new Exception(Code.PARAM_ERROR.name());
            }
        }
        return map;
    }


    /**
     * A null configuration counts as disabled.
     */
    static boolean checkTouchProperties(Map<String, String> totalProperties) {
        if (totalProperties == null) {
            return false;
        }
        // Sending is enabled by default when the enable setting is absent or blank; otherwise any
        // text other than "true" in any case turns it off.
        boolean enable = true;
        String trackEnable = totalProperties.get(Touch.TOUCH_SDK_APP_ENABLE);
        if (trackEnable == null || trackEnable.trim().length() == 0) {
            Touch.log("sdk-enable配置缺失，因此使用sdk默认的enable的值");
        } else {
            enable = Boolean.parseBoolean(trackEnable);
        }

        // A missing app name or version is only logged and does not change the result.
        String appName = totalProperties.get(Touch.TOUCH_SDK_PUBLIC_APP_NAME);
        if (appName == null) {
            Touch.log(String.format("sdk-未设置参数：%s，请补全配置", Touch.TOUCH_SDK_PUBLIC_APP_NAME));
        }

        String appVersion = totalProperties.get(Touch.TOUCH_SDK_PUBLIC_APP_VERSION);
        if (appVersion == null) {
            Touch.log(String.format("sdk-未设置参数：%s，请补全配置", Touch.TOUCH_SDK_PUBLIC_APP_VERSION));
        }

        String url = totalProperties.get(Touch.TOUCH_SDK_APP_URL);
        // A missing URL, key or secret disables sending even when the enable setting is true.
        if (url == null) {
            enable = false;
            Touch.log(String.format("sdk-未设置参数：%s，故埋点数据暂无法发送，请补全配置", Touch.TOUCH_SDK_APP_URL));
        }
        String key = totalProperties.get(Touch.TOUCH_SDK_APP_KEY);
        if (key == null) {
            enable = false;
            Touch.log(String.format("sdk-未设置参数：%s，故埋点数据暂无法发送，请补全配置", Touch.TOUCH_SDK_APP_KEY));
        }
        String secret = totalProperties.get(Touch.TOUCH_SDK_APP_SECRET);
        if (secret == null) {
            enable = false;
            Touch.log(String.format("sdk-未设置参数：%s，故埋点数据暂无法发送，请补全配置", Touch.TOUCH_SDK_APP_SECRET));
        }
        // Every check runs before returning, so one call logs all missing settings together.
        return enable;
    }

}
