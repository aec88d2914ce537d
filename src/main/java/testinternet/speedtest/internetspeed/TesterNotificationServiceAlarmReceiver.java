package testinternet.speedtest.internetspeed;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class TesterNotificationServiceAlarmReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Every alarm broadcast starts the service. The received intent's extras are not passed
        // on.
        Intent i = new Intent(context, TesterNotificationsService.class);
        context.startService(i);
    }
}
