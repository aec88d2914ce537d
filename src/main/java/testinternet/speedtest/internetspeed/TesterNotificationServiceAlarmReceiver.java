package testinternet.speedtest.internetspeed;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class TesterNotificationServiceAlarmReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Every alarm broadcast starts the service, under a wake lock that the service releases
        // when its work is done. The received intent's extras are not passed on.
        Intent i = new Intent(context, TesterNotificationsService.class);
        startWakefulService(context, i);
    }
}
