package com.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.im.imcore.IMBridger;
import com.im.imcore.IMCore;
import com.im.imlogic.IMMsg;
import com.im.imlogic.LVIMSDK;
import com.im.imlogic.RemoteSessionCallback;
import com.im.imlogic.RemoteSessionResultRunnable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import android.content.Context;
import android.content.Intent;

import example.ExampleApp;
import standin.IMService;

/** Remote history, push and debug tokens, reports, network changes. */
public class ServiceCallsTest extends SdkTestBase {

    /**
     * Sends each text as a private message and blocks until one acknowledgement per text has
     * arrived, so later queries see all of them on the service.
     */
    private void sendAndWait(String to, String... texts) throws InterruptedException {
        List<IMMsg> acks = new CopyOnWriteArrayList<>();
        for (String text : texts) {
            // The callback list is thread-safe because acks arrive on SDK threads.
            sdk.sendMessage(IMMsg.buildTextPrivateMessage(to, "text", text, null, null, null, null, null), null,
                    (code, sub, extend, msg, ctx) -> acks.add(msg));
        }
        waitFor("the acks", () -> acks.size() == texts.length);
    }

    @Test
    public void remoteHistoryComesBackAsPagesOfTheConversation() throws Exception {
        assertEquals(0, init());
        String alice = user("alice");
        String bob = user("bob");
        loginAs(alice);
        sendAndWait(bob, "h0", "h1", "h2");
        // A message to another peer that must not appear in bob's history.
        sendAndWait(user("carol"), "elsewhere");
        AtomicReference<List<IMMsg>> page = new AtomicReference<>();
        // Sequence 0 with direction 0 asks for the newest page; with count 2 the service returns
        // h2 then h1, newest first.
        assertEquals(0, sdk.getMsgManager().queryRemoteSessionMessage(bob, 0, 2, 0, (code, sub, queue, items) -> page.set(items)));
        waitFor("the newest page", () -> page.get() != null);
        assertEquals("h2", page.get().get(0).getMsgContent());
        assertEquals("h1", page.get().get(1).getMsgContent());
        assertEquals(IMMsg.LVIM_MESSAGE_SEND_STATE.LVIM_MESSAGE_SENT_SUCC_READ, page.get().get(0).send_state);
        // The older message's sequence becomes the anchor for the next query.
        long after = page.get().get(1).sequence;
        page.set(null);
        // Direction 1 from h1's sequence returns only messages after it, so of up to 10 only h2
        // comes back.
        assertEquals(0, sdk.getMsgManager().queryRemoteSessionMessage(bob, after, 10, 1, (code, sub, queue, items) -> page.set(items)));
        waitFor("the later page", () -> page.get() != null);
        assertEquals(1, page.get().size());
        assertEquals("h2", page.get().get(0).getMsgContent());
        // An empty peer id is refused with -1 before any request, so a null callback is never
        // touched.
        assertEquals(-1, sdk.getMsgManager().queryRemoteSessionMessage("", 0, 2, 0, null));
    }

    @Test
    public void theHistoryRunnablePassesOnMissingPartsAndErrors() throws Exception {
        int[] codes = new int[4];
        // Records the four callback arguments, with -1 standing for a null item list.
        RemoteSessionCallback cb = new RemoteSessionCallback(null, (code, sub, queue, items) -> {
            codes[0] = code;
            codes[1] = sub;
            codes[2] = queue;
            codes[3] = items == null ? -1 : items.size();
        });
        // Each malformed answer maps to its own code: null JSON gives -4001, no data gives -4002,
        // data without contents gives -4003.
        new RemoteSessionResultRunnable(cb, 0, 200, 200, null).run();
        assertEquals(-4001, codes[0]);
        new RemoteSessionResultRunnable(cb, 0, 200, 200, new JSONObject("{}")).run();
        assertEquals(-4002, codes[0]);
        new RemoteSessionResultRunnable(cb, 0, 200, 200, new JSONObject("{\"data\":{}}")).run();
        assertEquals(-4003, codes[0]);
        // A service error code is not turned into a failure: code is 0, the two constructor
        // numbers pass through as sub 200 and queue 401, and no items are given.
        new RemoteSessionResultRunnable(cb, 0, 200, 401, new JSONObject("{\"code\":401}")).run();
        assertEquals("0 200 401 -1", codes[0] + " " + codes[1] + " " + codes[2] + " " + codes[3]);
    }

    @Test
    public void thePushTokenIsReportedAtUploadAndWithdrawnAtLogout() throws Exception {
        assertEquals(0, init());
        // Without a logged-in user the upload is refused with -1.
        assertEquals(-1, sdk.uploadPushToken("pt-1", (code, msg) -> { }));
        String alice = user("alice");
        loginAs(alice);
        AtomicReference<String> answer = new AtomicReference<>();
        assertEquals(0, sdk.uploadPushToken("pt-1", (code, msg) -> answer.set(code + " " + msg)));
        waitFor("the answer", () -> answer.get() != null);
        assertEquals("200 push action 1 recorded", answer.get());
        assertEquals("pt-1", IMService.pushTokens.get(alice));
        // Logout has to withdraw the token on the service, so the wait ends when alice's entry is
        // gone.
        sdk.logout();
        waitFor("the push logout", () -> !IMService.pushTokens.containsKey(alice));
    }

    @Test
    public void aDebugTokenComesFromTheServiceOnlyInDebugMode() throws Exception {
        assertEquals(0, init());
        AtomicReference<Object> result = new AtomicReference<>();
        LVIMSDK.RequestDebugTokenListener listener = new LVIMSDK.RequestDebugTokenListener() {
            public void onSucceed(String token) { result.set(token); }
            public void onFailed(Exception ex) { result.set(ex); }
        };
        // Not in debug mode yet, so the listener fails at once on this thread, which is why no
        // wait is needed.
        sdk.requestDebugToken(listener);
        assertTrue(result.get() instanceof Exception);
        result.set(null);
        String alice = user("alice");
        sdk.setDebugEnableState(true);
        loginAs(alice);
        sdk.requestDebugToken(listener);
        waitFor("the token", () -> result.get() != null);
        // The returned token must open a real connection for alice from a separate device.
        assertNotNull(IMService.connect(IMService.port(), ExampleApp.APP_ID, alice, (String) result.get(), "debug-device"));
    }

    @Test
    public void connectAndMessageStatesAreReportedAndTheMonitorConfigApplied() throws Exception {
        List<IMBridger.IMReportConnState> connects = new CopyOnWriteArrayList<>();
        List<Map<String, String>> states = new CopyOnWriteArrayList<>();
        sdk.setReportListener(new IMBridger.IMReportListener() {
            public void onIMReportConnectState(IMBridger.IMReportConnState state) { connects.add(state); }
            public void onIMReportMessageState(Map<String, String> state) { states.add(state); }
        });
        assertEquals(0, init());
        loginAs(user("alice"));
        sendAndWait(user("bob"), "hi");
        // Exactly one connect report and one message report result from a single login and send.
        assertEquals(1, connects.size());
        assertEquals("127.0.0.1", connects.get(0).host);
        assertEquals(IMService.port(), connects.get(0).port);
        assertEquals(1, states.size());
        assertEquals("0", states.get(0).get("code"));
        assertTrue(Long.parseLong(states.get(0).get("smsgid")) > 0);
        assertNull(states.get(0).get("rurl"));
        // The monitor config is fetched after login; the config URL being cleared marks that fetch
        // as done.
        waitFor("the monitor config", () -> IMCore.getIMMonitorConfig() != null && IMCore.getMessageMonitorConfigUrl() == null);
        assertEquals(1, new JSONObject(IMCore.getIMMonitorConfig()).getInt("report"));
    }

    @Test
    public void aNetworkChangeDropsAndReopensTheConnection() throws Exception {
        assertEquals(0, init());
        loginAs(user("alice"));
        events.clear();
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes the shadowed connectivity manager report an active Wi-Fi network before the
        // broadcast is sent.
        Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("the connection back", () -> events.contains("auth"));
        // The first event after the broadcast is the connection loss, followed later by a new
        // auth.
        assertEquals("lost", events.get(0));
        assertTrue(sdk.isConnected());
    }
}
