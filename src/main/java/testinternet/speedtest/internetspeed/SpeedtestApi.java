package testinternet.speedtest.internetspeed;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls to the app's API server. Each call blocks, so it runs off the main thread; a call that
 * fails returns null, except where noted.
 */
public class SpeedtestApi {

    public static final String PRIMARY_API_ADDRESS = "http://api.netprobe.example";
    private static final int TIMEOUT_MS = 10000;

    /** True for a non-empty string of decimal digits only (so "-1" is not numeric). */
    public static boolean isNumeric(String text) {
        if (text == null || text.isEmpty()) return false;
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isDigit(text.charAt(i))) return false;
        }
        return true;
    }

    /** Closes a test connection, and with it its streams; a socket that fails to close is left as it is. */
    static void closeQuietly(Socket socket) {
        try {
            if (socket != null) socket.close();
        } catch (IOException e) {
            // nothing more can be done with it
        }
    }

    /** The caller's public address as the API server sees it. */
    public static String getIPFromMainAPI(String apiAddress) {
        String ip = request(apiAddress + "/ip", null);
        return ip == null ? null : ip.trim();
    }

    /** The user's id on success, "-1" for a wrong login or password, null without an answer. */
    public static String doMobileLogin(String login, String password) {
        String reply = request(PRIMARY_API_ADDRESS + "/login", "login=" + encode(login) + "&password=" + encode(password));
        return reply == null ? null : reply.trim();
    }

    /**
     * The averages of submitted results inside the given area, as the API's JSON array of
     * points, or "error" when there is no answer.
     */
    public static String getPointsForMapAndroid(double minLongitude, double maxLongitude, double minLatitude, double maxLatitude, double zoom) {
        String reply = request(String.format(Locale.US, "%s/points?minlon=%f&maxlon=%f&minlat=%f&maxlat=%f&zoom=%f",
                PRIMARY_API_ADDRESS, minLongitude, maxLongitude, minLatitude, maxLatitude, zoom), null);
        return reply == null ? "error" : reply;
    }

    /**
     * Submits a result. The reply holds the server's test ids (test_id, test_id_pl), the averages
     * for the result's country (avg_download, avg_upload, country_name) and what the server sees
     * of the caller (ip, isp, org); null without an answer.
     */
    public static JSONObject sendTestResult(double download, double upload, long ping, int testType, String network,
                                            double lat, double lon, boolean socket, boolean interfaceMeasurement, String server) {
        String form = String.format(Locale.US, "download=%.2f&upload=%.2f&ping=%d&type=%d&lat=%f&lon=%f&socket=%d&interface=%d",
                download, upload, ping, testType, lat, lon, socket ? 1 : 0, interfaceMeasurement ? 1 : 0)
                + "&network=" + encode(network) + "&server=" + encode(server);
        return parseObject(request(PRIMARY_API_ADDRESS + "/result", form));
    }

    /**
     * Fetches the init data and stores what the app reads from it: socket timeout, tester
     * (bhv_*) and background test (bg_*) settings, config version and the user servers.
     */
    public static boolean loadInitData(Context context) {
        String raw = request(PRIMARY_API_ADDRESS + "/init", null);
        JSONObject init = parseObject(raw);
        if (init == null) return false;
        SettingsUtils.setInitData(context, raw);
        SettingsUtils.setSocketTimeout(context, (float) init.optDouble("socket_timeout", SettingsUtils.getSocketTimeout(context)));
        SettingsUtils.setConfigVersion(context, init.optInt("config_version", SettingsUtils.getConfigVersion(context)));
        SettingsUtils.setBhvGps(context, init.optInt("bhv_gps", SettingsUtils.getBhvGps(context)));
        SettingsUtils.setBhvSend(context, init.optInt("bhv_send", SettingsUtils.getBhvSend(context)));
        SettingsUtils.setBgInterval(context, init.optInt("bg_interval", SettingsUtils.getBgInterval(context)));
        SettingsUtils.setBgNetType(context, init.optInt("bg_net_type", SettingsUtils.getBgNetType(context)));
        SettingsUtils.setBgDayStart(context, init.optInt("bg_day_start", SettingsUtils.getBgDayStart(context)));
        SettingsUtils.setBgDayStop(context, init.optInt("bg_day_stop", SettingsUtils.getBgDayStop(context)));
        SettingsUtils.setBgState(context, init.optInt("bg_state", SettingsUtils.getBgState(context)));
        JSONArray servers = init.optJSONArray("servers");
        if (servers != null) SettingsUtils.setUserServersData(context, servers.toString());
        return true;
    }

    /** Sends the stored tester items (JSON arrays of GPS and mesh samples); true when the API took them. */
    public static boolean sendTesterData(String gpsItems, String meshItems) {
        return request(PRIMARY_API_ADDRESS + "/tester", "gps=" + encode(gpsItems) + "&mesh=" + encode(meshItems)) != null;
    }

    private static JSONObject parseObject(String text) {
        if (text == null) return null;
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** GET when form is null, else a POST of the form; the body on status 200, else null. */
    static String request(String address, String form) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (form != null) {
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(form.getBytes("UTF-8"));
                out.close();
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
            in.close();
            return body.toString("UTF-8");
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
