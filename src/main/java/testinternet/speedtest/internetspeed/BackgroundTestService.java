/*
 * onStartCommand moves the work to a new thread, checks isAllowed, and runs a full test through
 * MainActivity with the shared settings loaded first. The last-run time is recorded only on
 * success. Whatever happens, the finally block rearms the alarms, releases the wakeful intent and
 * stops this start id, so a failing test still schedules the next one.
 */
package testinternet.speedtest.internetspeed;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * The background (crowd) test that its alarm starts. It runs a whole test when crowd testing is
 * on, the app is not in front, the connection is of the allowed type and the interval since the
 * last run has passed; in any case it arms the next alarm.
 */
public class BackgroundTestService extends Service {

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        final Context context = getApplicationContext();
        // A separate thread is used because onStartCommand runs on the main thread and a speed
        // test blocks.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (isAllowed(context)) runTest(context);
                } finally {
                    // the boot receiver arms the alarms inside the allowed hours
                    new BootCompletedIntentReceiver().onReceive(context, new Intent());
                    // Releases the wake lock taken for this intent when it was started wakefully,
                    // so the device can sleep again.
                    WakefulBroadcastReceiver.completeWakefulIntent(intent);
                    // stopSelf with startId stops the service only if no newer start has arrived,
                    // so a run from a later alarm is not cut short.
                    stopSelf(startId);
                }
            }
        }).start();
        // If the process is killed, the service is not restarted; the next alarm starts it again.
        return START_NOT_STICKY;
    }

    /** bg_net_type 0 allows any connection, 1 Wi-Fi only, 2 or 3 mobile only. */
    static boolean isAllowed(Context context) {
        // Testing is refused when crowd testing is off or the app is currently working.
        if (!SettingsUtils.getCrowdTesting(context) || SettingsUtils.getAppIsWorking(context)) return false;
        int type = ConnectionType.getConnectionType(context);
        int allowed = SettingsUtils.getBgNetType(context);
        boolean mobile = type == ConnectionType.MOBILE || type == ConnectionType.MOBILE_FAST;
        // If allowed is 1 (Wi-Fi only) on an LTE connection (type 3), the Wi-Fi check returns
        // false. If allowed is 0, neither check applies and any connected type passes.
        if (type == ConnectionType.NONE) return false;
        if (allowed == ConnectionType.WLAN && type != ConnectionType.WLAN) return false;
        if ((allowed == ConnectionType.MOBILE || allowed == ConnectionType.MOBILE_FAST) && !mobile) return false;
        long sinceLastRun = System.currentTimeMillis() - SettingsUtils.getBackgroundTestLastRun(context);
        // The interval is in seconds and is multiplied by 1000L in long arithmetic: an interval of
        // 3600 needs 3,600,000 ms since the last run.
        return sinceLastRun >= SettingsUtils.getBgInterval(context) * 1000L;
    }

    private static void runTest(Context context) {
        // The settings a test reads, as the Start tab has them
        Main.testMethod = SettingsUtils.getTestMethod(context);
        Main.testsServer = SettingsUtils.getTestsServer(context);
        Main.optimizeData = SettingsUtils.getOptimizeData(context);
        Main.sentStats = SettingsUtils.getSentStats(context);
        MainActivity.loadUserServers(context);
        MainActivity.Result result = MainActivity.runTest(context, new MainActivity.ProgressListener() {
            @Override
            public void onProgress(int stage, double value, double angle) {}
        });
        // Only an error-free result moves the last-run time, so a failed test is tried again at
        // the next alarm instead of after a full interval.
        if (result.error == 0) SettingsUtils.setBackgroundTestLastRun(context, System.currentTimeMillis());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started and never bound.
        return null;
    }
}
