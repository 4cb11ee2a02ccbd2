/*
 * Shows the membership wash services for one location and sends the user on to the next screen for
 * the one they pick. When the view is created, the fragment reads the logo URL and styles from the
 * shared app content, and reads the location name and plan ID from the arguments parameter map. It
 * then sends a Volley GET that is built from stored preferences and that map. The JSON array in
 * the response is turned into service items, and an adapter draws them as rows. Tapping a row, or
 * getting back exactly one service, writes the selection into the same parameter map and passes
 * that map to the tab activity to show a program-selection or payment screen.
 */
package com.syvator.SyvaTor.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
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

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.squareup.picasso.Picasso;
import com.syvator.SyvaTor.R;
import com.syvator.SyvaTor.activities.TabsActivity;
import com.syvator.SyvaTor.utilities.AppManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The adapter and the item type are inner classes, so each instance holds this fragment and can
 * call its selection method and getActivity().
 */
public class PetWashMemberClubSelectServiceFragment extends Fragment {

    /**
     * Host context set on attach and cleared on detach; the response listener uses a null value to
     * drop late replies.
     */
    Context context;
    FrameLayout frameLayout;
    TextView infoMessage;
    /**
     * Last raw response array; the refresh method rebuilds the service list from it.
     */
    JSONArray jsonPetWashServices;
    ListView listView;

    /**
     * Created once in the constructor and reused; each refresh clears and refills it, and the
     * adapter is handed this same list.
     */
    ArrayList<CarWashMembershipServiceItem> services;

    public PetWashMemberClubSelectServiceFragment() {
        services = new ArrayList<>();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside PetWashMemberClubSelectServiceFragment onAttach(Context)...");

        onAttachToContext(context);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside PetWashMemberClubSelectServiceFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside PetWashMemberClubSelectServiceFragment onCreate...");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside PetWashMemberClubSelectServiceFragment onCreateView...");

        return inflater.inflate(R.layout.fragment_pet_wash_member_club_select_service, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside PetWashMemberClubSelectServiceFragment onViewCreated...");

        //Retrieve the "Car Wash Membership" content from the app manager
        String carWashLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership")
                .optString("carWashLogoImageUrl");

        //Manage the logo image for this screen
        ImageView logoImage = (ImageView) view.findViewById(R.id.img_pet_wash_member_club_app_logo);
        Picasso.with(context).load(carWashLogoImageUrl).into(logoImage);

        //Get the list of parameters from the arguments bundle
        Bundle bundle = getArguments();
        // The arguments must hold a serializable HashMap under this key; without it the lookup
        // below fails with a NullPointerException before any view is filled.
        @SuppressWarnings("unchecked") HashMap<String, Serializable> carWashParameters = (HashMap<String, Serializable>) bundle.getSerializable("BUNDLE_PARAMETERS_MAP");

        String locationName = (String) carWashParameters.get("com.syvator.SyvaTor.KEY_LOCATION_NAME");

        TextView locationNameText = (TextView) view.findViewById(R.id.text_pet_wash_member_club_location_name);
        locationNameText.setText(locationName);

        infoMessage = (TextView) view.findViewById(R.id.text_pet_wash_member_club_select_service_info_message);

        // Both infoMessage and listView must be assigned before the service request below, because
        // that request sets their visibility and text straight away and again in its callbacks.
        listView = (ListView) view.findViewById(R.id.listview_pet_wash_member_club_services);

        //Retrieve pet wash services (from web service)
        getPetWashServices();

        //Get the question text view
        TextView questionText = (TextView) view.findViewById(R.id.text_pet_wash_member_club_service_question);

        //Get text color for the car wash membership screen
        String textColor = AppManager.getInstance().appContent.optJSONObject("styles")
                .optString("carWashMembershipTextColor");

        //Set the text color
        if (!textColor.isEmpty() && textColor.indexOf("rgb") >= 0) {
            // The color is applied only when the style string is non-empty and contains "rgb"; an
            // empty value or one without that text, such as a hex code, leaves the layout's own
            // colors.
            int color = AppManager.getInstance().getColorWithRGB(textColor);

            //Configure the text colors
            questionText.setTextColor(color);
            locationNameText.setTextColor(color);
        }

        // Start Fade In Animations
        Animation slideInTopFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        Animation slideInLeftFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation slideInBottomFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        // This local looks up the same list view as the field and is used only to start its
        // animation.
        ListView listView = (ListView) view.findViewById(R.id.listview_pet_wash_member_club_services);

        logoImage.startAnimation(slideInTopFadeIn);
        locationNameText.startAnimation(slideInLeftFadeIn);
        // One animation object runs on both the location name and the question, so the two slide
        // in together.
        questionText.startAnimation(slideInLeftFadeIn);
        listView.startAnimation(slideInBottomFadeIn);
// End Fade In Animations
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside PetWashMemberClubSelectServiceFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside PetWashMemberClubSelectServiceFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside PetWashMemberClubSelectServiceFragment onDetach...");
        super.onDetach();
        // The context is cleared on detach. A response that arrives after this is ignored, so the
        // adapter is never built without a context.
        context = null;
    }

    /**
     * Rebuilds the service items from jsonPetWashServices and binds them to the list; it runs only
     * from the response listener, after the context has been checked.
     */
    private void refreshPetWashServices() {
        Log.i("INFO", "Refresh Pet Wash Services...");
        String serviceId;
        String serviceName;
        String checkRestrictions;
        String comingSoon;
        String programId;
        String programName;
        String programCount;
        String activationMethod;
        String nayaxMachineId;

        try {
            //Clear car wash services collection to ensure we don't duplicate any data
            services.clear();

            //Loop through all the JSON wash service records
            for (int counter = 0; counter < jsonPetWashServices.length(); counter++) {
                //Get JSON object for specific wash service
                JSONObject jsonObject = jsonPetWashServices.getJSONObject(counter);

                // optString returns an empty string for a missing key, so every item field is
                // non-null even when the server leaves it out.
                serviceId = jsonObject.optString("serviceId");
                serviceName = jsonObject.optString("serviceName");
                checkRestrictions = jsonObject.optString("checkRestrictions");
                comingSoon = jsonObject.optString("comingSoon");
                programId = jsonObject.optString("programId");
                programName = jsonObject.optString("programName");
                programCount = jsonObject.optString("programCount");
                activationMethod = jsonObject.optString("activationMethod");
                nayaxMachineId = jsonObject.optString("nayaxMachineId");

                //Add wash service to collection
                services.add(new CarWashMembershipServiceItem(serviceId, serviceName, checkRestrictions,
                        comingSoon, programId, programName, programCount, activationMethod, nayaxMachineId));
            }

            //If there is only one service then process that selection
            if (services.size() == 1) {
                // With exactly one service the selection runs at once, before the list is bound.
                // For example, a single service marked coming soon opens its dialog straight away,
                // yet the list is still built below with that one row.
                processWashServiceSelection(services.get(0));
            }

            // Safe to use the fragment context here, because the response listener has already
            // returned early when it is null.
            CarWashMembershipServiceItemArrayAdapter adapter = new
                    CarWashMembershipServiceItemArrayAdapter(context,
                    R.layout.list_row_car_wash_membership_service_item, services);

            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            //If no services are available then adjust display as necessary
            if (services.isEmpty()) {
                // The response listener made the list visible just before this call, so an empty
                // array has to hide it again and show the message instead.
                listView.setVisibility(View.GONE);
                infoMessage.setVisibility(View.VISIBLE);
                infoMessage.setText("No Services Available");
            }
        } catch (JSONException e) {
            // getJSONObject throws when an array entry is not an object; items added before that
            // entry stay in services, but the list is hidden.
            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");

            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("Error Retrieving Services");
        }
    }

    /**
     * Records the chosen service in the shared parameter map, then picks one path: a coming-soon
     * dialog, the program picker, or the payment screen. The map is changed in place before any
     * screen is shown.
     */
    private void processWashServiceSelection(CarWashMembershipServiceItem item) {
        Log.i("INFO", "Process Wash Service Selection... Service ID [" + item.getServiceId() + "]");

        String serviceId = item.getServiceId();
        String serviceName = item.getServiceName();
        String comingSoon = item.getComingSoon();
        String programId = item.getProgramId();
        String programName = item.getProgramName();
        String programCount = item.getProgramCount();
        String activationMethod = item.getActivationMethod();
        String nayaxMachineId = item.getNayaxMachineId();

        Bundle bundle = getArguments();
        @SuppressWarnings("unchecked") HashMap<String, Serializable> carWashParameters = (HashMap<String, Serializable>) bundle.getSerializable("BUNDLE_PARAMETERS_MAP");

        //Update search parameters
        carWashParameters.put("com.syvator.SyvaTor.KEY_SELECTED_SERVICE_ID", serviceId);

        // Only the exact text "Y" counts as coming soon; "y", "N" or an empty string all go on to
        // the program check.
        if (comingSoon.equals("Y")) {
             // Setup dialog for service is coming soon
            AlertDialog dialog = new AlertDialog.Builder(context).create();
             dialog.setTitle("Coming Soon!");
             dialog.setMessage("The \"" + serviceName + "\" service is not yet available at this location, "
                     + "but it's coming soon. Please stay tuned to take advantage of this service in the near future!");
             // Add an "OK" button to the dialog
             dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                     new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog, int which) {
                             dialog.dismiss();
                         }
                     });
             // The service ID written above stays in the map even though the user does not move
             // on.
             dialog.show();

        } else {
            //If the program count is greater than 1 then there's more than one program for this service, select a program
            if (Integer.valueOf(programCount) > 1) {
                ((TabsActivity) getActivity()).displayFragment("PetWashMemberClubSelectProgram", "", false, carWashParameters);

            } else {
                // With one program, its details go straight into the map, so the next screen needs
                // no program choice.
                carWashParameters.put("com.syvator.SyvaTor.KEY_SELECTED_PROGRAM_ID", programId);
                carWashParameters.put("com.syvator.SyvaTor.KEY_SELECTED_PROGRAM_NAME", programName);
                carWashParameters.put("com.syvator.SyvaTor.KEY_ACTIVATION_METHOD", activationMethod);
                carWashParameters.put("com.syvator.SyvaTor.KEY_NAYAX_MACHINE_ID", nayaxMachineId);

                // Only "nayax" leads to a next screen; for any other activation method the map is
                // updated but this fragment stays showing.
                if (activationMethod.equals("nayax")) {
                    ((TabsActivity) getActivity()).displayFragment("PetWashMemberClubNayax", "", false, carWashParameters);
                }
            }
        }
    }

    /**
     * Shows a loading state, then queues the request for this member's services; the result
     * arrives later through the listeners below. The location ID and email come from shared
     * preferences, and the plan ID comes from the argument map.
     */
    private void getPetWashServices() {
        Log.i("INFO", "Get Pet Wash Services...");

        // The list stays hidden until a reply arrives, so old rows are not shown under the loading
        // message.
        listView.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        AppManager appManager = AppManager.getInstance();
        SharedPreferences sharedPreferences = appManager.getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        //Get the selected location ID
        final String locationId = sharedPreferences.getString("com.syvator.SyvaTor.KEY_LOCATION_ID", "");

        //Get the user email address
        String userEmailAddress = sharedPreferences.getString("com.syvator.SyvaTor.KEY_USER_EMAIL_ADDRESS", "");

        //Get the list of parameters from the arguments bundle
        Bundle bundle = getArguments();
        @SuppressWarnings("unchecked") HashMap<String, Serializable> carWashParameters = (HashMap<String, Serializable>) bundle.getSerializable("BUNDLE_PARAMETERS_MAP");

        String planId = (String) carWashParameters.get("com.syvator.SyvaTor.KEY_SELECTED_PLAN_ID");

        // Only the email is URL-encoded; the location and plan IDs are appended as they are, and a
        // missing plan ID is written by string concatenation as the text null.
        String url = "https://www.mobile-backend.example/ws/mobile/getcarwashservicesmember.php?" +
                "appid=" + AppManager.getInstance().getAppId() +
                "&locationid=" + locationId +
                "&email=" + Uri.encode(userEmailAddress) +
                "&planid=" + planId;

        // Volley delivers this on the main thread, so the views can be changed directly here.
        Response.Listener<JSONArray> responseListener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.i("INFO", "Web Service Response (Get Pet Wash Services) = [" + response.toString() + "]");

                // Once the fragment has detached, the reply is dropped before any field or view is
                // touched.
                if (context == null) {
                    return;
                }

                jsonPetWashServices = response;

                // The visibility is switched before refreshing, because the refresh may switch it
                // back for an empty list or a parse error.
                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);

                //Refresh services
                refreshPetWashServices();
            }
        };

        // On failure only the message text changes; the list stays hidden and the message visible
        // from the loading state, and no retry is made.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Pet Wash Services)... Error Message [" + error.getMessage() + "]");

                infoMessage.setText("Error Retrieving\nCar Wash Services");
            }
        };

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null, responseListener,
                errorListener) {
            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Volley asks for the headers when it sends the request, so the access token is
                // read at that moment rather than when the request object was built.
                HashMap<String, String> headers = new HashMap<String, String>();

                AppManager appManager = AppManager.getInstance();
                String accessToken = appManager.getAccessToken();

                headers.put("X-Beacon-Mobile-Access-Token", accessToken);

                return headers;
            }
        };

        //Disable caching
        jsonArrayRequest.setShouldCache(false);

        // The request goes onto the app-wide queue held by AppManager, so it outlives this call
        // and may finish after the fragment has gone.
        AppManager.getInstance().httpRequestQueue.add(jsonArrayRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Draws one clickable row per service item and sends taps back into the fragment's selection
     * method.
     */
    public class CarWashMembershipServiceItemArrayAdapter extends ArrayAdapter<CarWashMembershipServiceItem> {

        private final Context context;
        private final int resourceId;
        /**
         * This is the same list the fragment clears and refills, so the adapter shows whatever the
         * last refresh produced.
         */
        private final List<CarWashMembershipServiceItem> values;

        public CarWashMembershipServiceItemArrayAdapter(Context context, int resourceId, List<CarWashMembershipServiceItem> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @Override
        @NonNull
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            //Fall back to the activity or the application when the adapter has no context
            Context context = this.context;

            // Falls back to the host activity, or to the AppManager instance when there is no
            // activity, so inflation still has a context.
            if (context == null) {
                if (getActivity() == null) {
                    context = AppManager.getInstance();
                } else {
                    context = getActivity();
                }
            }

            @SuppressWarnings("ConstantConditions") LayoutInflater layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // A new row is inflated on every call, and convertView is not reused, so each call
            // builds fresh views and a fresh click listener.
            View rowView = layoutInflater.inflate(resourceId, parent, false);

            // position comes from the list view and is within 0 to size minus 1 of the same list
            // that the adapter's count is based on.
            final CarWashMembershipServiceItem petWashMembershipServiceItem = values.get(position);

            final String sServiceId = petWashMembershipServiceItem.getServiceId();
            String serviceName = petWashMembershipServiceItem.getServiceName();
            String checkRestrictions = petWashMembershipServiceItem.getCheckRestrictions();
            String comingSoon = petWashMembershipServiceItem.getComingSoon();

            Log.i("INFO", "Created Pet Wash Service Item Row... Service ID [" + sServiceId + "], Service Name [" + serviceName
                    + "], Check Restrictions [" + checkRestrictions + "], Coming Soon [" + comingSoon
                    + "], Program ID [" + petWashMembershipServiceItem.getProgramId()
                    + "], Program Name [" + petWashMembershipServiceItem.getProgramName()
                    + "], Program Count [" + petWashMembershipServiceItem.getProgramCount()
                    + "], Activation Method [" + petWashMembershipServiceItem.getActivationMethod()
                    + "], Nayax ID [" + petWashMembershipServiceItem.getNayaxMachineId() + "]");

            //Set the label
            TextView serviceNameText = (TextView) rowView.findViewById(R.id.text_car_wash_membership_item_name);
            serviceNameText.setText(serviceName);

            //Get chevron image control and set the color
            ImageView chevronImage = (ImageView) rowView
                    .findViewById(R.id.image_car_wash_membership_row_chevron);

            //The chevron is always white
            int primaryButtonTextColor = Color.rgb(255, 255, 255);

            // The white filter is applied whatever the style settings say; only the row background
            // follows the configured color.
            chevronImage.setColorFilter(primaryButtonTextColor);

            Drawable background;

            String primaryButtonColor = AppManager.getInstance().appContent.optJSONObject("styles")
                    .optString("carWashMembershipButtonColor");

            // Coming soon takes priority over the style color. For example, an item marked "Y"
            // gets the disabled drawable even when a button color is configured.
            if (comingSoon.equals("Y")) {
                background = ContextCompat.getDrawable(getContext(),
                        R.drawable.background_car_wash_membership_list_item_disabled);
            } else if (!primaryButtonColor.isEmpty() && primaryButtonColor.indexOf("rgb") >= 0) {
                // A configured color that contains "rgb" becomes a rounded rectangle built in code
                // in place of the default drawable.
                int color = AppManager.getInstance().getColorWithRGB(primaryButtonColor);

                GradientDrawable shape = new GradientDrawable();
                // The 8 dp corner radius is converted to pixels for the current screen density.
                shape.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                shape.setShape(GradientDrawable.RECTANGLE);
                shape.setColor(color);

                background = shape;
            } else {
                //Background image for the button
                background = ContextCompat.getDrawable(getContext(), R.drawable.background_car_wash_membership_list_item);
            }

            //Set the background image for the button
            rowView.setBackground(background);

            // Each listener captures its own item, so a tap selects that row's service through the
            // same path used when the list has a single service.
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Selected Service... ID [" + sServiceId + "]");

                    //Play button "click" sound
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    //Process the selection
                    processWashServiceSelection(petWashMembershipServiceItem);
                }
            });

            return rowView;
        }
    }

    /**
     * Holds one service record as the strings received from the server; the program count is
     * parsed only when the item is selected.
     */
    public class CarWashMembershipServiceItem {

        private String serviceId;
        private String serviceName;
        private String checkRestrictions;
        private String comingSoon;
        private String programId;
        private String programName;
        private String programCount;
        private String activationMethod;
        private String nayaxMachineId;

        /**
         * The fields are assigned only here and have no setters, so an item keeps its values after
         * construction.
         */
        public CarWashMembershipServiceItem(String serviceId, String serviceName, String checkRestrictions,
                                     String comingSoon, String programId, String programName, String programCount, String activationMethod,
                                     String nayaxMachineId) {
            this.serviceId = serviceId;
            this.serviceName = serviceName;
            this.checkRestrictions = checkRestrictions;
            this.comingSoon = comingSoon;
            this.programId = programId;
            this.programName = programName;
            this.programCount = programCount;
            this.activationMethod = activationMethod;
            this.nayaxMachineId = nayaxMachineId;
        }

        public String getServiceId() {
            return serviceId;
        }

        public String getServiceName() {
            return serviceName;
        }

        public String getCheckRestrictions() {
            return checkRestrictions;
        }

        public String getComingSoon() {
            return comingSoon;
        }

        public String getProgramId() {
            return programId;
        }

        public String getProgramName() {
            return programName;
        }

        public String getProgramCount() {
            return programCount;
        }

        public String getActivationMethod() {
            return activationMethod;
        }

        public String getNayaxMachineId() {
            return nayaxMachineId;
        }
    }
}
