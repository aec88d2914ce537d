/*
 * Shows the details of one saved speed-test result passed in through the launching Intent, and
 * lets the user delete, share or copy it. onCreate reads the serialized item into the static
 * scoreItem and picks the layout for the current theme. It then shows either a map panel or a
 * signal-icon panel, depending on whether the item has coordinates, and fills the text from
 * getMoreRaport. When the map is shown, onMapReady later reads the same scoreItem to place a
 * marker, so the item must be stored before getMapAsync is requested. The result code handed back
 * to the caller asks it to delete the item, or reports that no item was given.
 */
package testinternet.speedtest.internetspeed;

import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * A FragmentActivity so it can host a SupportMapFragment, and an OnMapReadyCallback so the map can
 * be configured once it has loaded.
 */
public class ScoreInfoActivity extends FragmentActivity implements OnMapReadyCallback {
	/**
	 * Static, so onCreate, the button listeners and onMapReady all read the same item; onCreate
	 * sets it from the "result_item" extra.
	 */
	private static ScoresListItem scoreItem = null;
	/**
	 * Set only in onMapReady once the map has loaded, and cleared again in onDestroy.
	 */
	private static GoogleMap map = null;
	/**
	 * Both codes sit above Activity.RESULT_FIRST_USER (1), so the caller cannot confuse them with
	 * RESULT_OK (-1) or RESULT_CANCELED (0).
	 */
	public final static int RESULT_ERROR = 2;
	public final static int RESULT_DELETE = 3;
	
	/**
	 * Divides by the screen density, e.g. 30 px at density 3.0 gives 10 dp.
	 */
	public static float dpFromPx(final Context context, final float px) {
	    return px / context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Multiplies by the screen density, e.g. 10 dp at density 2.0 gives 20 px; callers cast to
	 * int, which drops any fraction.
	 */
	public static float pxFromDp(final Context context, final float dp) {
	    return dp * context.getResources().getDisplayMetrics().density;
	}
	
	/**
	 * Builds a short toast at the bottom of the screen from an inflated custom layout, so it
	 * matches the current theme instead of the system style.
	 */
	private void showToast(CharSequence message) {
		LayoutInflater inflater = getLayoutInflater();
		inflater.inflate(R.layout.custom_toast_layout, (ViewGroup) findViewById(R.id.toast_layout_root));
		View layout = null;
		// Main.theme picks between the two toast layouts; both must contain a toastText view or
		// the lookup below yields null.
		if (Main.theme) {
			layout = inflater.inflate(R.layout.custom_toast_layout, (ViewGroup) findViewById(R.id.toast_layout_root));
		} else {
			layout = inflater.inflate(R.layout.custom_toast_layout_classic, (ViewGroup) findViewById(R.id.toast_layout_root));
		}
		TextView text = (TextView) layout.findViewById(R.id.toastText);
		text.setText(message);
		Toast toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.BOTTOM, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
	    toast.setView(layout);
	    
	    toast.show();
	}
	
	/**
	 * Maps a test type code to the marker drawable shown on the map. Codes come in pairs ending in
	 * 2 and 3 that share a mobile icon, e.g. 22 and 23 both give map_icon_mobile2. Any code not
	 * listed falls back to map_blank.
	 */
	public static int getMapIconResource(int score_type) {
		int result = R.drawable.map_blank;
		if(score_type == 1) result = R.drawable.map_icon_wlan0;
		else if(score_type == 2 || score_type == 3) result = R.drawable.map_icon_mobile0;
		else if(score_type == 11) result = R.drawable.map_icon_wlan1;
		else if(score_type == 21) result = R.drawable.map_icon_wlan2; 
		else if(score_type == 31) result = R.drawable.map_icon_wlan3;
		else if(score_type == 12 || score_type == 13) result = R.drawable.map_icon_mobile1;
		else if(score_type == 22 || score_type == 23) result = R.drawable.map_icon_mobile2;
		else if(score_type == 32 || score_type == 33) result = R.drawable.map_icon_mobile3;
		else if(score_type == 42 || score_type == 43) result = R.drawable.map_icon_mobile4;
		else if(score_type == 52 || score_type == 53) result = R.drawable.map_icon_mobile5;
		return result;
	}
	
	/**
	 * Same code-to-icon table as getMapIconResource but returns the small signal icons, with
	 * blank_img for unknown codes; onCreate uses it when the result has no location.
	 */
	public static int getSignalIconResource(int score_type) {
		int result = R.drawable.blank_img;
		if(score_type == 1) result = R.drawable.icon_wlan0;
		else if(score_type == 2 || score_type == 3) result = R.drawable.icon_mobile0;
		else if(score_type == 11) result = R.drawable.icon_wlan1;
		else if(score_type == 21) result = R.drawable.icon_wlan2; 
		else if(score_type == 31) result = R.drawable.icon_wlan3;
		else if(score_type == 12 || score_type == 13) result = R.drawable.icon_mobile1;
		else if(score_type == 22 || score_type == 23) result = R.drawable.icon_mobile2;
		else if(score_type == 32 || score_type == 33) result = R.drawable.icon_mobile3;
		else if(score_type == 42 || score_type == 43) result = R.drawable.icon_mobile4;
		else if(score_type == 52 || score_type == 53) result = R.drawable.icon_mobile5;
		return result;
	}
	
	/**
	 * Builds the HTML detail text shown in the main text view, one label and one emphasized value
	 * per block. Main.unit 0 prints speeds as stored, with the kbps label. Main.unit 1 divides by
	 * 1000 and uses the Mbps label. Any other unit value returns the no-data string unchanged.
	 */
	public String getMoreRaport(ScoresListItem item) {
		String raport = getString(R.string.brakDanychTxt);
		// The decimal separator is forced to '.', so the output does not change with the device
		// locale; with the "0.00" pattern, 12.3456 prints as "12.35".
		DecimalFormat df = new DecimalFormat("0.00");
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
		otherSymbols.setDecimalSeparator('.');
		df.setDecimalFormatSymbols(otherSymbols);
		String fontColor = "#FE0000";
		// The value color follows the theme, and the same color is reused for every unit label.
		if(Main.theme) fontColor = "#0088D2";
		String kbs = getResources().getString(R.string.kbpsTxt);
		// bigstart and bigend wrap each value so it renders larger, bold and colored once passed
		// through Html.fromHtml.
		String bigstart = "<big><big><font color='"+fontColor+"'><b>";
		String bigend = "</big></big></font></b>";
		String br = "<br>";
		if(Main.unit == 0) {
			// Kbps branch: download and upload go through df, while latency, data sizes and
			// coordinates come pre-formatted from the item's string getters.
			raport = getString(R.string.downloadTxt).toUpperCase(Locale.getDefault())+br+bigstart+df.format(item.getDownloadSpeed())+bigend+" <font color='"+fontColor+"'>"+kbs+"</font>"+br+br+getString(R.string.uploadTxt).toUpperCase(Locale.getDefault())+br+bigstart+df.format(item.getUploadSpeed())+bigend+" <font color='"+fontColor+"'>"+kbs+"</font>"+br+br+getString(R.string.pingTxt).toUpperCase(Locale.getDefault())+br+bigstart+item.getLatencyString()+bigend+" <font color='"+fontColor+"'>"+getResources().getString(R.string.msTxt)+"</font>"+br+br+getString(R.string.ipTxt).toUpperCase(Locale.getDefault())+br+bigstart+item.getIp()+bigend+br+br+getString(R.string.ispTxt).toUpperCase(Locale.getDefault())+br+bigstart+item.getIsp()+bigend+br+br+getString(R.string.orgTxt).toUpperCase(Locale.getDefault())+br+bigstart+item.getOrg()+bigend+br+br+getString(R.string.siecUpperCaseTxt).toUpperCase(Locale.getDefault())+br+bigstart+item.getNetworkName()+bigend+br+br+getString(R.string.rodzajPolaczeniaUstawieniaTxt1)+br+bigstart+((item.getUseSocket()) ? ("TCP") : ("HTTP"))+bigend+br+br+getString(R.string.metodaPomiaruUstawieniaTxt1)+br+bigstart+((item.getUseInterfaceMeasurement()) ? (getString(R.string.interfejs_sieciowy_txt)) : (getString(R.string.aplikacja_txt)))+bigend+br+br+getString(R.string.serwerTxt)+br+bigstart+item.getServerName()+bigend+br+br+getString(R.string.latitudeInfoTxt).toUpperCase(Locale.getDefault())+br+bigstart+item.getLatString()+bigend+br+br+getString(R.string.longitudeInfoTxt).toUpperCase(Locale.getDefault())+br+bigstart+item.getLonString()+bigend+br+br+getString(R.string.score_info_data_received).toUpperCase(Locale.getDefault())+br+bigstart+item.getDataReceivedString()+bigend+" <font color='"+fontColor+"'>MB</font>"+br+br+getString(R.string.score_info_data_sent).toUpperCase(Locale.getDefault())+br+bigstart+item.getDataSentString()+bigend+" <font color='"+fontColor+"'>MB</font>";
		} else if(Main.unit == 1) {
			String mbs = getResources().getString(R.string.mbpsTxt);
			// Mbps branch: e.g. a stored download of 12345.678 becomes 12.345678 after the
			// division, which df prints as "12.35".
			raport = getString(R.string.downloadTxt).toUpperCase(Locale.getDefault())+br+bigstart+df.format(item.getDownloadSpeed()/1000.00)+bigend+" <font color='"+fontColor+"'>"+mbs+"</font>"+br+br+getString(R.string.uploadTxt).toUpperCase(Locale.getDefault())+br+bigstart+df.format(item.getUploadSpeed()/1000.00)+bigend+" <font color='"+fontColor+"'>"+mbs+"</font>"+br+br+getString(R.string.pingTxt).toUpperCase(Locale.getDefault())+br+bigstart+item.getLatencyString()+bigend+" <font color='"+fontColor+"'>"+getResources().getString(R.string.msTxt)+"</font>"+br+br+getString(R.string.ipTxt).toUpperCase(Locale.getDefault())+br+bigstart+item.getIp()+bigend+br+br+getString(R.string.ispTxt).toUpperCase(Locale.getDefault())+br+bigstart+item.getIsp()+bigend+br+br+getString(R.string.orgTxt).toUpperCase(Locale.getDefault())+br+bigstart+item.getOrg()+bigend+br+br+getString(R.string.siecUpperCaseTxt)+br+bigstart+item.getNetworkName()+bigend+br+br+getString(R.string.rodzajPolaczeniaUstawieniaTxt1)+br+bigstart+((item.getUseSocket()) ? ("TCP") : ("HTTP"))+bigend+br+br+getString(R.string.metodaPomiaruUstawieniaTxt1)+br+bigstart+((item.getUseInterfaceMeasurement()) ? (getString(R.string.interfejs_sieciowy_txt)) : (getString(R.string.aplikacja_txt)))+bigend+br+br+getString(R.string.serwerTxt)+br+bigstart+item.getServerName()+bigend+br+br+getString(R.string.latitudeInfoTxt).toUpperCase(Locale.getDefault())+br+bigstart+item.getLatString()+bigend+br+br+getString(R.string.longitudeInfoTxt).toUpperCase(Locale.getDefault())+br+bigstart+item.getLonString()+bigend+br+br+getString(R.string.score_info_data_received).toUpperCase(Locale.getDefault())+br+bigstart+item.getDataReceivedString()+bigend+" <font color='"+fontColor+"'>MB</font>"+br+br+getString(R.string.score_info_data_sent).toUpperCase(Locale.getDefault())+br+bigstart+item.getDataSentString()+bigend+" <font color='"+fontColor+"'>MB</font>";
		}
		return raport;
	}
	
	/**
	 * Builds a single-line plain-text summary of download, upload and ping, separated by " | ",
	 * for the clipboard. It follows the same unit rules as getMoreRaport, and any other unit value
	 * returns the no-data string.
	 */
	public String getScoreRaport(ScoresListItem item) {
		String raport = getString(R.string.brakDanychTxt);
		DecimalFormat df = new DecimalFormat("0.00");
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
		otherSymbols.setDecimalSeparator('.');
		df.setDecimalFormatSymbols(otherSymbols);
		if(Main.unit == 0) {
			raport = getString(R.string.downloadTxt)+": "+df.format(item.getDownloadSpeed())+" "+getResources().getString(R.string.kbpsTxt)+" | "+getString(R.string.uploadTxt)+": "+df.format(item.getUploadSpeed())+" "+getResources().getString(R.string.kbpsTxt)+" | "+getString(R.string.pingTxt)+": "+item.getLatencyString()+" "+getResources().getString(R.string.msTxt);
		} else if(Main.unit == 1) {
			raport = getString(R.string.downloadTxt)+": "+df.format(item.getDownloadSpeed()/1000.00)+" "+getResources().getString(R.string.mbpsTxt)+" | "+getString(R.string.uploadTxt)+": "+df.format(item.getUploadSpeed()/1000.00)+" "+getResources().getString(R.string.mbpsTxt)+" | "+getString(R.string.pingTxt)+": "+item.getLatencyString()+" "+getResources().getString(R.string.msTxt);
		}
		return raport;
	}
	
	/**
	 * Sends an analytics event, then opens a share chooser with the result's web address. The
	 * parameter becomes the message subject. It reads the static scoreItem, so it relies on
	 * onCreate having stored one.
	 */
	public void share(String no_bucket) {
		((SpeedTestApp) getApplication()).getTracker(SpeedTestApp.TrackerName.APP_TRACKER).send(new HitBuilders.EventBuilder().setCategory("i_results_view_share").build());
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		String subject = no_bucket;
		// The first address form is used whenever getIDServerPL is positive; otherwise the link is
		// built from getIDServer.
		String text = (scoreItem.getIDServerPL() > 0) ? "http://www.resultsite.example/wynik/"+scoreItem.getIDServerPL() : "http://www.scorehub.example/result/"+scoreItem.getIDServer();
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_score_txt)+" "+text);
		// createChooser makes the system ask each time instead of using a remembered default app.
		startActivity(Intent.createChooser(intent, getResources().getString(R.string.wybierzAkcjePublikacjiTxt)));  
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is set before setContentView, so the chosen layout is inflated with that
		// theme's styles.
		if(Main.theme) {
			setTheme(R.style.SpeedTestTheme);
			setContentView(R.layout.activity_score_info); 
		} else {
			setTheme(R.style.SpeedTestThemeClassic);
			setContentView(R.layout.activity_score_info_classic);
		}
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.result_info_root_layout); 
		// Each theme gets its own background image from assets; if loading fails, the exception is
		// printed and the layout keeps its default background.
		try {
			if(!Main.theme) {
				layout.setBackgroundDrawable(ResourceUtils.getAssetImageBestQuality(SpeedTestApp.getAppContext(), "tlo_classic_system_info.png", false));
			} else {
				layout.setBackgroundDrawable(ResourceUtils.getAssetImage(SpeedTestApp.getAppContext(), "tlo.jpg", false));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		ImageView img = (ImageView)findViewById(R.id.result_info_header);
		// The header image is optional in the layouts, hence the null check; tapping it opens a
		// web page, and a device with no app to handle it simply ignores the tap.
		if(img != null) img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.scorehub.example/android/")));
				} catch (ActivityNotFoundException e) {}
			}
		});
		LayoutParams params;
		Bundle extras = getIntent().getExtras();
		// Without extras scoreItem is not assigned here, and the check below decides whether the
		// screen can be shown.
		if (extras != null) {
			scoreItem = (ScoresListItem) extras.getSerializable("result_item");
		}
		if(scoreItem != null) {
			LinearLayout map = (LinearLayout) findViewById(R.id.result_info_map_panel);
			params = new LayoutParams(map.getLayoutParams());
			// Integer math runs left to right, so a 1920 px screen gives 1920*3 = 5760, then /10 =
			// 576 px for the map panel.
			params.height = Main.getScreenHeight(this)*3/10;
			params.width = LayoutParams.MATCH_PARENT;
			params.setMargins((int)pxFromDp(getApplicationContext(), 10), 0, (int)pxFromDp(getApplicationContext(), 10), (int)pxFromDp(getApplicationContext(), 10));
			params.addRule(RelativeLayout.BELOW, R.id.result_info_buttons_panel);
			map.setLayoutParams(params);
			LinearLayout signal = (LinearLayout) findViewById(R.id.result_info_signal_panel);
			params = new LayoutParams(signal.getLayoutParams());
			// The signal panel takes two tenths of the screen height, e.g. 384 px on a 1920 px
			// screen.
			params.height = Main.getScreenHeight(this)*2/10;
			params.width = LayoutParams.MATCH_PARENT;
			params.setMargins((int)pxFromDp(getApplicationContext(), 10), 0, (int)pxFromDp(getApplicationContext(), 10), (int)pxFromDp(getApplicationContext(), 10));
			params.addRule(RelativeLayout.BELOW, R.id.result_info_buttons_panel);
			signal.setLayoutParams(params);
			// 91 and 181 lie just outside the valid latitude and longitude ranges, so they mark a
			// result with no location. Because of &&, either value alone sends the item to the
			// signal-panel branch. Only the map branch requests the map, so onMapReady never runs
			// for results without coordinates.
			if(scoreItem.getLat() != 91 && scoreItem.getLon() != 181) {
				map.setVisibility(View.VISIBLE);
				signal.setVisibility(View.GONE);
				
				ScrollView data_content = (ScrollView) findViewById(R.id.result_info_data_content);
				// The data scroll view is anchored below whichever panel is visible; this branch
				// places it under the map panel.
				params = new LayoutParams(data_content.getLayoutParams());
				params.height = LayoutParams.MATCH_PARENT;
				params.width = LayoutParams.MATCH_PARENT;
				params.setMargins((int)pxFromDp(getApplicationContext(), 10), 0, (int)pxFromDp(getApplicationContext(), 10), (int)pxFromDp(getApplicationContext(), 10));
				params.addRule(RelativeLayout.BELOW, R.id.result_info_map_panel);
				params.addRule(RelativeLayout.CENTER_HORIZONTAL);
				data_content.setLayoutParams(params);
				((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.result_info_map)).getMapAsync(this);
			} else {
				ImageView signal_img = (ImageView) findViewById(R.id.result_info_signal_signal_img);
				// Without coordinates, the signal icon for the test type stands in for the map.
				if(signal_img != null) signal_img.setImageDrawable(getResources().getDrawable(getSignalIconResource(scoreItem.getTestType())));
				
				map.setVisibility(View.GONE);
				signal.setVisibility(View.VISIBLE);
				
				ScrollView data_content = (ScrollView) findViewById(R.id.result_info_data_content);
				params = new LayoutParams(data_content.getLayoutParams());
				params.height = LayoutParams.MATCH_PARENT;
				params.width = LayoutParams.MATCH_PARENT;
				params.setMargins((int)pxFromDp(getApplicationContext(), 10), 0, (int)pxFromDp(getApplicationContext(), 10), (int)pxFromDp(getApplicationContext(), 10));
				// Same layout as the map branch, but anchored below the signal panel.
				params.addRule(RelativeLayout.BELOW, R.id.result_info_signal_panel);
				params.addRule(RelativeLayout.CENTER_HORIZONTAL);
				data_content.setLayoutParams(params);
			}

			ImageButton remove = (ImageButton)findViewById(R.id.result_info_remove_btn);
			ImageButton share = (ImageButton)findViewById(R.id.result_info_share_btn);
			ImageButton copy = (ImageButton)findViewById(R.id.result_info_copy_btn);
			// Sharing needs a server-side result id, since share() builds its link from one of the
			// two ids.
			if(scoreItem.getIDServer() > 0 || scoreItem.getIDServerPL() > 0) share.setEnabled(true);
			else share.setEnabled(false);
			if(remove != null) {
				remove.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent data = new Intent();
						// RESULT_DELETE with an empty Intent leaves the actual deletion to the
						// calling activity.
						setResult(RESULT_DELETE, data);
						finish();
					}
				});
			}
			if(share != null) {
				share.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						share(getResources().getString(R.string.mojeWynikiTxt));
					}
				});
			}
			if(copy != null) {
				copy.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE); 
						// Copies the one-line getScoreRaport text, not the HTML detail text, then
						// confirms with the themed toast.
						clipboard.setText(getScoreRaport(scoreItem));
			    		showToast(getResources().getString(R.string.raportSkopiowanyTxt));
					}
				});
			}
			TextView date_txt = (TextView)findViewById(R.id.result_info_date_txt);
			TextView data_txt = (TextView)findViewById(R.id.result_info_data_txt);
			TextView signal_txt = (TextView)findViewById(R.id.result_info_signal_txt);
			// Both fonts are loaded from assets, and the date and detail text are filled in only
			// when both are non-null.
			Typeface regular = Typeface.createFromAsset(getAssets(), "fonts/arial.ttf");
			Typeface bold = Typeface.createFromAsset(getAssets(), "fonts/arial-bold.ttf");
			if(regular != null && bold != null) {
				if(date_txt != null) {
					date_txt.setTypeface(bold);
					date_txt.setText(scoreItem.getTime());
				}
				if(data_txt != null) {
					data_txt.setTypeface(regular);
					// Html.fromHtml turns the markup from getMoreRaport into styled text.
					data_txt.setText(Html.fromHtml(getMoreRaport(scoreItem)));
				}
				if(signal_txt != null) {
					signal_txt.setTypeface(bold);
				}
			}
		} else {
			// No item was supplied, so the caller receives RESULT_ERROR and the screen closes at
			// once.
			setResult(RESULT_ERROR, new Intent());
			finish();
		}
		// wysłanie informacji o ekranie do GA
	    ((SpeedTestApp) getApplication()).getTracker(SpeedTestApp.TrackerName.APP_TRACKER).send(new HitBuilders.EventBuilder().setCategory("i_results_view").build());
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		// The flag is set before super.onPause so it is in place however Main reads it once this
		// screen goes away.
		Main.wasNewActivityVisible = true;
		super.onPause();
		// Passing 0 for both animations suppresses the transition when leaving this screen.
		overridePendingTransition(0, 0);
	}
	
	@Override
	protected void onDestroy() {
		// Main.onDestroy receives this activity during teardown, before the map reference is
		// released.
		Main.onDestroy(this);
		// The static map would otherwise keep this screen's map view and context alive.
		map = null;
		super.onDestroy();
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		// Stores the map and enables zoom, tilt, scroll, rotate and compass, but leaves out the
		// my-location button.
		if (googleMap != null) {
			map = googleMap;
			UiSettings settings = map.getUiSettings();
			settings.setZoomControlsEnabled(true);
			settings.setZoomGesturesEnabled(true);
			settings.setTiltGesturesEnabled(true);
			settings.setScrollGesturesEnabled(true);
			settings.setRotateGesturesEnabled(true);
			settings.setCompassEnabled(true);
			settings.setMyLocationButtonEnabled(false);
			// clear() removes any earlier markers, so exactly one marker for scoreItem remains.
			map.clear();
			map.addMarker(new MarkerOptions().position(new LatLng(scoreItem.getLat(), scoreItem.getLon())).icon(BitmapDescriptorFactory.fromResource(getMapIconResource(scoreItem.getTestType()))));
			// Centers on the result's own coordinates at zoom level 17.
			CameraPosition cameraPosition = CameraPosition.fromLatLngZoom(new LatLng(scoreItem.getLat(), scoreItem.getLon()), 17);
			// With Main.tweenAnimations set, the camera glides there over 1500 ms; otherwise it
			// jumps straight to the position.
			if(Main.tweenAnimations) {
				map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 1500, null);
			} else {
				map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
			}
		}
	}
}
