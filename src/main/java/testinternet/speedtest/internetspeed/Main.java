/*
 * Hosts the app's three-tab shell. On creation it copies saved settings into static fields that
 * other classes can read without a Main reference, starts a signal-strength listener and installs
 * crash reporting. It then picks one of two layouts from the saved skin and builds tabs for
 * MainActivity, ResultsActivity and PreferencesActivity. Three menu buttons change tabs through
 * switchTab, which records each choice in tabsHistory and sends a tracker event. onResume and
 * onPause keep isPaused and the SettingsUtils working flag in step with visibility, and static
 * helpers walk a view tree to detach and release background drawables.
 */
package testinternet.speedtest.internetspeed;

import android.app.Activity;
import android.app.TabActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;

import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.lang.Thread.UncaughtExceptionHandler;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class Main extends TabActivity {

    public Main() {}

    /**
     * Reads the default display's metrics into a fresh DisplayMetrics on every call, so the width
     * follows the current orientation rather than a cached value.
     */
    public static int getScreenWidth(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    /**
     * Same lookup as getScreenWidth, returning the pixel height of the current orientation.
     */
    public static int getScreenHeight(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    /**
     * Both flags are set before the framework's resume, so code that checks isPaused or
     * SettingsUtils during resume already sees the foreground state.
     */
    @Override
    protected void onResume() {
        SettingsUtils.setAppIsWorking(this, true);
        isPaused = false;
        super.onResume();
    }

    /**
     * Mirrors onResume: the app is marked not working and paused before the framework's pause
     * runs.
     */
    @Override
    protected void onPause() {
        SettingsUtils.setAppIsWorking(this, false);
        isPaused = true;
        super.onPause();
    }

    /**
     * The "myPrefs" store opened in onCreate; kept so the migration steps there can edit and
     * commit keys.
     */
    private SharedPreferences prefs;
    /**
     * Each static setting below holds the value read by the most recent onCreate and is shared by
     * every instance, so a later creation overwrites it.
     */
    public static String testsServer;
    public static boolean doVibrations;
    public static boolean tweenAnimations;
    /**
     * Parsed with Long.valueOf from the string under "unit" (default "1"); a stored string that is
     * not a number throws NumberFormatException in onCreate.
     */
    public static long unit;
    public static String ord;
    public static String sort;
    public static boolean sentStats;
    public static boolean showListResults;
    public static String testMethod;
    public static String measurementMethod;
    public static boolean showWifiWarning;
    public static boolean optimizeData;
    public static boolean crowdTesting;
    /**
     * True when the saved "skin" is "1", which is also the default; true selects the modern style
     * and layout, false the classic ones.
     */
    public static boolean theme;
    public static final String MY_PREFS = "myPrefs";

    public static boolean isPaused = false;
    public static ArrayList<UserServerItem> userServersList = new ArrayList<UserServerItem>();
    /**
     * Tab indices in the order shown: onCreate appends 0 on each creation and switchTab appends
     * every selection, and nothing in this class removes entries.
     */
    public static List<Integer> tabsHistory = new ArrayList<Integer>();
    public static boolean wasNewActivityVisible = false;
    /**
     * Static so that a later onCreate can find and unregister the earlier listener; its fields
     * carry the last signal readings.
     */
    public static AndroidPhoneStateListener phoneListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        // The listener of an earlier creation stops listening, so only the newest one is called.
        if (phoneListener != null) telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        // A new listener holds its initial readings until the first signal callback arrives.
        phoneListener = new AndroidPhoneStateListener();
        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        // Tab 0 is shown first, so it starts the history on every creation, recreations included.
        tabsHistory.add(0);
        prefs = getSharedPreferences(MY_PREFS, MODE_PRIVATE);
        testsServer = prefs.getString("tests_server", "-1");
        doVibrations = prefs.getBoolean("shakeCbx", false);
        tweenAnimations = prefs.getBoolean("animationCbx", true);
        unit = Long.valueOf(prefs.getString("unit", "1"));
        // Defaults "time" and "DESC" apply when the keys are absent; the values are stored as new
        // String copies.
        ord = new String(prefs.getString("ord", "time"));
        sort = new String(prefs.getString("sort", "DESC"));
        sentStats = prefs.getBoolean("sentStatisticsCbx", true);
        showListResults = prefs.getBoolean("showListResults", true);
        showWifiWarning = prefs.getBoolean("showWifiWarningCbx", true);
        optimizeData = prefs.getBoolean("optimize_data", true);
        crowdTesting = prefs.getBoolean("crowd_testing", true);
        testMethod = new String(prefs.getString("test_method", "0"));
        measurementMethod = new String(prefs.getString("measurement_method", "0"));
        // One-time migration: a stored false under "skorkaCbx" becomes skin "0" and the old key is
        // removed, so this runs at most once. An absent key defaults to true and changes nothing.
        if (!prefs.getBoolean("skorkaCbx", true)) {
            SharedPreferences.Editor e = prefs.edit();
            e.putString("skin", "0");
            e.remove("skorkaCbx");
            e.commit();
        }
        // Computed after the migration so a migrated value applies at once; for example skorkaCbx
        // false gives skin "0" and theme false.
        theme = prefs.getString("skin", "1").equals("1") ? true : false;
        // The extra "begin_test" sets it first; a VIEW intent whose data text contains
        // "begin_test" then forces true, and failing that "just_launch" forces false. For example,
        // extra true with a URI containing just_launch ends as false.
        boolean GO_TO_TEST = false;
        Bundle extras = getIntent().getExtras();
        if (extras != null) GO_TO_TEST = extras.getBoolean("begin_test", false);
        if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            final Uri data = getIntent().getData();
            if (data != null && !TextUtils.isEmpty(data.toString())) {
                if (data.toString().contains("begin_test")) GO_TO_TEST = true;
                else if (data.toString().contains("just_launch")) GO_TO_TEST = false;
            }
        }
        Tracker tracker = ((SpeedTestApp) getApplication()).getTracker(SpeedTestApp.TrackerName.APP_TRACKER);
        // Wraps the current default handler, so uncaught exceptions are reported through the app
        // tracker and then passed on to the previous handler. A handler that an earlier creation
        // installed stays, so a crash is reported once.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionReporter)) {
            UncaughtExceptionHandler myHandler = new ExceptionReporter(
                    tracker, Thread.getDefaultUncaughtExceptionHandler(), getApplicationContext());
            Thread.setDefaultUncaughtExceptionHandler(myHandler);
        }
        // Removes the retired keys "showAds" and "showAdverts" when present, each with its own
        // commit.
        if (prefs.contains("showAds")) {
            SharedPreferences.Editor e = prefs.edit();
            e.remove("showAds");
            e.commit();
        }
        if (prefs.contains("showAdverts")) {
            SharedPreferences.Editor e = prefs.edit();
            e.remove("showAdverts");
            e.commit();
        }
        // True only when "wyswietlajWskazowkiCbx" has never been stored; then true is written
        // under "showAdvertisement". When that key exists nothing is written, so any earlier
        // stored value stays.
        boolean showAdvertisement = !prefs.contains("wyswietlajWskazowkiCbx");
        if (showAdvertisement) {
            SharedPreferences.Editor e = prefs.edit();
            e.putBoolean("showAdvertisement", showAdvertisement);
            e.commit();
        }
        // setTheme must run after super.onCreate and before setContentView so the chosen style
        // applies to the inflated layout.
        super.onCreate(savedInstanceState);
        if (theme) {
            setTheme(R.style.SpeedTestTheme);
            setContentView(R.layout.main);
        } else {
            setTheme(R.style.SpeedTestThemeClassic);
            setContentView(R.layout.main_classic);
        }
        // Writes defaults from R.xml.preferences into the default shared preferences on first run
        // only (readAgain is false); the "myPrefs" store read above is a separate file and is not
        // touched.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        final Button startMenuBtn = (Button) findViewById(R.id.startMenuBtn);
        final Button wynikiMenuBtn = (Button) findViewById(R.id.wynikiMenuBtn);
        final Button ustawieniaMenuBtn = (Button) findViewById(R.id.ustawieniaMenuBtn);
        ImageView logoImg = (ImageView) findViewById(R.id.logoImg);
        // logoImg may be missing from a layout, hence the null check; if no app can open the link,
        // the click does nothing.
        if (logoImg != null) logoImg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.netmeter.example/android/")));
                } catch (ActivityNotFoundException e) {}
            }
        });
        LinearLayout background = (LinearLayout) findViewById(R.id.background);
        // The asset depends on theme; an IOException only prints a trace and the layout's own
        // background stays.
        try {
            if (theme) background.setBackgroundDrawable(ResourceUtils.getAssetImageBestQuality(getApplicationContext(), "tlo.jpg", false));
            else background.setBackgroundDrawable(ResourceUtils.getAssetImageBestQuality(getApplicationContext(), "tlo_classic.png", false));
        } catch (IOException e) {
            e.printStackTrace();
        }
        FrameLayout frame = (FrameLayout) findViewById(android.R.id.tabcontent);
        frame.setVerticalScrollBarEnabled(false);
        frame.setHorizontalScrollBarEnabled(false);
        getResources();
        TabHost tabHost = getTabHost();
        // setup() must run before addTab. The order of the three addTab calls fixes indices 0, 1
        // and 2 used by switchTab and the buttons.
        tabHost.setup();
        Intent intent = new Intent().setClass(this, MainActivity.class);
        // Only the first tab receives begin_test, carrying the launch decision made above.
        intent.putExtra("begin_test", GO_TO_TEST);
        tabHost.addTab(tabHost.newTabSpec(getResources().getString(R.string.startTabTxt))
                .setIndicator(getResources().getString(R.string.startTabTxt)).setContent(intent));
        intent = new Intent().setClass(this, ResultsActivity.class);
        tabHost.addTab(tabHost.newTabSpec(getResources().getString(R.string.wynikiTabTxt))
                .setIndicator(getResources().getString(R.string.wynikiTabTxt)).setContent(intent));
        intent = new Intent().setClass(this, PreferencesActivity.class);
        tabHost.addTab(tabHost.newTabSpec(getResources().getString(R.string.ustawieniaTabTxt))
                .setIndicator(getResources().getString(R.string.ustawieniaTabTxt)).setContent(intent));
        // Each button switches to its tab and marks only itself selected; in the classic theme it
        // also makes its own text white and the other two black.
        startMenuBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                switchTab(0);
                if (theme) {
                    startMenuBtn.setSelected(true);
                    wynikiMenuBtn.setSelected(false);
                    ustawieniaMenuBtn.setSelected(false);
                } else {
                    startMenuBtn.setSelected(true);
                    wynikiMenuBtn.setSelected(false);
                    ustawieniaMenuBtn.setSelected(false);
                    startMenuBtn.setTextColor(getResources().getColor(R.color.white_color));
                    wynikiMenuBtn.setTextColor(getResources().getColor(android.R.color.black));
                    ustawieniaMenuBtn.setTextColor(getResources().getColor(android.R.color.black));
                }
            }
        });
        wynikiMenuBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                switchTab(1);
                if (theme) {
                    startMenuBtn.setSelected(false);
                    wynikiMenuBtn.setSelected(true);
                    ustawieniaMenuBtn.setSelected(false);
                } else {
                    startMenuBtn.setSelected(false);
                    wynikiMenuBtn.setSelected(true);
                    ustawieniaMenuBtn.setSelected(false);
                    startMenuBtn.setTextColor(getResources().getColor(android.R.color.black));
                    wynikiMenuBtn.setTextColor(getResources().getColor(R.color.white_color));
                    ustawieniaMenuBtn.setTextColor(getResources().getColor(android.R.color.black));
                }
            }
        });
        ustawieniaMenuBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                switchTab(2);
                if (theme) {
                    startMenuBtn.setSelected(false);
                    wynikiMenuBtn.setSelected(false);
                    ustawieniaMenuBtn.setSelected(true);
                } else {
                    startMenuBtn.setSelected(false);
                    wynikiMenuBtn.setSelected(false);
                    ustawieniaMenuBtn.setSelected(true);
                    startMenuBtn.setTextColor(getResources().getColor(android.R.color.black));
                    wynikiMenuBtn.setTextColor(getResources().getColor(android.R.color.black));
                    ustawieniaMenuBtn.setTextColor(getResources().getColor(R.color.white_color));
                }
            }
        });
        // One event per creation reports which theme is in use.
        if (theme) {
            HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder().setCategory("i_theme_modern");
            ((SpeedTestApp) getApplication()).getTracker(SpeedTestApp.TrackerName.APP_TRACKER).send(eventBuilder.build());
        } else {
            HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder().setCategory("i_theme_classic");
            ((SpeedTestApp) getApplication()).getTracker(SpeedTestApp.TrackerName.APP_TRACKER).send(eventBuilder.build());
        }
    }

    /**
     * Shows the tab, appends it to tabsHistory and sends an event for indices 0, 1 or 2; any other
     * index is still passed to setCurrentTab and recorded but sends no event.
     */
    public void switchTab(int tab) {
        getTabHost().setCurrentTab(tab);
        tabsHistory.add(tab);
        if (tab == 0) {
            HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder().setCategory("i_start_tab");
            ((SpeedTestApp) getApplication()).getTracker(SpeedTestApp.TrackerName.APP_TRACKER).send(eventBuilder.build());
        } else if (tab == 1) {
            HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder().setCategory("i_results_tab");
            ((SpeedTestApp) getApplication()).getTracker(SpeedTestApp.TrackerName.APP_TRACKER).send(eventBuilder.build());
        } else if (tab == 2) {
            HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder().setCategory("i_settings_tab");
            ((SpeedTestApp) getApplication()).getTracker(SpeedTestApp.TrackerName.APP_TRACKER).send(eventBuilder.build());
        }
    }

    /**
     * Keeps the latest readings, converted by DeviceInfoHelper, in public fields; before the first
     * callback they hold 0, 99 and 99.
     */
    public static class AndroidPhoneStateListener extends PhoneStateListener {
        public int signalLevel = 0;
        public int signalStrengthValue = 99;
        public int signalStrengthASU = 99;
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            signalLevel = DeviceInfoHelper.getSignalLevel(signalStrength);
            signalStrengthValue = DeviceInfoHelper.getSignalStrengthDbm(signalStrength);
            signalStrengthASU = DeviceInfoHelper.getSignalAsuLevel(signalStrength);
        }
    }
    /**
     * Depth first, each background's callback is cleared so the drawable no longer refers to its
     * view, then each group is emptied after its children. AdapterView is spared removeAllViews,
     * which throws UnsupportedOperationException there; any other exception is swallowed.
     */
    public static void unloadDrawables(View view) {
        if (view.getBackground() != null) view.getBackground().setCallback(null);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unloadDrawables(((ViewGroup) view).getChildAt(i));
            }
            try {
                if (!(view instanceof AdapterView)) ((ViewGroup) view).removeAllViews();
            } catch (Exception e) {}
        }
    }
    /**
     * Also recycles the bitmap behind each background, so it cannot be drawn again. A background
     * that is not a BitmapDrawable throws ClassCastException, caught here, which skips that view's
     * children; its parent's loop then goes on with the next sibling.
     */
    public static void unloadDrawables2(View view) {
        try {
            if (view.getBackground() != null) {
                if (!((BitmapDrawable) view.getBackground()).getBitmap().isRecycled()) {
                    ((BitmapDrawable) view.getBackground()).getBitmap().recycle();
                    view.getBackground().setCallback(null);
                } else {
                    view.getBackground().setCallback(null);
                }
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    unloadDrawables2(((ViewGroup) view).getChildAt(i));
                }
                ((ViewGroup) view).removeAllViews();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Takes the first child of the activity's content frame; if the lookup throws or finds no
     * child, nothing is released. unloadDrawables runs before unloadDrawables2 on the same root.
     */
    public static void onDestroy(Activity activity) {
        View view = null;
        try {
            view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        } catch (Exception e) {
            view = null;
        }
        if (view != null) {
            unloadDrawables(view);
            unloadDrawables2(view);
        }
    }

    @Override
    protected void onDestroy() {
        // Detaches drawables across the whole tab host tree before the framework tears the
        // activity down; System.gc is only a request that the runtime may ignore.
        unloadDrawables(findViewById(android.R.id.tabhost));
        System.gc();
        super.onDestroy();
    }
}
