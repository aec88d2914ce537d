/*
 * Holds process-wide state: the application context captured in onCreate, a debug flag, and eleven
 * upload payload strings in a static array. generateSocketPackets fills the array with payloads
 * doubling in length from 1025 to 1048577 characters. getPacketSizeForIndex returns the matching
 * length for each index, and clearPackets empties the array so the next generation starts from
 * empty strings. getTracker lazily creates and caches one analytics tracker per TrackerName.
 */
package testinternet.speedtest.internetspeed;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;
import android.util.Log;

import co.valvilio.Skydive;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class SpeedTestApp extends Application {

    /**
     * Set in onCreate and null until then, so getAppContext callers must run after the application
     * is created.
     */
    private static Context appContext;
    public static int settingsUserServersTest;
    public static boolean debugMode = false;
    public static int GENERAL_TRACKER = 0;
    /**
     * After generateSocketPackets, index n holds 1024 * 2^n characters plus a newline; before
     * that, each entry is an empty string.
     */
    public static String packetsArray[] = new String[11];

    /**
     * Entries start as empty strings because generateSocketPackets appends with +=, and appending
     * to a null String would put "null" in front of each payload.
     */
    public SpeedTestApp(){
        packetsArray[0] = "";
        packetsArray[1] = "";
        packetsArray[2] = "";
        packetsArray[3] = "";
        packetsArray[4] = "";
        packetsArray[5] = "";
        packetsArray[6] = "";
        packetsArray[7] = "";
        packetsArray[8] = "";
        packetsArray[9] = "";
        packetsArray[10] = "";
        settingsUserServersTest = -1;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        //Google Ads
        MobileAds.initialize(appContext, "ca-app-pub-0000000000000000~0000000000");
        //Skydive
        Skydive.start(appContext);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs the secondary dex files before onCreate runs, so classes outside the main dex
        // can be loaded there.
        MultiDex.install(this);
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Creates a tracker the first time a name is requested and returns the cached one afterwards;
     * synchronized so two concurrent callers cannot both create a tracker for the same name.
     */
    synchronized Tracker getTracker(TrackerName trackerId) {
        if (!trackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t;
            if (trackerId == TrackerName.APP_TRACKER) {
                t = analytics.newTracker("UA-00000000-0");
            } else if (trackerId == TrackerName.GLOBAL_TRACKER) {
                t = analytics.newTracker(R.xml.global_tracker);
            } else {
                t = analytics.newTracker(R.xml.global_tracker);
            }
            trackers.put(trackerId, t);

        }
        return trackers.get(trackerId);
    }

    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER
    }

    HashMap<TrackerName, Tracker> trackers = new HashMap<TrackerName, Tracker>();


    public static void generateSocketPackets() {
        // The 8 marker characters plus 1016 fill characters make a 1024-character base block.
        String packet = "MOBILEUP";
        for(int i = 0; i < 1016; i++) {
            packet += "1";
        }

        for(int i = 0; i < 1; i++) {
            packetsArray[0] += packet;
        }

        // Each later entry is two copies of the entry before it, so the entries must be built in
        // index order: 2048, 4096, and so on up to 1048576 characters for index 10.
        for(int i = 0; i < 2; i++) {
            packetsArray[1] += packetsArray[0];
        }

        for(int i = 0; i < 2; i++) {
            packetsArray[2] += packetsArray[1];
        }

        for(int i = 0; i < 2; i++) {
            packetsArray[3] += packetsArray[2];
        }
        for(int i = 0; i < 2; i++) {
            packetsArray[4] += packetsArray[3];
        }
        for(int i = 0; i < 2; i++) {
            packetsArray[5] += packetsArray[4];
        }
        for(int i = 0; i < 2; i++) {
            packetsArray[6] += packetsArray[5];
        }
        for(int i = 0; i < 2; i++) {
            packetsArray[7] += packetsArray[6];
        }
        for(int i = 0; i < 2; i++) {
            packetsArray[8] += packetsArray[7];
        }
        for(int i = 0; i < 2; i++) {
            packetsArray[9] += packetsArray[8];
        }
        for(int i = 0; i < 2; i++) {
            packetsArray[10] += packetsArray[9];
        }

        // The trailing newline adds the one character behind the +1 in every size from
        // getPacketSizeForIndex.
        packetsArray[0] += "\n";
        packetsArray[1] += "\n";
        packetsArray[2] += "\n";
        packetsArray[3] += "\n";
        packetsArray[4] += "\n";
        packetsArray[5] += "\n";
        packetsArray[6] += "\n";
        packetsArray[7] += "\n";
        packetsArray[8] += "\n";
        packetsArray[9] += "\n";
        packetsArray[10] += "\n";

        if(SpeedTestApp.debugMode) {
            Log.e("socket upload", "socket upload packets created");
        }
    }

    /**
     * Must run between generateSocketPackets calls, since generation appends to the existing
     * strings; otherwise index 0 would become 2049 characters and no length would match
     * getPacketSizeForIndex.
     */
    public static void clearPackets() {
        packetsArray[0] = "";
        packetsArray[1] = "";
        packetsArray[2] = "";
        packetsArray[3] = "";
        packetsArray[4] = "";
        packetsArray[5] = "";
        packetsArray[6] = "";
        packetsArray[7] = "";
        packetsArray[8] = "";
        packetsArray[9] = "";
        packetsArray[10] = "";

        if(SpeedTestApp.debugMode) {
            Log.e("socket upload", "socket upload packets clear");
        }
    }

    /**
     * Returns the length of packetsArray[i] after generation without measuring it; for example,
     * index 3 gives 8 * 1024 + 1 = 8193, and any index outside 0 to 10 gives 0.
     */
    public static int getPacketSizeForIndex(int i) {
        int packetSize;
        switch(i) {
            case(0): {
                packetSize = 1024 + 1;
                break;
            }
            case(1): {
                packetSize = 1024 + 1024 + 1;
                break;
            }
            case(2): {
                packetSize = 4 * 1024 + 1;
                break;
            }
            case(3): {
                packetSize = 8 * 1024 + 1;
                break;
            }
            case(4): {
                packetSize = 16 * 1024 + 1;
                break;
            }
            case(5): {
                packetSize = 32 * 1024 + 1;
                break;
            }
            case(6): {
                packetSize = 64 * 1024 + 1;
                break;
            }
            case(7): {
                packetSize = 128 * 1024 + 1;
                break;
            }
            case(8): {
                packetSize = 256 * 1024 + 1;
                break;
            }
            case(9): {
                packetSize = 512 * 1024 + 1;
                break;
            }
            case(10): {
                packetSize = 1024 * 1024 + 1;
                break;
            }
            default: {
                packetSize = 0;
                break;
            }
        }
        return packetSize;
    }
}
