/*
 * Lists the light shows offered at the stored car wash location and sends the chosen one on to
 * check-in or payment. onViewCreated loads the logo, finds the list and message views, starts the
 * light-show request and animates the logo, call-to-action text and list into place. getLightShows
 * shows a loading message and queues a Volley GET; its success listener stores the JSON array and
 * calls refreshLightShows, which rebuilds the LightShow list and installs a new
 * LightShowArrayAdapter. Each row's click handler adds the show's ID to the parameter map from the
 * fragment's arguments and opens the next fragment through TabsActivity.
 */
package com.syvator.SyvaTor.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.syvator.SyvaTor.R;
import com.syvator.SyvaTor.activities.TabsActivity;
import com.syvator.SyvaTor.utilities.AppManager;
import com.syvator.SyvaTor.utilities.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The view fields are found in onViewCreated before getLightShows runs; the Volley listeners use
 * them later, once the response arrives.
 */
public class CarWashServicesLightShowsFragment extends Fragment {

    /**
     * Host context from attach, cleared on detach; code that needs a context falls back to the
     * activity, or to AppManager, when it is null.
     */
    Context context;
    FrameLayout frameLayout;
    TextView infoMessage;
    ListView listView;

    /**
     * Model list shared with the adapter: refreshLightShows clears and refills this same list
     * rather than replacing it.
     */
    ArrayList<LightShow> lightShows = new ArrayList<>();
    /**
     * Last array returned by the light-show service; null until the first successful response.
     */
    JSONArray jsonLightShows;

    // ================================================================================================================================================================
    // FRAGMENT LIFECYCLE METHODS - START

    @Override
    public void onAttach(Context context) {
        // On newer API levels Fragment's onAttach(Context) also calls the Activity overload when
        // the host is an activity, so the field may be set twice with the same value.
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashServicesLightShowsFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Still the only overload called on older API levels.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashServicesLightShowsFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashServicesLightShowsFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesLightShowsFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_services_light_shows, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesLightShowsFragment onViewCreated...");

        // Logo URL comes from the carwashservices section of the app content; Picasso loads it in
        // the background.
        String appLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashservices").optString("carWashLogoImageUrl");
        ImageView imgCarWashServicesAppLogo = (ImageView)view.findViewById(R.id.img_car_wash_services_app_logo);
        Picasso.with(context).load(appLogoImageUrl).into(imgCarWashServicesAppLogo);

        infoMessage = (TextView)view.findViewById(R.id.text_car_wash_services_light_shows_info_message);
        listView = (ListView)view.findViewById(R.id.listview_light_shows);

        // getLightShows uses infoMessage and listView, so both must be found before this call.
        getLightShows();

        // Three separate animations let the logo, the call-to-action text and the list each enter
        // from their own side: top, left and bottom.
        Animation slideInTopAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        Animation slideInLeftAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation slideInBottomAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        TextView textCallToAction = (TextView)view.findViewById(R.id.text_car_wash_services_light_shows_call_to_action);

        imgCarWashServicesAppLogo.startAnimation(slideInTopAnimation);
        textCallToAction.startAnimation(slideInLeftAnimation);
        listView.startAnimation(slideInBottomAnimation);
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashServicesLightShowsFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashServicesLightShowsFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashServicesLightShowsFragment onDetach...");
        super.onDetach();
        context = null;
    }

    // FRAGMENT LIFECYCLE METHODS - END
    // ================================================================================================================================================================

    // ================================================================================================================================================================
    // LIGHT SHOWS CLASS - START

    public class LightShow {

        /**
         * Row data read from one JSON object; each field holds what optString returned, so a
         * missing key gives an empty string.
         */
        private String lightShowId;
        private String showName;
        private String showDescription;
        private String showImageUrl;

        public LightShow(String lightShowId, String showName, String showDescription, String showImageUrl) {
            this.lightShowId = lightShowId;
            this.showName = showName;
            this.showDescription = showDescription;
            this.showImageUrl = showImageUrl;
        }

        public String getLightShowId() {
            return lightShowId;
        }

        public String getShowName() {
            return showName;
        }

        public String getShowDescription() {
            return showDescription;
        }

        public String getShowImageUrl() {
            return showImageUrl;
        }
    }

    // LIGHT SHOWS CLASS - END
    // ================================================================================================================================================================

    // ================================================================================================================================================================
    // CUSTOM LIGHT SHOW ARRAY ADAPTER CLASS - START

    public class LightShowArrayAdapter extends ArrayAdapter<LightShow> {

        /**
         * The adapter keeps its own context, row layout and list so getView can inflate rows and
         * read entries by position.
         */
        private final Context context;
        private final int resourceId;
        private final List<LightShow> values;

        /**
         * The list passed here is the fragment's lightShows list, the same one refreshLightShows
         * refills.
         */
        public LightShowArrayAdapter(Context context, int resourceId, List<LightShow> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        /**
         * Inflates a new row for each call and binds the name, description, rounded image and
         * click handler from the LightShow at that position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // If the adapter was built with a null context, the activity is used instead, or
            // AppManager when the fragment is detached.
            Context localContext = this.context;
            if (localContext == null) {
                localContext = (getActivity() == null ? AppManager.getInstance() : getActivity());
            }

            LayoutInflater inflater = (LayoutInflater) localContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Passing parent with attachToRoot false applies the row's layout params without
            // adding the row; the ListView adds it itself.
            View rowView = inflater.inflate(resourceId, parent, false);

            LightShow lightShow = values.get(position);

            // Final because the click listener below captures it.
            final String sLightShowId = lightShow.getLightShowId();
            String showName = lightShow.getShowName();
            String showDescription = lightShow.getShowDescription();
            String showImageUrl = lightShow.getShowImageUrl();

            Log.i("INFO", "Created Light Show Row... Light Show ID [" + sLightShowId + "], Show Name [" + showName + "], Show Description [" + showDescription + "], Show Image URL [" + showImageUrl + "]");

            ImageView imgLightShowImage = (ImageView)rowView.findViewById(R.id.img_light_show_image);

            // An 8dp corner radius; the builder converts it to pixels for the current screen density.
            Transformation transformation = new RoundedTransformationBuilder()
                    .cornerRadiusDp(8)
                    .oval(false)
                    .build();
            // Center crop fills the whole image view and cuts off the overflow instead of leaving
            // empty bands.
            imgLightShowImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The placeholder drawable shows until Picasso finishes downloading and rounding the
            // image.
            Picasso.with(this.context).load(showImageUrl).placeholder(R.drawable.light_show_loading).transform(transformation).into(imgLightShowImage);

            TextView textLightShowName = (TextView)rowView.findViewById(R.id.text_light_show_name);
            textLightShowName.setText(showName);

            TextView textLightShowDescription = (TextView)rowView.findViewById(R.id.text_light_show_description);
            textLightShowDescription.setText(showDescription);

            // S E L E C T     T H E     L I G H T     S H O W
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Selected Light Show... ID [" + sLightShowId + "]");
                    v.playSoundEffect(SoundEffectConstants.CLICK); // App Will Play Click Sound On Light Show Selected;
                    // The map comes from the BUNDLE_PARAMETERS_MAP argument, so this fragment must
                    // be created with that argument set; the light show ID is added to it before
                    // it is passed on.
                    HashMap<String, String> bundleParameters = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                    bundleParameters.put("com.syvator.SyvaTor.KEY_LIGHT_SHOW_ID", sLightShowId);
                    // Here we will invoke the Check In process if the app has the Single Wash After Menu option configured;
                    // Otherwise we will bypass the Check In process and go straight to the payment processor;
                    String singleWashAfterMenu = AppManager.getInstance().appContent.optJSONObject("styles").optString("singleWashCheckInAfterMenu");
                    // Only the exact value "Y" routes to check-in; an empty value or any other
                    // text goes straight to payment.
                    if (!singleWashAfterMenu.isEmpty() && singleWashAfterMenu.equals("Y")) {
                        ((TabsActivity)getActivity()).displayFragment("CarWashServicesCheckIn", "", false, bundleParameters);
                    }
                    else {
                        // The processor is chosen in two steps: REALEX gives the Realex fragment,
                        // MONERIS swaps the result for the Moneris fragment, and any other value
                        // keeps Stripe. For MONERIS the first line yields Stripe and the second
                        // line replaces it with Moneris.
                        String sDestinationFragment = (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.REALEX ? "CarWashServicesPaymentRealex" : "CarWashServicesPaymentStripe");
                        sDestinationFragment = (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.MONERIS ? "CarWashServicesPaymentMoneris" : sDestinationFragment);
                        ((TabsActivity)getActivity()).displayFragment(sDestinationFragment, "", false, bundleParameters);
                    }
                }
            });

            return rowView;
        }
    }

    // CUSTOM LIGHT SHOW ARRAY ADAPTER CLASS - END
    // ================================================================================================================================================================

    // ================================================================================================================================================================
    // PRIVATE METHODS - START

    private void refreshLightShows() {
        Log.i("INFO", "Refresh Light Shows...");
        // Clearing first means a repeated response replaces the rows instead of adding to them.
        lightShows.clear();

        // Each array element becomes one LightShow in array order; a missing field still produces
        // a row, with blank text for that field.
        for (int i = 0; i < jsonLightShows.length(); i++) {
            JSONObject jsonLightShow = jsonLightShows.optJSONObject(i);
            String lightShowId = jsonLightShow.optString("lightShowId");
            String showName = jsonLightShow.optString("showName");
            String showDescription = jsonLightShow.optString("showDescription");
            String showImageUrl = jsonLightShow.optString("showImageUrl");
            lightShows.add(new LightShow(lightShowId, showName, showDescription, showImageUrl));
        }

        // Fall back to the activity or the application context when the fragment is detached;
        Context localContext = this.context;
        if (localContext == null) {
            localContext = (getActivity() == null ? AppManager.getInstance() : getActivity());
        }

        // A new adapter is set on each refresh, wrapping the same lightShows list.
        LightShowArrayAdapter arrayAdapter = new LightShowArrayAdapter(localContext, R.layout.list_row_light_show, lightShows);
        listView.setAdapter(arrayAdapter);
        arrayAdapter.notifyDataSetChanged();

        // The success listener has already shown the list, so an empty array switches back to the
        // message view with a no-shows text.
        if (lightShows.isEmpty()) {
            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("No Light Shows Available");
        }
    }

    private void getLightShows() {
        Log.i("INFO", "Get Light Shows...");

        // Until a response arrives only the message is visible; on error the list stays hidden and
        // only the message text changes.
        listView.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        // Get The Location ID And User Email Address From The Shared Preferences...
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Both values default to empty strings when they were never stored, and the request is
        // still sent with them.
        String sLocationId = sharedPreferences.getString("com.syvator.SyvaTor.KEY_LOCATION_ID", "");
        String sUserEmailAddress = sharedPreferences.getString("com.syvator.SyvaTor.KEY_USER_EMAIL_ADDRESS", "");

        // The email is URI-encoded, since it can contain "+" or "@"; the location ID is appended as
        // stored. Either may be empty.
        final String webServiceUrl = "https://www.appserver.example/ws/mobile/getlightshows.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + sLocationId + "&email=" + Uri.encode(sUserEmailAddress);

        // Volley calls this on the main thread after parsing the body as a JSON array; the list is
        // shown before refreshLightShows, which hides it again if the array is empty.
        Response.Listener<JSONArray> successListener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.i("INFO", "Web Service Response (Get Light Shows) = [" + response.toString() + "]");
                jsonLightShows = response;
                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);
                refreshLightShows();
            }
        };

        // Runs on any failure, including a body that does not parse as a JSON array, and swaps the
        // loading text for an error message.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Light Shows)... Error Message [" + error.getMessage() + "]");
                infoMessage.setText("Error Retrieving\nLight Shows");
            }
        };

        // The null body makes this a plain GET with no JSON payload.
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, webServiceUrl, null, successListener, errorListener) {
            // Overriding getHeaders replaces Volley's default empty header map, so the access
            // token is the only header this request adds.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headerParameters = new HashMap<String, String>();
                headerParameters.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headerParameters;
            }
        };
        // Caching is turned off, so each call goes to the server instead of reusing a stored
        // response.
        jsonArrayRequest.setShouldCache(false);
        // Adding to the shared queue runs the request asynchronously; this method returns before
        // either listener runs.
        AppManager.getInstance().httpRequestQueue.add(jsonArrayRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "]");
    }

    // PRIVATE METHODS - END
    // ================================================================================================================================================================
}
