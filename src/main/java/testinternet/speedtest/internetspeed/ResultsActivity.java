/*
 * Shows saved speed-test results either as a sortable list or as clustered markers on a Google
 * map, running inside a parent Main activity that hosts the tabs. Each onResume wires the header,
 * list/map and location-settings listeners and starts LoadResultsTask, which reads every row from
 * DbAdapter in the current Main.ord and Main.sort order into the static scoreItems, optionally
 * deleting one row first. It then binds that list to the ListView and, in map mode, requests the
 * map. onMapReady builds a ClusterManager over the located results, with a custom renderer, a
 * camera listener and two info-window adapters that read the static selectedItem and
 * selectedCluster. Static fields carry this shared state, and onPause clears them together with
 * every listener that onResume installs.
 */
package testinternet.speedtest.internetspeed;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The activity is registered as the cluster info-window click listener in onMapReady. The item and
 * cluster click listeners it also registers there are replaced straight away by anonymous ones, so
 * its own no-op callbacks at the end of the class only matter for info-window clicks.
 */
public class ResultsActivity extends FragmentActivity implements OnMapReadyCallback, ClusterManager.OnClusterClickListener<ResultsMapItem>, ClusterManager.OnClusterInfoWindowClickListener<ResultsMapItem>,ClusterManager.OnClusterItemClickListener<ResultsMapItem>, ClusterManager.OnClusterItemInfoWindowClickListener<ResultsMapItem> {
	
	/**
	 * A new dialog is built for each LoadResultsTask. It is dismissed when results arrive and also
	 * in onPause.
	 */
	Dialog progressDialog;
	/**
	 * This is static so the task's Runnable can assign it. It is opened and closed inside each
	 * load, and closed again and nulled in onPause.
	 */
	private static DbAdapter database;
	private static ScoresListAdapter scoresAdapter;
	
	/**
	 * The map and the cluster manager are static because the static renderer and the camera
	 * listener read them directly. ResultsClusterRenderer's constructor needs both to be assigned
	 * already.
	 */
	private static GoogleMap map;
	private static ClusterManager<ResultsMapItem> clusterManager;
	
	/**
	 * The click listeners set these just before the map's default click handling opens the info
	 * window, and the info-window adapters then read them to fill in its contents.
	 */
	private static Cluster<ResultsMapItem> selectedCluster;
	private static ResultsMapItem selectedItem;
	
	/**
	 * This list is rebuilt on every load and set to null in onPause. onMapReady reads it to create
	 * the markers.
	 */
	private static ArrayList<ScoresListItem> scoreItems;

	private static float currentZoom = 15.0f; //poziom aktywnego powiemniania naszej mapy
	/**
	 * These are only starting values. The camera listener overwrites both on the first camera
	 * change, and shouldRenderAsCluster compares them.
	 */
	private static float maxZoom = 30.0f;
	
	/**
	 * The value -1 means no row is pending. Tapping a row stores that row's id here. onResume
	 * passes the value to LoadResultsTask, which deletes that row when the value is above -1, so
	 * it must be reset whenever the detail screen returns anything other than a delete.
	 */
	private static int selectedScoreId = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Main.theme chooses between the two layout variants. Later code also uses it to decide
		// whether to remove the list divider and whether to recolour button text.
		if (Main.theme) setContentView(R.layout.listlayout);
		else setContentView(R.layout.listlayout_classic);
		
		ListView listView = (ListView)findViewById(R.id.scoresList);
		if (listView != null){
			listView.setSelector(R.drawable.list_selector);
			if (Main.theme) listView.setDivider(null);
		}
		
		// The code sends one screen-view hit per creation. Afterwards it resets the screen name to
		// null, so later hits from the same shared tracker are not tagged "results".
		Tracker mTracker;
		SpeedTestApp application = (SpeedTestApp) getApplication();
		mTracker = application.getTracker(SpeedTestApp.TrackerName.APP_TRACKER);
		mTracker.setScreenName("results");
		mTracker.send(new HitBuilders.AppViewBuilder().build());
		mTracker.setScreenName(null);
	
	}
	
	@Override
	protected void onResume() {
		// These tab buttons live in the parent activity's view tree, so they are found through
		// getParent(). This activity therefore expects to be embedded in a parent.
		Button miniSpeedtestIndicator = (Button)getParent().findViewById(R.id.startMenuBtn);
		Button miniResultsIndicator = (Button)getParent().findViewById(R.id.wynikiMenuBtn);
		Button miniSettingsIndicator = (Button)getParent().findViewById(R.id.ustawieniaMenuBtn);
		
		if (Main.theme) {
			if ((miniSpeedtestIndicator != null) && (miniResultsIndicator != null) && (miniSettingsIndicator != null)){
				miniSpeedtestIndicator.setSelected(false);
				miniResultsIndicator.setSelected(true);
				miniSettingsIndicator.setSelected(false);
			}
		}
		else {
			// In the classic layout, selection alone does not show which tab is active, so the
			// text colour is also set: white for the results tab and black for the others.
			if ((miniSpeedtestIndicator != null) && (miniResultsIndicator != null) && (miniSettingsIndicator != null)){
				miniSpeedtestIndicator.setSelected(false);
				miniResultsIndicator.setSelected(true);
				miniSettingsIndicator.setSelected(false);
				miniSpeedtestIndicator.setTextColor(getResources().getColor(android.R.color.black));
				miniResultsIndicator.setTextColor(getResources().getColor(R.color.white_color));
				miniSettingsIndicator.setTextColor(getResources().getColor(android.R.color.black));
			}
		}	
		
		// The five column headers get their listeners here on every resume, and onPause removes
		// them again.
		final TextView signalTxt = (TextView)findViewById(R.id.results_title_signal_txt);
		final TextView dateTimeTxt = (TextView)findViewById(R.id.results_title_date_txt);
		final TextView pingTxt = (TextView)findViewById(R.id.results_title_ping_txt);
		final TextView downloadTxt = (TextView)findViewById(R.id.results_title_download_txt);
		final TextView uploadTxt = (TextView)findViewById(R.id.results_title_upload_txt);
		
		if (signalTxt != null){
			// Every header click follows the same steps. It flips the sort direction, sets the
			// sort key, saves both to "myPrefs", makes only the clicked header bold and reloads.
			// The direction flips even when the column changes: if the list is sorted DESC by
			// "time" and the user taps signal, the result is ASC by "type".
			signalTxt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (Main.sort.equals("DESC")) Main.sort = "ASC";
					else Main.sort = "DESC";
					Main.ord = "type";
					SharedPreferences settings = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("sort", Main.sort);
					editor.putString("ord", Main.ord);
					// commit() writes synchronously, so the new order is already saved if the
					// process dies before the next resume.
					editor.commit();
					if ((signalTxt != null) && (dateTimeTxt != null) && (pingTxt != null) && (downloadTxt != null) && (uploadTxt != null)){
						signalTxt.setTypeface(null, Typeface.BOLD);
						dateTimeTxt.setTypeface(null, Typeface.NORMAL);
						pingTxt.setTypeface(null, Typeface.NORMAL);
						downloadTxt.setTypeface(null, Typeface.NORMAL);
						uploadTxt.setTypeface(null, Typeface.NORMAL);
					}
					// The argument -1 means no row is deleted. The task only re-queries in the new
					// order.
					new LoadResultsTask(-1, ResultsActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			});
		}

		if (dateTimeTxt != null){
			dateTimeTxt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (Main.sort.equals("DESC")) Main.sort = "ASC";
					else Main.sort = "DESC";
					// This uses the same toggle as the signal header, with the key "time" passed
					// on to getAllEntries.
					Main.ord = "time";
					SharedPreferences settings = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("sort", Main.sort);
					editor.putString("ord", Main.ord);
					editor.commit();
					if ((signalTxt != null) && (dateTimeTxt != null) && (pingTxt != null) && (downloadTxt != null) && (uploadTxt != null)){
						signalTxt.setTypeface(null, Typeface.NORMAL);
						dateTimeTxt.setTypeface(null, Typeface.BOLD);
						pingTxt.setTypeface(null, Typeface.NORMAL);
						downloadTxt.setTypeface(null, Typeface.NORMAL);
						uploadTxt.setTypeface(null, Typeface.NORMAL);
					}
					new LoadResultsTask(-1, ResultsActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			});
		}
			
		if (pingTxt != null){
			pingTxt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (Main.sort.equals("DESC")) Main.sort = "ASC";
					else Main.sort = "DESC";
					// This uses the same toggle, with the key "latency".
					Main.ord = "latency";
					SharedPreferences settings = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("sort", Main.sort);
					editor.putString("ord", Main.ord);
					editor.commit();
					if ((signalTxt != null) && (dateTimeTxt != null) && (pingTxt != null) && (downloadTxt != null) && (uploadTxt != null)){
						signalTxt.setTypeface(null, Typeface.NORMAL);
						dateTimeTxt.setTypeface(null, Typeface.NORMAL);
						pingTxt.setTypeface(null, Typeface.BOLD);
						downloadTxt.setTypeface(null, Typeface.NORMAL);
						uploadTxt.setTypeface(null, Typeface.NORMAL);
					}
					new LoadResultsTask(-1, ResultsActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			});
		}
		
		if (downloadTxt != null){
			downloadTxt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (Main.sort.equals("DESC")) Main.sort = "ASC";
					else Main.sort = "DESC";
					// This uses the same toggle, with the key "download".
					Main.ord = "download";
					SharedPreferences settings = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("sort", Main.sort);
					editor.putString("ord", Main.ord);
					editor.commit();
					if ((signalTxt != null) && (dateTimeTxt != null) && (pingTxt != null) && (downloadTxt != null) && (uploadTxt != null)){
						signalTxt.setTypeface(null, Typeface.NORMAL);
						dateTimeTxt.setTypeface(null, Typeface.NORMAL);
						pingTxt.setTypeface(null, Typeface.NORMAL);
						downloadTxt.setTypeface(null, Typeface.BOLD);
						uploadTxt.setTypeface(null, Typeface.NORMAL);
					}
					new LoadResultsTask(-1, ResultsActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			});
		}

		if (uploadTxt != null){
			uploadTxt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (Main.sort.equals("DESC")) Main.sort = "ASC";
					else Main.sort = "DESC";
					// This uses the same toggle, with the key "upload".
					Main.ord = "upload";
					SharedPreferences settings = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("sort", Main.sort);
					editor.putString("ord", Main.ord);
					editor.commit();
					if ((signalTxt != null) && (dateTimeTxt != null) && (pingTxt != null) && (downloadTxt != null) && (uploadTxt != null)){
						signalTxt.setTypeface(null, Typeface.NORMAL);
						dateTimeTxt.setTypeface(null, Typeface.NORMAL);
						pingTxt.setTypeface(null, Typeface.NORMAL);
						downloadTxt.setTypeface(null, Typeface.NORMAL);
						uploadTxt.setTypeface(null, Typeface.BOLD);
					}
					new LoadResultsTask(-1, ResultsActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			});
		}
			
		// Main.unit 0 labels the speed columns in kbps and 1 labels them in Mbps. Any other value
		// leaves all five headers with the text from the layout.
		if (Main.unit == 0){ 
			if (signalTxt != null) signalTxt.setText(getResources().getString(R.string.sygnalTxt).toUpperCase(Locale.getDefault()));
			if (dateTimeTxt != null) dateTimeTxt.setText(getResources().getString(R.string.dataCzasTxt).toUpperCase(Locale.getDefault()));
			if (pingTxt != null) pingTxt.setText(getResources().getString(R.string.pingTxt).toUpperCase(Locale.getDefault())+"\n"+"("+getResources().getString(R.string.msTxt)+")");
			if (downloadTxt != null) downloadTxt.setText(getResources().getString(R.string.downloadTxt).toUpperCase(Locale.getDefault())+"\n"+"("+getResources().getString(R.string.kbpsTxt)+")");
			if (uploadTxt != null) uploadTxt.setText(getResources().getString(R.string.uploadTxt).toUpperCase(Locale.getDefault())+"\n"+"("+getResources().getString(R.string.kbpsTxt)+")");
		
		}
		else if (Main.unit == 1){
			if (signalTxt != null) signalTxt.setText(getResources().getString(R.string.sygnalTxt).toUpperCase(Locale.getDefault()));
			if (dateTimeTxt != null) dateTimeTxt.setText(getResources().getString(R.string.dataCzasTxt).toUpperCase(Locale.getDefault()));
			if (pingTxt != null) pingTxt.setText(getResources().getString(R.string.pingTxt).toUpperCase(Locale.getDefault())+"\n"+"("+getResources().getString(R.string.msTxt)+")");
			if (downloadTxt != null) downloadTxt.setText(getResources().getString(R.string.downloadTxt).toUpperCase(Locale.getDefault())+"\n"+"("+getResources().getString(R.string.mbpsTxt)+")");
			if (uploadTxt != null) uploadTxt.setText(getResources().getString(R.string.uploadTxt).toUpperCase(Locale.getDefault())+"\n"+"("+getResources().getString(R.string.mbpsTxt)+")");
		}
		// The bold header reflects the saved Main.ord, so the highlight survives restarts. An
		// unknown key leaves all five headers normal.
		if ((signalTxt != null) && (dateTimeTxt != null) && (pingTxt != null) && (downloadTxt != null) && (uploadTxt != null))
		{
			if (Main.ord.equals("type")){
				signalTxt.setTypeface(null, Typeface.BOLD);
				dateTimeTxt.setTypeface(null, Typeface.NORMAL);
				pingTxt.setTypeface(null, Typeface.NORMAL);
				downloadTxt.setTypeface(null, Typeface.NORMAL);
				uploadTxt.setTypeface(null, Typeface.NORMAL);
			}
			else if (Main.ord.equals("time")){
				signalTxt.setTypeface(null, Typeface.NORMAL);
				dateTimeTxt.setTypeface(null, Typeface.BOLD);
				pingTxt.setTypeface(null, Typeface.NORMAL);
				downloadTxt.setTypeface(null, Typeface.NORMAL);
				uploadTxt.setTypeface(null, Typeface.NORMAL);
			}
			else if (Main.ord.equals("latency")){
				signalTxt.setTypeface(null, Typeface.NORMAL);
				dateTimeTxt.setTypeface(null, Typeface.NORMAL);
				pingTxt.setTypeface(null, Typeface.BOLD);
				downloadTxt.setTypeface(null, Typeface.NORMAL);
				uploadTxt.setTypeface(null, Typeface.NORMAL);
			}
			else if (Main.ord.equals("download")){
				signalTxt.setTypeface(null, Typeface.NORMAL);
				dateTimeTxt.setTypeface(null, Typeface.NORMAL);
				pingTxt.setTypeface(null, Typeface.NORMAL);
				downloadTxt.setTypeface(null, Typeface.BOLD);
				uploadTxt.setTypeface(null, Typeface.NORMAL);
			}
			else if (Main.ord.equals("upload")){
				signalTxt.setTypeface(null, Typeface.NORMAL);
				dateTimeTxt.setTypeface(null, Typeface.NORMAL);
				pingTxt.setTypeface(null, Typeface.NORMAL);
				downloadTxt.setTypeface(null, Typeface.NORMAL);
				uploadTxt.setTypeface(null, Typeface.BOLD);
			}
			else{
				signalTxt.setTypeface(null, Typeface.NORMAL);
				dateTimeTxt.setTypeface(null, Typeface.NORMAL);
				pingTxt.setTypeface(null, Typeface.NORMAL);
				downloadTxt.setTypeface(null, Typeface.NORMAL);
				uploadTxt.setTypeface(null, Typeface.NORMAL);
			}	
		}	
		
		// The list and map buttons switch the display mode. The chosen mode is saved so that the
		// next resume opens in the same mode.
		final Button listaBtn = (Button)findViewById(R.id.resultsListBtn);
		final Button mapaBtn = (Button)findViewById(R.id.resultsMapBtn);
		
		if (listaBtn != null){
			listaBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Tracker mTracker;
					SpeedTestApp application = (SpeedTestApp) getApplication();
					mTracker = application.getTracker(SpeedTestApp.TrackerName.APP_TRACKER);
					// This sends an analytics event with only a category, recording that the list
					// view was chosen.
					mTracker.send(new HitBuilders.EventBuilder().setCategory("i_results_list").build());
					
					Main.showListResults = true;
					
					SharedPreferences settings = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putBoolean("showListResults", Main.showListResults);
					editor.commit();
					
					if (Main.theme){
						if ((listaBtn != null) && (mapaBtn != null)){
							listaBtn.setSelected(true);
							mapaBtn.setSelected(false);
						}
					}
					else {
						if ((listaBtn != null) && (mapaBtn != null)){
							listaBtn.setSelected(true);
							mapaBtn.setSelected(false);
							listaBtn.setTextColor(getResources().getColor(R.color.white_color));
							mapaBtn.setTextColor(getResources().getColor(android.R.color.black));
						}
					}
					// List mode shows the headers and the list and hides both the map and GPS
					// panels.
					LinearLayout headersPanel = (LinearLayout)findViewById(R.id.scoresHeadersPanel);
					LinearLayout mapPanel = (LinearLayout)findViewById(R.id.scoresMapPanel);
					LinearLayout gpsPanel = (LinearLayout)findViewById(R.id.scoresGPSPanel);
					ListView listView = (ListView)findViewById(R.id.scoresList);
					
					if ((headersPanel != null) && (mapPanel != null) && (gpsPanel != null) && (listView != null) && (gpsPanel != null)){
						headersPanel.setVisibility(View.VISIBLE);
						listView.setVisibility(View.VISIBLE);
						mapPanel.setVisibility(View.GONE);
						gpsPanel.setVisibility(View.GONE);
					}
					// The reload runs with showListResults now true, so showResults binds the list
					// and does not request the map.
					new LoadResultsTask(-1, ResultsActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			});
		}
		
		if (mapaBtn != null){
			mapaBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Tracker mTracker;
					SpeedTestApp application = (SpeedTestApp) getApplication();
					mTracker = application.getTracker(SpeedTestApp.TrackerName.APP_TRACKER);
					mTracker.send(new HitBuilders.EventBuilder().setCategory("i_results_map").build());
					
					// Setting this to false makes the next showResults call getMapAsync.
					Main.showListResults = false;
					
					SharedPreferences settings = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putBoolean("showListResults", Main.showListResults);
					editor.commit();
					
					if (Main.theme){
						if ((listaBtn != null) && (mapaBtn != null)){
							listaBtn.setSelected(false);
							mapaBtn.setSelected(true);
						}
					}
					else {
						if ((listaBtn != null) && (mapaBtn != null)){
							listaBtn.setSelected(false);
							mapaBtn.setSelected(true);
							listaBtn.setTextColor(getResources().getColor(android.R.color.black));
							mapaBtn.setTextColor(getResources().getColor(R.color.white_color));
						}
					}
					LinearLayout headersPanel = (LinearLayout)findViewById(R.id.scoresHeadersPanel);
					LinearLayout mapPanel = (LinearLayout)findViewById(R.id.scoresMapPanel);
					LinearLayout gpsPanel = (LinearLayout)findViewById(R.id.scoresGPSPanel);
					ListView listView = (ListView)findViewById(R.id.scoresList);
					
					// Every panel is hidden here. onMapReady later shows either the map panel, if
					// some result has a location, or the GPS panel.
					if ((headersPanel != null) && (mapPanel != null) && (listView != null) && (gpsPanel != null)){
						headersPanel.setVisibility(View.GONE);
						listView.setVisibility(View.GONE);
						mapPanel.setVisibility(View.GONE);
						gpsPanel.setVisibility(View.GONE);
					}
					
					// getErrorDialog returns null when the check reports success, so a dialog
					// appears only when Play services are missing or need an update. Its request
					// code 10 is not handled in onActivityResult, which only acts on code 3.
					int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(ResultsActivity.this);
					Dialog errorDialog = GoogleApiAvailability.getInstance().getErrorDialog(ResultsActivity.this, errorCode, 10);
				        if (errorDialog != null) {
				        	errorDialog.show();
				        } 				
					new LoadResultsTask(-1, ResultsActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			});
		}
		
		// This restores the mode that was saved last time, using the same selection, colour and
		// visibility rules as the two button handlers.
		if (Main.showListResults){
			if (Main.theme){
				if ((listaBtn != null) && (mapaBtn != null)){
					listaBtn.setSelected(true);
					mapaBtn.setSelected(false);
				}
			}
			else {
				if ((listaBtn != null) && (mapaBtn != null)){
					listaBtn.setSelected(true);
					mapaBtn.setSelected(false);
					listaBtn.setTextColor(getResources().getColor(R.color.white_color));
					mapaBtn.setTextColor(getResources().getColor(android.R.color.black));
				}
			}
			LinearLayout headersPanel = (LinearLayout)findViewById(R.id.scoresHeadersPanel);
			LinearLayout mapPanel = (LinearLayout)findViewById(R.id.scoresMapPanel);
			LinearLayout gpsPanel = (LinearLayout)findViewById(R.id.scoresGPSPanel);
			ListView listView = (ListView)findViewById(R.id.scoresList);
			
			if ((headersPanel != null) && (mapPanel != null) && (listView != null) && (gpsPanel != null)){
				headersPanel.setVisibility(View.VISIBLE);
				listView.setVisibility(View.VISIBLE);
				mapPanel.setVisibility(View.GONE);
				gpsPanel.setVisibility(View.GONE);
			}
		}
		else{
			if (Main.theme){
				if ((listaBtn != null) && (mapaBtn != null)){
					listaBtn.setSelected(false);
					mapaBtn.setSelected(true);
				}
			}
			else {
				if ((listaBtn != null) && (mapaBtn != null)){
					listaBtn.setSelected(false);
					mapaBtn.setSelected(true);
					listaBtn.setTextColor(getResources().getColor(android.R.color.black));
					mapaBtn.setTextColor(getResources().getColor(R.color.white_color));
				}
			}
			// In map mode the Play services check is repeated on every resume, before the panels
			// are hidden and the load starts.
			int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
			Dialog errorDialog = GoogleApiAvailability.getInstance().getErrorDialog(this, errorCode, 10);
			        if (errorDialog != null) {
			        	errorDialog.show();
			        } 
			LinearLayout headersPanel = (LinearLayout)findViewById(R.id.scoresHeadersPanel);
			LinearLayout mapPanel = (LinearLayout)findViewById(R.id.scoresMapPanel);
			LinearLayout gpsPanel = (LinearLayout)findViewById(R.id.scoresGPSPanel);
			ListView listView = (ListView)findViewById(R.id.scoresList);
			
			if ((headersPanel != null) && (mapPanel != null) && (listView != null) && (gpsPanel != null)){
				headersPanel.setVisibility(View.GONE);
				listView.setVisibility(View.GONE);
				mapPanel.setVisibility(View.GONE);
				gpsPanel.setVisibility(View.GONE);
			}
		}
		
		// The GPS button opens the system location settings. onMapReady makes the button visible
		// only when no location provider is enabled.
		final Button gpsBtn = (Button)findViewById(R.id.scoresGPSButton);
		if (gpsBtn != null){
			gpsBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(intent);
				}
			});
		}

		// super.onResume runs after all listeners are installed. The load starts last so that the
		// results are bound to views that are already configured.
		super.onResume();
		
		// Here the saved id is passed instead of -1. After a RESULT_DELETE reply the id is still
		// set, so this load deletes that row; otherwise selectedScoreId is -1 and the task only
		// reloads.
		new LoadResultsTask(selectedScoreId, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	@Override
	protected void onPause() {
		Main.wasNewActivityVisible = true;
		
		TextView signalTxt = (TextView)findViewById(R.id.results_title_signal_txt);
		TextView dateTimeTxt = (TextView)findViewById(R.id.results_title_date_txt);
		TextView pingTxt = (TextView)findViewById(R.id.results_title_ping_txt);
		TextView downloadTxt = (TextView)findViewById(R.id.results_title_download_txt);
		TextView uploadTxt = (TextView)findViewById(R.id.results_title_upload_txt);
		Button listaBtn = (Button)findViewById(R.id.resultsListBtn);
		Button mapaBtn = (Button)findViewById(R.id.resultsMapBtn);
		Button gpsBtn = (Button)findViewById(R.id.scoresGPSButton);
		
	    // Each resume installs new listeners, so they are removed here to keep exactly one set per
	    // visible period.
	    if (signalTxt != null) signalTxt.setOnClickListener(null);
		if (dateTimeTxt != null) dateTimeTxt.setOnClickListener(null);
		if (pingTxt != null) pingTxt.setOnClickListener(null);
		if (downloadTxt != null) downloadTxt.setOnClickListener(null);
		if (uploadTxt != null) uploadTxt.setOnClickListener(null);
		if (listaBtn != null) listaBtn.setOnClickListener(null);
		if (mapaBtn != null) mapaBtn.setOnClickListener(null);
		if (gpsBtn != null) gpsBtn.setOnClickListener(null);
		
		// The adapter is closed and the static reference dropped, so that a fresh DbAdapter is
		// created on the next load.
		if (database != null){
			database.close();
			database = null;
		}
		// The dialog is dismissed so that no dialog window stays attached to an activity that is
		// no longer in the foreground.
		if (progressDialog != null){
			if (progressDialog.isShowing()) progressDialog.dismiss();
		}
		progressDialog = null;
		
		// Clearing the map removes all markers. onMapReady re-adds them from the next load's
		// results.
		if (map != null){
			map.clear();
		}
			
		// The manager's listeners and adapters are detached before the manager reference is
		// dropped. The null check on the cluster collection also guards the item collection.
		if (clusterManager != null){
			clusterManager.setOnClusterClickListener(null);
			clusterManager.setOnClusterInfoWindowClickListener(null);
			clusterManager.setOnClusterItemClickListener(null);
			clusterManager.setOnClusterItemInfoWindowClickListener(null);
			if (clusterManager.getClusterMarkerCollection() != null){
				clusterManager.getClusterMarkerCollection().setOnInfoWindowAdapter(null);
				clusterManager.getMarkerCollection().setOnInfoWindowAdapter(null);
			}
		}

		// The map's own callbacks pointed at the cluster manager that is about to be discarded, so
		// they are removed as well.
		if (map != null){
			map.setOnCameraChangeListener(null);
			map.setOnMarkerClickListener(null);
			map.setOnInfoWindowClickListener(null);
			map.setInfoWindowAdapter(null);
		}
				
		// After this, a new ClusterManager is created only by the next onMapReady. The camera
		// listener dereferences clusterManager, so it must already be removed, as the block above
		// does.
		if (clusterManager != null) clusterManager = null;
		if (selectedCluster != null) selectedCluster = null;
		if (selectedItem != null) selectedItem = null;
		
		// The list is detached and the static list and adapter released. The next load rebuilds
		// all of them from the database.
		ListView listView = (ListView)findViewById(R.id.scoresList);
		if (listView != null) {
			listView.setAdapter(null);
			listView.setOnItemClickListener(null);
		}
		if (scoreItems != null){
			scoreItems.clear();
			scoreItems = null;
		}
		if (scoresAdapter != null){
			scoresAdapter.clear();
			scoresAdapter = null;
		}
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		Main.onDestroy(this);

		// onPause normally nulls database already, so this only runs when it is still referenced
		// at destruction.
		if (database != null) database.close();
		
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 3 comes from tapping a list row. Only RESULT_DELETE keeps selectedScoreId,
		// so the next onResume deletes that row. Every other result code resets it to -1, which
		// makes onResume only reload.
		switch(requestCode) { 
			case (3) : { 
				switch (resultCode) {
		        	case RESULT_OK: {
		        		selectedScoreId = -1; 
		        		break;
		        	}
		        	case RESULT_CANCELED: {
		        		selectedScoreId = -1;
		        		break;
		        	}
		        	case RESULT_FIRST_USER: {
		        		selectedScoreId = -1;
		        		break;
		        	}
		        	case ScoreInfoActivity.RESULT_ERROR: {
		        		selectedScoreId = -1;
		        		break;
		        	}
		        	case ScoreInfoActivity.RESULT_DELETE: {
		        		break;
		        	}   
			    	default: {
			    		selectedScoreId = -1; 
			    	}
				}
				break;
			}
		   	default: break;
		}
	}
	
	@Override
	public void onBackPressed() {
	    // The back key walks the shared tab history. With [0, 2, 1], it removes 1, reads 2,
	    // removes 2 as well, leaving [0], and switches to tab 2. With a null history or fewer than
	    // two entries nothing happens, and because super is not called the activity is not
	    // finished.
	    if (Main.tabsHistory != null){
	    	if (Main.tabsHistory.size() > 1){
	    		Main.tabsHistory.remove(Main.tabsHistory.size() -1);
	    		int lastActivity = Main.tabsHistory.get(Main.tabsHistory.size() -1);
	    		Main.tabsHistory.remove(Main.tabsHistory.size() -1);
	    		this.switchTabInActivity(lastActivity);
	    	}
	    }
	}
	
	/**
	 * The parent is cast to Main, so a different parent type throws ClassCastException.
	 */
	public void switchTabInActivity(int indexTabToSwitchTo){
	    ((Main)getParent()).switchTab(indexTabToSwitchTo);
	}
	
	// marker icon for the given test type
	public static int getMapIconResource(int testType){
		// The ones digit chooses the family, 1 for wlan and 2 or 3 for mobile, and the tens digit
		// chooses the numbered variant. For example, 23 gives map_icon_mobile2 and 31 gives
		// map_icon_wlan3. Codes outside these cases, such as 41 or 62, fall through to map_blank.
		if (testType == 1) return R.drawable.map_icon_wlan0;
		else if ((testType == 2) || (testType == 3)) return R.drawable.map_icon_mobile0;
		else if (testType == 11) return R.drawable.map_icon_wlan1;
		else if (testType == 21) return R.drawable.map_icon_wlan2;
		else if (testType == 31) return R.drawable.map_icon_wlan3;
		else if ((testType == 12) || (testType == 13)) return R.drawable.map_icon_mobile1;
		else if ((testType == 22) || (testType == 23)) return R.drawable.map_icon_mobile2;
		else if ((testType == 32) || (testType == 33)) return R.drawable.map_icon_mobile3;
		else if ((testType == 42) || (testType == 43)) return R.drawable.map_icon_mobile4;
		else if ((testType == 52) || (testType == 53)) return R.drawable.map_icon_mobile5;
		else return R.drawable.map_blank;
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		// The map reference is kept in the static field so that the renderer and the camera
		// listener can reach it.
		if (googleMap != null){
		    map = googleMap;
        		
			if (map != null){
				UiSettings settings = map.getUiSettings();
				settings.setZoomControlsEnabled(true);
				settings.setZoomGesturesEnabled(true);
				settings.setTiltGesturesEnabled(true);
				settings.setScrollGesturesEnabled(true);
				settings.setRotateGesturesEnabled(true);
				settings.setCompassEnabled(true);
				// The my-location button is turned off; zoom, tilt, scroll, rotate and the compass
				// are turned on.
				settings.setMyLocationButtonEnabled(false);				
				// Markers from an earlier session are removed before a new manager starts adding
				// items.
				map.clear();
				
				// The manager must be assigned before the renderer is built, because the
				// ResultsClusterRenderer constructor reads the static map and clusterManager.
				clusterManager = new ClusterManager<ResultsMapItem>(this, map);
				clusterManager.setRenderer(new ResultsClusterRenderer());
		        clusterManager.setOnClusterInfoWindowClickListener(this);
				// Marker clicks, info-window clicks and info-window rendering all go through the
				// cluster manager. Its MarkerManager forwards each event to the adapter of the
				// collection that owns the marker: clusters or single items.
				map.setOnCameraChangeListener(createCameraChangeListener());
				map.setOnMarkerClickListener(clusterManager);
				map.setOnInfoWindowClickListener(clusterManager);
				map.setInfoWindowAdapter(clusterManager.getMarkerManager());
				clusterManager.getClusterMarkerCollection().setOnInfoWindowAdapter(new MyCustomAdapterForClusters());
				clusterManager.getMarkerCollection().setOnInfoWindowAdapter(new MyCustomAdapterForItems());
				clusterManager.setOnClusterItemClickListener(this);
				clusterManager.setOnClusterItemInfoWindowClickListener(this);
				
				// This replaces the activity as the cluster click listener. Returning false lets
				// the map's default handling run and open the info window, and selectedCluster is
				// set first so that MyCustomAdapterForClusters can read it.
				clusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<ResultsMapItem>() {

					@Override
					public boolean onClusterClick(Cluster<ResultsMapItem> cluster) {
						selectedCluster = cluster;
						return false;
					}
				});
				
				// This replaces the activity as the item click listener. It uses the raw
				// ClusterItem type and casts to ResultsMapItem, then stores the item for
				// MyCustomAdapterForItems and returns false so that the default info window opens.
				clusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener() {

					@Override
					public boolean onClusterItemClick(ClusterItem item) {
						return selectItem((ResultsMapItem) item);
					}

					public boolean selectItem(ResultsMapItem item) {
						selectedItem = item;
						return false;
					}
				});	
				
				// Results whose latitude is 91 or whose longitude is 181 are skipped. These values
				// lie outside the valid coordinate ranges of ±90 and ±180. The camera then targets
				// the located result with the highest id. For example, with ids 4 (located), 7
				// (latitude 91) and 5 (located), 7 is skipped and the camera goes to 5.
				LatLng position = null;
				int scoreID = -1;
				if (scoreItems != null){
					for (int i = 0; i < scoreItems.size(); i++){
						ScoresListItem item = scoreItems.get(i);
						if (item != null){
							if ((item.getLat() != 91.0) && (item.getLon() != 181.0)){
	
								if (item.getID() > scoreID){
										scoreID = item.getID();
										position = new LatLng(item.getLat(), item.getLon());
								}
								ResultsMapItem mapItem = new ResultsMapItem(item.getLat(), item.getLon(), item.getTestType(), item.getTime(), item.getNetworkName(), item.getLatency(), item.getDownloadSpeed(), item.getUploadSpeed());
								clusterManager.addItem(mapItem);
							}
						}
					}
				}
		        // Showing the map panel depends only on finding at least one located result.
		        if (position != null){
		            LinearLayout headersPanel = (LinearLayout)findViewById(R.id.scoresHeadersPanel);
		            LinearLayout mapPanel = (LinearLayout)findViewById(R.id.scoresMapPanel);
		            LinearLayout gpsPanel = (LinearLayout)findViewById(R.id.scoresGPSPanel);
		            ListView listView = (ListView)findViewById(R.id.scoresList);
		            
		            if ((headersPanel != null) && (mapPanel != null) && (listView != null) && (gpsPanel != null)){
		                headersPanel.setVisibility(View.GONE);
		                listView.setVisibility(View.GONE);
		                mapPanel.setVisibility(View.VISIBLE);
		                gpsPanel.setVisibility(View.GONE);
		            }
		            
					// The camera moves to zoom 15 over 1500 ms when Main.tweenAnimations is on,
					// and jumps there otherwise.
					CameraPosition cameraPosition = new CameraPosition.Builder().target(position).zoom(15).build();
					if (Main.tweenAnimations) map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition),1500,null);
					else map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
				}		
				else {
					// When no result has a location, the GPS panel explains why. If GPS or the
					// network provider is enabled, it shows brakGPSTxt2 and hides the settings
					// button. If both are off, or no LocationManager is returned, it shows
					// brakGPSTxt and the button that opens location settings.
					LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
					if(locationManager != null){
						if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				            LinearLayout headersPanel = (LinearLayout)findViewById(R.id.scoresHeadersPanel);
				            LinearLayout mapPanel = (LinearLayout)findViewById(R.id.scoresMapPanel);
				            LinearLayout gpsPanel = (LinearLayout)findViewById(R.id.scoresGPSPanel);
				            ListView listView = (ListView)findViewById(R.id.scoresList);
				            Button gpsBtn = (Button)findViewById(R.id.scoresGPSButton);
				            TextView gpsTxt = (TextView)findViewById(R.id.scoresGPSTxt);
				            if ((headersPanel != null) && (mapPanel != null) && (gpsPanel != null) && (gpsBtn != null) && (gpsTxt != null)){
				            	headersPanel.setVisibility(View.GONE);
				            	mapPanel.setVisibility(View.GONE);
				            	gpsPanel.setVisibility(View.VISIBLE);
				            	listView.setVisibility(View.GONE);
				            	gpsBtn.setVisibility(View.GONE);
				            	gpsTxt.setText(getResources().getString(R.string.brakGPSTxt2));
				            }
						}
						else {
							 LinearLayout headersPanel = (LinearLayout)findViewById(R.id.scoresHeadersPanel);
					            LinearLayout mapPanel = (LinearLayout)findViewById(R.id.scoresMapPanel);
					            LinearLayout gpsPanel = (LinearLayout)findViewById(R.id.scoresGPSPanel);
					            ListView listView = (ListView)findViewById(R.id.scoresList);
					            Button gpsBtn = (Button)findViewById(R.id.scoresGPSButton);
					            TextView gpsTxt = (TextView)findViewById(R.id.scoresGPSTxt);

					            if ((headersPanel != null) && (mapPanel != null) && (gpsPanel != null) && (gpsBtn != null) && (gpsTxt != null)){
					                headersPanel.setVisibility(View.GONE);
					                mapPanel.setVisibility(View.GONE);
					                gpsPanel.setVisibility(View.VISIBLE);
					                listView.setVisibility(View.GONE);
					                gpsBtn.setVisibility(View.VISIBLE);
					                gpsTxt.setText(getResources().getString(R.string.brakGPSTxt));
					            }
						}
					}
					else {
						 LinearLayout headersPanel = (LinearLayout)findViewById(R.id.scoresHeadersPanel);
				            LinearLayout mapPanel = (LinearLayout)findViewById(R.id.scoresMapPanel);
				            LinearLayout gpsPanel = (LinearLayout)findViewById(R.id.scoresGPSPanel);
				            ListView listView = (ListView)findViewById(R.id.scoresList);
				            Button gpsBtn = (Button)findViewById(R.id.scoresGPSButton);
				            TextView gpsTxt = (TextView)findViewById(R.id.scoresGPSTxt);

				            if ((headersPanel != null) && (mapPanel != null) && (gpsPanel != null) && (gpsBtn != null) && (gpsTxt != null)){
				                headersPanel.setVisibility(View.GONE);
				                mapPanel.setVisibility(View.GONE);
				                gpsPanel.setVisibility(View.VISIBLE);
				                listView.setVisibility(View.GONE);
				                gpsBtn.setVisibility(View.VISIBLE);
				                gpsTxt.setText(getResources().getString(R.string.brakGPSTxt));
				            }
					}
		        } 
			}			
		}
	}

	/**
	 * The renderer keeps the library's default clustering visuals but gives each single result an
	 * icon chosen by its test type.
	 */
	private static class ResultsClusterRenderer extends DefaultClusterRenderer<ResultsMapItem> { //custom klasa do zarzadzania wygladem klastrow i ikon klastrowych

	    /**
	     * The super constructor reads the static map and clusterManager, so the renderer can only
	     * be built after onMapReady has assigned both.
	     */
	    public ResultsClusterRenderer() {
	        super(SpeedTestApp.getAppContext(), map, clusterManager);
	    }
		
		/**
		 * This starts from the library's default item options, then sets the position and replaces
		 * the icon with the drawable that getMapIconResource returns for the item's type.
		 */
		protected void applyItemOptions(ResultsMapItem places,
				MarkerOptions markerOptions) {		
			super.onBeforeClusterItemRendered(places, markerOptions);
			markerOptions.flat(false);
			markerOptions.position(places.getPosition());
			markerOptions.icon(BitmapDescriptorFactory
					.fromResource(getMapIconResource(places.getType())));

		}

		@Override
		protected void onBeforeClusterItemRendered(ResultsMapItem item,
				MarkerOptions markerOptions) {
			applyItemOptions(item, markerOptions);
		}

		@Override
		protected void onClusterItemRendered(ResultsMapItem item, Marker marker) {
			handleItemRendered(item, marker);
		}

		/**
		 * This defers to the default behaviour for a marker that has already been rendered.
		 */
		protected void handleItemRendered(ResultsMapItem item, Marker marker){
			super.onClusterItemRendered(item, marker);
		}
		
		  /**
		   * The zoom condition breaks clusters apart at full zoom. If the camera listener has set
		   * maxZoom to 21, a pair of results is drawn as two markers at zoom 21 and as one cluster
		   * at 20. Before the first camera change, 15 < 30 holds, so any group of two or more
		   * clusters.
		   */
		  @Override
		    protected boolean shouldRenderAsCluster(Cluster cluster) {
		        // pokaz jako jako klaster seria obiektów wiekszy niz 1 reprezentowana pod jedna ikona z numerkiem
		        return (cluster.getSize() > 1) && (currentZoom < maxZoom);
		    }
	}
	
	/**
	 * This stays a no-op because onMapReady replaces it with an anonymous item click listener.
	 */
	@Override
	public boolean onClusterItemClick(ResultsMapItem item) {
		return false;
	}

	@Override
	public void onClusterItemInfoWindowClick(ResultsMapItem item) {

	}

	@Override
	public boolean onClusterClick(Cluster<ResultsMapItem> cluster) {
		return false;
	}

	/**
	 * This stays registered from onMapReady but does nothing, so tapping a cluster's info window
	 * has no effect.
	 */
	@Override
	public void onClusterInfoWindowClick(Cluster<ResultsMapItem> cluster) {
	}
	
	/**
	 * The task is static and holds the activity only through a WeakReference, so a finished
	 * activity can be garbage-collected while a load is pending.
	 */
	private static class LoadResultsTask extends AsyncTask<Void, Void, Void> {
	     
	    private final WeakReference<ResultsActivity> activityRef;
	    /**
	     * This is the id of the row to delete before reloading. Any value of -1 or lower means no
	     * deletion.
	     */
	    private long deleteId;
	   
	    public LoadResultsTask(long id, ResultsActivity context) {
	    	activityRef = new WeakReference<ResultsActivity>(context);
	    	deleteId = id;
	    }
	 
	    @Override
	    protected void onPreExecute() {
	    	if (activityRef!= null) {
	    		ResultsActivity activity = activityRef.get();
	    		if (activity != null){
	    			
					// Any previous dialog is dismissed before its reference is overwritten. The
					// new dialog cannot be cancelled, and it is not shown once the activity is
					// finishing.
					if (activity.progressDialog != null){
						if (activity.progressDialog.isShowing()) activity.progressDialog.dismiss();
					}
	    			activity.progressDialog = new Dialog(activity, R.style.Theme_Dialog_Translucent);
	    			activity.progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    			if (Main.theme) activity.progressDialog.setContentView(R.layout.progress_dialog);
	    			else activity.progressDialog.setContentView(R.layout.progress_dialog_classic);
	          		activity.progressDialog.setCancelable(false); 
	          		
	          		TextView progressTxt = (TextView)activity.progressDialog.findViewById(R.id.progressDialogTxt);
	          		progressTxt.setText(activity.getResources().getString(R.string.ladowanieTxt));
	          		
	          		if (!activity.isFinishing()){
		  		      	activity.progressDialog.show();		
	          		}
	          	}
	        }
	    }
	 
	    @Override
	    protected Void doInBackground(Void... voids) {
	    	// doInBackground only hands the work to loadScores, which posts it to the main thread
	    	// and returns null immediately.
	    	return loadScores(voids);
	    }
	    @Override
	    protected void onPostExecute(Void result) {
	    	showResults(result);
	    }
	    protected Void loadScores(Void... voids){
	    	if (activityRef!= null) {
	    		final ResultsActivity activity = activityRef.get();
	    		if (activity != null){
		        	// All database access happens inside this Runnable on the main thread. The
		        	// task's worker thread does none of it.
		        	activity.runOnUiThread(new Runnable(){
		 	            @Override
		 	            public void run(){
		 	            	
		 	               	// The application context is used so that the adapter does not hold on
		 	               	// to the activity.
		 	               	database = new DbAdapter(activity.getApplicationContext());
		 	            	
		 	           		database.open(); 
		 	           		
		 	           		// The row is deleted before counting, so the count and the list
		 	           		// already exclude it. selectedScoreId is reset so that a later resume
		 	           		// does not try the delete again.
		 	           		if (deleteId > -1){
		 	           			database.deleteData(deleteId);
		 	           			selectedScoreId = -1;
		 	           		}
		 	           		
		 	           		// The loop reads positions 0 to count-1 from a cursor sorted by
		 	           		// Main.ord and Main.sort. Null entries are skipped, so the list can be
		 	           		// shorter than the count.
		 	           		int count = database.count();
	
		 		           	scoreItems = new ArrayList<ScoresListItem>();
		 				    scoreItems.clear(); 
		 				    Cursor cursor = database.getAllEntries(Main.ord, Main.sort);			
		 				    for (int i = 0; i < count; i++){
		 				    	ScoresListItem scoreItem = database.getEntryByPosition(cursor, i);
		 				    	if (scoreItem != null){
		 				    		scoreItems.add(scoreItem);
		 				    	}
		 				    }
		 				    // Both the cursor and the database are closed here. The static
		 				    // database stays non-null but closed until onPause drops it.
		 				    cursor.close();
		 				    database.close();
		 	            }
		 	        });
	    		}
	    	}
		    return null;	
	    }
	    
	    /**
	     * This dismisses the dialog, binds the rows to the list with Main.unit choosing the
	     * display unit, installs the row click handler and, in map mode, requests the map.
	     */
	    protected void showResults(Void result){
	    	if (activityRef!= null) {
	    		final ResultsActivity activity = activityRef.get();
	    		if (activity != null){
		    		if (activity.progressDialog != null){
		 	           activity.progressDialog.dismiss();
		    		}
		    		// onPause drops the list when the screen is left before the load finishes.
		    		if (scoreItems != null) {
		 				scoresAdapter = new ScoresListAdapter(activity.getApplicationContext(),R.layout.results_list_item, scoreItems, Main.unit);
		 
		 				ListView listView = (ListView)activity.findViewById(R.id.scoresList);
		 
		 				if (listView != null) {
		 					listView.setAdapter(scoresAdapter);
		 					listView.setOnItemClickListener(new OnItemClickListener() {
		
		 						@Override
		 						public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
		 							
		 							// The id is stored before launching, so that onActivityResult
		 							// can keep it for deletion. The whole row goes along as the
		 							// Serializable extra "result_item", and request code 3 is the
		 							// one onActivityResult checks for.
		 							if (scoresAdapter.getItem(position) != null){
		 								selectedScoreId = scoresAdapter.getItem(position).getID();
		 								Intent intent = new Intent(null, null, activity, ScoreInfoActivity.class);
		 	 							intent.putExtra("result_item", (Serializable) scoresAdapter.getItem(position));
		 	 							intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		 	 							activity.startActivityForResult(intent,3);
		 							}
		 						}
		 					});
		 				}
		 				// In map mode the map is requested only after scoreItems is filled, so
		 				// onMapReady can build markers straight from it. The fragment is looked up
		 				// by id and cast without a null check.
		 				if (Main.showListResults == false){
		 					SupportMapFragment mapFragment = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.scoresMap);
		 					mapFragment.getMapAsync(activity);	 		
		 				}
		    		}
	    		}
	    	}    	
	    }
	    }
	
	/**
	 * Each camera change refreshes currentZoom and maxZoom before forwarding the change to the
	 * cluster manager. This way shouldRenderAsCluster already sees the new zoom while
	 * reclustering. The listener dereferences the static map and clusterManager, which is why
	 * onPause removes it.
	 */
	private static OnCameraChangeListener createCameraChangeListener() {
	    return new OnCameraChangeListener() {

	        @Override
	        public void onCameraChange(CameraPosition camera) {
	            ResultsActivity.currentZoom = map.getCameraPosition().zoom;
	            ResultsActivity.maxZoom = map.getMaxZoomLevel();
	            clusterManager.onCameraChange(map.getCameraPosition());
	        }
	    };
	}
	
	/**
	 * getInfoWindow returns null, so the map keeps its default window frame and uses
	 * getInfoContents for the inside.
	 */
	public static class MyCustomAdapterForItems implements InfoWindowAdapter {
		
	    public MyCustomAdapterForItems() {
	    	
	    }
	    @Override
	    public View getInfoWindow(Marker marker) {
	        return null;
	    }
	 
	    @Override
	    public View getInfoContents(Marker marker) {
	    	
	    	// Both lines keep the brakDanychTxt resource string when no item has been selected
	    	// yet.
	    	String time = SpeedTestApp.getAppContext().getResources().getString(R.string.brakDanychTxt);
	    	String data = SpeedTestApp.getAppContext().getResources().getString(R.string.brakDanychTxt);
	    	
	    	if (selectedItem != null){
		    	time = selectedItem.getTime();
				// Two decimals with a forced '.' separator keep the output the same in every
				// locale. With unit 1, a download of 2500 is shown as 2.50 divided down to Mbps.
				// With unit 0 it is shown as 2500.00 kbps. Any other unit leaves the placeholder
				// text.
				DecimalFormat df = new DecimalFormat("0.00");
				DecimalFormatSymbols symbols = new DecimalFormatSymbols();
				symbols.setDecimalSeparator('.');
				df.setDecimalFormatSymbols(symbols);
				
				if (Main.unit == 0){
	   				data = SpeedTestApp.getAppContext().getResources().getString(R.string.siecTxt)+": "+selectedItem.getNetwork()+"\n"+ SpeedTestApp.getAppContext().getResources().getString(R.string.pingTxt)+": "+selectedItem.getPingString()+" "+ SpeedTestApp.getAppContext().getResources().getString(R.string.msTxt)+"\n"+SpeedTestApp.getAppContext().getResources().getString(R.string.downloadTxt)+": "+df.format(selectedItem.getDownload())+" "+ SpeedTestApp.getAppContext().getResources().getString(R.string.kbpsTxt)+"\n"+SpeedTestApp.getAppContext().getResources().getString(R.string.uploadTxt)+": "+df.format(selectedItem.getUpload())+" "+ SpeedTestApp.getAppContext().getResources().getString(R.string.kbpsTxt);
				}
				else if (Main.unit == 1){
	   				data = SpeedTestApp.getAppContext().getResources().getString(R.string.siecTxt)+": "+selectedItem.getNetwork()+"\n"+ SpeedTestApp.getAppContext().getResources().getString(R.string.pingTxt)+": "+selectedItem.getPingString()+" "+ SpeedTestApp.getAppContext().getResources().getString(R.string.msTxt)+"\n"+SpeedTestApp.getAppContext().getResources().getString(R.string.downloadTxt)+": "+df.format(selectedItem.getDownload()/1000.0)+" "+ SpeedTestApp.getAppContext().getResources().getString(R.string.mbpsTxt)+"\n"+SpeedTestApp.getAppContext().getResources().getString(R.string.uploadTxt)+": "+df.format(selectedItem.getUpload()/1000.0)+" "+ SpeedTestApp.getAppContext().getResources().getString(R.string.mbpsTxt);
				}
			}
	    	
	    	// The time is shown bold, black and centred at 11 dip above the grey 10 dip details.
	    	// setBackgroundColor(0) makes the layout transparent, so the default frame shows
	    	// through.
	    	LinearLayout infoLayout = new LinearLayout(SpeedTestApp.getAppContext());
	    	infoLayout.setOrientation(LinearLayout.VERTICAL);
	    	infoLayout.setBackgroundColor(0);	
	    	TextView timeTxt = new TextView(SpeedTestApp.getAppContext());
	    	timeTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP,11);
	    	timeTxt.setTextColor(Color.BLACK);
	    	timeTxt.setGravity(Gravity.CENTER);
	    	timeTxt.setTypeface(null, Typeface.BOLD);
	    	timeTxt.setText(time);
	    	
	    	TextView dataTxt = new TextView(SpeedTestApp.getAppContext());
	    	dataTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP,10);
	    	dataTxt.setGravity(Gravity.CENTER);
	    	dataTxt.setTextColor(Color.GRAY);
	    	dataTxt.setText(data);
	    	
			infoLayout.addView(timeTxt);
			infoLayout.addView(dataTxt);
			return infoLayout;
	    }
	}
	
	/**
	 * Cluster windows show separate averages for wifi and mobile results, each with its count.
	 */
	public static class MyCustomAdapterForClusters implements InfoWindowAdapter {
		
	    public MyCustomAdapterForClusters() {
	    	
	    }
	    @Override
	    public View getInfoWindow(Marker marker) {
	    	return null;	
	    }
	 
	    
	    @Override
	    public View getInfoContents(Marker marker) {

	    	String wifiTitle = SpeedTestApp.getAppContext().getResources().getString(R.string.brakDanychTxt);
	    	String wifiData = SpeedTestApp.getAppContext().getResources().getString(R.string.brakDanychTxt);
	    	String mobileTitle = SpeedTestApp.getAppContext().getResources().getString(R.string.brakDanychTxt);
	    	String mobileData = SpeedTestApp.getAppContext().getResources().getString(R.string.brakDanychTxt);
	    	
	    	// The counters are declared outside the if-block because the layout step below uses
	    	// them to decide which sections to add.
	    	int wifis = 0, mobiles = 0;
	    	
	        if (selectedCluster != null){
		    	if ((selectedCluster.getItems() != null) && (selectedCluster.getItems().size() > 0)){
			       	double wifiPingAverage = 0.0, wifiDownloadAverage = 0.0, wifiUploadAverage = 0.0, mobilePingAverage = 0.0, mobileDownloadAverage = 0.0, mobileUploadAverage = 0.0;			    	

			    	for (ResultsMapItem item:selectedCluster.getItems()) {
			    		
			     		// A ones digit of 2 or 3 counts as mobile. Every other type counts as
			     		// wifi, including codes that getMapIconResource draws as map_blank.
			     		if ((item.getType() % 10 == 2) || (item.getType() % 10 == 3)) {
				    		mobilePingAverage += item.getPing();
				    		mobileDownloadAverage += item.getDownload();
				    		mobileUploadAverage += item.getUpload();
				    		mobiles++;
			    		}
			    		else {
			    			wifiPingAverage += item.getPing();
			    			wifiDownloadAverage += item.getDownload();
			    			wifiUploadAverage += item.getUpload(); 
			    			wifis++;
			    		}
			     		
					}
			    	 
			    	// Dividing only when the count is positive keeps 0/0 = NaN out of the
			    	// formatted text. For example, two wifi pings of 20 and 30 give 25.00 and zero
			    	// mobile results give 0.0.
			    	if (mobiles > 0){
			    		mobileUploadAverage /= mobiles;
				    	mobileDownloadAverage /= mobiles;
				    	mobilePingAverage /= mobiles;
				    		
			    	}
			    	else {
			    		mobileUploadAverage = 0.0;
				    	mobileDownloadAverage = 0.0;
				    	mobilePingAverage = 0.0;
			    	}
			    	
			    	if (wifis > 0){
				    	wifiPingAverage /= wifis;
				    	wifiDownloadAverage /= wifis;
				    	wifiUploadAverage /= wifis;
			    	}
			    	else {
				    	wifiPingAverage = 0.0;
				    	wifiDownloadAverage = 0.0;
				    	wifiUploadAverage = 0.0;
			    	}
		    		// The count in the title is how many cluster items fell into that group, for
		    		// example "(2)" for types 22 and 23.
		    		wifiTitle = SpeedTestApp.getAppContext().getResources().getString(R.string.sredniWynikiWifiTxt)+" ("+wifis+")";
		    		mobileTitle = SpeedTestApp.getAppContext().getResources().getString(R.string.sredniWynikiMobileTxt)+" ("+mobiles+")";
		    		DecimalFormat format = new DecimalFormat("0.00");
			    	DecimalFormatSymbols symbols = new DecimalFormatSymbols();
					symbols.setDecimalSeparator('.');
					format.setDecimalFormatSymbols(symbols);
					
			    	// Speeds are averaged in kbps and only divided by 1000 for unit 1, so the Mbps
			    	// averages equal the kbps averages shifted by three places.
			    	if (Main.unit == 0){
						wifiData = SpeedTestApp.getAppContext().getResources().getString(R.string.pingTxt)+": "+format.format(wifiPingAverage)+" "+SpeedTestApp.getAppContext().getResources().getString(R.string.msTxt)+"\n"+SpeedTestApp.getAppContext().getResources().getString(R.string.downloadTxt)+": "+format.format(wifiDownloadAverage)+" "+SpeedTestApp.getAppContext().getResources().getString(R.string.kbpsTxt)+"\n"+SpeedTestApp.getAppContext().getResources().getString(R.string.uploadTxt)+": "+format.format(wifiUploadAverage)+" "+SpeedTestApp.getAppContext().getResources().getString(R.string.kbpsTxt);
			    		mobileData = SpeedTestApp.getAppContext().getResources().getString(R.string.pingTxt)+": "+format.format(mobilePingAverage)+" "+SpeedTestApp.getAppContext().getResources().getString(R.string.msTxt)+"\n"+SpeedTestApp.getAppContext().getResources().getString(R.string.downloadTxt)+": "+format.format(mobileDownloadAverage)+" "+SpeedTestApp.getAppContext().getResources().getString(R.string.kbpsTxt)+"\n"+SpeedTestApp.getAppContext().getResources().getString(R.string.uploadTxt)+": "+format.format(mobileUploadAverage)+" "+SpeedTestApp.getAppContext().getResources().getString(R.string.kbpsTxt);
			    	}
			    	else if (Main.unit == 1){
						wifiData = SpeedTestApp.getAppContext().getResources().getString(R.string.pingTxt)+": "+format.format(wifiPingAverage)+" "+SpeedTestApp.getAppContext().getResources().getString(R.string.msTxt)+"\n"+SpeedTestApp.getAppContext().getResources().getString(R.string.downloadTxt)+": "+format.format(wifiDownloadAverage/1000)+" "+SpeedTestApp.getAppContext().getResources().getString(R.string.mbpsTxt)+"\n"+SpeedTestApp.getAppContext().getResources().getString(R.string.uploadTxt)+": "+format.format(wifiUploadAverage/1000)+" "+SpeedTestApp.getAppContext().getResources().getString(R.string.mbpsTxt);
						mobileData = SpeedTestApp.getAppContext().getResources().getString(R.string.pingTxt)+": "+format.format(mobilePingAverage)+" "+SpeedTestApp.getAppContext().getResources().getString(R.string.msTxt)+"\n"+SpeedTestApp.getAppContext().getResources().getString(R.string.downloadTxt)+": "+format.format(mobileDownloadAverage/1000)+" "+SpeedTestApp.getAppContext().getResources().getString(R.string.mbpsTxt)+"\n"+SpeedTestApp.getAppContext().getResources().getString(R.string.uploadTxt)+": "+format.format(mobileUploadAverage/1000)+" "+SpeedTestApp.getAppContext().getResources().getString(R.string.mbpsTxt);
			    	}
		    	}	     	
	    	}
	    	
	    	LinearLayout infoLayout = new LinearLayout(SpeedTestApp.getAppContext());
	    	infoLayout.setOrientation(LinearLayout.VERTICAL);
	    	infoLayout.setBackgroundColor(0);
	    	
	    	TextView wifiTitleTxt = new TextView(SpeedTestApp.getAppContext());
	    	wifiTitleTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP,10);
	    	wifiTitleTxt.setTextColor(Color.BLACK);
	    	wifiTitleTxt.setGravity(Gravity.CENTER);
	    	wifiTitleTxt.setTypeface(null, Typeface.BOLD);
	    	wifiTitleTxt.setText(wifiTitle);
	    	
	    	TextView wifiDataTxt = new TextView(SpeedTestApp.getAppContext());
	    	wifiDataTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP,9);
	    	wifiDataTxt.setGravity(Gravity.CENTER);
	    	wifiDataTxt.setTextColor(Color.GRAY);
	    	wifiDataTxt.setText(wifiData);
	    	
	    	TextView mobileTitleTxt = new TextView(SpeedTestApp.getAppContext());
	    	mobileTitleTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP,10);
	    	mobileTitleTxt.setTextColor(Color.BLACK);
	    	mobileTitleTxt.setGravity(Gravity.CENTER);
	    	mobileTitleTxt.setTypeface(null, Typeface.BOLD);
	    	mobileTitleTxt.setText(mobileTitle);
	    	
	    	TextView mobileDataTxt = new TextView(SpeedTestApp.getAppContext());
	    	mobileDataTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP,9);
	    	mobileDataTxt.setGravity(Gravity.CENTER);
	    	mobileDataTxt.setTextColor(Color.GRAY);
	    	mobileDataTxt.setText(mobileData);
	    	
	    	// Each section is added only if its group has items. A null or empty selection
	    	// therefore produces an empty layout rather than the placeholder text.
	    	if (wifis > 0 ){
	    		infoLayout.addView(wifiTitleTxt);
	    		infoLayout.addView(wifiDataTxt);
	    	}
	    	if (mobiles > 0 ){
	    		infoLayout.addView(mobileTitleTxt);
	    		infoLayout.addView(mobileDataTxt);
	    	}
	    	
	    	
	    	return infoLayout;
	    }
	}

}
