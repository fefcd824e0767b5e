package com.dorbevex.android.internal.object.campaigns.trigger;

import android.location.Location;

import com.google.android.gms.location.Geofence;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A circular area of a campaign's triggers, registered as a geofence.
 */
public class CampaignGeofencingArea {

    private long databaseId;
    private String areaId;
    private double latitude;
    private double longitude;
    private int radius;

    private static final String KEY_AREA_ID = "area_id";
    private static final String KEY_LATITUDE = "latitude";
    private static final String KEY_LONGITUDE = "longitude";
    private static final String KEY_RADIUS = "radius";

    /**
     * One area with a missing or mistyped key throws and fails the whole list. An empty array
     * gives an empty list.
     */
    public static List<CampaignGeofencingArea> parseList(final JSONArray jsonArray) throws JSONException {
        final List<CampaignGeofencingArea> list = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            list.add(parse(jsonArray.getJSONObject(i)));
        }
        return list;
    }

    /**
     * Each required key throws JSONException when missing. databaseId is not in the JSON and stays
     * 0 until setDatabaseId.
     */
    public static CampaignGeofencingArea parse(final JSONObject jsonObject) throws JSONException {
        final CampaignGeofencingArea area = new CampaignGeofencingArea();
        area.setAreaId(jsonObject.getString(KEY_AREA_ID));
        area.setLatitude(jsonObject.getDouble(KEY_LATITUDE));
        area.setLongitude(jsonObject.getDouble(KEY_LONGITUDE));
        // Radius in metres, as setCircularRegion takes it. A fractional value is truncated, for
        // example 50.7 gives 50.
        area.setRadius(jsonObject.getInt(KEY_RADIUS));
        return area;
    }

    /**
     * @return the centre of the area
     */
    public Location getLocation() {
        // The area id is used as the location's provider name.
        final Location location = new Location(areaId);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /**
     * @param transitionType the Geofence transitions to watch
     * @return a geofence for this area, identified by the area id
     */
    public Geofence getGeofence(int transitionType) {
        // The area id is the request id, so adding a second area with the same id replaces the
        // first geofence. It never expires and stays until removed.
        return new Geofence.Builder()
                .setRequestId(areaId)
                .setCircularRegion(latitude, longitude, radius)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(transitionType)
                .build();
    }

    /**********************************************************************************************/
    /* ********************************* PROPERTIES GETTERS/SETTERS ********************************/
    /**********************************************************************************************/

    public long getDatabaseId() {
        return databaseId;
    }

    public void setDatabaseId(long databaseId) {
        this.databaseId = databaseId;
    }

    public String getAreaId() {
        return areaId;
    }

    public void setAreaId(String areaId) {
        this.areaId = areaId;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }
}
