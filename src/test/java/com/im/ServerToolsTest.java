package com.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.im.imcore.IMBridger;
import com.im.imhttp.IMHttpRequest;
import com.im.imlogic.IMBaseHelper;
import com.im.imlogic.IMMsg;
import com.im.imtools.IMDebuger;
import com.im.imtools.IMPingTest;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import standin.IMService;

/** HTTP messages, remote debug commands, log upload and connection recording. */
public class ServerToolsTest extends SdkTestBase {
    /**
     * Filled by the debug report listener on SDK threads while waitFor polls them from the test
     * thread, hence the copy-on-write lists.
     */
    private final List<String> reports = new CopyOnWriteArrayList<>();
    private final List<IMPingTest.CMPingContext> pings = new CopyOnWriteArrayList<>();
    private final List<IMHttpRequest.CMHttpMonitorData> https = new CopyOnWriteArrayList<>();

    /**
     * Replaces the static IMDebuger listener, so it holds for every later command until another
     * test replaces it. DNS results are reduced to "dns ok domain firstIp" so they can be matched
     * by prefix.
     */
    private void listenToDebugReports() {
        IMDebuger.mReportListener = new IMDebuger.IMDebugReportListener() {
            public void onIMReportDnsResult(boolean ok, IMDebuger.IMDebugContext ctx, String type, String domain, String txt, String[] ips, long cost) {
                reports.add("dns " + ok + " " + domain + " " + ips[0]);
            }
            public void onIMReportPingResult(boolean ok, IMDebuger.IMDebugContext ctx, IMPingTest.CMPingContext ping) {
                pings.add(ping);
            }
            public void onIMReportHttpRequest(boolean ok, IMDebuger.IMDebugContext ctx, IMHttpRequest.CMHttpMonitorData data) {
                https.add(data);
            }
        };
    }

    /**
     * The data argument is spliced into the JSON unquoted, so it must already be JSON text such as
     * "null" or an object literal. A deadline of 0 is what the passing commands use; a past
     * epoch-seconds value makes the SDK log the command as expired instead of running it.
     */
    private static void command(String to, String cmd, String data, long deadline) {
        IMService.sendToUser("ops", to, 40, 101, "debug", "{\"cmd\":\"" + cmd + "\",\"config\":{\"cmdid\":\"c1\",\"deadline\":" + deadline
                + "},\"data\":" + data + "}");
    }

    @Test
    public void anHttpMessageGetsTheServiceAnswer() throws Exception {
        assertEquals(0, init());
        loginAs(user("alice"));
        // sendHttpMessage is only exercised once the SDK reports HTTP messages enabled after
        // login.
        waitFor("HTTP messages on", () -> sdk.isHttpMessageEnabled() == 1);
        Map<String, String> params = new HashMap<>();
        params.put("b", "2");
        Map<String, String> headers = new HashMap<>();
        headers.put("Clientip", "forged");
        List<IMMsg> answers = new CopyOnWriteArrayList<>();
        assertEquals(0, sdk.sendHttpMessage(url + "/api/rest/echo?a=1&c=x%20y", "GET", params, headers, 2000, 2000, null,
                (code, sub, extend, msg, ctx) -> answers.add(msg)));
        waitFor("the answer", () -> answers.size() == 1);
        IMMsg answer = answers.get(0);
        assertEquals("200 200", answer.httpResponseCode + " " + answer.serviceResponseCode);
        assertTrue(answer.responseContent.contains("\"method\":\"GET\""));
        Map<String, String> seen = IMService.echoed.get(IMService.echoed.size() - 1);
        // Query and form parameters are merged and decoded: a=1 from the URL, b=2 from params, and
        // c=x%20y arrives as "x y".
        assertEquals("1 2 x y 127.0.0.1", seen.get("a") + " " + seen.get("b") + " " + seen.get("c") + " " + seen.get("Clientip"));
        // A malformed URL is refused synchronously with -10 and no callback.
        assertEquals(-10, sdk.sendHttpMessage("not a url", "GET", null, null, 1000, 1000, null, null));
    }

    @Test
    public void debugCommandsReportDnsPingAndHttpResults() throws Exception {
        listenToDebugReports();
        assertEquals(0, init());
        String alice = user("alice");
        loginAs(alice);
        // A command whose data is JSON null produces no ping report; the only ping seen later
        // comes from the next command.
        command(alice, "PING_HOST", "null", 0);
        command(alice, "DNS_TEST", "{\"host\":\"localhost\",\"record\":\"a\"}", 0);
        // The command asks for count 1 and timeout 20000, yet the report below carries 5 and
        // 10000, so those values are pinned by the assertion.
        command(alice, "PING_HOST", "{\"host\":\"127.0.0.1\",\"count\":1,\"timeout\":20000}", 0);
        // The params string covers edge cases: an empty value (e=), an empty key (=x) and a value
        // containing '=' (d=1=2).
        command(alice, "HTTP_REQUEST", "{\"url\":\"" + url + "/api/rest/echo\",\"method\":\"POST\",\"params\":\"k=v&e=&=x&d=1=2\",\"dnscache\":\"1\"}", 0);
        // Deadline ten seconds in the past, so this second DNS_TEST is expired and never reported.
        command(alice, "DNS_TEST", "{\"host\":\"localhost\"}", System.currentTimeMillis() / 1000 - 10);
        // Exactly one report of each kind is expected: one DNS (the expired one excluded), one
        // ping and one HTTP.
        waitFor("three reports", () -> reports.size() == 1 && pings.size() == 1 && https.size() == 1);
        assertTrue(reports.get(0).startsWith("dns true localhost "));
        assertEquals("127.0.0.1 5 10000", pings.get(0).ip + " " + pings.get(0).count + " " + pings.get(0).timeout);
        assertEquals(200, https.get(0).responseCode);
        assertTrue(https.get(0).dataCRC32 != 0 && https.get(0).ips.length > 0);
        Map<String, String> seen = IMService.echoed.get(IMService.echoed.size() - 1);
        // Worked parse of "k=v&e=&=x&d=1=2": k is v, e is empty (the double space), the empty key
        // is dropped so it reads null, and d keeps everything after the first '=' as 1=2.
        assertEquals("v  null 1=2 POST", seen.get("k") + " " + seen.get("e") + " " + seen.get("") + " " + seen.get("d") + " " + seen.get("method"));
        // Pause so a late report of the expired command would have time to show up before the
        // count is rechecked.
        Thread.sleep(300);
        assertEquals(1, reports.size());
        assertTrue(new String(Files.readAllBytes(new File(IMBaseHelper.getInstance().getLogPath(), "imcore.log").toPath())).contains("IM_DEBUG_MSG_EXPIRED CMD(DNS_TEST)"));
    }

    @Test
    public void aPingIsDroppedWhileFiveRun() throws Exception {
        listenToDebugReports();
        assertEquals(0, init());
        String alice = user("alice");
        loginAs(alice);
        // Sets the SDK's static running-ping counter to its maximum by reflection so the next
        // PING_HOST finds no free slot.
        java.lang.reflect.Field running = IMDebuger.class.getDeclaredField("mPingTaskTotal");
        running.setAccessible(true);
        java.util.concurrent.atomic.AtomicInteger total = (java.util.concurrent.atomic.AtomicInteger) running.get(null);
        total.set(IMDebuger.PING_TEST_TASK_MAX);
        command(alice, "PING_HOST", "{\"host\":\"127.0.0.1\"}", 0);
        File log = new File(IMBaseHelper.getInstance().getLogPath(), "imcore.log");
        // Waiting on the log line proves the command was received, so the empty ping list
        // afterwards means it was dropped, not still in transit.
        waitFor("the command", () -> {
            try {
                return new String(Files.readAllBytes(log.toPath())).contains("IM_DEBUG_MSG CMD(PING_HOST)");
            } catch (java.io.IOException e) {
                return false;
            }
        });
        Thread.sleep(300);
        assertEquals(0, pings.size());
        // With the counter cleared the same command runs, and the counter returning to 0 shows the
        // slot is given back after the ping finishes.
        total.set(0);
        command(alice, "PING_HOST", "{\"host\":\"127.0.0.1\"}", 0);
        waitFor("the ping", () -> pings.size() == 1);
        assertEquals(0, total.get());
    }

    /**
     * Returns entry names sorted so the comparison does not depend on the order the archive was
     * written in.
     */
    private static List<String> zipEntries(byte[] zip) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                names.add(e.getName());
            }
        }
        java.util.Collections.sort(names);
        return names;
    }

    @Test
    public void aLogUploadCommandSendsTheFilteredLogFolder() throws Exception {
        List<String> asked = new CopyOnWriteArrayList<>();
        // The directory filter keeps only "app" and the file filter keeps only imcore.log and
        // keep.log; the listener must be set before init.
        sdk.setUploadLogFilterListener(new IMBridger.IMUploadLogFilterListener() {
            public Map<String, String> onIMUploadLogFilterDirectory(String args) {
                asked.add(args);
                return java.util.Collections.singletonMap("app", "");
            }
            public Map<String, String> onIMUploadLogFilterFile(String args) {
                return Map.of("imcore.log", "", "keep.log", "");
            }
        });
        assertEquals(0, init());
        String alice = user("alice");
        loginAs(alice);
        File logs = new File(IMBaseHelper.getInstance().getLogPath());
        // Three files make the filters visible: app/skip.txt fails the file filter and
        // other/keep.log fails the directory filter.
        new File(logs, "app").mkdirs();
        new File(logs, "other").mkdirs();
        Files.write(new File(logs, "app/keep.log").toPath(), "k".getBytes());
        Files.write(new File(logs, "app/skip.txt").toPath(), "s".getBytes());
        Files.write(new File(logs, "other/keep.log").toPath(), "o".getBytes());
        int before = IMService.logUploads.size();
        // The upload URL carries ticket=t1, which the service records together with the userId the
        // SDK adds.
        IMService.sendToUser("ops", alice, 40, 100, "log", "{\"url\":\"" + url + "/api/rest/log/upload?ticket=t1\",\"appArgs\":\"last day\"}");
        waitFor("the upload", () -> IMService.logUploads.size() == before + 1);
        Map.Entry<Map<String, String>, byte[]> upload = IMService.logUploads.get(before);
        assertEquals("t1 " + alice, upload.getKey().get("ticket") + " " + upload.getKey().get("userId"));
        // Only app/keep.log and the root imcore.log survive both filters.
        assertEquals("[app/keep.log, imcore.log]", zipEntries(upload.getValue()).toString());
        // The appArgs text is handed to the directory filter once, unchanged.
        assertEquals("[last day]", asked.toString());
    }

    @Test
    public void aRecordCommandSavesTheConfigAndTheNextStartUploadsAfterItsTime() throws Exception {
        assertEquals(0, init());
        String alice = user("alice");
        loginAs(alice);
        // Sent before recording is allowed, so after the half-second pause no record config
        // exists.
        IMService.sendToUser("ops", alice, 40, 102, "record", "{\"extend\":\"5\"}");
        Thread.sleep(500);
        assertNull(IMBaseHelper.getInstance().getRecordConnectConfig());
        sdk.setAllowRecordConnectionInfo(true);
        // Seeds the state file with rTime -4 before the accepted commands; the non-numeric "soon"
        // extend precedes the numeric one, and the wait ends only when the saved config's rTime is
        // 1.
        Files.write(new File(IMBaseHelper.getInstance().getRecordConnectStateConfigPath()).toPath(), "{\"rTime\":\"-4\"}".getBytes());
        IMService.sendToUser("ops", alice, 40, 102, "record", "{\"extend\":\"soon\"}");
        IMService.sendToUser("ops", alice, 40, 102, "record", "{\"extend\":\"5\"}");
        waitFor("the config", () -> Integer.valueOf(1).equals(IMBaseHelper.getInstance().getRecordConnectConfig().get("rTime")));

        // A fresh SDK instance reads the saved config at init and uploads with logType 2, then
        // clears the config.
        releaseSdk();
        int before = IMService.logUploads.size();
        newSdk();
        assertEquals(0, init());
        waitFor("the recording upload", () -> IMService.logUploads.size() == before + 1);
        assertEquals("2", IMService.logUploads.get(before).getKey().get("logType"));
        assertNull(IMBaseHelper.getInstance().getRecordConnectConfig());

        // An empty state object must not stop the next init from succeeding.
        Files.write(new File(IMBaseHelper.getInstance().getRecordConnectStateConfigPath()).toPath(), "{}".getBytes());
        releaseSdk();
        newSdk();
        assertEquals(0, init());
    }
}
