package com.im.imlogic;

/**
 * A group member as getGroupUserList hands it over.
 */
public class LVIMUser {
    public String uid;
    public String nickname;
}
