/*
 * Bridges a native message database and turns its rows into Java objects. Native calls initialize,
 * query and update the store. Two Java methods take one row as flat column values, build an IMMsg
 * from it and use its media-message form when LVIMMediaMessage provides one. They then append it
 * to a caller-supplied list, either directly or wrapped in an LVIMSession with an unread count.
 * The constants give message state bit flags, two CMAT codes and CMA_DT codes from NONE through
 * MAX.
 */
package com.im.imcore;

import com.im.imlogic.IMMsg;
import com.im.imlogic.LVIMMediaMessage;
import com.im.imlogic.LVIMSession;

import java.io.UnsupportedEncodingException;
import java.util.List;

public final class IMDB {
    /**
     * Each state flag is a single bit, so flags combine with OR: ACKED with DISPATCHED is 1 | 2 =
     * 3, and all three set is 7, while NONE is 0.
     */
    public static final int   IM_DBMESSAGE_STATE_FLAG_NONE       =(0);            //no flags
    public static final int   IM_DBMESSAGE_STATE_FLAG_ACKED      =(1<<0);         //serverACKed
    public static final int   IM_DBMESSAGE_STATE_FLAG_DISPATCHED =(1<<1);         //dispatchDone
    public static final int   IM_DBMESSAGE_STATE_FLAG_HANDLED    =(1<<2);         //dispatchResponsed

    public static final int   CMAT_IM                            =(1);            //IM
    public static final int   CMAT_RCIM                           =(2);            //RCIM

    public static final int   CMA_DT_NONE                        =(0);
    public static final int   CMA_DT_PRIVATE                     =(1);
    public static final int   CMA_DT_SYSTEM                      =(2);
    public static final int   CMA_DT_GROUP                       =(3);
    /**
     * CMA_DT_MAX equals one more than GROUP, the highest kind listed.
     */
    public static final int   CMA_DT_MAX                         =(4);


    public static native int initialize(String path, String id);
    public static native void release();
    public static native void handle();

    public static native int createRoomDB(String roomId);
    public static native int deleteRoomDB();

    public static native int getReceiveSMsgIDCount(int merchantId, long limit);
    public static native int getReceiveMessageStateBySMsgID(int databaseType, long merchantId);
    public static native int setReceiveMessageStateBySMsgID(int table, long smsgid, int flag);
    public static native int removeReceiveMessageStateBySMsgID(int table, long smsgid, int flag);
    public static native Object[] getLastReceiveMessageInfoByToid(int id, String cmsgid);
    public static native Object[] getLastReceivedWithOrderSequence(int outletId);

    public static native int initializeAdapterDB(String toID);
    public static native long insertAdapterMessage(int type, int smsgid, String templateName, String cmsgid, String content, String toID, long subType, long id);

    public static native int deleteLocalHistoryMessage(int table, String uid, String with);
    /**
     * queryLocalHistoryMessage and querySessionList take an untyped Object cb, the same shape as
     * the res parameter of the two Java builders below.
     */
    public static native int queryLocalHistoryMessage(int table, String uid, String with, long sequence, int count, boolean forward, Object cb);
    public static native int clearSessionUnreadMsg(int pointId, String prefix, String max);
    public static native int clearAllUnreadMsg(int pointId);
    public static native int updateMsgAsReadByStime(int pointId, String prefix, String max, long cmsgid);
    public static native int querySessionList(int outletId, String merchantId, Object cb);

    /**
     * Builds one session entry from a row: tag becomes the send state and property the unread
     * count. res must be a List; because the element type is unchecked, a list of another element
     * type accepts the LVIMSession and fails only when that entry is later read. A null res makes
     * the call a no-op.
     */
    @SuppressWarnings("unchecked")
    public static void addLocalSessionToResults(Object res, long id, int origin, int cmdType, int subType, long cmsgid, long smsgid, long sequence, long ctime, long stime, String fromId, String toId, byte[] msgContent, byte[] extend1, byte[] extend2, byte[] extend3, byte[] extend4, byte[] extend5, byte[] extend6, int tag, int property) {
        if (res == null) {
            return;
        }

        IMMsg imMsg = new IMMsg();
        imMsg.dbid = id;
        imMsg.origin = origin;
        imMsg.cmdType = cmdType;
        imMsg.subType = subType;
        imMsg.cmsgid = cmsgid;
        imMsg.smsgid = smsgid;
        imMsg.sequence = sequence;
        imMsg.ctime = ctime;
        imMsg.stime = stime;
        imMsg.fromID = fromId;
        imMsg.toID = toId;
        imMsg.msgContent = msgContent;
        imMsg.extend1 = extend1;
        imMsg.extend2 = extend2;
        imMsg.extend3 = extend3;
        imMsg.extend4 = extend4;
        imMsg.extend5 = extend5;
        imMsg.extend6 = extend6;

        imMsg.send_state = IMMsg.LVIM_MESSAGE_SEND_STATE.getEnumByValue(tag);

        // use the media message form when the message has one
        IMMsg usingMsg = LVIMMediaMessage.mediaMessageWithIMMessahe(imMsg);
        // Falling back to the plain message means the appended entry is never null.
        if (usingMsg == null) {
            usingMsg = imMsg;
        }

        List<LVIMSession> retSessionList = (List<LVIMSession>)res;

        LVIMSession lastSession = new LVIMSession();
        lastSession.setLastMsg(usingMsg);
        lastSession.setUnreadCount(property);
        retSessionList.add(lastSession);
    }

    /**
     * Builds one message entry the same way as addLocalSessionToResults, but appends the message
     * itself with no unread count and also stores pushTitle as bytes. res must be a List of IMMsg,
     * and a null res makes the call a no-op.
     */
    @SuppressWarnings("unchecked")
    public static void addLocalMessageToResults(Object res, long id, int origin, int cmdType, int subType, long cmsgid, long smsgid, long sequence, long ctime, long stime, String fromId, String toId, byte[] msgContent, byte[] extend1, byte[] extend2, byte[] extend3, byte[] extend4, byte[] extend5, byte[] extend6, String pushTitle, int tag) {
        if (res == null) {
            return;
        }

        IMMsg imMsg = new IMMsg();
        imMsg.dbid = id;
        imMsg.origin = origin;
        imMsg.cmdType = cmdType;
        imMsg.subType = subType;
        imMsg.cmsgid = cmsgid;
        imMsg.smsgid = smsgid;
        imMsg.sequence = sequence;
        imMsg.ctime = ctime;
        imMsg.stime = stime;
        imMsg.fromID = fromId;
        imMsg.toID = toId;
        imMsg.msgContent = msgContent;
        imMsg.extend1 = extend1;
        imMsg.extend2 = extend2;
        imMsg.extend3 = extend3;
        imMsg.extend4 = extend4;
        imMsg.extend5 = extend5;
        imMsg.extend6 = extend6;

        // pushTitleBuf stays null for a null pushTitle; every Java platform must support UTF-8, so
        // the catch does not run in practice.
        byte[] pushTitleBuf = null;
        if (pushTitle != null) {
            try {
                pushTitleBuf = pushTitle.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        imMsg.pushTitle = pushTitleBuf;
        imMsg.send_state = IMMsg.LVIM_MESSAGE_SEND_STATE.getEnumByValue(tag);

        // use the media message form when the message has one
        IMMsg usingMsg = LVIMMediaMessage.mediaMessageWithIMMessahe(imMsg);
        if (usingMsg == null) {
            usingMsg = imMsg;
        }

        List<IMMsg> retSessionList = (List<IMMsg>)res;
        retSessionList.add(usingMsg);
    }

    public static native int setDBStorageMax(int table, int maxSize);
    public static native int queryUnReadMessageNum(int id, String cmsgid);
    public static native int updateMessage(int origin, int cmdType, int subType, long cmsgid, String toID, byte[] msgType, byte[] msgContent, byte[] pushTitle, byte[] pushContent, byte[] extend3, byte[] extend4, byte[] extend5, byte[] extend6, long ctime, int tag, boolean isInsert);
    public static native long getMilliseconds();
    public static native long getNextMsgID();

}
