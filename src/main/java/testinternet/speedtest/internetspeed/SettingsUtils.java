/*
 * Static accessors read and write single settings and queued records in three SharedPreferences
 * files. Each getter returns a fixed default when its key is absent. Each setter writes one key
 * through Editor.commit(), which saves synchronously and returns whether the write reached
 * storage. addGPSItem and addMeshItem build on the JSON getter and setter pairs: they load the
 * stored JSON array text, append one object, and write the whole array back, so the stored string
 * grows by one entry for each accepted item.
 */
package testinternet.speedtest.internetspeed;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state of its own. Every method opens its preferences file by name on each call, and the
 * framework returns the same cached instance for a name within a process, so a value written by
 * one method is seen by the next read of that key.
 */
public class SettingsUtils {

    /**
     * Maps the boolean animationCbx to one of exactly two results: 100 when it is true or absent
     * (the default is true), and 500 when it is false. This class has no setter for animationCbx.
     */
    public static int getTestsMonitorFrequency(Context con) {
        SharedPreferences prefs = con.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
        boolean strEnteredVal = prefs.getBoolean("animationCbx", true);
        if (strEnteredVal) {
            return 100;
        } else {
            return 500;
        }
    }

    /**
     * Falls back to the string "-1", not null or an empty string, when tests_server has never been
     * written.
     */
    public static String getTestsServer(Context con) {
        SharedPreferences prefs = con.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
        return prefs.getString("tests_server", "-1");
    }

    /**
     * Replaces any earlier tests_server value and returns commit()'s result, which is true only
     * when the change was written to storage; the other setters follow the same pattern for their
     * own keys.
     */
    public static boolean setTestsServer(Context con, String value) {
        SharedPreferences prefs = con.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("tests_server", value);
        return edit.commit();
    }

    /**
     * Returns 3 when voteinterval has never been stored; the setter below stores any int without
     * range checks.
     */
    public static int getVoteInterval(Context con) {
        SharedPreferences prefs = con.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
        return prefs.getInt("voteinterval", 3);
    }

    public static boolean setVoteInterval(Context con, int value) {
        SharedPreferences prefs = con.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("voteinterval", value);
        return edit.commit();
    }

    /**
     * Stored as a float, with a default of 1f; reading the key through another typed getter would
     * not return this value.
     */
    public static float getSocketTimeout(Context con) {
        SharedPreferences prefs = con.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
        return prefs.getFloat("sockettimeout", 1f);
    }

    public static boolean setSocketTimeout(Context con, float value) {
        SharedPreferences prefs = con.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putFloat("sockettimeout", value);
        return edit.commit();
    }

    /**
     * Defaults to 1 when no config_version has been stored, so a fresh install reads 1 rather than
     * 0.
     */
    public static int getConfigVersion(Context con) {
        SharedPreferences prefs = con.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
        return prefs.getInt("config_version", 1);
    }

    public static boolean setConfigVersion(Context con, int value) {
        SharedPreferences prefs = con.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("config_version", value);
        return edit.commit();
    }

    /**
     * Uses a second preferences file, separate from myPrefs, that also holds the queued GPS and
     * mesh JSON and other run timestamps; it returns 0 when never set, which is lower than any
     * positive timestamp.
     */
    public static long getLastSendTimestamp(Context con) {
        SharedPreferences prefs = con.getSharedPreferences("arbor_prefs", Context.MODE_MULTI_PROCESS);
        return prefs.getLong("last_send_timestamp", 0);
    }

    public static boolean setLastSendTimestamp(Context con, long value) {
        SharedPreferences prefs = con.getSharedPreferences("arbor_prefs", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong("last_send_timestamp", value);
        return edit.commit();
    }

    /**
     * Returns an empty string when nothing is queued; addGPSItem treats that empty string as an
     * empty array.
     */
    public static String getGpsItemsJSON(Context con) {
        SharedPreferences prefs = con.getSharedPreferences("arbor_prefs", Context.MODE_MULTI_PROCESS);
        return prefs.getString("gps_items_json", "");
    }

    public static boolean setGpsItemsJSON(Context con, String value) {
        SharedPreferences prefs = con.getSharedPreferences("arbor_prefs", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("gps_items_json", value);
        return edit.commit();
    }

    /**
     * Appends one item to the JSON array stored under gps_items_json. It starts from an empty
     * array when nothing is stored and parses the stored text otherwise, then writes the grown
     * array back through setGpsItemsJSON. Any exception is swallowed, so the item is dropped and
     * the stored string stays as it was. Exceptions include a parse failure when the stored text
     * is not a JSON array, and a null gdi, which fails at getIpAddress inside the try.
     */
    public static void addGPSItem(Context con, GPSDataItem gdi) {
        String tmpGpsItemsJSON = getGpsItemsJSON(con);
        try {
            JSONArray tmpArray = new JSONArray();
            if (!TextUtils.isEmpty(tmpGpsItemsJSON)) {
                tmpArray = new JSONArray(tmpGpsItemsJSON);
            }

            // An item is stored only when every check passes: the IP address is non-empty, the
            // latitude is not 91 and the longitude is not 181 (both outside the valid coordinate
            // ranges), and the timestamp is above 0. If any check fails, the array is not written
            // back.
            if ((tmpArray != null) && (!TextUtils.isEmpty(gdi.getIpAddress())) && (gdi.getLatitude() != 91) && (gdi.getLongitude() != 181) && (gdi.getTimestamp() > 0)) {
                JSONObject obj = new JSONObject();
                // Keys are the strings "0" to "5", in the order timestamp, IP address, latitude,
                // longitude, accuracy and fresh IP string; anything that reads this array must use
                // the same keys. Example: a second accepted item turns [{...}] into [{...},{...}].
                obj.put("0", gdi.getTimestamp());
                obj.put("1", gdi.getIpAddress());
                obj.put("2", gdi.getLatitude());
                obj.put("3", gdi.getLongitude());
                obj.put("4", gdi.getLocationAccuracy());
                obj.put("5", gdi.getFreshIPString());

                tmpArray.put(obj);
                // The whole array is rewritten on every add, and the boolean result of the commit
                // is not checked, so a failed write loses the item without telling the caller.
                setGpsItemsJSON(con, tmpArray.toString());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Default 10 when bhv_gps is absent; like the other int setters, setBhvGps stores any value
     * unchecked.
     */
    public static int getBhvGps(Context con) {
        SharedPreferences prefs = con.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
        return prefs.getInt("bhv_gps", 10);
    }

    public static boolean setBhvGps(Context con, int value) {
        SharedPreferences prefs = con.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("bhv_gps", value);
        return edit.commit();
    }

    /**
     * Default 1440 when bhv_send is absent.
     */
    public static int getBhvSend(Context con) {
        SharedPreferences prefs = con.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
        return prefs.getInt("bhv_send", 1440);
    }

    public static boolean setBhvSend(Context con, int value) {
        SharedPreferences prefs = con.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("bhv_send", value);
        return edit.commit();
    }

    /**
     * Returns 0 until setTesterServiceLastRun has stored a value in the second file.
     */
    public static long getTesterServiceLastRun(Context con) {
        SharedPreferences prefs = con.getSharedPreferences("arbor_prefs", Context.MODE_MULTI_PROCESS);
        return prefs.getLong("tester_service_last_run", 0);
    }

    public static boolean setTesterServiceLastRun(Context con, long value) {
        SharedPreferences prefs = con.getSharedPreferences("arbor_prefs", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong("tester_service_last_run", value);
        return edit.commit();
    }

    /**
     * Returns an empty string, not null, when no IP has been stored.
     */
    public static String getLastIP(Context con) {
        SharedPreferences prefs = con.getSharedPreferences("arbor_prefs", Context.MODE_MULTI_PROCESS);
        return prefs.getString("last_ip", "");
    }

    public static boolean setLastIP(Context con, String value) {
        SharedPreferences prefs = con.getSharedPreferences("arbor_prefs", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("last_ip", value);
        return edit.commit();
    }

    /**
     * This reads myPrefs with MODE_PRIVATE while most myPrefs accessors pass MODE_MULTI_PROCESS.
     * The file name and key are the same either way, so within one process a value written through
     * either mode is read back here.
     */
    public static int getTestsCounter(Context con) {
        SharedPreferences prefs = con.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        return prefs.getInt("testsCounter", 0);
    }

    public static boolean setTestsCounter(Context con, int value) {
        SharedPreferences prefs = con.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("testsCounter", value);
        return edit.commit();
    }

    /**
     * Default 0 for smart_ads_remove; smart_ads_first below uses the same default.
     */
    public static int getSmartAdsRemove(Context con) {
        SharedPreferences prefs = con.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
        return prefs.getInt("smart_ads_remove", 0);
    }

    public static boolean setSmartAdsRemove(Context con, int value) {
        SharedPreferences prefs = con.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("smart_ads_remove", value);
        return edit.commit();
    }

    public static int getSmartAdsFirst(Context con) {
        SharedPreferences prefs = con.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
        return prefs.getInt("smart_ads_first", 0);
    }

    public static boolean setSmartAdsFirst(Context con, int value) {
        SharedPreferences prefs = con.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("smart_ads_first", value);
        return edit.commit();
    }

    /**
     * Returns false until setVoteAndRemoveClicked stores true.
     */
    public static boolean getVoteAndRemoveClicked(Context con) {
        SharedPreferences prefs = con.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        return prefs.getBoolean("vote_and_remove_clicked", false);
    }

    public static boolean setVoteAndRemoveClicked(Context con, boolean clicked) {
        SharedPreferences prefs = con.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("vote_and_remove_clicked", clicked);
        return edit.commit();
    }

    /**
     * Holds a raw string that this class never parses; the default is an empty string.
     */
    public static String getInitData(Context con) {
        SharedPreferences prefs = con.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
        return prefs.getString("init_data", "");
    }

    public static boolean setInitData(Context con, String value) {
        SharedPreferences prefs = con.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("init_data", value);
        return edit.commit();
    }

    /**
     * Same pattern as init_data: an unparsed string with an empty default.
     */
    public static String getUserServersData(Context con) {
        SharedPreferences prefs = con.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
        return prefs.getString("user_servers_data", "");
    }

    public static boolean setUserServersData(Context con, String value) {
        SharedPreferences prefs = con.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("user_servers_data", value);
        return edit.commit();
    }

    /**
     * Reads sentStatisticsCbx, which is true when the key has never been written; this class has
     * no setter for it.
     */
    public static boolean getSentStats(Context con) {
        SharedPreferences prefs = con.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
        return prefs.getBoolean("sentStatisticsCbx", true);
    }

    /**
     * Kept in the second file next to the mesh queue; the default is 0.
     */
    public static long getLastSendMeshTimestamp(Context con) {
        SharedPreferences prefs = con.getSharedPreferences("arbor_prefs", Context.MODE_MULTI_PROCESS);
        return prefs.getLong("last_send_mesh_timestamp", 0);
    }

    public static boolean setLastSendMeshTimestamp(Context con, long value) {
        SharedPreferences prefs = con.getSharedPreferences("arbor_prefs", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong("last_send_mesh_timestamp", value);
        return edit.commit();
    }

    /**
     * Returns an empty string when no mesh item is queued, which addMeshItem treats as an empty
     * array.
     */
    public static String getMeshJSON(Context con) {
        SharedPreferences prefs = con.getSharedPreferences("arbor_prefs", Context.MODE_MULTI_PROCESS);
        return prefs.getString("mesh_json", "");
    }

    public static boolean setMeshJSON(Context con, String value) {
        SharedPreferences prefs = con.getSharedPreferences("arbor_prefs", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("mesh_json", value);
        return edit.commit();
    }

    /**
     * Uses the same append-and-rewrite flow as addGPSItem, but against mesh_json. It applies the
     * same checks on IP address, latitude, longitude and timestamp, and it drops the item silently
     * on any exception, including a null mdi.
     */
    public static void addMeshItem(Context con, MeshDataItem mdi) {
        String tmpMeshJSON = getMeshJSON(con);
        try {
            JSONArray tmpArray = new JSONArray();
            if (!TextUtils.isEmpty(tmpMeshJSON)) {
                tmpArray = new JSONArray(tmpMeshJSON);
            }

            if ((tmpArray != null) && (!TextUtils.isEmpty(mdi.getIpAddress())) && (mdi.getLatitude() != 91) && (mdi.getLongitude() != 181) && (mdi.getTimestamp() > 0)) {
                JSONObject obj = new JSONObject();
                // The first five values use keys "100" to "104", and the rest use the numeric keys
                // below. JSONObject.put with a null value removes the key instead of storing it,
                // so any field whose getter returns a null object is simply absent from that
                // entry.
                obj.put("100", mdi.getTimestamp());
                obj.put("101", mdi.getIpAddress());
                obj.put("102", mdi.getLatitude());
                obj.put("103", mdi.getLongitude());
                obj.put("104", mdi.getLocationAccuracy());
                obj.put("6", mdi.getNetworkOperatorName());
                obj.put("7", mdi.getNetworkOperator());
                obj.put("8", mdi.getNetworkCountryISO());
                obj.put("15", mdi.getCellLocation());
                obj.put("16", mdi.getCellID());
                obj.put("17", mdi.getRssiLowAccuracy());
                obj.put("18", mdi.getRssiHighAccuracyValue());
                obj.put("19", mdi.getRssiHighAccuracyAsu());
                obj.put("20", mdi.getRssiCellType());
                obj.put("25", mdi.getConnectionType());
                obj.put("26", mdi.getSignalStrengthValue());
                obj.put("27", mdi.getSignalStrengthAsu());
                obj.put("51", mdi.getConnectionTypeMobile());
                obj.put("39", mdi.getIsRoamingActive());
                obj.put("53", mdi.getLocationCache());
                obj.put("54", mdi.getLocationProvider());
                obj.put("55", mdi.getIpAddressV6());
                obj.put("58", mdi.getWifiFrequency());
                obj.put("59", mdi.getWifiSpeed());

                // The object goes to the end of the array, so entries keep the order in which they
                // were added.
                tmpArray.put(obj);

                // Rewrites the whole array; the commit result is ignored here as well.
                setMeshJSON(con, tmpArray.toString());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Read and written with MODE_PRIVATE; the value is an empty string when nothing has been
     * stored.
     */
    public static String getLoginData(Context con) {
        SharedPreferences prefs = con.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        return prefs.getString("login_preference", "");
    }

    public static boolean setLoginData(Context con, String value) {
        SharedPreferences prefs = con.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("login_preference", value);
        return edit.commit();
    }

    /**
     * Stored as a string, and the default is the string "0", not an int.
     */
    public static String getTestMethod(Context con) {
        SharedPreferences prefs = con.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
        return prefs.getString("test_method", "0");
    }

    /**
     * Returns true when optimize_data has never been written; this class has no setter for it.
     */
    public static boolean getOptimizeData(Context con) {
        SharedPreferences prefs = con.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
        return prefs.getBoolean("optimize_data", true);
    }

    /**
     * 5 * 24 * 60 * 60 evaluates to 432000, so the stored interval is counted in seconds.
     */
    public static int getBgInterval(Context con) {
        SharedPreferences prefs = con.getSharedPreferences("bg_test_prefs", Context.MODE_MULTI_PROCESS);
        return prefs.getInt("bg_interval", 5 * 24 * 60 * 60); //5 days
    }

    public static boolean setBgInterval(Context con, int value) {
        SharedPreferences prefs = con.getSharedPreferences("bg_test_prefs", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("bg_interval", value);
        return edit.commit();
    }

    /**
     * The default net type is 1; setBgNetType stores any int without checking it.
     */
    public static int getBgNetType(Context con) {
        SharedPreferences prefs = con.getSharedPreferences("bg_test_prefs", Context.MODE_MULTI_PROCESS);
        return prefs.getInt("bg_net_type", 1);
    }

    public static boolean setBgNetType(Context con, int value) {
        SharedPreferences prefs = con.getSharedPreferences("bg_test_prefs", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("bg_net_type", value);
        return edit.commit();
    }

    /**
     * Returns 8 when unset; nothing here checks that the start value stays below the stop value.
     */
    public static int getBgDayStart(Context con) {
        SharedPreferences prefs = con.getSharedPreferences("bg_test_prefs", Context.MODE_MULTI_PROCESS);
        return prefs.getInt("bg_day_start", 8);
    }

    public static boolean setBgDayStart(Context con, int value) {
        SharedPreferences prefs = con.getSharedPreferences("bg_test_prefs", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("bg_day_start", value);
        return edit.commit();
    }

    /**
     * Returns 22 when unset; setBgDayStop stores any int, including one below the start value.
     */
    public static int getBgDayStop(Context con) {
        SharedPreferences prefs = con.getSharedPreferences("bg_test_prefs", Context.MODE_MULTI_PROCESS);
        return prefs.getInt("bg_day_stop", 22);
    }

    public static boolean setBgDayStop(Context con, int value) {
        SharedPreferences prefs = con.getSharedPreferences("bg_test_prefs", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("bg_day_stop", value);
        return edit.commit();
    }

    /**
     * The default state is 1 when bg_state is absent.
     */
    public static int getBgState(Context con) {
        SharedPreferences prefs = con.getSharedPreferences("bg_test_prefs", Context.MODE_MULTI_PROCESS);
        return prefs.getInt("bg_state", 1);
    }

    public static boolean setBgState(Context con, int value) {
        SharedPreferences prefs = con.getSharedPreferences("bg_test_prefs", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("bg_state", value);
        return edit.commit();
    }

    /**
     * Kept in the background-test file, not in the second file used by the other last-run
     * timestamps; the default is 0.
     */
    public static long getBackgroundTestLastRun(Context con) {
        SharedPreferences prefs = con.getSharedPreferences("bg_test_prefs", Context.MODE_MULTI_PROCESS);
        return prefs.getLong("background_test_last_run", 0);
    }

    public static boolean setBackgroundTestLastRun(Context con, long value) {
        SharedPreferences prefs = con.getSharedPreferences("bg_test_prefs", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong("background_test_last_run", value);
        return edit.commit();
    }

    //CROWD testing
    public static boolean getCrowdTesting(Context con) {
        // Returns true when crowd_testing is absent; this class has no setter for it.
        SharedPreferences prefs = con.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
        return prefs.getBoolean("crowd_testing", true);
    }

    /**
     * A flag in the background-test file that defaults to false; opening with MODE_MULTI_PROCESS
     * asks the framework to reload the file when another process has changed it.
     */
    public static boolean getAppIsWorking(Context con) {
        SharedPreferences prefs = con.getSharedPreferences("bg_test_prefs", Context.MODE_MULTI_PROCESS);
        return prefs.getBoolean("app_is_working", false);
    }

    public static boolean setAppIsWorking(Context con, boolean value) {
        SharedPreferences prefs = con.getSharedPreferences("bg_test_prefs", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("app_is_working", value);
        return edit.commit();
    }

    /**
     * Returns false until setShouldReloadInit stores true.
     */
    public static boolean getShouldReloadInit(Context con) {
        SharedPreferences prefs = con.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        return prefs.getBoolean("should_reload_init", false);
    }

    public static boolean setShouldReloadInit(Context con, boolean value) {
        SharedPreferences prefs = con.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("should_reload_init", value);
        return edit.commit();
    }

    /**
     * Defaults to 120 when menuadinterval has never been stored.
     */
    public static int getMenuAdInterval(Context con) {
        SharedPreferences prefs = con.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        return prefs.getInt("menuadinterval", 120);
    }

    public static boolean setMenuAdInterval(Context con, int value) {
        SharedPreferences prefs = con.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("menuadinterval", value);
        return edit.commit();
    }

    /**
     * Returns 0 when nothing has been recorded, which is lower than any positive timestamp.
     */
    public static long getInterstitialLastShow(Context con) {
        SharedPreferences prefs = con.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        return prefs.getLong("interstitial_last_show", 0);
    }

    public static boolean setInterstitialLastShow(Context con, long value) {
        SharedPreferences prefs = con.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong("interstitial_last_show", value);
        return edit.commit();
    }

    /**
     * Defaults to false, so a fresh install reads the dialog as not shown.
     */
    public static boolean getPrivacyPolicyDialogShown(Context con) {
        SharedPreferences prefs = con.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        return prefs.getBoolean("privacy_policy_dialog_shown", false);
    }

    public static boolean setPrivacyPolicyDialogShown(Context con, boolean status) {
        SharedPreferences prefs = con.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("privacy_policy_dialog_shown", status);
        return edit.commit();
    }

    /**
     * Defaults to 1 when policy_window is absent; setPolicyWindow stores any int.
     */
    public static int getPolicyWindow(Context con) {
        SharedPreferences prefs = con.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        return prefs.getInt("policy_window", 1);
    }

    public static boolean setPolicyWindow(Context con, int status) {
        SharedPreferences prefs = con.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("policy_window", status);
        return edit.commit();
    }

}
