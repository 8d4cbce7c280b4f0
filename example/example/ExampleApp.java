/*
 * Drives the SDK from a single test thread. run encrypts a config naming the service URL, then
 * registers the event, receive and report listeners. Next it initializes the SDK and logs alice
 * in, and waits for its two sends and one receipt. It then passes the received message to tour,
 * which works through each SDK area in turn and uses that message for a read ack. Asynchronous
 * steps block through await or waitFor, which idle Robolectric's main looper so callbacks posted
 * there can run. Listeners and the test thread share state only through atomics, an
 * AtomicReference and a CopyOnWriteArrayList.
 */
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

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.im.imcore.IMCore;
import com.im.imcore.IMDB;
import com.im.imhttp.IMHttpHelper;
import com.im.imhttp.IMHttpRequest;
import com.im.imlogic.IMBaseHelper;
import com.im.imlogic.IMRoomState;
import com.im.imlogic.LVIMAudioMessage;
import com.im.imlogic.LVIMChatroomManager;
import com.im.imlogic.LVIMEnumDefine;
import com.im.imlogic.LVIMGroup;
import com.im.imlogic.LVIMGroupManager;
import com.im.imlogic.LVIMImageMessage;
import com.im.imlogic.LVIMMediaMessage;
import com.im.imlogic.LVIMMsgManager;
import com.im.imlogic.LVIMSession;
import com.im.imlogic.LVIMUser;
import com.im.imlogic.LVIMVideoMessage;
import com.im.imtools.IMDebuger;
import com.im.imtools.IMDnsManager;
import com.im.imtools.IMPingTest;

import org.robolectric.shadows.ShadowNetworkInfo;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import javax.imageio.ImageIO;

import standin.IMService;
import standin.MediaDevice;

/**
 * An app that brings the SDK up against the IM service stand-in, logs a user in, sends
 * two messages, receives one, takes a tour of the SDK's other parts, and logs out. Run
 * by Robolectric, which stands in for Android.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
    /**
     * APP_ID goes into the encrypted config and into each token the service issues. PASSPHRASE
     * encrypts the config in appConfig and is also given to initWithAppId together with that
     * config, so the two uses must hold the same value.
     */
    public static final String APP_ID = "demo-app";
    public static final String PASSPHRASE = "demo-passphrase";

    /** Idles the main looper, as the app's main thread would, until done or 20 s pass. */
    public static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // The deadline is fixed once, before the first check. The condition is tested before each
        // idle, so a condition that is already true returns at once without idling.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Robolectric queues main-thread work instead of running it, and idling runs what is
            // queued, so SDK callbacks posted to the main looper fire here on the test thread. The
            // 20 ms sleep gives the SDK's own threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Makes a call whose listener answers once, and waits for the answer: {code, data}. */
    static Object[] await(Function<BiConsumer<Integer, Object>, Integer> call) throws InterruptedException {
        // The call is handed a BiConsumer that stores {code, data}, and it returns the SDK's
        // immediate result. A later answer overwrites an earlier one, and whichever is stored when
        // polling stops is returned.
        AtomicReference<Object[]> answer = new AtomicReference<>();
        int code = call.apply((c, data) -> answer.set(new Object[]{c, data}));
        // A nonzero immediate code is returned at once, paired with a marker string, without
        // waiting for the listener. Callers that wrap void methods return 0 themselves, so those
        // calls always wait.
        if (code != 0) {
            return new Object[]{code, "refused at once"};
        }
        waitFor("an answer", () -> answer.get() != null);
        return answer.get();
    }

    /**
     * Formats an await result as "code N, data". An LVIMGroup shows its id, name, admin and topic,
     * and a non-empty list of LVIMUser shows "uid(nickname)" pairs. Any other data uses its
     * toString, so an empty list prints as "[]", and null data leaves just "code N".
     */
    static String show(Object[] answer) {
        Object data = answer[1];
        if (data instanceof LVIMGroup) {
            LVIMGroup g = (LVIMGroup) data;
            data = "group " + g.gid + " '" + g.name + "' admin " + g.admin + " topic " + g.topic;
        } else if (data instanceof List && !((List<?>) data).isEmpty() && ((List<?>) data).get(0) instanceof LVIMUser) {
            StringBuilder sb = new StringBuilder();
            for (Object u : (List<?>) data) {
                sb.append(((LVIMUser) u).uid).append('(').append(((LVIMUser) u).nickname).append(") ");
            }
            data = sb.toString().trim();
        }
        return "code " + answer[0] + (data == null ? "" : ", " + data);
    }

    /**
     * Adapts the SDK's upload callback for await: progress is ignored, and completion answers with
     * the error code and no data.
     */
    static IMBridger.IMUploadLintener uploadListener(BiConsumer<Integer, Object> l) {
        return new IMBridger.IMUploadLintener() {
            public void onProgress(double progress) { }
            public void onComplete(int errorCode) { l.accept(errorCode, null); }
        };
    }

    /** What a receiver gets of a media message: its kind and its extend3. */
    static IMMsg onTheWire(IMMsg msg) {
        // Only cmdType and extend3 are copied into a fresh IMMsg. The receiver side that
        // mediaMessageWithIMMessahe rebuilds from it therefore gets nothing else of the sender's
        // message, such as its local file paths.
        IMMsg wire = new IMMsg();
        wire.cmdType = msg.cmdType;
        wire.extend3 = msg.extend3;
        return wire;
    }

    /** The SDK's other parts, one after the other, for the logged-in user alice. */
    static void tour(LVIMSDK sdk, Application app, IMMsg received) throws Exception {
        // The returned base URL is used further down for the echo endpoint in the HTTP message and
        // the debug HTTP command.
        String service = IMService.start();

        // local store
        LVIMMsgManager mm = sdk.getMsgManager();
        IMMsg draft = IMMsg.buildTextPrivateMessage("bob", "text", "a draft", null, null, null, null, null);
        // The draft is written straight into the store with state SENDING and is never sent. The
        // local history query below prints each stored message for bob with its send state.
        draft.send_state = IMMsg.LVIM_MESSAGE_SEND_STATE.LVIM_MESSAGE_SENDING;
        System.out.println("store insert: dbid " + mm.insertMessage(3, draft));
        List<IMMsg> local = new ArrayList<>();
        mm.queryLocalPrivateHistoryMessage("bob", 0, 10, true, local);
        for (IMMsg m : local) {
            System.out.println("local with bob: " + m.getMsgContent() + " (" + m.send_state + ")");
        }
        List<LVIMSession> sessions = new ArrayList<>();
        // Sessions are read directly from IMDB rather than through the message manager, and each
        // prints its last message and unread count.
        IMDB.querySessionList(0, "alice", sessions);
        for (LVIMSession session : sessions) {
            System.out.println("session: last '" + session.getLastMsg().getMsgContent() + "', unread " + session.getUnreadCount());
        }

        // remote history
        Object[] history = await(l -> mm.queryRemoteSessionMessage("bob", 0, 10, 0, (code, sub, queue, items) -> l.accept(code, items)));
        for (Object m : (List<?>) history[1]) {
            System.out.println("remote with bob: " + ((IMMsg) m).getMsgContent() + ", sequence " + ((IMMsg) m).sequence);
        }

        // groups
        LVIMGroupManager gm = sdk.getGroupManager();
        // Group calls take a three-argument listener whose last argument is the group or member
        // list that show formats.
        System.out.println("group create: " + show(await(l -> gm.createGroup("friends", "Friends", "Al", null, (c, s, d) -> l.accept(c, d)))));
        // bob is added through IMService, not through alice's SDK, before the rename, topic and
        // member-list calls.
        IMService.joinGroup("bob", "friends", "Bo");
        System.out.println("group rename: " + show(await(l -> gm.updateGroupName("friends", "Old friends", null, (c, s, d) -> l.accept(c, d)))));
        System.out.println("group topic: " + show(await(l -> gm.editGroupTopic("friends", "Saturday", null, (c, s, d) -> l.accept(c, d)))));
        System.out.println("group info: " + show(await(l -> gm.getGroupInfo("friends", null, (c, s, d) -> l.accept(c, d)))));
        System.out.println("group members: " + show(await(l -> gm.getGroupUserList("friends", 1, 10, null, (c, s, d) -> l.accept(c, d)))));
        // With a null listener nothing is awaited. The printed value is the immediate return code
        // for this 40-character group id.
        System.out.println("bad gid: code " + gm.getGroupInfo("a-group-id-longer-than-thirty-five-chars", null, null));

        // chatrooms
        LVIMChatroomManager cm = sdk.getChatroomManager();
        // The five-argument room listener passes on only its code, so show prints just "code N".
        System.out.println("create room: " + show(await(l -> cm.createChatRoom("lobby", null, (c, s, e, m, x) -> l.accept(c, null)))));
        System.out.println("room data: " + show(await(l -> cm.chatroomData("lobby", LVIMEnumDefine.LVIM_ROOM_DATA_ADD, "topic", "news", null, (c, s, d) -> l.accept(c, d)))));
        IMService.joinRoom("bob", "lobby");
        AtomicReference<String> roomMessage = new AtomicReference<>();
        // This handler stores one line for the wait below. Until a room message arrives, waitFor
        // keeps idling the looper.
        sdk.setChatroomReceiveMessageListener(new IMBridger.IMReceiveMessageListener() {
            public boolean onIMReceiveMessageFilter(int o, int c, int s, int d, String f, String t, String r, byte[] m, int q, int v, int qos, int e) { return false; }
            public int onIMReceiveMessageHandler(String tid, IMMsg msg, int queueSize, int version, int qos, int expires) {
                roomMessage.set(msg.fromID + " in " + msg.toID + ": " + msg.getMsgContent());
                return 0;
            }
            public void onIMMessageReadedAcks(long[] array) { }
        });
        IMService.send("bob", IMService.json("to", "lobby", "type", 20, "subType", 80, "extend1", "text", "content", "hello room"));
        waitFor("the room message", () -> roomMessage.get() != null);
        System.out.println("room message from " + roomMessage.get());
        IMRoomState room = cm.getCurrentRoomState();
        System.out.println("room state: " + room.rid + ", " + room.memberCount + " member(s)");

        // blacklist and read acks
        System.out.println("black carol: " + show(await(l -> sdk.updatePrivateMessageBlack("carol", true, null, (c, s, e, m, x) -> l.accept(c, null)))));
        System.out.println("blacklist: " + show(await(l -> sdk.getPrivateMessageBlack(0, null, (c, s, d) -> l.accept(c, d)))));
        System.out.println("carol's message: code " + IMService.sendToUser("carol", "alice", 17, 0, "text", "hi").get("code"));
        // The ack names the message alice received in run, passed both as a one-element list and
        // by its sender's id.
        System.out.println("read ack of smsgid " + received.smsgid + ": " + show(await(l -> mm.sendPrivateMessageReadedAck(
                Arrays.asList(received), received.fromID, null, (c, s, e, m, x) -> l.accept(c, null)))));

        // media
        File dir = app.getCacheDir();
        File photo = new File(dir, "photo.png");
        // A freshly allocated TYPE_INT_RGB image has all-zero, black pixels, and it is written out
        // as a 1600x1200 PNG.
        BufferedImage image = new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(image, "png", photo);
        LVIMImageMessage img = LVIMImageMessage.buildImagePrivateRequest("bob", "image", photo.getPath(), false, "a photo", 1, null);
        img.send_state = IMMsg.LVIM_MESSAGE_SEND_STATE.LVIM_MESSAGE_SENDING;
        // Both sizes are the ones the SDK worked out when building the message, before any upload.
        System.out.println("image " + img.getImageSize().getWidth() + "x" + img.getImageSize().getHeight() + ", thumbnail "
                + img.getThumbnailImageSize().getWidth() + "x" + img.getThumbnailImageSize().getHeight());
        // The bytes are read from the message's own image file, which need not be photo.png, and
        // kept to compare with the download.
        byte[] scaled = Files.readAllBytes(new File(img.getImageFile().getLocalPath()).toPath());
        System.out.println("image upload: " + show(await(l -> { img.uploadFiles(uploadListener(l)); return 0; })) + ", key " + img.getImageFile().getKey());
        // Deleting the uploaded file means that, if the receiver maps to the same local path, the
        // comparison can only read what the download wrote.
        new File(img.getImageFile().getLocalPath()).delete();
        // The receiver's message is rebuilt from cmdType and extend3 only, so the download has
        // nothing else of the sender's message to work from.
        LVIMImageMessage got = (LVIMImageMessage) LVIMMediaMessage.mediaMessageWithIMMessahe(onTheWire(img));
        System.out.println("image download: " + show(await(l -> { got.downloadImage(c -> l.accept(c, null)); return 0; }))
                + ", same bytes " + Arrays.equals(scaled, Files.readAllBytes(new File(got.getImageFile().getLocalPath()).toPath())));

        File voice = new File(dir, "voice.wav");
        // Builds a 44-byte PCM WAV header followed by 16000 zero bytes: one channel, 8000 samples
        // a second, 8 bits a sample. That is 8000 bytes a second, so 2 s of silence. The RIFF size
        // is the file length minus 8: 44 + 16000 - 8 = 36 + 16000.
        ByteBuffer wav = ByteBuffer.allocate(44 + 16000).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + 16000).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(16000);
        Files.write(voice.toPath(), wav.array());
        LVIMAudioMessage audio = LVIMAudioMessage.buildAudioPrivateRequest("bob", "audio", voice.getPath(), "a voice note", null);
        audio.send_state = IMMsg.LVIM_MESSAGE_SEND_STATE.LVIM_MESSAGE_SENDING;
        // getDuration is the SDK's own reading of the file, printed before the upload starts.
        System.out.println("audio of " + audio.getDuration() + " ms, upload: " + show(await(l -> { audio.uploadFiles(uploadListener(l)); return 0; }))
                + ", key " + audio.getAudioFile().getKey());

        LVIMAudioMessage heard = (LVIMAudioMessage) LVIMMediaMessage.mediaMessageWithIMMessahe(onTheWire(audio));
        // The receiver's local file is deleted before the download, so the bytes compared with
        // voice.wav are the downloaded ones.
        new File(heard.getAudioFile().getLocalPath()).delete();
        System.out.println("audio download: " + show(await(l -> { heard.downloadAudio(c -> l.accept(c, null)); return 0; }))
                + ", same bytes " + Arrays.equals(Files.readAllBytes(voice.toPath()), Files.readAllBytes(new File(heard.getAudioFile().getLocalPath()).toPath())));

        File clip = new File(dir, "clip.mp4");
        MediaDevice.recordClip(clip, 120, 1440, 3);
        LVIMVideoMessage video = LVIMVideoMessage.buildVideoPrivateRequest("bob", "video", clip.getPath(), "a clip", null);
        video.send_state = IMMsg.LVIM_MESSAGE_SEND_STATE.LVIM_MESSAGE_SENDING;
        System.out.println("video " + video.getVideoSize().getWidth() + "x" + video.getVideoSize().getHeight() + ", first frame "
                + video.getImageSize().getWidth() + "x" + video.getImageSize().getHeight());
        // transVideo answers with a code and a path, and the path becomes the shown data. The
        // video size is printed again afterwards because resampling may change it.
        Object[] resampled = await(l -> { video.transVideo((c, path) -> l.accept(c, path)); return 0; });
        System.out.println("video resampled: " + show(resampled) + ", now " + video.getVideoSize().getWidth() + "x" + video.getVideoSize().getHeight());
        // The resampled file is read before the upload because the download is compared against
        // these bytes.
        byte[] resampledBytes = Files.readAllBytes(new File(video.getVideoFile().getLocalPath()).toPath());
        System.out.println("video upload: " + show(await(l -> { video.uploadFiles(uploadListener(l)); return 0; })) + ", key " + video.getVideoFile().getKey());
        LVIMVideoMessage seen = (LVIMVideoMessage) LVIMMediaMessage.mediaMessageWithIMMessahe(onTheWire(video));
        // As with audio, the receiver's local file is removed first, so the comparison reads the
        // downloaded copy.
        new File(seen.getVideoFile().getLocalPath()).delete();
        System.out.println("video download: " + show(await(l -> { seen.downloadVideo(c -> l.accept(c, null)); return 0; }))
                + ", same bytes " + Arrays.equals(resampledBytes, Files.readAllBytes(new File(seen.getVideoFile().getLocalPath()).toPath())));

        // push token, debug token
        System.out.println("push token: " + show(await(l -> sdk.uploadPushToken("push-token-1", (c, msg) -> l.accept(c, msg)))));
        // Debug is enabled only around the token request and disabled again right after it.
        sdk.setDebugEnableState(true);
        Object[] token = await(l -> {
            // The separate success and failure methods are folded into code 0 with the token, or
            // -1 with the exception message.
            sdk.requestDebugToken(new LVIMSDK.RequestDebugTokenListener() {
                public void onSucceed(String t) { l.accept(0, "token " + t); }
                public void onFailed(Exception ex) { l.accept(-1, ex.getMessage()); }
            });
            return 0;
        });
        System.out.println("debug token: " + show(token));
        sdk.setDebugEnableState(false);

        // HTTP message through the IM connection
        Object[] http = await(l -> sdk.sendHttpMessage(service + "/api/rest/echo?q=1", "GET", null, null, 2000, 2000, null,
                (c, s, e, m, x) -> l.accept(c, "HTTP " + m.httpResponseCode + " " + m.responseContent)));
        System.out.println("HTTP message: " + show(http));

        // remote debug commands
        List<String> debug = new CopyOnWriteArrayList<>();
        // mReportListener is a static field, so this listener replaces any earlier one for the
        // whole process.
        IMDebuger.mReportListener = new IMDebuger.IMDebugReportListener() {
            public void onIMReportDnsResult(boolean ok, IMDebuger.IMDebugContext c, String r, String d, String t, String[] ips, long ms) { debug.add("DNS " + d + " -> " + ips[0]); }
            public void onIMReportPingResult(boolean ok, IMDebuger.IMDebugContext c, IMPingTest.CMPingContext p) { debug.add("PING " + p.ip + " " + p.received + "/" + p.count); }
            public void onIMReportHttpRequest(boolean ok, IMDebuger.IMDebugContext c, IMHttpRequest.CMHttpMonitorData d) { debug.add("HTTP " + d.url + " " + d.responseCode); }
        };
        String[] commands = {"{\"cmd\":\"DNS_TEST\",\"data\":{\"host\":\"localhost\"}}", "{\"cmd\":\"PING_HOST\",\"data\":{\"host\":\"127.0.0.1\"}}",
                "{\"cmd\":\"HTTP_REQUEST\",\"data\":{\"url\":\"" + service + "/api/rest/echo\",\"method\":\"GET\"}}"};
        // Each command reaches alice as a message from ops. The wait below expects exactly one
        // report per command, three in all.
        for (String command : commands) {
            IMService.sendToUser("ops", "alice", 40, 101, "debug", command);
        }
        waitFor("three debug reports", () -> debug.size() == 3);
        for (String line : debug) {
            System.out.println("debug report: " + line);
        }

        // remote log upload, connection recording
        int uploads = IMService.logUploads.size();
        IMService.sendToUser("ops", "alice", 40, 100, "log", "{\"appArgs\":\"today\"}");
        waitFor("the log upload", () -> IMService.logUploads.size() > uploads);
        System.out.println("the service received a log zip of " + IMService.logUploads.get(uploads).getValue().length + " bytes");
        // Recording is allowed before the record command arrives. The wait then polls IMBaseHelper
        // until a config has been saved.
        sdk.setAllowRecordConnectionInfo(true);
        IMService.sendToUser("ops", "alice", 40, 102, "record", "{\"extend\":\"60\"}");
        waitFor("the record config", () -> IMBaseHelper.getInstance().getRecordConnectConfig() != null);
        System.out.println("record config saved: " + IMBaseHelper.getInstance().getRecordConnectConfig() + " (the next start records and uploads)");
        new File(IMBaseHelper.getInstance().getRecordConnectStateConfigPath()).delete();

        // a network change, settings, tools
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The ConnectivityManager shadow now reports a connected Wi-Fi network, and the broadcast
        // announces the change to registered receivers.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The waits come in this order because alice is still authed from before. Waiting for
        // isAuthed first would end at once, before the reconnect.
        waitFor("the connection to drop", () -> !sdk.isConnected());
        waitFor("the connection on wifi", sdk::isAuthed);
        System.out.println("reconnected on wifi: " + sdk.isConnected());
        System.out.println("monitor config in the core: " + IMCore.getIMMonitorConfig());
        // With groups off, getGroupInfo is called with no listener and its immediate code is
        // printed. Groups are turned back on afterwards.
        sdk.setGroupEnableState(false);
        System.out.println("groups off, group info: code " + gm.getGroupInfo("friends", null, null));
        sdk.setGroupEnableState(true);
        System.out.println("DNS localhost: " + IMDnsManager.parse("localhost"));
    }

    /** The app config naming the service at url, encrypted with PASSPHRASE, as hex. */
    public static String appConfig(String url) {
        // The JSON has LVConfigInfo's shape. It is AES-CBC encrypted with PKCS7 padding under
        // PASSPHRASE and hex-encoded, which is the form initWithAppId receives below.
        String config = "{\"im\":{\"app_id\":\"" + APP_ID + "\",\"app_key\":\"demo-key\",\"url\":\"" + url + "\"}}";
        return IMHttpHelper.hex(LVConfigUtil.encryptAes(config.getBytes(StandardCharsets.UTF_8), "AES", "AES/CBC/PKCS7Padding", PASSPHRASE));
    }

    @Test
    public void run() throws Exception {
        // The service starts first because its URL goes into the config.
        String hexConfig = appConfig(IMService.start());

        Application app = RuntimeEnvironment.getApplication();
        LVIMSDK sdk = LVIMSDK.sharedInstance();
        // events counts onIMConnected and onIMAuthSucceed, so reaching 2 means one connect and one
        // auth. sent and received count callbacks for the wait after the two sends.
        AtomicInteger events = new AtomicInteger();
        AtomicInteger received = new AtomicInteger();
        AtomicInteger sent = new AtomicInteger();
        AtomicReference<IMMsg> lastReceived = new AtomicReference<>();

        // All listeners are set before initWithAppId and login, so the first connect and auth
        // events reach them.
        sdk.setEventListener(new IMBridger.IMModuleEventListener() {
            public void onIMConnected(Object param) { System.out.println("event: connected"); events.incrementAndGet(); }
            public void onIMLosted() { System.out.println("event: lost"); }
            public void onQueryIMToken() {
                // the app's own server issues the user's IM token
                String token = IMService.issueToken(APP_ID, sdk.getUserID());
                System.out.println("event: token requested for " + sdk.getUserID());
                // The token goes back at once through setIMToken, under the SDK's current user id.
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
            public int onIMReceiveMessageHandler(String tid, IMMsg msg, int queueSize, int version, int qos, int expires) {
                System.out.println("received from " + msg.fromID + ": " + msg.getMsgContent());
                // lastReceived holds the latest message, which tour later acknowledges as read.
                lastReceived.set(msg);
                received.incrementAndGet();
                return 0;
            }
            public void onIMMessageReadedAcks(long[] array) { System.out.println("read acks for " + Arrays.toString(array)); }
        });

        sdk.setReportListener(new IMBridger.IMReportListener() {
            public void onIMReportConnectState(IMBridger.IMReportConnState s) {
                System.out.println("connect report: " + s.host + ":" + s.port + " in " + s.full_delay + " ms");
            }
            public void onIMReportMessageState(Map<String, String> s) { System.out.println("message report: " + s); }
        });

        // The results of initWithAppId and login are printed, not checked. Success shows up only
        // through the event counter.
        System.out.println("initialize: " + sdk.initWithAppId(app, PASSPHRASE, hexConfig));
        System.out.println("login: " + sdk.login("alice", "US", 0));
        waitFor("connected and authed", () -> events.get() == 2);

        // One listener serves both sends and counts their callbacks.
        IMBridger.IMSendMessageListener onSent = (code, sub, extend, msg, ctx) -> {
            System.out.println("sent to " + msg.toID + ": code " + code + ", smsgid " + msg.smsgid + ", state " + msg.send_state);
            sent.incrementAndGet();
        };
        sdk.sendMessage(IMMsg.buildTextPrivateMessage("alice", "text", "hello me", null, null, null, null, null), null, onSent);
        sdk.sendMessage(IMMsg.buildTextPrivateMessage("bob", "text", "hello bob", null, null, null, null, null), null, onSent);
        // Both sends must call back and one message must arrive before tour runs, because tour
        // acks that message.
        waitFor("two send callbacks and one message", () -> sent.get() == 2 && received.get() == 1);

        tour(sdk, app, lastReceived.get());

        System.out.println("logout: " + sdk.logout());
        sdk.release();
    }
}
