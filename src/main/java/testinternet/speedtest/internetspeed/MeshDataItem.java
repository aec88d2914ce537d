/*
 * Holds one snapshot of network, location and radio readings as a plain mutable record. The full
 * constructor sets every field at once, while the no-argument one fills starting values that
 * setters then overwrite one by one. No getter or setter checks, converts or copies its value, so
 * whatever a caller passes is returned as given.
 */
package testinternet.speedtest.internetspeed;

public class MeshDataItem {

    private long timestamp;
    private String ipAddress;
    private double latitude;
    private double longitude;
    private int locationAccuracy;
    private String networkOperatorName;
    private String networkOperator;
    private String networkCountryISO;
    private String cellLocation;
    private String cellID;
    private String rssiLowAccuracy;
    private String rssiHighAccuracyValue;
    private String rssiHighAccuracyAsu;
    private String rssiCellType;
    private int connectionType;
    private int signalStrengthValue;
    private int signalStrengthAsu;
    private int connectionTypeMobile;
    private int isRoamingActive;
    private int locationCache;
    private int locationProvider;
    private String ipAddressV6;
    private int wifiFrequency;
    private int wifiSpeed;

    /**
     * Arguments follow the field declaration order and are stored unchecked; a null string or
     * out-of-range coordinate is kept exactly as passed.
     */
    public MeshDataItem(long timestamp, String ipAddress, double latitude, double longitude, int locationAccuracy, String networkOperatorName, String networkOperator, String networkCountryISO,String cellLocation, String cellID, String rssiLowAccuracy, String rssiHighAccuracyValue, String rssiHighAccuracyAsu, String rssiCellType, int connectionType, int signalStrengthValue, int signalStrengthAsu, int connectionTypeMobile, int isRoamingActive, int locationCache, int locationProvider, String ipAddressV6, int wifiFrequency, int wifiSpeed) {
        this.timestamp = timestamp;
        this.ipAddress = ipAddress;
        this.latitude = latitude;
        this.longitude = longitude;
        this.locationAccuracy = locationAccuracy;
        this.networkOperatorName = networkOperatorName;
        this.networkOperator = networkOperator;
        this.networkCountryISO= networkCountryISO;
        this.cellLocation = cellLocation;
        this.cellID = cellID;
        this.rssiLowAccuracy = rssiLowAccuracy;
        this.rssiHighAccuracyValue = rssiHighAccuracyValue;
        this.rssiHighAccuracyAsu = rssiHighAccuracyAsu;
        this.rssiCellType = rssiCellType;
        this.connectionType = connectionType;
        this.signalStrengthValue = signalStrengthValue;
        this.signalStrengthAsu = signalStrengthAsu;
        this.connectionTypeMobile = connectionTypeMobile;
        this.isRoamingActive = isRoamingActive;
        this.locationCache = locationCache;
        this.locationProvider = locationProvider;
        this.ipAddressV6 = ipAddressV6;
        this.wifiFrequency = wifiFrequency;
        this.wifiSpeed = wifiSpeed;
    }

    /**
     * Strings start as empty strings rather than null, so they can be read without null checks
     * until a setter stores null. Most int fields start at -1 or -3, which keeps them apart from a
     * stored 0.
     */
    public MeshDataItem() {
        timestamp = 0;
        ipAddress = "";
        // out-of-range coordinates mark an unknown position
        latitude = 91.0;
        longitude = 181.0;
        locationAccuracy = 0;
        networkOperatorName = "";
        networkOperator = "";
        networkCountryISO="";
        cellLocation = "";
        cellID = "";
        rssiLowAccuracy = "";
        rssiHighAccuracyValue = "";
        rssiHighAccuracyAsu = "";
        rssiCellType = "";
        connectionType = -3;
        signalStrengthValue = -1;
        signalStrengthAsu = -1;
        connectionTypeMobile = -1;
        isRoamingActive = -1;
        locationCache = -3;
        // locationAccuracy and locationProvider are the only int fields that start at 0.
        locationProvider = 0;
        ipAddressV6 = "";
        wifiFrequency = -1;
        wifiSpeed = -1;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    /**
     * Stored unchanged; the 0 from the no-argument constructor stays until this is called.
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getIpAddress() {
        return this.ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public double getLatitude() {
        return this.latitude;
    }

    /**
     * Accepts any double; the 91.0 set by the no-argument constructor remains until a caller
     * stores a reading here.
     */
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    /**
     * Like setLatitude, any value is kept, and the default 181.0 remains until this is called.
     */
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getLocationAccuracy() {
        return this.locationAccuracy;
    }

    public void setLocationAccuracy(int locationAccuracy) {
        this.locationAccuracy = locationAccuracy;
    }

    public String getNetworkOperatorName() {
        return this.networkOperatorName;
    }

    public void setNetworkOperatorName(String networkOperatorName) {
        this.networkOperatorName = networkOperatorName;
    }

    public String getNetworkOperator() {
        return this.networkOperator;
    }

    public void setNetworkOperator(String networkOperator) {
        this.networkOperator = networkOperator;
    }

    public String getNetworkCountryISO() {
        return this.networkCountryISO;
    }

    /**
     * Neither the case nor the length of the code is checked before it is stored.
     */
    public void setNetworkCountryISO(String networkCountryISO) {
        this.networkCountryISO = networkCountryISO;
    }

    public String getCellLocation() {
        return this.cellLocation;
    }

    public void setCellLocation(String cellLocation) {
        this.cellLocation = cellLocation;
    }

    public String getCellID() {
        return this.cellID;
    }

    public void setCellID(String cellID) {
        this.cellID = cellID;
    }

    public String getRssiLowAccuracy() {
        return this.rssiLowAccuracy;
    }

    public void setRssiLowAccuracy(String rssiLowAccuracy) {
        this.rssiLowAccuracy = rssiLowAccuracy;
    }

    public String getRssiHighAccuracyValue() {
        return this.rssiHighAccuracyValue;
    }

    public void setRssiHighAccuracyValue(String rssiHighAccuracyValue) {
        this.rssiHighAccuracyValue = rssiHighAccuracyValue;
    }

    public String getRssiHighAccuracyAsu() {
        return this.rssiHighAccuracyAsu;
    }

    public void setRssiHighAccuracyAsu(String rssiHighAccuracyAsu) {
        this.rssiHighAccuracyAsu = rssiHighAccuracyAsu;
    }

    public String getRssiCellType() {
        return this.rssiCellType;
    }

    public void setRssiCellType(String rssiCellType) {
        this.rssiCellType = rssiCellType;
    }

    public int getConnectionType() {
        return this.connectionType;
    }

    public void setConnectionType(int connectionType) {
        this.connectionType = connectionType;
    }

    public int getSignalStrengthValue() {
        return this.signalStrengthValue;
    }

    /**
     * The int signal fields are kept apart from the string rssi fields, and nothing keeps the two
     * kinds of reading in step.
     */
    public void setSignalStrengthValue(int signalStrengthValue) {
        this.signalStrengthValue = signalStrengthValue;
    }

    public int getSignalStrengthAsu() {
        return this.signalStrengthAsu;
    }

    public void setSignalStrengthAsu(int signalStrengthAsu) {
        this.signalStrengthAsu = signalStrengthAsu;
    }

    public int getConnectionTypeMobile() {
        return this.connectionTypeMobile;
    }

    public void setConnectionTypeMobile(int connectionTypeMobile) {
        this.connectionTypeMobile = connectionTypeMobile;
    }

    /**
     * Returned as an int, not a boolean, so the -1 starting value stays separate from 0 and from
     * any other stored value.
     */
    public int getIsRoamingActive() {
        return this.isRoamingActive;
    }

    public void setIsRoamingActive(int isRoamingActive) {
        this.isRoamingActive = isRoamingActive;
    }

    public int getLocationCache() {
        return this.locationCache;
    }

    public void setLocationCache(int locationCache) {
        this.locationCache = locationCache;
    }

    public int getLocationProvider() {
        return this.locationProvider;
    }

    public void setLocationProvider(int locationProvider) {
        this.locationProvider = locationProvider;
    }

    public String getIpAddressV6() {
        return this.ipAddressV6;
    }

    /**
     * Independent of ipAddress: setting one address leaves the other unchanged.
     */
    public void setIpAddressV6(String ipAddressV6) {
        this.ipAddressV6 = ipAddressV6;
    }

    public int getWifiFrequency() {
        return this.wifiFrequency;
    }

    /**
     * No unit conversion is done; the caller's value is stored as given, replacing the -1 starting
     * value.
     */
    public void setWifiFrequency(int wifiFrequency) {
        this.wifiFrequency = wifiFrequency;
    }

    public int getWifiSpeed() {
        return this.wifiSpeed;
    }

    /**
     * Like the other setters, this overwrites the -1 starting value without any check.
     */
    public void setWifiSpeed(int wifiSpeed) {
        this.wifiSpeed = wifiSpeed;
    }
}
