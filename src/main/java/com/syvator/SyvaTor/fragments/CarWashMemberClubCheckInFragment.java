/*
 * Routes a car wash member either straight into a pending QR-code flow or through a location check
 * before choosing a wash service. onViewCreated first checks shared preferences for a pending
 * automatic QR order and then for a pending QR timer, and hands off to those screens. Next, when
 * the "memberWashCheckInAfterMenu" style is "Y" and the saved location id matches a configured
 * location, it skips to service selection. Only when none of these apply does it build the
 * check-in UI. The Check In button runs permission and settings checks before a location request;
 * the listener matches the fix against each location's detection radius, shows a Yes/No
 * confirmation and stores a changed location id.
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
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.onesignal.OneSignal;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.syvator.SyvaTor.R;
import com.syvator.SyvaTor.activities.BaseActivity;
import com.syvator.SyvaTor.activities.TabsActivity;
import com.syvator.SyvaTor.utilities.AppManager;
import com.syvator.SyvaTor.utilities.GoogleReviewsManager;
import com.syvator.SyvaTor.utilities.YelpReviewManager;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses the platform android.app.Fragment, so the attach, permission-result and view lifecycle
 * callbacks below are the framework's own versions.
 */
public class CarWashMemberClubCheckInFragment extends Fragment {

    // Variables
    Context context;
    /**
     * Obtained from AppManager in onViewCreated. It stays null when onViewCreated returns early,
     * which is why onDestroyView checks it before removing updates.
     */
    LocationManager locationManager;
    /**
     * Registered with both the network and GPS providers. After handling a fix, it unregisters
     * itself from every provider, so each Check In tap evaluates one location.
     */
    LocationListener locationListener;
    /**
     * Set either by the saved-location shortcut in onViewCreated or by the listener when a fix
     * falls inside a location's radius; displayNextView reads it.
     */
    String locationName;
    /**
     * Filled at the same points as locationName and passed on with it in displayNextView.
     */
    String locationImageUrl;
    /**
     * Receives the background drawable from Picasso's onSuccess callback, which can run after
     * onViewCreated has returned.
     */
    FrameLayout frameLayout;
    /**
     * This and the views below switch between two states: refreshView shows the Check In button
     * and info message, and the listener shows the location notice, image and Yes/No buttons.
     */
    TextView locationNoticeText;
    ImageView locationImage;
    TextView userConfirmationText;
    /**
     * Disabled while a location request is pending and enabled again by refreshView after any
     * failure dialog.
     */
    Button checkInButton;
    Button yesButton;
    Button noButton;
    TextView infoMessageText;

    /**
     * Forwards to onAttachToContext so the stored context is set however the framework attaches
     * the fragment.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubCheckInFragment onAttach(Context)...");
        this.onAttachToContext(context);
    }

    /**
     * On levels that call this overload, the same host ends up in the field; storing it twice is
     * harmless because onAttachToContext only assigns.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubCheckInFragment onAttach(Activity)...");
        this.onAttachToContext(activity);
    }

    /**
     * The stored context is used for Picasso and the dialog builders, and onDetach clears it. For
     * that reason, the listener's dialogs fall back to the activity when it is null.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    /**
     * Only logs; all setup happens in onViewCreated because it needs the inflated view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubCheckInFragment onCreate...");
    }

    /**
     * Inflates without attaching to the container because the framework adds the returned view
     * itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubCheckInFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_member_club_check_in, container, false);
    }

    /**
     * Decides between handing off and building the check-in UI; each hand-off branch returns
     * before any view field or location listener is created.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubCheckInFragment onViewCreated...");

        // Check if a QR Code with automatic discount club is pending
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // getString yields "" for an absent key, and the isEmpty tests below rely on that to
        // decide whether a flow is pending.
        String qrCodeAutomaticDiscountClubOrderReferenceId = sharedPreferences.getString("com.syvator.SyvaTor.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_ORDER_REFERENCE_ID", "");
        // A non-empty order reference id is the only signal checked for a pending automatic QR
        // order. The other stored values are copied even if they are empty.
        if (!qrCodeAutomaticDiscountClubOrderReferenceId.isEmpty()) {
            // Received qr code with automatic discount club -- continue with it
            String qrCodeAutomaticDiscountClubProgramId = sharedPreferences.getString("com.syvator.SyvaTor.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_ID", "");
            // These keys are read only when an order reference id exists; they are not cleared
            // here.
            String qrCodeAutomaticDiscountClubProgramName = sharedPreferences.getString("com.syvator.SyvaTor.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_NAME", "");
            String qrCodeAutomaticDiscountClubPlanId = sharedPreferences.getString("com.syvator.SyvaTor.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PLAN_ID", "");
            String qrCodeAutomaticDiscountClubVehicleId = sharedPreferences.getString("com.syvator.SyvaTor.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_VEHICLE_ID", "");
            String qrCodeAutomaticDiscountClubPosType = sharedPreferences.getString("com.syvator.SyvaTor.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_POS_TYPE", "");

            // The discount club flag is fixed to "Y" in this branch because reaching it already
            // means an order reference id was stored.
            HashMap<String, Object> parametersMap = new HashMap<>();
            parametersMap.put("com.syvator.SyvaTor.KEY_SELECTED_PROGRAM_ID", qrCodeAutomaticDiscountClubProgramId);
            parametersMap.put("com.syvator.SyvaTor.KEY_SELECTED_PROGRAM_NAME", qrCodeAutomaticDiscountClubProgramName);
            parametersMap.put("com.syvator.SyvaTor.KEY_SELECTED_PLAN_ID", qrCodeAutomaticDiscountClubPlanId);
            parametersMap.put("com.syvator.SyvaTor.KEY_VEHICLE_ID", qrCodeAutomaticDiscountClubVehicleId);
            parametersMap.put("com.syvator.SyvaTor.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB", "Y");
            parametersMap.put("com.syvator.SyvaTor.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID", qrCodeAutomaticDiscountClubOrderReferenceId);
            parametersMap.put("com.syvator.SyvaTor.KEY_POS_TYPE", qrCodeAutomaticDiscountClubPosType);

            // Go to next screen
            ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubQrCodeAutomatic", "", false, parametersMap);
            // Returning here leaves every view field and the location listener unset, so nothing
            // later in this method runs for this view.
            return;
        }

        // Check if this is a QR Code Timer that was validated but not scanned
        // User leaves app and next time comes back -- Use Case
        String memberQrCodeTimerProgramId = sharedPreferences.getString("com.syvator.SyvaTor.KEY_MEMBER_QR_CODE_TIMER_PROGRAM_ID", "");
        // A stored timer program id alone decides this branch; the remaining timer values may be
        // empty.
        if (!memberQrCodeTimerProgramId.isEmpty()) {
            String memberQrCodeTimerProgramName = sharedPreferences.getString("com.syvator.SyvaTor.KEY_MEMBER_QR_CODE_TIMER_PROGRAM_NAME", "");
            String memberQrCodeTimerPlanId = sharedPreferences.getString("com.syvator.SyvaTor.KEY_MEMBER_QR_CODE_TIMER_PLAN_ID", "");
            String memberQrCodeTimerVehicleId = sharedPreferences.getString("com.syvator.SyvaTor.KEY_MEMBER_QR_CODE_TIMER_VEHICLE_ID", "");
            String memberQrCodeTimerOrderReferenceId = sharedPreferences.getString("com.syvator.SyvaTor.KEY_MEMBER_QR_CODE_TIMER_DISCOUNT_CLUB_ORDER_REFERENCE_ID", "");
            String memberQrCodeTimerTransactionId = sharedPreferences.getString("com.syvator.SyvaTor.KEY_MEMBER_QR_CODE_TIMER_TRANSACTION_ID", "");
            // Defaults to false when the key is absent, which selects the plain timer screen
            // instead of the count-up screen.
            boolean memberQrCodeTimerCountUpStarted = sharedPreferences.getBoolean("com.syvator.SyvaTor.KEY_MEMBER_QR_CODE_TIMER_COUNT_UP_STARTED", false);

            HashMap<String, Object> parametersMap = new HashMap<>();
            // Example: a stored order reference of "" gives "N", and any non-empty value such as
            // "A1" gives "Y".
            String carWashMemberDiscountClub = (memberQrCodeTimerOrderReferenceId.isEmpty() ? "N" : "Y");
            parametersMap.put("com.syvator.SyvaTor.KEY_SELECTED_PROGRAM_ID", memberQrCodeTimerProgramId);
            parametersMap.put("com.syvator.SyvaTor.KEY_SELECTED_PROGRAM_NAME", memberQrCodeTimerProgramName);
            parametersMap.put("com.syvator.SyvaTor.KEY_SELECTED_PLAN_ID", memberQrCodeTimerPlanId);
            parametersMap.put("com.syvator.SyvaTor.KEY_VEHICLE_ID", memberQrCodeTimerVehicleId);
            parametersMap.put("com.syvator.SyvaTor.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB", carWashMemberDiscountClub);
            parametersMap.put("com.syvator.SyvaTor.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID", memberQrCodeTimerOrderReferenceId);
            parametersMap.put("com.syvator.SyvaTor.KEY_MEMBER_QR_CODE_TIMER_TRANSACTION_ID", memberQrCodeTimerTransactionId);

            // Go to next screen
            if (memberQrCodeTimerCountUpStarted) {
                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubQrCodeTimerCountUp", "", false, parametersMap);
            } else {
                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubQrCodeTimer", "", false, parametersMap);
            }
            // Both timer screens are reached through displayFragment, so no check-in UI is built
            // in this case either.
            return;
        }

        // optString returns "" for a missing key, so an absent style disables the shortcut and the
        // normal check-in UI is shown.
        String carWashMembershipAfterMenuStyle = AppManager.getInstance().appContent.optJSONObject("styles").optString("memberWashCheckInAfterMenu");
        JSONArray locationsJSONArray = AppManager.getInstance().appContent.optJSONArray("locations");
        // Only the exact value "Y" enables the shortcut, so a location saved by an earlier
        // check-in can skip the location check.
        if (!carWashMembershipAfterMenuStyle.isEmpty() && carWashMembershipAfterMenuStyle.equals("Y")) {
            // Check and see if already checked in at a location, then display the next screen
            String locationId = sharedPreferences.getString("com.syvator.SyvaTor.KEY_LOCATION_ID", "");
            // Scans the configured locations in order. The first entry whose locationId equals the
            // saved id fills the location fields and navigates.
            for (int i = 0; i < locationsJSONArray.length(); i++) {
                JSONObject locationJSONObject = locationsJSONArray.optJSONObject(i);
                String currentLocationId = locationJSONObject.optString("locationId");
                String currentLocationName = locationJSONObject.optString("locationName");
                String currentLocationImageUrl = locationJSONObject.optString("locationImageUrl");

                // The fields are assigned before displayNextView because that method reads them to
                // build the next screen's parameters.
                if (locationId.equals(currentLocationId)) {
                    // Found -- go to next view
                    this.locationName = currentLocationName;
                    this.locationImageUrl = currentLocationImageUrl;
                    this.displayNextView();
                    return;
                }
            }
        }

        // Else Continue
        final String backgroundImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageUrl", null);
        // Picasso loads into this detached ImageView only so its drawable can be copied onto the
        // container as a background once loading succeeds.
        final ImageView backgroundImage = new ImageView(view.getContext());
        frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_member_club_check_in_container);
        // On error, the container simply keeps its layout background; nothing else depends on this
        // load.
        Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
            @Override
            public void onSuccess() {
                Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
                // Uses the drawable Picasso placed into the detached ImageView, which has no
                // effect on the layout itself.
                frameLayout.setBackground(backgroundImage.getDrawable());
            }

            @Override
            public void onError() {
                Log.i("INFO", "Failed to Load Background Image with Picasso...");
            }
        });

        // The logo URL comes from the "carwashmembership" section of the app content, not from
        // "styles".
        String carWashLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");
        ImageView carWashLogoImageView = (ImageView) view.findViewById(R.id.img_car_wash_member_club_app_logo);
        // Loads into the layout's ImageView directly, using the context stored at attach time.
        Picasso.with(context).load(carWashLogoImageUrl).into(carWashLogoImageView);

        // Every view is looked up before refreshView and the listener use them. Both assume these
        // fields are non-null.
        locationNoticeText = (TextView) view.findViewById(R.id.text_car_wash_member_club_check_in_location_notice);
        locationImage = (ImageView) view.findViewById(R.id.img_car_wash_member_club_location);
        userConfirmationText = (TextView) view.findViewById(R.id.text_car_wash_member_club_check_in_user_confirmation);
        checkInButton = (Button) view.findViewById(R.id.button_car_wash_member_club_check_in);
        yesButton = (Button) view.findViewById(R.id.button_car_wash_member_club_check_in_yes);
        noButton = (Button) view.findViewById(R.id.button_car_wash_member_club_check_in_no);
        infoMessageText = (TextView) view.findViewById(R.id.text_car_wash_member_club_check_in_info_message);

        // The system service comes from AppManager rather than from the fragment's context.
        locationManager = (LocationManager) AppManager.getInstance().getSystemService(Context.LOCATION_SERVICE);
        // Handles a fix in three passes: a diagnostic pass on the real coordinates, an optional
        // coordinate override, then the matching pass that drives the UI.
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Logged before any override so the raw device coordinates are always visible.
                Log.i("INFO", "Location Manager New Location Received... Current Latitude [" + location.getLatitude() + "], Current Longitude [" + location.getLongitude() + "]");
                // The first pass only decides whether to send a diagnostic message. It computes
                // the nearest distance and stops at the first location inside its radius.
                boolean withinLocation = false;
                // Starts at the largest float so the first valid distance always replaces it. If
                // no location has coordinates, the debug message reports this maximum value.
                float closestDistanceToLocation = Float.MAX_VALUE;
                for (int i = 0; i < AppManager.getInstance().appContent.optJSONArray("locations").length(); i++) {
                    JSONObject locationObject = AppManager.getInstance().appContent.optJSONArray("locations").optJSONObject(i);
                    String locationLatitudeString = locationObject.optString("latitude");
                    String locationLongitudeString = locationObject.optString("longitude");
                    String locationDetectionRadiusMetersString = locationObject.optString("detectionRadiusMeters");

                    // Make sure there are legitimate locations with non-empty latitude and longitude
                    if (locationLatitudeString.isEmpty() || locationLongitudeString.isEmpty()) {
                        // Skip this one
                        continue;
                    }

                    // An empty provider name is enough here, because the object only carries
                    // coordinates for distanceTo.
                    Location locationLocation = new Location("");
                    locationLocation.setLatitude(Double.valueOf(locationLatitudeString));
                    locationLocation.setLongitude(Double.valueOf(locationLongitudeString));
                    // distanceTo returns meters, the same unit as detectionRadiusMeters.
                    float distanceMeters = location.distanceTo(locationLocation);
                    if (distanceMeters < closestDistanceToLocation) {
                        closestDistanceToLocation = distanceMeters;
                    }
                    // The radius check is inclusive. Example: 50.0 m against a radius of "50"
                    // counts as within.
                    if (distanceMeters <= Float.valueOf(locationDetectionRadiusMetersString)) {
                        withinLocation = true;
                        break;
                    }
                }
                // Example: locations at 120 m (radius 50) and 300 m (radius 100) both miss, so
                // closestDistanceToLocation is 120 and the message reports "120.0 Meters".
                if (!withinLocation) {
                    SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                    String locationId = sharedPreferences.getString("com.syvator.SyvaTor.KEY_LOCATION_ID", "");
                    String userEmailAddress = sharedPreferences.getString("com.syvator.SyvaTor.KEY_USER_EMAIL_ADDRESS", "");

                    // Uses the saved location id and user email from preferences, so the message
                    // shows the previous location rather than one found by this fix.
                    String errorMessage = "Member Check In Failed:<br /><br />App ID [" + AppManager.getInstance().getAppId() + "]<br /><br />Location ID [" + locationId + "]<br /><br />Email [" + userEmailAddress + "]<br /><br />Current Latitude [" + location.getLatitude() + "]<br /><br />Current Longitude [" + location.getLongitude() + "]<br /><br />Closest Distance to Car Wash Location [" + closestDistanceToLocation + " Meters]";
                    // Sent before the override and matching below, so a miss on the real
                    // coordinates is reported even when the override later matches.
                    AppManager.getInstance().sendDebugMessage(errorMessage);
                }

                // Check and see if latitude or longitude override is defined
                String latitudeOverrideMemberStyle = AppManager.getInstance().appContent.optJSONObject("styles").optString("latitudeOverrideMember");
                // Both override values must be non-empty. They then replace the fix's coordinates
                // for the matching pass only, after the diagnostic pass has used the real ones.
                String longitudeOverrideMemberStyle = AppManager.getInstance().appContent.optJSONObject("styles").optString("longitudeOverrideMember");

                if (!latitudeOverrideMemberStyle.isEmpty() && !longitudeOverrideMemberStyle.isEmpty()) {
                    Log.i("INFO", "Latitude Override Member [" + latitudeOverrideMemberStyle + "], Longitude Override Member [" + longitudeOverrideMemberStyle + "]");
                    location.setLatitude(Double.valueOf(latitudeOverrideMemberStyle));
                    location.setLongitude(Double.valueOf(longitudeOverrideMemberStyle));
                }

                // Try to figure out which location we are on
                // The first location whose detection radius contains the current location is used
                JSONArray locationsJSONArray = AppManager.getInstance().appContent.optJSONArray("locations");
                // Stays null unless some location's radius contains the (possibly overridden)
                // position; the branch below depends on this.
                String locationId = null;
                // Overwritten on every iteration. After a break, it holds the matched location's
                // value, and it is only read when a match was found.
                String locationComingSoon = "N";
                for (int i = 0; i < locationsJSONArray.length(); i++) {
                    JSONObject locationJSONObject = locationsJSONArray.optJSONObject(i);
                    String locationLatitudeString = locationJSONObject.optString("latitude");
                    String locationLongitudeString = locationJSONObject.optString("longitude");
                    String currentLocationImageUrl = locationJSONObject.optString("locationImageUrl");
                    String currentLocationId = locationJSONObject.optString("locationId");
                    String currentLocationName = locationJSONObject.optString("locationName");
                    // optString gives "" when comingSoon is absent, which later counts as
                    // available.
                    locationComingSoon = locationJSONObject.optString("comingSoon");
                    String locationDetectionRadiusMetersString = locationJSONObject.optString("detectionRadiusMeters");

                    // Make sure there are legitimate locations with non-empty latitude and longitude
                    if (locationLatitudeString.isEmpty() || locationLongitudeString.isEmpty()) {
                        // Skip this one
                        continue;
                    }

                    Location locationLocation = new Location("");
                    locationLocation.setLatitude(Double.valueOf(locationLatitudeString));
                    locationLocation.setLongitude(Double.valueOf(locationLongitudeString));
                    float distanceMeters = location.distanceTo(locationLocation);
                    Log.i("INFO", "Distance from Current Location to Location [" + currentLocationName + "] at Latitude [" + locationLatitudeString + "], Longitude [" + locationLongitudeString + "] is [" + distanceMeters + "] Meters, Detection Radius Meters [" + locationDetectionRadiusMetersString + "]");
                    // Example: a fix 40 m from a location with detectionRadiusMeters "50" matches,
                    // because 40 <= 50.
                    if (distanceMeters <= Float.valueOf(locationDetectionRadiusMetersString)) {
                        locationId = currentLocationId;
                        locationName = currentLocationName;
                        locationImageUrl = currentLocationImageUrl;
                        Log.i("INFO", "Success! We Are Close to Location [" + currentLocationName + "]...");

                        // Switches the UI to the confirmation state; Yes then calls
                        // displayNextView with the fields just set.
                        locationNoticeText.setVisibility(View.VISIBLE);
                        locationImage.setVisibility(View.VISIBLE);
                        userConfirmationText.setVisibility(View.VISIBLE);
                        yesButton.setVisibility(View.VISIBLE);
                        noButton.setVisibility(View.VISIBLE);
                        checkInButton.setVisibility(View.GONE);
                        infoMessageText.setVisibility(View.GONE);

                        // The placeholder stays visible until the location image finishes loading.
                        Picasso.with(context).load(currentLocationImageUrl).placeholder(R.drawable.car_wash_location_loading).into(locationImage);
                        // Stopping at the first match means that when radii overlap, the earlier
                        // location in the array wins.
                        break;
                    }
                }

                // A match is handled in one of two ways: a coming-soon location is rejected with a
                // dialog, and any other location is saved if it differs from the stored one.
                if (locationId != null) {

                    // A coming-soon match shows a notice and returns to the check-in state, and
                    // the stored location id is not changed.
                    if (locationComingSoon.equals("Y")) {
                        // Prefers the context stored at attach time, then the host activity, then
                        // the application from AppManager, so a builder context is found even
                        // after onDetach.
                        Context tempContext = (context == null ? (getActivity() == null ? AppManager.getInstance() : getActivity()) : context);
                        AlertDialog alertDialog = new AlertDialog.Builder(tempContext).create();
                        alertDialog.setTitle("Sorry!");
                        alertDialog.setMessage("This location is not yet available in the app but it will be soon. Please stay tuned!");
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        alertDialog.show();
                        refreshView();
                    } else {
                        // When a match is not coming soon, the Yes/No confirmation remains on
                        // screen. Only the stored location id and the content tied to it are
                        // updated.
                        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        String currentLocationId = sharedPreferences.getString("com.syvator.SyvaTor.KEY_LOCATION_ID", "");
                        // An unchanged id skips all updates. A new id is stored and the customer
                        // id is created when needed, then a push tag is sent and the activity
                        // saves the id and reloads content, menu items and push history.
                        if (!currentLocationId.equals(locationId)) {
                            // Change location id and refresh content
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            // commit writes synchronously, so the new id is already stored when
                            // the activity calls below run.
                            editor.putString("com.syvator.SyvaTor.KEY_LOCATION_ID", locationId);
                            editor.commit();

                            // Customer creation is attempted only when AppManager holds a
                            // non-empty publishable key.
                            if (!AppManager.getInstance().getStripePublishableKey().isEmpty()) {
                                // Create Customer ID
                                AppManager.getInstance().createStripeCustomerId();
                            }

                            // Send Location ID Tag to Server for Push Notifications
                            try {
                                // A JSONException from building the tag is logged and swallowed,
                                // so the activity updates below still run.
                                JSONObject locationIdJSONObject = new JSONObject();
                                locationIdJSONObject.put("locationId", locationId);
                                OneSignal.sendTags(locationIdJSONObject);
                            } catch (JSONException e) {
                                // Eat
                                Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
                            }

                            ((BaseActivity) getActivity()).saveLocationId(locationId);
                            ((BaseActivity) getActivity()).getAppContent("com.syvator.SyvaTor.SOURCE_UPDATED_LOCATION_CAR_WASH_MEMBERSHIP");
                            ((BaseActivity) getActivity()).getMenuItems("com.syvator.SyvaTor.SOURCE_UPDATED_LOCATION_CAR_WASH_MEMBERSHIP");
                            ((BaseActivity) getActivity()).getPushNotificationHistory();
                        }
                    }
                } else {
                    // A configured washClubCheckInGpsErrorMessage replaces the built-in text; an
                    // empty value selects the default.
                    String gpsErrorMessage = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubCheckInGpsErrorMessage");
                    String errorMessage;
                    gpsErrorMessage = (gpsErrorMessage.isEmpty() ? "It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app." : gpsErrorMessage);
                    errorMessage = gpsErrorMessage;
                    // Unlike the coming-soon branch, this falls back only to the host activity
                    // when the stored context is null.
                    Context tempContext = (context == null ? getActivity() : context);
                    AlertDialog alertDialog = new AlertDialog.Builder(tempContext).create();
                    alertDialog.setTitle("Sorry!");
                    alertDialog.setMessage(errorMessage);
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();
                    // Restores the check-in state, which also re-enables the button disabled by
                    // requestCurrentLocation.
                    refreshView();
                }
                // Runs after every outcome, so the next evaluation requires another Check In tap.
                locationManager.removeUpdates(locationListener);
            }

            // The remaining callbacks must be implemented for the listener interface, but provider
            // changes are not acted on.
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            // Enabling a provider does not restart a request; the user has to tap Check In again.
            @Override
            public void onProviderEnabled(String provider) {
            }

            // A disabled provider is not reported here. The button stays disabled until a fix
            // arrives or the view is rebuilt.
            @Override
            public void onProviderDisabled(String provider) {
            }
        };

        // Set on click listener for buttons
        checkInButton.setOnClickListener(new View.OnClickListener() {
            // Starts the permission and settings checks; the check-in itself happens in the
            // listener.
            public void onClick(View v) {
                Log.i("INFO", "Pressed CHECK IN...");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                requestCurrentLocation();
            }
        });
        // Yes relies on locationName and locationImageUrl having been set by the listener's
        // matching pass.
        yesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i("INFO", "Pressed YES...");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                displayNextView();
            }
        });
        // No treats the match as wrong: it shows the default distance message and resets to the
        // check-in state without changing the stored location id.
        noButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i("INFO", "Pressed NO...");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Builds from the stored context, which onAttach sets before the view exists.
                AlertDialog progressDialog = new AlertDialog.Builder(context).create();
                progressDialog.setTitle("Sorry!");
                progressDialog.setMessage("It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app.");
                progressDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                progressDialog.show();
                refreshView();
            }
        });

        // Puts the UI into its initial check-in state and applies the configured styles before any
        // tap.
        refreshView();

        // A non-empty googleReviewsUrl selects the Google reviews prompt; otherwise the Yelp
        // prompt check runs.
        String googleReviewsUrl = AppManager.getInstance().appContent.optJSONObject("googlereviews").optString("googleReviewsUrl");
        if (!googleReviewsUrl.isEmpty()) {
            GoogleReviewsManager googleReviewsManager = new GoogleReviewsManager(this, context);
            googleReviewsManager.checkDisplayGoogleReviewsRatingsPrompt();
        } else {
            YelpReviewManager yelpReviewManager = new YelpReviewManager(this, context);
            yelpReviewManager.checkDisplayYelpRatingsPrompt();
        }
    }

    /**
     * Stops pending updates so the listener cannot touch views after they are gone. The null
     * checks cover the early-return branches, which never create them.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    /**
     * Clearing the context makes the dialog code above use its fallbacks.
     */
    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubCheckInFragment onDetach...");
        super.onDetach();
        context = null;
    }

    /**
     * Resets to the check-in state and reapplies text and colors from the "styles" content each
     * time it is called.
     */
    private void refreshView() {
        Log.i("INFO", "Refresh View...");

        locationNoticeText.setVisibility(View.GONE);
        locationImage.setVisibility(View.GONE);
        userConfirmationText.setVisibility(View.GONE);
        yesButton.setVisibility(View.GONE);
        noButton.setVisibility(View.GONE);
        checkInButton.setVisibility(View.VISIBLE);
        infoMessageText.setVisibility(View.VISIBLE);

        String washClubCheckInButtonTitleStyle = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubCheckInButtonTitle");
        // An empty washClubCheckInButtonTitle selects "Check In"; any other value is used
        // verbatim.
        washClubCheckInButtonTitleStyle = (washClubCheckInButtonTitleStyle.isEmpty() ? "Check In" : washClubCheckInButtonTitleStyle);
        checkInButton.setEnabled(true);
        checkInButton.setText(washClubCheckInButtonTitleStyle);

        String washClubCheckInMessageStyle = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubCheckInMessage");
        // The default message contains explicit newlines so it wraps at fixed points.
        washClubCheckInMessageStyle = (washClubCheckInMessageStyle.isEmpty() ? "Tap below when\nyou are ready\nto start your wash!" : washClubCheckInMessageStyle);
        infoMessageText.setText(washClubCheckInMessageStyle);

        String carWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
        // Only values containing "rgb" are passed to getColorWithRGB; any other value leaves the
        // layout's text colors unchanged.
        if (!carWashMembershipTextColor.isEmpty() && carWashMembershipTextColor.indexOf("rgb") >= 0) {
            int textColor = AppManager.getInstance().getColorWithRGB(carWashMembershipTextColor);
            locationNoticeText.setTextColor(textColor);
            userConfirmationText.setTextColor(textColor);
        }

        String washClubCheckInMessageBackgroundColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubCheckInMessageBackgroundColor");
        if (!washClubCheckInMessageBackgroundColor.isEmpty() && washClubCheckInMessageBackgroundColor.indexOf("rgb") >= 0) {
            int washClubCheckInMessageBackgroundColorVar = AppManager.getInstance().getColorWithRGB(washClubCheckInMessageBackgroundColor);
            GradientDrawable gradientDrawable = new GradientDrawable();
            // The 8 dp corner radius is converted to pixels by AppManager for every drawable built
            // here.
            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            gradientDrawable.setColor(washClubCheckInMessageBackgroundColorVar);
            infoMessageText.setBackground(gradientDrawable);
        }

        String buttonEnabledBackgroundColorTopLeftStyle = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String buttonEnabledBackgroundColorBottomRightStyle = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
        String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
        String carWashMembershipActionButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipActionButtonColor");
        // The "null" string test matters because optString returns the text "null" when the JSON
        // value is null.
        boolean topLeftBackgroundGradient = (buttonEnabledBackgroundColorTopLeftStyle != null && !"null".equals(buttonEnabledBackgroundColorTopLeftStyle) && !buttonEnabledBackgroundColorTopLeftStyle.isEmpty() && buttonEnabledBackgroundColorTopLeftStyle.indexOf("rgb") >= 0);
        boolean bottomRightBackgroundGradient = (buttonEnabledBackgroundColorBottomRightStyle != null && !"null".equals(buttonEnabledBackgroundColorBottomRightStyle) && !buttonEnabledBackgroundColorBottomRightStyle.isEmpty() && buttonEnabledBackgroundColorBottomRightStyle.indexOf("rgb") >= 0);
        // Button background priority: a vertical two-color gradient, then
        // carWashMembershipActionButtonColor, then carWashMembershipButtonColor. If none is set,
        // the layout's backgrounds stay as they are.
        if (topLeftBackgroundGradient && bottomRightBackgroundGradient) {
            int buttonEnabledBackgroundColorTopLeft = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeftStyle);
            int buttonEnabledBackgroundColorBottomRight = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRightStyle);
            int[] buttonEnabledBackgroundGradientColors = new int[2];
            buttonEnabledBackgroundGradientColors[0] = buttonEnabledBackgroundColorTopLeft;
            buttonEnabledBackgroundGradientColors[1] = buttonEnabledBackgroundColorBottomRight;

            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, buttonEnabledBackgroundGradientColors);
            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            // The same drawable instance is set on both the Check In and Yes buttons; the No
            // button is never restyled here.
            checkInButton.setBackground(gradientDrawable);
            yesButton.setBackground(gradientDrawable);
        } else {
            if (!carWashMembershipActionButtonColor.isEmpty() && carWashMembershipActionButtonColor.indexOf("rgb") >= 0) {
                int buttonColorVar = AppManager.getInstance().getColorWithRGB(carWashMembershipActionButtonColor);
                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                gradientDrawable.setColor(buttonColorVar);
                checkInButton.setBackground(gradientDrawable);
                yesButton.setBackground(gradientDrawable);
            } else if (!carWashMembershipButtonColor.isEmpty() && carWashMembershipButtonColor.indexOf("rgb") >= 0) {
                int buttonColorVar = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);
                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                gradientDrawable.setColor(buttonColorVar);
                checkInButton.setBackground(gradientDrawable);
                yesButton.setBackground(gradientDrawable);
            }
        }
    }

    /**
     * Checks run in order: permission, location services, then high accuracy mode. Only when all
     * three pass are updates requested.
     */
    private void requestCurrentLocation() {
        Log.i("INFO", "Request Current Location...");
        // Before Android M, permissions are granted at install, so the runtime check is skipped.
        boolean accessFineLocationPermissionGranted = (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        boolean locationServicesAvailable = isLocationServicesAvailable();
        boolean highAccuracyLocationModeEnabled = isHighAccuracyLocationModeEnabled();
        Log.i("INFO", "ACCESS_FINE_LOCATION Permission Granted [" + accessFineLocationPermissionGranted + "], Location Services Available [" + locationServicesAvailable + "], High Accuracy Location Mode Enabled [" + highAccuracyLocationModeEnabled + "]");

        // Without permission, the request is made with code 10000, which
        // onRequestPermissionsResult matches to call this method again on grant.
        if (accessFineLocationPermissionGranted) {
            if (locationServicesAvailable) {
                if (highAccuracyLocationModeEnabled) {
                    // Both providers share one listener with no time or distance threshold, so the
                    // first fix from either one is evaluated.
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);

                    // Show that the location is being requested while waiting
                    infoMessageText.setText("Requesting Location...");
                    // Disabling the button prevents duplicate registrations while waiting.
                    // refreshView or navigation ends this waiting state.
                    checkInButton.setEnabled(false);
                } else {
                    // Display message telling user to set Location Mode to High Accuracy
                    displayLocationModeHighAccuracyAlert();
                }
            } else {
                // Display message telling user to turn on Location Services
                displayLocationServicesAvailableAlert();
            }
        } else {
            // Request permission
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 10000);
        }
    }

    /**
     * On KitKat and later, reads LOCATION_MODE; a missing setting leaves the value OFF and counts
     * as unavailable. Older versions treat any allowed provider string as available.
     */
    private boolean isLocationServicesAvailable() {
        boolean locationServicesAvailable;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;
            try {
                locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);
                Log.i("INFO", "Location Mode Detected [" + locationMode + "]");
            } catch (Settings.SettingNotFoundException e) {
                Log.e("ERROR", "Error Getting Location Mode [" + e.getMessage() + "]");
            }
            locationServicesAvailable = (locationMode != Settings.Secure.LOCATION_MODE_OFF);
        } else {
            String locationProviders = Settings.Secure.getString(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            Log.i("INFO", "Location Providers Found [" + locationProviders + "]");
            locationServicesAvailable = !TextUtils.isEmpty(locationProviders);
        }
        Log.i("INFO", "Location Services Available [" + locationServicesAvailable + "]");
        return locationServicesAvailable;
    }

    /**
     * On KitKat and later, only LOCATION_MODE_HIGH_ACCURACY passes, so battery-saving or
     * device-only modes trigger the high accuracy alert. Before KitKat, any allowed provider
     * passes.
     */
    private boolean isHighAccuracyLocationModeEnabled() {
        boolean highAccuracyLocationModeEnabled;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;
            try {
                locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);
                Log.i("INFO", "Location Mode Detected [" + locationMode + "]");
            } catch (Settings.SettingNotFoundException e) {
                Log.e("ERROR", "Error Getting Location Mode [" + e.getMessage() + "]");
            }
            highAccuracyLocationModeEnabled = (locationMode != Settings.Secure.LOCATION_MODE_OFF && locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        } else {
            String locationProviders = Settings.Secure.getString(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            Log.i("INFO", "Location Providers Found [" + locationProviders + "]");
            highAccuracyLocationModeEnabled = !TextUtils.isEmpty(locationProviders);
        }
        Log.i("INFO", "High Accuracy Location Mode Enabled [" + highAccuracyLocationModeEnabled + "]");
        return highAccuracyLocationModeEnabled;
    }

    /**
     * Shown when location mode is off. Tapping OK dismisses the dialog and opens the system
     * location settings.
     */
    private void displayLocationServicesAvailableAlert() {
        Log.i("INFO", "Display Location Services Available Alert...");
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Turn on Location Services");
        alertDialog.setMessage("In order to use our services with this app, please turn on Location Services and change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent settings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        // Nothing re-checks on return; the user must tap Check In again.
                        startActivity(settings);
                    }
                });
        alertDialog.show();
    }

    /**
     * Shown when location is on but not in high accuracy mode; it also opens the system location
     * settings on OK.
     */
    private void displayLocationModeHighAccuracyAlert() {
        Log.i("INFO", "Display Location Mode High Accuracy Alert...");
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Set Location Mode to High Accuracy");
        alertDialog.setMessage("In order to use our services with this app, please change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent settings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        // As with the services alert, returning from settings does not restart the
                        // request by itself.
                        startActivity(settings);
                    }
                });
        alertDialog.show();
    }

    /**
     * Expects the fragment's arguments to hold a HashMap under "BUNDLE_PARAMETERS_MAP". Adds the
     * location name and image URL to that map and opens service selection.
     */
    private void displayNextView() {
        Log.i("INFO", "Display Next View...");
        HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        parametersMap.put("com.syvator.SyvaTor.KEY_LOCATION_NAME", locationName);
        parametersMap.put("com.syvator.SyvaTor.KEY_LOCATION_IMAGE_URL", locationImageUrl);
        ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSelectService", "", false, parametersMap);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i("INFO", "Got Request Permission Result");
        switch (requestCode) {
            case 10000: {
                // An empty grantResults array is handled as a denial, the same as an explicit
                // refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Access fine location permission was granted by user
                    Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Granted");
                    // Repeats the full check, so the services and high accuracy tests still run
                    // after permission is granted.
                    requestCurrentLocation();
                } else {
                    // Access fine location permission was denied by user
                    // Display message to turn on "Location" for this app under Settings
                    Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Denied");

                    // The OK button opens the system location settings, not the app's permission
                    // screen.
                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    alertDialog.setTitle("Cannot Access Your Location");
                    alertDialog.setMessage("We need to access your current location in order to verify you are at the wash. Please turn on Location Services for this app under Settings and retry.");
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    Intent settings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivity(settings);
                                }
                            });
                    alertDialog.show();
                }
            }
        }
    }

}
