/*
 * Holds one immutable map point for marker clustering: its position plus the test data shown for
 * it (type, time, network, ping, download and upload). All of it is set once in the constructor
 * and only read back through getters.
 */
package testinternet.speedtest.internetspeed;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class ResultsMapItem implements ClusterItem {
    private final LatLng position;
    private final int type;
    private final String time;
    private final String network;
    private final long ping;
    private final double download;
    private final double upload;

    public ResultsMapItem(double lat, double lng, int type, String time, String network, long ping, double download, double upload){
        // The coordinates are wrapped in a LatLng once here, so getPosition returns the same
        // object on every call.
        this.position = new LatLng(lat, lng);
        this.type = type;
        this.time = time;
        this.network = network;
        this.ping = ping;
        this.download = download;
        this.upload = upload;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    public int getType(){
        return type;
    }
    public String getTime(){
        return time;
    }
    public String getNetwork(){
        return network;
    }
    public long getPing(){
        return ping;
    }
    /**
     * A stored ping of exactly 3001 displays as "> 3000"; every other value, including larger
     * ones, is printed as its plain number.
     */
    public String getPingString(){
        if(ping == 3001)
            return "> 3000";
        else
            return Long.valueOf(ping).toString();
    }
    public double getDownload(){
        return download;
    }
    public double getUpload(){
        return upload;
    }
}
