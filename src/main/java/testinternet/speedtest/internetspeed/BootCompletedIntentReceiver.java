/*
 * Schedules wake-up alarms on the elapsed-realtime clock whenever this receiver gets a broadcast.
 * The first alarm always fires TesterNotificationServiceAlarmReceiver after getBhvGps(context)
 * minutes. The second alarm fires BackgroundTestServiceAlarmReceiver, but only when crowd testing
 * is on and the background interval is positive. It fires after that interval if the wall-clock
 * hour it lands on lies inside the configured day window. Otherwise it fires at a random hour and
 * minute inside the window on a later day. Each branch uses the most exact AlarmManager call the
 * running SDK level provides.
 */
package testinternet.speedtest.internetspeed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.util.Calendar;
import java.util.Random;

public class BootCompletedIntentReceiver extends BroadcastReceiver {
    private static int MILLIS_PER_SECOND = 1000;
    private static int MILLIS_PER_MINUTE = 60000;
    private static int MILLIS_PER_HOUR = 60 * MILLIS_PER_MINUTE;
    private static int MILLIS_PER_DAY = 24 * MILLIS_PER_HOUR;
    private static int MINUTES_PER_HOUR = 60;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Set the alarm here.
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent serviceIntent = new Intent(context, TesterNotificationServiceAlarmReceiver.class);
        // Request code 0 here and 1 for the background alarm keep the two PendingIntents apart.
        // Setting an alarm again with an equal PendingIntent replaces the earlier one instead of
        // adding a second.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, serviceIntent, 0);

        // Set the time based alarm
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // setExactAndAllowWhileIdle lets the alarm fire even in Doze on M and later. KitKat
            // needs setExact to stay exact, and before KitKat plain set is already exact.
            am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (MILLIS_PER_MINUTE * SettingsUtils.getBhvGps(context)), sender);
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (MILLIS_PER_MINUTE * SettingsUtils.getBhvGps(context)), sender);
        } else {
            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (MILLIS_PER_MINUTE * SettingsUtils.getBhvGps(context)), sender);
        }

        if (SettingsUtils.getCrowdTesting(context) && SettingsUtils.getBgInterval(context) > 0) {
            Intent serviceIntentBg = new Intent(context, BackgroundTestServiceAlarmReceiver.class);
            PendingIntent senderBg = PendingIntent.getBroadcast(context, 1, serviceIntentBg, 0);

            Calendar c = Calendar.getInstance();
            // c is only used to test which wall-clock hour the interval ends in; the alarm itself
            // is still set on the elapsed-realtime clock.
            c.setTimeInMillis(System.currentTimeMillis() + (SettingsUtils.getBgInterval(context) * MILLIS_PER_SECOND));

            // A start and stop of 0 means there is no window. If start is below stop, the range is
            // inclusive: 8 and 20 accepts hours 8 to 20. If start is above stop, the window wraps
            // midnight: 22 and 6 accepts 22–23 and 0–6. Equal non-zero start and stop match no
            // case, so they go to the random path.
            if ((SettingsUtils.getBgDayStart(context) == 0 && SettingsUtils.getBgDayStop(context) == 0)
                    || (SettingsUtils.getBgDayStart(context) < SettingsUtils.getBgDayStop(context) && c.get(Calendar.HOUR_OF_DAY) >= SettingsUtils.getBgDayStart(context) && c.get(Calendar.HOUR_OF_DAY) <= SettingsUtils.getBgDayStop(context))
                    || (SettingsUtils.getBgDayStart(context) > SettingsUtils.getBgDayStop(context) && (c.get(Calendar.HOUR_OF_DAY) >= SettingsUtils.getBgDayStart(context) || c.get(Calendar.HOUR_OF_DAY) <= SettingsUtils.getBgDayStop(context)))) {
                Log.e("background test", "background test setting new alarm time: " + (long) (SettingsUtils.getBgInterval(context) * MILLIS_PER_SECOND));

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (SettingsUtils.getBgInterval(context) * MILLIS_PER_SECOND), senderBg);
                } else {
                    am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (SettingsUtils.getBgInterval(context) * MILLIS_PER_SECOND), senderBg);
                }
            } else {
                Random rand = new Random();
                // Moves the target a day past the hour the interval ends in; only the hour and
                // minute are replaced below.
                c.add(Calendar.HOUR_OF_DAY, 24);
                if (SettingsUtils.getBgDayStart(context) < SettingsUtils.getBgDayStop(context)) {
                    // nextInt(stop - start) + start yields start to stop-1, e.g. 8 and 20 gives 8
                    // to 19, so the stop hour itself is never picked here.
                    c.set(Calendar.HOUR_OF_DAY, rand.nextInt(SettingsUtils.getBgDayStop(context) - SettingsUtils.getBgDayStart(context)) + SettingsUtils.getBgDayStart(context));
                } else {
                    // In a wrapping window this picks the late part (start..23) with probability
                    // (24-start)/24, otherwise the early part (0..stop-1). A stop of 0 leaves no
                    // early part, so the late part is taken.
                    if (SettingsUtils.getBgDayStop(context) == 0 || rand.nextInt(24) >= SettingsUtils.getBgDayStart(context))
                        c.set(Calendar.HOUR_OF_DAY, rand.nextInt(24 - SettingsUtils.getBgDayStart(context)) + SettingsUtils.getBgDayStart(context));
                    else
                        c.set(Calendar.HOUR_OF_DAY, rand.nextInt(SettingsUtils.getBgDayStop(context)));
                }
                // Seconds and milliseconds are left as they were in c.
                c.set(Calendar.MINUTE, rand.nextInt(MINUTES_PER_HOUR));

                // Converts the chosen wall-clock moment into a delay, which is then added to
                // elapsedRealtime to get the trigger time.
                long interval = c.getTimeInMillis() - System.currentTimeMillis();
                Log.e("background test", "background test setting new alarm time: " + interval);

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, interval + SystemClock.elapsedRealtime(), senderBg);
                } else {
                    am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, interval + SystemClock.elapsedRealtime(), senderBg);
                }
            }
        }
    }
}
