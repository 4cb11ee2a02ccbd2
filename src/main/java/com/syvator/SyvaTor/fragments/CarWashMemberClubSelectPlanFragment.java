package com.syvator.SyvaTor.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CarWashMemberClubSelectPlanFragment extends Fragment
{
    // Initialize the State of the Fragment
    Context context = null;
    MembershipPlanArrayAdapter membershipPlanArrayAdapter;
    ArrayList<MembershipPlan> membershipPlans = new ArrayList<>();

    // Selected Plan Info
    String selectedPlanId = null;
    String selectedPlanName = null;
    String selectedPlanMonthlyPrice = null;
    String selectedPlanBillingFrequency = null;
    String selectedPlanApplySalesTax = null;

    // Define the UI Elements
    Button continueButton;
    FrameLayout frameLayout;
    TextView infoMessage;
    JSONArray jsonCarWashMembershipPlans;
    ListView listView;


    /**
     * Both onAttach overloads store the context. Depending on the platform level, only one of them
     * may be called, so each routes to the same helper.
     */
    public void onAttach(Context context)
    {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubSelectPlanFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubSelectPlanFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context)
    {
        this.context = context;
    }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubSelectPlanFragment onCreate...");
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashMemberClubSelectPlanFragment onCreateView...");

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_car_wash_member_club_select_plan, container, false);
    }

    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashMemberClubSelectPlanFragment onViewCreated...");

        // Get the Parameters Map Passed to the Fragment
        final HashMap parametersMap = (HashMap)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        // Set the Background Image of the View
        final String backgroundImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageUrl", null);
        // This ImageView is never added to the layout. It serves only as a Picasso target, and its
        // loaded drawable is copied onto the container background.
        final ImageView backgroundImage = new ImageView(view.getContext());
        frameLayout = (FrameLayout)view.findViewById(R.id.fragment_car_wash_member_club_select_plan_container);
        Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback()
        {
            @Override
            public void onSuccess()
            {
                Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                // Set the Background Image
                frameLayout.setBackground(backgroundImage.getDrawable());
            }

            @Override
            public void onError()
            {
                Log.i("INFO", "Failed to Load Background Image with Picasso...");
            }
        });

        // Define the Back Button ImageView and Handle Click Events
        ImageView backButton = (ImageView)view.findViewById(R.id.img_car_wash_member_club_select_plan_back_button);
        backButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                Log.i("INFO", "Pressed BACK");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // With more than one plan group, Back returns to the group picker and keeps the
                // same map. With a single group there is no picker, so Back goes to the fragment
                // whose id was stored in the map under the previous-fragment key, and passes no
                // map.
                if(Integer.valueOf(AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("planGroupCount")) > 1)
                {
                    // Display the Previous Fragment
                    ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubSelectPlanGroup", "", false, parametersMap);
                }
                else
                {
                    // Get the Previous Fragment ID
                    String previousFragmentId = (String)parametersMap.get("com.syvator.SyvaTor.KEY_PREVIOUS_FRAGMENT_ID");

                    // Display the Previous Fragment
                    ((TabsActivity)getActivity()).displayFragment(previousFragmentId, "", false, null);
                }
            }
        });

        // Load the Info Message
        infoMessage = (TextView)view.findViewById(R.id.text_car_wash_member_club_info_message);

        // Get the Membership Plans by Invoking the Web Service
        listView = (ListView)view.findViewById(R.id.listview_membership_plans);
        // The request is started before the Continue button is looked up. Its response arrives
        // later through the request queue, by which time continueButton has been assigned for
        // refreshMembershipPlans.
        getCarWashMemberPlans();


        // Define the Continue Button and Handle Click Events
        continueButton = (Button)view.findViewById(R.id.button_select_plan_continue);
        // Continue stays disabled until a row is tapped, because refreshMembershipPlans enables it
        // only once selectedPlanId is non-null. That keeps the selected-plan values written below
        // from being the initial nulls.
        continueButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                Log.i("INFO", "Pressed CONTINUE!");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Add the Selected Plan Info Parameters to the Parameters Map
                parametersMap.put("com.syvator.SyvaTor.KEY_SELECTED_PLAN_ID", selectedPlanId);
                // All five selection fields are written together by the row click handler, so they
                // always describe the same plan.
                parametersMap.put("com.syvator.SyvaTor.KEY_SELECTED_PLAN_NAME", selectedPlanName);
                parametersMap.put("com.syvator.SyvaTor.KEY_SELECTED_PLAN_MONTHLY_PRICE", selectedPlanMonthlyPrice);
                parametersMap.put("com.syvator.SyvaTor.KEY_SELECTED_PLAN_BILLING_FREQUENCY", selectedPlanBillingFrequency);
                parametersMap.put("com.syvator.SyvaTor.KEY_SELECTED_PLAN_APPLY_SALES_TAX", selectedPlanApplySalesTax);

                // Display the Membership Club Add Billing Fragment (Stripe Version)
                ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubAddBillingStripe", "", true, parametersMap);


            }
        });

        // Define and Set the Title of the Fragment
        TextView fragmentTitle = (TextView)view.findViewById(R.id.top_toolbar_car_wash_member_club_select_plan_title);
        fragmentTitle.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_SELECT_PLAN_FRAGMENT_TITLE"));
        continueButton.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_SELECT_PLAN_FRAGMENT_CONTINUE"));


    }

    public void onStart()
    {
        Log.i("INFO", "Inside CarWashMemberClubSelectPlanFragment onStart...");

        super.onStart();
    }

    public void onStop()
    {
        Log.i("INFO", "Inside CarWashMemberClubSelectPlanFragment onStop...");

        super.onStop();
    }

    /**
     * The context is cleared once the fragment leaves its activity. The adapter's getView falls
     * back to the activity or the application when its own context is null.
     */
    public void onDetach()
    {
        Log.i("INFO", "Inside CarWashMemberClubSelectPlanFragment onDetach...");

        super.onDetach();

        // Nullify the Context
        context = null;
    }

    /**
     * Rebuilds the plan list from the last web service response and rebinds it to the list view.
     * The scroll position is kept, and the empty message is shown when the response had no plans.
     */
    private void loadMembershipPlans()
    {
        Log.i("INFO", "Load Membership Plans...");

        // Clear the List of Membership Plans
        membershipPlans.clear();

        // Plans keep the order of the response array. That order is the display order, and it is
        // also the position used by getView.
        for(int i = 0; i < jsonCarWashMembershipPlans.length(); i++)
        {
            JSONObject jsonPlan = jsonCarWashMembershipPlans.optJSONObject(i);
            String planId = jsonPlan.optString("planId");
            String planName = jsonPlan.optString("planName");
            String planMonthlyPrice = jsonPlan.optString("planMonthlyPrice");
            String planDescription = jsonPlan.optString("planDescription");
            String gradientTopColor = jsonPlan.optString("gradientTopColor");
            String gradientBottomColor = jsonPlan.optString("gradientBottomColor");
            String textColor = jsonPlan.optString("textColor");
            String applySalesTax = jsonPlan.optString("applySalesTax");
            String frequency = jsonPlan.optString("frequency");
            String imageUrl = jsonPlan.optString("imageUrl");

            // Add the Membership to the Membership Plan List
            membershipPlans.add(new MembershipPlan(planId, planName, planMonthlyPrice, planDescription, gradientTopColor, gradientBottomColor, textColor, applySalesTax, frequency, imageUrl));
        }

        // Save the Scroll Position of the List View
        int index = listView.getFirstVisiblePosition();
        // The scroll offset is measured from the first visible child. Example: if the first
        // visible row's top is at -40px and the list's top padding is 10px, top is -50, and the
        // row is restored 50px above the padded edge. With no children the offset is 0.
        View v = listView.getChildAt(0);
        int top = (v == null) ? 0 : (v.getTop() - listView.getPaddingTop());

        // Create the Membership Plan List Adapter and Initialize the List View
        membershipPlanArrayAdapter = new MembershipPlanArrayAdapter(context, R.layout.list_row_car_wash_membership_plan_gradient, membershipPlans);
        // A new adapter is created on every load. Setting it resets the scroll position, which is
        // why the index and offset are captured before it and restored after it.
        listView.setAdapter(membershipPlanArrayAdapter);
        membershipPlanArrayAdapter.notifyDataSetChanged();

        // Restore the Scroll Position
        listView.setSelectionFromTop(index, top);

        // Check if There are any Membership Plans and Display the Info Message If Needed
        if(membershipPlans.isEmpty() == true)
        {
            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("No Plans Available");
        }

        // Refresh the Membership Plans
        refreshMembershipPlans();
    }

    /**
     * Redraws the rows so the selection border follows selectedPlanId, then enables or disables
     * Continue and picks its background to match.
     */
    private void refreshMembershipPlans()
    {
        Log.i("INFO", "Refresh Membership Plans...");

        // Notify the Adapter Data Change Set
        membershipPlanArrayAdapter.notifyDataSetChanged();

        // Check if a Plan is Selected
        boolean planIsSelected = false;
        if(selectedPlanId != null)
        {
            planIsSelected = true;
        }

        // Set the Disabled Button Background as the Default
        Drawable buttonBackground = null;
        // The getDrawable overload that takes a Theme exists only from Lollipop (API 21), so older
        // devices use the single-argument form.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
        }
        else
        {
            buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        }

        // Set the Button Background based on Whether a Plan Has Been Selected
        if(planIsSelected == true)
        {
            // Set the Enabled Button Background
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            {
                buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
            }
            else
            {
                buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            }

            // Check the Button Enabled Gradient Colors from the Styles
            String buttonEnabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
            String buttonEnabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

            // Validate the Colors
            boolean validButtonEnabledBackgroundColorTopLeft = false;
            boolean validButtonEnabledBackgroundColorBottomRight = false;
            // A style color counts only if it is non-empty, is not the literal text "null", and
            // contains "rgb". optString gives "" for a missing key and "null" for a JSON null, so
            // both cases fall back to the drawable resource.
            if(buttonEnabledBackgroundColorTopLeft != null && "null".equals(buttonEnabledBackgroundColorTopLeft) == false && buttonEnabledBackgroundColorTopLeft.isEmpty() == false && buttonEnabledBackgroundColorTopLeft.indexOf("rgb") >= 0)
            {
                validButtonEnabledBackgroundColorTopLeft = true;
            }
            if(buttonEnabledBackgroundColorBottomRight != null && "null".equals(buttonEnabledBackgroundColorBottomRight) == false && buttonEnabledBackgroundColorBottomRight.isEmpty() == false && buttonEnabledBackgroundColorBottomRight.indexOf("rgb") >= 0)
            {
                validButtonEnabledBackgroundColorBottomRight = true;
            }

            // Check if Valid Button Enabled Gradient Colors Have Been Specified and Build the Button Layout Drawable Gradient Background
            if(validButtonEnabledBackgroundColorTopLeft == true && validButtonEnabledBackgroundColorBottomRight == true)
            {
                // Button Enabled Gradient Colors
                int topLeftColor = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft);
                int bottomRightColor = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight);

                // Create the Gradient Drawable
                buttonBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{topLeftColor, bottomRightColor});
                ((GradientDrawable)buttonBackground).setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                ((GradientDrawable)buttonBackground).setShape(GradientDrawable.RECTANGLE);
            }
        }

        // Set the Continue Button Enabled Status and Background Drawable
        continueButton.setEnabled(planIsSelected);
        continueButton.setBackground(buttonBackground);
    }

    private void getCarWashMemberPlans()
    {
        Log.i("INFO", "Get Car Wash Membership Plans...");

        // Show the Info Message and Set the Text to Loading
        listView.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        // Get the Selected Location ID and Email Address from the Device Shared Preferences
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // A missing location or email is sent as an empty string, not as null.
        String locationId = sharedPreferences.getString("com.syvator.SyvaTor.KEY_LOCATION_ID", "");
        String emailAddress = sharedPreferences.getString("com.syvator.SyvaTor.KEY_USER_EMAIL_ADDRESS", "");

        // Get the Parameters Map Passed to the Fragment
        HashMap parametersMap = (HashMap)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String discountedPlans = (String)parametersMap.get("com.syvator.SyvaTor.KEY_DISCOUNTED_PLANS");
        String groupId = (String)parametersMap.get("com.syvator.SyvaTor.KEY_SELECTED_PLAN_GROUP_ID");

        // Prepare the URL Variables
        String url = "https://api.carwash.example/ws/mobile/getcarwashmemberplans.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + locationId + "&email=" + Uri.encode(emailAddress) + "&discount=" + discountedPlans + "&groupid=" + groupId;

        // Make the Volley Request for the Car Wash Membership Program Plans
        Response.Listener<JSONArray> responseListener = new Response.Listener<JSONArray>()
        {
            @Override
            public void onResponse(JSONArray response)
            {
                Log.i("INFO", "Web Service Response (Get Car Wash Membership Plans) = [" + response.toString() + "]");

                // Ignore the Response if the Fragment is no Longer Attached
                if(context == null)
                {
                    return;
                }

                // The response is stored before loadMembershipPlans runs, because that method
                // reads this field rather than taking a parameter.
                jsonCarWashMembershipPlans = response;

                // Show the Car Wash Membership Services Container
                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);

                // Load the Membership Plans
                loadMembershipPlans();
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Membership Plans)... Error Message [" + error.getMessage() + "]");

                // Display the Error Message
                infoMessage.setText("Error Retrieving\nCar Wash Services");
            }
        };

        // Create the JsonArrayRequest to the Web Service Endpoint
        JsonArrayRequest jsonObjectRequest = new JsonArrayRequest(Request.Method.GET, url, null, responseListener, errorListener)
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                HashMap<String, String> headers = new HashMap<String, String>();
                // The access token is read again each time headers are built, so every request
                // sends the current value.
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        // Set the Request to Not be Cached
        jsonObjectRequest.setShouldCache(false);

        // Add the Request to the Request Queue
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }




    /**
     * Builds one row per plan. A row shows either a plan image with a rounded border, or text on a
     * gradient or solid background. The selected plan gets a thicker stroke.
     */
    public class MembershipPlanArrayAdapter extends ArrayAdapter<MembershipPlan>
    {
        private final Context context;
        private final int resourceId;
        private final List<MembershipPlan> values;
        public MembershipPlanArrayAdapter(Context context, int resourceId, List<MembershipPlan> values)
        {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            // Set the Context
            Context tContext = context;
            // Context choice for inflation: the adapter's own context if set, otherwise the
            // hosting activity, otherwise the application instance.
            if(context == null)
            {
                if(getActivity() == null)
                {
                    tContext = AppManager.getInstance();
                }
                else
                {
                    tContext = getActivity();
                }
            }

            // Get the Layout Inflater
            LayoutInflater inflater = (LayoutInflater)tContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflate the Membership Plan List Item View
            View rowView = inflater.inflate(resourceId, parent, false);

            // Get the Membership Plan Object and Properties
            final MembershipPlan membershipPlan = values.get(position);
            final String planId = membershipPlan.getPlanId();
            final String planName = membershipPlan.getPlanName();
            final String planMonthlyPrice = membershipPlan.getPlanMonthlyPrice();
            final String planDescription = membershipPlan.getPlanDescription();
            final String gradientTopColor = membershipPlan.getGradientTopColor();
            final String gradientBottomColor = membershipPlan.getGradientBottomColor();
            final String textColor = membershipPlan.getTextColor();
            final String applySalesTax = membershipPlan.getApplySalesTax();
            final String billingFrequency = membershipPlan.getFrequency();
            final String imageUrl = membershipPlan.getImageUrl();

            Log.i("INFO", "Created Car Wash Member Item Row... Plan ID [" + planId + "], Plan Name [" + planName + "]");

            // Check the Color Parameters and Assign Default Colors If Not Valid for Processing (White)
            int programTextColor = Color.rgb(255, 255, 255);
            if(textColor != null && "null".equals(textColor) == false && textColor.isEmpty() == false && textColor.indexOf("rgb") >= 0)
            {
                programTextColor = AppManager.getInstance().getColorWithRGB(textColor);
            }

            // Define the View Adapter Item for the Membership
            RelativeLayout carWashProgramCellText = (RelativeLayout)rowView.findViewById(R.id.container_car_wash_program_cell_text);
            ImageView carWashProgramCellImage = (ImageView)rowView.findViewById(R.id.container_car_wash_program_cell_image);

            // Check if Membership is Selected (Changes the Border Color and Width)
            boolean selected = false;
            // Selection is matched by plan id, so a refresh highlights whichever row has the
            // stored id.
            if(selectedPlanId != null && planId.equals(selectedPlanId) == true)
            {
                selected = true;
            }

            // Check if There is an Image URL for this Plan and Set the Membership Cell Row to an Image
            Drawable programCell = null;
            GradientDrawable programCellGradientDrawable = null;
            // A plan with an image URL containing "http" is shown as an image only. The text
            // container is hidden, and the background becomes a transparent rounded rectangle that
            // exists to carry the selection stroke.
            if(imageUrl.isEmpty() == false && imageUrl.indexOf("http") >= 0)
            {
                // Show the Membership Cell Image
                carWashProgramCellImage.setVisibility(View.VISIBLE);
                carWashProgramCellText.setVisibility(View.GONE);

                // Scale the Image and Load the Image with Picasso
                carWashProgramCellImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Picasso.with(context).load(imageUrl).into(carWashProgramCellImage);

                // Create the GradientDrawable as a Rectangle with Rounded Corners to Display a Border Around the Image
                programCellGradientDrawable = new GradientDrawable();
                programCell = programCellGradientDrawable;
                programCellGradientDrawable.setShape(GradientDrawable.RECTANGLE);
                programCellGradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                programCellGradientDrawable.setColor(Color.TRANSPARENT);
            }
            else
            {
                // Hide the Membership Cell Image
                carWashProgramCellImage.setVisibility(View.GONE);
                carWashProgramCellText.setVisibility(View.VISIBLE);

                // Get the Car Wash Membership Plan Name and Set the Text Color
                TextView carWashProgramNameTextView = (TextView)rowView.findViewById(R.id.text_car_wash_program_name);
                carWashProgramNameTextView.setText(planName);
                carWashProgramNameTextView.setTextColor(programTextColor);

                // Get the Currency Symbol
                String currencySymbol = AppManager.getInstance().getCurrencySymbol();

                // Add the Car Wash Membership Plan Price - Remove .00 if Exists for Clean Display
                TextView carWashProgramPriceTextView = (TextView)rowView.findViewById(R.id.text_car_wash_member_price);
                // Whole prices drop their cents for display. Example: "25.00" shows as "$25" and
                // "19.99" stays "$19.99". Every ".00" occurrence is replaced.
                carWashProgramPriceTextView.setText(currencySymbol + planMonthlyPrice.replace(".00", ""));
                carWashProgramPriceTextView.setTextColor(programTextColor);

                // Get the Car Wash Membership Plan Price Per and Set the Text Color
                TextView carWashProgramPerTextView = (TextView)rowView.findViewById(R.id.text_car_wash_member_per_month);
                carWashProgramPerTextView.setTextColor(programTextColor);

                // Set the Billing Frequency
                carWashProgramPerTextView.setText(billingFrequency);

                // Add the Car Wash Membership Plan Description and Set the Text Color
                TextView carWashProgramDescriptionTextView = (TextView)rowView.findViewById(R.id.text_car_wash_program_description);
                carWashProgramDescriptionTextView.setText(planDescription);
                carWashProgramDescriptionTextView.setTextColor(programTextColor);

                // Check the Color Parameters and Assign Default Colors
                boolean validGradientTopColor = false;
                boolean validGradientBottomColor = false;
                int gradientTopLeftColor = 0;
                int gradientBottomRightColor = 0;

                // Check the Car Wash Membership Service Top Left Gradient Color to Ensure a Valid Color Value was Set
                if(gradientTopColor != null && "null".equals(gradientTopColor) == false && gradientTopColor.isEmpty() == false && gradientTopColor.indexOf("rgb") >= 0)
                {
                    validGradientTopColor = true;
                }

                // Check the Car Wash Membership Service Bottom Right Gradient Color to Ensure a Valid Color Value was Set
                if(gradientBottomColor != null && "null".equals(gradientBottomColor) == false && gradientBottomColor.isEmpty() == false && gradientBottomColor.indexOf("rgb") >= 0)
                {
                    validGradientBottomColor = true;
                }

                // Get the Car Wash Membership Service Button Background Color from the Styles
                String buttonBackgroundColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");

                // Check if a Car Wash Membership Service Button Background Gradient Colors Have Been Specified (If Not, Use the Car Wash Membership Button Background Color from the Styles)
                int carWashMembershipButtonColor = 0;
                // Both plan gradient colors must be valid. Otherwise the style's single membership
                // button color is used, and if that is not valid either, the drawable resource is
                // used.
                if(validGradientTopColor == true && validGradientBottomColor == true)
                {
                    // Button Gradient Colors
                    gradientTopLeftColor = AppManager.getInstance().getColorWithRGB(gradientTopColor);
                    gradientBottomRightColor = AppManager.getInstance().getColorWithRGB(gradientBottomColor);

                    // Create the Gradient Drawable
                    programCellGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{gradientTopLeftColor, gradientBottomRightColor});
                    programCell = programCellGradientDrawable;
                    programCellGradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                    programCellGradientDrawable.setShape(GradientDrawable.RECTANGLE);
                }
                else
                {
                    if(buttonBackgroundColor.isEmpty() == false && buttonBackgroundColor.indexOf("rgb") >= 0)
                    {
                        carWashMembershipButtonColor = AppManager.getInstance().getColorWithRGB(buttonBackgroundColor);

                        // Build the Button Layout Drawable
                        programCellGradientDrawable = new GradientDrawable();
                        programCellGradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                        programCellGradientDrawable.setShape(GradientDrawable.RECTANGLE);
                        programCellGradientDrawable.setColor(carWashMembershipButtonColor);
                        programCell = programCellGradientDrawable;
                    }
                    else
                    {
                        // Build the Button Layout Drawable
                        programCellGradientDrawable = new GradientDrawable();
                        // The resource drawable is shown with programCellGradientDrawable layered
                        // over it, so the selection stroke set below is drawn on the row.
                        programCell = new LayerDrawable(new Drawable[]{ContextCompat.getDrawable(getContext(), R.drawable.background_car_wash_membership_list_item), programCellGradientDrawable});
                    }
                }
            }

            // Check if Membership is Selected (Changes the Border Color and Width)
            if(selected == true)
            {
                // The selection border defaults to black unless the styles give a color that
                // passes the usual check.
                int borderColor = Color.rgb(0, 0, 0);
                String washClubSelectedPlanBorderColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubSelectedPlanBorderColor");

                // Validate the Washclub Selected Plan Border Color
                if(washClubSelectedPlanBorderColor != null && "null".equals(washClubSelectedPlanBorderColor) == false && washClubSelectedPlanBorderColor.isEmpty() == false && washClubSelectedPlanBorderColor.indexOf("rgb") >= 0)
                {
                    // Set the Border Color to the Styles Color
                    borderColor = AppManager.getInstance().getColorWithRGB(washClubSelectedPlanBorderColor);
                }

                // The stroke is 5dp and goes on programCellGradientDrawable, which is the row
                // background, or its top layer over the resource drawable.
                programCellGradientDrawable.setStroke(AppManager.getInstance().getPixelValueFromDpValue(5), borderColor);
            }

            rowView.setBackground(programCell);

            // Add an Event Handler for Each Row Item Selection
            rowView.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    Log.i("INFO", "Selected Plan ID [" + planId + "]");

                    // Save the Plan Selection
                    selectedPlanId = planId;
                    selectedPlanName = planName;
                    selectedPlanMonthlyPrice = planMonthlyPrice;
                    selectedPlanApplySalesTax = applySalesTax;
                    selectedPlanBillingFrequency = billingFrequency;

                    // Refresh the Car Wash Membership Plans
                    refreshMembershipPlans();
                }
            });

            // Set The View Adapter Item Row
            return rowView;
        }
    }
    /**
     * Plain holder for one plan's fields. Every value is kept as the string read from the JSON.
     */
    public class MembershipPlan
    {
        private String planId;
        private String planName;
        private String planMonthlyPrice;
        private String planDescription;
        private String gradientTopColor;
        private String gradientBottomColor;
        private String textColor;
        private String applySalesTax;
        private String frequency;
        private String imageUrl;

        /**
         * Missing JSON keys reach here as empty strings, because loadMembershipPlans uses
         * optString.
         */
        public MembershipPlan(String planId, String planName, String planMonthlyPrice, String planDescription, String gradientTopColor, String gradientBottomColor, String textColor, String applySalesTax, String frequency, String imageUrl)
        {
            this.planId = planId;
            this.planName = planName;
            this.planMonthlyPrice = planMonthlyPrice;
            this.planDescription = planDescription;
            this.gradientTopColor = gradientTopColor;
            this.gradientBottomColor = gradientBottomColor;
            this.textColor = textColor;
            this.applySalesTax = applySalesTax;
            this.frequency = frequency;
            this.imageUrl = imageUrl;
        }

        public String getPlanId()
        {
            return planId;
        }
        public String getPlanName()
        {
            return planName;
        }
        public String getPlanMonthlyPrice()
        {
            return planMonthlyPrice;
        }
        public String getPlanDescription()
        {
            return planDescription;
        }
        public String getGradientTopColor()
        {
            return gradientTopColor;
        }
        public String getGradientBottomColor()
        {
            return gradientBottomColor;
        }
        public String getTextColor()
        {
            return textColor;
        }
        public String getApplySalesTax()
        {
            return applySalesTax;
        }
        public String getFrequency()
        {
            return frequency;
        }
        public String getImageUrl()
        {
            return imageUrl;
        }
    }
}
