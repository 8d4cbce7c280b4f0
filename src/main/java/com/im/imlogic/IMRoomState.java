/*
 * Fills a chatroom's state from the core's JSON. Missing keys leave rid null, the count 0 and both
 * flags false, and unparsable text leaves every field as it was.
 */
package com.im.imlogic;

import org.json.JSONObject;

/**
 * The chatroom the user is in, as the core describes it.
 */
public class IMRoomState {
    public String rid;
    public int memberCount;
    public boolean gagged;
    public boolean blacked;

    public void fromJsonString(String json) {
        try {
            // The member count is read from the "members" key, not a key named after the field.
            JSONObject o = new JSONObject(json);
            rid = o.optString("rid", null);
            memberCount = o.optInt("members");
            gagged = o.optBoolean("gagged");
            blacked = o.optBoolean("blacked");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
