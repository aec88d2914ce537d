package testinternet.speedtest.internetspeed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.TextUtils;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The tester job that its alarm starts: it samples the location and the network into a GPS and a
 * mesh item, sends the stored items when bhv_send minutes have passed since the last send, and
 * arms the next alarm after bhv_gps minutes.
 */
public class TesterNotificationsService extends Service {

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        final Context context = getApplicationContext();
        // the provider may report a second fix; one sample a start
        final AtomicBoolean sampled = new AtomicBoolean();
        new SingleLocationProvider(true).requestSingleUpdate(context, new SingleLocationProvider.LocationCallback() {
            @Override
            public void onNewLocationAvailable(double latitude, double longitude, float accuracy, long age, int provider, boolean isLastKnown) {
                if (!sampled.getAndSet(true)) sampleInBackground(context, intent, startId, latitude, longitude, (int) accuracy, provider, isLastKnown);
            }

            @Override
            public void onCannotGetLocation() {
                if (!sampled.getAndSet(true)) sampleInBackground(context, intent, startId, 91, 181, 0, 0, false);
            }
        });
        return START_NOT_STICKY;
    }

    private void sampleInBackground(final Context context, final Intent intent, final int startId, final double latitude, final double longitude,
                                    final int accuracy, final int provider, final boolean isLastKnown) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    sample(context, latitude, longitude, accuracy, provider, isLastKnown);
                    sendIfDue(context);
                } finally {
                    SettingsUtils.setTesterServiceLastRun(context, System.currentTimeMillis());
                    armNextAlarm(context);
                    WakefulBroadcastReceiver.completeWakefulIntent(intent);
                    stopSelf(startId);
                }
            }
        }).start();
    }

    /** Stores one GPS and one mesh item; without a position or an address SettingsUtils keeps neither. */
    static void sample(Context context, double latitude, double longitude, int accuracy, int provider, boolean isLastKnown) {
        long now = System.currentTimeMillis();
        String ip = ConnectionType.isConnected(context) ? SpeedtestApi.getIPFromMainAPI(SpeedtestApi.PRIMARY_API_ADDRESS) : null;
        boolean fresh = !TextUtils.isEmpty(ip);
        if (fresh) SettingsUtils.setLastIP(context, ip);
        else ip = SettingsUtils.getLastIP(context);
        SettingsUtils.addGPSItem(context, new GPSDataItem(now, ip, latitude, longitude, accuracy, fresh));

        WifiInfo wifiInfo = MainActivity.wifiInfo(context);
        int signal = Main.phoneListener == null ? 99 : Main.phoneListener.signalStrengthValue;
        int asu = Main.phoneListener == null ? 99 : Main.phoneListener.signalStrengthASU;
        SettingsUtils.addMeshItem(context, new MeshDataItem(now, ip, latitude, longitude, accuracy,
                DeviceInfoHelper.getNetworkOperatorName(context, null), DeviceInfoHelper.getNetworkOperator(context, null),
                DeviceInfoHelper.getNetworkCountryISO(context, null), DeviceInfoHelper.getCellLocation(context, -1, -1),
                DeviceInfoHelper.getCellID(context, -1, -1), Integer.toString(signal), Integer.toString(signal),
                Integer.toString(asu), ConnectionType.getConnectionTypeString(context), ConnectionType.getConnectionType(context),
                signal, asu, ConnectionType.getConnectionTypeMobileOnly(context), DeviceInfoHelper.isRoamingActive(context) ? 1 : 0,
                isLastKnown ? 1 : 0, provider, "", wifiInfo == null ? 0 : wifiInfo.getFrequency(),
                wifiInfo == null ? 0 : wifiInfo.getLinkSpeed()));
    }

    /** Sends the stored items once bhv_send minutes have passed, and clears them when the API took them. */
    static void sendIfDue(Context context) {
        long now = System.currentTimeMillis();
        if (now - SettingsUtils.getLastSendTimestamp(context) < SettingsUtils.getBhvSend(context) * 60000L) return;
        String gps = SettingsUtils.getGpsItemsJSON(context);
        String mesh = SettingsUtils.getMeshJSON(context);
        if (TextUtils.isEmpty(gps) && TextUtils.isEmpty(mesh)) return;
        if (!ConnectionType.isConnected(context) || !SpeedtestApi.sendTesterData(gps, mesh)) return;
        SettingsUtils.setGpsItemsJSON(context, "");
        SettingsUtils.setMeshJSON(context, "");
        SettingsUtils.setLastSendTimestamp(context, now);
        SettingsUtils.setLastSendMeshTimestamp(context, now);
    }

    private static void armNextAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, new Intent(context, TesterNotificationServiceAlarmReceiver.class), 0);
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 60000L * SettingsUtils.getBhvGps(context), sender);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
