/*
 * Holds a Play services location client, logs the device location when it changes and registers
 * campaign geofences whose transitions are delivered to FaSdkReceiver. The client is built lazily
 * and connected by start. onConnected then requests low-power location updates, replays geofence
 * removals and additions queued while the client was disconnected, and logs the current location.
 * Location fixes pass through onLocationChanged, which uses lastLocation to skip repeats, and
 * getLocation falls back from the fused provider to the GPS and then the network last-known fixes.
 * Each area's transition type comes from the trigger event name stored in the database.
 */
package com.dorbevex.android.internal.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.dorbevex.android.internal.listener.FaSdkReceiver;
import com.dorbevex.android.internal.logger.LogManager;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignGeofencingArea;
import com.dorbevex.android.internal.storage.Database;
import com.dorbevex.android.internal.utils.Ln;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

public class FaLocationManager implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private static final Ln logger = new Ln(FaLocationManager.class);

    /**
     * Last location seen. getLocation and onLocationChanged write it, and isLastLocationSame reads
     * it to drop repeated fixes.
     */
    private Location lastLocation;
    /**
     * Update intervals in milliseconds: 5000 is the fastest rate accepted and 30000 is the rate
     * requested.
     */
    private static final int FASTEST_INTERVAL = 5000;
    private static final int CURRENT_INTERVAL = 30000;

    private Context context;
    private GoogleApiClient googleApiClient = null;

    private Database database;
    private PendingIntent pendingIntent;
    private LogManager logManager;
    /**
     * Areas queued by add while disconnected. onConnected adds them but leaves them in this field,
     * so each later connection adds them again.
     */
    private List<CampaignGeofencingArea> campaignGeofencingAreas = new ArrayList<>();
    /**
     * Ids queued by remove while disconnected, accumulated across calls. After onConnected removes
     * them, the field is replaced by a new empty list.
     */
    private List<String> geofenceIdsToRemove = new ArrayList<>();
    private LocationManager locationManager;

    public FaLocationManager(Context context, Database database, LogManager logManager) {
        this.context = context;
        this.database = database;
        this.logManager = logManager;
        // Geofence transitions are delivered through this broadcast to FaSdkReceiver with its
        // geofencing action.
        this.pendingIntent = FaSdkReceiver.getGeofencingPendingIntent(context);
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Builds the client once and reports whether it exists. It stays null only if the builder
     * threw, and every caller then does nothing.
     */
    private boolean initializeGoogleApiClient() {
        if (this.googleApiClient == null) {
            try {
                this.googleApiClient = new GoogleApiClient.Builder(context)
                        .addApi(LocationServices.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .build();
            } catch (Exception e) {
                FaLocationManager.logger.d("Couldn't initialize GoogeApiClient");
            }
        }
        return this.googleApiClient != null;
    }
    
    /**
     * Returns null if building the request throws, and onConnected then skips location updates,
     * geofences and the location log.
     */
    private LocationRequest initializeLocationRequest() {
        LocationRequest request = null;
        try {
            request = LocationRequest.create()
                    .setFastestInterval(FASTEST_INTERVAL)
                    .setInterval(CURRENT_INTERVAL)
                    .setPriority(LocationRequest.PRIORITY_LOW_POWER);
        } catch (Exception e) {
            FaLocationManager.logger.d("Couldn't initialize LocationRequest");
        }
        return request;
    }

    public void start() {
        if (initializeGoogleApiClient()) {
            // Connects only when the client is neither connected nor connecting, so repeated start
            // calls do not restart a connection; onConnected follows once the connection succeeds.
            if (this.googleApiClient != null && !this.googleApiClient.isConnected() && !this.googleApiClient.isConnecting()) {
                this.googleApiClient.connect();
            }
        }
    }

    private void stop() {

    }

    @Override
    public void onConnected(Bundle bundle) {
        // A failure while requesting updates or changing geofences is logged, and the current
        // location is still logged afterwards, compared with the one before getLocation stores it.
        LocationRequest locationRequest = initializeLocationRequest();
        if (locationRequest != null && initializeGoogleApiClient()) {
            try {
                LocationServices.FusedLocationApi.requestLocationUpdates(
                        this.googleApiClient, locationRequest, this);

                // Remove then add geofences if possible
                if (!geofenceIdsToRemove.isEmpty()) {
                    // The client is connected here, so remove passes the ids straight on instead
                    // of queueing them back into this list.
                    remove(geofenceIdsToRemove);
                    geofenceIdsToRemove = new ArrayList<>();
                }
                if (!campaignGeofencingAreas.isEmpty()) {
                    add(campaignGeofencingAreas);
                }
            } catch (Exception e) {
                FaLocationManager.logger.d("Location permission is not granted");
            }
            // If lastLocation is (10.0, 20.0) and getLocation also returns (10.0, 20.0), restoring
            // the earlier value makes onLocationChanged treat the fix as a repeat and skip
            // logging.
            Location previous = lastLocation;
            Location current = this.getLocation();
            lastLocation = previous;
            onLocationChanged(current);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        FaLocationManager.logger.d("GeofencingLocationClient is connected");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        FaLocationManager.logger.d("GeofencingLocationClient is connected");
    }

    /**
     * If the client is not connected, the ids are kept for the next onConnected callback.
     */
    public void remove(List<String> requestIds) {
        if (initializeGoogleApiClient()) {
            try {

                // When connected, the removal is sent at once; otherwise the ids are appended,
                // duplicates included, for onConnected.
                if (googleApiClient.isConnected()) {
                    LocationServices.GeofencingApi.removeGeofences(this.googleApiClient, requestIds);
                } else {
                    this.geofenceIdsToRemove.addAll(requestIds);
                }
            } catch (SecurityException e) {
                FaLocationManager.logger.d("Location permission is not granted");
            }
        }
    }

    public void add(List<CampaignGeofencingArea> campaignGeofencingAreas) {
        if (initializeGoogleApiClient()) {
            List<Geofence> preparedGeofences = new ArrayList<>();
            // Each area becomes a Geofence with the transitions that its stored trigger asks for.
            for (CampaignGeofencingArea cga : campaignGeofencingAreas) {
                preparedGeofences.add(cga.getGeofence(getTransitionType(cga.getAreaId())));
            }

            if (!preparedGeofences.isEmpty()) {
                try {
                    // When disconnected, the queued list is replaced rather than merged, so only
                    // the areas from the latest disconnected call wait for onConnected.
                    if (googleApiClient.isConnected()) {
                        LocationServices.GeofencingApi.addGeofences(this.googleApiClient,
                                getGeofencingRequest(preparedGeofences), this.pendingIntent);
                    } else {
                        // Api is not connected, so we keep the geofences for the next onConnected callback.
                        this.campaignGeofencingAreas = campaignGeofencingAreas;
                    }
                } catch (Exception e) {
                    FaLocationManager.logger.d("Location permission is not granted");
                }
            }
        }
    }

    /**
     * Maps the trigger event name stored for the area id passed from add: "EnterArea" gives ENTER
     * and "ExitArea" gives EXIT, ignoring case. Any other name, null included, gives ENTER | EXIT,
     * so both transitions fire. It returns 0 only when the client cannot be built, a case in which
     * add has already returned.
     */
    private int getTransitionType(String campaignId) {
        if (initializeGoogleApiClient()) {
            String triggerType = database.getTriggerEventName(campaignId);
            if ("EnterArea".equalsIgnoreCase(triggerType)) {
                return Geofence.GEOFENCE_TRANSITION_ENTER;
            } else if ("ExitArea".equalsIgnoreCase(triggerType)) {
                return Geofence.GEOFENCE_TRANSITION_EXIT;
            }
            return (Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT);
        }

        return 0;
    }

    /**
     * All prepared geofences go into a single request, which is sent with the shared
     * pendingIntent.
     */
    private GeofencingRequest getGeofencingRequest(List<Geofence> preparedGeofences) {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.addGeofences(preparedGeofences);
        return builder.build();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Null fixes are ignored, and so are fixes at the same latitude and longitude as
        // lastLocation; only a new position updates lastLocation and is logged.
        if (location != null && !isLastLocationSame(location)) {
            lastLocation = location;
            // send log type geoloc to server
            logManager.log(location);
            logger.d(location.toString());
        }
    }

    /**
     * true connects the client through start; false goes to stop.
     */
    public void foregroundStateChanged(boolean state) {
        if (initializeGoogleApiClient()) {
            if (state) {
                this.start();
            } else {
                this.stop();
            }
        }
    }

    /**
     * Tries the fused last location when connected, then the GPS provider, then the network
     * provider, and returns the first non-null fix. Each step overwrites lastLocation, which is
     * why onConnected restores it. The network result is returned even when null, and if that call
     * throws, whatever lastLocation holds is returned. Null is returned at once only when the
     * client cannot be built.
     */
    public Location getLocation() {
        if (initializeGoogleApiClient()) {
            try {
                // Get location from FusedLocationApi
                if (googleApiClient.isConnected()) {
                    lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                }
                if (lastLocation != null) {
                    return lastLocation;
                }
            } catch (Exception e) {
                logger.d("Location permission is not granted");
            }

            // else, get location from GPS if possible
            try {
                lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (lastLocation != null) {
                    return lastLocation;
                }
            } catch (Exception e) {
                logger.d("Location permission is not granted");
            }

            // else, get location from Network
            try {
                lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                return lastLocation;
            } catch (Exception e) {
                logger.d("Location permission is not granted");
            }
            return lastLocation;
        }

        return null;
    }

    void setLastLocation(Location lastLocation) {
        this.lastLocation = lastLocation;
    }

    Location getLastLocation() {
        return lastLocation;
    }

    /**
     * Both null counts as the same. A stored fix with a null new one also counts as the same,
     * while no stored fix with a non-null new one differs. Two fixes match only on exactly equal
     * latitude and longitude, so (1.5, 2.5) taken at different times or altitudes counts as the
     * same.
     */
    boolean isLastLocationSame(Location newLocation) {
        return ((this.lastLocation == null && newLocation == null) ||
                (this.lastLocation != null && (newLocation == null ||
                        this.lastLocation.getLatitude() == newLocation.getLatitude() &&
                        this.lastLocation.getLongitude() == newLocation.getLongitude())));
    }
}
