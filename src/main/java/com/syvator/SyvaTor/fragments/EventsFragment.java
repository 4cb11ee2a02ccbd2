/*
 * Shows a list of events read from the shared app content JSON held by AppManager, over a
 * background image, with a toolbar title and an optional back button, and lets the user sign up
 * for an event. A logged-in user's sign-up is posted to a web service through the shared Volley
 * queue. On success it asks TabsActivity to reload app content, tagged with the events-refresh
 * source. The receiver, live only between onStart and onStop, rebuilds the list when an
 * app-content broadcast carrying that source arrives. A user who is not logged in has the event id
 * parked in shared preferences and is sent to the account screens; when this view is next created
 * with the user logged in, that id is registered and cleared.
 */
package com.syvator.SyvaTor.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.syvator.SyvaTor.R;
import com.syvator.SyvaTor.activities.TabsActivity;
import com.syvator.SyvaTor.utilities.AppManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Built on the framework android.app.Fragment, so getActivity and getArguments come from that
 * class. The arguments must carry MENU_ITEM_TITLE, INCLUDE_BACK_BUTTON and FRAGMENT_ID, because
 * the view setup and the login redirect read them.
 */
public class EventsFragment extends Fragment {

    /**
     * Set on attach and nulled in onDetach. The Volley callbacks test it for null before building
     * dialogs, and the alerts and the list adapter are all created from it.
     */
    Context context;
    FrameLayout frameLayout;

    // Broadcast Receiver
    BroadcastReceiver broadcastReceiver;

    ListView listView;
    EventArrayAdapter eventArrayAdapter;
    /**
     * The adapter is handed this same list instance. refreshEventsList clears it and refills it in
     * place rather than replacing it.
     */
    ArrayList<EventItem> events = new ArrayList<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside EventsFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Routes to the same helper as the Context overload, so the context is stored on platform
     * levels that only call the Activity form. When both run, the second call simply stores the
     * same object again.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside EventsFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    /**
     * A new receiver is created and registered on every start and released in onStop. Refresh
     * broadcasts are therefore only handled while the fragment is started.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.i("INFO", "Inside EventsFragment onStart...");

        // Register Broadcast Receivers
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.syvator.SyvaTor.WEB_SERVICE_APP_CONTENT_RECEIVED");
        broadcastReceiver = new EventsFragmentReceiver(this);
        getActivity().registerReceiver(broadcastReceiver, intentFilter);
    }

    /**
     * Unregisters the exact instance stored in onStart, so the two calls must stay paired.
     */
    @Override
    public void onStop() {
        super.onStop();
        Log.i("INFO", "Inside EventsFragment onStop...");

        // Release Broadcast Receivers
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside EventsFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside EventsFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_events, container, false);
    }

    /**
     * Everything here sits inside one try block. A JSONException from the missing "styles" object
     * skips the title, back button, list and pending-registration setup as well, not just the
     * background.
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside EventsFragment onViewCreated...");

        try {

            // Initialize Background Image
            JSONObject styles = AppManager.getInstance().appContent.getJSONObject("styles");
            // optString with a null fallback yields null when the style key is absent, rather than
            // an empty string.
            final String backgroundImageUrl = styles.optString("viewBackgroundImageUrl", null);
            // This ImageView is never added to the layout. It only serves as Picasso's target so
            // the loaded bitmap can be read back and installed as the frame layout's background.
            final ImageView backgroundImage = new ImageView(view.getContext());
            frameLayout = (FrameLayout)view.findViewById(R.id.fragment_events_container);
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
                    String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles")
                            .optString("viewBackgroundImageBlur");
                    // The blur applies when the flag is missing or empty, or when it is exactly
                    // "Y". Any other value, such as "N", uses the image unblurred.
                    if (viewBackgroundImageBlur.isEmpty() || (!viewBackgroundImageBlur.isEmpty() && viewBackgroundImageBlur.equals("Y"))) {
                        try {
                            Bitmap backgroundImageBitmap = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();
                            // The bitmap is shrunk to a quarter, blurred, then scaled back up by
                            // four, so the blur works on a sixteenth of the pixels. For example,
                            // 1080x1920 becomes 270x480 and then 1080x1920 again. The int casts
                            // truncate: a width of 1001 becomes 250 and then 1000.
                            int backgroundImageBitmapScaledWidth = (int) (backgroundImageBitmap.getWidth() * 0.25);
                            int backgroundImageBitmapScaledHeight = (int) (backgroundImageBitmap.getHeight() * 0.25);
                            Bitmap backgroundImageBitmapScaled = Bitmap.createScaledBitmap(backgroundImageBitmap, backgroundImageBitmapScaledWidth, backgroundImageBitmapScaledHeight, false);
                            Bitmap backgroundImageBitmapScaledBlurred = AppManager.getInstance().blurImage(backgroundImageBitmapScaled);
                            int backgroundImageBitmapScaledBlurredWidth = (int) (backgroundImageBitmapScaledBlurred.getWidth() * 4.0);
                            int backgroundImageBitmapScaledBlurredHeight = (int) (backgroundImageBitmapScaledBlurred.getHeight() * 4.0);
                            Bitmap backgroundImageBitmapScaledBlurredUpscaled = Bitmap.createScaledBitmap(backgroundImageBitmapScaledBlurred, backgroundImageBitmapScaledBlurredWidth, backgroundImageBitmapScaledBlurredHeight, false);
                            backgroundImage.setImageBitmap(backgroundImageBitmapScaledBlurredUpscaled);
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        } catch (OutOfMemoryError e) {
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                    } else {
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }
                }
                @Override
                public void onError() {
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });

            // Initialize Toolbar Title
            TextView topToolbarEventsTitle = (TextView)view.findViewById(R.id.top_toolbar_events_title);
            topToolbarEventsTitle.setText(getArguments().getString("MENU_ITEM_TITLE"));

            // Initialize Back Button
            ImageView imgEventsBackButton = (ImageView)view.findViewById(R.id.img_events_back_button);
            // The back button always opens the "More" fragment rather than returning to the
            // previous screen.
            imgEventsBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed BACK");
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    ((TabsActivity)getActivity()).displayFragment("More", "More", false, null);
                }
            });
            // The click listener is attached either way; only the visibility depends on the
            // INCLUDE_BACK_BUTTON argument.
            if (getArguments().getBoolean("INCLUDE_BACK_BUTTON")) {
                imgEventsBackButton.setVisibility(View.VISIBLE);
            } else {
                imgEventsBackButton.setVisibility(View.GONE);
            }

            // Initialize ListView
            listView = (ListView) view.findViewById(R.id.listview_events);
            // Must run after listView is assigned, and it needs context already set by onAttach
            // for the adapter.
            refreshEventsList();

            // Register for Event if Logged In
            SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            // An id left here by registerForEventVerification before a login is resumed now, once
            // the user is logged in.
            String pendingRegistrationEventId = prefs.getString("com.syvator.SyvaTor.KEY_PENDING_REGISTRATION_EVENT_ID", "");
            boolean userLoggedIn = prefs.getBoolean("com.syvator.SyvaTor.KEY_USER_LOGGED_IN", false);
            // The pending id is cleared right after the asynchronous request is queued, whatever
            // its outcome, so it is attempted once per stored id.
            if (userLoggedIn && !pendingRegistrationEventId.isEmpty()) {
                registerForEvent(pendingRegistrationEventId);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("com.syvator.SyvaTor.KEY_PENDING_REGISTRATION_EVENT_ID", "");
                // commit writes synchronously, so the cleared key is on disk before the method
                // continues.
                editor.commit();
            }

        } catch (JSONException e) {
            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
        }
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside EventsFragment onDetach...");
        super.onDetach();
        // Nulling the context lets Volley responses that arrive after detach see the null and skip
        // showing dialogs.
        context = null;
    }

    /**
     * Logged-in users register at once. Otherwise the event id is saved as pending and the account
     * overview is opened. The map passed along holds the current fragment's id, title and
     * back-button flag so the flow can return here, plus the texts the account screens show. The
     * flag is encoded as "Y" or "N" because the map only holds strings.
     */
    private void registerForEventVerification(String eventId) {
        Log.i("INFO", "Register for Event Verification... Event ID [" + eventId + "]");
        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        boolean userLoggedIn = prefs.getBoolean("com.syvator.SyvaTor.KEY_USER_LOGGED_IN", false);
        if (userLoggedIn) {
            registerForEvent(eventId);
        } else {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("com.syvator.SyvaTor.KEY_PENDING_REGISTRATION_EVENT_ID", eventId);
            editor.commit();
            String preLoginFragmentId = getArguments().getString("FRAGMENT_ID");
            String preLoginMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
            boolean preLoginIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");
            HashMap<String,String> postLoginHashMap = new HashMap<>();
            postLoginHashMap.put("com.syvator.SyvaTor.KEY_PRE_LOGIN_FRAGMENT_ID", preLoginFragmentId);
            postLoginHashMap.put("com.syvator.SyvaTor.KEY_PRE_LOGIN_MENU_ITEM_TITLE", preLoginMenuItemTitle);
            postLoginHashMap.put("com.syvator.SyvaTor.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", preLoginIncludeBackButton ? "Y" : "N");
            postLoginHashMap.put("com.syvator.SyvaTor.KEY_ACCOUNT_OVERVIEW_TITLE", "Event Registration");
            postLoginHashMap.put("com.syvator.SyvaTor.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Signing up for our events is simple\nusing our app, and we will also send\nyou a reminder the day before.");
            postLoginHashMap.put("com.syvator.SyvaTor.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Event Sign Up");
            postLoginHashMap.put("com.syvator.SyvaTor.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so we\ncan add you to the attendee list.");
            postLoginHashMap.put("com.syvator.SyvaTor.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto register for events.");
            ((TabsActivity)getActivity()).displayFragment("AccountOverview", "Welcome", preLoginIncludeBackButton, postLoginHashMap);
        }
    }

    /**
     * The JSON body carries the app id, stored email, event id and stored location id; missing
     * preferences are sent as empty strings. A response with "error" true shows the server's
     * errorMessage. When "error" is false, app content is reloaded with the events-refresh source
     * so the list can show the new registered state, and a success alert is shown. A missing
     * "error" or "errorMessage" key lands in the JSONException branch and shows the generic alert.
     */
    public void registerForEvent(String eventId) {
        Log.i("INFO", "Register for Event... Event ID [" + eventId + "]");
        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        final String email = prefs.getString("com.syvator.SyvaTor.KEY_USER_EMAIL_ADDRESS", "");
        final String locationId = prefs.getString("com.syvator.SyvaTor.KEY_LOCATION_ID", "");
        Map<String,String> postParams = new HashMap<String,String>();
        postParams.put("appid", AppManager.getInstance().getAppId());
        postParams.put("email", email);
        postParams.put("eventid", eventId);
        postParams.put("locationid", locationId);
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Register for Event) = [" + response.toString() + "]");
                // The response can arrive after the fragment is detached. AlertDialog.Builder
                // needs a live context, so the callback returns early in that case.
                if (context == null || getActivity() == null) {
                    return;
                }
                try {
                    boolean responseError = response.getBoolean("error");
                    if (responseError) {
                        final String responseErrorMessage = response.getString("errorMessage");
                        displayEventRegistrationErrorAlert("Error", responseErrorMessage);
                    } else {
                        // Get App Content
                        ((TabsActivity)getActivity()).getAppContent("com.syvator.SyvaTor.SOURCE_EVENTS_REFRESH");
                        displayEventRegistrationSuccessAlert();
                    }
                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Register for Event)... Message [" + e.getMessage() + "]");
                    displayEventRegistrationErrorAlert("Oops!", "An error occurred while trying to register you for this event, please try again or contact our support team.");
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Register for Event)... Error Message [" + error.getMessage() + "]");
                if (context == null || getActivity() == null) {
                    return;
                }
                displayEventRegistrationErrorAlert("Oops!", "An error occurred while trying to register you for this event, please try again or contact our support team.");
            }
        };
        // Volley's JsonObjectRequest sends a POST when it is given a non-null body, as it is here.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest("https://www.app-vendor.example/ws/mobile/registerevent.php", new JSONObject(postParams), responseListener, errorListener);
        // Keeps the registration response out of Volley's cache, so each sign-up reaches the
        // server.
        jsonObjectRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [https://www.app-vendor.example/ws/mobile/registerevent.php], Post Parameters [" + postParams.toString() + "]");
    }

    /**
     * Requires a non-null context. Both network callbacks check for this before calling.
     */
    private void displayEventRegistrationErrorAlert(String title, String message) {
        Log.i("INFO", "Display Event Registration Error Alert... Title [" + title + "], Message [" + message + "]");
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    private void displayEventRegistrationSuccessAlert() {
        Log.i("INFO", "Display Event Registration Success Alert...");
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Registration Successful");
        alertDialog.setMessage("Thank you for signing up! You've been added to the attendee list, and we look forward to seeing you there!");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Each entry's fields are read with optString, so missing keys become empty strings and JSON
     * null becomes the text "null", which the adapter treats as absent. A new adapter is built on
     * every refresh over the same events list.
     */
    private void refreshEventsList() {
        Log.i("INFO", "Refresh Events List...");

        // Add Event Items
        events.clear();
        JSONArray eventsArray = AppManager.getInstance().appContent.optJSONArray("events");
        for (int i = 0; i < eventsArray.length(); i++) {
            JSONObject eventsObjects = eventsArray.optJSONObject(i);
            events.add(new EventItem(eventsObjects.optString("id"), eventsObjects.optString("title"), eventsObjects.optString("description"), eventsObjects.optString("imageUrl"), eventsObjects.optString("startDateTimeUTC"), eventsObjects.optString("registered")));
        }

        // Set Adapter on ListView
        eventArrayAdapter = new EventArrayAdapter(context, R.layout.list_row_event_item, events);
        listView.setAdapter(eventArrayAdapter);
        eventArrayAdapter.notifyDataSetChanged();
    }

    /**
     * Acts only on the app-content action, and only when the SOURCE extra equals the
     * events-refresh tag; content reloads from other sources leave the list unchanged.
     */
    @SuppressWarnings("unused")
    public class EventsFragmentReceiver extends BroadcastReceiver {
        private EventsFragment fragment = null;
        public EventsFragmentReceiver(EventsFragment fragment) {
            super();
            this.fragment = fragment;
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("", "EventsFragmentReceiver Got Intent Action [" + intent.getAction() + "]");
            if (intent.getAction().equals("com.syvator.SyvaTor.WEB_SERVICE_APP_CONTENT_RECEIVED")) {
                String source = intent.getExtras().getString("com.syvator.SyvaTor.SOURCE");
                if (source.equals("com.syvator.SyvaTor.SOURCE_EVENTS_REFRESH")) {
                    fragment.refreshEventsList();
                }
            }
        }
    }

    /**
     * getView inflates a fresh row on every call and ignores convertView. Each row loads its own
     * image, formats its start time and wires its own register button.
     */
    public class EventArrayAdapter extends ArrayAdapter<EventItem> {
        private final Context context;
        private final int resourceId;
        private final List<EventItem> values;
        public EventArrayAdapter(Context context, int textViewResourceId, List<EventItem> objects){
            super(context, textViewResourceId,objects);
            this.context = context;
            this.resourceId = textViewResourceId;
            this.values = objects;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View rowView = inflater.inflate(resourceId, parent, false);

            // Initialize Event Values
            final EventItem event = values.get(position);
            String eventId = event.getId();
            String eventTitle = event.getTitle();
            // The literal "null" is screened out because optString turns a JSON null into that
            // text. Such a description or image URL is then hidden.
            String eventDescription = (event.getDescription() != null && !"null".equals(event.getDescription())) ? event.getDescription() : null;
            String eventImageUrl = (event.getImageUrl() != null && !"null".equals(event.getImageUrl())) ? event.getImageUrl() : null;
            String eventStartDateTimeUTC = event.getStartDateTimeUTC();
            String registered = event.getRegistered();

            // Initialize Event Title
            TextView eventTitleTextView = (TextView)rowView.findViewById(R.id.text_event_title);
            eventTitleTextView.setText(eventTitle);

            // Initialize Event Image
            final ImageView eventImage = (ImageView)rowView.findViewById(R.id.img_event_icon);
            if (eventImageUrl != null) {
                eventImage.setVisibility(View.VISIBLE);
                eventImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

                // We'll apply a rounded corner to the image with the Picasso image loading library before setting it to the view.
                Transformation eventImageTransformation = new RoundedTransformationBuilder()
                        .cornerRadiusDp(5.0f)
                        .oval(false)
                        .build();

                // Use Picasso to load and scale the image correctly.
                Picasso.with(context).load(eventImageUrl).transform(eventImageTransformation).into(eventImage);
            } else {
                eventImage.setVisibility(View.GONE);
            }

            // Initialize Event Description
            TextView eventDescriptionTextView = (TextView)rowView.findViewById(R.id.text_event_description);
            if (eventDescription != null) {
                eventDescriptionTextView.setVisibility(View.VISIBLE);
                eventDescriptionTextView.setText(eventDescription);
            } else {
                eventDescriptionTextView.setVisibility(View.GONE);
            }

            // Initialize Event Time
            TextView eventTimeTextView = (TextView)rowView.findViewById(R.id.text_event_start_date_time);
            // The start time is epoch milliseconds held as a string. It is shown in the device's
            // time zone, for example "5 March 2024 at 3:30 PM". An empty or non-numeric value
            // hides the start time.
            SimpleDateFormat sdf = new SimpleDateFormat("d MMMM yyyy 'at' h:mm a");
            try {
                eventTimeTextView.setText("Starts on " + sdf.format(new Date(Long.valueOf(eventStartDateTimeUTC))));
            } catch (NumberFormatException e) {
                eventTimeTextView.setVisibility(View.GONE);
            }

            // Initialize Register Button
            Button registerButton = (Button)rowView.findViewById(R.id.button_event_register);
            // Only the exact value "Y" counts as registered. Anything else, including "", "N" or
            // "null", shows an enabled Register button.
            if ("Y".equals(registered)) {
                registerButton.setText("You've Registered!");
                registerButton.setEnabled(false);
                registerButton.setBackground(ContextCompat.getDrawable(context, R.drawable.button_event_register_complete));
            } else {
                registerButton.setText("Register");
                registerButton.setEnabled(true);
                registerButton.setBackground(ContextCompat.getDrawable(context, R.drawable.button_event_register));
                registerButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("INFO", "Pressed REGISTER!");
                        view.playSoundEffect(SoundEffectConstants.CLICK);
                        // Confirmation comes first. "Yes" goes through
                        // registerForEventVerification, which picks between direct registration
                        // and the login redirect.
                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setTitle("Please Confirm");
                        alertDialog.setMessage("Would you like to register for this event?");
                        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Uses the event id captured from this row's item when the row was
                                // built.
                                registerForEventVerification(eventId);
                            }
                        });
                        alertDialog.show();
                    }
                });
            }

            // Initialize Dimensions of Image
            ViewTreeObserver eventImageViewTreeObserver = rowView.getViewTreeObserver();
            eventImageViewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (eventImage.getVisibility() == View.VISIBLE) {
                        int width = (int)(rowView.getWidth() * 0.25);
                        int height = width; // We want a square
                        Log.i("INFO", "Setting Image Dimensions... Width [" + width + "], Height [" + height + "]... Parent Width [" + rowView.getWidth() + "], Height [" + rowView.getHeight() + "]");
                        eventImage.getLayoutParams().width = width;
                        eventImage.getLayoutParams().height = height;
                    }
                    // The listener removes itself after one run, whether or not the image was
                    // visible, so later layouts do not resize it again.
                    rowView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

            return rowView;
        }
    }

    /**
     * Plain holder for one event. Every field keeps the string read from the content JSON, with
     * registered used as a "Y" flag and the start time as epoch milliseconds in text form.
     */
    public class EventItem {
        private String id;
        private String title;
        private String description;
        private String imageUrl;
        private String startDateTimeUTC;
        private String registered;

        public EventItem(String id, String title, String description, String imageUrl, String startDateTimeUTC, String registered) {
            this.id = id;
            this.title = title;
            this.description = description;
            this.imageUrl = imageUrl;
            this.startDateTimeUTC = startDateTimeUTC;
            this.registered = registered;
        }

        public String getId() { return id; }
        public String getTitle() { return title; }
        public String getDescription() { return description; }
        public String getImageUrl() { return imageUrl; }
        public String getStartDateTimeUTC() { return startDateTimeUTC; }
        public String getRegistered() { return registered; }
    }

}
