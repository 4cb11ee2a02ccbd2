/*
 * Shows the network app's car washes as a list and turns a tap into the stored selection. It reads
 * networkAppContent from the AppManager singleton, so that content must already be loaded, as
 * LoadingActivity does at launch. It builds one NetworkAppLocation row per entry of the
 * "locations" array and hands the rows to the summary screen's row adapter. A tap writes that
 * entry's appId and locationId under the same preference keys LoadingActivity checks to decide
 * whether a car wash is chosen, then opens NetworkAppSummaryActivity and finishes this screen.
 */
package com.syvator.SyvaTor.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvator.SyvaTor.R;
import com.syvator.SyvaTor.utilities.AppManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Lists the car washes of the network app; a tap makes that car wash and location the selection
 * and brings up a new summary of it.
 */
public class NetworkAppLocationsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_app_locations);

        ((TextView) findViewById(R.id.top_toolbar_network_app_locations_title)).setText(
                AppManager.getInstance().networkAppContent.optJSONObject("networkapp").optString("networkAppName"));

        // Final so the click listener can read it. Rows are added in array order, so list position
        // n is array entry n, and the tap handler can look the entry up by position.
        final JSONArray locations = AppManager.getInstance().networkAppContent.optJSONArray("locations");
        // The summary's location rows are reused: its row adapter uses only the context handed to it.
        NetworkAppSummaryActivity summary = new NetworkAppSummaryActivity();
        ArrayList<NetworkAppSummaryActivity.NetworkAppLocation> networkAppLocations = new ArrayList<>();
        for (int i = 0; i < locations.length(); i++) {
            // optString returns "" for a missing key, so an entry without a field shows empty text
            // instead of failing.
            JSONObject location = locations.optJSONObject(i);
            networkAppLocations.add(summary.new NetworkAppLocation(location.optString("appId"), location.optString("locationId"),
                    location.optString("imageUrl"), location.optString("locationName"), location.optString("address"),
                    location.optString("city"), location.optString("state"), 1E07));
        }

        ListView listView = (ListView) findViewById(R.id.listview_network_app_locations);
        listView.setAdapter(summary.new NetworkAppLocationArrayAdapter(this, R.layout.list_row_network_app_location, networkAppLocations));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JSONObject location = locations.optJSONObject(position);
                // commit writes synchronously, so both ids are stored before the summary starts
                // and reads them.
                getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).edit()
                        .putString("com.syvator.SyvaTor.KEY_APP_ID_SELECTED", location.optString("appId"))
                        .putString("com.syvator.SyvaTor.KEY_LOCATION_ID_SELECTED", location.optString("locationId"))
                        .commit();

                Intent intent = new Intent(NetworkAppLocationsActivity.this, NetworkAppSummaryActivity.class);
                // With CLEAR_TOP, a summary already in the back stack and everything above it are
                // closed and the summary is started again, so it is rebuilt for the new selection.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
    }
}
