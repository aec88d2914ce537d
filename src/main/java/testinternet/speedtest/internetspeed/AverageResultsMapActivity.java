/*
 * Shows averaged speed test results on a map. The camera first moves to a single location fix.
 * Each later camera change re-clusters the markers and starts a PointsFetchTask for the visible
 * bounds, and the points it parses replace the ClusterManager's items on the UI thread. The map,
 * cluster manager, zoom levels and last clicked cluster live in static fields shared by the
 * activity, the renderer, the camera listener and the info window adapters. onMapReady must run
 * before anything reads them, onPause clears them and detaches listeners, and onResume rebuilds
 * through onMapReady.
 */
package testinternet.speedtest.internetspeed;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AverageResultsMapActivity extends FragmentActivity implements OnMapReadyCallback, ClusterManager.OnClusterClickListener<AverageResultMapItem>, 
	ClusterManager.OnClusterInfoWindowClickListener<AverageResultMapItem>, ClusterManager.OnClusterItemClickListener<AverageResultMapItem>, 
	ClusterManager.OnClusterItemInfoWindowClickListener<AverageResultMapItem>
{
	/**
	 * Set in onMapReady and nulled in onDestroy. The renderer constructor, the camera listeners
	 * and the location callback all read it from here rather than from a captured copy.
	 */
	private static GoogleMap map;
	/**
	 * Gates point fetching: it stays false until a location fix arrives, and is reset to false on
	 * each onMapReady and whenever no location can be obtained.
	 */
	private static boolean locationAvailable;
	private static ClusterManager<AverageResultMapItem> clusterManager;
	/**
	 * Written by the cluster click listener just before the info window opens, then read by
	 * MyCustomAdapterForClusters to compute the averages.
	 */
	private static Cluster<AverageResultMapItem> clickedCluster;
	private static AverageResultMapItem clickedItem;
	/**
	 * Updated on each camera change and compared by shouldRenderAsCluster, so the starting values
	 * of 15 and 30 only matter before the first camera change.
	 */
	private static float currentZoom = 15.0f;
	private static float maxZoom = 30.0f;
	static private int unsetValue = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_average_results_map);
		
		SupportMapFragment mapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.average_results_map_view);
		// onMapReady runs later on the UI thread once the map is ready, and until then the static
		// map and cluster fields keep whatever they held.
		mapFragment.getMapAsync(this);
	}
	
	@Override
	protected void onPause()
	{
		Main.wasNewActivityVisible = true;
		if(map != null) {
			// Clearing removes every marker, so the clusters must be rebuilt from scratch through
			// onMapReady when the screen returns.
			map.clear();
		}
		if(clusterManager != null)
		{
			// Listeners and adapters are detached before clusterManager is dropped below, so the
			// map keeps no callbacks into this activity or its static state while paused.
			clusterManager.setOnClusterClickListener(null);
			clusterManager.setOnClusterInfoWindowClickListener(null);
			clusterManager.setOnClusterItemClickListener(null);
			clusterManager.setOnClusterItemInfoWindowClickListener(null);
			
			// This null check on the cluster collection also guards the plain marker collection
			// call on the next line.
			if(clusterManager.getClusterMarkerCollection() != null) {
				clusterManager.getClusterMarkerCollection().setOnInfoWindowAdapter(null);
				clusterManager.getMarkerCollection().setOnInfoWindowAdapter(null);
			}
		}
		
		if(map != null)
		{
			map.setOnCameraChangeListener(null);
			map.setOnMarkerClickListener(null);
			map.setOnInfoWindowClickListener(null);
			map.setInfoWindowAdapter(null);
		}
		if(clusterManager != null) {
			// The fetch task's result handler checks this field, so a fetch that finishes while
			// the screen is paused is discarded.
			clusterManager = null;
		}
		if(clickedCluster != null) {
			clickedCluster = null;
		}
		if(clickedItem != null) {
			clickedItem = null;
		}
		super.onPause();
		// Passing 0 for both animations turns off the transition animation for this exit.
		overridePendingTransition(0, 0);
	}
	
	/**
	 * The listener reads the static map and clusterManager at call time, so it acts on whatever
	 * onMapReady last stored. The zoom fields are refreshed before clusterManager.onCameraChange
	 * re-clusters, because shouldRenderAsCluster reads them during that pass.
	 */
	private static GoogleMap.OnCameraChangeListener createCameraListener()
	{
		return new GoogleMap.OnCameraChangeListener() {
			public void onCameraChange(CameraPosition position) {
				currentZoom = map.getCameraPosition().zoom;
				maxZoom = map.getMaxZoomLevel();
				clusterManager.onCameraChange(map.getCameraPosition());
			}
		};
	}
	/**
	 * Returning false keeps the map's default marker click handling, which centres the camera on
	 * the marker and opens its info window.
	 */
	@Override
	public boolean onClusterItemClick(AverageResultMapItem item) {
		return false;
	}
	@Override
	public void onClusterItemInfoWindowClick(AverageResultMapItem item) {
	}
	@Override
	public boolean onClusterClick(Cluster<AverageResultMapItem> cluster) {
		return false;
	}
	@Override
	public void onClusterInfoWindowClick(Cluster<AverageResultMapItem> cluster) {
	}
	/**
	 * Types whose last digit is 2 or 3 get the mobile icon and every other value the wlan icon,
	 * the same rule by which the info window splits the averages.
	 */
	public static int getMapIconResource(int itemType)
	{
		int iconResId;
		// For example, types 12 and 23 give the mobile icon and types 21 and 4 the wlan icon. A
		// negative type such as -2 has remainder -2 in Java, so it also gets the wlan icon.
		if(itemType % 10 == 2 || itemType % 10 == 3) {
			iconResId = R.drawable.map_icon_mobile0;
		}
		else {
			iconResId = R.drawable.map_icon_wlan0;
		}
		return iconResId;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// onPause cleared the map and dropped the cluster manager, so a map that is still here is
		// set up again.
		if(map != null && clusterManager == null) {
			onMapReady(map);
		}
	}

	@Override
	protected void onDestroy() {
		// The static map would otherwise keep this screen's map view and context alive.
		map = null;
		super.onDestroy();
	}
    /**
     * Builds the cluster info window content from clickedCluster each time the window is shown.
     * Items are split by the type-digit rule, their ping, download and upload are averaged per
     * group, and a titled block is shown only for a group that has at least one item.
     */
    public static class MyCustomAdapterForClusters implements GoogleMap.InfoWindowAdapter
	{
		@Override
	    public View getInfoContents(Marker marker)
	    {
	        // The brakDanychTxt string is the fallback for all four texts. It is kept when no
	        // cluster was clicked or the cluster is empty, and for the two data texts also when
	        // Main.unit is neither 0 nor 1.
	        String wifiAverageTitle = SpeedTestApp.getAppContext().getResources().getString(R.string.brakDanychTxt);
	        String wifiAverageData = SpeedTestApp.getAppContext().getResources().getString(R.string.brakDanychTxt);
	        String mobileAverageTitle = SpeedTestApp.getAppContext().getResources().getString(R.string.brakDanychTxt);
	        String mobileAverageData = SpeedTestApp.getAppContext().getResources().getString(R.string.brakDanychTxt);
	        
	        int wifiSpeedTestsCount = 0;
	        int mobileSpeedTestsCount = 0;
	        // oblicz srednie pingi dla wifi oraz mobile
		    if(clickedCluster != null && clickedCluster.getItems() != null && clickedCluster.getItems().size() > 0)
		    {
		    	// The sums start at zero and become means below. With no items this whole block is
		    	// skipped and both counts stay 0, so the returned layout has no children.
		    	double wifiPingAverage = 0.0;
		    	double wifiDownloadAverage = 0.0;
		    	double wifiUploadAverage = 0.0;
		    	
		    	double mobilePingAverage = 0.0;
		    	double mobileDownloadAverage = 0.0;
		    	double mobileUploadAverage = 0.0;
		    	wifiSpeedTestsCount = 0;
		    	mobileSpeedTestsCount = 0;
		    	
		    	// Example: types 12, 1 and 23 with downloads 4000, 3000 and 6000 put 12 and 23 in
		    	// the mobile group (remainders 2 and 3) and 1 in the wifi group. That gives a
		    	// mobile download of 10000 / 2 = 5000 and a wifi download of 3000.
		    	for(AverageResultMapItem clusterItem : clickedCluster.getItems())
		    	{
		    		if(clusterItem.getType() % 10 == 2 || clusterItem.getType() % 10 == 3)
		    		{
		    			mobilePingAverage += clusterItem.getPing();
		    			mobileDownloadAverage += clusterItem.getDownload();
		    			mobileUploadAverage += clusterItem.getUpload();
		    			mobileSpeedTestsCount++;
		    		}
		    		else
		    		{
		    			wifiPingAverage += clusterItem.getPing();
		    			wifiDownloadAverage += clusterItem.getDownload();
		    			wifiUploadAverage += clusterItem.getUpload();
		    			wifiSpeedTestsCount++;
		    		}
		    	}
		    	// Zeroing an empty group's means avoids 0.0 / 0 producing NaN; that group's views
		    	// are not added to the layout anyway.
		    	if(mobileSpeedTestsCount > 0)
		    	{
		    		mobileUploadAverage /= mobileSpeedTestsCount;
		    		mobileDownloadAverage /= mobileSpeedTestsCount;
		    		mobilePingAverage /= mobileSpeedTestsCount;
		    	}
		    	else
		    	{
		    		mobileUploadAverage = 0;
			    	mobileDownloadAverage = 0;
			    	mobilePingAverage = 0;
		    	}
		    	
		    	if(wifiSpeedTestsCount > 0)
		    	{
			    	wifiPingAverage /= wifiSpeedTestsCount;
			    	wifiDownloadAverage /= wifiSpeedTestsCount;
			    	wifiUploadAverage /= wifiSpeedTestsCount;
		    	}
		    	else
		    	{
			    	wifiPingAverage = 0;
			    	wifiDownloadAverage = 0;
			    	wifiUploadAverage = 0;
		    	}
		    	String sztywnyNapisPingSredni = SpeedTestApp.getAppContext().getResources().getString(R.string.sredniWynikiWifiTxt);
		    	String sztywnyNapisDownloadSredni = SpeedTestApp.getAppContext().getResources().getString(R.string.sredniWynikiMobileTxt);
    	        // Each title carries its group size in brackets, for instance the mobile title
    	        // followed by " (2)".
    	        wifiAverageTitle = sztywnyNapisPingSredni + " (" + wifiSpeedTestsCount + ")";
    	        mobileAverageTitle = sztywnyNapisDownloadSredni + " (" + mobileSpeedTestsCount + ")";
    	        
    	        // The decimal separator is forced to '.' whatever the device locale, so 5000
    	        // formats as 5000.00.
    	        DecimalFormat sredniaDecimalFormat = new DecimalFormat("0.00");
    	        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
    	        symbols.setDecimalSeparator('.');
    	        sredniaDecimalFormat.setDecimalFormatSymbols(symbols);
    	        // Unit 0 prints download and upload as stored, labelled with kbpsTxt. Unit 1
    	        // divides them by 1000 and uses mbpsTxt, so 5000 becomes 5.00. Ping is printed in
    	        // ms under both units.
    	        if(Main.unit == 0)
    	        {
    	        	wifiAverageData = 	SpeedTestApp.getAppContext().getResources().getString(R.string.pingTxt) + ": " + sredniaDecimalFormat.format(wifiPingAverage) + " " + SpeedTestApp.getAppContext().getResources().getString(R.string.msTxt) + "\n" +
	        							SpeedTestApp.getAppContext().getResources().getString(R.string.downloadTxt) + ": " + sredniaDecimalFormat.format(wifiDownloadAverage) + " " + SpeedTestApp.getAppContext().getResources().getString(R.string.kbpsTxt) + "\n" +
	        							SpeedTestApp.getAppContext().getResources().getString(R.string.uploadTxt) + ": " + sredniaDecimalFormat.format(wifiUploadAverage) + " " + SpeedTestApp.getAppContext().getResources().getString(R.string.kbpsTxt);
	        		    	        
    	        	mobileAverageData = SpeedTestApp.getAppContext().getResources().getString(R.string.pingTxt) + ": " + sredniaDecimalFormat.format(mobilePingAverage) + " " + SpeedTestApp.getAppContext().getResources().getString(R.string.msTxt) + "\n" +
		        							SpeedTestApp.getAppContext().getResources().getString(R.string.downloadTxt) + ": " + sredniaDecimalFormat.format(mobileDownloadAverage) + " " + SpeedTestApp.getAppContext().getResources().getString(R.string.kbpsTxt) + "\n" +
		        							SpeedTestApp.getAppContext().getResources().getString(R.string.uploadTxt) + ": " + sredniaDecimalFormat.format(mobileUploadAverage) + " " + SpeedTestApp.getAppContext().getResources().getString(R.string.kbpsTxt);
    	        }
    	        else if(Main.unit == 1)
    	        {
    	        	wifiAverageData = 	SpeedTestApp.getAppContext().getResources().getString(R.string.pingTxt) + ": " + sredniaDecimalFormat.format(wifiPingAverage) + " " + SpeedTestApp.getAppContext().getResources().getString(R.string.msTxt) + "\n" +
	        							SpeedTestApp.getAppContext().getResources().getString(R.string.downloadTxt) + ": " + sredniaDecimalFormat.format(wifiDownloadAverage / 1000) + " " + SpeedTestApp.getAppContext().getResources().getString(R.string.mbpsTxt) + "\n" +
	        							SpeedTestApp.getAppContext().getResources().getString(R.string.uploadTxt) + ": " + sredniaDecimalFormat.format(wifiUploadAverage / 1000) + " " + SpeedTestApp.getAppContext().getResources().getString(R.string.mbpsTxt);
	        		    	        
    	        	mobileAverageData = SpeedTestApp.getAppContext().getResources().getString(R.string.pingTxt) + ": " + sredniaDecimalFormat.format(mobilePingAverage) + " " + SpeedTestApp.getAppContext().getResources().getString(R.string.msTxt) + "\n" +
    	        					SpeedTestApp.getAppContext().getResources().getString(R.string.downloadTxt) + ": " + sredniaDecimalFormat.format(mobileDownloadAverage / 1000) + " " + SpeedTestApp.getAppContext().getResources().getString(R.string.mbpsTxt) + "\n" +
    	        					SpeedTestApp.getAppContext().getResources().getString(R.string.uploadTxt) + ": " + sredniaDecimalFormat.format(mobileUploadAverage / 1000) + " " + SpeedTestApp.getAppContext().getResources().getString(R.string.mbpsTxt);
    	        }
		    }
		    
	        // A fresh view tree is built on every call, using the application context rather than
	        // the activity.
	        LinearLayout layout = new LinearLayout(SpeedTestApp.getAppContext());
	        layout.setOrientation(LinearLayout.VERTICAL);
	        layout.setBackgroundColor(Color.TRANSPARENT);
	        
	        TextView wifiAverageTitleView = new TextView(SpeedTestApp.getAppContext());
	        wifiAverageTitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
	        wifiAverageTitleView.setTextColor(Color.BLACK);
	        wifiAverageTitleView.setGravity(Gravity.CENTER);
	        wifiAverageTitleView.setTypeface(null,  Typeface.BOLD);
	        wifiAverageTitleView.setText(wifiAverageTitle);
	        
	        TextView wifiAverageDataView = new TextView(SpeedTestApp.getAppContext());
	        wifiAverageDataView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
	        wifiAverageDataView.setGravity(Gravity.CENTER);
	        wifiAverageDataView.setTextColor(Color.GRAY);
	        
	        wifiAverageDataView.setText(wifiAverageData);
	        
	        TextView mobileAverageTitleView = new TextView(SpeedTestApp.getAppContext());
	        mobileAverageTitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
	        mobileAverageTitleView.setTextColor(Color.BLACK);
	        mobileAverageTitleView.setGravity(Gravity.CENTER);
	        mobileAverageTitleView.setTypeface(null,  Typeface.BOLD);
	        mobileAverageTitleView.setText(mobileAverageTitle);
	        TextView mobileAverageDataView = new TextView(SpeedTestApp.getAppContext());
	        mobileAverageDataView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
	        mobileAverageDataView.setGravity(Gravity.CENTER);
	        mobileAverageDataView.setTextColor(Color.GRAY);
	        
	        mobileAverageDataView.setText(mobileAverageData);

	        // Only groups with at least one test get a title and data block, so a cluster holding
	        // only mobile results shows just the mobile part.
	        if(wifiSpeedTestsCount > 0) {
	        	layout.addView(wifiAverageTitleView);
	        	layout.addView(wifiAverageDataView);
	        }
	        if(mobileSpeedTestsCount > 0) {
	        	layout.addView(mobileAverageTitleView);
	        	layout.addView(mobileAverageDataView);
	        }
	        return layout;
	    }
		@Override
		public View getInfoWindow(Marker marker) {
			// Returning null here makes the map use its default window frame and fill it with the
			// view from getInfoContents.
			return null;
		}
	}
    /**
     * Both methods return null, so single item markers fall back to the map's default info window.
     */
    public static class MyCustomAdapterForItems implements GoogleMap.InfoWindowAdapter
	{
		@Override
	    public View getInfoContents(Marker marker) {
			return null;
		}
		@Override
		public View getInfoWindow(Marker marker) {
			return null;
		}
	}
    /**
     * Draws single items with the type-based icon and decides when a group is drawn as one cluster
     * marker.
     */
    private static class ClusterItemRenderer extends DefaultClusterRenderer<AverageResultMapItem>
    {
    	@Override
        protected void onBeforeClusterItemRendered(AverageResultMapItem clusterItem, MarkerOptions markerOptions) 
        {
        	renderItemOptions(clusterItem, markerOptions);
        }
        @Override
        protected void onClusterItemRendered(AverageResultMapItem clusterItem, Marker marker) 
        {
        	renderItemMarker(clusterItem, marker);
        }
        public ClusterItemRenderer() 
        {
            // The constructor reads the static map and clusterManager, so it must run after
            // onMapReady has assigned both, which the order of steps there ensures.
            super(SpeedTestApp.getAppContext(), map, clusterManager);
        }
        protected void renderItemOptions(AverageResultMapItem item, MarkerOptions markerOptions)
        {
        	// The default setup runs first, and then the flat setting, position and icon are
        	// overwritten for this item.
        	super.onBeforeClusterItemRendered(item, markerOptions);
            markerOptions.flat(false);
            markerOptions.position(item.getPosition());
            markerOptions.icon(BitmapDescriptorFactory.fromResource(getMapIconResource(item.getType())));
        }
        protected void renderItemMarker(AverageResultMapItem item, Marker marker)
        {
        	super.onClusterItemRendered(item, marker);
        }
        @Override
        protected boolean shouldRenderAsCluster(Cluster cluster)
        {
            // A group of one is always drawn as a single item. A larger group is split into
            // individual markers once the camera reaches the map's maximum zoom, for example at
            // zoom 21 when maxZoom is 21.
            return cluster.getSize() > 1 && currentZoom < maxZoom;
        }
    }
    /**
     * Requests the points inside the given bounds and parses them in doInBackground, off the UI
     * thread, then hands them to the cluster manager in onPostExecute on the UI thread. Each
     * camera change starts its own task on the thread pool, so several can run at once. Whichever
     * finishes last with a parsed reply decides the points shown.
     */
    private static class PointsFetchTask extends AsyncTask<Void,Void,Void>
    {
    	private final WeakReference<AverageResultsMapActivity> activityRef;
    	private final double minLongitude;
    	private final double maxLongitude;
    	private final double minLatitude;
    	private final double maxLatitude;
    	private final double zoom;
    	/**
    	 * Stays null unless a reply was fully parsed, and while it is null onResultReceived leaves
    	 * the map unchanged.
    	 */
    	private ArrayList<AverageResultMapItem> points;
    	
    	PointsFetchTask(AverageResultsMapActivity context, double minLon, double maxLon, double minLat, double maxLat, double zoom)
    	{
    		// Held through a weak reference, so a running task does not by itself keep a closed
    		// activity reachable.
    		activityRef = new WeakReference<AverageResultsMapActivity>(context);
    		minLongitude = minLon;
    		maxLongitude = maxLon;
    		minLatitude = minLat;
    		maxLatitude = maxLat;
    		this.zoom = zoom;
    	}
    	@Override
    	protected void onPreExecute() 
    	{
    	}
    	@Override
    	protected Void doInBackground(Void... params) 
    	{
    		return fetchPoints(params);
    	}
    	@Override
    	protected void onPostExecute(Void result) 
    	{
    		onResultReceived(result);
    	}
    	protected void onResultReceived(Void result)
    	{
    		// The fetched points replace the ones on the map.
    		if(clusterManager != null && points != null) {
    			clusterManager.clearItems();
    			clusterManager.addItems(points);
    			clusterManager.cluster();
    		}
    	}
    	protected Void fetchPoints(Void... params)
    	{
    		String response = null;
    		// Without a connection no request is made and response stays null.
    		if(ConnectionType.isConnected(SpeedTestApp.getAppContext()))
    		{
    			response = SpeedtestApi.getPointsForMapAndroid(minLongitude, maxLongitude, minLatitude, maxLatitude, zoom);
    		}
    		// A literal reply of "error" is treated the same as no reply.
    		if(response != null && !response.equals("error")) {
    			try {
    				JSONArray array = new JSONArray(response);
    				ArrayList<AverageResultMapItem> items = new ArrayList<AverageResultMapItem>();
    				for(int i = 0; i < array.length(); i++) {
    					JSONObject p = array.getJSONObject(i);
    					// Every object needs lat, lon, type, ping, download and upload. A single
    					// missing or non-numeric field throws, and the whole reply is dropped, not
    					// just that point.
    					items.add(new AverageResultMapItem(p.getDouble("lat"), p.getDouble("lon"), p.getInt("type"),
    							p.getInt("ping"), p.getInt("download"), p.getInt("upload")));
    				}
    				// The list is assigned only after the loop completes, so a partly parsed list
    				// is never handed to the map.
    				points = items;
    			} catch (JSONException e) {
    				// a reply that is not a list of points leaves the map as it is
    			}
    		}
    		return null;
    	}
    }
	@Override
	public void onMapReady(final GoogleMap googleMap)
	{
		if(googleMap != null)
		{
		    // The map is stored first because the renderer, listeners and adapters created below
		    // read the static field.
		    map = googleMap;
	        UiSettings mapSettings = map.getUiSettings();
	        mapSettings.setZoomControlsEnabled(true);
	        mapSettings.setZoomGesturesEnabled(true);
	        mapSettings.setTiltGesturesEnabled(true);
	        mapSettings.setScrollGesturesEnabled(true);
	        mapSettings.setRotateGesturesEnabled(true);
	        mapSettings.setCompassEnabled(true);
	        mapSettings.setMyLocationButtonEnabled(false);
	        
	        // Clears markers left from an earlier setup, for example when onResume calls this
	        // method again.
	        map.clear();
	        
	        final GoogleMap.OnCameraChangeListener clusterCameraListener = createCameraListener();
	        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() 
	        {
	            @Override
	            public void onCameraChange(CameraPosition cameraPosition) 
	            {
	            	// Zoom tracking and re-clustering run first. Then, once a location has been
	            	// obtained, a fetch starts for the visible rectangle from its southwest to its
	            	// northeast corner at the current zoom.
	            	clusterCameraListener.onCameraChange(cameraPosition);
	        		LatLngBounds bounds = null;
	        		// Each step of the projection chain is checked in turn, and without visible
	        		// bounds no fetch is started.
	        		if(map.getProjection() != null && map.getProjection().getVisibleRegion() != null && map.getProjection().getVisibleRegion().latLngBounds != null) {
	        			bounds = map.getProjection().getVisibleRegion().latLngBounds;
	        		}
	        		if(bounds != null && locationAvailable)
	        		{
	        			PointsFetchTask fetchPointsTask = new PointsFetchTask(AverageResultsMapActivity.this, bounds.southwest.longitude, bounds.northeast.longitude, 
	        					bounds.southwest.latitude, bounds.northeast.latitude, cameraPosition.zoom);
	        			fetchPointsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	        		}
	            }
	        });
	        
	        // The cluster manager must exist before the renderer is built, because the renderer's
	        // constructor reads clusterManager.
	        clusterManager = new ClusterManager<AverageResultMapItem>(this, map);
	        clusterManager.setRenderer(new ClusterItemRenderer());
	        
	        clusterManager.setOnClusterInfoWindowClickListener(this);

	        // Marker clicks, info window clicks and info window content are routed to the cluster
	        // manager. It passes each one to the cluster collection or the item collection that
	        // the marker belongs to.
	        map.setOnMarkerClickListener(clusterManager);
	        map.setOnInfoWindowClickListener(clusterManager);
	        map.setInfoWindowAdapter(clusterManager.getMarkerManager());
                
	        // Cluster markers get the averaging adapter, and single item markers get the adapter
	        // that returns null.
	        clusterManager.getClusterMarkerCollection().setOnInfoWindowAdapter(new MyCustomAdapterForClusters());
	      
	       
	        clusterManager.getMarkerCollection().setOnInfoWindowAdapter(new MyCustomAdapterForItems());
	        
	        clusterManager.setOnClusterItemClickListener(this);
	        clusterManager.setOnClusterItemInfoWindowClickListener(this);
	        
	        clusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<AverageResultMapItem>() {
				@Override
				public boolean onClusterClick(Cluster<AverageResultMapItem> cluster) {
					// The cluster is recorded before returning false, so the default click
					// handling that opens the info window finds the cluster
					// MyCustomAdapterForClusters averages.
					clickedCluster = cluster;
					return false;
				}
	        });
	        clusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener() {
				@Override
				public boolean onClusterItemClick(ClusterItem clusterItem) {
					return recordClickedItem((AverageResultMapItem) clusterItem);
				}
				public boolean recordClickedItem(AverageResultMapItem item) {
					clickedItem = item;
					return false;
				}
	        });
	        
	        // The flag is reset so that camera changes before the new location request answers
	        // load no points.
	        locationAvailable = false;
	        Handler locationCheckHandler = new Handler(Looper.getMainLooper());
	        // Posting to the main looper runs the location request on the UI thread after
	        // onMapReady returns.
	        locationCheckHandler.post(new Runnable() 
	        {
	        	@Override
	        	public void run()
	        	{
	        		SingleLocationProvider locationProvider = new SingleLocationProvider();
	    	        locationProvider.requestSingleUpdate(AverageResultsMapActivity.this, new SingleLocationProvider.LocationCallback()
	    	        {				
	    				@Override
	    				public void onNewLocationAvailable(double latitude, double longitude, float accuracy, long age, int provider, boolean isLastKnown)
	    				{
	    					// The null check covers a fix that arrives after onDestroy has cleared
	    					// the map; the flag below is set either way.
	    					if(map != null)
	    					{
	    						// Centres the camera on the fix at zoom 15. Camera changes
	    						// reported after this callback start fetching, because
	    						// locationAvailable is set to true below.
	    						CameraPosition cameraPosition = CameraPosition.fromLatLngZoom(new LatLng(latitude, longitude), 15.0f);
	    						// Main.tweenAnimations chooses a 1500 ms animation over an instant
	    						// move.
	    						if(Main.tweenAnimations)
	    						{
	    							map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 1500, null);
	    						}
	    						else
	    						{
	    							map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
	    						}
	    					}
	    					locationAvailable = true;
	    				}
	    				
	    				@Override
	    				public void onCannotGetLocation()
	    				{
	    					// When no location is available, the camera moves to a fixed position
	    					// at zoom 6 unless the screen is gone, and no points are fetched afterwards.
	    					CameraPosition cameraPosition = CameraPosition.fromLatLngZoom(new LatLng(52.119565, 19.309246), 6.0f);
							if(map != null && Main.tweenAnimations)
							{
								map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 1500, null);
							}
							else if(map != null)
							{
								map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
							}
							locationAvailable = false;
	    				}
	    			});
	        	}
	        });
		}
	}
}
