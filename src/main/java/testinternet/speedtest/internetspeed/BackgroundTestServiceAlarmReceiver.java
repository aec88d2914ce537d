package testinternet.speedtest.internetspeed;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class BackgroundTestServiceAlarmReceiver extends WakefulBroadcastReceiver 
{
	/**
	 * The system creates receivers by reflection, so a public no-argument constructor is required.
	 */
	public BackgroundTestServiceAlarmReceiver () {}
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		// An explicit intent naming the service class; every alarm delivery starts the service
		// again, under a wake lock that the service releases when its work is done.
		Intent intentToService = new Intent(context, BackgroundTestService.class);
		startWakefulService(context, intentToService);
	}
}
