/*
 * Runs whole speed tests against stub servers and checks parts of the test engine directly.
 * checkRun opens the start tab with a given test method and skin, taps start, and waits for
 * MainActivity.testRunning to fall. It then follows the resulting intent through the stub's result
 * count, the newest database row, the after-test screen and its share text. Other tests run
 * DownloadTest, UploadTest, ServerTest and LatencyTest on raw sockets, including a small HTTP
 * server that answers oddly by path. Two more check the messages shown when no server answers or
 * no network is up. Much state lives in static fields, which @Before resets.
 */
package testinternet.speedtest.internetspeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class SpeedTestRunTest {

    @BeforeClass
    public static void startServers() throws Exception {
        StubServers.start();
    }

    @Before
    public void shortTests() {
        // Each phase is cut to 1500 ms so a full run fits the wait in runFromStartButton.
        // testRunning is static and must start false.
        DownloadTest.CONFIG_MAX_TEST_TIME = 1500;
        UploadTest.CONFIG_MAX_TEST_TIME = 1500;
        MainActivity.testRunning = false;

    }

    private MainActivity openStartTab(String testMethod, String skin) {
        RuntimeEnvironment.getApplication().getSharedPreferences(Main.MY_PREFS, Context.MODE_PRIVATE)
                .edit().putString("test_method", testMethod).putString("unit", "0").putString("skin", skin).commit();
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return (MainActivity) controller.get().getCurrentActivity();
    }

    private Intent runFromStartButton(MainActivity start) throws InterruptedException {
        start.findViewById(R.id.startButton).performClick();
        // Up to 1200 rounds of about 50 ms, roughly one minute. One extra round then runs whatever
        // the end of the run posted, such as starting AfterTestActivity.
        MainLooper.idleUntil(() -> !MainActivity.testRunning, 1200);
        MainLooper.idle(1);
        assertFalse(MainActivity.testRunning);
        // Null when the run started no activity, which the no-server test relies on.
        return shadowOf(start).getNextStartedActivity();
    }

    private void checkRun(String testMethod, boolean socket, String skin) throws Exception {
        // start() is called again to reach the stub's results list. Its size before the run is the
        // baseline, and a run must add exactly one result.
        int submitted = StubServers.start().results.size();
        MainActivity start = openStartTab(testMethod, skin);
        Intent afterTest = runFromStartButton(start);

        assertNotNull(afterTest);
        assertEquals(AfterTestActivity.class.getName(), afterTest.getComponent().getClassName());
        int download = afterTest.getIntExtra("result_download", -1);
        int upload = afterTest.getIntExtra("result_upload", -1);
        assertTrue("download " + download, download > 0);
        assertTrue("upload " + upload, upload > 0);
        assertTrue(afterTest.getIntExtra("result_latency", -1) >= 0);
        assertEquals(submitted + 1, StubServers.start().results.size());
        // With 3 results already stored, the new one is the 4th: test_id is "4", the row's server
        // id is 4, and the share text ends with /result/4.
        assertEquals(Integer.toString(submitted + 1), afterTest.getStringExtra("test_id"));
        assertTrue(afterTest.getIntExtra("avg_download", -1) > 0);

        DbAdapter db = new DbAdapter(start).open();
        // Ordered by time, newest first, so position 0 is the run just saved.
        Cursor rows = db.getAllEntries("time", "DESC");
        ScoresListItem row = db.getEntryByPosition(rows, 0);
        rows.close();
        db.close();
        assertEquals(download, (int) row.getDownloadSpeed());
        assertEquals(upload, (int) row.getUploadSpeed());
        // Test method "0" must store a socket run and "1" an HTTP run, as the two callers pass.
        assertEquals(socket, row.getUseSocket());
        assertEquals(submitted + 1, row.getIDServer());

        AfterTestActivity after = Robolectric.buildActivity(AfterTestActivity.class, afterTest).setup().get();
        // The shown download is the same integer as the intent extra, followed by ' kb/s'.
        assertEquals(download + " kb/s", ((TextView) after.findViewById(R.id.after_test_download_txt)).getText().toString());
        after.findViewById(R.id.after_test_share_btn_img).performClick();
        Intent chooser = shadowOf(after).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/result/" + (submitted + 1)));
        after.findViewById(R.id.after_test_continue_btn_img).performClick();
        assertTrue(after.isFinishing());
    }

    @Test
    public void socketRunIsMeasuredSavedAndShown() throws Exception {
        checkRun("0", true, "1");
    }

    @Test
    public void httpRunIsMeasuredSavedAndShown() throws Exception {
        checkRun("1", false, "0");
    }

    @Test
    public void theEmiratesTakeTheNearestAsianServer() {
        // For country AE in latency mode, the list must start with the server in Asia.
        assertEquals("http://delhi.netprobe.example/speedtest.php",
                OfflineServerHelper.getServersList("AE", OfflineServerHelper.SERVER_MODE_LATENCY).get(0).getHost());
    }

    /**
     * An HTTP server on 127.0.0.2:80 (the test classes' HTTP port) that answers by path: /short
     * with a 100,000-byte body, /unsized with one and no Content-Length, /open with headers that
     * name no port and a connection that stays open.
     */
    private static ServerSocket oddHttpServer() throws IOException {
        // Port 80 on its own loopback address keeps this server apart from the stub servers, with
        // a backlog of 50.
        ServerSocket server = new ServerSocket(80, 50, InetAddress.getByName("127.0.0.2"));
        // Each connection is answered on its own thread, so a held /open connection does not block
        // later ones. accept throws once try-with-resources closes the server, which ends the
        // loop.
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket client = server.accept();
                    new Thread(() -> answer(client)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        // Daemon, so a stuck acceptor never keeps the JVM alive.
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }

    private static void answer(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            // Only the request line is read, and its second word is the path. The rest of the
            // request is ignored.
            String path = new BufferedReader(new InputStreamReader(in, StandardCharsets.US_ASCII)).readLine().split(" ")[1];
            OutputStream out = c.getOutputStream();
            byte[] body = new byte[100000];
            // Sends a complete two-byte reply, then reads until the client closes, so the
            // connection stays open for as long as the client holds it.
            if (path.equals("/open")) {
                out.write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nOK".getBytes(StandardCharsets.US_ASCII));
                while (in.read() != -1) {}
                return;
            }
            // Only /short sends a Content-Length. For any other path the body ends when the socket
            // closes, as Connection: close announces. Either way the body is 100,000 zero bytes.
            out.write(("HTTP/1.1 200 OK\r\n" + (path.equals("/short") ? "Content-Length: " + body.length + "\r\n" : "")
                    + "Connection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(body);
        } catch (IOException e) {
            // the test class closed the connection
        }
    }

    private static ServerItemWithStatus at(String host, int port) {
        // Wraps a host and port as a download-mode server item.
        return new ServerItemWithStatus(new ServerItem(host, port), OfflineServerHelper.SERVER_MODE_DOWNLOAD, false);
    }

    @Test
    public void downloadsCountShortAndUnsizedBodiesFromZeroAndAProbeEndsAtTheHeaders() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        try (ServerSocket server = oddHttpServer()) {
            // 500 ms is enough for one 100,000-byte body over loopback.
            DownloadTest.CONFIG_MAX_TEST_TIME = 500;
            new DownloadTest(0, at("http://127.0.0.2/short", 80), 0, ConnectionType.WLAN, app, false).run();
            assertTrue(DownloadTest.getTestDataSize() > 0);

            // totals that an earlier test left behind
            DownloadTest.testDataSize = 50000000;
            UploadTest.uploadedBytes = 50000000;
            // The count must restart from zero despite the leftover 50,000,000, so the total lies
            // between 1 and the body's 100,000 bytes.
            new DownloadTest(0, at("http://127.0.0.2/unsized", 80), 0, ConnectionType.WLAN, app, false).run();
            long downloaded = DownloadTest.getTestDataSize();
            assertTrue("downloaded " + downloaded, downloaded > 0 && downloaded <= 100000);
            // Socket packets are generated before uploading to the stub's socket port. The upload
            // total must also start from zero, below the leftover 50,000,000.
            SpeedTestApp.generateSocketPackets();
            new UploadTest(1, at("http://127.0.0.1/speedtest.php", StubServers.SOCKET_PORT), 0, ConnectionType.WLAN, app, 0, false).run();
            long uploaded = UploadTest.getTestDataSize();
            assertTrue("uploaded " + uploaded, uploaded > 0 && uploaded < 50000000);

            ServerItemWithStatus open = at("http://127.0.0.2/open", 80);
            // The probe runs on its own thread. It must end within five seconds even though /open
            // never closes, and must mark the server as HTTP-available.
            Thread probe = new Thread(new ServerTest(false, open, app));
            probe.start();
            probe.join(5000);
            assertFalse(probe.isAlive());
            assertTrue(open.getHttpAvailable());
        }
    }

    @Test
    public void pingKeepsEachHostsMedianInPlaceAndGoesOnPastAHostThatNeverAnswers() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A 0.2 s socket timeout keeps the wait on the silent host short.
        SettingsUtils.setSocketTimeout(app, 0.2f);
        // Port 0 binds any free loopback port. Connections queue in the backlog of 5 but are never
        // accepted or answered, so this host stays silent.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            ArrayList<ServerItemWithStatus> hosts = new ArrayList<>();
            hosts.add(at("http://127.0.0.1/speedtest.php", silent.getLocalPort()));
            hosts.add(at("http://127.0.0.1/speedtest.php", StubServers.SOCKET_PORT));
            // Listed first, the silent host must not keep the test from reaching the stub after
            // it, all within ten seconds.
            Thread ping = new Thread(new LatencyTest(1, hosts, ConnectionType.WLAN, app));
            ping.start();
            ping.join(10000);
            assertFalse(ping.isAlive());
            // the silent host gave no median, the next one did
            assertEquals(1, LatencyTest.latencyValues.size());
        }
        // getPing must return 20 from [50, 20] and leave the list in its original order
        // afterwards.
        LatencyTest.latencyValues = new ArrayList<>(Arrays.asList(50, 20));
        assertEquals(20, LatencyTest.TestMonitor.getPing());
        assertEquals(Arrays.asList(50, 20), LatencyTest.latencyValues);
    }

    @Test
    public void whenNoServerAnswersTheMessageShowsAndNothingIsSaved() throws Exception {
        // user server 3 listens on a port that nothing here serves
        RuntimeEnvironment.getApplication().getSharedPreferences(Main.MY_PREFS, Context.MODE_PRIVATE)
                .edit().putString("tests_server", "3").commit();
        MainActivity start = openStartTab("0", "1");
        // No activity starts, the no-server message is the latest toast, and the database stays
        // empty.
        assertNull(runFromStartButton(start));
        assertEquals(start.getString(R.string.brakPolaczeniaSerwerTxt), ShadowToast.getTextOfLatestToast());
        DbAdapter db = new DbAdapter(start).open();
        assertEquals(0, db.count());
        db.close();
    }

    @Test
    public void withoutConnectionNothingRunsOrIsSaved() throws Exception {
        MainActivity start = openStartTab("0", "1");
        ConnectivityManager cm = (ConnectivityManager) start.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the start button refuses at once: testRunning is false without
        // any idling, and no activity starts.
        shadowOf(cm).setActiveNetworkInfo(null);
        start.findViewById(R.id.startButton).performClick();
        assertFalse(MainActivity.testRunning);
        assertEquals(start.getString(R.string.brakPolaczeniaTxt), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(start).getNextStartedActivity());
        DbAdapter db = new DbAdapter(start).open();
        assertEquals(0, db.count());
        db.close();
    }
}
