/*
 * Shows the car wash membership plans the user can switch to and passes the chosen plan on to the
 * billing screen. onViewCreated reads vehicle details from the argument bundle's parameter map,
 * styles the screen from the app content "styles" object, wires the back, continue and cancel
 * buttons, and calls getCarWashMemberPlans. The Volley success listener stores the JSON array and
 * calls loadMembershipPlans, which builds MembershipPlan objects, installs a new adapter and calls
 * refreshMembershipPlans. Row taps set the selectedPlan* fields and call refreshMembershipPlans,
 * which redraws the rows and enables Continue only for a plan other than the current one.
 */
package com.syvator.SyvaTor.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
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
import com.syvator.SyvaTor.utilities.Constants;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CarWashMemberClubUpdatePlanFragment extends Fragment {
    /**
     * Set in onAttach and cleared in onDetach. The web service listener checks it for null so that
     * a response arriving after detach is dropped. It is also the context handed to each new
     * adapter.
     */
    Context context;

    /**
     * The list and the info message take turns. While loading, or after "No Plans Available", the
     * list is hidden and the message is shown. After a successful response, the list is shown and
     * the message is hidden.
     */
    ListView listView;
    TextView infoMessage;

    /**
     * This list is cleared and refilled by loadMembershipPlans. Each new adapter is built over
     * this same list object, so the rows always reflect its current contents.
     */
    ArrayList<MembershipPlan> membershipPlans = new ArrayList<>();
    MembershipPlanArrayAdapter membershipPlanArrayAdapter;
    /**
     * Holds the raw array from the latest successful response. The listener assigns it before
     * calling loadMembershipPlans, which reads it.
     */
    JSONArray jsonCarWashMembershipPlans;

    /**
     * The five selectedPlan* fields stay null until a row is tapped, and the row click listener
     * sets them together. refreshMembershipPlans and getView read selectedPlanId, and the Continue
     * handler copies all five into the parameter map. While selectedPlanId is null, the current
     * plan from the bundle is highlighted and Continue stays disabled.
     */
    String selectedPlanId = null;
    String selectedPlanName = null;
    String selectedPlanMonthlyPrice = null;
    String selectedPlanBillingFrequency = null;
    String selectedPlanApplySalesTax = null;

    /**
     * Kept as a field so the asynchronous Picasso callback can set its background after the image
     * arrives.
     */
    FrameLayout frameLayout;

    /**
     * A field because refreshMembershipPlans changes its enabled state and background outside
     * onViewCreated.
     */
    Button continueButton;

    /**
     * The framework's Context version of onAttach also calls the Activity version when the host is
     * an activity. Both can therefore run for one attach, and each stores the same context.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    /**
     * The single place both onAttach overloads store the host context.
     */
    private void onAttachToContext(Context activityContext) {
        context = activityContext;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onCreate...");
    }

    /**
     * attachToRoot is false because the framework adds the returned view to the container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_member_club_update_plan, container, false);
    }

    /**
     * Runs once per view creation. The arguments must hold a serializable HashMap under
     * "BUNDLE_PARAMETERS_MAP". The vehicle strings read here are captured by the cancel handler,
     * and the same map key is read again by later handlers.
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onViewCreated...");

        final Bundle bundle = getArguments();

        @SuppressWarnings("unchecked") final HashMap<Object, Object> bundleParametersMap = (HashMap<Object, Object>) bundle.getSerializable("BUNDLE_PARAMETERS_MAP");
        final String vehicleMake = (String) bundleParametersMap.get("com.syvator.SyvaTor.KEY_VEHICLE_MAKE");
        final String vehicleModel = (String) bundleParametersMap.get("com.syvator.SyvaTor.KEY_VEHICLE_MODEL");
        final String vehicleColor = (String) bundleParametersMap.get("com.syvator.SyvaTor.KEY_VEHICLE_COLOR");
        // licensePlateNumber must be non-null, because isEmpty is called on it without a check.
        final String licensePlateNumber = (String) bundleParametersMap.get("com.syvator.SyvaTor.KEY_LICENSE_PLATE_NUMBER");

        // The app content must contain a "styles" object, since its optString result is used
        // without a null check. A missing key returns null, and Picasso then loads nothing.
        String backgroundImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageUrl", null);
        // This ImageView is never added to the layout and serves only as a Picasso target. On
        // success, its drawable becomes the container's background. On error, the container keeps
        // the background from its layout.
        final ImageView backgroundImage = new ImageView(view.getContext());
        frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_member_club_update_plan_container);
        final String finalBackgroundImageUrl = backgroundImageUrl;
        Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
            @Override
            public void onSuccess() {
                Log.i("INFO", "Loaded Background Image with Picasso... URL [" + finalBackgroundImageUrl + "]");
                frameLayout.setBackground(backgroundImage.getDrawable());
            }
            @Override
            public void onError() {
                Log.i("INFO", "Failed to Load Background Image with Picasso...");
            }
        });

        // optString without a fallback returns "" for a missing key, so the empty check is enough
        // here. Only values containing "rgb" are parsed. For example, "rgb(10,20,30)" is converted
        // by getColorWithRGB, while a value like "#333333" leaves the text black.
        String bodyTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("bodyTextColor");
        int bodyTextColorValue = Constants.COLOR_BLACK;
        if (!bodyTextColor.isEmpty()) {
            if (bodyTextColor.indexOf("rgb") >= 0) {
                bodyTextColorValue = AppManager.getInstance().getColorWithRGB(bodyTextColor);
            }
        }

        ImageView backButton = (ImageView) view.findViewById(R.id.img_car_wash_member_club_update_plan_back_button);
        // Returns to the summary screen and passes no parameter map, unlike Continue and the
        // cancel route.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed BACK");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                TabsActivity activity = (TabsActivity) getActivity();
                activity.displayFragment("CarWashMemberClubSummary", "", false, null);
            }
        });

        // This local TextView shows the vehicle description. The infoMessage field is assigned a
        // few lines below, to a different view used for loading and error text.
        TextView vehicleDescriptionTextView = (TextView) view.findViewById(R.id.text_car_wash_member_club_vehicle_description);
        // Builds "make model color", adding the plate in parentheses when one is present. For
        // example, "Ford Focus Blue (ABC123)", or "Ford Focus Blue" without a plate.
        String vehicleDescription;
        if (licensePlateNumber.isEmpty()) {
            vehicleDescription = vehicleMake + " " + vehicleModel + " " + vehicleColor;
        } else {
            vehicleDescription = vehicleMake + " " + vehicleModel + " " + vehicleColor + " (" + licensePlateNumber + ")";
        }
        vehicleDescriptionTextView.setText(vehicleDescription);
        vehicleDescriptionTextView.setTextColor(bodyTextColorValue);

        this.infoMessage = view.findViewById(R.id.text_car_wash_member_club_info_message);
        this.listView = (ListView) view.findViewById(R.id.listview_membership_plans);
        // listView and infoMessage must be assigned before this call, because it uses them at
        // once. continueButton is assigned below, and Volley delivers the response through the
        // main thread's queue only after this method returns, so the button exists when
        // refreshMembershipPlans first runs.
        getCarWashMemberPlans();

        continueButton = (Button) view.findViewById(R.id.button_update_plan_continue);
        continueButton.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_PLAN_FRAGMENT_CONTINUE"));
        // The button is clickable only when refreshMembershipPlans has enabled it, so a non-null
        // selectedPlanId that differs from the current plan is always present here. The five
        // selected values go into the parameter map, which is then passed to the billing fragment.
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed CONTINUE!");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                final Bundle bundle = getArguments();
                @SuppressWarnings("unchecked") HashMap<Object, Object> bundleParametersMap = (HashMap<Object, Object>) bundle.getSerializable("BUNDLE_PARAMETERS_MAP");
                bundleParametersMap.put("com.syvator.SyvaTor.KEY_UPDATED_PLAN_ID", selectedPlanId);
                bundleParametersMap.put("com.syvator.SyvaTor.KEY_UPDATED_PLAN_NAME", selectedPlanName);
                bundleParametersMap.put("com.syvator.SyvaTor.KEY_UPDATED_PLAN_MONTHLY_PRICE", selectedPlanMonthlyPrice);
                bundleParametersMap.put("com.syvator.SyvaTor.KEY_UPDATED_PLAN_BILLING_FREQUENCY", selectedPlanBillingFrequency);
                bundleParametersMap.put("com.syvator.SyvaTor.KEY_UPDATED_PLAN_APPLY_SALES_TAX", selectedPlanApplySalesTax);

                TabsActivity activity = (TabsActivity) getActivity();
                activity.displayFragment("CarWashMemberClubUpdateBillingStripe", "", true, bundleParametersMap);
            }
        });

        // optString here never returns null, so an empty string is the only fallback case. Only
        // the exact value "Y" shows the cancel button; "y", "Yes" or a missing key all hide it.
        String enableCancelMembership = AppManager.getInstance().appContent.optJSONObject("styles").optString("enableCancelMembership");
        if (enableCancelMembership == null || enableCancelMembership.isEmpty()) {
            enableCancelMembership = "N";
        }

        int visibility = View.GONE;
        if (enableCancelMembership.equals("Y")) {
            visibility = View.VISIBLE;
        }

        String buttonText = AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_PLAN_FRAGMENT_CANCEL_PLAN");
        Button cancelButton = view.findViewById(R.id.button_cancel_plan);
        cancelButton.setVisibility(visibility);
        cancelButton.setText(buttonText);
        // Chooses between two cancel routes. Any cancelMembershipMethod other than exactly
        // "email", including an empty one, opens the cancel-plan fragment with the parameter map.
        // "email" instead builds a request email to the contact address.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed CANCEL PLAN!");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                String cancelMembershipMethod = AppManager.getInstance().appContent.optJSONObject("styles").optString("cancelMembershipMethod");
                Log.i("INFO", "Cancel Membership Method [" + cancelMembershipMethod + "]");

                if (cancelMembershipMethod.isEmpty() || !cancelMembershipMethod.equals("email")) {
                    final Bundle bundle = getArguments();
                    @SuppressWarnings("unchecked") HashMap<Object, Object> bundleParametersMap = (HashMap<Object, Object>) bundle.getSerializable("BUNDLE_PARAMETERS_MAP");
                    TabsActivity activity = (TabsActivity) getActivity();
                    activity.displayFragment("CarWashMemberClubCancelPlan", "", true, bundleParametersMap);
                } else {
                    // The recipient comes from the app content "contact" object. The user details
                    // come from shared preferences, where missing entries default to "" or, for
                    // the first name, "App User".
                    String companyEmail = AppManager.getInstance().appContent.optJSONObject("contact").optString("emailAddress");
                    SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                    String userEmailAddress = sharedPreferences.getString("com.syvator.SyvaTor.KEY_USER_EMAIL_ADDRESS", "");
                    String userPhoneNumber = sharedPreferences.getString("com.syvator.SyvaTor.KEY_USER_PHONE_NUMBER", "");
                    String userFirstName = sharedPreferences.getString("com.syvator.SyvaTor.KEY_USER_FIRST_NAME", "App User");

                    String vehicleDescription;
                    if (licensePlateNumber.isEmpty()) {
                        vehicleDescription = vehicleMake + " " + vehicleModel + " " + vehicleColor;
                    } else {
                        vehicleDescription = vehicleMake + " " + vehicleModel + " " + vehicleColor + " (" + licensePlateNumber + ")";
                    }

                    // Uses the current plan's name from the bundle (KEY_SELECTED_PLAN_NAME), not
                    // the selectedPlanName picked on this screen.
                    String planName = (String) bundleParametersMap.get("com.syvator.SyvaTor.KEY_SELECTED_PLAN_NAME");

                    String emailSubject = "Cancellation Request from " + userFirstName;
                    // The body is HTML. Html.fromHtml below turns it into styled text, so each <br
                    // /> becomes a line break and <strong> becomes bold.
                    String emailBody = "Please cancel my wash club membership which has the following information:<br /><br /><strong>Plan Name</strong>: " + planName + "<br /><br /><strong>Vehicle</strong>: " + vehicleDescription + "<br /><br /><strong>Email</strong>: " + userEmailAddress + "<br /><br /><strong>Phone Number</strong>: " + userPhoneNumber + "<br /><br />Thank you,<br />" + userFirstName;

                    // Leave the phone number line out when none is stored
                    if (userPhoneNumber.isEmpty()) {
                        emailBody = "Please cancel my wash club membership which has the following information:<br /><br /><strong>Plan Name</strong>: " + planName + "<br /><br /><strong>Vehicle</strong>: " + vehicleDescription + "<br /><br /><strong>Email</strong>: " + userEmailAddress + "<br /><br />Thank you,<br />" + userFirstName;
                    }

                    // ACTION_SEND is wrapped in a chooser titled "Send Email", so the user picks
                    // which app sends the message.
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.setType("text/email");
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{companyEmail});
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
                    emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(emailBody));
                    startActivity(Intent.createChooser(emailIntent, "Send Email"));
                }
            }
        });

        TextView toolbarTitleText = (TextView) view.findViewById(R.id.top_toolbar_car_wash_member_club_update_plan_title);
        // The localized default title is replaced by the styles value
        // washClubUpdatePlanToolbarTitle whenever that value is non-empty.
        String viewTitle = AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_UPDATE_PLAN");
        String washClubUpdatePlanToolbarTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubUpdatePlanToolbarTitle");
        if (!washClubUpdatePlanToolbarTitle.isEmpty()) {
            viewTitle = washClubUpdatePlanToolbarTitle;
        }
        toolbarTitleText.setText(viewTitle);
    }

    /**
     * The onStart and onStop overrides only log and defer to the framework.
     */
    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onStop...");
        super.onStop();
    }

    /**
     * Clearing context here is what makes a late web service response return early in its
     * listener.
     */
    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onDetach...");
        super.onDetach();
        context = null;
    }

    /**
     * Holds one plan's values exactly as read with optString, so a missing JSON key becomes "".
     * The price stays text, for example "29.00", and is trimmed only for display. The class is an
     * inner class and carries no behaviour beyond its getters.
     */
    public class MembershipPlan {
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

        public MembershipPlan(String planId, String planName, String planMonthlyPrice, String planDescription,
                              String gradientTopColor, String gradientBottomColor, String textColor,
                              String applySalesTax, String frequency, String imageUrl) {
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

        public String getPlanId() { return planId; }
        public String getPlanName() {
            return planName;
        }
        public String getPlanMonthlyPrice() {
            return planMonthlyPrice;
        }
        public String getPlanDescription() {
            return planDescription;
        }
        public String getGradientTopColor() {
            return gradientTopColor;
        }
        public String getGradientBottomColor() {
            return gradientBottomColor;
        }
        public String getTextColor() {
            return textColor;
        }
        public String getApplySalesTax() {
            return applySalesTax;
        }
        public String getFrequency() {
            return frequency;
        }
        public String getImageUrl() {
            return imageUrl;
        }
    }

    /**
     * Rebuilds the rows from jsonCarWashMembershipPlans, which must already be set, and each of
     * its elements must be a JSON object. A new adapter replaces the old one while the scroll
     * position is kept. The method then calls refreshMembershipPlans to set up the Continue
     * button.
     */
    private void loadMembershipPlans() {
        Log.i("INFO", "Load Membership Plans...");

        String planId, planName, planMonthlyPrice, planDescription, gradientTopColor, gradientBottomColor, textColor, applySalesTax, frequency, imageUrl;

        // Clearing first means a repeated load replaces the plans instead of appending duplicates.
        membershipPlans.clear();

        for (int i = 0; i < jsonCarWashMembershipPlans.length(); i++) {
            JSONObject jsonObject = jsonCarWashMembershipPlans.optJSONObject(i);
            planId = jsonObject.optString("planId");
            planName = jsonObject.optString("planName");
            planMonthlyPrice = jsonObject.optString("planMonthlyPrice");
            planDescription = jsonObject.optString("planDescription");
            gradientTopColor = jsonObject.optString("gradientTopColor");
            gradientBottomColor = jsonObject.optString("gradientBottomColor");
            textColor = jsonObject.optString("textColor");
            applySalesTax = jsonObject.optString("applySalesTax");
            frequency = jsonObject.optString("frequency");
            imageUrl = jsonObject.optString("imageUrl");

            membershipPlans.add(new MembershipPlan(planId, planName, planMonthlyPrice, planDescription, gradientTopColor, gradientBottomColor, textColor, applySalesTax, frequency, imageUrl));
        }

        // Remember the scroll position so it can be restored after the adapter is replaced
        int index = listView.getFirstVisiblePosition();
        View topView = listView.getChildAt(0);
        // This is the first visible row's pixel offset inside the list's top padding. It is 0 when
        // the list has no children yet, as on the first load.
        int top = (topView == null) ? 0 : topView.getTop() - listView.getPaddingTop();

        membershipPlanArrayAdapter = new MembershipPlanArrayAdapter(context, R.layout.list_row_car_wash_membership_plan_gradient, membershipPlans);
        listView.setAdapter(membershipPlanArrayAdapter);
        membershipPlanArrayAdapter.notifyDataSetChanged();

        // Restores the position captured above, so a reload does not jump back to the top.
        listView.setSelectionFromTop(index, top);

        // The listener has just shown the list, so an empty response reverses that and shows the
        // message instead.
        if (membershipPlans.isEmpty()) {
            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("No Plans Available");
        }

        // On the first load selectedPlanId is still null, so this leaves Continue disabled.
        refreshMembershipPlans();
    }

    /**
     * Called after each load and after every row tap. notifyDataSetChanged makes the list call
     * getView again, which moves the selection border. The method then enables Continue and sets
     * its background for the current selection.
     */
    private void refreshMembershipPlans() {
        Log.i("INFO", "Refresh Membership Plans...");

        membershipPlanArrayAdapter.notifyDataSetChanged();

        final Bundle bundle = getArguments();
        @SuppressWarnings("unchecked") final HashMap<Object, Object> bundleParametersMap = (HashMap<Object, Object>) bundle.getSerializable("BUNDLE_PARAMETERS_MAP");
        String plansPageSelectedPlanId = (String) bundleParametersMap.get("com.syvator.SyvaTor.KEY_SELECTED_PLAN_ID");
        // Continue is only possible once a plan other than the current one is chosen
        boolean enableContinueButton = false;
        // For example, with current plan "12": no tap, or a tap on "12", keeps Continue disabled,
        // while a tap on "15" enables it. Tapping "12" again disables it once more.
        if (selectedPlanId != null) {
            if (!selectedPlanId.equals(plansPageSelectedPlanId)) {
                enableContinueButton = true;
            }
        }

        // Starts from the disabled drawable. The version check uses the theme-taking getDrawable
        // overload only where it exists, from Lollipop on.
        Drawable drawable = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);

        if (enableContinueButton) {
            drawable = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);

            // Once Continue is enabled, the resource drawable is used unless both style colours
            // are usable, in which case a gradient replaces it. A JSON null value comes back from
            // optString as the text "null", which is why that string is rejected alongside null
            // and "".
            String buttonEnabledBackgroundColorTopLeftHexCode = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
            String buttonEnabledBackgroundColorBottomRightHexCode = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

            boolean buttonEnabledBackgroundColorTopLeftHexCodeIsValid = false;
            if (   buttonEnabledBackgroundColorTopLeftHexCode != null
                    && !"null".equals(buttonEnabledBackgroundColorTopLeftHexCode)
                    && !buttonEnabledBackgroundColorTopLeftHexCode.isEmpty()) {
                if (buttonEnabledBackgroundColorTopLeftHexCode.indexOf("rgb") >= 0) {
                    buttonEnabledBackgroundColorTopLeftHexCodeIsValid = true;
                }
            }

            boolean buttonEnabledBackgroundColorBottomRightHexCodeIsValid = false;
            if (   buttonEnabledBackgroundColorBottomRightHexCode != null
                    && !"null".equals(buttonEnabledBackgroundColorBottomRightHexCode)
                    && !buttonEnabledBackgroundColorBottomRightHexCode.isEmpty()) {
                if (buttonEnabledBackgroundColorBottomRightHexCode.indexOf("rgb") >= 0) {
                    buttonEnabledBackgroundColorBottomRightHexCodeIsValid = true;
                }
            }

            // If both colours are valid, the first is drawn at the top and the second at the
            // bottom, with corners from getPixelValueFromDpValue(8). If either colour is invalid,
            // the enabled resource drawable stays in place.
            if (buttonEnabledBackgroundColorTopLeftHexCodeIsValid && buttonEnabledBackgroundColorBottomRightHexCodeIsValid) {
                GradientDrawable gradient;
                int colorTopLeft = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeftHexCode);
                int colorBottomRight = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRightHexCode);
                int colors[] = {colorTopLeft, colorBottomRight};
                gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                gradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradient.setShape(GradientDrawable.RECTANGLE);
                drawable = gradient;
            }
        }

        // Disabling the button blocks its click listener, which is what keeps Continue from
        // sending a null or unchanged plan.
        continueButton.setEnabled(enableContinueButton);
        continueButton.setBackground(drawable);
    }

    /**
     * Draws one plan per row, inflating a new row on every call. As an inner class, it reads the
     * fragment's selectedPlanId and arguments to decide which row gets the selection border. A tap
     * on a row updates the fragment's selection.
     */
    public class MembershipPlanArrayAdapter extends ArrayAdapter<MembershipPlan> {
        private final Context context;
        private final int resourceId;
        private final List<MembershipPlan> values;

        public MembershipPlanArrayAdapter(Context context, int resourceId, List<MembershipPlan> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // If the stored context is null, the adapter falls back to the host activity, and
            // without one to the AppManager instance, which is a Context here.
            Context context = this.context;
            if (context == null) {
                if (getActivity() == null) {
                    context = AppManager.getInstance();
                } else {
                    context = getActivity();
                }
            }

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(resourceId, parent, false);

            MembershipPlan membershipPlan = values.get(position);
            String planId = membershipPlan.getPlanId();
            String planName = membershipPlan.getPlanName();
            String planMonthlyPrice = membershipPlan.getPlanMonthlyPrice();
            String planDescription = membershipPlan.getPlanDescription();
            String gradientTopColor = membershipPlan.getGradientTopColor();
            String gradientBottomColor = membershipPlan.getGradientBottomColor();
            String textColor = membershipPlan.getTextColor();
            String applySalesTax = membershipPlan.getApplySalesTax();
            String frequency = membershipPlan.getFrequency();
            String imageUrl = membershipPlan.getImageUrl();

            Log.i("INFO", "Created Car Wash Member Item Row... Plan ID [" + planId + "], Plan Name [" + planName + "]");

            int textColorValue = Color.rgb(255, 255, 255);
            if (   textColor != null
                    && !"null".equals(textColor)
                    && !textColor.isEmpty()) {
                if (textColor.indexOf("rgb") >= 0) {
                    textColorValue = AppManager.getInstance().getColorWithRGB(textColor);
                }
            }

            RelativeLayout containerCarWashProgramCellText = (RelativeLayout) rowView.findViewById(R.id.container_car_wash_program_cell_text);
            ImageView containerCarWashProgramCellImage = (ImageView) rowView.findViewById(R.id.container_car_wash_program_cell_image);

            GradientDrawable gradient = null;
            Drawable drawable = null;

            // When nothing has been tapped, the current plan id read here must be non-null, since
            // equals is called on it.
            @SuppressWarnings("unchecked") Map<Object, Object> bundleParametersMap = (Map<Object, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
            String plansPageSelectedPlanId = (String) bundleParametersMap.get("com.syvator.SyvaTor.KEY_SELECTED_PLAN_ID");

            // Until the user picks a plan, the current plan is shown as selected
            boolean rowIsSelected = false;
            // For example, with current plan "12" and no tap yet, only row "12" is bordered. After
            // a tap on "15", only row "15" is.
            if (selectedPlanId == null && plansPageSelectedPlanId.equals(planId)) {
                rowIsSelected = true;
            } else if (selectedPlanId != null && planId.equals(selectedPlanId)) {
                rowIsSelected = true;
            }

            // A row shows its image only when imageUrl contains "http" anywhere. An empty URL, or
            // one like "img/plan.png", gets the text layout instead.
            if (imageUrl.isEmpty() || !(imageUrl.indexOf("http") >= 0)) {
                containerCarWashProgramCellImage.setVisibility(View.GONE);
                containerCarWashProgramCellText.setVisibility(View.VISIBLE);

                TextView textCarWashProgramName = (TextView) rowView.findViewById(R.id.text_car_wash_program_name);
                textCarWashProgramName.setText(planName);
                textCarWashProgramName.setTextColor(textColorValue);

                String currencySymbol = AppManager.getInstance().getCurrencySymbol();
                TextView textCarWashProgramPrice = (TextView) rowView.findViewById(R.id.text_car_wash_member_price);
                // Every ".00" is removed. So "29.00" shows as the currency symbol followed by
                // "29", "100.00" becomes "100", and "29.50" is left unchanged.
                String trimmedPrice = planMonthlyPrice.replace(".00", "");
                textCarWashProgramPrice.setText(currencySymbol + trimmedPrice);
                textCarWashProgramPrice.setTextColor(textColorValue);

                TextView textCarWashProgramFrequency = (TextView) rowView.findViewById(R.id.text_car_wash_member_per_month);
                textCarWashProgramFrequency.setTextColor(textColorValue);
                textCarWashProgramFrequency.setText(frequency);

                TextView textCarWashProgramDescription = (TextView) rowView.findViewById(R.id.text_car_wash_program_description);
                textCarWashProgramDescription.setText(planDescription);
                textCarWashProgramDescription.setTextColor(textColorValue);

                // Sets the text row background in order of priority. Both plan gradient colours
                // valid gives a top-to-bottom gradient. Otherwise, a styles
                // carWashMembershipButtonColor containing "rgb" gives a solid rounded fill.
                // Otherwise, the resource background is used. This styles value comes from
                // optString, so isEmpty is safe to call on it.
                String customCarWashProgramButtonColorHex = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
                int backgroundColorValue = Color.rgb(255, 255, 255);

                boolean gradientTopColorIsValid = false;
                if (   gradientTopColor != null
                        && !"null".equals(gradientTopColor)
                        && !gradientTopColor.isEmpty()) {
                    if (gradientTopColor.indexOf("rgb") >= 0) {
                        gradientTopColorIsValid = true;
                    }
                }

                boolean gradientBottomColorIsValid = false;
                if (   gradientBottomColor != null
                        && !"null".equals(gradientBottomColor)
                        && !gradientBottomColor.isEmpty()) {
                    if (gradientBottomColor.indexOf("rgb") >= 0) {
                        gradientBottomColorIsValid = true;
                    }
                }

                if (gradientTopColorIsValid && gradientBottomColorIsValid) {
                    int colorTopLeft = AppManager.getInstance().getColorWithRGB(gradientTopColor);
                    int colorBottomRight = AppManager.getInstance().getColorWithRGB(gradientBottomColor);
                    int colors[] = {colorTopLeft, colorBottomRight};
                    gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                    gradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                    gradient.setShape(GradientDrawable.RECTANGLE);
                    drawable = gradient;
                } else if (!customCarWashProgramButtonColorHex.isEmpty() && customCarWashProgramButtonColorHex.indexOf("rgb") >= 0) {
                    backgroundColorValue = AppManager.getInstance().getColorWithRGB(customCarWashProgramButtonColorHex);
                    gradient = new GradientDrawable();
                    gradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                    gradient.setShape(GradientDrawable.RECTANGLE);
                    gradient.setColor(backgroundColorValue);
                    drawable = gradient;
                } else {
                    // The gradient is layered over the resource drawable, so the setStroke call
                    // below draws the selection border on the row.
                    gradient = new GradientDrawable();
                    drawable = new LayerDrawable(new Drawable[]{ContextCompat.getDrawable(getContext(), R.drawable.background_car_wash_membership_list_item), gradient});
                }
            } else {
                // Picasso loads the image asynchronously into the row's image view. The
                // transparent rounded gradient draws no fill of its own but gives setStroke a
                // shape to draw the border on.
                containerCarWashProgramCellImage.setVisibility(View.VISIBLE);
                containerCarWashProgramCellText.setVisibility(View.GONE);
                containerCarWashProgramCellImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

                Picasso.with(this.context).load(imageUrl).into(containerCarWashProgramCellImage);

                gradient = new GradientDrawable();
                drawable = gradient;
                gradient.setShape(GradientDrawable.RECTANGLE);
                gradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradient.setColor(Color.TRANSPARENT);
            }

            // Every branch above assigns gradient, so the border always has a target. Its width
            // comes from getPixelValueFromDpValue(5). Its colour is black unless
            // washClubSelectedPlanBorderColor contains "rgb".
            if (rowIsSelected) {
                int dividerColor = Color.rgb(0, 0, 0);
                String customDividerColorHex = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubSelectedPlanBorderColor");

                boolean dividerColorIsValid = false;
                if (   customDividerColorHex != null
                        && !"null".equals(customDividerColorHex)
                        && !customDividerColorHex.isEmpty()) {
                    if (customDividerColorHex.indexOf("rgb") >= 0) {
                        dividerColorIsValid = true;
                    }
                }

                if (dividerColorIsValid) {
                    dividerColor = AppManager.getInstance().getColorWithRGB(customDividerColorHex);
                }

                gradient.setStroke(AppManager.getInstance().getPixelValueFromDpValue(5), dividerColor);
            }

            // These copies are captured by the click listener so each row remembers its own plan
            // values.
            final String clickPlanId = planId;
            final String clickPlanName = planName;
            final String clickPlanMonthlyPrice = planMonthlyPrice;
            final String clickPlanApplySalesTax = applySalesTax;
            final String clickPlanFrequency = frequency;
            rowView.setBackground(drawable);
            // Stores this row's plan as the fragment's selection. It then calls
            // refreshMembershipPlans, which redraws every row and re-evaluates the Continue
            // button.
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Selected Plan ID [" + clickPlanId + "]");

                    selectedPlanId = clickPlanId;
                    selectedPlanName = clickPlanName;
                    selectedPlanMonthlyPrice = clickPlanMonthlyPrice;
                    selectedPlanApplySalesTax = clickPlanApplySalesTax;
                    selectedPlanBillingFrequency = clickPlanFrequency;

                    refreshMembershipPlans();
                }
            });

            return rowView;
        }
    }

    /**
     * Shows "Loading...", then queues a GET request for the plan list. The request carries the app
     * id, the location id and discount flag from the parameter map, the encoded user email and an
     * empty groupid. The listeners below switch the screen to the list, or leave an error message
     * in place.
     */
    private void getCarWashMemberPlans() {
        Log.i("INFO", "Get Car Wash Membership Plans...");

        listView.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        AppManager appManager = AppManager.getInstance();
        SharedPreferences sharedPreferences = appManager.getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String userCarWashEmail = sharedPreferences.getString("com.syvator.SyvaTor.KEY_USER_EMAIL_ADDRESS", "");

        final Bundle bundle = getArguments();
        @SuppressWarnings("unchecked") HashMap<Object, Object> bundleParametersMap = (HashMap<Object, Object>) bundle.getSerializable("BUNDLE_PARAMETERS_MAP");
        String discountedPlansFlag = (String) bundleParametersMap.get("com.syvator.SyvaTor.KEY_DISCOUNTED_PLANS");
        String locationId = (String) bundleParametersMap.get("com.syvator.SyvaTor.KEY_SELECTED_PLAN_LOCATION_ID");

        // The email goes into the query string, so it has to be encoded
        String encodedEmail = userCarWashEmail;
        try {
            encodedEmail = URLEncoder.encode(userCarWashEmail, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.i("INFO", "Unable to encode email address [" + e.getMessage() + "]");
        }

        String webServiceUrl = "https://www.mobile-backend.example/ws/mobile/getcarwashmemberplans.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + locationId + "&email=" + encodedEmail + "&discount=" + discountedPlansFlag + "&groupid=";

        // Skips the update when the fragment has been detached. Otherwise, it stores the array,
        // shows the list and hands off to loadMembershipPlans.
        Response.Listener<JSONArray> listener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.i("INFO", "Web Service Response (Get Car Wash Membership Plans) = [" + response.toString() + "]");
                if (context == null) {
                    return;
                }
                jsonCarWashMembershipPlans = response;
                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);

                loadMembershipPlans();
            }
        };

        // Only changes the message text. The list stays hidden and the message stays visible from
        // the loading state.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Membership Plans)... Error Message [" + error.getMessage() + "]");
                infoMessage.setText("Error Retrieving\nCar Wash Services");
            }
        };

        // The anonymous subclass adds the access-token header. getHeaders is called when Volley
        // runs the request, so the token is read at that moment.
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, webServiceUrl, null, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        // With caching off, Volley neither stores nor reuses this response, so each visit asks the
        // server again.
        request.setShouldCache(false);

        // The request joins the shared queue held by AppManager, and its listeners run once the
        // response or an error arrives.
        AppManager.getInstance().httpRequestQueue.add(request);
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "]");
    }
}
