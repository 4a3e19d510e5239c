package com.qiniu.droid.rtc.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    /**
     * JSONObject.put without its checked exception; a value that JSON can't hold is logged and left out.
     */
    public static void put(JSONObject jsonObject, String key, Object value) {
        try {
            // Throws only for a null key or a non-finite number such as NaN.
            jsonObject.put(key, value);
        } catch (JSONException e) {
            Logger.e("JsonUtils", e.getMessage());
        }
    }
}
