/*
 * Static helpers that read device, SIM, cell, Wi-Fi, DHCP, traffic, CPU, memory and package
 * details from Android system services, kernel files and network interfaces, and return each as a
 * string or number. Many also write their value into a caller-supplied JSONObject, either under a
 * fixed numeric string key or under a key the caller names. They skip that write when the object
 * is null and print any JSONException. The class keeps no state beyond three constants that select
 * a Wi-Fi signal scale. The cell methods take a cell ID and PSC from the caller and use them to
 * pick which reported cell's signal is recorded or returned.
 */
package testinternet.speedtest.internetspeed;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.DhcpInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.content.ContextCompat;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.NeighboringCellInfo;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.http.conn.util.InetAddressUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoHelper {

    /**
     * These are values for the type argument of getWifiSignalLevel. 0 returns the raw RSSI in dBm,
     * 1 maps it through dBmToPercentage, and 2 uses the platform's 21-step level scaled by 5. Any
     * other value leaves that method's result at 0.
     */
    public final static int SIGNAL_LEVEL_DBM = 0;
    public final static int SIGNAL_LEVEL_PERCENT_1 = 1;
    public final static int SIGNAL_LEVEL_PERCENT_2 = 2;

    /**
     * On API 17 and above the runtime's processor count is returned. Older releases fall back to
     * counting per-core directories under sysfs.
     */
    public static int getNumberOfCores() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Runtime.getRuntime().availableProcessors();
        } else {
            return getNumberOfCoresOld();
        }
    }

    public static int getNumberOfCoresOld() {
        // Accepts only entries whose whole name is "cpu" followed by one or more digits. So cpu0
        // and cpu7 count, while cpufreq and cpuidle, which sit in the same directory, do not.
        class CpuCoreDirFilter implements FileFilter {
            @Override
            public boolean accept(File pathname) {
                if(Pattern.matches("cpu[0-9]+", pathname.getName()))
                    return true;

                return false;
            }
        }

        int cores;
        try {
            File dir = new File("/sys/devices/system/cpu/");
            // listFiles returns null when the directory cannot be listed. The resulting
            // NullPointerException, like any other exception here, is caught, and the count falls
            // back to 1.
            File[] files = dir.listFiles(new CpuCoreDirFilter());
            cores = files.length;
        } catch (Exception e) {
            cores=1;
        }
        return cores;
    }

    public static void getAndroidVersion(JSONObject deviceInfo) {
        if(deviceInfo!=null) {
            try {
                // Stores the release string reported by Build, such as "8.1.0", under key "38".
                // Nothing happens when deviceInfo is null.
                deviceInfo.put("38", android.os.Build.VERSION.RELEASE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    public static void getIsRoamingActive(Context context, JSONObject deviceInfo) {
        TelephonyManager telMan = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // This if has no braces, so the whole try block is its body. A null deviceInfo or a null
        // telephony service therefore skips the write. Roaming is stored as the string "1" or "0"
        // under key "39", not as a boolean.
        if(deviceInfo!=null && telMan!=null)
        try {
            boolean isRoaming = telMan.isNetworkRoaming();
            String txt = isRoaming ? "1" : "0";
            deviceInfo.put("39", txt);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("NewApi")
    public static void getRamData(Context context, JSONObject deviceInfo) {
        // Below API 16 the memory info is not read, and both values are still written under keys
        // "40" and "41" as -1.
        long freeRAMMb = -1;
        long totalRAMMb = -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);
            // Dividing by 1048576 (1024 × 1024) converts bytes to whole mebibytes, truncating
            // toward zero. The value written under "40" is total minus available. For example,
            // 3000 MB total with 1000 MB available stores 2000.
            long availableMegs = mi.availMem / 1048576L;
            totalRAMMb = mi.totalMem / 1048576L;
            freeRAMMb = totalRAMMb - availableMegs;
        }

        if (deviceInfo != null) {
            try {
                deviceInfo.put("40", freeRAMMb);
                deviceInfo.put("41", totalRAMMb);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }



    public static int getSignalLevel(SignalStrength signalStrength) {
        Integer sl = -1;
        try {
            // Every public method of SignalStrength named getLevel is invoked on the argument with
            // no parameters. If several exist the last one scanned wins, and if none exists the
            // result stays -1. A reflection failure ends the scan and keeps whatever value had
            // been set before it.
            for (Method s : SignalStrength.class.getMethods()) {
                sl = s.getName().equals("getLevel") ? (Integer) s.invoke(signalStrength) : sl;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sl;
    }


    public static int getSignalStrengthDbm(SignalStrength signalStrength) {
        // Same reflective scan as getSignalLevel, but for getDbm. The default here is 99 when no
        // such method is found or invoking it fails first.
        Integer sl = 99;
        try {
            for (Method s : SignalStrength.class.getMethods()) {
                sl = s.getName().equals("getDbm") ? (Integer) s.invoke(signalStrength) : sl;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sl;
    }

    public static int getSignalAsuLevel(SignalStrength signalStrength) {
        // Same scan for getAsuLevel, again defaulting to 99. ASUToPercentage treats 99 or more as
        // unknown, so this default passes through as -1 there.
        Integer sl = 99;
        try {
            for (Method s : SignalStrength.class.getMethods()) {
                sl = s.getName().equals("getAsuLevel") ? (Integer) s.invoke(signalStrength) : sl;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sl;
    }

    public static String getMSISDN(Context context) {
        TelephonyManager tMgr = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // A null or empty line number yields "". Otherwise the telephony service is queried again
        // and that second reading is returned. A null telephony service throws
        // NullPointerException to the caller.
        String mPhoneNumber = tMgr.getLine1Number();
        String data = "";
        if (!TextUtils.isEmpty(mPhoneNumber)) {
            data = tMgr.getLine1Number();
        }
        return data;
    }

    public static String getICCID(Context context) {
        TelephonyManager tMgr = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Same pattern for the SIM serial number: a null or empty value yields "", and nothing is
        // written to any JSON object.
        String iCCID = tMgr.getSimSerialNumber();
        String data = "";
        if (!TextUtils.isEmpty(iCCID)) {
            data = tMgr.getSimSerialNumber();
        }
        return data;
    }


    public static String getIMEI(Context context, JSONObject deviceInfo) {
        TelephonyManager tMgr = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Key "1" is written in both branches, holding the device ID or "" when it is unavailable.
        // So whenever deviceInfo is non-null the key is present after this call, and a caller can
        // tell "missing" from "not collected" only by its empty value.
        String mPhoneNumber = tMgr.getDeviceId();
        String data = "";
        if (!TextUtils.isEmpty(mPhoneNumber)) {
            data = tMgr.getDeviceId();
            if (deviceInfo != null) {
                try {
                    deviceInfo.put("1", String.valueOf(data));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (deviceInfo != null) {
                try {
                    deviceInfo.put("1", String.valueOf(data));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return data;
    }

    public static String getDeviceSoftwareVersion(Context context) {
        TelephonyManager info = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A null or empty software version yields "". Nothing is stored in JSON by this method.
        String version = info.getDeviceSoftwareVersion();
        String data = "";
        if (!TextUtils.isEmpty(version)) {
            data = info.getDeviceSoftwareVersion();
        }
        return data;
    }

    public static String getIMSI(Context context, JSONObject deviceInfo) {

        TelephonyManager tMgr = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Like getIMEI, key "2" is written in both branches whenever deviceInfo is non-null,
        // holding the subscriber ID or "".
        String subscriberId = tMgr.getSubscriberId();
        String data = "";
        if (!TextUtils.isEmpty(subscriberId)) {
            data = tMgr.getSubscriberId();
            if (deviceInfo != null) {
                try {
                    deviceInfo.put("2", String.valueOf(data));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } else {
            if (deviceInfo != null) {
                try {
                    deviceInfo.put("2", String.valueOf(data));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return data;
    }

    public static String getSimOperatorName(Context context, JSONObject deviceInfo) {

        TelephonyManager tMgr = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Key "3" receives the SIM operator name, or "" when the platform reports none. The
        // returned value matches what was stored.
        String simOpName = tMgr.getSimOperatorName();
        String data = "";
        if (!TextUtils.isEmpty(simOpName)) {
            data = tMgr.getSimOperatorName();

            if (deviceInfo != null) {
                try {
                    deviceInfo.put("3", String.valueOf(data));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (deviceInfo != null) {
                try {
                    deviceInfo.put("3", String.valueOf(data));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return data;
    }

    public static String getSimOperator(Context context, JSONObject deviceInfo) {

        TelephonyManager tMgr = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Key "4" receives the SIM operator code, or "". In the first branch the if has no braces,
        // so its body is only the try statement that follows.
        String simOp = tMgr.getSimOperator();

        String data = "";
        if (!TextUtils.isEmpty(simOp)) {
            data = tMgr.getSimOperator();
            if (deviceInfo != null)
                try {
                    deviceInfo.put("4", String.valueOf(data));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
        } else {
            if (deviceInfo != null) {
                try {
                    deviceInfo.put("4", String.valueOf(data));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return data;
    }

    public static String getSimCountryISO(Context context, JSONObject deviceInfo) {

        TelephonyManager tMgr = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Key "5" receives the SIM country ISO code, or "" when it is empty or null.
        String simOpCountryISO = tMgr.getSimCountryIso();
        String data = "";
        if (!TextUtils.isEmpty(simOpCountryISO)) {
            data = tMgr.getSimCountryIso();
            if (deviceInfo != null) {
                try {
                    deviceInfo.put("5", String.valueOf(data));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (deviceInfo != null) {
                try {
                    deviceInfo.put("5", String.valueOf(data));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return data;
    }


    public static String getNetworkOperatorName(Context context, JSONObject deviceInfo) {

        TelephonyManager tMgr = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Key "6" receives the registered network operator's name, or "". This can differ from the
        // SIM operator under key "3", for example while roaming.
        String networkOpName = tMgr.getNetworkOperatorName();
        String data = "";
        if (!TextUtils.isEmpty(networkOpName)) {
            data = tMgr.getNetworkOperatorName();
            if (deviceInfo != null) {
                try {
                    deviceInfo.put("6", String.valueOf(data));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (deviceInfo != null) {
                try {
                    deviceInfo.put("6", String.valueOf(data));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }


        return data;
    }

    public static String getNetworkOperator(Context context, JSONObject deviceInfo) {

        TelephonyManager tMgr = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Key "7" receives the network operator code as reported by the telephony service, or "".
        String networkOp = tMgr.getNetworkOperator();
        String data = "";
        if (!TextUtils.isEmpty(networkOp)) {
            data = tMgr.getNetworkOperator();
            if (deviceInfo != null) {
                try {
                    deviceInfo.put("7", String.valueOf(data));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (deviceInfo != null) {
                try {
                    deviceInfo.put("7", String.valueOf(data));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return data;
    }

    public static String getNetworkCountryISO(Context context, JSONObject deviceInfo) {

        TelephonyManager tMgr = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Key "8" receives the network country ISO code, or "". getCcode reads the same value but
        // falls back to the locale language instead.
        String networkOpCountryISO = tMgr.getNetworkCountryIso();
        String data = "";

        if (!TextUtils.isEmpty(networkOpCountryISO)) {
            data = tMgr.getNetworkCountryIso();

            if (deviceInfo != null) {
                try {
                    deviceInfo.put("8", String.valueOf(data));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (deviceInfo != null) {
                try {
                    deviceInfo.put("8", String.valueOf(data));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return data;
    }


    public static String getPhoneType(Context context) {
        TelephonyManager tMgr = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String phoneType = "";
        // Any phone type not listed below leaves the result as "".
        switch (tMgr.getPhoneType()) {
            case TelephonyManager.PHONE_TYPE_NONE:
                phoneType = "NONE";
                break;
            case TelephonyManager.PHONE_TYPE_GSM:
                phoneType = "GSM";
                break;
            case TelephonyManager.PHONE_TYPE_CDMA:
                phoneType = "CDMA";
                break;
            case TelephonyManager.PHONE_TYPE_SIP:
                phoneType = "SIP";
                break;
        }
        return phoneType;
    }


    public static boolean isRoamingActive(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Unlike getIsRoamingActive, this returns the boolean directly and writes nothing. A null
        // telephony service throws NullPointerException.
        return telephonyManager.isNetworkRoaming();
    }

    public static String getDataState(Context context) {
        TelephonyManager tMgr = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String dataState = "";
        // The labels come from string resources, so they follow the device language. Any state
        // code not listed returns "".
        switch (tMgr.getDataState()) {
            case TelephonyManager.DATA_DISCONNECTED:
                dataState = context.getResources().getString(R.string.disconnectedTxt);
                break;
            case TelephonyManager.DATA_CONNECTING:
                dataState = context.getResources().getString(R.string.connectingTxt);
                break;
            case TelephonyManager.DATA_CONNECTED:
                dataState = context.getResources().getString(R.string.connectedTxt);
                break;
            case TelephonyManager.DATA_SUSPENDED:
                dataState = context.getResources().getString(R.string.suspendedTxt);
                break;
        }


        return dataState;
    }

    public static String getCallState(Context context) {
        TelephonyManager tMgr = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String callState = "";
        // Any call state not listed returns "".
        switch (tMgr.getCallState()) {
            case TelephonyManager.CALL_STATE_IDLE:
                callState = "IDLE";
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                callState = "RINGING";
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                callState = "OFFHOOK";
                break;
        }
        return callState;
    }

    public static String getDataActivity(Context context) {
        TelephonyManager tMgr = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String dataActivity = "";
        // Any activity value not listed returns "".
        switch (tMgr.getDataActivity()) {
            case TelephonyManager.DATA_ACTIVITY_NONE:
                dataActivity = "NONE";
                break;
            case TelephonyManager.DATA_ACTIVITY_IN:
                dataActivity = "IN";
                break;
            case TelephonyManager.DATA_ACTIVITY_OUT:
                dataActivity = "OUT";
                break;
            case TelephonyManager.DATA_ACTIVITY_INOUT:
                dataActivity = "INOUT";
                break;
            case TelephonyManager.DATA_ACTIVITY_DORMANT:
                dataActivity = "DORMANT";
                break;
        }
        return dataActivity;
    }


    public static void getTrafficStats(JSONObject deviceInfo) {
        // TrafficStats counters are cumulative since boot. Each one reports
        // TrafficStats.UNSUPPORTED (-1) when the device cannot provide it.
        long sendInBytes = TrafficStats.getMobileTxBytes();
        long receivedInBytes = TrafficStats.getMobileRxBytes();

        long totalSendInBytes = TrafficStats.getTotalTxBytes();
        long totalReceivedInBytes = TrafficStats.getTotalRxBytes();

        // The block runs when any one of the four counters differs from UNSUPPORTED, and all four
        // are then used as they stand.
        if (sendInBytes != TrafficStats.UNSUPPORTED || receivedInBytes != TrafficStats.UNSUPPORTED
                || totalSendInBytes != TrafficStats.UNSUPPORTED || totalReceivedInBytes != TrafficStats.UNSUPPORTED) {

            // Wi-Fi traffic is derived as total minus mobile. For example, 5,000,000 bytes
            // received in total with 2,000,000 over mobile gives 3,000,000 Wi-Fi bytes received.
            long wifiBytesReceived = totalReceivedInBytes - receivedInBytes;
            long wifiBytesSent = totalSendInBytes - sendInBytes;
            if (deviceInfo != null) {
                try {
                    // Keys "9" to "14" hold, in order: total received, total sent, Wi-Fi received,
                    // Wi-Fi sent, mobile received and mobile sent, all in bytes.
                    deviceInfo.put("9", totalReceivedInBytes);
                    deviceInfo.put("10", totalSendInBytes);
                    deviceInfo.put("11", wifiBytesReceived);
                    deviceInfo.put("12", wifiBytesSent);
                    deviceInfo.put("13", receivedInBytes);
                    deviceInfo.put("14", sendInBytes);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static String getWlanDownload() {
        long sendInBytes = TrafficStats.getMobileTxBytes();
        long receivedInBytes = TrafficStats.getMobileRxBytes();

        long totalSendInBytes = TrafficStats.getTotalTxBytes();
        long totalReceivedInBytes = TrafficStats.getTotalRxBytes();

        // Both start at -1. If every counter is UNSUPPORTED, the result below becomes
        // Math.round(-0.001) = 0 and the method returns "0 kB".
        long wifiBytesReceived = -1;
        long wifiBytesSent = -1;

        if (sendInBytes != TrafficStats.UNSUPPORTED || receivedInBytes != TrafficStats.UNSUPPORTED
                || totalSendInBytes != TrafficStats.UNSUPPORTED || totalReceivedInBytes != TrafficStats.UNSUPPORTED) {

            wifiBytesReceived = totalReceivedInBytes - receivedInBytes;
            wifiBytesSent = totalSendInBytes - sendInBytes;

        }
        // Divides by 1000, not 1024, and rounds to the nearest whole number. So 3,000,000 bytes
        // gives "3000 kB" and 1,499 bytes gives "1 kB".
        return String.valueOf(Math.round(wifiBytesReceived / 1000.0)) + " kB";
    }

    /**
     * Same derivation as getWlanDownload, returning the sent side instead of the received side.
     */
    public static String getWlanUpload() {
        long sendInBytes = TrafficStats.getMobileTxBytes();
        long receivedInBytes = TrafficStats.getMobileRxBytes();

        long totalSendInBytes = TrafficStats.getTotalTxBytes();
        long totalReceivedInBytes = TrafficStats.getTotalRxBytes();

        long wifiBytesReceived = -1;
        long wifiBytesSent = -1;

        if (sendInBytes != TrafficStats.UNSUPPORTED || receivedInBytes != TrafficStats.UNSUPPORTED
                || totalSendInBytes != TrafficStats.UNSUPPORTED || totalReceivedInBytes != TrafficStats.UNSUPPORTED) {

            wifiBytesReceived = totalReceivedInBytes - receivedInBytes;
            wifiBytesSent = totalSendInBytes - sendInBytes;

        }
        return String.valueOf(Math.round(wifiBytesSent / 1000.0)) + " kB";
    }

    /**
     * Mobile bytes received since boot, rounded to kB the same way. An UNSUPPORTED value of -1
     * shows as "0 kB".
     */
    public static String getMobileDownload() {
        long receivedInBytes = TrafficStats.getMobileRxBytes();

        return String.valueOf(Math.round(receivedInBytes / 1000.0)) + " kB";
    }

    /**
     * Mobile bytes sent since boot, with the same kB rounding and the same "0 kB" result for
     * UNSUPPORTED.
     */
    public static String getMobileUpload() {
        long sendInBytes = TrafficStats.getMobileTxBytes();

        return String.valueOf(Math.round(sendInBytes / 1000.0)) + " kB";
    }


    /**
     * Builds a display fragment in which each field starts with "<br>", such as "<br>LAC:
     * 123<br>CID: 4567<br>PSC: 89". It also writes the serving cell's fields to keys "15", "16"
     * and "45". A phone that is neither GSM nor CDMA, or a null cell location, gives "" and writes
     * nothing.
     */
    public static String getCellInfo(Context context, JSONObject deviceInfo, int settingsCellId, int settingsCellPsc) {

        String data = "";
        TelephonyManager tMgr = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String lac = "";
        String cid = "";
        String loc = "";
        if (tMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {

            // The cell location is cast according to the reported phone type: a GsmCellLocation
            // here and a CdmaCellLocation below.
            GsmCellLocation cl = (GsmCellLocation) tMgr.getCellLocation();
            if (cl != null) {
                lac = Integer.toString(cl.getLac());
                loc += "<br>LAC: " + lac;
                cid = Integer.toString(cl.getCid());
                loc += "<br>CID: " + cid;
                String psc = Integer.toString(cl.getPsc());
                loc += "<br>PSC: " + psc;
                settingsCellId = cl.getCid();
                settingsCellPsc = cl.getPsc();
                if (deviceInfo != null) {
                    try {
                    // For GSM, key "15" holds the LAC, "16" the CID and "45" the PSC, all as
                    // numbers.
                    deviceInfo.put("15", cl.getLac());
                    deviceInfo.put("16", cl.getCid());
                    deviceInfo.put("45", settingsCellPsc);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

        } else if (tMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
            // For CDMA the same keys hold different data. Key "15" is a string of base station
            // latitude and longitude separated by a space, "16" is the base station ID, and "45"
            // is always 0.
            CdmaCellLocation cl = (CdmaCellLocation) tMgr.getCellLocation();
            if (cl != null) {
                cid = Integer.toString(cl.getBaseStationId());
                loc += "<br>BS ID: " + cid;
                String id = Integer.toString(cl.getNetworkId());
                loc += "<br>NET ID: " + id;
                lac = Integer.toString(cl.getSystemId());
                loc += "<br>SYS ID: " + lac;
                settingsCellId = cl.getBaseStationId();
                if (deviceInfo != null)
                    try {
                        deviceInfo.put("15", cl.getBaseStationLatitude() + " " + cl.getBaseStationLongitude());
                        deviceInfo.put("16", cl.getBaseStationId());
                        deviceInfo.put("45", 0);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
            }

        }

        data = loc;
        return data;
    }


    /**
     * Lists neighbouring cells one per line, numbered from 1, for example "1) CID: 4567 | LAC: 123
     * | NET_TYPE: 3 | PSC: 89 | RSSI: 12". It returns "" when the platform gives no list or an
     * empty one.
     */
    public static String getMoreCellInfo(Context context, JSONObject deviceInfo, int settingsCellId, int settingsCellPsc) {
        String data = "";
        String ncid = "";
        TelephonyManager tMgr = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        List<NeighboringCellInfo> neighboringList = tMgr.getNeighboringCellInfo();
        if (neighboringList != null && !neighboringList.isEmpty()) {
            int i = 1;
            for (NeighboringCellInfo cell : neighboringList) {
                ncid += Integer.toString(i) + ") "
                        + "CID: " + Integer.toString(cell.getCid());

                ncid += " | LAC: " + Integer.toString(cell.getLac());
                ncid += " | NET_TYPE: " + Integer.toString(cell.getNetworkType());
                ncid += " | PSC: " + Integer.toString(cell.getPsc());
                ncid += " | RSSI: " + Integer.toString(cell.getRssi()) + "\n";


                // A neighbour matches when either its CID equals settingsCellId or its PSC equals
                // settingsCellPsc. Each match overwrites keys "17" (RSSI) and "46" (PSC), so the
                // last matching neighbour in list order is what remains.
                if (deviceInfo != null && (settingsCellId == cell.getCid() || settingsCellPsc == cell.getPsc() )) {
                    try {
                        deviceInfo.put("17", cell.getRssi());
                        deviceInfo.put("46", cell.getPsc());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                i++;
            }
        }

        data = ncid;
        return data;
    }

    /**
     * Describes every cell the platform reports, with each entry ending in a blank line. It
     * records the signal of any cell whose identity equals settingsCellId. This works only on API
     * 17 and above; older releases return "".
     */
    @SuppressLint("NewApi")
    public static String getAllCellInfo(Context context, JSONObject deviceInfo, int settingsCellId, int settingsCellPsc) {
        String data = "";
        String ncid = "";
        // This counter is shared by all branches and incremented once per list entry. That
        // includes entries of a type no branch handles, so the numbers shown in the text can skip
        // values.
        int i = 1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            TelephonyManager tMgr = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);

            // API 17+
            List<CellInfo> cellInfo = tMgr.getAllCellInfo();
            if (cellInfo != null && !cellInfo.isEmpty()) {
                for (CellInfo cellInfoItem : cellInfo) {
                    if (cellInfoItem instanceof CellInfoCdma) {

                        CellInfoCdma cellinfocdma = (CellInfoCdma) cellInfoItem;

                        // A registered cell gets a leading "*", so its entry reads "*2) TIMESTAMP:
                        // ..." instead of "2) TIMESTAMP: ...".
                        if (cellinfocdma.isRegistered()) {
                            ncid += "*";
                        }

                        ncid += Integer.toString(i) + ") "
                                + "TIMESTAMP: " + Long.toString(cellinfocdma.getTimeStamp()) + "";

                        ncid += " | BASE STATION ID: " + Integer.toString(cellinfocdma.getCellIdentity().getBasestationId());
                        ncid += " | LATITUDE: " + Integer.toString(cellinfocdma.getCellIdentity().getLatitude());
                        ncid += " | LONGITUDE: " + Integer.toString(cellinfocdma.getCellIdentity().getLongitude());
                        ncid += " | NETWORK ID: " + Integer.toString(cellinfocdma.getCellIdentity().getNetworkId());
                        ncid += " | SYSTEM ID: " + Integer.toString(cellinfocdma.getCellIdentity().getSystemId());
                        ncid += " | SIGNAL: " + String.valueOf(cellinfocdma.getCellSignalStrength().getDbm()) + " dBm " + "(ASU " + Integer.toString(cellinfocdma.getCellSignalStrength().getAsuLevel()) + ")";

                        ncid += "\n\n";

                        // CDMA cells are matched by base station ID. Keys "18" and "19" take dBm
                        // and ASU, and "20" takes the technology name. Key "47" takes the string
                        // "0", since this branch reads no PSC.
                        if (deviceInfo != null && (settingsCellId == cellinfocdma.getCellIdentity().getBasestationId())) {
                            try {
                                deviceInfo.put("18", cellinfocdma.getCellSignalStrength().getDbm());
                                deviceInfo.put("19", cellinfocdma.getCellSignalStrength().getAsuLevel());
                                deviceInfo.put("20", "cdma");
                                deviceInfo.put("47", "0");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    } else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) && cellInfoItem instanceof CellInfoWcdma) {
                        // This branch is tried only on API 18 and above, where the WCDMA cell
                        // types exist. The version test runs before the instanceof check.
                        CellInfoWcdma cellinfowcdma = (CellInfoWcdma) cellInfoItem;

                        if (cellinfowcdma.isRegistered()) {
                            ncid += "*";
                        }

                        ncid += Integer.toString(i) + ") "
                                + "TIMESTAMP: " + Long.toString(cellinfowcdma.getTimeStamp()) + "";

                        ncid += " | CID: " + Integer.toString(cellinfowcdma.getCellIdentity().getCid());
                        ncid += " | LAC: " + Integer.toString(cellinfowcdma.getCellIdentity().getLac());
                        ncid += " | MCC: " + Integer.toString(cellinfowcdma.getCellIdentity().getMcc());
                        ncid += " | MNC: " + Integer.toString(cellinfowcdma.getCellIdentity().getMnc());
                        ncid += " | PSC: " + Integer.toString(cellinfowcdma.getCellIdentity().getPsc());
                        ncid += " | SIGNAL: " + String.valueOf(cellinfowcdma.getCellSignalStrength().getDbm()) + " dBm " + "(ASU " + Integer.toString(cellinfowcdma.getCellSignalStrength().getAsuLevel()) + ")";
                        ncid += "\n\n";
                        // WCDMA cells match on CID and store the identity's PSC under "47" as a
                        // number.
                        if (deviceInfo != null && (settingsCellId == cellinfowcdma.getCellIdentity().getCid())){
                            try {
                                deviceInfo.put("18", cellinfowcdma.getCellSignalStrength().getDbm());
                                deviceInfo.put("19", cellinfowcdma.getCellSignalStrength().getAsuLevel());
                                deviceInfo.put("20", "wcdma");
                                deviceInfo.put("47", cellinfowcdma.getCellIdentity().getPsc());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (cellInfoItem instanceof CellInfoGsm) {
                        CellInfoGsm cellinfogsm = (CellInfoGsm) cellInfoItem;

                        if (cellinfogsm.isRegistered()) {
                            ncid += "*";
                        }

                        ncid += Integer.toString(i) + ") "
                                + "TIMESTAMP: " + Long.toString(cellinfogsm.getTimeStamp()) + "";
                        ncid += " | CID: " + Integer.toString(cellinfogsm.getCellIdentity().getCid());
                        ncid += " | LAC: " + Integer.toString(cellinfogsm.getCellIdentity().getLac());
                        ncid += " | MCC: " + Integer.toString(cellinfogsm.getCellIdentity().getMcc());
                        ncid += " | MNC: " + Integer.toString(cellinfogsm.getCellIdentity().getMnc());
                        ncid += " | PSC: " + Integer.toString(cellinfogsm.getCellIdentity().getPsc());
                        ncid += " | SIGNAL: " + String.valueOf(cellinfogsm.getCellSignalStrength().getDbm()) + " dBm " + "(ASU " + Integer.toString(cellinfogsm.getCellSignalStrength().getAsuLevel()) + ")";
                        ncid += "\n\n";
                        // GSM cells also match on CID, and "47" receives the identity's PSC value
                        // as a number.
                        if (deviceInfo != null && (settingsCellId == cellinfogsm.getCellIdentity().getCid())){
                            try {
                                deviceInfo.put("18", cellinfogsm.getCellSignalStrength().getDbm());
                                deviceInfo.put("19", cellinfogsm.getCellSignalStrength().getAsuLevel());
                                deviceInfo.put("20", "gsm");
                                deviceInfo.put("47", cellinfogsm.getCellIdentity().getPsc());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (cellInfoItem instanceof CellInfoLte) {
                        CellInfoLte cellinfolte = (CellInfoLte) cellInfoItem;

                        if (cellinfolte.isRegistered()) {
                            ncid += "*";
                        }

                        ncid += Integer.toString(i) + ") "
                                + "TIMESTAMP: " + Long.toString(cellinfolte.getTimeStamp()) + "";

                        ncid += " | CI: " + Integer.toString(cellinfolte.getCellIdentity().getCi());
                        ncid += " | TAC: " + Integer.toString(cellinfolte.getCellIdentity().getTac());
                        ncid += " | MCC: " + Integer.toString(cellinfolte.getCellIdentity().getMcc());
                        ncid += " | MNC: " + Integer.toString(cellinfolte.getCellIdentity().getMnc());
                        ncid += " | PCI: " + Integer.toString(cellinfolte.getCellIdentity().getPci());
                        ncid += " | SIGNAL: " + String.valueOf(cellinfolte.getCellSignalStrength().getDbm()) + " dBm " + "(ASU " + Integer.toString(cellinfolte.getCellSignalStrength().getAsuLevel()) + ")";
                        ncid += "\n\n";
                        // LTE cells match on CI, and "47" is the string "0". So "47" is a string
                        // for CDMA and LTE but a number for WCDMA and GSM. A later matching cell
                        // of any type overwrites all four keys.
                        if (deviceInfo != null && (settingsCellId == cellinfolte.getCellIdentity().getCi())){
                            try {
                                deviceInfo.put("18", cellinfolte.getCellSignalStrength().getDbm());
                                deviceInfo.put("19", cellinfolte.getCellSignalStrength().getAsuLevel());
                                deviceInfo.put("20", "lte");
                                deviceInfo.put("47", "0");

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    i++;
                }
            }
        }

        data = ncid;
        return data;
    }

    /**
     * Any exception, including a null wifiManager, results in false.
     */
    public static boolean isWifiActive(Context mContext, WifiManager wifiManager ) {
        boolean isWifiEnabled=false;
        try {
            isWifiEnabled=wifiManager.isWifiEnabled();
        }catch (Exception e)
        {
        }
        return isWifiEnabled;
    }

    public static String getWifiBSSID(Context mContext, WifiInfo connInfo) {
        String data = "";

        // connInfo must be non-null. A null or empty BSSID yields "".
        if (!TextUtils.isEmpty(connInfo.getBSSID())) {
            data = connInfo.getBSSID();
        }

        return data;
    }

    public static String getWifiSSID(Context mContext, WifiInfo connInfo) {
        String data = "";

        // The SSID is returned exactly as WifiInfo gives it. A null or empty SSID yields "".
        if (!TextUtils.isEmpty(connInfo.getSSID())) {
            data = connInfo.getSSID();
        }

        return data;
    }

    public static String getWifiMacAddress(Context mContext, WifiInfo connInfo) {
        String data = "";
        // On API 23 and above, the address is read from the wlan0 network interface instead of
        // from WifiInfo.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            data = getMacAddressMarshmallow();
        } else {
            if (!TextUtils.isEmpty(connInfo.getMacAddress())) {
                data = connInfo.getMacAddress();
            }
        }
        return data;
    }

    public static String getMacAddressMarshmallow() {

        try {
            // Only an interface named wlan0, compared ignoring case, is examined. The first one
            // found decides the result, and other interfaces are skipped.
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] macBytes = nif.getHardwareAddress();
                // An interface without a hardware address yields "". This differs from the fixed
                // string returned below when no wlan0 exists or enumeration throws.
                if (macBytes == null) {
                    return "";
                }

                StringBuilder macAddress = new StringBuilder();
                for (byte b : macBytes) {
                    // Each byte becomes two lowercase hex digits and a colon. %02x formats a
                    // negative byte as its unsigned value, so (byte) -1 prints "ff". The trailing
                    // colon is deleted next, giving for example "0a:1b:2c:3d:4e:5f".
                    macAddress.append(String.format("%02x", b) + (":"));
                }

                if (macAddress.length() > 0) {
                    macAddress.deleteCharAt(macAddress.length() - 1);
                }
                return macAddress.toString();
            }
        } catch (Exception ex) {
        }
        // Reached when no interface is named wlan0, or when any exception occurs, for example
        // Collections.list receiving a null enumeration.
        return "02:00:00:00:00:00";

    }

    public static boolean isWifiSSIDHidden(Context mContext, WifiInfo connInfo) {
        boolean data=false;

        try {
            // Any exception, such as a null connInfo, leaves the result false.
            data=connInfo.getHiddenSSID();

        }catch (Exception e)
        {
        }

        return data;
    }


    public static String getWifiSpeed(Context mContext, WifiInfo connInfo) {
        String data = "";

        // A negative link speed gives "". Otherwise the Mbps value is multiplied by 0.6f and
        // printed as a float, so 100 becomes roughly 60 and the text may show float rounding
        // digits.
        if (connInfo.getLinkSpeed() >= 0) {
            data = String.valueOf((connInfo.getLinkSpeed() * 0.6f)) + " Mbps";
        }

        return data;
    }

    public static int getWifiSpeedInt(Context mContext, WifiInfo connInfo) {

        int data = -1;

        if (connInfo.getLinkSpeed() >= 0) {
            // Multiplies by 1000, turning Mbps into kbps, so 72 becomes 72000. A negative link
            // speed returns -1.
            data = (connInfo.getLinkSpeed() * 1000);
        }

        return data;
    }

    public static String intIPToString(int address) {
        return String.format("%d.%d.%d.%d",
                (address & 0xff),
                (address >> 8 & 0xff),
                (address >> 16 & 0xff),
                (address >> 24 & 0xff));
    }

    public static String getWifiIPAddress(Context context, WifiInfo connInfo) {
        String data = "";
        try {
            // The int packs the four octets, so one whose last octet is 128 or more is negative and
            // still an address. Only Error is caught, so a null connInfo still throws
            // NullPointerException to the caller.
            data = intIPToString(connInfo.getIpAddress());
        } catch (Error err) {
        }

        return data;
    }


    public static int dBmToPercentage(int dBm) {
        // Linear scale: -100 dBm or less is 0%, -50 dBm or more is 100%
        int percentage = 0;
        if (dBm <= -100) {
            percentage = 0;
        } else if (dBm >= -50) {
            percentage = 100;
        } else {
            // Each dBm above -100 adds 2 percent. For example, -75 gives (-75 + 100) × 2 = 50, and
            // -51 gives 98.
            percentage = (dBm + 100) * 2;
        }
        return percentage;
    }

    public static int getWifiSignalLevel(Context mContext, WifiInfo connInfo, int type, JSONObject deviceInfo) {
        int data = 0;

        switch (type) {
            case SIGNAL_LEVEL_DBM:
                data = connInfo.getRssi();
                break;
            case SIGNAL_LEVEL_PERCENT_1:
                data = dBmToPercentage(connInfo.getRssi());
                break;
            case SIGNAL_LEVEL_PERCENT_2:
                // calculateSignalLevel with 21 levels returns 0 to 20. Multiplying by 5 spreads
                // that to 0 to 100 in steps of 5, so level 13 reads 65.
                data = 5 * WifiManager.calculateSignalLevel(connInfo.getRssi(), 21);
                break;
        }
        // Only the raw dBm value is stored, under key "21". The two percentage types return their
        // value without writing anything.
        if(type == SIGNAL_LEVEL_DBM && deviceInfo!=null)
        try {
           deviceInfo.put("21", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return data;
    }

    public static Integer getFrequencyFromChannel(int channel) {
        // The index is the 2.4 GHz channel number, with a 0 at index 0 so that channel 1 maps to
        // 2412 MHz and channel 14 to 2484. Channel 6 gives 2437. A channel outside 0 to 14 throws
        // IndexOutOfBoundsException.
        ArrayList<Integer> freq = new ArrayList<>(Arrays.asList(
                0, 2412, 2417, 2422, 2427,
                2432, 2437, 2442, 2447,
                2452, 2457, 2462, 2467,
                2472, 2484));
        return freq.get(channel);
    }

    public static int getChannelFromFrequency(int freq) {
        ArrayList<Integer> freqList = new ArrayList<>(Arrays.asList(
                0, 2412, 2417, 2422, 2427,
                2432, 2437, 2442, 2447,
                2452, 2457, 2462, 2467,
                2472, 2484));
        // This is the inverse lookup: 2437 returns 6, 0 returns 0, and any frequency not in the
        // list, such as a 5 GHz one, returns -1.
        return freqList.indexOf(freq);
    }

    /**
     * As in getWifiIPAddress, only Error is caught, so a null dHCPInfoObj throws
     * NullPointerException. The first DNS server is formatted by intIPToString with the same byte
     * order.
     */
    public static String getDHCPDns1(Context mContext, DhcpInfo dHCPInfoObj) {
        String data = "";
        try {
            data = intIPToString(dHCPInfoObj.dns1);
        } catch (Error err) {
        }

        return data;
    }

    public static String getDHCPDns2(Context mContext, DhcpInfo dHCPInfoObj) {
        String data = "";
        try {
            data = intIPToString(dHCPInfoObj.dns2);
        } catch (Error err) {
        }

        return data;
    }

    /**
     * Gateway address, formatted by intIPToString.
     */
    public static String getDHCPGateway(Context mContext, DhcpInfo dHCPInfoObj) {
        String data = "";
        try {
            data = intIPToString(dHCPInfoObj.gateway);
        } catch (Error err) {
        }

        return data;
    }

    /**
     * Address assigned by DHCP, in the same low-byte-first order as the other DHCP fields.
     */
    public static String getDHCPIpAddress(Context mContext, DhcpInfo dHCPInfoObj) {
        String data = "";
        try {
            data = intIPToString(dHCPInfoObj.ipAddress);
        } catch (Error err) {
        }

        return data;
    }

    public static String secondsToTimeString(int seconds) {
        // Hours are not wrapped at 24. 3725 seconds gives "01:02:05", and 90000 gives "25:00:00".
        // Minutes and seconds are what remains after removing whole hours and whole minutes.
        return String.format("%02d:%02d:%02d",
                TimeUnit.SECONDS.toHours(seconds),
                TimeUnit.SECONDS.toMinutes(seconds) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.SECONDS.toHours(seconds)),
                TimeUnit.SECONDS.toSeconds(seconds) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(seconds)));
    }

    public static String uptimeToTimeString(long uptime) {
        // Milliseconds are split into days plus the remaining hours, minutes and seconds. For
        // example, 90,061,000 ms gives "1 days 01:01:01".
        return String.format("%d days %02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toDays(uptime),
                TimeUnit.MILLISECONDS.toHours(uptime) - TimeUnit.DAYS.toHours(TimeUnit.MILLISECONDS.toDays(uptime)),
                TimeUnit.MILLISECONDS.toMinutes(uptime) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(uptime)),
                TimeUnit.MILLISECONDS.toSeconds(uptime) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(uptime)));
    }

    public static String getDHCPLeaseDuration(Context mContext, DhcpInfo dHCPInfoObj) {
        String data = "";
        try {
            // A negative duration leaves the result "". 86400 seconds gives "24:00:00".
            if (dHCPInfoObj.leaseDuration >= 0) {
                data = secondsToTimeString(dHCPInfoObj.leaseDuration);
            }
        } catch (Error err) {
        }

        return data;
    }

    public static String getDHCPNetmask(Context mContext, DhcpInfo dHCPInfoObj) {
        String data = "";
        try {
            data = intIPToString(dHCPInfoObj.netmask);
        } catch (Error err) {
        }

        return data;
    }

    /**
     * Address of the DHCP server, formatted the same way.
     */
    public static String getDHCPServerAddress(Context mContext, DhcpInfo dHCPInfoObj) {
        String data = "";
        try {
            data = intIPToString(dHCPInfoObj.serverAddress);
        } catch (Error err) {
        }

        return data;
    }

    /**
     * Returns dataIn, or "" when it is null or empty. That same value is written under id whenever
     * deviceInfo is non-null and id is non-empty, so both branches store a value.
     */
    public static String getDeviceData(String dataIn, JSONObject deviceInfo, String id) {
        String data = "";
        if (!TextUtils.isEmpty(dataIn)) {
            data = dataIn;
            if (deviceInfo != null && !TextUtils.isEmpty(id)) {
                try {
                    deviceInfo.put(id, data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (deviceInfo != null && !TextUtils.isEmpty(id)) {
                try {
                    deviceInfo.put(id, data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return data;
    }

    @SuppressLint("NewApi")
    public static String getDeviceRadio() {
        String data = "";
        String dataIn = "";
        // Passing null for deviceInfo and id means nothing is written. A null radio version
        // becomes "".
        dataIn = Build.getRadioVersion();
        data = getDeviceData(dataIn, null, null);
        return data;
    }

    public static String readCPUinfo() {
        String result = "";

        Process process = null;
        try {
            InputStream inputStream;
            // Runs cat as a child process and reads its standard output in 1024-byte chunks,
            // decoding each chunk with the platform default charset. On IOException, the text read
            // so far, possibly "", is returned.
            process = new ProcessBuilder().command("/system/bin/cat", "/proc/cpuinfo").start();
            inputStream = process.getInputStream();
            int read = 0;
            byte[] buffer = new byte[1024];
            while ((read = inputStream.read(buffer)) != -1) {
                result = result + new String(buffer, 0, read);
            }
            inputStream.close();
        } catch (final IOException e) {
            e.printStackTrace();
        } finally {
            // Destroying the process also closes its streams, whether or not the read failed.
            if (process != null) process.destroy();
        }
        return result;
    }

    public static String readCPUFrequencyMin() {
        String result = "";

        Process process = null;
        try {
            InputStream inputStream;
            // Unlike readCPUinfo, each read appends the whole 1024-byte buffer rather than just
            // the bytes read, so unread zero bytes enter result as NUL characters. The digit
            // filter below strips them.
            process = new ProcessBuilder().command("/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq").start();
            inputStream = process.getInputStream();
            int read = 0;
            byte[] buffer = new byte[1024];
            while ((read = inputStream.read(buffer)) != -1) {
                result = result + new String(buffer);
            }
            inputStream.close();
        } catch (final IOException e) {
            e.printStackTrace();
        } finally {
            // Destroying the process also closes its streams, whether or not the read failed.
            if (process != null) process.destroy();
        }

        String data = "?";
        if (!TextUtils.isEmpty(result)) {
            // Every non-digit is removed, including NULs and the newline, leaving only the number.
            // For example, a line "300000\n" gives "300000". If nothing was read, the result is
            // "?".
            data = result.replaceAll("[^\\d]", "");
        }
        return data;
    }

    public static String readCPUFrequencyCurrent() {
        String result = "";

        Process process = null;
        try {
            InputStream inputStream;
            // Same reading and digit filtering as readCPUFrequencyMin, but for the current scaling
            // frequency of cpu0 only.
            process = new ProcessBuilder().command("/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq").start();
            inputStream = process.getInputStream();
            int read = 0;
            byte[] buffer = new byte[1024];
            while ((read = inputStream.read(buffer)) != -1) {
                result = result + new String(buffer);
            }
            inputStream.close();
        } catch (final IOException e) {
            e.printStackTrace();
        } finally {
            // Destroying the process also closes its streams, whether or not the read failed.
            if (process != null) process.destroy();
        }

        String data = "?";
        if (!TextUtils.isEmpty(result)) {
            data = result.replaceAll("[^\\d]", "");
        }
        return data;
    }

    public static String readCPUFrequencyMax() {
        String result = "";

        Process process = null;
        try {
            InputStream inputStream;
            // Same reading and digit filtering, here for cpu0's maximum frequency. Other cores are
            // not consulted.
            process = new ProcessBuilder().command("/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq").start();

            inputStream = process.getInputStream();
            int read = 0;
            byte[] buffer = new byte[1024];
            while ((read = inputStream.read(buffer)) != -1) {
                result = result + new String(buffer);
            }
            inputStream.close();
        } catch (final IOException e) {
            e.printStackTrace();
        } finally {
            // Destroying the process also closes its streams, whether or not the read failed.
            if (process != null) process.destroy();
        }

        String data = "?";
        if (!TextUtils.isEmpty(result)) {
            data = result.replaceAll("[^\\d]", "");
        }
        return data;
    }

    public static float readCPUUsage() {
        float usage = 0;

        RandomAccessFile reader;
        try {
            // Only the first line of /proc/stat, the aggregate over all cores, is read.
            reader = new RandomAccessFile("/proc/stat", "r");

            String load = reader.readLine();
            // The line starts "cpu" followed by two spaces, so splitting on " +" puts the label at
            // index 0 and the counters from index 1 on. Index 4 is read as idle, and indices 1 to 3
            // and 5 to 8 are summed as busy. Only IOException is caught, so a shorter or
            // non-numeric line throws out of this method.
            String[] values = load.split(" +");
            long idle1 = Long.parseLong(values[4]);
            long cpu1 = Long.parseLong(values[1]) + Long.parseLong(values[2]) + Long.parseLong(values[3]) + Long.parseLong(values[5])
                    + Long.parseLong(values[6]) + Long.parseLong(values[7]) + Long.parseLong(values[8]);

            // Both samples come from the same line, taken 360 ms apart, and usage is the share of
            // ticks in that window spent busy. An interrupted sleep is ignored, so the second
            // sample is simply taken earlier.
            try {
                Thread.sleep(360);
            } catch (Exception e) {
            }

            // Seeking to 0 re-reads the first line, whose counters have advanced during the sleep.
            reader.seek(0);
            load = reader.readLine();
            reader.close();

            String[] values1 = load.split(" +");
            long idle2 = Long.parseLong(values1[4]);
            long cpu2 = Long.parseLong(values1[1]) + Long.parseLong(values1[2]) + Long.parseLong(values1[3]) + Long.parseLong(values1[5])
                    + Long.parseLong(values1[6]) + Long.parseLong(values1[7]);

            cpu2 += Long.parseLong(values1[8]);

            // The result is a fraction from 0 to 1, not a percentage. If busy ticks grow by 90 and
            // idle by 270, usage is 90 / (90 + 270) = 0.25. If no ticks pass between samples, the
            // float division is 0 / 0 and yields NaN.
            usage = (float) (cpu2 - cpu1) / ((cpu2 + idle2) - (cpu1 + idle1));

        } catch (IOException e) {
            e.printStackTrace();
        }

        return usage;
    }

    /**
     * Walks every address of every interface and keeps the last non-loopback IPv4 address seen, so
     * with several interfaces up the result depends on enumeration order. Any exception stops the
     * walk and keeps what was found. Key "24" is written even when the result is "".
     */
    public static String getLocalIpAddress(JSONObject deviceInfo) {
        String data = "";
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        if (InetAddressUtils.isIPv4Address(inetAddress.getHostAddress())) {
                            data = inetAddress.getHostAddress().toString();
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }

        if(deviceInfo!=null)
        try {
            deviceInfo.put("24", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    public static void addConnectionTypeNumeric(Context context, JSONObject deviceInfo) {
        if (deviceInfo != null) {
            try {
                // Key "25" receives the numeric connection type reported by ConnectionType for
                // this context.
                deviceInfo.put("25", ConnectionType.getConnectionTypeNumeric(context));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static void addSignalStrengthValue(JSONObject deviceInfo, int signalStrengthValue) {
        if (deviceInfo != null) {
            try {
                // Key "26" receives the given value unchanged. No scaling or range check is
                // applied.
                deviceInfo.put("26", signalStrengthValue);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static void addSignalStrengthASU(JSONObject deviceInfo, int settingsSignalASU) {
        if (deviceInfo != null) {
            try {
                // Key "27" receives the given ASU value unchanged.
                deviceInfo.put("27", settingsSignalASU);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Groups per-UID traffic counters of running processes into YouTube, the two Facebook apps, a
     * fixed list of browsers, and all running apps. It writes the sums to keys "28" to "35" and
     * returns a text summary.
     */
    public static String addProcsInfo(Context context, JSONObject deviceInfo) {
        String data = "";

        long youtubeRxBytes = 0;
        long youtubeTxBytes = 0;

        long facebookRxBytes = 0;
        long facebookTxBytes = 0;


        long browserRxBytes = 0;
        long browserTxBytes = 0;

        long processesRxBytes = 0;
        long processesTxBytes = 0;

        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = manager.getRunningAppProcesses();
        String youtubeId = "com.google.android.youtube";
        String facebookId = "com.facebook.katana";
        String facebookLiteId = "com.facebook.lite";

        // Process names are matched in full against these names after lowercasing both sides. So a
        // process whose name carries a ":suffix", such as a separate service process, does not
        // match.
        String[] packages = {
                "com.android.browser",              //stock Android browser
                "com.dolphin.browser.engine",                    //Dolphin browser
                "com.android.chrome",               //Chrome browser
                "mobi.mgeek.TunnyBrowser",          //Dolphin browser
                "com.dolphin.browser.zero",         //Dolphin browser Zero
                "org.mozilla.firefox",              //Firefox
                "com.opera.mini.native",            //Opera mini
                "com.opera.browser",                 //Opera
                "com.opera.mini.native.beta",       //Opera mini (Beta)
                "com.tencent.ibibo.mtt",            //QQ browser
                "com.uc.browser.en",                //UC english
                "com.yandex.browser",             //Yandex Browser
                "com.ksmobile.cb",                 //CM Browser
                "org.mozilla.firefox_beta",       //Firefox beta
                "com.apusapps.browser",           //APUS browser
                "com.baidu.browser.inter",         //Baidu browser
                "com.cloudmosa.puffinFree",       //Puffin Web Browser
                "com.mx.browser",                //MX Browser
                "com.ilegendsoft.mercury",        //Mercury Browser
                "com.sec.android.app.sbrowser"    //Samsung stock browser
        };

        Set<Integer> countedUids = new HashSet<Integer>();
        for (ActivityManager.RunningAppProcessInfo process : runningProcesses) {
            int uid = process.uid;
            // The counters are per UID, not per process, so processes sharing a UID add its count
            // to the totals once.
            long RxBytes = TrafficStats.getUidRxBytes(uid);
            long TxBytes = TrafficStats.getUidTxBytes(uid);

            // A negative counter excludes that UID from every group. Because && short-circuits,
            // countedUids.add runs only for valid counters, and it returns false for a UID already
            // added.
            if (RxBytes >= 0 && TxBytes >= 0 && countedUids.add(uid))
            {
                processesRxBytes += RxBytes;
                processesTxBytes += TxBytes;
            }

            if (process.processName.toLowerCase(Locale.getDefault()).equals(youtubeId))
            {
                if(RxBytes >= 0 && TxBytes >= 0) {
                    // YouTube's totals are assigned, so a later matching process replaces the
                    // earlier value. The Facebook and browser totals below are instead added for
                    // each matching process.
                    youtubeRxBytes = RxBytes;
                    youtubeTxBytes = TxBytes;
                }
            }

            if (process.processName.toLowerCase(Locale.getDefault()).equals(facebookId))
            {
                if(RxBytes >= 0 && TxBytes >= 0) {
                facebookRxBytes+=RxBytes;
                facebookTxBytes+=TxBytes;
                }
            }

            if (process.processName.toLowerCase(Locale.getDefault()).equals(facebookLiteId))
            {
                if(RxBytes >= 0 && TxBytes >= 0) {
                    facebookRxBytes+=RxBytes;
                    facebookTxBytes+=TxBytes;
                }
            }
            for (String packageName : packages)
            {
                if (process.processName.toLowerCase(Locale.getDefault()).equals(packageName.toLowerCase(Locale.getDefault())))
                {
                    if(RxBytes >= 0 && TxBytes >= 0) {
                        browserRxBytes+=RxBytes;
                        browserTxBytes+=TxBytes;
                    }
                }
            }
        }

        // This if has no braces, so the try is its body. With a null deviceInfo the summary text
        // is not built, and "" is returned although the totals were computed. Key pairs are 28/29
        // YouTube, 30/31 Facebook, 32/33 browsers and 34/35 all processes, each as received then
        // sent.
        if (deviceInfo != null)
        try {
                deviceInfo.put("28", youtubeRxBytes);
                deviceInfo.put("29", youtubeTxBytes);

                deviceInfo.put("30", facebookRxBytes);
                deviceInfo.put("31", facebookTxBytes);

                deviceInfo.put("32", browserRxBytes);
                deviceInfo.put("33", browserTxBytes);

                deviceInfo.put("34", processesRxBytes);
                deviceInfo.put("35", processesTxBytes);

                data = "" +
                        "TOTAL YOUTUBE RECEIVED: " + youtubeRxBytes + "\n" +
                        "TOTAL YOUTUBE SEND: " + youtubeTxBytes + "\n" +
                        "TOTAL FACEBOOK RECEIVED: " + facebookRxBytes + "\n" +
                        "TOTAL FACEBOOK SEND: " + facebookTxBytes + "\n" +
                        "TOTAL BROWSERS RECEIVED: " + browserRxBytes + "\n" +
                        "TOTAL BROWSERS SEND: " + browserTxBytes + "\n" +
                        "TOTAL PROCESSES RECEIVED: " + processesRxBytes + "\n" +
                        "TOTAL PROCESSES SEND: " + processesTxBytes + "\n";

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return data;
    }

    public static int ASUToPercentage(int asu, Context context) {
        int dbmValue = 0;
        // An ASU of 99 or more is treated as unknown and returns -1.
        if (asu >= 99) {
            // Unknown
            dbmValue = -1;
        } else {
                // LTE returns asu + 3 unscaled, so 40 gives 43. UMTS readings above 31 are scaled
                // against 95 after adding 5, so 50 gives round(55 / 95 × 100) = 58. Everything
                // else is scaled against 31: 15 gives round(48.39) = 48, and 31 gives 100.
                int networkType = ConnectionType.getConnectionTypeMobileOnly(context);
                if (networkType == TelephonyManager.NETWORK_TYPE_LTE) {
                    dbmValue = asu + 3;
                } else if(networkType == TelephonyManager.NETWORK_TYPE_UMTS && asu > 31) {
                    dbmValue = (int)Math.round( (asu + 5) / 95.0 * 100);
                } else {
                    dbmValue = (int)Math.round(asu * 100.0 / 31.0);
                }
        }
        return dbmValue;
    }


    public static String getAdvertisingID(Context context) {
        String advertId = "";
        try {
            // The Play services client throws when called on the main thread or when Play services
            // is unavailable. Every such exception is swallowed and "" is returned.
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            advertId = adInfo.getId();
        }catch (Exception e)
        {
        }

        return advertId;
    }

    public static String getInstalledApps(Context context) {
        String installedApps = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                // Flags 0 requests no extra package details. Only packages whose application lacks
                // FLAG_SYSTEM are kept, each followed by a comma.
                List<PackageInfo> apps = packageManager.getInstalledPackages(0);
                for (int i = 0; i < apps.size(); i++) {
                    PackageInfo packageInfoTmp = apps.get(i);
                    if ((packageInfoTmp.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) { //ignore the system apps
                        installedApps += packageInfoTmp.applicationInfo.packageName + ",";
                    }
                }
            }
        } catch (Exception e) {
            installedApps = "";
        }

        // Removes the trailing comma, so "a.b,c.d," becomes "a.b,c.d". Any exception during
        // listing resets the result to "", which this step leaves unchanged.
        if (!TextUtils.isEmpty(installedApps) && installedApps.length() >= 2) {
            installedApps = installedApps.substring(0, installedApps.length() - 1);
        }
        return installedApps;
    }

    /**
     * Same as getSimOperatorName, except the caller chooses the JSON key. The key is written with
     * the name or "" whenever deviceInfo is non-null.
     */
    public static String getSimOperatorNameCustomMiscIndex(Context context, JSONObject deviceInfo, String index) {

        TelephonyManager tMgr = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String simOpName = tMgr.getSimOperatorName();
        String data = "";
        if (!TextUtils.isEmpty(simOpName)) {
            data = tMgr.getSimOperatorName();

            if (deviceInfo != null) {
                try {
                    deviceInfo.put(index, String.valueOf(data));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (deviceInfo != null) {
                try {
                    deviceInfo.put(index, String.valueOf(data));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return data;
    }

    /**
     * Same as getNetworkOperatorName, with the JSON key supplied by the caller.
     */
    public static String getNetworkOperatorNameCustomMiscIndex(Context context, JSONObject deviceInfo, String index) {

        TelephonyManager tMgr = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String networkOpName = tMgr.getNetworkOperatorName();
        String data = "";
        if (!TextUtils.isEmpty(networkOpName)) {
            data = tMgr.getNetworkOperatorName();
            if (deviceInfo != null) {
                try {
                    deviceInfo.put(index, String.valueOf(data));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (deviceInfo != null) {
                try {
                    deviceInfo.put(index, String.valueOf(data));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }


        return data;
    }

    /**
     * Same as getAndroidVersion, storing the release string under the caller's key instead of
     * "38".
     */
    public static void getAndroidVersionCustomMiscIndex(JSONObject deviceInfo , String index) {
        if(deviceInfo!=null) {
            try {
                deviceInfo.put(index, android.os.Build.VERSION.RELEASE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    public static int getVersionNumber(Context context) {
        int deviceOS = 0;
        try {
            // If the package lookup fails, deviceOS stays 0 and the result is 1. Otherwise the
            // version code is multiplied by ten and 1 is added, so 42 gives 421.
            deviceOS = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;

        } catch (PackageManager.NameNotFoundException nnfe) {

        }
        return (deviceOS * 10 + 1);
    }

    public static String getPackageVersionCode(Context context) {
        String packageVersionCode = "0";
        try {
            // Returns the version code as decimal text, or "0" if the lookup fails.
            packageVersionCode = Integer.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode).toString();

        } catch (PackageManager.NameNotFoundException nnfe) {

        }
        return packageVersionCode;
    }

    public static int getPackageVersionCodeInt(Context context) {
        int packageVersionCode = 0;
        try {
            // Returns the version code as an int, or 0 if the lookup fails.
            packageVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;

        } catch (PackageManager.NameNotFoundException nnfe) {

        }
        return packageVersionCode;
    }

    public static String getVersionNumberString(Context context) {
        String packageVersion = "-";
        try {
            // Returns the version name as declared by the package, or "-" if the lookup fails.
            packageVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException nnfe) {

        }
        return packageVersion;
    }

    public static String getCcode(Context context) {
        String ccode = "unknown";

        TelephonyManager tMgr = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String simOpCountryISO = tMgr.getNetworkCountryIso();

        // Prefers the network country ISO code. When that is empty, it falls back to the default
        // locale's language code, which names a language rather than a country. "unknown" is
        // returned only when both are empty.
        if (!TextUtils.isEmpty(simOpCountryISO)) {
            ccode = tMgr.getNetworkCountryIso();
        } else {
            if (!TextUtils.isEmpty(Locale.getDefault().getLanguage()))
                ccode = Locale.getDefault().getLanguage();

        }
        return ccode;
    }

    /**
     * For GSM, returns the LAC as a decimal string. For CDMA, returns latitude and longitude
     * separated by a space. Other phone types or a null location return "".
     */
    public static String getCellLocation(Context context, int settingsCellId, int settingsCellPsc) {
        String data = "";
        TelephonyManager tMgr = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String loc = "";
        if (tMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {

            GsmCellLocation cl = (GsmCellLocation) tMgr.getCellLocation();
            if (cl != null) {
                loc += Integer.toString(cl.getLac());
                settingsCellId = cl.getCid();
                settingsCellPsc = cl.getPsc();

            }

        } else if (tMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
            CdmaCellLocation cl = (CdmaCellLocation) tMgr.getCellLocation();
            if (cl != null) {
                loc = cl.getBaseStationLatitude() + " " + cl.getBaseStationLongitude();
                settingsCellId = cl.getBaseStationId();

            }

        }
        data = loc;
        return data;
    }

    /**
     * Returns the GSM CID or the CDMA base station ID as a decimal string. Other phone types or a
     * null location return "".
     */
    public static String getCellID(Context context, int settingsCellId, int settingsCellPsc) {
        String data = "";
        TelephonyManager tMgr = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String loc = "";
        if (tMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {

            GsmCellLocation cl = (GsmCellLocation) tMgr.getCellLocation();
            if (cl != null) {
                loc += Integer.toString(cl.getCid());
                settingsCellId = cl.getCid();
                settingsCellPsc = cl.getPsc();

            }

        } else if (tMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
            CdmaCellLocation cl = (CdmaCellLocation) tMgr.getCellLocation();
            if (cl != null) {
                loc += Integer.toString(cl.getBaseStationId());
                settingsCellId = cl.getBaseStationId();

            }

        }
        data = loc;
        return data;
    }


    /**
     * Returns the RSSI of the last neighbouring cell whose CID equals cellId or whose PSC equals
     * cellPsc, as a decimal string. It returns "" when no neighbour matches or no list is
     * available.
     */
    public static String getRssiLowAccuracy(Context context, int cellId, int cellPsc) {
        String data = "";
        String rssi = "";
        TelephonyManager tMgr = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        List<NeighboringCellInfo> neighboringList = tMgr.getNeighboringCellInfo();
        if (neighboringList != null && !neighboringList.isEmpty()) {
            for (NeighboringCellInfo cell : neighboringList) {

                if (cellId == cell.getCid() || cellPsc == cell.getPsc()) {
                    rssi = Integer.valueOf(cell.getRssi()).toString();
                }
            }
        }
        data = rssi;
        return data;
    }

    /**
     * signalOrAsu selects the field: 0 for dBm, 1 for ASU level, 2 for the technology name, and ""
     * for other values. Cells match by base station ID for CDMA, CID for WCDMA and GSM, and CI for
     * LTE. Each match overwrites data, so the last matching cell wins. Below API 17 the result is
     * "".
     */
    @SuppressLint("NewApi")
    public static String getCellInfoValue(Context context, int cellId, int cellPsc, int signalOrAsu) {
        String data = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            TelephonyManager tMgr = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);

            // API 17+
            List<CellInfo> cellInfo = tMgr.getAllCellInfo();
            if (cellInfo != null && !cellInfo.isEmpty()) {
                for (CellInfo cellInfoItem : cellInfo) {
                    if (cellInfoItem instanceof CellInfoCdma) {

                        CellInfoCdma cellinfocdma = (CellInfoCdma) cellInfoItem;

                        if (cellId == cellinfocdma.getCellIdentity().getBasestationId()) {
                            switch (signalOrAsu)
                            {
                                case 0:
                                    data = Integer.valueOf(cellinfocdma.getCellSignalStrength().getDbm()).toString();
                                    break;
                                case 1:
                                    data = Integer.valueOf(cellinfocdma.getCellSignalStrength().getAsuLevel()).toString();
                                    break;
                                case 2:
                                    data = "cdma";
                                    break;
                                default:
                                    data = "";
                                    break;
                            }
                        }

                    } else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) && cellInfoItem instanceof CellInfoWcdma) {
                        // As in getAllCellInfo, WCDMA cells are considered only on API 18 and
                        // above.
                        CellInfoWcdma cellinfowcdma = (CellInfoWcdma) cellInfoItem;
                        if (cellId == cellinfowcdma.getCellIdentity().getCid()) {
                            switch (signalOrAsu)
                            {
                                case 0:
                                    data = Integer.valueOf(cellinfowcdma.getCellSignalStrength().getDbm()).toString();
                                    break;
                                case 1:
                                    data = Integer.valueOf(cellinfowcdma.getCellSignalStrength().getAsuLevel()).toString();
                                    break;
                                case 2:
                                    data = "wcdma";
                                    break;
                                default:
                                    data = "";
                                    break;
                            }

                        }
                    } else if (cellInfoItem instanceof CellInfoGsm) {
                        CellInfoGsm cellinfogsm = (CellInfoGsm) cellInfoItem;
                        if (cellId == cellinfogsm.getCellIdentity().getCid()) {
                            switch (signalOrAsu)
                            {
                                case 0:
                                    data = Integer.valueOf(cellinfogsm.getCellSignalStrength().getDbm()).toString();
                                    break;
                                case 1:
                                    data = Integer.valueOf(cellinfogsm.getCellSignalStrength().getAsuLevel()).toString();
                                    break;
                                case 2:
                                    data = "gsm";
                                    break;
                                default:
                                    data = "";
                                    break;
                            }

                        }
                    } else if (cellInfoItem instanceof CellInfoLte) {
                        CellInfoLte cellinfolte = (CellInfoLte) cellInfoItem;
                        if (cellId == cellinfolte.getCellIdentity().getCi()) {
                            switch (signalOrAsu)
                            {
                                case 0:
                                    data = Integer.valueOf(cellinfolte.getCellSignalStrength().getDbm()).toString();
                                    break;
                                case 1:
                                    data = Integer.valueOf(cellinfolte.getCellSignalStrength().getAsuLevel()).toString();
                                    break;
                                case 2:
                                    data = "lte";
                                    break;
                                default:
                                    data = "";
                                    break;
                            }
                        }
                    }
                }
            }
        }
        return data;
    }


    public static boolean isInteractive(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // && binds tighter than ||, so the expression uses isInteractive on API 20 and above and
        // isScreenOn below. Short-circuiting ensures only the call for the running release is
        // made.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH && powerManager.isInteractive() || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH && powerManager.isScreenOn();
    }

    public static String getPackageName(Context context) {
        String packageName = "";
        try {
            // Looks up this context's own package and returns the name recorded for it, or "" if
            // the lookup fails.
            packageName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
        } catch (PackageManager.NameNotFoundException nnfe) {

        }
        return packageName;
    }

    public static String getImeiMD5(Context context)
    {
        String hashedMd5Imei = "";
        // Without READ_PHONE_STATE granted, the device ID is never read and "" is returned. An
        // empty ID also yields "". Otherwise the ID is passed to ResourceUtils.md5 and its result
        // returned.
        if( ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED ) {
            TelephonyManager telMan = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = telMan.getDeviceId();
            if (!TextUtils.isEmpty(imei))
                hashedMd5Imei = ResourceUtils.md5(imei);
        }
        return hashedMd5Imei;
    }

}
