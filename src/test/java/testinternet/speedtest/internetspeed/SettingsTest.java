/*
 * Drives the settings tab of Main against stub servers that StubServers starts once per class. The
 * tests cover a list preference being saved and copied into Main's static fields, the tests-server
 * picker that measures the user servers before showing its dialog, leaving settings while that
 * picker waits, a theme switch that restarts the app, and logging in and out. Settings are reached
 * by building Main and clicking its settings button. Preference rows are tapped through the
 * screen's root adapter. Many checks read static fields of Main, MainActivity and SpeedTestApp, so
 * these tests share state through them.
 */
package testinternet.speedtest.internetspeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jakewharton.processphoenix.ProcessPhoenix;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @BeforeClass
    public static void startServers() throws Exception {
        StubServers.start();
    }

    private static PreferencesActivity openSettings() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Twenty rounds let Main's start-up work finish before switching tabs. Two more let the
        // settings child become current.
        MainLooper.idle(20);
        main.findViewById(R.id.ustawieniaMenuBtn).performClick();
        MainLooper.idle(2);
        return (PreferencesActivity) main.getCurrentActivity();
    }

    /** Taps a preference's row, as the list of the settings screen passes it on. */
    private static void tap(PreferencesActivity settings, String key) {
        // The position passed is the row's index in the root adapter, which counts category rows
        // as well. This matches what the ListView would report.
        ListView list = settings.getListView();
        ListAdapter adapter = settings.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                settings.getPreferenceScreen().onItemClick(list, null, i, i);
                return;
            }
        }
        // A missing key fails the test instead of silently tapping nothing.
        throw new AssertionError("no preference " + key);
    }

    @Test
    public void aChangedPreferenceIsSavedAndMirroredIntoMain() {
        PreferencesActivity settings = openSettings();
        ((ListPreference) settings.findPreference("unit")).setValue("0");
        // Main.unit is read right after setValue with no idling, so the copy into Main must happen
        // synchronously during setValue.
        assertEquals(0, Main.unit);
        assertEquals("0", settings.getSharedPreferences(Main.MY_PREFS, Context.MODE_PRIVATE).getString("unit", null));
    }

    @Test
    public void serverPickerTestsTheUserServersAndTheChoiceIsUsedByTheNextTest() {
        PreferencesActivity settings = openSettings();
        assertEquals(4, Main.userServersList.size());
        tap(settings, "tests_server");
        // The picker's server test runs in the background. When settingsUserServersTest reaches 1
        // the test is done. The wait allows up to 200 rounds of about 50 ms, roughly ten seconds,
        // and four more rounds let the dialog show.
        MainLooper.idleUntil(() -> SpeedTestApp.settingsUserServersTest == 1, 200);
        MainLooper.idle(4);
        assertEquals(1, SpeedTestApp.settingsUserServersTest);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ListView servers = (ListView) dialog.findViewById(android.R.id.list);
        // Row 0 is always Auto, so the local server must sit at a later index.
        assertEquals("Auto", servers.getAdapter().getItem(0).toString());
        int local = -1;
        for (int i = 0; i < servers.getAdapter().getCount(); i++) {
            if (servers.getAdapter().getItem(i).toString().equals("Local test server")) local = i;
        }
        assertTrue(local > 0);
        // After the picker's test, the user servers must be in ascending latency order, each
        // checked against the one before it.
        for (int i = 1; i < Main.userServersList.size(); i++) {
            assertTrue(Main.userServersList.get(i - 1).getLatency() <= Main.userServersList.get(i).getLatency());
        }
        servers.performItemClick(null, local, local);
        // Picking the row stores its id, 101, in Main.testsServer. getServers for download mode
        // then puts that server first.
        assertEquals("101", Main.testsServer);
        ArrayList<ServerItemWithStatus> next = MainActivity.getServers(settings, OfflineServerHelper.SERVER_MODE_DOWNLOAD);
        assertEquals("http://edu.netprobe.example/vtester/simple.download.test", next.get(0).getHost());
    }

    @Test
    public void leavingSettingsStopsTheServerPickerWaitingForItsTest() {
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        MainLooper.idle(20);
        main.get().findViewById(R.id.ustawieniaMenuBtn).performClick();
        MainLooper.idle(2);
        PreferencesActivity settings = (PreferencesActivity) main.get().getCurrentActivity();
        // while a speed test runs no server test starts, so the picker keeps waiting
        MainActivity.testRunning = true;
        try {
            tap(settings, "tests_server");
            tap(settings, "tests_server");
            // finish comes before the lifecycle steps, so destroy runs with finishing true, and
            // the tab manager passes that on to the settings child.
            main.get().finish();
            main.pause().stop().destroy();
            MainLooper.idle(6);
            // The done flag is set by hand after settings are gone. The picker must not show its
            // dialog at that point.
            SpeedTestApp.settingsUserServersTest = 1;
            MainLooper.idle(6);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            // testRunning is static, so it is reset even when an assertion fails. Otherwise later
            // tests would see a run in progress.
            MainActivity.testRunning = false;
        }
    }

    @Test
    public void switchingTheThemeRestartsTheAppInTheOtherTheme() {
        PreferencesActivity settings = openSettings();
        // Main.theme starts true here. Setting skin to 0 must turn it off after the restart.
        assertTrue(Main.theme);
        ((ListPreference) settings.findPreference("skin")).setValue("0");
        // The restart is expected within 600 ms of looper time. It shows up as an activity started
        // from the application.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent rebirth = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ProcessPhoenix.class.getName(), rebirth.getComponent().getClassName());
        // No real process restarts here, so a fresh Main is built by hand. It reads the saved skin
        // and lays out without logoImg.
        Main restarted = Robolectric.buildActivity(Main.class).setup().get();
        assertFalse(Main.theme);
        assertNull(restarted.findViewById(R.id.logoImg));
    }

    /**
     * Opens the login dialog, fills it in and submits it. It then waits 40 rounds for the stub
     * server's answer and returns the text of the app's custom toast view.
     */
    private static String login(PreferencesActivity settings, String email, String password) {
        tap(settings, "login_preference");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.login_dialog_email_edt)).setText(email);
        ((EditText) dialog.findViewById(R.id.login_dialog_password_edt)).setText(password);
        dialog.findViewById(R.id.login_dialog_login_btn).performClick();
        MainLooper.idle(40);
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastText)).getText().toString();
    }

    @Test
    @Config(qualifiers = "pl")
    public void loginShowsTheAccountAndItsErrorsAndLogoutClearsIt() {
        // Runs in the pl locale. Expected messages are read from resources, so they match whatever
        // strings are loaded.
        PreferencesActivity settings = openSettings();
        Preference entry = settings.findPreference("login_preference");
        assertNotNull(entry);
        // A wrong password gives error 1. The right one succeeds, appends the email to the summary
        // after ': ', and stores the login data as id and email joined by ';'.
        assertEquals(settings.getString(R.string.login_error1_txt), login(settings, "tester@example.com", "wrong"));
        assertEquals(settings.getString(R.string.login_success_txt), login(settings, "tester@example.com", "secret1"));
        assertTrue(entry.getSummary().toString().endsWith(": tester@example.com"));
        assertEquals("1001;tester@example.com", SettingsUtils.getLoginData(settings));

        // When logged in, tapping the entry opens the logout confirmation instead of the login
        // form. Confirming clears the stored data to an empty string.
        tap(settings, "login_preference");
        ShadowDialog.getLatestDialog().findViewById(R.id.logout_confirmation_dialog_yes_btn).performClick();
        assertEquals("", SettingsUtils.getLoginData(settings));

        shadowOf((ConnectivityManager) settings.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network, login fails with error 2.
        assertEquals(settings.getString(R.string.login_error2_txt), login(settings, "tester@example.com", "secret1"));
    }
}
