/*
 * Shows the car wash the user has selected from a network app's locations and, on request,
 * switches the app over to that car wash. onCreate either opens the locations screen when nothing
 * is selected, or builds a summary. refreshView fills that summary's list, message and buttons
 * from the networkAppContent held by AppManager and from the selected IDs in shared preferences.
 * Pressing start washing stores the selection as the active app and location, clears the cached
 * appContent and menuItems, disables both buttons and sets loadingStarted. The inner receiver then
 * calls checkLoadingCompletion on each matching broadcast, and once both values are non-null the
 * tabs screen opens and this activity finishes.
 */
package com.syvator.SyvaTor.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.syvator.SyvaTor.R;
import com.syvator.SyvaTor.utilities.AppManager;
import com.syvator.SyvaTor.utilities.ExpandableHeightListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The view fields below are assigned only on the summary path of onCreate; when no car wash is
 * selected, neither refreshView nor the button handlers are reached.
 */
public class NetworkAppSummaryActivity extends BaseActivity {

	/**
	 * Set to this activity in onCreate; displayLocationsView builds its Intent with it, so it must
	 * be assigned before any call to that method.
	 */
	Context context;
	BroadcastReceiver broadcastReceiver;

	TextView infoMessage;
	Button selectCarWashButton;
	Button startWashingButton;
	ExpandableHeightListView listView;
	/**
	 * Set to true only when start washing is pressed, and never set back to false here; onStart
	 * reads it to re-check a load that may have finished while the receiver was unregistered.
	 */
	boolean loadingStarted = false;
	
	/**
	 * The adapter built in refreshView is given this same list object, so clearing and refilling
	 * it changes what the list view shows.
	 */
	ArrayList<NetworkAppLocation> selectedCarWashes = new ArrayList<NetworkAppLocation>();
	
	/**
	 * Restores networkAppContent from the saved bundle, then chooses between the locations screen
	 * and the summary. The summary branch reads networkAppContent directly, so by then it must
	 * have been set earlier or restored here.
	 */
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		
		super.onCreate (savedInstanceState);
		setContentView (R.layout.activity_network_app_summary);
		Log.i("","Inside NetworkAppSummaryActivity onCreate...");
		
		context = this;
		SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences ("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		
		
		//*** RESTORE SAVED INSTANCE STATE VALUES ***
		if (savedInstanceState != null) {
			try {
				Log.i("INFO","AppManager.networkAppContent null ["+ (AppManager.getInstance().networkAppContent == null) +"], JSON_NETWORK_APP_CONTENT null ["+ (savedInstanceState.getString ("JSON_NETWORK_APP_CONTENT") == null) +"]");
				// The saved copy only fills an empty shared value and never overwrites one already
				// in memory; an unparsable saved string is logged and leaves the value null.
				if (AppManager.getInstance().networkAppContent == null && savedInstanceState.getString ("JSON_NETWORK_APP_CONTENT") != null) {
					AppManager.getInstance().networkAppContent = new JSONObject (savedInstanceState.getString ("JSON_NETWORK_APP_CONTENT"));
				}
			}
			catch (JSONException e) {
				Log.e("ERROR", "Exception Occurred... Message ["+ e.getMessage() +"]");
			}
		}

		
		//*** DETERMINE WHICH VIEW TO DISPLAY BASED ON CURRENT STATE - i.e. DISPLAY SELECTED CAR WASHES VIEW OR PROMPT USER TO SELECT A CAR WASH ***
		String appIdSelected = sharedPreferences.getString ("com.syvator.SyvaTor.KEY_APP_ID_SELECTED", "");
		String locationIdSelected = sharedPreferences.getString ("com.syvator.SyvaTor.KEY_LOCATION_ID_SELECTED", "");
		// Both IDs must be empty to skip the summary. If only one is set, the summary is still
		// built, and refreshView decides from the location list whether anything matches.
		// displayLocationsView does not finish this activity, so it stays underneath with its
		// summary views unset.
		if (appIdSelected.isEmpty() && locationIdSelected.isEmpty()) {
			// No Car Wash Selected Yet - Display Locations View
			displayLocationsView();
		}
		else {
			// Display Selected Car Wash Summary View
			String networkAppName = AppManager.getInstance().networkAppContent.optJSONObject("networkapp").optString("networkAppName");
			TextView topToolbarTitleText = (TextView) findViewById(R.id.top_toolbar_network_app_summary_title);
			topToolbarTitleText.setText(networkAppName);
	
			// Display logged in user name in welcome message, if available
			String userFirstName = sharedPreferences.getString("com.syvator.SyvaTor.KEY_USER_FIRST_NAME", "");
			// A stored first name X gives "Welcome, X!"; an empty or missing name gives
			// "Welcome!".
			String welcomeMessage = "";
			if (!userFirstName.isEmpty()) {
				welcomeMessage = "Welcome, "+ userFirstName +"!";
			}
			else {
				welcomeMessage = "Welcome!";
			}
			TextView textViewWelcome = (TextView) findViewById(R.id.text_network_app_summary_welcome);
			textViewWelcome.setText(welcomeMessage);
			
			// List (1) if selected car wash exists, display car wash information OR (2) if selected car wash doesn't exist, display message to select car wash
			listView = (ExpandableHeightListView) findViewById(R.id.listview_selected_car_washes);			
	
			infoMessage = (TextView) findViewById(R.id.text_network_app_summary_info_message);
	
			selectCarWashButton = (Button) findViewById(R.id.button_network_app_summary_select_car_wash);
			// In both of its states this button leads to the locations screen; only its label and
			// background change, and refreshView sets them.
			selectCarWashButton.setOnClickListener(new View.OnClickListener(){
				public void onClick (View view) {
					Log.i("INFO","Pressed SELECT CAR WASH");
					
					view.playSoundEffect (SoundEffectConstants.CLICK);

					displayLocationsView();
				}
			});
	
			startWashingButton = (Button) findViewById(R.id.button_network_app_summary_start_washing);
			// Order matters here: the preferences are written first, and the cached content is
			// cleared before the requests are sent, so that checkLoadingCompletion can only
			// succeed on data that arrives from these requests.
			startWashingButton.setOnClickListener(new View.OnClickListener(){
				public void onClick (View view) {
					Log.i("INFO","Pressed START WASHING");
					
					view.playSoundEffect (SoundEffectConstants.CLICK);
					
					//*** UPDATE APP ID AND LOCATION ID KEYS DEPENDING ON SELECTED CAR WASH LOCATION ***
					SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences ("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sharedPreferences.edit();

					String currentlyUsedAppId = AppManager.getInstance().getAppId();
					String selectedAppId = sharedPreferences.getString("com.syvator.SyvaTor.KEY_APP_ID_SELECTED", "");
					String selectedLocationId = sharedPreferences.getString("com.syvator.SyvaTor.KEY_LOCATION_ID_SELECTED", "");
					
					// Choosing a different network app logs out the user and the device manager
					// and blanks the stored email and first name, committed before the new IDs are
					// written. Choosing another location under the same app ID keeps the login.
					if (!currentlyUsedAppId.equals(selectedAppId)) {
						//** If New Network App ID Selected - Clear Users & Device Information, Set Logged In To False **
						editor.putBoolean("com.syvator.SyvaTor.KEY_USER_LOGGED_IN", false);
						editor.putBoolean("com.syvator.SyvaTor.KEY_DEVICE_MANAGER_LOGGED_IN", false);
						editor.putString("com.syvator.SyvaTor.KEY_USER_EMAIL_ADDRESS", "");
						editor.putString("com.syvator.SyvaTor.KEY_USER_FIRST_NAME", "");
						editor.commit();
					}
					
					// The selected IDs become the active ones; commit writes synchronously, so
					// they are stored before the requests below are sent.
					editor.putString("com.syvator.SyvaTor.KEY_APP_ID", selectedAppId);
					editor.putString("com.syvator.SyvaTor.KEY_LOCATION_ID", selectedLocationId);
					editor.commit();	
					
					
					//*** DISABLE BUTTONS & LOAD NETWORK APP CONTENT ***
					// The content of the car wash in use until now must not pass for the new one's.
					AppManager.getInstance().appContent = null;
					AppManager.getInstance().menuItems = null;
					// With both buttons disabled, a second press cannot start another load or
					// leave for the locations screen while this one is in flight.
					selectCarWashButton.setEnabled(false);
					startWashingButton.setEnabled(false);
					loadingStarted = true;
										
					// Both requests carry the load-network-app source; the receiver acts only on
					// broadcasts with that source.
					getAppContent ("com.syvator.SyvaTor.SOURCE_LOAD_NETWORK_APP");
					getMenuItems ("com.syvator.SyvaTor.SOURCE_LOAD_NETWORK_APP");
					// The push notification history is not waited for; checkLoadingCompletion
					// looks only at appContent and menuItems.
					getPushNotificationHistory();

					
					//*** CREATE APP USER DEVICE IF REQUIRED, ELSE LOG ACCESS ***
					if (AppManager.getInstance().getStoredDeviceId().isEmpty()) {
						// Device ID Value Empty - Need to create a New Device ID Value
						createAppUserDevice();
					}
					else {
						// Device ID Value Not Empty - Already have a Device ID Value
						Log.i("INFO","Loaded Device ID ["+ AppManager.getInstance().getStoredDeviceId() +"]");
						
						// A stored device ID means only the access is logged; an empty ID leads to
						// createAppUserDevice instead.
						logAccess();
					}
				}
			});

			// Must run after the views above are found, since refreshView uses listView,
			// infoMessage and both buttons.
			refreshView();
		}
	}

	@Override
	protected void onSaveInstanceState (Bundle savedInstanceState) {
		super.onSaveInstanceState (savedInstanceState);

		Log.i("INFO","Inside NetworkAppSummaryActivity onSaveInstanceState...");
	    
		// Stored as a JSON string so that onCreate can parse it back if the shared value is gone
		// when the activity is recreated; nothing is saved while it is null.
		if (AppManager.getInstance().networkAppContent != null) {
		    savedInstanceState.putString ("JSON_NETWORK_APP_CONTENT", AppManager.getInstance().networkAppContent.toString());
		}
	}

	@Override
	protected void onRestoreInstanceState (Bundle savedInstanceState) {
	    super.onRestoreInstanceState (savedInstanceState);

	    Log.i("INFO","Inside NetworkAppSummaryActivity onRestoreInstanceState...");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		Log.i("INFO","Inside NetworkAppSummaryActivity onStart...");
		
		// Setup Intent Filter for Receiver
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction ("com.syvator.SyvaTor.WEB_SERVICE_APP_CONTENT_RECEIVED");
		intentFilter.addAction ("com.syvator.SyvaTor.WEB_SERVICE_MENU_ITEMS_RECEIVED");
		
		// A new receiver is built on each start and bound to this activity so it can call the
		// private checkLoadingCompletion.
		broadcastReceiver = new NetworkAppSummaryActivityReceiver (this);
		// The receiver is registered in onStart and unregistered in onStop. Broadcasts sent while
		// the activity is stopped are not received, so a load already started is checked again here.
		registerReceiver (broadcastReceiver, intentFilter);	
		if (loadingStarted) {
			checkLoadingCompletion();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		Log.i("INFO","Inside NetworkAppSummaryActivity onResume...");
	}

	@Override
	protected void onStop() {
		
		Log.i("INFO","Inside NetworkAppSummaryActivity onStop...");
		
		// Unregisters the receiver built in the latest onStart; registration and unregistration
		// must stay paired across onStart and onStop.
		unregisterReceiver (broadcastReceiver);
		
		super.onStop();
	}
	
	// ***** REFRESH VIEW METHOD *****
	private void refreshView() {
		
		// Rebuilds the selected-location list and restyles both buttons. With no match, the list
		// is hidden, a message asks for a selection and start washing is disabled; otherwise the
		// list is shown and both buttons are enabled.
		Log.i("INFO","Refresh View");

		SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences ("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		String appIdSelected = sharedPreferences.getString ("com.syvator.SyvaTor.KEY_APP_ID_SELECTED", "");
		String locationIdSelected = sharedPreferences.getString ("com.syvator.SyvaTor.KEY_LOCATION_ID_SELECTED", "");
		
		
		//*** REFRESH LIST OF SELECTED CAR WASHES ***
	    infoMessage.setVisibility (View.GONE);
	    
		// Each refresh starts from an empty list, so earlier matches do not pile up.
		selectedCarWashes.clear();
		
		JSONArray networkAppLocations = AppManager.getInstance().networkAppContent.optJSONArray ("locations");
		for (int i=0; i<networkAppLocations.length(); i++) {
			JSONObject networkAppLocation = networkAppLocations.optJSONObject(i);
			
			String appId = networkAppLocation.optString ("appId");
			String locationId = networkAppLocation.optString ("locationId");
			String locationImageUrl = networkAppLocation.optString ("imageUrl");
			String locationName = networkAppLocation.optString ("locationName");
			String address = networkAppLocation.optString ("address");
			String city = networkAppLocation.optString ("city");
			String state = networkAppLocation.optString ("state");
			
			// A location is added only when both its appId and its locationId equal the stored
			// ones. An array holding the same pair twice would give two rows. Every row here gets
			// the unknown-distance marker.
			if (appIdSelected.equals(appId) && locationIdSelected.equals(locationId)) {
				// Add Network App Location to List; 1E07 marks an unknown distance
				selectedCarWashes.add (new NetworkAppLocation (appId, locationId, locationImageUrl, locationName, address, city, state, 1E07));
			}			
		}

		// Keeps the scroll offset across the adapter swap. For example, if row 2 is first visible
		// and its top sits at 12 px with 8 px of top padding, then topPos is 4 and
		// setSelectionFromTop(2, 4) puts it back. With no child view, topPos falls back to 0.
		int scrollPosition = listView.getFirstVisiblePosition();
		View top = listView.getChildAt(0);
		int topPos = (top == null) ? 0 : top.getTop() - listView.getPaddingTop();
		
	    // Set Destination Car Wash Information Adapter
	    NetworkAppLocationArrayAdapter listAdapter = new NetworkAppLocationArrayAdapter (this, R.layout.list_row_network_app_location, selectedCarWashes);
		listView.setAdapter (listAdapter);
		listAdapter.notifyDataSetChanged();
		
		listView.setExpanded(true);
		
		listView.setSelectionFromTop (scrollPosition, topPos);
		
		
		//*** REFRESH BUTTONS & TEXT VIEWS ***
		Drawable buttonBackground;
		Drawable startWashingButtonBackground;
		
		// optString gives an empty string for a missing key and the text "null" for a JSON null;
		// the checks below reject both.
		String buttonBackgroundColorTopLeft = AppManager.getInstance().networkAppContent.optJSONObject("styles").optString ("buttonEnabledBackgroundColorTopLeft");
		String buttonBackgroundColorBottomRight = AppManager.getInstance().networkAppContent.optJSONObject("styles").optString ("buttonEnabledBackgroundColorBottomRight");
		
		boolean buttonBackgroundColorTopLeftValid = false;
		boolean buttonBackgroundColorBottomRightValid = false;
		
		// A color counts only if it is non-empty, is not the text "null" and contains "rgb"
		// anywhere. For example, "rgb(0,128,255)" passes, while "#0080FF" fails and the drawable
		// resource is kept. Both colors must pass for the gradient to be used.
		if (buttonBackgroundColorTopLeft != null && !("null".equals (buttonBackgroundColorTopLeft)) && !buttonBackgroundColorTopLeft.isEmpty() && buttonBackgroundColorTopLeft.indexOf("rgb") >= 0) {
			buttonBackgroundColorTopLeftValid = true;
		}
		
		if (buttonBackgroundColorBottomRight != null && !("null".equals (buttonBackgroundColorBottomRight)) && !buttonBackgroundColorBottomRight.isEmpty() && buttonBackgroundColorBottomRight.indexOf("rgb") >= 0) {
			buttonBackgroundColorBottomRightValid = true;
		}
		
		if (selectedCarWashes.isEmpty()) {
			listView.setVisibility (View.GONE);

			infoMessage.setVisibility (View.VISIBLE);
			infoMessage.setText ("No Car Wash\nSelected Yet.\n\nPlease Tap Below to\nSelect Your Car Wash.");
			
        	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        		// COLOR OR DRAWABLE - For SDK < 21 Drawable resource ID must be retrieved using AppManager.getInstance().getResources() as Resources object
        		buttonBackground = AppManager.getInstance().getResources().getDrawable (R.drawable.button_process_payment_enabled);
        	} else {
        		// COLOR OR DRAWABLE - For SDK >= 21 Drawable resource ID must be retrieved using AppManager.getInstance().getResources() as Resources object
        		buttonBackground = AppManager.getInstance().getResources().getDrawable (R.drawable.button_process_payment_enabled, null);
        	}    		
			    		
    		// Runs top to bottom from the first color to the second, with 8 dp corners converted
    		// to pixels. In this branch it goes to the select button only, since start washing is
    		// disabled.
    		if (buttonBackgroundColorTopLeftValid && buttonBackgroundColorBottomRightValid) {
    			int[] colors = {AppManager.getInstance().getColorWithRGB (buttonBackgroundColorTopLeft), AppManager.getInstance().getColorWithRGB (buttonBackgroundColorBottomRight)};
    			GradientDrawable buttonGradientDrawable = new GradientDrawable (GradientDrawable.Orientation.TOP_BOTTOM, colors);
    			buttonGradientDrawable.setCornerRadius (AppManager.getInstance().getPixelValueFromDpValue (8));
    			buttonGradientDrawable.setShape(GradientDrawable.RECTANGLE);
    			
    			buttonBackground = buttonGradientDrawable;
    		}
			
			selectCarWashButton.setText("Select Your Car Wash");
			selectCarWashButton.setEnabled (true);
			selectCarWashButton.setBackground (buttonBackground);
			
			
	    	// With no selection, start washing always gets the disabled resource, whatever custom
	    	// colors are set.
	    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
	    		// COLOR OR DRAWABLE - For SDK < 21 Drawable resource ID must be retrieved using AppManager.getInstance().getResources() as Resources object
	    		startWashingButtonBackground = AppManager.getInstance().getResources().getDrawable (R.drawable.button_process_payment_disabled);
			} else {
				// COLOR OR DRAWABLE - For SDK >= 21 Drawable resource ID must be retrieved using AppManager.getInstance().getResources() as Resources object
	    		startWashingButtonBackground = AppManager.getInstance().getResources().getDrawable (R.drawable.button_process_payment_disabled, null);
			}
	    			    			        	
			startWashingButton.setEnabled (false);
			startWashingButton.setBackground (startWashingButtonBackground);			
		}
		else {
			// With a selection, the select button always gets the change-car-wash resource, and
			// the custom gradient goes to start washing instead.
			listView.setVisibility (View.VISIBLE);

			infoMessage.setVisibility (View.GONE);

        	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        		// COLOR OR DRAWABLE - For SDK < 21 Drawable resource ID must be retrieved using AppManager.getInstance().getResources() as Resources object
        		buttonBackground = AppManager.getInstance().getResources().getDrawable (R.drawable.button_change_car_wash);
        	} else {
        		// COLOR OR DRAWABLE - For SDK >= 21 Drawable resource ID must be retrieved using AppManager.getInstance().getResources() as Resources object
        		buttonBackground = AppManager.getInstance().getResources().getDrawable (R.drawable.button_change_car_wash, null);
        	}	    			    			        	

        	selectCarWashButton.setText("Change Your Car Wash");
			selectCarWashButton.setEnabled (true);
			selectCarWashButton.setBackground (buttonBackground);

				
	    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
	    		// COLOR OR DRAWABLE - For SDK < 21 Drawable resource ID must be retrieved using AppManager.getInstance().getResources() as Resources object
	    		startWashingButtonBackground = AppManager.getInstance().getResources().getDrawable (R.drawable.button_process_payment_enabled);
			} else {
				// COLOR OR DRAWABLE - For SDK >= 21 Drawable resource ID must be retrieved using AppManager.getInstance().getResources() as Resources object
	    		startWashingButtonBackground = AppManager.getInstance().getResources().getDrawable (R.drawable.button_process_payment_enabled, null);
			}
	    			    			        	
		    if (buttonBackgroundColorTopLeftValid && buttonBackgroundColorBottomRightValid) {
    			int[] colors = {AppManager.getInstance().getColorWithRGB (buttonBackgroundColorTopLeft), AppManager.getInstance().getColorWithRGB (buttonBackgroundColorBottomRight)};
    			GradientDrawable buttonGradientDrawable = new GradientDrawable (GradientDrawable.Orientation.TOP_BOTTOM, colors);
    			buttonGradientDrawable.setCornerRadius (AppManager.getInstance().getPixelValueFromDpValue (8));
    			buttonGradientDrawable.setShape(GradientDrawable.RECTANGLE);
    			
    			startWashingButtonBackground = buttonGradientDrawable;
    		}

			startWashingButton.setEnabled (true);			
			startWashingButton.setBackground (startWashingButtonBackground);			
		}	
	}	

	// Display Locations View
	private void displayLocationsView() {
		// Starts the locations screen without finishing this activity.
		Log.i("INFO","Display Locations View...");
						
		Intent intent = new Intent (context, NetworkAppLocationsActivity.class);
		startActivity (intent);
	}

	/**
	 * Called from the receiver for each matching broadcast and from onStart once a load has
	 * started, so it can run more than once for the same load.
	 */
	private void checkLoadingCompletion() {
		
		Log.i("INFO","Check Loading Completion for NetworkAppSummaryFragment...");
		
		// The tabs open only when both appContent and menuItems are non-null, once: both responses
		// may be in before either broadcast arrives, and this screen is done when they open.
		boolean appContentLoaded = AppManager.getInstance().appContent != null ? true : false;
		boolean menuItemsLoaded = AppManager.getInstance().menuItems != null ? true : false;
		
		// If All Required Data Loaded - Display Tabs Activity
		if (appContentLoaded && menuItemsLoaded && !isFinishing()) {
			Intent intent = new Intent (this, TabsActivity.class);
			startActivity (intent);
			finish();
		}
	}
	
	/**
	 * Both actions lead to the same completion check, and that check decides for itself whether
	 * everything has arrived, so the order of the two broadcasts does not matter.
	 */
	public class NetworkAppSummaryActivityReceiver extends BroadcastReceiver {
		
		private NetworkAppSummaryActivity activity = null;
		
		public NetworkAppSummaryActivityReceiver (NetworkAppSummaryActivity activity) {
			this.activity = activity;
		}  
		
        @Override
        public void onReceive (Context context, Intent intent) {

    		Log.i("","NetworkAppSummaryActivityReceiver Got Intent Action ["+ intent.getAction() +"]");
			
        	// A broadcast whose source extra has any other value falls through without effect.
        	if (intent.getAction().equals("com.syvator.SyvaTor.WEB_SERVICE_APP_CONTENT_RECEIVED")) {
        		if (intent.getExtras().getString("com.syvator.SyvaTor.SOURCE").equals("com.syvator.SyvaTor.SOURCE_LOAD_NETWORK_APP")) {
        			activity.checkLoadingCompletion();
        		}
        	}
        	
        	if (intent.getAction().equals("com.syvator.SyvaTor.WEB_SERVICE_MENU_ITEMS_RECEIVED")) {
        		if (intent.getExtras().getString("com.syvator.SyvaTor.SOURCE").equals("com.syvator.SyvaTor.SOURCE_LOAD_NETWORK_APP")) {
        			activity.checkLoadingCompletion();
        		}
        	}
        }
    }	

	/**
	 * Binds NetworkAppLocation entries to rows of the layout it is given; it holds the same list
	 * object that refreshView fills.
	 */
	public class NetworkAppLocationArrayAdapter extends ArrayAdapter<NetworkAppLocation> {
   		
		private final Context context;
		private final int resourceId;
		private final List<NetworkAppLocation> values;

		public NetworkAppLocationArrayAdapter (Context context, int resourceId, List<NetworkAppLocation> values) {
			super (context, resourceId, values);
			
			this.context = context;
			this.resourceId = resourceId;
			this.values = values;
		}
		

		/**
		 * A new row is inflated on each call and filled from the entry at position; Picasso shows
		 * the placeholder until the image has loaded.
		 */
		public View getView (int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate (resourceId, parent, false);

			NetworkAppLocation networkAppLocation = values.get (position);
			
			String locationImageUrl = networkAppLocation.getLocationImageUrl();
			String locationName = networkAppLocation.getLocationName();
			String address = networkAppLocation.getAddress();
			String city = networkAppLocation.getCity();
			String state = networkAppLocation.getState();
			double distanceMeters = networkAppLocation.getDistanceMeters();
			
			// LOAD IMAGE INTO VIEW WITH PICASSO
			ImageView imageViewLocationImage = (ImageView) rowView.findViewById (R.id.img_network_app_location_image);
			Picasso.with (context).load (locationImageUrl).placeholder (R.drawable.networkapp_location_loading).into (imageViewLocationImage);
			
			TextView locationIndexText = (TextView) rowView.findViewById (R.id.text_network_app_location_name);
			locationIndexText.setText (locationName);
			
			TextView addressText = (TextView) rowView.findViewById (R.id.text_network_app_location_address);
			addressText.setText (address);

			TextView cityStateText = (TextView) rowView.findViewById (R.id.text_network_app_location_city_state);
			
			// A distanceUnit of exactly "km" selects kilometers; any other value, including a
			// missing one, gives miles.
			String distanceUnit = AppManager.getInstance().networkAppContent.optJSONObject ("networkapp").optString ("distanceUnit");
			// For example, 2500 meters gives 2500 × 0.000621371 = 1.553, shown as "1.6 Miles", or
			// 2500 × 0.001 = 2.5, shown as "2.5 Kilometers". Locale.US keeps the decimal separator
			// a dot on every device.
			String distanceStringMiles = String.format (Locale.US, "%.1f", distanceMeters * 0.000621371) +" Miles";
			String distanceStringKilometers = String.format (Locale.US, "%.1f", distanceMeters * 0.001) +" Kilometers";
			String distanceString = distanceUnit.equals ("km") ? distanceStringKilometers : distanceStringMiles;
			
			// Distance is shown only when known (1E07 marks an unknown distance)
			String cityStateString = city +", "+ state;
			// The exact comparison works because the marker is passed in as the same literal. A
			// known distance gives text such as "City, ST • 1.6 Miles". Rows on this screen always
			// carry the marker, so only city and state are shown.
			if (distanceMeters != 1E07) {
				cityStateString += " \u2022 "+ distanceString;
			}
			
			cityStateText.setText (cityStateString);
			
			return rowView;
		}
	}   	

	/**
	 * Holds one location row's data; the fields are set only in the constructor and read through
	 * the getters.
	 */
	public class NetworkAppLocation {
   		
		private String appId;
		private String locationId;
		private String locationImageUrl;
		private String locationName;
		private String address;
		private String city;
		private String state;
		/**
		 * 1E07 stands for an unknown distance, and getView then leaves the distance out.
		 */
		private double distanceMeters;
		
		public NetworkAppLocation (String appId, String locationId, String locationImageUrl, String locationName, String address, String city, String state, double distanceMeters) {
			
			this.appId = appId;
			this.locationId = locationId;
			this.locationImageUrl = locationImageUrl;
			this.locationName = locationName;
			this.address = address;
			this.city = city;
			this.state = state;
			this.distanceMeters = distanceMeters;
		}
		
		public String getAppId() {
			return this.appId;
		}

		public String getLocationId() {
			return this.locationId;
		}

		public String getLocationImageUrl() {
			return this.locationImageUrl;
		}
		
		public String getLocationName() {
			return this.locationName;
		}

		public String getAddress() {
			return this.address;
		}

		public String getCity() {
			return this.city;
		}

		public String getState() {
			return this.state;
		}

		public double getDistanceMeters() {
			return this.distanceMeters;
		}
	}   	
}
