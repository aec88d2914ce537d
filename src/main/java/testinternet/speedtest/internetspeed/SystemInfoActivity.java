/*
 * Shows a dial and a detail list for three tabs: the mobile connection, Wi-Fi, and device system
 * load. A java.util.Timer in SignalPoller takes readings off the main thread every 2000 ms: signal
 * strength, CPU usage and connection type. It passes each result as a one-entry Bundle to one of
 * four static Handlers, which apply it to the views on the main thread. The More button fills a
 * ListView with name/value rows for the active tab, and a context menu can copy any row. activeTab
 * and publicIp are shared by the main thread, the timer thread and an AsyncTask that fetches the
 * public IP, and the poller runs only between onResume and onPause.
 */
package testinternet.speedtest.internetspeed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity responsible for displaying system info window
 */
public class SystemInfoActivity extends Activity {

    /**
     * The four handlers are static, so they outlive one activity instance and serve the next.
     * onCreate either creates each one or points its weak reference at the new instance, and it
     * must do so before anything posts to them. Each handler is created on the main thread in
     * onCreate, so its messages run there even when the timer thread posts them.
     */
    private static NavigationHandler additionalPropertiesHandler;
	private static NeedleAnimationHandler needleHandler;
	private static DataTextHandler dataTextHandler;
	private static PanelVisibilityHandler panelHandler;
	/**
	 * Loading dialog. The dataLoadingDialog show message builds and shows it; a later hide message
	 * or onPause dismisses it.
	 */
	Dialog progressDialog;
	/**
	 * Selected tab: 0 is mobile, 1 is Wi-Fi and 2 is system. onCreate and the navigate_tab message
	 * write it on the main thread. The timer thread reads it to choose which reading drives the
	 * needle and whether to fetch the public IP.
	 */
	int activeTab = 0;
	/**
	 * Angle where the next tweened needle rotation starts. Each tween stores its end angle here,
	 * so the following one continues from that point. It starts at -90 degrees.
	 */
	float needleAngle = -90f;
	/**
	 * True between onResume and onPause. The polling task cancels its own timer when it finds this
	 * false, and the needle handler starts no animation while it is false.
	 */
	static boolean resumed;
	/**
	 * Current poller. Every onResume replaces it, and onPause cancels it and sets it back to null.
	 */
	private static SignalPoller signalPoller = null;
	/**
	 * Public IP shown in the mobile and Wi-Fi lists. It is empty at start and becomes "-" after a
	 * tab switch or a failed fetch. Either value makes the next poll tick start an IpFetchTask,
	 * unless the system tab is active.
	 */
	private String publicIp;
	/**
	 * Name and value of the list row the context menu was last opened for; the copy action reads
	 * these.
	 */
	private String selectedName;
	private String selectedValue;
	
	/**
	 * Converts pixels to density-independent pixels by dividing by the display density; for
	 * example, 15 px at density 3.0 gives 5 dp.
	 */
	public static float dpFromPx(Context ctx, float px) {
		return px / ctx.getResources().getDisplayMetrics().density;
	}

	/**
	 * Inverse of dpFromPx: 5 dp at density 3.0 gives 15 px. onCreate uses it for the 5 dp margins
	 * around the list.
	 */
	public static float pxFromDp(Context ctx, float dp) {
		return dp * ctx.getResources().getDisplayMetrics().density;
	}
	
	/**
	 * Shows a short toast at the bottom of the screen, using a custom view whose toastText view
	 * holds the message. Main.theme picks the layout, as it picks every other themed asset in this
	 * class.
	 */
	private void showToast(CharSequence text) {
		LayoutInflater li = getLayoutInflater();
		li.inflate(R.layout.custom_toast_layout, (ViewGroup) findViewById(R.id.toast_layout_root));

		
		View layout = null;
		
		if (Main.theme == true) {
			layout = li.inflate(R.layout.custom_toast_layout, (ViewGroup) findViewById(R.id.toast_layout_root));
		} else {
			layout = li.inflate(R.layout.custom_toast_layout_classic, (ViewGroup) findViewById(R.id.toast_layout_root));
		}

		TextView t = (TextView) layout.findViewById(R.id.toastText);
		t.setText(text);
		
		// The toast is built with the constructor and setView rather than makeText, so the
		// inflated themed layout replaces the default toast view.
		Toast toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.BOTTOM, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layout);
		toast.show();
	}

	/**
	 * Classifies a TelephonyManager network type code. The nine listed codes, NETWORK_TYPE_UNKNOWN
	 * included, return true; any other code, such as NETWORK_TYPE_LTE or NETWORK_TYPE_GPRS,
	 * returns false.
	 */
	public static boolean isNetworkTypeMobile(int networkType) {

		switch (networkType) {
		case TelephonyManager.NETWORK_TYPE_UNKNOWN:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_UMTS:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_HSPA:
		case TelephonyManager.NETWORK_TYPE_IDEN:
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
		case TelephonyManager.NETWORK_TYPE_EHRPD:
			return true;
		default:
			return false;
		}
	}
	

	/**
	 * Maps a 0-100 reading to a needle angle for the classic dial. Each band of 10 between 10 and
	 * 90 covers 30 degrees, readings of 10 or less give 0, and the result is capped at 238.
	 * Examples: 15 gives 15, 35 gives 75 and 89 gives 237. A reading of 90 computes 240 and is
	 * capped to 238, and anything above 90 gives 238 directly.
	 */
	public static double getClockAngleClassic(double val) {
		double[] steps = { 10, 20, 30, 40, 50, 60, 70, 80, 90 }; // each step moves the needle by 30 degrees

		int stepInRange = 0;
		
		// How many steps are crossed by val
		for (int i = 0; i < steps.length; i++) {
			// The comparison is strict, so a reading exactly on a boundary counts in the lower
			// band: 10 gives stepInRange 0 and angle 0, and 20 gives stepInRange 1 and angle 30.
			if (val > steps[i]) {
				stepInRange++;
			}
		}

		double angle;
		// stepInRange is 0 to 9 here. The value 9 is handled on its own because steps[stepInRange]
		// would read past the end of the array.
		if (stepInRange == 0) {
			angle = 0;
		} else if (stepInRange == 9) {
			angle = 238;
		} else {
			// Linear interpolation inside the current band, plus the whole bands below it. For 35,
			// stepInRange is 3 and (35-30)/(40-30) = 0.5; adding 2 full bands and multiplying by
			// 30 gives 75 degrees.
			angle = ((val - steps[stepInRange-1]) / (steps[stepInRange]-steps[stepInRange-1]) + (stepInRange-1)) * 30;
		}

		if (angle < 0) {
			angle = 0;
		}
		
		// Caps the sweep at 238 degrees, which also covers the top band: 90 interpolates to 240
		// and is returned as 238.
		return angle > 238 ? 238 : angle;
	}
	
	/**
	 * Same mapping for the default-theme dial, with ten bands of 27.7 degrees from 10 to 100.
	 * Examples: 15 gives 13.85, and 55 gives 4.5 x 27.7 = 124.65. A reading of 96 computes 238.22
	 * and is capped to 238, and 100 or more gives 238.
	 */
	public static double getClockAngle(double val) {
		double[] steps = { 10, 20, 30, 40, 50, 60, 70, 80, 90, 100 }; // each step moves the needle by 27.7 degrees

		int stepInRange = 0;
		
		// How many steps are crossed by val
		for (int i = 0; i < steps.length; i++) {
			if (val > steps[i]) {
				stepInRange++;
			}
		}

		double angle;
		// stepInRange ranges over 0 to 10. The value 10 is special-cased because steps has no
		// eleventh entry to interpolate towards.
		if (stepInRange == 0) {
			angle = 0;
		} else if (stepInRange == 10) {
			angle = 238;
		} else {
			// For 55, stepInRange is 5 and (55-50)/10 = 0.5; with 4 full bands below, that is 4.5
			// bands of 27.7 degrees, or 124.65.
			angle = ((val - steps[stepInRange-1]) / (steps[stepInRange]-steps[stepInRange-1]) + (stepInRange-1)) * 27.7;
		}

		if (angle < 0) {
			angle = 0;
		}
		
		// Readings from about 95.9 upwards would pass 238 and are capped, so the needle reaches
		// the top of the dial before 100.
		return angle > 238 ? 238 : angle;
	}
	
	/**
	 * Posts a one-entry Bundle to needleHandler. That handler reads only the "animation" key, so a
	 * message under any other key moves the needle to the position for 0. This method can be
	 * called from any thread; the rotation itself runs on the main thread.
	 */
	public void setAnimation(String key, double val) {
		Message msg = needleHandler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putDouble(key, val);
		msg.setData(bundle);
		needleHandler.sendMessage(msg);
	}
	
	/**
	 * Posts a panel visibility change. val must be a View visibility constant written as a decimal
	 * string, because PanelVisibilityHandler parses it back with Integer.valueOf.
	 */
	public void setVisibility(String key, String val) {
		Message msg = panelHandler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putString(key, val);
		msg.setData(bundle);
		panelHandler.sendMessage(msg);
	}
	
	/**
	 * Posts text for the data panel under system_info_data_title or system_info_data_txt.
	 * DataTextHandler ignores an empty value and keeps the old text.
	 */
	public void setData(String key, String val) {
		Message msg = dataTextHandler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putString(key, val);
		msg.setData(bundle);
		dataTextHandler.sendMessage(msg);		
	}
	
    /**
     * Posts a command to NavigationHandler, which checks the key against each name it knows and
     * acts on the value. Each call carries one key, so each message triggers one action. Commands
     * posted while a message is being handled queue behind the messages already waiting.
     */
    public void setAdditionalProperties(String key, String val) {
    	Message msg = additionalPropertiesHandler.obtainMessage();
    	Bundle bundle = new Bundle();
    	bundle.putString(key, val);
    	msg.setData(bundle);
    	additionalPropertiesHandler.sendMessage(msg);
    }    
    
	/**
	 * Sets up the handlers, the theme-dependent layout and backgrounds, layout parameters sized
	 * from the screen, and the button listeners. It also reads the starting tab from the actTab
	 * extra. The readings themselves arrive later, from the poller started in onResume.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The handlers must be ready before the setAdditionalProperties calls below. When a
		// handler already exists from an earlier instance, only its weak reference moves to this
		// one. Every message it handles from now on, including ones queued earlier, acts on this
		// instance's views.
		if (additionalPropertiesHandler == null) {
			additionalPropertiesHandler = new NavigationHandler(this);
		} else {
			additionalPropertiesHandler.setActivity(this);
		}
		
        if (needleHandler == null) {
        	needleHandler = new NeedleAnimationHandler(this);
        } else {
        	needleHandler.setActivity(this);
        }
        
        if (dataTextHandler == null) {
        	dataTextHandler = new DataTextHandler(this);
        } else {
        	dataTextHandler.setActivity(this);
        }
        
        if (panelHandler == null) {
        	panelHandler = new PanelVisibilityHandler(this);
        } else {
        	panelHandler.setActivity(this);
        }
        
		// An empty publicIp makes the first poll tick request the public IP. The two selection
		// fields start empty, so copy does nothing until a row has been picked.
		publicIp = "";
		selectedName = "";
		selectedValue = "";
		
		// Main.theme chooses between the default and classic layouts. The same flag picks every
		// asset and colour in this class, and both layouts need the view ids used here.
		if (Main.theme == true) {
			setContentView(R.layout.activity_system_info);
		} else {
			setContentView(R.layout.activity_system_info_classic);
		}

        RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.system_info_root_layout);

        // A missing asset only logs the IOException; the layout keeps the background it already
        // had.
        try {
			if (Main.theme == false) {
				mainLayout.setBackgroundDrawable(ResourceUtils.getAssetImageBestQuality(SpeedTestApp.getAppContext(), "tlo_classic_system_info.png", false));
			} else {
				mainLayout.setBackgroundDrawable(ResourceUtils.getAssetImage(SpeedTestApp.getAppContext(), "tlo.jpg", false));			
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Add long tap and tap listeners for main header
		if (Main.theme == true) {
			ImageView head = (ImageView) findViewById(R.id.system_info_header);
	     	if (head != null) {
	     		// A long press on the header sets the app-wide SpeedTestApp.debugMode flag;
	     		// nothing in this class clears it.
	     		head.setOnLongClickListener(new View.OnLongClickListener() {
	    			@Override
	    			public boolean onLongClick(View v) {
	    				SpeedTestApp.debugMode = true;
	    				return true;
	    			}
	    		});
	     		// A tap opens a web page with ACTION_VIEW. When no app can handle the intent, the
	     		// exception is swallowed and nothing happens.
	     		head.setOnClickListener(new View.OnClickListener() {
	    		@Override public void onClick(View v) {
				    try {
				        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.netmeter.example/android/")));
				    } catch (ActivityNotFoundException e) {
				        // No activity can open the link
				    }
    		}});
	     	}       
		}
		
        // These three loads are queued now and run after onCreate returns, once the layout is set.
        // The switch below queues a tab-specific dial load, which is handled later, so it replaces
        // the system dial image queued here.
        setAdditionalProperties("systemInfoBg", "load");
        setAdditionalProperties("system_info_clock_img_system", "load");
        setAdditionalProperties("system_info_needle_img", "load");
		
        RelativeLayout dataContentLayout = (RelativeLayout) findViewById(R.id.system_info_data_content);
		
        try {
			if (Main.theme == false) {
		        dataContentLayout.setBackgroundDrawable(ResourceUtils.getAssetImageBestQuality(SpeedTestApp.getAppContext(), "system_info_box_bg_classic.png", false));
			} else {
				dataContentLayout.setBackgroundDrawable(ResourceUtils.getAssetImageBestQuality(SpeedTestApp.getAppContext(), "system_info_box_bg.png", false));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
        
        RelativeLayout clockPanel = (RelativeLayout) findViewById(R.id.system_info_clock_panel);
        
		// The clock panel fills the space between the header text and the data panel. Its margin
		// on each side is 1/20 of the screen dimension in the default theme and 1/40 in classic.
		// On a 1080 x 1920 screen that is 54 and 96 px, or 27 and 48 px; integer division drops
		// any remainder.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(clockPanel.getLayoutParams());
		layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
		layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
		if (Main.theme == true) {
			layoutParams.setMargins((Main.getScreenWidth(this)*2)/40, (Main.getScreenHeight(this)*2)/40, (Main.getScreenWidth(this)*2)/40, (Main.getScreenHeight(this)*2)/40);	
		} else {
			layoutParams.setMargins((Main.getScreenWidth(this))/40, (Main.getScreenHeight(this))/40, (Main.getScreenWidth(this))/40, (Main.getScreenHeight(this))/40);	
		}
		layoutParams.addRule(RelativeLayout.ABOVE, R.id.system_info_data_panel);
		layoutParams.addRule(RelativeLayout.BELOW, R.id.system_info_header_txt);
		clockPanel.setLayoutParams(layoutParams);
		
		RelativeLayout listViewLayout = (RelativeLayout) findViewById(R.id.system_info_list_view_layout);

		// The list height scales a 600 px height on a 1920 px tall screen: 1920 gives 600 and 1280
		// gives 400. Multiplying before dividing keeps the integer result exact for such sizes.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(listViewLayout.getLayoutParams());
		params.height = (Main.getScreenHeight(this)*600)/1920;
		params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
		params.setMargins((int) pxFromDp(getApplicationContext(), 5), 0, (int) pxFromDp(getApplicationContext(), 5), (int) pxFromDp(getApplicationContext(), 5));
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.BELOW, R.id.system_info_header_txt);
		listViewLayout.setLayoutParams(params);
		
        LinearLayout dataPanel = (LinearLayout) findViewById(R.id.system_info_data_panel);

		// The data panel sits at the bottom centre; the clock panel is laid out above it by the
		// rule set earlier.
		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(dataPanel.getLayoutParams());
		params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params2.addRule(RelativeLayout.CENTER_HORIZONTAL);
		dataPanel.setLayoutParams(params2);

        // The tab defaults to mobile. An actTab extra overrides it, and if the extras exist but
        // lack the key, getInt also returns 0.
        activeTab = 0;
        
		// Set activeTab from passed parameter
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			activeTab = bundle.getInt("actTab");
		}
        
        Button moreBtn = (Button) findViewById(R.id.system_info_more_btn);
        
        // More switches to list mode and asks NavigationHandler to fill the list for the active
        // tab. An activeTab other than 0, 1 or 2 hides the dial but fills nothing.
        moreBtn.setOnClickListener(new View.OnClickListener() {
        	@Override
            public void onClick(View v) {
        		setListViewMode(true);
        		if (activeTab == 0) { // Mobile mode
        			setAdditionalProperties("mobileData", "populate");
        		} else if (activeTab == 1) { // WLAN mode
        			setAdditionalProperties("wifiData", "populate");        			
        		} else if (activeTab == 2) { // System mode
        			setAdditionalProperties("systemData", "populate");        			
        		}
        	}
        });        
        
        // This button always finishes. The hardware back key first leaves list mode, as
        // onBackPressed shows.
        Button backBtn = (Button) findViewById(R.id.system_info_back_btn);

        backBtn.setOnClickListener(new View.OnClickListener() {
        	@Override
            public void onClick(View v) {
        		finish();
        	}
        });

        final ImageView mobileImgAction = (ImageView) findViewById(R.id.mobileImgAction);
		final ImageView wlanImgAction = (ImageView) findViewById(R.id.wlanImgAction);
		final ImageView systemImgAction = (ImageView) findViewById(R.id.systemImgAction);
		
		mobileImgAction.setOnClickListener(new View.OnClickListener() {
        	@Override
            public void onClick(View v) {
    			// The tab icon's tag holds the last signal level the poller posted for it. A tag
    			// of 0, or no tag before the first poll result, shows a toast instead of switching
    			// tabs.
    			if ((mobileImgAction.getTag() != null && mobileImgAction.getTag().equals(0)) || (mobileImgAction.getTag() == null)) {
    				showToast(getResources().getString(R.string.polaczenieMobilneNieaktywneTxt));
    			} else {
            		setAdditionalProperties("navigate_tab", "mobile");
    			}        		
        	}
        });
        
        wlanImgAction.setOnClickListener(new View.OnClickListener() {
        	@Override
            public void onClick(View v) {
    			if ((wlanImgAction.getTag() != null && wlanImgAction.getTag().equals(0)) || (wlanImgAction.getTag() == null)) {
    				showToast(getResources().getString(R.string.polaczenieWlanNieaktywneTxt));
    			} else {
            		setAdditionalProperties("navigate_tab", "wlan");
    			}        		
        	}
        });
        
        // The system tab has no tag check. The poller disables this icon when its system level is
        // 0, and a disabled view does not deliver clicks.
        systemImgAction.setOnClickListener(new View.OnClickListener() {
        	@Override
            public void onClick(View v) {
				setAdditionalProperties("navigate_tab", "system");
        	}
        });        
        
        // Set proper screen to show
		switch (activeTab) {
		// Sets the initial tab highlight, dial face and header for the starting tab. Unlike the
		// navigate_tab command, this neither shows the loading dialog nor resets publicIp.
		case 0:
			// Mobile
			if (mobileImgAction != null && wlanImgAction != null && systemImgAction != null) {
	    		mobileImgAction.setSelected(true);
	    		wlanImgAction.setSelected(false);
	    		systemImgAction.setSelected(false);
			}
			setAdditionalProperties("system_info_clock_img_mobile", "load");
			setAdditionalProperties("system_info_header_txt", "mobile");
			break;
		case 1:
			// WLAN
			if (mobileImgAction != null && wlanImgAction != null && systemImgAction != null) {
	    		mobileImgAction.setSelected(false);
	    		wlanImgAction.setSelected(true);
	    		systemImgAction.setSelected(false);
			}
			setAdditionalProperties("system_info_clock_img_wlan", "load");
			setAdditionalProperties("system_info_header_txt", "wlan");
			break;
		case 2:
			// System info
			if (mobileImgAction != null && wlanImgAction != null && systemImgAction != null) {
	    		mobileImgAction.setSelected(false);
	    		wlanImgAction.setSelected(false);
	    		systemImgAction.setSelected(true);			
			}
			setAdditionalProperties("system_info_clock_img_system", "load");
			setAdditionalProperties("system_info_header_txt", "system");
			break;
		// Any other actTab value highlights the mobile icon but shows the system dial and header.
		// activeTab keeps the unexpected value, so the poller updates neither the needle nor the
		// data text until a tab switch sets it.
		default:
			// Mobile button selected, system screen shown
			if (mobileImgAction != null && wlanImgAction != null && systemImgAction != null) {
	    		mobileImgAction.setSelected(true);
	    		wlanImgAction.setSelected(false);
	    		systemImgAction.setSelected(false);
			}
			setAdditionalProperties("system_info_clock_img_system", "load");
			setAdditionalProperties("system_info_header_txt", "system");
			break;
		}
	}
	
	/**
	 * Switches between the dial view (clock and data panels visible, list gone) and the list view
	 * (the reverse). The changes go through panelHandler, so they apply on the main thread after
	 * any messages already queued.
	 */
	private void setListViewMode(boolean listAsActive) {
		if (listAsActive == true) {
			setVisibility("system_info_clock_panel", Integer.valueOf(View.GONE).toString());
			setVisibility("system_info_data_panel", Integer.valueOf(View.GONE).toString());
			setVisibility("system_info_list_view_layout", Integer.valueOf(View.VISIBLE).toString());
		} else {
			setVisibility("system_info_clock_panel", Integer.valueOf(View.VISIBLE).toString());
			setVisibility("system_info_data_panel", Integer.valueOf(View.VISIBLE).toString());
			setVisibility("system_info_list_view_layout", Integer.valueOf(View.GONE).toString());
		}
	}	

	/**
	 * Builds the copy menu only for the detail list, and stores the pressed or tapped row in
	 * selectedName and selectedValue. onContextItemSelected reads those fields, not the menu info.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
	    
	    if (v.getId() == R.id.system_info_list_view) {
	    	ListView myListView = (ListView) v;
		    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		    SystemInfoListItem item = (SystemInfoListItem) myListView.getItemAtPosition(info.position);
		    // If the list returns no item, the previous selection is kept, and the menu header
		    // shows the previously selected name.
		    if (item != null) {
				selectedName = item.getName();
				selectedValue = item.getValue();
			}
		    MenuInflater inflater = getMenuInflater();
		    inflater.inflate(R.menu.system_info_item_menu, menu);
			menu.setHeaderTitle(selectedName);
	    }
	}
	
	/**
	 * Copy writes the stored row as name, colon, space, value through the deprecated
	 * android.text.ClipboardManager API, which the annotation covers. Nothing is copied when
	 * either part is empty. Every menu item, known or not, is reported as handled by returning
	 * true.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    
		switch (item.getItemId()) {
		case R.id.copyMenuBtn:
	        ClipboardManager clipboard = (ClipboardManager) getSystemService(Activity.CLIPBOARD_SERVICE); 
	        if (TextUtils.isEmpty(selectedName) || TextUtils.isEmpty(selectedValue)) {
	        } else {
	        	clipboard.setText(selectedName + ": " + selectedValue);
	        }
			break;
			default:
			break;
		}
		return true;
	}
	
	
	/**
	 * resumed is set before the poller starts because the first tick runs at once on the timer
	 * thread. If it found resumed false, it would cancel the timer. Every resume creates a new
	 * SignalPoller with its own Timer.
	 */
	@Override
	protected void onResume() {
		resumed = true;
		signalPoller = new SignalPoller(0, 2000, this); // Start polling for signal data
		super.onResume();
	}

	/**
	 * Stops the poller and dismisses any loading dialog. A tick already running on the timer
	 * thread cancels the timer again at its end, because resumed is now false. Any messages that
	 * tick posts still reach the handlers.
	 */
	@Override
	protected void onPause() {
		resumed = false;
		Main.wasNewActivityVisible = true;
		if (signalPoller != null) {
			signalPoller.timer.cancel();
			signalPoller = null;
		}
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
		progressDialog = null;
		super.onPause();
        // Passing 0 for both animations turns off the window transition for this activity.
        overridePendingTransition(0, 0);
	}
	
	/**
	 * In list mode, where the clock panel is gone, back returns to the dial instead of closing.
	 * Otherwise, or when the panel cannot be found, the activity finishes.
	 */
	@Override
	public void onBackPressed() {
		
        RelativeLayout clockPanel = (RelativeLayout) findViewById(R.id.system_info_clock_panel);
        
        if (clockPanel != null) {
        	if (clockPanel.getVisibility() == View.GONE) {
        		setListViewMode(false);
        	} else {
        		finish();
        	}
        } else {
        	finish();
        }
	}
	
	/**
	 * Clears the images from the views so the view tree no longer holds their bitmaps, and
	 * detaches the list adapter and listener. It then calls Main.onDestroy with this activity and
	 * drops pending handler messages before the superclass call.
	 */
	@Override
	protected void onDestroy() {
    	((RelativeLayout) findViewById(R.id.system_info_root_layout)).setBackgroundDrawable(null);
    	((RelativeLayout) findViewById(R.id.system_info_data_content)).setBackgroundDrawable(null);
    	((ImageView) findViewById(R.id.system_info_clock_img)).setImageDrawable(null);
    	((ImageView) findViewById(R.id.system_info_needle_img)).setImageDrawable(null);
    	((ImageView) findViewById(R.id.mobileImgAction)).setImageDrawable(null);
    	((ImageView) findViewById(R.id.mobileSignalImg)).setImageDrawable(null);
    	((ImageView) findViewById(R.id.wlanImgAction)).setImageDrawable(null);
    	((ImageView) findViewById(R.id.wlanSignalImg)).setImageDrawable(null);
    	((ImageView) findViewById(R.id.systemImgAction)).setImageDrawable(null);
    	((ImageView) findViewById(R.id.systemSignalImg)).setImageDrawable(null);

    	final ListView listView = (ListView) findViewById(R.id.system_info_list_view);
		if (listView != null) {
			listView.setAdapter(null);
			listView.setOnItemClickListener(null);
		}
    	
		Main.onDestroy(this);
		// The handlers are static and stay alive for the next instance, so only their pending
		// messages and callbacks are dropped here. They are not nulled.
		additionalPropertiesHandler.removeCallbacksAndMessages(null);
	    needleHandler.removeCallbacksAndMessages(null);
	    dataTextHandler.removeCallbacksAndMessages(null);
	    panelHandler.removeCallbacksAndMessages(null);
    	System.gc();
    	System.gc();
		super.onDestroy();
	}	
	
	/**
	 * Main-thread command processor for the screen. Each message carries one key naming a target:
	 * background, tab, dialog, list, header, dial, needle or a signal icon. The value names the
	 * action, and handleMessage tests every known key in turn. The activity is held weakly, so
	 * messages that arrive after it is collected are dropped.
	 */
	@SuppressLint("NewApi")
	private static class NavigationHandler extends Handler {

	    private WeakReference<SystemInfoActivity> activityRef;

	    public NavigationHandler(SystemInfoActivity activity) {
	        activityRef = new WeakReference<SystemInfoActivity>(activity);
	    }
	    
	    /**
	     * onCreate calls this when a new activity instance reuses this static handler. From then
	     * on, every message, including ones already queued, acts on the new instance.
	     */
	    public void setActivity(SystemInfoActivity newActivity) {
	        activityRef.clear();
	        activityRef = new WeakReference<SystemInfoActivity>(newActivity);
	    }

	    @Override
	    public void handleMessage(Message msg) {
	        if (activityRef != null) {
	            SystemInfoActivity activity = activityRef.get();
	            if (activity != null) {
					
			        Bundle bundle = msg.getData();
					// Background image for the classic theme only; in the default theme this
					// command does nothing.
					String key = bundle.getString("systemInfoBg");
			        
			        if (key != null && key.equals("load")) {
						ImageView bg = (ImageView) activity.findViewById(R.id.systemInfoBg);
						if( bg != null) {
				        	try {
								if (Main.theme == false) {
									ResourceUtils.loadAssetImageToImageViewBestQuality(activity, "system_info_bg_classic.png", false, bg);
								}
							} catch (IOException e) {
								// Image failed to load for some reason
							}
						}
					}			        
			        
			        // Tab switch: returns to dial mode, sets activeTab, highlights the icon, shows
			        // the loading dialog, and swaps the dial face and header. Setting publicIp to
			        // "-" makes the next poll tick fetch it again. The show is queued, so it runs
			        // after any hide already waiting and stays up until the next tick's hide,
			        // about two seconds later.
			        key = bundle.getString("navigate_tab");
					
					if (key != null && key.equals("mobile")) { // Mobile data mode
			    		final ImageView mobileImgAction = (ImageView) activity.findViewById(R.id.mobileImgAction);
						final ImageView wlanImgAction = (ImageView) activity.findViewById(R.id.wlanImgAction);
						final ImageView systemImgAction = (ImageView) activity.findViewById(R.id.systemImgAction);

						activity.setListViewMode(false);
						activity.publicIp = "-"; // Force public ip update
			    		activity.activeTab = 0;
			    		
			    		if (mobileImgAction != null && wlanImgAction != null && systemImgAction != null) {
				    		mobileImgAction.setSelected(true);
				    		wlanImgAction.setSelected(false);
				    		systemImgAction.setSelected(false);	
			    		}
			    		
			    		activity.setAdditionalProperties("dataLoadingDialog", "show");
			    		
			    		activity.setAdditionalProperties("system_info_clock_img_mobile", "load");
			    		activity.setAdditionalProperties("system_info_header_txt", "mobile");
			    		// Sends an analytics event named after the tab each time the tab is
			    		// entered, whether by a tap or by the poller's automatic switch.
			    		Tracker t = ((SpeedTestApp)activity.getApplication()).getTracker(SpeedTestApp.TrackerName.APP_TRACKER);
						t.send(new HitBuilders.EventBuilder().setCategory("i_mobile").build());
					}
			        if (key != null && key.equals("wlan")) {
						final ImageView mobileImgAction = (ImageView) activity.findViewById(R.id.mobileImgAction);
						final ImageView wlanImgAction = (ImageView) activity.findViewById(R.id.wlanImgAction);
						final ImageView systemImgAction = (ImageView) activity.findViewById(R.id.systemImgAction);

						activity.setListViewMode(false);
						activity.publicIp = "-"; // Force public ip update
			    		activity.activeTab = 1;

			    		if (mobileImgAction != null && wlanImgAction != null && systemImgAction != null) {
				    		mobileImgAction.setSelected(false);
				    		wlanImgAction.setSelected(true);
				    		systemImgAction.setSelected(false);	
			    		}
			    		
			    		activity.setAdditionalProperties("dataLoadingDialog", "show");
			    		
			    		activity.setAdditionalProperties("system_info_clock_img_wlan", "load");
			    		activity.setAdditionalProperties("system_info_header_txt", "wlan");
			    		Tracker t = ((SpeedTestApp)activity.getApplication()).getTracker(SpeedTestApp.TrackerName.APP_TRACKER);
						t.send(new HitBuilders.EventBuilder().setCategory("i_wlan").build());
					}
			        if (key != null && key.equals("system")) {
						final ImageView mobileImgAction = (ImageView) activity.findViewById(R.id.mobileImgAction);
						final ImageView wlanImgAction = (ImageView) activity.findViewById(R.id.wlanImgAction);
						final ImageView systemImgAction = (ImageView) activity.findViewById(R.id.systemImgAction);

						activity.setListViewMode(false);
						activity.publicIp = "-"; // Force public ip update
			    		activity.activeTab = 2;
			    		
			    		if (mobileImgAction != null && wlanImgAction != null && systemImgAction != null) {
				    		mobileImgAction.setSelected(false);
				    		wlanImgAction.setSelected(false);
				    		systemImgAction.setSelected(true);	
			    		}
			    		
			    		activity.setAdditionalProperties("dataLoadingDialog", "show");
			    		
			    		activity.setAdditionalProperties("system_info_clock_img_system", "load");
			    		activity.setAdditionalProperties("system_info_header_txt", "system");
			    		Tracker t = ((SpeedTestApp)activity.getApplication()).getTracker(SpeedTestApp.TrackerName.APP_TRACKER);
						t.send(new HitBuilders.EventBuilder().setCategory("i_system").build());
					}

					// show replaces any visible dialog with a new non-cancelable translucent one
					// that displays the loading string. Nothing is shown once the activity is
					// finishing.
					key = bundle.getString("dataLoadingDialog");
					
					if (key != null && key.equals("show")) {
						if (activity.progressDialog != null) {
							if (activity.progressDialog.isShowing()) {
								activity.progressDialog.dismiss();
							}
						}

						activity.progressDialog  = new Dialog(activity, R.style.Theme_Dialog_Translucent);
						
						activity.progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						if (Main.theme == true) {
							activity.progressDialog.setContentView(R.layout.progress_dialog);
						} else {
							activity.progressDialog.setContentView(R.layout.progress_dialog_classic);
						}
						activity.progressDialog.setCancelable(false);
	
						TextView tv = (TextView) activity.progressDialog.findViewById(R.id.progressDialogTxt);
						tv.setText(activity.getResources().getString(R.string.ladowanieTxt));
						
				    	if (!activity.isFinishing()) {
				    		activity.progressDialog.show();
				    	}
					}
					
					// hide only dismisses the dialog; progressDialog keeps the object until the
					// next show or onPause.
					if (key != null && key.equals("hide")) {
						if (activity.progressDialog != null) {
							if (activity.progressDialog.isShowing()) {
								activity.progressDialog.dismiss();
							}
						}
					}
					
					// Fills the list with Wi-Fi rows. Each optional row is added only when its
					// helper returns non-empty text, so the list holds zero rows without a
					// WifiManager and at most fourteen. The adapter, context-menu registration and
					// tap listener are replaced on every fill.
					key = bundle.getString("wifiData");
					
					if (key != null && key.equals("populate")) {
						final ListView listView = (ListView) activity.findViewById(R.id.system_info_list_view);

						if (listView != null) {

							ArrayList<SystemInfoListItem> systemInfoList = new ArrayList<SystemInfoListItem>();
						
						    WifiManager wifiManager = null;
						    if (activityRef != null) {
						    	SystemInfoActivity tmpActivity = activityRef.get();
						    	if (tmpActivity != null) {
									wifiManager = (WifiManager) tmpActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
						    	}
						    }

							if (wifiManager != null) {
								WifiInfo wifiInfo = wifiManager.getConnectionInfo();
								DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
								
								// The status row always comes first; DeviceInfoHelper.isWifiActive
								// chooses between the connected and disconnected strings.
								if (DeviceInfoHelper.isWifiActive(activity, wifiManager)) {
									systemInfoList.add(new SystemInfoListItem(activity.getResources().getString(R.string.systemInfoWlanName1), activity.getResources().getString(R.string.connectedTxt)));
								} else {
									systemInfoList.add(new SystemInfoListItem(activity.getResources().getString(R.string.systemInfoWlanName1), activity.getResources().getString(R.string.disconnectedTxt)));
								}
								
								if (!TextUtils.isEmpty(DeviceInfoHelper.getWifiSpeed(activity, wifiInfo))) {
									systemInfoList.add(new SystemInfoListItem(activity.getResources().getString(R.string.systemInfoWlanName2), DeviceInfoHelper.getWifiSpeed(activity, wifiInfo)));
								}
								if (!TextUtils.isEmpty(DeviceInfoHelper.getWifiSSID(activity, wifiInfo))) {
									systemInfoList.add(new SystemInfoListItem(activity.getResources().getString(R.string.systemInfoWlanName3), DeviceInfoHelper.getWifiSSID(activity, wifiInfo)));
								}
								if (!TextUtils.isEmpty(DeviceInfoHelper.getWifiBSSID(activity, wifiInfo))) {
									systemInfoList.add(new SystemInfoListItem(activity.getResources().getString(R.string.systemInfoWlanName4), (DeviceInfoHelper.getWifiBSSID(activity, wifiInfo))));
								}
								
								// Capabilities, frequency and channel come from the scan result
								// whose BSSID matches the connected access point. They are absent
								// when Wi-Fi is off, the scan list is null, or no result matches.
								if (wifiManager.isWifiEnabled()) {
									List<ScanResult> wifiScanResult = wifiManager.getScanResults();
									if (wifiScanResult != null) {
										// Only the first scan result of the connected access point is shown
										for (ScanResult result : wifiScanResult) {
											if (result.BSSID.equals(wifiInfo.getBSSID())) {
												if (!TextUtils.isEmpty(result.capabilities)) {
													systemInfoList.add(new SystemInfoListItem(activity.getResources().getString(R.string.systemInfoWlanName5), result.capabilities));
												}
												// Frequency is shown in MHz as the scan reports it,
												// and DeviceInfoHelper.getChannelFromFrequency
												// derives the channel number from it.
												systemInfoList.add(new SystemInfoListItem(activity.getResources().getString(R.string.systemInfoWlanName6), result.frequency + " MHz"));
												systemInfoList.add(new SystemInfoListItem(activity.getResources().getString(R.string.systemInfoWlanName7), Integer.valueOf(DeviceInfoHelper.getChannelFromFrequency(result.frequency)).toString()));
												break;
											}
										}
									}
								}
								
								if (!TextUtils.isEmpty(DeviceInfoHelper.getWifiMacAddress(activity, wifiInfo))) {
									systemInfoList.add(new SystemInfoListItem(activity.getResources().getString(R.string.systemInfoWlanName8), DeviceInfoHelper.getWifiMacAddress(activity, wifiInfo)));
								}
								
								// The local and public addresses are listed separately, and the
								// last row compares them. That row is skipped while publicIp is
								// empty or "-". Equal addresses give the nieTxt string and
								// different ones give takTxt.
								String iParam = DeviceInfoHelper.getLocalIpAddress(null);
								
								if (!TextUtils.isEmpty(iParam)) {
									systemInfoList.add(new SystemInfoListItem(activity.getResources().getString(R.string.systemInfoWlanName9), iParam));
								}
								if (!TextUtils.isEmpty(activity.publicIp)) {
									systemInfoList.add(new SystemInfoListItem(activity.getResources().getString(R.string.systemInfoWlanName10), activity.publicIp));
								}
								
								if (!TextUtils.isEmpty(iParam) && !TextUtils.isEmpty(activity.publicIp)) {
									if (!activity.publicIp.equals("-")) {
										if (iParam.equals(activity.publicIp)) {
											systemInfoList.add(new SystemInfoListItem(activity.getResources().getString(R.string.systemInfoWlanName11), activity.getResources().getString(R.string.nieTxt)));
										} else {
											systemInfoList.add(new SystemInfoListItem(activity.getResources().getString(R.string.systemInfoWlanName11), activity.getResources().getString(R.string.takTxt)));
										}
									}
								}
								
								if (!TextUtils.isEmpty(DeviceInfoHelper.getDHCPGateway(activity, dhcpInfo))) {
									systemInfoList.add(new SystemInfoListItem(activity.getResources().getString(R.string.systemInfoWlanName12), DeviceInfoHelper.getDHCPGateway(activity, dhcpInfo)));
								}
								if (!TextUtils.isEmpty(DeviceInfoHelper.getDHCPDns1(activity, dhcpInfo))) {
									systemInfoList.add(new SystemInfoListItem(activity.getResources().getString(R.string.systemInfoWlanName13), DeviceInfoHelper.getDHCPDns1(activity, dhcpInfo)));
								}
								if (!TextUtils.isEmpty(DeviceInfoHelper.getDHCPDns2(activity, dhcpInfo))) {
									systemInfoList.add(new SystemInfoListItem(activity.getResources().getString(R.string.systemInfoWlanName14), DeviceInfoHelper.getDHCPDns2(activity, dhcpInfo)));
								}
				
							}

							// The adapter is built on the application context; Main.theme sets row
							// colours and backgrounds when each row is drawn.
							SystemInfoListAdapter listAdapter = new SystemInfoListAdapter(
							SpeedTestApp.getAppContext(),
							R.layout.system_info_list_item, systemInfoList);
							listView.setAdapter(listAdapter);
							activity.registerForContextMenu(listView);
							// A plain tap opens the same context menu as a long press, so
							// onCreateContextMenu fills selectedName and selectedValue either way.
							listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								listView.showContextMenuForChild(view);
								}});
							Tracker t = ((SpeedTestApp)activity.getApplication()).getTracker(SpeedTestApp.TrackerName.APP_TRACKER);
							t.send(new HitBuilders.EventBuilder().setCategory("i_wlan_more").build());
						}
					}
					
					// Fills the list with mobile connection rows from DeviceInfoHelper and
					// ConnectionType. Empty values are skipped, except the roaming row, which
					// always appears with takTxt or nieTxt. The local and public IP rows and their
					// comparison follow the same rules as in the Wi-Fi list.
					key = bundle.getString("mobileData");
					
					if (key != null && key.equals("populate")) {
						final ListView listView = (ListView) activity.findViewById(R.id.system_info_list_view);

						if (listView != null) {

							ArrayList<SystemInfoListItem> systemInfoList = new ArrayList<SystemInfoListItem>();
							
							if (!TextUtils.isEmpty(DeviceInfoHelper.getDataState(activity))) {
								systemInfoList.add(new SystemInfoListItem(activity.getResources().getString(R.string.systemInfoMobileName1), DeviceInfoHelper.getDataState(activity)));
							}
							if (!TextUtils.isEmpty(DeviceInfoHelper.getNetworkOperatorName(activity, null))) {
								systemInfoList.add(new SystemInfoListItem(activity.getResources().getString(R.string.systemInfoMobileName2), DeviceInfoHelper.getNetworkOperatorName(activity, null)));
							}
							if (!TextUtils.isEmpty(DeviceInfoHelper.getSimOperatorName(activity, null))) {
								systemInfoList.add(new SystemInfoListItem(activity.getResources().getString(R.string.systemInfoMobileName3), DeviceInfoHelper.getSimOperatorName(activity, null)));
							}
							if (!TextUtils.isEmpty(ConnectionType.getConnectionTypeString(activity))) {
								systemInfoList.add(new SystemInfoListItem(activity.getResources().getString(R.string.systemInfoMobileName4), ConnectionType.getConnectionTypeString(activity)));
							}
							if (DeviceInfoHelper.isRoamingActive(activity)) {
								systemInfoList.add(new SystemInfoListItem(activity.getResources().getString(R.string.systemInfoMobileName5), activity.getResources().getString(R.string.takTxt)));
							} else {
								systemInfoList.add(new SystemInfoListItem(activity.getResources().getString(R.string.systemInfoMobileName5), activity.getResources().getString(R.string.nieTxt)));
							}
							if (!TextUtils.isEmpty(DeviceInfoHelper.getCellInfo(activity, null, -1, -1))) {
								systemInfoList.add(new SystemInfoListItem(activity.getResources().getString(R.string.systemInfoMobileName6), DeviceInfoHelper.getCellInfo(activity, null, -1, -1)));
							}
							if (!TextUtils.isEmpty(DeviceInfoHelper.getNetworkOperator(activity, null))) {
								systemInfoList.add(new SystemInfoListItem(activity.getResources().getString(R.string.systemInfoMobileName7), DeviceInfoHelper.getNetworkOperator(activity, null)));
							}
							if (!TextUtils.isEmpty(DeviceInfoHelper.getSimOperator(activity, null))) {
								systemInfoList.add(new SystemInfoListItem(activity.getResources().getString(R.string.systemInfoMobileName8), DeviceInfoHelper.getSimOperator(activity, null)));
							}							
							if (!TextUtils.isEmpty(DeviceInfoHelper.getNetworkCountryISO(activity, null))) {
								systemInfoList.add(new SystemInfoListItem(activity.getResources().getString(R.string.systemInfoMobileName9), DeviceInfoHelper.getNetworkCountryISO(activity, null)));
							}
							
							String iParam = DeviceInfoHelper.getLocalIpAddress(null);
							
							if (!TextUtils.isEmpty(iParam)) {
								systemInfoList.add(new SystemInfoListItem(activity.getResources().getString(R.string.systemInfoMobileName10), iParam));
							}
							if (!TextUtils.isEmpty(activity.publicIp)) {
								systemInfoList.add(new SystemInfoListItem(activity.getResources().getString(R.string.systemInfoMobileName11), activity.publicIp));
							}
							
							if (!TextUtils.isEmpty(iParam) && !TextUtils.isEmpty(activity.publicIp)) {
								if (!activity.publicIp.equals("-")) {
									if (iParam.equals(activity.publicIp)) {
										systemInfoList.add(new SystemInfoListItem(activity.getResources().getString(R.string.systemInfoMobileName12), activity.getResources().getString(R.string.nieTxt)));
									} else {
										systemInfoList.add(new SystemInfoListItem(activity.getResources().getString(R.string.systemInfoMobileName12), activity.getResources().getString(R.string.takTxt)));
									}
								}
							}

							SystemInfoListAdapter listAdapter = new SystemInfoListAdapter(
							SpeedTestApp.getAppContext(),
							R.layout.system_info_list_item, systemInfoList);
							listView.setAdapter(listAdapter);
							activity.registerForContextMenu(listView);
							listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								listView.showContextMenuForChild(view);
								}});
							Tracker t = ((SpeedTestApp)activity.getApplication()).getTracker(SpeedTestApp.TrackerName.APP_TRACKER);
							t.send(new HitBuilders.EventBuilder().setCategory("i_mobile_more").build());
						}
					}

					// Fills the list with device rows: memory, manufacturer, MSISDN, model, IMEI,
					// IMSI, OS release, CPU ABI, core count, CPU clocks and screen size. An empty
					// helper result drops its row; the core count and screen size rows are always
					// added.
					key = bundle.getString("systemData");
					
					if (key != null && key.equals("populate")) {
						final ListView listView = (ListView) activity.findViewById(R.id.system_info_list_view);

						if (listView != null) {
							ArrayList<SystemInfoListItem> systemInfoList = new ArrayList<SystemInfoListItem>();

							// MemoryInfo.totalMem exists only from API level 16, so older devices
							// get no memory row.
							if (Build.VERSION.SDK_INT >= 16) {
								ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
								ActivityManager activityManager = (ActivityManager) activity.getSystemService(ACTIVITY_SERVICE);
								activityManager.getMemoryInfo(mi);
								
								// Both values become whole MiB through integer division. Example:
								// a totalMem of 3072 MiB and availMem of 1024 MiB give 2048 MB
								// used, and round(2048 x 100 / 3072) = round(66.67) = 67 percent.
								long availableMegs = mi.availMem / 1048576L;
								long totalRAM = mi.totalMem / 1048576L;
								long usedMemory = totalRAM - availableMegs;
								long usagePercent = Math.round((double)usedMemory * 100 / totalRAM);
								
								systemInfoList.add(new SystemInfoListItem(activity.getResources().getString(R.string.systemInfoSystemName1), usedMemory + " MB / " + totalRAM + " MB (" + usagePercent + "%)"));
							}
							
							if (!TextUtils.isEmpty(DeviceInfoHelper.getDeviceData(Build.MANUFACTURER, null, null))) {
								systemInfoList.add(new SystemInfoListItem(activity.getResources().getString(R.string.systemInfoSystemName2), DeviceInfoHelper.getDeviceData(Build.MANUFACTURER, null, null)));
							}
							if (!TextUtils.isEmpty(DeviceInfoHelper.getMSISDN(activity))) {
								systemInfoList.add(new SystemInfoListItem(activity.getResources().getString(R.string.systemInfoSystemName3), DeviceInfoHelper.getMSISDN(activity)));
							}
							if (!TextUtils.isEmpty(DeviceInfoHelper.getDeviceData(Build.MODEL, null, null))) {
								systemInfoList.add(new SystemInfoListItem(activity.getResources().getString(R.string.systemInfoSystemName4), DeviceInfoHelper.getDeviceData(Build.MODEL, null, null)));
							}
							if (!TextUtils.isEmpty(DeviceInfoHelper.getIMEI(activity, null))) {
								systemInfoList.add(new SystemInfoListItem(activity.getResources().getString(R.string.systemInfoSystemName5), DeviceInfoHelper.getIMEI(activity, null)));
							}
							if (!TextUtils.isEmpty(DeviceInfoHelper.getIMSI(activity, null))) {
								systemInfoList.add(new SystemInfoListItem(activity.getResources().getString(R.string.systemInfoSystemName6), DeviceInfoHelper.getIMSI(activity, null)));
							}
							if (!TextUtils.isEmpty(DeviceInfoHelper.getDeviceData(Build.VERSION.RELEASE, null, null))) {
								systemInfoList.add(new SystemInfoListItem(activity.getResources().getString(R.string.systemInfoSystemName7), DeviceInfoHelper.getDeviceData(Build.VERSION.RELEASE, null, null)));
							}
							if (!TextUtils.isEmpty(DeviceInfoHelper.getDeviceData(Build.CPU_ABI, null, null))) {
								systemInfoList.add(new SystemInfoListItem(activity.getResources().getString(R.string.systemInfoSystemName8), DeviceInfoHelper.getDeviceData(Build.CPU_ABI, null, null)));
							}
							
							systemInfoList.add(new SystemInfoListItem(activity.getResources().getString(R.string.systemInfoSystemName9), Integer.valueOf(DeviceInfoHelper.getNumberOfCores()).toString()));
							
							// The three clock readings are parsed as integers and divided by 1000
							// before being labelled MHz. If any one fails to parse, null included,
							// the whole row is left out. The value contains br tags, which the
							// adapter renders through Html.fromHtml as separate lines.
							try {
								int cpuFreqMax = (Integer.parseInt(DeviceInfoHelper.readCPUFrequencyMax()))/1000;
								int cpuFreqNow = (Integer.parseInt(DeviceInfoHelper.readCPUFrequencyCurrent()))/1000;
								int cpuFreqMin = (Integer.parseInt(DeviceInfoHelper.readCPUFrequencyMin()))/1000;
							
								systemInfoList.add(new SystemInfoListItem(activity.getResources().getString(R.string.systemInfoSystemName10), "<br> Max: " + cpuFreqMax + " MHz<br>Act: " + cpuFreqNow + " MHz<br>Min: " + cpuFreqMin + " MHz"));
							} catch (NumberFormatException e) {
								// Intentionally left empty
							}
							
							// Screen width and height in pixels come from Main's helpers, which
							// onCreate also uses for layout sizes.
							systemInfoList.add(new SystemInfoListItem(activity.getResources().getString(R.string.systemInfoSystemName11), Main.getScreenWidth(activity) + " px"));
							systemInfoList.add(new SystemInfoListItem(activity.getResources().getString(R.string.systemInfoSystemName12), Main.getScreenHeight(activity) + " px"));

							SystemInfoListAdapter listAdapter = new SystemInfoListAdapter(
							SpeedTestApp.getAppContext(),
							R.layout.system_info_list_item, systemInfoList);
							listView.setAdapter(listAdapter);
							activity.registerForContextMenu(listView);
							listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								listView.showContextMenuForChild(view);
								}});
							Tracker t = ((SpeedTestApp)activity.getApplication()).getTracker(SpeedTestApp.TrackerName.APP_TRACKER);
							t.send(new HitBuilders.EventBuilder().setCategory("i_system_more").build());
						}
					}

					
					// Header text: the first string in blue (default theme) or red (classic), then
					// the second string in bold white, rendered from HTML font tags. The three
					// blocks differ only in the string resources, chosen by the system, mobile or
					// wlan value.
					key = bundle.getString("system_info_header_txt");
					
					if (key != null && key.equals("system")) {
						
						TextView header = (TextView) activity.findViewById(R.id.system_info_header_txt);
						
				        if (header != null) {
				        	String color1 = "#FE0000";
				        	if (Main.theme == true) {
				        		color1 = "#0088D2";
				        	}
				        	String color2 = "#FFFFFF";
				        	header.setText(Html.fromHtml("<font color='" + color1 + "'>" + activity.getResources().getString(R.string.informacjeSystemoweTxt1) + "   </font>" + "<b>" + "<font color='" + color2 + "'>" + activity.getResources().getString(R.string.informacjeSystemoweTxt2) + "</font></b>"));
				        }			
					}

					key = bundle.getString("system_info_header_txt");
					
					if (key != null && key.equals("mobile")) {
						
						TextView header = (TextView) activity.findViewById(R.id.system_info_header_txt);
						
				        if (header != null) {
				        	String color1 = "#FE0000";
				        	if (Main.theme == true) {
				        		color1 = "#0088D2";
				        	}
				        	String color2 = "#FFFFFF";
				        	header.setText(Html.fromHtml("<font color='" + color1 + "'>" + activity.getResources().getString(R.string.sygnalMobilnyTxt1) + "   </font>" + "<b>" + "<font color='" + color2 + "'>" + activity.getResources().getString(R.string.sygnalMobilnyTxt2) + "</font></b>"));
				        }
					}

					key = bundle.getString("system_info_header_txt");
					
					if (key != null && key.equals("wlan")) {
						
						TextView header = (TextView) activity.findViewById(R.id.system_info_header_txt);
						
				        if (header != null) {
				        	String color1 = "#FE0000";
				        	if (Main.theme == true) {
				        		color1 = "#0088D2";
				        	}
				        	String color2 = "#FFFFFF";
				        	header.setText(Html.fromHtml("<font color='" + color1 + "'>" + activity.getResources().getString(R.string.sygnalWlanTxt1) + "   </font>" + "<b>" + "<font color='" + color2 + "'>" + activity.getResources().getString(R.string.sygnalWlanTxt2) + "</font></b>"));
				        }
					}
					
					// Dial-face loads: each one writes the tab's theme-specific image into the
					// same system_info_clock_img view, so the most recently handled load wins. A
					// failed load only logs the exception.
					key = bundle.getString("system_info_clock_img_wlan");
					
					if (key != null && key.equals("load")) {
						ImageView img = (ImageView) activity.findViewById(R.id.system_info_clock_img);
						
						try {
							if (Main.theme == true) {
								ResourceUtils.loadAssetImageToImageView(activity, "system_info_tarcza_wlan.png", false, img);
							} else {
								ResourceUtils.loadAssetImageToImageView(activity, "system_info_tarcza_wlan_classic.png", false, img);
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					
					key = bundle.getString("system_info_clock_img_mobile");
					
					if (key != null && key.equals("load")) {
						ImageView img = (ImageView) activity.findViewById(R.id.system_info_clock_img);
						
						try {
							if (Main.theme == true) {
								ResourceUtils.loadAssetImageToImageView(activity, "system_info_tarcza_mobile.png", false, img);
							} else {
								ResourceUtils.loadAssetImageToImageView(activity, "system_info_tarcza_mobile_classic.png", false, img);
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					
					key = bundle.getString("system_info_clock_img_system");
					
					if (key != null && key.equals("load")) {
						ImageView img = (ImageView) activity.findViewById(R.id.system_info_clock_img);

						try {
							if (Main.theme == true) {
								ResourceUtils.loadAssetImageToImageView(activity, "system_info_tarcza_system.png", false, img);
							} else {
								ResourceUtils.loadAssetImageToImageView(activity, "system_info_tarcza_system_classic.png", false, img);
							}							
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					
					// load puts the needle image in place, and hide puts a different asset in the
					// same view. The poller sends load with each valid reading and hide when the
					// reading is negative.
					key = bundle.getString("system_info_needle_img");
					
					if (key != null && key.equals("load")) {
						ImageView img = (ImageView) activity.findViewById(R.id.system_info_needle_img);

						try {
							if (Main.theme == true) {
								ResourceUtils.loadAssetImageToImageView(activity, "system_info_wskazowka.png", false, img);
							} else {
								ResourceUtils.loadAssetImageToImageView(activity, "system_info_wskazowka_classic.png", false, img);
							}							
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (key != null && key.equals("hide")) {
						ImageView img = (ImageView) activity.findViewById(R.id.system_info_needle_img);

						try {
							if (Main.theme == true) {
								ResourceUtils.loadAssetImageToImageView(activity, "system_info_na.png", false, img);
							} else {
								ResourceUtils.loadAssetImageToImageView(activity, "system_info_na_classic.png", false, img);
							}							
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					
					// Mobile signal icon for levels 0 to 5. Each level is also stored as the
					// mobile tab icon's tag, which the tab's click listener checks; level 0 blocks
					// switching to the mobile tab. Values outside 0 to 5 change nothing.
					key = bundle.getString("mobileSignalImg");

					if (key != null && key.equals("0")) {

						final ImageView bg = (ImageView) activity.findViewById(R.id.mobileSignalImg);
						if (bg != null) {
							try {
								ImageView imgAction = ((ImageView)activity.findViewById(R.id.mobileImgAction));
								if (imgAction != null) {
									imgAction.setTag(0);
								}

								if (Main.theme == true) {
									ResourceUtils.loadAssetImageToImageViewBestQuality(activity, "mobile0.png", false, bg);
								} else {
									ResourceUtils.loadAssetImageToImageViewBestQuality(activity, "mobile_classic0.png", false, bg);									
								}
							} catch (IOException e) {
								// Image failed to load for some reason
							}
						}
					}

					if (key != null && key.equals("1")) {

						final ImageView bg = (ImageView) activity.findViewById(R.id.mobileSignalImg);
						if (bg != null) {
							try {
								ImageView imgAction = ((ImageView)activity.findViewById(R.id.mobileImgAction));
								if (imgAction != null) {
									imgAction.setTag(1);
								}

								if (Main.theme == true) {
									ResourceUtils.loadAssetImageToImageViewBestQuality(activity, "mobile1.png", false, bg);
								} else {
									ResourceUtils.loadAssetImageToImageViewBestQuality(activity, "mobile_classic1.png", false, bg);									
								}
							} catch (IOException e) {
								// Image failed to load for some reason
							}
						}
					}
					
					if (key != null && key.equals("2")) {

						final ImageView bg = (ImageView) activity.findViewById(R.id.mobileSignalImg);
						if (bg != null) {
							try {
								ImageView imgAction = ((ImageView)activity.findViewById(R.id.mobileImgAction));
								if (imgAction != null) {
									imgAction.setTag(2);
								}

								if (Main.theme == true) {
									ResourceUtils.loadAssetImageToImageViewBestQuality(activity, "mobile2.png", false, bg);
								} else {
									ResourceUtils.loadAssetImageToImageViewBestQuality(activity, "mobile_classic2.png", false, bg);									
								}
							} catch (IOException e) {
								// Image failed to load for some reason
							}
						}
					}
					
					if (key != null && key.equals("3")) {

						final ImageView bg = (ImageView) activity.findViewById(R.id.mobileSignalImg);
						if (bg != null) {
							try {
								ImageView imgAction = ((ImageView)activity.findViewById(R.id.mobileImgAction));
								if (imgAction != null) {
									imgAction.setTag(3);
								}

								if (Main.theme == true) {
									ResourceUtils.loadAssetImageToImageViewBestQuality(activity, "mobile3.png", false, bg);
								} else {
									ResourceUtils.loadAssetImageToImageViewBestQuality(activity, "mobile_classic3.png", false, bg);									
								}
							} catch (IOException e) {
								// Image failed to load for some reason
							}
						}
					}
					
					if (key != null && key.equals("4")) {

						final ImageView bg = (ImageView) activity.findViewById(R.id.mobileSignalImg);
						if (bg != null) {
							try {
								ImageView imgAction = ((ImageView)activity.findViewById(R.id.mobileImgAction));
								if (imgAction != null) {
									imgAction.setTag(4);
								}

								if (Main.theme == true) {
									ResourceUtils.loadAssetImageToImageViewBestQuality(activity, "mobile4.png", false, bg);
								} else {
									ResourceUtils.loadAssetImageToImageViewBestQuality(activity, "mobile_classic4.png", false, bg);									
								}
							} catch (IOException e) {
								// Image failed to load for some reason
							}
						}
					}
					
					if (key != null && key.equals("5")) {

						final ImageView bg = (ImageView) activity.findViewById(R.id.mobileSignalImg);
						if (bg != null) {
							try {
								ImageView imgAction = ((ImageView)activity.findViewById(R.id.mobileImgAction));
								if (imgAction != null) {
									imgAction.setTag(5);
								}

								if (Main.theme == true) {
									ResourceUtils.loadAssetImageToImageViewBestQuality(activity, "mobile5.png", false, bg);
								} else {
									ResourceUtils.loadAssetImageToImageViewBestQuality(activity, "mobile_classic5.png", false, bg);									
								}
							} catch (IOException e) {
								// Image failed to load for some reason
							}
						}
					}					
					
					// Wi-Fi signal icon for levels 0 to 3. As with mobile, the level is stored as
					// the Wi-Fi tab icon's tag, and 0 blocks switching to that tab.
					key = bundle.getString("wlanSignalImg");

					if (key != null && key.equals("0")) {

						final ImageView bg = (ImageView) activity.findViewById(R.id.wlanSignalImg);
						if (bg != null) {
							try {
								ImageView imgAction = ((ImageView)activity.findViewById(R.id.wlanImgAction));
								if (imgAction != null) {
									imgAction.setTag(0);
								}

								if (Main.theme == true) {
									ResourceUtils.loadAssetImageToImageViewBestQuality(activity, "wlan0.png", false, bg);
								} else {
									ResourceUtils.loadAssetImageToImageViewBestQuality(activity, "wlan_classic0.png", false, bg);
								}
							} catch (IOException e) {
								// Image failed to load for some reason
							}
						}
					}

					if (key != null && key.equals("1")) {

						final ImageView bg = (ImageView) activity.findViewById(R.id.wlanSignalImg);
						if (bg != null) {
							try {
								ImageView imgAction = ((ImageView)activity.findViewById(R.id.wlanImgAction));
								if (imgAction != null) {
									imgAction.setTag(1);
								}
								
								if (Main.theme == true) {
									ResourceUtils.loadAssetImageToImageViewBestQuality(activity, "wlan1.png", false, bg);
								} else {
									ResourceUtils.loadAssetImageToImageViewBestQuality(activity, "wlan_classic1.png", false, bg);
								}
							} catch (IOException e) {
								// Image failed to load for some reason
							}
						}
					}
					
					if (key != null && key.equals("2")) {

						final ImageView bg = (ImageView) activity.findViewById(R.id.wlanSignalImg);
						if (bg != null) {
							try {
								ImageView imgAction = ((ImageView)activity.findViewById(R.id.wlanImgAction));
								if (imgAction != null) {
									imgAction.setTag(2);
								}

								if (Main.theme == true) {
									ResourceUtils.loadAssetImageToImageViewBestQuality(activity, "wlan2.png", false, bg);
								} else {
									ResourceUtils.loadAssetImageToImageViewBestQuality(activity, "wlan_classic2.png", false, bg);
								}
							} catch (IOException e) {
								// Image failed to load for some reason
							}
						}
					}
					
					if (key != null && key.equals("3")) {

						final ImageView bg = (ImageView) activity.findViewById(R.id.wlanSignalImg);
						if (bg != null) {
							try {
								ImageView imgAction = ((ImageView)activity.findViewById(R.id.wlanImgAction));
								if (imgAction != null) {
									imgAction.setTag(3);
								}
								
								if (Main.theme == true) {
									ResourceUtils.loadAssetImageToImageViewBestQuality(activity, "wlan3.png", false, bg);
								} else {
									ResourceUtils.loadAssetImageToImageViewBestQuality(activity, "wlan_classic3.png", false, bg);
								}
							} catch (IOException e) {
								// Image failed to load for some reason
							}
						}
					}

					// System icon for levels 0 to 3. Instead of a tag, level 0 disables the system
					// tab icon so it ignores taps, and levels 1 to 3 enable it again.
					key = bundle.getString("systemSignalImg");

					if (key != null && key.equals("0")) {

						final ImageView bg = (ImageView) activity.findViewById(R.id.systemSignalImg);
						if (bg != null) {
							try {
								ImageView systemImgAction = ((ImageView)activity.findViewById(R.id.systemImgAction));
								
								if (systemImgAction != null) {
									systemImgAction.setEnabled(false);
								}
								
								if (Main.theme == true) {
									ResourceUtils.loadAssetImageToImageViewBestQuality(activity, "system0.png", false, bg);
								} else {
									ResourceUtils.loadAssetImageToImageViewBestQuality(activity, "system_classic0.png", false, bg);
								}
							} catch (IOException e) {
								// Image failed to load for some reason
							}
						}
					}

					if (key != null && key.equals("1")) {

						final ImageView bg = (ImageView) activity.findViewById(R.id.systemSignalImg);
						if (bg != null) {
							try {
								ImageView systemImgAction = ((ImageView)activity.findViewById(R.id.systemImgAction));
								
								if (systemImgAction != null) {
									systemImgAction.setEnabled(true);
								}
								
								if (Main.theme == true) {
									ResourceUtils.loadAssetImageToImageViewBestQuality(activity, "system1.png", false, bg);
								} else {
									ResourceUtils.loadAssetImageToImageViewBestQuality(activity, "system_classic1.png", false, bg);
								}
							} catch (IOException e) {
								// Image failed to load for some reason
							}
						}
					}
					
					if (key != null && key.equals("2")) {

						final ImageView bg = (ImageView) activity.findViewById(R.id.systemSignalImg);
						if (bg != null) {
							try {
								ImageView systemImgAction = ((ImageView)activity.findViewById(R.id.systemImgAction));
								
								if (systemImgAction != null) {
									systemImgAction.setEnabled(true);
								}

								if (Main.theme == true) {
									ResourceUtils.loadAssetImageToImageViewBestQuality(activity, "system2.png", false, bg);
								} else {
									ResourceUtils.loadAssetImageToImageViewBestQuality(activity, "system_classic2.png", false, bg);
								}
							} catch (IOException e) {
								// Image failed to load for some reason
							}
						}
					}
					
					if (key != null && key.equals("3")) {

						final ImageView bg = (ImageView) activity.findViewById(R.id.systemSignalImg);
						if (bg != null) {
							try {
								ImageView systemImgAction = ((ImageView)activity.findViewById(R.id.systemImgAction));
								
								if (systemImgAction != null) {
									systemImgAction.setEnabled(true);
								}

								if (Main.theme == true) {
									ResourceUtils.loadAssetImageToImageViewBestQuality(activity, "system3.png", false, bg);
								} else {
									ResourceUtils.loadAssetImageToImageViewBestQuality(activity, "system_classic3.png", false, bg);
								}
							} catch (IOException e) {
								// Image failed to load for some reason
							}
						}
					}
	            }
	        }
	    }
	}
	
	/**
	 * Sets the data panel's title and value text on the main thread. The keys are
	 * system_info_data_title and system_info_data_txt; null or empty values leave the current
	 * text.
	 */
	private static class DataTextHandler extends Handler {

	    private WeakReference<SystemInfoActivity> activityRef;

	    public DataTextHandler(SystemInfoActivity activity) {
	        activityRef = new WeakReference<SystemInfoActivity>(activity);
	    }
	    
	    public void setActivity(SystemInfoActivity newActivity) {
	        activityRef.clear();
	        activityRef = new WeakReference<SystemInfoActivity>(newActivity);
	    }

	    @Override
	    public void handleMessage(Message msg) {
	        if (activityRef != null) {
	            SystemInfoActivity activity = activityRef.get();
	            if (activity != null) {
 	            
					Bundle bundle = msg.getData();
					
					String key = bundle.getString("system_info_data_title");
					
					if (key != null && key.length() > 0) {
						TextView txt = (TextView) activity.findViewById(R.id.system_info_data_title);
						
						if (txt != null) {
							txt.setText(key);
						}
					}
					
					key = bundle.getString("system_info_data_txt");
					
					if (key != null && key.length() > 0) {
						TextView txt = (TextView) activity.findViewById(R.id.system_info_data_txt);
						
						if (txt != null) {
							txt.setText(key);
						}
					}
	            }
	        }
	    }
	}
	
	/**
	 * Sets the visibility of the data panel, clock panel and list layout. Values must be decimal
	 * View visibility constants, as setListViewMode sends them, because Integer.valueOf parses
	 * them.
	 */
	private static class PanelVisibilityHandler extends Handler {

	    private WeakReference<SystemInfoActivity> activityRef;

	    public PanelVisibilityHandler(SystemInfoActivity activity) {
	        activityRef = new WeakReference<SystemInfoActivity>(activity);
	    }
	    
	    public void setActivity(SystemInfoActivity newActivity) {
	        activityRef.clear();
	        activityRef = new WeakReference<SystemInfoActivity>(newActivity);
	    }

	    @Override
	    public void handleMessage(Message msg) {

	        if (activityRef != null) {
	            SystemInfoActivity activity = activityRef.get();
	            if (activity != null) {
 	            
					Bundle bundle = msg.getData();
					
					String key = bundle.getString("system_info_data_panel");
					
					if (key != null && key.length() > 0) {
						LinearLayout dataPanel = (LinearLayout)activity.findViewById(R.id.system_info_data_panel);
						if (dataPanel != null) {
							dataPanel.setVisibility(Integer.valueOf(key));
						}
					}
					
					key = bundle.getString("system_info_clock_panel");
					
					if (key != null && key.length() > 0) {
						RelativeLayout dataPanel = (RelativeLayout)activity.findViewById(R.id.system_info_clock_panel);
						if (dataPanel != null) {
							dataPanel.setVisibility(Integer.valueOf(key));
						}
					}
					
					key = bundle.getString("system_info_list_view_layout");
					
					if (key != null && key.length() > 0) {
						RelativeLayout dataPanel = (RelativeLayout)activity.findViewById(R.id.system_info_list_view_layout);
						if (dataPanel != null) {
							dataPanel.setVisibility(Integer.valueOf(key));
						}
					}
	            }
	        }
	    }
	}
	
	/**
	 * Turns a dial angle from getClockAngle or getClockAngleClassic into a rotation of the needle
	 * image. A negative value stops any running rotation. Otherwise the image turns about a
	 * theme-specific pivot to the angle minus 120 degrees, so 0 points to -120 and the 238 cap to
	 * 118.
	 */
	private static class NeedleAnimationHandler extends Handler {

	    private WeakReference<SystemInfoActivity> activityRef;

	    public NeedleAnimationHandler(SystemInfoActivity activity) {
	        activityRef = new WeakReference<SystemInfoActivity>(activity);
	    }
	    
	    public void setActivity(SystemInfoActivity newActivity) {
	        activityRef.clear();
	        activityRef = new WeakReference<SystemInfoActivity>(newActivity);
	    }

	    @Override
	    public void handleMessage(Message msg) {
	        if (activityRef != null) {
	            SystemInfoActivity activity = activityRef.get();
	            if (activity != null) {
 	            
					Bundle bundle = msg.getData();
					// A message without this key yields 0, the start of the dial.
					double val = bundle.getDouble("animation", 0);
					ImageView needleImg = (ImageView)activity.findViewById(R.id.system_info_needle_img);
					
					if (needleImg != null) {
						if (val < 0) {
							needleImg.clearAnimation();
						} else {
							// With Main.tweenAnimations on, the needle sweeps for one second from
							// needleAngle to the new angle. For example, it moves from -90 to -45
							// for a dial angle of 75, and -45 becomes the next start.
							if (Main.tweenAnimations == true) {
								// The pivot is a fraction of the image's own width and height, and
								// it differs by theme: about 0.496 by 0.5 in the default theme and
								// about 0.502 by 0.492 in classic.
								Animation anim = new RotateAnimation(activity.needleAngle, (float) (val - 120), Animation.RELATIVE_TO_SELF, 0.50f, Animation.RELATIVE_TO_SELF, 0.50f);
								if (Main.theme == true) {
									anim = new RotateAnimation(activity.needleAngle, (float) (val - 120), Animation.RELATIVE_TO_SELF, 0.49583334f, Animation.RELATIVE_TO_SELF, 0.50f);
								} else {
									anim = new RotateAnimation(activity.needleAngle, (float) (val - 120), Animation.RELATIVE_TO_SELF, 0.50208336f, Animation.RELATIVE_TO_SELF, 0.49166667f);
								}
								activity.needleAngle = (float) (val - 120);
								anim.setDuration(1000);			
								// setFillAfter together with setFillEnabled keeps the needle at
								// the end angle after the animation, instead of returning it to
								// the unrotated image.
								anim.setFillAfter(true);
								anim.setFillEnabled(true);
						    	if ((anim != null && needleImg != null)) {
						    		// No animation starts while the activity is paused.
						    		// needleAngle has already been updated, so the next sweep
						    		// starts from the target that was skipped.
						    		if (resumed) {
						    			needleImg.startAnimation(anim);
						    		}
								}
							} else {
								// Without tweening, start and end are the same angle, so the
								// needle jumps straight there and needleAngle is left unchanged.
								Animation anim = new RotateAnimation((float) (val - 120), (float) (val - 120), Animation.RELATIVE_TO_SELF, 0.50f, Animation.RELATIVE_TO_SELF, 0.50f);
								if (Main.theme == true) {
									anim = new RotateAnimation((float) (val - 120), (float) (val - 120), Animation.RELATIVE_TO_SELF, 0.49583334f, Animation.RELATIVE_TO_SELF, 0.50f);
								} else {
									anim = new RotateAnimation((float) (val - 120), (float) (val - 120), Animation.RELATIVE_TO_SELF, 0.50208336f, Animation.RELATIVE_TO_SELF, 0.49166667f);
								}
								anim.setDuration(1000);			
								anim.setFillAfter(true);
								anim.setFillEnabled(true);
						    	if ((anim != null && needleImg != null)) {
						    		if (resumed) {
						    			needleImg.startAnimation(anim);
						    		}
								}
							}
						}
					}			
	            }
	        }
	    }
	}
    
	/**
	 * Owns the Timer that takes readings every seconds2 milliseconds after a first delay of
	 * seconds1 milliseconds; Timer.scheduleAtFixedRate reads both as milliseconds. onResume passes
	 * 0 and 2000.
	 */
	@SuppressLint("NewApi")
	private static class SignalPoller {
		/**
		 * onPause cancels this timer, and the task also cancels it when the activity is gone or no
		 * longer resumed.
		 */
		Timer timer;
		private final WeakReference<SystemInfoActivity> activityRef;
		WifiManager wifiManager;

		public SignalPoller(int seconds1, int seconds2, SystemInfoActivity activity) {
			// The weak reference and Wi-Fi manager are assigned before the timer is scheduled,
			// so the first tick sees them. wifiManager stays null when the activity is already
			// gone, and the poll then skips Wi-Fi readings.
			// A weak reference, so the timer alone cannot keep the activity alive.
			activityRef = new WeakReference<SystemInfoActivity>(activity);
			if (activityRef != null) {
				SystemInfoActivity tmpActivity = activityRef.get();
				if (tmpActivity != null) {
					wifiManager = (WifiManager) tmpActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				}
			}
			timer = new Timer();
			timer.scheduleAtFixedRate(new SignalPollTask(), seconds1, seconds2);
		}

		/**
		 * One sample on the timer thread. It starts a public IP fetch if needed, reads CPU usage
		 * and Wi-Fi and mobile signal, and reduces each reading to an icon level. It then picks
		 * the tab that fits the connection and posts the icons, needle angle and data text for the
		 * active tab. Every view change goes through a handler.
		 */
		private class SignalPollTask extends TimerTask {
			@Override
			public void run() {

				// -1 marks a reading that could not be taken. The level variables start at 0, the
				// inactive level.
				int mobileASU = -1;	
				int mobileSignalStrenght = -1;
				int mobilePercent = -1;
				int mobileState = 0;
				int wlanSignalStrenght = -1;
				int wlanSignalValue = -1;
				int wlanState = 0;
				int systemState = 0;
				
				if (activityRef != null) {
					SystemInfoActivity activity = activityRef.get();
					if (activity != null) {
						// A fetch starts on every tick for as long as publicIp stays empty or "-",
						// including after a failed fetch has set it to "-". None starts on the
						// system tab, whose list shows no IP.
						if (TextUtils.isEmpty(activity.publicIp) || activity.publicIp.equals("-")) {
							if (activity.activeTab != 2) { // Not system info mode
								IpFetchTask fetchTask = new IpFetchTask(activity);
								fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
							}
						}
						
						// System usage value
						int cpuUsage = Math.round(DeviceInfoHelper.readCPUUsage() * 100);
						
						// cpuUsage is DeviceInfoHelper.readCPUUsage times 100, rounded. Wi-Fi
						// readings are taken only when the WifiManager exists and Wi-Fi is
						// enabled. The SIGNAL_LEVEL_PERCENT_1 reading drives the dial and icon,
						// and the SIGNAL_LEVEL_DBM reading is shown as text.
						if (wifiManager != null) {
							if (wifiManager.isWifiEnabled()) {
								WifiInfo wifiInfo = wifiManager.getConnectionInfo();
								if (wifiInfo != null) {
									wlanSignalStrenght = DeviceInfoHelper.getWifiSignalLevel(activity, wifiInfo, DeviceInfoHelper.SIGNAL_LEVEL_PERCENT_1, null);
									wlanSignalValue = DeviceInfoHelper.getWifiSignalLevel(activity, wifiInfo, DeviceInfoHelper.SIGNAL_LEVEL_DBM, null);
								}
							}
						} 
						
						// Mobile readings come from the shared listener in Main; without it they
						// stay -1 and the icon level stays 0. signalLevel is clamped to 0-5, and
						// level 4 is raised to 5 when ASUToPercentage reports at least 40. For
						// example, level 4 at 55 percent shows the full icon.
						if (Main.phoneListener != null) {
							mobileSignalStrenght = Main.phoneListener.signalStrengthValue;
							mobileASU = Main.phoneListener.signalStrengthASU;
							mobilePercent = DeviceInfoHelper.ASUToPercentage(mobileASU, SpeedTestApp.getAppContext());
							if (Main.phoneListener.signalLevel < 0) {
								mobileState = 0;
							}
							if (Main.phoneListener.signalLevel > 5) {
								mobileState = 5;
							}
							if (Main.phoneListener.signalLevel >= 0 && Main.phoneListener.signalLevel <= 5) {
								mobileState = Main.phoneListener.signalLevel;
								if (Main.phoneListener.signalLevel == 4) {
									if (mobilePercent >= 40) {
										mobileState = 5;
									}
								}
							}
						}
						
						// Wi-Fi icon level from the percent reading: below 0 gives 0, under 50
						// gives 1, under 80 gives 2, and anything else gives 3. For example, 65
						// gives 2.
						if (wlanSignalStrenght < 0) {
							wlanState = 0;
						} else {
							if (wlanSignalStrenght < 50) {
								wlanState = 1;
							} else if (wlanSignalStrenght < 80) {
								wlanState = 2;
							} else  {
								wlanState = 3;
							} 
						}
						
						// The system level runs opposite to load: under 20 percent CPU gives 3,
						// under 50 gives 2, and anything else gives 1, so 35 percent gives 2. A
						// negative reading gives 0, which disables the system tab icon.
						if (cpuUsage < 0) {
							systemState = 0;
						} else {
							if (cpuUsage < 20) {
								systemState = 3;
							} else if (cpuUsage < 50) {
								systemState = 2;
							}  else {
								systemState = 1;
							}
						}
						
						// Connection type codes 2 and 3 count as mobile. The icon of the unused
						// connection is forced to 0, which also blocks tapping into that tab. A
						// tab that no longer fits is switched: Wi-Fi to mobile on a mobile link,
						// mobile to Wi-Fi on another link, and either to system with no
						// connection.
						if (ConnectionType.isConnected(SpeedTestApp.getAppContext())) {
							int netType = ConnectionType.getConnectionType(SpeedTestApp.getAppContext());
							if (netType == 3 || netType == 2) { // Mobile connection
								activity.setAdditionalProperties("mobileSignalImg", Integer.valueOf(mobileState).toString());
								activity.setAdditionalProperties("wlanSignalImg", Integer.valueOf(0).toString());
								// System state does not depend on connection being active or not, so it is not set to zero
								activity.setAdditionalProperties("systemSignalImg", Integer.valueOf(systemState).toString());
								// The switch is only queued here. activeTab changes when
								// NavigationHandler handles it on the main thread, so the rest of
								// this tick still draws the needle and text for the old tab.
								if (activity.activeTab == 1) {
									activity.setAdditionalProperties("navigate_tab", "mobile");
								}
							} else {								
								activity.setAdditionalProperties("mobileSignalImg", Integer.valueOf(0).toString());
								activity.setAdditionalProperties("wlanSignalImg", Integer.valueOf(wlanState).toString());
								// System state does not depend on connection being active or not, so it is not set to zero
								activity.setAdditionalProperties("systemSignalImg", Integer.valueOf(systemState).toString());
								if (activity.activeTab == 0) {
									activity.setAdditionalProperties("navigate_tab", "wlan");
								}
							}
						} else {
							activity.setAdditionalProperties("mobileSignalImg", Integer.valueOf(0).toString());
							activity.setAdditionalProperties("wlanSignalImg", Integer.valueOf(0).toString());
							// System state does not depend on connection being active or not, so it is not set to zero
							activity.setAdditionalProperties("systemSignalImg", Integer.valueOf(systemState).toString());
							if (activity.activeTab != 2) {
								activity.setAdditionalProperties("navigate_tab", "system");
							}
						}
						
						// Needle and text for the active tab. A valid reading loads the needle
						// image and posts its dial angle; a negative one posts -1 to stop the
						// rotation and sends the hide command. The mobile text shows dBm and ASU
						// together only when both are known, otherwise "-".
						if (activity.activeTab == 0) { // Mobile
							if (mobilePercent >= 0) {
								activity.setAdditionalProperties("system_info_needle_img", "load");
								if (Main.theme == true) {
									activity.setAnimation("animation", getClockAngle(mobilePercent * 1.00));
								} else {
									activity.setAnimation("animation", getClockAngleClassic(mobilePercent * 1.00));									
								}
							} else {
								activity.setAnimation("animation", -1.00);
								activity.setAdditionalProperties("system_info_needle_img", "hide");
							}
							activity.setData("system_info_data_title", activity.getResources().getString(R.string.silaSygnaluTxt));
						    if ((mobileSignalStrenght != -1) && (mobileASU != -1)) {                               	 
								activity.setData("system_info_data_txt", mobileSignalStrenght + " dBm" + " (" + mobileASU + " ASU)");
							} else {
								activity.setData("system_info_data_txt", "-");
							}
						} else if (activity.activeTab == 1) { // WLAN
							if (wlanSignalStrenght >= 0) {
								activity.setAdditionalProperties("system_info_needle_img", "load");
								if (Main.theme == true) {
									activity.setAnimation("animation", getClockAngle(wlanSignalStrenght * 1.00));
								} else {
									activity.setAnimation("animation", getClockAngleClassic(wlanSignalStrenght * 1.00));									
								}
							} else {
								activity.setAnimation("animation", -1.00);
								activity.setAdditionalProperties("system_info_needle_img", "hide");
							}
							activity.setData("system_info_data_title", activity.getResources().getString(R.string.silaSygnaluTxt));
						    // The Wi-Fi text shows the dBm reading, or "-" when it is -1.
						    if (wlanSignalValue != -1) {                                                                  
								activity.setData("system_info_data_txt", wlanSignalValue + " dBm");
							} else {
								activity.setData("system_info_data_txt", "-");
							}
						} else if (activity.activeTab == 2) { // System info
							// CPU load feeds the dial directly: 35 percent gives 75 degrees on the
							// classic dial and 69.25 on the default one.
							if (cpuUsage >= 0) { 
								activity.setAdditionalProperties("system_info_needle_img", "load");
								if (Main.theme == true) {
									activity.setAnimation("animation", getClockAngle(cpuUsage * 1.00));
								} else {
									activity.setAnimation("animation", getClockAngleClassic(cpuUsage * 1.00));
								}
							} else {
								activity.setAnimation("animation", -1.00);
								activity.setAdditionalProperties("system_info_needle_img", "hide");
							}
							activity.setData("system_info_data_title", activity.getResources().getString(R.string.obciazenieProcesoraTxt));
						    if (cpuUsage != -1) {                                                                  
								activity.setData("system_info_data_txt", cpuUsage + "%");
							} else {
								activity.setData("system_info_data_txt", "-");
							}
						}
						// The final hide closes a loading dialog shown by an earlier tab switch.
						// If the activity was paused during this tick, the timer cancels itself
						// instead.
						if (resumed) {
							activity.setAdditionalProperties("dataLoadingDialog", "hide");						
						} else {
							timer.cancel();
						}
					} else {
						// The weak reference is empty, so nothing is posted and the timer stops.
						timer.cancel();
					}
				} else {
					timer.cancel();
				}
			}
		}
	}

	/**
	 * Looks up the public IP on a pool thread and writes it straight into the activity's publicIp
	 * field; nothing happens when the task finishes. The next list fill and the poller's check for
	 * empty or "-" read the value.
	 */
	private static class IpFetchTask extends AsyncTask<Object, Object, Void> {

		private final WeakReference<SystemInfoActivity> activityRef;

		private IpFetchTask(SystemInfoActivity activity) {
			activityRef = new WeakReference<SystemInfoActivity>(activity);
		}

		@Override
		protected void onPreExecute() {
		}

		/**
		 * Queries SpeedtestApi only when ConnectionType reports a connection. No connection, a
		 * null or empty answer, or the literal "error" all store "-", and the poller then tries
		 * again on its next tick.
		 */
		protected Void fetchIp(Void... v) {
			if (activityRef != null) {
				SystemInfoActivity activity = activityRef.get();
				if (activity != null) {	
					String publicIp = null;
					
					if (ConnectionType.isConnected(SpeedTestApp.getAppContext())) {
						publicIp = SpeedtestApi.getIPFromMainAPI(SpeedtestApi.PRIMARY_API_ADDRESS);
					}
					
					if (!TextUtils.isEmpty(publicIp) && !publicIp.equals("error")) {
						activity.publicIp = publicIp;
					} else {
						activity.publicIp = "-";
					}
				}
			}
			
			return null;
		}

		protected void onFetchDone(Void result) {
			
		}

		/**
		 * The cast depends on the array passed to executeOnExecutor being a Void[]; the poller
		 * passes new Void[0], and fetchIp never reads it.
		 */
		@Override
		protected Void doInBackground(Object... params) {
			return fetchIp((Void[]) params);
		}

		@Override
		protected void onPostExecute(Void result) {
			onFetchDone(result);
		}
		
	}
	
	/**
	 * Renders each row as one TextView of HTML: the name in the first colour followed by a colon,
	 * then the value in bold in the second colour, on alternating row backgrounds.
	 */
	private static class SystemInfoListAdapter extends ArrayAdapter<SystemInfoListItem> {
	    private ArrayList<SystemInfoListItem> items;

	    public SystemInfoListAdapter(Context context, int textViewResourceId, ArrayList<SystemInfoListItem> items) {
	        super(context, textViewResourceId, items);
	        this.items = items;
	    }
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View v = convertView;
	        // A row view is inflated without a parent when there is nothing to recycle, and reused
	        // otherwise. Background and text are set again for each non-null item, so a recycled
	        // row shows the new values.
	        if (v == null) {
	            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v = vi.inflate(R.layout.system_info_list_item, null);
	        }
	        // A position beyond the list returns the view unchanged.
	        if (items.size() > position) {
		        SystemInfoListItem item = items.get(position);
		        if (item != null) {
		        	TextView mainValue = (TextView) v.findViewById(R.id.main_text);
		        	// Even positions use the plain row background and odd positions the alternate
		        	// one, from the current theme's drawables.
		        	if (Main.theme == true) {
		        		if (position % 2 == 0) {
			            	v.setBackgroundResource(R.drawable.system_info_row);
		            	} else {
			            	v.setBackgroundResource(R.drawable.system_info_row_alternate);
		            	}
		        	} else {
		        		if (position % 2 == 0) {
			            	v.setBackgroundResource(R.drawable.system_info_row_classic);
		            	} else {
			            	v.setBackgroundResource(R.drawable.system_info_row_alternate_classic);
		            	}
		        	}
		        	// The default theme uses the same colour pair on every row. Classic uses a red
		        	// name with a white value on even rows, and grey for both on odd rows.
		        	String color1 = "#626CB6";
		        	String color2 = "#FFFFFF";
		        	if (Main.theme == true) {
			        	if (position % 2 == 0) {
				        	color1 = "#626CB6";
	        				color2 = "#FFFFFF";
			            } else {
				        	color1 = "#626CB6";
	        				color2 = "#FFFFFF";
			            }
		        	} else {
			        	if (position % 2 == 0) {
				        	color1 = "#B35959";
	        				color2 = "#FFFFFF";
			            } else {
				        	color1 = "#A6A6A6";
	        				color2 = "#A6A6A6";
			            }
		        	}
		        	if (mainValue != null) {
		        		// The HTML is built from the raw name and value, so markup inside a value
		        		// is rendered, such as the br tags in the CPU clock row.
		        		mainValue.setText(Html.fromHtml("<font color='" + color1 + "'>" + item.getName() + ":   </font>" + "<" + "b" + ">" + "<font color='" + color2 + "'>" + item.getValue() + "</font>" + "<" + "/" + "b" + ">"));
		        	}
		        }
	        }
	        return v;
	    }
	}
}
