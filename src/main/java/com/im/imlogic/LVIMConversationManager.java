/*
 * Turns each dispatched message into listener refreshes. Every non-null message refreshes the
 * conversation list, and one in the received-unread state also refreshes the total unread count.
 */
package com.im.imlogic;

import com.im.imcore.IMBridger;

/**
 * Tells its conversation listener of each message that the dispatcher hands it.
 */
public class LVIMConversationManager {
    private IMLogic imLogic;
    private IMBridger.IMConversationListener listener;

    public void setImLogic(IMLogic imLogic) {
        this.imLogic = imLogic;
    }

    public void setConversationListener(IMBridger.IMConversationListener listener) {
        this.listener = listener;
    }

    public void notifyMessage(IMMsg msg) {
        // The listener is read into a local once, so a concurrent setConversationListener(null)
        // cannot null it between the check and the calls.
        IMBridger.IMConversationListener l = listener;
        if (l == null || msg == null) {
            return;
        }
        l.onConversationRefreshed();
        if (msg.send_state == IMMsg.LVIM_MESSAGE_SEND_STATE.LVIM_MESSAGE_RECEIVED_UNREAD) {
            l.onAllUnReadNumberRefreshed();
        }
    }
}
