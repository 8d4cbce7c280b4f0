/*
 * Integration tests that run the SDK against the IMService test server. They drive group and
 * chatroom calls through their callbacks with await, check the codes returned before any request
 * is sent, and check the private blacklist and read acks in both directions. Each test makes its
 * own users and ids, and relies on the base class's sdk, init, user, loginAs, await, waitFor,
 * received and acks.
 */
package com.im;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.JsonObject;
import com.im.imcore.IMBridger;
import com.im.imlogic.IMMsg;
import com.im.imlogic.IMRoomState;
import com.im.imlogic.LVIMChatroomManager;
import com.im.imlogic.LVIMEnumDefine;
import com.im.imlogic.LVIMGroup;
import com.im.imlogic.LVIMGroupManager;
import com.im.imlogic.LVIMUser;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import example.ExampleApp;
import standin.IMService;

/** Groups, chatrooms, the private blacklist and read acks. */
public class GroupsTest extends SdkTestBase {

    /**
     * Space-separated nicknames of LVIMUser items, or names of LVIMGroup items; an empty list
     * gives "".
     */
    private static String names(List<?> items) {
        StringBuilder sb = new StringBuilder();
        for (Object o : items) {
            sb.append(sb.length() > 0 ? " " : "").append(o instanceof LVIMUser ? ((LVIMUser) o).nickname : ((LVIMGroup) o).name);
        }
        return sb.toString();
    }

    @Test
    public void groupCallsAnswerWithTheDataEarlierCallsMade() throws Exception {
        assertEquals(0, init());
        String alice = user("alice");
        String bob = user("bob");
        // The time-derived suffix gives each run its own short group id.
        String gid = "g" + System.nanoTime() % 100000;
        loginAs(alice);
        LVIMGroupManager gm = sdk.getGroupManager();
        // await yields the values passed to l.accept, here code and data, and a created group
        // answers with its gid.
        Object[] created = await(l -> gm.createGroup(gid, "Friends", "Al", null, (code, sub, data) -> l.accept(code, data)));
        assertArrayEquals(new Object[]{0, gid}, created);
        // Bob joins on the server side as "Bo", so the member list holds two entries.
        assertEquals(0, IMService.joinGroup(bob, gid, "Bo"));
        assertEquals(0, await(l -> gm.updateGroupName(gid, "Best friends", null, (code, sub, data) -> l.accept(code, data)))[0]);
        assertEquals(0, await(l -> gm.editGroupTopic(gid, "weekend", null, (code, sub, data) -> l.accept(code, data)))[0]);
        // The value set by operateGroup comes back as the state in getGroupInfo.
        assertEquals(0, await(l -> gm.operateGroup(gid, 2, null, (code, sub, data) -> l.accept(code, data)))[0]);
        LVIMGroup info = (LVIMGroup) await(l -> gm.getGroupInfo(gid, null, (code, sub, data) -> l.accept(code, data)))[1];
        assertEquals("Best friends " + alice + " weekend 2", info.name + " " + info.admin + " " + info.topic + " " + info.state);
        // Page 1 of size 10 returns both members in join order, while page 2 of size 1 returns
        // only the second, Bo.
        assertEquals("Al Bo", names((List<?>) await(l -> gm.getGroupUserList(gid, 1, 10, null, (code, sub, data) -> l.accept(code, data)))[1]));
        assertEquals("Bo", names((List<?>) await(l -> gm.getGroupUserList(gid, 2, 1, null, (code, sub, data) -> l.accept(code, data)))[1]));

        // Alice's group message must raise Bob's unread count on the server, and Bob's reply
        // arrives in received with the group id as toID.
        sdk.sendMessage(IMMsg.buildGroupMessage(0, gid, "text", "hi group", null, null, null), null, null);
        waitFor("bob's copy", () -> IMService.unreadCount(bob) == 1);
        IMService.send(bob, IMService.json("to", gid, "type", 15, "subType", 0, "extend1", "text", "content", "hi from bob"));
        waitFor("bob's message", () -> received.size() == 1);
        assertEquals(gid, received.get(0).toID);

        // Once admin has passed to Bob, Alice's rename is refused with FORBIDDEN.
        assertEquals(0, await(l -> gm.changeGroupAdmin(gid, bob, null, (code, sub, data) -> l.accept(code, data)))[0]);
        assertEquals(IMService.FORBIDDEN, await(l -> gm.updateGroupName(gid, "Mine", null, (code, sub, data) -> l.accept(code, data)))[0]);
        // After Bob leaves, the test expects Alice as the only member and as admin again.
        assertEquals(0, IMService.leaveGroup(bob, gid));
        assertEquals("Al", names((List<?>) await(l -> gm.getGroupUserList(gid, 1, 10, null, (code, sub, data) -> l.accept(code, data)))[1]));
        assertEquals(alice, ((LVIMGroup) await(l -> gm.getGroupInfo(gid, null, (code, sub, data) -> l.accept(code, data)))[1]).admin);
        assertEquals("Best friends", names((List<?>) await(l -> gm.getGroupList(1, 10, null, (code, sub, data) -> l.accept(code, data)))[1]));
        assertEquals(0, await(l -> gm.leaveGroup(gid, null, (code, sub, data) -> l.accept(code, data)))[0]);
        // Once Alice has left, group info is FORBIDDEN to her.
        assertEquals(IMService.FORBIDDEN, await(l -> gm.getGroupInfo(gid, null, (code, sub, data) -> l.accept(code, data)))[0]);
    }

    @Test
    public void groupCallsCheckArgumentsThenStateAndShiftCoreCodes() throws Exception {
        LVIMGroupManager gm = sdk.getGroupManager();
        // Argument faults return 1 at once: an empty gid, a 26-character nickname, a 37-character
        // or null gid, and page 0.
        assertEquals(1, gm.createGroup("", "n", "nick", null, null));
        assertEquals(1, gm.createGroup("g", "n", "a nickname of twenty-six c", null, null));
        assertEquals(1, gm.joinGroup("a-gid-that-is-longer-than-thirty-five", "nick", null, null));
        assertEquals(1, gm.joinGroup(null, "nick", null, null));
        assertEquals(1, gm.getGroupUserList("g", 0, 10, null, null));
        // operateGroup with state 0 returns 3105 rather than 1.
        assertEquals(3105, gm.operateGroup("g", 0, null, null));
        // With valid arguments, calls return 3 before init and 6 after init but before login.
        assertEquals(3, gm.getGroupInfo("g", null, null));
        assertEquals(3, gm.updateGroupName("g", "n", null, null));
        assertEquals(0, init());
        assertEquals(6, gm.getGroupInfo("g", null, null));
        assertEquals(0, sdk.login(user("alice"), "US", 0));
        waitFor("the work loop", () -> sdk.mWorkState.get() == 1);
        // With the work loop running, the core's code comes back shifted by -10000, here 2 - 10000
        // = -9998.
        assertEquals(2 - 10000, gm.getGroupInfo("g", null, null));
        // With mWorkState forced to 2, calls return 7.
        sdk.mWorkState.set(2);
        assertEquals(7, gm.getGroupInfo("g", null, null));
    }

    @Test
    public void chatroomCallsAnswerWithTheRoomDataAndRoomMessagesGoToItsListener() throws Exception {
        // A thread-safe list, since room messages are added from SDK callbacks while the test
        // thread reads them.
        List<IMMsg> roomMessages = new java.util.concurrent.CopyOnWriteArrayList<>();
        sdk.setChatroomReceiveMessageListener(new IMBridger.IMReceiveMessageListener() {
            public boolean onIMReceiveMessageFilter(int o, int c, int s, int d, String f, String t, String r, byte[] m, int q, int v, int qos, int e) { return false; }
            public int onIMReceiveMessageHandler(String tid, IMMsg msg, int queueSize, int version, int qos, int expires) { roomMessages.add(msg); return 0; }
            public void onIMMessageReadedAcks(long[] array) { }
        });
        assertEquals(0, init());
        String alice = user("alice");
        String bob = user("bob");
        String rid = "room" + System.nanoTime();
        loginAs(alice);
        LVIMChatroomManager cm = sdk.getChatroomManager();
        // Chatroom callbacks take five arguments; only code and extend are kept here.
        assertEquals(0, await(l -> cm.createChatRoom(rid, null, (code, sub, extend, msg, ctx) -> l.accept(code, extend)))[0]);
        assertEquals(0, IMService.joinRoom(bob, rid));
        Map<String, String> expected = new HashMap<>();
        expected.put("topic", "news");
        // Adding a key answers with code 0 and the room data map, here topic=news.
        assertEquals(Arrays.asList(0, expected), Arrays.asList(await(l -> cm.chatroomData(rid, LVIMEnumDefine.LVIM_ROOM_DATA_ADD, "topic", "news", null, (code, sub, data) -> l.accept(code, data)))));
        expected.put("topic", "sport");
        // The update replaces the value, so a query of all data returns topic=sport.
        await(l -> cm.chatroomData(rid, LVIMEnumDefine.LVIM_ROOM_DATA_UPDATE, "topic", "sport", null, (code, sub, data) -> l.accept(code, data)));
        assertEquals(expected, await(l -> cm.chatroomData(rid, LVIMEnumDefine.LVIM_ROOM_DATA_QUERY_ALL, null, null, null, (code, sub, data) -> l.accept(code, data)))[1]);
        // Adding user data answers with that data, printed as {seat=3}.
        assertEquals("{seat=3}", String.valueOf(await(l -> cm.chatroomUserData(rid, LVIMEnumDefine.LVIM_ROOM_USER_DATA_ADD, "seat", "3", null, (code, sub, data) -> l.accept(code, data)))[1]));
        // The current room state holds the room id and a member count of 2 once Bob has joined.
        IMRoomState state = cm.getCurrentRoomState();
        assertEquals(rid + " 2", state.rid + " " + state.memberCount);

        sdk.sendMessage(IMMsg.buildChatRoomMessage(rid, "text", "hello room"), null, null);
        waitFor("bob's copy", () -> IMService.unreadCount(bob) == 1);
        // Each send gets its own deepCopy of the same message.
        JsonObject fromBob = IMService.json("to", rid, "type", 20, "subType", 80, "extend1", "text", "content", "hi");
        assertEquals(0, IMService.send(bob, fromBob.deepCopy()).get("code").getAsInt());
        // Bob's room message reaches only the chatroom listener and never the general received
        // list.
        waitFor("bob's room message", () -> roomMessages.size() == 1);
        assertEquals(0, received.size());

        // After the gag Bob's send is FORBIDDEN, and after the black he cannot rejoin.
        assertEquals(0, await(l -> cm.chatroomGagUser(rid, bob, 5, true, null, (code, sub, extend, msg, ctx) -> l.accept(code, msg)))[0]);
        assertEquals(IMService.FORBIDDEN, IMService.send(bob, fromBob.deepCopy()).get("code").getAsInt());
        assertEquals(0, await(l -> cm.chatroomBlackUser(rid, bob, true, null, (code, sub, extend, msg, ctx) -> l.accept(code, msg)))[0]);
        assertEquals(IMService.FORBIDDEN, IMService.joinRoom(bob, rid));
        assertEquals(0, await(l -> cm.leaveChatRoom(rid, null, (code, sub, extend, msg, ctx) -> l.accept(code, msg)))[0]);
        // Leaving the room clears the current room state to null.
        assertNull(cm.getCurrentRoomState());
    }

    @Test
    public void chatroomCallsCheckRoomKeyAndValueAndContextsAnswerOnce() throws Exception {
        LVIMChatroomManager cm = sdk.getChatroomManager();
        // An empty room id and a 257-character room id each return 1.
        assertEquals(1, cm.createChatRoom("", null, null));
        assertEquals(1, cm.joinChatRoom(new String(new char[257]).replace('\0', 'r'), null, null));
        // Key and value faults return 3105: an empty key, a 51-character key and a 501-character
        // user value.
        assertEquals(3105, cm.chatroomData("r", LVIMEnumDefine.LVIM_ROOM_DATA_ADD, "", "v", null, null));
        assertEquals(3105, cm.chatroomData("r", LVIMEnumDefine.LVIM_ROOM_DATA_ADD, new String(new char[51]), "v", null, null));
        assertEquals(3105, cm.chatroomUserData("r", LVIMEnumDefine.LVIM_ROOM_USER_DATA_UPDATE, "k", new String(new char[501]), null, null));
        // A valid query before init returns 3.
        assertEquals(3, cm.chatroomData("r", LVIMEnumDefine.LVIM_ROOM_DATA_QUERY_ALL, null, null, null, null));

        // Each core callback is fired twice with the same context, yet the count ends at 2: each
        // context answers only once.
        int[] calls = new int[1];
        IMBridger.IMChatRoomContext room = new IMBridger.IMChatRoomContext();
        room.listener = (code, sub, data) -> calls[0]++;
        IMBridger.onRoomDataCallback(0, 0, "{\"k\":\"v\"}", room);
        IMBridger.onRoomDataCallback(0, 0, "{\"k\":\"v\"}", room);
        IMBridger.IMGroupContext<Object> group = new IMBridger.IMGroupContext<>();
        group.listener = (code, sub, data) -> calls[0]++;
        IMBridger.onGroupCallback(0, 0, group);
        IMBridger.onGroupCallback(0, 0, group);
        assertEquals(2, calls[0]);
    }

    @Test
    public void blacklistedUsersAreRefusedAndReadAcksReachTheSender() throws Exception {
        assertEquals(0, init());
        String alice = user("alice");
        String bob = user("bob");
        loginAs(alice);
        // Bob connects as a separate device, so acks sent to him collect in bobDevice.inbox.
        IMService.Connection bobDevice = IMService.connect(IMService.port(), ExampleApp.APP_ID, bob, IMService.issueToken(ExampleApp.APP_ID, bob), "bob-device");
        JsonObject fromBob = IMService.json("to", alice, "type", 17, "subType", 0, "extend1", "text", "content", "hi alice");
        // While Bob is blacked, page 0 of the blacklist shows him and his send is FORBIDDEN;
        // lifting the black lets the same message through.
        assertEquals(0, await(l -> sdk.updatePrivateMessageBlack(bob, true, null, (code, sub, extend, msg, ctx) -> l.accept(code, msg)))[0]);
        assertEquals("[" + bob + "]", String.valueOf(await(l -> sdk.getPrivateMessageBlack(0, null, (code, sub, data) -> l.accept(code, data)))[1]));
        assertEquals(IMService.FORBIDDEN, IMService.send(bob, fromBob.deepCopy()).get("code").getAsInt());
        await(l -> sdk.updatePrivateMessageBlack(bob, false, null, (code, sub, extend, msg, ctx) -> l.accept(code, msg)));
        assertEquals(0, IMService.send(bob, fromBob.deepCopy()).get("code").getAsInt());
        waitFor("bob's message", () -> received.size() == 1);

        IMMsg msg = received.get(0);
        // The read ack reaches Bob's device as an "ack" event from Alice listing the message's
        // smsgid.
        assertEquals(0, await(l -> sdk.getMsgManager().sendPrivateMessageReadedAck(Arrays.asList(msg), bob, null, (code, sub, extend, m, ctx) -> l.accept(code, m)))[0]);
        JsonObject ack = bobDevice.inbox.poll();
        assertEquals("ack " + alice + " [" + msg.smsgid + "]", ack.get("event").getAsString() + " " + ack.get("from").getAsString() + " " + ack.get("ids"));
        // An empty target user returns 1.
        assertEquals(1, sdk.getMsgManager().sendPrivateMessageReadedAck(Arrays.asList(msg), "", null, null));

        // Bob's acks for ids 41 and 42 reach Alice as one array.
        IMService.readAck(bob, alice, new long[]{41, 42});
        waitFor("the acks", () -> acks.size() == 1);
        assertArrayEquals(new long[]{41, 42}, acks.get(0));
    }
}
