/*
 * Declares the Java entry points of the native imcore library, which is loaded once when the class
 * is initialized. Every declared method is native, so all behavior lives in that library. The
 * methods cover logging and cache setup, connection state and lifecycle, device, app, network and
 * user data, tokens and server config, chatrooms, message sending, groups, file URLs and
 * private-message blacklists. Callbacks and context objects are passed as plain Object, so the
 * compiler checks nothing about their types.
 */
package com.im.imcore;

public final class IMCore {
    static	{
        // Every Throwable from loading is caught and printed, so class initialization still
        // succeeds when the library cannot load. The first native call then throws
        // UnsatisfiedLinkError instead.
        try {
            System.loadLibrary("imcore");
        }   catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }   catch (Exception e) {
            e.printStackTrace();
        }   catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public static native String getSystemProperty(String name, String defaultValue);

    public static native String[] parseDomain(String host);
    public static native String parseDomainTxtConfig(String host);

    public static native long getCurrentPID();
    /**
     * start and length select a slice of buffer; for example, start 4 and length 10 cover indices
     * 4 through 13.
     */
    public static native int getBufferCRC32(byte[] buffer, int start, int length);

    /**
     * Both base64 calls use the same start and length slicing as getBufferCRC32.
     */
    public static native String base64Encode(byte[] buffer, int start, int length);
    public static native byte[] base64Decode(byte[] buffer, int start, int length);

    public static native void setCachePath(String path);
    public static native void setLogState(boolean enable, int logLevel);
    public static native void setLogEnable(boolean enable, int logLevel);
    public static native void clearSimInfos();
    public static native void addSimInfo(String imsi, String iccid, String mcc, String mnc);
    public static native void writeLogContent(boolean userlog, String content);
    public static native void flushLogFile();
    public static native void flushSequence();
    public static native void threadLifeState(boolean isDebugMode, boolean isChatroomEnabled, boolean isPrivateEnabled, boolean isGroupEnabled, int runLoopTime);
    public static native void showSimGsmInfo();
    public static native boolean isRunLoopNeedSleep();

    public static native boolean isInvalid();
    public static native boolean isConnecting();
    public static native boolean isConnected();
    public static native boolean isAuthed();
    public static native boolean isRingConnectFailedMax();
    public static native void disconnect(boolean flag);
    public static native int initialize(Object loadObj, Object system);
    public static native void release();
    public static native void reset(boolean bl, boolean bl2, boolean bl3);

    public static native void dispatchUnReadPacket(int queueSize);
    public static native int handle();
    public static native String getClientIP();
    public static native void setClientIP(String ip);

    public static native void updateDevData(int deviceType, String deviceID);
    public static native void updateAppData(String appID, String appKey, String appVersionCode);
    public static native void updateNetData(int networkType, boolean available, int wifiStrengths, int mobileStrengths, boolean changed);
    public static native void updateUserData(String userid, int useridType, boolean isMobile, String region, boolean isNeedStop);

    public static native String getIMToken(String userId);
    public static native void setIMToken(String userId, String im_token);
    public static native void setIMSequence(String imToken, long s_seq);
    public static native int isInvalidServiceConfig();
    public static native String getIMServerConfig(boolean isIdleTime);
    public static native void setIMServerConfig(String config);
    public static native int applyIMServerConfig();
    public static native String getIMMonitorConfig();
    public static native int setIMMonitorConfig(String msg);
    public static native void clearCache(boolean isDB, boolean isIMCache, boolean isMediaCache, boolean isAllCache);

    public static native String getMessageMonitorConfigUrl();
    public static native int applyMessageMonitorConfig(String config);

    public static native int createChatroom(String roomId, Object cb);
    public static native int joinChatroom(String roomId, Object cb);
    public static native int leaveChatroom(String roomId, Object cb);
    public static native int chatroomData(String roomId, int type, String key, String value, Object cb);
    public static native int chatroomUserData(String roomId, int type, String key, String value, Object cb);
    public static native int chatroomBlackUser(String roomId, String user, boolean isBlack, Object cb);
    public static native int chatroomGagUser(String roomId, String user, int minute, boolean isGag, Object cb);
    public static native String getCurrentChatroomState();

    /**
     * The byte arrays follow IMDB.updateMessage's order: message type (extend1), content, push
     * title, push content (extend2), then extend3 to extend6.
     */
    public static native int sendMessage(int cmdType, int subType, long cmsgid, String toID, byte[] msgType, byte[] msgContent, byte[] pushTitle, byte[] pushContent, byte[] extend3, byte[] extend4, byte[] extend5, byte[] extend6, Object data);
    public static native int isHttpMessageEnabled();
    public static native int sendHttpMessage(String path, String method, String body, int connTimeout, int readTimeout, Object data);
    public static native int handleHttpReceivedUnReadMessageList(byte[] info);
    public static native int handleUnCompleteReceivedMessage();
    public static native int handleUnProcessReceivedMessages();

    public static native String getPushSignKey();


    public static native int createGroup(String gid, String gname, String nickname, Object cb);
    public static native int joinGroup(String gid, String nickname, Object cb);
    public static native int leaveGroup(String gid, Object cb);
    public static native int getGroupInfo(String gid, Object cb);
    public static native int updateGroupName(String gid, String gname, Object cb);
    public static native int changeGroupAdmin(String gid, String owner, Object cb);
    /**
     * getGroupUserList and getGroupList take a pageIndex and pageSize pair, while
     * getPrivateMessageBlack below takes only a page number.
     */
    public static native int getGroupUserList(String gid, int pageIndex, int pageSize, Object cb);
    public static native int getGroupList(int pageIndex, int pageSize, Object cb);
    public static native int operateGroup(String gid, int operate, Object cb);
    public static native int editGroupTopic(String gid, String topic, Object cb);
    public static native int getFileUploadUrls(String serviceName, String[] fileTypes, String[] pathExtensions, Object cb);
    public static native int getFileDownloadUrls(String[] keys, Object cb);
    /**
     * The messages go in as Object[], so element types are not checked at compile time.
     */
    public static native int sendPrivateMessageReadedAck(Object[] messages, String toID, Object cb);
    public static native int updatePrivateMessageBlack(String userId, boolean isAdd, Object cb);
    public static native int getPrivateMessageBlack(int page, Object cb);


}
