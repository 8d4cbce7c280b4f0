/*
 * Gives each test a fresh SDK singleton wired to a newly started IM service, and records what the
 * SDK reports: event names, received messages and read acks. The lists are copy-on-write so
 * callback threads can add while the test thread reads them. Tests call init, then loginAs, then
 * act and poll with waitFor until a recorded list shows the expected state. Token requests are
 * answered with a token issued for the current user, so login completes without test code.
 */
package com.im;

import static org.junit.Assert.assertEquals;

import com.im.imcore.IMBridger;
import com.im.imlogic.IMMsg;
import com.im.imlogic.LVIMSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import example.ExampleApp;
import standin.IMService;

/**
 * Drives the SDK as an app does: a fresh SDK for each test, started from an app config that names
 * the IM service stand-in, with listeners that record what they hear.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected LVIMSDK sdk;
    /**
     * Address of the service started for this test, passed into the app config by init.
     */
    protected String url;
    /** Event names in the order they came: token, connected, lost, auth, authFailed, kicked. */
    protected final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Messages handed to the global receive handler, in arrival order.
     */
    protected final List<IMMsg> received = new CopyOnWriteArrayList<>();
    /**
     * Each array passed to onIMMessageReadedAcks.
     */
    protected final List<long[]> acks = new CopyOnWriteArrayList<>();

    @Before
    public void newSdk() throws Exception {
        url = IMService.start();
        // The SDK is held in a static field; clearing it by reflection before sharedInstance gives
        // each test its own instance instead of the previous test's.
        Field instance = LVIMSDK.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        sdk = LVIMSDK.sharedInstance();
        sdk.setEventListener(new IMBridger.IMModuleEventListener() {
            public void onIMConnected(Object param) { events.add("connected"); }
            public void onIMLosted() { events.add("lost"); }
            // Answers a token request at once with a token issued for the current user; with no
            // user id yet there is nothing to issue for, so only the event is recorded.
            public void onQueryIMToken() {
                String uid = sdk.getUserID();
                events.add("token");
                if (uid != null) {
                    sdk.setIMToken(uid, IMService.issueToken(ExampleApp.APP_ID, uid));
                }
            }
            public void onIMUserKicked(String uid, int reason) { events.add("kicked"); }
            public void onIMAuthSucceed(String userid, String token, long unreadCount) { events.add("auth"); }
            public void onIMAuthFailed(String userid, String token, int errorCode, int subErrorCode, boolean updateToken) { events.add("authFailed"); }
            public void onIMTokenExpired(String uid, String token) { }
        });
        sdk.setGlobalReceiveMessageListener(new IMBridger.IMReceiveMessageListener() {
            // Answers false for every message, and the handler records whatever reaches it,
            // returning 0.
            public boolean onIMReceiveMessageFilter(int origin, int cmdType, int subType, int dataType, String fromID, String toID,
                                                    String responseID, byte[] msgContent, int queueSize, int version, int qos, int expires) {
                return false;
            }
            public int onIMReceiveMessageHandler(String tid, IMMsg msg, int queueSize, int version, int qos, int expires) {
                received.add(msg);
                return 0;
            }
            public void onIMMessageReadedAcks(long[] array) { acks.add(array); }
        });
    }

    @After
    public void releaseSdk() {
        // Runs after every test, failed ones included, logging out before the SDK is released.
        sdk.logout();
        sdk.release();
    }

    protected int init() {
        // Returns the SDK's init code, which tests expect to be 0.
        return sdk.initWithAppId(RuntimeEnvironment.getApplication(), ExampleApp.PASSPHRASE, ExampleApp.appConfig(url));
    }

    /** A user id no other test uses. */
    protected static String user(String name) {
        // The nanoTime suffix makes every call's id differ, so service-side state left by other
        // tests does not apply.
        return name + System.nanoTime();
    }

    /** Logs uid in and waits until the connection is authenticated. */
    protected void loginAs(String uid) throws InterruptedException {
        // Clearing first keeps an "auth" from an earlier login from ending the wait early.
        events.clear();
        assertEquals(0, sdk.login(uid, "US", 0));
        waitFor("auth of " + uid, () -> events.contains("auth"));
    }

    /** Makes a call whose listener answers once, waits for the answer: {code, data}. */
    protected static Object[] await(java.util.function.Function<java.util.function.BiConsumer<Integer, Object>, Integer> call) throws InterruptedException {
        // The answer is set on a callback thread and read here, hence the AtomicReference; the
        // call itself must return 0 before any waiting starts.
        java.util.concurrent.atomic.AtomicReference<Object[]> answer = new java.util.concurrent.atomic.AtomicReference<>();
        assertEquals(0, (int) call.apply((code, data) -> answer.set(new Object[]{code, data})));
        waitFor("the answer", () -> answer.get() != null);
        return answer.get();
    }

    protected static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // Delegates the polling to ExampleApp.waitFor, with what naming the awaited condition.
        ExampleApp.waitFor(what, done);
    }
}
