/*
 * Holds one conversation's unread message count and its last message as plain mutable fields with
 * getters and setters.
 */
package com.im.imlogic;

public class LVIMSession
{
    private int unreadCount;
    private IMMsg lastMsg;

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public IMMsg getLastMsg() {
        return lastMsg;
    }

    public void setLastMsg(IMMsg lastMsg) {
        this.lastMsg = lastMsg;
    }
}
