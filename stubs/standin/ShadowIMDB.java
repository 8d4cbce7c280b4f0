/*
 * Stand-in for the local message store of the native core library imcore: a Robolectric shadow of
 * the IMDB natives that the SDK calls, keeping one store a user in memory (opened by
 * IMDB.initialize(path, uid) at login) and handing rows back through IMDB.addLocalMessageToResults
 * and IMDB.addLocalSessionToResults. ShadowIMCore stores the messages it sends and receives here.
 */
package standin;

import com.im.imcore.IMDB;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

@Implements(IMDB.class)
public class ShadowIMDB {

    /** One stored message; table is 3 for private and 2 for group messages. */
    public static final class Row {
        public long dbid;
        public int table;
        public int cmdType;
        public int subType;
        public long cmsgid;
        public long smsgid;
        public long sequence;
        public long ctime;
        public long stime;
        public String from;
        public String to;
        public byte[] content;
        public byte[] msgType;
        public byte[] pushContent;
        public byte[] pushTitle;
        public byte[] extend3;
        public byte[] extend4;
        public byte[] extend5;
        public byte[] extend6;
        public int tag;
        public int flags;

        /** The other side of the conversation: the peer of a private message, the group of a group one. */
        String with(String uid) {
            return (table == 3 && to.equals(uid)) ? from : to;
        }
    }

    private static final Map<String, List<Row>> stores = new HashMap<>();
    private static final AtomicLong nextDbid = new AtomicLong(0);
    private static final AtomicLong nextMsgId = new AtomicLong(System.currentTimeMillis() * 1000);
    private static String user;
    private static List<Row> rows;

    /** Robolectric calls this after each test: the next one starts with empty stores. */
    @Resetter
    public static synchronized void resetState() {
        stores.clear();
        release();
    }

    @Implementation
    protected static synchronized int initialize(String path, String id) {
        user = id;
        rows = stores.computeIfAbsent(id, k -> new ArrayList<>());
        return 0;
    }

    @Implementation
    protected static synchronized void release() {
        user = null;
        rows = null;
    }

    @Implementation
    protected static long getMilliseconds() {
        return System.currentTimeMillis();
    }

    @Implementation
    protected static long getNextMsgID() {
        return nextMsgId.incrementAndGet();
    }

    /** Adds a row to the open store and returns its dbid, or -1 when none is open. */
    public static synchronized long insert(Row row) {
        if (rows == null) {
            return -1;
        }
        row.dbid = nextDbid.incrementAndGet();
        rows.add(row);
        return row.dbid;
    }

    public static synchronized Row find(long cmsgid) {
        for (int i = 0; rows != null && i < rows.size(); i++) {
            if (rows.get(i).cmsgid == cmsgid) {
                return rows.get(i);
            }
        }
        return null;
    }

    @Implementation
    protected static synchronized int updateMessage(int origin, int cmdType, int subType, long cmsgid, String toID, byte[] msgType, byte[] content, byte[] pushTitle, byte[] pushContent, byte[] extend3, byte[] extend4, byte[] extend5, byte[] extend6, long ctime, int tag, boolean isInsert) {
        if (rows == null) {
            return -1;
        }
        Row row = find(cmsgid);
        boolean isNew = row == null;
        if (isNew) {
            row = new Row();
            row.from = user;
        }
        row.table = origin;
        row.cmdType = cmdType;
        row.subType = subType;
        row.cmsgid = cmsgid;
        row.to = toID;
        row.msgType = msgType;
        row.content = content;
        row.pushTitle = pushTitle;
        row.pushContent = pushContent;
        row.extend3 = extend3;
        row.extend4 = extend4;
        row.extend5 = extend5;
        row.extend6 = extend6;
        row.ctime = ctime;
        row.tag = tag;
        return (int) (isNew ? insert(row) : row.dbid);
    }

    private static List<Row> conversation(int table, String uid, String with) {
        List<Row> out = new ArrayList<>();
        for (int i = 0; rows != null && i < rows.size(); i++) {
            Row r = rows.get(i);
            if (r.table == table && r.with(uid).equals(with)) {
                out.add(r);
            }
        }
        return out;
    }

    /**
     * A page of the conversation by dbid: forward gives the rows after `sequence` oldest first,
     * else those before it (0 for the newest) newest first. Returns how many rows were handed back.
     */
    @Implementation
    protected static synchronized int queryLocalHistoryMessage(int table, String uid, String with, long sequence, int count, boolean forward, Object cb) {
        if (rows == null) {
            return -1;
        }
        List<Row> all = conversation(table, uid, with);
        int n = 0;
        for (int i = 0; i < all.size() && n < count; i++) {
            Row r = all.get(forward ? i : all.size() - 1 - i);
            if (forward ? r.dbid > sequence : (sequence <= 0 || r.dbid < sequence)) {
                IMDB.addLocalMessageToResults(cb, r.dbid, r.table, r.cmdType, r.subType, r.cmsgid, r.smsgid, r.sequence, r.ctime, r.stime,
                        r.from, r.to, r.content, r.msgType, r.pushContent, r.extend3, r.extend4, r.extend5, r.extend6,
                        r.pushTitle == null ? null : new String(r.pushTitle, java.nio.charset.StandardCharsets.UTF_8), r.tag);
                n++;
            }
        }
        return n;
    }

    /** Deletes the conversation and returns how many rows went. */
    @Implementation
    protected static synchronized int deleteLocalHistoryMessage(int table, String uid, String with) {
        if (rows == null) {
            return -1;
        }
        List<Row> gone = conversation(table, uid, with);
        rows.removeAll(gone);
        return gone.size();
    }

    /** Keeps at most max rows of the table; the oldest go first. */
    @Implementation
    protected static synchronized int setDBStorageMax(int table, int max) {
        if (rows == null) {
            return -1;
        }
        int count = 0;
        for (Row r : rows) {
            count += r.table == table ? 1 : 0;
        }
        for (int i = 0; i < rows.size() && count > max; ) {
            if (rows.get(i).table == table) {
                rows.remove(i);
                count--;
            } else {
                i++;
            }
        }
        return 0;
    }

    private static Row bySmsgid(int table, long smsgid) {
        for (int i = 0; rows != null && i < rows.size(); i++) {
            if (rows.get(i).table == table && rows.get(i).smsgid == smsgid) {
                return rows.get(i);
            }
        }
        return null;
    }

    /** Sets the receive-state flag (IMDB.IM_DBMESSAGE_STATE_FLAG_*) of a received row. */
    @Implementation
    protected static synchronized int setReceiveMessageStateBySMsgID(int table, long smsgid, int flag) {
        Row r = bySmsgid(table, smsgid);
        if (r == null) {
            return -1;
        }
        r.flags |= flag;
        return 0;
    }

    @Implementation
    protected static synchronized int removeReceiveMessageStateBySMsgID(int table, long smsgid, int flag) {
        Row r = bySmsgid(table, smsgid);
        if (r == null) {
            return -1;
        }
        r.flags &= ~flag;
        return 0;
    }

    /**
     * One session a conversation of the table (0 for both) of the open store: its last message and
     * its count of unread received rows. Returns the number of sessions.
     */
    @Implementation
    protected static synchronized int querySessionList(int table, String uid, Object cb) {
        if (rows == null) {
            return -1;
        }
        Map<String, Row> last = new LinkedHashMap<>();
        Map<String, Integer> unread = new HashMap<>();
        for (Row r : rows) {
            if (table != 0 && r.table != table) {
                continue;
            }
            String key = r.table + "/" + r.with(user);
            last.remove(key);
            last.put(key, r);
            unread.merge(key, r.tag == 4 ? 1 : 0, Integer::sum);
        }
        for (Map.Entry<String, Row> e : last.entrySet()) {
            Row r = e.getValue();
            IMDB.addLocalSessionToResults(cb, r.dbid, r.table, r.cmdType, r.subType, r.cmsgid, r.smsgid, r.sequence, r.ctime, r.stime,
                    r.from, r.to, r.content, r.msgType, r.pushContent, r.extend3, r.extend4, r.extend5, r.extend6, r.tag, unread.get(e.getKey()));
        }
        return last.size();
    }
}
