/*
 * Tests for the path from launch to the tabs: LoadingActivity, the car wash summary and list,
 * choosing or changing a car wash, and the tab bar. Each test sets up sign-in, stored choices in
 * preferences and AppManager's shared content, then starts one activity. From there it walks
 * forward with followStartedActivity(), which hands back the next activity the app started.
 * backend.calls and the preferences show what the app did along the way. Lifecycle calls on an
 * activity's controller stand for the user leaving and coming back, so a test can check what
 * happens when a load finishes while a screen is stopped.
 */
package com.syvator.SyvaTor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.onesignal.OSNotification;
import com.onesignal.OneSignal;
import com.syvator.SyvaTor.activities.LoadingActivity;
import com.syvator.SyvaTor.activities.NetworkAppLocationsActivity;
import com.syvator.SyvaTor.activities.NetworkAppSummaryActivity;
import com.syvator.SyvaTor.activities.TabsActivity;
import com.syvator.SyvaTor.utilities.AppManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

public class StartTest extends AppTestBase {

    /**
     * The text color a highlighted tab label gets; the tab tests compare label colors against it.
     */
    private static final int SELECTED = Color.rgb(150, 0, 0);

    /** First start: car wash list, choice, summary, START WASHING, then the tabs with Home. */
    @Test
    public void firstStartChoosesCarWashAndOpensHome() throws Exception {
        signIn();
        // After signIn alone no car wash is stored, so the loading screen leads to the summary and
        // from there to the list.
        start(LoadingActivity.class, new Intent());
        assertTrue(followStartedActivity() instanceof NetworkAppSummaryActivity);
        NetworkAppLocationsActivity locations = (NetworkAppLocationsActivity) followStartedActivity();
        ListView list = locations.findViewById(R.id.listview_network_app_locations);
        // The list holds three locations; tapping row 1 picks Hilltop, whose id then ends up in
        // the preferences.
        assertEquals(3, list.getAdapter().getCount());

        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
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
        assertEquals("[Home, Wallet, Wash Club, More]", texts(tabs.findViewById(R.id.bottom_tabs_container)).toString());
    }

    /** Choosing another car wash signs out and loads that car wash's content under its own app id. */
    @Test
    public void choosingAnotherCarWashSignsOutAndLoadsIt() throws Exception {
        signIn();
        // The summary is started directly, so the network content it reads is put into AppManager
        // first, as the loading screen would do.
        AppManager.getInstance().networkAppContent = backend.data.getJSONObject("networkApp");
        // The stored selection is a different app from the one signIn used, so START WASHING signs
        // out before loading the new app's content.
        prefs().edit().putString("com.syvator.SyvaTor.KEY_APP_ID_SELECTED", "APP-BRIGHTWAVE")
                .putString("com.syvator.SyvaTor.KEY_LOCATION_ID_SELECTED", "LOC-BRIGHTWAVE").commit();
        NetworkAppSummaryActivity summary = start(NetworkAppSummaryActivity.class, new Intent());

        summary.findViewById(R.id.button_network_app_summary_start_washing).performClick();
        settle();

        // The default of true means only a stored false passes.
        assertFalse(prefs().getBoolean("com.syvator.SyvaTor.KEY_USER_LOGGED_IN", true));
        assertEquals("APP-BRIGHTWAVE", AppManager.getInstance().getAppId());
        assertEquals("Brightwave Auto Spa", AppManager.getInstance().appContent.getJSONObject("app").getString("appName"));
        assertTrue(followStartedActivity() instanceof TabsActivity);
    }

    /** Change Car Wash (More) after a later start: the list, another car wash, and its tabs opened once. */
    @Test
    public void changingTheCarWashFromMoreOpensItsTabsOnce() throws Exception {
        TabsActivity tabs = startTabs();
        // Change Car Wash is found by its text, not by position, because the More rows come from
        // the content.
        ListView more = InfoScreensTest.openMore(tabs);
        for (int i = 0; i < more.getAdapter().getCount(); i++) {
            if (texts(InfoScreensTest.row(more, i)).contains("Change Car Wash")) {
                more.performItemClick(InfoScreensTest.row(more, i), i, i);
            }
        }
        // The tap starts the summary; stopping the tabs first matches them going into the
        // background.
        controllerOf(tabs).pause().stop();
        NetworkAppSummaryActivity summary = (NetworkAppSummaryActivity) followStartedActivity();
        assertTrue(texts(summary.findViewById(R.id.listview_selected_car_washes)).contains("Sudsy Harbor - Pier Road"));
        summary.findViewById(R.id.button_network_app_summary_select_car_wash).performClick();
        ListView list = ((NetworkAppLocationsActivity) followStartedActivity()).findViewById(R.id.listview_network_app_locations);
        // Row 2 is the third car wash, the one whose app name the last assertion reads.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        controllerOf(summary).pause().stop().destroy(); // brought up anew (CLEAR_TOP)
        summary = (NetworkAppSummaryActivity) followStartedActivity();

        summary.findViewById(R.id.button_network_app_summary_start_washing).performClick();
        settle();

        assertTrue(followStartedActivity() instanceof TabsActivity);
        // One TabsActivity was started and nothing after it, so the tabs open exactly once.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("Brightwave Auto Spa", AppManager.getInstance().appContent.getJSONObject("app").getString("appName"));
    }

    /** Leaving the summary while the car wash loads: back on it, the loaded car wash opens its tabs. */
    @Test
    public void leavingWhileTheCarWashLoadsOpensItsTabsOnReturn() throws Exception {
        signIn();
        chooseCarWash(APP_ID, LOCATION_ID);
        AppManager.getInstance().networkAppContent = backend.data.getJSONObject("networkApp");
        NetworkAppSummaryActivity summary = start(NetworkAppSummaryActivity.class, new Intent());

        summary.findViewById(R.id.button_network_app_summary_start_washing).performClick();
        // Stopping the summary before settle lets the load finish while it is stopped. Nothing is
        // started then; resuming is what starts the tabs.
        controllerOf(summary).pause().stop();
        settle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        controllerOf(summary).start().resume();
        assertTrue(followStartedActivity() instanceof TabsActivity);
    }

    /** Content whose styles name no background image still opens Home and the More list. */
    @Test
    public void stylesWithoutABackgroundImageStillOpenHomeAndMore() throws Exception {
        // The key is removed from the content's styles before the start, so the app loads styles
        // without it.
        backend.data.getJSONObject("content").getJSONObject("styles").remove("viewBackgroundImageUrl");
        TabsActivity tabs = startTabs();
        assertEquals("HomeDashboardFragment", fragmentName(tabs));
        assertTrue(InfoScreensTest.openMore(tabs).getAdapter().getCount() > 0);
    }

    /** Starting the car wash already in use keeps the user signed in. */
    @Test
    public void startingTheSameCarWashAgainKeepsTheUserSignedIn() throws Exception {
        signIn();
        // The stored choice and the selection the summary starts are the same car wash, so no
        // sign-out happens and the stored first name stays.
        chooseCarWash("APP-BRIGHTWAVE", "LOC-BRIGHTWAVE");
        AppManager.getInstance().networkAppContent = backend.data.getJSONObject("networkApp");
        NetworkAppSummaryActivity summary = start(NetworkAppSummaryActivity.class, new Intent());

        summary.findViewById(R.id.button_network_app_summary_start_washing).performClick();
        settle();

        // The default of false means the key must have been written as true.
        assertTrue(prefs().getBoolean("com.syvator.SyvaTor.KEY_USER_LOGGED_IN", false));
        assertEquals("Jordan", prefs().getString("com.syvator.SyvaTor.KEY_USER_FIRST_NAME", ""));
    }

    /** A later start with a stored choice goes straight to the tabs, registering the device once. */
    @Test
    public void laterStartGoesStraightToTheTabs() throws Exception {
        TabsActivity tabs = startTabs();
        assertEquals("HomeDashboardFragment", fragmentName(tabs));
        assertTrue(backend.calls.contains("createappuserdevice"));
        // startTabs registered the device and stored its id.
        String deviceId = prefs().getString("com.syvator.SyvaTor.KEY_DEVICE_ID", "");
        assertFalse(deviceId.isEmpty());

        // A second launch uses the same device: the app logs an access, and the backend's count
        // for the device reaches 2, one per start.
        start(LoadingActivity.class, new Intent());
        assertTrue(followStartedActivity() instanceof TabsActivity);
        assertTrue(backend.calls.contains("logaccess"));
        assertEquals(2, backend.data.getJSONObject("devices").getJSONObject(deviceId).getInt("accessCount"));
    }

    /** With one location and none stored, the location is chosen for the user and the tabs still open. */
    @Test
    public void singleLocationIsChosenForTheUser() throws Exception {
        signIn();
        // Only the app id is stored and no location id; with a single location the app picks it
        // and saves it through savelocationid.
        prefs().edit().putString("com.syvator.SyvaTor.KEY_APP_ID_SELECTED", "APP-BRIGHTWAVE")
                .putString("com.syvator.SyvaTor.KEY_APP_ID", "APP-BRIGHTWAVE").commit();
        start(LoadingActivity.class, new Intent());
        assertTrue(followStartedActivity() instanceof TabsActivity);
        assertEquals("LOC-BRIGHTWAVE", prefs().getString("com.syvator.SyvaTor.KEY_LOCATION_ID", ""));
        assertTrue(backend.calls.contains("savelocationid"));
    }

    @Test
    public void startWithoutNetworkShowsNoInternetDialog() {
        // With no network the loading screen shows its dialog before asking for content, so
        // getappcontent is never called and no activity starts.
        setInternet(false);
        signIn();
        chooseCarWash(APP_ID, LOCATION_ID);
        start(LoadingActivity.class, new Intent());
        assertEquals("No Internet Connection", shadowOf(latestAlert()).getTitle().toString());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(backend.calls.contains("getappcontent"));
    }

    @Test
    public void tabsWithoutContentReturnToLoading() {
        // Clearing the shared content before starting the tabs makes them send the user back to
        // LoadingActivity.
        AppManager.getInstance().appContent = null;
        start(TabsActivity.class, new Intent());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoadingActivity.class.getName(), next.getComponent().getClassName());
    }

    /** An outdated androidVersion prompts to update, at most once an hour; OK opens the store page. */
    @Test
    public void outdatedVersionPromptsOnceAnHour() throws Exception {
        // The content's androidVersion is set to 2.0.1, which the test expects the app to treat as
        // newer than itself.
        backend.data.getJSONObject("content").getJSONObject("app").put("androidVersion", "2.0.1");
        startTabs();
        AlertDialog prompt = latestAlert();
        assertEquals("\"Sudsy Harbor\" Is Out of Date", shadowOf(prompt).getTitle().toString());
        // The neutral button is the OK here; it starts an ACTION_VIEW intent.
        prompt.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        settle();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());

        // Starting the tabs again within the hour shows no new prompt, so the latest alert is
        // still the first one.
        start(TabsActivity.class, new Intent());
        assertEquals(prompt, latestAlert());

        // Moving the stored prompt time back 61 minutes, just past an hour, lets the next start
        // show a fresh prompt.
        prefs().edit().putLong("com.syvator.SyvaTor.KEY_TIMESTAMP_OF_LAST_UPDATE_PROMPT", System.currentTimeMillis() - 61 * 60 * 1000).commit();
        start(TabsActivity.class, new Intent());
        assertFalse(prompt == latestAlert());
    }

    /** A tapped tab is the one highlighted, also after menu items without a screen were left out. */
    @Test
    public void tappedTabIsHighlighted() throws Exception {
        TabsActivity tabs = startTabs();
        LinearLayout bar = tabs.findViewById(R.id.bottom_tabs_container);
        // The bar's last child is the More tab, and child 1 of a tab is its label.
        LinearLayout more = (LinearLayout) bar.getChildAt(bar.getChildCount() - 1);
        more.performClick();
        assertEquals(SELECTED, ((TextView) more.getChildAt(1)).getCurrentTextColor());
        assertFalse(SELECTED == ((TextView) ((LinearLayout) bar.getChildAt(0)).getChildAt(1)).getCurrentTextColor());
    }

    /** Opening a push notification takes the user to Messages, under the More tab. */
    @Test
    public void openedPushNotificationHighlightsMore() throws Exception {
        TabsActivity tabs = startTabs();
        // The notification is opened while the tabs are paused. The AppManager flag it sets makes
        // More the highlighted tab on resume.
        controllerOf(tabs).pause();
        OneSignal.openNotification(new OSNotification("Spring special"));
        assertTrue(AppManager.getInstance().openedPushNotification);
        controllerOf(tabs).resume();
        LinearLayout bar = tabs.findViewById(R.id.bottom_tabs_container);
        LinearLayout more = (LinearLayout) bar.getChildAt(bar.getChildCount() - 1);
        assertEquals(SELECTED, ((TextView) more.getChildAt(1)).getCurrentTextColor());
    }
}
