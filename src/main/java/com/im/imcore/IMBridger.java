/*
 * Bridges a lower messaging core and the app through static entry points and static listener
 * slots. The app first registers listeners through the setters. Send, group and chatroom results
 * arrive with an Object context. The matching context holder is unpacked, any attached IMMsg is
 * updated, and the result goes through one of three perform-callback helpers, which deliver on the
 * caller's thread or post to the main looper. Incoming messages pass onIMFilterReceiveMessage,
 * then onIMMessageReceived builds an IMMsg and hands it to IMMessageDispatcher with either the
 * chatroom or the global listener. Auth, kick, read-ack and report hooks notify the registered
 * listeners, and the nested types define the listener contracts and context holders.
 */
package com.im.imcore;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.im.imhttp.IMUrl;
import com.im.imlogic.IMBaseHelper;
import com.im.imlogic.IMConfig;
import com.im.imlogic.IMJsonHelper;
import com.im.imlogic.IMMessageDispatcher;
import com.im.imlogic.IMMsg;
import com.im.imlogic.IMNetworkHelper;
import com.im.imlogic.LVIMMediaMessage;
import com.im.imlogic.LVIMSDK;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/** @noinspection unchecked*/
public final class IMBridger {

    /**
     * onIMAuthCallback compares errorCode against these two values, but only after a subErrorCode
     * of 1 has been handled, because that case returns first.
     */
    public final static int IM_AUTH_SUCCESSED = 0;
    public final static int IM_AUTH_TOKEN_EXPIRED = 1;

    /**
     * All listener slots are static, so every callback in the process shares them. A null slot
     * means the matching events are dropped or rejected.
     */
    private static IMReportListener mReportListener = null;
    /**
     * This field is public, so it can be assigned directly as well as through setEventListener.
     * Callers copy it into a local before use, so later calls in the same method see one
     * consistent value.
     */
    public static IMModuleEventListener mEventListener = null;
    /**
     * This listener gates all incoming traffic. While it is null, onIMFilterReceiveMessage returns
     * false and onIMMessageReceived returns -100, even when a chatroom listener is set.
     */
    private static IMReceiveMessageListener mGlobalReceiveMessageListener = null;
    /**
     * This listener is optional. Whenever it is null, chatroom traffic falls back to the global
     * listener.
     */
    private static IMReceiveMessageListener mChatroomReceiveMessageListener = null;
    public static IMUploadLogFilterListener mUploadLogFilterListener = null;

    public static void setReportListener(IMReportListener listener){
        mReportListener = listener;
    }
    public static void setEventListener(IMModuleEventListener listener){
        mEventListener = listener;
    }
    /**
     * Passing null here disables both the filter and receive paths, as described on the field.
     */
    public static void setGlobalReceiveMessageListener(IMReceiveMessageListener listener){
        mGlobalReceiveMessageListener = listener;
    }
    public static void setChatroomReceiveMessageListener(IMReceiveMessageListener listener){
        mChatroomReceiveMessageListener = listener;
    }
    public static void setUploadLogFilterListener(IMUploadLogFilterListener listener){
        mUploadLogFilterListener = listener;
    }

    /**
     * Builds the device, locale, app and account lines used as a log header. Each filled slot is a
     * "KEY value" string. Indexes 1 and 19 are never written, so they stay null in the returned
     * array.
     */
    public static Object[] getLogHeaderInfo() {
        String mAppID = null;
        String mAppUID = null;
        String mAppXAID = null;
        String mIMDID = null;

        // When there is no config, the app id, user id, XAID and device id stay null. String
        // concatenation then prints them as the text "null".
        IMConfig config = LVIMSDK.sharedInstance().getConfig();
        if(config != null){
            mAppID = IMBaseHelper.getInstance().getAppID();

            mAppUID = config.mAppUserID;
            mAppXAID = config.mAppXAID;
            mIMDID = config.mIMDeviceID;
        }

        String[] loginfo = new String[20];
        // The timestamp is epoch milliseconds taken when the header is built, not when the SDK was
        // initialised.
        loginfo[0] = "IM_INIT_UTC " + System.currentTimeMillis ();
        loginfo[2] = "IM_INIT_COUNTRY " + Locale.getDefault ().getCountry();
        loginfo[3] = "IM_INIT_DISPLAY_COUNTRY " + Locale.getDefault ().getDisplayCountry();
        loginfo[4] = "IM_INIT_ISO3_COUNTRY " + Locale.getDefault ().getISO3Country();
        loginfo[5] = "IM_INIT_LANGUAGE " + Locale.getDefault ().getLanguage();
        loginfo[6] = "IM_INIT_DISPLAY_LANGUAGE " + Locale.getDefault ().getDisplayLanguage();
        loginfo[7] = "IM_INIT_ISO3_LANGUAGE " + Locale.getDefault ().getISO3Language();
        loginfo[8] = "IM_INIT_MODEL " + Build.MODEL;
        loginfo[9] = "IM_INIT_BRAND " + Build.BRAND;
        loginfo[10] = "IM_INIT_OSVER " + Build.VERSION.RELEASE;
        loginfo[11] = "IM_INIT_OSSDKVER " + Build.VERSION.SDK_INT;
        loginfo[12] = "IM_INIT_APPVER " + IMBaseHelper.getInstance().getAppVersionName();
        loginfo[13] = "IM_INIT_APPVERCODE " + IMBaseHelper.getInstance().getAppVersionCode();

        loginfo[14] = "IM_INIT_APPID " + mAppID;
        loginfo[15] = "IM_INIT_AID " + mAppXAID;
        loginfo[16] = "IM_INIT_UID " + mAppUID;
        loginfo[17] = "IM_INIT_DID " + mIMDID;
        loginfo[18] = "IM_INIT_APPSIGN " + IMBaseHelper.getInstance().getAppSignSHA1 ();

        return loginfo;
    }

    /**
     * The chatroom create result carries no message ids, so smsgid and ctime reach performCallback
     * as 0.
     */
    public static void onIMCreateChatroomCallback(int errorCode,
                                                 int subErrorCode,
                                                 String extend,
                                                 String tid,
                                                 Object context){
        // The context comes back as a plain Object. The class check guards the cast, and any other
        // context is ignored without a callback.
        if(context != null && context.getClass().isAssignableFrom(IMSendMessageContext.class)){
            performCallback(errorCode, subErrorCode, extend, tid,
                    0, 0, (IMSendMessageContext) context);
        }
    }

    /**
     * This works the same as create: no message ids, and the result goes to the
     * IMSendMessageContext listener.
     */
    public static void onIMJoinChatroomCallback(int errorCode,
                                                 int subErrorCode,
                                                 String extend,
                                                 String tid,
                                                 Object context){
        if(context != null && context.getClass().isAssignableFrom(IMSendMessageContext.class)){
            performCallback(errorCode, subErrorCode, extend, tid,
                    0, 0, (IMSendMessageContext) context);
        }
    }

    /**
     * This works the same as create and join, with zero smsgid and ctime.
     */
    public static void onIMLeaveChatroomCallback(int errorCode,
                                           int subErrorCode,
                                           String extend,
                                           String tid,
                                           Object context){
        if(context != null && context.getClass().isAssignableFrom(IMSendMessageContext.class)){
            performCallback(errorCode, subErrorCode, extend, tid,
                    0, 0, (IMSendMessageContext) context);
        }
    }

    /**
     * Copies the server-assigned ids, times and send state onto the pending IMMsg, then reports
     * the result to the send listener.
     */
    public static void onIMSendMessageCallback(int errorCode,
                                                int subErrorCode,
                                                String extend,
                                                String tid,
                                                long dbid,
                                                long cmsgid,
                                                long smsgid,
                                                long sequence,
                                                long ctime,
                                                long stime,
                                                Object context,
                                                int flag){

        if(context != null && context.getClass().isAssignableFrom(IMSendMessageContext.class)){
            IMSendMessageContext sendContext = ((IMSendMessageContext)context);

            IMMsg msg = sendContext.msg;
            if(msg != null){
                // dbid is overwritten only when it is positive. A zero or negative value keeps the
                // id the message already had.
                if(dbid > 0){
                    msg.dbid = dbid;
                }

                msg.cmsgid = cmsgid;
                msg.smsgid = smsgid;
                msg.sequence = sequence;
                msg.stime = stime;
                msg.ctime = ctime;
                // The numeric flag becomes the send state. performCallback reads this state to
                // decide whether the listener stays attached for a later call.
                msg.send_state = IMMsg.LVIM_MESSAGE_SEND_STATE.getEnumByValue(flag);
            }

            // The message must be updated before this call, because performCallback checks
            // msg.send_state to decide one-shot delivery.
            performCallback(errorCode, subErrorCode, extend, tid,
                    smsgid, ctime, sendContext);
        }
    }

    /**
     * Handles the result of a message sent over HTTP. It stores HTTP and service codes, ids and
     * delay figures on the IMMsg, then delivers through the same send path.
     */
    public static void onIMSendHttpMessageCallback(int errorCode,
            int subErrorCode,
            int serviceResponseCode,
            int httpErrorCode,
            long cmsgid,
            long smsgid,
            long sequence,
            long ctime,
            long stime,
            long hdelay,
            long sdelay,
            long qdelay,
            byte[] responseContent,
            Object context){
        if(context != null && context.getClass().isAssignableFrom(IMSendMessageContext.class)){
            IMSendMessageContext sendContext = ((IMSendMessageContext)context);

            IMMsg msg = sendContext.msg;
            if(msg != null){
                // The HTTP status parameter is httpErrorCode, and it is stored in
                // msg.httpResponseCode.
                msg.httpResponseCode = httpErrorCode;
                msg.serviceResponseCode = serviceResponseCode;

                msg.cmsgid = cmsgid;
                msg.smsgid = smsgid;
                msg.stime = stime;

                msg.hdelay = hdelay;
                msg.sdelay = sdelay;
                msg.qdelay = qdelay;

                msg.sequence = sequence;

                // The body is decoded as UTF-8 only when it is present and non-empty. If decoding
                // fails, errorCode is replaced: -9901 for an unsupported encoding, -9902 for any
                // other exception, and -9903 for any other Throwable.
                if(responseContent != null && responseContent.length > 0){
                    try {
                        msg.responseContent = new String(responseContent, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        errorCode = -9901;
                        e.printStackTrace();
                    }
                    catch (Exception e) {
                        errorCode = -9902;
                        e.printStackTrace();
                    }
                    catch (Throwable throwable) {
                        errorCode = -9903;
                        throwable.printStackTrace();
                    }
                }
            }

            // For HTTP sends the extend and tid arguments are passed as null, so the listener's
            // extend argument is null.
            performCallback(errorCode, subErrorCode, null, null,
                    smsgid, ctime, sendContext);
        }
    }

    /**
     * Pre-check for an incoming message before it is built. The boolean comes straight from the
     * chosen listener, except in the early-return cases above it.
     */
    public static boolean onIMFilterReceiveMessage(int gxid,
                                                    int cmd,
                                                    int subCmd,
                                                    int options,
                                                    String senId,
                                                    String recId,
                                                    String responseID,
                                                    byte[] content,
                                                    int ver,
                                                    int qos,
                                                    int expires){
        if(mGlobalReceiveMessageListener == null){
            return false;
        }

        // system source: subtypes 100 and 101 are not filtered here
        if(40 == gxid){
            if(100 == cmd){
                return false;
            }
            else if(101 == cmd){
                return false;
            }
        }

        // Chooses the listener. gxid 20 uses the chatroom listener when one is set and falls back
        // to the global one. Every other origin uses the global listener.
        IMReceiveMessageListener listener = mChatroomReceiveMessageListener;
        if(20 == gxid){
            if(null == listener){
                listener = mGlobalReceiveMessageListener;
            }
        }
        else {
            listener = mGlobalReceiveMessageListener;
        }

        // Null or empty content returns true without consulting any listener.
        if(content == null || content.length <= 0){
            return true;
        }

        // The listener also receives the current IMMessageDispatcher queue size, so it can judge
        // the backlog.
        return listener.onIMReceiveMessageFilter(gxid, cmd, subCmd, options, senId, recId, responseID, content,
                IMMessageDispatcher.getInstance().size(), ver, qos, expires);
    }

    /**
     * Builds an IMMsg from the raw fields and dispatches it. Returns 0 when dispatched or for
     * unknown types. Returns -100 with no global listener, -101 to -104 for chatroom rejections,
     * and a dispatcher code shifted by -10000.
     */
    public static int onIMMessageReceived(int gxid,
                                          long dbid,
                                          int command,
                                          int subcommand,
                                          String fromID,
                                          String toID,
                                          byte[] requestContent,
                                          byte[] responseID,
                                          byte[] countryCode,
                                          byte[] chatroomId,
                                          byte[] businessType,
                                          byte[] ext,
                                          byte[] reserve3,
                                          long cmsgid,
                                          long smsgid,
                                          long sequence,
                                          long ctime,
                                          long stime,
                                          int version,
                                          int qos,
                                          int expires){
        if(mGlobalReceiveMessageListener == null){
            return -100;
        }

        // The byte fields are stored as given in extend1 to extend6: responseID, countryCode,
        // chatroomId, businessType, ext and reserve3.
        IMMsg message = new IMMsg();
        message.origin = gxid;
        message.dbid = dbid;
        message.cmdType = command;
        message.subType = subcommand;
        message.fromID = fromID;
        message.toID = toID;
        message.msgContent = requestContent;
        message.extend1 = responseID;
        message.extend2 = countryCode;
        message.extend3 = chatroomId;
        message.extend4 = businessType;
        message.extend5 = ext;
        message.extend6 = reserve3;
        message.cmsgid = cmsgid;
        message.smsgid = smsgid;
        message.sequence = sequence;
        message.ctime = ctime;
        message.stime = stime;
        // Every received message starts as unread. Only the conversion below can replace the
        // message object.
        message.send_state = IMMsg.LVIM_MESSAGE_SEND_STATE.LVIM_MESSAGE_RECEIVED_UNREAD;

        // When the conversion returns non-null, its result replaces the plain message, and that
        // result is what gets classified and dispatched.
        IMMsg tmpmessage = LVIMMediaMessage.mediaMessageWithIMMessahe(message);
        if(tmpmessage != null){
            message = tmpmessage;
        }

        IMReceiveMessageListener listener = null;
        // Chatroom messages go through four rejections in this order: no config gives -104, an
        // empty user id gives -101, a message from the logged-in user gives -102, and a user not
        // logged in gives -103.
        if(message.isChatroomMessage ()){
            listener = mChatroomReceiveMessageListener;
            if(null == listener){
                listener = mGlobalReceiveMessageListener;
            }

            IMConfig config = LVIMSDK.sharedInstance().getConfig();
            if(null == config){
                return -104;
            }

            if(null == config.mAppUserID || config.mAppUserID.isEmpty()){
                return -101;
            }

            // Appending "" turns a null fromID into the text "null", so the comparison never
            // receives null.
            if(config.mAppUserID.contentEquals(fromID + "")){
                return -102;
            }

            if(!config.isAppUserLoginSuccessed()){
                return -103;
            }
        }
        else if(message.isPrivateMessage()
                || message.isGroupMessage()
                || message.isSystemMessage()
                || message.isEventMessage()){
            // Private, group, system and event messages always go to the global listener, even
            // when a chatroom listener is set.
            listener = mGlobalReceiveMessageListener;
        }
        else{
            // Other message types are only logged and return 0. They never reach the dispatcher.
            String responseUrl = null;
            try {
                // If responseID is null, the String constructor throws NullPointerException. The
                // general Exception catch absorbs it and responseUrl stays null in the log line.
                responseUrl = new String(responseID, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            IMCore.writeLogContent(true,
                    "IM_BRIDGER_DISPATCH_UNKNOW_MESSAGE(" + fromID + "," + toID + ")(" + cmsgid + ","
                            + smsgid + "," + sequence + "," + responseUrl + ")");
            return 0;
        }

        // Whatever listener was chosen above is handed to the dispatcher, which performs the
        // actual delivery.
        int retCode = IMMessageDispatcher.getInstance().dispatchReceiveMessage(message, version, qos, expires, listener);
        if(0 != retCode){
            // A nonzero dispatcher code is shifted so it cannot be confused with the local codes.
            // For example, a retCode of 3 returns -9997.
            return (retCode - 10000);
        }

        return 0;
    }

    public static void onIMConnectCallback(boolean success){
    }

    /**
     * Applies the auth result. subErrorCode 1 triggers a config refresh. Otherwise errorCode 0 is
     * success, 1 is an expired token, and any other value is a plain failure.
     */
    public static void onIMAuthCallback(int errorCode,
                                        int subErrorCode,
                                        String userID,
                                        String signature,
                                        long badgeNumber){
        LVIMSDK.sharedInstance().getConfig();
        // This branch runs before errorCode is examined and returns without notifying the event
        // listener. It clears three of the four caches, drops and re-applies the server config,
        // then disconnects.
        if(1 == subErrorCode){
            IMCore.writeLogContent(true, "IM_AUTH_NEED_REFRESH_CONFIG(" + subErrorCode + ")");

            IMCore.clearCache(false, true, true, false);
            IMCore.setIMServerConfig(null);
            IMCore.applyIMServerConfig();
            IMCore.disconnect(false);
            return;
        }

        // The listener is read once, so a concurrent setEventListener cannot switch listeners
        // partway through this method.
        IMModuleEventListener listener = mEventListener;
        if(IM_AUTH_SUCCESSED == errorCode){
            if(listener != null){
                listener.onIMAuthSucceed(userID, signature, badgeNumber);
            }

            // The badge is applied only when positive. The cast to int keeps the low 32 bits of
            // the long.
            if(badgeNumber > 0){
                LVIMSDK.sharedInstance().setUnReadMsgNumber((int)badgeNumber);
            }
        }
        else if(IM_AUTH_TOKEN_EXPIRED == errorCode){

            // The listener is told with updateToken set to true before any cleanup. It then sees
            // the old state still in place.
            if(listener != null){
                listener.onIMAuthFailed(userID, signature, errorCode, 0, true);
            }

            // The expired-token teardown runs in this order: clear every cache, drop and re-apply
            // the server config, disconnect, then reset.
            IMCore.clearCache(true, true, true, true);
            IMCore.setIMServerConfig(null);
            IMCore.applyIMServerConfig();
            IMCore.disconnect(false);
            IMCore.reset(false, true, true);
        }
        else{
            // Any other error notifies with updateToken false and only disconnects. Caches and
            // config stay in place.
            if(listener != null){
                listener.onIMAuthFailed(userID, signature, errorCode, 0, false);
            }
            IMCore.disconnect(false);
        }
    }

    /**
     * Wraps the connection metrics in an IMReportConnState for the report listener. Without a
     * listener it builds nothing.
     */
    public static void reportConnectState(long timestamp,
                                          long conntype,
                                          long connstate,
                                          long nettype,
                                          long netchangecount,
                                          long netchangedelay,
                                          long netchangetype,
                                          String host,
                                          String dnsip,
                                          long port,
                                          long dnsdelay,
                                          long connectdelay,
                                          long senddelay,
                                          long recvdelay,
                                          long fulldelay,
                                          long report_number,
                                          String localDns,
                                          int wifiStrengths,
                                          int mobileStrengths){
        if(mReportListener == null){
            return;
        }
        IMReportConnState state = new IMReportConnState();
        state.timestamp = timestamp;
        state.conntype = conntype;
        state.connstate = connstate;
        state.nettype = nettype;
        state.netchangecount = netchangecount;
        state.netchangedelay = netchangedelay;
        state.netchangetype = netchangetype;
        state.host = host;
        state.dnsip = dnsip;
        state.port = port;
        // These parameters are renamed on the holder: dnsdelay becomes parse_delay, and the other
        // delays gain an underscore.
        state.parse_delay = dnsdelay;
        state.connect_delay = connectdelay;
        state.send_delay = senddelay;
        state.recv_delay = recvdelay;
        state.full_delay = fulldelay;
        state.report_number = report_number;
        state.localDns = localDns;
        state.wifiStrengths = wifiStrengths;
        state.mobileStrengths = mobileStrengths;

        // The field is re-read into a local, so a listener cleared meanwhile is skipped rather
        // than called through null.
        IMReportListener listener = mReportListener;
        if(listener != null){
            listener.onIMReportConnectState(state);
        }
    }

    /**
     * Turns a JSON details string into a string map for the report listener. It does nothing on
     * empty input, on a parse giving no entries, or when there is no config.
     */
    public static void reportMessageState(String details){
        if(details == null|| details.isEmpty()){
            return;
        }

        // When parsing yields null or an empty map, nothing is reported.
        Map<String, String> state = IMJsonHelper.toStringKVMap(details);
        if(state == null || state.isEmpty()){
            return;
        }

        // The config value itself is not used afterwards. Its presence is only a gate that stops
        // reports before the SDK is configured.
        IMConfig config = LVIMSDK.sharedInstance().getConfig();
        if(null == config){
            return;
        }

        // The "rurl" entry is always stripped before the map reaches the listener.
        state.remove("rurl");

        IMReportListener listener = mReportListener;
        if(listener != null){
            listener.onIMReportMessageState(state);
        }
    }

    /**
     * Delivers a send result to the context's listener, normally once. Messages with cmdType 15 or
     * 17 keep the listener until they reach a final sent or failed state.
     */
    private static void performCallback(int errorCode,
                                        int subErrorCode,
                                        String extend,
                                        String tid,
                                        long smsgid,
                                        long ctime,
                                        IMSendMessageContext context){
        if(context == null){
            return;
        }

        IMSendMessageListener listener = context.listener;
        if(null == listener){
            return;
        }

        IMMsg msg = context.msg;
        // The caller's own context object is passed back unchanged as the last listener argument.
        final Object bizcontext = context.context;

        if(msg != null){
            int cmdType = msg.cmdType;
            // For cmdType 15 or 17, the listener is detached only on SENT_SUCC_UNREAD or FAILED.
            // Other states leave it attached, so a later callback for the same context can notify
            // again.
            if(17 == cmdType || 15 == cmdType){
                IMMsg.LVIM_MESSAGE_SEND_STATE sendState = msg.send_state;
                if(sendState == IMMsg.LVIM_MESSAGE_SEND_STATE.LVIM_MESSAGE_SENT_SUCC_UNREAD
                        || sendState == IMMsg.LVIM_MESSAGE_SEND_STATE.LVIM_MESSAGE_FAILED ){
                    context.listener = null;
                }
            }
        }
        else{
            // When there is no message, the call is always one-shot.
            context.listener = null;
        }

        final IMSendMessageContext sendContext = context;
        // The listener is read into a local before being cleared from the context, so this
        // delivery still happens.
        if(context.isRunOnUIThread){
            Runnable runnable = new Runnable() {

                @Override
                public void run() {

                    // The posted runnable reads sendContext.msg when it runs on the main thread,
                    // not when it is posted.
                    if(!sendContext.isHttpMessage){
                        listener.onIMSendMessageCallback(errorCode, subErrorCode, tid,
                                sendContext.msg, bizcontext);
                    }
                    else{
                        listener.onIMSendMessageCallback(errorCode, subErrorCode, tid,
                                sendContext.msg, bizcontext);
                    }
                }
            };

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(runnable);
        }
        else{
            // Without UI dispatch, the listener runs immediately on the calling thread with the
            // captured message.
            listener.onIMSendMessageCallback(errorCode, subErrorCode, tid, msg, bizcontext);
        }
    }

    /**
     * 账号被踢：登出并通知监听者
     * @param reason 被踢原因
     */
    public static void onUserKicked(int reason) {
        LVIMSDK.sharedInstance().logout();
        if(mEventListener != null){
            mEventListener.onIMUserKicked(LVIMSDK.sharedInstance().getUserID(), reason);
        }
    }

    /**
     * Read acks go only to the global receive listener, never to the chatroom one.
     */
    public static void onIMMessageReadedAcks(long[] acks){
        if(mGlobalReceiveMessageListener != null){
            mGlobalReceiveMessageListener.onIMMessageReadedAcks(acks);
        }
    }

    /**
     * Delivers a group operation result exactly once. The listener is detached before delivery, so
     * repeat callbacks for the same context are ignored.
     */
    private static void groupPerformCallback(int errorCode,
                                        int subErrorCode,
                                        Object data,
                                        IMGroupContext context){
        if(context == null){
            return;
        }

        IMGroupListener listener = context.listener;
        if(null == listener){
            return;
        }

        context.listener = null;

        // With isRunOnUIThread the call is posted to the main looper. Otherwise it runs on the
        // current thread.
        if(context.isRunOnUIThread){

            Runnable runnable = new Runnable() {

                @Override
                public void run() {
                    listener.onGroupOprationCallback(errorCode, subErrorCode, data);
                }
            };

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(runnable);
        }
        else{
            listener.onGroupOprationCallback(errorCode, subErrorCode, data);
        }
    }

    /**
     * A group result carrying a payload object is forwarded as-is.
     */
    public static void onGroupObjectCallback(int errorCode,
                                        int subErrorCode,
                                        Object data,
                                        Object context){
        if(context != null && context.getClass().isAssignableFrom(IMGroupContext.class)){
            groupPerformCallback(errorCode, subErrorCode, data,
                    (IMGroupContext) context);
        }
    }

    /**
     * A group result with no payload reaches the listener with null data.
     */
    public static void onGroupCallback(int errorCode,
                                        int subErrorCode,
                                        Object context){
        if(context != null && context.getClass().isAssignableFrom(IMGroupContext.class)){
            groupPerformCallback(errorCode, subErrorCode,
                    null, (IMGroupContext) context);
        }
    }

    /**
     * Wraps the returned group array as a List before delivery.
     */
    public static void onGroupListCallback(int errorCode,
                                        int subErrorCode,
                                        Object[] grouplist,
                                        Object context){
        if(context != null && context.getClass().isAssignableFrom(IMGroupContext.class)){
            IMGroupContext groupContext = (IMGroupContext) context;
            // grouplist must not be null, because Arrays.asList throws NullPointerException on a
            // null array. The list is a fixed-size view backed by that array.
            List groups = Arrays.asList(grouplist);
            groupPerformCallback(errorCode, subErrorCode, groups, groupContext);
        }
    }

    /**
     * Each call returns a new random version-4 UUID as a 36-character string.
     */
    public static String onGetUUID(){
        return UUID.randomUUID().toString();
    }

    /**
     * Works like groupPerformCallback for chatroom contexts: one delivery per context, on the main
     * looper or the calling thread.
     */
    private static void chatRoomPerformCallback(int errorCode,
            int subErrorCode,
            Map data,
            IMChatRoomContext context){
        if(context == null){
            return;
        }

        IMChatRoomListener listener = context.listener;
        if(null == listener){
            return;
        }

        context.listener = null;

        if(context.isRunOnUIThread){

            Runnable runnable = new Runnable() {

                @Override
                public void run() {
                    listener.onChatRoomCallback(errorCode, subErrorCode, data);
                }
            };

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(runnable);
        }
        else{
            listener.onChatRoomCallback(errorCode, subErrorCode, data);
        }
    }

    /**
     * Parses the JSON payload into a map and sends it through the one-shot chatroom path.
     */
    public static void onRoomDataCallback(int errorCode,
                                          int subErrorCode,
                                          String jsonData,
                                          Object context){
        if(context != null && context.getClass().isAssignableFrom(IMChatRoomContext.class)){
            IMChatRoomContext fContext = (IMChatRoomContext) context;
            Map <String, String> data = null;
            // data stays null when jsonData is null or when parsing throws JsonSyntaxException, so the listener must
            // accept a null map.
            if(jsonData != null){
                Gson jsonparser = new Gson();
                try {
                    data = jsonparser.fromJson(jsonData, HashMap.class);
                } catch (JsonSyntaxException jsonSyntaxException) {
                    data = null;
                }
            }

            chatRoomPerformCallback(errorCode, subErrorCode, data, fContext);
        }
    }

    /**
     * Builds a list of blacklisted user ids from a JSON array of objects. It reuses IMGroupContext
     * and the group delivery path.
     */
    public static void onPrivateBlackListCallback(int errorCode,
                                                  int subErrorCode,
                                                  String jsonData,
                                                  Object context){
        if(context != null && context.getClass().isAssignableFrom(IMGroupContext.class)){
            IMGroupContext fContext = (IMGroupContext) context;
            List <String> data = new ArrayList<String> ();
            if(jsonData != null){
                Gson jsonparser = new Gson();
                try {
                    // The TypeToken keeps the list element type at runtime, so Gson yields a List
                    // of Maps rather than an untyped value.
                    List <Map> blackuids = jsonparser.fromJson(jsonData,
                            new TypeToken<List<Map>>() {
                            }.getType());
                    if(blackuids != null && blackuids.size() > 0){
                        for(Map tmap : blackuids){
                            // Objects without a "toUserId" key are skipped. For example,
                            // [{"toUserId":"a"},{"x":1}] yields ["a"].
                            if(tmap.containsKey("toUserId")){
                                data.add((String) tmap.get("toUserId"));
                            }
                        }
                    }

                } catch (JsonSyntaxException jsonSyntaxException) {
                    // keep whatever was collected before the parse error
                }
            }

            // The listener always receives a list, which is empty when jsonData is null or
            // unparsable.
            groupPerformCallback(errorCode, subErrorCode, data, fContext);
        }
    }

    /**
     * The event contract for the module. In this class only onIMUserKicked, onIMAuthSucceed and
     * onIMAuthFailed are invoked.
     */
    public static interface IMModuleEventListener {

        public void onIMConnected(Object param);
        public void onIMLosted();
        public void onQueryIMToken();
        public void onIMUserKicked(String uid, int reason);
        public void onIMAuthSucceed(String userid, String token, long unreadCount);
        public void onIMAuthFailed(String userid, String token, int errorCode, int subErrorCode, boolean updateToken);
        public void onIMTokenExpired(String uid, String token);
    }

    public static interface IMUploadLintener {
        public void onProgress(double progress);
        public void onComplete(int errorCode);
    }

    public static interface IMDownloadLintener {
        public void onComplete(int errorCode);
    }

    public static interface IMTransVideoLintener {
        public void onComplete(int errorCode, String videofile);
    }

    /**
     * The app-side receiver. The global instance is mandatory for incoming traffic, and a chatroom
     * instance is optional.
     */
    public interface IMReceiveMessageListener {
        /**
         * onIMFilterReceiveMessage returns this result unchanged. The dataType argument receives
         * the raw options value, and queueSize is the dispatcher's current size.
         */
        public boolean onIMReceiveMessageFilter(int origin, int cmdType, int subType, int dataType, String fromID, String toID, String responseID,
                                                byte[] msgContent, int queueSize, int version, int qos, int expires);

        public int onIMReceiveMessageHandler(String tid, IMMsg msg, int queueSize, int version, int qos, int expires);
        public void onIMMessageReadedAcks(long[]array);
    }

    /**
     * performCallback passes the tid into the extend argument.
     */
    public interface IMSendMessageListener {
        public void onIMSendMessageCallback(int errorCode,
                                            int subErrorCode,
                                            String extend,
                                            IMMsg msg,
                                            Object context);
    }

    public interface IMQuerySessionListListener {
        public void onIMQuerySessionListCallback(int errorCode,
                                                 int subErrorCode,
                                                 int queueID,
                                                 JSONObject json);
    }

    public interface IMQueryRemoteSessionListListener {
        public void onIMQueryRemoteSessionListCallback(int errorCode,
                                                 int subErrorCode,
                                                 int queueID,
                                                 List<IMMsg> list);
    }

    public interface IMQuerySessionMessageListener {
        public void onIMQuerySessionMessageCallback(int errorCode,
                                                 int subErrorCode,
                                                 int queueID,
                                                 JSONObject data);
    }

    public interface IMQueryRemoteSessionMessageListener {
        public void onIMQueryRemoteSessionListCallback(int errorCode,
                                                 int subErrorCode,
                                                 int queueID,
                                                 List<IMMsg> items);
    }

    public interface IMConversationListener {
        public void onConversationRefreshed();
        public void onAllUnReadNumberRefreshed();
    }

    /**
     * The type parameter is unchecked at runtime. groupPerformCallback passes an Object, a List,
     * or null.
     */
    public interface IMGroupListener<T> {
        public void onGroupOprationCallback(int errorCode,
                                                 int subErrorCode,
                                                 T data);
    }

    /**
     * data can be null when the room payload was missing or unparsable.
     */
    public interface IMChatRoomListener {
        public void onChatRoomCallback(int errorCode,
                                       int subErrorCode,
                                       Map data);
    }

    /**
     * Tracks one monitored request from begin to end and writes it once as a log line. Call begin
     * first, then end, then report, or let end report when forced.
     */
    public static class IMReportMessageState {
        public long pid = 0;
        public int rid = 0;
        public boolean isReported = false;
        public long timestamp = 0;

        public int begin_nettype = 0;
        /**
         * begin_strength starts at 10000 and end_nettype starts at 10000. Each keeps that value
         * when network info or the network type is unavailable.
         */
        public int begin_strength = 10000;
        public int netchanged = 0;

        public int rcode = 0;
        public int ecode = 0;
        public int estatus = 0;
        public int delay = 0;

        public String rname = null;
        public String url = null;

        public int end_nettype = 10000;
        public int end_strength = 0;

        /**
         * When url is empty or invalid, begin returns early and every field keeps its default. A
         * timestamp of 0 then also stops end from computing a delay.
         */
        public void begin(String rname, String url){

            if(url == null || url.isEmpty()){
                return;
            }

            IMUrl iurl = new IMUrl(url);
            if(iurl.isInvalid()){
                return;
            }

            this.rname = rname;
            this.url = iurl.getUrl(true, false);
            // rid is the CRC32 of the normalised url, so the same url always gives the same rid.
            this.rid = IMBaseHelper.getStringCRC32(this.url);
            this.pid = IMCore.getCurrentPID();
            this.timestamp = System.currentTimeMillis();

            IMNetworkHelper.IMNetworkInfo networkInfo = IMNetworkHelper.getCurrentNetworkInfo(true);

            this.begin_nettype = IMBaseHelper.getInstance().getNetworkType();
            // Network types 2 to 1999 take the mobile strength, and any other positive type takes
            // the Wi-Fi strength. For example, 4 reads mobileStrengths, while 1 or 2000 reads
            // wifiStrengths. A type of 0 or below keeps the default.
            if(networkInfo != null && this.begin_nettype > 0){
                if(this.begin_nettype > 1 && this.begin_nettype < 2000){
                    this.begin_strength
                            = networkInfo.mobileStrengths;
                }
                else{
                    this.begin_strength
                            = networkInfo.wifiStrengths;
                }
            }
        }

        /**
         * Records the outcome codes and the end-side network state, using the same strength rule
         * as begin.
         */
        public void end(int rcode, int estatus, int ecode, boolean isForce){

            this.rcode = rcode;
            this.ecode = ecode;
            this.estatus = estatus;

            // The delay is elapsed milliseconds since begin, cast to int. It stays 0 if begin
            // never set a timestamp.
            if(0 != this.timestamp){
                this.delay = (int) (System.currentTimeMillis() - this.timestamp);
            }
            IMNetworkHelper.IMNetworkInfo networkInfo = IMNetworkHelper.getCurrentNetworkInfo(true);

            this.end_nettype = IMBaseHelper.getInstance().getNetworkType();
            if(networkInfo != null && this.end_nettype > 0){
                if(this.end_nettype > 1 && this.end_nettype < 2000){
                    this.end_strength
                            = networkInfo.mobileStrengths;
                }
                else{
                    this.end_strength
                            = networkInfo.wifiStrengths;
                }
            }

            // Without isForce, the caller has to invoke report itself.
            if(isForce){
                this.report();
            }
        }

        /**
         * Writes a single log line, at most once per instance.
         */
        public void report(){
            if(this.isReported){
                return;
            }
            // The flag is set before the log line is built, so a repeated call returns
            // immediately.
            this.isReported = true;

            StringBuilder builder = new StringBuilder();
            builder.append("IM_REPORT_MONITOR_STATE(");
            builder.append(this.rid + "," + this.url);
            builder.append(")"); //rid, url
            builder.append(" PID(" + this.pid + ")");
            builder.append(" DELAY(" + this.delay + ")");
            builder.append(" ECODE(" + this.ecode + ")");
            builder.append(" RCODE(" + this.rcode + ")");
            builder.append(" STATUS(" + this.estatus + ")");
            builder.append(" NETTYPE(" + this.begin_nettype + "/" + this.end_nettype + ")");
            builder.append(" STRENGTHS(" + this.begin_strength + "/" + this.end_strength + ")");

            IMCore.writeLogContent(true, builder.toString());
        }
    }

    public static interface IMUploadPushTokenListener {
        public void onIMUploadPushTokenCallback(int errorCode, String deviceID);
    }

    public static interface IMUploadLogFilterListener {
        public Map<String, String> onIMUploadLogFilterDirectory(String dir);
        public Map<String, String> onIMUploadLogFilterFile(String filepath);
    }

    public static interface IMReportListener {
        public void onIMReportConnectState(IMReportConnState state);
        public void onIMReportMessageState(Map<String, String> state);
    }

    /**
     * A plain holder filled field by field in reportConnectState and handed to
     * onIMReportConnectState.
     */
    public static class IMReportConnState {
        public long timestamp;
        public long conntype;
        public long connstate;
        public long nettype;
        public long netchangecount;
        public long netchangedelay;
        public long netchangetype;
        public String host;
        public String dnsip;
        public long port;
        public long parse_delay;
        public long connect_delay;
        public long send_delay;
        public long recv_delay;
        public long full_delay;
        public long report_number;
        public String localDns;
        public int wifiStrengths;
        public int mobileStrengths;
    }

    /**
     * The send context passed down as the Object context and returned in the send callbacks.
     * performCallback nulls its listener once delivery is final.
     */
    public static class IMSendMessageContext {
        public String tid;
        public IMMsg msg;
        public IMSendMessageListener listener;
        public Object context;
        /**
         * When true, results are posted to the main looper instead of running on the callback's
         * thread.
         */
        public boolean isRunOnUIThread;
        /**
         * This flag selects a branch in the posted runnable, and both branches make the same
         * listener call.
         */
        public boolean isHttpMessage;
    }

    /**
     * The group context used by the group and blacklist callbacks. groupPerformCallback nulls its
     * listener after the first delivery.
     */
    public static class IMGroupContext <T> {
        public String tid;
        public IMGroupListener<T> listener;
        public Object context;
        public boolean isRunOnUIThread;
    }

    /**
     * 聊天室回调上下文，没有msg对象。
     */
    public static class IMChatRoomContext {
        public String tid;
        /**
         * chatRoomPerformCallback nulls this listener after the first delivery, so one context
         * serves one result.
         */
        public IMChatRoomListener listener;
        public Object context;
        public boolean isRunOnUIThread;
    }
}
