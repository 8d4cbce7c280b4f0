package com.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.im.imlogic.IMMsg;
import com.im.imlogic.LVIMSDK;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import example.ExampleApp;
import standin.IMService;

/** Start, log in and out, kicks, and messages that waited while offline. */
public class SessionTest extends SdkTestBase {

    @Test
    public void initializeStartsTheWorkAndDispatchThreads() throws Exception {
        assertEquals(0, init());
        // Init starts the work thread, and mWorkState turning to 1 marks its loop as running.
        assertTrue(sdk.mWorkThread.isAlive());
        waitFor("the work loop", () -> sdk.mWorkState.get() == 1);
        // A second initialize on a running SDK is refused with -4.
        assertEquals(-4, sdk.initialize(RuntimeEnvironment.getApplication()));
        assertEquals(0, sdk.stop(5000));
        assertEquals(0, sdk.start());
        waitFor("the work loop again", () -> sdk.mWorkState.get() == 1);
        // After release, sharedInstance yields an SDK that can be initialised again.
        sdk.release();
        sdk = LVIMSDK.sharedInstance();
        assertEquals(0, init());
    }

    @Test
    public void initializeRefusesNoAppAndAConfigThatDoesNotDecrypt() {
        // A null context gives -1; a wrong passphrase or a config that is not hex both give -2.
        assertEquals(-1, sdk.initWithAppId(null, ExampleApp.PASSPHRASE, ExampleApp.appConfig(url)));
        assertEquals(-2, sdk.initWithAppId(RuntimeEnvironment.getApplication(), "another passphrase", ExampleApp.appConfig(url)));
        assertEquals(-2, sdk.initWithAppId(RuntimeEnvironment.getApplication(), ExampleApp.PASSPHRASE, "not hex"));
        // A refused init leaves no work thread behind.
        assertEquals(null, sdk.mWorkThread);
    }

    @Test
    public void loginAsksForTheTokenThenConnectsAndAuthenticates() throws Exception {
        assertEquals(0, init());
        assertEquals(-1, sdk.login("", "US", 0));
        String alice = user("alice");
        loginAs(alice);
        // Login first fetches a token, then connects, then authenticates, in that order.
        assertEquals(Arrays.asList("token", "connected", "auth"), events);
        assertTrue(sdk.isConnected() && sdk.isAuthed());
        // A second login while one user is logged in is refused with -6.
        assertEquals(-6, sdk.login(user("bob"), "US", 0));
        assertEquals(0, sdk.logout());
        assertEquals(null, sdk.getUserID());
        assertTrue(!sdk.isConnected());
    }

    @Test
    public void aLoginOfTheSameUserElsewhereKicksThisOne() throws Exception {
        assertEquals(0, init());
        String alice = user("alice");
        loginAs(alice);
        // Connecting as alice from another device makes the service kick this session, which
        // clears the user id.
        IMService.connect(IMService.port(), ExampleApp.APP_ID, alice, IMService.issueToken(ExampleApp.APP_ID, alice), "other-device");
        waitFor("kick", () -> events.contains("kicked"));
        assertEquals(null, sdk.getUserID());

        loginAs(alice);
        // With no event listener the kick must still log out without stopping the work thread.
        sdk.setEventListener(null);
        IMService.connect(IMService.port(), ExampleApp.APP_ID, alice, IMService.issueToken(ExampleApp.APP_ID, alice), "third-device");
        waitFor("a kick with no event listener", () -> sdk.getUserID() == null);
        Thread.sleep(300);
        assertTrue(sdk.mWorkThread.isAlive());
    }

    @Test
    public void messagesSentWhileOfflineArriveThroughTheUnreadQuery() throws Exception {
        assertEquals(0, init());
        String alice = user("alice");
        String carol = user("carol");
        loginAs(alice);
        assertEquals(0, sdk.sendMessage(IMMsg.buildTextPrivateMessage(carol, "text", "while you were out", null, null, null, null, null), null, null));
        // Waits until the service holds the message as unread for carol before alice logs out.
        waitFor("the service to keep it", () -> IMService.unreadCount(carol) == 1);
        sdk.logout();
        loginAs(carol);
        waitFor("the waiting message", () -> received.size() == 1);
        assertEquals(alice, received.get(0).fromID);
        assertEquals("while you were out", received.get(0).getMsgContent());
        // Carol's login both delivers the stored message and clears her unread count on the
        // service.
        assertEquals(0, IMService.unreadCount(carol));
    }
}
