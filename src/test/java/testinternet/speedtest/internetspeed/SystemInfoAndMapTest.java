/*
 * Robolectric tests that open the system info screen and the average results map from the app's
 * Start tab and check what those screens show, plus two direct checks of DeviceInfoHelper. The
 * stub servers are started once, before any test runs. tapOnStartTab builds Main, clicks one view
 * and returns the intent that the click started; each test then builds the target activity from
 * that intent itself. openMobileRows and openAverageMap leave the screen they opened in static
 * fields, so a test can keep working with it afterwards. Waits for asynchronous work go through
 * MainLooper or through the Robolectric main looper clock.
 */
package testinternet.speedtest.internetspeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.net.InetAddress;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class SystemInfoAndMapTest {

    /**
     * Runs once for the whole class, so the servers are already up when the first activity is
     * built.
     */
    @BeforeClass
    public static void startServers() throws Exception {
        StubServers.start();
    }

    /** Opens the Start tab and taps the given view; returns the activity that the tap starts. */
    private static Intent tapOnStartTab(int viewId) {
        // setup() takes Main through create, start and resume; the Start screen is read as Main's
        // current child activity, and the cast throws if that child is not a MainActivity.
        MainActivity start = (MainActivity) Robolectric.buildActivity(Main.class).setup().get().getCurrentActivity();
        start.findViewById(viewId).performClick();
        // The started activity is only recorded, not run; this gives null when the click started
        // nothing, and each call takes the intent it returns off Robolectric's list.
        return shadowOf(start).getNextStartedActivity();
    }

    private static String rows(ListView list) {
        StringBuilder text = new StringBuilder();
        if (list.getAdapter() == null) return "";
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            SystemInfoListItem item = (SystemInfoListItem) list.getAdapter().getItem(i);
            text.append(item.getName()).append(": ").append(item.getValue()).append('\n');
        }
        return text.toString();
    }

    /**
     * Shared static state: each openMobileRows call overwrites it with the screen it opened.
     */
    private static SystemInfoActivity openedInfo;

    /**
     * Opens system info from Start, presses the more button and waits until the expected rows are
     * listed; with connected false the active network is cleared first, so the system rows are
     * waited for instead of the mobile ones.
     */
    private static String openMobileRows(boolean connected) {
        // Granted before the screen is built, so the screen's reads of phone state are permitted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        if (!connected) {
            ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
            // A null active network is how "no connection" is set up for the screen.
            shadowOf(cm).setActiveNetworkInfo(null);
        }
        Intent open = tapOnStartTab(R.id.systemInfo);
        assertEquals(SystemInfoActivity.class.getName(), open.getComponent().getClassName());
        SystemInfoActivity info = Robolectric.buildActivity(SystemInfoActivity.class, open).setup().get();
        openedInfo = info;
        info.findViewById(R.id.system_info_more_btn).performClick();
        ListView list = (ListView) info.findViewById(R.id.system_info_list_view);
        String publicIp = info.getString(R.string.systemInfoMobileName11) + ": ";
        String model = info.getString(R.string.systemInfoSystemName4) + ": ";
        // The label waited for comes from the same string resources the screen uses: the public IP
        // row when connected, the model row otherwise; 100 is the limit handed to idleUntil.
        MainLooper.idleUntil(() -> rows(list).contains(connected ? publicIp : model), 100);
        return rows(list);
    }

    @Test
    public void systemInfoShowsTheMobileRowsWithThePublicIpAndCopiesARow() {
        Intent open = tapOnStartTab(R.id.systemInfo);
        // actTab 0 is the extra the Start tab puts on the intent; the default -1 makes a missing
        // extra fail.
        assertEquals(0, open.getIntExtra("actTab", -1));
        String rows = openMobileRows(true);
        assertTrue(rows, rows.contains("Public IP: 127.0.0.1"));
        assertTrue(rows, rows.contains("Roaming: No"));

        // A second, separate SystemInfoActivity built from the first tap's intent, so copying is
        // tested on a freshly filled list rather than on openedInfo.
        SystemInfoActivity info = Robolectric.buildActivity(SystemInfoActivity.class, open).setup().get();
        info.findViewById(R.id.system_info_more_btn).performClick();
        // Gives the screen's queued work ten rounds to fill the list before row 0 is read.
        MainLooper.idle(10);
        ListView list = (ListView) info.findViewById(R.id.system_info_list_view);
        SystemInfoListItem first = (SystemInfoListItem) list.getAdapter().getItem(0);
        // The context menu is built by hand; creating it for row 0 and choosing the copy item
        // calls the same handlers that a long press would.
        ContextMenuBuilder menu = new ContextMenuBuilder(info);
        info.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list, 0, 0));
        info.onContextItemSelected(menu.findItem(R.id.copyMenuBtn));
        ClipboardManager clipboard = (ClipboardManager) info.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text must match the "name: value" form that rows() builds.
        assertEquals(first.getName() + ": " + first.getValue(), clipboard.getText().toString());
    }

    @Test
    public void withoutConnectionTheScreenTurnsToTheSystemTabAndTheMobileTabIsInactive() {
        String rows = openMobileRows(false);
        // Without a network the system rows are listed, so the model row is there.
        assertTrue(rows, rows.contains("Model: "));
        // Pressing the mobile tab icon then only shows a toast, whose text sits in the custom
        // view's toastText.
        openedInfo.findViewById(R.id.mobileImgAction).performClick();
        assertEquals(openedInfo.getString(R.string.polaczenieMobilneNieaktywneTxt),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastText)).getText().toString());
    }

    @Test
    public void addressesWhoseLastOctetIs128OrMoreAreShown() throws Exception {
        DhcpInfo dhcp = new DhcpInfo();
        // DhcpInfo keeps the first octet in the low byte: 192 | 168<<8 | 1<<16 | 200<<24 is
        // 0xC801A8C0, a negative int because 200 sets the top bit, which the helper must still
        // print as 200.
        dhcp.gateway = (200 << 24) | (1 << 16) | (168 << 8) | 192;
        assertEquals("192.168.1.200", DeviceInfoHelper.getDHCPGateway(RuntimeEnvironment.getApplication(), dhcp));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // The same address given to WifiInfo as an InetAddress must print the same way.
        shadowOf(wifi).setInetAddress(InetAddress.getByName("192.168.1.200"));
        assertEquals("192.168.1.200", DeviceInfoHelper.getWifiIPAddress(RuntimeEnvironment.getApplication(), wifi));
    }

    @Test
    public void cpuUsageCountsTheTimeThatAppsSpendRunning() throws Exception {
        // One busy-waiting thread per processor keeps every core running, so the measured running
        // share should be well above one half.
        AtomicBoolean spin = new AtomicBoolean(true);
        for (int i = 0; i < Runtime.getRuntime().availableProcessors(); i++) {
            new Thread(() -> {
                while (spin.get()) Thread.onSpinWait();
            }).start();
        }
        try {
            // Lets the spinners run for 100 ms before the reading; the assertion takes
            // readCPUUsage's result as a fraction above 0.5.
            Thread.sleep(100);
            float usage = DeviceInfoHelper.readCPUUsage();
            assertTrue("usage " + usage, usage > 0.5f);
        } finally {
            // Stops the spinners even when the assertion fails, so no thread keeps a core busy
            // during later tests.
            spin.set(false);
        }
    }

    /**
     * Kept so a test can pause and resume the map screen after openAverageMap has returned.
     */
    private static ActivityController<AverageResultsMapActivity> averageMap;

    private static GoogleMap openAverageMap() {
        Intent open = tapOnStartTab(R.id.averageResultsMapImg);
        averageMap = Robolectric.buildActivity(AverageResultsMapActivity.class, open).setup();
        return ResultsTest.mapOf(averageMap.get(), R.id.average_results_map_view);
    }

    @Test
    public void averagesMapShowsTheResultsSubmittedNearTheUser() {
        // The home and mobile results lie 0.0005 degrees either side of the location reported
        // below; the third, at 10, 10, is far away and must not appear.
        SpeedtestApi.sendTestResult(20000, 5000, 30, 11, "home", 50.0610, 19.9370, true, false, "s");
        SpeedtestApi.sendTestResult(8000, 2000, 60, 2, "mobile", 50.0620, 19.9380, true, false, "s");
        SpeedtestApi.sendTestResult(9000, 3000, 40, 1, "far", 10.0, 10.0, true, false, "s");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Permission and GPS are set before the screen is built, so the screen can listen for
        // locations when it starts.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        GoogleMap map = openAverageMap();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(50.0615);
        here.setLongitude(19.9375);
        shadowOf(lm).simulateLocation(here);
        // Moves the main looper clock 1.5 s forward so tasks posted with a delay up to then, such
        // as a stub map camera animation, run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        MainLooper.idleUntil(() -> !map.getMarkers().isEmpty(), 100);
        MainLooper.idle(5);

        // Zoom 15 is the camera used once the user's location is known; the fallback test expects
        // 6 without one.
        assertEquals(15f, map.getCameraPosition().zoom, 0);
        // Both near results end up in one marker, whose latitude 50.0615 is also the mean of
        // 50.0610 and 50.0620.
        assertEquals(1, map.getMarkers().size());
        Marker cluster = map.getMarkers().get(0);
        assertEquals(50.0615, cluster.getPosition().latitude, 0.001);
        // The map stub draws nothing to tap, so the test calls the app's click listener itself and
        // then asks its adapter for the window: children 0 and 1 hold the Wi-Fi title and values,
        // 2 and 3 the mobile ones, with pings 30 and 60 from the home and mobile results.
        map.getOnMarkerClickListener().onMarkerClick(cluster);
        ViewGroup window = (ViewGroup) map.getInfoWindowAdapter().getInfoContents(cluster);
        assertEquals("Average Wi-Fi results (1)", ((TextView) window.getChildAt(0)).getText().toString());
        assertTrue(((TextView) window.getChildAt(1)).getText().toString().startsWith("Ping: 30.00 ms"));
        assertEquals("Average mobile results (1)", ((TextView) window.getChildAt(2)).getText().toString());
        assertTrue(((TextView) window.getChildAt(3)).getText().toString().startsWith("Ping: 60.00 ms"));

        // the screen turned off and on again shows the averages again
        averageMap.pause().resume();
        MainLooper.idle(1);
        // A fresh location after resume makes the screen load again; still one marker afterwards
        // shows the old one was not kept next to a new one.
        shadowOf(lm).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        MainLooper.idleUntil(() -> !map.getMarkers().isEmpty(), 100);
        assertEquals(1, map.getMarkers().size());
    }

    @Test
    public void withoutALocationTheMapShowsTheFallbackAndFetchesNothing() {
        SpeedtestApi.sendTestResult(20000, 5000, 30, 11, "home", 52.1, 19.3, true, false, "s");
        GoogleMap map = openAverageMap();
        // No location is ever given; 16 s and then 2 more pass on the main looper clock so the
        // screen's delayed work has run out and the fallback camera is in place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        MainLooper.idle(10);
        assertEquals(6f, map.getCameraPosition().zoom, 0);
        // The fallback centres on latitude 52.119565 at zoom 6, and with no markers the result
        // sent near that point was never fetched.
        assertEquals(52.119565, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(0, map.getMarkers().size());
    }
}
