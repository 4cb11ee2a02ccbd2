/*
 * Loads the car wash services for the member's plan at the chosen location, shows them as styled
 * list rows, and sends the selected service on to the next page. onViewCreated fills the header
 * and then calls getCarWashServices, which sends an asynchronous Volley GET; its success listener
 * stores the JSON array and calls refreshCarWashServices, which parses it into
 * CarWashMembershipServiceItem objects and binds them to the list through the adapter. A row
 * click, or a response with exactly one service, goes to processWashServiceSelection, which writes
 * the choice into the parameters map from the fragment arguments and asks the host TabsActivity to
 * show the next fragment. The fields context, jsonCarWashServices, services, listView and
 * infoMessage are shared between the lifecycle callbacks, the network callbacks and the adapter.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarWashMemberClubSelectServiceFragment extends Fragment
{
    /**
     * Set by both onAttach overloads and cleared in onDetach; the success listener treats null as
     * a sign that the fragment has gone and drops the response.
     */
    Context context;
    FrameLayout frameLayout;
    /**
     * Written only by the success listener, just before refreshCarWashServices reads it; it stays
     * null until a response arrives.
     */
    JSONArray jsonCarWashServices;
    /**
     * A single list that is cleared and refilled on each refresh; the adapter gets this same list,
     * so rows always show its current contents.
     */
    ArrayList<CarWashMembershipServiceItem> services = new ArrayList<>();
    /**
     * Shows the "Loading...", empty and error texts; while it is visible the list is hidden, and
     * the reverse.
     */
    TextView infoMessage;
    ListView listView;


    //region ****************************** Fragment Lifecycle Methods ******************************


    @Override
    public void onAttach(Context context)
    {
        // On android.app.Fragment the framework's onAttach(Context) also calls onAttach(Activity)
        // when the host is an activity, so both overrides can run; each stores the same object, so
        // running twice changes nothing.
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubSelectServiceFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubSelectServiceFragment onAttach(Activity)...");

        // Passes the activity as a Context so both attach paths end in the same single assignment.
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context)
    {
        // Later used for Picasso, the animations, dialogs and as the adapter's context, and
        // checked for null in the success listener.
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubSelectServiceFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashMemberClubSelectServiceFragment onCreateView...");
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_car_wash_member_club_select_service, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashMemberClubSelectServiceFragment onViewCreated...");

        //Car Wash Member Club Logo
        String carWashLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");
        ImageView imageView = (ImageView) view.findViewById(R.id.img_car_wash_member_club_app_logo);
        // Picasso loads the image in the background and sets it on the view when it arrives, so
        // the logo can appear after the rest of the page.
        Picasso.with(context).load(carWashLogoImageUrl).into(imageView);

        // The arguments must carry a HashMap<String, String> under "BUNDLE_PARAMETERS_MAP"; the
        // same key is read again in processWashServiceSelection and getCarWashServices.
        HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String selectedLocationName = parametersMap.get("com.syvator.SyvaTor.KEY_LOCATION_NAME");
        TextView locationNameTextView = (TextView) view.findViewById(R.id.text_car_wash_member_club_location_name);
        locationNameTextView.setText(selectedLocationName);

        //Define the names for the ListVIew and TextView UI components
        infoMessage = (TextView) view.findViewById(R.id.text_car_wash_member_club_select_service_info_message);
        // Both views have to be assigned before getCarWashServices runs, because it sets their
        // visibility and text straight away.
        listView = (ListView) view.findViewById(R.id.listview_car_wash_member_club_services);

        //Call the Service to retrieve Car Wash Services and add them to the ListView on the page
        getCarWashServices();

        //Set the TextView color based upon color in App Content
        TextView carWashMemberClubServiceQuestionTextView = (TextView) view.findViewById(R.id.text_car_wash_member_club_service_question);
        String carWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
        // The colour is applied only if the style string is non-empty and contains "rgb", e.g.
        // "rgb(0, 120, 200)"; any other format is ignored and the layout's own text colours stay.
        int carWashMembershipTextColorInt = 0;
        if(!carWashMembershipTextColor.isEmpty() && carWashMembershipTextColor.indexOf("rgb") >= 0)
        {
            // The same parsed colour is used for both the question text and the location name, so
            // the header keeps one colour.
            carWashMembershipTextColorInt = AppManager.getInstance().getColorWithRGB(carWashMembershipTextColor);
            carWashMemberClubServiceQuestionTextView.setTextColor(carWashMembershipTextColorInt);
            locationNameTextView.setTextColor(carWashMembershipTextColorInt);
        }

        //Page Animations
        Animation slideInTopFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        // One slide-in-left animation object drives both the location name and the question text,
        // so the two move together.
        Animation slideInLeftFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation animSlideUp = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        // These look up the logo and list views again by the same ids used above, so they are the
        // same view objects as imageView and listView.
        ImageView carWashMemberClubAppLogo = (ImageView) view.findViewById(R.id.img_car_wash_member_club_app_logo);
        ListView carWashMemberClubServicesListView = (ListView) view.findViewById(R.id.listview_car_wash_member_club_services);
        carWashMemberClubAppLogo.startAnimation(slideInTopFadeIn);
        locationNameTextView.startAnimation(slideInLeftFadeIn);
        carWashMemberClubServiceQuestionTextView.startAnimation(slideInLeftFadeIn);
        // The list slides up right away while it is still hidden for loading; it only shows once
        // the response makes it visible.
        carWashMemberClubServicesListView.startAnimation(animSlideUp);
    }

    @Override
    public void onStart()
    {
        Log.i("INFO", "Inside CarWashMemberClubSelectServiceFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop()
    {
        Log.i("INFO", "Inside CarWashMemberClubSelectServiceFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach()
    {
        Log.i("INFO", "Inside CarWashMemberClubSelectServiceFragment onDetach...");
        super.onDetach();
        // Clearing the reference after detaching makes any response that arrives later return
        // early instead of touching views that are gone.
        context = null;
    }


    //endregion


    //region *********************************** Helper Methods *****************************************


    private void refreshCarWashServices()
    {
        // Runs only from the success listener, after jsonCarWashServices has been set.
        Log.i("INFO", "Refresh Car Wash Services...");
        try
        {
            // Clearing first means that a second refresh replaces the rows and does not append to
            // the old ones.
            services.clear();
            for(int i=0;i<jsonCarWashServices.length();i++)
            {
                // getJSONObject throws JSONException when an element is not an object; that ends
                // the loop and goes to the catch block, so later elements are never read.
                JSONObject jsonCarWashService = jsonCarWashServices.getJSONObject(i);
                // optString returns "" for a missing key and "null" for a JSON null, so every
                // field is non-null; the adapter checks the colour strings for the text "null" for
                // this reason.
                String serviceId = jsonCarWashService.optString("serviceId");
                String serviceName = jsonCarWashService.optString("serviceName");
                String checkRestrictions = jsonCarWashService.optString("checkRestrictions");
                String comingSoon = jsonCarWashService.optString("comingSoon");
                String programId = jsonCarWashService.optString("programId");
                String programName = jsonCarWashService.optString("programName");
                String programCount = jsonCarWashService.optString("programCount");
                String activationMethod = jsonCarWashService.optString("activationMethod");
                String nayaxMachineId = jsonCarWashService.optString("nayaxMachineId");
                String preAuthorizationAmount = jsonCarWashService.optString("preAuthorizationAmount");
                String timeCharge = jsonCarWashService.optString("timeCharge");
                String discountClub = jsonCarWashService.optString("discountClub");
                String discountClubPrice = jsonCarWashService.optString("discountClubPrice");
                String textColorService = jsonCarWashService.optString("textColorService");
                String gradientTopColorService = jsonCarWashService.optString("gradientTopColorService");
                String gradientBottomColorService = jsonCarWashService.optString("gradientBottomColorService");
                String posType = jsonCarWashService.optString("posType");
                String barcodeType = jsonCarWashService.optString("barcodeType");
                String barcodePercentWidth = jsonCarWashService.optString("barcodePercentWidth");
                String hasExtras = jsonCarWashService.optString("hasExtras");
                String lightShowControl = jsonCarWashService.optString("lightShowControl");
                // The argument order must match the constructor exactly; every parameter is a
                // String, so swapping two would still compile but route or colour a service
                // wrongly.
                services.add(new CarWashMembershipServiceItem(serviceId, serviceName, checkRestrictions, comingSoon, programId, programName, programCount,  activationMethod, nayaxMachineId, preAuthorizationAmount, timeCharge, discountClub, discountClubPrice, textColorService, gradientTopColorService, gradientBottomColorService, posType, barcodeType, barcodePercentWidth, hasExtras, lightShowControl));
            }

            //If only one service offering is returned, then automatically process service selection
            if(services.size() == 1)
            {
                processWashServiceSelection(services.get(0));
            }

            //Build Adapter with retrieved Car Wash Services and display them to the user
            CarWashMembershipServiceItemArrayAdapter adapter = new CarWashMembershipServiceItemArrayAdapter(context, R.layout.list_row_car_wash_service_item, services);
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            //If no Car Wash Services are available then display a message to the user letting them know so
            if(services.isEmpty())
            {
                listView.setVisibility(View.GONE);
                infoMessage.setVisibility(View.VISIBLE);
                infoMessage.setText("No Services Available");
            }
        }
        catch(JSONException jsonException)
        {
            // On a parse failure no new adapter is set in this call; the list is hidden and an
            // error text takes its place.
            Log.e("ERROR", "Exception Occurred... Message [" + jsonException.getMessage() + "]");
            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("Error Retrieving Services");
        }
    }

    private void processWashServiceSelection(CarWashMembershipServiceItem item)
    {
        // Called both from a row click and from the single-service case in refreshCarWashServices,
        // so both paths use the same routing rules.
        Log.i("INFO", "Process Wash Service Selection... Service ID [" + item.getServiceId() +"]");

        String serviceId = item.getServiceId();
        String serviceName = item.getServiceName();
        String checkRestrictionsFlag = item.getCheckRestrictions();
        String comingSoonFlag = item.getComingSoon();
        String programId = item.getProgramId();
        String programName = item.getProgramName();
        String programCount = item.getProgramCount();
        String activationMethod = item.getActivationMethod();
        String nayaxMachineId = item.getNayaxMachineId();
        String preAuthorizationAmount = item.getPreAuthorizationAmount();
        String timeCharge = item.getTimeCharge();
        String discountClub = item.getDiscountClub();
        String discountClubPrice = item.getDiscountClubPrice();
        String posType = item.getPosType();
        String barcodeType = item.getBarcodeType();
        String barcodePercentWidth = item.getBarcodePercentWidth();
        String hasExtras = item.getHasExtras();
        String lightShowControl = item.getLightShowControl();

        // The map is read from the arguments, and the selected service id is put into it before
        // any branch, so it is stored even when the coming-soon dialog is all that happens.
        HashMap<String, String>  parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        parametersMap.put("com.syvator.SyvaTor.KEY_SELECTED_SERVICE_ID", serviceId);

        //If Coming Soon Flag is set to Y, then do not process the Service and display a message showing that feature is Coming Soon
        if(comingSoonFlag.equals("Y"))
        {
            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle("Coming Soon!");
            String message = "The " + "\"" + serviceName + "\"" + " service is not yet available at this location, but it's coming soon. Please stay tuned to take advantage of this service in the near future!";
            alertDialog.setMessage(message);
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                // The neutral button only closes the dialog; the user stays on this page and can
                // pick another service.
                public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); } });
            alertDialog.show();
        }
        else
        {
            // Navigate to appropriate Fragment based upon retrieved activation method
            Activity activity = null;
            // The attached context is used when it is an Activity, and getActivity() otherwise;
            // the cast below needs the result to be a TabsActivity, or it throws
            // ClassCastException.
            if (context instanceof Activity)
            {
                activity = (Activity) context;
            }
            else
            {
                activity = getActivity();
            }

            // The restrictions check comes before the program count, so a service with "Y" always
            // goes to the restrictions page whatever its programs or activation method.
            if (checkRestrictionsFlag.equals("Y"))
            {
                ((TabsActivity) activity).displayFragment("CarWashMemberClubRestrictions", "", false, parametersMap);
            }
            else
            {
                // programCount is parsed as an int; an empty or non-numeric value makes
                // Integer.valueOf throw NumberFormatException. For example "3" leads to the
                // program-selection page, while "1" or "0" take the single-program path.
                if(Integer.valueOf(programCount).intValue() > 1)
                {
                    ((TabsActivity) activity).displayFragment("CarWashMemberClubSelectProgram", "", false, parametersMap);
                }
                else
                {
                    //Add single program data to Map reference to pass to next page
                    parametersMap.put("com.syvator.SyvaTor.KEY_SELECTED_PROGRAM_ID", programId);
                    parametersMap.put("com.syvator.SyvaTor.KEY_SELECTED_PROGRAM_NAME", programName);
                    parametersMap.put("com.syvator.SyvaTor.KEY_ACTIVATION_METHOD", activationMethod);
                    parametersMap.put("com.syvator.SyvaTor.KEY_NAYAX_MACHINE_ID", nayaxMachineId);
                    parametersMap.put("com.syvator.SyvaTor.KEY_PRE_AUTHORIZATION_AMOUNT", preAuthorizationAmount);
                    parametersMap.put("com.syvator.SyvaTor.KEY_TIME_CHARGE", timeCharge);
                    parametersMap.put("com.syvator.SyvaTor.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB", discountClub);
                    parametersMap.put("com.syvator.SyvaTor.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_PROGRAM_PRICE", discountClubPrice);
                    parametersMap.put("com.syvator.SyvaTor.KEY_POS_TYPE", posType);
                    parametersMap.put("com.syvator.SyvaTor.KEY_BARCODE_TYPE", barcodeType);
                    parametersMap.put("com.syvator.SyvaTor.KEY_BARCODE_PERCENT_WIDTH", barcodePercentWidth);

                    //Navigate to the next page based upon the service settings
                    if (hasExtras.equals("Y"))
                    {
                        //Navigate to the Car Wash Extras Page
                        ((TabsActivity) activity).displayFragment("CarWashMemberClubSelectExtras", "", false, parametersMap);
                    }
                    else if(discountClub.equals("Y"))
                    {
                        ((TabsActivity) activity).displayFragment("CarWashMemberClubDiscountClubStripe", "", false, parametersMap);
                    }
                    else if (lightShowControl.equals("Y"))
                    {
                        //Navigate to the Car Wash Light Show Page
                        ((TabsActivity) activity).displayFragment("CarWashMemberClubLightShows", "", false, parametersMap);
                    }
                    else if(activationMethod.equals("nayax"))
                    {
                        //Navigate to the Car Wash Nayax Message Page
                        ((TabsActivity) activity).displayFragment("CarWashMemberClubNayax", "", false, parametersMap);
                    }
                    else if(activationMethod.equals("qrcodeautomatic"))
                    {
                        //Navigate to the Car Wash QR Code Automatic Page
                        ((TabsActivity) activity).displayFragment("CarWashMemberClubQrCodeAutomatic", "", false, parametersMap);
                    }
                    else if(activationMethod.equals("qrcodetimer"))
                    {
                        //Navigate to the Car Wash QR Code Timer Page
                        ((TabsActivity) activity).displayFragment("CarWashMemberClubQrCodeTimer", "", false, parametersMap);
                    }
                    else if(activationMethod.equals("attendant"))
                    {
                        //Navigate to the Car Wash Scan Barcode QR Code Page
                        ((TabsActivity) activity).displayFragment("CarWashScanQrCode", "", false, parametersMap);
                    }
                    else
                    {
                        //Navigate to the Car Wash Member Club Wash Code Page
                        ((TabsActivity) activity).displayFragment("CarWashMemberClubWashCode", "", false, parametersMap);
                    }
                }
            }
        }
    }


    //endregion


    //region ************************************ Web Service Methods ***************************************


    private void getCarWashServices()
    {
        Log.i("INFO", "Get Car Wash Services...");
        String url = "";
        // The list stays hidden and "Loading..." shows until a response arrives; the success
        // listener reverses this.
        listView.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        AppManager appManager = AppManager.getInstance();
        getActivity();
        SharedPreferences sharedPreferences;
        // Location id and user email come from the app's private shared preferences and default to
        // "" when they were never saved.
        sharedPreferences = appManager.getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String locationId = sharedPreferences.getString("com.syvator.SyvaTor.KEY_LOCATION_ID", "");
        String userEmailAddress = sharedPreferences.getString("com.syvator.SyvaTor.KEY_USER_EMAIL_ADDRESS", "");
        HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // The plan id comes from the fragment arguments and is not stored in preferences.
        String planId = parametersMap.get("com.syvator.SyvaTor.KEY_SELECTED_PLAN_ID");

        // Only the email is URL-encoded; the app id, location id and plan id are appended to the
        // query string unchanged.
        url = "https://api.carwash-platform.example/ws/mobile/getcarwashservicesmember.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + locationId + "&email=" + Uri.encode(userEmailAddress) + "&planid=" + planId;

        Response.Listener<JSONArray> successListener = new Response.Listener<JSONArray>()
        {
            @Override
            public void onResponse(JSONArray response)
            {
                Log.i("INFO", "Web Service Response (Get Car Wash Services) = [" + response.toString() + "]");
                // Volley calls this on the main thread, possibly after the fragment has detached;
                // in that case context is null and the response is dropped.
                if (context == null)
                {
                    return;
                }
                jsonCarWashServices = response;
                // The list is made visible before the refresh, which may hide it again when the
                // array is empty or cannot be parsed.
                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);
                refreshCarWashServices();
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // On failure the list stays hidden and the loading text is replaced, so the page
                // shows the error and no rows.
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Services)... Error Message [" + error.getMessage() + "]");
                infoMessage.setText("Error Retrieving\nCar Wash Services");
            }
        };

        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, url, null, successListener, errorListener)
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                //Retrieve Access Token and use it to send HTTP Header information on each Web Service Call
                String accessToken = AppManager.getInstance().getAccessToken();
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", accessToken);
                return headers;
            }
        };

        // With caching off, every visit to this page fetches the service list again.
        request.setShouldCache(false);
        // Adding the request to the shared queue starts it; this method returns before any
        // listener runs.
        AppManager.getInstance().httpRequestQueue.add(request);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");

    }


    //endregion


    //region ********************************** Inner Class Definitions ***********************************


    public class CarWashMembershipServiceItem
    {
        /**
         * An immutable holder for one service, keeping every field as the string read from the
         * JSON; flag fields are compared with "Y" and programCount is parsed only when the service
         * is selected.
         */
        private String serviceId;
        private String serviceName;
        private String checkRestrictions;
        private String comingSoon;
        private String programId;
        private String programName;
        /**
         * Kept as text; processWashServiceSelection turns it into a number to choose between the
         * program page and the single-program path.
         */
        private String programCount;
        private String activationMethod;
        private String nayaxMachineId;
        private String preAuthorizationAmount;
        private String timeCharge;
        private String discountClub;
        private String discountClubPrice;
        /**
         * The three colour fields are used only by the adapter, and only when they contain "rgb".
         */
        private String textColorService;
        private String gradientTopColorService;
        private String gradientBottomColorService;
        private String posType;
        private String barcodeType;
        private String barcodePercentWidth;
        private String hasExtras;
        private String lightShowControl;

        /**
         * Only stores the values given; nothing is checked or parsed here, so a missing key simply
         * arrives as "".
         */
        public CarWashMembershipServiceItem(String serviceId, String serviceName, String checkRestrictions, String comingSoon, String programId, String programName, String programCount, String activationMethod, String nayaxMachineId, String preAuthorizationAmount, String timeCharge, String discountClub, String discountClubPrice, String textColorService, String gradientTopColorService, String gradientBottomColorService, String posType, String barcodeType, String barcodePercentWidth, String hasExtras, String lightShowControl)
        {
            this.serviceId = serviceId;
            this.serviceName = serviceName;
            this.checkRestrictions = checkRestrictions;
            this.comingSoon = comingSoon;
            this.programId = programId;
            this.programName = programName;
            this.programCount = programCount;
            this.activationMethod = activationMethod;
            this.nayaxMachineId = nayaxMachineId;
            this.preAuthorizationAmount = preAuthorizationAmount;
            this.timeCharge = timeCharge;
            this.discountClub = discountClub;
            this.discountClubPrice = discountClubPrice;
            this.textColorService = textColorService;
            this.gradientTopColorService = gradientTopColorService;
            this.gradientBottomColorService = gradientBottomColorService;
            this.posType = posType;
            this.barcodeType = barcodeType;
            this.barcodePercentWidth = barcodePercentWidth;
            this.hasExtras = hasExtras;
            this.lightShowControl = lightShowControl;
        }

        /**
         * The getters return the stored strings unchanged; callers do the "Y" and "rgb" checks
         * themselves.
         */
        public String getServiceId()
        {
            return serviceId;
        }

        public String getServiceName() {
            return serviceName;
        }

        public String getCheckRestrictions()
        {
            return checkRestrictions;
        }

        public String getComingSoon()
        {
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

        public String getPreAuthorizationAmount() {
            return preAuthorizationAmount;
        }

        public String getTimeCharge() {
            return timeCharge;
        }

        public String getDiscountClub() {
            return discountClub;
        }

        public String getDiscountClubPrice() {
            return discountClubPrice;
        }

        public String getTextColorService() {
            return textColorService;
        }

        public String getGradientTopColorService() {
            return gradientTopColorService;
        }

        public String getGradientBottomColorService() {
            return gradientBottomColorService;
        }

        public String getPosType() {
            return posType;
        }

        public String getBarcodeType() {
            return barcodeType;
        }

        public String getBarcodePercentWidth() {
            return barcodePercentWidth;
        }

        public String getHasExtras() {
            return hasExtras;
        }

        public String getLightShowControl() {
            return lightShowControl;
        }

    }

    public class CarWashMembershipServiceItemArrayAdapter extends ArrayAdapter<CarWashMembershipServiceItem>
    {
        /**
         * This field hides the fragment's context field of the same name, so inside the adapter
         * "context" means the one given to the constructor.
         */
        private final Context context;
        private final int resourceId;
        /**
         * The same list object as the fragment's services, so clearing and refilling it changes
         * what the adapter shows.
         */
        private final List<CarWashMembershipServiceItem> values;

        public CarWashMembershipServiceItemArrayAdapter(Context context, int resourceId, List<CarWashMembershipServiceItem> values)
        {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // The inflater's context comes from the first one that exists: the adapter's context,
            // then the host activity, then the AppManager instance.
            Context contextCopy = this.context;
            if(contextCopy == null)
            {
                if(getActivity() == null)
                {
                    contextCopy = AppManager.getInstance();
                }
                else
                {
                    contextCopy = getActivity();
                }
            }

            LayoutInflater inflater = (LayoutInflater) contextCopy.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Each row is inflated with the parent but not attached to it, since the ListView adds
            // it itself.
            View rowView = inflater.inflate(resourceId, parent, false);
            final CarWashMembershipServiceItem item = values.get(position);
            final String sServiceId = item.getServiceId();
            String serviceName = item.getServiceName();
            String checkRestrictions = item.getCheckRestrictions();
            final String comingSoon = item.getComingSoon();
            String programId = item.getProgramId();
            String programName = item.getProgramName();
            String programCount = item.getProgramCount();
            String activationMethod = item.getActivationMethod();
            String nayaxMachineId = item.getNayaxMachineId();
            String textColorService = item.getTextColorService();
            String gradientTopColorService = item.getGradientTopColorService();
            String gradientBottomColorService = item.getGradientBottomColorService();

            Log.i("INFO", "Created Car Wash Service Item Row... Service ID [" + sServiceId + "], Service Name [" + serviceName + "], Check Restrictions [" + checkRestrictions + "], Coming Soon [" + comingSoon + "], Program ID [" + programId + "], Program Name [" + programName + "], Program Count [" + programCount + "], Activation Method [" + activationMethod + "], Nayax ID [" + nayaxMachineId + "]");

            //Set Text Color to color specified in App Content. If no color specified, then default to white color
            int textColorServiceInt = Color.rgb(255, 255, 255);
            if(textColorService != null && !"null".equals(textColorService) && !textColorService.isEmpty() && textColorService.indexOf("rgb") >= 0)
            {
                textColorServiceInt = AppManager.getInstance().getColorWithRGB(textColorService);
            }
            TextView serviceNameTextView = (TextView) rowView.findViewById(R.id.text_car_wash_item_name);
            serviceNameTextView.setText(serviceName);
            serviceNameTextView.setTextColor(textColorServiceInt);
            TextView servicePriceTextView = (TextView) rowView.findViewById(R.id.text_car_wash_item_price);
            // The price field from the shared row layout is hidden, because membership services
            // have no price to show.
            servicePriceTextView.setVisibility(View.GONE);

            //Use the service gradient colors if provided, else the membership button color, else the default background
            String backgroundColorCarWashMembership = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
            boolean foundGradientTopColorService = (gradientTopColorService != null && !"null".equals(gradientTopColorService) && !gradientTopColorService.isEmpty() && gradientTopColorService.indexOf("rgb") >= 0) ? true : false;
            boolean foundGradientBottomColorService = (gradientBottomColorService != null && !"null".equals(gradientBottomColorService) && !gradientBottomColorService.isEmpty() && gradientBottomColorService.indexOf("rgb") >= 0) ? true : false;
            Drawable background = null;
            // A coming-soon row always gets the disabled look, even when gradient colours are set,
            // yet it still responds to clicks and shows the coming-soon dialog.
            if(comingSoon.equals("Y"))
            {
                background = ContextCompat.getDrawable(context, R.drawable.background_car_wash_membership_list_item_disabled);
            }
            else if(foundGradientTopColorService && foundGradientBottomColorService)
            {
                int gradientTopColorServiceInt = AppManager.getInstance().getColorWithRGB(gradientTopColorService);
                int gradientBottomColorServiceInt = AppManager.getInstance().getColorWithRGB(gradientBottomColorService);
                int[] gradientColors = new int[] { gradientTopColorServiceInt, gradientBottomColorServiceInt };
                GradientDrawable backgroundDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
                // The 8 dp corner radius is converted to pixels so the rounding looks the same on
                // screens of any density.
                backgroundDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                backgroundDrawable.setShape(GradientDrawable.RECTANGLE);
                background = backgroundDrawable;
            }
            else if(!backgroundColorCarWashMembership.isEmpty() && backgroundColorCarWashMembership.indexOf("rgb") >= 0)
            {
                int backgroundColorCarWashMembershipInt = AppManager.getInstance().getColorWithRGB(backgroundColorCarWashMembership);
                // A plain GradientDrawable with one colour fill gives a solid rounded rectangle
                // with the same 8 dp corners as the gradient case.
                GradientDrawable backgroundDrawable = new GradientDrawable();
                backgroundDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                backgroundDrawable.setShape(GradientDrawable.RECTANGLE);
                backgroundDrawable.setColor(backgroundColorCarWashMembershipInt);
                background = backgroundDrawable;
            }
            else
            {
                background = ContextCompat.getDrawable(context, R.drawable.background_car_wash_membership_list_item);
            }
            rowView.setBackground(background);

            // The listener captures this row's item, so each click passes the service that was
            // bound to that row.
            rowView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Log.i("INFO", "Selected Service... ID [" + sServiceId + "]");
                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    // Calls the outer fragment's routing method, so a row tap follows the same
                    // rules as the single-service path.
                    processWashServiceSelection(item);
                }
            });
            return rowView;
        }
    }

    
    //endregion
}
