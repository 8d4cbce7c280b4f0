/*
 * Covers sending and receiving through the SDK. Sends of every message kind must be accepted and
 * report back on the main thread with ids, times and the sent state; malformed messages, missing
 * init or login, and disabled kinds each map to their own negative code. Pushed and directly
 * injected messages reach the handler recorded by SdkTestBase only for some command types, and the
 * unread query raises a back-off factor on failure and clears it on success. Send results are
 * gathered by one shared listener into copy-on-write lists that tests poll through waitFor.
 */
package com.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.im.imcore.IMBridger;
import com.im.imlogic.IMLogic;
import com.im.imlogic.IMMsg;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import standin.IMService;

/** Sending each kind of message, and receiving them. */
public class MessagingTest extends SdkTestBase {
    private final List<IMMsg> sent = new CopyOnWriteArrayList<>();
    private final List<Integer> codes = new CopyOnWriteArrayList<>();
    /**
     * Records each send result in arrival order; the looper check requires the callback to run on
     * the main thread.
     */
    private final IMBridger.IMSendMessageListener onSent = (code, sub, extend, msg, ctx) -> {
        assertTrue(Looper.myLooper() == Looper.getMainLooper());
        codes.add(code);
        sent.add(msg);
    };

    @Test
    public void everyKindIsSentWithIdsTimesAndStateOnTheMainThread() throws Exception {
        assertEquals(0, init());
        String alice = user("alice");
        loginAs(alice);
        String bob = user("bob");
        String group = user("group");
        String room = user("room");
        IMService.createGroup(alice, group, "Group", "Al");
        IMService.createRoom(alice, room);
        IMMsg[] all = {
                IMMsg.buildTextPrivateMessage(bob, "text", "hi", null, null, null, null, null),
                IMMsg.buildImagePrivateMessage(bob, "image", "{}", null, null, null, null, null),
                IMMsg.buildAudioPrivateMessage(bob, "audio", "{}", null, null, null, null, null),
                IMMsg.buildVideoPrivateMessage(bob, "video", "{}", null, null, null, null, null),
                IMMsg.buildGroupMessage(0, group, "text", "hi all", null, null, null),
                IMMsg.buildEventMessage(bob, "event", "{}", null, null, null, null, null),
                IMMsg.buildChatRoomMessage(room, "text", "hi room"),
        };
        // Each send is accepted at once with 0; the results arrive later through the callback.
        for (IMMsg msg : all) {
            assertEquals(0, sdk.sendMessage(msg, null, onSent));
        }
        waitFor("every send callback", () -> sent.size() == all.length);
        // Every callback must report code 0, positive server and client ids and times, and the
        // sent-unread state.
        for (int i = 0; i < all.length; i++) {
            assertEquals(0, (int) codes.get(i));
            assertTrue(sent.get(i).smsgid > 0 && sent.get(i).cmsgid > 0 && sent.get(i).stime > 0 && sent.get(i).ctime > 0);
            assertEquals(IMMsg.LVIM_MESSAGE_SEND_STATE.LVIM_MESSAGE_SENT_SUCC_UNREAD, sent.get(i).send_state);
        }
    }

    @Test
    public void sendRefusesMissingStateAndInvalidOrDisabledKinds() throws Exception {
        IMMsg text = IMMsg.buildTextPrivateMessage("bob", "text", "hi", null, null, null, null, null);
        // Before init, a null message gives -1 and a valid one -2; after init but before login the
        // valid one gives -3.
        assertEquals(-1, sdk.sendMessage(null, null, onSent));
        assertEquals(-2, sdk.sendMessage(text, null, onSent));
        assertEquals(0, init());
        assertEquals(-3, sdk.sendMessage(text, null, onSent));
        loginAs(user("alice"));

        IMMsg noType = IMMsg.buildTextPrivateMessage("bob", "text", "hi", null, null, null, null, null);
        // From here each case breaks one field of an otherwise valid message and expects its own
        // code.
        noType.setMsgType(null);
        assertEquals(-1, sdk.sendMessage(noType, null, onSent));
        IMMsg badSubType = IMMsg.buildTextPrivateMessage("bob", "text", "hi", null, null, null, null, null);
        badSubType.subType = 9;
        assertEquals(-12, sdk.sendMessage(badSubType, null, onSent));
        IMMsg badGroup = IMMsg.buildGroupMessage(0, "g", "text", "hi", null, null, null);
        badGroup.toID = "";
        assertEquals(-14, sdk.sendMessage(badGroup, null, onSent));
        IMMsg badRoom = IMMsg.buildChatRoomMessage("r", "text", "hi");
        badRoom.toID = null;
        assertEquals(-11, sdk.sendMessage(badRoom, null, onSent));
        IMMsg badEvent = IMMsg.buildEventMessage("bob", "event", "{}", null, null, null, null, null);
        badEvent.subType = -1;
        assertEquals(-15, sdk.sendMessage(badEvent, null, onSent));
        IMMsg unknown = IMMsg.buildTextPrivateMessage("bob", "text", "hi", null, null, null, null, null);
        unknown.cmdType = 99;
        assertEquals(-20, sdk.sendMessage(unknown, null, onSent));

        // With all three kinds disabled, valid private, group and chat-room messages give -11, -13
        // and -10; -11 also came from the chat room with no target id above.
        sdk.setPrivateEnableState(false);
        sdk.setGroupEnableState(false);
        sdk.setChatroomEnableState(false);
        assertEquals(-11, sdk.sendMessage(text, null, onSent));
        assertEquals(-13, sdk.sendMessage(IMMsg.buildGroupMessage(0, "g", "text", "hi", null, null, null), null, onSent));
        assertEquals(-10, sdk.sendMessage(IMMsg.buildChatRoomMessage("r", "text", "hi"), null, onSent));
    }

    @Test
    public void aPushedMessageGoesThroughTheFilterToTheHandlerAndTheConversationListener() throws Exception {
        // The conversation listener is set before init, and a single incoming message is expected
        // to refresh conversations exactly once.
        AtomicInteger refreshed = new AtomicInteger();
        sdk.getConversationManager().setConversationListener(new IMBridger.IMConversationListener() {
            public void onConversationRefreshed() { refreshed.incrementAndGet(); }
            public void onAllUnReadNumberRefreshed() { }
        });
        assertEquals(0, init());
        String alice = user("alice");
        loginAs(alice);
        IMService.sendToUser("friend", alice, 17, 0, "text", "hello alice");
        waitFor("the message", () -> received.size() == 1);
        // The pushed message must arrive with a database id as well as a server id, marked
        // received and unread.
        IMMsg msg = received.get(0);
        assertEquals("friend", msg.fromID);
        assertEquals("hello alice", msg.getMsgContent());
        assertEquals("text", msg.getMsgType());
        assertTrue(msg.smsgid > 0 && msg.dbid > 0);
        assertEquals(IMMsg.LVIM_MESSAGE_SEND_STATE.LVIM_MESSAGE_RECEIVED_UNREAD, msg.send_state);
        assertEquals(1, refreshed.get());
    }

    /**
     * Hands a message straight to the bridger with cmdType in two argument positions and fixed
     * values elsewhere, returning the bridger's code.
     */
    private int receive(int cmdType, int subType, String from, String to) {
        byte[] text = "x".getBytes(StandardCharsets.UTF_8);
        return IMBridger.onIMMessageReceived(cmdType, 0, cmdType, subType, from, to, text, text, null, null, null, null, null,
                1, 1, 1, 1, 1, 0, 0, 0);
    }

    @Test
    public void theBridgerAndDispatcherRouteByKind() throws Exception {
        assertEquals(0, init());
        String alice = user("alice");
        loginAs(alice);
        // Types 40 and 32 with subtype 0 must reach the handler; 40 with subtype 7 and type 99 are
        // accepted with 0 but not recorded, and a 20/80 message from the logged-in user to "room"
        // returns -102.
        assertEquals(0, receive(40, 0, "system", alice));
        assertEquals(0, receive(32, 0, "friend", alice));
        waitFor("the system and event messages", () -> received.size() == 2);
        assertEquals(0, receive(40, 7, "system", alice));
        assertEquals(0, receive(99, 0, "friend", alice));
        assertEquals(-102, receive(20, 80, alice, "room"));
        // The pause lets any wrongly routed message arrive before the count is checked.
        Thread.sleep(300);
        assertEquals(2, received.size());

        byte[] text = "x".getBytes(StandardCharsets.UTF_8);
        assertFalse(IMBridger.onIMFilterReceiveMessage(40, 100, 0, 0, "system", alice, "log", text, 0, 0, 0));
        assertTrue(IMBridger.onIMFilterReceiveMessage(17, 0, 0, 0, "friend", alice, "text", new byte[0], 0, 0, 0));
        sdk.setGlobalReceiveMessageListener(null);
        // With no global listener, a received message returns -100.
        assertEquals(-100, receive(17, 0, "friend", alice));
        // No assertion follows: delivering read acks must simply not throw.
        IMBridger.onIMMessageReadedAcks(new long[]{1});
    }

    @Test
    public void theUnreadQueryBacksOffOnFailureAndClearsOnSuccess() throws Exception {
        assertEquals(0, init());
        String alice = user("alice");
        loginAs(alice);
        IMLogic logic = sdk.mLogic;
        sdk.setIMToken(alice, "not-the-token");
        // Retries until a query is accepted with 0, as the login's own query may still be out; the
        // factor is set to 2 before each try so that one failed query must leave it at exactly 3.
        waitFor("a query to go out after the login's", () -> {
            logic.mUnReadQueryFactor = 2;
            return logic.queryUnReadMessages(alice) == 0;
        });
        waitFor("the failure", () -> logic.mUnReadQueryFactor == 3);
        // With a valid token and a nonzero unread count, a successful query must clear both the
        // factor and the count.
        sdk.setIMToken(alice, IMService.issueToken(example.ExampleApp.APP_ID, alice));
        logic.mUnReadCount = 4;
        waitFor("a query to go out", () -> logic.queryUnReadMessages(alice) == 0);
        waitFor("the success", () -> logic.mUnReadQueryFactor == 0 && logic.mUnReadCount == 0);
    }
}
