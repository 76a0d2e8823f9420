/*
 * Interface fields are implicitly public static final, so each entry is a compile-time string
 * constant for record keys and type values.
 */
package com.talsario.sdk.constant;

public interface Constant {
    String TRACK_SIGNUP="track_signup";

    String TRACK = "track"; // track数据

    String IS_LOGIN_ID =  "is_login_id";

    String EVENT_CODE = "event_code";

    String DISTINCT_ID = "distinct_id";

    String ORIGINAL_ID = "original_id";

    String DATETIME = "_datetime";

    String TYPE = "type";

    String PROPERTIES = "properties";

    String HAS_SYNC_CLOCK = "has_sync_clock";

}
