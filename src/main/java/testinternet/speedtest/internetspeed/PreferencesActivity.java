/*
 * Shows the app's settings as a tab inside a parent Main activity, picking the preference XML,
 * layout and theme from Main.theme. It loads widget values from the private "myPrefs" store, and
 * on any preference change writes every widget back there and copies the values into static fields
 * on Main. Tapping the test-server entry probes each user server on its own thread, then lists
 * only servers that answered, sorted by latency. A login entry, kept only for the "pl" language
 * resource, opens a login or logout dialog whose background task stores "id;login" on success. A
 * skin change is checked 500 ms after each change and restarts the process when the theme flips.
 */
package testinternet.speedtest.internetspeed;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jakewharton.processphoenix.ProcessPhoenix;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Implements the change listener so that it can register itself on the preference screen's store
 * in onCreate and onResume and unregister in onPause.
 */
public class PreferencesActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Name of the private store that refreshPreferences reads and saveSettings writes. It is
     * public, so other classes can open the same file.
     */
    public static final String MY_PREFS = "myPrefs";

	/**
	 * Static so the static ThemeCheckRunnable can read the stored skin without holding the
	 * activity; it is assigned in onCreate and keeps its last value across activity instances.
	 */
	private static SharedPreferences sharedPrefs;

	/**
	 * Looked up in refreshPreferences rather than onCreate; if the loaded XML has no
	 * "tests_server" entry it stays null and the server list setup is skipped.
	 */
	ListPreference testServerPref;
	ListPreference unitPref;
	ListPreference ordPref;
	ListPreference sortPref;
	ListPreference testMethodPref;
    ListPreference measurementMethodPref;
	CheckBoxPreference sentStatisticsPref;
	CheckBoxPreference shakePref;
	CheckBoxPreference animationPref;
	CheckBoxPreference wifiWarningPref;
	CheckBoxPreference optimizeDataPref;
	CheckBoxPreference crowdTestingPref;
	ListPreference skinPref;
	Preference privacyPolicyPref;
    Preference loginPref;

	PreferenceCategory generalCategory;

	/**
	 * The three dialogs are built on demand, and onPause dismisses and nulls them, so each show
	 * call after a pause builds a fresh dialog.
	 */
	Dialog progressDialog;
	Dialog loginDialog;
	Dialog logoutDialog;

    /**
     * Used only to post ThemeCheckRunnable with a delay; it keeps just a weak reference to the
     * activity.
     */
    private final ActivityHandler handler = new ActivityHandler(this);

	@Override
    protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
		theme.applyStyle(resid, true);
	}
	
	 // TOAST
    private void showToast(CharSequence tekst){
   	  LayoutInflater inflater = getLayoutInflater();
         View layout = inflater.inflate(R.layout.custom_toast_layout, (ViewGroup) findViewById(R.id.toast_layout_root));
	     if(Main.theme) {
	     	layout = inflater.inflate(R.layout.custom_toast_layout, (ViewGroup) findViewById(R.id.toast_layout_root));
	     } else {
	     	layout = inflater.inflate(R.layout.custom_toast_layout_classic, (ViewGroup) findViewById(R.id.toast_layout_root));	     	
	     }
	   	
	    TextView text = (TextView) layout.findViewById(R.id.toastText);
	    text.setText(tekst);
	
	    Toast toast = new Toast(getApplicationContext());
	    toast.setGravity(Gravity.BOTTOM, 0, 0);
	    toast.setDuration(Toast.LENGTH_SHORT);
	    toast.setView(layout);
	    toast.show();
	}
    
    /**
     * ProcessPhoenix ends the current process and relaunches the app; the application context is
     * used because the caller is a static runnable with no activity of its own.
     */
    private static void restartApp() {
        ProcessPhoenix.triggerRebirth(SpeedTestApp.getAppContext());
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Theme, preference XML and content layout are chosen as a matched set: the modern trio
		// when Main.theme is true, the classic trio otherwise.
		if(Main.theme) {
        	setTheme(R.style.SpeedTestSettingsTheme);
        	addPreferencesFromResource(R.xml.preferences);
        	setContentView(R.layout.preferences_layout);
        } else {
        	setTheme(R.style.SpeedTestThemeClassic);
         	addPreferencesFromResource(R.xml.preferences_classic);
        	setContentView(R.layout.preferences_layout_classic);
        }
		// A zero cache colour hint is transparent, so scrolling does not paint a solid colour over
		// the list's custom background.
		getListView().setCacheColorHint(0);
        if(Main.theme) {
        	// Color.parseColor reads this as #AARRGGBB; only the modern theme gets this background
        	// and loses its dividers.
        	getListView().setBackgroundColor(Color.parseColor("#E6011D04"));
    		getListView().setDivider(null);	
        } 
		getListView().setSelector(R.drawable.list_selector);

		// PREFERENCES
		sharedPrefs = getSharedPreferences(MY_PREFS, Context.MODE_PRIVATE);
		// Each key must exist in both preference XML files with the cast type, because
		// refreshPreferences and saveSettings dereference these fields without null checks.
		unitPref = (ListPreference) findPreference("unit");
		ordPref = (ListPreference) findPreference("ord");
		sortPref = (ListPreference) findPreference("sort");
		testMethodPref = (ListPreference) findPreference("test_method");
        measurementMethodPref = (ListPreference) findPreference("measurement_method");
		sentStatisticsPref = (CheckBoxPreference) findPreference("sentStatisticsCbx");
		shakePref = (CheckBoxPreference) findPreference("shakeCbx");
		animationPref = (CheckBoxPreference) findPreference("animationCbx");
		wifiWarningPref= (CheckBoxPreference) findPreference("showWifiWarningCbx");
		optimizeDataPref = (CheckBoxPreference) findPreference("optimize_data");
		crowdTestingPref = (CheckBoxPreference) findPreference("crowd_testing");
		skinPref= (ListPreference) findPreference("skin");
		privacyPolicyPref = findPreference("privacy_policy");
		loginPref = findPreference("login_preference");
		
		generalCategory = (PreferenceCategory) findPreference("preferences_general_category");

		// Opens the policy page with ACTION_VIEW; ActivityNotFoundException is swallowed when no
		// app can handle it, and returning false leaves default click handling in place.
		privacyPolicyPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				try {
					if(privacyPolicyPref.getKey().equals("privacy_policy")) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.appmaker.example/apps_policy")));
					}
				} catch (ActivityNotFoundException e) {	
					
				}
				return false;
			}
		});

        // Non-empty stored login data counts as logged in, so the tap asks to confirm logout;
        // otherwise it opens the login dialog.
        loginPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {

                if(!TextUtils.isEmpty(SettingsUtils.getLoginData(PreferencesActivity.this))) {
                    showLogoutDialog();
                } else {
                    showLoginDialog();
                }

                return false;
            }
        });
		
		// Widgets are filled from "myPrefs" before this method attaches the change listener.
		refreshPreferences();

		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		
	    // Get tracker.
	    Tracker t = ((SpeedTestApp) getApplication()).getTracker(
	        SpeedTestApp.TrackerName.APP_TRACKER);

	    // Set screen name.
	    t.setScreenName("preferences");

	    // Send a screen view.
	    t.send(new HitBuilders.AppViewBuilder().build());

	    // Clear the screen name field when we're done.
	    t.setScreenName(null);

	}

	/**
	 * getParent() must be the hosting tab activity, because the menu buttons are looked up there.
	 * The settings button is marked selected, and the classic theme also recolours the three
	 * button labels. Nothing is changed if any button is missing.
	 */
	@Override
	protected void onResume(){
		// menu
		Button startMenuBtn = (Button)getParent().findViewById(R.id.startMenuBtn);
		Button wynikiMenuBtn = (Button)getParent().findViewById(R.id.wynikiMenuBtn);
		Button ustawieniaMenuBtn = (Button)getParent().findViewById(R.id.ustawieniaMenuBtn);

		if(Main.theme) {
			if(startMenuBtn!=null && wynikiMenuBtn!=null && ustawieniaMenuBtn!=null) {
		    	startMenuBtn.setSelected(false);
		    	wynikiMenuBtn.setSelected(false);
		    	ustawieniaMenuBtn.setSelected(true);
		  	} 
		 } else {
		    if(startMenuBtn!=null && wynikiMenuBtn!=null && ustawieniaMenuBtn!=null) {
		    	startMenuBtn.setSelected(false);
		    	wynikiMenuBtn.setSelected(false);
		    	ustawieniaMenuBtn.setSelected(true);
		    	startMenuBtn.setTextColor(getResources().getColor(android.R.color.black));
		    	wynikiMenuBtn.setTextColor(getResources().getColor(android.R.color.black));
		        ustawieniaMenuBtn.setTextColor(getResources().getColor(R.color.white_color));	
		    }
		} 
		
		// Re-reading on every resume rebuilds the server list from the current
		// Main.userServersList and re-attaches the listener that onPause removed.
		super.onResume();
		refreshPreferences();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
    protected void onPause() {
		Main.wasNewActivityVisible = true;
		
		// Open dialogs are dismissed before the pause and their fields nulled.
		// ServerTestTask.notifyResult and LoginTask check these fields before touching the
		// dialogs.
		if((progressDialog != null) && (progressDialog.isShowing())){
			progressDialog.dismiss();
		}	
		progressDialog = null;

        if((loginDialog != null) && (loginDialog.isShowing())){
            loginDialog.dismiss();
        }
        loginDialog = null;

        if((logoutDialog != null) && (logoutDialog.isShowing())){
            logoutDialog.dismiss();
        }
        logoutDialog = null;

		super.onPause();	
		// Unregistering here means changes made while the tab is paused do not run saveSettings on
		// this instance.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);		
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		saveSettings();

		// updating variables in Main activity
		Main.testsServer = new String(sharedPrefs.getString("tests_server", "-1"));
		Main.doVibrations = sharedPrefs.getBoolean("shakeCbx", false);

		// Long.valueOf throws NumberFormatException if the stored unit is not a number, so the
		// unit entry values must be numeric strings.
		Main.unit = Long.valueOf(sharedPrefs.getString("unit", "1"));
		Main.ord = new String(sharedPrefs.getString("ord", "time"));
		Main.sort = new String(sharedPrefs.getString("sort", "DESC"));
		Main.testMethod = new String(sharedPrefs.getString("test_method", "0"));
        Main.measurementMethod  = new String(sharedPrefs.getString("measurement_method", "0"));
		Main.sentStats = sharedPrefs.getBoolean("sentStatisticsCbx", true);
		Main.tweenAnimations = sharedPrefs.getBoolean("animationCbx", true);
		Main.showWifiWarning = sharedPrefs.getBoolean("showWifiWarningCbx", true);
		Main.optimizeData = sharedPrefs.getBoolean("optimize_data", true);

		// Compares the old and new crowd-testing flag. Turning it on (false to true) resets the
		// stored last background run to 0, marks init for reload and logs an "on" event. Turning
		// it off logs only an "off" event. No change sends nothing.
		boolean crowdTestingPrev = Main.crowdTesting;
		Main.crowdTesting = sharedPrefs.getBoolean("crowd_testing", true);
		
		if((crowdTestingPrev != Main.crowdTesting) && (Main.crowdTesting)) {
			SettingsUtils.setBackgroundTestLastRun(this, 0L);
			SettingsUtils.setShouldReloadInit(this, true);
			
		    // Get tracker.
		    Tracker t = ((SpeedTestApp) getApplication()).getTracker(
		        SpeedTestApp.TrackerName.APP_TRACKER);

			t.send(new HitBuilders.EventBuilder().setCategory("a_crowd_testing_on").build());

		} else if((crowdTestingPrev != Main.crowdTesting) && (!Main.crowdTesting)) {
		    // Get tracker.
		    Tracker t = ((SpeedTestApp) getApplication()).getTracker(
		        SpeedTestApp.TrackerName.APP_TRACKER);

			t.send(new HitBuilders.EventBuilder().setCategory("a_crowd_testing_off").build());

		} 

        // The skin check runs 500 ms later on the handler. Each change posts its own runnable, and
        // one whose activity is already gone returns at once.
        handler.postDelayed(new ThemeCheckRunnable(this), 500);
	}	

	/**
	 * Builds the server choices with "Auto" and value "-1" at index 0, followed by the user
	 * servers in list order. For example, servers A (id 7) and B (id 9) give entries [Auto, A, B]
	 * and values [-1, 7, 9].
	 */
	private void refreshPreferences() {
		// SERWER DO TESTOW
		testServerPref = (ListPreference) findPreference("tests_server");
		if(testServerPref!=null && Main.userServersList != null) {

			String[] dostepneSerwery = new String[Main.userServersList.size()+1];
			String[] idSerwerow = new String[Main.userServersList.size()+1];

			dostepneSerwery[0] = "Auto";
			idSerwerow[0] = "-1";

			for(int i = 0; i<Main.userServersList.size(); i++) {
				dostepneSerwery[i+1] = Main.userServersList.get(i).getName();
				idSerwerow[i+1] = String.valueOf(Main.userServersList.get(i).getID());
			}

			testServerPref.setEntries(dostepneSerwery);
			testServerPref.setEntryValues(idSerwerow);

			// Selects the stored server id if it is among the values, otherwise "-1"; with nothing
			// stored the default is values[0], which is "-1". With stored "9" and values [-1, 7,
			// 9], index 0 sets "-1", then index 1 sets "-1", then index 2 matches and sets "9".
			// Stored "5" leaves "-1".
			String sharedPrefsServerTestID = sharedPrefs.getString("tests_server", testServerPref.getEntryValues()[0].toString());
			for(int i = 0; i<testServerPref.getEntryValues().length; i++) {
				if(testServerPref.getEntryValues()[i].equals(sharedPrefsServerTestID)) {
					testServerPref.setValue(sharedPrefsServerTestID);
					break;
				} else testServerPref.setValue("-1"); 
			}

			// Sets SpeedTestApp.settingsUserServersTest to 0 if a probe's progress dialog is
			// already showing. Otherwise it sets the flag to -1 and, unless
			// MainActivity.testRunning, starts a ServerTestTask on the thread pool. Returning
			// false still lets the list dialog open.
			testServerPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					if(progressDialog!= null && progressDialog.isShowing()) SpeedTestApp.settingsUserServersTest = 0;
					else {
						SpeedTestApp.settingsUserServersTest = -1;
						if(!MainActivity.testRunning) new ServerTestTask(new MyCallback(){
							public void run(Object result) {                                 
								// Integer.equals matches only an Integer of value 1, which
								// ServerTestTask returns when at least one server answered.
								if(result != null && result.equals(1)) {

									// sortowanie serwerow wzgledem latency
									Collections.sort(Main.userServersList, new Comparator() {
										public int compare(Object o1, Object o2) {
											return compareByLatency((UserServerItem)o1, (UserServerItem)o2);
										}
										public int compareByLatency(UserServerItem user_1, UserServerItem user_2) {
											return ((Long)user_1.getLatency()).compareTo((Long)user_2.getLatency());
										}
									});

									ArrayList<String> dostepneSerwery = new ArrayList<String>();
									ArrayList<String> idSerwerow = new ArrayList<String>();

									dostepneSerwery.add("Auto");
									idSerwerow.add("-1");

									for(int i = 0; i<Main.userServersList.size(); i++) {

										// Servers with negative latency are left out, so the
										// example above lists Auto, then the 15 ms server, then
										// the 40 ms server.
										if(Main.userServersList.get(i).getLatency()>=0) {
											dostepneSerwery.add(Main.userServersList.get(i).getName());
											idSerwerow.add(String.valueOf(Main.userServersList.get(i).getID()));
										}

									}

									testServerPref.setEntries(dostepneSerwery.toArray(new CharSequence[]{}));
									testServerPref.setEntryValues(idSerwerow.toArray(new CharSequence[]{}));

									// Same selection rule as when the list was first built: a
									// previously chosen server that failed this probe falls back
									// to "Auto".
									String sharedPrefsServerTestID = sharedPrefs.getString("tests_server", testServerPref.getEntryValues()[0].toString());
									for(int i = 0; i<testServerPref.getEntryValues().length; i++) {
										if(testServerPref.getEntryValues()[i].equals(sharedPrefsServerTestID)) {
											testServerPref.setValue(sharedPrefsServerTestID);
											break;
										} else testServerPref.setValue("-1"); 
									}

									// 1 marks a probe that found at least one working server; any
									// other result, including offline, sets 0.
									SpeedTestApp.settingsUserServersTest = 1;

								} else SpeedTestApp.settingsUserServersTest = 0;
							}

						}, PreferencesActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

					}
					return false;
				}
			});	

		}

        // Each fallback indexes a fixed slot of that entry's values: index 1 for unit, sort and
        // skin, index 2 for ord, and index 0 for both methods. The XML arrays must be at least
        // that long.
        unitPref.setValue(sharedPrefs.getString("unit", unitPref.getEntryValues()[1].toString()));
        ordPref.setValue(sharedPrefs.getString("ord", ordPref.getEntryValues()[2].toString()));
        sortPref.setValue(sharedPrefs.getString("sort", sortPref.getEntryValues()[1].toString()));
        testMethodPref.setValue(sharedPrefs.getString("test_method", testMethodPref.getEntryValues()[0].toString()));
        measurementMethodPref.setValue(sharedPrefs.getString("measurement_method", measurementMethodPref.getEntryValues()[0].toString()));
        sentStatisticsPref.setChecked(sharedPrefs.getBoolean("sentStatisticsCbx", true));
        shakePref.setChecked(sharedPrefs.getBoolean("shakeCbx", false));
        animationPref.setChecked(sharedPrefs.getBoolean("animationCbx", true));
        wifiWarningPref.setChecked(sharedPrefs.getBoolean("showWifiWarningCbx", true));
        optimizeDataPref.setChecked(sharedPrefs.getBoolean("optimize_data", true));
        crowdTestingPref.setChecked(sharedPrefs.getBoolean("crowd_testing", true));
        skinPref.setValue(sharedPrefs.getString("skin", skinPref.getEntryValues()[1].toString()));

        // The login entry stays only when the language resource is "pl"; otherwise it is removed
        // from the general category and its summary is never set.
        if(!getResources().getString(R.string.language).equals("pl")) {
            generalCategory.removePreference(loginPref);
        } else {
            updateLoginSummary();
        }
	}

	/**
	 * Copies every widget's current value into "myPrefs" in a single edit. commit writes
	 * synchronously on the calling thread, which here is the UI thread.
	 */
	private void saveSettings() {		
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		
		prefsEditor.putString("tests_server", testServerPref.getValue());
		prefsEditor.putString("unit", unitPref.getValue());
		prefsEditor.putString("ord", ordPref.getValue());
		prefsEditor.putString("sort", sortPref.getValue());
		prefsEditor.putString("test_method", testMethodPref.getValue());
        prefsEditor.putString("measurement_method", measurementMethodPref.getValue());
        prefsEditor.putBoolean("shakeCbx", shakePref.isChecked());
		prefsEditor.putBoolean("sentStatisticsCbx", sentStatisticsPref.isChecked());
		prefsEditor.putBoolean("animationCbx", animationPref.isChecked());
		prefsEditor.putBoolean("showWifiWarningCbx", wifiWarningPref.isChecked());
		prefsEditor.putBoolean("optimize_data", optimizeDataPref.isChecked());
		prefsEditor.putBoolean("crowd_testing", crowdTestingPref.isChecked());
		prefsEditor.putString("skin", skinPref.getValue());
		
		prefsEditor.commit();
	}

	@Override
	protected void onDestroy() {

		// Main.onDestroy receives this activity before the framework teardown in super.onDestroy.
		Main.onDestroy(this);

		super.onDestroy();
	}

	/**
	 * Requires the parent to be a Main instance, since the cast throws otherwise.
	 */
	public void switchTabInActivity(int indexTabToSwitchTo){
	      Main parentActivity;
	      parentActivity = (Main)getParent();
	      parentActivity.switchTab(indexTabToSwitchTo);
	}
	
	@Override
	public void onBackPressed()
	{
		// Treats the last tabsHistory entry as the current tab. For example, with history [0, 2,
		// 1], 1 is removed, 2 is read and removed, leaving [0], and tab 2 is shown. With one entry
		// or none, nothing happens and super is not called, so back does not close the screen.
		if(Main.tabsHistory!= null && Main.tabsHistory.size()>1) {
			Main.tabsHistory.remove(Main.tabsHistory.size()-1);
			int lastTab = Main.tabsHistory.get(Main.tabsHistory.size()-1);
			Main.tabsHistory.remove(Main.tabsHistory.size()-1);
			switchTabInActivity(lastTab);
		}
	}
	
	/**
	 * Returns false as soon as any test still has running set. An empty list gives true, so the
	 * wait loop in doInBackground ends immediately.
	 */
	private static boolean allTestsFinished(List <UserServerTest> user) {
		
		boolean result = true;
		
		for(int i = 0; i<user.size(); i++){
			if(user.get(i).running) {
				result = false;
				break;
			}
		}
		
		return result;
		
	}

    /**
     * Handler whose weak reference keeps queued runnables from holding the activity alive.
     */
    private static class ActivityHandler extends Handler
    {
        private final WeakReference<PreferencesActivity> activityRef;
        public ActivityHandler(PreferencesActivity activity) {
            activityRef = new WeakReference<PreferencesActivity>(activity);
        }
        @Override
        public void handleMessage(Message msg) {

            PreferencesActivity activity = activityRef.get();

            if ((activityRef != null) && (activity != null)) {

            }
        }
    };

    /**
     * Derives the theme from the stored skin, where "1" means Main.theme is true, and restarts the
     * process when it differs from the current value. For example, a skin change from "1" to "0"
     * turns the theme from true to false and triggers restartApp. Main.theme is updated before the
     * restart.
     */
    private static class ThemeCheckRunnable implements Runnable {

        private final WeakReference<PreferencesActivity> activityRef;

        protected ThemeCheckRunnable(PreferencesActivity activity) {
            activityRef = new WeakReference<PreferencesActivity>(activity);
        }

        @Override
        public void run() {
            if ((activityRef == null) || (activityRef.get() == null)) {
                return;
            }

            boolean themePrevious = Main.theme;

            if(sharedPrefs != null) {
                Main.theme = (sharedPrefs.getString("skin", "1").equals("1"));
            }

            if(themePrevious != Main.theme) {
                restartApp();
            }
        }
    }

	/**
	 * Runs on the thread pool. onPreExecute shows a progress dialog on the UI thread,
	 * doInBackground probes the servers in parallel, and onPostExecute passes the Integer result
	 * to the callback before dismissing the dialog.
	 */
	private static class ServerTestTask extends AsyncTask<Void, Void, Integer> {

		MyCallback callback;

        private final WeakReference<PreferencesActivity> activityRef;

		public ServerTestTask(MyCallback callback, PreferencesActivity activity) {
			this.callback = callback;
			activityRef = new WeakReference<PreferencesActivity>(activity);
		}
		
		@Override
		protected void onPreExecute(){
            if ((activityRef == null) || (activityRef.get() == null)) {
                return;
            }
			PreferencesActivity activity = activityRef.get();

            if(activity != null) {
                activity.progressDialog = new Dialog(activity, R.style.Theme_Dialog_Translucent);
                activity.progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                if(Main.theme) {
                    activity.progressDialog.setContentView(R.layout.progress_dialog);
                } else {
                    activity.progressDialog.setContentView(R.layout.progress_dialog_classic);
                }
                // Not cancelable, so the dialog stays until notifyResult or onPause dismisses it.
                activity.progressDialog.setCancelable(false);

                TextView progressDialogTxt = (TextView) activity.progressDialog.findViewById(R.id.progressDialogTxt);
                progressDialogTxt.setText(activity.getResources().getString(R.string.testowanieSerwerowTxt));

                // Showing a dialog on a finishing activity would fail because its window is being
                // removed, so show is skipped then.
                if(!activity.isFinishing()) {
                    activity.progressDialog.show();
                }
            }
		}

		protected void onPostExecute(Integer result) {
			notifyResult(result);
		}
		
		protected Integer doInBackground(Void... params) {
			Integer result = 0;

            if ((activityRef == null) || (activityRef.get() == null)) {
                return result;
            }
            final PreferencesActivity activity = activityRef.get();

            if(activity == null) {
                return result;
            }

			// When offline, result stays 0 and a no-connection toast is posted to the UI thread.
			if(ConnectionType.isConnected(SpeedTestApp.getAppContext())) {

				boolean isDownload;
				// Each probe runs as a download test only when Main.testMethod is "0".
				if(Main.testMethod.equals("0")) isDownload = true;
				else isDownload = false;

				List<UserServerTest> serwery = new ArrayList<UserServerTest>();

				List<Thread> watki = new ArrayList<Thread>();		

				// Each UserServerTest is wrapped in its own thread, so one slow server does not
				// delay the others.
				for(int i = 0; i<Main.userServersList.size(); i++) {
					serwery.add(new UserServerTest(isDownload, Main.userServersList.get(i), activity));
					watki.add(new Thread(serwery.get(serwery.size()-1)));
				}

				for(int i = 0; i<watki.size(); i++) {
					if(watki.get(i) != null) {
						watki.get(i).start();
					}
				}

				// Polls every 100 ms until every test reports finished or 3000 ms pass. Threads
				// still running at the timeout are not stopped.
				long time = System.currentTimeMillis();

				// wait at most 3 seconds for the server tests to finish
				while(!allTestsFinished(serwery) && (System.currentTimeMillis() - time) < 3000) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				// Counts servers whose latency is non-negative after the wait. For latencies 20,
				// -1 and 35 the count is 2, giving result 1; a count of 0 gives result 0.
				int aktywneSerwery = 0;

				for(int i = 0; i<Main.userServersList.size(); i++) {
					if(Main.userServersList.get(i).getLatency()>=0) {
						aktywneSerwery++;
					}
				}
				if(SpeedTestApp.debugMode) Log.e("user server SUMMARY", "user servers working: " + aktywneSerwery);

				if(aktywneSerwery > 0) result=1;
				else result = 0;

			} else {
				activity.runOnUiThread(new Runnable() {
					public void run() {
                        activity.showToast(activity.getResources().getString(R.string.brakPolaczeniaTxt));
					}
				});
			}

			return result;
		}

		/**
		 * The callback runs first, even if the activity is gone. The dialog is dismissed only when
		 * the activity still exists and onPause has not nulled the field.
		 */
		protected void notifyResult(Integer result) {
			callback.run(result);
            if ((activityRef == null) || (activityRef.get() == null)) {
                return;
            }
            PreferencesActivity activity = activityRef.get();

            if(activity != null && activity.progressDialog != null) {
                activity.progressDialog.dismiss();
            }
		}
	}

    /**
     * Sends the credentials through SpeedtestApi.doMobileLogin when connected. A numeric reply is
     * saved as "reply;login", so reply "42" for login "user" stores "42;user". A reply of "-1"
     * shows error 1, and any other reply, an empty one, or no connection shows error 2.
     */
    private static class LoginTask extends AsyncTask<Void, Void, Void> {

        private final WeakReference<PreferencesActivity> activityRef;
        private final String login;
        private final String password;

        protected LoginTask(PreferencesActivity activity, String _login, String _password) {
            activityRef = new WeakReference<PreferencesActivity>(activity);
            login = _login;
            password = _password;
        }

        @Override
        protected void onPreExecute(){

        }

        protected void onPostExecute(Void result) {
            onLoginResult(result);
        }

        /**
         * Refreshes the login entry's title and summary after every attempt, whether it succeeded
         * or not.
         */
        protected void onLoginResult(Void result) {
            if ((activityRef == null) || (activityRef.get() == null)) {
                return;
            }
            PreferencesActivity activity = activityRef.get();

            final PreferencesActivity final_activity = activity;
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    final_activity.updateLoginSummary();
                }
            });
        }

        protected Void doInBackground(Void... params) {

            if ((activityRef == null) || (activityRef.get() == null)) {
                return null;
            }
            final PreferencesActivity activity = activityRef.get();

            String loginResultString = null;

            if(ConnectionType.isConnected(SpeedTestApp.getAppContext())) {
                loginResultString = SpeedtestApi.doMobileLogin(login, password);
            }

            if(!TextUtils.isEmpty(loginResultString)) {
                if(SpeedtestApi.isNumeric(loginResultString)) {
                    // Login data is saved before the dialog check below, so a login that completes
                    // after a pause is kept without any toast.
                    SettingsUtils.setLoginData(activity, loginResultString + ";" + login);

                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            // The dialog is closed and success announced only if the login dialog
                            // is still showing.
                            if((activity.loginDialog!= null) && (activity.loginDialog.isShowing())) {
                                activity.loginDialog.dismiss();
                                activity.showToast(activity.getResources().getString(R.string.login_success_txt));
                            }
                        }
                    });
                } else {
                    if(loginResultString.equals("-1")) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                activity.showToast(activity.getResources().getString(R.string.login_error1_txt));
                            }
                        });
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                activity.showToast(activity.getResources().getString(R.string.login_error2_txt));
                            }
                        });
                    }
                }
            } else {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        activity.showToast(activity.getResources().getString(R.string.login_error2_txt));
                    }
                });
            }

            return null;
        }
    }

	/**
	 * Single-method callback; ServerTestTask passes its Integer result as the argument.
	 */
	public interface MyCallback {
		public void run(Object result);
	}

    /**
     * Reads the fields of the most recently built login dialog. Each tap starts a new LoginTask,
     * so repeated taps send repeated requests.
     */
    private class loginDialogOnClickListener implements android.view.View.OnClickListener {
        public void onClick(View v) {
            new LoginTask(PreferencesActivity.this, emailEdit.getText().toString(), passwordEdit.getText().toString())
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private class loginDialogOnCancelClickListener implements android.view.View.OnClickListener {
        public void onClick(View v) {
            // A cancel tap closes the dialog without starting a login.
            loginDialog.dismiss();
        }
    }

    /**
     * Reassigned each time showLoginDialog builds a dialog; the login listener reads them on
     * click.
     */
    EditText emailEdit, passwordEdit;

    private void showLoginDialog() {

        // A new dialog is built only when none is showing, so a second tap while it is open does
        // nothing.
        if((loginDialog == null) || (!loginDialog.isShowing())) {
            loginDialog = new Dialog(this, R.style.Theme_Dialog_Translucent);
            loginDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            if(Main.theme) {
                loginDialog.setContentView(R.layout.login_dialog);
            } else {
                loginDialog.setContentView(R.layout.login_dialog_classic);
            }
            // Unlike the logout confirmation, this dialog can be dismissed with back.
            loginDialog.setCancelable(true);

            Button btn_login = (Button) loginDialog.findViewById(R.id.login_dialog_login_btn);
            Button btn_cancel = (Button) loginDialog.findViewById(R.id.login_dialog_cancel_btn);
            emailEdit = (EditText) loginDialog.findViewById(R.id.login_dialog_email_edt);
            passwordEdit = (EditText) loginDialog.findViewById(R.id.login_dialog_password_edt);
            TextView newAccountTxt = (TextView) loginDialog.findViewById(R.id.login_dialog_new_account_txt);

            btn_login.setOnClickListener(new loginDialogOnClickListener());
            btn_cancel.setOnClickListener(new loginDialogOnCancelClickListener());

            newAccountTxt.setText(Html.fromHtml("<u>" + getResources().getString(R.string.window_login_new_user_txt) + "</u>"));
            newAccountTxt.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        // Opens the account page with ACTION_VIEW, and ignores the error when no
                        // app can open it.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.accounts.example/account")));
                    } catch (ActivityNotFoundException e) {

                    }
                }
            });

            if(!isFinishing()) {
                loginDialog.show();
            }

        }

    }

    private class logoutDialogOnCancelClickListener implements android.view.View.OnClickListener {
        public void onClick(View v) {
            logoutDialog.dismiss();
        }
    }

    private class logoutDialogOnClickListener implements android.view.View.OnClickListener {
        public void onClick(View v) {
            // Storing an empty string makes the next login tap open the login dialog, and
            // updateLoginSummary then shows the logged-out title.
            SettingsUtils.setLoginData(PreferencesActivity.this, "");
            updateLoginSummary();
            showToast(getResources().getString(R.string.logout_success_txt));
            logoutDialog.dismiss();
        }
    }

    /**
     * Splits the stored "id;login" string on ";". "42;user" sets the logged-in title and a summary
     * ending ": user". Data with no login part, such as "42", leaves the entry unchanged, and
     * empty data restores the login prompt. The modern theme uses the normal strings and the
     * classic theme the lower-case ones.
     */
    private void updateLoginSummary() {
        String login = "", userId;

        String loginDataString = SettingsUtils.getLoginData(this);

        if(!TextUtils.isEmpty(loginDataString)) {
            String[] loginData = loginDataString.split(";");

            if(loginData.length > 0) {
                userId = loginData[0];
            }
            if(loginData.length > 1) {
                login = loginData[1];
            }

            if((!TextUtils.isEmpty(login)) && (loginPref != null)) {
                if(Main.theme) {
                    loginPref.setTitle(getResources().getString(R.string.after_login_txt));
                } else {
                    loginPref.setTitle(getResources().getString(R.string.after_login_txt_lower_case));
                }
                loginPref.setSummary(getResources().getString(R.string.after_login_description_txt) + ": " + login);
            }
        } else if(loginPref != null) {
            if(Main.theme) {
                loginPref.setTitle(getResources().getString(R.string.login_txt));
            } else {
                loginPref.setTitle(getResources().getString(R.string.login_txt_lower_case));
            }
            loginPref.setSummary(getResources().getString(R.string.login_description_txt));
        }
    }

    private void showLogoutDialog() {
        if((logoutDialog == null) || (!logoutDialog.isShowing())) {
            logoutDialog = new Dialog(this, R.style.Theme_Dialog_Translucent);
            logoutDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            if(Main.theme) {
                logoutDialog.setContentView(R.layout.logout_confirmation_dialog);
            } else {
                logoutDialog.setContentView(R.layout.logout_confirmation_dialog_classic);
            }
            // Not cancelable, so only the yes or no button closes the confirmation.
            logoutDialog.setCancelable(false);

            Button btn_yes = (Button) logoutDialog.findViewById(R.id.logout_confirmation_dialog_yes_btn);
            Button btn_no = (Button) logoutDialog.findViewById(R.id.logout_confirmation_dialog_no_btn);

            btn_no.setOnClickListener(new logoutDialogOnCancelClickListener());
            btn_yes.setOnClickListener(new logoutDialogOnClickListener());


            if(!isFinishing()) {
                logoutDialog.show();
            }
        }
    }
}
