package com.im.imlogic;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class IMJsonHelper {

    /**
     * The top-level keys of a JSON object with their values as text; null for null or non-object
     * text.
     */
    public static Map<String, String> toStringKVMap(String json) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            JSONObject o = new JSONObject(json);
            Map<String, String> map = new HashMap<String, String>();
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String key = it.next();
                map.put(key, o.isNull(key) ? null : o.get(key).toString());
            }
            return map;
        } catch (Exception e) {
            return null;
        }
    }
}
