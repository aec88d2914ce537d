/*
 * Holds one averaged speed test result at a fixed map position. Every field is set once in the
 * constructor and only read afterwards, and getPosition comes from ClusterItem so that the
 * clustering library can group nearby results.
 */
package testinternet.speedtest.internetspeed;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class AverageResultMapItem implements ClusterItem
{
	private final LatLng position;
	private final int type;
	private final int ping;
	private final int download;
	private final int upload;
	
	public AverageResultMapItem(double lat, double lon, int itemType, int itemPing, int itemDownload, int itemUpload) 
	{
		this.position = new LatLng(lat, lon);
		this.type = itemType;
		this.ping = itemPing;
		this.download = itemDownload;
		this.upload = itemUpload;
	}
	@Override
	public LatLng getPosition() {
		return position;
	}
	public int getType() {
		return type;
	}
	public int getPing() {
		return ping;
	}
	public String getPingString() {
		// A ping of 3001 is shown as "> 3000", and any other value as its plain decimal digits.
		return (ping == 3001) ? ("> 3000") : Integer.valueOf(ping).toString();
	}
	public int getDownload() {
		return download;
	}
	public int getUpload() {
		return upload;
	}
}
