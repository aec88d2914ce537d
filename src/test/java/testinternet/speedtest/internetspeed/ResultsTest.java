/*
 * Exercises the results tab. Each test writes rows straight to the database through DbAdapter,
 * sets the order, direction and list-or-map preferences, builds Main and taps the results menu
 * button. The tests cover list order, opening one result's details and sharing and deleting it,
 * map markers for rows with a valid position, an empty list, and the GPS panel when no row has a
 * position. Each test starts with an empty database, which withNoResultTheListIsEmpty relies on.
 */
package testinternet.speedtest.internetspeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ResultsTest {

    /**
     * Only download, time, ISP and position vary. The other stored fields are fixed. Latitude 91
     * and longitude 181 lie outside the valid ranges of ±90 and ±180, which the map tests treat as
     * a row with no position.
     */
    private static void save(double download, double lat, double lon, String time, String isp) {
        DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication()).open();
        db.insertData("7", Double.toString(download), "900", "25", "9000", "5", "9000", "5", "10", time, "11",
                "home", "10.0.0.1", isp, "Org Ltd", lat, lon, true, false, "server", 1000, 2000, "");
        db.close();
    }

    private static ActivityController<Main> openResults(String ord, String sort, boolean list) {
        RuntimeEnvironment.getApplication().getSharedPreferences(Main.MY_PREFS, Context.MODE_PRIVATE).edit()
                .putString("ord", ord).putString("sort", sort).putBoolean("showListResults", list).commit();
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        main.get().findViewById(R.id.wynikiMenuBtn).performClick();
        // Eight rounds give work posted by the results tab time to land before the caller reads
        // its views.
        MainLooper.idle(8);
        return main;
    }

    private static ListView list(ActivityController<Main> main) {
        // Reads from whatever activity the tab host has current, not from a stored reference.
        return (ListView) main.get().getCurrentActivity().findViewById(R.id.scoresList);
    }

    @Test
    public void listFollowsOrderAndOneResultOpensAndIsDeleted() {
        // a ';' in a text field must not shift the stored fields
        save(5000, 52.2, 21.0, "2026-01-01 10:00:00", "Fast;ISP");
        // Under download DESC, this 8000 row comes first even though it is saved second. Position
        // 1 is therefore the 5000 row that is tapped below.
        save(8000, 91, 181, "2026-01-02 10:00:00", "Slow ISP");
        ActivityController<Main> main = openResults("download", "DESC", true);
        ResultsActivity results = (ResultsActivity) main.get().getCurrentActivity();
        ListView list = list(main);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(8000, ((ScoresListItem) list.getAdapter().getItem(0)).getDownloadSpeed(), 0);
        assertEquals(5000, ((ScoresListItem) list.getAdapter().getItem(1)).getDownloadSpeed(), 0);

        list.performItemClick(null, 1, 1);
        Intent details = shadowOf(results).getNextStartedActivity();
        assertEquals(ScoreInfoActivity.class.getName(), details.getComponent().getClassName());
        // Robolectric only records startActivity, so the details screen is built by hand from the
        // captured intent.
        ScoreInfoActivity info = Robolectric.buildActivity(ScoreInfoActivity.class, details).setup().get();
        MainLooper.idle(8);
        assertEquals("2026-01-01 10:00:00", ((TextView) info.findViewById(R.id.result_info_date_txt)).getText().toString());
        // The ISP text comes back with ',' in place of ';'.
        assertTrue(((TextView) info.findViewById(R.id.result_info_data_txt)).getText().toString().contains("Fast,ISP"));
        assertEquals(View.VISIBLE, info.findViewById(R.id.result_info_map_panel).getVisibility());
        GoogleMap map = mapOf(info, R.id.result_info_map);
        assertEquals(1, map.getMarkers().size());
        assertEquals(52.2, map.getMarkers().get(0).getPosition().latitude, 1e-9);

        info.findViewById(R.id.result_info_share_btn).performClick();
        Intent chooser = shadowOf(info).getNextStartedActivity();
        // The shared text must contain '/7', the value written as the first stored field in save.
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("/7"));

        info.findViewById(R.id.result_info_remove_btn).performClick();
        // The remove button only sets the result code. The test hands that code to the results
        // activity itself, as the framework would after the details screen finishes.
        assertEquals(ScoreInfoActivity.RESULT_DELETE, shadowOf(info).getResultCode());
        shadowOf(results).receiveResult(details, ScoreInfoActivity.RESULT_DELETE, new Intent());
        // Main's pause and resume reach the results tab through the tab manager. After that, the
        // list must hold only the 8000 row.
        main.pause().resume();
        MainLooper.idle(8);
        assertEquals(1, list(main).getAdapter().getCount());
        assertEquals(8000, ((ScoresListItem) list(main).getAdapter().getItem(0)).getDownloadSpeed(), 0);
    }

    @Test
    public void mapModeShowsAMarkerForEachResultWithAPosition() {
        save(5000, 52.2, 21.0, "2026-01-01 10:00:00", "A");
        save(6000, 50.1, 19.9, "2026-01-03 10:00:00", "B");
        // Three rows, one with the out-of-range position, so only two markers are expected.
        save(8000, 91, 181, "2026-01-02 10:00:00", "C");
        ActivityController<Main> main = openResults("time", "DESC", false);
        ResultsActivity results = (ResultsActivity) main.get().getCurrentActivity();
        MainLooper.idle(8);
        assertEquals(View.VISIBLE, results.findViewById(R.id.scoresMapPanel).getVisibility());
        GoogleMap map = mapOf(results, R.id.scoresMap);
        // The camera is moved between the two valid positions (latitude 51 lies between 50.1 and
        // 52.2, longitude 20.5 between 19.9 and 21.0) at zoom 14. Markers are counted after the
        // map settles.
        map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(
                com.google.android.gms.maps.model.CameraPosition.fromLatLngZoom(new com.google.android.gms.maps.model.LatLng(51, 20.5), 14)));
        MainLooper.idle(8);
        assertEquals(2, map.getMarkers().size());
    }

    @Test
    public void withNoResultTheListIsEmpty() {
        ActivityController<Main> main = openResults("time", "DESC", true);
        assertEquals(0, list(main).getAdapter().getCount());
    }

    @Test
    public void withoutAnyPositionMapModeShowsTheGpsPanel() {
        save(8000, 91, 181, "2026-01-02 10:00:00", "C");
        ActivityController<Main> main = openResults("time", "DESC", false);
        MainLooper.idle(8);
        ResultsActivity results = (ResultsActivity) main.get().getCurrentActivity();
        assertEquals(View.GONE, results.findViewById(R.id.scoresMapPanel).getVisibility());
        assertEquals(View.VISIBLE, results.findViewById(R.id.scoresGPSPanel).getVisibility());
        assertFalse(((TextView) results.findViewById(R.id.scoresGPSTxt)).getText().toString().isEmpty());
    }

    /**
     * getMapAsync delivers the map through a callback on the main looper. The one-element array
     * carries it out of the lambda, and idle(8) runs the callback. The result is null if the
     * callback never fires.
     */
    static GoogleMap mapOf(android.support.v4.app.FragmentActivity activity, int fragmentId) {
        SupportMapFragment fragment = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(fragmentId);
        assertNotNull(fragment);
        final GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(googleMap -> map[0] = googleMap);
        MainLooper.idle(8);
        return map[0];
    }
}
