/*
 * Models one instant message whose text-like fields are kept as UTF-8 byte arrays, and creates it
 * in three ways: the static build*Message factories for outgoing messages, fromJsonObject for one
 * JSON key layout, and fromFlutterJsonObject for another. The factories check their string
 * arguments first and return null rather than a partly filled message. They then set a fixed
 * cmdType per kind (17 private, 15 group, 20 chatroom, 32 event) and encode strings through the
 * set* helpers. Both JSON readers pass the finished message to
 * LVIMMediaMessage.mediaMessageWithIMMessahe and return that result when it is non-null. The is*,
 * isValid* and invalid predicates and tableDBType read only cmdType, subType, toID and extend1, so
 * those four fields decide how a message is classified.
 */
package com.im.imlogic;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * All fields are public and mutable; the factories and JSON readers write them directly, and the
 * byte-array fields hold UTF-8 text that the get* helpers turn back into strings.
 */
public class IMMsg {
    //消息来源
    public int origin;
    //DB id
    public long dbid;
    //消息是否已读
    public int isReaded = 0;
    //指令类型
    public int cmdType = -1;
    //指令子类
    public int subType = -1;
    //发送者id
    public String fromID;
    //接收者id
    public String toID;
    //消息内容（UTF-8）
    public byte[] msgContent;

    //消息类型（UTF-8）
    public byte[] extend1;

    //离线推送内容
    public byte[] extend2;

    //透传消息
    public byte[] extend3;
    /**
     * Unlike extend5 and extend6, the factories store the caller's byte array here as given, while
     * both JSON readers fill it with the UTF-8 bytes of a string.
     */
    public byte[] extend4;
    public byte[] extend5;
    public byte[] extend6;

    //sdk生成的业务消息id
    public long cmsgid;
    //服务器收到业务消息后分配channel内唯一的消息id
    public long smsgid;
    //信令序列号
    public long sequence;
    //客户端(发送者)时间戳
    public long ctime;
    //服务端时间戳
    public long stime;

    public String requestID;

    public byte[] pushTitle;

    public String tempLocalPath;
    public int httpResponseCode;
    public int serviceResponseCode;
    public String responseContent;
    public String hpath;
    public long hdelay;
    public long sdelay;
    public long qdelay;

    /**
     * Set only by the two JSON readers; messages from the factories leave it null.
     */
    public LVIM_MESSAGE_SEND_STATE send_state;

    /**
     * Fixes subType 0, which isTextContent accepts; all validation and every null return come from
     * buildPrivateMessage.
     */
    public static IMMsg buildTextPrivateMessage(String toID,
                                         String msgType,
                                         String msgContent,
                                         LVPushContent pushContent,
                                         String extend3,
                                         byte[] extend4,
                                         String extend5,
                                         String extend6)
    {
        return IMMsg.buildPrivateMessage(0,
                toID,
                msgType,
                msgContent,
                pushContent,
                extend3,
                extend4,
                extend5,
                extend6);
    }

    /**
     * Fixes subType 1, which isImageContent accepts; validation is left to buildPrivateMessage.
     */
    public static IMMsg buildImagePrivateMessage(String toID,
                                          String msgType,
                                          String msgContent,
                                          LVPushContent pushContent,
                                          String extend3,
                                          byte[] extend4,
                                          String extend5,
                                          String extend6)
    {
        return IMMsg.buildPrivateMessage(1,
                toID,
                msgType,
                msgContent,
                pushContent,
                extend3,
                extend4,
                extend5,
                extend6);
    }

    /**
     * Fixes subType 2, which isAudioContent accepts; validation is left to buildPrivateMessage.
     */
    public static IMMsg buildAudioPrivateMessage(String toID,
                                                 String msgType,
                                                 String msgContent,
                                                 LVPushContent pushContent,
                                                 String extend3,
                                                 byte[] extend4,
                                                 String extend5,
                                                 String extend6)
    {
        return IMMsg.buildPrivateMessage(2,
                toID,
                msgType,
                msgContent,
                pushContent,
                extend3,
                extend4,
                extend5,
                extend6);
    }

    /**
     * Fixes subType 3, which isVideoContent accepts; validation is left to buildPrivateMessage.
     */
    public static IMMsg buildVideoPrivateMessage(String toID,
                                                 String msgType,
                                                 String msgContent,
                                                 LVPushContent pushContent,
                                                 String extend3,
                                                 byte[] extend4,
                                                 String extend5,
                                                 String extend6)
    {
        return IMMsg.buildPrivateMessage(3,
                toID,
                msgType,
                msgContent,
                pushContent,
                extend3,
                extend4,
                extend5,
                extend6);
    }

    /**
     * Returns null on any rejected input instead of throwing, so callers must check the result.
     * subType must be 0 to 8, and toID, msgType and msgContent must be non-empty; pushContent,
     * extend3, extend4, extend5 and extend6 are optional.
     */
    public static IMMsg buildPrivateMessage(int subType,
                                            String toID,
                                            String msgType,
                                            String msgContent,
                                            LVPushContent pushContent,
                                            String extend3,
                                            byte[] extend4,
                                            String extend5,
                                            String extend6)
    {
        if(subType < 0 || subType > 8) {
            return null;
        }

        if(toID == null || toID.isEmpty()) {
            return null;
        }
        if(msgType == null || msgType.isEmpty()) {
            return null;
        }
        if(msgContent == null || msgContent.isEmpty()) {
            return null;
        }
        IMMsg msg = new IMMsg();
        // 17 is the command type that isPrivateMessage tests for and that tableDBType maps to 3.
        msg.cmdType = 17;
        msg.subType = subType;
        msg.toID = toID;
        // msgType was checked non-empty above, so extend1 receives bytes and the message passes
        // invalid() unless encoding throws.
        msg.setMsgType(msgType);
        msg.setMsgContent(msgContent);

        // With no push content, extend2 stays null and getPushContent returns null.
        if(pushContent != null) {
            msg.setPushContent(pushContent.toJson());
        }
        msg.setExtend3(extend3);
        msg.extend4 = extend4;

        // A null or empty extend5 leaves the field null rather than an empty array.
        msg.extend5 = null;
        if(!TextUtils.isEmpty(extend5)) {
            try{
                msg.extend5 = extend5.getBytes("UTF-8");
            }catch (UnsupportedEncodingException e){
                e.printStackTrace();
            }catch (Exception e){
                e.printStackTrace();
            }
            // Turns a failed encoding into a null result instead of a message quietly missing
            // extend5; UTF-8 is a charset every Java platform must support, so this path is not
            // expected in practice.
            if(msg.extend5 == null) {
                return null;
            }
        }
        msg.extend6 = null;
        if(!TextUtils.isEmpty(extend6)) {
            try{
                msg.extend6 = extend6.getBytes("UTF-8");
            }catch (UnsupportedEncodingException e){
                e.printStackTrace();
            }catch (Exception e){
                e.printStackTrace();
            }
            // Same rule for extend6: a non-empty string that fails to encode makes the whole build
            // return null.
            if(msg.extend6 == null) {
                return null;
            }
        }
        return msg;
    }

    /**
     * Applies the same checks as buildPrivateMessage except that msgType is not required. A null
     * or empty msgType leaves extend1 null, so the returned message fails invalid() and
     * isValidGroupMessage. extend5 and extend6 are always null for group messages.
     */
    public static IMMsg buildGroupMessage(int subType,
                                          String toID,
                                          String msgType,
                                          String msgContent,
                                          LVPushContent pushContent,
                                          String extend3,
                                          byte[] extend4)
    {
        if(subType < 0 || subType > 8) {
            return null;
        }

        if(toID == null || toID.isEmpty()) {
            return null;
        }
        if(msgContent == null || msgContent.isEmpty()) {
            return null;
        }
        IMMsg msg = new IMMsg();
        // 15 is what isGroupMessage tests for; tableDBType maps it to 2.
        msg.cmdType = 15;
        msg.subType = subType;
        msg.toID = toID;
        msg.setMsgType(msgType);
        msg.setMsgContent(msgContent);
        if(pushContent != null) {
            msg.setPushContent(pushContent.toJson());
        }
        msg.setExtend3(extend3);
        msg.extend4 = extend4;
        msg.extend5 = null;
        msg.extend6 = null;

        return msg;
    }

    /**
     * Takes only target, type and content; push content and every extend field after extend1 stay
     * null.
     */
    public static IMMsg buildChatRoomMessage(String toID,
                                             String msgType,
                                             String msgContent)
    {
        if(toID == null || toID.isEmpty()) {
            return null;
        }
        if(msgType == null || msgType.isEmpty()) {
            return null;
        }
        if(msgContent == null || msgContent.isEmpty()) {
            return null;
        }
        IMMsg msg = new IMMsg();
        msg.cmdType = 20;
        // 80 lies outside the 0 to 8 range, so none of the is*Content checks match a chatroom
        // message; isValidChatroomMessage does not look at subType.
        msg.subType = 80;
        msg.toID = toID;
        msg.setMsgType(msgType);
        msg.setMsgContent(msgContent);
        return msg;
    }

    /**
     * Uses the same validation and extend handling as buildPrivateMessage, but has no subType
     * parameter.
     */
    public static IMMsg buildEventMessage(String toID,
                                          String msgType,
                                          String msgContent,
                                          LVPushContent pushContent,
                                          String extend3,
                                          byte[] extend4,
                                          String extend5,
                                          String extend6)
    {
        if(toID == null || toID.isEmpty()) {
            return null;
        }
        if(msgType == null || msgType.isEmpty()) {
            return null;
        }
        if(msgContent == null || msgContent.isEmpty()) {
            return null;
        }
        IMMsg msg = new IMMsg();
        // cmdType 32 is matched by isEventMessage, and tableDBType falls through to 0 for it;
        // subType 0 also makes isTextContent true.
        msg.cmdType = 32;
        msg.subType = 0;
        msg.toID = toID;
        msg.setMsgType(msgType);
        msg.setMsgContent(msgContent);
        if(pushContent != null) {
            msg.setPushContent(pushContent.toJson());
        }
        msg.setExtend3(extend3);
        msg.extend4 = extend4;
        msg.extend5 = null;
        if(!TextUtils.isEmpty(extend5)) {
            try{
                msg.extend5 = extend5.getBytes("UTF-8");
            }catch (UnsupportedEncodingException e){
                e.printStackTrace();
            }catch (Exception e){
                e.printStackTrace();
            }
            if(msg.extend5 == null) {
                return null;
            }
        }
        msg.extend6 = null;
        if(!TextUtils.isEmpty(extend6)) {
            try{
                msg.extend6 = extend6.getBytes("UTF-8");
            }catch (UnsupportedEncodingException e){
                e.printStackTrace();
            }catch (Exception e){
                e.printStackTrace();
            }
            if(msg.extend6 == null) {
                return null;
            }
        }
        return msg;
    }

    /**
     * Reads the layout keyed by type, from, to, cMsgId, msgId, clientTime and serverTime; the
     * message type comes from extend1, push text from extend2 and the title from title. Returns
     * null only when the object itself is null.
     */
    public static IMMsg fromJsonObject(JSONObject jsonObj) {
        IMMsg msg = new IMMsg();
        if (jsonObj == null) {
            return null;
        }
        // optInt and optLong yield 0 for absent keys, so a missing type gives cmdType 0 rather
        // than the -1 default.
        msg.isReaded = jsonObj.optInt("readed");
        msg.cmdType = jsonObj.optInt("type");
        msg.subType = jsonObj.optInt("subType");
        // optString never returns null, giving an empty string for an absent key, which keeps the
        // fromID.equals call below from throwing when from is missing.
        msg.fromID = jsonObj.optString("from");
        msg.toID = jsonObj.optString("to");
        msg.cmsgid = jsonObj.optLong("cMsgId");
        msg.smsgid = jsonObj.optLong("msgId");
        msg.sequence = jsonObj.optLong("sequence");
        msg.ctime = jsonObj.optLong("clientTime");
        msg.stime = jsonObj.optLong("serverTime");
        // An empty content string leaves msgContent null because setMsgContent ignores empty
        // input, whereas empty extend1, extend2 and title values clear their fields.
        msg.setMsgContent(jsonObj.optString("content"));
        msg.setMsgType(jsonObj.optString("extend1"));
        msg.setPushContent(jsonObj.optString("extend2"));
        msg.setPushTitle(jsonObj.optString("title"));

        msg.setExtend3(jsonObj.optString("extend3"));

        // extend4 to extend6 arrive as strings and are stored as their UTF-8 bytes; an absent or
        // empty key leaves the field null.
        String strExtend4 = jsonObj.optString("extend4");
        if(!TextUtils.isEmpty(strExtend4)) {
            try {
                msg.extend4 = strExtend4.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String strExtend5 = jsonObj.optString("extend5");
        if(!TextUtils.isEmpty(strExtend5)) {
            try {
                msg.extend5 = strExtend5.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String strExtend6 = jsonObj.optString("extend6");
        if(!TextUtils.isEmpty(strExtend6)) {
            try {
                msg.extend6 = strExtend6.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A sender equal to the current SDK user marks the message as sent and read, and any other
        // sender as received and read; for example, when from matches the signed-in id the state
        // becomes LVIM_MESSAGE_SENT_SUCC_READ.
        if (msg.fromID.equals(LVIMSDK.sharedInstance().getUserID())) {
            msg.send_state = LVIM_MESSAGE_SEND_STATE.LVIM_MESSAGE_SENT_SUCC_READ;
        } else {
            msg.send_state = LVIM_MESSAGE_SEND_STATE.LVIM_MESSAGE_RECEIVED_READ;
        }
        // When the media helper returns a message, that object replaces msg entirely; otherwise
        // the plain message built here is returned.
        IMMsg mediaMsg = LVIMMediaMessage.mediaMessageWithIMMessahe(msg);
        if(mediaMsg != null) {
            return mediaMsg;
        }
        return msg;
    }

    /**
     * Reads a second layout whose keys mirror the field names (cmdType, fromID, msgContent,
     * msgType and so on) and also restores origin and dbid. Push text still comes from extend2,
     * but the title comes from pushTitle.
     */
    public static IMMsg fromFlutterJsonObject(JSONObject jsonObj) {
        IMMsg msg = new IMMsg();
        if (jsonObj == null) {
            return null;
        }
        msg.origin = jsonObj.optInt("origin");
        msg.isReaded = jsonObj.optInt("readed");
        msg.cmdType = jsonObj.optInt("cmdType");
        msg.subType = jsonObj.optInt("subType");
        msg.fromID = jsonObj.optString("fromID");
        msg.toID = jsonObj.optString("toID");
        msg.cmsgid = jsonObj.optLong("cmsgid");
        msg.smsgid = jsonObj.optLong("smsgid");
        msg.sequence = jsonObj.optLong("sequence");
        msg.ctime = jsonObj.optLong("ctime");
        msg.stime = jsonObj.optLong("stime");
        msg.dbid = jsonObj.optLong("dbid");
        // The send state comes from the stored numeric code instead of being worked out from the
        // sender; getEnumByValue maps an absent key (0) or an unknown code to
        // LVIM_MESSAGE_SENDING.
        msg.send_state = LVIM_MESSAGE_SEND_STATE.getEnumByValue(jsonObj.optInt("sendState"));
        msg.setMsgContent(jsonObj.optString("msgContent"));
        msg.setMsgType(jsonObj.optString("msgType"));
        msg.setPushContent(jsonObj.optString("extend2"));
        msg.setPushTitle(jsonObj.optString("pushTitle"));
        msg.setExtend3(jsonObj.optString("extend3"));

        String strExtend4 = jsonObj.optString("extend4");
        if(!TextUtils.isEmpty(strExtend4)) {
            try {
                msg.extend4 = strExtend4.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String strExtend5 = jsonObj.optString("extend5");
        if(!TextUtils.isEmpty(strExtend5)) {
            try {
                msg.extend5 = strExtend5.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String strExtend6 = jsonObj.optString("extend6");
        if(!TextUtils.isEmpty(strExtend6)) {
            try {
                msg.extend6 = strExtend6.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Applies the same media substitution as fromJsonObject.
        IMMsg mediaMsg = LVIMMediaMessage.mediaMessageWithIMMessahe(msg);
        if(mediaMsg != null) {
            return mediaMsg;
        }
        return msg;
    }

    /**
     * True when the command type is negative or the message type bytes are missing or empty; toID,
     * subType and content are not checked here.
     */
    public boolean invalid() {
        if(cmdType < 0) {
            return true;
        }
        if(extend1 == null || extend1.length <= 0) {
            return true;
        }
        return false;
    }

    public String getMsgType() {
        if(extend1 == null || extend1.length <= 0) {
            return null;
        }
        String msgType = null;
        try{
            msgType = new String(extend1, "UTF-8");
        }catch (UnsupportedEncodingException e){
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
        return msgType;
    }

    public boolean isChatroomMessage() {
        if(20 == cmdType) {
            return true;
        }
        return false;
    }

    /**
     * Unlike the other isValid*Message checks, this one also requires cmdType 20 and ignores
     * subType, since chatroom messages carry subType 80.
     */
    public boolean isValidChatroomMessage() {
        if(20 != cmdType) {
            return false;
        }
        if(toID == null || toID.isEmpty()) {
            return false;
        }

        if(extend1 == null || extend1.length <= 0) {
            return false;
        }
        return true;
    }

    public boolean isPrivateMessage() {
        if(17 == cmdType) {
            return true;
        }
        return false;
    }

    /**
     * cmdType is not examined, so a group or event message with the same fields also passes; pair
     * it with isPrivateMessage to test both.
     */
    public boolean isValidPrivateMessage() {
        if(subType < 0 || subType > 8) {
            return false;
        }
        if(toID == null || toID.isEmpty()) {
            return false;
        }

        if(extend1 == null || extend1.length <= 0) {
            return false;
        }
        return true;
    }

    public boolean isGroupMessage() {
        if(15 == cmdType) {
            return true;
        }
        return false;
    }

    /**
     * Runs the same three checks as isValidPrivateMessage and does not examine cmdType.
     */
    public boolean isValidGroupMessage() {
        if(subType < 0 || subType > 8) {
            return false;
        }
        if(toID == null || toID.isEmpty()) {
            return false;
        }

        if(extend1 == null || extend1.length <= 0) {
            return false;
        }
        return true;
    }

    public boolean isEventMessage() {
        if(32 == cmdType) {
            return true;
        }
        return false;
    }

    /**
     * Runs the same three checks as isValidPrivateMessage and does not examine cmdType.
     */
    public boolean isValidEventMessage() {
        if(subType < 0 || subType > 8) {
            return false;
        }
        if(toID == null || toID.isEmpty()) {
            return false;
        }

        if(extend1 == null || extend1.length <= 0) {
            return false;
        }
        return true;
    }

    /**
     * None of the factories produce cmdType 40 or 60, so this check and isGatewayMessage only
     * match messages read from JSON.
     */
    public boolean isSystemMessage() {
        if(40 == cmdType) {
            return true;
        }
        return false;
    }

    public boolean isGatewayMessage() {
        if(60 == cmdType) {
            return true;
        }
        return false;
    }

    /**
     * Sub-types pair as n and n+5: 0/5 text, 1/6 image, 2/7 audio, 3/8 video, while 4 matches none
     * of these checks; the private-message wrappers use the lower value of each pair.
     */
    public boolean isTextContent() {
        if(0 == subType || 5 == subType) {
            return true;
        }
        return false;
    }

    public boolean isImageContent() {
        if(1 == subType
                || 6 == subType) {
            return true;
        }
        return false;
    }
    public boolean isAudioContent() {
        if(2 == subType || 7 == subType) {
            return true;
        }
        return false;
    }
    public boolean isVideoContent() {
        if(3 == subType
                || 8 == subType) {
            return true;
        }
        return false;
    }

    /**
     * Null or empty input clears extend1, which makes invalid() true; if encoding throws, extend1
     * keeps whatever it held before.
     */
    public void setMsgType(String msgType) {
        if(msgType == null || msgType.isEmpty()) {
            this.extend1 = null;
            return;
        }

        try{
            this.extend1 = msgType.getBytes("UTF-8");
        }catch (UnsupportedEncodingException e){
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    /**
     * Unlike the other setters, null or empty input leaves msgContent unchanged instead of
     * clearing it, so existing content cannot be erased through this method.
     */
    public void setMsgContent(String msgContent) {
        if(msgContent == null || msgContent.isEmpty()) {
            return;
        }

        try{
            this.msgContent = msgContent.getBytes("UTF-8");
        }catch (UnsupportedEncodingException e){
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    /**
     * Returns null for absent or zero-length content, and also when decoding throws.
     */
    public String getMsgContent() {
        String msgContent = null;
        if(this.msgContent == null || this.msgContent.length <= 0) {
            return null;
        }
        try{
            msgContent = new String(this.msgContent, "UTF-8");
        }catch (UnsupportedEncodingException e){
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }catch (Throwable e){
            e.printStackTrace();
        }
        return msgContent;
    }

    /**
     * Null or empty input clears the field, the same rule setMsgType follows.
     */
    public void setExtend3(String extend3) {
        if(extend3 == null || extend3.length() <= 0) {
            this.extend3 = null;
            return;
        }

        try{
            this.extend3 = extend3.getBytes("UTF-8");
        }catch (UnsupportedEncodingException e){
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    /**
     * Follows the same clear-on-empty rule; of the code shown, only the JSON readers call it.
     */
    public void setPushTitle(String pushTitle) {
        if(pushTitle == null || pushTitle.isEmpty()) {
            this.pushTitle = null;
            return;
        }
        try {
            this.pushTitle = pushTitle.getBytes("UTF-8");
        }catch (UnsupportedEncodingException e){
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    /**
     * Push content lives in extend2, so this setter, getPushContent and the extend2 JSON keys all
     * use the same field.
     */
    public void setPushContent(String pushContent) {
        if(pushContent == null || pushContent.isEmpty()) {
            this.extend2 = null;
            return;
        }
        try {
            this.extend2 = pushContent.getBytes("UTF-8");
        }catch (UnsupportedEncodingException e){
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    /**
     * Decodes extend2 back to text, returning null when it is absent or empty.
     */
    public String getPushContent() {
        if(extend2 == null || extend2.length <= 0) {
            return null;
        }
        String pushContent = null;
        try {
            pushContent = new String(extend2, "UTF-8");
        }catch (Exception e){
            e.printStackTrace();
        }catch (Throwable e){
            e.printStackTrace();
        }
        return pushContent;
    }

    @Override
    public String toString() {
        // msgContent and extend1 are printed as decoded text, while extend2 to extend6 and
        // pushTitle are printed as lists of signed byte values by Arrays.toString.
        return "IMMsg{" +
                "origin=" + origin +
                ", dbid=" + dbid +
                ", isReaded=" + isReaded +
                ", cmdType=" + cmdType +
                ", subType=" + subType +
                ", fromID='" + fromID + '\'' +
                ", toID='" + toID + '\'' +
                ", msgContent=" + getMsgContent() +
                ", extend1=" + getMsgType() +
                ", extend2=" + Arrays.toString(extend2) +
                ", extend3=" + Arrays.toString(extend3) +
                ", extend4=" + Arrays.toString(extend4) +
                ", extend5=" + Arrays.toString(extend5) +
                ", extend6=" + Arrays.toString(extend6) +
                ", cmsgid=" + cmsgid +
                ", smsgid=" + smsgid +
                ", sequence=" + sequence +
                ", ctime=" + ctime +
                ", stime=" + stime +
                ", requestID='" + requestID + '\'' +
                ", pushTitle=" + Arrays.toString(pushTitle) +
                ", tempLocalPath='" + tempLocalPath + '\'' +
                ", httpResponseCode=" + httpResponseCode +
                ", serviceResponseCode=" + serviceResponseCode +
                ", responseContent='" + responseContent + '\'' +
                ", hpath='" + hpath + '\'' +
                ", hdelay=" + hdelay +
                ", sdelay=" + sdelay +
                ", qdelay=" + qdelay +
                ", send_state=" + send_state +
                '}';
    }

    /**
     * Maps cmdType 17 to 3 and 15 to 2; every other command type, chatroom and event included,
     * gives 0.
     */
    public int tableDBType() {
        int tableType = 0;
        if(17 == this.cmdType) {
            tableType = 3;
        }else if(15 == this.cmdType) {
            tableType = 2;
        }
        return tableType;
    }

    /**
     * Each constant's value matches its declaration position, 0 to 8, and is the code that
     * fromFlutterJsonObject reads under sendState.
     */
    public enum LVIM_MESSAGE_SEND_STATE {
        LVIM_MESSAGE_SENDING(0),
        LVIM_MESSAGE_FAILED(1),
        LVIM_MESSAGE_SENT_SUCC_UNREAD(2),
        LVIM_MESSAGE_SENT_SUCC_READ(3),
        LVIM_MESSAGE_RECEIVED_UNREAD(4),
        LVIM_MESSAGE_RECEIVED_READ(5),
        LVIM_MESSAGE_ENCODE_MEDIA_FAILED(6),
        LVIM_MESSAGE_MEDIA_FAILED(7),
        LVIM_MESSAGE_READED_ACK(8),//已经读了，并且已经发ack给服务了
        ;
        public int value;

        private LVIM_MESSAGE_SEND_STATE(int value) {
            this.value = value;
        }

        /**
         * Falls back to LVIM_MESSAGE_SENDING for any code outside 0 to 8, so 9 or -1 both come
         * back as sending.
         */
        public static LVIM_MESSAGE_SEND_STATE getEnumByValue(int value) {
            LVIM_MESSAGE_SEND_STATE eCode = LVIM_MESSAGE_SENDING;
            switch (value) {
                case 0:
                    eCode = LVIM_MESSAGE_SENDING;
                    break;
                case 1:
                    eCode = LVIM_MESSAGE_FAILED;
                    break;
                case 2:
                    eCode = LVIM_MESSAGE_SENT_SUCC_UNREAD;
                    break;
                case 3:
                    eCode = LVIM_MESSAGE_SENT_SUCC_READ;
                    break;
                case 4:
                    eCode = LVIM_MESSAGE_RECEIVED_UNREAD;
                    break;
                case 5:
                    eCode = LVIM_MESSAGE_RECEIVED_READ;
                    break;
                case 6:
                    eCode = LVIM_MESSAGE_ENCODE_MEDIA_FAILED;
                    break;
                case 7:
                    eCode = LVIM_MESSAGE_MEDIA_FAILED;
                    break;
                case 8:
                    eCode = LVIM_MESSAGE_READED_ACK;
                    break;
                default:
                    break;

            }
            return eCode;
        }

        public int value() {
            return this.value;
        }


    }
}
