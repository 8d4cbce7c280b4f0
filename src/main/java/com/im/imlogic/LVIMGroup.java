package com.im.imlogic;

/**
 * A group as the group callbacks hand it over. state is the last operateGroup value (0 normal).
 */
public class LVIMGroup {
    public String gid;
    public String name;
    public String admin;
    public String topic;
    public int state;
}
