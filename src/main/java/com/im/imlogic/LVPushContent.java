package com.im.imlogic;

import org.json.JSONObject;

/**
 * The offline push text of a message; the builders keep toJson() in extend2.
 */
public class LVPushContent {
    public String title;
    public String content;

    public LVPushContent(String title, String content) {
        this.title = title;
        this.content = content;
    }

    public String toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("title", title);
            o.put("content", content);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return o.toString();
    }
}
