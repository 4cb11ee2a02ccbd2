/*
 * Runs the car wash membership checkout screen: it shows the chosen plan, vehicle, card, referral
 * code and coupon code, and turns a Register press into a paid subscription. refreshView is the
 * main place that recomputes labels and whether Register is enabled, and it runs again after card
 * edits, Stripe customer broadcasts and most server answers. Register starts a chain: an optional
 * coupon reminder, optional terms, processRegistration, an optional coupon redemption, a Stripe
 * token or a saved source, the subscribe request, and then processSuccessfulPayment, which sends
 * the order, vehicle and referral follow-ups. State that these steps share lives in fields
 * (transaction id, tax rate and amount, validated codes, flags) and in the AppManager singleton
 * (card, Stripe customer, app content); request inputs come from the arguments map and shared
 * preferences. Every server call is a Volley JSON request carrying the access token header, and
 * its listener runs on the main thread.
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
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.onesignal.OneSignal;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Token;
import com.stripe.android.view.CardInputWidget;
import com.syvator.SyvaTor.R;
import com.syvator.SyvaTor.activities.BaseActivity;
import com.syvator.SyvaTor.activities.TabsActivity;
import com.syvator.SyvaTor.utilities.AppManager;
import com.syvator.SyvaTor.utilities.Constants;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The widget fields below are assigned only in the full-form branch of onViewCreated. The other
 * branch leaves them null and hands over to the vehicle screen.
 */
public class CarWashMemberClubAddBillingStripeFragment extends Fragment {

    // Layout Variables
    FrameLayout frameLayout;
    /**
     * These labels are rewritten by refreshView: vehicle, plan price, referral code, coupon code
     * and the card summary. The vehicle, code and card labels also act as tap targets.
     */
    TextView vehicleDescription, planMonthlyPrice, referralCode, couponCode, cardName;
    /**
     * Row icons, each tinted white when wired. Each one forwards to the same handler as the label
     * next to it.
     */
    ImageView selectVehicleButton, selectPaymentMethodButton, enterReferralCodeButton, enterCouponCodeButton;
    /**
     * Holds the Stripe card widget. It starts GONE, toggleStripeCardInputContainer flips it, and
     * the Done/Cancel label hides it again.
     */
    RelativeLayout stripeCardInputWidgetContainer;
    /**
     * Serves as both Save Card and Cancel. updateStripeCardInputCompleteButton picks the text
     * depending on whether the widget yields a complete card.
     */
    TextView stripeCardInputCompleteButton;
    /**
     * refreshView sets Register's enabled state. processRegistration and verifyWashClubVehiclePlan
     * also disable it directly while their requests are pending.
     */
    Button registerButton;
    /**
     * Both stay null until the server accepts the code. A null value makes refreshView show the
     * yellow placeholder, and non-null values are sent with the order details and the referral
     * claim.
     */
    String referralCodeValue = null, couponCodeValue = null;
    /**
     * couponCodeSuccessfullyProcessed turns true only when processCouponCode gets error false, so
     * a later registration attempt does not redeem the same coupon again.
     * checkingCouponCodeAutoApply is true while the configured auto-apply coupon is being
     * validated, and it silences that check's error alerts.
     */
    boolean couponCodeSuccessfullyProcessed = false, checkingCouponCodeAutoApply = false;
    // True while the vehicle and plan check has not answered; refreshView() keeps Register disabled.
    boolean verifyingVehiclePlan = false;
    /**
     * Regenerated at the start of each registration attempt. It is sent with the coupon
     * redemption, the subscribe call, the order details and the vehicle plan save of that attempt.
     */
    String sTransactionId = "";
    /**
     * Set the first time the coupon reminder is shown and never cleared. The reminder therefore
     * appears at most once for this fragment instance.
     */
    boolean couponReminderDisplayed = false;

    // Stripe Layout Variables
    CardInputWidget stripeCardInputWidget;

    // Broadcast Receiver Variables
    BroadcastReceiver broadcastReceiver;

    // Activity Variables
    Context context;
    /**
     * Set true by processBillingZipCode after a successful tax answer. While it is false and a ZIP
     * is stored, refreshView keeps sending that ZIP for a tax result.
     */
    boolean salesTaxCalculationComplete = false;
    /**
     * Empty until processBillingZipCode fills them. When non-empty, sSalesTaxAmount must parse as
     * a number, because refreshView passes it to Double.valueOf.
     */
    String sSalesTaxRate = "", sSalesTaxAmount = "";

    // Boolean indicating whether the default payment method was modified or not.
    boolean defaultSourceUpdated = false;

    /**
     * On newer platform levels the framework calls this overload, and its super call goes on to
     * the Activity overload below. onAttachToContext can therefore run twice with the same host;
     * older levels call only the Activity overload.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i ("INFO", "Inside CarWashMemberClubAddBillingStripeFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    /**
     * Makes sure context gets set on platform levels that call only this overload.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i ("INFO", "Inside CarWashMemberClubAddBillingStripeFragment onAttach(Activity)...");

        onAttachToContext (activity);
    }

    /**
     * context is the guard used by refreshView and most alert helpers. It is non-null from attach
     * until onDetach clears it.
     */
    private void onAttachToContext (Context context) {
        this.context = context;
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i ("INFO", "Inside CarWashMemberClubAddBillingStripeFragment onCreate...");
    }

    /**
     * Only inflates the layout. All wiring waits for onViewCreated, which needs both the view and
     * the arguments map.
     */
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i ("INFO", "Inside CarWashMemberClubAddBillingStripeFragment onCreateView...");

        return inflater.inflate(R.layout.fragment_car_wash_member_club_add_billing_stripe, container, false);
    }

    /**
     * Reads the arguments map, which the Bundle must hold under BUNDLE_PARAMETERS_MAP or the later
     * get calls fail. App content must contain a styles object, since each optString is chained
     * onto optJSONObject. The method then either wires the whole form or hands over to vehicle
     * selection. In the full branch the order matters: every widget is found before the closing
     * refreshView, registerButton is assigned before verifyWashClubVehiclePlan disables it, and
     * that check sets verifyingVehiclePlan before the final refreshView, so Register starts
     * disabled.
     */
    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) {
        Log.i ("INFO", "Inside CarWashMemberClubAddBillingStripeFragment onViewCreated...");

        /**
         * Retrieve the parameters passed to this Fragment from the Bundle.
         */
        final HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // Plan name and vehicle id come from the screen that opened this one. A missing or empty
        // vehicle id sends the user to vehicle selection below, unless configuration skips that
        // step.
        final String sSelectedPlanName = (String) parametersMap.get("com.syvator.SyvaTor.KEY_SELECTED_PLAN_NAME");
        final String sVehicleId = (String) parametersMap.get("com.syvator.SyvaTor.KEY_VEHICLE_ID");

        // Load the Background Image using Picasso
        final String backgroundImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").
                optString("viewBackgroundImageUrl", null);
        // Picasso loads the image into an off-screen ImageView. Only on success is its drawable
        // copied onto the container background, so a failed load leaves the layout's own
        // background in place.
        final ImageView backgroundImage = new ImageView(view.getContext());
        frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_member_club_add_billing_stripe_container);
        Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
            @Override
            public void onSuccess() {
                Log.i ("INFO", "Loaded Background Image with Picasso... URL [" +  backgroundImageUrl + "]");
                frameLayout.setBackground(backgroundImage.getDrawable());
            }

            @Override
            public void onError() {
                Log.i ("INFO", "Failed to Load Background Image with Picasso...");
            }
        });

        // Body text color, used for the overview text
        String bodyTextColorValue = AppManager.getInstance().appContent.optJSONObject("styles").
                optString("bodyTextColor");
        // Only a value containing "rgb" is parsed by getColorWithRGB. Anything else, including a
        // missing style, falls back to Constants.COLOR_BLACK.
        int bodyTextColor = (!bodyTextColorValue.isEmpty() && bodyTextColorValue.indexOf("rgb") >= 0)?
                AppManager.getInstance().getColorWithRGB(bodyTextColorValue): Constants.COLOR_BLACK;

        ImageView imageViewBack = (ImageView) view.findViewById(R.id.img_car_wash_member_club_add_billing_back_button);

        // Going back hands the same map object this screen received to the plan screen, including
        // any entries this screen has put into it.
        imageViewBack.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i ("INFO", "Pressed BACK");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                /**
                 * Return to the CarWashMemberClubSelectPlan Fragment.
                 */
                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSelectPlan", "", false, parametersMap);
            }
        });

        String skipWashClubVehicleInformationValue = AppManager.getInstance().appContent.optJSONObject("styles").
                optString("skipWashClubVehicleInformationView");
        // Only the exact value "Y" turns skipping on. "y", "yes" or a missing style all mean the
        // vehicle step is required.
        boolean skipWashClubVehicleInformation =
                (!skipWashClubVehicleInformationValue.isEmpty() && skipWashClubVehicleInformationValue.equals("Y"))?  true: false;

        // Example: with no vehicle id and skipping off, the else branch calls
        // selectVehicleButtonPressed, which opens the vehicle list instead of building this form.
        // With skipping on, the form is built even though there is no vehicle id.
        if ((sVehicleId != null && !sVehicleId.isEmpty()) || skipWashClubVehicleInformation) {

            /**
             * Wire the Vehicle Select widgets.
             */
            vehicleDescription = (TextView) view.findViewById(R.id.text_car_wash_membership_vehicle_description);
            // Tapping the vehicle text or its icon both lead to selectVehicleButtonPressed. That
            // method does nothing when the vehicle step is skipped, so both become inert.
            vehicleDescription.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    selectVehicleButtonPressed();
                }
            });

            selectVehicleButton = (ImageView) view.findViewById(R.id.img_select_vehicle);
            selectVehicleButton.setColorFilter(Color.rgb(255, 255, 255));
            selectVehicleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    selectVehicleButtonPressed();
                }
            });

            /**
             * Wire the Plan Name and Amount Labels.
             */
            ((TextView) view.findViewById(R.id.text_car_wash_membership_plan_name)).setText(sSelectedPlanName);
            // The price text is written later by refreshView, because it depends on a sales tax
            // amount that may arrive from processBillingZipCode.
            planMonthlyPrice = (TextView) view.findViewById(R.id.text_car_wash_membership_plan_amount);

            /**
             * Wire the Referral Code Input widgets.
             */
            referralCode = (TextView) view.findViewById(R.id.text_referral_code_value);
            // The referral and coupon rows open their entry dialogs. A typed code becomes the
            // shown value only after the server validates it.
            referralCode.setOnClickListener (new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    enterReferralCodeButtonPressed();
                }
            });

            enterReferralCodeButton = (ImageView) view.findViewById(R.id.img_enter_referral_code);
            enterReferralCodeButton.setColorFilter(Color.rgb(255, 255, 255));
            enterReferralCodeButton.setOnClickListener (new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    enterReferralCodeButtonPressed();
                }
            });

            /**
             * Wire the Coupon Code Input widgets.
             */
            couponCode = (TextView) view.findViewById(R.id.text_coupon_code_value);
            couponCode.setOnClickListener (new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    enterCouponCodeButtonPressed();
                }
            });

            enterCouponCodeButton = (ImageView) view.findViewById(R.id.img_enter_coupon_code);
            enterCouponCodeButton.setColorFilter(Color.rgb(255, 255, 255));
            enterCouponCodeButton.setOnClickListener (new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    enterCouponCodeButtonPressed();
                }
            });

            /**
             * If an auto apply coupon code has been configured for members, validate it so it
             * can be applied as a default.
             */
            String autoApplyCouponCode = AppManager.getInstance().appContent.optJSONObject("coupons").
                    optString("couponCodeAutoApplyMember");
            // The configured member coupon is validated like a typed one, but the flag set right
            // after the call silences its error alerts. Setting the flag after queuing the request
            // still comes first, because Volley delivers the answer later on the main thread,
            // after this method returns. App content must contain a coupons object for this
            // lookup.
            if (!autoApplyCouponCode.isEmpty()) {
                Log.i ("INFO", "Member Wash Coupon Code Auto Apply Validation Check for [" + autoApplyCouponCode + "]");

                validateCouponCode(autoApplyCouponCode);
                checkingCouponCodeAutoApply = true;
            }

            /**
             * Wire the Stripe Card Input widget.
             */
            cardName = (TextView) view.findViewById(R.id.text_car_wash_membership_payment_method);
            // The card label and its icon both toggle the card entry panel. Each toggle also
            // re-runs refreshView.
            cardName.setOnClickListener (new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i ("INFO", "Pressed SELECT PAYMENT METHOD");
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    toggleStripeCardInputContainer();

                }
            });

            selectPaymentMethodButton = (ImageView) view.findViewById(R.id.img_select_payment_method);
            selectPaymentMethodButton.setColorFilter(Color.rgb(255, 255, 255));
            selectPaymentMethodButton.setOnClickListener (new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i ("INFO", "Pressed SELECT PAYMENT METHOD");
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    toggleStripeCardInputContainer();
                }
            });

            stripeCardInputWidgetContainer = (RelativeLayout) view.findViewById(R.id.stripe_card_input_widget_container);
            // Hidden at start, so the card widget appears only after a tap on the payment row.
            stripeCardInputWidgetContainer.setVisibility(View.GONE);

            stripeCardInputWidget = (CardInputWidget) view.findViewById(R.id.card_input_widget);
            // Each field event re-evaluates the Done label, so it switches between Cancel and Save
            // Card as the card becomes complete or incomplete.
            stripeCardInputWidget.setCardInputListener(new CardInputWidget.CardInputListener() {
                @Override
                public void onFocusChange(String s) {
                    Log.i("INFO", "Stripe Focus Change on Field [" + s + "]");

                    updateStripeCardInputCompleteButton();
                }

                @Override
                public void onCardComplete() {
                    Log.i("INFO", "Stripe Card Number Complete");

                    updateStripeCardInputCompleteButton();
                }

                @Override
                public void onExpirationComplete() {
                    Log.i("INFO", "Stripe Expiration Date Complete");

                    updateStripeCardInputCompleteButton();
                }

                @Override
                public void onCvcComplete() {
                    Log.i("INFO", "Stripe CVC Complete");

                    updateStripeCardInputCompleteButton();
                }
            });

            stripeCardInputCompleteButton = (TextView) view.findViewById(R.id.text_stripe_card_widget_done);
            stripeCardInputCompleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed DONE for Payment Method");

                    /**
                     * Hide the Keyboard.
                     */
                    InputMethodManager inputMethodManager =
                            (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
                    // getActivity is null after detach, and getCurrentFocus is null when no view
                    // holds focus. Either case skips hiding the keyboard.
                    if (getActivity() != null && getActivity().getCurrentFocus() != null) {
                        inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                    }

                    stripeCardInputWidgetContainer.setVisibility(View.GONE);

                    // The first complete card is copied into AppManager.creditDebitCard, and a
                    // later card does not replace it there. refreshView and processSubscription
                    // read the widget first, so the newest widget card is the one displayed and
                    // charged while this view exists.
                    if (stripeCardInputWidget.getCard() != null && AppManager.getInstance().creditDebitCard == null) {
                        /**
                         * Set the Credit/Debit Card being used.
                         */
                        AppManager.getInstance().creditDebitCard = stripeCardInputWidget.getCard();
                    }

                    /**
                     * Flag that the default payment method has been modified, so the View prompts
                     * for the billing ZIP Code again if the Sales Tax flag has been enabled.
                     */
                    defaultSourceUpdated = true;
                    // refreshView now sees defaultSourceUpdated. When the plan applies sales tax,
                    // it clears the flag and opens the ZIP dialog again for the new card.
                    refreshView();
                }
            });

            // Sets the initial Cancel text and grey color before any card event arrives.
            updateStripeCardInputCompleteButton();

            /**
             * Wire the Register Button to start the registration for the plan being purchased.
             */
            registerButton = (Button) view.findViewById(R.id.button_car_wash_member_club_register);
            // Register only starts the gate chain in registerButtonPressed. The button is enabled
            // or disabled elsewhere, so a tap cannot happen while refreshView keeps it disabled.
            registerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed REGISTER");
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    registerButtonPressed();
                }
            });

            /**
             * Verify the plan the user is trying to purchase for the selected vehicle, if this
             * check has been enabled.
             */
            String verifyWashClubVehiclePlanValue = AppManager.getInstance().appContent.optJSONObject("styles").
                    optString("washClubVerifyVehiclePlan");
            // The check runs only with a non-empty vehicle id and a style value of exactly "Y".
            // When vehicle skipping leaves no id, no request is sent.
            if (sVehicleId != null && !sVehicleId.isEmpty() &&
                    !verifyWashClubVehiclePlanValue.isEmpty() && verifyWashClubVehiclePlanValue.equals("Y")) {
                verifyWashClubVehiclePlan();
            }

            /**
             * Set the text for the title elements using the localized strings.
             */
            TextView carWashClubAddBillingTitle = (TextView) view.findViewById(R.id.top_toolbar_car_wash_member_club_add_billing_title);
            TextView cardWashClubPaymentOverview = (TextView) view.findViewById(R.id.text_car_wash_member_club_payment_overview);
            TextView cardWashClubFragmentCard = (TextView) view.findViewById(R.id.text_car_wash_membership_card_title);
            TextView cardWashClubFragmentVehicle = (TextView) view.findViewById(R.id.text_car_wash_membership_vehicle_title);
            TextView cardWashClubFragmentPlan = (TextView) view.findViewById(R.id.text_car_wash_membership_plan_title);
            TextView cardWashClubFragmentTotal = (TextView) view.findViewById(R.id.text_car_wash_membership_plan_total_title);
            TextView cardWashClubFragmentReferralCode = (TextView) view.findViewById(R.id.text_referral_code_title);
            TextView cardWashClubFragmentCouponCode = (TextView) view.findViewById(R.id.text_coupon_code_title);

            // Use the default overview text.
            String sOverviewText = AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_PAYMENT_OVERVIEW");

            String washClubAddBillingOverview = AppManager.getInstance().appContent.optJSONObject("styles").
                    optString("washClubAddBillingOverview");
            // A non-empty washClubAddBillingOverview style replaces the localized default overview
            // text; an empty one keeps the default.
            if (!washClubAddBillingOverview.isEmpty()) {
                sOverviewText = washClubAddBillingOverview;
            }

            carWashClubAddBillingTitle.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_TITLE"));
            cardWashClubPaymentOverview.setText(sOverviewText);
            cardWashClubFragmentCard.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_CARD"));
            cardWashClubFragmentVehicle.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_VEHICLE"));
            cardWashClubFragmentPlan.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_PLAN"));
            cardWashClubFragmentTotal.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_TOTAL"));
            cardWashClubFragmentReferralCode.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REFERRAL_CODE"));
            cardWashClubFragmentCouponCode.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_COUPON_CODE"));

            /**
             * Set the font color for the overview text.
             */
            cardWashClubPaymentOverview.setTextColor(bodyTextColor);

            /**
             * Check to see if the Wash Club Referral Code Input has been hidden. If it has been,
             * then hide the Referral Code row.
             */
            String hideReferralCodeEnabledValue = AppManager.getInstance().appContent.optJSONObject("styles").
                    optString("hideWashClubReferralCodeInput");
            // Only "Y" hides the referral row. The coupon row has no matching switch here.
            boolean hideReferralCode = (hideReferralCodeEnabledValue.equals("Y"))?  true: false;
            if (hideReferralCode) {
                ((RelativeLayout) view.findViewById(R.id.referral_code_row)).setVisibility(View.GONE);
            }

            /**
             * Refresh the Fragment.
             */
            refreshView();
        } else {
            /**
             * Display the Select Vehicle Fragment.
             */
            selectVehicleButtonPressed();
        }
    }

    /**
     * Registers the receiver before calling stripeGetCustomer, so any broadcast that call triggers
     * finds a receiver in place. The receiver then runs refreshView, which reads whatever
     * AppManager.stripeCustomer holds and may show a saved card and enable Register.
     */
    @Override
    public void onStart() {
        Log.i ("INFO", "Inside CarWashMemberClubAddBillingStripeFragment onStart...");
        super.onStart();

        /**
         * Create a Filter and Broadcast Receiver so the Fragment can watch for
         * events from the base Activity.
         */
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.syvator.SyvaTor.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED");
        broadcastReceiver = new CarWashMemberClubAddBillingStripeFragmentReceiver (CarWashMemberClubAddBillingStripeFragment.this);
        getActivity().registerReceiver (broadcastReceiver, intentFilter);

        ((BaseActivity) getActivity()).stripeGetCustomer();
    }

    /**
     * Pairs with onStart: each start registers a new receiver instance and each stop removes it.
     * While stopped, the screen does not refresh on customer broadcasts.
     */
    @Override
    public void onStop() {
        Log.i ("INFO", "Inside CarWashMemberClubAddBillingStripeFragment onStop...");
        super.onStop();

        /**
         * Unregister the Broadcast Receiver.
         */
        getActivity().unregisterReceiver (broadcastReceiver);
    }

    /**
     * Clearing context makes refreshView and several alert helpers return early when a Volley or
     * Stripe callback arrives after detach.
     */
    @Override
    public void onDetach() {
        Log.i ("INFO", "Inside CarWashMemberClubAddBillingStripeFragment onDetach...");
        super.onDetach();
        context = null;
    }

    /**
     * Recomputes every label and Register's state from the fields, the arguments map, AppManager
     * and preferences. Register turns on only when a card can be shown, checked in order: widget
     * card, AppManager card, then the Stripe customer's saved sources. It is forced off again
     * while no vehicle is chosen (unless skipped), while the vehicle check is pending, or while
     * sales tax still needs a ZIP or a rate. Because refreshView can itself open the ZIP dialog or
     * send the tax request, re-running it after each answer moves those steps forward.
     */
    private void refreshView() {
        Log.i ("", "Refresh View...");

        // Returns early after detach, since every widget and dialog below needs a live host.
        if (context == null) {
            return;
        }

        /**
         * First, retrieve the parameters passed to this Fragment from the Bundle.
         */
        HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sVehicleId = (String) parametersMap.get("com.syvator.SyvaTor.KEY_VEHICLE_ID");
        String sVehicleDescription = (String) parametersMap.get("com.syvator.SyvaTor.KEY_VEHICLE_DESCRIPTION");
        String localizedString = "";

        /**
         * Draw the Button.
         */
        String sCarWashMembershipActionButtonColor =
                AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipActionButtonColor");
        // Defaults are the disabled drawable and yellow text, and they change only once a card is
        // found below. The version check recurs for every drawable because getDrawable with a
        // theme argument needs Lollipop.
        Drawable buttonBackground = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)?
                AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled):
                AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        int buttonFontColor = Color.rgb (255, 255, 0);
        String stripePlan = (String) parametersMap.get("com.syvator.SyvaTor.KEY_SELECTED_PLAN_MONTHLY_PRICE");
        String sBillingFrequency = (String) parametersMap.get("com.syvator.SyvaTor.KEY_SELECTED_PLAN_BILLING_FREQUENCY");
        String sApplySalesTax = (String) parametersMap.get("com.syvator.SyvaTor.KEY_SELECTED_PLAN_APPLY_SALES_TAX");
        String sSelectedPlanId = (String) parametersMap.get("com.syvator.SyvaTor.KEY_SELECTED_PLAN_ID");
        String sCurrencySymbol = AppManager.getInstance().getCurrencySymbol();
        // Example: symbol "$", price "29.00", frequency "per month" and tax "2.10" give "$29 per
        // month (+ $2.10 Sales Tax)". With a tax of "" or "0" the suffix is left out, giving "$29
        // per month". replace strips every ".00", so "29.50" is shown unchanged.
        String sPlanPriceLabel = (!sSalesTaxAmount.isEmpty() && Double.valueOf(sSalesTaxAmount) > 0)?
                 sCurrencySymbol + stripePlan.replace(".00", "") + " " + sBillingFrequency +
                 " (+ " + sCurrencySymbol + sSalesTaxAmount +
                 " Sales Tax)": sCurrencySymbol + stripePlan.replace(".00", "") + " " + sBillingFrequency;

        boolean buttonEnabled = false;

        planMonthlyPrice.setText (sPlanPriceLabel);

        /**
         * Check if we should display the user's Credit/Debit Card information.
         */
        String paymentMethodValue = "";

        // The widget card wins over the saved AppManager card. Either way the label reads brand
        // plus last four digits, for example "Visa (**** 1234)".
        if (stripeCardInputWidget.getCard() != null || AppManager.getInstance().creditDebitCard != null) {
            /**
             * Display the Credit/Debit Card information.
             */
            if (stripeCardInputWidget.getCard() != null) {
                paymentMethodValue = stripeCardInputWidget.getCard().getBrand() + " (**** " + stripeCardInputWidget.getCard().getLast4() + ")";
            } else {
                paymentMethodValue = AppManager.getInstance().creditDebitCard.getBrand() + " (**** " + AppManager.getInstance().creditDebitCard.getLast4() + ")";
            }

            /**
             * If the Card is available, we can allow the purchase to proceed.
             */
            buttonBackground = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)?
                    AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled):
                    AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);

            /**
             * Create the Gradient Background Color we want the Button to have.
             */
            String buttonEnabledBackgroundColorTopLeft =
                    AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");

            String buttonEnabledBackgroundColorBottomRight =
                    AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

            // A style color counts only if it is non-empty, is not the text "null", and contains
            // "rgb". Both gradient ends must pass; otherwise the single action button color is
            // tried, and if that also fails the enabled drawable resource is kept.
            boolean validTopLeftColor =  (buttonEnabledBackgroundColorTopLeft != null && !"null".equals(buttonEnabledBackgroundColorTopLeft) && !buttonEnabledBackgroundColorTopLeft.isEmpty() &&
                    buttonEnabledBackgroundColorTopLeft.indexOf("rgb") >= 0)?
                    true: false;
            boolean validBottomRightColor =  (buttonEnabledBackgroundColorBottomRight != null && !"null".equals(buttonEnabledBackgroundColorBottomRight) && !buttonEnabledBackgroundColorBottomRight.isEmpty() &&
                    buttonEnabledBackgroundColorBottomRight.indexOf("rgb") >= 0)?
                    true: false;

            if (validTopLeftColor && validBottomRightColor) {
                /**
                 * Create the Gradient Background Drawable.
                 */
                int topLeftColor = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft);
                int bottomRightColor = AppManager.getInstance().getColorWithRGB (buttonEnabledBackgroundColorBottomRight);

                int[] colors = { topLeftColor, bottomRightColor };
                // Builds a vertical two-stop gradient with 8dp corners, which AppManager converts
                // to pixels.
                buttonBackground = new GradientDrawable (GradientDrawable.Orientation.TOP_BOTTOM, colors);
                ((GradientDrawable) buttonBackground).setCornerRadius (AppManager.getInstance().getPixelValueFromDpValue(8));
                ((GradientDrawable) buttonBackground).setShape (GradientDrawable.RECTANGLE);
            } else if (!sCarWashMembershipActionButtonColor.isEmpty() && sCarWashMembershipActionButtonColor.indexOf("rgb") >= 0) {
                /**
                 * Create the Solid Background Color Drawable if we have a value for the Button Color.
                 */
                int backgroundColor = AppManager.getInstance().getColorWithRGB(sCarWashMembershipActionButtonColor);

                buttonBackground = new GradientDrawable ();
                ((GradientDrawable) buttonBackground).setCornerRadius (AppManager.getInstance().getPixelValueFromDpValue(8));
                ((GradientDrawable) buttonBackground).setShape (GradientDrawable.RECTANGLE);
                ((GradientDrawable) buttonBackground).setColor(backgroundColor);
            }

            /**
             * Use white for the Button Text Color.
             */
            buttonFontColor = Color.rgb (255, 255, 255);

            buttonEnabled = true;
        }
        else if (AppManager.getInstance().stripeCustomer != null) {
            /**
             * Display the default card, or the last card in the list if no default is found.
             */
            String defaultSource = AppManager.getInstance().stripeCustomer.optString("default_source");

            // Walks the saved sources, taking brand and last4 from each one, and stops at the
            // source whose id equals default_source. Example: with sources A, B, C and default B,
            // it stops at B; with no match, C, the last one, is shown. An empty list leaves
            // cardBrand null, so no label is built and Register stays disabled.
            String cardBrand = null;
            String lastFourDigits = null;
            if (AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null &&
                    AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null) {
                JSONArray jsonStripeCards = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");
                for (int i=0; i < jsonStripeCards.length(); i++) {
                    JSONObject jsonStripeCard = jsonStripeCards.optJSONObject(i);
                    cardBrand = jsonStripeCard.optString("brand");
                    lastFourDigits = jsonStripeCard.optString("last4");

                    if (jsonStripeCard.optString("id") != null && jsonStripeCard.optString("id").equals(defaultSource)) {
                        break;
                    }
                }

                // Mirrors the card branch above: same drawable choice, gradient or solid color,
                // and white text. A styling change has to be made in both places to stay
                // consistent.
                if (cardBrand != null && lastFourDigits != null) {
                    paymentMethodValue = cardBrand + " (**** " + lastFourDigits + ")";

                    /**
                     * If the Card is available, we can allow the purchase to proceed.
                     */
                    buttonBackground = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)?
                            AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled):
                            AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);

                    /**
                     * Create the Gradient Background Color we want the Button to have.
                     */
                    String buttonEnabledBackgroundColorTopLeft =
                            AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");

                    String buttonEnabledBackgroundColorBottomRight =
                            AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

                    boolean validTopLeftColor =  (buttonEnabledBackgroundColorTopLeft != null && !"null".equals(buttonEnabledBackgroundColorTopLeft) && !buttonEnabledBackgroundColorTopLeft.isEmpty() &&
                            buttonEnabledBackgroundColorTopLeft.indexOf("rgb") >= 0)?
                            true: false;
                    boolean validBottomRightColor =  (buttonEnabledBackgroundColorBottomRight != null && !"null".equals(buttonEnabledBackgroundColorBottomRight) && !buttonEnabledBackgroundColorBottomRight.isEmpty() &&
                            buttonEnabledBackgroundColorBottomRight.indexOf("rgb") >= 0)?
                            true: false;

                    if (validTopLeftColor && validBottomRightColor) {
                        /**
                         * Create the Gradient Background Drawable.
                         */
                        int topLeftColor = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft);
                        int bottomRightColor = AppManager.getInstance().getColorWithRGB (buttonEnabledBackgroundColorBottomRight);

                        int[] colors = { topLeftColor, bottomRightColor };
                        buttonBackground = new GradientDrawable (GradientDrawable.Orientation.TOP_BOTTOM, colors);
                        ((GradientDrawable) buttonBackground).setCornerRadius (AppManager.getInstance().getPixelValueFromDpValue(8));
                        ((GradientDrawable) buttonBackground).setShape (GradientDrawable.RECTANGLE);
                    } else if (!sCarWashMembershipActionButtonColor.isEmpty() && sCarWashMembershipActionButtonColor.indexOf("rgb") >= 0) {
                        /**
                         * Create the Solid Background Color Drawable if we have a value for the Button Color.
                         */
                        int backgroundColor = AppManager.getInstance().getColorWithRGB(sCarWashMembershipActionButtonColor);

                        buttonBackground = new GradientDrawable ();
                        ((GradientDrawable) buttonBackground).setCornerRadius (AppManager.getInstance().getPixelValueFromDpValue(8));
                        ((GradientDrawable) buttonBackground).setShape (GradientDrawable.RECTANGLE);
                        ((GradientDrawable) buttonBackground).setColor(backgroundColor);
                    }

                    /**
                     * Use white for the Button Text Color.
                     */
                    buttonFontColor = Color.rgb (255, 255, 255);

                    buttonEnabled = true;
                }
            }
        }

        // Placeholder shown when no card was found. It keeps the yellow color set at the top.
        if (paymentMethodValue.isEmpty()) {
            paymentMethodValue = "Please select a card";
        }

        cardName.setText(paymentMethodValue);
        // The card label shares buttonFontColor: white when a card allows purchase, yellow
        // otherwise.
        cardName.setTextColor(buttonFontColor);

        /**
         * First check whether we have a valid vehicle description. Set the text in that Vehicle
         * Description TextView appropriately.
         */
        int vehicleDescriptionColor;
        int selectVehicleButtonVisibility;
        String skipWashClubVehicleInformationValue = AppManager.getInstance().appContent.optJSONObject("styles").
                optString("skipWashClubVehicleInformationView");
        boolean skipWashClubVehicleInformation =
                (!skipWashClubVehicleInformationValue.isEmpty() && skipWashClubVehicleInformationValue.equals("Y"))?  true: false;
        // With skipping on, the vehicle label always reads "My Member Vehicle" and its icon is
        // hidden. Otherwise a missing description shows the localized select prompt in yellow.
        if (skipWashClubVehicleInformation) {
            vehicleDescriptionColor = Color.rgb (255, 255, 255);
            selectVehicleButtonVisibility = View.GONE;
            sVehicleDescription = "My Member Vehicle";
        } else {
            if (sVehicleDescription == null || sVehicleDescription.isEmpty()) {
                vehicleDescriptionColor = Color.rgb (255, 255, 0);
                localizedString = AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_SELECT_VEHICLE");
                sVehicleDescription = localizedString;
            } else {
                vehicleDescriptionColor = Color.rgb (255, 255, 255);
            }

            selectVehicleButtonVisibility = View.VISIBLE;
        }
        vehicleDescription.setText (sVehicleDescription);
        vehicleDescription.setTextColor (vehicleDescriptionColor);
        selectVehicleButton.setVisibility(selectVehicleButtonVisibility);

        /**
         * Check to see if we have a Coupon Code available.
         */
        localizedString = AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_ENTER_TO_SAVE");
        // The same localized prompt serves as placeholder for both the coupon and referral labels.
        // A null value means the code has not been validated.
        String sCouponCode = (couponCodeValue == null)?  localizedString: couponCodeValue;
        int couponCodeColor = (couponCodeValue == null)?  Color.rgb (255, 255, 0): Color.rgb (255, 255, 255);
        couponCode.setText(sCouponCode);
        couponCode.setTextColor(couponCodeColor);

        /**
         * Check to see if we have a Referral Code available.
         */
        String sReferralCode = (referralCodeValue != null)?  referralCodeValue: localizedString;
        int referralCodeColor = (referralCodeValue == null)?  Color.rgb (255, 255, 0): Color.rgb (255, 255, 255);
        referralCode.setText(sReferralCode);
        referralCode.setTextColor(referralCodeColor);

        /**
         * If a vehicle has not been selected, or its check has not answered yet, set the Button
         * background to the Disabled Drawable and set the enabled flag to FALSE.
         */
        if ( (((sVehicleId == null || sVehicleId.isEmpty())) && (!skipWashClubVehicleInformation)) || verifyingVehiclePlan ) {
            buttonEnabled = false;
            buttonBackground = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)?
                    AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled):
                    AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        }

        /**
         * If the Sales Tax Rate/Amount is applicable, then prompt to enter a ZIP Code,
         * if it hasn't already been entered.
         */
        boolean creditDebitCardDisplayed = (stripeCardInputWidget.getCard() != null ||
                AppManager.getInstance().creditDebitCard != null ||
                AppManager.getInstance().stripeCustomer != null)?  true: false;
        // Runs only for plans whose apply-sales-tax value is "Y", a value that must be present
        // because equals is called on it, and only when some card source exists. A Stripe customer
        // object counts even if it holds no cards.
        if (sApplySalesTax.equals("Y") && creditDebitCardDisplayed) {
            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            String sBillingZipCode = sharedPreferences.getString("com.syvator.SyvaTor.KEY_BILLING_ZIP_CODE", "");
            // Three outcomes. No stored ZIP, or a card just changed, opens the ZIP dialog. A
            // stored ZIP without a tax result sends it to processBillingZipCode. A stored ZIP with
            // a finished calculation leaves Register as decided above.
            if (sBillingZipCode.isEmpty() || defaultSourceUpdated) {
                if (!defaultSourceUpdated) {
                    /**
                     * Disable the View. Prompt for the ZIP Code.
                     */
                    buttonEnabled = false;
                    buttonBackground = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)?
                            AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled):
                            AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
                    displayZipCodeEntryDialog(sSelectedPlanId, "");
                }
                /**
                 * Else prompt for the ZIP Code for the new card set.
                 */
                else {
                    // Clearing the flag first means the next refreshView does not reopen the
                    // dialog for the same card change.
                    defaultSourceUpdated = false;
                    buttonEnabled = false;
                    buttonBackground = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)?
                            AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled):
                            AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
                    displayZipCodeEntryDialog(sSelectedPlanId, "");
                }
            } else if (!salesTaxCalculationComplete) {
                /**
                 * Disable the View. Calculate the Sales Tax Amount and Rate.
                 */
                buttonEnabled = false;
                buttonBackground = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)?
                        AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled):
                        AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
                // processBillingZipCode sets salesTaxCalculationComplete before its own
                // refreshView, so this request goes out once per successful answer. After an error
                // the flag stays false, and the next refreshView sends the request again.
                processBillingZipCode(sBillingZipCode, sSelectedPlanId, "");
            }
        }

        // Background and enabled state are applied together at the end, so only the last decision
        // above takes effect.
        registerButton.setBackground(buttonBackground);

        // Resets the label, which also replaces the Processing text that processRegistration set
        // whenever a failed payment path calls refreshView.
        registerButton.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REGISTER"));
        registerButton.setEnabled(buttonEnabled);
    }

    /**
     * Gates payment behind a coupon reminder, then the terms, then processRegistration. Example:
     * with the reminder on and no coupon, the first press shows the reminder and returns. "No"
     * calls this method again; couponReminderDisplayed is now true, so it moves on to the terms.
     * "Yes" just closes the dialog, letting the user add a coupon and press Register again without
     * seeing the reminder.
     */
    private void registerButtonPressed() {
        Log.i ("INFO", "Register Button Pressed");

        /**
         * First, determine if we should display our Coupon Reminder Dialog.
         */
        String couponReminderEnabledValue = AppManager.getInstance().appContent.optJSONObject("styles").
                optString("washClubCouponReminderEnabled");
        boolean couponReminderEnabled =
                (couponReminderEnabledValue.equals("Y"))?  true: false;
        if (couponReminderEnabled && !couponReminderDisplayed &&
                couponCodeValue == null) {
            /**
             * Load the Coupon Reminder Message Text.
             */
            String couponReminderMessageText = AppManager.getInstance().appContent.optJSONObject("styles").
                    optString("washClubCouponReminderMessage");

            // An empty reminder message skips the dialog without setting couponReminderDisplayed,
            // and the press falls through to the terms step.
            if (!couponReminderMessageText.isEmpty()) {
                Log.i ("INFO", "Coupon Reminder Message [" + couponReminderMessageText + "]");

                /**
                 * Display the Coupon Reminder Dialog.
                 */
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                AlertDialog couponReminderDialog = alertDialogBuilder.create();
                couponReminderDialog.setTitle("Missing Coupon Code");
                couponReminderDialog.setMessage(couponReminderMessageText);
                couponReminderDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                registerButtonPressed();
                            }
                        });
                couponReminderDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                couponReminderDialog.show();

                // Set after show, so the recursive call from "No" skips this block.
                couponReminderDisplayed = true;

                /**
                 * Allow the method to be called again, once the user has responded to
                 * the Dialog.
                 */
                return;
            }
        }

        /**
         * Then, determine if we should display our Terms Conditions Dialog, if the
         * Wash Club Terms Conditions is enabled.
         */
        String washClubTermsConditionsEnabledValue = AppManager.getInstance().appContent.optJSONObject("styles").
                optString("washClubTermsConditionsEnabled");
        boolean washClubTermsConditionsEnabled =
                (washClubTermsConditionsEnabledValue.equals("Y"))?  true: false;
        // Terms are shown only when enabled and non-empty; otherwise registration starts at once.
        // Accept in the dialog calls processRegistration, while close only dismisses.
        if (washClubTermsConditionsEnabled) {
            /**
             * Load the Terms Conditions Text.
             */
            String termsConditionsText = AppManager.getInstance().appContent.optJSONObject("styles").
                    optString("washClubTermsConditionsText");

            if (!termsConditionsText.isEmpty()) {
                Log.i ("INFO", "Wash Club Terms Conditions Text [" + termsConditionsText + "]");

                /**
                 * Display the Terms Conditions Dialog.
                 */
                displayTermsConditionsDialog(termsConditionsText);
            } else {
                processRegistration();
            }
        } else {
            processRegistration();
        }
    }

    /**
     * Starts one payment attempt. A fresh transaction id ties together the coupon, subscribe,
     * order-details and vehicle-plan requests of this attempt. A coupon not yet redeemed goes to
     * the server first with "N" as its processed flag, and processCouponCode continues to
     * processSubscription in every outcome. A coupon redeemed in an earlier attempt is not sent
     * again.
     */
    private void processRegistration() {
        Log.i ("INFO", "Process Registration");

        /**
         * Set the button text to show the processing is taking place and disable the Button.
         */
        registerButton.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_PROCESSING"));
        // Disabled here to block a second press during the request chain. Failure paths call
        // refreshView, which recomputes the enabled state and the label.
        registerButton.setEnabled(false);

        /**
         * Generate a new Transaction ID.
         */
        sTransactionId = UUID.randomUUID().toString().toLowerCase();
        Log.i ("INFO", "New Transaction ID [" + sTransactionId + "]");

        /**
         * First, check if a Coupon Code has been set. If it has, process it first.
         */
        if (couponCodeValue != null && !couponCodeSuccessfullyProcessed) {
            processCouponCode (couponCodeValue, "N");
        }
        /**
         * Process the subscription.
         */
        else {
            processSubscription();
        }
    }

    /**
     * Dialog with a custom view. Accept starts processRegistration and then dismisses; the close
     * icon only dismisses and leaves Register untouched.
     */
    private void displayTermsConditionsDialog(String text) {
        Log.i ("INFO", "Display Terms Conditions Dialog");

        getView().playSoundEffect(SoundEffectConstants.CLICK);

        final AlertDialog.Builder termsConditionsDialog = new AlertDialog.Builder(context);
        final AlertDialog alertDialogTermsConditions = termsConditionsDialog.create();

        final View dialogViewTermConditions = getActivity().getLayoutInflater().
                inflate(R.layout.dialog_car_wash_member_club_terms_conditions, null);
        alertDialogTermsConditions.setView(dialogViewTermConditions);

        /**
         * Set the terms conditions text.
         */
        TextView termsConditionsTextView = (TextView) dialogViewTermConditions.findViewById(R.id.wash_club_term_conditions_text);
        termsConditionsTextView.setText(text);

        /**
         * Wire the Accept Button.
         */
        Button acceptButton = (Button) dialogViewTermConditions.findViewById(R.id.button_wash_club_term_conditions_accept);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // processRegistration runs before dismiss, so the Processing text is already on
                // the button as the dialog closes.
                processRegistration();

                /**
                 * Close the Dialog.
                 */
                alertDialogTermsConditions.dismiss();
            }
        });

        /**
         * Wire the Close Button.
         */
        ImageView closeButton = (ImageView) dialogViewTermConditions.findViewById(R.id.button_wash_club_term_conditions_close);
        closeButton.setColorFilter(Color.rgb(200, 200, 200));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                /**
                 * Close the Dialog.
                 */
                alertDialogTermsConditions.dismiss();
            }
        });

        alertDialogTermsConditions.show();
    }

    /**
     * Shows a ZIP entry dialog whose only button is Done. The plan id and amount pass through
     * unchanged to processBillingZipCode, and refreshView always calls it with an empty amount.
     */
    private void displayZipCodeEntryDialog (final String sStripeSubscriptionPlanId, final String sOrderAmount) {
        Log.i ("INFO", "Display ZIP Code Entry Dialog");

        getView().playSoundEffect(SoundEffectConstants.CLICK);

        final AlertDialog.Builder zipCodeDialogBuilder = new AlertDialog.Builder(context);
        final AlertDialog zipCodeDialog = zipCodeDialogBuilder.create();

        final View zipCodeDialogView = getActivity().getLayoutInflater().
                inflate(R.layout.dialog_billing_zip_code, null);
        zipCodeDialog.setView(zipCodeDialogView);

        Button done = (Button) zipCodeDialogView.findViewById(R.id.button_zip_code_done);
        done.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_DONE"));

        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                /**
                 * We first need to retrieve the values entered by the user.
                 */
                EditText inputZipCode = (EditText) zipCodeDialogView.findViewById(R.id.input_zip_code);
                String sBillingZipCode = inputZipCode.getText().toString().trim();

                Log.i ("INFO", "Pressed Done... ZIP Code [" + sBillingZipCode + "]");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Only the length is checked. "12345" goes to processBillingZipCode and closes the
                // dialog, while "1234" or "12345-6789" leave it open and show displayZipCodeAlert.
                if (!sBillingZipCode.isEmpty() && sBillingZipCode.length() == 5) {
                    processBillingZipCode(sBillingZipCode, sStripeSubscriptionPlanId, sOrderAmount);
                    zipCodeDialog.dismiss();
                } else {
                    displayZipCodeAlert();
                }
            }
        });

        zipCodeDialog.show();
    }

    /**
     * Shown over the still-open ZIP dialog, so the user can correct the value in place.
     */
    private void displayZipCodeAlert() {
        Log.i ("INFO", "Display ZIP Code Alert");

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage("Please be sure to enter a valid 5 digit ZIP code in order to save it.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    /**
     * Chooses the payment source and then calls subscribeCustomer. A card in the widget, or else
     * the AppManager card, is turned into a Stripe token with the app's publishable key; with
     * neither, a saved Stripe customer source id is sent instead. Tokenization is asynchronous, so
     * subscribeCustomer runs from the Stripe callback. Failures show an error and call
     * refreshView.
     */
    private void processSubscription() {
        Log.i ("INFO", "Process Subscription");

        /**
         * First, retrieve the Plan ID parameter passed to this Fragment from the Bundle.
         */
        final HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        final String sPlanId = (String) parametersMap.get("com.syvator.SyvaTor.KEY_SELECTED_PLAN_ID");

        // Example for the saved-source path: a default_source of "B" is sent as is. With no
        // default and sources A, B, C, the loop overwrites tokenId on each pass and sends C's id,
        // the same card refreshView shows in that case.
        if (stripeCardInputWidget.getCard() == null && AppManager.getInstance().creditDebitCard == null) {
            if (AppManager.getInstance().stripeCustomer != null) {
                /**
                 * Use the Customer's default source, or the last card in the list if no
                 * default source is set.
                 */
                String tokenId = AppManager.getInstance().stripeCustomer.optString("default_source");

                if (tokenId.isEmpty()) {
                    if (AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null &&
                            AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null) {
                        JSONArray jsonStripeCards = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");
                        for (int i = 0; i < jsonStripeCards.length(); i++) {
                            JSONObject jsonStripeCard = jsonStripeCards.optJSONObject(i);
                            tokenId = jsonStripeCard.optString("id");
                        }
                    }
                }

                subscribeCustomer(tokenId, sPlanId);
            }
        }
        else {
            try {
                /**
                 * Retrieve a Token for the selected Card.
                 */
                Stripe stripe = new Stripe(context, AppManager.getInstance().getStripePublishableKey());
                // Prefers the widget card over the AppManager card, matching what refreshView
                // displays.
                stripe.createToken((stripeCardInputWidget.getCard() != null)? stripeCardInputWidget.getCard(): AppManager.getInstance().creditDebitCard,
                        new TokenCallback() {
                            @Override
                            public void onSuccess(Token token) {
                                /**
                                 * Retrieve the Credit/Debit Card Token ID.
                                 */
                                String tokenId = token.getId();
                                Log.i("INFO", "Got Stripe Token (REGISTER Button)... Token ID [" + tokenId+ "]");

                                subscribeCustomer(tokenId, sPlanId);
                            }

                            @Override
                            public void onError(Exception e) {
                                String sErrorMessage = "The following error occurred when processing your payment: " + e.getLocalizedMessage() +
                                        ". Please try again or contact support if the error continues.";

                                displayChargeProcessingError(sErrorMessage);

                                /**
                                 * Refresh the View.
                                 */
                                refreshView();
                            }
                        }
                );
            } catch(Exception e) {
                // Catches exceptions thrown synchronously while creating the Stripe client or
                // starting tokenization. Errors from the tokenization itself arrive in onError
                // instead.
                String sErrorMessage = "An unexpected error occurred when processing your payment request. " +
                        "Please try again or contact support if the error continues.";

                displayChargeProcessingError(sErrorMessage);

                /**
                 * Refresh the View.
                 */
                refreshView();
            }
        }
    }

    /**
     * Marks the arguments map with the calling screen id and a wash club flag, then hands that
     * same map to the vehicles screen. When vehicle skipping is on it does nothing at all.
     */
    private void selectVehicleButtonPressed() {
        Log.i ("INFO", "Select Vehicle Pressed");

        String skipWashClubVehicleInformationValue = AppManager.getInstance().appContent.optJSONObject("styles").
                optString("skipWashClubVehicleInformationView");
        boolean skipWashClubVehicleInformation =
                (!skipWashClubVehicleInformationValue.isEmpty() && skipWashClubVehicleInformationValue.equals("Y"))?  true: false;
        if (!skipWashClubVehicleInformation) {
            final HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
            parametersMap.put("com.syvator.SyvaTor.KEY_PRE_VEHICLES_FRAGMENT_ID", "CarWashMemberClubAddBillingStripe");
            parametersMap.put("com.syvator.SyvaTor.KEY_WASH_CLUB_VEHICLES", "Y");

            /**
             * Display the next Fragment that allows the user to select the vehicle to be
             * used for this purchase.
             */
            ((TabsActivity) getActivity()).displayFragment("CarWashVehicles", "", false, parametersMap);
        }
    }

    /**
     * Shows the referral entry dialog. Done trims the input and closes the dialog, then either
     * shows the missing-code alert for an empty value or asks the server to validate the code. The
     * label changes only after a successful validation.
     */
    private void enterReferralCodeButtonPressed() {
        Log.i ("INFO", "Enter Referral Code Pressed");

        getView().playSoundEffect(SoundEffectConstants.CLICK);

        final AlertDialog.Builder referralCodeDialog = new AlertDialog.Builder(context);
        final AlertDialog alertDialogReferralCode = referralCodeDialog.create();

        final View dialogViewReferralCode = getActivity().getLayoutInflater().
                inflate(R.layout.dialog_referral_code, null);
        alertDialogReferralCode.setView(dialogViewReferralCode);

        TextView referralCodeTitle = (TextView) dialogViewReferralCode.findViewById(R.id.referral_code_title);
        referralCodeTitle.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REFERRAL_CODE_MODAL_TITLE"));

        TextView referralCodeMessage = (TextView) dialogViewReferralCode.findViewById(R.id.referral_code_message);
        referralCodeMessage.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REFERRAL_CODE_MODAL_BODY"));

        final EditText inputReferralCode = (EditText) dialogViewReferralCode.findViewById(R.id.input_referral_code);
        inputReferralCode.setHint(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_REFERRAL_CODE"));

        Button cancel = (Button) dialogViewReferralCode.findViewById(R.id.button_referral_code_cancel);
        cancel.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_CANCEL"));

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i ("INFO", "Pressed Cancel");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                alertDialogReferralCode.dismiss();
            }
        });

        Button done = (Button) dialogViewReferralCode.findViewById(R.id.button_referral_code_done);
        done.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_DONE"));

        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                /**
                 * We first need to retrieve the values entered by the user.
                 */
                String referralCode = inputReferralCode.getText().toString().trim();

                Log.i ("INFO", "Pressed Done... Referral Code [" + referralCode + "]");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                alertDialogReferralCode.dismiss();

                /**
                 * Validate the Referral Code.
                 */
                if (referralCode.isEmpty()) {
                    displayMissingReferralCodeAlert();
                } else {
                    validateReferralCode(referralCode);
                }
            }
        });

        alertDialogReferralCode.show();
    }

    /**
     * Shown after the entry dialog has already closed, so the user must tap the row again to
     * retry.
     */
    private void displayMissingReferralCodeAlert() {
        Log.i ("INFO", "Display Missing Referral Code Alert");

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage("Please be sure to enter a referral code in order to save it.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    /**
     * Shows the server's message as is, under a localized title. It returns quietly after detach,
     * since validation answers can arrive late.
     */
    private void displayReferralCodeErrorAlert(String sErrorMessage) {
        Log.i ("INFO", "Display Referral Code Error Alert [" + sErrorMessage + "]");

        if (context == null) {
            return;
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setTitle(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_ERROR"));
        alertDialog.setMessage(sErrorMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    /**
     * Mirrors the referral dialog. A non-empty code goes to validateCouponCode, whose error alerts
     * appear unless an auto-apply check is still pending.
     */
    private void enterCouponCodeButtonPressed() {
        Log.i ("INFO", "Enter Coupon Code Pressed");

        getView().playSoundEffect(SoundEffectConstants.CLICK);

        final AlertDialog.Builder couponCodeDialog = new AlertDialog.Builder(context);
        final AlertDialog alertDialogCouponCode = couponCodeDialog.create();

        final View dialogViewCouponCode = getActivity().getLayoutInflater().
                inflate(R.layout.dialog_coupon_code, null);
        alertDialogCouponCode.setView(dialogViewCouponCode);

        TextView couponCodeTitle = (TextView) dialogViewCouponCode.findViewById(R.id.coupon_code_title);
        couponCodeTitle.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_COUPON_CODE_MODAL_TITLE"));

        TextView couponCodeMessage = (TextView) dialogViewCouponCode.findViewById(R.id.coupon_code_message);
        couponCodeMessage.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_COUPON_CODE_MODAL_BODY"));

        Button cancel = (Button) dialogViewCouponCode.findViewById(R.id.button_coupon_code_cancel);
        cancel.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_CANCEL"));
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i ("INFO", "Pressed Cancel");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                alertDialogCouponCode.dismiss();
            }
        });

        Button done = (Button) dialogViewCouponCode.findViewById(R.id.button_coupon_code_done);
        done.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_DONE"));

        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                /**
                 * We first need to retrieve the values entered by the user.
                 */
                EditText inputCouponCode = (EditText) dialogViewCouponCode.findViewById(R.id.input_coupon_code);
                String sCouponCode = inputCouponCode.getText().toString().trim();

                Log.i ("INFO", "Pressed Done... Coupon Code [" + sCouponCode + "]");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                alertDialogCouponCode.dismiss();

                /**
                 * Validate the Coupon Code.
                 */
                if (sCouponCode.isEmpty()) {
                    displayMissingCouponCodeAlert();
                } else {
                    validateCouponCode(sCouponCode);
                }
            }
        });

        alertDialogCouponCode.show();
    }

    /**
     * Like the referral variant, it appears after the coupon dialog has closed, so retrying means
     * tapping the row again.
     */
    private void displayMissingCouponCodeAlert() {
        Log.i ("INFO", "Display Missing Coupon Code Alert");

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage("Please be sure to enter a coupon code in order to save it.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    /**
     * Uses a fixed "Error" title, while the referral variant uses a localized one. Both return
     * quietly after detach.
     */
    private void displayCouponCodeErrorAlert(String sErrorMessage) {
        Log.i ("INFO", "Display Coupon Code Error Alert [" + sErrorMessage + "]");

        if (context == null) {
            return;
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(sErrorMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    /**
     * Flips between GONE and VISIBLE. Any other state, such as INVISIBLE, counts as shown and
     * becomes GONE.
     */
    private void toggleStripeCardInputContainer() {
        int stripeCardInputWidgetContainerVisibility =
                (stripeCardInputWidgetContainer.getVisibility() == View.GONE)?  View.VISIBLE: View.GONE;

        stripeCardInputWidgetContainer.setVisibility(stripeCardInputWidgetContainerVisibility);

        /**
         * Refresh the View.
         */
        refreshView();
    }

    /**
     * The Stripe widget's getCard returns a card only when the number, expiry and CVC all
     * validate. The label therefore reads Save Card in red only for a usable card, and Cancel in
     * grey otherwise. Either way, a tap hides the panel.
     */
    private void updateStripeCardInputCompleteButton() {
        int stripeCardInputCompleteButtonColor;

        String stripeCardInputCompleteButtonText =
                (stripeCardInputWidget.getCard() != null)?
                        AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_SAVE_CARD"): AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_CANCEL");

        stripeCardInputCompleteButtonColor =
                (stripeCardInputWidget.getCard() != null)?  Color.rgb(170, 0, 0): Color.rgb(150, 150, 150);
        stripeCardInputCompleteButton.setText(stripeCardInputCompleteButtonText);
        stripeCardInputCompleteButton.setTextColor(stripeCardInputCompleteButtonColor);
    }

    /**
     * Returns quietly after detach. Its callers still call refreshView, which returns early too.
     */
    private void displayChargeProcessingError (String sErrorMessage) {
        Log.i ("INFO", "Display Charge Processing Error... Message [" + sErrorMessage + "]");

        if (context == null) {
            return;
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(sErrorMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    /**
     * Runs once the subscribe call reports success. It sends the order details and the vehicle
     * plan, a referral claim when a code was validated, sets a OneSignal tag and caches the
     * active-subscription flag. All of this happens before the detach check, so it runs even if
     * the screen is gone; only the confirmation dialog and the move to the next screen need a live
     * context. None of the follow-up requests is awaited.
     */
    private void processSuccessfulPayment (final String sStripeSubscriptionId, final String sDisplayTagPickup) {
        Log.i ("INFO", "Process Successful Payment... Stripe Subscription ID [" + sStripeSubscriptionId + "], Display Tag Pickup [" + sDisplayTagPickup + "]");

        /**
         * Update the Button Text to let the User know their subscription was successfully
         * processed.
         */
        registerButton.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_PAYMENT_SUCCESSFUL"));

        /**
         * Generate a Reference ID for the Order.
         */
        String sOrderReferenceId = UUID.randomUUID().toString().replaceFirst("-", "");
        // Example: "123e4567-e89b-12d3-a456-426614174000" loses its first hyphen, giving
        // "123e4567e89b-12d3-…". The first ten characters are "123e4567e8", which uppercase to
        // "123E4567E8". UUID text always has its hyphens at fixed places, so the ID is always ten
        // hex characters.
        sOrderReferenceId = sOrderReferenceId.substring(0, 10).toUpperCase();

        /**
         * Save the Subscription Order Details.
         */
        final HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sPlanId = (String) parametersMap.get("com.syvator.SyvaTor.KEY_SELECTED_PLAN_ID");
        saveSubscriptionOrderDetails(sOrderReferenceId, sPlanId, sStripeSubscriptionId);

        /**
         * Also, associate the selected vehicle with the newly paid plan.
         */
        saveVehiclePlan(sStripeSubscriptionId);

        /**
         * If a Referral Code was entered, process it now.
         */
        if (referralCodeValue != null) {
            processReferralCode(referralCodeValue);
        }

        /**
         * Tag the OneSignal user as having an active subscription.
         */
        try {
            // The OneSignal tag and the cached preference both mark the user as subscribed. commit
            // writes the preference synchronously, before the dialog appears.
            JSONObject tags = new JSONObject();
            tags.put("activeSubscription", "Y");
            OneSignal.sendTags(tags);
        } catch (JSONException e) {
            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }

        /**
         * Cache the fact that the user has an active subscription
         */
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("com.syvator.SyvaTor.KEY_ONESIGNAL_TAG_ACTIVE_SUBSCRIPTION", "Y");
        editor.commit();

        /**
         * Display an alert notifying the user their subscription was processed.
         */
        String sPlanName = (String) parametersMap.get("com.syvator.SyvaTor.KEY_SELECTED_PLAN_NAME");
        String sAppLanguage = AppManager.getInstance().appContent.optJSONObject("app").
                optString("languageCode");
        String sMessage = "Thank you for your purchase! Your order was successfully processed, and you " +
                "are now subscribed to " + sPlanName + ". Your order ID is " + sOrderReferenceId + ".";

        // Only the language code "it" switches to the Italian text; every other code keeps the
        // English one.
        if (sAppLanguage.equals("it")) {
            sMessage = "Grazie per il tuo acquisto! Il tuo ordine e stato processato con successo e il tuo piano " +
                    sPlanName + " e ora attivo, l'ID del tuo ordine e " + sOrderReferenceId + ". Riceverai il " +
                    "ticket del servizio direttamente nella tua casella email.";
        }

        if (context == null) {
            return;
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setTitle("Registration Complete!");
        alertDialog.setMessage(sMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // Navigation waits for OK, so the order ID stays on screen until the user
                        // dismisses it.
                        displayNextView (sDisplayTagPickup);
                    }
                });
        alertDialog.show();
    }

    /**
     * Generic alert used by the ZIP and vehicle-check paths. It returns quietly after detach.
     */
    private void displayError(String sTitle, String sMessage) {
        Log.i ("INFO", "Display Error... Title [" + sTitle + "], Message [" + sMessage + "]");

        if (context == null) {
            return;
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setTitle(sTitle);
        alertDialog.setMessage(sMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    /**
     * The tag pickup flag comes from the subscribe response and must not be null. Only "Y" routes
     * to the tag pickup screen; any other value goes to the summary. Both screens get null
     * parameters, so nothing in this screen's map is carried forward.
     */
    public void displayNextView (String sDisplayTagPickup) {
        Log.i ("INFO", "Display Next View... Tag Pickup Flag [" + sDisplayTagPickup + "]");

        /**
         * Display the tag pickup Fragment if the user needs to pick up a new tag, otherwise
         * the Summary Fragment.
         */
        if (sDisplayTagPickup.equals("Y")) {
            /**
             * Display the next Fragment.
             */
            ((TabsActivity) getActivity()).displayFragment ("CarWashMemberClubTagPickup", "", false, null);
        } else {
            /**
             * Display the next Fragment.
             */
            ((TabsActivity) getActivity()).displayFragment ("CarWashMemberClubSummary", "", false, null);
        }
    }

    /**
     * URL-encode a value used as a query parameter.
     */
    private static String encodeUrlParameter(String value) {
        // Example: "a b&c@d" becomes "a+b%26c%40d". A null value becomes the literal text "null"
        // in the query. The raw-value fallback applies only if UTF-8 were unsupported, which the
        // Java platform guarantees it is not.
        if (value == null) {
            return "null";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Sends a GET, because no body is given, with the app id, stored email and code. An answer
     * with error true shows the server's errorMessage; otherwise the code is stored in
     * referralCodeValue and displayed. The code is only checked here; processReferralCode claims
     * it after a successful payment.
     */
    private void validateReferralCode(final String referralCode) {
        Log.i ("INFO", "Validate Referral Code [" + referralCode + "]");

        /**
         * Create the URL to use for the request.
         */
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String email = sharedPreferences.getString("com.syvator.SyvaTor.KEY_USER_EMAIL_ADDRESS", "");

        String urlPart = "appid=" + AppManager.getInstance().getAppId() + "&" +
                "email=" + encodeUrlParameter(email) + "&" + "referralcode=" + encodeUrlParameter(referralCode);

        String validateReferralCodeUrl = "https://api.backend.example/ws/mobile/validatereferralcode.php?" + urlPart;

        final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i ("INFO", "Web Service Response (Validate Referral Code) = [" + response.toString() + "]");

                try {
                    boolean error = response.getBoolean("error");

                    if (error) {
                        String sErrorMessage = response.getString("errorMessage");

                        /**
                         * Display the Error Message.
                         */
                        displayReferralCodeErrorAlert(sErrorMessage);
                    } else {
                        referralCodeValue = referralCode;
                        refreshView();
                    }
                } catch (JSONException e) {
                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");

                    /**
                     * Display an error indicating that the referral code could not be validated.
                     */
                    String sErrorMessage = "An unexpected error occurred when validating your referral code. " +
                            "Please confirm you have an active Internet connection and try again or contact " +
                            "our support if the error persists.";

                    displayReferralCodeErrorAlert(sErrorMessage);
                }
            }
        };

        final Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse (VolleyError error) {
                Log.i ("INFO", "Error in Web Service Response (Validate Referral Code)... Error Message [" + error.getMessage() + "]");

                /**
                 * Display an error indicating that the referral code could not be validated.
                 */
                String sErrorMessage = "An unexpected error occurred when validating your referral code. " +
                        "Please confirm you have an active Internet connection and try again or contact " +
                        "our support if the error persists.";

                displayReferralCodeErrorAlert(sErrorMessage);
            }
        };

        // The anonymous subclass adds the access token header to each attempt. Caching is turned
        // off, so every validation reaches the server.
        JsonObjectRequest jsonObjectRequest =
                new JsonObjectRequest(validateReferralCodeUrl, null, responseListener, errorListener) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        HashMap<String, String> headers = new HashMap<String, String>();
                        headers.put("X-Beacon-Mobile-Access-Token",
                                AppManager.getInstance().getAccessToken());
                        return headers;
                    }
                };

        jsonObjectRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i ("INFO", "Invoked Web Service at URL [" + validateReferralCodeUrl + "]");
    }

    /**
     * Checks a coupon with a GET for this plan and the MEMBER source. It sends a fixed total of
     * 0.00 and the RFID tag from the arguments, or "" when absent. Success stores couponCodeValue
     * and refreshes; an error answer raises an alert only for typed codes. Every outcome resets
     * checkingCouponCodeAutoApply, so only the first answer after an auto-apply request is
     * silenced.
     */
    private void validateCouponCode(final String couponCode) {
        Log.i ("INFO", "Validate Coupon Code [" + couponCode + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String email = sharedPreferences.getString ("com.syvator.SyvaTor.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString ("com.syvator.SyvaTor.KEY_LOCATION_ID", "");

        final HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String rfid = (String) parametersMap.get("com.syvator.SyvaTor.KEY_RFID_TAG_NUMBER");

        if (rfid == null) {
            rfid = "";
        }

        String sPlanId = (String) parametersMap.get("com.syvator.SyvaTor.KEY_SELECTED_PLAN_ID");

        String urlPart = "appid=" + AppManager.getInstance().getAppId() + "&" +
                "locationid=" + locationId + "&" +
                "email=" + encodeUrlParameter(email) + "&" +
                "couponcode=" + encodeUrlParameter(couponCode) + "&" + "total=0.00" +
                "&" + "source=MEMBER" +
                "&" + "rfid=" + rfid +
                "&" + "planid=" + sPlanId;

        String validateCouponCodeUrl = "https://api.backend.example/ws/mobile/validatecouponcode.php?" + urlPart;
        final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i ("INFO", "Web Service Response (Validate Coupon Code) = [" + response.toString() + "]");

                try {
                    boolean error = response.getBoolean("error");

                    if (error) {
                        /**
                         * Only display the Error Message if we actually just entered a
                         * Coupon Code versus just checking to auto apply it.
                         */
                        if (!checkingCouponCodeAutoApply) {
                            String sErrorMessage = response.getString("errorMessage");

                            /**
                             * Display the Error Message.
                             */
                            displayCouponCodeErrorAlert(sErrorMessage);
                        }
                    } else {
                        // A validated code replaces any earlier one. processCouponCode redeems it
                        // later, during registration.
                        couponCodeValue = couponCode;
                        refreshView();
                    }

                    /**
                     * Reset this value.
                     */
                    checkingCouponCodeAutoApply = false;
                } catch (JSONException e) {
                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");

                    /**
                     * Display an error indicating that the coupon code could not be validated
                     * (not for the auto apply check, which the user did not enter).
                     */
                    String sErrorMessage = "An unexpected error occurred when validating your coupon code. " +
                            "Please confirm you have an active Internet connection and try again or contact " +
                            "our support if the error persists.";

                    if (!checkingCouponCodeAutoApply) displayCouponCodeErrorAlert(sErrorMessage);
                    checkingCouponCodeAutoApply = false;
                }
            }
        };

        final Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse (VolleyError error) {
                Log.i ("INFO", "Error in Web Service Response (Validate Coupon Code)... Error Message [" + error.getMessage() + "]");

                /**
                 * Display an error indicating that the coupon code could not be validated
                 * (not for the auto apply check, which the user did not enter).
                 */
                String sErrorMessage = "An unexpected error occurred when validating your coupon code. " +
                        "Please confirm you have an active Internet connection and try again or contact " +
                        "our support if the error persists.";

                if (!checkingCouponCodeAutoApply) displayCouponCodeErrorAlert(sErrorMessage);
                checkingCouponCodeAutoApply = false;
            }
        };

        JsonObjectRequest jsonObjectRequest =
                new JsonObjectRequest(validateCouponCodeUrl, null, responseListener, errorListener) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        HashMap<String, String> headers = new HashMap<String, String>();
                        headers.put("X-Beacon-Mobile-Access-Token",
                                AppManager.getInstance().getAccessToken());
                        return headers;
                    }
                };

        jsonObjectRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i ("INFO", "Invoked Web Service at URL [" + validateCouponCodeUrl + "]");
    }

    /**
     * POSTs the purchase with the Stripe source (a fresh token or a saved source id), plan,
     * transaction id, tax rate, stored billing ZIP and the discount from the arguments. Success
     * hands the subscription id and tag pickup flag to processSuccessfulPayment. An error answer,
     * a missing key or a network failure shows a charge error and calls refreshView, which
     * restores the Register label and state.
     */
    private void subscribeCustomer (final String sStripeTokenId, String sPlanId) {
        Log.i ("INFO", "Subscribe Customer... Token ID [" + sStripeTokenId + "], Subscription Plan ID [" + sPlanId + "]");

        /**
         * First, we need to retrieve the User's email address.
         */
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String email = sharedPreferences.getString("com.syvator.SyvaTor.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.syvator.SyvaTor.KEY_LOCATION_ID", "");

        String sBillingZipCode = sharedPreferences.getString("com.syvator.SyvaTor.KEY_BILLING_ZIP_CODE", "");

        /**
         * Check the discount passed to this Fragment from the Bundle.
         */
        final HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sDiscount = (String) parametersMap.get("com.syvator.SyvaTor.KEY_DISCOUNTED_PLANS");

        final String sVolleyRequestUrl = "https://api.backend.example/ws/mobile/stripesubscribecustomer.php";
        Map<String, String> postParametersMap = new HashMap<String, String>();
        postParametersMap.put("appid", AppManager.getInstance().getAppId());
        postParametersMap.put("email", email);
        postParametersMap.put("source", sStripeTokenId);
        postParametersMap.put("planid", sPlanId);
        postParametersMap.put("locationid", locationId);
        postParametersMap.put("transactionid", sTransactionId);
        postParametersMap.put("salestaxrate", sSalesTaxRate);
        postParametersMap.put("billingzipcode", sBillingZipCode);
        postParametersMap.put("discount", sDiscount);

        // Volley sends a POST because a JSON body is given.
        JSONObject requestBody = new JSONObject (postParametersMap);
        final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i ("INFO", "Web Service Response (Subscribe Customer) = [" + response.toString() + "]");

                try {
                    boolean error = response.getBoolean("error");

                    if (error == true) {
                        /**
                         * Retrieve the error message.
                         */
                        String sErrorMessage = response.getString("errorMessage");

                        displayChargeProcessingError(sErrorMessage);

                        /**
                         * Refresh the View.
                         */
                        refreshView();
                    } else {
                        // Both keys are required; if either is missing, getString throws and the
                        // catch below shows the generic payment error.
                        String sStripeSubscriptionId = response.getString("stripeSubscriptionId");
                        String sDisplayTagPickup = response.getString("displayTagPickup");

                        processSuccessfulPayment (sStripeSubscriptionId, sDisplayTagPickup);
                    }
                } catch (JSONException e) {
                    Log.i ("INFO", "Error Parsing JSON (Subscribe Customer)... Message [" + e.getMessage() + "]");

                    String sErrorMessage = "An unexpected error occurred when processing your payment. " +
                            "Please try again or contact support if the error continues.";

                    displayChargeProcessingError(sErrorMessage);

                    /**
                     * Refresh the View.
                     */
                    refreshView();
                }
            }
        };

        final Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The log adds the HTTP status and raw body whenever a network response exists.
                Log.i ("INFO", "Error in Web Service Response (Subscribe Customer)... Error Message [" + error.getMessage() + "], Network Response Status Code [" +
                        (error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "") + "], Raw Data [" +
                        (error.networkResponse != null && error.networkResponse.data != null ? new String(error.networkResponse.data) : "") + "]");

                String sErrorMessage = "An unexpected error occurred when processing your payment. " +
                        "Please try again or contact support if the error continues.";

                displayChargeProcessingError(sErrorMessage);

                /**
                 * Refresh the View.
                 */
                refreshView();
            }
        };

        JsonObjectRequest jsonObjectRequest =
                new JsonObjectRequest(sVolleyRequestUrl, requestBody, responseListener, errorListener) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        HashMap<String, String> headers = new HashMap<String, String>();
                        headers.put("X-Beacon-Mobile-Access-Token",
                                AppManager.getInstance().getAccessToken());
                        return headers;
                    }
                };

        jsonObjectRequest.setShouldCache(false);

        /**
         * Set the Retry Policy for the request.
         */
        int socketTimeoutValueMS = 0, maxRetryAttempts = -1;
        float backOffMultiplier = DefaultRetryPolicy.DEFAULT_BACKOFF_MULT;
        // Builds the retry policy with timeout 0 and maximum retries -1. DefaultRetryPolicy allows
        // a retry only while its count stays at or below the maximum, and the first increment
        // already gives 1. A failed attempt is therefore reported at once and not sent again.
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy (socketTimeoutValueMS, maxRetryAttempts, backOffMultiplier);
        jsonObjectRequest.setRetryPolicy(retryPolicy);

        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i ("INFO", "Invoked Web Service at URL [" + sVolleyRequestUrl + "], Post Parameters [" + postParametersMap.toString() + "]");
    }

    /**
     * Redeems the validated coupon for this attempt with a GET, sending the transaction id and tax
     * rate; the only caller passes "N" as the processed flag. couponCodeSuccessfullyProcessed
     * becomes true only when the answer has error false. The JSON error path also calls
     * refreshView, and every outcome, including a network error, continues to processSubscription.
     */
    private void processCouponCode(final String couponCode, final String alreadyProcessed) {
        Log.i ("INFO", "Process Coupon Code [" + couponCode + "], Already Processed [" + alreadyProcessed + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String locationId = sharedPreferences.getString("com.syvator.SyvaTor.KEY_LOCATION_ID", "");
        String email = sharedPreferences.getString("com.syvator.SyvaTor.KEY_USER_EMAIL_ADDRESS", "");

        final HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sPlanId = (String) parametersMap.get("com.syvator.SyvaTor.KEY_SELECTED_PLAN_ID");

        String urlPart = "appid=" + AppManager.getInstance().getAppId() + "&" +
                "locationid=" + locationId + "&" + "email=" + encodeUrlParameter(email) +
                "&" + "couponcode=" + encodeUrlParameter(couponCode) + "&" +
                "processed=" + alreadyProcessed + "&" + "source=MEMBER" +
                "&" + "planid=" + sPlanId + "&" +
                "transactionid=" + sTransactionId + "&salestaxrate=" + sSalesTaxRate;

        final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Process Coupon Code) = [" + response.toString() + "]");

                try {
                    boolean error = response.getBoolean("error");
                    couponCodeSuccessfullyProcessed = (!error)?  true: false;

                    Log.i ("INFO", "Process Coupon Code Complete... Error [" + error + "]");
                } catch(JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Process Coupon Code)... Message [" + e.getMessage() + "]");

                    refreshView();
                }

                processSubscription();
            }
        };

        final Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Process Coupon Code)... Error Message [" + error.getMessage() + "]");

                processSubscription();
            }
        };

        /**
         * Create the URL to use for the request.
         */
        String processCouponCodeUrl = "https://api.backend.example/ws/mobile/processcouponcode.php?" + urlPart;

        JsonObjectRequest jsonObjectRequest =
                new JsonObjectRequest(processCouponCodeUrl, null, responseListener, errorListener) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        HashMap<String, String> headers = new HashMap<String, String>();
                        headers.put("X-Beacon-Mobile-Access-Token",
                                AppManager.getInstance().getAccessToken());
                        return headers;
                    }
                };

        jsonObjectRequest.setShouldCache(false);

        /**
         * Set the Retry Policy for the request.
         */
        int socketTimeoutValueMS = 0, maxRetryAttempts = -1;
        float backOffMultiplier = DefaultRetryPolicy.DEFAULT_BACKOFF_MULT;
        // One attempt only, as in subscribeCustomer. A failure goes straight to the error
        // listener, which still moves on to processSubscription.
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy (socketTimeoutValueMS, maxRetryAttempts, backOffMultiplier);
        jsonObjectRequest.setRetryPolicy(retryPolicy);

        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i ("INFO", "Invoked Web Service at URL [" + processCouponCodeUrl + "]");
    }

    /**
     * Claims the referral code after a payment with a GET. Answers and errors are only logged, so
     * nothing in the purchase flow waits on this request.
     */
    private void processReferralCode(final String referralCode) {
        Log.i ("INFO", "Process Referral Code [" + referralCode + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String locationId = sharedPreferences.getString("com.syvator.SyvaTor.KEY_LOCATION_ID", "");
        String email = sharedPreferences.getString("com.syvator.SyvaTor.KEY_USER_EMAIL_ADDRESS", "");

        String urlPart = "appid=" + AppManager.getInstance().getAppId() + "&" +
                "locationid=" + locationId + "&" + "email=" + encodeUrlParameter(email) +
                "&" + "referralcode=" + encodeUrlParameter(referralCode);

        final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Process Referral Code) = [" + response.toString() + "]");
            }
        };

        final Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Process Referral Code)... Error Message [" + error.getMessage() + "]");
            }
        };

        /**
         * Create the URL to use for the request.
         */
        String processReferralCodeUrl = "https://api.backend.example/ws/mobile/processreferralcode.php?" + urlPart;

        JsonObjectRequest jsonObjectRequest =
                new JsonObjectRequest(processReferralCodeUrl, null, responseListener, errorListener) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        HashMap<String, String> headers = new HashMap<String, String>();
                        headers.put("X-Beacon-Mobile-Access-Token",
                                AppManager.getInstance().getAccessToken());
                        return headers;
                    }
                };

        jsonObjectRequest.setShouldCache(false);

        /**
         * Set the Retry Policy for the request.
         */
        int socketTimeoutValueMS = 0, maxRetryAttempts = -1;
        float backOffMultiplier = DefaultRetryPolicy.DEFAULT_BACKOFF_MULT;
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy (socketTimeoutValueMS, maxRetryAttempts, backOffMultiplier);
        jsonObjectRequest.setRetryPolicy(retryPolicy);

        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i ("INFO", "Invoked Web Service at URL [" + processReferralCodeUrl + "]");
    }

    /**
     * POSTs the order record: generated order id, plan, Stripe subscription id, coupon ("" when
     * none), transaction id, tax rate and amount, and billing ZIP. A successful answer asks
     * BaseActivity to reload app content, tagged with a purchase source, when the screen is still
     * attached. Errors are only logged.
     */
    private void saveSubscriptionOrderDetails(final String sOrderReferenceId, String sPlanId, final String sStripeSubscriptionId) {
        Log.i ("INFO", "Save Subscription Order Details... Order Reference ID [" + sOrderReferenceId + "], Subscription Plan ID [" + sPlanId + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String email = sharedPreferences.getString("com.syvator.SyvaTor.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.syvator.SyvaTor.KEY_LOCATION_ID", "");

        String sBillingZipCode = sharedPreferences.getString("com.syvator.SyvaTor.KEY_BILLING_ZIP_CODE", "");

        /**
         * Use the Coupon Code if one was entered, otherwise empty.
         */
        String sCouponCode = (couponCodeValue != null)? couponCodeValue: "";

        /**
         * Retrieve the discount passed to this Fragment from the Bundle.
         */
        final HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sDiscount = (String) parametersMap.get("com.syvator.SyvaTor.KEY_DISCOUNTED_PLANS");

        final String sVolleyRequestUrl = "https://api.backend.example/ws/mobile/savesubscriptiondetails.php";
        Map<String, String> postParametersMap = new HashMap<String, String>();
        postParametersMap.put("appid", AppManager.getInstance().getAppId());
        postParametersMap.put("email", email);
        postParametersMap.put("orderid", sOrderReferenceId);
        postParametersMap.put("planid", sPlanId);
        postParametersMap.put("locationid", locationId);
        postParametersMap.put("discount", sDiscount);
        postParametersMap.put("stripesubscriptionid", sStripeSubscriptionId);
        postParametersMap.put("couponcode", sCouponCode);
        postParametersMap.put("transactionid", sTransactionId);
        postParametersMap.put("salestaxrate", sSalesTaxRate);
        postParametersMap.put("salestaxamount", sSalesTaxAmount);
        postParametersMap.put("billingzipcode", sBillingZipCode);

        JSONObject requestBody = new JSONObject (postParametersMap);
        final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i ("INFO", "Web Service Response (Save Subscription Order Details) = [" + response.toString() + "]");

                /**
                 * Reload the App Content in the background.
                 */
                if (getActivity() != null) {
                    ((BaseActivity) getActivity()).getAppContent("com.syvator.SyvaTor.SOURCE_CAR_WASH_MEMBERSHIP_PURCHASED");
                }
            }
        };

        final Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i ("INFO", "Error in Web Service Response (Save Subscription Order Details)... Error Message [" + error.getMessage() + "]");
            }
        };

        JsonObjectRequest jsonObjectRequest =
                new JsonObjectRequest(sVolleyRequestUrl, requestBody, responseListener, errorListener) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        HashMap<String, String> headers = new HashMap<String, String>();
                        headers.put("X-Beacon-Mobile-Access-Token",
                                AppManager.getInstance().getAccessToken());
                        return headers;
                    }
                };

        jsonObjectRequest.setShouldCache(false);

        /**
         * Set the Retry Policy for the request.
         */
        int socketTimeoutValueMS = 0, maxRetryAttempts = -1;
        float backOffMultiplier = DefaultRetryPolicy.DEFAULT_BACKOFF_MULT;
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy (socketTimeoutValueMS, maxRetryAttempts, backOffMultiplier);
        jsonObjectRequest.setRetryPolicy(retryPolicy);

        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i ("INFO", "Invoked Web Service at URL [" + sVolleyRequestUrl + "], Post Parameters [" + postParametersMap.toString() + "]");
    }

    /**
     * POSTs the link between the chosen vehicle and the new subscription. Vehicle id and RFID
     * default to "", so the body always carries those keys, even when vehicle skipping left no id.
     * Answers are only logged.
     */
    private void saveVehiclePlan (final String sStripeSubscriptionId) {
        Log.i ("INFO", "Save Vehicle Plan");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String email = sharedPreferences.getString("com.syvator.SyvaTor.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.syvator.SyvaTor.KEY_LOCATION_ID", "");

        Map<String, String> params = new HashMap<String, String>();
        final HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sPlanId = (String) parametersMap.get("com.syvator.SyvaTor.KEY_SELECTED_PLAN_ID");
        String sPlanName = (String) parametersMap.get("com.syvator.SyvaTor.KEY_SELECTED_PLAN_NAME");
        String sDiscount = (String) parametersMap.get("com.syvator.SyvaTor.KEY_DISCOUNTED_PLANS");
        String sVehicleId = (String) parametersMap.get("com.syvator.SyvaTor.KEY_VEHICLE_ID");
        String rfidTagNumber = (String) parametersMap.get("com.syvator.SyvaTor.KEY_RFID_TAG_NUMBER");

        if (sVehicleId == null) {
            sVehicleId = "";
        }

        if (rfidTagNumber == null) {
            rfidTagNumber = "";
        }

        params.put("appid", AppManager.getInstance().getAppId());
        params.put("locationid", locationId);
        params.put("email", email);
        params.put("planid", sPlanId);
        params.put("planname", sPlanName);
        params.put("discount", sDiscount);
        params.put("vehicleid", sVehicleId);
        params.put("stripesubscriptionid", sStripeSubscriptionId);
        params.put("newversion", "Y");
        params.put("transactionid", sTransactionId);
        params.put("salestaxrate", sSalesTaxRate);
        params.put("salestaxamount", sSalesTaxAmount);
        params.put("rfid", rfidTagNumber);

        JSONObject requestBody = new JSONObject (params);

        final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i ("INFO", "Web Service Response (Save Vehicle Plan) = [" + response.toString() + "]");
            }
        };

        final Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i ("INFO", "Error in Web Service Response (Save Vehicle Plan)... Error Message [" + error.getMessage() + "]");
            }
        };

        /**
         * Create the URL to use for the request.
         */
        String saveVehiclePlanUrl = "https://api.backend.example/ws/mobile/savevehicleplan.php";
        JsonObjectRequest jsonObjectRequest =
                new JsonObjectRequest(saveVehiclePlanUrl, requestBody, responseListener, errorListener) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        HashMap<String, String> headers = new HashMap<String, String>();
                        headers.put("X-Beacon-Mobile-Access-Token",
                                AppManager.getInstance().getAccessToken());
                        return headers;
                    }
                };

        jsonObjectRequest.setShouldCache(false);

        /**
         * Set the Retry Policy for the request.
         */
        int socketTimeoutValueMS = 0, maxRetryAttempts = -1;
        float backOffMultiplier = DefaultRetryPolicy.DEFAULT_BACKOFF_MULT;
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy (socketTimeoutValueMS, maxRetryAttempts, backOffMultiplier);
        jsonObjectRequest.setRetryPolicy(retryPolicy);

        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i ("INFO", "Invoked Web Service at URL [" + saveVehiclePlanUrl + "], Post Parameters [" + params.toString() + "]");
    }

    /**
     * POSTs the ZIP with the plan and amount. On success it stores the ZIP in preferences, copies
     * the tax rate and amount into the fields, marks the calculation complete and refreshes. A
     * rejected ZIP is not stored, and errors show an alert while leaving
     * salesTaxCalculationComplete unchanged.
     */
    private void processBillingZipCode(final String sBillingZipCode, final String sStripeSubscriptionPlanId, final String sOrderAmount) {
        Log.i ("INFO", "Process Billing ZIP Code... ZIP Code [" + sBillingZipCode + "], Plan ID [" + sStripeSubscriptionPlanId + "], Order Amount [" + sOrderAmount + "]");

        final SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String locationId = sharedPreferences.getString("com.syvator.SyvaTor.KEY_LOCATION_ID", "");
        String email = sharedPreferences.getString("com.syvator.SyvaTor.KEY_USER_EMAIL_ADDRESS", "");

        Map<String, String> params = new HashMap<String, String>();
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("locationid", locationId);
        params.put("email", email);
        params.put("zipcode", sBillingZipCode);
        params.put("planid", sStripeSubscriptionPlanId);
        params.put("amount", sOrderAmount);

        JSONObject requestBody = new JSONObject (params);

        final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i ("INFO", "Web Service Response (Process Billing ZIP Code) = [" + response.toString() + "]");

                try {
                    boolean error = response.getBoolean("error");

                    if (error) {
                        /**
                         * Retrieve the error message.
                         */
                        String sErrorMessage = response.getString("errorMessage");

                        /**
                         * Display the Error Alert.
                         */
                        displayError("Error", sErrorMessage);
                    } else {
                        // These locals shadow the fields of the same names, which is why the
                        // assignments below name the outer instance explicitly.
                        // stripeSubscriptionPlanIdSalesTax is only logged, yet getString makes it
                        // a required key.
                        String sSalesTaxAmount = response.getString("salesTaxAmount");
                        String sOldStripeSubscriptionPlanId = response.getString("stripeSubscriptionPlanIdSalesTax");
                        String sSalesTaxRate = response.getString("salesTaxRate");

                        /**
                         * Cache the ZIP Code the user has entered.
                         */
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString ("com.syvator.SyvaTor.KEY_BILLING_ZIP_CODE", sBillingZipCode);
                        editor.commit();

                        Log.i ("INFO", "ZIP Code Received... Sales Tax Amount [" + sSalesTaxAmount + "], Sales Tax Rate [" + sSalesTaxRate +
                                "], Sales Tax Plan ID [" + sOldStripeSubscriptionPlanId + "]");

                        CarWashMemberClubAddBillingStripeFragment.this.sSalesTaxRate = sSalesTaxRate;
                        CarWashMemberClubAddBillingStripeFragment.this.sSalesTaxAmount = sSalesTaxAmount;

                        /**
                         * Set the flags for the Sales Tax calculation.
                         * */
                        salesTaxCalculationComplete = true;

                        /**
                         * Refresh the View (so we can take the payment method and tax rate into account).
                         */
                        refreshView();
                    }
                } catch (JSONException e) {
                    Log.i ("INFO", "Error Parsing JSON (Process Billing ZIP Code)... Message [" + e.getMessage() + "]");

                    String sErrorMessage = "An unexpected error occurred when loading this screen. " +
                            "Please try again or contact our support if the problem persists.";

                    /**
                     * Display an Alert indicating the error that has taken place.
                     */
                    displayError("Error", sErrorMessage);
                }
            }
        };

        final Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i ("INFO", "Error in Web Service Response (Process Billing ZIP Code)... Error Message [" + error.getMessage() + "]");

                String sErrorMessage = "An unexpected error occurred when loading this screen. " +
                        "Please try again or contact our support if the problem persists.";

                /**
                 * Display an Alert indicating the error that has taken place.
                 */
                displayError("Error", sErrorMessage);
            }
        };

        /**
         * Create the URL to use for the request.
         */
        String getStripeSubscriptionPlanIdUrl = "https://api.backend.example/ws/mobile/processbillingzipcode.php";

        JsonObjectRequest jsonObjectRequest =
                new JsonObjectRequest(getStripeSubscriptionPlanIdUrl, requestBody, responseListener, errorListener) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        HashMap<String, String> headers = new HashMap<String, String>();
                        headers.put("X-Beacon-Mobile-Access-Token",
                                AppManager.getInstance().getAccessToken());
                        return headers;
                    }
                };

        jsonObjectRequest.setShouldCache(false);

        /**
         * Set the Retry Policy for the request.
         */
        int socketTimeoutValueMS = 0, maxRetryAttempts = -1;
        float backOffMultiplier = DefaultRetryPolicy.DEFAULT_BACKOFF_MULT;
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy (socketTimeoutValueMS, maxRetryAttempts, backOffMultiplier);
        jsonObjectRequest.setRetryPolicy(retryPolicy);

        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i ("INFO", "Invoked Web Service at URL [" + getStripeSubscriptionPlanIdUrl + "], Post Parameters [" + params.toString() + "]");
    }

    /**
     * Asks the server whether the selected vehicle may take the selected plan. Register is
     * disabled and verifyingVehiclePlan is set before sending, and a parsed answer clears the flag
     * and refreshes. A rejection shows the server message and blanks the vehicle id and
     * description in the arguments map. With skipping off, refreshView then shows the
     * select-vehicle prompt and keeps Register disabled.
     */
    private void verifyWashClubVehiclePlan() {
        Log.i ("INFO", "Verify Wash Club Vehicle Plan");

        /**
         * Disable the Button.
         */
        registerButton.setEnabled(false);
        verifyingVehiclePlan = true;

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String locationId = sharedPreferences.getString("com.syvator.SyvaTor.KEY_LOCATION_ID", "");
        String email = sharedPreferences.getString("com.syvator.SyvaTor.KEY_USER_EMAIL_ADDRESS", "");

        /**
         * Retrieve the Vehicle ID and Plan ID passed to this Fragment from the Bundle.
         */
        final HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String vehicleId = (String) parametersMap.get("com.syvator.SyvaTor.KEY_VEHICLE_ID");
        String planId = (String) parametersMap.get("com.syvator.SyvaTor.KEY_SELECTED_PLAN_ID");

        Map<String, String> params = new HashMap<String, String>();
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("locationid", locationId);
        params.put("email", email);
        params.put("vehicleid", vehicleId);
        params.put("planid", planId);

        JSONObject requestBody = new JSONObject (params);
        final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i ("INFO", "Web Service Response (Verify Wash Club Vehicle Plan) = [" + response.toString() + "]");

                try {
                    boolean error = response.getBoolean("error");
                    // Cleared as soon as the answer parses, before the rejection branch, so the
                    // refreshView below no longer treats the check as pending.
                    verifyingVehiclePlan = false;

                    if (error) {
                        /**
                         * Retrieve the error message.
                         */
                        String sErrorMessage = response.getString("errorMessage");

                        /**
                         * Display the Error Alert.
                         */
                        displayError("Invalid Selection", sErrorMessage);

                        /**
                         * Lastly, clear the vehicle ID and vehicle description values
                         * so the Fragment doesn't load them the next time.
                         */
                        HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                        parametersMap.put("com.syvator.SyvaTor.KEY_VEHICLE_ID", "");
                        parametersMap.put("com.syvator.SyvaTor.KEY_VEHICLE_DESCRIPTION", "");
                    }

                    /**
                     * Refresh the View.
                     * */
                    refreshView();
                } catch (JSONException e) {
                    Log.i ("INFO", "Error Parsing JSON (Verify Wash Club Vehicle Plan)... Message [" + e.getMessage() + "]");

                    String sErrorMessage = "An unexpected error occurred when loading this screen. " +
                            "Please try again or contact our support if the problem persists.";

                    /**
                     * Display an Alert indicating the error that has taken place.
                     */
                    displayError("Error", sErrorMessage);
                }
            }
        };

        final Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i ("INFO", "Error in Web Service Response (Verify Wash Club Vehicle Plan)... Error Message [" + error.getMessage() + "]");

                String sErrorMessage = "An unexpected error occurred when loading this screen. " +
                        "Please try again or contact our support if the problem persists.";

                /**
                 * Display an Alert indicating the error that has taken place.
                 */
                displayError("Error", sErrorMessage);
            }
        };

        /**
         * Create the URL to use for the request.
         */
        String verifyVehiclePlanUrl = "https://api.backend.example/ws/mobile/verifywashclubvehicleplan.php";

        JsonObjectRequest jsonObjectRequest =
                new JsonObjectRequest(verifyVehiclePlanUrl, requestBody, responseListener, errorListener) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        HashMap<String, String> headers = new HashMap<String, String>();
                        headers.put("X-Beacon-Mobile-Access-Token",
                                AppManager.getInstance().getAccessToken());
                        return headers;
                    }
                };

        jsonObjectRequest.setShouldCache(false);

        /**
         * Set the Retry Policy for the request.
         */
        int socketTimeoutValueMS = 0, maxRetryAttempts = -1;
        float backOffMultiplier = DefaultRetryPolicy.DEFAULT_BACKOFF_MULT;
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy (socketTimeoutValueMS, maxRetryAttempts, backOffMultiplier);
        jsonObjectRequest.setRetryPolicy(retryPolicy);

        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i ("INFO", "Invoked Web Service at URL [" + verifyVehiclePlanUrl + "], Post Parameters [" + params.toString() + "]");
    }

    /**
     * Inner receiver that keeps an explicit reference to the fragment. It reacts only to the
     * Stripe customer action it is registered for, and refreshView itself returns early after
     * detach.
     */
    public class CarWashMemberClubAddBillingStripeFragmentReceiver extends BroadcastReceiver {
        private CarWashMemberClubAddBillingStripeFragment fragment = null;

        public CarWashMemberClubAddBillingStripeFragmentReceiver (CarWashMemberClubAddBillingStripeFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("", "CarWashMemberClubAddBillingStripeFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            // The action is compared by exact text; any other action is ignored.
            if (intent.getAction().equals("com.syvator.SyvaTor.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED")) {
                fragment.refreshView();
            }
        }
    }
}
