package testinternet.speedtest.internetspeed;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Start tab: the gauge, the start button and the last results. A test runs the server
 * probe, ping, download and upload, saves and submits the result, then opens the after-test
 * screen.
 */
public class MainActivity extends Activity {

    /** True from the start of a test until its result is handled. */
    public static boolean testRunning = false;

    private static final int STAGE_SERVERS = 0;
    private static final int STAGE_PING = 1;
    private static final int STAGE_DOWNLOAD = 2;
    private static final int STAGE_UPLOAD = 3;
    private static final int STAGE_SAVING = 4;

    private TextView downloadTxt;
    private TextView uploadTxt;
    private TextView pingTxt;
    private TextView statusTxt;
    private View needle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showStartLayout();
        loadUserServers(this);
        new InitTask(this).execute();
        if (getIntent().getBooleanExtra("begin_test", false)) startTest();
    }

    private void showStartLayout() {
        setContentView(Main.theme ? R.layout.start_layout : R.layout.start_layout_classic);
        bindTexts();
        findViewById(R.id.startButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startTest();
            }
        });
        findViewById(R.id.systemInfo).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int type = ConnectionType.getConnectionType(MainActivity.this);
                openSystemInfo(type == ConnectionType.WLAN ? 1 : (type == ConnectionType.NONE ? 2 : 0));
            }
        });
        findViewById(R.id.averageResultsMapImg).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, AverageResultsMapActivity.class));
            }
        });
        int type = ConnectionType.getConnectionType(this);
        boolean mobile = type == ConnectionType.MOBILE || type == ConnectionType.MOBILE_FAST;
        findViewById(R.id.wifiWarningPanel).setVisibility(Main.showWifiWarning && mobile ? View.VISIBLE : View.GONE);
    }

    private void showTestLayout() {
        setContentView(Main.theme ? R.layout.test_layout : R.layout.test_layout_classic);
        bindTexts();
        needle = findViewById(R.id.wskazowkaImg);
        statusTxt = (TextView) findViewById(R.id.statusTxt);
    }

    private void bindTexts() {
        downloadTxt = (TextView) findViewById(R.id.downloadTxt);
        uploadTxt = (TextView) findViewById(R.id.uploadTxt);
        pingTxt = (TextView) findViewById(R.id.pingTxt);
    }

    private void openSystemInfo(int tab) {
        Intent intent = new Intent(this, SystemInfoActivity.class);
        intent.putExtra("actTab", tab);
        startActivity(intent);
    }

    /** Starts a test unless one runs; without a connection it only shows the message. */
    void startTest() {
        if (testRunning) return;
        if (!ConnectionType.isConnected(this)) {
            Toast.makeText(this, R.string.brakPolaczeniaTxt, Toast.LENGTH_LONG).show();
            return;
        }
        testRunning = true;
        showTestLayout();
        new TestTask(this).execute();
    }

    /** Speed in kb/s as the chosen unit shows it: unit 0 kb/s, else Mb/s. */
    private String formatSpeed(double kbps) {
        if (Main.unit == 0) return new DecimalFormat("0").format(kbps) + " " + getString(R.string.kbpsTxt);
        return new DecimalFormat("0.00").format(kbps / 1000.0) + " " + getString(R.string.mbpsTxt);
    }

    private void showProgress(int stage, double value, double angle) {
        if (statusTxt == null) return;
        int[] status = {R.string.testowanieSerwerowTxt, R.string.latencyTestTxt, R.string.downloadTestTxt,
                R.string.uploadTestTxt, R.string.finalizowanieTestuTxt};
        statusTxt.setText(status[stage]);
        if (stage == STAGE_PING) pingTxt.setText((long) value + " " + getString(R.string.msTxt));
        if (stage == STAGE_DOWNLOAD) downloadTxt.setText(formatSpeed(value));
        if (stage == STAGE_UPLOAD) uploadTxt.setText(formatSpeed(value));
        if (needle != null && (stage == STAGE_DOWNLOAD || stage == STAGE_UPLOAD)) needle.setRotation((float) angle);
    }

    private void onTestFinished(Result result) {
        testRunning = false;
        showStartLayout();
        if (result == null) return;
        if (result.error != 0) {
            Toast.makeText(this, result.error, Toast.LENGTH_LONG).show();
            return;
        }
        downloadTxt.setText(formatSpeed(result.download));
        uploadTxt.setText(formatSpeed(result.upload));
        pingTxt.setText(result.ping + " " + getString(R.string.msTxt));
        Intent intent = new Intent(this, AfterTestActivity.class);
        intent.putExtra("result_download", (int) result.download);
        intent.putExtra("result_upload", (int) result.upload);
        intent.putExtra("result_latency", (int) result.ping);
        intent.putExtra("avg_download", result.avgDownload);
        intent.putExtra("avg_upload", result.avgUpload);
        intent.putExtra("country_name", result.countryName);
        intent.putExtra("test_type", result.connectionType);
        intent.putExtra("cpu_load", result.cpuLoad);
        intent.putExtra("signal_level", result.signalLevel);
        intent.putExtra("test_id", result.testId);
        intent.putExtra("test_id_pl", result.testIdPl);
        startActivity(intent);
    }

    /**
     * Fills Main.userServersList from the user servers that the API's init data gave, a JSON
     * array of {id, name, host, port, offline}. Nothing stored leaves the list empty.
     */
    static void loadUserServers(Context context) {
        ArrayList<UserServerItem> servers = new ArrayList<UserServerItem>();
        String data = SettingsUtils.getUserServersData(context);
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONArray array = new JSONArray(data);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject s = array.getJSONObject(i);
                    servers.add(new UserServerItem(s.getInt("id"), s.getString("name"),
                            new ServerItem(s.getString("host"), s.getInt("port")), s.optBoolean("offline", false)));
                }
            } catch (JSONException e) {
                servers.clear();
            }
        }
        Main.userServersList = servers;
    }

    /**
     * The servers for one mode: with the Auto choice ("-1") the offline list for the device's
     * country, else the chosen user server (through the offline table when it is marked so).
     */
    static ArrayList<ServerItemWithStatus> getServers(Context context, int mode) {
        String chosen = Main.testsServer == null ? "-1" : Main.testsServer;
        if (chosen.equals("-1")) return OfflineServerHelper.getServersList(DeviceInfoHelper.getCcode(context), mode);
        for (UserServerItem item : Main.userServersList) {
            if (Integer.toString(item.getID()).equals(chosen) && !item.getOfflineConfig()) {
                ArrayList<ServerItemWithStatus> list = new ArrayList<ServerItemWithStatus>();
                list.add(new ServerItemWithStatus(item.getServer(), mode, false));
                return list;
            }
        }
        return OfflineServerHelper.getOfflineUserServer(chosen, mode);
    }

    /** Probes the servers together and keeps those that answered. */
    static ArrayList<ServerItemWithStatus> probe(Context context, ArrayList<ServerItemWithStatus> servers, boolean socket) {
        List<Thread> threads = new ArrayList<Thread>();
        for (ServerItemWithStatus server : servers) {
            Thread t = new Thread(new ServerTest(socket, server, context));
            threads.add(t);
            t.start();
        }
        long deadline = System.currentTimeMillis() + (long) (6000 * SettingsUtils.getSocketTimeout(context));
        for (Thread t : threads) {
            try {
                t.join(Math.max(1, deadline - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        ArrayList<ServerItemWithStatus> working = new ArrayList<ServerItemWithStatus>();
        for (ServerItemWithStatus server : servers) {
            if (socket ? server.getSocketAvailable() : server.getHttpAvailable()) working.add(server);
        }
        return working;
    }

    /** What a finished test hands to the screen; error is a message id when it failed. */
    static class Result {
        int error;
        double download, upload;
        long ping;
        int avgDownload = -1, avgUpload = -1;
        String countryName = "";
        int connectionType, testType, cpuLoad, signalLevel;
        String testId = "", testIdPl = "";
        long rowId = -1;
    }

    interface ProgressListener {
        void onProgress(int stage, double value, double angle);
    }

    /**
     * One whole test on the calling thread: servers, ping, download, upload, then the result is
     * submitted (when statistics are sent) and saved. Used by the Start tab and the background
     * test.
     */
    static Result runTest(Context context, ProgressListener listener) {
        Result result = new Result();
        boolean socket = "0".equals(Main.testMethod);
        boolean interfaceMeasurement = "1".equals(Main.measurementMethod);
        int networkType = ConnectionType.getConnectionType(context);
        float cpuBefore = DeviceInfoHelper.readCPUUsage();

        listener.onProgress(STAGE_SERVERS, 0, 0);
        ArrayList<ServerItemWithStatus> latencyServers = probe(context, getServers(context, OfflineServerHelper.SERVER_MODE_LATENCY), socket);
        ArrayList<ServerItemWithStatus> downloadServers = probe(context, getServers(context, OfflineServerHelper.SERVER_MODE_DOWNLOAD), socket);
        ArrayList<ServerItemWithStatus> uploadServers = probe(context, getServers(context, OfflineServerHelper.SERVER_MODE_UPLOAD), socket);
        if (latencyServers.isEmpty() || downloadServers.isEmpty() || uploadServers.isEmpty()) {
            result.error = R.string.brakPolaczeniaSerwerTxt;
            return result;
        }

        LatencyTest latencyTest = new LatencyTest(socket ? 1 : 0, latencyServers, networkType, context);
        Thread latencyThread = new Thread(latencyTest);
        latencyThread.start();
        while (latencyThread.isAlive()) {
            listener.onProgress(STAGE_PING, LatencyTest.TestMonitor.getPingTemp(), 0);
            sleep(SettingsUtils.getTestsMonitorFrequency(context));
        }
        result.ping = LatencyTest.TestMonitor.getPing();

        // A new monitor starts the test's clock and byte total from zero.
        new DownloadTest.TestMonitor();
        long downloadStart = System.currentTimeMillis();
        List<Thread> downloads = new ArrayList<Thread>();
        for (int i = 0; i < DownloadTest.CONFIG_MAX_THREADS_COUNT; i++) {
            downloads.add(new Thread(new DownloadTest(socket ? 1 : 0, downloadServers.get(i % downloadServers.size()), i, networkType, context, interfaceMeasurement)));
        }
        for (Thread t : downloads) t.start();
        while (anyAlive(downloads) && DownloadTest.checkStopCondition()) {
            DownloadTest.checkIfTestShouldBeShorter();
            listener.onProgress(STAGE_DOWNLOAD, DownloadTest.TestMonitor.getSpeed(), DownloadTest.TestMonitor.getSpeedAngle());
            sleep(SettingsUtils.getTestsMonitorFrequency(context));
        }
        result.download = DownloadTest.TestMonitor.getSpeed();
        long dataReceived = DownloadTest.getTestDataSize();
        DownloadTest.TestMonitor.setFlag(true);
        joinAll(downloads);
        int downloadTime = (int) (System.currentTimeMillis() - downloadStart);

        SpeedTestApp.clearPackets();
        SpeedTestApp.generateSocketPackets();
        new UploadTest.TestMonitor();
        long uploadStart = System.currentTimeMillis();
        List<Thread> uploads = new ArrayList<Thread>();
        for (int i = 0; i < UploadTest.CONFIG_MAX_THREADS_COUNT; i++) {
            uploads.add(new Thread(new UploadTest(socket ? 1 : 0, uploadServers.get(i % uploadServers.size()), i, networkType, context, 0, interfaceMeasurement)));
        }
        for (Thread t : uploads) t.start();
        while (anyAlive(uploads) && UploadTest.checkStopCondition()) {
            UploadTest.checkIfTestShouldBeShorter();
            listener.onProgress(STAGE_UPLOAD, UploadTest.TestMonitor.getSpeed(), UploadTest.TestMonitor.getSpeedAngle());
            sleep(SettingsUtils.getTestsMonitorFrequency(context));
        }
        result.upload = UploadTest.TestMonitor.getSpeed();
        long dataSent = UploadTest.getTestDataSize();
        UploadTest.TestMonitor.setFlag(true);
        joinAll(uploads);
        int uploadTime = (int) (System.currentTimeMillis() - uploadStart);

        listener.onProgress(STAGE_SAVING, 0, 0);
        result.cpuLoad = Math.round(Math.max(cpuBefore, DeviceInfoHelper.readCPUUsage()) * 100);
        result.signalLevel = signalLevel(context, networkType);
        result.connectionType = networkType;
        result.testType = 10 * result.signalLevel + networkType;
        String network = networkName(context, networkType);
        double[] position = lastLocation(context);
        String serverString = downloadServers.get(0).getHost();
        String ip = "", isp = "", org = "";

        if (Main.sentStats) {
            JSONObject reply = SpeedtestApi.sendTestResult(result.download, result.upload, result.ping,
                    result.testType, network, position[0], position[1], socket, interfaceMeasurement, serverString);
            if (reply != null) {
                result.testId = reply.optString("test_id", "");
                result.testIdPl = reply.optString("test_id_pl", "");
                result.avgDownload = reply.optInt("avg_download", -1);
                result.avgUpload = reply.optInt("avg_upload", -1);
                result.countryName = reply.optString("country_name", "");
                ip = reply.optString("ip", "");
                isp = reply.optString("isp", "");
                org = reply.optString("org", "");
            }
        }

        DbAdapter db = new DbAdapter(context).open();
        try {
            result.rowId = db.insertData(result.testId, Double.toString(result.download), Double.toString(result.upload),
                    Long.toString(result.ping), Integer.toString(downloadTime), Integer.toString(downloads.size()),
                    Integer.toString(uploadTime), Integer.toString(uploads.size()), Integer.toString(LatencyTest.CONFIG_RUN_COUNT),
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()), Integer.toString(result.testType),
                    network, ip, isp, org, position[0], position[1], socket, interfaceMeasurement, serverString,
                    dataReceived, dataSent, result.testIdPl);
        } finally {
            db.close();
        }
        return result;
    }

    private static boolean anyAlive(List<Thread> threads) {
        for (Thread t : threads) if (t.isAlive()) return true;
        return false;
    }

    private static void joinAll(List<Thread> threads) {
        for (Thread t : threads) {
            try {
                t.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static WifiInfo wifiInfo(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifi == null ? null : wifi.getConnectionInfo();
    }

    /** Wi-Fi level 0 to 3, mobile level from the phone listener, 0 without a reading. */
    private static int signalLevel(Context context, int networkType) {
        if (networkType == ConnectionType.WLAN) {
            WifiInfo info = wifiInfo(context);
            return info == null ? 0 : WifiManager.calculateSignalLevel(info.getRssi(), 4);
        }
        return Main.phoneListener == null ? 0 : Math.min(5, Math.max(0, Main.phoneListener.signalLevel));
    }

    private static String networkName(Context context, int networkType) {
        String name = "";
        if (networkType == ConnectionType.WLAN) {
            WifiInfo info = wifiInfo(context);
            if (info != null) name = DeviceInfoHelper.getWifiSSID(context, info);
        } else {
            name = DeviceInfoHelper.getNetworkOperatorName(context, null);
        }
        return name.replace("\"", "").replace(";", ",");
    }

    /** The last known position, or 91 and 181 (no position) when none is known or allowed. */
    static double[] lastLocation(Context context) {
        double[] position = {91, 181};
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return position;
        }
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location l = lm.getLastKnownLocation(provider);
            if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
        }
        if (best != null) {
            position[0] = best.getLatitude();
            position[1] = best.getLongitude();
        }
        return position;
    }

    private static class TestTask extends AsyncTask<Void, Double, Result> implements ProgressListener {
        private final WeakReference<MainActivity> activityRef;
        private final Context context;

        TestTask(MainActivity activity) {
            activityRef = new WeakReference<MainActivity>(activity);
            context = activity.getApplicationContext();
        }

        @Override
        protected Result doInBackground(Void... params) {
            return runTest(context, this);
        }

        @Override
        public void onProgress(int stage, double value, double angle) {
            publishProgress((double) stage, value, angle);
        }

        @Override
        protected void onProgressUpdate(Double... values) {
            MainActivity activity = activityRef.get();
            if (activity != null && testRunning) activity.showProgress(values[0].intValue(), values[1], values[2]);
        }

        @Override
        protected void onPostExecute(Result result) {
            MainActivity activity = activityRef.get();
            if (activity != null) activity.onTestFinished(result);
            else testRunning = false;
        }
    }

    /** Loads the API's init data into the settings, then the user servers from it. */
    private static class InitTask extends AsyncTask<Void, Void, Boolean> {
        private final Context context;

        InitTask(Context context) {
            this.context = context.getApplicationContext();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return ConnectionType.isConnected(context) && SpeedtestApi.loadInitData(context);
        }

        @Override
        protected void onPostExecute(Boolean loaded) {
            if (loaded) loadUserServers(context);
        }
    }
}
