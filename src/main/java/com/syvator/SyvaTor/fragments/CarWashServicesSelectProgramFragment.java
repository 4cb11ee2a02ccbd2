/*
 * Shows the car wash programs offered for one selected service and location, and sends the user on
 * to the next step for the program they tap. When the view is created it styles the screen from
 * the shared app content, then starts a GET web request for the programs. The JSON array that
 * comes back is stored in a field, filtered against the restrictions flag from the fragment
 * arguments, and turned into CarWashProgramItem objects. Those items fill the shared programs list
 * that the inner adapter draws as rows. A row tap writes the program's fields into the argument
 * map and asks TabsActivity to display the next fragment.
 */
package com.syvator.SyvaTor.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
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
 * Reads its inputs from the Serializable HashMap stored under "BUNDLE_PARAMETERS_MAP" in the
 * arguments, so it must be created with that bundle. The map needs a location name, a selected
 * service ID and, optionally, a restrictions flag.
 */
public class CarWashServicesSelectProgramFragment extends Fragment {

    /**
     * Host context stored by either onAttach overload and set back to null in onDetach. Code that
     * runs later, such as the web response, checks it for null before using it.
     */
    Context context;
    TextView infoMessage;
    TextView restrictionsMessage;
    ListView listView;
    /**
     * Raw program array from the last successful web response. It stays null until then and is
     * only read by refreshCarWashPrograms, which runs after it has been assigned.
     */
    JSONArray jsonCarWashPrograms;
    FrameLayout frameLayout;
    /**
     * Backing list handed to the row adapter. It is cleared and refilled on each refresh, so its
     * size after filtering is compared with the raw array length to decide whether programs were
     * hidden.
     */
    ArrayList<CarWashProgramItem> programs = new ArrayList<>();

    /**
     * Used by newer platform levels, where the host arrives as a Context. Both overloads go
     * through the same helper, so whichever one runs, the host is stored.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.i("INFO", "Inside CarWashServicesSelectProgramFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Older platform levels deliver the host as an Activity through this overload.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashServicesSelectProgramFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashServicesSelectProgramFragment onCreate...");
    }

    /**
     * Passes false for attachToRoot because the fragment framework adds the returned view to the
     * container itself.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                         Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashServicesSelectProgramFragment onCreateView...");

        return inflater.inflate(R.layout.fragment_car_wash_services_select_program, container, false);
    }

    /**
     * Styles the static parts of the screen and starts the program request. The programs
     * themselves arrive later through the Volley response listener.
     */
    public void onViewCreated(View view, Bundle savedInstanceState){

        Log.i("INFO", "Inside CarWashServicesSelectProgramFragment onViewCreated...");

        // Assumes the app content has already been loaded into AppManager and contains a "styles"
        // object. The same object is read again below for the membership text color.
        JSONObject styles = AppManager.getInstance().appContent.optJSONObject("styles");
        final String backgroundImageUrl = styles.optString("viewBackgroundImageUrl", null);

        // An off-screen ImageView is used only as a target for Picasso. Once the image has loaded,
        // its drawable is copied to the container's background, so the image fills the frame
        // layout behind all children.
        final ImageView backgroundImage = new ImageView(view.getContext());
        frameLayout = (FrameLayout)view.findViewById(R.id.fragment_car_wash_services_select_program_container);

        Picasso.with(view.getContext())
                .load(backgroundImageUrl)
                .into(backgroundImage, new Callback() {
                    @Override
                    public void onSuccess() {
                        Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
                        // Runs only after a successful load. On error the frame layout keeps the
                        // background its layout gives it.
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }
                    @Override
                    public void onError() {
                        Log.i("INFO", "Failed to Load Background Image with Picasso...");
                    }
                });

        // The logo URL comes from the "carwashservices" section. Because it is read with optString
        // and no fallback, a missing key yields an empty string rather than null.
        JSONObject carWashServices = AppManager.getInstance().appContent.optJSONObject("carwashservices");
        String carWashLogoImageUrl = carWashServices.optString("carWashLogoImageUrl");
        ImageView appLogo = view.findViewById(R.id.img_car_wash_services_app_logo);
        Picasso.with(context).load(carWashLogoImageUrl).into(appLogo);

        // The same argument map is read again in refreshCarWashPrograms and in the row click
        // handler. Values put into it there travel on to the next fragment.
        HashMap<String,Object> parameterMap = (HashMap<String,Object>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        String locationName = (String)parameterMap.get("com.syvator.SyvaTor.KEY_LOCATION_NAME");

        TextView locationNameTextView = (TextView)view.findViewById(R.id.text_car_wash_services_location_name);
        locationNameTextView.setText(locationName);
        JSONArray locations = AppManager.getInstance().appContent.optJSONArray("locations");
        // The location name only helps when the app serves more than one site. With one or zero
        // entries in "locations" the view is removed from the layout.
        if(locations.length() > 1) {
            locationNameTextView.setVisibility(View.VISIBLE);
        }
        else {
            locationNameTextView.setVisibility(View.GONE);
        }

        infoMessage = (TextView)view.findViewById(R.id.text_car_wash_services_select_program_info_message);

        restrictionsMessage = (TextView)view.findViewById(R.id.text_car_wash_services_select_program_restrictions_message);

        listView = (ListView)view.findViewById(R.id.listview_car_wash_services_programs);

        String selectedServiceId = (String)parameterMap.get("com.syvator.SyvaTor.KEY_SELECTED_SERVICE_ID");
        // This call must come after infoMessage, restrictionsMessage and listView have been looked
        // up, because it immediately changes their visibility to show the loading state.
        getCarWashPrograms(selectedServiceId);

        TextView questionTextView = (TextView)view.findViewById(R.id.text_car_wash_services_program_question);

        String membershipTextColor = styles.optString("carWashMembershipTextColor");
        // Only strings containing "rgb" are passed to AppManager.getColorWithRGB. An empty or
        // absent style leaves the layout's colors in place.
        if(!membershipTextColor.isEmpty() && membershipTextColor.indexOf("rgb") >= 0) {
            int color = AppManager.getInstance().getColorWithRGB(membershipTextColor);
            questionTextView.setTextColor(color);
            locationNameTextView.setTextColor(color);
            restrictionsMessage.setTextColor(color);
        }

        // The animations run once when the view appears. The logo slides from the top, the text
        // from the left and the list from the bottom.
        Animation slideInTopAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        Animation slideInLeftAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation slideInBottomAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        appLogo.startAnimation(slideInTopAnimation);
        locationNameTextView.startAnimation(slideInLeftAnimation);
        // The same Animation instance drives both the location name and the question text, so the
        // two move together.
        questionTextView.startAnimation(slideInLeftAnimation);
        listView.startAnimation(slideInBottomAnimation);

        questionTextView.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_CAR_WASH_SERVICES_SELECT_PROGRAM_FRAGMENT_QUESTION"));
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashServicesSelectProgramFragment onDetach...");

        super.onDetach();
        // Cleared after super.onDetach so that later callbacks, such as a late web response, fall
        // back to the activity or the AppManager instance in refreshCarWashPrograms.
        context = null;
    }

    /**
     * Rebuilds the list from jsonCarWashPrograms. It reads the restrictions flag from the
     * arguments, filters the programs, installs a new adapter and sets the empty-state and
     * restrictions messages. It is only called from the success listener, after listView has been
     * made visible and infoMessage hidden.
     */
    private void refreshCarWashPrograms() {
        Log.i("INFO", "Refresh Car Wash Programs...");

        HashMap<String,Object> parameterMap = (HashMap<String,Object>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String hasRestrictions = (String)parameterMap.get("com.syvator.SyvaTor.KEY_CAR_WASH_SERVICES_HAS_RESTRICTIONS");

        // Without clearing, a second response would append duplicates to the list already shown.
        programs.clear();
        // Every field is read with optString, so a missing key becomes an empty string. The
        // "Y"/"N" flags are later compared with equals("Y") without a null check.
        for (int i = 0; i < jsonCarWashPrograms.length(); i++) {
            JSONObject program_item = jsonCarWashPrograms.optJSONObject(i);
            String programId = program_item.optString("programId");
            String programName = program_item.optString("programName");
            String programDescription = program_item.optString("programDescription");
            String checkRestrictions = program_item.optString("checkRestrictions");
            String allowRestrictions = program_item.optString("allowRestrictions");
            String price = program_item.optString("price");
            String discountPrice = program_item.optString("discountPrice");
            String perMinute = program_item.optString("perMinute");
            String preAuthorizationAmount = program_item.optString("preAuthorizationAmount");
            String hidePrice = program_item.optString("hidePrice");
            String timeCharge = program_item.optString("timeCharge");
            String activationMethod = program_item.optString("activationMethod");
            String nayaxMachineId = program_item.optString("nayaxMachineId");
            String backgroundColor = program_item.optString("backgroundColor");
            String textColor = program_item.optString("textColor");
            String gradientTopColor = program_item.optString("gradientTopColor");
            String gradientBottomColor = program_item.optString("gradientBottomColor");
            String applyDiscount = program_item.optString("applyDiscount");
            String variablePricing = program_item.optString("variablePricing");
            String hasExtras = program_item.optString("hasExtras");
            String vehicleRequired = program_item.optString("vehicleRequired");
            String posType = program_item.optString("posType");
            String barcodeType = program_item.optString("barcodeType");
            String barcodePercentWidth = program_item.optString("barcodePercentWidth");
            String check_out_of_service = program_item.optString("checkOutOfService");
            String apply_sales_tax = program_item.optString("applySalesTax");
            String sales_tax_amount = program_item.optString("salesTaxAmount");
            String raincheckEnabled = program_item.optString("rainCheckEnabled");
            String lightShowControl = program_item.optString("lightShowControl");
            String programImageUrl = program_item.optString("programImageUrl");

            // With restrictions, only programs that allow restrictions are listed
            if(hasRestrictions == null || !hasRestrictions.equals("Y")) {
                CarWashProgramItem item = new CarWashProgramItem(programId, programName, programDescription, checkRestrictions, allowRestrictions, price, discountPrice, perMinute, preAuthorizationAmount, hidePrice, timeCharge, activationMethod, nayaxMachineId, backgroundColor, textColor, gradientTopColor, gradientBottomColor, applyDiscount, variablePricing, hasExtras, vehicleRequired, posType, barcodeType, barcodePercentWidth, check_out_of_service, apply_sales_tax, sales_tax_amount, raincheckEnabled, lightShowControl, programImageUrl);
                programs.add(item);
            }
            else if(allowRestrictions.equals("Y")) {
                CarWashProgramItem item = new CarWashProgramItem(programId, programName, programDescription, checkRestrictions, allowRestrictions, price, discountPrice, perMinute, preAuthorizationAmount, hidePrice, timeCharge, activationMethod, nayaxMachineId, backgroundColor, textColor, gradientTopColor, gradientBottomColor, applyDiscount, variablePricing, hasExtras, vehicleRequired, posType, barcodeType, barcodePercentWidth, check_out_of_service, apply_sales_tax, sales_tax_amount, raincheckEnabled, lightShowControl, programImageUrl);
                programs.add(item);
            }
        }

        // Picks a Context for the adapter in order of preference: the attached host, then the
        // fragment's activity, then the AppManager instance, which is usable as a Context here.
        // The response can arrive after onDetach has nulled the field.
        Context applicationContext;
        if(context != null) {
            applicationContext = context;
        }
        else if(getActivity() == null) {
            applicationContext = AppManager.getInstance();
        }
        else {
            applicationContext = getActivity();
        }

        // Each row uses the gradient row layout. The adapter keeps a reference to the same
        // programs list that was just refilled.
        CarWashProgramItemArrayAdapter adapter = new CarWashProgramItemArrayAdapter(applicationContext, R.layout.list_row_car_wash_program_item_gradient, programs);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // Only the empty case is handled here. When programs exist, the success listener has
        // already shown the list and hidden the message. With restrictions set and no program
        // allowing them, this shows "No Programs Available".
        if(programs.isEmpty()) {
            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("No Programs Available");
        }

        // The notice appears only when filtering removed something. For example, if five programs
        // come back with the flag "Y" and three allow restrictions, then 5 != 3 and the notice is
        // shown. If all five allow them, it stays hidden.
        int restrictionsVisibility = View.GONE;
        if(hasRestrictions != null && hasRestrictions.equals("Y") && jsonCarWashPrograms.length() != programs.size()) {
            restrictionsVisibility = View.VISIBLE;
        }
        restrictionsMessage.setVisibility(restrictionsVisibility);
    }

    /**
     * Puts the screen into its loading state and queues an uncached GET on AppManager's shared
     * Volley queue. The request carries the app, location, service and user email, with the access
     * token in a header. Results arrive on the listeners below, which Volley calls on the main
     * thread.
     */
    private void getCarWashPrograms(final String selectedServiceId) {
        Log.i("INFO", "Get Car Wash Programs... Selected Service ID [" + selectedServiceId + "]");

        // The list and restrictions notice stay hidden until a response arrives. Only the loading
        // text is visible meanwhile.
        listView.setVisibility(View.GONE);
        restrictionsMessage.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        // The location ID and user email are read from the app's private shared preferences.
        // Either one defaults to an empty string when it has never been saved.
        SharedPreferences mPrefs = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String locationId = mPrefs.getString("com.syvator.SyvaTor.KEY_LOCATION_ID", "");
        String userEmail = mPrefs.getString("com.syvator.SyvaTor.KEY_USER_EMAIL_ADDRESS", "");

        // Only the email is passed through Uri.encode. The other query values are appended as they
        // are.
        String url = "https://www.service-host.example/ws/mobile/getcarwashprogramspurchase.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + locationId + "&serviceid=" + selectedServiceId + "&email=" + Uri.encode(userEmail);

        Response.Listener<JSONArray> responseListener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.i("INFO", "Web Service Response (Get Car Wash Programs) = [" + response.toString() + "]");

                // Stored before refreshCarWashPrograms runs, because that method reads the field
                // rather than taking the array as a parameter.
                jsonCarWashPrograms = response;

                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);
                refreshCarWashPrograms();
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Programs)... Error Message [" + error.getMessage() + "]");
                // The list stays hidden and the loading message is replaced by this error text.
                // There is no automatic retry.
                infoMessage.setText("Error Retrieving\nCar Wash Programs");
            }
        };

        // The anonymous subclass overrides getHeaders to send the access token from AppManager
        // with the GET. The null request body fits a GET request.
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, url, null, responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        // Caching is turned off so each visit fetches the current program list.
        request.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(request);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Builds one row per CarWashProgramItem. A row shows either the program image or name, price,
     * discount and description on a colored background. A click routes to the next fragment.
     * Because it is an inner class, getActivity and getArguments here are the enclosing
     * fragment's.
     */
    public class CarWashProgramItemArrayAdapter extends ArrayAdapter<CarWashProgramItem> {

        private final Context context;
        private final List<CarWashProgramItem> values;
        private final int resourceId;

        public CarWashProgramItemArrayAdapter(Context context, int resourceId, List<CarWashProgramItem> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        /**
         * Inflates a new row from resourceId on every call. It fills either the image part or the
         * text part, then attaches the click handler.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // The same three-step fallback as in refreshCarWashPrograms, except that the first
            // choice is the adapter's own stored context.
            Context applicationContext;
            if(context != null) {
                applicationContext = context;
            }
            else if(getActivity() == null) {
                applicationContext = AppManager.getInstance();
            }
            else {
                applicationContext = getActivity();
            }

            final LayoutInflater inflater = (LayoutInflater) applicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View rowView = inflater.inflate(resourceId, parent, false);

            final CarWashProgramItem item = values.get(position);

            final String sProgramId = item.getProgramId();
            final String sProgramName = item.getProgramName();
            String program_description = item.getProgramDescription();
            final String check_restrictions = item.getCheckRestrictions();
            final String allow_restrictions = item.getAllowRestrictions();
            final String sPrice = item.getPrice();
            final String sDiscountPrice = item.getDiscountPrice();
            final String per_minute = item.getPerMinute();
            final String preAuthorizationAmount = item.getPreAuthorizationAmount();
            final String hide_price = item.getHidePrice();
            final String sTimeCharge = item.getTimeCharge();
            final String sActivationMethod = item.getActivationMethod();
            final String sNayaxMachineId = item.getNayaxMachineId();
            String background_color = item.getBackgroundColor();
            String text_color = item.getTextColor();
            String gradient_top_color = item.getGradientTopColor();
            String gradient_bottom_color = item.getGradientBottomColor();
            final String apply_discount = item.getApplyDiscount();
            final String variable_pricing = item.getVariablePricing();
            final String hasExtras = item.getHasExtras();
            final String vehicleRequired = item.getVehicleRequired();
            final String posType = item.getPosType();
            final String barcodeType = item.getBarcodeType();
            final String barcodePercentWidth = item.getBarcodePercentWidth();
            final String check_out_of_service = item.getCheckOutOfService();
            final String apply_sales_tax = item.getApplySalesTax();
            final String sales_tax_amount = item.getSalesTaxAmount();
            final String rainCheckEnabled = item.getRainCheckEnabled();
            final String lightShowControl = item.getLightShowControl();
            final String programImageUrl = item.getProgramImageUrl();

            Log.i("INFO", "Created Car Wash Program Item Row... Program ID [" + sProgramId + "], Program Name [" + sProgramName + "], Check Restrictions [" + check_restrictions + "], Allow Restrictions [" + allow_restrictions + "], Price [" + sPrice + "], Activation Method [" + sActivationMethod + "], Nayax ID [" + sNayaxMachineId + "], Has Extras [" + hasExtras + "]");

            // Defaults to white. The program's textColor replaces it only when it holds an "rgb"
            // string, not an empty string or the literal "null" that optString returns for a JSON
            // null.
            int textColor = Color.rgb(255,255,255);

            if(text_color != null && !"null".equals(text_color) && !text_color.isEmpty() && text_color.indexOf("rgb") >= 0) {
                textColor = AppManager.getInstance().getColorWithRGB(text_color);
            }

            RelativeLayout textLayout = (RelativeLayout)rowView.findViewById(R.id.container_car_wash_program_cell_text);
            ImageView imageView = (ImageView)rowView.findViewById(R.id.container_car_wash_program_cell_image);

            // A program image URL (any string containing "http") replaces the whole text layout.
            // Price, description and colored background are then skipped, and the row background
            // is made transparent.
            if(!programImageUrl.isEmpty() && programImageUrl.indexOf("http") >= 0) {
                imageView.setVisibility(View.VISIBLE);
                textLayout.setVisibility(View.GONE);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Picasso.with(context).load(programImageUrl).into(imageView);
                rowView.setBackground(new ColorDrawable(Color.TRANSPARENT));
            }
            else {
                imageView.setVisibility(View.GONE);
                textLayout.setVisibility(View.VISIBLE);

                TextView programNameTextView = (TextView) rowView.findViewById(R.id.text_car_wash_program_name);
                programNameTextView.setText(sProgramName);
                programNameTextView.setTextColor(textColor);

                String currencySymbol = AppManager.getInstance().getCurrencySymbol();

                // Shows the discount price only when applyDiscount is "Y" and the two price
                // strings differ. For example, with "$", price "10.00" and discount "8.00", this
                // gives "$8.00", which the next step trims to "$8".
                String programPrice;
                if (apply_discount.equals("Y") && !sPrice.equals(sDiscountPrice)) {
                    programPrice = currencySymbol + sDiscountPrice;
                } else {
                    programPrice = currencySymbol + sPrice;
                }
                // Removes ".00" wherever it appears, so whole amounts show without cents. "$12.50"
                // stays as it is.
                programPrice = programPrice.replace(".00", "");

                if (per_minute.equals("Y")) {
                    programPrice = programPrice + " / min";
                }

                TextView programPriceTextView = (TextView) rowView.findViewById(R.id.text_car_wash_program_price);
                // A hidden price or variable pricing blanks the text after the per-minute suffix
                // has been added, so neither the amount nor "/ min" is shown.
                if (hide_price.equals("Y") || variable_pricing.equals("Y")) {
                    programPrice = "";
                }
                programPriceTextView.setText(programPrice);
                programPriceTextView.setTextColor(textColor);

                String sDiscountDescription;

                // Built for every row but shown only under the same discount condition as the
                // price above. For example, with per-minute pricing, "8.00" and "10.00" give
                // "Discount Price $8 / min (Regular Price $10 / min)" after the ".00" trim.
                if (per_minute.equals("Y")) {
                    sDiscountDescription = "Discount Price " + currencySymbol + sDiscountPrice + " / min (Regular Price " + currencySymbol + sPrice + " / min)";
                } else {
                    sDiscountDescription = "Discount Price " + currencySymbol + sDiscountPrice + " (Regular Price " + currencySymbol + sPrice + ")";
                }

                sDiscountDescription = sDiscountDescription.replace(".00", "");

                int discountVisibility;
                if (apply_discount.equals("Y") && !sPrice.equals(sDiscountPrice)) {
                    discountVisibility = View.VISIBLE;
                } else {
                    discountVisibility = View.GONE;
                }

                TextView discountDescriptionTextView = (TextView) rowView.findViewById(R.id.text_car_wash_discount_description);
                discountDescriptionTextView.setVisibility(discountVisibility);
                discountDescriptionTextView.setText(sDiscountDescription);

                TextView programDescriptionTextView = (TextView) rowView.findViewById(R.id.text_car_wash_program_description);
                programDescriptionTextView.setText(program_description);
                programDescriptionTextView.setTextColor(textColor);

                Drawable background;
                GradientDrawable shape;

                // The membership button color from the global styles is only a fallback for rows
                // that have neither a gradient nor a background color of their own.
                JSONObject styles = AppManager.getInstance().appContent.optJSONObject("styles");
                String car_wash_membership_button_color = styles.optString("carWashMembershipButtonColor");

                boolean useGradient = false;
                boolean useBackgroundColor = false;
                boolean useMembershipButtonColor = false;

                // A gradient needs both the top and the bottom color
                if (gradient_top_color != null && !"null".equals(gradient_top_color) && !gradient_top_color.isEmpty() && gradient_top_color.indexOf("rgb") >= 0
                        && gradient_bottom_color != null && !"null".equals(gradient_bottom_color) && !gradient_bottom_color.isEmpty() && gradient_bottom_color.indexOf("rgb") >= 0) {
                    useGradient = true;
                }

                if (background_color != null && !"null".equals(background_color) && !background_color.isEmpty() && background_color.indexOf("rgb") >= 0) {
                    useBackgroundColor = true;
                }

                if (car_wash_membership_button_color != null && !"null".equals(car_wash_membership_button_color) && !car_wash_membership_button_color.isEmpty() && car_wash_membership_button_color.indexOf("rgb") >= 0) {
                    useMembershipButtonColor = true;
                }

                // Background precedence is the two-color top-to-bottom gradient, then the
                // program's own color, then the styles button color. Each of these is a rectangle
                // with 8dp rounded corners. If none applies, the row uses the drawable resource.
                if (useGradient) {
                    int topColor = AppManager.getInstance().getColorWithRGB(gradient_top_color);
                    int bottomColor = AppManager.getInstance().getColorWithRGB(gradient_bottom_color);
                    int[] colorArray = {topColor, bottomColor};
                    background = shape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colorArray);
                    shape.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                    shape.setShape(GradientDrawable.RECTANGLE);
                } else if (useBackgroundColor) {
                    int color = AppManager.getInstance().getColorWithRGB(background_color);
                    background = shape = new GradientDrawable();
                    shape.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                    shape.setShape(GradientDrawable.RECTANGLE);
                    shape.setColor(color);
                } else if (useMembershipButtonColor) {
                    int color = AppManager.getInstance().getColorWithRGB(car_wash_membership_button_color);
                    background = shape = new GradientDrawable();
                    shape.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                    shape.setShape(GradientDrawable.RECTANGLE);
                    shape.setColor(color);
                } else {
                    // In this inner class, getContext resolves to ArrayAdapter's getContext, so
                    // the drawable is loaded through the adapter's context.
                    background = ContextCompat.getDrawable(getContext(), R.drawable.background_car_wash_membership_list_item);
                }

                rowView.setBackground(background);
            }

            // Every value used here was copied into final locals above, so the handler does not
            // depend on the item list when it runs.
            rowView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.i("INFO", "Selected Program... ID [" + sProgramId + "]");

                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    // The selection is written into the argument map read from this fragment's
                    // arguments, and the whole map is passed to displayFragment. Later screens
                    // therefore receive both the earlier keys, such as the service ID, and the
                    // program keys added here.
                    HashMap<String,Object> parameterMap = (HashMap<String,Object>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

                    parameterMap.put("com.syvator.SyvaTor.KEY_SELECTED_PROGRAM_ID", sProgramId);
                    parameterMap.put("com.syvator.SyvaTor.KEY_SELECTED_PROGRAM_NAME", sProgramName);
                    parameterMap.put("com.syvator.SyvaTor.KEY_SELECTED_PROGRAM_PRICE", sPrice);
                    parameterMap.put("com.syvator.SyvaTor.KEY_DISCOUNT_PRICE", sDiscountPrice);
                    parameterMap.put("com.syvator.SyvaTor.KEY_SELECTED_PROGRAM_PER_MINUTE", per_minute);
                    parameterMap.put("com.syvator.SyvaTor.KEY_PRE_AUTHORIZATION_AMOUNT", preAuthorizationAmount);
                    parameterMap.put("com.syvator.SyvaTor.KEY_HIDE_PRICE", hide_price);
                    parameterMap.put("com.syvator.SyvaTor.KEY_TIME_CHARGE", sTimeCharge);
                    parameterMap.put("com.syvator.SyvaTor.KEY_ACTIVATION_METHOD", sActivationMethod);
                    parameterMap.put("com.syvator.SyvaTor.KEY_NAYAX_MACHINE_ID", sNayaxMachineId);
                    parameterMap.put("com.syvator.SyvaTor.KEY_APPLY_DISCOUNT", apply_discount);
                    parameterMap.put("com.syvator.SyvaTor.KEY_VARIABLE_PRICING", variable_pricing);
                    parameterMap.put("com.syvator.SyvaTor.KEY_VEHICLE_REQUIRED", vehicleRequired);
                    parameterMap.put("com.syvator.SyvaTor.KEY_POS_TYPE", posType);
                    parameterMap.put("com.syvator.SyvaTor.KEY_BARCODE_TYPE", barcodeType);
                    parameterMap.put("com.syvator.SyvaTor.KEY_BARCODE_PERCENT_WIDTH", barcodePercentWidth);
                    parameterMap.put("com.syvator.SyvaTor.KEY_CHECK_OUT_OF_SERVICE", check_out_of_service);
                    parameterMap.put("com.syvator.SyvaTor.KEY_APPLY_SALES_TAX", apply_sales_tax);
                    parameterMap.put("com.syvator.SyvaTor.KEY_SALES_TAX_AMOUNT", sales_tax_amount);
                    parameterMap.put("com.syvator.SyvaTor.KEY_RAIN_CHECK_ENABLED", rainCheckEnabled);

                    // Checked in order, and the first match wins: extras, then light shows, then
                    // an optional check-in screen, then payment. A program with both hasExtras and
                    // lightShowControl set to "Y" goes to extras.
                    if (hasExtras.equals("Y")) {
                        ((TabsActivity) getActivity()).displayFragment("CarWashServicesSelectExtras", "", false, parameterMap);
                    } else if (lightShowControl.equals("Y")) {
                        ((TabsActivity) getActivity()).displayFragment("CarWashServicesLightShows", "", false, parameterMap);
                    } else {
                        // The check-in screen is used only when the global styles set
                        // "singleWashCheckInAfterMenu" to "Y". Otherwise the tap goes straight to
                        // payment.
                        String checkInAfterMenu = AppManager.getInstance().appContent.optJSONObject("styles").optString("singleWashCheckInAfterMenu");
                        if (!checkInAfterMenu.isEmpty() && checkInAfterMenu.equals("Y")) {
                            ((TabsActivity) getActivity()).displayFragment("CarWashServicesCheckIn", "", false, parameterMap);
                        } else {
                            // The default payment fragment name. It is replaced when
                            // Constants.PAYMENT_PROCESSOR matches either of the two other
                            // processor constants checked below.
                            String paymentFragment = "CarWashServicesPaymentStripe";

                            if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.REALEX) {
                                paymentFragment = "CarWashServicesPaymentRealex";
                            }
                            if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.MONERIS) {
                                paymentFragment = "CarWashServicesPaymentMoneris";
                            }

                            ((TabsActivity) getActivity()).displayFragment(paymentFragment, "", false, parameterMap);
                        }
                    }
                }
            });

            return rowView;
        }
    }

    /**
     * Holds one program's fields exactly as optString read them from the response: all strings,
     * with flags as "Y"/"N" text and prices as decimal text. It only stores and returns them. The
     * adapter interprets the values.
     */
    public class CarWashProgramItem {

        private String programId;
        private String programName;
        private String programDescription;
        private String checkRestrictions;
        private String allowRestrictions;
        private String price;
        private String discountPrice;
        private String perMinute;
        private String preAuthorizationAmount;
        private String hidePrice;
        private String timeCharge;
        private String activationMethod;
        private String nayaxMachineId;
        private String backgroundColor;
        private String textColor;
        private String gradientTopColor;
        private String gradientBottomColor;
        private String applyDiscount;
        private String variablePricing;
        private String hasExtras;
        private String vehicleRequired;
        private String posType;
        private String barcodeType;
        private String barcodePercentWidth;
        private String checkOutOfService;
        private String applySalesTax;
        private String salesTaxAmount;
        private String rainCheckEnabled;
        private String lightShowControl;
        private String programImageUrl;

        /**
         * Arguments are positional and all of type String, so a caller must pass them in the
         * declared order. Swapping two of them compiles but silently mixes up fields.
         */
        public CarWashProgramItem(String sProgramId, String sProgramName, String sProgramDescription, String sCheckRestrictions, String sAllowRestrictions, String sPrice, String sDiscountPrice, String sPerMinute, String sPreAuthorizationAmount, String sHidePrice, String sTimeCharge, String sActivationMethod, String sNayaxMachineId, String sBackgroundColor, String sTextColor, String sGradientTopColor, String sGradientBottomColor, String sApplyDiscount, String sVariablePricing, String sHasExtras, String sVehicleRequired, String sPosType, String sBarcodeType, String sBarcodePercentWidth, String sCheckOutOfService, String sApplySalesTax, String sSalesTaxAmount, String sRainCheckEnabled, String sLightShowControl, String sProgramImageUrl) {

            programId = sProgramId;
            programName = sProgramName;
            programDescription = sProgramDescription;
            checkRestrictions = sCheckRestrictions;
            allowRestrictions = sAllowRestrictions;
            price = sPrice;
            discountPrice = sDiscountPrice;
            perMinute = sPerMinute;
            preAuthorizationAmount = sPreAuthorizationAmount;
            hidePrice = sHidePrice;
            timeCharge = sTimeCharge;
            activationMethod = sActivationMethod;
            nayaxMachineId = sNayaxMachineId;
            backgroundColor = sBackgroundColor;
            textColor = sTextColor;
            gradientTopColor = sGradientTopColor;
            gradientBottomColor = sGradientBottomColor;
            applyDiscount = sApplyDiscount;
            variablePricing = sVariablePricing;
            hasExtras = sHasExtras;
            vehicleRequired = sVehicleRequired;
            posType = sPosType;
            barcodeType = sBarcodeType;
            barcodePercentWidth = sBarcodePercentWidth;
            checkOutOfService = sCheckOutOfService;
            applySalesTax = sApplySalesTax;
            salesTaxAmount = sSalesTaxAmount;
            rainCheckEnabled = sRainCheckEnabled;
            lightShowControl = sLightShowControl;
            programImageUrl = sProgramImageUrl;
        }

        public String getProgramId() { return programId; }

        public String getProgramName() { return programName; }

        public String getProgramDescription() { return programDescription; }

        public String getCheckRestrictions() {
            return checkRestrictions;
        }

        public String getAllowRestrictions() {
            return allowRestrictions;
        }

        public String getPrice() {
            return price;
        }

        public String getDiscountPrice() {
            return discountPrice;
        }

        public String getPerMinute() {
            return perMinute;
        }

        public String getPreAuthorizationAmount() {
            return preAuthorizationAmount;
        }

        public String getHidePrice() {
            return hidePrice;
        }

        public String getTimeCharge() {
            return timeCharge;
        }

        public String getActivationMethod() {
            return activationMethod;
        }

        public String getNayaxMachineId() {
            return nayaxMachineId;
        }

        public String getBackgroundColor() {
            return backgroundColor;
        }

        public String getTextColor() {
            return textColor;
        }

        public String getGradientTopColor() {
            return gradientTopColor;
        }

        public String getGradientBottomColor() {
            return gradientBottomColor;
        }

        public String getApplyDiscount() {
            return applyDiscount;
        }

        public String getVariablePricing() {
            return variablePricing;
        }

        public String getHasExtras() {
            return hasExtras;
        }

        public String getVehicleRequired() {
            return vehicleRequired;
        }

        public String getPosType() { return posType; }

        public String getBarcodeType() { return barcodeType; }

        public String getBarcodePercentWidth() { return barcodePercentWidth; }

        public String getCheckOutOfService() {
            return checkOutOfService;
        }

        public String getApplySalesTax() { return applySalesTax; }

        public String getSalesTaxAmount() { return salesTaxAmount; }

        public String getRainCheckEnabled() { return rainCheckEnabled; }

        public String getLightShowControl() { return lightShowControl; }

        public String getProgramImageUrl() { return programImageUrl; }
    }
}
