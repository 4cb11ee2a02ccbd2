/*
 * Fetches a list of light shows from a web service and shows them as tappable rows; tapping a row
 * sends the chosen show's id on to the next car wash screen. onViewCreated loads the logo and
 * calls getLightShows, which shows "Loading..." and queues an authenticated Volley GET built from
 * stored preferences. On success, the response array is stored and refreshLightShows turns it into
 * LightShow objects and attaches a new LightShowArrayAdapter. The context field is set on attach
 * and cleared on detach, so later callbacks fall back to the host activity or AppManager. Row
 * clicks read the fragment's arguments, so the fragment must be created with a
 * BUNDLE_PARAMETERS_MAP argument.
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
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.syvator.SyvaTor.R;
import com.syvator.SyvaTor.activities.TabsActivity;
import com.syvator.SyvaTor.utilities.AppManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CarWashMemberClubLightShowsFragment extends Fragment
{
    /**
     * Assigned by either onAttach overload and cleared in onDetach; refreshLightShows and the
     * adapter fall back to getActivity() or AppManager when it is null.
     */
    Context context;
    /**
     * Cleared and refilled in place by refreshLightShows, and handed to the adapter as its backing
     * list, so rows always reflect the latest response.
     */
    ArrayList<LightShow> lightShows = new ArrayList<>();
    ListView listView;
    TextView infoMessage;
    FrameLayout frameLayout;
    /**
     * Holds the last successful response; it stays null until the first response arrives, which is
     * the only place refreshLightShows is called from.
     */
    JSONArray jsonLightShows;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        Log.i("INFO","Inside CarWashMemberClubLightShowsFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Both overloads only store the same reference, so whichever one the platform calls, or if
     * both run, context ends up set to the host.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        Log.i("INFO","Inside CarWashMemberClubLightShowsFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context)
    {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i("INFO","Inside CarWashMemberClubLightShowsFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i("INFO","Inside CarWashMemberClubLightShowsFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_member_club_light_shows, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Log.i("INFO","Inside CarWashMemberClubLightShowsFragment onViewCreated...");
        // The logo URL comes from the carwashmembership object in the app-wide content held by
        // AppManager, not from the light show response.
        String carWashLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");
        ImageView beaconAppLogoImageView = (ImageView)view.findViewById(R.id.img_car_wash_member_club_app_logo);
        Picasso.with(context).load(carWashLogoImageUrl).into(beaconAppLogoImageView);
        infoMessage = (TextView)view.findViewById(R.id.text_car_wash_member_club_light_shows_info_message);
        listView = (ListView)view.findViewById(R.id.listview_light_shows);
        // The request is asynchronous, so the animations below start at once while the list is
        // still hidden behind the loading message.
        getLightShows();

        /* Load animations. */
        Animation slideInTopFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        Animation slideInLeftFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation slideInBottomFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        /* Get a handle to the call-to-action text view. */
        TextView callToActionTextView = (TextView)view.findViewById(R.id.text_car_wash_member_club_light_shows_call_to_action);

        /* Apply animations. */
        beaconAppLogoImageView.startAnimation(slideInTopFadeInAnimation);
        callToActionTextView.startAnimation(slideInLeftFadeInAnimation);
        listView.startAnimation(slideInBottomFadeInAnimation);
    }

    @Override
    public void onStart()
    {
        Log.i("INFO","Inside CarWashMemberClubLightShowsFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop()
    {
        Log.i("INFO","Inside CarWashMemberClubLightShowsFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach()
    {
        Log.i("INFO","Inside CarWashMemberClubLightShowsFragment onDetach...");
        super.onDetach();
        // Clearing the reference keeps the fragment from holding its old host after detach; a
        // response that arrives later uses the fallback contexts instead.
        context = null;
    }

    /**
     * Rebuilds the row data from jsonLightShows, keeping the response order, then attaches a fresh
     * adapter; it expects onViewCreated to have set listView and infoMessage.
     */
    private void refreshLightShows()
    {
        Log.i("INFO", "Refresh Light Shows...");
        lightShows.clear();
        for(int index = 0; index < jsonLightShows.length(); index++)
        {
            JSONObject jsonLightShow = jsonLightShows.optJSONObject(index);
            String lightShowId = jsonLightShow.optString("lightShowId");
            String showName = jsonLightShow.optString("showName");
            String showDescription = jsonLightShow.optString("showDescription");
            String showImageUrl = jsonLightShow.optString("showImageUrl");
            lightShows.add(new LightShow(lightShowId, showName, showDescription, showImageUrl));
        }

        // The response may arrive after onDetach has nulled the field, so the host activity is
        // tried next and AppManager last, which works here as an application-level Context.
        Context context = this.context;
        if(context == null)
            context = (getActivity() == null) ? AppManager.getInstance() : getActivity();
        LightShowArrayAdapter arrayAdapter = new LightShowArrayAdapter(context, R.layout.list_row_light_show, lightShows);
        listView.setAdapter(arrayAdapter);
        arrayAdapter.notifyDataSetChanged();
        // The response listener has already made the list visible, so an empty array must undo
        // that; for a response of [] the list is hidden again and the message reads "No Light
        // Shows Available".
        if(lightShows.isEmpty())
        {
            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("No Light Shows Available");
        }
    }

    /**
     * Shows the loading message, builds the request URL and queues the request; the listeners
     * defined here finish the work once the server replies.
     */
    private void getLightShows()
    {
        Log.i("INFO", "Get Light Shows...");

        /* Show information message while we are getting Light Shows. */
        listView.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        /* Get application preferences. */
        SharedPreferences appPrefs = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Both values default to an empty string when nothing has been stored under the key.
        String locationId = appPrefs.getString("com.syvator.SyvaTor.KEY_LOCATION_ID", "");
        String emailAddress = appPrefs.getString("com.syvator.SyvaTor.KEY_USER_EMAIL_ADDRESS", "");

        /* Construct webservice URL. */
        String webServiceUrl = "https://www.mobile-api.example/ws/mobile/getlightshows.php?appid=" + AppManager.getInstance().getAppId();
        webServiceUrl += "&locationid=" + Uri.encode(locationId);
        webServiceUrl += "&email=" + Uri.encode(emailAddress);

        /* Web service onResponse listener. */
        Response.Listener responseListener = new Response.Listener<JSONArray>()
        {
            @Override
            public void onResponse(JSONArray jsonArray)
            {
                Log.i("INFO", "Web Service Response (Get Light Shows) = [" + jsonArray.toString() + "]");
                /* Associate the response with the enclosing class. */
                jsonLightShows = jsonArray;

                /* Show the list and hide the information message. */
                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);

                /* Use light show information to populate the list. */
                refreshLightShows();
            }
        };

        /* Web service onErrorResponse listener. */
        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                /* Notify of error. */
                Log.i("INFO", "Error in Web Service Response (Get Light Shows)... Error Message [" + error.getMessage() + "]");

                /* Show information message. */
                infoMessage.setText("Error Retrieving\nLight Shows");
            }
        };

        /* Invoke webservice. */
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(JsonArrayRequest.Method.GET, webServiceUrl, null, responseListener, errorListener)
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                Map<String,String> headers = new HashMap<>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        // With caching off, every visit asks the server again rather than showing a stored copy of
        // the list.
        jsonArrayRequest.setShouldCache(false);
        // The request queue is shared through AppManager; the listeners run later, once the
        // request completes.
        AppManager.getInstance().httpRequestQueue.add(jsonArrayRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "]");
    }

    /**
     * Declared as an inner class so its click handlers can call the enclosing fragment's
     * getActivity() and getArguments().
     */
    public class LightShowArrayAdapter extends ArrayAdapter<LightShow>
    {
        private final Context context;
        private final int resourceId;
        private final List<LightShow> values;

        public LightShowArrayAdapter(Context context, int resourceId, List<LightShow> values)
        {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            /* Use a LayoutInflater instance to inflate the view based on an XML layout. */
            Context appContext = this.context;
            if(appContext == null)
                appContext = (getActivity() == null) ? AppManager.getInstance() : getActivity();
            LayoutInflater layoutInflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // convertView is ignored, so every call inflates a new row from resourceId.
            View rowView = layoutInflater.inflate(resourceId, parent, false);

            /* Set values in the resource item layout. */
            LightShow lightShow = values.get(position);
            // These values are final because the click listener below captures them.
            final String sLightShowId = lightShow.getLightShowId();
            final String sShowName = lightShow.getShowName();
            final String sShowDescription = lightShow.getShowDescription();
            final String sShowImageUrl = lightShow.getShowImageUrl();
            Log.i("INFO", "Created Light Show Row... Light Show ID [" + sLightShowId + "], Show Name [" + sShowName + "], Show Description [" + sShowDescription + "], Show Image URL [" + sShowImageUrl + "]");

            /* Set the show image. */
            ImageView lightShowImageView = (ImageView)rowView.findViewById(R.id.img_light_show_image);
            // The corner radius is 8dp; the builder converts it to pixels, so the rounding looks
            // the same at every screen density.
            Transformation transformation = new RoundedTransformationBuilder().cornerRadiusDp(8).oval(false).build();
            lightShowImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The placeholder is shown until the image loads, and the rounded transformation is
            // applied to the loaded bitmap.
            Picasso.with(this.context).load(sShowImageUrl).placeholder(R.drawable.light_show_loading).transform(transformation).into(lightShowImageView);

            /* Set the show name. */
            TextView showNameTextView = (TextView)rowView.findViewById(R.id.text_light_show_name);
            showNameTextView.setText(sShowName);

            /* Set the show description. */
            TextView showDescriptionTextView = (TextView)rowView.findViewById(R.id.text_light_show_description);
            showDescriptionTextView.setText(sShowDescription);

            /* Respond to user selection. */
            rowView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Log.i("INFO", "Selected Light Show... ID [" + sLightShowId + "]");

                    /* Play sound effect. */
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    /* Construct the parameters map. */
                    HashMap<String,String> mapParameters = (HashMap<String,String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                    mapParameters.put("com.syvator.SyvaTor.KEY_LIGHT_SHOW_ID", sLightShowId);

                    /* Determine fragment to display based on type of car wash activation selected. */
                    String sActivationMethod = mapParameters.get("com.syvator.SyvaTor.KEY_ACTIVATION_METHOD");
                    if(sActivationMethod.equals("nayax"))
                        ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubNayax", "", false, mapParameters);
                    else if(sActivationMethod.equals("qrcodeautomatic"))
                        ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubQrCodeAutomatic", "", false, mapParameters);
                    else if(sActivationMethod.equals("qrcodetimer"))
                        ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubQrCodeTimer", "", false, mapParameters);
                    else if(sActivationMethod.equals("attendant"))
                        ((TabsActivity) getActivity()).displayFragment("CarWashScanQrCode", "", false, mapParameters);
                    else // Default to wash code.
                        ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubWashCode", "", false, mapParameters);
                }
            });

            /* Return the fully initialized resource item layout. */
            return rowView;
        }
    }

    /**
     * Holds one element of the response; its fields are set only in the constructor and read
     * through the getters when a row is built.
     */
    public class LightShow
    {
        private String lightShowId;
        private String showName;
        private String showDescription;
        private String showImageUrl;

        public LightShow(String lightShowId, String showName, String showDescription, String showImageUrl)
        {
            this.lightShowId = lightShowId;
            this.showName = showName;
            this.showDescription = showDescription;
            this.showImageUrl = showImageUrl;
        }

        public String getLightShowId()
        {
            return lightShowId;
        }

        public String getShowName()
        {
            return showName;
        }

        public String getShowDescription()
        {
            return showDescription;
        }

        public String getShowImageUrl()
        {
            return showImageUrl;
        }
    }
}
