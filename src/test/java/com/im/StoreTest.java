/*
 * Checks the SDK's local message store: messages written through the message manager are read back
 * field by field, audio messages come back as their subtype, sessions report last message and
 * unread count, and history pages follow direction, limit, storage cap and deletes. Table type 3
 * is used for private messages throughout.
 */
package com.im;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.im.imcore.IMDB;
import com.im.imlogic.IMMsg;
import com.im.imlogic.LVIMAudioMessage;
import com.im.imlogic.LVIMMsgManager;
import com.im.imlogic.LVIMSession;
import com.im.imlogic.LVPushContent;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import standin.IMService;

/** The local message store. */
public class StoreTest extends SdkTestBase {

    private IMMsg text(String to, String content) {
        // Fills every optional field (push content, extends three to six) so the round trip below
        // can compare each one.
        IMMsg m = IMMsg.buildTextPrivateMessage(to, "text", content, new LVPushContent("title", content), "{\"n\":1}", "four".getBytes(), "five", "six");
        m.setPushTitle("push " + content);
        // A sending state is stored so the read-back state can be told apart from a received one.
        m.send_state = IMMsg.LVIM_MESSAGE_SEND_STATE.LVIM_MESSAGE_SENDING;
        return m;
    }

    /**
     * Wraps the manager's query, which fills a caller-supplied list, into one that returns the
     * page.
     */
    private List<IMMsg> query(String with, long sequence, int count, boolean forward) {
        List<IMMsg> page = new ArrayList<>();
        sdk.getMsgManager().queryLocalPrivateHistoryMessage(with, sequence, count, forward, page);
        return page;
    }

    @Test
    public void storedMessagesComeBackWithEveryFieldAndAsSessions() throws Exception {
        assertEquals(0, init());
        String alice = user("alice");
        loginAs(alice);
        LVIMMsgManager mm = sdk.getMsgManager();
        IMMsg one = text("bob", "one");
        assertTrue(mm.insertMessage(3, one) > 0);
        IMMsg audio = text("bob", "voice");
        // The lvim_type key in extend3 makes the stored row come back as an LVIMAudioMessage with
        // duration 5.
        audio.setExtend3("{\"lvim_type\":\"LVIMAudioMessage\",\"duration\":5,\"file\":{\"key\":\"k1\",\"pathExtension\":\"wav\"}}");
        mm.insertMessage(3, audio);
        one.setMsgContent("uno");
        // Updating a stored message returns its existing dbid, and the new content is what the
        // query reads.
        assertEquals(one.dbid, mm.updateMediaMessage(3, one));

        List<IMMsg> rows = query("bob", 0, 10, true);
        assertEquals(2, rows.size());
        IMMsg row = rows.get(0);
        assertEquals(one.dbid, row.dbid);
        assertEquals(one.cmsgid, row.cmsgid);
        assertEquals(one.ctime, row.ctime);
        assertEquals(alice, row.fromID);
        assertEquals("bob", row.toID);
        assertEquals("uno", row.getMsgContent());
        assertEquals("text", row.getMsgType());
        assertEquals(one.getPushContent(), row.getPushContent());
        assertArrayEquals(one.pushTitle, row.pushTitle);
        assertArrayEquals(one.extend3, row.extend3);
        assertArrayEquals(one.extend4, row.extend4);
        assertArrayEquals(one.extend5, row.extend5);
        assertArrayEquals(one.extend6, row.extend6);
        assertEquals(IMMsg.LVIM_MESSAGE_SEND_STATE.LVIM_MESSAGE_SENDING, row.send_state);
        assertEquals(5L, ((LVIMAudioMessage) rows.get(1)).getDuration());

        IMService.sendToUser("friend", alice, 17, 0, "text", "hi alice");
        waitFor("the message", () -> received.size() == 1);
        List<LVIMSession> sessions = new ArrayList<>();
        // Two sessions: bob's, whose last message is the locally stored "voice" with no unread,
        // and the incoming one with one unread.
        assertEquals(2, IMDB.querySessionList(0, alice, sessions));
        assertEquals("voice", sessions.get(0).getLastMsg().getMsgContent());
        assertEquals(0, sessions.get(0).getUnreadCount());
        assertEquals("hi alice", sessions.get(1).getLastMsg().getMsgContent());
        assertEquals(1, sessions.get(1).getUnreadCount());
    }

    @Test
    public void pagesFollowTheDirectionAndTheLimitAndDeletesTakeEffect() throws Exception {
        assertEquals(0, init());
        loginAs(user("alice"));
        LVIMMsgManager mm = sdk.getMsgManager();
        long[] ids = new long[4];
        for (int i = 0; i < 4; i++) {
            ids[i] = mm.insertMessage(3, text("bob", "m" + i));
        }
        mm.insertMessage(3, text("carol", "other"));
        // Backward from 0 gives the newest two, newest first: m3 then m2.
        assertEquals("m3 m2", contents(query("bob", 0, 2, false)));
        // Backward from m2's id excludes m2 itself, so the next two are m1 and m0.
        assertEquals("m1 m0", contents(query("bob", ids[2], 2, false)));
        // Forward from m1's id with room for 5 returns only the two later rows, m2 then m3.
        assertEquals("m2 m3", contents(query("bob", ids[1], 5, true)));

        // A cap of 0 is refused with -1.
        assertEquals(-1, mm.setDBStorageMax(3, 0));
        // A cap of 3 over the five stored rows drops the oldest two, m0 and m1, leaving m2, m3 and
        // carol's message.
        assertEquals(0, mm.setDBStorageMax(3, 3));
        assertEquals("m2 m3", contents(query("bob", 0, 10, true)));
        assertEquals(1, query("carol", 0, 10, true).size());

        assertEquals(2, mm.deleteLocalPrivateHistoryMessage("bob"));
        assertEquals(0, query("bob", 0, 10, true).size());
        assertEquals(-1, mm.deleteLocalPrivateHistoryMessage(""));
        // Insert into table type 4 is expected to return 3105 rather than a row id.
        assertEquals(3105, mm.insertMessage(4, text("bob", "x")));
    }

    /**
     * Joins message contents with single spaces, so pages can be compared as one string such as
     * "m3 m2".
     */
    private static String contents(List<IMMsg> msgs) {
        StringBuilder sb = new StringBuilder();
        for (IMMsg m : msgs) {
            sb.append(sb.length() > 0 ? " " : "").append(m.getMsgContent());
        }
        return sb.toString();
    }
}
