/*
 * Reads the "locations" array of the loaded app content from the AppManager singleton, which also
 * serves as the Context, and registers a LocationManager proximity alert for each entry. Each
 * alert fires a GEOFENCE_TRANSITION broadcast limited to this app's package and carrying the
 * location id. One shared instance is exposed through getInstance.
 */
package com.syvator.SyvaTor.utilities;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sets a proximity alert around each car wash location of the app content, so that the app hears
 * of the phone arriving at a wash. Needs the fine location permission; without it nothing is set.
 */
public class GeofenceConfigurationManager {

    private static final GeofenceConfigurationManager instance = new GeofenceConfigurationManager();

    public static GeofenceConfigurationManager getInstance() {
        return instance;
    }

    public void configureGeofence() {
        Context context = AppManager.getInstance();
        JSONArray locations = AppManager.getInstance().appContent.optJSONArray("locations");

        // Also returns without doing anything when the content has no "locations" array.
        if (locations == null || context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        for (int i = 0; i < locations.length(); i++) {
            JSONObject location = locations.optJSONObject(i);
            String locationId = location.optString("locationId");
            try {
                Intent intent = new Intent("com.syvator.SyvaTor.GEOFENCE_TRANSITION").setPackage(context.getPackageName()).putExtra("com.syvator.SyvaTor.KEY_LOCATION_ID", locationId);
                // The request code is the locationId's hash, so each location gets its own
                // PendingIntent, and a later call updates the existing one instead of adding
                // another.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, locationId.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                // Radius 200 meters; an expiration of -1 means the alert never expires.
                // Coordinates arrive as strings, and one that won't parse skips only that location
                // through the catch.
                locationManager.addProximityAlert(Double.parseDouble(location.optString("latitude")), Double.parseDouble(location.optString("longitude")), 200, -1, pendingIntent);
            } catch (NumberFormatException | SecurityException e) {
                Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
            }
        }
    }
}
