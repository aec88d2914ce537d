/*
 * Reads the active network from ConnectivityManager and reduces it to a 0 to 3 type code, a mobile
 * subtype name, or the raw telephony subtype. Every query goes through connectedNetwork, so an
 * active network that is not yet connected counts as none.
 */
package testinternet.speedtest.internetspeed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * The active connection. Types: 0 none, 1 Wi-Fi or any other non-mobile network, 2 mobile below
 * LTE, 3 mobile LTE or faster. Test types put the signal level in front: 10 * level + type.
 */
public class ConnectionType {

    public static final int NONE = 0;
    public static final int WLAN = 1;
    public static final int MOBILE = 2;
    public static final int MOBILE_FAST = 3;

    /** The active network while it is connected, else null. */
    private static NetworkInfo connectedNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A missing service and a missing active network both count as not connected.
        return info != null && info.isConnected() ? info : null;
    }

    public static boolean isConnected(Context context) {
        return connectedNetwork(context) != null;
    }

    public static int getConnectionType(Context context) {
        NetworkInfo info = connectedNetwork(context);
        if (info == null) return NONE;
        // Anything not TYPE_MOBILE, such as Ethernet, is reported as WLAN.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) return WLAN;
        // The comparison is numeric: LTE is 13, so any subtype numbered 13 or higher, for example
        // HSPA+ (15) or GSM (16), is MOBILE_FAST, while HSPA (10) is MOBILE.
        return info.getSubtype() >= TelephonyManager.NETWORK_TYPE_LTE ? MOBILE_FAST : MOBILE;
    }

    /** The mobile network's name (such as LTE or HSPA), or "" when the connection is not mobile. */
    public static String getConnectionTypeString(Context context) {
        NetworkInfo info = connectedNetwork(context);
        if (info == null || info.getType() != ConnectivityManager.TYPE_MOBILE) return "";
        String name = info.getSubtypeName();
        // A null subtype name becomes an empty string, the same as the non-mobile case.
        return name == null ? "" : name;
    }

    /** The connection type as its digits, for the device data sent with a result. */
    public static String getConnectionTypeNumeric(Context context) {
        // An LTE connection gives "3", and no connection gives "0".
        return Integer.toString(getConnectionType(context));
    }

    /** The TelephonyManager network type of a mobile connection, or NETWORK_TYPE_UNKNOWN. */
    public static int getConnectionTypeMobileOnly(Context context) {
        NetworkInfo info = connectedNetwork(context);
        if (info == null || info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return TelephonyManager.NETWORK_TYPE_UNKNOWN;
        }
        // The raw subtype, for example 13 (NETWORK_TYPE_LTE) on LTE, with no grouping into the 0
        // to 3 codes.
        return info.getSubtype();
    }
}
