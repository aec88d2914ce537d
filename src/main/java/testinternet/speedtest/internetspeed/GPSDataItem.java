/*
 * Holds one location sample (timestamp, IP address, latitude, longitude, accuracy and whether the
 * IP is fresh) with plain getters and setters.
 */
package testinternet.speedtest.internetspeed;

public class GPSDataItem {
	private long timestamp;
	private String ipAddress;
	private double latitude;
	private double longitude;
	private int locationAccuracy;
	private boolean freshIP;
	
	public GPSDataItem(long pTimestamp, String pIPAddress, double pLatitude, double pLongitude, int pLocationAccuracy, boolean pFreshIP) {
		timestamp = pTimestamp;
		ipAddress = pIPAddress;
		latitude = pLatitude;
		longitude = pLongitude;
		locationAccuracy = pLocationAccuracy;
		freshIP = pFreshIP;
	}
	
	/**
	 * Latitude 91 and longitude 181 lie just outside the valid ranges of ±90 and ±180 degrees, so
	 * a default item holds no real position; the IP starts as an empty string.
	 */
	public GPSDataItem() {
		timestamp = 0;
		ipAddress = "";
		latitude = 91.0f;
		longitude = 181.0f;
		locationAccuracy = 0;
		freshIP = false;
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	
	public void setTimestamp(long value) {
		timestamp = value;
	}

	public String getIpAddress() {
		return ipAddress;
	}
	
	public void setIpAddress(String value) {
		ipAddress = value;
	}
	
	public double getLatitude() {
		return latitude;
	}
	
	public void setLatitude(double value) {
		latitude = value;
	}

	public double getLongitude() {
		return longitude;
	}
	
	public void setLongitude(double value) {
		longitude = value;
	}

	public int getLocationAccuracy() {
		return locationAccuracy;
	}
	
	public void setLocationAccuracy(int value) {
		locationAccuracy = value;
	}
	
	public boolean getFreshIP() {
		return freshIP;		
 	}
	
	public void setFreshIP(boolean value) {
		freshIP = value;
	}
	
	/**
	 * Encodes the flag as the text 1 or 0.
	 */
	public String getFreshIPString() {
		return (freshIP ? "1" : "0");
	}
}
