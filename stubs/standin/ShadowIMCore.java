/*
 * Stand-in for the native core library imcore: a Robolectric shadow of the IMCore natives that
 * the SDK calls. It keeps tokens, the server and monitor configs and a log file under the cache
 * path, opens a connection to the IM service stand-in (IMService) from handle() once a user, a
 * token and an applied server config exist, and runs every request and callback from handle() on
 * the SDK's work thread, as the native core does.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.im.imcore.IMBridger;
import com.im.imcore.IMCore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.zip.CRC32;

@Implements(IMCore.class)
public class ShadowIMCore {
    private static String cachePath;
    private static boolean jsonLog;
    private static final Map<String, String> tokens = new HashMap<>();
    private static JsonObject serverConfig;
    private static boolean configApplied;
    private static String monitorConfig;
    private static boolean monitorApplied;
    private static String appId;
    private static String deviceId;
    private static int netType;
    private static String user;
    private static boolean connected;
    private static IMService.Connection conn;
    private static int connectCount;
    /** The chatroom the user is in. */
    private static String currentRoom;
    /** Requests waiting for the next handle(). */
    private static final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    /** Messages from the unread query, delivered by the next handle(). */
    private static final ConcurrentLinkedQueue<JsonObject> received = new ConcurrentLinkedQueue<>();

    /** Robolectric calls this after each test: the next one starts with a fresh core. */
    @Resetter
    public static synchronized void resetState() {
        disconnect(false);
        cachePath = null;
        jsonLog = false;
        tokens.clear();
        serverConfig = null;
        configApplied = false;
        monitorConfig = null;
        monitorApplied = false;
        user = null;
        currentRoom = null;
        tasks.clear();
        received.clear();
    }

    // ---- tools ----

    @Implementation
    protected static String getSystemProperty(String name, String defaultValue) {
        return System.getProperty(name, defaultValue);
    }

    @Implementation
    protected static String[] parseDomain(String host) {
        try {
            InetAddress[] ips = InetAddress.getAllByName(host);
            String[] out = new String[ips.length];
            for (int i = 0; i < ips.length; i++) {
                out[i] = ips[i].getHostAddress();
            }
            return out;
        } catch (Exception e) {
            return null;
        }
    }

    @Implementation
    protected static String parseDomainTxtConfig(String host) {
        try {
            javax.naming.directory.Attribute txt = new javax.naming.directory.InitialDirContext()
                    .getAttributes("dns:/" + host, new String[]{"TXT"}).get("TXT");
            return txt == null ? null : String.valueOf(txt.get());
        } catch (Exception e) {
            return null;
        }
    }

    @Implementation
    protected static long getCurrentPID() {
        return ProcessHandle.current().pid();
    }

    @Implementation
    protected static int getBufferCRC32(byte[] buffer, int start, int length) {
        CRC32 crc = new CRC32();
        crc.update(buffer, start, length);
        return (int) crc.getValue();
    }

    @Implementation
    protected static String base64Encode(byte[] buffer, int start, int length) {
        return Base64.getEncoder().encodeToString(java.util.Arrays.copyOfRange(buffer, start, start + length));
    }

    @Implementation
    protected static byte[] base64Decode(byte[] buffer, int start, int length) {
        return Base64.getDecoder().decode(java.util.Arrays.copyOfRange(buffer, start, start + length));
    }

    // ---- log ----

    @Implementation
    protected static synchronized void setCachePath(String path) {
        cachePath = path;
        new File(path, "log").mkdirs();
    }

    private static void append(String name, String line) {
        if (cachePath == null) {
            return;
        }
        try {
            Files.write(new File(cachePath + "/log", name).toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Implementation
    protected static void writeLogContent(boolean userlog, String content) {
        append("imcore.log", System.currentTimeMillis() + " " + content);
    }

    /** The JSON connection log (LvImLogs.CM_LogTypes_NewJson, 2) is switched here. */
    @Implementation
    protected static synchronized void setLogEnable(boolean enable, int logType) {
        if (2 == logType) {
            jsonLog = enable;
        }
    }

    @Implementation
    protected static boolean isRunLoopNeedSleep() {
        return true;
    }

    @Implementation
    protected static int initialize(Object loadObj, Object system) {
        for (Object line : IMBridger.getLogHeaderInfo()) {
            if (line != null) {
                writeLogContent(true, line.toString());
            }
        }
        return 0;
    }

    // ---- device, app, user ----

    @Implementation
    protected static synchronized void updateDevData(int type, String data) {
        deviceId = data;
    }

    @Implementation
    protected static synchronized void updateAppData(String cid, String channel, String packagename) {
        appId = cid;
    }

    @Implementation
    protected static synchronized void updateNetData(int type, boolean available, int wifi, int mobile, boolean changed) {
        netType = type;
    }

    @Implementation
    protected static synchronized void updateUserData(String userid, int useridType, boolean isMobile, String key, boolean isNeedStop) {
        user = userid;
    }

    @Implementation
    protected static synchronized String getIMToken(String userId) {
        return userId == null ? null : tokens.get(userId);
    }

    @Implementation
    protected static synchronized void setIMToken(String userId, String token) {
        tokens.put(userId, token);
    }

    /** The whole cache (isAllCache) takes the tokens with it. */
    @Implementation
    protected static synchronized void clearCache(boolean isDB, boolean isIMCache, boolean isMediaCache, boolean isAllCache) {
        if (isAllCache) {
            tokens.clear();
        }
    }

    // ---- server and monitor config ----

    @Implementation
    protected static synchronized String getIMServerConfig(boolean isIdleTime) {
        return serverConfig == null ? null : serverConfig.toString();
    }

    @Implementation
    protected static synchronized void setIMServerConfig(String config) {
        serverConfig = config == null ? null : JsonParser.parseString(config).getAsJsonObject();
        configApplied = false;
    }

    @Implementation
    protected static synchronized int isInvalidServiceConfig() {
        return (serverConfig != null && !configApplied) ? 1 : 0;
    }

    @Implementation
    protected static synchronized int applyIMServerConfig() {
        if (serverConfig == null || !serverConfig.has("host") || !serverConfig.has("port")) {
            return -1;
        }
        configApplied = true;
        monitorApplied = false;
        return 0;
    }

    private static String applied(String key) {
        return (configApplied && serverConfig.has(key)) ? serverConfig.get(key).getAsString() : null;
    }

    @Implementation
    protected static synchronized String getClientIP() {
        return applied("clientIp");
    }

    @Implementation
    protected static synchronized int isHttpMessageEnabled() {
        return "1".equals(applied("httpMessage")) ? 1 : 0;
    }

    /** The monitor URL of the server config, until a monitor config has been applied. */
    @Implementation
    protected static synchronized String getMessageMonitorConfigUrl() {
        return monitorApplied ? null : applied("monitorUrl");
    }

    @Implementation
    protected static synchronized String getIMMonitorConfig() {
        return monitorConfig;
    }

    @Implementation
    protected static synchronized int setIMMonitorConfig(String msg) {
        try {
            JsonParser.parseString(msg).getAsJsonObject();
        } catch (Exception e) {
            return -1;
        }
        monitorConfig = msg;
        return 0;
    }

    @Implementation
    protected static synchronized int applyMessageMonitorConfig(String config) {
        if (config == null || !config.equals(monitorConfig)) {
            return -1;
        }
        monitorApplied = true;
        return 0;
    }

    // ---- connection ----

    @Implementation
    protected static synchronized boolean isConnected() {
        return connected;
    }

    @Implementation
    protected static synchronized boolean isAuthed() {
        return conn != null;
    }

    @Implementation
    protected static synchronized void disconnect(boolean flag) {
        if (conn != null) {
            IMService.disconnect(conn);
        }
        conn = null;
        connected = false;
    }

    @Implementation
    protected static void reset(boolean bl, boolean bl2, boolean bl3) {
        disconnect(false);
    }

    /**
     * One step of the core: connect, then authenticate on the next step, then run the waiting
     * requests and deliver what arrived. Returns the milliseconds it took.
     */
    @Implementation
    protected static synchronized int handle() {
        long begin = System.currentTimeMillis();
        String token = getIMToken(user);
        if (user == null || token == null || !configApplied) {
            return 0;
        }
        if (!connected) {
            connected = true;
            return (int) (System.currentTimeMillis() - begin);
        }
        if (conn == null) {
            String host = serverConfig.get("host").getAsString();
            long dnsBegin = System.currentTimeMillis();
            String[] ips = parseDomain(host);
            long dnsDelay = System.currentTimeMillis() - dnsBegin;
            conn = IMService.connect(serverConfig.get("port").getAsInt(), appId, user, token, deviceId);
            long delay = System.currentTimeMillis() - begin;
            if (conn == null) {
                IMBridger.onIMAuthCallback(IMBridger.IM_AUTH_TOKEN_EXPIRED, 0, user, token, 0);
                return (int) delay;
            }
            connectCount++;
            if (jsonLog) {
                append("connect.json", IMService.json("time", System.currentTimeMillis(), "user", user, "host", host,
                        "port", serverConfig.get("port").getAsInt(), "nettype", netType, "delay", delay).toString());
            }
            IMBridger.reportConnectState(System.currentTimeMillis(), 1, 1, netType, 0, 0, 0, host, ips == null ? null : ips[0],
                    serverConfig.get("port").getAsLong(), dnsDelay, delay - dnsDelay, 0, 0, delay, connectCount, null, 10000, 10000);
            IMBridger.onIMAuthCallback(IMBridger.IM_AUTH_SUCCESSED, 0, user, token, IMService.unreadCount(user));
        }
        for (Runnable task; conn != null && (task = tasks.poll()) != null; ) {
            task.run();
        }
        for (JsonObject event; conn != null && (event = conn.inbox.poll()) != null; ) {
            String kind = event.get("event").getAsString();
            if ("kick".equals(kind)) {
                conn = null;
                connected = false;
                IMBridger.onUserKicked(event.get("reason").getAsInt());
            } else if ("msg".equals(kind)) {
                deliver(event.getAsJsonObject("msg"));
            } else if ("ack".equals(kind)) {
                long[] ids = new long[event.getAsJsonArray("ids").size()];
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = event.getAsJsonArray("ids").get(i).getAsLong();
                }
                IMBridger.onIMMessageReadedAcks(ids);
            }
        }
        for (JsonObject msg; conn != null && (msg = received.poll()) != null; ) {
            deliver(msg);
        }
        return (int) (System.currentTimeMillis() - begin);
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return (e == null || e.isJsonNull()) ? null : e.getAsString();
    }

    private static byte[] bytes(JsonObject o, String key) {
        String s = str(o, key);
        return (s == null || s.isEmpty()) ? null : s.getBytes(StandardCharsets.UTF_8);
    }

    private static long num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return (e == null || e.isJsonNull()) ? 0 : e.getAsLong();
    }

    private static String text(byte[] b) {
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }

    /** Hands a received message to the SDK: the filter first, then storage and dispatch. */
    private static void deliver(JsonObject m) {
        int type = (int) num(m, "type");
        int sub = (int) num(m, "subType");
        String from = str(m, "from");
        String to = str(m, "to");
        byte[] content = bytes(m, "content");
        if (IMBridger.onIMFilterReceiveMessage(type, sub, 0, 0, from, to, str(m, "extend1"), content, 0, 0, 0)) {
            return;
        }
        long dbid = 0;
        if (type == 17 || type == 15) {
            ShadowIMDB.Row row = new ShadowIMDB.Row();
            row.table = type == 17 ? 3 : 2;
            row.cmdType = type;
            row.subType = sub;
            row.cmsgid = num(m, "cMsgId");
            row.smsgid = num(m, "msgId");
            row.sequence = num(m, "sequence");
            row.ctime = num(m, "clientTime");
            row.stime = num(m, "serverTime");
            row.from = from;
            row.to = to;
            row.content = content;
            row.msgType = bytes(m, "extend1");
            row.pushContent = bytes(m, "extend2");
            row.pushTitle = bytes(m, "title");
            row.extend3 = bytes(m, "extend3");
            row.extend4 = bytes(m, "extend4");
            row.extend5 = bytes(m, "extend5");
            row.extend6 = bytes(m, "extend6");
            row.tag = 4;
            dbid = ShadowIMDB.insert(row);
        }
        IMBridger.onIMMessageReceived(type, dbid, type, sub, from, to, content, bytes(m, "extend1"), bytes(m, "extend2"),
                bytes(m, "extend3"), bytes(m, "extend4"), bytes(m, "extend5"), bytes(m, "extend6"),
                num(m, "cMsgId"), num(m, "msgId"), num(m, "sequence"), num(m, "clientTime"), num(m, "serverTime"), 0, 0, 0);
    }

    /** Takes the unread query's answer, {"data":{"msgJsons":[...]}}, for the next handle(). */
    @Implementation
    protected static int handleHttpReceivedUnReadMessageList(byte[] info) {
        try {
            JsonObject o = JsonParser.parseString(new String(info, StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement e : o.getAsJsonObject("data").getAsJsonArray("msgJsons")) {
                received.add(e.getAsJsonObject());
            }
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    // ---- requests ----

    /**
     * Sends when the next handle() runs: the message is stored (private and group), passed to the
     * service, and its ids, times and state SENT_SUCC_UNREAD (2), or FAILED (1) with the service's
     * code, go back through IMBridger.onIMSendMessageCallback.
     */
    @Implementation
    protected static int sendMessage(final int cmdType, final int subType, long cmsgid, final String toID, final byte[] msgType, final byte[] content, final byte[] pushTitle, final byte[] pushContent, final byte[] extend3, final byte[] extend4, final byte[] extend5, final byte[] extend6, final Object ctx) {
        final long id = cmsgid != 0 ? cmsgid : ShadowIMDB.getNextMsgID();
        final long ctime = System.currentTimeMillis();
        tasks.add(() -> {
            long dbid = 0;
            int table = cmdType == 17 ? 3 : (cmdType == 15 ? 2 : 0);
            if (table != 0) {
                dbid = ShadowIMDB.updateMessage(table, cmdType, subType, id, toID, msgType, content, pushTitle, pushContent,
                        extend3, extend4, extend5, extend6, ctime, 0, true);
            }
            long begin = System.currentTimeMillis();
            JsonObject ack = IMService.send(user, IMService.json("to", toID, "type", cmdType, "subType", subType, "cMsgId", id,
                    "clientTime", ctime, "content", text(content), "extend1", text(msgType), "extend2", text(pushContent),
                    "title", text(pushTitle), "extend3", text(extend3), "extend4", text(extend4), "extend5", text(extend5),
                    "extend6", text(extend6)));
            int code = (int) num(ack, "code");
            ShadowIMDB.Row row = table == 0 ? null : ShadowIMDB.find(id);
            if (row != null) {
                row.smsgid = num(ack, "msgId");
                row.sequence = num(ack, "sequence");
                row.stime = num(ack, "serverTime");
                row.tag = code == 0 ? 2 : 1;
            }
            IMBridger.reportMessageState(IMService.json("rurl", serverConfig.get("monitorUrl").getAsString(), "cmsgid", id,
                    "smsgid", num(ack, "msgId"), "code", code, "delay", System.currentTimeMillis() - begin).toString());
            IMBridger.onIMSendMessageCallback(code, 0, null, null, dbid, id, num(ack, "msgId"), num(ack, "sequence"), ctime,
                    num(ack, "serverTime"), ctx, code == 0 ? 2 : 1);
        });
        return 0;
    }

    /**
     * Runs the request when the next handle() runs, as the user who is logged in then; 2 while
     * there is no authenticated connection to send it on.
     */
    private static synchronized int request(java.util.function.Consumer<String> task) {
        if (conn == null) {
            return 2;
        }
        tasks.add(() -> task.accept(user));
        return 0;
    }

    // ---- groups: answers through onGroupCallback / onGroupObjectCallback / onGroupListCallback ----

    private static com.im.imlogic.LVIMGroup group(IMService.Group g) {
        com.im.imlogic.LVIMGroup out = new com.im.imlogic.LVIMGroup();
        out.gid = g.gid;
        out.name = g.name;
        out.admin = g.admin;
        out.topic = g.topic;
        out.state = g.state;
        return out;
    }

    @Implementation
    protected static int createGroup(String gid, String name, String nickname, Object cb) {
        return request(uid -> {
            int code = IMService.createGroup(uid, gid, name, nickname);
            IMBridger.onGroupObjectCallback(code, 0, code == 0 ? gid : null, cb);
        });
    }

    @Implementation
    protected static int joinGroup(String gid, String nickname, Object cb) {
        return request(uid -> IMBridger.onGroupCallback(IMService.joinGroup(uid, gid, nickname), 0, cb));
    }

    @Implementation
    protected static int leaveGroup(String gid, Object cb) {
        return request(uid -> IMBridger.onGroupCallback(IMService.leaveGroup(uid, gid), 0, cb));
    }

    @Implementation
    protected static int getGroupInfo(String gid, Object cb) {
        return request(uid -> {
            Object info = IMService.groupInfo(uid, gid);
            if (info instanceof IMService.Group) {
                IMBridger.onGroupObjectCallback(0, 0, group((IMService.Group) info), cb);
            } else {
                IMBridger.onGroupObjectCallback((Integer) info, 0, null, cb);
            }
        });
    }

    @Implementation
    protected static int updateGroupName(String gid, String name, Object cb) {
        return request(uid -> IMBridger.onGroupCallback(IMService.updateGroup(uid, gid, "name", name), 0, cb));
    }

    @Implementation
    protected static int changeGroupAdmin(String gid, String owner, Object cb) {
        return request(uid -> IMBridger.onGroupCallback(IMService.updateGroup(uid, gid, "admin", owner), 0, cb));
    }

    @Implementation
    protected static int operateGroup(String gid, int operate, Object cb) {
        return request(uid -> IMBridger.onGroupCallback(IMService.updateGroup(uid, gid, "state", String.valueOf(operate)), 0, cb));
    }

    @Implementation
    protected static int editGroupTopic(String gid, String topic, Object cb) {
        return request(uid -> IMBridger.onGroupCallback(IMService.updateGroup(uid, gid, "topic", topic), 0, cb));
    }

    /** A page (1-based) of the members, for a member of the group. */
    @Implementation
    protected static int getGroupUserList(String gid, int pageIndex, int pageSize, Object cb) {
        return request(uid -> {
            Object info = IMService.groupInfo(uid, gid);
            if (!(info instanceof IMService.Group)) {
                IMBridger.onGroupListCallback((Integer) info, 0, new Object[0], cb);
                return;
            }
            java.util.List<Object> page = new java.util.ArrayList<>();
            int index = 0;
            for (Map.Entry<String, String> m : ((IMService.Group) info).members.entrySet()) {
                if (index++ >= (pageIndex - 1) * pageSize && page.size() < pageSize) {
                    com.im.imlogic.LVIMUser u = new com.im.imlogic.LVIMUser();
                    u.uid = m.getKey();
                    u.nickname = m.getValue();
                    page.add(u);
                }
            }
            IMBridger.onGroupListCallback(0, 0, page.toArray(), cb);
        });
    }

    @Implementation
    protected static int getGroupList(int pageIndex, int pageSize, Object cb) {
        return request(uid -> {
            java.util.List<Object> page = new java.util.ArrayList<>();
            for (IMService.Group g : IMService.groupsOf(uid, pageIndex, pageSize)) {
                page.add(group(g));
            }
            IMBridger.onGroupListCallback(0, 0, page.toArray(), cb);
        });
    }

    // ---- chatrooms ----

    @Implementation
    protected static int createChatroom(String rid, Object cb) {
        return request(uid -> {
            int code = IMService.createRoom(uid, rid);
            currentRoom = code == 0 ? rid : currentRoom;
            IMBridger.onIMCreateChatroomCallback(code, 0, null, rid, cb);
        });
    }

    @Implementation
    protected static int joinChatroom(String rid, Object cb) {
        return request(uid -> {
            int code = IMService.joinRoom(uid, rid);
            currentRoom = code == 0 ? rid : currentRoom;
            IMBridger.onIMJoinChatroomCallback(code, 0, null, rid, cb);
        });
    }

    @Implementation
    protected static int leaveChatroom(String rid, Object cb) {
        return request(uid -> {
            int code = IMService.leaveRoom(uid, rid);
            currentRoom = (code == 0 && rid.equals(currentRoom)) ? null : currentRoom;
            IMBridger.onIMLeaveChatroomCallback(code, 0, null, rid, cb);
        });
    }

    @Implementation
    protected static int chatroomBlackUser(String rid, String target, boolean isBlack, Object cb) {
        return request(uid -> IMBridger.onIMSendMessageCallback(IMService.roomPunish(uid, rid, target, true, isBlack, 0), 0, null, rid,
                0, 0, 0, 0, 0, 0, cb, 0));
    }

    @Implementation
    protected static int chatroomGagUser(String rid, String target, int minutes, boolean isGag, Object cb) {
        return request(uid -> IMBridger.onIMSendMessageCallback(IMService.roomPunish(uid, rid, target, false, isGag, minutes), 0, null, rid,
                0, 0, 0, 0, 0, 0, cb, 0));
    }

    private static int roomData(String rid, boolean ofUser, int type, String key, String value, Object cb) {
        return request(uid -> {
            Map<String, String> data = IMService.roomData(uid, rid, ofUser, type, key, value);
            IMBridger.onRoomDataCallback(data == null ? IMService.NOT_FOUND : 0, 0, data == null ? null : new com.google.gson.Gson().toJson(data), cb);
        });
    }

    @Implementation
    protected static int chatroomData(String rid, int type, String key, String value, Object cb) {
        return roomData(rid, false, type, key, value, cb);
    }

    @Implementation
    protected static int chatroomUserData(String rid, int type, String key, String value, Object cb) {
        return roomData(rid, true, type, key, value, cb);
    }

    @Implementation
    protected static synchronized String getCurrentChatroomState() {
        IMService.Room r = currentRoom == null ? null : IMService.room(currentRoom);
        if (r == null) {
            return null;
        }
        return IMService.json("rid", currentRoom, "members", r.members.size(), "gagged", r.isGaggedNow(user),
                "blacked", r.isBlackedNow(user)).toString();
    }

    // ---- private blacklist and read acks ----

    @Implementation
    protected static int updatePrivateMessageBlack(String target, boolean isAdd, Object cb) {
        return request(uid -> IMBridger.onIMSendMessageCallback(IMService.updateBlacklist(uid, target, isAdd), 0, null, target,
                0, 0, 0, 0, 0, 0, cb, 0));
    }

    @Implementation
    protected static int getPrivateMessageBlack(int page, Object cb) {
        return request(uid -> {
            com.google.gson.JsonArray list = new com.google.gson.JsonArray();
            for (String target : IMService.blacklist(uid, page)) {
                list.add(IMService.json("toUserId", target));
            }
            IMBridger.onPrivateBlackListCallback(0, 0, list.toString(), cb);
        });
    }

    /** Marks the messages read in the store and tells their sender which ones (by smsgid). */
    @Implementation
    protected static int sendPrivateMessageReadedAck(Object[] messages, String toID, Object cb) {
        return request(uid -> {
            long[] ids = new long[messages.length];
            for (int i = 0; i < messages.length; i++) {
                com.im.imlogic.IMMsg m = (com.im.imlogic.IMMsg) messages[i];
                ids[i] = m.smsgid;
                ShadowIMDB.Row row = ShadowIMDB.find(m.cmsgid);
                if (row != null) {
                    row.tag = 8;
                }
            }
            IMService.readAck(uid, toID, ids);
            IMBridger.onIMSendMessageCallback(0, 0, null, toID, 0, 0, 0, 0, 0, 0, cb, 8);
        });
    }

    // ---- files: answers through onGroupListCallback with LVIMFileData ----

    /** One upload URL and key a file, for the file kinds and extensions given. */
    @Implementation
    protected static int getFileUploadUrls(String service, String[] fileTypes, String[] extensions, Object cb) {
        return request(uid -> {
            Object[] out = new Object[extensions.length];
            for (int i = 0; i < extensions.length; i++) {
                String[] upload = IMService.newUpload(extensions[i]);
                com.im.imlogic.LVIMFileData data = new com.im.imlogic.LVIMFileData();
                data.setFilekey(upload[0]);
                data.setFileupurl(upload[1]);
                out[i] = data;
            }
            IMBridger.onGroupListCallback(0, 0, out, cb);
        });
    }

    @Implementation
    protected static int getFileDownloadUrls(String[] keys, Object cb) {
        return request(uid -> {
            Object[] out = new Object[keys.length];
            for (int i = 0; i < keys.length; i++) {
                com.im.imlogic.LVIMFileData data = new com.im.imlogic.LVIMFileData();
                data.setFilekey(keys[i]);
                data.setFiledownloadurl(IMService.downloadUrl(keys[i]));
                out[i] = data;
            }
            IMBridger.onGroupListCallback(0, 0, out, cb);
        });
    }

    // ---- HTTP messages ----

    /**
     * Forwards an HTTP message to the service at the configured host: body holds "params" and
     * "header" as JSON text. The answer's status and body go back through
     * IMBridger.onIMSendHttpMessageCallback, with the service's "code" when the body has one.
     */
    @Implementation
    protected static int sendHttpMessage(String path, String method, String body, int connTimeout, int readTimeout, Object cb) {
        return request(uid -> {
            long begin = System.currentTimeMillis();
            int status = 0;
            int serviceCode;
            byte[] answer = null;
            int error = 0;
            try {
                JsonObject o = JsonParser.parseString(body).getAsJsonObject();
                StringBuilder query = new StringBuilder();
                for (Map.Entry<String, JsonElement> e : JsonParser.parseString(o.get("params").getAsString()).getAsJsonObject().entrySet()) {
                    query.append(query.length() > 0 ? "&" : "").append(java.net.URLEncoder.encode(e.getKey(), "UTF-8"))
                            .append('=').append(java.net.URLEncoder.encode(e.getValue().getAsString(), "UTF-8"));
                }
                boolean post = "POST".equalsIgnoreCase(method);
                java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://" + serverConfig.get("host").getAsString()
                        + ":" + serverConfig.get("port").getAsInt() + path + (post || query.length() == 0 ? "" : "?" + query)).openConnection();
                c.setConnectTimeout(connTimeout);
                c.setReadTimeout(readTimeout);
                c.setRequestMethod(post ? "POST" : "GET");
                for (Map.Entry<String, JsonElement> e : JsonParser.parseString(o.get("header").getAsString()).getAsJsonObject().entrySet()) {
                    c.setRequestProperty(e.getKey(), e.getValue().getAsString());
                }
                if (post) {
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    c.getOutputStream().write(query.toString().getBytes(StandardCharsets.UTF_8));
                }
                status = c.getResponseCode();
                try (java.io.InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
                    answer = in == null ? null : in.readAllBytes();
                }
            } catch (Exception e) {
                error = -1;
            }
            try {
                serviceCode = JsonParser.parseString(text(answer)).getAsJsonObject().get("code").getAsInt();
            } catch (Exception e) {
                serviceCode = 0;
            }
            long delay = System.currentTimeMillis() - begin;
            IMBridger.onIMSendHttpMessageCallback(error, 0, serviceCode, status, 0, 0, 0, begin, System.currentTimeMillis(),
                    delay, delay, 0, answer, cb);
        });
    }
}
