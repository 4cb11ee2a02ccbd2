/*
 * Hosts a bottom tab bar and a single fragment container. The tabs are built from the JSON app
 * content and menu items held in the AppManager singleton, and fragments are swapped in by class
 * name. refreshView reads that shared state, creates a Home button, up to three configured feature
 * buttons and a More button, then calls displayFragment, which turns a fragment ID into a class
 * under the app's fragments package and replaces the container's contents. Back presses, left
 * swipes, activity results and Realex HPP callbacks are passed to whatever fragment is in the
 * container, by looking up a public method of the same name through reflection. A broadcast
 * receiver registered between onStart and onStop rebuilds the tabs when menu items arrive for an
 * updated location, and onStart also shows an update prompt, at most once an hour, when the
 * configured Android version is newer than the built one.
 */
package com.syvator.SyvaTor.activities;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.realexpayments.hpp.HPPError;
import com.realexpayments.hpp.HPPManagerListener;
import com.squareup.picasso.Picasso;
import com.syvator.SyvaTor.R;
import com.syvator.SyvaTor.utilities.AppManager;
import com.syvator.SyvaTor.utilities.Constants;
import com.syvator.SyvaTor.utilities.RealexConsumerResponse;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements HPPManagerListener so the Realex payment screen reports back here; the activity does
 * not handle the results itself but passes each callback on to the current fragment.
 */
public class TabsActivity extends BaseActivity implements HPPManagerListener<RealexConsumerResponse> {

    // Components:
	BroadcastReceiver broadcastReceiver;
	/**
	 * Thin line above the tab bar; displayFragment hides it together with the bar for full-screen
	 * fragments and shows both again otherwise.
	 */
	View separatorLine;
	/**
	 * Holds the tab buttons built by getMenuButton. Each child is a vertical LinearLayout with the
	 * icon at child 0, the title at child 1 and its MenuItem as the tag, and the click listener
	 * and highlightSelectedTab cast by that layout.
	 */
	LinearLayout bottomButtonBar;

	// Data:
	Integer selectedTabIndex = 0;

	/**
	 * Tint for the icon and title of the selected tab; notSelectedColor is used for all the
	 * others. getMenuButton compares each button's index with selectedTabIndex to choose between
	 * them, so selectedTabIndex must be set before a button is built for it to start out selected.
	 */
	int selectedColor = Color.rgb(150, 0, 0);
	int notSelectedColor = Color.rgb(80, 80, 80);
	
	// Window touch event recognition:
	private float touchDownX;
	/**
	 * touchDownX is recorded on ACTION_DOWN and touchUpX on ACTION_UP in dispatchTouchEvent; only
	 * their difference is used.
	 */
	private float touchUpX;
	

	/***** Activity Lifecycle Overrides *****/

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tabs);
        Log.i("", "Inside TabsActivity onCreate... savedInstanceState is null [" + (savedInstanceState == null) + "]");

		// If the activity is created with a saved state, reset menu item data that was saved
        try {
            // Copies the JSON strings kept by onSaveInstanceState back into AppManager, but only
            // into a field that is still null, so content the singleton already holds is never
            // overwritten by the saved copy.
            if (savedInstanceState != null) {

                Log.i("INFO", "AppManager.appContent null [" + (AppManager.getInstance().appContent == null)
                        + "], JSON_APP_CONTENT null [" + (savedInstanceState.getString("JSON_APP_CONTENT") == null) + "]");
                Log.i("INFO", "AppManager.menuItems null [" + (AppManager.getInstance().menuItems == null)
                        + "], JSON_MENU_ITEMS null [" + (savedInstanceState.getString("JSON_MENU_ITEMS") == null) + "]");

                if (AppManager.getInstance().appContent == null && savedInstanceState.getString("JSON_APP_CONTENT") != null) {
                    AppManager.getInstance().appContent = new JSONObject(savedInstanceState.getString("JSON_APP_CONTENT"));
                }
                if (AppManager.getInstance().menuItems == null && savedInstanceState.getString("JSON_MENU_ITEMS") != null) {
                    AppManager.getInstance().menuItems = new JSONArray(savedInstanceState.getString("JSON_MENU_ITEMS"));
                }
            }
        } catch (JSONException e) {
            // A malformed saved string leaves its field null, and refreshView below then starts
            // LoadingActivity instead of building tabs.
            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
        }

		// Get the components:
		bottomButtonBar = (LinearLayout) findViewById(R.id.bottom_tabs_container);
		// Both views must be assigned before refreshView, which fills bottomButtonBar and calls
		// displayFragment, which sets the visibility of both.
		separatorLine = (View) findViewById(R.id.separator_line_bottom_tabs);

        // Refresh view:
        refreshView();
	}
	@Override
	protected void onStart() {
		super.onStart();
        Log.i("", "Inside TabsActivity onStart...");

		// Define what broadcast actions this receiver will be listening for:
		IntentFilter intentFilter = new IntentFilter();
		// Only this action is listened for; TabsActivityReceiver also checks the source extra
		// before it acts.
		intentFilter.addAction("com.syvator.SyvaTor.WEB_SERVICE_MENU_ITEMS_RECEIVED");

		// Register the broadcast receiver:
		broadcastReceiver = new TabsActivityReceiver(this);
		// A fresh receiver is created on each start and stored in the field, so onStop unregisters
		// the instance registered by the most recent onStart and updates are applied only while
		// the activity is started.
		registerReceiver(broadcastReceiver, intentFilter);

        // Log the stored App ID and Location ID:
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Logging only; a blank value means nothing has been saved under that key yet.
        Log.i("", "Network App... Current App ID [" + sharedPreferences.getString("com.syvator.SyvaTor.KEY_APP_ID", "") + "], Current Location ID [" + sharedPreferences.getString("com.syvator.SyvaTor.KEY_LOCATION_ID", "") + "]");

        // Check app build version:
        checkAppVersion();
	}
	@Override
	protected void onStop() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so this relies on onStart having registered broadcastReceiver first.
        Log.i("", "Inside TabsActivity onStop...");

        // Unregister the broadcast receiver:
		unregisterReceiver(broadcastReceiver);

		super.onStop();
	}
    @Override
    protected void onPause(){
        super.onPause();
        // Clearing the flag on pause means onResume jumps to Messages once per opened
        // notification; the flag has to be set before this activity resumes to have any effect.
        Log.i("INFO", "Inside TabsActivity onPause...");

        // Reset the opened push notification flag:
        AppManager.getInstance().openedPushNotification = false;
    }
    @Override
    protected void onRestart(){
        super.onRestart();
        Log.i("INFO", "Inside TabsActivity onRestart...");
    }
    @Override
    protected void onResume(){
        super.onResume();
        // When the flag is set, Messages is shown with a back button and
        // highlightSelectedTab("more") selects the tab whose MenuItem ID is "more", greying out
        // every other tab.
        Log.i("INFO", "Inside TabsActivity onResume...");

        // Navigate directly to the messages fragment if a push notification was just opened:
        if (AppManager.getInstance().openedPushNotification) {
            Log.i("INFO", "Navigate to Messages View Since Push Notification Was Opened");
            // displayFragment turns the ID "Messages" into the class MessagesFragment in the app's
            // fragments package.
            displayFragment("Messages", AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_MENU_ITEM_MESSAGES"), true, null);
            highlightSelectedTab("more");
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Pass the onActivityResult call to the current fragment by finding and invoking the appropriate method by name:
        Fragment currentFragment = getFragmentManager().findFragmentById(R.id.fragment_container);
        Log.i("INFO", "Inside TabsActivity onActivityResult... Request Code [" + requestCode + "], Result Code [" + resultCode + "], Current Fragment [" + currentFragment.toString() + "]");
        try {
            // getMethod also finds inherited public methods, so a fragment that does not override
            // onActivityResult still resolves to its inherited public one. Any failure, including
            // an exception thrown inside the fragment's method and wrapped by invoke, is caught
            // and logged with the same message.
            java.lang.reflect.Method method = currentFragment.getClass().getMethod("onActivityResult", int.class, int.class, Intent.class);
            Log.i("INFO", "Found Method [" + method.toString() + "]... Invoking It...");
            method.invoke(currentFragment, requestCode, resultCode, data);
        }
        catch (Exception e) {
            Log.e("ERROR", "Unable to Find Method [onActivityResult]");
        }
    }
    @Override
	protected void onSaveInstanceState (Bundle outState){
		super.onSaveInstanceState(outState);
        Log.i("INFO", "Inside TabsActivity onSaveInstanceState...]");

		// Save the menu items:
        if (AppManager.getInstance().appContent != null) {
            outState.putString("JSON_APP_CONTENT", AppManager.getInstance().appContent.toString());
        }
        if (AppManager.getInstance().menuItems != null) {
            outState.putString("JSON_MENU_ITEMS", AppManager.getInstance().menuItems.toString());
        }

		// Note: Do not save fragment content because it will be recreated when onCreate is called
        // since the fragments will not be created with saveInstanceState.
		// The only reason we'd want the savedInstanceState would be to retain user input text edited
        // when the app was terminated. In this case we need to recreate the fragments but also allow
        // the fragments to get their savedInstanceState. This is currently not implemented.
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState){
		super.onRestoreInstanceState(savedInstanceState);
        Log.i("INFO", "Inside TabsActivity onRestoreInstanceState...");
	}
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

    	// Get the touch up or touch down x value:
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchDownX = event.getX();
        }
        else if (event.getAction() == MotionEvent.ACTION_UP) {
        	touchUpX = event.getX();

            // Determine if the movement was a swipe:
            float deltaX = touchDownX - touchUpX;
        	// A left swipe is a touch that lifts more than 200 pixels to the left of where it went
        	// down. For example, down at x=600 and up at x=350 gives deltaX 250 and calls
        	// swipeLeft, while any rightward or shorter movement does nothing. The distance is in
        	// pixels, not dp.
        	if (Math.abs(deltaX) > 200 && deltaX > 0) {

                // Pass the swipe left to the current fragment by finding and invoking the appropriate method by name:
                Fragment currentFragment = getFragmentManager().findFragmentById(R.id.fragment_container);
                if (currentFragment != null) {
                    Log.i("INFO", "Swipe Left Detected... Current Fragment [" + currentFragment.toString() + "], Delta X [" + deltaX + "]");
                    try {
                        // Only fragments with a public no-argument swipeLeft react; for the rest
                        // the lookup fails and is only logged.
                        java.lang.reflect.Method method = currentFragment.getClass().getMethod("swipeLeft");
                        method.invoke(currentFragment);
                    }
                    catch (Exception e) {
                        Log.e("ERROR", "Unable to Find Method [swipeLeft]");
                    }
                }
         	}
        }
        // The event is passed on in every case, so child views still receive the touch whether or
        // not a swipe was detected.
        return super.dispatchTouchEvent(event);
    }
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
        // Logging only; the configuration change is not otherwise handled here.
        Log.i("INFO", "Inside TabsActivity onConfigurationChanged... Orientation [" + newConfig.orientation + "] (ORIENTATION_LANDSCAPE = 2, ORIENTATION_PORTRAIT = 1)");
	}
    @Override
    public void onBackPressed() {
        Log.i("INFO", "Inside TabsActivity onBackPressed...");
        Fragment currentFragment = getFragmentManager().findFragmentById(R.id.fragment_container);
        boolean processedBackButtonPress = false;
        // If there is no fragment, the fragment has no public onBackPressed, or that method
        // throws, the flag stays false and the default Activity back handling runs.
        if (currentFragment != null) {

            // Allow the fragment to process the back button being pressed;
            // Pass the back button press to the current fragment by finding and invoking the appropriate
            // Method by name (onBackPressed):
            Log.i("INFO", "Current Fragment [" + currentFragment.getClass().getSimpleName() + "]");

            try {
                java.lang.reflect.Method method = currentFragment.getClass().getMethod("onBackPressed");
                method.invoke(currentFragment);
                // Set only after invoke returns normally, so a fragment that handles back takes
                // over fully, including whether the default back handling ever runs.
                processedBackButtonPress = true;
            }
            catch (Exception e) {
                Log.e("ERROR", "Unable to Find Method [onBackPressed]");
            }
        }
        if (!processedBackButtonPress) {
            super.onBackPressed();
        }
    }
	@Override
	protected void onDestroy() {
		super.onDestroy();
        Log.i("INFO", "Inside TabsActivity onDestroy...");
	}

    /***** Realex HPPManagerListener Methods *****/

    // Note: Pass all Realex HPP responses to the current fragment. It is up to the fragment to determine what
    // type of response message it is.

    @Override
    public void hppManagerCompletedWithResult(RealexConsumerResponse response) {
        Log.i("INFO", "[TabsActivity] Realex HPP Operation Succeeded! Response [" + response.toString() + "]");
        Fragment currentFragment = getFragmentManager().findFragmentById(R.id.fragment_container);
        Log.i("INFO", "Current Fragment [" + currentFragment.toString() + "]");
        try {
            // The fragment must declare a public method with this exact name and a
            // RealexConsumerResponse parameter; otherwise the lookup fails, the failure is only
            // logged and the result goes no further.
            java.lang.reflect.Method method = currentFragment.getClass().getMethod("hppManagerCompletedWithResult", RealexConsumerResponse.class);
            method.invoke(currentFragment, response);
        }
        catch (Exception e) {
            Log.e("ERROR", "Unable to Find Method [hppManagerCompletedWithResult]");
        }
    }
    @Override
    public void hppManagerFailedWithError(HPPError error) {
        // Log.getStackTraceString returns an empty string when the error has no cause.
        Log.i("INFO", "[TabsActivity] Realex HPP Operation Failed with Error... Error [" + error.getMessage() + "], Stack Trace [" + Log.getStackTraceString(error.getCause()) + "]");
        Fragment currentFragment = getFragmentManager().findFragmentById(R.id.fragment_container);
        Log.i("INFO", "Current Fragment [" + currentFragment.toString() + "]");
        try {
            // Same rule as for the success callback, with an HPPError parameter.
            java.lang.reflect.Method method = currentFragment.getClass().getMethod("hppManagerFailedWithError", HPPError.class);
            method.invoke(currentFragment, error);
        }
        catch (Exception e) {
            Log.e("ERROR", "Unable to Find Method [hppManagerFailedWithError]");
        }
    }
    @Override
    public void hppManagerCancelled() {
        Log.i("INFO", "[TabsActivity] Realex HPP Operation Was Cancelled");
        Fragment currentFragment = getFragmentManager().findFragmentById(R.id.fragment_container);
        Log.i("INFO", "Current Fragment [" + currentFragment.toString() + "]");
        try {
            // Here the fragment method must take no arguments.
            java.lang.reflect.Method method = currentFragment.getClass().getMethod("hppManagerCancelled");
            method.invoke(currentFragment);
        }
        catch (Exception e) {
            Log.e("ERROR", "Unable to Find Method [hppManagerCancelled]");
        }
    }

    /***** Helper Methods *****/

    public LinearLayout getBottomButtonBar() {
        // Returns the bar assigned in onCreate, or null before that has run.
        return bottomButtonBar;
    }

	/**
	 * Compares the built version with app.androidVersion from app content and, if it is older,
	 * shows an alert whose OK button opens the store page. The prompt is throttled through a
	 * timestamp in shared preferences. Nothing happens while app content is not loaded.
	 */
	private void checkAppVersion() {
		Log.i("", "Check App Version");
    	boolean versionOutdated = false;
    	SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

    	// Compare the text version to the decimal version (ensure the lengths match):
    	if (AppManager.getInstance().appContent != null) {
	    	String latestVersion = AppManager.getInstance().appContent.optJSONObject("app").optString("androidVersion");
	    	// Dots are removed and the longer string is cut to the shorter one's length, so the
	    	// two are compared digit by digit from the left. With the built "1.9" giving "19" and
	    	// a latest of "2.0.1" giving "201" cut to "20", 19 < 20 marks the app outdated; a
	    	// latest of "1.9.3" gives "19", which does not.
	    	String currentVersion = "1.9".replace(".","");
	    	latestVersion = latestVersion.replace(".","");
	    	if (currentVersion.length() > latestVersion.length()) { currentVersion = currentVersion.substring(0, latestVersion.length()); }
	    	if (latestVersion.length() > currentVersion.length()) { latestVersion = latestVersion.substring(0, currentVersion.length()); }
		    if (Integer.valueOf(currentVersion).intValue() < Integer.valueOf(latestVersion).intValue()) {
		    	versionOutdated = true;
		    }
	    	String appName = AppManager.getInstance().appContent.optJSONObject("app").optString("appName");

	    	// Retrieve last timestamp when prompt was shown:
	    	Long lastTimestamp = sharedPreferences.getLong("com.syvator.SyvaTor.KEY_TIMESTAMP_OF_LAST_UPDATE_PROMPT",
	                                              0L);
	    	// Milliseconds since the epoch; since lastTimestamp defaults to 0 when nothing is
	    	// stored, the first outdated check always passes the time test.
	    	Long currentTimestamp = new Date().getTime();
	    	Long millisecondsSinceLastPrompt = currentTimestamp - lastTimestamp;
            Log.i("", "Current App Version [" + currentVersion + "], Latest App Version [" + latestVersion +"], Milliseconds Since Last Prompt [" + millisecondsSinceLastPrompt + "], Version Outdated [" + versionOutdated + "]");

	    	// Display alert if the application is out-of-date (maximum of every 60 minutes):
	    	if (versionOutdated && (currentTimestamp - lastTimestamp > 60*60*1000)) {
	        	AlertDialog alertDialog = new AlertDialog.Builder(this).create();
	        	alertDialog.setTitle("\"" + appName + "\" Is Out of Date");
	        	alertDialog.setMessage("You are currently running version " +
	        			"1.9" + " and the latest version is " +
	        			AppManager.getInstance().appContent.optJSONObject("app").optString("androidVersion") + ", " +
	        			"so your app may not function as expected.\n\nPlease go to the Google Play Store and click the Update button.");
	        	// The neutral OK button both closes the dialog and opens the store page, so there
	        	// is no way to dismiss the alert without being sent there.
	        	alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
	    			new DialogInterface.OnClickListener() {
	    				@Override
	    				public void onClick(DialogInterface dialogInterface, int which) {
	    					dialogInterface.dismiss();
	    					displayGooglePlayStoreAppPage();
	    				}
	    			});
	        	alertDialog.show();

	        	// Store current timestamp to avoid displaying multiple times:
	        	SharedPreferences.Editor editor = sharedPreferences.edit();
	        	editor.putLong("com.syvator.SyvaTor.KEY_TIMESTAMP_OF_LAST_UPDATE_PROMPT",
	        				   currentTimestamp);
	    		// commit writes synchronously, so the timestamp is stored before this method
	    		// returns.
	    		editor.commit();
	    	}
        }
    }
	private void displayGooglePlayStoreAppPage() {
		// Uses app.googlePlayStoreUrl from app content as given; ACTION_VIEW lets the system
		// choose an app that handles that URI.
		String googlePlayStoreUrl = AppManager.getInstance().appContent.optJSONObject("app").optString("googlePlayStoreUrl");
        Log.i("", "Display Google Play Store App Page... URL [" + googlePlayStoreUrl + "]");

		Intent webIntent = new Intent(Intent.ACTION_VIEW);
        webIntent.setData(Uri.parse(googlePlayStoreUrl));
    	startActivity(webIntent);
	}
    /**
     * Rebuilds the whole tab bar from AppManager and shows the starting fragment. It runs from
     * onCreate and again from the receiver, and each run clears the bar first, so buttons are
     * never duplicated.
     */
    private void refreshView() {
    	boolean appContentLoaded = (AppManager.getInstance().appContent != null);
    	boolean menuItemsLoaded = (AppManager.getInstance().menuItems != null);
        Log.i("", "Tab Activity Refresh View... App Content Loaded [" + appContentLoaded + "], Menu Items Loaded [" + menuItemsLoaded + "]");

        if (appContentLoaded && menuItemsLoaded) {

            // Define the behavior that occurs when buttons are clicked (display the fragment with the button's fragment ID):
            View.OnClickListener buttonClickListener = new View.OnClickListener(){
                @Override
                public void onClick(View detectedView){
                    // The tag on each button is the MenuItem built for it, so the clicked button's
                    // index, title and fragment ID all come from there.
                    selectedTabIndex = ((MenuItem) detectedView.getTag()).getButtonIndex();
                    String menuItemName = ((MenuItem) detectedView.getTag()).getMenuItemName();
                    String fragmentId = ((MenuItem) detectedView.getTag()).getFragmentId();
                    Log.i("INFO", "Clicked Menu Item [" + selectedTabIndex + "], ID [" + ((MenuItem) detectedView.getTag()).getMenuItemId() + "], Fragment ID [" + fragmentId + "]");
                    // Sound effect 0 is SoundEffectConstants.CLICK.
                    detectedView.playSoundEffect(0);

                    // Update all menu bar button text and image color:
                    LinearLayout buttonBar = (LinearLayout) findViewById(R.id.bottom_tabs_container);
                    // Recolours by position: child i is selected when i equals selectedTabIndex,
                    // which works because button indexes match their order in the bar.
                    for (int i = 0; i < buttonBar.getChildCount(); i++) {
                        LinearLayout buttonBarChild = (LinearLayout) buttonBar.getChildAt(i);
                        int fontColor = (selectedTabIndex == i) ? selectedColor : notSelectedColor;
                        ((ImageView)buttonBarChild.getChildAt(0)).setColorFilter(fontColor);
                        ((TextView)buttonBarChild.getChildAt(1)).setTextColor(fontColor);
                    }
                    // Tabs always open without a back button and without extra parameters.
                    displayFragment(fragmentId, menuItemName, false, null);
                }
            };

            // Initialize components and data before refreshing the view:
            bottomButtonBar.removeAllViews();

            // Get the default menu item (which will be selected); if not found, default to first item:
            String defaultFeatureId = AppManager.getInstance().appContent.optJSONObject("styles").optString("defaultFeatureId");

            // Get the home fragment ID (falls back to HomeDashboard):
            String homeFragmentId = AppManager.getInstance().appContent.optJSONObject("styles").optString("homeFragmentId");
            // optString returns an empty string for a missing key, so the isEmpty check is what
            // makes HomeDashboard the fallback.
            if (homeFragmentId == null || homeFragmentId.isEmpty()) {
                homeFragmentId = "HomeDashboard";
            }
            // Home is shown first unless the default feature matches one of the menu items below.
            String startingFragmentId = homeFragmentId;

            // Add menu items (the first button will be for Home and the last for More):
            JSONArray menuItems = AppManager.getInstance().menuItems;
            int index = 0;

            // Find the button corresponding to the defaultFeatureId and select it:
            for (int i = 0; i < menuItems.length() && i < 3; i++) {
                // Only the first three entries of menuItems are read here and in the button loop,
                // so with Home and More there are at most five tabs.
                JSONObject menuItem = menuItems.optJSONObject(i);
                String menuItemId = menuItem.optString("id");
                String fragmentId = menuItem.optString("fragmentId");
                // A Contact feature opens a location list: LocationGroups when there is more than
                // one location group, otherwise Locations.
                if (fragmentId.equals("Contact")) {
                    if (AppManager.getInstance().getLocationGroupCount() > 1) {
                        fragmentId = "LocationGroups";
                    }
                    else { fragmentId = "Locations"; }
                }
                // IDs are compared exactly, and if several entries match, the last one wins.
                if (defaultFeatureId != null &&
                    !defaultFeatureId.isEmpty() &&
                    defaultFeatureId.equals(menuItemId))
                {
                    // Home is always button 0, so Home is not highlighted; the button loop below
                    // sets the index the item gets once skipped items are left out.
                    selectedTabIndex = i + 1;
                    // The ID kept here gets its payment suffix later, inside displayFragment.
                    startingFragmentId = fragmentId;
                }
            }
            String menuItemTitleAllCapsStyle = AppManager.getInstance().appContent.optJSONObject("styles").optString("menuItemTitleAllCaps");
            boolean showTabsInAllCaps = false;
            // Only the exact value "Y" turns on upper case, and it applies to the Home and More
            // titles only; configured feature names are used as given.
            if (menuItemTitleAllCapsStyle != null && "Y".equals(menuItemTitleAllCapsStyle)) {
                showTabsInAllCaps = true;
            }

            // Home Button:
            String buttonName = "Home";
            if (showTabsInAllCaps) { buttonName = "HOME"; }
            // Home always takes index 0, and its icon is the drawable named "home".
            MenuItem menuItem = new MenuItem(index,
                "home",
                buttonName,
                homeFragmentId,
                null);
            LinearLayout newBottomButton = getMenuButton(menuItem);
            newBottomButton.setTag(menuItem);
            newBottomButton.setOnClickListener(buttonClickListener);
            bottomButtonBar.addView(newBottomButton);

            // Add the rest of the configured features as individual buttons:
            for (int i = 0; i < menuItems.length() && i < 3; i++) {

                // Add the menu item:
                JSONObject jsonMenuItem = menuItems.optJSONObject(i);
                Log.i("", "Menu Item... ID [" + jsonMenuItem.optString("id") + "], NAME [" + jsonMenuItem.optString("featureName") + "], FRAGMENT ID [" + jsonMenuItem.optString("fragmentId") + "], IMAGE URL [" + jsonMenuItem.optString("imageUrl") + "]");

                String fragmentId = jsonMenuItem.optString("fragmentId");
                if (fragmentId.equals("Contact")) {
                    if (AppManager.getInstance().getLocationGroupCount() > 1) {
                        fragmentId = "LocationGroups";
                    }
                    else { fragmentId = "Locations"; }
                }
                // Payment features are split by processor. For example, with STRIPE configured,
                // Balance becomes BalanceStripe and the class checked below is
                // BalanceStripeFragment.
                if ("Balance".equals(fragmentId) ||
                    "GiftCard".equals(fragmentId) ||
                    "NayaxMachines".equals(fragmentId))
                {
                    if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.STRIPE) {
                        fragmentId += "Stripe";
                    }
                    if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.REALEX) {
                        fragmentId += "Realex";
                    }
                    if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.MONERIS) {
                        fragmentId += "Moneris";
                    }
                    if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.OPENEDGE) {
                        fragmentId += "OpenEdge";
                    }
                }

                // Only add this menu item if an associated fragment class exists:
                String fragmentClassName = getPackageName() + ".fragments." + fragmentId + "Fragment";
                try {
                    // Class.forName succeeds only if that class is part of the app; an entry
                    // without one is skipped before index is increased, so button indexes stay
                    // continuous.
                    Class.forName(fragmentClassName);
                }
                catch (Exception e) {
                    Log.e("ERROR", "-----------------------\n" +
                          "Missing Fragment Class [" + fragmentClassName + "]\n" +
                          "-----------------------");
                    continue;
                }

                // Counts only the buttons actually added. For example, entries A, B and C where B
                // has no class give Home 0, A 1, C 2 and More 3.
                index++;
                // This replaces the i + 1 set in the first loop with the button's real position (C
                // becomes 2 rather than 3 in that example), and it runs before getMenuButton so
                // the new button gets the selected colour.
                if (jsonMenuItem.optString("id").equals(defaultFeatureId)) {
                    selectedTabIndex = index;
                }
                buttonName = jsonMenuItem.optString("featureName");
                menuItem = new MenuItem(index,
                    jsonMenuItem.optString("id"),
                    buttonName,
                    fragmentId,
                    jsonMenuItem.optString("imageUrl"));
                newBottomButton = getMenuButton(menuItem);
                newBottomButton.setTag(menuItem);
                newBottomButton.setOnClickListener(buttonClickListener);
                bottomButtonBar.addView(newBottomButton);
            }

            // More Button:
            index++;
            // More takes the index after the last feature button, and its title comes from the
            // localized strings.
            buttonName = AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_MENU_ITEM_MORE");
            if (showTabsInAllCaps) { buttonName = buttonName.toUpperCase(); }
            menuItem = new MenuItem(index,
                "more",
                buttonName,
                "More",
                null);
            newBottomButton = getMenuButton(menuItem);
            newBottomButton.setTag(menuItem);
            newBottomButton.setOnClickListener(buttonClickListener);
            bottomButtonBar.addView(newBottomButton);

            // Select the starting fragment:
            displayFragment(startingFragmentId, "", false, null);
        }
        else {
            // Without both app content and menu items no tabs can be built, so the loading screen
            // is started instead; this activity is not finished here.
            Intent createIntent = new Intent(this, LoadingActivity.class);
            startActivity(createIntent);
        }
    }

    // Helper method that highlights the tab with the passed in menu ID and, if not found, highlights the More tab:
    public void highlightSelectedTab(String menuItemId) {
        // Colours every tab. The one whose MenuItem ID equals menuItemId is selected, and if
        // nothing has matched by the time the More tab is reached, More is selected instead. More
        // is added last, so an ID that no tab has ends with More highlighted, while a match on an
        // earlier tab leaves More grey.
        Log.i("INFO", "Highlight Selected Tab... Menu Item ID [" + menuItemId + "]");
        boolean foundSelectedTab = false;
        for (int i = 0; i < bottomButtonBar.getChildCount(); i++) {
            LinearLayout buttonBarChild = (LinearLayout) bottomButtonBar.getChildAt(i);
            String currentMenuItemId = ((MenuItem) buttonBarChild.getTag()).getMenuItemId();
            int fontColor = notSelectedColor;
            if (menuItemId.equals(currentMenuItemId) ||
                (!foundSelectedTab && currentMenuItemId.equals("more")))
            {
                selectedTabIndex = i;
                fontColor = selectedColor;
                foundSelectedTab = true;
            }
            ((ImageView)buttonBarChild.getChildAt(0)).setColorFilter(fontColor);
            ((TextView)buttonBarChild.getChildAt(1)).setTextColor(fontColor);
        }
    }

    // Method used to show a fragment based on the passed in fragmentId parameter:
    public void displayFragment(String fragmentId, String menuItemName, boolean showBackButton, HashMap parameters) {
        Log.i("INFO", "Display Fragment [" + fragmentId + "], Title [" + menuItemName + "], Include Back Button [" + showBackButton + "]");
        // If the fragment ID ends with Full-Screen hide the bottom bar, otherwise show it:
        int fragmentDisplayMode = View.VISIBLE;
        // Any ID ending in "FullScreen" hides both the bar and the separator, and any other ID
        // shows them again.
        if (fragmentId.endsWith("FullScreen")) {
            fragmentDisplayMode = View.GONE;
        }
        separatorLine.setVisibility(fragmentDisplayMode);
        bottomButtonBar.setVisibility(fragmentDisplayMode);

        // Get the fragment to be shown:
        if ("Balance".equals(fragmentId) ||
                "GiftCard".equals(fragmentId) ||
                "NayaxMachines".equals(fragmentId))
        {
            if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.STRIPE) {
                fragmentId += "Stripe";
            }
            if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.REALEX) {
                fragmentId += "Realex";
            }
            if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.MONERIS) {
                fragmentId += "Moneris";
            }
            if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.OPENEDGE) {
                fragmentId += "OpenEdge";
            }
        }
        // For example, "Messages" becomes the package name followed by
        // ".fragments.MessagesFragment".
        String fragmentClassName = getPackageName() + ".fragments." + fragmentId + "Fragment";
        try {

            // Prepare the bundle parameters for the fragment:
            Bundle bundleParameters = new Bundle();
            bundleParameters.putString("FRAGMENT_ID", fragmentId);
            bundleParameters.putString("MENU_ITEM_TITLE", menuItemName);
            bundleParameters.putBoolean("INCLUDE_BACK_BUTTON", showBackButton);
            // A null map is stored as a null entry; these four keys make up the argument bundle
            // given to every fragment created here.
            bundleParameters.putSerializable("BUNDLE_PARAMETERS_MAP", parameters);

            // Create the instance of the new fragment and pass in the parameter bundle:
            Class fragmentClass = Class.forName(fragmentClassName);
            // newInstance needs a public no-argument constructor. A missing class or a failed
            // construction goes to the catch, which leaves the current fragment in place.
            Fragment currentFragment = (Fragment) fragmentClass.newInstance();
            // The replacement is committed without addToBackStack, so the replaced fragment is not
            // kept for the back button.
            currentFragment.setArguments(bundleParameters);

            // Begin the fragment transaction:
            FragmentTransaction ft = getFragmentManager().beginTransaction();

            // Replace the default fragment (or the current fragment):
            ft.replace(R.id.fragment_container, currentFragment);

            // Request the change:
            ft.commit();
        } catch (Exception e) {
            Log.e("ERROR", "Error Creating Class Instance for [" + menuItemName + "], Error [" + e.getLocalizedMessage() + "], Class Name [" + fragmentClassName + "]");
        }
    }

    // Helper method which returns a button corresponding to the passed in MenuItem parameter:

    public LinearLayout getMenuButton(MenuItem menuItem) {
        // The colour is fixed when the button is built, from selectedTabIndex at that moment;
        // later changes only show up through the recolouring loops.
        int fontColor = (menuItem.getButtonIndex() == selectedTabIndex) ? selectedColor : notSelectedColor;
        // Sizes are given in dp and converted to pixels: 3 dp at the sides, 4 dp top and bottom,
        // and a 30 dp square icon.
        int leftMargin = AppManager.getInstance().getPixelValueFromDpValue(3);
        int topMargin = AppManager.getInstance().getPixelValueFromDpValue(4);
        int bottomMargin = topMargin;
        int rightMargin = leftMargin;
        int imageWidth = AppManager.getInstance().getPixelValueFromDpValue(30);
        int imageHeight = imageWidth;

        // Create and initialize the new button to be displayed:
        LinearLayout newBottomButton = new LinearLayout(this);
        newBottomButton.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 makes every button take an equal share of the bar's width.
        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            1.0f);
        newBottomButton.setLayoutParams(buttonLayoutParams);
        // Light grey at alpha 204 of 255, so it is slightly see-through.
        newBottomButton.setBackgroundColor(Color.argb(204, 230, 230, 230));
        int paddingLeft = leftMargin;
        int paddingRight = rightMargin;
        // Top padding is twice the 4 dp margin, 8 dp, while the bottom stays at 4 dp.
        int paddingTop = topMargin * 2;
        int paddingBottom = bottomMargin;
        newBottomButton.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        newBottomButton.setClickable(true);
        newBottomButton.setGravity(Gravity.CENTER_HORIZONTAL);

        // Left Image:
        ImageView leftImage = new ImageView(this);

        // Set/download the image:
        if (menuItem.getImageUrl() != null && menuItem.getImageUrl().indexOf("http") >= 0) {
            // Any URL containing "http" is downloaded by Picasso into the view, which fills and
            // crops its square.
            leftImage.setScaleType (ImageView.ScaleType.CENTER_CROP);
            Picasso.with(this).load(menuItem.getImageUrl()).into(leftImage);
        }

        // Otherwise, set the image based on local resource item name:
        else {
            // Otherwise a drawable named after the menu item ID is used, such as "home" or "more".
            // getIdentifier returns 0 when there is none, leaving the icon empty.
            int imageResourceId = this.getResources().getIdentifier(menuItem.getMenuItemId(),
                "drawable",
                this.getPackageName());
            if (imageResourceId != 0) {
                leftImage.setImageResource(imageResourceId);
            }
        }
        // The tint is applied to downloaded and local icons alike.
        leftImage.setColorFilter(fontColor);
        // Inside the vertical button the icon has weight 3 and the title weight 1, so extra height
        // goes mostly to the icon.
        LinearLayout.LayoutParams leftImageParams = new LinearLayout.LayoutParams(imageWidth, imageHeight, 3.0f);
        leftImage.setLayoutParams(leftImageParams);

        // Text/Title:
        TextView textView = new TextView(this);
        textView.setText(menuItem.getMenuItemName());
        textView.setPadding(0, topMargin, 0, 0);
        textView.setAllCaps(false);
        textView.setGravity(Gravity.CENTER);
        textView.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        // Titles are kept to one line and cut with an ellipsis at the end.
        textView.setMaxLines(1);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setTextColor(fontColor);
        textView.setBackgroundColor(Color.TRANSPARENT);
        LinearLayout.LayoutParams middleTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        textView.setLayoutParams(middleTextParams);

        // Add the text and images to the button:
        newBottomButton.addView(leftImage);
        // The icon must be added before the text: the recolouring loops cast child 0 to ImageView
        // and child 1 to TextView.
        newBottomButton.addView(textView);

        // Return the new button:
        return newBottomButton;
    }


    /***** Custom Helper Class - BroadcastReceiver *****/

    public class TabsActivityReceiver extends BroadcastReceiver {

		/**
		 * Reference to the activity that created the receiver, used to call its private
		 * refreshView.
		 */
		private TabsActivity activity = null;

		public TabsActivityReceiver(TabsActivity activity) {
			this.activity = activity;
		}
		@Override
		public void onReceive(Context context, Intent intent) {
            Log.i("", "TabsActivityReceiver Got Intent Action [" + intent.getAction() + "], Source [" + intent.getExtras().getString("com.syvator.SyvaTor.SOURCE") + "]");

			// Handle the broadcast if it is for updated menu items:
            if (intent.getAction().equals("com.syvator.SyvaTor.WEB_SERVICE_MENU_ITEMS_RECEIVED") &&
                intent.getExtras().getString("com.syvator.SyvaTor.SOURCE").equals("com.syvator.SyvaTor.SOURCE_UPDATED_LOCATION_REFRESH")) {
                // Clears and rebuilds the buttons from the current AppManager state and displays
                // the starting fragment again, replacing whatever fragment was open.
                activity.refreshView();
			}
		}
	}


    /***** Custom Helper Class - MenuItem *****/

    public class MenuItem {
        /**
         * buttonIndex is the button's position in the bar and is compared with selectedTabIndex.
         * menuItemId also names the local icon drawable, and imageUrl is null for Home and More.
         */
        private int buttonIndex;
        private String menuItemId;
        private String menuItemName;
        private String fragmentId;
        private String imageUrl;

        // Constructor:
        public MenuItem(int buttonIndex,
                        String menuItemId,
                        String menuItemName,
                        String fragmentId,
                        String imageUrl)
        {
            this.buttonIndex = buttonIndex;
            this.menuItemId = menuItemId;
            this.menuItemName = menuItemName;
            this.fragmentId = fragmentId;
            this.imageUrl = imageUrl;
        }

        // Getter methods:
        public int getButtonIndex() { return buttonIndex; }
        public String getMenuItemId() { return menuItemId; }
        public String getMenuItemName() { return menuItemName; }
        public String getFragmentId() { return fragmentId; }
        public String getImageUrl() { return imageUrl; }
    }
}
