/*
 * Obtains one location fix within a fixed time window and delivers it through LocationCallback.
 * requestSingleUpdate resets the instance's state, snapshots the last known GPS, network and
 * passive locations, and starts a CountDownTimer. It then asks the LocationManager for one fine
 * update and one coarse update, each only when its provider is enabled. A GPS fix is reported as
 * soon as it arrives, while a network fix is only stored. When the timer ends, onFinish reports
 * the stored network fix if no GPS fix came, otherwise falls back to the snapshots when caching is
 * on, or else calls onCannotGetLocation.
 */
package testinternet.speedtest.internetspeed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;

public class SingleLocationProvider {

    /**
     * Receives the result. onNewLocationAvailable carries latitude, longitude, accuracy, age in
     * nanoseconds, one of the LOCATION_PROVIDER_ constants, and whether the fix came from a
     * last-known snapshot. onCannotGetLocation is called when the window ends with nothing to
     * report.
     */
    public interface LocationCallback {
        public void onNewLocationAvailable(double latitude, double longitude, float accuracy, long age, int provider, boolean cached);
        public void onCannotGetLocation();
    }

    /**
     * These values are passed as the provider argument. UNKNOWN is only the reset state and is
     * never reported, because every report either uses a provider set by a listener or passes a
     * constant.
     */
    public static final int LOCATION_PROVIDER_UNKNOWN = 0;
    public static final int LOCATION_PROVIDER_GPS = 1;
    public static final int LOCATION_PROVIDER_NETWORK = 2;
    public static final int LOCATION_PROVIDER_PASSIVE = 3;

    private boolean networkLocationReceived = false;
    private boolean gpsLocationReceived = false;
    private Location currentLocation = null;
    private int currentProvider = LOCATION_PROVIDER_UNKNOWN;
    /**
     * Age of currentLocation in elapsed-realtime nanoseconds; it stays 0 below API 17, where the
     * fix's elapsed time is not read.
     */
    private long locationAgeNanos = 0;
    /**
     * Snapshots read at the start of requestSingleUpdate; onFinish uses them only in its fallback,
     * and only when useCache is true.
     */
    private Location lastKnownGpsLocation = null;
    private Location lastKnownNetworkLocation = null;
    private Location lastKnownPassiveLocation = null;

    /**
     * Length of the wait window before onFinish decides; the tick interval refreshLengthMillis has
     * no effect on the result because onTick does nothing.
     */
    private int runLengthMillis = 15000;
    private int refreshLengthMillis = 1000;
    /**
     * When false, a window with no live fix ends in onCannotGetLocation instead of reporting a
     * snapshot.
     */
    private boolean useCache = false;

    public SingleLocationProvider() {
        runLengthMillis = 15000;
        refreshLengthMillis = 1000;
        useCache = false;
    }

    /**
     * The values go to CountDownTimer unchecked; runLength is the window in milliseconds.
     */
    public SingleLocationProvider(int runLength, int refreshLength, boolean useCache) {
        runLengthMillis = runLength;
        refreshLengthMillis = refreshLength;
        this.useCache = useCache;
    }

    public SingleLocationProvider(boolean useCache) {
        runLengthMillis = 15000;
        refreshLengthMillis = 1000;
        this.useCache = useCache;
    }

    /**
     * Must run on a thread with a Looper. The CountDownTimer posts through a Handler on the
     * calling thread, and the update requests pass a null Looper, which delivers to the calling
     * thread's Looper. Results live in instance fields, so starting a second request before the
     * first timer ends resets flags that the first timer will read.
     */
    public void requestSingleUpdate(Context con, final LocationCallback callback) {
        // Clears the previous run's flags and fix so that onFinish judges only this run.
        networkLocationReceived = false;
        gpsLocationReceived = false;
        currentLocation = null;
        currentProvider = LOCATION_PROVIDER_UNKNOWN;
        locationAgeNanos = 0;

        boolean gpsProviderEnabled = false;
        boolean networkProviderEnabled = false;

        final LocationManager locationManager = (LocationManager) con.getSystemService(Context.LOCATION_SERVICE);

        // Without a LocationManager, both providers stay disabled, and the snapshot fields keep
        // whatever values they held from an earlier call.
        if (locationManager != null) {
            gpsProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            networkProviderEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            lastKnownGpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            lastKnownNetworkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            lastKnownPassiveLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        }

        // Define a listener that responds to location updates
        final LocationListener gpsLocationListener = new LocationListener() {

            @Override
            @SuppressLint("NewApi")
            public void onLocationChanged(Location location) {
                gpsLocationReceived = true;

                long age = 0;
                // Example: with elapsedRealtimeNanos at 5,000,000,000 and a fix stamped
                // 3,000,000,000, the age is 2,000,000,000 ns, which is 2 seconds.
                if(Build.VERSION.SDK_INT >= 17) age = SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos();

                currentLocation = location;
                currentProvider = LOCATION_PROVIDER_GPS;
                locationAgeNanos = age;

                // The GPS fix is reported at once with cached set to false; because
                // gpsLocationReceived is now set, onFinish does not report again.
                callback.onNewLocationAvailable(currentLocation.getLatitude(), currentLocation.getLongitude(),
                        currentLocation.getAccuracy(), locationAgeNanos, currentProvider, false);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };

        // Define a listener that responds to location updates
        final LocationListener networkLocationListener = new LocationListener() {

            @Override
            @SuppressLint("NewApi")
            public void onLocationChanged(Location location) {
                // A network fix only records state. If a GPS fix arrives before or after it, the
                // GPS report wins and this fix is never delivered, although it may still overwrite
                // currentLocation.
                networkLocationReceived = true;

                long age = 0;
                if(Build.VERSION.SDK_INT >= 17) age = SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos();

                currentLocation = location;
                currentProvider = LOCATION_PROVIDER_NETWORK;
                locationAgeNanos = age;
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };

        // The timer starts before any update request, so the window covers the whole wait.
        new CountDownTimer(runLengthMillis, refreshLengthMillis) {

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            @SuppressLint("NewApi")
            public void onFinish() {
                // Both listeners are removed whether or not they were registered or have fired,
                // which cancels any request that has not answered before the decision below.
                if (gpsLocationListener != null) locationManager.removeUpdates(gpsLocationListener);
                if (networkLocationListener != null) locationManager.removeUpdates(networkLocationListener);

                // Decision order: if a GPS fix came, it was already reported; if only a network
                // fix came, report it; if neither came, try the snapshots GPS, then network, then
                // passive when useCache is on, or else call onCannotGetLocation.
                if (gpsLocationReceived && networkLocationReceived) {
                    // already reported by the GPS listener

                } else if (!gpsLocationReceived && networkLocationReceived) {
                    // get last network location
                    if (currentLocation != null)
                        callback.onNewLocationAvailable(currentLocation.getLatitude(), currentLocation.getLongitude(),
                                currentLocation.getAccuracy(), locationAgeNanos, currentProvider,
                                false);

                } else if (gpsLocationReceived && !networkLocationReceived) {
                    // already reported by the GPS listener

                } else {

                    //try to use cache
                    if(useCache && (lastKnownGpsLocation != null)) {
                        long age = 0;
                        if(Build.VERSION.SDK_INT >= 17) age = SystemClock.elapsedRealtimeNanos() - lastKnownGpsLocation.getElapsedRealtimeNanos();
                        // cached true marks this as the snapshot taken when the request started;
                        // its age runs up to now, so it includes the whole wait window.
                        callback.onNewLocationAvailable(lastKnownGpsLocation.getLatitude(), lastKnownGpsLocation.getLongitude(),
                                lastKnownGpsLocation.getAccuracy(), age, LOCATION_PROVIDER_GPS, true);
                    }
                    else if(useCache && (lastKnownNetworkLocation != null)) {
                        long age = 0;
                        if(Build.VERSION.SDK_INT >= 17) age = SystemClock.elapsedRealtimeNanos() - lastKnownNetworkLocation.getElapsedRealtimeNanos();
                        callback.onNewLocationAvailable(lastKnownNetworkLocation.getLatitude(), lastKnownNetworkLocation.getLongitude(),
                                lastKnownNetworkLocation.getAccuracy(), age, LOCATION_PROVIDER_NETWORK, true);
                    }
                    else if(useCache && (lastKnownPassiveLocation != null)) {
                        long age = 0;
                        if(Build.VERSION.SDK_INT >= 17) age = SystemClock.elapsedRealtimeNanos() - lastKnownPassiveLocation.getElapsedRealtimeNanos();
                        callback.onNewLocationAvailable(lastKnownPassiveLocation.getLatitude(), lastKnownPassiveLocation.getLongitude(),
                                lastKnownPassiveLocation.getAccuracy(), age, LOCATION_PROVIDER_PASSIVE, true);
                    }
                    else{
                        // cannot get state
                        callback.onCannotGetLocation();
                    }
              }

            }

        }.start();

        // The request asks for coarse accuracy and lets the LocationManager pick a matching
        // provider; it is made only when the network provider was enabled at the start.
        if (networkProviderEnabled) {
            Criteria networkCriteria = new Criteria();
            networkCriteria.setAccuracy(Criteria.ACCURACY_COARSE);
            // Register the listener with the Location Manager to receive location updates
            locationManager.requestSingleUpdate(networkCriteria, networkLocationListener, null);
        }

        // The GPS request asks for fine accuracy. When GPS is disabled, the result can come only
        // from a network fix or the snapshots.
        if (gpsProviderEnabled) {
            Criteria gpsCriteria = new Criteria();
            gpsCriteria.setAccuracy(Criteria.ACCURACY_FINE);
            // Register the listener with the Location Manager to receive location updates
            locationManager.requestSingleUpdate(gpsCriteria, gpsLocationListener, null);
        }
    }

}
