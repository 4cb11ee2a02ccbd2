/*
 * Lists the user's past point redemptions, fetched from a web service as a JSON array when the
 * view is created. onViewCreated loads a background image, sets the back button to return to the
 * points balance screen and calls getKickbackPointsRedemptions, which shows "Loading..." in place
 * of the list and queues the request. On success the reply is stored in
 * jsonKickbackPointsRedemptions, the list is made visible and refreshRedemptions rebuilds the
 * KickbackPointsRedemption list and a new adapter from it. On error the same refresh runs on the
 * previously stored reply, ending on "No Redemptions Yet" when nothing has been stored. The
 * context kept between attach and detach gates every refresh, since replies may land after the
 * fragment is gone.
 */
package com.syvator.SyvaTor.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.syvator.SyvaTor.R;
import com.syvator.SyvaTor.activities.TabsActivity;
import com.syvator.SyvaTor.utilities.AppManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

//**************************************************************************************************


public class KickbackPointsRedemptionsFragment extends Fragment {

	/**
	 * Set by the attach overloads and cleared in onDetach; refreshRedemptions returns early while
	 * it is null, and the adapter uses it to inflate rows.
	 */
	Context context;
    /**
     * Holds the most recent successful reply; stays null until the first success and is not
     * touched by errors.
     */
    JSONArray jsonKickbackPointsRedemptions;
    /**
     * Rebuilt in place by every refresh and shared with the adapter created there.
     */
    ArrayList<KickbackPointsRedemption> kickbackPointsRedemptions = new ArrayList<>();
    FrameLayout frameLayout;
    ListView listView;
    TextView infoMessage;

    //**********************************************************************************************


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside KickbackPointsRedemptionsFragment onAttach(Context)...");
        // Both overloads route to onAttachToContext so the context is kept on every platform
        // level; where the framework's onAttach(Context) also calls onAttach(Activity), the same
        // object is simply assigned twice.
        onAttachToContext(context);
    }


    //**********************************************************************************************


    // Deprecated in API level 23
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside KickbackPointsRedemptionsFragment onAttach(Activity)...");
        // The only attach callback on older platform levels, so it has to store the context too.
        onAttachToContext(activity);
    }


    //**********************************************************************************************


    // Called when a Fragment is attached to its Activity, before any views are created
    private void onAttachToContext(Context context) {
        this.context = context;
    }


    //**********************************************************************************************


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside KickbackPointsRedemptionsFragment onCreate...");
    }


    //**********************************************************************************************


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside KickbackPointsRedemptionsFragment onCreateView...");
        // The false flag leaves attaching the view to the fragment machinery.
        return inflater.inflate(R.layout.fragment_kickback_points_redemptions, container, false);
    }


    //**********************************************************************************************


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside KickbackPointsRedemptionsFragment onViewCreated...");

        // Download and Set the Background Image with the Picasso Image Library
        final String backgroundImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageUrl", null);
        // Off-screen target for Picasso; it is never shown, and its drawable is moved onto the
        // container once loaded.
        final ImageView backgroundImage = new ImageView(view.getContext());
        frameLayout = (FrameLayout) view.findViewById(R.id.fragment_kickback_points_redemptions_container);
        Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
            @Override
            public void onSuccess() {
                Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
                // Reached only after Picasso finishes, which is why the container view is kept in
                // a field.
                frameLayout.setBackground(backgroundImage.getDrawable());
            }


            @Override
            public void onError() {
                Log.i("INFO", "Failed to Load Background Image with Picasso...");
            }
        });

        // Set the Back Button Listener
        ImageView backButton = (ImageView) view.findViewById(R.id.img_kickback_points_redemptions_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed BACK");
                // The click sound plays first; the host must be a TabsActivity, and it is asked to
                // show the KickbackPoints fragment with the title Points Balance.
                view.playSoundEffect(SoundEffectConstants.CLICK);
                ((TabsActivity) getActivity()).displayFragment("KickbackPoints", "Points Balance", false, null);
            }
        });
        AppManager.getInstance().configureBackButtonImage(context, backButton);

        // These lookups have to happen before the request is queued, because
        // getKickbackPointsRedemptions changes their visibility immediately and the callbacks use
        // them.
        listView = (ListView) view.findViewById(R.id.listview_kickback_points_redemptions);
        infoMessage = (TextView) view.findViewById(R.id.text_kickback_points_redemptions_info_message);
        getKickbackPointsRedemptions();
    }


    //**********************************************************************************************


    @Override
    public void onDetach() {
        Log.i("INFO", "Inside KickbackPointsRedemptionsFragment onDetach...");
        super.onDetach();

        // The onDetach() method is the last method called on a Fragment, it is called when the
        // fragment is no longer attached to its activity. This is called after onDestroy().
        context = null;
    }


    //**********************************************************************************************


    private void refreshRedemptions() {
        Log.i("INFO", "Refresh Redemptions");
        // The fragment may have been detached before the request completed
        if (context == null) {
            return;
        }
        // Clearing keeps one reply's rows from being appended to another's.
        kickbackPointsRedemptions.clear();
        // No data yet when the first request failed
        if (jsonKickbackPointsRedemptions != null) {
            for (int i=0; i<jsonKickbackPointsRedemptions.length(); i++) {
                // One redemption per array element; keys missing from an element come back from
                // optString as empty strings.
                JSONObject jsonObject = jsonKickbackPointsRedemptions.optJSONObject(i);
                String dateRedemption = jsonObject.optString("dateRedemption");
                String locationName = jsonObject.optString("locationName");
                String productImageUrl = jsonObject.optString("productImageUrl");
                String productName = jsonObject.optString("productName");
                String timeRedemption = jsonObject.optString("timeRedemption");
                kickbackPointsRedemptions.add(new KickbackPointsRedemption(dateRedemption, locationName, productImageUrl, productName, timeRedemption));
            }
        }
        // Each refresh creates a fresh adapter over the same list and sets it, so the ListView
        // redraws from the top.
        KickbackPointsRedemptionArrayAdapter kickbackPointsRedemptionArrayAdapter = new KickbackPointsRedemptionArrayAdapter(context, R.layout.list_row_kickback_points_redemption, kickbackPointsRedemptions);
        listView.setAdapter(kickbackPointsRedemptionArrayAdapter);
        kickbackPointsRedemptionArrayAdapter.notifyDataSetChanged();

        // Example: an empty reply, or an error before any success, leaves zero redemptions, so the
        // list is hidden and the message reads "No Redemptions Yet" instead of "Loading...".
        if (kickbackPointsRedemptions.isEmpty()) {
            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("No Redemptions Yet");
        }
    }


    //**********************************************************************************************


    private void getKickbackPointsRedemptions() {
        Log.i("INFO", "Get Kickback Points Redemptions");
        // The list stays hidden behind "Loading..." until onResponse shows it; refreshRedemptions
        // may hide it again when there is nothing to list.
        listView.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");
        // Falls back to an empty string when no email has been saved in the app's private
        // preferences.
        String emailAddress = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.syvator.SyvaTor.KEY_USER_EMAIL_ADDRESS", "");
        String card = AppManager.getInstance().appContent.optJSONObject("kickbackpoints").optString("kickbackPointsCardNumber");
        // The email is run through Uri.encode, so a space becomes %20 and @ becomes %40; the app
        // id and card number are concatenated unencoded.
        String url = "https://api.loyalty-service.example/ws/mobile/getkickbackpointsredemptions.php?appid=" + AppManager.getInstance().getAppId() + "&email=" + Uri.encode(emailAddress) + "&card=" + card;
        Response.Listener<JSONArray> responseListener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.i("INFO", "Web Service Response (Save Kickback Points Redemptions) = [" + response.toString() + "]");
                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);
                // Stored first because refreshRedemptions builds rows from this field.
                jsonKickbackPointsRedemptions = response;
                refreshRedemptions();
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Kickback Points Redemptions)... Error Message [" + error.getMessage() + "]");
                // A failure reuses the last stored reply; with none stored, the refresh ends on
                // the empty-state message.
                refreshRedemptions();
            }
        };
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null, responseListener, errorListener)
        {
            // Pass the Access Token in the Header
            @Override
            public Map<String, String>  getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<>();
                // Volley calls getHeaders when it performs the request, so the token current at
                // send time is sent in this header.
                params.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return params;
            }
        };
        // Caching is off so each visit fetches the redemptions afresh.
        jsonArrayRequest.setShouldCache(false);
        // With -1 retries no second attempt is allowed, so the first failure reaches
        // errorListener; 0 is the initial timeout in milliseconds.
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The request runs in the background; the listeners fire after this method has returned.
        AppManager.getInstance().httpRequestQueue.add(jsonArrayRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }


    //**********************************************************************************************


    public class KickbackPointsRedemptionArrayAdapter extends ArrayAdapter<KickbackPointsRedemption> {
        /**
         * Builds one row per redemption, inflating resourceId and filling product, location and
         * date-time text views.
         */
        private final Context context;
        private final int resourceId;
        private final List<KickbackPointsRedemption> values;


        //******************************************************************************************


        public KickbackPointsRedemptionArrayAdapter(Context context, int resourceId, List<KickbackPointsRedemption> values)
        {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }


        //******************************************************************************************


        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Each row is inflated against the parent without being attached, so it takes the
            // list's layout parameters.
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = layoutInflater.inflate(resourceId, parent, false);
            KickbackPointsRedemption kpredemption = values.get(position);

            // Load the Text Into Each View
            TextView textView = (TextView) rowView.findViewById(R.id.text_kickback_points_redemption_product_name);
            textView.setText(kpredemption.getProductName());

            textView = (TextView) rowView.findViewById(R.id.text_kickback_points_redemption_location_name);
            textView.setText(kpredemption.getLocationName());

            textView = (TextView) rowView.findViewById(R.id.text_kickback_points_redemption_date_time);
            // Date and time are joined as sent; if both keys were missing, optString gave two
            // empty strings and the line reads " at ".
            textView.setText(kpredemption.getDateRedemption() + " at " + kpredemption.getTimeRedemption());

            return rowView;
        }
    }


    //**********************************************************************************************


    public class KickbackPointsRedemption {
        /**
         * Value holder for one redemption, kept as the strings optString produced.
         */
        private String dateRedemption;
        private String locationName;
        private String productImageUrl;
        private String productName;
        private String timeRedemption;


        //******************************************************************************************


        public KickbackPointsRedemption(String dateRedemption, String locationName, String productImageUrl, String productName, String timeRedemption) {
            this.dateRedemption = dateRedemption;
            this.locationName = locationName;
            this.productImageUrl = productImageUrl;
            this.productName = productName;
            this.timeRedemption = timeRedemption;
        }


        //******************************************************************************************


        public String getDateRedemption() {return dateRedemption;}


        //******************************************************************************************


        public String getLocationName() {
            return locationName;
        }


        //******************************************************************************************


        public String getProductImageUrl() {
            return productImageUrl;
        }


        //******************************************************************************************


        public String getProductName() {
            return productName;
        }


        //******************************************************************************************


        public String getTimeRedemption() {
            return timeRedemption;
        }

    }


    //**********************************************************************************************


}


//**************************************************************************************************
