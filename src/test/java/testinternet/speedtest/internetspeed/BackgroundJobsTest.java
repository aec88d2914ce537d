/*
 * Drives the app's boot receiver, alarm receivers and background services under Robolectric, with
 * StubServers started once for the class to take submitted results and tester data. Each test
 * boots with a BOOT_COMPLETED broadcast and reads the shadow AlarmManager's alarms, identifying
 * each alarm by the receiver class in its PendingIntent. The background alarm must fall one
 * interval ahead, or be moved forward into the daily hour window; firing it runs a speed test that
 * is submitted and stored. The tester alarm takes a location sample under a wake lock and sends
 * the stored samples only when a send is due.
 */
package testinternet.speedtest.internetspeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;

import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPowerManager;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    private Application app;
    private AlarmManager alarms;

    @BeforeClass
    public static void startServers() throws Exception {
        StubServers.start();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // These static limits are set to 1500 so a full background test finishes within the
        // idleUntil bounds.
        DownloadTest.CONFIG_MAX_TEST_TIME = 1500;
        UploadTest.CONFIG_MAX_TEST_TIME = 1500;
    }

    private List<ScheduledAlarm> boot() {
        // The broadcast is addressed to the app's own package, and idling the main looper then
        // runs the receiver.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        // Returns every alarm now scheduled, including any armed by an earlier boot in the same
        // test.
        return shadowOf(alarms).getScheduledAlarms();
    }

    private static String receiverOf(ScheduledAlarm alarm) {
        // An alarm is identified by the component of the intent saved in its PendingIntent.
        return shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName();
    }

    private ScheduledAlarm alarmFor(Class<?> receiver) {
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (receiverOf(alarm).equals(receiver.getName())) return alarm;
        }
        // Callers dereference the result, so a missing alarm fails the test with a
        // NullPointerException.
        return null;
    }

    @Test
    public void bootArmsTheTesterAlarmAndTheBackgroundAlarmInsideTheAllowedHours() {
        // With start and stop both 0, the test expects no shift: the background alarm lands
        // exactly one interval ahead.
        SettingsUtils.setBgDayStart(app, 0);
        SettingsUtils.setBgDayStop(app, 0);
        List<ScheduledAlarm> armed = boot();
        assertEquals(2, armed.size());
        ScheduledAlarm tester = alarmFor(TesterNotificationServiceAlarmReceiver.class);
        // The tester alarm is getBhvGps minutes ahead in elapsed-realtime terms; exact equality
        // relies on the clock not advancing during boot.
        assertTrue(tester.triggerAtTime - android.os.SystemClock.elapsedRealtime() == 60000L * SettingsUtils.getBhvGps(app));
        ScheduledAlarm background = alarmFor(BackgroundTestServiceAlarmReceiver.class);
        assertEquals(1000L * SettingsUtils.getBgInterval(app), background.triggerAtTime - android.os.SystemClock.elapsedRealtime());
    }

    @Test
    public void outsideTheAllowedHoursTheBackgroundAlarmMovesIntoTheWindowOfTheNextDay() {
        Calendar target = Calendar.getInstance();
        // hour is the hour at which an unshifted alarm would fire.
        target.setTimeInMillis(System.currentTimeMillis() + 1000L * SettingsUtils.getBgInterval(app));
        int hour = target.get(Calendar.HOUR_OF_DAY);
        // a two-hour window that the interval's target hour lies outside
        SettingsUtils.setBgDayStart(app, (hour + 3) % 22);
        // For example, target hour 10 gives window 13..15, and target hour 21 gives (24 % 22) = 2,
        // so 2..4; the modulo keeps the stop hour at most 23.
        SettingsUtils.setBgDayStop(app, (hour + 3) % 22 + 2);
        boot();
        ScheduledAlarm background = alarmFor(BackgroundTestServiceAlarmReceiver.class);
        Calendar at = Calendar.getInstance();
        // The elapsed-realtime trigger is turned into a wall-clock time so its hour can be
        // compared.
        at.setTimeInMillis(System.currentTimeMillis() + background.triggerAtTime - android.os.SystemClock.elapsedRealtime());
        int atHour = at.get(Calendar.HOUR_OF_DAY);
        assertTrue(atHour >= SettingsUtils.getBgDayStart(app) && atHour < SettingsUtils.getBgDayStop(app));
        // The alarm must be strictly later than one interval, since it only ever moves forward.
        assertTrue(background.triggerAtTime - android.os.SystemClock.elapsedRealtime() > 1000L * SettingsUtils.getBgInterval(app));
    }

    @Test
    public void aWindowEndingAtMidnightMovesTheBackgroundAlarmIntoItsLateHours() {
        Calendar noon = Calendar.getInstance();
        noon.set(Calendar.HOUR_OF_DAY, 12);
        noon.set(Calendar.MINUTE, 0);
        // Rolling to the next day keeps noon in the future.
        if (noon.getTimeInMillis() < System.currentTimeMillis()) noon.add(Calendar.DAY_OF_MONTH, 1);
        // the interval's target hour, 11 or 12, lies outside 22..0
        SettingsUtils.setBgInterval(app, (int) ((noon.getTimeInMillis() - System.currentTimeMillis()) / 1000));
        SettingsUtils.setBgDayStart(app, 22);
        // A stop hour of 0 makes the window run from 22 up to midnight.
        SettingsUtils.setBgDayStop(app, 0);
        // The receiver is called directly five times with an empty intent; each call must again
        // produce a late-evening alarm, read by alarmFor from the first match.
        for (int i = 0; i < 5; i++) {
            new BootCompletedIntentReceiver().onReceive(app, new Intent());
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(System.currentTimeMillis() + alarmFor(BackgroundTestServiceAlarmReceiver.class).triggerAtTime - android.os.SystemClock.elapsedRealtime());
            assertTrue(at.get(Calendar.HOUR_OF_DAY) >= 22);
        }
    }

    @Test
    public void withCrowdTestingOffOnlyTheTesterAlarmIsArmed() {
        // commit writes synchronously, so the boot right after already sees crowd testing off.
        app.getSharedPreferences(Main.MY_PREFS, Context.MODE_PRIVATE).edit().putBoolean("crowd_testing", false).commit();
        assertEquals(1, boot().size());
        // Booting a second time must still leave a single alarm, owned by the tester receiver.
        assertEquals(TesterNotificationServiceAlarmReceiver.class.getName(), receiverOf(boot().get(0)));
    }

    /** Fires the alarm as the system would, and starts the service that its receiver asks for. */
    private <T extends Service> void fire(ScheduledAlarm alarm, Class<T> service) throws Exception {
        // Sending the PendingIntent and idling runs the receiver; Robolectric only records the
        // service it starts, so the service is then built and started here.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(service.getName(), started.getComponent().getClassName());
        Robolectric.buildService(service, started).create().startCommand(0, 1);
    }

    @Test
    public void theBackgroundAlarmRunsATestThatIsSubmittedAndArmsTheNextAlarm() throws Exception {
        SettingsUtils.setBgNetType(app, 0);
        SettingsUtils.setBgDayStart(app, 0);
        SettingsUtils.setBgDayStop(app, 0);
        boot();
        // start returns the servers that are already running, and the result count is read before
        // the alarm fires.
        int submitted = StubServers.start().results.size();
        fire(alarmFor(BackgroundTestServiceAlarmReceiver.class), BackgroundTestService.class);
        // The wait ends once the last-run time is set and the alarm has been armed again.
        MainLooper.idleUntil(() -> SettingsUtils.getBackgroundTestLastRun(app) > 0 && alarmFor(BackgroundTestServiceAlarmReceiver.class) != null, 400);
        assertEquals(submitted + 1, StubServers.start().results.size());
        assertTrue(System.currentTimeMillis() - SettingsUtils.getBackgroundTestLastRun(app) < 60000);
        DbAdapter db = new DbAdapter(app).open();
        // Exactly one stored result is expected, the one from this run.
        assertEquals(1, db.count());
        db.close();
        // the interval has not passed, so the next firing only arms the alarm again
        assertFalse(BackgroundTestService.isAllowed(app));
    }

    @Test
    public void theBackgroundTestWaitsForItsNetworkTypeAndForTheAppToBeClosed() {
        // Requiring a WLAN connection is expected to block the test here.
        SettingsUtils.setBgNetType(app, ConnectionType.WLAN);
        assertFalse(BackgroundTestService.isAllowed(app));
        SettingsUtils.setBgNetType(app, 0);
        // A working app also blocks the test; clearing the flag allows it.
        SettingsUtils.setAppIsWorking(app, true);
        assertFalse(BackgroundTestService.isAllowed(app));
        SettingsUtils.setAppIsWorking(app, false);
        assertTrue(BackgroundTestService.isAllowed(app));
    }

    @Test
    public void theTesterAlarmStoresASampleAndLaterDeliversIt() throws Exception {
        // The granted permission and the enabled GPS provider let the service receive the
        // simulated location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.23);
        here.setLongitude(21.01);
        // A send time of now means the sample is stored and not sent.
        SettingsUtils.setLastSendTimestamp(app, System.currentTimeMillis());
        int delivered = StubServers.start().testerData.size();
        boot();

        fire(alarmFor(TesterNotificationServiceAlarmReceiver.class), TesterNotificationsService.class);
        // the receiver keeps the device awake until the service has done its work
        PowerManager.WakeLock awake = ShadowPowerManager.getLatestWakeLock();
        // The wake lock must be held while the service works and released once it is done.
        assertTrue(awake.isHeld());
        shadowOf(lm).simulateLocation(here);
        MainLooper.idleUntil(() -> SettingsUtils.getTesterServiceLastRun(app) > 0 && !awake.isHeld(), 400);
        assertFalse(awake.isHeld());
        JSONArray stored = new JSONArray(SettingsUtils.getGpsItemsJSON(app));
        assertEquals(1, stored.length());
        // The stored sample's field "1" is expected to hold 127.0.0.1.
        assertEquals("127.0.0.1", stored.getJSONObject(0).getString("1"));
        assertEquals(1, new JSONArray(SettingsUtils.getMeshJSON(app)).length());
        assertEquals(delivered, StubServers.start().testerData.size());

        // Resetting both values makes the next firing due to send, and lets the wait detect its
        // finish.
        SettingsUtils.setLastSendTimestamp(app, 0);
        SettingsUtils.setTesterServiceLastRun(app, 0);
        fire(alarmFor(TesterNotificationServiceAlarmReceiver.class), TesterNotificationsService.class);
        shadowOf(lm).simulateLocation(here);
        MainLooper.idleUntil(() -> SettingsUtils.getTesterServiceLastRun(app) > 0, 400);
        assertEquals(delivered + 1, StubServers.start().testerData.size());
        // The delivery holds two GPS entries: the sample stored earlier plus the new one.
        assertEquals(2, new JSONArray(StubServers.start().testerData.get(delivered).get("gps")).length());
        // Stored samples are cleared once they have been delivered.
        assertEquals("", SettingsUtils.getGpsItemsJSON(app));
        assertTrue(alarmFor(TesterNotificationServiceAlarmReceiver.class) != null);
    }

    @Test
    public void withNothingStoredNothingIsSent() throws Exception {
        int delivered = StubServers.start().testerData.size();
        // With no stored samples, sendIfDue sends nothing.
        TesterNotificationsService.sendIfDue(app);
        assertEquals(delivered, StubServers.start().testerData.size());
    }
}
