/*
 * Gives activities a shared base that talks to the app's web service through Volley requests, all
 * queued on AppManager's httpRequestQueue. Fetch methods build GET URLs from values in the
 * SHARED_PREFERENCES_KEY preferences file and AppManager. Each stores its JSON response in an
 * AppManager field and then sends an app-specific broadcast so other components can read the new
 * data. Post methods send a JSON body built from a map; most only log the reply, while device
 * registration and balance updates act on it. applicationDidBecomeActive, run from onRestart,
 * checks connectivity and starts the refresh of content, menu and notification history, then
 * either registers the device or logs the access. getAppContent can call itself again when exactly
 * one location exists and none is stored, saving that location first so the second response takes
 * the normal path.
 */
package com.syvator.SyvaTor.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.onesignal.OneSignal;
import com.syvator.SyvaTor.utilities.AppManager;
import com.syvator.SyvaTor.utilities.GeofenceConfigurationManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activities extend this class to share one connectivity check and the web service calls below. It
 * declares no fields of its own, so the state these methods read and write lives in AppManager,
 * the SHARED_PREFERENCES_KEY preferences file, OneSignal tags and Crashlytics keys.
 */
public class BaseActivity extends Activity {

    /**
     * Logs whether the activity is starting fresh (null bundle) or being recreated from saved
     * state. Nothing is restored here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside BaseActivity onCreate... savedInstanceState is null [" + (savedInstanceState == null) + "]");
    }


    @Override
    protected void onStart() {
        super.onStart();

        Log.i("INFO", "Inside BaseActivity onStart...");
    }


    @Override
    protected void onPause() {
        super.onPause();

        Log.i("INFO", "Inside BaseActivity onPause...");
    }


    /**
     * onRestart runs when a stopped activity comes back to the foreground, not on first launch, so
     * the server refresh below runs on each return rather than at creation. Calling super first is
     * required by the Activity lifecycle.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        Log.i("INFO", "Inside BaseActivity onRestart...");

        // The source string is passed on to getAppContent and getMenuItems and comes back as the
        // SOURCE extra of their broadcasts, so receivers can tell a restart refresh from other
        // refreshes.
        applicationDidBecomeActive("com.syvator.SyvaTor.SOURCE_RESTART");
    }


    @Override
    protected void onResume() {
        super.onResume();

        Log.i("INFO", "Inside BaseActivity onResume...");
    }


    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        Log.i("INFO", "Inside BaseActivity onSaveInstanceState...");
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        Log.i("INFO", "Inside BaseActivity onRestoreInstanceState...");
    }


    @Override
    protected void onStop() {
        super.onStop();

        Log.i("INFO", "Inside BaseActivity onStop...");
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.i("INFO", "Inside BaseActivity onDestroy...");
    }


    /**
     * Refreshes everything from the server. With connectivity, and only when an app id is set, it
     * queues the content, menu and notification history requests. It then either registers the
     * device (no stored id) or logs the access. The broadcast at the end goes out whenever
     * connectivity is reported, even when the app id is empty. Without connectivity it only shows
     * a dialog and queues nothing. The requests are asynchronous, so their results arrive later
     * through their own broadcasts, in no fixed order.
     */
    public void applicationDidBecomeActive(String source) {

        Log.i("INFO", "Application Did Become Active... Source [" + source + "]");

        if (isInternetActive()) {
            // An empty app id skips all five requests, because each of them carries the app id in
            // its URL or body.
            if (!AppManager.getInstance().getAppId().isEmpty()) {

                getAppContent(source);

                getMenuItems(source);

                getPushNotificationHistory();

                // An empty stored device id sends a registration request. Otherwise the access is
                // logged against the existing id.
                String deviceId = AppManager.getInstance().getStoredDeviceId();

                if (deviceId.isEmpty()) {
                    // On this path the content and history requests above have already gone out
                    // with an empty device id. The new id only exists once the registration
                    // response has been handled.
                    createAppUserDevice();
                }
                else {
                    Log.i("INFO", "Loaded Device ID [" + deviceId + "]");

                    logAccess();
                }
            }

            //*********************************************************************
            //
            //  Broadcast APPLICATION DID BECOME ACTIVE
            //
            //**********************************************************************
            Intent broadcastIntent = new Intent();
            // Sent right after the requests are queued, without waiting for their responses, so
            // receivers of this action should not expect the AppManager fields to be updated yet.
            broadcastIntent.setAction("com.syvator.SyvaTor.APPLICATION_DID_BECOME_ACTIVE");
            sendBroadcast(broadcastIntent);
            //**********************************************************************
        }
        else {
            // Without connectivity no request is made. The dialog is the only feedback, and
            // dismissing it does not retry anything from here.
            final AlertDialog alert = new AlertDialog.Builder(BaseActivity.this).create();
            alert.setTitle("No Internet Connection");
            alert.setMessage("This app requires an active Internet connection to function. Please try again once your connection is restored.");
            alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            alert.show();
        }
    }


    /**
     * Returns true when the active network reports the INTERNET capability (API 23 and later) or
     * is connected or connecting (older APIs). That capability means the network claims Internet
     * access, not that the server answered; testInternetConnection performs an actual round trip.
     */
    public boolean isInternetActive() {

        //******************************************
        // First Bypass Samsung Phones
        //******************************************
        boolean isSamsung = android.os.Build.MANUFACTURER.toLowerCase().equals("samsung");
        //******************************************
        boolean isActive = true;

        // For devices whose lowercased Build.MANUFACTURER equals the string compared above, the
        // connectivity query is skipped entirely. isActive keeps its initial true, so this method
        // never reports offline on those devices.
        if (!isSamsung) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            // getActiveNetwork needs API 23 (M), so older releases fall back to NetworkInfo.
            // There, isConnectedOrConnecting also counts a network that is still connecting as
            // active.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                isActive = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
            } else {
                // getActiveNetwork can return null when there is no default network. The null
                // check on the capabilities result turns that case, or any other missing
                // capabilities, into false.
                Network activeNetwork = connectivityManager.getActiveNetwork();
                NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
                isActive = (networkCapabilities != null) && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            }
        }

        Log.i("INFO", "Internet Active [" + isActive + "], Manufacturer [" + android.os.Build.MANUFACTURER + "], Model [" + android.os.Build.MODEL + "]");

        return isActive;
    }


    /**
     * Uses the platform's Patterns.EMAIL_ADDRESS and requires the whole string to match, not just
     * a substring. A null argument makes matcher throw rather than return false. The address is
     * written to the log either way.
     */
    public boolean isValidEmail(String emailAddress) {

        Log.i("INFO", "Checking for Email Validity [" + emailAddress + "]");

        return Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches();
    }


    /**
     * Signs blueprint with HMAC-SHA256, keyed by the UTF-8 bytes of key, and returns the 32-byte
     * digest as Base64. Example: 32 bytes form 11 three-byte groups (the last holding two bytes),
     * giving a 44-character string that ends in one '='. Any exception is logged and swallowed,
     * and the caller then receives an empty string instead of a hash.
     */
    private String generateHashHMAC(String blueprint, String key) {

        Log.i("INFO", "Generate Hash HMAC... Blueprint [" + blueprint + "], Key [" + key + "]");

        String hashHMAC = "";

        try {
            //
            //  Create HMAC Hash
            //
            Mac mac = Mac.getInstance("HmacSHA256");
            // mac.getAlgorithm() gives the key spec the same algorithm name as the Mac. Key and
            // message are both encoded as UTF-8, so a matching hash can only be produced from the
            // same byte sequences.
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), mac.getAlgorithm()));
            byte[] rawHmac = mac.doFinal(blueprint.getBytes("UTF-8"));
            // NO_WRAP omits the line breaks that Base64.DEFAULT would insert, so the hash is one
            // unbroken token inside the JSON body.
            hashHMAC = Base64.encodeToString(rawHmac, Base64.NO_WRAP);
            Log.i("INFO", "Generated Hash HMAC [" + hashHMAC + "]");
            //
        } catch (Exception e) {
            // Only the exception class and message are logged; the stack trace is dropped and
            // hashHMAC stays empty.
            Log.e("ERROR", "Exception [" + ((e).getClass().getSimpleName()) + "] Occurred... Message [" + (e).getMessage() + "]");
        }

        return hashHMAC;
    }


    /**
     * Registers this device by POSTing the app id, OS type and release, the literal app version
     * "1.9", and manufacturer plus model. On success the returned deviceId is committed to
     * SharedPreferences, sent as a OneSignal tag and set as a Crashlytics key. A push token and
     * player id saved earlier are then linked to it. No retry policy is set here, so Volley's
     * default applies, unlike most requests in this class.
     */
    public void createAppUserDevice() {

        Log.i("INFO", "Create App User Device...");

        Map<String, String> params = new HashMap();
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("ostype", "android");
        params.put("osversion", android.os.Build.VERSION.RELEASE);
        params.put("appversion", "1.9");
        // Manufacturer and model are joined with one space. Example: manufacturer "Maker" and
        // model "Z10" give "Maker Z10".
        params.put("devicemodel", android.os.Build.MANUFACTURER  + " " + android.os.Build.MODEL);

        // Volley calls this with the parsed body. A reply that does not parse as a JSON object
        // goes to errorListener instead.
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Create App User Device) = [" + response.toString() + "]");

                try {
                    // getBoolean throws JSONException when "error" is missing or not boolean-like.
                    // That ends in the catch below with nothing saved.
                    boolean error = response.getBoolean("error");

                    if (!error) {
                        // A missing deviceId also throws here, so nothing is persisted unless both
                        // fields parse.
                        String deviceId = response.getString("deviceId");

                        Log.i("INFO", "Got Device ID [" + deviceId + "]");

                        //******************************************************************
                        //
                        //  Save Device ID to Shared Preferences
                        //
                        //******************************************************************
                        SharedPreferences sharedPrefrences = getApplicationContext().getSharedPreferences
                                ("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPrefrences.edit();
                        editor.putString("com.syvator.SyvaTor.KEY_DEVICE_ID", deviceId);
                        // commit writes synchronously, before the tagging and linking steps below,
                        // so the id is already persisted if one of those steps throws.
                        editor.commit();
                        //******************************************************************

                        //******************************************************************
                        //
                        //  Add Device ID to OneSignal Tags
                        //
                        //******************************************************************
                        JSONObject jsonObjectTags = new JSONObject();
                        jsonObjectTags.put("deviceId", deviceId);
                        // The same id is placed in OneSignal tags here and in Crashlytics next, so
                        // both carry the identifier stored in SharedPreferences.
                        OneSignal.sendTags(jsonObjectTags);
                        //******************************************************************

                        //******************************************************************
                        //
                        //  Add Device ID To Firebase Crashlytics
                        //
                        //******************************************************************
                        FirebaseCrashlytics.getInstance().setCustomKey("deviceId", deviceId);
                        //******************************************************************

                        //******************************************************************
                        //
                        //  Save Device Token / Player ID For This Device
                        //
                        //******************************************************************
                        String currentToken = sharedPrefrences.getString("com.syvator.SyvaTor.KEY_CURRENT_FIREBASE_MESSAGING_DEVICE_TOKEN", "");
                        String currentPlayerId = sharedPrefrences.getString("com.syvator.SyvaTor.KEY_ONESIGNAL_PLAYER_ID", "");

                        // Both the stored push token and the player id must be non-empty for the
                        // link call. If either is still empty, this method does not link them.
                        if (!currentToken.equals("") && !currentPlayerId.equals("")) {
                            AppManager.getInstance().saveDeviceTokenPlayerId(currentToken, currentPlayerId);
                        }
                        //******************************************************************
                    }
                    else {
                        Log.i("INFO", "Error Creating App User Device...");
                    }

                } catch (JSONException ex) {
                    Log.i("INFO", "Error Parsing JSON (Create App User Device)... Message [" + ex.getMessage() + "]");
                }
            }
        };
        // Network and HTTP failures only log. Nothing is written to SharedPreferences in that
        // case.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Create App User Device)... Error Message [" + error.getMessage() + "]");
            }
        };

        // Passing a non-null JSONObject as the body makes this JsonObjectRequest constructor issue
        // a POST; a null body gives a GET.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest("https://www.appservice.example/ws/mobile/createappuserdevice.php",
                new JSONObject(params),
                responseListener,
                errorListener);

        jsonObjectRequest.setShouldCache(false);

        // Every request in this class is added to this one shared queue in AppManager. Volley
        // performs the request and later hands the result to the listeners.
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [https://www.appservice.example/ws/mobile/createappuserdevice.php], Post Parameters [" + params.toString() + "]");
    }


    /**
     * Makes a GET round trip to the test endpoint and waits on a RequestFuture for up to 10000 ms
     * (10 s). It returns false if the wait is interrupted, if the request fails (Volley's error
     * arrives wrapped in ExecutionException) or if the timeout passes. It returns true once any
     * JSON object comes back. The call blocks its thread for the whole wait.
     */
    private boolean testInternetConnection() {

        Log.i("INFO", "Test Internet Connection");

        boolean connectionOK = true;

        // The future is passed as both the listener and the error listener, so whichever outcome
        // Volley delivers completes it.
        RequestFuture<JSONObject> future = RequestFuture.newFuture();

        String url = "https://www.appservice.example/ws/mobile/testinternetconnection.php";
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url,
                null,
                future,
                future);

        // add returns at once; the waiting happens in future.get below.
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Added URL Request to Queue for URL [" + url + "]");

        try {
            // The response content is not examined: any JSON object, even one that reports an
            // error, counts as a working connection.
            JSONObject response = future.get(10000, TimeUnit.MILLISECONDS);

            Log.i("INFO", "Web Service Response (Test Internet Connection) [Length " + response.length() + "]:");

            AppManager.getInstance().printFormattedJsonObject(response);
        }
        catch (InterruptedException e) {
            Log.i("INFO", "InterruptedException [" + e.getMessage() + "]");

            connectionOK = false;
        }
        catch (ExecutionException e) {
            Log.i("INFO", "ExecutionException [" + e.getMessage() + "]");

            connectionOK = false;
        }
        catch(TimeoutException e) {
            Log.i("INFO", "TimeoutException [" + e.getMessage() + "]");

            connectionOK = false;

        }

        return connectionOK;
    }


    /**
     * Fetches content by GET from the network-level endpoint and stores the JSON object in
     * AppManager.networkAppContent before broadcasting. The source argument is only passed through
     * as the SOURCE extra.
     */
    public void getNetworkAppContent(String source) {

        Log.i("INFO", "Get Network App Content... Source [" + source + "]");

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Get Network App Content) [Length " + response.length() + "]:");

                AppManager.getInstance().printFormattedJsonObject(response);

                // The field is set before the broadcast goes out, so the new object is already in
                // place when a receiver runs.
                AppManager.getInstance().networkAppContent = response;

                //*************************************************************
                //
                //  Broadcast WEB SERVICE NETWORK APP CONTENT RECEIVED
                //
                //*************************************************************
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.syvator.SyvaTor.WEB_SERVICE_NETWORK_APP_CONTENT_RECEIVED");
                // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast also reach receivers in
                // packages that are in the stopped state, which the platform excludes by default.
                broadcastIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                broadcastIntent.putExtra("com.syvator.SyvaTor.SOURCE", source);
                sendBroadcast(broadcastIntent);
                //*************************************************************
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Network App Content)... Error Message [" + error.getMessage() + "]");
            }
        };

        // The network app id is fixed in this URL rather than read from AppManager, so this fetch
        // does not depend on the current app id.
        String url = "https://www.appservice.example/ws/mobile/getnetworkappcontent.php?networkappid=xxxxxxxxxxxx";

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url,
                null,
                responseListener,
                errorListener);

        // setShouldCache(false) keeps this GET from being answered from Volley's cache, so each
        // call reaches the server.
        jsonObjectRequest.setShouldCache(false);
        // DefaultRetryPolicy(0, -1, ...) sets a 0 ms initial timeout and a maximum of -1 retries.
        // Volley only retries while the retry count stays at or below that maximum, so a failure
        // goes straight to the error listener without a retry.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }


    /**
     * Builds a GET URL from the app id, the stored email (URL-encoded), the stored device id and
     * the stored location id, and queues it. The response becomes AppManager.appContent and then
     * takes one of two paths. If the server lists exactly one location and none was stored when
     * the request was built, that location is adopted and the refresh runs again for it. Otherwise
     * images are preloaded, the activeSubscription tag is synced, the content broadcast is sent
     * and the geofence is configured in the background.
     */
    public void getAppContent(String source) {

        Log.i("INFO", "Get App Content... Source [" + source + "]");

        //******************************************************************
        //
        //  Get Saved Email Address
        //
        //******************************************************************
        SharedPreferences sharedPrefrences = getApplicationContext().getSharedPreferences
                ("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Missing values default to empty strings, so a first launch sends email=, deviceid= and
        // locationid= with nothing after them.
        String emailAddress = sharedPrefrences.getString("com.syvator.SyvaTor.KEY_USER_EMAIL_ADDRESS", "");
        //******************************************************************

        //******************************************************************
        //
        //  Get Persisted Device ID
        //
        //******************************************************************
        String deviceId = AppManager.getInstance().getStoredDeviceId();
        //******************************************************************

        //******************************************************************
        //
        //  Get Selected Location ID
        //
        //******************************************************************
        String selectedLocationId = sharedPrefrences.getString("com.syvator.SyvaTor.KEY_LOCATION_ID", "");
        //******************************************************************

        String url = "https://www.appservice.example/ws/mobile/getappcontent.php" + "?appid=" + AppManager.getInstance().getAppId() +
                "&email=" + Uri.encode(emailAddress) + "&deviceid=" + deviceId + "&locationid=" + selectedLocationId;

        // The listener uses selectedLocationId as it was when the URL was built, not as stored
        // when the response arrives. The auto-select test below depends on that captured value.
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Get App Content) [Length " + response.length() + "]:");

                AppManager.getInstance().printFormattedJsonObject(response);

                // appContent is replaced before any parsing, so even a response that later throws
                // JSONException becomes the current content. The code below reads from this field
                // rather than from response.
                AppManager.getInstance().appContent = response;

                SharedPreferences sharedPrefrences = getApplicationContext().getSharedPreferences
                        ("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPrefrences.edit();

                // A JSONException anywhere below, such as a missing locations array or settings
                // object, jumps to the catch at the end. The remaining steps, including the
                // broadcast, are skipped for that response.
                try {
                    //******************************************************************************
                    //
                    //  If AppContent Locations Length = 1 and User Hasn't Yet Selected A Location
                    //  Then Select the Location Programatically
                    //
                    //******************************************************************************
                    boolean autoSelectLocation = AppManager.getInstance().appContent.getJSONArray("locations").length() == 1
                            && "".equals(selectedLocationId);

                    // Example: the stored location id is empty and locations is
                    // [{"locationId":"7"}]. "7" is committed, tagged and sent to the server, and
                    // getAppContent runs again. Its URL now carries locationid=7, so the second
                    // response skips this block and reaches the broadcast. With two locations, or
                    // with a location already stored, this block is skipped at once.
                    if (autoSelectLocation) {
                        JSONArray locationsArray = AppManager.getInstance().appContent.getJSONArray("locations");
                        String locId = "";

                        // The loop takes the first entry with a non-empty locationId and breaks.
                        // optString yields "" for a missing key, so such entries are passed over.
                        // If none qualifies, nothing is saved, and the return below still ends the
                        // handler without a broadcast.
                        for (int i = 0; i < locationsArray.length(); i++) {
                            JSONObject jsonObject = locationsArray.getJSONObject(i);

                            locId = jsonObject.optString("locationId");

                            if (!locId.isEmpty()) {
                                //*****************************************************************
                                //
                                //  Save Current Location ID to Shared Preferences
                                //
                                //*****************************************************************
                                editor.putString("com.syvator.SyvaTor.KEY_LOCATION_ID", locId);
                                // Committing before the follow-up requests means their URLs, which
                                // read this key from SharedPreferences, carry the new location id.
                                editor.commit();
                                //*****************************************************************

                                //*****************************************************************
                                //
                                //  Create Stripe Customer ID
                                //
                                //*****************************************************************
                                if (!AppManager.getInstance().getStripePublishableKey().isEmpty()) {
                                    AppManager.getInstance().createStripeCustomerId();
                                }
                                //*****************************************************************

                                //*****************************************************************
                                //
                                //  Add Location ID to OneSignal Tags
                                //
                                //*****************************************************************
                                try {
                                    JSONObject jsonObjectTags = new JSONObject();
                                    jsonObjectTags.put("locationId", locId);
                                    // The tag is sent before the refresh requests, so OneSignal
                                    // gets the new location even if those requests fail.
                                    OneSignal.sendTags(jsonObjectTags);
                                } catch (JSONException ex) {
                                    Log.e("ERROR", "Exception [" + ((ex).getClass().getSimpleName()) + "] Occurred... Message [" + (ex).getMessage() + "]");
                                }
                                //**************************************************************

                                //*****************************************************************
                                //
                                //  Save Current Location ID to Server
                                //
                                //*****************************************************************
                                saveLocationId(locId);
                                //*****************************************************************

                                //*****************************************************************
                                //
                                //  Get Updated App Content And Menu Items For Selected Location
                                //
                                //*****************************************************************
                                getAppContent("com.syvator.SyvaTor.SOURCE_UPDATED_LOCATION_REFRESH");

                                // Menu items and notification history are fetched again because
                                // both of their URLs include the location id that was just stored.
                                getMenuItems("com.syvator.SyvaTor.SOURCE_UPDATED_LOCATION_REFRESH");
                                //*****************************************************************

                                //*****************************************************************
                                //
                                //  Get Push Notification History
                                //
                                //*****************************************************************
                                getPushNotificationHistory();
                                //*****************************************************************

                                break;
                            }
                        }

                        // Returning here skips the preload, tag sync, broadcast and geofence steps
                        // for this first response. They run on the refreshed response instead, if
                        // it succeeds.
                        return;
                    }
                    //******************************************************************************


                    //******************************
                    //
                    //  Preload Images
                    //
                    //******************************
                    AppManager.getInstance().preloadImages();
                    //******************************

                    //*************************************************************
                    //
                    //  "Active Subscription" Tag
                    //
                    //*************************************************************
                    String activeSubscription = AppManager.getInstance().appContent.getJSONObject("settings").getString("activeSubscription");
                    // activeSubscription is read with getString above, so a missing settings
                    // object or key throws and skips the broadcast. The value is compared with the
                    // last one sent to OneSignal, kept in SharedPreferences, so the tag is resent
                    // only when it changes. Example: saved "" and server "1" sends and saves "1";
                    // a later "1" sends nothing; a later "0" sends and saves "0".
                    String savedActiveSubscriptionTag = sharedPrefrences.getString("com.syvator.SyvaTor.KEY_ONESIGNAL_TAG_ACTIVE_SUBSCRIPTION", "");

                    //*****************************************************************
                    //
                    //  Only Add the "Active Subscription" Tag If Needed
                    //
                    //*****************************************************************
                    if (savedActiveSubscriptionTag.equals("") || !activeSubscription.equals(savedActiveSubscriptionTag)) {
                        //*****************************************************************
                        //
                        //  Add "Active Subscription" Tag to OneSignal Devie
                        //
                        //*****************************************************************
                        try {
                            JSONObject jsonObjectTags = new JSONObject();
                            jsonObjectTags.put("activeSubscription", activeSubscription);
                            OneSignal.sendTags(jsonObjectTags);
                        }
                        catch (JSONException ex) {
                            Log.e("ERROR", "Exception [" + ((ex).getClass().getSimpleName()) + "] Occurred... Message [" + (ex).getMessage() + "]");
                        }
                        //***************************************************************

                        //***************************************************************
                        //
                        //  Save "Active Subscription" Tag to Shared Preferences
                        //
                        //***************************************************************
                        editor.putString("com.syvator.SyvaTor.KEY_ONESIGNAL_TAG_ACTIVE_SUBSCRIPTION", activeSubscription);
                        // Committing the sent value lets the comparison above skip the tag on
                        // later responses that carry the same value.
                        editor.commit();
                        //***************************************************************
                    }

                    //*************************************************************
                    //
                    //  Broadcast WEB SERVICE APP CONTENT RECEIVED
                    //
                    //*************************************************************
                    Intent broadcastIntent = new Intent();
                    // Sent after appContent is set and preloadImages has returned, so receivers
                    // can read AppManager.appContent. The SOURCE extra carries the caller's source
                    // string.
                    broadcastIntent.setAction("com.syvator.SyvaTor.WEB_SERVICE_APP_CONTENT_RECEIVED");
                    broadcastIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    broadcastIntent.putExtra("com.syvator.SyvaTor.SOURCE", source);
                    sendBroadcast(broadcastIntent);
                    //*************************************************************

                    //******************************************************************
                    //
                    //  Configure Geofence Asynchronously
                    //
                    //******************************************************************
                    AsyncTask.execute(new Runnable() {
                        // AsyncTask.execute runs configureGeofence on AsyncTask's shared serial
                        // executor, off the calling thread and after the broadcast has been sent.
                        // Its completion is not awaited.
                        public void run() {
                            GeofenceConfigurationManager.getInstance().configureGeofence();
                        }
                    });
                    //******************************************************************
                }
                catch (JSONException e) {
                    // Only the exception class and message are logged. appContent already holds
                    // the new response even though the later steps did not run.
                    Log.e("ERROR", "Exception [" + ((e).getClass().getSimpleName()) + "] Occurred... Message [" + (e).getMessage() + "]");
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get App Content)... Error Message [" + error.getMessage() + "]");
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url,
                null,
                responseListener,
                errorListener);

        jsonObjectRequest.setShouldCache(false);
        // Same no-retry policy as getNetworkAppContent. A failed request only reaches the logging
        // error listener, so appContent keeps its previous value.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }


    /**
     * Fetches the menu as a JSON array for the stored location and email, both read when this
     * method runs, so a location committed just before the call is used. The array replaces
     * AppManager.menuItems and is announced with the caller's source.
     */
    public void getMenuItems(String source) {

        Log.i("INFO", "Get Menu Items... Source [" + source + "]");

        SharedPreferences sharedPrefrences = getApplicationContext().getSharedPreferences
                ("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String locationId = sharedPrefrences.getString("com.syvator.SyvaTor.KEY_LOCATION_ID", "");
        String emailAddress = sharedPrefrences.getString("com.syvator.SyvaTor.KEY_USER_EMAIL_ADDRESS", "");

        String url = "https://www.appservice.example/ws/mobile/getmenuitems.php" + "?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + locationId + "&email=" + Uri.encode(emailAddress);
        Response.Listener<JSONArray> responseListener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.i("INFO", "Web Service Response (Get Menu Items) [Length " + response.length() + "]:");

                AppManager.getInstance().printFormattedJsonArray(response);

                // The previous array is replaced outright rather than merged.
                AppManager.getInstance().menuItems = response;

                //*************************************************************
                //
                //  Broadcast WEB SERVICE MENU ITEMS RECEIVED
                //
                //*************************************************************
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.syvator.SyvaTor.WEB_SERVICE_MENU_ITEMS_RECEIVED");
                broadcastIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                broadcastIntent.putExtra("com.syvator.SyvaTor.SOURCE", source);
                // The caller's source comes back as the SOURCE extra, as in getAppContent, so a
                // receiver can pair the menu and content results of one refresh.
                sendBroadcast(broadcastIntent);
                //*************************************************************
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Menu Items)... Error Message [" + error.getMessage() + "]");
            }
        };

        // JsonArrayRequest is given GET explicitly with a null body. The JsonObjectRequest GETs in
        // this class get their method from the null body instead.
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET,
                url,
                null,
                responseListener,
                errorListener);

        jsonArrayRequest.setShouldCache(false);
        // Same no-retry policy as getNetworkAppContent.
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(jsonArrayRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }


    /**
     * Fetches the notification history for the stored device id, email and location, all read when
     * this method runs. The returned array replaces AppManager.pushNotificationHistory. Unlike the
     * content and menu broadcasts, this one carries no SOURCE extra, so receivers cannot tell
     * which refresh produced it.
     */
    public void getPushNotificationHistory() {

        Log.i("INFO", "Get Push Notification History...");

        SharedPreferences sharedPrefrences = getApplicationContext().getSharedPreferences
                ("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String deviceId = AppManager.getInstance().getStoredDeviceId();
        String emailAddress = sharedPrefrences.getString("com.syvator.SyvaTor.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPrefrences.getString("com.syvator.SyvaTor.KEY_LOCATION_ID", "");
        String url = "https://www.appservice.example/ws/mobile/getpushnotificationhistory.php" + "?appid=" + AppManager.getInstance().getAppId() + "&deviceid=" + deviceId + "&email=" + Uri.encode(emailAddress) + "&locationid=" + locationId;
        Response.Listener<JSONArray> responseListener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.i("INFO", "Web Service Response (Get Push Notification History) = [" + response.toString() + "]");

                AppManager.getInstance().pushNotificationHistory = response;

                //*************************************************************
                //
                //  Broadcast WEB SERVICE PUSH NOTIFICATION HISTORY RECEIVED
                //
                //*************************************************************
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.syvator.SyvaTor.WEB_SERVICE_PUSH_NOTIFICATION_HISTORY_RECEIVED");
                broadcastIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                sendBroadcast(broadcastIntent);
                //*************************************************************
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Push Notification History)... Error Message [" + error.getMessage() + "]");
            }
        };

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET,
                url,
                null,
                responseListener,
                errorListener);

        jsonArrayRequest.setShouldCache(false);
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(jsonArrayRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }


    /**
     * POSTs the app id, the stored device id, the literal app version "1.9" and the OS release to
     * record an activation from applicationDidBecomeActive. The reply is only logged, and the
     * no-retry policy below means a failure is not resent.
     */
    public void logAccess() {

        Log.i("INFO", "Log Access...");

        getApplicationContext().getSharedPreferences
                ("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        String deviceId = AppManager.getInstance().getStoredDeviceId();

        // No email or location is sent, only values that identify the app, the device and the
        // build.
        Map<String, String> params = new HashMap<String, String>();
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("deviceid", deviceId);
        params.put("appversion", "1.9");
        params.put("osversion", android.os.Build.VERSION.RELEASE);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Log Access) = [" + response.toString() + "]");
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Log Access)... Error Message [" + error.getMessage() + "]");
            }
        };

        // The non-null body makes this a POST. The reply content is not parsed.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest("https://www.appservice.example/ws/mobile/logaccess.php",
                new JSONObject(params),
                responseListener,
                errorListener);

        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [https://www.appservice.example/ws/mobile/logaccess.php], Post Parameters [" + params.toString() + "]");
    }


    /**
     * POSTs the action id with the stored app, location, device and email values. The anonymous
     * subclass overrides getHeaders to add the access token from AppManager.getAccessToken. Volley
     * reads that token when it performs the request, not when this method runs.
     */
    public void recordUserActionId(String actionId) {

        Log.i("INFO", "Record User Action ID [" + actionId + "]");

        SharedPreferences sharedPrefrences = getApplicationContext().getSharedPreferences
                ("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        String deviceId = AppManager.getInstance().getStoredDeviceId();
        String emailAddress = sharedPrefrences.getString("com.syvator.SyvaTor.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPrefrences.getString("com.syvator.SyvaTor.KEY_LOCATION_ID", "");

        Map<String, String> params = new HashMap<String, String>();
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("locationid", locationId);
        params.put("deviceid", deviceId);
        params.put("email", emailAddress);
        params.put("actionid", actionId);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Record User Action) = [" + response.toString() + "]");
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Record User Action)... Error Message [" + error.getMessage() + "]");
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest("https://www.appservice.example/ws/mobile/recorduseraction.php",
                new JSONObject(params),
                responseListener,
                errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // This map shadows the outer params and holds headers only. It replaces Volley's
                // default header map, which is empty for a plain request.
                Map<String, String>  params = new HashMap<String, String>();
                params.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());

                return params;
            }
        };

        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [https://www.appservice.example/ws/mobile/recorduseraction.php], Post Parameters [" + params.toString() + "]");
    }


    /**
     * POSTs the given location id with the stored device id and email. Unlike the other posts
     * here, it sends no app id. It does not write SharedPreferences, so callers persist the id
     * themselves, as getAppContent does before calling it.
     */
    public void saveLocationId(String locationId) {

        Log.i("INFO", "Save Location ID [" + locationId + "]");

        SharedPreferences sharedPrefrences = getApplicationContext().getSharedPreferences
                ("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        String deviceId = AppManager.getInstance().getStoredDeviceId();
        String emailAddress = sharedPrefrences.getString("com.syvator.SyvaTor.KEY_USER_EMAIL_ADDRESS", "");

        Map<String, String> params = new HashMap<String, String>();
        params.put("locationid", locationId);
        params.put("deviceid", deviceId);
        params.put("email", emailAddress);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Save Location ID) = [" + response.toString() + "]");
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Save Location ID)... Error Message [" + error.getMessage() + "]");
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest("https://www.appservice.example/ws/mobile/savelocationid.php",
                new JSONObject(params),
                responseListener,
                errorListener);

        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [https://www.appservice.example/ws/mobile/savelocationid.php], Post Parameters [" + params.toString() + "]");
    }


    /**
     * Convenience overload that reads the stored location id (empty if none) and delegates, so the
     * lookup uses the location last saved.
     */
    public void stripeGetCustomer() {

        Log.i("INFO", "Stripe Get Customer...");

        stripeGetCustomer(
                getApplicationContext().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.syvator.SyvaTor.KEY_LOCATION_ID", ""));
    }


    /**
     * Fetches the customer record for the given location and the stored email, stores it in
     * AppManager.stripeCustomer and broadcasts without a SOURCE extra. Taking the location as an
     * argument lets a caller query a location other than the stored one.
     */
    public void stripeGetCustomer(String locationId) {

        Log.i("INFO", "Stripe Get Customer... Location ID [" + locationId + "]");

        final SharedPreferences sharedPrefrences = getApplicationContext().getSharedPreferences
                ("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        String emailAddress = sharedPrefrences.getString("com.syvator.SyvaTor.KEY_USER_EMAIL_ADDRESS", "");

        // The locationId argument is appended without encoding, while the email is encoded.
        String url = "https://www.appservice.example/ws/mobile/stripegetcustomer.php" + "?appid=" + AppManager.getInstance().getAppId() +
                "&email=" + Uri.encode(emailAddress) + "&locationid=" + locationId;
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Stripe Get Customer) [Length " + response.length() + "]:");

                AppManager.getInstance().printFormattedJsonObject(response);

                // The previous customer object is replaced outright, so receivers only ever see
                // the latest response.
                AppManager.getInstance().stripeCustomer = response;

                //*************************************************************
                //
                //  Broadcast WEB SERVICE STRIPE CUSTOMER RECEIVED
                //
                //*************************************************************
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.syvator.SyvaTor.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED");
                broadcastIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                sendBroadcast(broadcastIntent);
                //*************************************************************
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Stripe Get Customer)... Error Message [" + error.getMessage() + "]");
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url,
                null,
                responseListener,
                errorListener);

        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }


    /**
     * Same delegation as the no-argument stripeGetCustomer, using the stored location id.
     */
    public void openEdgeGetCustomer() {

        Log.i("INFO", "OpenEdge Get Customer...");

        openEdgeGetCustomer(
                getApplicationContext().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.syvator.SyvaTor.KEY_LOCATION_ID", ""));
    }


    /**
     * Follows stripeGetCustomer step for step against its own endpoint. It stores the result in
     * AppManager.openEdgeCustomer and broadcasts its own action.
     */
    public void openEdgeGetCustomer(String locationId) {

        Log.i("INFO", "OpenEdge Get Customer... Location ID [" + locationId + "]");

        final SharedPreferences sharedPrefrences = getApplicationContext().getSharedPreferences
                ("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        String emailAddress = sharedPrefrences.getString("com.syvator.SyvaTor.KEY_USER_EMAIL_ADDRESS", "");

        String url = "https://www.appservice.example/ws/mobile/openedgegetcustomer.php" + "?appid=" + AppManager.getInstance().getAppId() +
                "&email=" + Uri.encode(emailAddress) + "&locationid=" + locationId;
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (OpenEdge Get Customer) [Length " + response.length() + "]:");

                AppManager.getInstance().printFormattedJsonObject(response);

                AppManager.getInstance().openEdgeCustomer = response;

                //*************************************************************
                //
                //  Broadcast WEB SERVICE OPENEDGE CUSTOMER RECEIVED
                //
                //*************************************************************
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.syvator.SyvaTor.WEB_SERVICE_OPENEDGE_CUSTOMER_RECEIVED");
                broadcastIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                sendBroadcast(broadcastIntent);
                //*************************************************************
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (OpenEdge Get Customer)... Error Message [" + error.getMessage() + "]");
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url,
                null,
                responseListener,
                errorListener);

        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }


    /**
     * Unlike the two customer fetches above, this one has no location overload and reads the
     * stored location id itself. It sets no retry policy, so Volley's defaults apply and a timeout
     * can be retried before the error listener runs.
     */
    public void monerisGetCustomer() {

        Log.i("INFO", "Moneris Get Customer...");

        SharedPreferences sharedPrefrences = getApplicationContext().getSharedPreferences
                ("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        String emailAddress = sharedPrefrences.getString("com.syvator.SyvaTor.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPrefrences.getString("com.syvator.SyvaTor.KEY_LOCATION_ID", "");

        String url = "https://www.appservice.example/ws/mobile/monerisgetcustomer.php" + "?appid=" + AppManager.getInstance().getAppId() +
                "&email=" + Uri.encode(emailAddress) + "&locationid=" + locationId;
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Moneris Get Customer) [Length " + response.length() + "]:");

                AppManager.getInstance().printFormattedJsonObject(response);

                AppManager.getInstance().monerisCustomer = response;

                //*************************************************************
                //
                //  Broadcast WEB SERVICE MONERIS CUSTOMER RECEIVED
                //
                //*************************************************************
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.syvator.SyvaTor.WEB_SERVICE_MONERIS_CUSTOMER_RECEIVED");
                broadcastIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                sendBroadcast(broadcastIntent);
                //*************************************************************
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Moneris Get Customer)... Error Message [" + error.getMessage() + "]");
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url,
                null,
                responseListener,
                errorListener);

        jsonObjectRequest.setShouldCache(false);

        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }


    /**
     * POSTs a balance change with a hash computed over the same values. amount is passed through
     * as a string and never parsed. If the server reports no error, app content is refreshed, so
     * the new balance arrives through the WEB_SERVICE_APP_CONTENT_RECEIVED broadcast.
     */
    public void updateAccountBalance(String amount) {

        Log.i("INFO", "Update Account Balance [" + amount + "]");

        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences
                ("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        String deviceId = AppManager.getInstance().getStoredDeviceId();
        String emailAddress = sharedPreferences.getString("com.syvator.SyvaTor.KEY_USER_EMAIL_ADDRESS", "");

        Map<String, String> params = new HashMap();

        String blueprint = deviceId + "." + AppManager.getInstance().getAppId() + "." + emailAddress + "." + "1.9" + "." + amount;

        // The app id serves as the HMAC key. If hashing fails, hash is an empty string and the
        // request is still sent with it.
        String hash = generateHashHMAC(blueprint, AppManager.getInstance().getAppId());

        // The body carries the same device id, app id, email and amount that went into the
        // blueprint, plus the hash. The version is not sent, so it only enters through the hash.
        params.put("deviceid", deviceId);
        params.put("amount", amount);
        params.put("hash", hash);
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("email", emailAddress);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Update Account Balance) = [" + response.toString() + "]");

                try {
                    // Only error == false triggers the refresh. A true value is ignored without
                    // logging, and a missing field is logged as a parse error.
                    boolean error = response.getBoolean("error");

                    if (!error) {
                        //*****************************************************************
                        //
                        //  Refresh App Content
                        //
                        //*****************************************************************
                        getAppContent("com.syvator.SyvaTor.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");
                        //*****************************************************************
                    }

                } catch (JSONException ex) {
                    Log.i("INFO", "Error Parsing JSON (Update Account Balance)... Message [" + ex.getMessage() + "]");
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Update Account Balance)... Error Message [" + error.getMessage() + "]");
            }
        };

        // A non-null body makes this a POST.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest("https://www.appservice.example/ws/mobile/updatebalance.php",
                new JSONObject(params),
                responseListener,
                errorListener);

        jsonObjectRequest.setShouldCache(false);
        // With no retries, Volley does not resend a failed update. The error listener only logs,
        // and app content is not refreshed in that case.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [https://www.appservice.example/ws/mobile/updatebalance.php], Post Parameters [" + params.toString() + "]");
    }
}
