/*
 * Collects what a car wash club membership signup needs on one screen (vehicle, plan price,
 * optional referral and coupon codes, and a payment card), then charges and records the
 * subscription through a chain of web service calls. Choices live in the fields and in the
 * arguments' parameters map, and refreshView turns them into row labels and the Register button's
 * enabled state and background; most dialogs and network replies end by calling it again. While
 * started, the fragment listens for a broadcast saying the activity's customer lookup has
 * finished, so a saved card held in AppManager.openEdgeCustomer can stand in for a newly typed
 * one. Register runs the coupon reminder, the terms dialog, coupon redemption, card tokenization
 * and the subscription call in that order. Only a subscription reply without an error leads to
 * saving the order, saving the vehicle plan and redeeming the referral.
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
import android.net.Uri;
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
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.onesignal.OneSignal;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Token;
import com.stripe.android.view.CardInputWidget;
import com.syvator.SyvaTor.R;
import com.syvator.SyvaTor.activities.BaseActivity;
import com.syvator.SyvaTor.activities.TabsActivity;
import com.syvator.SyvaTor.utilities.AppManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An android.app.Fragment whose arguments must hold a HashMap of strings under
 * BUNDLE_PARAMETERS_MAP: nearly every method reads the plan, vehicle, tag and discount values from
 * that map, and none of them checks whether it is present.
 */
public class CarWashMemberClubAddBillingOpenEdgeFragment extends Fragment {

    /**
     * Written by the onAttach overloads and set to null in onDetach. Dialogs are built on it, and
     * the alert and refresh methods that late network replies can reach test it for null before
     * building anything.
     */
    Context context;

    /**
     * The view fields are bound only in the else branch of onViewCreated. When that method sends
     * the user straight to vehicle selection they stay null, so refreshView and the other helpers
     * must not run on that path.
     */
    TextView vehicleDescription;
    ImageView selectVehicleButton;
    TextView planMonthlyPrice;
    TextView cardName;
    TextView couponCode;
    ImageView selectPaymentMethodButton;
    TextView referralCode;
    ImageView enterReferralCodeButton;
    ImageView enterCouponCodeButton;
    FrameLayout frameLayout;
    RelativeLayout stripeCardInputWidgetContainer;
    CardInputWidget stripeCardInputWidget;
    TextView stripeCardInputCompleteButton;
    Button registerButton;
    /**
     * A new receiver is created on each onStart and unregistered on onStop, so at most one
     * instance is registered at a time while the fragment is started.
     */
    BroadcastReceiver broadcastReceiver;

    /**
     * Null until the server accepts a referral code. While it is null, refreshView shows the
     * enter-to-save placeholder in yellow. processSuccessfulPayment redeems it only after a
     * subscription reply without an error.
     */
    String referralCodeValue = null;
    /**
     * Null until a validation reply without an error, from either the configured auto-apply code
     * or a code typed in the dialog. A non-null value makes processRegistration redeem it before
     * charging, hides the coupon reminder, and is sent as couponcode with the order details.
     */
    String couponCodeValue = null;
    /**
     * Set from the redemption reply's error flag. Once it is true, a second registration attempt
     * after a failed charge goes straight to processSubscription instead of redeeming the same
     * code again.
     */
    boolean couponCodeSuccessfullyProcessed = false;
    /**
     * True only while the auto-applied code's validation is outstanding. The reply handlers use it
     * to suppress error alerts for a code the user never typed, and they clear it on every
     * outcome.
     */
    boolean checkingCouponCodeAutoApply = false;
    // True while the vehicle and plan check has not answered; refreshView keeps Register disabled.
    boolean verifyingVehiclePlan = false;
    /**
     * Replaced with a new lowercase UUID on each registration attempt. Within one attempt the same
     * value goes to coupon redemption, the subscription call, the order details and the vehicle
     * plan save.
     */
    String sTransactionId = "";
    /**
     * Makes the coupon reminder appear at most once per fragment instance. The reminder's No
     * button depends on it to move past the reminder when registerButtonPressed is called again.
     */
    boolean couponReminderDisplayed = false;
    /**
     * Set to true only by a successful billing ZIP reply. While it is false, the plan taxes, a
     * payment source exists and a ZIP is saved, each refreshView keeps Register disabled and
     * requests the tax again.
     */
    boolean salesTaxCalculationComplete = false;
    /**
     * Both stay empty strings until a ZIP reply fills them; the empty values are then sent
     * unchanged to the subscription and save calls. refreshView parses sSalesTaxAmount as a double
     * only when it is non-empty.
     */
    String sSalesTaxRate = "";
    String sSalesTaxAmount = "";
    /**
     * Raised by the card widget's Done button. The next refreshView for a taxed plan reopens the
     * ZIP dialog and lowers the flag again, so the tax is recomputed with the newly chosen card.
     */
    boolean defaultSourceUpdated = false;

    /**
     * Both overloads store the context. Platform versions before onAttach(Context) existed call
     * only the Activity overload, while newer ones call this overload, and the framework's default
     * body (reached through super) then calls the Activity overload as well, so the field can be
     * written twice with the same object.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubAddBillingOpenEdgeFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubAddBillingOpenEdgeFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubAddBillingOpenEdgeFragment onCreate...");


    }

    /**
     * Inflates with attachToRoot false because the fragment manager adds the returned view to the
     * container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubAddBillingOpenEdgeFragment onCreateView...");

        return inflater.inflate(R.layout.fragment_car_wash_member_club_add_billing_open_edge, container, false);
    }

    /**
     * Reads the plan and vehicle from the arguments map, then either jumps to vehicle selection or
     * binds every row, its click listeners and its localized titles. Feature switches come from
     * the "styles" and "coupons" objects of AppManager.appContent, and each one is on only when
     * its value is exactly "Y" or, for text values, non-empty.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubAddBillingOpenEdgeFragment onViewCreated...");

        // Unchecked cast of the serialized parameters map; later methods read it again rather than
        // keeping this local, so changes other code puts into the arguments are seen on each read.
        final HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sSelectedPlanName = parametersMap.get("com.syvator.SyvaTor.KEY_SELECTED_PLAN_NAME");
        String sVehicleId = parametersMap.get("com.syvator.SyvaTor.KEY_VEHICLE_ID");

        // Back Button
        ImageView backButton = (ImageView) view.findViewById(R.id.img_car_wash_member_club_add_billing_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed BACK");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSelectPlan", "", false, parametersMap);
            }
        });

        // Check if Skipping Vehicle Onboarding Screen is Enabled
        String sSkipWashClubVehicleInformationView = AppManager.getInstance().appContent.optJSONObject("styles").optString("skipWashClubVehicleInformationView");
        // optString returns "" for an absent key, so a missing setting counts as "do not skip";
        // only the exact value "Y" turns skipping on.
        boolean bSkipWashClubVehicleInformationView = (!sSkipWashClubVehicleInformationView.isEmpty() && sSkipWashClubVehicleInformationView.equals("Y")) ? true : false;

        // With no vehicle chosen and the vehicle screen not skipped, nothing below runs and
        // selectVehicleButtonPressed replaces this screen at once. For example, a vehicle ID of ""
        // with the skip value "N" goes straight to the CarWashVehicles screen, and no view field
        // is bound.
        if ((sVehicleId == null || sVehicleId.isEmpty()) && bSkipWashClubVehicleInformationView == false) {
            selectVehicleButtonPressed();
        } else {

            // Vehicle Description (when selecting vehicle)
            vehicleDescription = (TextView) view.findViewById(R.id.text_car_wash_membership_vehicle_description);
            vehicleDescription.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    selectVehicleButtonPressed();
                }
            });
            selectVehicleButton = (ImageView) view.findViewById(R.id.img_select_vehicle);
            selectVehicleButton.setColorFilter(Color.rgb(255, 255, 255)); // white color
            selectVehicleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    selectVehicleButtonPressed();
                }
            });

            // Plan Name
            TextView planName = (TextView) view.findViewById(R.id.text_car_wash_membership_plan_name);
            planName.setText(sSelectedPlanName);
            planMonthlyPrice = (TextView) view.findViewById(R.id.text_car_wash_membership_plan_amount);

            // Referral Code
            referralCode = (TextView) view.findViewById(R.id.text_referral_code_value);
            referralCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    enterReferralCodeButtonPressed();
                }
            });
            enterReferralCodeButton = (ImageView) view.findViewById(R.id.img_enter_referral_code);
            enterReferralCodeButton.setColorFilter(Color.rgb(255, 255, 255)); // white color
            enterReferralCodeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    enterReferralCodeButtonPressed();
                }
            });

            couponCode = (TextView) view.findViewById(R.id.text_coupon_code_value);
            couponCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    enterCouponCodeButtonPressed();
                }
            });
            enterCouponCodeButton = (ImageView) view.findViewById(R.id.img_enter_coupon_code);
            enterCouponCodeButton.setColorFilter(Color.rgb(255, 255, 255)); // white color
            enterCouponCodeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    enterCouponCodeButtonPressed();
                }
            });

            // A non-empty auto-apply code is validated silently; if the server accepts it, the
            // reply stores it as couponCodeValue and refreshes, exactly as a typed code would be
            // stored.
            String sCouponCodeAutoApplyMember = AppManager.getInstance().appContent.optJSONObject("coupons").optString("couponCodeAutoApplyMember");
            if (!sCouponCodeAutoApplyMember.isEmpty()) {
                Log.i("INFO", "Member Wash Coupon Code Auto Apply Validation Check for [" + sCouponCodeAutoApplyMember + "]");
                validateCouponCode(sCouponCodeAutoApplyMember);
                // The flag is raised after the request is queued but, with Volley's usual
                // main-thread delivery, before any reply can be handled, because replies are
                // posted to the main thread and run only after this method returns. Raising it any
                // later than that could let an error alert appear for a code the user never
                // entered.
                checkingCouponCodeAutoApply = true;
            }

            // Payment Method
            cardName = (TextView) view.findViewById(R.id.text_car_wash_membership_payment_method);
            cardName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    toggleStripeCardInputContainer();
                }
            });
            selectPaymentMethodButton = (ImageView) view.findViewById(R.id.img_select_payment_method);
            selectPaymentMethodButton.setColorFilter(Color.rgb(255, 255, 255)); // white color
            selectPaymentMethodButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    toggleStripeCardInputContainer();
                }
            });

            // The card entry panel starts hidden; tapping the payment row or its chevron toggles
            // it through toggleStripeCardInputContainer.
            stripeCardInputWidgetContainer = (RelativeLayout) view.findViewById(R.id.stripe_card_input_widget_container);
            stripeCardInputWidgetContainer.setVisibility(View.GONE);
            stripeCardInputWidget = (CardInputWidget) view.findViewById(R.id.card_input_widget);
            // Every focus change and every completed card field recomputes the Done button's
            // label, so it switches between Cancel and Save Card as soon as the widget holds a
            // valid card.
            stripeCardInputWidget.setCardInputListener(new CardInputWidget.CardInputListener() {
                @Override
                public void onFocusChange(String focusField) {
                    Log.i("INFO", "Stripe Focus Change on Field [" + focusField + "]");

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
            // Done closes the panel whether or not a card was entered; with an empty widget it
            // acts as Cancel, yet it still raises defaultSourceUpdated before refreshing.
            stripeCardInputCompleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed DONE for Payment Method");

                    // Hide Keyboard
                    InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // hideSoftInputFromWindow needs the token of a focused window; when the
                    // activity is gone or nothing has focus, the keyboard step is skipped.
                    if (getActivity() != null && getActivity().getCurrentFocus() != null)
                        inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);

                    stripeCardInputWidgetContainer.setVisibility(View.GONE);

                    // The widget's card is copied into AppManager only when AppManager holds no
                    // card yet, so an earlier card there is not replaced. refreshView and
                    // processSubscription still prefer the widget's own card whenever the widget
                    // holds a valid one.
                    if (stripeCardInputWidget.getCard() != null && AppManager.getInstance().creditDebitCard == null) {

                        // User Entered New Card
                        AppManager.getInstance().creditDebitCard = stripeCardInputWidget.getCard();
                    }

                    // Raising this makes the following refreshView ask for the billing ZIP again
                    // when the plan carries sales tax, so the tax matches the newly chosen card.
                    defaultSourceUpdated = true;

                    refreshView();
                }
            });

            // Sets the Done label for the widget's current state before any input event has fired.
            updateStripeCardInputCompleteButton();

            // Register Button
            registerButton = (Button) view.findViewById(R.id.button_car_wash_member_club_register);
            registerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed REGISTER");
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    registerButtonPressed();
                }
            });

            // Check if Plan + Vehicle Verification is Required
            String sWashClubVerifyVehiclePlan = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubVerifyVehiclePlan");
            // The server check runs only when a vehicle ID is present and the setting is exactly
            // "Y"; it disables Register until its reply arrives.
            if (sVehicleId != null && !sVehicleId.isEmpty() && !sWashClubVerifyVehiclePlan.isEmpty() && sWashClubVerifyVehiclePlan.equals("Y"))
                verifyWashClubVehiclePlan();

            TextView topToolbarTitle = (TextView) view.findViewById(R.id.top_toolbar_car_wash_member_club_add_billing_title);
            TextView paymentOverviewTitle = (TextView) view.findViewById(R.id.text_car_wash_member_club_payment_overview);

            TextView cardFieldTitle = (TextView) view.findViewById(R.id.text_car_wash_membership_card_title);
            TextView vehicleFieldTitle = (TextView) view.findViewById(R.id.text_car_wash_membership_vehicle_title);
            TextView planFieldTitle = (TextView) view.findViewById(R.id.text_car_wash_membership_plan_title);
            TextView totalFieldTitle = (TextView) view.findViewById(R.id.text_car_wash_membership_plan_total_title);
            TextView referralCodeFieldTitle = (TextView) view.findViewById(R.id.text_referral_code_title);
            TextView couponCodeFieldTitle = (TextView) view.findViewById(R.id.text_coupon_code_title);

            String carWashClubAddBillingOverview = AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_PAYMENT_OVERVIEW");
            // A non-empty custom overview from the styles replaces the localized default text; an
            // empty or absent value keeps the localized text.
            String sCustomWashClubAddBillingOverview = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubAddBillingOverview");
            if (!sCustomWashClubAddBillingOverview.isEmpty())
                carWashClubAddBillingOverview = sCustomWashClubAddBillingOverview;

            topToolbarTitle.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_TITLE"));
            paymentOverviewTitle.setText(carWashClubAddBillingOverview);
            cardFieldTitle.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_CARD"));
            vehicleFieldTitle.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_VEHICLE"));
            planFieldTitle.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_PLAN"));
            totalFieldTitle.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_TOTAL"));
            referralCodeFieldTitle.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REFERRAL_CODE"));
            couponCodeFieldTitle.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_COUPON_CODE"));

            // Check if Referral Code Input should be Hidden
            String sHideWashClubReferralCodeInput = AppManager.getInstance().appContent.optJSONObject("styles").optString("hideWashClubReferralCodeInput");
            // Only the exact value "Y" hides the referral row; any other value, including an
            // absent key, leaves it visible.
            if (sHideWashClubReferralCodeInput.equals("Y")) {
                RelativeLayout referralCodeRow = (RelativeLayout) view.findViewById(R.id.referral_code_row);
                referralCodeRow.setVisibility(View.GONE);
            }

            // Runs last because refreshView dereferences every view field bound above; calling it
            // earlier would reach fields that are still null.
            refreshView();
        }
    }

    /**
     * The receiver is registered before the customer lookup is requested, so a broadcast sent when
     * that lookup answers reaches this fragment and triggers refreshView.
     */
    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashMemberClubAddBillingOpenEdgeFragment onStart...");

        super.onStart();

        // Listen for Web Service Responses
        IntentFilter localBroadcastIntentFilter = new IntentFilter();
        localBroadcastIntentFilter.addAction("com.syvator.SyvaTor.WEB_SERVICE_OPENEDGE_CUSTOMER_RECEIVED");
        broadcastReceiver = new CarWashMemberClubAddBillingOpenEdgeFragmentReceiver(CarWashMemberClubAddBillingOpenEdgeFragment.this);
        getActivity().registerReceiver(broadcastReceiver, localBroadcastIntentFilter);

        ((BaseActivity) getActivity()).openEdgeGetCustomer();
    }

    /**
     * Unregisters the receiver created in the matching onStart; each start and stop cycle
     * therefore pairs exactly one register with one unregister.
     */
    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashMemberClubAddBillingOpenEdgeFragment onStop...");

        super.onStop();

        // Unregister Broadcast Receiver
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubAddBillingOpenEdgeFragment onDetach...");

        super.onDetach();
        // This is cleared so that no detached context is held; the alerts and refresh of a reply
        // that comes after detach return without building anything.
        context = null;
    }

    /**
     * Recomputes every label and the Register button from the current state. The button starts
     * disabled with the disabled drawable, a card source enables it, and a missing vehicle, a
     * pending vehicle check or pending sales tax can disable it again; the last write before the
     * final setters wins. For a taxed plan it can also open the ZIP dialog or send a tax request.
     */
    private void refreshView() {
        Log.i("", "Refresh View...");

        if (context == null) {
            return;
        }

        // The map is read on every refresh, so changes made by the vehicle check reply are shown
        // the next time the view is refreshed.
        final HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sVehicleId = parametersMap.get("com.syvator.SyvaTor.KEY_VEHICLE_ID");
        String sVehicleDescription = parametersMap.get("com.syvator.SyvaTor.KEY_VEHICLE_DESCRIPTION");
        String sMonthlyPrice = parametersMap.get("com.syvator.SyvaTor.KEY_SELECTED_PLAN_MONTHLY_PRICE");
        String sBillingFrequency = parametersMap.get("com.syvator.SyvaTor.KEY_SELECTED_PLAN_BILLING_FREQUENCY");
        String sApplySalesTax = parametersMap.get("com.syvator.SyvaTor.KEY_SELECTED_PLAN_APPLY_SALES_TAX");
        String sStripeSubscriptionPlanId = parametersMap.get("com.syvator.SyvaTor.KEY_SELECTED_PLAN_ID");
        int nCardNameTextColor;

        String sButtonEnabledBackgroundColorTopLeft;
        String sButtonEnabledBackgroundColorBottomRight;

        Drawable drawable;
        // The one-argument getDrawable is used before Lollipop; from API 21 the two-argument
        // overload is used with a null theme. Every drawable lookup in this method follows the
        // same split.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            drawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
        } else {
            drawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        }
        boolean bButtonIsEnabled = false;

        // Custom Action Button Color
        String sButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipActionButtonColor");

        // Plan Monthly Price
        String sCurrencySymbol = AppManager.getInstance().getCurrencySymbol();
        String sPlanAmountText = "";
        // With the currency symbol "$", price "19.00", frequency "monthly" and tax "1.52", the
        // label reads "$19 monthly (+ $1.52 Sales Tax)". With no tax, or a tax of "0.00", it reads
        // "$19 monthly". replace removes every ".00", so "100.00" shows as "100".
        if (!sSalesTaxAmount.isEmpty() && Double.valueOf(sSalesTaxAmount) > 0.0) {
            sPlanAmountText = sCurrencySymbol + sMonthlyPrice.replace(".00", "") + " " + sBillingFrequency + " (+ " + sCurrencySymbol + sSalesTaxAmount + " Sales Tax)";
        } else {
            sPlanAmountText = sCurrencySymbol + sMonthlyPrice.replace(".00", "") + " " + sBillingFrequency;
        }
        planMonthlyPrice.setText(sPlanAmountText);

        // Payment Method
        String sPaymentMethod;
        // Card sources are tried in order: the widget's valid card, then
        // AppManager.creditDebitCard, then the saved card of AppManager.openEdgeCustomer. The
        // first two enable Register here without looking at the customer.
        if (stripeCardInputWidget.getCard() != null || AppManager.getInstance().creditDebitCard != null) {
            // Brand and last four digits come from the same source; for example a widget card with
            // brand "Visa" and last4 "4242" gives "Visa (**** 4242)".
            sPaymentMethod = ((stripeCardInputWidget.getCard() != null) ? stripeCardInputWidget.getCard().getBrand() : (AppManager.getInstance().creditDebitCard.getBrand())) + " (**** " + ((stripeCardInputWidget.getCard() != null) ? stripeCardInputWidget.getCard().getLast4() : AppManager.getInstance().creditDebitCard.getLast4()) + ")";
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                drawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
            } else {
                drawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            }
            nCardNameTextColor = Color.rgb(255, 255, 255);

            // Check if custom button background gradient is used
            sButtonEnabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
            sButtonEnabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
            boolean bUseCustomButtonBackgroundGradient = false;
            // A custom gradient needs both colors to be non-null, not the literal "null" that
            // optString returns for a JSON null, non-empty, and containing "rgb". If either color
            // fails any test, the single action button color is tried next.
            if (sButtonEnabledBackgroundColorTopLeft != null && !("null".equals(sButtonEnabledBackgroundColorTopLeft)) && !sButtonEnabledBackgroundColorTopLeft.isEmpty() && sButtonEnabledBackgroundColorTopLeft.indexOf("rgb") >= 0 && sButtonEnabledBackgroundColorBottomRight != null && !("null".equals(sButtonEnabledBackgroundColorBottomRight)) && !sButtonEnabledBackgroundColorBottomRight.isEmpty() && sButtonEnabledBackgroundColorBottomRight.indexOf("rgb") >= 0)
                bUseCustomButtonBackgroundGradient = true;

            // Background precedence: the two-color gradient, then the single custom color, then
            // the enabled drawable resource loaded above.
            if (bUseCustomButtonBackgroundGradient == true) {


                // Both colors are parsed by AppManager.getColorWithRGB and drawn top to bottom in
                // a rectangle with 8dp corners converted to pixels; the solid-color branch uses
                // the same shape and radius.
                int[] colors = {AppManager.getInstance().getColorWithRGB(sButtonEnabledBackgroundColorTopLeft), AppManager.getInstance().getColorWithRGB(sButtonEnabledBackgroundColorBottomRight)};
                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                drawable = gradientDrawable;
            } else if (!sButtonColor.isEmpty() && sButtonColor.indexOf("rgb") >= 0) {

                // Set Customized Button Background Color
                int buttonBackgroundColor = AppManager.getInstance().getColorWithRGB(sButtonColor);

                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                gradientDrawable.setColor(buttonBackgroundColor);
                drawable = gradientDrawable;
            }
            bButtonIsEnabled = true;
        } else if (AppManager.getInstance().openEdgeCustomer != null) {
            // The OpenEdge customer holds one saved card: its brand and masked number (as the
            // OpenEdge balance screen reads them).
            String sCardBrand = AppManager.getInstance().openEdgeCustomer.optString("cardBrand", null);
            // optString returns "" when the masked number is absent, so the length test below
            // yields a null last4 instead of failing.
            String sCardMaskedNumber = AppManager.getInstance().openEdgeCustomer.optString("cardMaskedNumber");
            // Keeps the last four characters; for example "XXXXXXXXXXXX1111" gives "1111", while
            // "123" gives null and the row falls back to "Please select a card".
            String sCardLast4 = (sCardMaskedNumber.length() >= 4) ? sCardMaskedNumber.substring(sCardMaskedNumber.length() - 4) : null;

            // A customer without a saved card leaves these values null, and the screen falls
            // through to the "select a card" state.
            if (sCardBrand != null && sCardLast4 != null) {
                sPaymentMethod = sCardBrand + " (**** " + sCardLast4 + ")";
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    drawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
                } else {
                    drawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
                }

                nCardNameTextColor = Color.rgb(255, 255, 255);

                // Check if custom button background gradient is used
                sButtonEnabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
                sButtonEnabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
                boolean bUseCustomButtonBackgroundGradient = false;
                if (sButtonEnabledBackgroundColorTopLeft != null && !("null".equals(sButtonEnabledBackgroundColorTopLeft)) && !sButtonEnabledBackgroundColorTopLeft.isEmpty() && sButtonEnabledBackgroundColorTopLeft.indexOf("rgb") >= 0 && sButtonEnabledBackgroundColorBottomRight != null && !("null".equals(sButtonEnabledBackgroundColorBottomRight)) && !sButtonEnabledBackgroundColorBottomRight.isEmpty() && sButtonEnabledBackgroundColorBottomRight.indexOf("rgb") >= 0)
                    bUseCustomButtonBackgroundGradient = true;

                if (bUseCustomButtonBackgroundGradient == true) {

                    int[] colors = {AppManager.getInstance().getColorWithRGB(sButtonEnabledBackgroundColorTopLeft), AppManager.getInstance().getColorWithRGB(sButtonEnabledBackgroundColorBottomRight)};
                    GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                    gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                    gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                    drawable = gradientDrawable;

                } else if (!sButtonColor.isEmpty() && sButtonColor.indexOf("rgb") >= 0) {

                    // Set Customized Button Background Color
                    int buttonBackgroundColor = AppManager.getInstance().getColorWithRGB(sButtonColor);

                    GradientDrawable gradientDrawable = new GradientDrawable();
                    gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                    gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                    gradientDrawable.setColor(buttonBackgroundColor);
                    drawable = gradientDrawable;
                }
                bButtonIsEnabled = true;
            } else {

                // Please Select a Card
                sPaymentMethod = "Please select a card";
                nCardNameTextColor = Color.rgb(255, 255, 0); // yellow color
            }
        } else {
            // Please Select a Card
            sPaymentMethod = "Please select a card";
            nCardNameTextColor = Color.rgb(255, 255, 0); // yellow color
        }
        cardName.setText(sPaymentMethod);
        cardName.setTextColor(nCardNameTextColor);

        // Vehicle Description
        String sSkipWashClubVehicleInformationView = AppManager.getInstance().appContent.optJSONObject("styles").optString("skipWashClubVehicleInformationView");
        boolean bSkipWashClubVehicleInformationView = (!sSkipWashClubVehicleInformationView.isEmpty() && sSkipWashClubVehicleInformationView.equals("Y")) ? true : false;

        // Check if Vehicle Onboarding Screen is Skipped
        int nVehicleSelectionButtonVisibility = View.VISIBLE;
        // When the vehicle screen is skipped, the row shows the fixed label "My Member Vehicle" in
        // white and hides the chevron. nCardNameTextColor is reused here only for the vehicle
        // text; the card row's color was already applied above and does not change.
        if (bSkipWashClubVehicleInformationView == true) {
            nVehicleSelectionButtonVisibility = View.GONE;
            sVehicleDescription = "My Member Vehicle";
            nCardNameTextColor = Color.rgb(255, 255, 255); // white color
        } else if ((sVehicleDescription == null || sVehicleDescription.isEmpty())) {
            nCardNameTextColor = Color.rgb(255, 255, 0); // yellow color
            sVehicleDescription = AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_SELECT_VEHICLE");
        } else {
            nCardNameTextColor = Color.rgb(255, 255, 255); // white color
        }
        vehicleDescription.setText(sVehicleDescription);
        vehicleDescription.setTextColor(nCardNameTextColor);
        selectVehicleButton.setVisibility(nVehicleSelectionButtonVisibility);

        // Coupon Code
        String sEnterToSave = AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_ENTER_TO_SAVE");
        // Both code rows follow the same rule: a stored value shows in white, and a null value
        // shows the localized enter-to-save placeholder in yellow.
        String sCouponCode = (couponCodeValue != null) ? couponCodeValue : sEnterToSave;
        int nCouponCodeTextColor = (couponCodeValue == null) ? Color.rgb(255, 255, 0) : Color.rgb(255, 255, 255);
        couponCode.setText(sCouponCode);
        couponCode.setTextColor(nCouponCodeTextColor);

        // Referral Code
        String sReferralCode = (referralCodeValue != null) ? referralCodeValue : sEnterToSave;
        int nReferralCodeTextColor = (referralCodeValue == null) ? Color.rgb(255, 255, 0) : Color.rgb(255, 255, 255);
        referralCode.setText(sReferralCode);
        referralCode.setTextColor(nReferralCodeTextColor);

        // A missing vehicle disables registering whatever the card state is, unless the vehicle
        // screen is skipped by configuration; so does a vehicle check that has not answered.
        if (((sVehicleId == null || sVehicleId.isEmpty()) && bSkipWashClubVehicleInformationView == false) || verifyingVehiclePlan) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                drawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
            } else {
                drawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
            }
            bButtonIsEnabled = false;
        }

        // The flag keeps its name but is true when any card source exists, including an
        // openEdgeCustomer object that has no saved card, so the tax step below can start even
        // while the card row asks for a card.
        boolean isStripeCustomerCreated = false;
        if (stripeCardInputWidget.getCard() != null || AppManager.getInstance().creditDebitCard != null || AppManager.getInstance().openEdgeCustomer != null)
            isStripeCustomerCreated = true;

        // Check if Sales Tax Calculation is Enabled for Plan
        if (sApplySalesTax.equals("Y") && isStripeCustomerCreated == true) {

            // Check if ZIP Code was Already Entered
            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            // The ZIP saved by an earlier successful tax reply is reused across screens through
            // shared preferences.
            String sBillingZipCode = sharedPreferences.getString("com.syvator.SyvaTor.KEY_BILLING_ZIP_CODE", "");
            // A missing ZIP or a newly confirmed card opens the ZIP dialog and lowers
            // defaultSourceUpdated, so the dialog opens once per Done press and not on every later
            // refresh.
            if (sBillingZipCode.isEmpty() || defaultSourceUpdated) {

                bButtonIsEnabled = false;
                defaultSourceUpdated = false;

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    drawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
                } else {
                    drawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
                }

                displayZipCodeEntryDialog(sStripeSubscriptionPlanId, "");
            } else {

                // With a saved ZIP but no tax result yet, the tax is requested without a dialog
                // and Register stays disabled until the reply sets salesTaxCalculationComplete and
                // refreshes.
                if (salesTaxCalculationComplete == false) {

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        drawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
                    } else {
                        drawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
                    }

                    // Process ZIP Code
                    bButtonIsEnabled = false;
                    // Each call in this class passes an empty order amount; the tax reply is keyed
                    // by the plan ID.
                    processBillingZipCode(sBillingZipCode, sStripeSubscriptionPlanId, "");
                }
            }
        }

        // Register Button
        registerButton.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REGISTER"));
        // The text is reset here because processRegistration and processSuccessfulPayment change
        // it, so a refresh after a failed charge restores the Register label.
        registerButton.setEnabled(bButtonIsEnabled);
        registerButton.setBackground(drawable);
    }

    /**
     * Gates registration behind two optional dialogs. Each gate returns early, and its dialog
     * calls back into this method or into processRegistration when the user moves on, so the gates
     * are passed in order: coupon reminder, then terms.
     */
    private void registerButtonPressed() {
        Log.i("INFO", "Register Button Pressed");

        // Check if Coupon Reminder is Enabled
        String sWashClubCouponReminderEnabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubCouponReminderEnabled");
        // The reminder needs the switch set to "Y", no reminder shown yet and no validated coupon;
        // with an empty reminder message the gate is skipped.
        if (sWashClubCouponReminderEnabled.equals("Y") && !couponReminderDisplayed && couponCodeValue == null) {
            String sWashClubCouponReminderMessage = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubCouponReminderMessage");
            if (!sWashClubCouponReminderMessage.isEmpty()) {
                Log.i("INFO", "Coupon Reminder Message [" + sWashClubCouponReminderMessage + "]");
                final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                final AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.setTitle("Missing Coupon Code");
                alertDialog.setMessage(sWashClubCouponReminderMessage);
                // No re-enters this method; because couponReminderDisplayed is already true by
                // then, the call passes the reminder and continues to the terms check.
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        registerButtonPressed();
                    }
                });
                // Yes only closes the dialog, leaving Register enabled so the user can enter a
                // coupon and press it again without seeing the reminder a second time.
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
                couponReminderDisplayed = true;
                return;
            }
        }

        // Check if Terms Conditions is Enabled
        String sWashClubTermsConditionsEnabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubTermsConditionsEnabled");
        // Terms are shown only when the switch is "Y" and the text is non-empty; acceptance then
        // starts processRegistration from the dialog.
        if (sWashClubTermsConditionsEnabled.equals("Y")) {
            String sWashClubTermsConditionsText = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubTermsConditionsText");
            if (!sWashClubTermsConditionsText.isEmpty()) {
                Log.i("INFO", "Wash Club Terms Conditions Text [" + sWashClubTermsConditionsText + "]");

                displayTermsConditionsDialog(sWashClubTermsConditionsText);
                return;
            }
        }

        processRegistration();
    }

    /**
     * Starts one charge attempt. The button is disabled first so a second tap cannot start a
     * parallel attempt; only a later refreshView, run by the failure handlers, can enable it
     * again.
     */
    private void processRegistration() {
        Log.i("INFO", "Process Registration");

        registerButton.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_PROCESSING"));

        registerButton.setEnabled(false);

        // A new ID for every attempt, so a retry after a failed charge is sent with a different
        // transaction ID.
        sTransactionId = UUID.randomUUID().toString().toLowerCase();
        Log.i("INFO", "New Transaction ID [" + sTransactionId + "]");

        // A validated coupon is redeemed before charging, with "N" as the already-processed flag;
        // the redemption reply then starts processSubscription. A coupon already redeemed in an
        // earlier attempt goes straight to the charge.
        if (couponCodeValue != null && couponCodeSuccessfullyProcessed == false) {
            processCouponCode(couponCodeValue, "N");
        } else {

            processSubscription();
        }
    }

    /**
     * Accept starts processRegistration and then closes the dialog; the close icon only dismisses
     * it, leaving Register enabled and no charge started.
     */
    private void displayTermsConditionsDialog(String sWashClubTermsConditionsText) {
        Log.i("INFO", "Display Terms Conditions Dialog");

        getView().playSoundEffect(SoundEffectConstants.CLICK);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        final AlertDialog alertDialog = alertDialogBuilder.create();

        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_car_wash_member_club_terms_conditions, null);
        alertDialog.setView(dialogView);

        TextView washClubTermConditionsText = (TextView) dialogView.findViewById(R.id.wash_club_term_conditions_text);
        washClubTermConditionsText.setText(sWashClubTermsConditionsText);

        Button acceptWashClubTermsButton = (Button) dialogView.findViewById(R.id.button_wash_club_term_conditions_accept);
        acceptWashClubTermsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processRegistration();

                alertDialog.dismiss();
            }
        });

        ImageView exitWashClubTermsButton = (ImageView) dialogView.findViewById(R.id.button_wash_club_term_conditions_close);
        exitWashClubTermsButton.setColorFilter(Color.rgb(200, 200, 200)); // gray color
        exitWashClubTermsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * The Done button closes this dialog only for a valid entry, so the user stays in the dialog
     * until a five-character ZIP is given.
     */
    private void displayZipCodeEntryDialog(final String sStripeSubscriptionPlanId, final String sOrderAmount) {
        Log.i("INFO", "Display ZIP Code Entry Dialog");

        getView().playSoundEffect(SoundEffectConstants.CLICK);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        final AlertDialog alertDialog = alertDialogBuilder.create();

        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_billing_zip_code, null);
        alertDialog.setView(dialogView);

        Button doneButton = (Button) dialogView.findViewById(R.id.button_zip_code_done);
        doneButton.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_DONE"));
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText zipCodeText = (EditText) dialogView.findViewById(R.id.input_zip_code);
                String sBillingZipCode = zipCodeText.getText().toString().trim();

                Log.i("INFO", "Pressed Done... ZIP Code [" + sBillingZipCode + "]");

                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Validation is by length only after trimming: "12345" is sent, "1234" or "123456"
                // shows the alert on top of this still-open dialog.
                if (!sBillingZipCode.isEmpty() && sBillingZipCode.length() == 5) {

                    processBillingZipCode(sBillingZipCode, sStripeSubscriptionPlanId, sOrderAmount);

                    alertDialog.dismiss();
                } else {
                    displayZipCodeAlert();
                }
            }
        });

        alertDialog.show();
    }

    /**
     * Shown over the ZIP entry dialog, which stays open so the user can correct the value.
     */
    private void displayZipCodeAlert() {
        Log.i("INFO", "Display ZIP Code Alert");

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage("Please be sure to enter a valid 5 digit ZIP code in order to save it.");
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Obtains a payment source and hands it to subscribeCustomer. A valid widget card, or else
     * AppManager.creditDebitCard, is exchanged for a token through the Stripe SDK; without either,
     * the saved card token of openEdgeCustomer is used directly.
     */
    private void processSubscription() {
        Log.i("INFO", "Process Subscription");

        final HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        final String sPlanId = parametersMap.get("com.syvator.SyvaTor.KEY_SELECTED_PLAN_ID");

        // When there is no local card, the OpenEdge customer's saved card token is charged. If
        // there is no customer at all, nothing is sent and the button stays in the processing
        // state.
        if (stripeCardInputWidget.getCard() == null && AppManager.getInstance().creditDebitCard == null) {

            // With no customer object either, no request is sent and the button keeps its
            // processing text and disabled state.
            if (AppManager.getInstance().openEdgeCustomer != null) {

                // optString gives "" when the customer has no cardToken, and that empty source is
                // still sent to the subscription call.
                String sTokenId = AppManager.getInstance().openEdgeCustomer.optString("cardToken");
                subscribeCustomer(sTokenId, sPlanId);
            }
        } else {

            // Verify Credit or Debit Card with Stripe using Token from SDK
            try {
                // The SDK client is built with the publishable key held by AppManager; createToken
                // answers through the callback below, and the charge itself happens only in
                // subscribeCustomer.
                Stripe stripe = new Stripe(context, AppManager.getInstance().getStripePublishableKey());
                stripe.createToken(
                        ((stripeCardInputWidget.getCard() != null) ? stripeCardInputWidget.getCard() : AppManager.getInstance().creditDebitCard), new TokenCallback() {
                            public void onSuccess(Token token) {
                                String sTokenId = token.getId();
                                Log.i("INFO", "Got Stripe Token (REGISTER Button)... Token ID [" + sTokenId + "]");

                                // Subscribe Customer with Stripe Token
                                subscribeCustomer(sTokenId, sPlanId);
                            }

                            // A token failure shows the SDK's message inside a fixed sentence,
                            // then refreshView restores the Register label and re-enables the
                            // button when the rest of the state allows it.
                            public void onError(Exception error) {

                                displayChargeProcessingError("The following error occurred when processing your payment: " + error.getLocalizedMessage() + ". " + "Please try again or contact support if the error continues.");

                                refreshView();
                            }
                        }
                );
            } catch (Exception e) {

                // Covers exceptions thrown while creating the client or starting the token
                // request, with the same alert and refresh as a token error.
                displayChargeProcessingError("An unexpected error occurred when processing your payment request. Please try again or contact support if the error continues.");

                refreshView();
            }
        }
    }

    /**
     * Navigates only when the vehicle screen is not skipped. Before handing over the parameters
     * map it records this screen's fragment name and the wash-club flag, so the vehicles screen
     * gets the plan values plus these two entries.
     */
    private void selectVehicleButtonPressed() {
        Log.i("INFO", "Select Vehicle Pressed");

        // Check if Skipping Vehicle Onboarding Screen is Enabled
        String sSkipWashClubVehicleInformationView = AppManager.getInstance().appContent.optJSONObject("styles").optString("skipWashClubVehicleInformationView");
        boolean bSkipWashClubVehicleInformationView = (!sSkipWashClubVehicleInformationView.isEmpty() && sSkipWashClubVehicleInformationView.equals("Y")) ? true : false;

        if (bSkipWashClubVehicleInformationView == false) {

            final HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
            parametersMap.put("com.syvator.SyvaTor.KEY_PRE_VEHICLES_FRAGMENT_ID", "CarWashMemberClubAddBillingOpenEdge");
            parametersMap.put("com.syvator.SyvaTor.KEY_WASH_CLUB_VEHICLES", "Y");
            ((TabsActivity) getActivity()).displayFragment("CarWashVehicles", "", false, parametersMap);
        }
    }

    /**
     * Opens the referral dialog. Done closes the dialog before checking the input, so an empty
     * code shows a separate alert and the user must reopen the dialog to try again.
     */
    private void enterReferralCodeButtonPressed() {
        Log.i("INFO", "Enter Referral Code Pressed");

        getView().playSoundEffect(SoundEffectConstants.CLICK);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        final AlertDialog alertDialog = alertDialogBuilder.create();

        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_referral_code, null);
        alertDialog.setView(dialogView);

        // Referral Code Title
        TextView referralCodeTitle = (TextView) dialogView.findViewById(R.id.referral_code_title);
        referralCodeTitle.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REFERRAL_CODE_MODAL_TITLE"));

        // Referral Code Message
        TextView referralCodeMessage = (TextView) dialogView.findViewById(R.id.referral_code_message);
        referralCodeMessage.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REFERRAL_CODE_MODAL_BODY"));

        final EditText referralCodeInput = (EditText) dialogView.findViewById(R.id.input_referral_code);
        referralCodeInput.setHint(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_REFERRAL_CODE"));

        Button cancelButton = (Button) dialogView.findViewById(R.id.button_referral_code_cancel);
        cancelButton.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_CANCEL"));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed Cancel");

                v.playSoundEffect(SoundEffectConstants.CLICK);

                alertDialog.dismiss();
            }
        });

        Button doneButton = (Button) dialogView.findViewById(R.id.button_referral_code_done);
        doneButton.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_DONE"));
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String sReferralCode = referralCodeInput.getText().toString().trim();

                Log.i("INFO", "Pressed Done... Referral Code [" + sReferralCode + "]");

                v.playSoundEffect(SoundEffectConstants.CLICK);

                alertDialog.dismiss();

                if (sReferralCode.isEmpty()) {
                    displayMissingReferralCodeAlert();
                } else {

                    // The code is stored in referralCodeValue only when the server reply has no
                    // error; until then the row keeps its placeholder.
                    validateReferralCode(sReferralCode);
                }
            }
        });

        alertDialog.show();
    }

    /**
     * Triggered by the user's own action, so unlike the reply-driven alerts it does not check for
     * a detached context.
     */
    private void displayMissingReferralCodeAlert() {
        Log.i("INFO", "Display Missing Referral Code Alert");

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage("Please be sure to enter a referral code in order to save it.");
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Reached from the validation reply, which may arrive after detach; it returns without a
     * dialog once context is null. Its title is localized, unlike the coupon error alert's fixed
     * "Error".
     */
    private void displayReferralCodeErrorAlert(String sErrorMessage) {
        Log.i("INFO", "Display Referral Code Error Alert [" + sErrorMessage + "]");

        if (context == null) {
            return;
        }

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setTitle(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_ERROR"));
        alertDialog.setMessage(sErrorMessage);
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Mirrors the referral dialog: Done closes it first, an empty code shows the missing-code
     * alert, and a non-empty one is validated and stored only on an accepted reply.
     */
    private void enterCouponCodeButtonPressed() {
        Log.i("INFO", "Enter Coupon Code Pressed");

        getView().playSoundEffect(SoundEffectConstants.CLICK);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        final AlertDialog alertDialog = alertDialogBuilder.create();

        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_coupon_code, null);
        alertDialog.setView(dialogView);

        // Coupon Code Title
        TextView couponCodeTitle = (TextView) dialogView.findViewById(R.id.coupon_code_title);
        couponCodeTitle.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_COUPON_CODE_MODAL_TITLE"));

        // Coupon Code Message
        TextView couponCodeMessage = (TextView) dialogView.findViewById(R.id.coupon_code_message);
        couponCodeMessage.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_COUPON_CODE_MODAL_BODY"));

        Button cancelButton = (Button) dialogView.findViewById(R.id.button_coupon_code_cancel);
        cancelButton.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_CANCEL"));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed Cancel");

                v.playSoundEffect(SoundEffectConstants.CLICK);

                alertDialog.dismiss();
            }
        });

        Button doneButton = (Button) dialogView.findViewById(R.id.button_coupon_code_done);
        doneButton.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_DONE"));
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText couponCodeText = (EditText) dialogView.findViewById(R.id.input_coupon_code);
                String sCouponCode = couponCodeText.getText().toString().trim();

                Log.i("INFO", "Pressed Done... Coupon Code [" + sCouponCode + "]");

                v.playSoundEffect(SoundEffectConstants.CLICK);

                alertDialog.dismiss();

                if (sCouponCode.isEmpty()) {
                    displayMissingCouponCodeAlert();
                } else {

                    validateCouponCode(sCouponCode);
                }
            }
        });

        alertDialog.show();
    }

    private void displayMissingCouponCodeAlert() {
        Log.i("INFO", "Display Missing Coupon Code Alert");

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage("Please be sure to enter a coupon code in order to save it.");
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Reached only for codes the user typed, or after the auto-apply flag has been cleared,
     * because the validation listeners suppress it while the auto-apply check is pending.
     */
    private void displayCouponCodeErrorAlert(String sErrorMessage) {
        Log.i("INFO", "Display Coupon Code Error Alert [" + sErrorMessage + "]");

        if (context == null) {
            return;
        }

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(sErrorMessage);
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Only GONE counts as hidden: GONE becomes VISIBLE, and VISIBLE or INVISIBLE becomes GONE. The
     * refresh afterwards picks up any card entered while the panel was open.
     */
    private void toggleStripeCardInputContainer() {

        // Toggle New Card Input Container Visibility
        int nVisibility = (stripeCardInputWidgetContainer.getVisibility() == View.GONE) ? View.VISIBLE : View.GONE;
        stripeCardInputWidgetContainer.setVisibility(nVisibility);

        refreshView();
    }

    /**
     * getCard returns a card only when the widget's fields form a valid card; until then the
     * button reads Cancel in gray, and afterwards Save Card in red.
     */
    private void updateStripeCardInputCompleteButton() {
        // If Stripe Card is Entered, Show Save Card Button
        String sStripeCardInputButtonText;
        int nStripeCardInputButtonTextColor = Color.rgb(150, 150, 150); // gray color

        if (stripeCardInputWidget.getCard() != null) {
            sStripeCardInputButtonText = AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_SAVE_CARD");
            nStripeCardInputButtonTextColor = Color.rgb(170, 0, 0); // red color
        } else {
            sStripeCardInputButtonText = AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_CANCEL");
        }
        stripeCardInputCompleteButton.setText(sStripeCardInputButtonText);
        stripeCardInputCompleteButton.setTextColor(nStripeCardInputButtonTextColor);
    }

    /**
     * Reached from token and subscription replies that can arrive after detach, so it returns
     * without a dialog once context is null.
     */
    private void displayChargeProcessingError(String sMessage) {
        Log.i("INFO", "Display Charge Processing Error... Message [" + sMessage + "]");

        if (context == null) {
            return;
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(sMessage);
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Runs only after a subscription reply without an error. It fires three server calls (order
     * details, vehicle plan and, when a referral was validated, its redemption), marks the
     * subscription in OneSignal tags and preferences, then shows the confirmation. Register stays
     * disabled with the success text because no refresh follows.
     */
    private void processSuccessfulPayment(String sStripeSubscriptionId, final String sDisplayTagPickup) {
        Log.i("INFO", "Process Successful Payment... Stripe Subscription ID [" + sStripeSubscriptionId + "], Display Tag Pickup [" + sDisplayTagPickup + "]");

        registerButton.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_PAYMENT_SUCCESSFUL"));

        // Removes the first hyphen of a random UUID, keeps ten characters and uppercases them; for
        // example "3f2a9c1b-7d4e-..." becomes "3F2A9C1B7D". The same ID goes to the order details
        // call and into the confirmation text.
        String sReferenceId = UUID.randomUUID().toString().replaceFirst("-", "").substring(0, 10).toUpperCase();
        final HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        saveSubscriptionOrderDetails(sReferenceId, parametersMap.get("com.syvator.SyvaTor.KEY_SELECTED_PLAN_ID"), sStripeSubscriptionId);

        saveVehiclePlan(sStripeSubscriptionId);

        // The referral is redeemed only after a charge succeeds, and its reply is only logged.
        if (referralCodeValue != null) {
            processReferralCode(referralCodeValue);
        }

        // Update My App Status
        try {
            // JSONException can come only from put; a failure is logged and the preference flag
            // below is still written.
            JSONObject tags = new JSONObject();
            tags.put("activeSubscription", "Y");

            OneSignal.sendTags(tags);
        } catch (JSONException e) {
            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("com.syvator.SyvaTor.KEY_ONESIGNAL_TAG_ACTIVE_SUBSCRIPTION", "Y");
        // commit writes the flag synchronously before the dialog is shown.
        editor.commit();

        String sSelectedPlanName = parametersMap.get("com.syvator.SyvaTor.KEY_SELECTED_PLAN_NAME");
        String sLanguageCode = AppManager.getInstance().appContent.optJSONObject("app").optString("languageCode");
        String sRegistrationCompleteMessage = "Thank you for your purchase! Your order was successfully processed, and you are now subscribed to " + sSelectedPlanName + ". Your order ID is " + sReferenceId + ".";
        // Only the language code "it" switches the message; any other code, or none, keeps the
        // English text.
        if (sLanguageCode.equals("it"))
            sRegistrationCompleteMessage = "Grazie per il tuo acquisto! Il tuo ordine e stato processato con successo e il tuo piano " + sSelectedPlanName + " e ora attivo, l'ID del tuo ordine e " + sReferenceId + ". Riceverai il ticket del servizio direttamente nella tua casella email.";

        // The check comes after the network calls and the flag writes, so those still happen when
        // the fragment has been detached; only the confirmation dialog and the navigation it
        // triggers are skipped.
        if (context == null) {
            return;
        }

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setTitle("Registration Complete!");
        alertDialog.setMessage(sRegistrationCompleteMessage);
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                displayNextView(sDisplayTagPickup);
            }
        });
        alertDialog.show();
    }

    /**
     * Generic alert for ZIP and vehicle check replies; it returns without a dialog when the
     * fragment is detached.
     */
    private void displayError(String title, String message) {
        Log.i("INFO", "Display Error... Title [" + title + "], Message [" + message + "]");

        if (context == null) {
            return;
        }

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * The flag comes from the subscription reply's displayTagPickup; only the exact "Y" opens the
     * tag pickup screen, and any other value opens the summary. Both screens get null parameters.
     */
    public void displayNextView(String sDisplayTagPickup) {
        Log.i("INFO", "Display Next View... Tag Pickup Flag [" + sDisplayTagPickup + "]");

        if (sDisplayTagPickup.equals("Y")) {

            // Display Tag Pickup Option(s) View
            ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubTagPickup", "", false, null);
        } else {

            // Display Registration Summary View
            ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
        }
    }

    /**
     * GETs the validation service with the app ID, the saved email and the typed code as query
     * parameters. The email and code are URL-encoded, and the access token travels in a request
     * header.
     */
    private void validateReferralCode(final String sReferralCode) {
        Log.i("INFO", "Validate Referral Code [" + sReferralCode + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sEmailAddress = sharedPreferences.getString("com.syvator.SyvaTor.KEY_USER_EMAIL_ADDRESS", "");
        // The email and the referral code are URL-encoded.
        String sUrl = "https://www.carwash-portal.example/ws/mobile/validatereferralcode.php?appid=" + AppManager.getInstance().getAppId() + "&email=" + Uri.encode(sEmailAddress) + "&referralcode=" + Uri.encode(sReferralCode);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Validate Referral Code) = [" + response.toString() + "]");

                try {
                    // getBoolean throws when "error" is absent or not a boolean, which lands in
                    // the catch and shows the generic referral error.
                    boolean bError = response.getBoolean("error");
                    if (bError == true) {
                        String sErrorMessage = response.getString("errorMessage");
                        displayReferralCodeErrorAlert(sErrorMessage);
                    } else {
                        // Store Validated Referral Code
                        referralCodeValue = sReferralCode;

                        refreshView();
                    }
                } catch (JSONException e) {
                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                    displayReferralCodeErrorAlert("An unexpected error occurred when validating your referral code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Validate Referral Code)... Error Message [" + error.getMessage() + "]");
                displayReferralCodeErrorAlert("An unexpected error occurred when validating your referral code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
            }
        };

        // Request a JSON response from the provided URL
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, sUrl, null, responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        // Caching is off so each press asks the server again instead of reusing a stored answer
        // for the same query.
        jsonObjectRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + sUrl + "]");
    }

    /**
     * GETs the coupon validation service for this plan with a fixed total of 0.00 and source
     * MEMBER. The RFID tag is sent as "" when the map has none; the email and code are
     * URL-encoded.
     */
    private void validateCouponCode(final String sCouponCode) {
        Log.i("INFO", "Validate Coupon Code [" + sCouponCode + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sEmailAddress = sharedPreferences.getString("com.syvator.SyvaTor.KEY_USER_EMAIL_ADDRESS", "");
        String sLocationId = sharedPreferences.getString("com.syvator.SyvaTor.KEY_LOCATION_ID", "");

        final HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sFullRFIDTagValue = parametersMap.get("com.syvator.SyvaTor.KEY_RFID_TAG_NUMBER");
        String sRFIDTagValue = (sFullRFIDTagValue != null) ? sFullRFIDTagValue : "";
        String sSelectedPlanId = parametersMap.get("com.syvator.SyvaTor.KEY_SELECTED_PLAN_ID");

        String sUrl = "https://www.carwash-portal.example/ws/mobile/validatecouponcode.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + sLocationId + "&email=" + Uri.encode(sEmailAddress) + "&couponcode=" + Uri.encode(sCouponCode) + "&total=0.00&source=MEMBER&rfid=" + sRFIDTagValue + "&planid=" + sSelectedPlanId;

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Validate Coupon Code) = [" + response.toString() + "]");

                try {
                    boolean bError = response.getBoolean("error");
                    if (bError == true) {
                        // An auto-applied code that the server rejects is dropped without an
                        // alert; the row keeps its placeholder.
                        if (!checkingCouponCodeAutoApply) {
                            String sErrorMessage = response.getString("errorMessage");
                            displayCouponCodeErrorAlert(sErrorMessage);
                        }
                    } else {

                        // Store Validated Coupon Code
                        couponCodeValue = sCouponCode;

                        refreshView();
                    }

                    // This is cleared after any response, so later codes typed by the user report
                    // errors normally.
                    checkingCouponCodeAutoApply = false;
                } catch (JSONException e) {
                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                    // The same suppression applies to unreadable replies and network errors, and
                    // each path clears the auto-apply flag afterwards.
                    if (!checkingCouponCodeAutoApply) displayCouponCodeErrorAlert("An unexpected error occurred when validating your coupon code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
                    checkingCouponCodeAutoApply = false;
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Validate Coupon Code)... Error Message [" + error.getMessage() + "]");
                if (!checkingCouponCodeAutoApply) displayCouponCodeErrorAlert("An unexpected error occurred when validating your coupon code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
                checkingCouponCodeAutoApply = false;
            }
        };

        // Request a JSON response from the provided URL
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, sUrl, null, responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        jsonObjectRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + sUrl + "]");
    }

    /**
     * POSTs the charge request as a JSON body: the token or saved card token as source, the plan,
     * the transaction ID, the sales tax rate (empty when none was computed), the saved billing ZIP
     * and the discounted plans value. A reply without an error goes to processSuccessfulPayment;
     * every failure shows an alert and refreshes so Register can be pressed again.
     */
    private void subscribeCustomer(String sTokenId, String sStripeSubscriptionPlanId) {
        Log.i("INFO", "Subscribe Customer... Token ID [" + sTokenId + "], Subscription Plan ID [" + sStripeSubscriptionPlanId + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sEmailAddress = sharedPreferences.getString("com.syvator.SyvaTor.KEY_USER_EMAIL_ADDRESS", "");
        String sLocationId = sharedPreferences.getString("com.syvator.SyvaTor.KEY_LOCATION_ID", "");
        String sBillingZipCode = sharedPreferences.getString("com.syvator.SyvaTor.KEY_BILLING_ZIP_CODE", "");

        final HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sDiscountedPlans = parametersMap.get("com.syvator.SyvaTor.KEY_DISCOUNTED_PLANS");

        Map<String, String> params = new HashMap<String, String>();
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("email", sEmailAddress);
        params.put("source", sTokenId);
        params.put("planid", sStripeSubscriptionPlanId);
        params.put("locationid", sLocationId);
        params.put("transactionid", sTransactionId);
        params.put("salestaxrate", sSalesTaxRate);
        params.put("billingzipcode", sBillingZipCode);
        params.put("discount", sDiscountedPlans);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Subscribe Customer) = [" + response.toString() + "]");

                try {

                    // The success path needs both stripeSubscriptionId and displayTagPickup; if
                    // either is missing, getString throws and the user sees the generic payment
                    // error even though the server reported no error.
                    boolean bError = response.getBoolean("error");
                    if (bError == true) {
                        String sErrorMessage = response.getString("errorMessage");

                        displayChargeProcessingError(sErrorMessage);

                        refreshView();
                    } else {

                        String sStripeSubscriptionId = response.getString("stripeSubscriptionId");
                        String sDisplayTagPickup = response.getString("displayTagPickup");
                        processSuccessfulPayment(sStripeSubscriptionId, sDisplayTagPickup);
                    }
                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Subscribe Customer)... Message [" + e.getMessage() + "]");

                    displayChargeProcessingError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");

                    refreshView();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String sErrorMessage = "Error in Web Service Response (Subscribe Customer)... Error Message [" + error.getMessage() + "]";
                // The status code and raw body are appended to the log only when Volley received
                // an HTTP response; connection failures leave networkResponse null.
                if (error.networkResponse != null)
                    sErrorMessage += ", Network Response Status Code [" + error.networkResponse.statusCode + "], Raw Data [" + new String(error.networkResponse.data) + "]";
                Log.i("INFO", sErrorMessage);

                displayChargeProcessingError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");

                refreshView();
            }
        };

        String sUrl = "https://www.carwash-portal.example/ws/mobile/stripesubscribecustomer.php";

        // Request a JSON response from the provided URL
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, sUrl, new JSONObject(params), responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        jsonObjectRequest.setShouldCache(false);
        // DefaultRetryPolicy allows another attempt only while the retry count is at most the
        // maximum, and with a maximum of -1 the first check already fails, so Volley sends each of
        // these requests once and never repeats a charge on its own.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + sUrl + "], Post Parameters [" + params.toString() + "]");
    }

    /**
     * Redeems the validated coupon before charging. Every caller in this class passes "N" for the
     * already-processed flag. The outcome only sets couponCodeSuccessfullyProcessed; the charge
     * continues in every case.
     */
    private void processCouponCode(final String sCouponCodeValue, String sAlreadyProcessed) {
        Log.i("INFO", "Process Coupon Code [" + sCouponCodeValue + "], Already Processed [" + sAlreadyProcessed + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sLocationId = sharedPreferences.getString("com.syvator.SyvaTor.KEY_LOCATION_ID", "");
        String sEmailAddress = sharedPreferences.getString("com.syvator.SyvaTor.KEY_USER_EMAIL_ADDRESS", "");

        final HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sSelectedPlanId = parametersMap.get("com.syvator.SyvaTor.KEY_SELECTED_PLAN_ID");

        String sUrl = "https://www.carwash-portal.example/ws/mobile/processcouponcode.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + sLocationId + "&email=" + Uri.encode(sEmailAddress) + "&couponcode=" + Uri.encode(sCouponCodeValue) + "&processed=" + sAlreadyProcessed + "&source=MEMBER&planid=" + sSelectedPlanId + "&transactionid=" + sTransactionId + "&salestaxrate=" + sSalesTaxRate;

        // Web Service Response Success
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Process Coupon Code) = [" + response.toString() + "]");

                // processSubscription runs whether the reply says error, no error or cannot be
                // parsed, and the error listener below also runs it, so a failed redemption does
                // not stop the charge.
                boolean bError = false;
                try {
                    bError = response.getBoolean("error");
                    couponCodeSuccessfullyProcessed = (bError == true) ? false : true;

                    Log.i("INFO", "Process Coupon Code Complete... Error [" + bError + "]");
                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Process Coupon Code)... Message [" + e.getMessage() + "]");

                    refreshView();
                }
                processSubscription();
            }
        };

        // Web Service Response Error
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Process Coupon Code)... Error Message [" + error.getMessage() + "]");
                processSubscription();
            }
        };

        // Request a JSON response from the provided URL
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, sUrl, null, responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + sUrl + "]");
    }

    /**
     * Redeems the referral after a successful charge. Both listeners only log, so a failure here
     * changes nothing on screen.
     */
    private void processReferralCode(final String sReferralCodeValue) {
        Log.i("INFO", "Process Referral Code [" + sReferralCodeValue + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sLocationId = sharedPreferences.getString("com.syvator.SyvaTor.KEY_LOCATION_ID", "");
        String sEmailAddress = sharedPreferences.getString("com.syvator.SyvaTor.KEY_USER_EMAIL_ADDRESS", "");

        String sUrl = "https://www.carwash-portal.example/ws/mobile/processreferralcode.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + sLocationId + "&email=" + Uri.encode(sEmailAddress) + "&referralcode=" + Uri.encode(sReferralCodeValue);

        // Web Service Response Success
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Process Referral Code) = [" + response.toString() + "]");
            }
        };

        // Web Service Response Error
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Process Referral Code)... Error Message [" + error.getMessage() + "]");
            }
        };

        // Request a JSON response from the provided URL
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, sUrl, null, responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + sUrl + "]");
    }

    /**
     * POSTs the order record: the reference ID, plan, subscription ID, coupon ("" when none),
     * transaction ID, tax rate and amount, and saved ZIP. A reply that reaches the response
     * listener, whatever it contains, makes the activity reload its app content.
     */
    private void saveSubscriptionOrderDetails(String sOrderReferenceId, String sOrderedPlanId, String sStripeSubscriptionId) {
        Log.i("INFO", "Save Subscription Order Details... Order Reference ID [" + sOrderReferenceId + "], Subscription Plan ID [" + sOrderedPlanId + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sEmailAddress = sharedPreferences.getString("com.syvator.SyvaTor.KEY_USER_EMAIL_ADDRESS", "");
        String sLocationId = sharedPreferences.getString("com.syvator.SyvaTor.KEY_LOCATION_ID", "");
        String sBillingZipCode = sharedPreferences.getString("com.syvator.SyvaTor.KEY_BILLING_ZIP_CODE", "");

        String sCouponCode = (couponCodeValue != null) ? couponCodeValue : "";
        Map<String, String> params = new HashMap<String, String>();
        final HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sDiscountedPlans = parametersMap.get("com.syvator.SyvaTor.KEY_DISCOUNTED_PLANS");

        params.put("appid", AppManager.getInstance().getAppId());
        params.put("email", sEmailAddress);
        params.put("orderid", sOrderReferenceId);
        params.put("planid", sOrderedPlanId);
        params.put("locationid", sLocationId);
        params.put("discount", sDiscountedPlans);
        params.put("stripesubscriptionid", sStripeSubscriptionId);
        params.put("couponcode", sCouponCode);
        params.put("transactionid", sTransactionId);
        params.put("salestaxrate", sSalesTaxRate);
        params.put("salestaxamount", sSalesTaxAmount);
        params.put("billingzipcode", sBillingZipCode);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Save Subscription Order Details) = [" + response.toString() + "]");
                // The reply may arrive after the fragment has left its activity, so the content
                // reload is requested only while an activity is present.
                if (getActivity() != null) {
                    ((BaseActivity) getActivity()).getAppContent("com.syvator.SyvaTor.SOURCE_CAR_WASH_MEMBERSHIP_PURCHASED");
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Save Subscription Order Details)... Error Message [" + error.getMessage() + "]");
            }
        };

        String sUrl = "https://www.carwash-portal.example/ws/mobile/savesubscriptiondetails.php";

        // Request a JSON response from the provided URL
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, sUrl, new JSONObject(params), responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + sUrl + "], Post Parameters [" + params.toString() + "]");
    }

    /**
     * POSTs the vehicle-to-plan record with the subscription ID and transaction ID. A null vehicle
     * ID or tag becomes "", and newversion is fixed at "Y". Both listeners only log.
     */
    private void saveVehiclePlan(String sStripeSubscriptionId) {
        Log.i("INFO", "Save Vehicle Plan");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sEmailAddress = sharedPreferences.getString("com.syvator.SyvaTor.KEY_USER_EMAIL_ADDRESS", "");
        String sLocationId = sharedPreferences.getString("com.syvator.SyvaTor.KEY_LOCATION_ID", "");

        Map<String, String> params = new HashMap<String, String>();

        final HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        final String sPlanId = parametersMap.get("com.syvator.SyvaTor.KEY_SELECTED_PLAN_ID");
        final String sPlanName = parametersMap.get("com.syvator.SyvaTor.KEY_SELECTED_PLAN_NAME");
        final String sDiscountedPlans = parametersMap.get("com.syvator.SyvaTor.KEY_DISCOUNTED_PLANS");
        String sVehicleId = parametersMap.get("com.syvator.SyvaTor.KEY_VEHICLE_ID");
        String sFullRFIDTagValue = parametersMap.get("com.syvator.SyvaTor.KEY_RFID_TAG_NUMBER");

        sVehicleId = (sVehicleId == null) ? "" : sVehicleId;
        String sRFIDTagValue = (sFullRFIDTagValue != null) ? sFullRFIDTagValue : "";

        params.put("appid", AppManager.getInstance().getAppId());
        params.put("locationid", sLocationId);
        params.put("email", sEmailAddress);
        params.put("planid", sPlanId);
        params.put("planname", sPlanName);
        params.put("discount", sDiscountedPlans);
        params.put("vehicleid", sVehicleId);
        params.put("stripesubscriptionid", sStripeSubscriptionId);
        params.put("newversion", "Y");
        params.put("transactionid", sTransactionId);
        params.put("salestaxrate", sSalesTaxRate);
        params.put("salestaxamount", sSalesTaxAmount);
        params.put("rfid", sRFIDTagValue);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Save Vehicle Plan) = [" + response.toString() + "]");
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Save Vehicle Plan)... Error Message [" + error.getMessage() + "]");
            }
        };

        String sUrl = "https://www.carwash-portal.example/ws/mobile/savevehicleplan.php";

        // Request a JSON response from the provided URL
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, sUrl, new JSONObject(params), responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + sUrl + "], Post Parameters [" + params.toString() + "]");
    }

    /**
     * POSTs the ZIP, plan and location to get the sales tax. On an accepted reply it saves the
     * ZIP, stores the rate and amount, marks the tax as done and refreshes; on any failure it
     * shows an alert and Register stays disabled.
     */
    private void processBillingZipCode(final String sBillingZipCode, String sStripeSubscriptionPlanId, String sOrderAmount) {
        Log.i("INFO", "Process Billing ZIP Code... ZIP Code [" + sBillingZipCode + "], Plan ID [" + sStripeSubscriptionPlanId + "], Order Amount [" + sOrderAmount + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sLocationId = sharedPreferences.getString("com.syvator.SyvaTor.KEY_LOCATION_ID", "");
        String sEmailAddress = sharedPreferences.getString("com.syvator.SyvaTor.KEY_USER_EMAIL_ADDRESS", "");

        Map<String, String> params = new HashMap<String, String>();
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("locationid", sLocationId);
        params.put("email", sEmailAddress);
        params.put("zipcode", sBillingZipCode);
        params.put("planid", sStripeSubscriptionPlanId);
        params.put("amount", sOrderAmount);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Process Billing ZIP Code) = [" + response.toString() + "]");

                try {
                    boolean bError = response.getBoolean("error");
                    if (bError == true) {
                        String sErrorMessage = response.getString("errorMessage");

                        displayError("Error", sErrorMessage);
                    } else {

                        // These locals hide the fields with the same names, which is why the
                        // assignments below qualify the fields with the fragment's this.
                        String sSalesTaxAmount = response.getString("salesTaxAmount");
                        String sStripeSubscriptionPlanIdSalesTax = response.getString("stripeSubscriptionPlanIdSalesTax");
                        String sSalesTaxRate = response.getString("salesTaxRate");

                        // Store ZIP Code Locally (for Persistence)
                        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("com.syvator.SyvaTor.KEY_BILLING_ZIP_CODE", sBillingZipCode);
                        editor.commit();

                        Log.i("INFO", "ZIP Code Received... Sales Tax Amount [" + sSalesTaxAmount + "], Sales Tax Rate [" + sSalesTaxRate + "], Sales Tax Plan ID [" + sStripeSubscriptionPlanIdSalesTax + "]");

                        CarWashMemberClubAddBillingOpenEdgeFragment.this.sSalesTaxRate = sSalesTaxRate;
                        CarWashMemberClubAddBillingOpenEdgeFragment.this.sSalesTaxAmount = sSalesTaxAmount;
                        // Setting this before refreshView stops that refresh from sending another
                        // tax request, so it can enable Register.
                        salesTaxCalculationComplete = true;

                        refreshView();
                    }
                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Process Billing ZIP Code)... Message [" + e.getMessage() + "]");

                    displayError("Error", "An unexpected error occurred when loading this screen. Please try again or contact our support if the problem persists.");
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Process Billing ZIP Code)... Error Message [" + error.getMessage() + "]");

                displayError("Error", "An unexpected error occurred when loading this screen. Please try again or contact our support if the problem persists.");
            }
        };

        String sUrl = "https://www.carwash-portal.example/ws/mobile/processbillingzipcode.php";

        // Request a JSON response from the provided URL
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, sUrl, new JSONObject(params), responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + sUrl + "], Post Parameters [" + params.toString() + "]");
    }

    /**
     * Asks the server whether the chosen vehicle may take the selected plan. Register is disabled
     * and verifyingVehiclePlan raised before the request, so refreshes that run in the meantime
     * keep it disabled.
     */
    private void verifyWashClubVehiclePlan() {
        Log.i("INFO", "Verify Wash Club Vehicle Plan");

        registerButton.setEnabled(false);
        verifyingVehiclePlan = true;

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sLocationId = sharedPreferences.getString("com.syvator.SyvaTor.KEY_LOCATION_ID", "");
        String sEmailAddress = sharedPreferences.getString("com.syvator.SyvaTor.KEY_USER_EMAIL_ADDRESS", "");

        final HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sVehicleId = parametersMap.get("com.syvator.SyvaTor.KEY_VEHICLE_ID");
        String sPlanId = parametersMap.get("com.syvator.SyvaTor.KEY_SELECTED_PLAN_ID");

        Map<String, String> params = new HashMap<String, String>();
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("locationid", sLocationId);
        params.put("email", sEmailAddress);
        params.put("vehicleid", sVehicleId);
        params.put("planid", sPlanId);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Verify Wash Club Vehicle Plan) = [" + response.toString() + "]");

                try {
                    boolean bError = response.getBoolean("error");
                    // The flag is cleared only after "error" has been read; if the reply lacks it
                    // or the request fails, the flag stays true and Register stays disabled on
                    // this screen.
                    verifyingVehiclePlan = false;
                    if (bError == true) {
                        String sErrorMessage = response.getString("errorMessage");

                        // A rejected pairing shows the server's message, then blanks the vehicle
                        // ID and description in the parameters map; the refresh that follows shows
                        // the select-vehicle prompt and keeps Register disabled.
                        displayError("Invalid Selection", sErrorMessage);

                        // Reset Vehicle Parameters
                        final HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                        parametersMap.put("com.syvator.SyvaTor.KEY_VEHICLE_ID", "");
                        parametersMap.put("com.syvator.SyvaTor.KEY_VEHICLE_DESCRIPTION", "");
                    }

                    refreshView();
                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Verify Wash Club Vehicle Plan)... Message [" + e.getMessage() + "]");

                    displayError("Error", "An unexpected error occurred when loading this screen. Please try again or contact our support if the problem persists.");
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Verify Wash Club Vehicle Plan)... Error Message [" + error.getMessage() + "]");

                displayError("Error", "An unexpected error occurred when loading this screen. Please try again or contact our support if the problem persists.");
            }
        };

        String sUrl = "https://www.carwash-portal.example/ws/mobile/verifywashclubvehicleplan.php";

        // Request a JSON response from the provided URL
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, sUrl, new JSONObject(params), responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + sUrl + "], Post Parameters [" + params.toString() + "]");
    }

    /**
     * Hands the customer-lookup broadcast back to the fragment. It is an inner class, yet it keeps
     * the instance passed in by onStart and calls refreshView on that instance.
     */
    public class CarWashMemberClubAddBillingOpenEdgeFragmentReceiver extends BroadcastReceiver {
        private CarWashMemberClubAddBillingOpenEdgeFragment carWashMemberClubAddBillingOpenEdgeFragment = null;

        // Pass the Fragment Instance to the BroadcastReceiver
        public CarWashMemberClubAddBillingOpenEdgeFragmentReceiver(CarWashMemberClubAddBillingOpenEdgeFragment carWashMemberClubAddBillingOpenEdgeFragmentInstance) {
            super();
            this.carWashMemberClubAddBillingOpenEdgeFragment = carWashMemberClubAddBillingOpenEdgeFragmentInstance;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("", "CarWashMemberClubAddBillingOpenEdgeFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            // Only the customer-received action triggers a refresh; the filter registered in
            // onStart contains just this action, so other intents are not delivered here.
            if (intent.getAction().equals("com.syvator.SyvaTor.WEB_SERVICE_OPENEDGE_CUSTOMER_RECEIVED")) {
                // Customer data has arrived; refreshView reads the updated openEdgeCustomer to show
                // the saved card.
                carWashMemberClubAddBillingOpenEdgeFragment.refreshView();
            }
        }
    }
}
