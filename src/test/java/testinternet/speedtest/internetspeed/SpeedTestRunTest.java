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
        MainLooper.idleUntil(() -> !MainActivity.testRunning, 1200);
        MainLooper.idle(1);
        assertFalse(MainActivity.testRunning);
        return shadowOf(start).getNextStartedActivity();
    }

    private void checkRun(String testMethod, boolean socket, String skin) throws Exception {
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
        assertEquals(Integer.toString(submitted + 1), afterTest.getStringExtra("test_id"));
        assertTrue(afterTest.getIntExtra("avg_download", -1) > 0);

        DbAdapter db = new DbAdapter(start).open();
        Cursor rows = db.getAllEntries("time", "DESC");
        ScoresListItem row = db.getEntryByPosition(rows, 0);
        rows.close();
        db.close();
        assertEquals(download, (int) row.getDownloadSpeed());
        assertEquals(upload, (int) row.getUploadSpeed());
        assertEquals(socket, row.getUseSocket());
        assertEquals(submitted + 1, row.getIDServer());

        AfterTestActivity after = Robolectric.buildActivity(AfterTestActivity.class, afterTest).setup().get();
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
        assertEquals("http://delhi.netprobe.example/speedtest.php",
                OfflineServerHelper.getServersList("AE", OfflineServerHelper.SERVER_MODE_LATENCY).get(0).getHost());
    }

    @Test
    public void whenNoServerAnswersTheMessageShowsAndNothingIsSaved() throws Exception {
        // user server 3 listens on a port that nothing here serves
        RuntimeEnvironment.getApplication().getSharedPreferences(Main.MY_PREFS, Context.MODE_PRIVATE)
                .edit().putString("tests_server", "3").commit();
        MainActivity start = openStartTab("0", "1");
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
