/*
 * Gives access to message storage and queries. Each public method checks its arguments, the SDK
 * configuration and, where needed, the user ID, and returns a small code at the first failed
 * check. It then calls the native DB or core layer and maps a failure from it into a separate
 * range. Table type 3 is used for private messages and 2 for group messages. insertMessage stamps
 * cmsgid and ctime before storing, and updateMediaMessage later writes the same message's fields
 * again.
 */
package com.im.imlogic;

import android.text.TextUtils;

import com.im.imcore.IMBridger;
import com.im.imcore.IMCore;
import com.im.imcore.IMDB;

import java.util.List;

public class LVIMMsgManager {
    private final String TAG = "LVIMMsgManager";

    /**
     * Description 分页查询远程服务器中的会话消息
     *
     * @param lintener  数据查询回调
     * @return 状态码
     */
    public int queryRemoteSessionMessage(String with, long sequence, int count, int forward, IMBridger.IMQueryRemoteSessionMessageListener lintener) {
        if (TextUtils.isEmpty(with)) {
            return -1;
        }
        IMConfig config = LVIMSDK.sharedInstance().getConfig();
        if (config == null || config.invalid()) {
            return -2;
        }

        String uid = LVIMSDK.sharedInstance().getUserID();
        if (TextUtils.isEmpty(uid)) {
            return -6;
        }
        // Results arrive later through the callback, which wraps this manager and the listener. A
        // nonzero helper code is shifted by -10000, so 3 becomes -9997.
        int code = IMBaseHelper.getInstance().querySessionMessage(with, sequence, count, forward, new RemoteSessionCallback(this, lintener));
        if (code == 0) {
            return 0;
        } else {
            return code - 10000;
        }
    }

    public int deleteLocalPrivateHistoryMessage(String with)
    {
        if(TextUtils.isEmpty(with))
        {
            return -1;
        }
        IMConfig config = LVIMSDK.sharedInstance().getConfig();
        if(config == null || config.invalid())
        {
            return -2;
        }
        String uid = LVIMSDK.sharedInstance().getUserID();
        if(TextUtils.isEmpty(uid))
        {
            return -6;
        }

        // Table 3 selects private history and 2 selects group history, the same two values
        // insertMessage accepts. A negative DB status is shifted by -1000000, so -5 becomes
        // -1000005.
        int status = IMDB.deleteLocalHistoryMessage(3,uid,with);
        if(status < 0)
        {
            status = status - 1000000;
        }
        return status;
    }

    public int deleteLocalGroupHistoryMessage(String with)
    {
        if(TextUtils.isEmpty(with))
        {
            return -1;
        }
        IMConfig config = LVIMSDK.sharedInstance().getConfig();
        if(config == null || config.invalid())
        {
            return -2;
        }
        String uid = LVIMSDK.sharedInstance().getUserID();
        if(TextUtils.isEmpty(uid))
        {
            return -6;
        }

        int status = IMDB.deleteLocalHistoryMessage(2,uid,with);
        if(status < 0)
        {
            status = status - 1000000;
        }
        return status;
    }

    public int queryLocalPrivateHistoryMessage(String with,long sequence,int count,boolean forward, List<IMMsg> result)
    {
        if(TextUtils.isEmpty(with))
        {
            return -1;
        }
        if(result == null)
        {
            return -2;
        }
        IMConfig config = LVIMSDK.sharedInstance().getConfig();
        if(config == null || config.invalid())
        {
            return -3;
        }
        String uid = LVIMSDK.sharedInstance().getUserID();
        if(TextUtils.isEmpty(uid))
        {
            return -7;
        }

        // The DB call fills result. A negative status gets the same -1000000 shift as the delete
        // methods; a non-negative one is returned as the DB gave it.
        int status = IMDB.queryLocalHistoryMessage(3,uid,with,sequence,count,forward,result);
        if(status < 0)
        {
            status = status - 1000000;
        }

        return status;
    }

    public int queryLocalGroupHistoryMessage(String with,long sequence,int count,boolean forward, List<IMMsg> result)
    {
        if(TextUtils.isEmpty(with))
        {
            return -1;
        }
        if(result == null)
        {
            return -2;
        }
        IMConfig config = LVIMSDK.sharedInstance().getConfig();
        if(config == null || config.invalid())
        {
            return -3;
        }
        String uid = LVIMSDK.sharedInstance().getUserID();
        if(TextUtils.isEmpty(uid))
        {
            return -7;
        }

        // Same as the private query, on table 2.
        int status = IMDB.queryLocalHistoryMessage(2,uid,with,sequence,count,forward,result);
        if(status < 0)
        {
            status = status - 1000000;
        }

        return status;
    }

    /**
     * Description 设置本地数据库存储中消息空间大小
     * @param  maxSize 大小
     * @return int 状态码
     */
    public int setDBStorageMax(int tableType,int maxSize)
    {
        // A non-positive maxSize returns -1 before the configuration is checked. The DB status is
        // returned without any shift.
        if(maxSize <= 0)
        {
            return -1;
        }
        IMConfig config = LVIMSDK.sharedInstance().getConfig();
        if(config == null || config.invalid())
        {
            return -3;
        }
        return IMDB.setDBStorageMax(tableType,maxSize);
    }

    /**
     * Keeps a positive ctime already set by the caller, otherwise stamps the current milliseconds.
     * Every call takes a fresh cmsgid, so calling it twice gives the message a new ID.
     */
    public void setMessageCmsgId(IMMsg message)
    {
        if(message.ctime <= 0)
        {
            message.ctime = IMDB.getMilliseconds();
        }
        message.cmsgid = IMDB.getNextMsgID();
    }

    /**
     * Returns 3105 for a null msg or for a tableType other than 3 and 2. Otherwise the DB result is
     * returned and also stored as msg.dbid.
     */
    public long insertMessage(int tableType,IMMsg msg)
    {
        if(msg == null)
        {
            return 3105;
        }

        if(tableType != 3 && tableType != 2)
        {
            return 3105;
        }

        setMessageCmsgId(msg);
        // This passes true as the last argument, where updateMediaMessage passes false.
        long code = IMDB.updateMessage(tableType,msg.cmdType,msg.subType,msg.cmsgid,msg.toID,msg.extend1,msg.msgContent,msg.pushTitle,msg.extend2,msg.extend3,msg.extend4,msg.extend5,msg.extend6,msg.ctime,msg.send_state.value(),true);
        msg.dbid = code;
        return code;
    }

    /**
     * Checks the same inputs as insertMessage but keeps the existing cmsgid and ctime, and returns
     * the DB result unchanged. The upload flow calls it after insertMessage has set cmsgid.
     */
    public int updateMediaMessage(int tableType,IMMsg msg)
    {
        if(msg == null)
        {
            return 3105;
        }
        if(tableType != 3 && tableType != 2)
        {
            return 3105;
        }
        return IMDB.updateMessage(tableType,msg.cmdType,msg.subType,msg.cmsgid,msg.toID,msg.extend1,msg.msgContent,msg.pushTitle,msg.extend2,msg.extend3,msg.extend4,msg.extend5,msg.extend6,msg.ctime,msg.send_state.value(),false);
    }

    /**
     * Returns 1 for empty messages or toID, 3 for a missing or invalid configuration, and 6 when
     * the app user is not logged in. Otherwise it prepares the logic layer and sends through a
     * context that carries extend, the listener and isRunOnUIThread set to true, then returns the
     * core result.
     */
    public int sendPrivateMessageReadedAck(List<IMMsg> messages, String toID, Object extend, IMBridger.IMSendMessageListener sendMessageListener)
    {

        if(messages == null || messages.size() == 0)
        {
            return 1;
        }
        if(toID == null || toID.isEmpty())
        {
            return 1;
        }
        IMConfig config = LVIMSDK.sharedInstance().getConfig();
        if(config == null || config.invalid())
        {
            return 3;
        }
        if(config.isAppUserLoginSuccessed() == false)
        {
            return 6;
        }
        LVIMSDK.sharedInstance().mLogic.prepare();
        IMBridger.IMSendMessageContext smc = new IMBridger.IMSendMessageContext();
        smc.context = extend;
        smc.isRunOnUIThread = true;
        smc.listener = sendMessageListener;
        return IMCore.sendPrivateMessageReadedAck(messages.toArray(),toID,smc);
    }
}
