/*
 * Keeps the geofences registered with FaLocationManager in step with the campaign areas, storing
 * the registered area ids in private SharedPreferences as one comma-joined string. register
 * reloads campaigns and passes every geofencing area to registerGeofences. registerGeofences
 * compares the area ids with the stored ones, removes stale ids, adds only new areas and then
 * saves the current ids.
 */
package com.dorbevex.android.internal.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dorbevex.android.internal.campaign.CampaignTriggerManager;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignGeofencingArea;
import com.dorbevex.android.internal.utils.PrefsUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GeofencingLocationRegister {
    /**
     * Preference file and key that hold the registered area ids, joined with the separator.
     */
    private static final String PREFS_NAME = "dorbevex_geofencing";
    private static final String KEY_LOADED_GEOFENCES = "LOADED_GEOFENCES";
    private static final String KEY_SEPARATOR = ",";
    private final CampaignTriggerManager campaignTriggerManager;

    private final Context context;
    private final FaLocationManager locationManager;

    public GeofencingLocationRegister(Context context,
                                      FaLocationManager faLocationManager,
                                      CampaignTriggerManager campaignTriggerManager) {
        this.context = context;
        this.locationManager = faLocationManager;
        this.campaignTriggerManager = campaignTriggerManager;
    }

    public void register() {
        // refresh campaigns triggers list
        campaignTriggerManager.loadCampaigns();
        // register geofences
        registerGeofences(campaignTriggerManager.getAllGeofencingAreas());
    }

    /*
     * Register the new geofences
     */
    public void registerGeofences(List<CampaignGeofencingArea> campaignGeofencingAreas) {
        // A null list changes nothing, stored ids included, while an empty list removes every
        // stored id.
        if (campaignGeofencingAreas != null) {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            List<String> geofencesPreviouslyLoaded = loadGeofenceRequestIds(settings);

            List<String> geofenceRequestIds = new ArrayList<>();
            List<CampaignGeofencingArea> geofencesToAdd = new ArrayList<>();
            // Example: with stored ids x,y and areas y,z, y is kept, z is added, x is removed and
            // "y,z" is saved.
            for (CampaignGeofencingArea ca : campaignGeofencingAreas) {
                String geofenceRequestId = ca.getAreaId();
                geofenceRequestIds.add(geofenceRequestId);

                // Areas already stored are not sent again, so an unchanged area costs no add call.
                if (!geofencesPreviouslyLoaded.contains(geofenceRequestId)) {
                    geofencesToAdd.add(ca);
                }
            }

            // Remove geofences no longer in the given list
            List<String> geofencesToRemove = new ArrayList<>();
            for (String gf : geofencesPreviouslyLoaded) {
                if (!geofenceRequestIds.contains(gf)) {
                    geofencesToRemove.add(gf);
                }
            }
            if (!geofencesToRemove.isEmpty()) {
                locationManager.remove(geofencesToRemove);
            }

            // Add geofences of the given list not loaded yet
            if (!geofencesToAdd.isEmpty()) {
                locationManager.add(geofencesToAdd);
            }

            // Ids are saved at once; while the client is disconnected, the location manager keeps
            // the pending add and remove for its connection.
            saveGeofenceRequestIds(geofenceRequestIds, settings);
        }
    }

    /**
     * Overwrites the stored string with the current ids, which drops the ids that were just
     * removed.
     */
    private void saveGeofenceRequestIds(List<String> geofenceRequestIds, SharedPreferences settings) {
        String concat = TextUtils.join(KEY_SEPARATOR, geofenceRequestIds);

        SharedPreferences.Editor editor = settings.edit();
        editor.putString(KEY_LOADED_GEOFENCES, concat);
        PrefsUtils.commitOrApply(editor);
    }

    private List<String> loadGeofenceRequestIds(SharedPreferences settings) {
        List<String> geofenceRequestIds = new ArrayList<>();

        // A missing value yields an empty list, so the first call adds every area.
        String concat = settings.getString(KEY_LOADED_GEOFENCES, null);
        if (concat != null) {
            geofenceRequestIds.addAll(Arrays.asList(concat.split(KEY_SEPARATOR)));
        }

        return geofenceRequestIds;
    }
}
