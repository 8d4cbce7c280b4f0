package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.im.configManager.LVConfigUtil;
import com.im.imcore.IMBridger;
import com.im.imlogic.IMMsg;
import com.im.imlogic.LVIMSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import standin.IMService;

/**
 * The start: an app that brings the SDK up against the IM service stand-in, logs a user in, sends
 * two messages, receives one, and logs out. Run by Robolectric, which stands in for Android.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
    public static final String APP_ID = "demo-app";
    public static final String PASSPHRASE = "demo-passphrase";

    /** Idles the main looper, as the app's main thread would, until done or 20 s pass. */
    public static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    public static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /** The app config naming the service at url, encrypted with PASSPHRASE, as hex. */
    public static String appConfig(String url) {
        String config = "{\"im\":{\"app_id\":\"" + APP_ID + "\",\"app_key\":\"demo-key\",\"url\":\"" + url + "\"}}";
        return hex(LVConfigUtil.encryptAes(config.getBytes(StandardCharsets.UTF_8), "AES", "AES/CBC/PKCS7Padding", PASSPHRASE));
    }

    @Test
    public void run() throws Exception {
        String hexConfig = appConfig(IMService.start());

        Application app = RuntimeEnvironment.getApplication();
        LVIMSDK sdk = LVIMSDK.sharedInstance();
        AtomicInteger events = new AtomicInteger();
        AtomicInteger received = new AtomicInteger();
        AtomicInteger sent = new AtomicInteger();

        sdk.setEventListener(new IMBridger.IMModuleEventListener() {
            public void onIMConnected(Object param) { System.out.println("event: connected"); events.incrementAndGet(); }
            public void onIMLosted() { System.out.println("event: lost"); }
            public void onQueryIMToken() {
                // the app's own server issues the user's IM token
                String token = IMService.issueToken(APP_ID, sdk.getUserID());
                System.out.println("event: token requested for " + sdk.getUserID());
                sdk.setIMToken(sdk.getUserID(), token);
            }
            public void onIMUserKicked(String uid, int reason) { System.out.println("event: kicked " + reason); }
            public void onIMAuthSucceed(String userid, String token, long unreadCount) {
                System.out.println("event: auth succeeded for " + userid + ", unread " + unreadCount);
                events.incrementAndGet();
            }
            public void onIMAuthFailed(String userid, String token, int errorCode, int subErrorCode, boolean updateToken) {
                System.out.println("event: auth failed " + errorCode);
            }
            public void onIMTokenExpired(String uid, String token) { }
        });
        sdk.setGlobalReceiveMessageListener(new IMBridger.IMReceiveMessageListener() {
            public boolean onIMReceiveMessageFilter(int origin, int cmdType, int subType, int dataType, String fromID, String toID,
                                                    String responseID, byte[] msgContent, int queueSize, int version, int qos, int expires) {
                return false;
            }
            public int onIMReceiveMessageHandler(String tid, IMMsg msg, int position, int queueSize, int version, int qos) {
                System.out.println("received from " + msg.fromID + ": " + msg.getMsgContent());
                received.incrementAndGet();
                return 0;
            }
            public void onIMMessageReadedAcks(long[] array) { }
        });

        System.out.println("initialize: " + sdk.initWithAppId(app, PASSPHRASE, hexConfig));
        System.out.println("login: " + sdk.login("alice", "US", 0));
        waitFor("connected and authed", () -> events.get() == 2);

        IMBridger.IMSendMessageListener onSent = (code, sub, extend, msg, ctx) -> {
            System.out.println("sent to " + msg.toID + ": code " + code + ", smsgid " + msg.smsgid + ", state " + msg.send_state);
            sent.incrementAndGet();
        };
        sdk.sendMessage(IMMsg.buildTextPrivateMessage("alice", "text", "hello me", null, null, null, null, null), null, onSent);
        sdk.sendMessage(IMMsg.buildTextPrivateMessage("bob", "text", "hello bob", null, null, null, null, null), null, onSent);
        waitFor("two send callbacks and one message", () -> sent.get() == 2 && received.get() == 1);

        System.out.println("logout: " + sdk.logout());
        sdk.release();
    }
}
