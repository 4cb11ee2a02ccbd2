/*
 * Runs the billing screen for switching a vehicle's car wash membership to another plan, taking
 * the card and paying through Stripe. Every step reads the HashMap stored under
 * BUNDLE_PARAMETERS_MAP in the fragment arguments, so the fragment must be created with that
 * bundle. When the view is created, the listeners are wired and refreshView runs; refreshView then
 * runs again after the stored customer broadcast arrives, after card entry, after a sales tax
 * lookup and after any failure. It picks the card label and the register button's state, and it
 * may start the ZIP code and sales tax lookup. Pressing register gets a Stripe token or a stored
 * source id and calls subscribeCustomerUpdate. On success, processSuccessfulPayment sends two
 * follow-up requests, saves a preference flag and moves to the summary screen.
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

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The state is spread across fields here and singletons in AppManager: the stored card
 * (creditDebitCard), the loaded Stripe customer JSON (stripeCustomer), the style JSON and the
 * request queue. The sales tax fields further down are filled by processBillingZipCode and read by
 * refreshView and saveSubscriptionOrderDetailsUpdate.
 */
public class CarWashMemberClubUpdateBillingStripeFragment extends Fragment {
    TextView planMonthlyPrice;
    TextView cardName;
    /**
     * Holds the Stripe card widget; it starts GONE and is shown or hidden by the card label, the
     * select arrow and the done button.
     */
    RelativeLayout stripeCardInputWidgetContainer;
    CardInputWidget stripeCardInputWidget;
    ImageView selectPaymentMethodButton;
    /**
     * Doubles as Save Card or Cancel, depending on whether the widget currently holds a valid
     * card; see updateStripeCardInputCompleteButton.
     */
    TextView stripeCardInputCompleteButton;
    Button registerButton;
    /**
     * Created and registered in onStart and unregistered in onStop, so it only receives while the
     * fragment is started.
     */
    BroadcastReceiver broadcastReceiver;
    FrameLayout frameLayout;
    /**
     * Set on attach and cleared in onDetach; several methods test it for null before building
     * dialogs.
     */
    Context context;

    /**
     * On API 23 and later the framework calls this overload, and Fragment's default implementation
     * also calls the Activity overload, so both may store the same object; on older API levels
     * only the Activity overload runs.
     */
    @Override
    public void onAttach(Context context)  {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubUpdateBillingStripeFragment onAttach(Context)..." );
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubUpdateBillingStripeFragment onAttach(Activity)..." );
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubUpdateBillingStripeFragment onCreate..." );
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubUpdateBillingStripeFragment onCreateView..." );
        return inflater.inflate(R.layout.fragment_car_wash_member_club_update_billing_stripe, container, false);
    }

    /**
     * Fills in the static parts of the screen from the arguments and the style JSON, then wires
     * the back, card-selection, card-widget, done and register controls, and finally calls
     * refreshView to set the card label and button state.
     */
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubUpdateBillingStripeFragment onViewCreated..." );

        // The arguments are read as strings by key; the vehicle and plan values shown below must
        // be present, because the plate number and plan name are used without null checks.
        final HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        final String sVehicleMake = (String) parametersMap.get("com.syvator.SyvaTor.KEY_VEHICLE_MAKE");
        final String sVehicleModel = (String) parametersMap.get("com.syvator.SyvaTor.KEY_VEHICLE_MODEL");
        final String sVehicleColor = (String) parametersMap.get("com.syvator.SyvaTor.KEY_VEHICLE_COLOR");
        final String sLicensePlateNumber = (String) parametersMap.get("com.syvator.SyvaTor.KEY_LICENSE_PLATE_NUMBER");
        final String sUpdatedPlanName = (String) parametersMap.get("com.syvator.SyvaTor.KEY_UPDATED_PLAN_NAME");
        final String sUpdatedPlanId = (String) parametersMap.get("com.syvator.SyvaTor.KEY_UPDATED_PLAN_ID");

        // Set Screen Background
        final String backgroundImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageUrl", null);
        // Picasso loads into this ImageView, which is never added to the layout; on success its
        // drawable is copied to the container's background, and on failure the container keeps the
        // background from the layout.
        final ImageView backgroundImage = new ImageView(view.getContext());

        frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_member_club_update_billing_stripe_container);

        Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
            @Override
            public void onSuccess() {
                Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
                frameLayout.setBackground(backgroundImage.getDrawable());
            }

            @Override
            public void onError() {
                Log.i("INFO", "Failed to Load Background Image with Picasso...");
            }
        });


        // Body text color, applied to the payment overview text
        final String bodyTextColorWithRGB = AppManager.getInstance().appContent.optJSONObject("styles").optString("bodyTextColor");
        // The color is parsed only when the style value contains "rgb"; an empty or differently
        // formatted value falls back to Constants.COLOR_BLACK.
        final int bodyTextColor =
                (((bodyTextColorWithRGB != null && !bodyTextColorWithRGB.isEmpty() && bodyTextColorWithRGB.indexOf("rgb") >= 0)) ?
                        AppManager.getInstance().getColorWithRGB(bodyTextColorWithRGB) : Constants.COLOR_BLACK);


        // Back returns to the plan selection fragment and passes the same parameters map, so the
        // earlier choices are kept.
        final ImageView backButton = (ImageView) view.findViewById(R.id.img_car_wash_member_club_update_billing_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Log.i("INFO", "Pressed BACK");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubUpdatePlan", "", false, parametersMap);
            }
        });

        final TextView vehicleDescription = (TextView) view.findViewById(R.id.text_car_wash_membership_vehicle_description);
        // With an empty plate this gives "make model color"; otherwise it gives "make model color
        // (plate)".
        vehicleDescription.setText((sLicensePlateNumber.isEmpty() ? sVehicleMake + " " + sVehicleModel + " " + sVehicleColor : sVehicleMake + " " + sVehicleModel + " " + sVehicleColor + " (" + sLicensePlateNumber + ")"));

        final TextView planName = (TextView) view.findViewById(R.id.text_car_wash_membership_plan_name);
        planName.setText(sUpdatedPlanName);

        planMonthlyPrice = (TextView) view.findViewById(R.id.text_car_wash_membership_plan_amount);

        cardName = (TextView) view.findViewById(R.id.text_car_wash_membership_payment_method);
        // The card label and the arrow image below both toggle the card widget, and the toggle
        // then refreshes the view.
        cardName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                toggleStripeCardInputContainer();
            }
        });

        selectPaymentMethodButton = (ImageView) view.findViewById(R.id.img_select_payment_method);
        // Tints the arrow white so it matches the white label used once a card is selected.
        selectPaymentMethodButton.setColorFilter(Color.rgb(255, 255, 255));
        selectPaymentMethodButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                toggleStripeCardInputContainer();
            }
        });

        // The widget container starts hidden; it only appears after the user taps the card label
        // or the arrow.
        stripeCardInputWidgetContainer = (RelativeLayout) view.findViewById(R.id.stripe_card_input_widget_container);
        stripeCardInputWidgetContainer.setVisibility(View.GONE);
        stripeCardInputWidget = (CardInputWidget) view.findViewById(R.id.card_input_widget);
        // Each field event re-evaluates the done button, so its label switches to Save Card as
        // soon as all three fields make a valid card.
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
        // Hides the keyboard and the widget, keeps the entered card and marks the payment source
        // as changed before refreshing.
        stripeCardInputCompleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Log.i("INFO", "Pressed DONE for Payment Method");
                InputMethodManager inputManager = (InputMethodManager)
                        context.getSystemService(Context.INPUT_METHOD_SERVICE);
                // getCurrentFocus can be null once no view has focus, so the keyboard is only
                // hidden when a focused window token exists.
                if (getActivity() != null && getActivity().getCurrentFocus() != null) {
                    inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                }
                stripeCardInputWidgetContainer.setVisibility((View.GONE));
                // Copies the widget's card into AppManager only if none is stored yet; if a card
                // is already stored it stays, but the widget's own card still takes precedence
                // wherever both are checked.
                if ((stripeCardInputWidget.getCard() != null) && (AppManager.getInstance().creditDebitCard == null)) {
                    AppManager.getInstance().creditDebitCard = stripeCardInputWidget.getCard();
                }
                // Setting this before refreshView makes the next refresh reopen the ZIP dialog and
                // redo the sales tax lookup for a taxed plan, even if a ZIP code is already saved.
                defaultSourceUpdated = true;
                refreshView();
            }
        });
        // Sets the initial Cancel label, because the widget is still empty when the view is
        // created.
        updateStripeCardInputCompleteButton();

        registerButton = (Button) view.findViewById(R.id.button_car_wash_member_club_register);
        // Register either tokenizes a card with Stripe or reuses a source from the loaded
        // customer, and then calls subscribeCustomerUpdate with that id as "source".
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Log.i("INFO", "Pressed REGISTER");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                // The button is disabled while processing; every failure path below calls
                // refreshView, which restores the register label and re-enables the button when a
                // payment method is selected.
                registerButton.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_PROCESSING"));
                registerButton.setEnabled(false);
                // A card in the widget or a stored card means a new token is needed; otherwise the
                // loaded customer's saved source is used.
                if ((stripeCardInputWidget.getCard() != null) || (AppManager.getInstance().creditDebitCard != null)) {
                    try {
                        Stripe stripe = new Stripe(context, AppManager.getInstance().getStripePublishableKey());
                        // The widget's card is preferred over the stored card, matching the label
                        // that refreshView shows.
                        stripe.createToken(
                                stripeCardInputWidget.getCard() != null ? stripeCardInputWidget.getCard() : AppManager.getInstance().creditDebitCard, new TokenCallback() {
                                    @Override
                                    public void onSuccess(Token token) {
                                        String sStripeTokenId = token.getId();
                                        Log.i("INFO", "Got Stripe Token (REGISTER Button)... Token ID [" + sStripeTokenId + "]");
                                        // Only the token id goes to the server; the card details
                                        // themselves are never sent by this code.
                                        subscribeCustomerUpdate(sStripeTokenId, sUpdatedPlanId);
                                    }

                                    @Override
                                    public void onError(Exception error) {
                                        // Stripe's own localized message is put into the alert
                                        // text, so the user sees the reason the tokenization
                                        // failed.
                                        displayChargeProcessingError("The following error occurred when processing your payment: " + error.getLocalizedMessage() + ". Please try again or contact support if the error continues.");
                                        refreshView();
                                    }
                                });

                    } catch (Exception error) {
                        displayChargeProcessingError("An unexpected error occurred when processing your payment request. Please try again or contact support if the error continues.");
                        refreshView();
                    }
                } else {
                    // Only runs when a customer record has been loaded; the button is normally
                    // disabled otherwise, because refreshView sets it to not selected in that
                    // case.
                    if (AppManager.getInstance().stripeCustomer != null) {
                        String sPaymentSourceId = AppManager.getInstance().stripeCustomer.optString("default_source");
                        // When the customer has no default_source, the loop leaves the id of the
                        // last entry in sources.data; with entries A and B it sends B.
                        if (sPaymentSourceId.isEmpty() && (AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null && AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null)) {
                            JSONArray stripeSourcesArray = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");
                            for (int j = 0; j < stripeSourcesArray.length(); j++) {
                                JSONObject stripeSourceObject = stripeSourcesArray.optJSONObject(j);
                                sPaymentSourceId = stripeSourceObject.optString("id");
                            }
                        }
                        subscribeCustomerUpdate(sPaymentSourceId, sUpdatedPlanId);
                    }
                }
            }
        });


        final TextView pageTitle = (TextView) view.findViewById(R.id.top_toolbar_car_wash_member_club_update_billing_title);
        final TextView cardTitle = (TextView) view.findViewById(R.id.text_car_wash_membership_card_title);
        final TextView vehicleTitle = (TextView) view.findViewById(R.id.text_car_wash_membership_vehicle_title);
        final TextView planTitle = (TextView) view.findViewById(R.id.text_car_wash_membership_plan_title);
        final TextView totalTitle = (TextView) view.findViewById(R.id.text_car_wash_membership_plan_total_title);
        pageTitle.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_PLAN_FRAGMENT_UPDATE_BILLING"));
        cardTitle.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_CARD"));
        vehicleTitle.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_VEHICLE"));
        planTitle.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_PLAN"));
        totalTitle.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_TOTAL"));

        final TextView paymentOverview = (TextView) view.findViewById(R.id.text_car_wash_member_club_payment_overview);
        paymentOverview.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_PAYMENT_OVERVIEW"));
        paymentOverview.setTextColor(bodyTextColor);

        // First refresh: before the customer broadcast arrives, the label reads "Please select a
        // card" and the button is disabled, unless a card is already stored.
        refreshView();
    }

    /**
     * Becomes true only when processBillingZipCode succeeds; refreshView requests the lookup again
     * on each refresh until it does.
     */
    boolean salesTaxCalculationComplete = false;
    /**
     * Rate and amount strings as returned by the ZIP lookup; empty until then. The amount is
     * parsed with Double.valueOf in refreshView, so when it is not empty it must be numeric.
     */
    String sSalesTaxRate = "";
    String sSalesTaxAmount = "";
    /**
     * Filled from the subscribe response before processSuccessfulPayment runs, which is what lets
     * saveSubscriptionOrderDetailsUpdate send it.
     */
    String stripeSubscriptionId = "";
    /**
     * Set by the done button and cleared by refreshView when it opens the ZIP dialog, so each card
     * change asks for the ZIP once.
     */
    boolean defaultSourceUpdated = false;

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashMemberClubUpdateBillingStripeFragment onStart..." );
        super.onStart();
        // The receiver is registered before stripeGetCustomer is called, so any broadcast with
        // this action raised while the customer is being fetched reaches refreshView.
        IntentFilter broadcastReceiverIntentFilter = new IntentFilter();
        // Add intent for the Activity to catch
        broadcastReceiverIntentFilter.addAction("com.syvator.SyvaTor.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED");
        broadcastReceiver = new CarWashMemberClubUpdateBillingStripeFragmentReceiver(this);
        getActivity().registerReceiver(broadcastReceiver, broadcastReceiverIntentFilter);

        // The plan location from the arguments selects which customer record BaseActivity fetches.
        final HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        final String sSelectedPlanLocationId = (String) parametersMap.get("com.syvator.SyvaTor.KEY_SELECTED_PLAN_LOCATION_ID");

        ((BaseActivity) getActivity()).stripeGetCustomer(sSelectedPlanLocationId);
    }

    /**
     * Unregisters the receiver created in onStart; onStart and onStop come in pairs, so each
     * registration is undone once.
     */
    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashMemberClubUpdateBillingStripeFragment onStop..." );
        super.onStop();
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubUpdateBillingStripeFragment onDetach..." );
        super.onDetach();
        // After detach, context is null, so the alerts and refresh of a late callback return
        // without building anything.
        context = null;
    }

    /**
     * Builds the price text, the card label and color, and the register button's enabled state and
     * background from the widget card, the stored card, the loaded customer and the sales tax
     * state. It may also start the ZIP dialog or the tax lookup, whose success path calls
     * refreshView again.
     */
    private void refreshView() {
        boolean paymentMethodSelected;
        Drawable registerButtonBackground;
        int cardNameColor;

        Log.i("", "Refresh View...");

        // Returning early keeps a late network or broadcast callback from touching views after
        // onDetach.
        if (context == null) {
            return;
        }

        // The sales tax flag must be present in the arguments, because it is compared with equals
        // below.
        final HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        final String sUpdatedPlanApplySalesTax = (String) parametersMap.get("com.syvator.SyvaTor.KEY_UPDATED_PLAN_APPLY_SALES_TAX");
        final String sUpdatedPlanId = (String) parametersMap.get("com.syvator.SyvaTor.KEY_UPDATED_PLAN_ID");
        final String sUpdatedPlanMonthlyPrice = (String) parametersMap.get("com.syvator.SyvaTor.KEY_UPDATED_PLAN_MONTHLY_PRICE");
        final String sUpdatedPlanBillingFrequency = (String) parametersMap.get("com.syvator.SyvaTor.KEY_UPDATED_PLAN_BILLING_FREQUENCY");

        final String actionButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipActionButtonColor");
        // The two-argument getDrawable overload exists only from Lollipop onward, hence the
        // version check; the same pattern recurs below.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            registerButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
        } else {
            registerButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        }
        // The unselected card label color is rgb(255, 255, 0); the branches that find a card
        // switch it to white.
        cardNameColor = Color.rgb(255, 255, 0);

        final String buttonEnabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        final String buttonEnabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
        // Android's optString returns the text "null" for a JSON null value, so that string is
        // ruled out along with empty values and values without "rgb".
        boolean buttonEnabledBackgroundColorTopLeftDefined = (buttonEnabledBackgroundColorTopLeft != null && !"null".equals(buttonEnabledBackgroundColorTopLeft) &&
                !buttonEnabledBackgroundColorTopLeft.isEmpty() && buttonEnabledBackgroundColorTopLeft.indexOf("rgb") >= 0);
        boolean buttonEnabledBackgroundColorBottomRightDefined = (buttonEnabledBackgroundColorBottomRight != null && !"null".equals(buttonEnabledBackgroundColorBottomRight) &&
                !buttonEnabledBackgroundColorBottomRight.isEmpty() && buttonEnabledBackgroundColorBottomRight.indexOf("rgb") >= 0);

        String currencySymbol = AppManager.getInstance().getCurrencySymbol();
        // For example, with currency "$", price "29.00", frequency "monthly" and tax "1.74" this
        // gives "$29 monthly (+ $1.74 Sales Tax)"; with an empty or zero tax the part in brackets
        // is left out. Every ".00" in the price is removed, so "29.50" stays as it is.
        String sPlanAmount = (!sSalesTaxAmount.isEmpty() && Double.valueOf(sSalesTaxAmount) > 0) ?
                currencySymbol + sUpdatedPlanMonthlyPrice.replace(".00", "") + " " + sUpdatedPlanBillingFrequency + " (+ " + currencySymbol + sSalesTaxAmount + " Sales Tax)" :
                currencySymbol + sUpdatedPlanMonthlyPrice.replace(".00", "") + " " + sUpdatedPlanBillingFrequency;
        planMonthlyPrice.setText(sPlanAmount);

        String sCardName = "";
        // Card priority is the widget card, then the stored card, then the loaded customer's saved
        // sources.
        if ((stripeCardInputWidget.getCard() != null) || (AppManager.getInstance().creditDebitCard != null)) {
            paymentMethodSelected = true;
            // Shows the brand and last four digits, for example "Visa (**** 4242)".
            sCardName = (stripeCardInputWidget.getCard() != null ? stripeCardInputWidget.getCard().getBrand() + " (**** " + stripeCardInputWidget.getCard().getLast4() + ")" : AppManager.getInstance().creditDebitCard.getBrand() + " (**** " + AppManager.getInstance().creditDebitCard.getLast4() + ")");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                registerButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
            } else {
                registerButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            }
            // A top-to-bottom gradient is used when both gradient colors are defined; otherwise a
            // solid action color is used if one is configured; otherwise the enabled drawable from
            // resources stays.
            if (buttonEnabledBackgroundColorTopLeftDefined && buttonEnabledBackgroundColorBottomRightDefined) {
                int[] buttonEnabledBackgroundColorArray = new int[]{AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft), AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight)};
                final GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, buttonEnabledBackgroundColorArray);
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                registerButtonBackground = gradientDrawable;
            } else {
                if ((actionButtonColor != null && !actionButtonColor.isEmpty() && actionButtonColor.indexOf("rgb") >= 0)) {
                    final int actionButtonColorWithRGB = AppManager.getInstance().getColorWithRGB(actionButtonColor);
                    final GradientDrawable gradientDrawable = new GradientDrawable();
                    gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                    gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                    gradientDrawable.setColor(actionButtonColorWithRGB);
                    registerButtonBackground = gradientDrawable;
                }
            }
            cardNameColor = Color.rgb(255, 255, 255);
        } else {
            // With no card in hand, the label comes from the customer's saved sources and is only
            // enabled when one is found.
            if (AppManager.getInstance().stripeCustomer != null) {
                paymentMethodSelected = true;

                // Can be empty; then no id matches in the loop below.
                String sPaymentSourceId = AppManager.getInstance().stripeCustomer.optString("default_source");
                if (AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null && AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null) {
                    JSONArray stripeSourcesArray = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");
                    String sPaymentSourceBrand = null;
                    String sPaymentSourceLast4 = null;
                    // Keeps the brand and last4 of the entry whose id equals default_source and
                    // stops there; if none matches, the last entry's values remain. optString
                    // returns "" for missing fields, so those values are not null once the loop
                    // has run at least once.
                    for (int j = 0; j < stripeSourcesArray.length(); j++) {
                        JSONObject stripeSourceObject = stripeSourcesArray.optJSONObject(j);
                        sPaymentSourceBrand = stripeSourceObject.optString("brand");
                        sPaymentSourceLast4 = stripeSourceObject.optString("last4");
                        if (stripeSourceObject.optString("id") != null && stripeSourceObject.optString("id").equals(sPaymentSourceId)) {
                            break;
                        }
                    }
                    // Both are still null only when sources.data is empty; then the card prompt is
                    // shown instead.
                    if (sPaymentSourceBrand != null && sPaymentSourceLast4 != null) {
                        sCardName = sPaymentSourceBrand + " (**** " + sPaymentSourceLast4 + ")";
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            registerButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
                        } else {
                            registerButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
                        }
                        if (buttonEnabledBackgroundColorTopLeftDefined && buttonEnabledBackgroundColorBottomRightDefined) {
                            int[] buttonEnabledBackgroundColorArray = new int[]{AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft), AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight)};
                            final GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, buttonEnabledBackgroundColorArray);
                            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                            registerButtonBackground = gradientDrawable;
                        } else {
                            if ((actionButtonColor != null && !actionButtonColor.isEmpty() && actionButtonColor.indexOf("rgb") >= 0)) {
                                final int actionButtonColorWithRGB = AppManager.getInstance().getColorWithRGB(actionButtonColor);
                                final GradientDrawable gradientDrawable = new GradientDrawable();
                                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                                gradientDrawable.setColor(actionButtonColorWithRGB);
                                registerButtonBackground = gradientDrawable;
                            }
                        }
                        cardNameColor = Color.rgb(255, 255, 255);
                    } else {
                        // The customer exists but has no saved sources, so the user must enter a
                        // card first.
                        sCardName = "Please select a card";
                        paymentMethodSelected = false;
                    }
                } else {
                    sCardName = "Please select a card";
                    paymentMethodSelected = false;
                }
            } else {
                sCardName = "Please select a card";
                paymentMethodSelected = false;
            }
        }
        cardName.setText(sCardName);
        cardName.setTextColor(cardNameColor);
        // Unlike paymentMethodSelected, this counts a loaded customer even with no saved source,
        // so the tax step can start before a source label exists.
        boolean paymentMethodAvailable = ((stripeCardInputWidget.getCard() != null) || (AppManager.getInstance().creditDebitCard != null) || (AppManager.getInstance().stripeCustomer != null));

        // Taxed plans keep the button disabled until a ZIP code is known and a tax lookup has
        // succeeded; untaxed plans skip this block.
        if (sUpdatedPlanApplySalesTax.equals("Y") && paymentMethodAvailable) {
            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            String billingZipCode =  sharedPreferences.getString("com.syvator.SyvaTor.KEY_BILLING_ZIP_CODE", "");
            // A missing ZIP or a just-changed card opens the ZIP dialog; the flag is cleared
            // first, so the success refresh that follows does not open the dialog again.
            if (billingZipCode.isEmpty() || defaultSourceUpdated) {
                paymentMethodSelected = false;
                defaultSourceUpdated = false;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    registerButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
                } else {
                    registerButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
                }
                displayZipCodeEntryDialog(sUpdatedPlanId, "");
            } else {
                // A saved ZIP with no result yet asks the server directly, with an empty amount;
                // each refresh repeats the request until salesTaxCalculationComplete is set.
                if (!salesTaxCalculationComplete) {
                    paymentMethodSelected = false;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        registerButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
                    } else {
                        registerButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
                    }
                    processBillingZipCode(billingZipCode, sUpdatedPlanId, "");
                }
            }
        }

        // Restores the register label here, which replaces the processing text after a failed
        // attempt.
        registerButton.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_REGISTER"));
        registerButton.setEnabled(paymentMethodSelected);
        registerButton.setBackground(registerButtonBackground);
    }

    /**
     * Flips the widget container between GONE and VISIBLE; any other state, such as INVISIBLE,
     * counts as visible and is set to GONE.
     */
    private void toggleStripeCardInputContainer() {
        int containerVisibility = stripeCardInputWidgetContainer.getVisibility() == View.GONE ? View.VISIBLE : View.GONE;
        stripeCardInputWidgetContainer.setVisibility(containerVisibility);
        refreshView();
    }

    /**
     * CardInputWidget.getCard returns null until the number, expiry and CVC form a valid card, so
     * the label reads Cancel until then and Save Card after.
     */
    private void updateStripeCardInputCompleteButton() {
        String buttonText;
        int textColor;
        if (stripeCardInputWidget.getCard() != null) {
            buttonText = "Save Card";
            textColor = Color.rgb(170, 0, 0);
        } else {
            buttonText = "Cancel";
            textColor = Color.rgb(150, 150, 150);
        }
        stripeCardInputCompleteButton.setText(buttonText);
        stripeCardInputCompleteButton.setTextColor(textColor);
    }

    /**
     * The alert is skipped once context is null; it is shown as a plain dialog with one OK button
     * that only dismisses it.
     */
    private void displayChargeProcessingError(String sMessage) {
        Log.i("INFO", "Display Charge Processing Error... Message [" + sMessage + "]");

        if (context == null) {
            return;
        }
        final AlertDialog alertDialog;
        alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(sMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,"OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int id) {
                dialogInterface.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Shows the ZIP entry dialog and passes the plan id and amount on to processBillingZipCode
     * once a ZIP is accepted.
     */
    private void displayZipCodeEntryDialog(final String sStripeSubscriptionPlanId, final String sOrderAmount) {
        Log.i("INFO", "Display ZIP Code Entry Dialog");
        // Uses getView and getActivity, so it must only be called while the view exists;
        // refreshView's context check covers the usual callers.
        getView().playSoundEffect(SoundEffectConstants.CLICK);
        final AlertDialog ad = new AlertDialog.Builder(context).create();
        final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_billing_zip_code, null);
        ad.setView(view);
        final Button dialogDoneButton = (Button) view.findViewById(R.id.button_zip_code_done);
        dialogDoneButton.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_DONE"));
        dialogDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View viewIn) {
                final EditText editText = (EditText) view.findViewById(R.id.input_zip_code);
                final String sZipCode = editText.getText().toString().trim();
                Log.i("INFO", "Pressed Done... ZIP Code [" + sZipCode + "]");
                viewIn.playSoundEffect(SoundEffectConstants.CLICK);
                // Only the length is checked: any five-character input is accepted here, and the
                // server decides whether it is valid.
                if (sZipCode.isEmpty() || sZipCode.length() != 5) {
                    displayZipCodeAlert();
                } else {
                    // The dialog closes right away; the ZIP is saved to preferences only when the
                    // server's answer has no error.
                    processBillingZipCode(sZipCode, sStripeSubscriptionPlanId, sOrderAmount);
                    ad.dismiss();
                }
            }
        });
        ad.show();
    }

    /**
     * Shown on top of the ZIP dialog, which stays open so the user can correct the entry.
     */
    private void displayZipCodeAlert() {
        Log.i("INFO", "Display ZIP Code Alert");
        final AlertDialog alertDialog;
        alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage("Please be sure to enter a valid 5 digit ZIP code in order to save it.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int id) {
                dialogInterface.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Runs after the subscribe call succeeds: it sends the order details and the vehicle plan
     * update, tags the user in OneSignal, saves a flag and finally shows the confirmation.
     */
    private void processSuccessfulPayment() {
        Log.i("INFO", "Process Successful Payment...");
        registerButton.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_PAYMENT_SUCCESSFUL"));

        // Removing only the first hyphen lets the ten characters span the first two groups; for
        // example, "1b4e28ba-2fa1-..." becomes "1B4E28BA2F".
        final String sOrderReferenceId = UUID.randomUUID().toString().replaceFirst("-", "").substring(0, 10).toUpperCase();
        final HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        final String sUpdatedPlanId = (String) parametersMap.get("com.syvator.SyvaTor.KEY_UPDATED_PLAN_ID");
        final String sUpdatedPlanName = (String) parametersMap.get("com.syvator.SyvaTor.KEY_UPDATED_PLAN_NAME");
        // Must run after stripeSubscriptionId has been set from the subscribe response, because
        // this request includes it; both calls only log their results.
        saveSubscriptionOrderDetailsUpdate(sOrderReferenceId, sUpdatedPlanId);
        updateVehiclePlan();
        // Add One Signal Tag Indicating Active Subscription
        try {
            JSONObject tags = new JSONObject();
            tags.put("activeSubscription", "Y");
            // sendTags takes the JSONObject built above; the put can throw JSONException, which is
            // only logged.
            OneSignal.sendTags(tags);
        } catch( JSONException e ) {
            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }
        // The preference is written before the context check, so the flag is saved even if the
        // fragment has already detached.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
        // Store the One Signal Tag for Active Subscription in shared preferences...
        preferencesEditor.putString("com.syvator.SyvaTor.KEY_ONESIGNAL_TAG_ACTIVE_SUBSCRIPTION", "Y");
        preferencesEditor.commit();

        // Without a context no confirmation is shown, so displayNextView does not run and the
        // screen does not move on.
        if (context == null) {
            return;
        }

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Update Complete!");
        alertDialog.setMessage("Thank you for your purchase! Your order was successfully processed, and you are now subscribed to " + sUpdatedPlanName + ". Your order ID is " + sOrderReferenceId + ".");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,"OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int id) {
                dialogInterface.dismiss();
                // Navigation to the summary happens only when the user confirms the dialog.
                displayNextView();
            }
        });
        alertDialog.show();
    }

    /**
     * Used by the ZIP lookup's failure paths; like the other alerts, it does nothing after detach.
     */
    private void displayError(String sTitle, String sMessage) {
        Log.i("INFO", "Display Error... Title [" + sTitle + "], Message [" + sMessage + "]");

        if (context == null) {
            return;
        }
        AlertDialog alertDialog;
        alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(sTitle);
        alertDialog.setMessage(sMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,"OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Passes null parameters, so the summary fragment gets no bundle from here.
     */
    public void displayNextView() {
        Log.i("INFO", "Display Next View..." );
        ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
    }

    /**
     * Posts the token id or saved source id, with plan, location and vehicle plan ids, and reads
     * an "error" flag from the JSON reply.
     */
    private void subscribeCustomerUpdate(String stripeTokenId, String stripeSubscriptionPlanId) {
        Log.i("INFO", "Subscribe Customer Update... Token ID [" + stripeTokenId + "], Subscription Plan ID [" + stripeSubscriptionPlanId + "]");
        String sURL = "https://api.carwashservice.example/ws/mobile/stripesubscribecustomerupdate.php";
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sEmail = sharedPreferences.getString("com.syvator.SyvaTor.KEY_USER_EMAIL_ADDRESS", "");
        final HashMap<String, Object> bundleParametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        final String sVehiclePlanId = (String) bundleParametersMap.get("com.syvator.SyvaTor.KEY_VEHICLE_PLAN_ID");
        final String sSelectedPlanLocationId = (String) bundleParametersMap.get("com.syvator.SyvaTor.KEY_SELECTED_PLAN_LOCATION_ID");

        // A raw Map is turned into the JSON body below; the email comes from preferences and is ""
        // when none is saved.
        Map requestParametersMap = new HashMap();
        requestParametersMap.put("appid", AppManager.getInstance().getAppId());
        requestParametersMap.put("email", sEmail);
        requestParametersMap.put("source", stripeTokenId);
        requestParametersMap.put("planid", stripeSubscriptionPlanId);
        requestParametersMap.put("locationid", sSelectedPlanLocationId);
        requestParametersMap.put("vehicleplanid", sVehiclePlanId);
        // Used only in the log line after the request is queued.
        final String sPostParameters = requestParametersMap.toString();

        Response.Listener<JSONObject> webServiceLoaded = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject jsonObject) {
                Log.i("INFO", "Web Service Response (Subscribe Customer) = [" + jsonObject.toString() + "]");
                try {
                    // getBoolean throws if "error" is missing or not boolean, which sends the
                    // reply to the generic error in the catch block.
                    boolean error = jsonObject.getBoolean("error");
                    if (error) {
                        String sErrorMessage = jsonObject.getString("errorMessage");
                        displayChargeProcessingError(sErrorMessage);
                        refreshView();
                    } else {
                        // Stored in the field before processSuccessfulPayment, which reads it when
                        // sending order details.
                        String sStripeSubscriptionId = jsonObject.getString("stripeSubscriptionId");
                        stripeSubscriptionId = sStripeSubscriptionId;
                        processSuccessfulPayment();
                    }
                } catch (final JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Subscribe Customer)... Message [" + e.getMessage() + "]");
                    displayChargeProcessingError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");
                    refreshView();
                }
            }
        };

        // Any network or HTTP failure shows a generic message and refreshes, re-enabling the
        // button if a payment method is still selected.
        Response.ErrorListener errorWebServiceResponse = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                // networkResponse is absent on timeouts and connection failures
                Log.i("INFO", "Error in Web Service Response (Subscribe Customer)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + (error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "") + "], Raw Data [" + (error.networkResponse != null && error.networkResponse.data != null ? new String(error.networkResponse.data) : "") + "]");
                displayChargeProcessingError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");
                refreshView();
            }
        };

        // The request is a JsonObjectRequest with a body, so Volley sends it as a POST.
        JSONObject parameters = new JSONObject(requestParametersMap);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(sURL, parameters, webServiceLoaded, errorWebServiceResponse) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                final Map<String, String> headers = new HashMap<String, String>();
                // Add the access token to the header
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        // A zero initial timeout and a negative retry count mean Volley's retry check fails after
        // the first attempt, so the subscription request is not resent.
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + sURL + "], Post Parameters [" + sPostParameters + "]");
    }

    /**
     * Sends the order reference, plan, sales tax values, saved ZIP and Stripe subscription id; the
     * reply and any error are only logged.
     */
    private void saveSubscriptionOrderDetailsUpdate(String sOrderReferenceId, String sStripeSubscriptionPlanId) {
        Log.i("INFO", "Save Subscription Order Details Update... Order Reference ID [" + sOrderReferenceId + "], Subscription Plan ID [" + sStripeSubscriptionPlanId + "]");
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sEmail = sharedPreferences.getString("com.syvator.SyvaTor.KEY_USER_EMAIL_ADDRESS", "");
        String sBillingZipCode = sharedPreferences.getString("com.syvator.SyvaTor.KEY_BILLING_ZIP_CODE", "");

        final String sUrl = "https://api.carwashservice.example/ws/mobile/savesubscriptiondetailsupdate.php";
        Map requestParametersMap = new HashMap();

        final HashMap<String, Object> bundleParametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        final String sDiscountedPlans = (String) bundleParametersMap.get("com.syvator.SyvaTor.KEY_DISCOUNTED_PLANS");
        final String sSelectedPlanLocationId = (String) bundleParametersMap.get("com.syvator.SyvaTor.KEY_SELECTED_PLAN_LOCATION_ID");

        requestParametersMap.put("appid", AppManager.getInstance().getAppId());
        requestParametersMap.put("email", sEmail);
        requestParametersMap.put("orderid", sOrderReferenceId);
        requestParametersMap.put("planid", sStripeSubscriptionPlanId);
        requestParametersMap.put("locationid", sSelectedPlanLocationId);
        requestParametersMap.put("discount", sDiscountedPlans);
        // Both tax values are whatever the last successful ZIP lookup returned, or "" for an
        // untaxed plan.
        requestParametersMap.put("salestaxrate", sSalesTaxRate);
        requestParametersMap.put("salestaxamount", sSalesTaxAmount);
        requestParametersMap.put("billingzipcode", sBillingZipCode);
        // Empty unless subscribeCustomerUpdate has already stored the id.
        requestParametersMap.put("stripesubscriptionid", stripeSubscriptionId);

        final String sPostParameters = requestParametersMap.toString();

        // Neither listener changes the screen, so a failure here does not affect the confirmation
        // the user sees.
        Response.Listener<JSONObject> webServiceLoaded = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject jsonObject) {
                Log.i("INFO", "Web Service Response (Save Subscription Order Details) = [" + jsonObject.toString() + "]");
            }
        };

        Response.ErrorListener errorWebServiceResponse = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Save Subscription Order Details)... Error Message [" + error.getMessage() + "]");
            }
        };

        JSONObject parameters = new JSONObject(requestParametersMap);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(sUrl, parameters, webServiceLoaded, errorWebServiceResponse) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                final Map<String, String> headers = new HashMap<String, String>();
                // Add the access token to the header
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + sUrl + "], Post Parameters [" + sPostParameters + "]");
    }

    /**
     * Tells the server the vehicle's new plan id and name for the same vehicle plan record;
     * replies and errors are only logged.
     */
    private void updateVehiclePlan() {
        Log.i("INFO", "Update Vehicle Plan");
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sEmail = sharedPreferences.getString("com.syvator.SyvaTor.KEY_USER_EMAIL_ADDRESS", "");

        final String sUrl = "https://api.carwashservice.example/ws/mobile/updatevehicleplan.php";
        // The vehicle id and plan ids come from the arguments map, and the email comes from
        // preferences.
        Map requestParametersMap = new HashMap();

        final HashMap<String, Object> bundleParametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        final String sVehiclePlanId = (String) bundleParametersMap.get("com.syvator.SyvaTor.KEY_VEHICLE_PLAN_ID");
        final String sUpdatedPlanId = (String) bundleParametersMap.get("com.syvator.SyvaTor.KEY_UPDATED_PLAN_ID");
        final String sUpdatedPlanName = (String) bundleParametersMap.get("com.syvator.SyvaTor.KEY_UPDATED_PLAN_NAME");
        final String sVehicleId = (String) bundleParametersMap.get("com.syvator.SyvaTor.KEY_VEHICLE_ID");
        final String sSelectedPlanLocationId = (String) bundleParametersMap.get("com.syvator.SyvaTor.KEY_SELECTED_PLAN_LOCATION_ID");

        requestParametersMap.put("appid", AppManager.getInstance().getAppId());
        requestParametersMap.put("locationid", sSelectedPlanLocationId);
        requestParametersMap.put("email", sEmail);
        requestParametersMap.put("vehicleid", sVehicleId);
        requestParametersMap.put("planid", sUpdatedPlanId);
        requestParametersMap.put("planname", sUpdatedPlanName);
        requestParametersMap.put("vehicleplanid", sVehiclePlanId);

        final String sPostParameters = requestParametersMap.toString();

        Response.Listener<JSONObject> webServiceLoaded = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject jsonObject) {
                Log.i("INFO", "Web Service Response (Update Vehicle Plan) = [" + jsonObject.toString() + "]");
            }
        };

        Response.ErrorListener errorWebServiceResponse = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Update Vehicle Plan)... Error Message [" + error.getMessage() + "]");
            }
        };

        JSONObject parameters = new JSONObject(requestParametersMap);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(sUrl, parameters, webServiceLoaded, errorWebServiceResponse) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                final Map<String, String> headers = new HashMap<String, String>();
                // Add the access token to the header
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + sUrl + "], Post Parameters [" + sPostParameters + "]");
    }

    /**
     * Looks up sales tax for a ZIP code. On success it saves the ZIP, stores the rate and amount,
     * marks the lookup complete and refreshes; on failure it only shows an alert.
     */
    private void processBillingZipCode(final String sBillingZipCode, final String sUpdatedPlanId, final String sAmount) {
        Log.i("INFO", "Process Billing ZIP Code... ZIP Code [" + sBillingZipCode + "], Plan ID [" + sUpdatedPlanId + "], Order Amount [" + sAmount + "]");
        String sURL = "https://api.carwashservice.example/ws/mobile/processbillingzipcode.php";
        final SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // The location here comes from preferences, not from the selected plan location in the
        // arguments.
        String sLocationId = sharedPreferences.getString("com.syvator.SyvaTor.KEY_LOCATION_ID", "");
        String sEmail = sharedPreferences.getString("com.syvator.SyvaTor.KEY_USER_EMAIL_ADDRESS", "");
        Map parametersMap = new HashMap();
        parametersMap.put("appid", AppManager.getInstance().getAppId());
        parametersMap.put("locationid", sLocationId);
        parametersMap.put("email", sEmail);
        parametersMap.put("zipcode", sBillingZipCode);
        parametersMap.put("planid", sUpdatedPlanId);
        // Both callers pass "", so the server is sent an empty amount.
        parametersMap.put("amount", sAmount);
        final String sPostParameters = parametersMap.toString();

        Response.Listener<JSONObject> webServiceLoaded = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject jsonObject) {
                Log.i("INFO", "Web Service Response (Process Billing ZIP Code) = [" + jsonObject.toString() + "]");
                try {
                    boolean error = jsonObject.getBoolean("error");
                    if (error) {
                        String sErrorMessage = jsonObject.getString("errorMessage");
                        displayError("Error", sErrorMessage);
                    } else {
                        // getString throws if any of these three fields is missing, which leads to
                        // the generic error alert in the catch block.
                        String sSalesTaxAmount = jsonObject.getString("salesTaxAmount");
                        // The tax plan id is read here but only used in the log line below.
                        String sStripeSubscriptionPlanIdSalesTax = jsonObject.getString("stripeSubscriptionPlanIdSalesTax");
                        String sSalesTaxRate = jsonObject.getString("salesTaxRate");
                        SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
                        // The ZIP is saved only after the server accepts it, so a rejected ZIP is
                        // not reused on the next refresh.
                        preferencesEditor.putString("com.syvator.SyvaTor.KEY_BILLING_ZIP_CODE", sBillingZipCode);
                        preferencesEditor.commit();
                        Log.i("INFO", "ZIP Code Received... Sales Tax Amount [" + sSalesTaxAmount + "], Sales Tax Rate [" + sSalesTaxRate + "], Sales Tax Plan ID [" + sStripeSubscriptionPlanIdSalesTax + "]");
                        // The qualified names write the fragment fields, because the local
                        // variables have the same names.
                        CarWashMemberClubUpdateBillingStripeFragment.this.sSalesTaxRate = sSalesTaxRate;
                        CarWashMemberClubUpdateBillingStripeFragment.this.sSalesTaxAmount = sSalesTaxAmount;
                        // Set before refreshView, so that refresh skips the lookup and can enable
                        // the register button.
                        salesTaxCalculationComplete = true;
                        refreshView();
                    }
                } catch (final JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Process Billing ZIP Code)... Message [" + e.getMessage() + "]");
                    displayError("Error", "An unexpected error occurred when loading this screen. Please try again or contact our support if the problem persists.");
                }
            }
        };

        // On failure the tax fields and the flag stay unchanged, so the register button stays
        // disabled and the next refresh requests the lookup again.
        Response.ErrorListener errorWebServiceResponse = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Process Billing ZIP Code)... Error Message [" + error.getMessage() + "]");
                displayError("Error", "An unexpected error occurred when loading this screen. Please try again or contact our support if the problem persists.");
            }
        };

        JSONObject parameters = new JSONObject(parametersMap);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(sURL, parameters, webServiceLoaded, errorWebServiceResponse) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                final Map<String, String> headers = new HashMap<String, String>();
                // Add the access token to the header
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + sURL + "], Post Parameters [" + sPostParameters + "]");
    }

    /**
     * Receives the stored customer broadcast and redraws the screen so that saved sources appear
     * in the card label; it holds an explicit reference to the fragment it was created for.
     */
    public class CarWashMemberClubUpdateBillingStripeFragmentReceiver extends BroadcastReceiver {
        private CarWashMemberClubUpdateBillingStripeFragment fragment = null;

        public CarWashMemberClubUpdateBillingStripeFragmentReceiver(CarWashMemberClubUpdateBillingStripeFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("", "CarWashMemberClubUpdateBillingStripeFragmentReceiver Got Intent Action [" + intent.getAction() + "]");
            // The action is checked again because the receiver only acts on the customer
            // broadcast; other actions are logged and ignored.
            if (intent.getAction().equals("com.syvator.SyvaTor.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED")) {
                fragment.refreshView();
            }
        }
    }
}
