/*
 * Tests the settings and the helper tools the SDK relies on: config flags, AES config sealing, the
 * DNS cache, the zip writer, message parsing and local file paths, and the URL normalisation
 * behind request state reports. Tests needing SDK state call init first; the crypto, DNS and zip
 * tests use the tools directly.
 */
package com.im;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.im.configManager.LVConfigUtil;
import com.im.imcore.IMBridger;
import com.im.imhttp.IMHttpHelper;
import com.im.imlogic.IMBaseHelper;
import com.im.imlogic.IMConfig;
import com.im.imlogic.IMMsg;
import com.im.imlogic.IMZFile;
import com.im.imlogic.LVIMFileContent;
import com.im.imlogic.LVIMFileUtils;
import com.im.imlogic.utils.LvImLogs;
import com.im.imtools.IMDnsManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipFile;

/** Settings, and the tools the SDK rests on. */
public class ToolsTest extends SdkTestBase {

    @Test
    public void settingsTakeEffectInTheNextCallThatReadsThem() throws Exception {
        assertEquals(0, init());
        sdk.setDebugEnableState(true);
        assertTrue(sdk.isDebugMode());
        // Turning debug mode on also turns on logging, and the log visibility setting turns it off
        // again.
        assertTrue(LvImLogs.willLog);
        sdk.setLogVisibleState(false);
        assertFalse(LvImLogs.willLog);
        sdk.setAllowRecordConnectionInfo(true);
        assertTrue(sdk.allowRecordConnectionInfo());
        sdk.setGroupEnableState(false);
        IMConfig config = sdk.getConfig();
        assertFalse(config.mIsGroupEnabled);
        // Clearing this field on the returned config does not change isPrivateEnabled, which the
        // test expects to stay true.
        config.mIsPrivateEnabled = false;
        assertTrue(sdk.isPrivateEnabled());
        // With groups disabled, getGroupInfo returns 6 before login and 3 after it.
        assertEquals(6, sdk.getGroupManager().getGroupInfo("g1", null, null));
        loginAs(user("alice"));
        assertEquals(3, sdk.getGroupManager().getGroupInfo("g1", null, null));
    }

    @Test
    public void theAppConfigRoundTripsThroughAesAndHex() throws Exception {
        byte[] plain = "{\"im\":{\"app_id\":\"a\"}}".getBytes(StandardCharsets.UTF_8);
        // Seals the JSON with AES/CBC/PKCS7Padding under the same key string used for decryption.
        byte[] sealed = LVConfigUtil.encryptAes(plain, "AES", "AES/CBC/PKCS7Padding", "key");
        assertArrayEquals(plain, LVConfigUtil.decryptAes(sealed, "AES", "AES/CBC/PKCS7Padding", "key"));
        assertEquals("a", LVConfigUtil.readAesFile("key", IMHttpHelper.hex(sealed)).getJSONObject("im").getString("app_id"));
        // The wrong key yields null rather than an exception.
        assertNull(LVConfigUtil.readAesFile("other key", IMHttpHelper.hex(sealed)));
        // "0g" is not valid hex, so reading fails with null.
        assertNull(LVConfigUtil.readAesFile("key", "0g"));
    }

    @Test
    public void dnsAnswersAreCachedUntilTheyExpire() throws Exception {
        InetAddress[] ips = IMDnsManager.lookup("localhost", 80, 2000);
        assertTrue(ips.length > 0);
        // The cache hands back the very same array object, showing the second lookup is served
        // from the cache.
        assertSame(ips, IMDnsManager.getCache("localhost", 80, 2000).ips);
        assertSame(ips, IMDnsManager.lookup("localhost", 80, 2000));
        // Sleeps past the 2000 ms passed to lookup so the entry has expired.
        Thread.sleep(2100);
        assertNull(IMDnsManager.getCache("localhost", 80, 2000));
        assertNull(IMDnsManager.lookup("", 80, 2000));
    }

    @Test
    public void zipFilesTakeFilesAndFoldersAndReportErrors() throws Exception {
        File dir = Files.createTempDirectory("zf").toFile();
        new File(dir, "logs/sub").mkdirs();
        Files.write(new File(dir, "logs/a.log").toPath(), "a".getBytes());
        Files.write(new File(dir, "logs/sub/b.log").toPath(), "b".getBytes());
        String zip = new File(dir, "out.zip").getPath();
        IMZFile z = new IMZFile();
        assertEquals(-1, z.open(null, true));
        // Opening the same IMZFile a second time while open is refused with -2.
        assertEquals(0, z.open(zip, true));
        assertEquals(-2, z.open(zip, true));
        // A folder that does not exist under the base path gives -10.
        assertEquals(-10, z.addPath(dir.getPath() + "/", "missing", "x", 1));
        // Adding the logs folder takes its subfolder too, keeping paths relative to the base.
        assertEquals(0, z.addPath(dir.getPath() + "/", "logs", "logs", 1));
        z.close();
        try (ZipFile read = new ZipFile(zip)) {
            assertEquals("a", new String(read.getInputStream(read.getEntry("logs/a.log")).readAllBytes()));
            assertNotNull(read.getEntry("logs/sub/b.log"));
        }
        // Opening the existing zip with false is expected to give -10.
        assertEquals(-10, new IMZFile().open(zip, false));
    }

    @Test
    public void messagesReadTheServiceJsonKeysAndFileKeysMapToOnePath() throws Exception {
        assertEquals(0, init());
        // Service JSON keys map to fields: cMsgId to cmsgid, msgId to smsgid, and extend1 to the
        // message type.
        IMMsg msg = IMMsg.fromJsonObject(new JSONObject("{\"type\":17,\"subType\":0,\"from\":\"bob\",\"to\":\"alice\",\"cMsgId\":5,"
                + "\"msgId\":6,\"sequence\":7,\"content\":\"hi\",\"extend1\":\"text\",\"extend4\":\"four\"}"));
        assertEquals("bob alice 5 6 7 hi text four", msg.fromID + " " + msg.toID + " " + msg.cmsgid + " " + msg.smsgid + " "
                + msg.sequence + " " + msg.getMsgContent() + " " + msg.getMsgType() + " " + new String(msg.extend4));
        assertEquals(IMMsg.LVIM_MESSAGE_SEND_STATE.LVIM_MESSAGE_RECEIVED_READ, msg.send_state);
        // An empty recipient makes the builder return null.
        assertNull(IMMsg.buildTextPrivateMessage("", "text", "hi", null, null, null, null, null));
        assertEquals(2, IMMsg.buildGroupMessage(0, "g", "t", "c", null, null, null).tableDBType());

        LVIMFileContent a = new LVIMFileContent("key-1", 1, "jpg");
        String path = LVIMFileUtils.localPathWithFileContent(a);
        // The path depends on the key and extension, not on the second argument, so both contents
        // share one file.
        assertEquals(path, LVIMFileUtils.localPathWithFileContent(new LVIMFileContent("key-1", 2, "jpg")));
        assertTrue(path.startsWith(IMBaseHelper.getInstance().getCachePath()) && path.endsWith(".jpg"));
    }

    @Test
    public void aRequestStateIsNamedByTheCrcOfItsNormalisedUrl() throws Exception {
        assertEquals(0, init());
        IMBridger.IMReportMessageState state = new IMBridger.IMReportMessageState();
        state.begin("login", "HTTP://Example.COM/api?x=1");
        // Scheme and host are lower-cased, port 80 is added and the query is dropped before
        // hashing.
        assertEquals("http://example.com:80/api", state.url);
        // The request id is the CRC32 of that normalised URL.
        assertEquals(IMBaseHelper.getStringCRC32("http://example.com:80/api"), state.rid);
        state.end(200, 0, 0, true);
        assertTrue(state.isReported);
        IMBridger.IMReportMessageState none = new IMBridger.IMReportMessageState();
        none.begin("bad", "not a url");
        // An unparseable URL leaves the state unstarted, with timestamp 0.
        assertEquals(0, none.timestamp);
        assertTrue(new String(Files.readAllBytes(new File(IMBaseHelper.getInstance().getLogPath(), "imcore.log").toPath()))
                .contains("IM_REPORT_MONITOR_STATE(" + state.rid));
    }
}
