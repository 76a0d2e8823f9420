/*
 * Builds one event map from a caller's identity, action type, event code and properties. It first
 * validates the inputs through DataValidator. It then takes the event time from a datetime
 * property or from the current clock. Finally it merges the shared super-properties with the
 * caller's properties and wraps them together with the identity fields.
 */
package com.talsario.sdk;

import com.talsario.sdk.constant.Constant;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 数据构建器
 */
class DataBuilder {

    /**
     * 检查成功后，构建一个Touch的事件
     *
     * @param distinctId     用户ID
     * @param isLoginId 是否是登录后的ID
     * @param originDistinctId 原始ID
     * @param actionType track/track_signup/
     * @param eventCode   事件的code
     * @param properties  用户的属性
     * @param superProperties 公共属性
     * @throws Exception 取参数错误时
     */
    static Map<String, Object> builder(String distinctId, boolean isLoginId, String originDistinctId,String actionType, String eventCode, Map<String, Object> properties,Map<String, Object> superProperties) throws Exception {
        // 2.2、参数校验
        DataValidator.checkKey(distinctId);
        // checkProperties returns a new map with lower-cased keys, so the removal below edits that
        // copy, not the caller's map; a null properties map stays null.
        Map<String, Object> newProperties = DataValidator.checkProperties(properties);
        // Only track events need an event code that passes the key pattern; track_signup instead
        // needs a non-blank original ID, and other action types get neither check.
        if (Constant.TRACK.equalsIgnoreCase(actionType)) {
            DataValidator.checkKeyWithRegex(eventCode);
        } else if (Constant.TRACK_SIGNUP.equalsIgnoreCase(actionType)) {
            DataValidator.checkKey(originDistinctId);
        }
        // Default timestamp in epoch milliseconds, replaced when the properties carry a datetime
        // value.
        long time = System.currentTimeMillis();
        if (newProperties != null) {
            // 2.3、判断是否有要设置时间，属于用户特性数据
            if (newProperties.containsKey(Constant.DATETIME)) {
                Object dateObj = newProperties.get(Constant.DATETIME);
                if (dateObj instanceof Date) { // 传入时间正确
                    // The timestamp moves out of the properties into the top-level datetime field,
                    // so it appears only once in the event.
                    newProperties.remove(Constant.DATETIME); // 属性中不需要时间
                    time = ((Date) dateObj).getTime();
                } else if (dateObj instanceof Number) {
                    newProperties.remove(Constant.DATETIME); // 属性中不需要时间
                    // A Number is read as epoch milliseconds and any fraction is dropped, e.g. the
                    // Double 1.7E12 becomes 1700000000000L.
                    time = ((Number) dateObj).longValue();
                }
            }

        }
        // 2.4、为事件增加公共属性
        Map<String, Object> eventProperties = new HashMap<>();
        if (Constant.TRACK.equalsIgnoreCase(actionType)) {
            // The shared super-properties are copied under a lock on that map, so code that locks
            // the same map cannot change it mid-copy; only track events receive them.
            synchronized (superProperties) {
                eventProperties.putAll(superProperties);
            }
        }
        // 2.5、替换公共属性
        if (newProperties != null) {
            // Added after the super-properties, so a caller's property overrides a super-property
            // with the same key, e.g. super {a:1} plus {a:2} gives {a:2}.
            eventProperties.putAll(newProperties);
        }
        // 2.6、生成事件数据
        Map<String, Object> event = new HashMap<>(); // 完整的数据体

        event.put(Constant.DATETIME, time);
        event.put(Constant.TYPE, actionType);
        event.put(Constant.IS_LOGIN_ID, isLoginId);
        event.put(Constant.DISTINCT_ID, distinctId);
        event.put(Constant.PROPERTIES, eventProperties);
        // The event code goes into track and track_signup events; signup events also record the
        // original ID, and other types carry neither.
        if (Constant.TRACK.equalsIgnoreCase(actionType)) {
            event.put(Constant.EVENT_CODE, eventCode);
        } else if (Constant.TRACK_SIGNUP.equalsIgnoreCase(actionType)) {
            event.put(Constant.EVENT_CODE, eventCode);
            event.put(Constant.ORIGINAL_ID, originDistinctId);
        }
        return event;
    }
}
