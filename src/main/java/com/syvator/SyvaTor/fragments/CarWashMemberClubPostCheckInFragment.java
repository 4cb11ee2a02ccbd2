/*
 * Runs the member-club check-in screen. onViewCreated first forwards to a QR-code screen when
 * shared preferences hold a pending automatic or timer session. Otherwise a tap takes one location
 * reading and matches it against appContent's locations by distance and detection radius. A
 * matched location whose id differs from the stored one is saved at once and triggers reloads
 * through BaseActivity. Pressing Yes then posts a menu recheck, whose response can update
 * activation method, POS type and extra prices in the parameter map. displayNextView routes by
 * extras and activation method, and refreshView resets the idle layout after each failure or
 * refusal.
 */
package com.syvator.SyvaTor.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.onesignal.OneSignal;
import com.squareup.picasso.Picasso;
import com.syvator.SyvaTor.R;
import com.syvator.SyvaTor.activities.BaseActivity;
import com.syvator.SyvaTor.activities.TabsActivity;
import com.syvator.SyvaTor.utilities.AppManager;
import com.syvator.SyvaTor.utilities.CarWashExtraItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarWashMemberClubPostCheckInFragment extends Fragment {

    /**
     * Host captured in onAttach and cleared in onDetach. The web-service response listener treats
     * a null value as "detached" and then skips its UI updates.
     */
    Context context;

    /**
     * Cached only in onViewCreated's normal branch. refreshView and the location listener switch
     * them between the idle state (check-in button and info message) and the match state (notice,
     * location image, confirmation text, Yes and No). They stay null when onViewCreated forwards
     * to a QR-code screen, and no code path calls refreshView in that case.
     */
    TextView locationNoticeText;
    ImageView locationImage;
    TextView userConfirmationText;
    Button checkInButton;
    Button yesButton;
    Button noButton;
    TextView infoMessageText;

    /**
     * Obtained from the application object held by AppManager, not from the fragment's context.
     * The listener is registered on two providers at once and unregistered after the first handled
     * update, or in onDestroyView.
     */
    LocationManager locationManager;
    LocationListener locationListener;

    /**
     * Name and image URL of the last location found within its detection radius; written by the
     * location listener when it matches.
     */
    String locationName;
    String locationImageUrl;

    /**
     * Progress dialog shown during the location-change menu check. The three views below are bound
     * when it is built and are then updated by the web-service callbacks.
     */
    AlertDialog locationChangeStatusDialog;

    TextView responseMessage;
    ProgressBar progressBar;
    Button closeDialogButton;

    /**
     * Set when a matched location id differs from the stored one, and decides whether Yes runs the
     * menu check or goes straight to displayNextView. Nothing in this class sets it back to false.
     */
    boolean locationChanged = false;

    /**
     * Copied from the menu-check response, so the status dialog's close button can later choose
     * where to go after dismissing the dialog.
     */
    boolean menuCheckError = false;
    boolean menuCheckCanProceed = false;

    FrameLayout frameLayout;

    /**
     * Both attach overloads funnel into onAttachToContext, so context is set whichever overload
     * the platform version calls. When both run, they store the same host.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubPostCheckInFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Deprecated overload for platform versions that deliver only the Activity; the suppression
     * covers that deprecated call.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubPostCheckInFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubPostCheckInFragment onCreate...");
    }

    /**
     * Always inflates the full check-in layout, even when onViewCreated forwards to another screen
     * straight away.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubPostCheckInFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_member_club_post_check_in, container, false);
    }

    /**
     * Chooses among three flows by reading shared preferences. A stored automatic-discount order
     * reference id sends the user to the automatic QR screen. Otherwise a stored timer program id
     * resumes a timer screen. Only when both are empty are the views, location listener and button
     * handlers set up and the screen reset with refreshView.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubPostCheckInFragment onViewCreated...");

        // Check if an automatic QR code check in is pending
        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // The empty default means no pending automatic check-in; any non-empty value takes this
        // branch.
        String carWashMemberClubOrderReferenceId = prefs.getString("com.syvator.SyvaTor.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_ORDER_REFERENCE_ID", "");
        if (!carWashMemberClubOrderReferenceId.isEmpty()) {
            String programId = prefs.getString("com.syvator.SyvaTor.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_ID", "");
            String programName = prefs.getString("com.syvator.SyvaTor.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_NAME", "");
            String planId = prefs.getString("com.syvator.SyvaTor.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PLAN_ID", "");
            String vehicleId = prefs.getString("com.syvator.SyvaTor.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_VEHICLE_ID", "");
            String posType = prefs.getString("com.syvator.SyvaTor.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_POS_TYPE", "");
            // Parameters for the automatic QR screen are rebuilt from the saved preference values,
            // not from the fragment arguments. The discount-club flag is always Y here because
            // this branch requires a non-empty reference id.
            HashMap<String, String> parametersMap = new HashMap<>();
            parametersMap.put("com.syvator.SyvaTor.KEY_SELECTED_PROGRAM_ID", programId);
            parametersMap.put("com.syvator.SyvaTor.KEY_SELECTED_PROGRAM_NAME", programName);
            parametersMap.put("com.syvator.SyvaTor.KEY_SELECTED_PLAN_ID", planId);
            parametersMap.put("com.syvator.SyvaTor.KEY_VEHICLE_ID", vehicleId);
            parametersMap.put("com.syvator.SyvaTor.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB", "Y");
            parametersMap.put("com.syvator.SyvaTor.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID", carWashMemberClubOrderReferenceId);
            parametersMap.put("com.syvator.SyvaTor.KEY_POS_TYPE", posType);
            ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubQrCodeAutomatic", "", false, parametersMap);
        } else {
            // Check if in Member QR Code Timer (begin the wash)
            String programId = prefs.getString("com.syvator.SyvaTor.KEY_MEMBER_QR_CODE_TIMER_PROGRAM_ID", "");
            // Timer state lives in preferences, so reopening this screen while a timer is active
            // resumes it. The program id alone decides this branch.
            if (!programId.isEmpty()) {
                String programName = prefs.getString("com.syvator.SyvaTor.KEY_MEMBER_QR_CODE_TIMER_PROGRAM_NAME", "");
                String planId = prefs.getString("com.syvator.SyvaTor.KEY_MEMBER_QR_CODE_TIMER_PLAN_ID", "");
                String vehicleId = prefs.getString("com.syvator.SyvaTor.KEY_MEMBER_QR_CODE_TIMER_VEHICLE_ID", "");
                String carWashMemberDiscountClubOrderReferenceId = prefs.getString("com.syvator.SyvaTor.KEY_MEMBER_QR_CODE_TIMER_DISCOUNT_CLUB_ORDER_REFERENCE_ID", "");
                String transactionId = prefs.getString("com.syvator.SyvaTor.KEY_MEMBER_QR_CODE_TIMER_TRANSACTION_ID", "");
                boolean countUpStarted = prefs.getBoolean("com.syvator.SyvaTor.KEY_MEMBER_QR_CODE_TIMER_COUNT_UP_STARTED", false);
                HashMap<String, String> parametersMap = new HashMap<>();
                // Example: an empty stored discount-club order reference id leaves discount club
                // as N, while any non-empty id turns it to Y.
                String discountClub = "N";
                if (!carWashMemberDiscountClubOrderReferenceId.isEmpty()) {
                    discountClub = "Y";
                }
                parametersMap.put("com.syvator.SyvaTor.KEY_SELECTED_PROGRAM_ID", programId);
                parametersMap.put("com.syvator.SyvaTor.KEY_SELECTED_PROGRAM_NAME", programName);
                parametersMap.put("com.syvator.SyvaTor.KEY_SELECTED_PLAN_ID", planId);
                parametersMap.put("com.syvator.SyvaTor.KEY_VEHICLE_ID", vehicleId);
                parametersMap.put("com.syvator.SyvaTor.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB", discountClub);
                parametersMap.put("com.syvator.SyvaTor.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID", carWashMemberDiscountClubOrderReferenceId);
                parametersMap.put("com.syvator.SyvaTor.KEY_MEMBER_QR_CODE_TIMER_TRANSACTION_ID", transactionId);
                // The count-up flag picks between the two timer screens. Both receive the same
                // parameter map, including the stored transaction id.
                if (countUpStarted) {
                    ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubQrCodeTimerCountUp", "", false, parametersMap);
                } else {
                    ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubQrCodeTimer", "", false, parametersMap);
                }
            } else {
                // Not an automatic check in, proceed with normal routine

                // Fill image views with app content
                String carWashLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");

                // The logo URL comes from appContent's carwashmembership object, and Picasso loads
                // it asynchronously into the header image.
                ImageView carWashClubOldAppLogoImage = (ImageView)view.findViewById(R.id.img_car_wash_member_club_app_logo);
                Picasso.with(context).load(carWashLogoImageUrl).into(carWashClubOldAppLogoImage);

                // Cache View References
                locationNoticeText = (TextView)view.findViewById(R.id.text_car_wash_member_club_check_in_location_notice);
                locationImage = (ImageView)view.findViewById(R.id.img_car_wash_member_club_location);
                userConfirmationText = (TextView)view.findViewById(R.id.text_car_wash_member_club_check_in_user_confirmation);
                checkInButton = (Button)view.findViewById(R.id.button_car_wash_member_club_check_in);
                yesButton = (Button)view.findViewById(R.id.button_car_wash_member_club_check_in_yes);
                noButton = (Button)view.findViewById(R.id.button_car_wash_member_club_check_in_no);
                infoMessageText = (TextView)view.findViewById(R.id.text_car_wash_member_club_check_in_info_message);

                // Location Manager
                locationManager = (LocationManager) AppManager.getInstance().getSystemService(Context.LOCATION_SERVICE);

                // Location Listener
                locationListener = new LocationListener() {
                    // Handles one location update end to end. A first pass over the locations only
                    // feeds a debug report; a second pass does the real match and updates the
                    // screen. The listener is then unregistered from both providers whatever the
                    // outcome, so another tap on check in is needed for a new reading. The other
                    // three callbacks are left empty.
                    @Override
                    public void onLocationChanged(Location location) {
                        Log.i("INFO", "Location Manager New Location Received... Current Latitude [" + location.getLatitude() + "], Current Longitude [" + location.getLongitude() + "]");

                        // First check if location is within it's detection radius
                        // This check determines if there is no nearby location to check in at
                        float closestDistanceLocation = Float.MAX_VALUE;
                        // The first pass uses the raw position, before any override. Because it
                        // breaks on the first in-range location, closestDistanceLocation is a full
                        // minimum only when nothing matched, which is the only case where it is
                        // reported. Example: distances of 350 m and 90 m, each with a 100 m
                        // radius, stop the loop at the second location with withinDetectionRadius
                        // true.
                        boolean withinDetectionRadius = false;
                        for (int i = 0; i < AppManager.getInstance().appContent.optJSONArray("locations").length(); i++) {
                            JSONObject locationJsonObject = AppManager.getInstance().appContent.optJSONArray("locations").optJSONObject(i);
                            String latitudeString = locationJsonObject.optString("latitude");
                            String longitudeString = locationJsonObject.optString("longitude");
                            String detectionRadiusMetersString = locationJsonObject.optString("detectionRadiusMeters");
                            // A location without latitude or longitude (optString gives "") is
                            // skipped.
                            if (!latitudeString.isEmpty() && !longitudeString.isEmpty()) {
                                // A Location built with an empty provider name only holds
                                // coordinates for distanceTo, which returns meters.
                                Location currentLocation = new Location("");
                                currentLocation.setLatitude(Double.valueOf(latitudeString));
                                currentLocation.setLongitude(Double.valueOf(longitudeString));
                                float distance = location.distanceTo(currentLocation);
                                // Determine closest car wash location
                                if (distance < closestDistanceLocation) {
                                    closestDistanceLocation = distance;
                                }
                                if (distance <= Float.valueOf(detectionRadiusMetersString)) {
                                    withinDetectionRadius = true;
                                    break;
                                }
                            }
                        }
                        // When no location is in range, AppManager sends a debug message with app
                        // id, stored location id, user email, raw coordinates and closest
                        // distance. The alert the user sees comes later, from the second pass.
                        if (!withinDetectionRadius) {
                            SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                            String locationId = prefs.getString("com.syvator.SyvaTor.KEY_LOCATION_ID", "");
                            String emailAddress = prefs.getString("com.syvator.SyvaTor.KEY_USER_EMAIL_ADDRESS", "");
                            String message = "Member Check In Failed:<br /><br />" +
                                    "App ID [" + AppManager.getInstance().getAppId() + "]<br /><br />" +
                                    "Location ID [" + locationId + "]<br /><br />" +
                                    "Email [" + emailAddress + "]<br /><br />" +
                                    "Current Latitude [" + location.getLatitude() + "]<br /><br />" +
                                    "Current Longitude [" + location.getLongitude() + "]<br /><br />" +
                                    "Closest Distance to Car Wash Location [" + closestDistanceLocation + " Meters]";
                            AppManager.getInstance().sendDebugMessage(message);
                        }

                        // Override latitude and longitude
                        String latitudeOverride = AppManager.getInstance().appContent.optJSONObject("styles").optString("latitudeOverrideMember");
                        String longitudeOverride = AppManager.getInstance().appContent.optJSONObject("styles").optString("longitudeOverrideMember");
                        // The override coordinates from styles replace the reading in place, after
                        // the debug report. The report therefore shows the real position while the
                        // matching below uses the override. The override applies only when both
                        // strings are non-empty.
                        if (!latitudeOverride.isEmpty() && !longitudeOverride.isEmpty()) {
                            Log.i("INFO", "Latitude Override Member [" + latitudeOverride + "], Longitude Override Member [" + longitudeOverride + "]");
                            location.setLatitude(Double.valueOf(latitudeOverride));
                            location.setLongitude(Double.valueOf(longitudeOverride));
                        }

                        // The second pass does the actual match. currentLocationId and comingSoon
                        // are reset to null and N at the end of every iteration that does not
                        // break. After the loop, a non-null currentLocationId therefore means a
                        // location matched, and comingSoon holds that location's flag. Example:
                        // with three locations where only the second is in range, the first
                        // iteration resets and the second breaks with its id still set.
                        float distance;
                        JSONArray locationsJsonArray = AppManager.getInstance().appContent.optJSONArray("locations");
                        String currentLatitudeString ;
                        String currentLongitudeString;
                        String currentLocationId = null;
                        String currentLocationName;
                        String comingSoon = "N";
                        String currentDetectionRadiusMetersString;
                        String currentLocationImageUrl;
                        for (int i = 0; i < locationsJsonArray.length(); i++) {
                            JSONObject locationJsonObject = locationsJsonArray.optJSONObject(i);
                            currentLatitudeString = locationJsonObject.optString("latitude");
                            currentLongitudeString = locationJsonObject.optString("longitude");
                            currentLocationImageUrl = locationJsonObject.optString("locationImageUrl");
                            currentLocationId = locationJsonObject.optString("locationId");
                            currentLocationName = locationJsonObject.optString("locationName");
                            comingSoon = locationJsonObject.optString("comingSoon");
                            currentDetectionRadiusMetersString = locationJsonObject.optString("detectionRadiusMeters");
                            if (!currentLatitudeString.isEmpty() && !currentLongitudeString.isEmpty()) {
                                Location currentLocation = new Location("");
                                currentLocation.setLatitude(Double.valueOf(currentLatitudeString));
                                currentLocation.setLongitude(Double.valueOf(currentLongitudeString));
                                distance = location.distanceTo(currentLocation);
                                Log.i("INFO", "Distance from Current Location to Location [" + currentLocationName +  "] at Latitude [" + currentLatitudeString + "], Longitude [" + currentLongitudeString + "] is [" + distance + "] Meters, Detection Radius Meters [" + currentDetectionRadiusMetersString + "]");
                                // Match rule: the distance in meters is at or below the location's
                                // detectionRadiusMeters. The first qualifying location in array
                                // order wins, even if a later one is closer.
                                if (distance <= Float.valueOf(currentDetectionRadiusMetersString)) {
                                    // Remember the matched location
                                    locationName = currentLocationName;
                                    locationImageUrl = currentLocationImageUrl;
                                    // We found a location we are in range of to check in at
                                    Log.i("INFO", "Success! We Are Close to Location [" + currentLocationName  + "]...");
                                    // Switches to the confirmation state: notice, location image,
                                    // confirmation text and Yes/No become visible, and the
                                    // check-in button and info message are hidden.
                                    locationNoticeText.setVisibility(View.VISIBLE);
                                    locationImage.setVisibility(View.VISIBLE);
                                    userConfirmationText.setVisibility(View.VISIBLE);
                                    yesButton.setVisibility(View.VISIBLE);
                                    noButton.setVisibility(View.VISIBLE);
                                    checkInButton.setVisibility(View.GONE);
                                    infoMessageText.setVisibility(View.GONE);
                                    // Picasso shows the loading drawable until the location's
                                    // image arrives.
                                    Picasso.with(context).load(currentLocationImageUrl).placeholder(R.drawable.car_wash_location_loading).into(locationImage);
                                    break;
                                }
                            }
                            currentLocationId = null;
                            comingSoon = "N";
                        }

                        if (currentLocationId != null) {
                            // For a coming-soon location, an alert appears and refreshView at once
                            // hides the confirmation views just made visible. The user cannot
                            // confirm such a location, and its id is not stored.
                            if (comingSoon.equals("Y")) {
                                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                                alertDialog.setTitle("Sorry!");
                                alertDialog.setMessage("This location is not yet available in the app but it will be soon. Please stay tuned!");
                                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                alertDialog.show();
                                refreshView();
                            } else {
                                // Set App Context Location Information
                                SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                                // Only an id different from the stored one leads to saving it,
                                // creating the customer id, tagging OneSignal, and the
                                // BaseActivity calls that save the id and reload app content, menu
                                // items and push history. Checking in again at the same location
                                // changes none of this and leaves locationChanged as it was.
                                if (!prefs.getString("com.syvator.SyvaTor.KEY_LOCATION_ID", "").equals(currentLocationId)) {
                                    locationChanged = true;
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("com.syvator.SyvaTor.KEY_LOCATION_ID", currentLocationId);
                                    // commit stores the id synchronously, before any of the
                                    // following calls run.
                                    editor.commit();
                                    // Create Stripe Customer if Location Has Changed
                                    if (!AppManager.getInstance().getStripePublishableKey().isEmpty()) {
                                        // Customer creation runs only when AppManager returns a
                                        // non-empty publishable key.
                                        AppManager.getInstance().createStripeCustomerId();
                                    }
                                    try {
                                        // The new location id is sent as a OneSignal tag. A
                                        // JSONException from put is only logged, and the remaining
                                        // calls still run.
                                        JSONObject jsonObject = new JSONObject();
                                        jsonObject.put("locationId", currentLocationId);
                                        OneSignal.sendTags(jsonObject);
                                    } catch (JSONException e) {
                                        Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
                                    }
                                    // Save Location Id
                                    ((BaseActivity)getActivity()).saveLocationId(currentLocationId);
                                    // Refresh app content
                                    ((BaseActivity)getActivity()).getAppContent("com.syvator.SyvaTor.SOURCE_UPDATED_LOCATION_CAR_WASH_MEMBERSHIP");
                                    // Refresh menu items
                                    ((BaseActivity)getActivity()).getMenuItems("com.syvator.SyvaTor.SOURCE_UPDATED_LOCATION_CAR_WASH_MEMBERSHIP");
                                    // Get push notification history again
                                    ((BaseActivity)getActivity()).getPushNotificationHistory();
                                }
                            }
                        } else {
                            // Issue Alert: Not Close Enough to Wash Location
                            Context alertDialogPresenter;
                            // Uses the context stored at attach time, and falls back to
                            // getActivity() when onDetach has already cleared it.
                            if (CarWashMemberClubPostCheckInFragment.this.context != null) {
                                alertDialogPresenter = CarWashMemberClubPostCheckInFragment.this.context;
                            } else {
                                alertDialogPresenter = getActivity();
                            }
                            AlertDialog alertDialog = new AlertDialog.Builder(alertDialogPresenter).create();
                            alertDialog.setTitle("Sorry!");
                            alertDialog.setMessage("It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app.");
                            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            alertDialog.show();
                            // refreshView re-enables the check-in button that
                            // requestCurrentLocation disabled, and restores the info message text.
                            refreshView();
                        }

                        // Remove Location Manager
                        locationManager.removeUpdates(locationListener);
                    }

                    @Override
                    public void onStatusChanged(String s, int i, Bundle bundle) {

                    }

                    @Override
                    public void onProviderEnabled(String s) {

                    }

                    @Override
                    public void onProviderDisabled(String s) {

                    }
                };

                // Add Button Click Listeners
                checkInButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view ) {
                        Log.i("INFO", "Pressed CHECK IN...");
                        view.playSoundEffect(SoundEffectConstants.CLICK);
                        // Starts the permission, location-services and accuracy checks; no
                        // location is requested until all three pass.
                        requestCurrentLocation();
                    }
                });

                yesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view ) {
                        Log.i("INFO", "Pressed YES...");
                        view.playSoundEffect(SoundEffectConstants.CLICK);
                        // locationChanged is true only after a reading matched a location
                        // different from the stored one. In that case the web service rechecks the
                        // menu before the flow moves on.
                        if (locationChanged) {
                            // Check the menu for differences at the new location
                            processCarWashMenuLocationChangeExtras();
                        } else {
                            // Proceed to next view
                            displayNextView();
                        }
                    }
                });

                // Declining shows the same not-close-enough alert as a failed match and returns to
                // the idle check-in state. The location id stored when the match was found stays
                // as it is.
                noButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view ) {
                        Log.i("INFO", "Pressed NO...");
                        view.playSoundEffect(SoundEffectConstants.CLICK);
                        // Issue Alert: User declined the detected location
                        AlertDialog alertDialog = new AlertDialog.Builder(context ).create();
                        alertDialog.setTitle("Sorry!");
                        alertDialog.setMessage("It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app.");
                        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        alertDialog.show();
                        refreshView();
                    }
                });

                // Refresh View
                refreshView();
            }
        }
    }

    /**
     * Unregisters the listener in case a request is still waiting for a reading. Both fields are
     * null when onViewCreated took a forwarding branch, hence the null check.
     */
    @Override
    public void onDestroyView() {
        Log.i("INFO", "Inside CarWashMemberClubPostCheckInFragment onDestroyView...");
        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
        super.onDestroyView();
    }

    /**
     * After the base call, context is null for any later callback. The no-match alert then falls
     * back to getActivity(), and the response listener returns early.
     */
    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubPostCheckInFragment onDetach...");
        super.onDetach();
        this.context = null;
    }

    /**
     * Returns the screen to its idle state and reapplies style overrides from appContent's styles
     * object on every call, so each failure path can use it as a reset. A style color is applied
     * only when its string contains rgb, and AppManager.getColorWithRGB converts it. An empty
     * title or message falls back to the built-in text.
     */
    private void refreshView () {
        Log.i("INFO", "Refresh View...");
        locationNoticeText.setVisibility(View.GONE);
        locationImage.setVisibility(View.GONE);
        userConfirmationText.setVisibility(View.GONE);
        yesButton.setVisibility(View.GONE);
        noButton.setVisibility(View.GONE);
        checkInButton.setVisibility(View.VISIBLE);
        infoMessageText.setVisibility(View.VISIBLE);

        // Button Title
        String buttonTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubCheckInButtonTitle");
        if (buttonTitle.isEmpty()) {
            buttonTitle = "Check In";
        }
        // Re-enabling here undoes the disable applied while a location request is pending.
        checkInButton.setEnabled(true);
        checkInButton.setText(buttonTitle);

        // Info Message
        String infoMessage = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubCheckInMessage");
        if (infoMessage.isEmpty()) {
            infoMessage = "Tap below when\nyou are ready\nto start your wash!";
        }
        infoMessageText.setText(infoMessage);

        // Customizations
        String textColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
        // Only the notice and confirmation texts take the custom text color; the info message
        // keeps its layout color and can get only a background.
        if (!textColor.isEmpty() && textColor.indexOf("rgb") >= 0) {
            int color = AppManager.getInstance().getColorWithRGB(textColor);
            locationNoticeText.setTextColor(color);
            userConfirmationText.setTextColor(color);
        }

        String infoMessageBackgroundColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubCheckInMessageBackgroundColor");
        if (!infoMessageBackgroundColor.isEmpty() && infoMessageBackgroundColor.indexOf("rgb") >= 0) {
            int color = AppManager.getInstance().getColorWithRGB(infoMessageBackgroundColor);
            GradientDrawable drawableBackground = new GradientDrawable();
            // The corner radius is 8 dp, converted to pixels by AppManager.
            drawableBackground.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            drawableBackground.setShape(GradientDrawable.RECTANGLE);
            drawableBackground.setColor(color);
            infoMessageText.setBackground(drawableBackground);
        }

        String enabledButtonBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String enabledButtonBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

        String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
        String carWashMembershipActionButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipActionButtonColor");

        // Button background precedence: a top-to-bottom gradient when both gradient colors are
        // valid, otherwise the action button color, otherwise the plain button color. With none
        // valid, the layout backgrounds stay. Example: a top-left color containing rgb with an
        // empty bottom-right falls through to the action button color.
        boolean validTopLeftColor = false, validBottomRightColor = false;

        // optString turns a JSON null into the string null, which this test rejects along with
        // empty and non-rgb values.
        if (enabledButtonBackgroundColorTopLeft != null && !"null".equals(enabledButtonBackgroundColorTopLeft) && !enabledButtonBackgroundColorTopLeft.isEmpty() && enabledButtonBackgroundColorTopLeft.indexOf("rgb") >= 0) {
            validTopLeftColor = true;
        }

        if (enabledButtonBackgroundColorBottomRight != null && !"null".equals(enabledButtonBackgroundColorBottomRight) && !enabledButtonBackgroundColorBottomRight.isEmpty() && enabledButtonBackgroundColorBottomRight.indexOf("rgb") >= 0) {
            validBottomRightColor = true;
        }

        if ((validTopLeftColor && validBottomRightColor)) {
            int[] colors = new int[] { AppManager.getInstance().getColorWithRGB(enabledButtonBackgroundColorTopLeft), AppManager.getInstance().getColorWithRGB(enabledButtonBackgroundColorBottomRight)};
            GradientDrawable checkInButtonDrawableBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            checkInButtonDrawableBackground.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            checkInButtonDrawableBackground.setShape(GradientDrawable.RECTANGLE);
            // The same drawable object backs both the check-in and Yes buttons.
            checkInButton.setBackground(checkInButtonDrawableBackground);
            yesButton.setBackground(checkInButtonDrawableBackground);
        } else if (!carWashMembershipActionButtonColor.isEmpty() && carWashMembershipActionButtonColor.indexOf("rgb") >= 0) {
            int color = AppManager.getInstance().getColorWithRGB(carWashMembershipActionButtonColor);
            GradientDrawable checkInButtonDrawableBackground = new GradientDrawable();
            checkInButtonDrawableBackground.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            checkInButtonDrawableBackground.setShape(GradientDrawable.RECTANGLE);
            checkInButtonDrawableBackground.setColor(color);
            checkInButton.setBackground(checkInButtonDrawableBackground);
            yesButton.setBackground(checkInButtonDrawableBackground);
        } else if (!carWashMembershipButtonColor.isEmpty() && carWashMembershipButtonColor.indexOf("rgb") >= 0) {
            int color = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);
            GradientDrawable checkInButtonDrawableBackground = new GradientDrawable();
            checkInButtonDrawableBackground.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            checkInButtonDrawableBackground.setShape(GradientDrawable.RECTANGLE);
            checkInButtonDrawableBackground.setColor(color);
            checkInButton.setBackground(checkInButtonDrawableBackground);
            yesButton.setBackground(checkInButtonDrawableBackground);
        }
    }

    /**
     * The gate order is permission first, then location services, then high-accuracy mode. Only
     * when all pass are network and GPS updates requested with zero minimum time and distance. The
     * info text then changes and the check-in button stays disabled until a reading is handled or
     * the screen refreshes.
     */
    private void requestCurrentLocation () {
        Log.i("INFO", "Request Current Location...");

        // Before API 23, permissions are granted at install, so only API 23 and above need the
        // runtime check.
        boolean permissionGranted;

        // Check permissions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            // First Request Permission
            permissionGranted = false;
        } else {
            permissionGranted = true;
        }

        // Check location services availability
        boolean locationServicesAvailable = isLocationServicesAvailable();

        // Check High Accuracy Location Mode berfore using GPS
        boolean highAccuracyLocationMode = isHighAccuracyLocationModeEnabled();

        Log.i("INFO", "ACCESS_FINE_LOCATION Permission Granted [" + permissionGranted + "], Location Services Available [" + locationServicesAvailable + "], High Accuracy Location Mode Enabled [" + highAccuracyLocationMode + "]");

        if (permissionGranted) {
            if (locationServicesAvailable) {
                if (highAccuracyLocationMode) {
                    // Both providers feed the same listener, and whichever reports first supplies
                    // the reading that onLocationChanged handles before unregistering both.
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
                    infoMessageText.setText("Requesting Location...");
                    checkInButton.setEnabled(false);
                } else {
                    displayLocationModeHighAccuracyAlert();
                }
            } else {
                displayLocationServicesAvailableAlert();
            }
        } else {
            // Request code 10000 is matched in onRequestPermissionsResult, which calls this method
            // again on grant so the remaining checks run then.
            requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 10000);
        }
    }

    /**
     * From API 19 it reads LOCATION_MODE and treats a missing setting as off. Below API 19, any
     * non-empty allowed-providers list counts as available.
     */
    private boolean isLocationServicesAvailable () {
        boolean locationServicesAvailable;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;
            try {
                locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);
                Log.i("INFO", "Location Mode Detected [" + locationMode + "]");
            } catch (Settings.SettingNotFoundException e) {
                Log.e("ERROR", "Error Getting Location Mode [" + e.getMessage() + "]");
            }
            locationServicesAvailable = (locationMode != Settings.Secure.LOCATION_MODE_OFF) ? true : false;
        } else {
            String locationProviderSetting = Settings.Secure.getString(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            Log.i("INFO", "Location Providers Found [" + locationProviderSetting + "]");
            locationServicesAvailable = (!TextUtils.isEmpty(locationProviderSetting)) ? true : false;
        }

        Log.i("INFO", "Location Services Available [" + locationServicesAvailable + "]");
        return locationServicesAvailable;
    }

    /**
     * From API 19 this is stricter than isLocationServicesAvailable: only
     * LOCATION_MODE_HIGH_ACCURACY counts, so sensors-only or battery-saving mode leads to the
     * high-accuracy alert. Below API 19 it applies the same non-empty providers test, so the two
     * checks agree there.
     */
    private boolean isHighAccuracyLocationModeEnabled () {
        boolean highAccuracyLocationModeEnabled;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;
            try {
                locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);
                Log.i("INFO", "Location Mode Detected [" + locationMode + "]");
            } catch (Settings.SettingNotFoundException e) {
                Log.e("ERROR", "Error Getting Location Mode [" + e.getMessage() + "]");
            }
            // A missing setting keeps the LOCATION_MODE_OFF default and yields false.
            highAccuracyLocationModeEnabled = (locationMode != Settings.Secure.LOCATION_MODE_OFF && locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) ? true : false;
        } else {
            String locationProviderSetting = Settings.Secure.getString(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            Log.i("INFO", "Location Providers Found [" + locationProviderSetting + "]");
            highAccuracyLocationModeEnabled = (!TextUtils.isEmpty(locationProviderSetting)) ? true : false;
        }

        Log.i("INFO", "High Accuracy Location Mode Enabled [" + highAccuracyLocationModeEnabled + "]");
        return highAccuracyLocationModeEnabled;
    }

    /**
     * Shown when location services are off. OK dismisses the dialog and opens the system location
     * settings. Nothing in this class reruns the checks on return, so the user taps check in
     * again.
     */
    private void displayLocationServicesAvailableAlert () {
        Log.i("INFO", "Display Location Services Available Alert...");
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Turn on Location Services");
        alertDialog.setMessage("In order to use our services with this app, please turn on Location Services and change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }
                });
        alertDialog.show();
    }

    /**
     * Same pattern when the mode is not high accuracy. Both alerts are built from the context
     * field, so they run while the fragment is attached.
     */
    private void displayLocationModeHighAccuracyAlert () {
        Log.i("INFO", "Display Location Mode High Accuracy Alert...");
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Set Location Mode to High Accuracy");
        alertDialog.setMessage("In order to use our services with this app, please change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }
                });
        alertDialog.show();
    }

    /**
     * Builds the status dialog and binds responseMessage, progressBar and closeDialogButton, which
     * the web-service callbacks update. processCarWashMenuLocationChangeExtras calls it before
     * queueing the request, so these fields are set by the time a response arrives. The spinner
     * shows and the close button is hidden until a result comes in.
     */
    private void displayLocationChangeStatusDialog () {
        Log.i("INFO", "Display Location Change Status Dialog");

        // Play Sound Effect
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        // Initialize an AlertDialog
        locationChangeStatusDialog = new AlertDialog.Builder(context).create();

        // The view is inflated with a null parent because the dialog, not a view group, hosts it.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_location_change_status, null);

        // Set the custom layout as alert dialog content
        locationChangeStatusDialog.setView(view);

        // Set non cancellable
        locationChangeStatusDialog.setCancelable(false);
        // With back and outside touches disabled, the close button or the direct proceed path in
        // the response listener is the only way the dialog closes.
        locationChangeStatusDialog.setCanceledOnTouchOutside(false);

        responseMessage = (TextView)view.findViewById(R.id.location_change_status_description);
        progressBar = (ProgressBar)view.findViewById(R.id.progress_spinner_location_change_status);
        progressBar.setVisibility(View.VISIBLE);
        closeDialogButton = (Button)view.findViewById(R.id.button_location_change_status_close);
        closeDialogButton.setVisibility(View.GONE);

        closeDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view ) {
                Log.i("INFO", "Pressed CLOSE");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                locationChangeStatusDialog.dismiss();
                // Close routes by the stored check result. After an error, the user stays on this
                // screen. When the check allowed proceeding (reached here only with a price
                // adjustment), the flow continues. Otherwise it returns to the car wash services
                // screen with no parameters.
                if (menuCheckError) {
                    // Do Nothing, Show Error Message
                } else if (menuCheckCanProceed) { // Can Proceed
                    // Display next flow
                    displayNextView();
                } else { // Cannot Proceed
                    // Jump back to the car wash menu
                    ((TabsActivity)getActivity()).displayFragment("CarWashServices", "", false, null);
                }
            }
        });

        locationChangeStatusDialog.show();
    }

    /**
     * Reads the parameter map from the fragment arguments. A program with at least one
     * deserialized extra goes to the extras screen with the map as it is. Otherwise the extras
     * order reference id is set to empty and the activation method picks the next screen.
     */
    private void displayNextView () {
        Log.i("INFO", "Display Next View");
        HashMap<String, String> parametersMap = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        // Check if the user bought any extras with their membership plan, if so direct them to the extras screen
        boolean programHasExtras = false;
        String carWashExtrasString = parametersMap.get("com.syvator.SyvaTor.KEY_SELECTED_PROGRAM_EXTRAS");
        // An extras string that deserializes to an empty list counts as no extras, the same as a
        // missing key.
        if (carWashExtrasString != null && !AppManager.getInstance().deserializeCarWashExtras(carWashExtrasString).isEmpty()) {
            programHasExtras = true;
        }

        if (programHasExtras) {
            // Jump to Extras Screen
            ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubExtrasStripe", "", false, parametersMap);
        } else {
            // Jump to the screen for the activation method
            String carWashMemberClubExtrasOrderReferenceId = "";
            // The extras order reference id is put in the map as empty before any activation
            // screen is shown.
            parametersMap.put("com.syvator.SyvaTor.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID", carWashMemberClubExtrasOrderReferenceId);
            // qrcodeautomatic and qrcodetimer open their QR screens and attendant opens the scan
            // screen; every other value, including an unknown one, opens the wash-code screen.
            String selectedActivationMethod = parametersMap.get("com.syvator.SyvaTor.KEY_ACTIVATION_METHOD");
            if (selectedActivationMethod.equals("qrcodeautomatic")) {
                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubQrCodeAutomatic", "", false, parametersMap);
            } else if (selectedActivationMethod.equals("qrcodetimer")) {
                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubQrCodeTimer", "", false, parametersMap);
            } else if (selectedActivationMethod.equals("attendant")) {
                ((TabsActivity) getActivity()).displayFragment("CarWashScanQrCode", "", false, parametersMap);
            } else {
                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubWashCode", "", false, parametersMap);
            }
        }
    }

    /**
     * Only request code 10000, issued by requestCurrentLocation, is handled; any other code passes
     * through the switch and nothing is done.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i("INFO", "Got Request Permission Result" );
        switch (requestCode) {
            case 10000: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Granted");
                    // Granting re-enters requestCurrentLocation, so the services and accuracy
                    // checks still run before any location is requested. Only the first result is
                    // read because a single permission was requested.
                    requestCurrentLocation();
                } else {
                    Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Denied");
                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    alertDialog.setTitle("Cannot Access Your Location");
                    alertDialog.setMessage("We need to access your current location in order to verify you are at the wash. Please turn on Location Services for this app under Settings and retry.");
                    alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivity(intent);
                                }
                            });
                    alertDialog.show();
                }
            }
        }
    }

    /**
     * Rechecks the selected program and extras against the menu at the newly stored location. It
     * opens the status dialog, then posts app id, location id, program id, extras, activation
     * method and POS type as a JSON body. The response then decides whether to continue, show a
     * message, or show adjusted prices first.
     */
    @SuppressWarnings("unchecked")
    private void processCarWashMenuLocationChangeExtras () {
        Log.i("INFO", "Process Car Wash Menu Location Change Extras");

        // Display Progress Spinner
        displayLocationChangeStatusDialog();

        // Get parameters from bundle
        HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        final String programId = parametersMap.get("com.syvator.SyvaTor.KEY_SELECTED_PROGRAM_ID");
        final String extrasString = parametersMap.get("com.syvator.SyvaTor.KEY_SELECTED_PROGRAM_EXTRAS");
        final String activationMethod = parametersMap.get("com.syvator.SyvaTor.KEY_ACTIVATION_METHOD");
        final String posType = parametersMap.get("com.syvator.SyvaTor.KEY_POS_TYPE");

        // Get saved shared preferences
        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Reads the location id that the location listener stored when the match was found.
        String locationId = preferences.getString("com.syvator.SyvaTor.KEY_LOCATION_ID", "");

        // Get string of items for API Call parameter
        String itemsString = "";
        // Each extra becomes extraId|price|salesTaxAmount, and the items are joined with commas.
        // Example: extra 7 at 5.00 with tax 0.40 and extra 9 at 3.00 with tax 0.24 give
        // 7|5.00|0.40,9|3.00|0.24. Without the extras key, the parameter is an empty string.
        if (extrasString != null) {
            ArrayList<CarWashExtraItem> carWashExtraItems = AppManager.getInstance().deserializeCarWashExtras(extrasString);
            ArrayList<String> items = new ArrayList<String>();
            for (CarWashExtraItem carWashExtraItem : carWashExtraItems) {
                items.add(carWashExtraItem.getExtraId() + "|" + carWashExtraItem.getPrice() + "|" + carWashExtraItem.getSalesTaxAmount());
            }
            itemsString = TextUtils.join(",", items);
        }

        // Get components required for API call
        Map<String, String> postParams = new HashMap<>();
        postParams.put("appid", AppManager.getInstance().getAppId());
        postParams.put("locationid", locationId);
        postParams.put("programid", programId);
        postParams.put("extras", itemsString);
        postParams.put("method", activationMethod);
        postParams.put("postype", posType);

        // API Call
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest("https://www.appservice.example/ws/mobile/processcarwashmenulocationchangeextras.php", new JSONObject(postParams),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonResponse) {
                        Log.i("INFO", "Web Service Response (Process Car Wash Menu Location Change) = [" + jsonResponse.toString() + "]");
                        // Returns without touching the dialog when the fragment has been detached.
                        if (context == null) {
                            return;
                        }
                        try {
                            // getBoolean and getString throw JSONException for a missing field, so
                            // a response lacking any of these seven keys ends in the catch block's
                            // generic message.
                            boolean error = jsonResponse.getBoolean("error");
                            boolean canProceed = jsonResponse.getBoolean("canProceed");
                            boolean priceAdjustment = jsonResponse.getBoolean("priceAdjustment");
                            String updatedExtras = jsonResponse.getString("extras");
                            String message = jsonResponse.getString("responseMessage");
                            String updatedActivationMethod = jsonResponse.getString("activationMethod");
                            String updatedPosType = jsonResponse.getString("posType");

                            // Stored before branching so that the close button, tapped later, acts
                            // on this response.
                            menuCheckError = error;
                            menuCheckCanProceed = canProceed;

                            responseMessage.setText(message);
                            if (error) {
                                // Update status message
                                progressBar.setVisibility(View.GONE);
                                closeDialogButton.setVisibility(View.VISIBLE);
                            } else if (canProceed) {
                                // On proceed, the server's activation method and POS type replace
                                // those in the map whatever the price outcome, so displayNextView
                                // routes by the server's method.
                                parametersMap.put("com.syvator.SyvaTor.KEY_ACTIVATION_METHOD", updatedActivationMethod);
                                parametersMap.put("com.syvator.SyvaTor.KEY_POS_TYPE", updatedPosType);
                                // Check if update is required
                                if (priceAdjustment) {
                                    // Update prices of the selected extras
                                    if (!updatedExtras.isEmpty()) {
                                        ArrayList<CarWashExtraItem> carWashExtraItems = new ArrayList<>();
                                        // Server extras use the same comma and pipe format, and a
                                        // missing third field defaults the tax to 0.00. Example:
                                        // 7|6.00,9|3.50|0.28 yields extra 7 at 6.00 with tax 0.00
                                        // and extra 9 at 3.50 with tax 0.28.
                                        String[] extrasArray = updatedExtras.split(",");
                                        String[] itemValues;
                                        String extraId;
                                        String price;
                                        String salesTaxAmount;
                                        for (String item : extrasArray) {
                                            itemValues = item.split("\\|");
                                            extraId = itemValues[0];
                                            price = itemValues[1];
                                            salesTaxAmount = "0.00";
                                            if (itemValues.length > 2) {
                                                salesTaxAmount = itemValues[2];
                                            }
                                            // Each returned id is looked up among the currently
                                            // selected extras. A match is rebuilt with the
                                            // server's price and tax while keeping name,
                                            // description, colors, downgrade, tag ids and the
                                            // apply-sales-tax setting. Returned ids that were not
                                            // selected are dropped.
                                            String extrasString = parametersMap.get("com.syvator.SyvaTor.KEY_SELECTED_PROGRAM_EXTRAS");
                                            if (extrasString != null) {
                                                ArrayList<CarWashExtraItem> selectedExtrasArray = AppManager.getInstance().deserializeCarWashExtras(extrasString);
                                                CarWashExtraItem carWashExtraItem;
                                                for (int i = 0; i < selectedExtrasArray.size(); i++) {
                                                    carWashExtraItem = selectedExtrasArray.get(i);
                                                    if (carWashExtraItem.getExtraId().equals(extraId)) {
                                                        carWashExtraItems.add(new CarWashExtraItem(extraId, carWashExtraItem.getExtraName(), carWashExtraItem.getExtraDescription(), price, carWashExtraItem.getTextColor(), carWashExtraItem.getGradientTopColor(), carWashExtraItem.getGradientBottomColor(), carWashExtraItem.getDowngrade(), carWashExtraItem.getTagIds(), carWashExtraItem.getApplySalesTax(), salesTaxAmount));
                                                    }
                                                }
                                            }
                                        }
                                        // Update selected extras
                                        if (!carWashExtraItems.isEmpty()) {
                                            // The selected extras are replaced only when at least
                                            // one returned id matched. Otherwise the map keeps its
                                            // previous serialized extras.
                                            String serializedExtras = AppManager.getInstance().serializeCarWashExtras(carWashExtraItems);
                                            parametersMap.put("com.syvator.SyvaTor.KEY_SELECTED_PROGRAM_EXTRAS", serializedExtras);
                                        }
                                    }
                                    // A price adjustment stops the flow at the dialog: the server
                                    // message is shown with the close button, and only tapping
                                    // close continues to displayNextView.
                                    progressBar.setVisibility(View.GONE);
                                    closeDialogButton.setVisibility(View.VISIBLE);
                                } else {
                                    // With no price change, the dialog closes and the flow
                                    // continues at once.
                                    locationChangeStatusDialog.dismiss();
                                    // Display next view
                                    displayNextView();
                                }
                            } else {
                                // Update status message
                                progressBar.setVisibility(View.GONE);
                                // When the server reports it cannot proceed, its message stays
                                // with the close button, which then leads back to the car wash
                                // services screen.
                                closeDialogButton.setVisibility(View.VISIBLE);
                            }
                        } catch (JSONException e) {
                            // Parsing fails before the flags are assigned, so they keep their
                            // previous values. On a first check both are false, and close leads to
                            // the car wash services screen.
                            Log.i("INFO", "Error Parsing JSON (Process Car Wash Menu Location Change Extras)... Message [" + e.getMessage() + "]");
                            responseMessage.setText("An unexpected error occurred when attempting to check for menu differences at your current location. Please try again or contact support if the error continues.");
                            progressBar.setVisibility(View.GONE);
                            closeDialogButton.setVisibility(View.VISIBLE);
                        }
                    }
                },
                new Response.ErrorListener() {
                    // On a transport or HTTP failure, the generic message is shown and the flags
                    // are left unchanged, so close behaves as in the parse-failure case.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i("INFO", "Error in Web Service Response (Process Car Wash Menu Location Change Extras)... Error Message [" + error.getMessage() + "]");
                        responseMessage.setText("An unexpected error occurred when attempting to check for menu differences at your current location. Please try again or contact support if the error continues.");
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                    }
                }
        );

        // Disable request cache
        jsonObjectRequest.setShouldCache(false);
        // Disable retries
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Add to request queue
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        // Logged after queueing; Volley runs the request asynchronously and calls the listeners
        // above later on the main thread.
        Log.i("INFO", "Invoked Web Service at URL [https://www.appservice.example/ws/mobile/processcarwashmenulocationchangeextras.php], Post Parameters [" + postParams.toString() + "]");
    }

}
