package com.syvator.SyvaTor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syvator.SyvaTor.activities.LoadingActivity;
import com.syvator.SyvaTor.activities.NetworkAppLocationsActivity;
import com.syvator.SyvaTor.activities.NetworkAppSummaryActivity;
import com.syvator.SyvaTor.activities.TabsActivity;
import com.syvator.SyvaTor.utilities.AppManager;

import org.junit.Test;

import java.util.List;

public class StartTest extends AppTestBase {

    @Test
    public void firstStartChoosesCarWashAndOpensHome() throws Exception {
        signIn();
        start(LoadingActivity.class, new Intent());
        Activity summary = followStartedActivity();
        assertTrue(summary instanceof NetworkAppSummaryActivity);
        NetworkAppLocationsActivity locations = (NetworkAppLocationsActivity) followStartedActivity();
        ListView list = locations.findViewById(R.id.listview_network_app_locations);
        assertEquals(3, list.getAdapter().getCount());

        shadowClick(list, 1);
        NetworkAppSummaryActivity chosen = (NetworkAppSummaryActivity) followStartedActivity();
        assertEquals("Welcome, Jordan!", text(chosen.getWindow().getDecorView(), R.id.text_network_app_summary_welcome));
        assertTrue(texts(chosen.findViewById(R.id.listview_selected_car_washes)).contains("Sudsy Harbor - Hilltop"));

        chosen.findViewById(R.id.button_network_app_summary_start_washing).performClick();
        settle();
        TabsActivity tabs = (TabsActivity) followStartedActivity();
        assertEquals("LOC-HILLTOP", prefs().getString("com.syvator.SyvaTor.KEY_LOCATION_ID", ""));
        assertEquals("HomeDashboardFragment", fragmentName(tabs));
        List<String> home = texts(currentFragment(tabs).getView());
        assertTrue(home.toString(), home.contains("Welcome, Jordan!"));
        assertTrue(home.toString(), home.contains("$25.00"));
        LinearLayout bar = tabs.findViewById(R.id.bottom_tabs_container);
        assertEquals("[Home, More]", texts(bar).toString());
    }

    private static void shadowClick(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }
}
