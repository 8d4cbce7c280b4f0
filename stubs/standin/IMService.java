/*
 * Stand-in for the IM service, for tests and the example: one in-process server holding users'
 * tokens, connections, waiting (unread) messages, history, groups, chatrooms, blacklists, files,
 * push tokens and uploaded logs, with an HTTP API on 127.0.0.1 (com.sun.net.httpserver) that the
 * SDK's HTTP calls reach, and direct calls that the native-core stand-in (ShadowIMCore) uses as its
 * connection. Messages travel as JSON with the keys that IMMsg.fromJsonObject reads.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public final class IMService {
    private static HttpServer server;
    private static String baseUrl;

    /** Every token issued stays valid: a user may hold several. */
    private static final Map<String, java.util.Set<String>> tokens = new HashMap<>();
    private static final Map<String, Connection> connections = new HashMap<>();
    private static final Map<String, List<JsonObject>> unread = new HashMap<>();
    private static final List<JsonObject> history = new ArrayList<>();
    /** Push tokens by user, as the last push report left them. */
    public static final Map<String, String> pushTokens = java.util.Collections.synchronizedMap(new HashMap<>());
    /** Every log upload that arrived: its query parameters and the zip's bytes. */
    public static final List<Map.Entry<Map<String, String>, byte[]>> logUploads = java.util.Collections.synchronizedList(new ArrayList<>());
    private static long lastSequence;
    /** What each echo request carried: its method, parameters and Clientip header. */
    public static final List<Map<String, String>> echoed = java.util.Collections.synchronizedList(new ArrayList<>());
    private static final Map<String, Group> groups = new LinkedHashMap<>();
    private static final Map<String, Room> rooms = new HashMap<>();
    /** Each user's private blacklist: the users whose messages it refuses. */
    private static final Map<String, java.util.Set<String>> blacklists = new HashMap<>();

    private static String md5(byte[] body) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("MD5").digest(body)) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new key and its upload URL for a file of the extension; the URL's path ends in it. */
    public static synchronized String[] newUpload(String ext) {
        String key = UUID.randomUUID().toString().replace("-", "");
        return new String[]{key, baseUrl + "/api/rest/file/upload/" + key + "." + ext};
    }

    public static String downloadUrl(String key) {
        return baseUrl + "/api/rest/file/download/" + key;
    }

    /** Uploaded files by key. */
    private static final Map<String, byte[]> files = new HashMap<>();

    /** Service codes: the request worked, or why not. */
    public static final int OK = 0;
    public static final int NOT_FOUND = 404;
    public static final int FORBIDDEN = 403;
    public static final int EXISTS = 409;

    public static final class Group {
        public String gid;
        public String name;
        public String admin;
        public String topic;
        public int state;
        /** Members and their nicknames, in the order they joined. */
        public final Map<String, String> members = new LinkedHashMap<>();
    }

    public static final class Room {
        public String owner;
        public final java.util.Set<String> members = new java.util.LinkedHashSet<>();
        public final java.util.Set<String> blacked = new java.util.HashSet<>();
        /** Gagged users and when their gag ends (ms). */
        public final Map<String, Long> gagged = new HashMap<>();
        public final Map<String, String> data = new LinkedHashMap<>();
        public final Map<String, Map<String, String>> userData = new HashMap<>();

        /** The owner is never hit; "a" stands for every other user. */
        public boolean isBlackedNow(String uid) {
            return !uid.equals(owner) && (blacked.contains(uid) || blacked.contains("a"));
        }

        public boolean isGaggedNow(String uid) {
            Long until = gagged.containsKey(uid) ? gagged.get(uid) : gagged.get("a");
            return !uid.equals(owner) && until != null && until > System.currentTimeMillis();
        }
    }

    /** A JSON object of the given keys and values. */
    public static JsonObject json(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v : new Gson().toJsonTree(v));
        }
        return o;
    }

    /** One client's connection: what the service pushes to it waits in inbox. */
    public static final class Connection {
        public final String uid;
        public final String device;
        public final ConcurrentLinkedQueue<JsonObject> inbox = new ConcurrentLinkedQueue<>();

        Connection(String uid, String device) {
            this.uid = uid;
            this.device = device;
        }
    }

    /**
     * Starts the HTTP API once, on a free port of 127.0.0.1, and returns its base URL.
     */
    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", IMService::serve);
            server.start();
            baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        }
        return baseUrl;
    }

    public static int port() {
        return server.getAddress().getPort();
    }

    /** What the app's own server does: a new IM token for the user. */
    public static synchronized String issueToken(String appId, String uid) {
        String token = UUID.randomUUID().toString();
        tokens.computeIfAbsent(appId + "/" + uid, k -> new java.util.HashSet<>()).add(token);
        return token;
    }

    static synchronized boolean validToken(String appId, String uid, String token) {
        return tokens.getOrDefault(appId + "/" + uid, java.util.Collections.emptySet()).contains(token);
    }

    /**
     * Authenticates a connection on this service's port. A user's earlier connection from another
     * device is kicked. Null when the port or the token is wrong.
     */
    public static synchronized Connection connect(int port, String appId, String uid, String token, String device) {
        if (server == null || port != port() || !validToken(appId, uid, token)) {
            return null;
        }
        Connection old = connections.get(uid);
        if (old != null && !old.device.equals(device)) {
            old.inbox.add(json("event", "kick", "reason", 1));
        }
        Connection c = new Connection(uid, device);
        connections.put(uid, c);
        return c;
    }

    public static synchronized void disconnect(Connection c) {
        connections.remove(c.uid, c);
    }

    public static synchronized int unreadCount(String uid) {
        List<JsonObject> list = unread.get(uid);
        return list == null ? 0 : list.size();
    }

    private static void push(String to, JsonObject msg) {
        Connection c = connections.get(to);
        if (c != null) {
            c.inbox.add(json("event", "msg", "msg", msg));
        } else {
            unread.computeIfAbsent(to, k -> new ArrayList<>()).add(msg);
        }
    }

    /**
     * Takes a message from a client (or the service itself): gives it its id, sequence and time,
     * keeps it in history and passes it on. Returns the ack: code 0 with those values, or an error
     * code.
     */
    public static synchronized JsonObject send(String from, JsonObject msg) {
        int type = msg.get("type").getAsInt();
        String to = msg.get("to").getAsString();
        int refused = refusal(type, from, to);
        if (refused != OK) {
            return json("code", refused);
        }
        lastSequence++;
        long now = System.currentTimeMillis();
        msg.addProperty("from", from);
        msg.addProperty("msgId", 1000 + lastSequence);
        msg.addProperty("sequence", lastSequence);
        msg.addProperty("serverTime", now);
        history.add(msg);
        for (String member : type == 15 ? groups.get(to).members.keySet() : type == 20 ? rooms.get(to).members : java.util.List.of(to)) {
            if (type == 17 || type == 32 || type == 40 || !member.equals(from)) {
                push(member, msg);
            }
        }
        return json("code", 0, "msgId", 1000 + lastSequence, "sequence", lastSequence, "serverTime", now);
    }

    /**
     * Why a message may not go: a private message from a user the receiver blacklisted, a group
     * or room message from a non-member, a room message from a blacked or gagged user.
     */
    private static int refusal(int type, String from, String to) {
        if (type == 17) {
            return blacklists.getOrDefault(to, java.util.Set.of()).contains(from) ? FORBIDDEN : OK;
        }
        if (type == 15) {
            Group g = groups.get(to);
            return g == null ? NOT_FOUND : g.members.containsKey(from) ? OK : FORBIDDEN;
        }
        if (type == 20) {
            Room r = rooms.get(to);
            return r == null ? NOT_FOUND : (!r.members.contains(from) || r.isBlackedNow(from) || r.isGaggedNow(from)) ? FORBIDDEN : OK;
        }
        return OK;
    }

    /** The reader tells the sender which of its messages (by msgId) were read. */
    public static synchronized void readAck(String reader, String sender, long[] msgIds) {
        Connection c = connections.get(sender);
        if (c != null) {
            c.inbox.add(json("event", "ack", "from", reader, "ids", msgIds));
        }
    }

    // ---- groups ----

    public static synchronized int createGroup(String uid, String gid, String name, String nickname) {
        if (groups.containsKey(gid)) {
            return EXISTS;
        }
        Group g = new Group();
        g.gid = gid;
        g.name = name;
        g.admin = uid;
        g.members.put(uid, nickname);
        groups.put(gid, g);
        return OK;
    }

    /** The group, if uid is a member (or joining); else why not, as a code. */
    private static Object member(String uid, String gid) {
        Group g = groups.get(gid);
        return g == null ? (Object) NOT_FOUND : g.members.containsKey(uid) ? g : (Object) FORBIDDEN;
    }

    public static synchronized int joinGroup(String uid, String gid, String nickname) {
        Group g = groups.get(gid);
        if (g == null) {
            return NOT_FOUND;
        }
        g.members.put(uid, nickname);
        return OK;
    }

    /** A leaving admin hands the group to the next member. */
    public static synchronized int leaveGroup(String uid, String gid) {
        Object m = member(uid, gid);
        if (!(m instanceof Group)) {
            return (Integer) m;
        }
        Group g = (Group) m;
        g.members.remove(uid);
        if (uid.equals(g.admin)) {
            g.admin = g.members.isEmpty() ? null : g.members.keySet().iterator().next();
        }
        return OK;
    }

    /** Group info for a member, else the code. */
    public static synchronized Object groupInfo(String uid, String gid) {
        return member(uid, gid);
    }

    /**
     * A change by a member (topic) or by the admin only (name, admin, state); what names the
     * change: "name", "admin", "topic" or "state".
     */
    public static synchronized int updateGroup(String uid, String gid, String what, String value) {
        Object m = member(uid, gid);
        if (!(m instanceof Group)) {
            return (Integer) m;
        }
        Group g = (Group) m;
        if (!"topic".equals(what) && !uid.equals(g.admin)) {
            return FORBIDDEN;
        }
        if ("admin".equals(what) && !g.members.containsKey(value)) {
            return NOT_FOUND;
        }
        switch (what) {
            case "name": g.name = value; break;
            case "admin": g.admin = value; break;
            case "topic": g.topic = value; break;
            default: g.state = Integer.parseInt(value); break;
        }
        return OK;
    }

    /** The groups uid is in, page by page (1-based). */
    public static synchronized List<Group> groupsOf(String uid, int pageIndex, int pageSize) {
        List<Group> mine = new ArrayList<>();
        for (Group g : groups.values()) {
            if (g.members.containsKey(uid)) {
                mine.add(g);
            }
        }
        int from = Math.min(mine.size(), (pageIndex - 1) * pageSize);
        return new ArrayList<>(mine.subList(from, Math.min(mine.size(), from + pageSize)));
    }

    // ---- chatrooms ----

    public static synchronized int createRoom(String uid, String rid) {
        if (rooms.containsKey(rid)) {
            return EXISTS;
        }
        Room r = new Room();
        r.owner = uid;
        r.members.add(uid);
        rooms.put(rid, r);
        return OK;
    }

    public static synchronized int joinRoom(String uid, String rid) {
        Room r = rooms.get(rid);
        if (r == null) {
            return NOT_FOUND;
        }
        if (r.isBlackedNow(uid)) {
            return FORBIDDEN;
        }
        r.members.add(uid);
        return OK;
    }

    public static synchronized int leaveRoom(String uid, String rid) {
        Room r = rooms.get(rid);
        return (r == null || !r.members.remove(uid)) ? NOT_FOUND : OK;
    }

    public static synchronized Room room(String rid) {
        return rooms.get(rid);
    }

    /** Black or gag a user of the room; only the owner may. minutes counts for a gag. */
    public static synchronized int roomPunish(String uid, String rid, String target, boolean black, boolean on, int minutes) {
        Room r = rooms.get(rid);
        if (r == null) {
            return NOT_FOUND;
        }
        if (!uid.equals(r.owner)) {
            return FORBIDDEN;
        }
        if (black && on) {
            r.blacked.add(target);
            r.members.remove(target);
        } else if (black) {
            r.blacked.remove(target);
        } else if (on) {
            r.gagged.put(target, System.currentTimeMillis() + minutes * 60_000L);
        } else {
            r.gagged.remove(target);
        }
        return OK;
    }

    /**
     * Adds (1), updates (2) or only reads (0) a key of the room's data, or of uid's own data in the
     * room; returns the data as it stands, or null when the room is unknown or the user is out.
     */
    public static synchronized Map<String, String> roomData(String uid, String rid, boolean ofUser, int type, String key, String value) {
        Room r = rooms.get(rid);
        if (r == null || !r.members.contains(uid)) {
            return null;
        }
        Map<String, String> data = ofUser ? r.userData.computeIfAbsent(uid, k -> new LinkedHashMap<>()) : r.data;
        if (type == 1 || type == 2) {
            data.put(key, value);
        }
        return new LinkedHashMap<>(data);
    }

    // ---- private blacklist ----

    public static synchronized int updateBlacklist(String uid, String target, boolean add) {
        java.util.Set<String> list = blacklists.computeIfAbsent(uid, k -> new java.util.LinkedHashSet<>());
        if (add) {
            list.add(target);
        } else {
            list.remove(target);
        }
        return OK;
    }

    /** uid's blacklist, 20 a page (0-based). */
    public static synchronized List<String> blacklist(String uid, int page) {
        List<String> all = new ArrayList<>(blacklists.getOrDefault(uid, java.util.Set.of()));
        int from = Math.min(all.size(), page * 20);
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + 20)));
    }

    /**
     * A server-side send: a message or system command from the service to a user, pushed when the
     * user is connected, else kept as unread.
     */
    public static JsonObject sendToUser(String from, String to, int type, int subType, String msgType, String content) {
        return send(from, json("to", to, "type", type, "subType", subType, "extend1", msgType, "content", content,
                "clientTime", System.currentTimeMillis()));
    }

    // ---- HTTP API ----

    private static Map<String, String> params(HttpExchange ex, byte[] body) {
        Map<String, String> map = new LinkedHashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        String form = "application/x-www-form-urlencoded".equals(ex.getRequestHeaders().getFirst("Content-Type"))
                ? new String(body, StandardCharsets.UTF_8) : null;
        for (String part : new String[]{query, form}) {
            if (part == null || part.isEmpty()) {
                continue;
            }
            for (String kv : part.split("&")) {
                int eq = kv.indexOf('=');
                String k = eq < 0 ? kv : kv.substring(0, eq);
                String v = eq < 0 ? "" : kv.substring(eq + 1);
                map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static void answer(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static JsonObject ok(Object data) {
        return json("code", 200, "msg", "ok", "data", data);
    }

    private static void serve(HttpExchange ex) throws IOException {
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            in.transferTo(bos);
            body = bos.toByteArray();
        }
        Map<String, String> p = params(ex, body);
        String path = ex.getRequestURI().getPath();
        Object reply;
        synchronized (IMService.class) {
            reply = route(ex, path, p, body);
        }
        if (reply instanceof byte[]) {
            answer(ex, 200, (byte[]) reply);
        } else if (reply == null) {
            answer(ex, 404, "{\"code\":404,\"msg\":\"not found\"}".getBytes(StandardCharsets.UTF_8));
        } else {
            answer(ex, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static JsonArray page(List<JsonObject> list) {
        JsonArray arr = new JsonArray();
        for (JsonObject m : list) {
            arr.add(m);
        }
        return arr;
    }

    private static Object route(HttpExchange ex, String path, Map<String, String> p, byte[] body) {
        String uid = p.get("userId");
        boolean authed = validToken(p.get("appId"), uid, p.get("token"));
        JsonObject denied = json("code", 401, "msg", "invalid token");
        switch (path) {
            case "/api/rest/login":
                if (uid == null || p.get("appId") == null) {
                    return json("code", 400, "msg", "appId and userId are required");
                }
                return ok(json("host", "127.0.0.1", "port", port(), "clientIp", ex.getRemoteAddress().getAddress().getHostAddress(),
                        "httpMessage", 1, "monitorUrl", baseUrl + "/api/rest/monitor/config"));
            case "/api/rest/getIMTestToken":
                return ok(issueToken(p.get("appId"), uid));
            case "/api/rest/message/getunreadmsgs": {
                if (!authed) {
                    return denied;
                }
                List<JsonObject> list = unread.remove(uid);
                return ok(json("msgJsons", page(list == null ? new ArrayList<>() : list)));
            }
            case "/api/rest/message/getHistoryMsgs": {
                if (!authed) {
                    return denied;
                }
                return ok(json("msgJsons", page(history(uid, p.get("with"),
                        Long.parseLong(p.get("sequence")), Integer.parseInt(p.get("count")), !"0".equals(p.get("forward"))))));
            }
            case "/api/rest/push/report":
                if (!authed) {
                    return denied;
                }
                if ("2".equals(p.get("action"))) {
                    pushTokens.remove(uid);
                } else {
                    pushTokens.put(uid, p.get("pushToken"));
                }
                return json("code", 200, "msg", "push action " + p.get("action") + " recorded");
            case "/api/rest/monitor/config":
                return json("report", 1, "sample", 100);
            case "/api/rest/log/upload":
                logUploads.add(Map.entry(p, body));
                return json("code", 200, "msg", "received " + body.length + " bytes");
            case "/api/rest/file/upload":
                if (!p.get("md5").equals(md5(body))) {
                    return json("code", 400, "msg", "md5 mismatch");
                }
                files.put(p.get("key"), body);
                return json("code", 200, "msg", "stored " + body.length + " bytes");
            case "/api/rest/echo":
                Map<String, String> seen = new LinkedHashMap<>(p);
                seen.put("method", ex.getRequestMethod());
                seen.put("Clientip", ex.getRequestHeaders().getFirst("Clientip"));
                echoed.add(seen);
                return json("code", 200, "method", ex.getRequestMethod(), "params", p, "body", new String(body, StandardCharsets.UTF_8));
            default:
                return path.startsWith("/api/rest/file/upload/") ? route(ex, "/api/rest/file/upload", p, body)
                        : path.startsWith("/api/rest/file/download/") ? files.get(path.substring("/api/rest/file/download/".length())) : null;
        }
    }

    /**
     * A page of uid's conversation with `with` (a user, or a group uid is in), by sequence:
     * forward gives those after `sequence` oldest first, else those before it (0 for the newest)
     * newest first.
     */
    static List<JsonObject> history(String uid, String with, long sequence, int count, boolean forward) {
        List<JsonObject> out = new ArrayList<>();
        for (int i = 0; i < history.size() && out.size() < count; i++) {
            JsonObject m = history.get(forward ? i : history.size() - 1 - i);
            long s = m.get("sequence").getAsLong();
            boolean inPage = forward ? s > sequence : (sequence <= 0 || s < sequence);
            String from = m.get("from").getAsString();
            String to = m.get("to").getAsString();
            boolean between = (from.equals(uid) && to.equals(with)) || (from.equals(with) && to.equals(uid))
                    || (m.get("type").getAsInt() == 15 && to.equals(with));
            if (inPage && between) {
                out.add(m);
            }
        }
        return out;
    }
}
