/*
 * Runs the single-wash checkout screen. It reads the purchase parameters from the fragment's
 * arguments map and works out how much of the total the app wallet balance and a coupon cover. The
 * remainder is charged through the backend, using one of three sources: a Stripe token from the
 * card widget, a saved source on the Stripe customer, or a token from the Android Pay wallet flow.
 * refreshView is the hub: it recomputes the shared amount fields and redraws the price, card row
 * and pay button, and it runs again after card entry, code validation, the customer broadcast, the
 * service-status reply and any failed payment. A paid or fully covered order goes through
 * processSuccessfulPayment, which saves the order and then routes by activation method, while a
 * pre-authorized wash goes through preAuthorizeCharge instead. onStart and onStop connect the
 * Google API client and register the customer receiver under the same test that onViewCreated uses
 * for its early returns, so the three must stay in step.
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
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.BooleanResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wallet.Cart;
import com.google.android.gms.wallet.FullWallet;
import com.google.android.gms.wallet.FullWalletRequest;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.LineItem;
import com.google.android.gms.wallet.MaskedWallet;
import com.google.android.gms.wallet.MaskedWalletRequest;
import com.google.android.gms.wallet.PaymentMethodTokenizationParameters;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.fragment.WalletFragment;
import com.google.android.gms.wallet.fragment.WalletFragmentInitParams;
import com.google.android.gms.wallet.fragment.WalletFragmentOptions;
import com.google.android.gms.wallet.fragment.WalletFragmentStyle;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Token;
import com.stripe.android.net.TokenParser;
import com.stripe.android.view.CardInputWidget;
import com.syvator.SyvaTor.R;
import com.syvator.SyvaTor.activities.BaseActivity;
import com.syvator.SyvaTor.activities.TabsActivity;
import com.syvator.SyvaTor.utilities.AppManager;
import com.syvator.SyvaTor.utilities.CarWashExtraItem;
import com.syvator.SyvaTor.utilities.Constants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Car Wash Services Payment via Stripe Fragment
 */
public class CarWashServicesPaymentStripeFragment extends Fragment implements GoogleApiClient.ConnectionCallbacks,
                                                                              GoogleApiClient.OnConnectionFailedListener {

    /**
     * Host context, stored on attach and set to null in onDetach. The alert helpers that network
     * callbacks can reach check it for null and return early, so a response that arrives after
     * detach shows nothing.
     */
    Context context = null;

    /**
     * Built in onViewCreated only when the screen gets past the nayax and missing-vehicle early
     * returns. onStart and onStop repeat those same tests before connecting or disconnecting,
     * because in those cases this field stays null.
     */
    GoogleApiClient googleApiClient = null;

    /**
     * Created and registered in onStart and unregistered in onStop under the same condition. It
     * calls refreshView when the Stripe customer broadcast arrives.
     */
    BroadcastReceiver broadcastReceiver = null;
    /**
     * Null until the server accepts a referral code. While it is null, refreshView shows the
     * prompt in the referral row. After a successful payment or pre-authorization, a non-null
     * value is sent to processReferralCode.
     */
    String referralCodeValue = null;
    /**
     * Null until validateCouponCode gets a success response. A non-null value is shown in the
     * coupon row, sent as couponcode in the saved order, and redeemed by processCouponCode after a
     * paid order.
     */
    String couponCodeValue = null;
    /**
     * Wallet balance, read again from appContent on every refreshView. An empty balanceAmount
     * counts as 0.00.
     */
    double accountBalanceDollars = 0.00;
    /**
     * Balance left after this order, set by refreshView. The code decides the wallet was used when
     * this differs from accountBalanceDollars, and the difference is the amount taken from the
     * wallet.
     */
    double accountBalanceDollarsUpdated;
    /**
     * Program or discount price plus extras, before sales tax. refreshView sets it, and it is sent
     * as the coupon validation total and as the saved order amount.
     */
    double programPriceDollars;
    /**
     * Amount left for the card after balance and coupon. A small positive remainder is raised to
     * the minimum charge, and it is 0.00 when nothing remains. executeCharge sends it in cents,
     * and the wallet cart uses it as its price.
     */
    double creditCardChargeAmountDollars;
    /**
     * Set from the amountOff of a validated coupon and subtracted in refreshView. It stays 0.00
     * until a coupon is accepted.
     */
    double couponCodeAmountOffDollars = 0.00;
    /**
     * Base sales tax from the parameters plus each extra's tax. refreshView recomputes it and adds
     * it to the program price before balance and coupon are taken off.
     */
    double salesTaxDollars = 0.00;
    /**
     * True only after the readiness check succeeds and the styles do not disable Android Pay.
     * refreshView then swaps the pay button for the wallet fragment whenever a card is needed.
     */
    boolean androidPayEnabled;
    /**
     * Starts false and is set from the washOpen reply. When the out-of-service check is requested,
     * refreshView keeps payment disabled until this becomes true.
     */
    boolean carWashOpen = false;
    /**
     * Set while the configured auto-apply coupon is being checked, so that a server rejection is
     * not shown as an alert. The next parsed coupon reply clears it.
     */
    boolean checkingCouponCodeAutoApply = false;
    /**
     * A fresh lowercase UUID made in processSuccessfulPayment, passed as transactionid when the
     * coupon is redeemed. It is empty before any payment completes.
     */
    String sTransactionId = "";

    /**
     * View references assigned in onViewCreated. refreshView and the click handlers use them, so
     * neither may run when onViewCreated returned early.
     */
    FrameLayout frameLayout;
    RelativeLayout vehicleRow;
    ImageView selectVehicleButton;
    TextView vehicleDescription;
    TextView programName;
    TextView paymentAmount;
    TextView cardTitle;
    TextView cardName;
    ImageView selectPaymentMethodButton;
    TextView referralCode;
    ImageView enterReferralCodeButton;
    TextView couponCode;
    ImageView enterCouponCodeButton;
    RelativeLayout stripeCardInputWidgetContainer;
    CardInputWidget stripeCardInputWidget;
    TextView stripeCardInputCompleteButton;
    FrameLayout androidPayButtonContainer;
    Button payButton;

    /**
     * Request codes that tie the masked wallet and full wallet results back to the matching branch
     * of onActivityResult.
     */
    private static final int LOAD_MASKED_WALLET_REQUEST_CODE = 1000;
    private static final int LOAD_FULL_WALLET_REQUEST_CODE = 1001;
    /**
     * Tag under which createAndroidPayButton places the wallet fragment in the button container.
     */
    static final String WALLET_FRAGMENT_TAG = "wallet_fragment";

    /**
     * On Attach
     */
    @Override
    public void onAttach(Context context) {
        // Both attach overloads funnel into onAttachToContext, so the context field is set
        // whichever one the platform calls. If both run, the second call stores the same host
        // again.
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashServicesPaymentStripeFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashServicesPaymentStripeFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    /**
     * On Create
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashServicesPaymentStripeFragment onCreate...");
    }

    /**
     * On Create View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesPaymentStripeFragment onCreateView...");
        // Inflated with attachToRoot false because the framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_car_wash_services_payment_stripe, container, false);
    }

    /**
     * On View Created
     */
    @Override
    public void onViewCreated(View fragmentView, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesPaymentStripeFragment onViewCreated...");

        // A JSONException from a required appContent key, such as the logo URL or a styles object
        // read with getJSONObject, jumps to the catch at the end. That skips all setup after the
        // failing read, leaving later views unwired.
        try {

            /* Get Parameters Passed to Fragment via Bundle */
            final HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
            // These values come straight from the arguments map. Activation method, vehicle
            // required, time charge and hide price are later compared with equals, so they must be
            // present or the calls below throw.
            String sProgramName = (String) parametersMap.get("com.syvator.SyvaTor.KEY_SELECTED_PROGRAM_NAME");
            String sProgramPrice = (String) parametersMap.get("com.syvator.SyvaTor.KEY_SELECTED_PROGRAM_PRICE");
            String sActivationMethod = (String) parametersMap.get("com.syvator.SyvaTor.KEY_ACTIVATION_METHOD");
            String sTimeCharge = (String) parametersMap.get("com.syvator.SyvaTor.KEY_TIME_CHARGE");
            String sHidePrice = (String) parametersMap.get("com.syvator.SyvaTor.KEY_HIDE_PRICE");
            String sVehicleRequired = (String) parametersMap.get("com.syvator.SyvaTor.KEY_VEHICLE_REQUIRED");
            String sVehicleId = (String) parametersMap.get("com.syvator.SyvaTor.KEY_VEHICLE_ID");
            Log.i("INFO", "Retrieved Payment Parameters for Program [" + sProgramName + "], Price [" + sProgramPrice + "], Activation Method [" + sActivationMethod + "]");

            /* If Activation Method is Nayax, Display the Nayax Stripe Fragment and Return */
            if (sActivationMethod.equals("nayax")) {
                ((TabsActivity) getActivity()).displayFragment("CarWashServicesNayaxStripe", "", false, parametersMap);
                // For nayax, the same parameter map is handed to another fragment and nothing here
                // is set up. onStart and onStop see the nayax method and skip the Google client
                // and the receiver.
                return;
            }

            /* If Vehicle is Required, But, Vehicle ID is Blank, Display the Vehicle Selection Fragment and Return */
            if ((sVehicleRequired.equals("Y")) && (sVehicleId == null || sVehicleId.isEmpty())) {
                // With no vehicle chosen, the screen goes straight to vehicle selection. The
                // Google client and the views stay unset, which is why onStart and onStop repeat
                // this exact vehicle test.
                selectVehicleButtonPressed();
                return;
            }

            /* Setup Google Api Client */
            googleApiClient = new GoogleApiClient.Builder(context)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(Wallet.API, new Wallet.WalletOptions.Builder()
                            .setEnvironment(1)
                            .setTheme(1).build())
                    .build();

            /* Create Android Pay Readiness Request and Execute Check */
            IsReadyToPayRequest request = IsReadyToPayRequest.newBuilder()
                    .addAllowedCardNetwork(4)
                    .addAllowedCardNetwork(5)
                    .addAllowedCardNetwork(1)
                    .addAllowedCardNetwork(2)
                    .addAllowedCardNetwork(3)
                    .addAllowedCardNetwork(6)
                    .build();

            // The readiness check answers asynchronously. Only this callback can enable Android
            // Pay, so until it runs the screen shows the regular pay button.
            Wallet.Payments.isReadyToPay(googleApiClient, request).setResultCallback(new ResultCallback<BooleanResult>() {
                @Override
                public void onResult(BooleanResult booleanResult) {
                    Log.i("INFO", "Android Pay Check Complete...");

                    // Cleared first, so a failed status or a false answer leaves the regular pay
                    // button in place.
                    androidPayEnabled = false;

                    if (booleanResult.getStatus().isSuccess()) {
                        if (booleanResult.getValue()) {
                            boolean androidPayDisabledOverride = false;
                            // A styles value of androidPayDisabled equal to "Y" overrides a
                            // positive device check and keeps Android Pay hidden even on a ready
                            // device.
                            String androidPayDisabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("androidPayDisabled");
                            if (androidPayDisabled != null && "Y".equals(androidPayDisabled)) {
                                androidPayDisabledOverride = true;
                            }
                            Log.i("INFO", "Android Pay is Enabled! ...Android Pay Disabled Override [" + androidPayDisabledOverride + "]");

                            if (!androidPayDisabledOverride) {
                                androidPayEnabled = true;
                                // The wallet fragment is built before refreshView, so that
                                // refreshView, now seeing androidPayEnabled, can reveal its
                                // container.
                                createAndroidPayButton();
                                refreshView();
                            }
                        }
                        else {
                            Log.i("INFO", "Android Pay is NOT Enabled!");
                        }
                    }
                }
            });

            /* Configure Optional Background Image */
            final String backgroundImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageUrl", null);
            // The background image loads into a throwaway ImageView. Only on success does its
            // drawable become the container's background; a failed load leaves the layout's own
            // background.
            final ImageView backgroundImage = new ImageView(fragmentView.getContext());
            frameLayout = (FrameLayout) fragmentView.findViewById(R.id.fragment_car_wash_services_payment_container);
            Picasso.with(fragmentView.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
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

        /* Set Other Screen Customizations */
            String textColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("bodyTextColor");
            // The body text color is used only when the style string contains "rgb". Anything
            // else, including an empty value, keeps black.
            int iTextColor = Constants.COLOR_BLACK;
            if (!textColor.isEmpty() && textColor.indexOf("rgb") >= 0) {
                iTextColor = AppManager.getInstance().getColorWithRGB(textColor);
            }
            // getJSONObject and getString throw when the carwashservices object or the logo URL is
            // missing, sending control to the catch at the end of this method.
            String carWashLogoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashservices").getString("carWashLogoImageUrl");
            ImageView carWashLogo = (ImageView) fragmentView.findViewById(R.id.img_car_wash_services_app_logo);
            Picasso.with(context).load(carWashLogoImageUrl).into(carWashLogo);
            TextView paymentOverview = (TextView) fragmentView.findViewById(R.id.text_car_wash_services_payment_overview);
            // Time-charged washes get pay-after-washing instructions in place of the layout's
            // default overview text.
            if (sTimeCharge.equals("Y")) {
                paymentOverview.setText("Once you finish washing, show your paper ticket to the cashier and push the pay button below!");
            }
            paymentOverview.setTextColor(iTextColor);
            programName = (TextView) fragmentView.findViewById(R.id.text_car_wash_services_item_description);
            paymentAmount = (TextView) fragmentView.findViewById(R.id.text_car_wash_services_payment_amount);

            /* Select Vehicle */
            vehicleRow = (RelativeLayout) fragmentView.findViewById(R.id.vehicle_row);
            vehicleDescription = (TextView) fragmentView.findViewById(R.id.text_vehicle_description);
            // The vehicle text and its icon both open vehicle selection, so tapping either one
            // behaves the same.
            vehicleDescription.setOnClickListener(new View.OnClickListener() {
                public void onClick(View fragmentView) {
                    fragmentView.playSoundEffect(SoundEffectConstants.CLICK);
                    selectVehicleButtonPressed();
                }
            });
            selectVehicleButton = (ImageView) fragmentView.findViewById(R.id.img_select_vehicle);
            selectVehicleButton.setColorFilter(Color.rgb(255, 255, 255));
            selectVehicleButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View fragmentView) {
                    fragmentView.playSoundEffect(SoundEffectConstants.CLICK);
                    selectVehicleButtonPressed();
                }
            });

            /* Show or Hide Total */
            RelativeLayout totalRow = (RelativeLayout) fragmentView.findViewById(R.id.car_wash_services_total_row);
            // Hiding the price hides only this row. refreshView still computes and sets the amount
            // text.
            totalRow.setVisibility(sHidePrice.equals("Y") ? View.GONE : View.VISIBLE);

            /* Enter or Select Referral Code */
            referralCode = (TextView) fragmentView.findViewById(R.id.text_referral_code_value);
            // As with the vehicle row, the code text and its icon both open the referral code
            // dialog.
            referralCode.setOnClickListener(new View.OnClickListener() {
                public void onClick(View fragmentView) {
                    fragmentView.playSoundEffect(SoundEffectConstants.CLICK);
                    enterReferralCodeButtonPressed();
                }
            });
            enterReferralCodeButton = (ImageView) fragmentView.findViewById(R.id.img_enter_referral_code);
            enterReferralCodeButton.setColorFilter(Color.rgb(255, 255, 255));
            enterReferralCodeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View fragmentView) {
                    fragmentView.playSoundEffect(SoundEffectConstants.CLICK);
                    enterReferralCodeButtonPressed();
                }
            });

            /* Enter or Select Coupon Code */
            couponCode = (TextView) fragmentView.findViewById(R.id.text_coupon_code_value);
            couponCode.setOnClickListener(new View.OnClickListener() {
                public void onClick(View fragmentView) {
                    fragmentView.playSoundEffect(SoundEffectConstants.CLICK);
                    enterCouponCodeButtonPressed();
                }
            });
            enterCouponCodeButton = (ImageView) fragmentView.findViewById(R.id.img_enter_coupon_code);
            enterCouponCodeButton.setColorFilter(Color.rgb(255, 255, 255));
            enterCouponCodeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View fragmentView) {
                    fragmentView.playSoundEffect(SoundEffectConstants.CLICK);
                    enterCouponCodeButtonPressed();
                }
            });

            /* Show or Hide Coupon Code Entry */
            String hideSingleWashCouponCodeEntry = AppManager.getInstance().appContent.getJSONObject("styles").optString("hideSingleWashCouponCodeEntry");
            RelativeLayout couponCodeRow = (RelativeLayout) fragmentView.findViewById(R.id.coupon_code_row);
            // Only a value of exactly "Y" hides the coupon row; any other or empty value shows it.
            // getJSONObject throws if the styles object is missing.
            couponCodeRow.setVisibility(hideSingleWashCouponCodeEntry.equals("Y") ? View.GONE : View.VISIBLE);

            /* Select or Update Credit Card */
            cardTitle = (TextView) fragmentView.findViewById(R.id.text_car_wash_services_card_title);
            cardName = (TextView) fragmentView.findViewById(R.id.text_car_wash_services_payment_method);
            cardName.setOnClickListener(new View.OnClickListener() {
                public void onClick(View fragmentView) {
                    Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
                    fragmentView.playSoundEffect(SoundEffectConstants.CLICK);
                    // The card text and its icon both toggle the card entry widget, and the toggle
                    // also reruns refreshView.
                    toggleStripeCardInputContainer();
                }
            });
            selectPaymentMethodButton = (ImageView) fragmentView.findViewById(R.id.img_select_payment_method);
            selectPaymentMethodButton.setColorFilter(Color.rgb(255, 255, 255));
            selectPaymentMethodButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View fragmentView) {
                    Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
                    fragmentView.playSoundEffect(SoundEffectConstants.CLICK);
                    toggleStripeCardInputContainer();
                }
            });

            stripeCardInputWidgetContainer = (RelativeLayout)  fragmentView.findViewById(R.id.stripe_card_input_widget_container);
            // The card entry widget starts hidden and is opened through
            // toggleStripeCardInputContainer.
            stripeCardInputWidgetContainer.setVisibility(View.GONE);
            stripeCardInputWidget = (CardInputWidget)fragmentView.findViewById(R.id.card_input_widget);
            // Every field event refreshes the done button label. It reads "save card" once the
            // widget yields a complete card and "cancel" otherwise.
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

            stripeCardInputCompleteButton = (TextView) fragmentView.findViewById(R.id.text_stripe_card_widget_done);
            stripeCardInputCompleteButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View fragmentView) {
                    Log.i("INFO", "Pressed DONE for Payment Method");
                    // The soft keyboard is hidden only when the activity and a focused view exist,
                    // since the window token comes from the focused view.
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (getActivity() != null && getActivity().getCurrentFocus() != null) {
                        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                    }
                    stripeCardInputWidgetContainer.setVisibility(View.GONE);
                    // A widget card is copied to the shared AppManager card only when none is
                    // stored yet, so an earlier stored card is kept. refreshView and
                    // executePayment still prefer the widget card whenever it is complete.
                    if (stripeCardInputWidget.getCard() != null  && AppManager.getInstance().creditDebitCard == null) {
                        AppManager.getInstance().creditDebitCard = stripeCardInputWidget.getCard();
                    }
                    refreshView();
                }
            });

            // Sets the initial "cancel" label before any field event fires.
            updateStripeCardInputCompleteButton();

            /* Payment Buttons */
            androidPayButtonContainer = (FrameLayout)fragmentView.findViewById(R.id.android_pay_button_container);
            payButton = (Button)fragmentView.findViewById(R.id.button_car_wash_services_pay);
            // The click disables the button and shows a processing label before choosing a path.
            // The failure paths later call refreshView, which puts the title and enabled state
            // back.
            payButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View fragmentView) {
                    Log.i("INFO", "Pressed Pay");
                    fragmentView.playSoundEffect(SoundEffectConstants.CLICK);
                    payButton.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_PROCESSING"));
                    payButton.setEnabled(false);

                    String sCurrencySymbol = AppManager.getInstance().getCurrencySymbol();
                    String sLanguageCode = AppManager.getInstance().appContent.optJSONObject("app").optString("languageCode");

                    /* Check if Wash is Pre-Authorized */
                    String preAuthorizationAmount = (String) parametersMap.get("com.syvator.SyvaTor.KEY_PRE_AUTHORIZATION_AMOUNT");
                    // A positive pre-authorization amount takes precedence over any computed
                    // charge. The string must parse as a number, so a missing value throws here.
                    if (Double.valueOf(preAuthorizationAmount) > 0.00) {

                        /* If Pre-Authorized, Notify User of Pre-Authorization Amount */
                        String programPrice = (String) parametersMap.get("com.syvator.SyvaTor.KEY_SELECTED_PROGRAM_PRICE");
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        AlertDialog alertDialog = builder.create();
                        alertDialog.setTitle("Pre-Authorization Notice");
                        alertDialog.setMessage("You will be pre-authorized up to " + sCurrencySymbol + preAuthorizationAmount + " to use this service. Your total amount due will be based on the amount of time you used.");

                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // Pre-authorization starts only from the notice's OK
                                        // button, after the dialog is dismissed.
                                        executePayment(true);
                                    }
                                });
                        alertDialog.show();
                    }
                    else if (creditCardChargeAmountDollars > 0.00) {
                        /* Execute Payment for Remaining Amount Due with Credit or Debit Card */
                        if (accountBalanceDollars != accountBalanceDollarsUpdated) {
                            // Example: a balance of 5.00 and an updated balance of 0.00 give 5.00
                            // applied. The remaining charge shown is read from
                            // creditCardChargeAmountDollars.
                            double amountFromBalance = accountBalanceDollars - accountBalanceDollarsUpdated;
                            String sAlertMessage = "We were able to apply " + sCurrencySymbol + String.format(Locale.US, "%.2f", amountFromBalance) + " from your app wallet to this order. The remaining payment amount is " + sCurrencySymbol + String.format(Locale.US, "%.2f", creditCardChargeAmountDollars) + " and your new wallet balance is " + sCurrencySymbol + String.format(Locale.US, "%.2f", accountBalanceDollarsUpdated) + ".";
                            // The Italian text replaces the English one when the app language code
                            // is "it". Every amount is formatted with Locale.US, so the decimal
                            // separator stays a point.
                            sAlertMessage = sLanguageCode.equals("it") ? ("Abbiamo potuto prelevare " + sCurrencySymbol + String.format(Locale.US, "%.2f", amountFromBalance) + " dal saldo del tuo credito prepagato per quest'ordine. L'importo residuo da pagare e di " + sCurrencySymbol + String.format(Locale.US, "%.2f", creditCardChargeAmountDollars) + " ed il nuovo saldo del credito prepagato e di " + sCurrencySymbol + String.format(Locale.US, "%.2f", accountBalanceDollarsUpdated) + ".") : sAlertMessage;
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            AlertDialog alertDialog = builder.create();
                            alertDialog.setTitle(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_CONGRATULATIONS"));
                            alertDialog.setMessage(sAlertMessage);

                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            executePayment(false);
                                        }
                                    });
                            alertDialog.show();
                        }
                        else {
                            executePayment(false);
                        }
                    }
                    else {
                        /* Payment Was Covered Using App Account Balance and Coupon */
                        boolean bAppAccountBalanceUsed = (accountBalanceDollars != accountBalanceDollarsUpdated);
                        boolean bCouponCodeUsed = (couponCodeAmountOffDollars > 0.00);
                        String sProgramPrice = String.format(Locale.US, "%.2f", programPriceDollars + salesTaxDollars);
                        String sAlertMessage = "";
                        // If neither flag is set, for example on a zero total with no balance or
                        // coupon used, the message stays empty. Only the balance-only case has an
                        // Italian variant.
                        if (bAppAccountBalanceUsed && bCouponCodeUsed) {
                            double amountFromBalance = accountBalanceDollars - accountBalanceDollarsUpdated;
                            sAlertMessage = "The cost of this " + sCurrencySymbol + sProgramPrice + " order is fully covered by your " + sCurrencySymbol + String.format(Locale.US, "%.2f", couponCodeAmountOffDollars) + " coupon and " + sCurrencySymbol + String.format(Locale.US, "%.2f", amountFromBalance) + " from your wallet balance, so no additional payment is needed.";
                        }
                        else if (bAppAccountBalanceUsed) {
                            sAlertMessage = "Your account balance of " + sCurrencySymbol + String.format(Locale.US, "%.2f", accountBalanceDollars) + " was enough to fully cover this " + sCurrencySymbol + sProgramPrice + " order, so no additional payment is needed. Your new app wallet balance is " + sCurrencySymbol + String.format(Locale.US, "%.2f", accountBalanceDollarsUpdated) + ".";
                            sAlertMessage = sLanguageCode.equals("it") ? ("Il tuo credito prepagato di " + sCurrencySymbol + String.format(Locale.US, "%.2f", accountBalanceDollars) + " e abbastanza per coprire l'ordine di " + sCurrencySymbol + sProgramPrice + " non e necessario un pagamento aggiuntivo. Il tuo nuovo saldo del credito prepagato e " + sCurrencySymbol + String.format(Locale.US, "%.2f", accountBalanceDollarsUpdated) + ".") : sAlertMessage;
                        }
                        else if (bCouponCodeUsed) {
                            sAlertMessage = "The cost of this " + sCurrencySymbol + sProgramPrice + " order is fully covered by your " + sCurrencySymbol + String.format(Locale.US, "%.2f", couponCodeAmountOffDollars) + " coupon, so no additional payment is needed.";
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        AlertDialog alertDialog = builder.create();
                        alertDialog.setTitle(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_CONGRATULATIONS"));
                        alertDialog.setMessage(sAlertMessage);

                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // Empty charge and balance transaction ids are passed
                                        // because nothing was charged. saveOrderDetails sends them
                                        // as they are.
                                        processSuccessfulPayment("", "");
                                    }
                                });
                        alertDialog.show();
                    }
                }
            });

            // refreshView runs before the auto-apply coupon check because that check sends
            // programPriceDollars as its total, and refreshView is what computes it.
            refreshView();

            /* Check If There is a Coupon Code to Auto Apply */
            String couponCodeAutoApplySingle = AppManager.getInstance().appContent.optJSONObject("coupons").optString("couponCodeAutoApplySingle");
            if (!couponCodeAutoApplySingle.isEmpty()) {
                Log.i("INFO", "Single Wash Coupon Code Auto Apply Validation Check for [" + couponCodeAutoApplySingle + "]");
                validateCouponCode(couponCodeAutoApplySingle);
                // The flag is set right after the request is queued. The request's handlers run
                // later, so they still see the flag and suppress a rejection alert.
                checkingCouponCodeAutoApply = true;
            }

            /* Setup a Few Animations */
            Animation slideInFromTop = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
            Animation slideInFromLeft = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
            Animation slideInFromBottom = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);
            RelativeLayout bottomContainer = (RelativeLayout) fragmentView.findViewById(R.id.car_wash_services_payment_bottom_container);
            TextView paymentOverviewText = (TextView) fragmentView.findViewById(R.id.text_car_wash_services_payment_overview);
            carWashLogo.startAnimation(slideInFromTop);
            paymentOverviewText.startAnimation(slideInFromLeft);
            bottomContainer.startAnimation(slideInFromBottom);

            /* Localized Titles */
            TextView cardTitleText = (TextView) fragmentView.findViewById(R.id.text_car_wash_services_card_title);
            TextView itemTitleText = (TextView) fragmentView.findViewById(R.id.text_car_wash_services_item_title);
            TextView totalTitleText = (TextView) fragmentView.findViewById(R.id.text_car_wash_services_total_title);
            TextView referralCodeTitleText = (TextView) fragmentView.findViewById(R.id.text_referral_code_title);
            TextView couponCodeTitleText = (TextView) fragmentView.findViewById(R.id.text_coupon_code_title);
            TextView vehicleTitleText = (TextView) fragmentView.findViewById(R.id.text_vehicle_title);
            cardTitleText.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_CARD"));
            itemTitleText.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_SERVICE"));
            totalTitleText.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_TOTAL"));
            referralCodeTitleText.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_REFERRAL_CODE"));
            couponCodeTitleText.setText((AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_COUPON_CODE")));
            vehicleTitleText.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_VEHICLE"));
            paymentOverviewText.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_PAYMENT_OVERVIEW"));

            // The action button font is applied last, after the pay button's click handler and the
            // first refreshView.
            AppManager.getInstance().configureActionButtonFont(context, payButton);

        } catch (JSONException je) {
            // The exception is only logged. The screen keeps whatever was set up before the
            // failing read.
            Log.e("ERROR", "Exception Occurred... Message [" + je.getMessage() + "]");
        }
    }

    /**
     * On Start
     */
    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashServicesPaymentStripeFragment onStart...");
        super.onStart();

        // The arguments map is read again because onStart decides from the same keys whether
        // onViewCreated got far enough to build the Google client.
        HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sActivationMethod = (String) parametersMap.get("com.syvator.SyvaTor.KEY_ACTIVATION_METHOD");
        String sVehicleRequired = (String) parametersMap.get("com.syvator.SyvaTor.KEY_VEHICLE_REQUIRED");
        String sVehicleId = (String) parametersMap.get("com.syvator.SyvaTor.KEY_VEHICLE_ID");
        String sCheckOutOfService = (String) parametersMap.get("com.syvator.SyvaTor.KEY_CHECK_OUT_OF_SERVICE");

        boolean bDisplayStripeKeypadFragment = false;

        /* If Vehicle is Required, But, Vehicle ID is Blank, the Vehicle Selection Fragment Was Displayed Instead */
        if ((sVehicleRequired.equals("Y")) && (sVehicleId == null || sVehicleId.isEmpty())) {
            bDisplayStripeKeypadFragment = true;
        }

        /* Only Stripe Need to Connect to Google Services */
        if (!sActivationMethod.equals("nayax") && !bDisplayStripeKeypadFragment) {
            // Connecting here and disconnecting in onStop ties the Google API client to the
            // fragment's started lifetime.
            googleApiClient.connect();

            /* Register the Broadcast Receiver */
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.syvator.SyvaTor.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED");
            broadcastReceiver = new CarWashServicesPaymentStripeFragmentReceiver(this);
            // The receiver listens for the Stripe customer broadcast, so that saved cards show up
            // once the customer request answers.
            getActivity().registerReceiver(broadcastReceiver, filter);

            /* Get Stripe Customer Data */
            BaseActivity baseActivity = (BaseActivity) getActivity();
            // The receiver is registered before the customer request is made, so a broadcast sent
            // in answer to it finds a listener.
            baseActivity.stripeGetCustomer();
        }

        /* Check If Car Wash is Out of Service */
        if (sCheckOutOfService.equals("Y")) {
            // The out-of-service check runs for any activation method. Until it answers,
            // carWashOpen is false and refreshView keeps the pay button disabled.
            getCarWashOutOfServiceStatus();
        }
    }

    /**
     * On Stop
     */
    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashServicesPaymentStripeFragment onStop...");
        super.onStop();

        HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sActivationMethod = (String) parametersMap.get("com.syvator.SyvaTor.KEY_ACTIVATION_METHOD");
        String sVehicleRequired = (String) parametersMap.get("com.syvator.SyvaTor.KEY_VEHICLE_REQUIRED");
        String sVehicleId = (String) parametersMap.get("com.syvator.SyvaTor.KEY_VEHICLE_ID");
        boolean bDisplayStripeKeypadFragment = false;

        /* If Vehicle is Required, But, Vehicle ID is Blank, the Vehicle Selection Fragment Was Displayed Instead */
        if ((sVehicleRequired.equals("Y")) && (sVehicleId == null || sVehicleId.isEmpty())) {
            bDisplayStripeKeypadFragment = true;
        }

        /* Only Stripe Need to Disconnect from Google Services */
        if (!sActivationMethod.equals("nayax") && !bDisplayStripeKeypadFragment) {
            // Runs under the same condition as onStart, so the client and the receiver are only
            // torn down when onStart set them up.
            googleApiClient.disconnect();

            /* Unregister the Broadcast Receiver */
            getActivity().unregisterReceiver(broadcastReceiver);
        }
    }

    /**
     * On Detach
     */
    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashServicesPaymentStripeFragment onDetach...");
        super.onDetach();
        // Clearing the context lets later network callbacks detect detachment through the null
        // checks in the alert helpers.
        context = null;
    }

    /**
     * On Activity Result
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("INFO", "Inside CarWashServicesPaymentStripeFragment (Android Pay) onActivityResult... Request Code [" + requestCode + "], Result Code [" + resultCode + "]");

        HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sProgramName = (String) parametersMap.get("com.syvator.SyvaTor.KEY_SELECTED_PROGRAM_NAME");
        String currencyCode = AppManager.getInstance().appContent.optJSONObject("app").optString("currencyCode");
        // The wallet cart is priced at the card charge, not the full program price, so balance and
        // coupon are already deducted.
        String sProgramPrice = String.format(Locale.US, "%.2f", creditCardChargeAmountDollars);

        switch (requestCode) {
            case LOAD_MASKED_WALLET_REQUEST_CODE:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // The masked wallet supplies only the Google transaction id. The full
                        // wallet request built from it carries the actual cart.
                        MaskedWallet maskedWallet = data.getParcelableExtra("com.google.android.gms.wallet.EXTRA_MASKED_WALLET");

                    /* Build the Cart for the Charge Amount */
                        Cart.Builder cartBuilder = Cart.newBuilder();
                        // One line item at quantity 1, whose unit price and total price both equal
                        // the charge, matching the cart total set below.
                        LineItem lineItem = LineItem.newBuilder()
                                .setCurrencyCode(currencyCode)
                                .setQuantity("1")
                                .setDescription(sProgramName)
                                .setTotalPrice(sProgramPrice)
                                .setUnitPrice(sProgramPrice)
                                .build();
                        cartBuilder.addLineItem(lineItem);
                        cartBuilder.setCurrencyCode(currencyCode);
                        cartBuilder.setTotalPrice(sProgramPrice);
                        Cart cart = cartBuilder.build();

    		        /* Prepare a FullWalletRequest based on the MaskedWallet. Set the GoogleTransactionId from the
    		         * MaskedWallet in the FullWalletRequest.
    		         */
                        FullWalletRequest fullWalletRequest = FullWalletRequest.newBuilder()
                                .setCart(cart)
                                .setGoogleTransactionId(maskedWallet.getGoogleTransactionId())
                                .build();

                        Log.i("INFO", "Load Full Wallet... [" + fullWalletRequest.toString() + "]");

                    /* Submit the FullWalletRequest. This will load the full wallet and return the result to
                     * onActivityResult(). Set the requestCode for the resultant onActivityResult() call
                     * to LOAD_FULL_WALLET_REQUEST_CODE.
                     */
                        Wallet.Payments.loadFullWallet(googleApiClient, fullWalletRequest, LOAD_FULL_WALLET_REQUEST_CODE);
                        break;
                    case Activity.RESULT_CANCELED:
                        Log.i("INFO", "Load Masked Wallet... RESULT_CANCELED");
                        break;
                    // A user cancel is only logged. A wallet error also shows a short toast asking
                    // the user to retry.
                    case 1: // Wallet result error
                        Log.i("INFO", "Load Masked Wallet... RESULT_ERROR");
                        Toast.makeText(AppManager.getInstance(), "Error Occurred, Please Retry", Toast.LENGTH_SHORT).show();
                        break;
                }
                break;
            case LOAD_FULL_WALLET_REQUEST_CODE:
                // A cancelled or failed full wallet load ends here silently and changes nothing on
                // screen.
                if (resultCode != Activity.RESULT_OK) {
                    return;
                }
                FullWallet fullWallet = data.getParcelableExtra("com.google.android.gms.wallet.EXTRA_FULL_WALLET");
                // The payment token is the JSON produced for the Stripe gateway set up in
                // createAndroidPayButton. TokenParser turns it into a Token whose id becomes the
                // charge source.
                String tokenJSON = fullWallet.getPaymentMethodToken().getToken();

                Log.i("INFO", "Full Wallet... Got Token JSON [" + tokenJSON + "]");

                try {
                    /* Parse the token into a Stripe Token.. */
                    Token stripeToken = TokenParser.parseToken(tokenJSON);
                    String stripeTokenId = stripeToken.getId();

                    Log.i("INFO", "Got Stripe Token (Android Pay)... Token ID [" + stripeTokenId + "]");

                    String sPreAuthorizationAmount = (String) parametersMap.get("com.syvator.SyvaTor.KEY_PRE_AUTHORIZATION_AMOUNT");
                    // Same rule as the pay button: a positive pre-authorization amount sends the
                    // token to preAuthorizeCharge, and otherwise it is charged.
                    if (Double.valueOf(sPreAuthorizationAmount) > 0.00) {
                        preAuthorizeCharge(stripeTokenId);
                    }
                    else {
                        executeCharge(stripeTokenId);
                    }
                }
                catch (JSONException je) {
                    Log.e("ERROR", "Exception Occurred... Message [" + je.getMessage() + "]");
                }
                break;
            default:
                // Request codes this screen does not own go to the superclass.
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Google API Client Connected
     */
    @Override
    public void onConnected(Bundle bundle) {
        // The three connection callbacks only log; nothing on this screen waits on them.
        Log.i("", "Google API Client On Connected...");
    }

    /**
     * Google API Client Connection Suspended
     */
    @Override
    public void onConnectionSuspended(int errorCode) {
        Log.i("", "Google API Client On Connection Suspended...");
    }

    /**
     * Google API Client Connection Failed
     */
    @Override
    public void onConnectionFailed(ConnectionResult errorCode) {
        Log.i("", "Google API Client On Connection Failed... Error [" + errorCode.getErrorMessage() + "]");
    }

    /**
     * Refresh View with Updated Data
     */
    private void refreshView() {
        // The one place that recomputes the shared amount fields and redraws the screen; almost
        // every event ends by calling it. The pay handler, the wallet cart and the backend
        // requests read the fields it sets, so it must run after any change to balance, coupon or
        // card.
        Log.i("INFO", "Refresh View...");

        HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sProgramName = (String) parametersMap.get("com.syvator.SyvaTor.KEY_SELECTED_PROGRAM_NAME");
        String sProgramPrice = (String) parametersMap.get("com.syvator.SyvaTor.KEY_SELECTED_PROGRAM_PRICE");
        String sDiscountPrice = (String) parametersMap.get("com.syvator.SyvaTor.KEY_DISCOUNT_PRICE");
        String sApplyDiscount = (String) parametersMap.get("com.syvator.SyvaTor.KEY_APPLY_DISCOUNT");
        String sPerMinute = (String) parametersMap.get("com.syvator.SyvaTor.KEY_SELECTED_PROGRAM_PER_MINUTE");
        String sPreAuthorizationAmount = (String) parametersMap.get("com.syvator.SyvaTor.KEY_PRE_AUTHORIZATION_AMOUNT");
        String sVehicleId = (String) parametersMap.get("com.syvator.SyvaTor.KEY_VEHICLE_ID");
        String sVehicleRequired = (String) parametersMap.get("com.syvator.SyvaTor.KEY_VEHICLE_REQUIRED");
        String sVehicleDescription = (String) parametersMap.get("com.syvator.SyvaTor.KEY_VEHICLE_DESCRIPTION");
        String sCheckOutOfService = (String) parametersMap.get("com.syvator.SyvaTor.KEY_CHECK_OUT_OF_SERVICE");
        String sApplySalesTax = (String) parametersMap.get("com.syvator.SyvaTor.KEY_APPLY_SALES_TAX");
        // A missing sales tax key counts as 0.00, so the later Double.valueOf has a number to
        // parse.
        String sSalesTaxAmount = ((String) parametersMap.get("com.syvator.SyvaTor.KEY_SALES_TAX_AMOUNT") != null) ? (String) parametersMap.get("com.syvator.SyvaTor.KEY_SALES_TAX_AMOUNT") : "0.00";
        String currencySymbol = AppManager.getInstance().getCurrencySymbol();
        String sActionButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipActionButtonColor");
        String sActionLinkTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("actionLinkColor");
        // Fallback color for action links, replaced only by a style string containing "rgb".
        int iActionTextColor = Color.rgb(255, 255, 0);
        if (sActionLinkTextColor != null && !"null".equals(sActionLinkTextColor) && !sActionLinkTextColor.isEmpty() && sActionLinkTextColor.indexOf("rgb") >= 0) {
            iActionTextColor = AppManager.getInstance().getColorWithRGB(sActionLinkTextColor);
        }
        String sExtraNames = "";
        double dExtrasTotal = 0.00;
        String sSelectedProgramExtras = (String) parametersMap.get("com.syvator.SyvaTor.KEY_SELECTED_PROGRAM_EXTRAS");
        // Extras come serialized in the map. Their names form the title suffix and their prices
        // add to the total. Example: Wax at 3.00 and Tire Shine at 2.00 give dExtrasTotal 5.00 and
        // the names "Wax, Tire Shine".
        if (sSelectedProgramExtras != null) {
            ArrayList<CarWashExtraItem> carWashExtraItems = AppManager.getInstance().deserializeCarWashExtras(sSelectedProgramExtras);
            ArrayList<String> extraNames = new ArrayList<>();
            for (CarWashExtraItem carWashExtraItem : carWashExtraItems) {
                extraNames.add(carWashExtraItem.getExtraName());
                dExtrasTotal += Double.valueOf(carWashExtraItem.getPrice());
            }
            sExtraNames = TextUtils.join(", ", extraNames);
        }
        // Example: a program "Deluxe" with those extras shows "Deluxe (+ Wax, Tire Shine)", and
        // with no extras just "Deluxe".
        String sProgramTitle = !sExtraNames.isEmpty() ? (sProgramName + " (+ " + sExtraNames + ")") : sProgramName;

        this.programName.setText(sProgramTitle);

        /* Select Vehicle */
        String sVehicleDescriptionText = AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_SELECT_VEHICLE");
        if (sVehicleDescription != null) {
            sVehicleDescriptionText = sVehicleDescription;
        }
        // With no vehicle description, the localized prompt shows in the action color. A chosen
        // vehicle shows its description in white.
        int iSelectVehicleTextColor = (sVehicleDescription == null) ? iActionTextColor : Color.rgb(255, 255, 255);
        vehicleDescription.setText(sVehicleDescriptionText);
        vehicleDescription.setTextColor(iSelectVehicleTextColor);
        // The vehicle row is shown only when the map says a vehicle is required.
        int vehicleRowVisibility = sVehicleRequired.equals("Y") ? View.VISIBLE : View.GONE;
        vehicleRow.setVisibility(vehicleRowVisibility);

        /* Determine Actual and Adjusted Amounts Due */
        final String accountBalance = AppManager.getInstance().appContent.optJSONObject("balance").optString("balanceAmount");
        // The balance is read from appContent each time, so a balance changed elsewhere shows on
        // the next refresh.
        accountBalanceDollars = accountBalance.isEmpty() ? 0.00 : Double.valueOf(accountBalance);
        programPriceDollars = (sProgramPrice == null || sProgramPrice.isEmpty()) ? 0.00 : Double.valueOf(sProgramPrice);
        // When the discount applies, the discount price replaces the program price, and then
        // extras are added. Example: price 12.00, discount 9.00, apply "Y" and extras 3.00 give
        // 12.00, while apply "N" gives 15.00. sApplyDiscount must be present.
        programPriceDollars = (sApplyDiscount.equals("Y") ? Double.valueOf(sDiscountPrice) : programPriceDollars) + dExtrasTotal;

        // Tax is the base amount plus each extra's own tax. The extras are deserialized a second
        // time for this sum.
        salesTaxDollars = Double.valueOf(sSalesTaxAmount);
        if (sSelectedProgramExtras != null) {
            ArrayList<CarWashExtraItem> carWashExtraItems = AppManager.getInstance().deserializeCarWashExtras(sSelectedProgramExtras);
            for (CarWashExtraItem carWashExtraItem : carWashExtraItems) {
                salesTaxDollars += Double.valueOf(carWashExtraItem.getSalesTaxAmount());
            }
        }
        Log.i("INFO", "Sales Tax Dollars [" + salesTaxDollars + "]");

        // Example: price 10.00, tax 0.80, balance 5.00 and coupon 2.00 give 10.80 - 5.00 - 2.00 =
        // 3.80 for the card.
        creditCardChargeAmountDollars = (programPriceDollars + salesTaxDollars) - accountBalanceDollars - couponCodeAmountOffDollars;
        double minimumChargeAmount = AppManager.getInstance().getMinimumChargeAmount();

        // A remainder that meets the minimum charge uses up the whole balance, so the updated
        // balance is 0.00. With a minimum of 0.50, the 3.80 example lands here.
        if (creditCardChargeAmountDollars >= minimumChargeAmount) {
            creditCardChargeAmountDollars = (programPriceDollars + salesTaxDollars) - accountBalanceDollars - couponCodeAmountOffDollars;
            accountBalanceDollarsUpdated = 0.00;
        }
        else if (creditCardChargeAmountDollars < minimumChargeAmount && creditCardChargeAmountDollars > 0.00) {
            creditCardChargeAmountDollars = minimumChargeAmount;
            accountBalanceDollarsUpdated = accountBalanceDollars - ((programPriceDollars + salesTaxDollars) - minimumChargeAmount - couponCodeAmountOffDollars);
            accountBalanceDollarsUpdated = (accountBalanceDollarsUpdated < 0.00 ? 0.00 : accountBalanceDollarsUpdated);
        }
        else {
            // Nothing is left for the card. Example: total 10.00, coupon 2.00 and balance 15.00
            // leave 15.00 - 8.00 = 7.00. When the coupon alone covers the total, the balance stays
            // untouched.
            creditCardChargeAmountDollars = 0.00;
            if ((programPriceDollars + salesTaxDollars) - couponCodeAmountOffDollars > 0.00) {
                accountBalanceDollarsUpdated = accountBalanceDollars - ((programPriceDollars + salesTaxDollars) - couponCodeAmountOffDollars);
                accountBalanceDollarsUpdated = (accountBalanceDollarsUpdated < 0.00 ? 0.00 : accountBalanceDollarsUpdated);
            }
            else {
                accountBalanceDollarsUpdated = accountBalanceDollars;
            }
        }

        Log.i("INFO", "Account Balance [" + accountBalance + "], Account Balance Updated [" + String.format(Locale.US, "%.2f", accountBalanceDollarsUpdated) + "], Program Price [" + sProgramPrice + "], Credit Card Charge Amount [" + String.format(Locale.US, "%.2f", creditCardChargeAmountDollars) + "], Coupon Amount Off [" + String.format(Locale.US, "%.2f", couponCodeAmountOffDollars) + "], Sales Tax Amount [" + String.format(Locale.US, "%.2f", salesTaxDollars) + "]");

        // Balance use is detected by comparison, so an untouched balance, or a 0.00 balance set to
        // 0.00 in the first case, counts as not used.
        boolean bAppAccountBalanceUsed = (accountBalanceDollars != accountBalanceDollarsUpdated);
        boolean bCouponCodeUsed = (couponCodeAmountOffDollars > 0.00);
        String sProgramPriceText = (String.format(Locale.US, "%.2f", programPriceDollars + salesTaxDollars));
        // Whole amounts lose their cents, so "10.00" becomes "10" while "12.50" stays. Per-minute
        // programs get a " per minute" suffix.
        sProgramPriceText = sProgramPriceText.replace(".00", "");
        sProgramPriceText = sPerMinute.equals("Y") ? (sProgramPriceText + " per minute") : sProgramPriceText;

        String sTextUse = AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_USE");
        String sTextBalance = AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_BALANCE");
        String sTextCoupon = AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_COUPON");

        // With pre-authorization, the amount row shows only the price text, without the balance or
        // coupon breakdown used in the branches below.
        if (Double.valueOf(sPreAuthorizationAmount) > 0.00) {
            String sPreAuthText = (((accountBalanceDollars + couponCodeAmountOffDollars) > 0.00) ? ((currencySymbol + sProgramPriceText)) : (currencySymbol + sProgramPriceText));
            this.paymentAmount.setText(sPreAuthText);
        }
        else if (bAppAccountBalanceUsed && bCouponCodeUsed) {
            this.paymentAmount.setText(currencySymbol + sProgramPriceText + " (Actual Charge " + currencySymbol + String.format(Locale.US, "%.2f", creditCardChargeAmountDollars) + ")");
        }
        else if (bAppAccountBalanceUsed) {
            double amountFromBalance = accountBalanceDollars - accountBalanceDollarsUpdated;
            this.paymentAmount.setText(currencySymbol + sProgramPriceText + " (" + sTextUse + " " + currencySymbol + String.format(Locale.US, "%.2f", amountFromBalance) + " " + sTextBalance + ")");
        }
        else if (bCouponCodeUsed) {
            this.paymentAmount.setText(currencySymbol + sProgramPriceText + " (" + sTextUse + " " + currencySymbol + String.format(Locale.US, "%.2f", couponCodeAmountOffDollars) + " " + sTextCoupon + ")");
        }
        else {
            this.paymentAmount.setText(currencySymbol + sProgramPriceText);
        }

        // The tax note is appended after whichever text was chosen above, so it appears in every
        // branch.
        if (salesTaxDollars > 0.00) {
            this.paymentAmount.setText(this.paymentAmount.getText().toString() + " (Includes " + currencySymbol + String.format(Locale.US, "%.2f", salesTaxDollars) + " Tax)");
        }


        /* Referral Code*/
        String sEnterReferralCodeText = AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_ENTER_TO_SAVE");
        // Until a code is validated, the row shows the localized prompt in the action color, and
        // afterwards the code in white. The coupon row below follows the same rule.
        String sReferralCodeValue = (this.referralCodeValue == null) ? sEnterReferralCodeText : this.referralCodeValue;
        int iReferralCodeValueColor = (this.referralCodeValue == null) ? iActionTextColor : Color.rgb(255, 255, 255);
        referralCode.setText(sReferralCodeValue);
        referralCode.setTextColor(iReferralCodeValueColor);

        // Coupon Code
        String sEnterCouponCodeText = AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_ENTER_TO_SAVE");
        String sCouponCodeValue = (this.couponCodeValue == null) ? sEnterCouponCodeText : this.couponCodeValue;
        int iCouponCodeValueColor = (this.couponCodeValue == null) ? iActionTextColor : Color.rgb(255, 255, 255);
        couponCode.setText(sCouponCodeValue);
        couponCode.setTextColor(iCouponCodeValueColor);


        /* Determine Payment Type to Display */
        String sCardName = AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_PLEASE_SELECT_CARD");
        String sPayButtonTitle = AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_PAY");
        Drawable bProcessPaymentBackground = (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
                                             ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled)
                                             : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        int iCardNameColor = Color.rgb(255, 255, 0);

        String buttonEnabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String buttonEnabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

        // A gradient background needs both corner colors to be "rgb" strings. With only one of
        // them, the single action color or the enabled drawable is used instead.
        boolean bGradient = false;
        if (buttonEnabledBackgroundColorTopLeft != null && !"null".equals(buttonEnabledBackgroundColorTopLeft) && !buttonEnabledBackgroundColorTopLeft.isEmpty() && buttonEnabledBackgroundColorTopLeft.indexOf("rgb") >= 0) {
            bGradient = true;
        }
        boolean bAddGradient = false;
        if (buttonEnabledBackgroundColorBottomRight != null && !"null".equals(buttonEnabledBackgroundColorBottomRight) && !buttonEnabledBackgroundColorBottomRight.isEmpty() && buttonEnabledBackgroundColorBottomRight.indexOf("rgb") >= 0) {
            bAddGradient = true;
        }

        String sPayWith = AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_PAY_WITH");
        boolean payEnabled = false;

        /* A Card is Needed When Pre-Authorizing More Than Balance and Coupon Cover, or When a Charge Remains */
        boolean bCardNeeded = ((Double.valueOf(sPreAuthorizationAmount) > 0.00) && (Double.valueOf(sPreAuthorizationAmount) > (accountBalanceDollars + couponCodeAmountOffDollars)))
                || (creditCardChargeAmountDollars > 0.00);

        // A card is needed when a pre-authorization exceeds what balance and coupon cover, or when
        // a charge remains. Example: a 20.00 pre-authorization with a 5.00 balance and a 2.00
        // coupon needs a card. A 5.00 pre-authorization with a 10.00 balance does not, unless a
        // charge remains.
        if (!bCardNeeded) {
            if (bAppAccountBalanceUsed && bCouponCodeUsed) {
                sPayButtonTitle = AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_BUY_USING_BALANCE_COUPON");
            }
            else if (bAppAccountBalanceUsed) {
                sPayButtonTitle = AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_BUY_USING_BALANCE");
            }
            else if (bCouponCodeUsed) {
                sPayButtonTitle = AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_BUY_USING_COUPON");
            }
            payEnabled = true;
            // Styling precedence is the same in all three enabling branches: the two-color
            // gradient first, then the single action color, then the enabled drawable. Backgrounds
            // drawn in code get 8 dp corners.
            bProcessPaymentBackground = (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
                    ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled)
                    : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            if (bGradient && bAddGradient) {
                int[] colors = {AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft), AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight)};
                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                bProcessPaymentBackground = gradientDrawable;
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            }
            else if (!sActionButtonColor.isEmpty() && sActionButtonColor.indexOf("rgb") >= 0) {
                int buttonBackgroundColor = AppManager.getInstance().getColorWithRGB(sActionButtonColor);
                GradientDrawable shape = new GradientDrawable();
                bProcessPaymentBackground = shape;
                shape.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                shape.setShape(GradientDrawable.RECTANGLE);
                shape.setColor(buttonBackgroundColor);
            }
        }
        else if (stripeCardInputWidget.getCard() == null && AppManager.getInstance().creditDebitCard == null) {
            // With no entered or stored card, the pay button is enabled only if the Stripe
            // customer data lists a source to show.
            payEnabled = false;

            if (AppManager.getInstance().stripeCustomer != null) {

                // The loop keeps each entry's brand and last4 in turn and stops at the one whose
                // id equals default_source. If none matches, the last entry's values remain.
                String defaultSource = AppManager.getInstance().stripeCustomer.optString("default_source");
                if (AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null && AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null) {
                    JSONArray sourcesArray = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");

                    String brand = null;
                    String last4 = null;
                    for (int i = 0; i < sourcesArray.length(); i++) {
                        JSONObject sourceObject = sourcesArray.optJSONObject(i);
                        brand = sourceObject.optString("brand");
                        last4 = sourceObject.optString("last4");
                        if (sourceObject.optString("id") != null && sourceObject.optString("id").equals(defaultSource)) {
                            break;
                        }
                    }
                    // brand and last4 stay null only when the sources array is empty, since
                    // optString gives an empty string for a missing key. In that case the button
                    // stays disabled.
                    if (brand != null && last4 != null) {
                        sCardName = brand + " (**** " + last4 + ")";
                        payEnabled = true;
                        sPayButtonTitle = sPayWith + sCardName;
                        bProcessPaymentBackground = (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
                                ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled)
                                : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
                        if (bGradient && bAddGradient) {
                            int[] colors = {AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft), AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight)};
                            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                            bProcessPaymentBackground = gradientDrawable;
                            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                        } else if (!sActionButtonColor.isEmpty() && sActionButtonColor.indexOf("rgb") >= 0) {
                            int buttonBackgroundColor = AppManager.getInstance().getColorWithRGB(sActionButtonColor);
                            GradientDrawable shape = new GradientDrawable();
                            bProcessPaymentBackground = shape;
                            shape.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                            shape.setShape(GradientDrawable.RECTANGLE);
                            shape.setColor(buttonBackgroundColor);
                        }

                        iCardNameColor = Color.rgb(255, 255, 255);
                    }
                }
            }
        }
        else {
            // An entered widget card wins over the stored AppManager card, matching the card that
            // executePayment tokenizes.
            sCardName = (stripeCardInputWidget.getCard() != null) ? (stripeCardInputWidget.getCard().getBrand() + " (**** " + stripeCardInputWidget.getCard().getLast4() + ")") : (AppManager.getInstance().creditDebitCard.getBrand() + " (**** " + AppManager.getInstance().creditDebitCard.getLast4() + ")");
            payEnabled = true;
            sPayButtonTitle = sPayWith + sCardName;
            bProcessPaymentBackground = (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
                                        ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled)
                                        : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            if (bGradient && bAddGradient) {
                int[] colors = {AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft), AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight)};
                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                bProcessPaymentBackground = gradientDrawable;
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            } else if (!sActionButtonColor.isEmpty() && sActionButtonColor.indexOf("rgb") >= 0) {
                int buttonBackgroundColor = AppManager.getInstance().getColorWithRGB(sActionButtonColor);
                GradientDrawable shape = new GradientDrawable();
                bProcessPaymentBackground = shape;
                shape.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                shape.setShape(GradientDrawable.RECTANGLE);
                shape.setColor(buttonBackgroundColor);
            }
            iCardNameColor = Color.rgb(255, 255, 255);
        }

        // The vehicle and out-of-service gates run after the card logic, so they disable payment
        // whichever branch enabled it. They change only the flag and the drawable, not the title.
        if (sVehicleRequired.equals("Y") && (sVehicleId == null || sVehicleId.isEmpty())) {
            payEnabled = false;
            bProcessPaymentBackground = (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
                                        ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled)
                                        : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        }

        // carWashOpen stays false until getCarWashOutOfServiceStatus answers, so the button is
        // disabled until then.
        if (sCheckOutOfService.equals("Y") && !carWashOpen) {
            payEnabled = false;
            bProcessPaymentBackground = (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
                    ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled)
                    : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        }

        cardName.setText(sCardName);
        cardName.setTextColor(iCardNameColor);

        // The wallet fragment replaces the pay button and the card row only when Android Pay is
        // on, a card is needed and neither gate blocks payment.
        if (androidPayEnabled && bCardNeeded && !(sCheckOutOfService.equals("Y") && !carWashOpen) && !(sVehicleRequired.equals("Y") && (sVehicleId == null || sVehicleId.isEmpty()))) {
            androidPayButtonContainer.setVisibility(View.VISIBLE);
            payButton.setVisibility(View.GONE);
            cardTitle.setVisibility(View.GONE);
            cardName.setVisibility(View.GONE);
            selectPaymentMethodButton.setVisibility(View.GONE);
        }
        else {
            androidPayButtonContainer.setVisibility(View.GONE);
            payButton.setVisibility(View.VISIBLE);
            int iVisibility = View.GONE;
            // Same test as bCardNeeded: the card row appears only when a card will actually be
            // used.
            if ((Double.valueOf(sPreAuthorizationAmount) > 0.00 && (Double.valueOf(sPreAuthorizationAmount) > (accountBalanceDollars + couponCodeAmountOffDollars))) || creditCardChargeAmountDollars > 0.00) {
                iVisibility = View.VISIBLE;
            }
            cardTitle.setVisibility(iVisibility);
            cardName.setVisibility(iVisibility);
            selectPaymentMethodButton.setVisibility(iVisibility);
            // Title, enabled state and background are applied only in this branch. While the
            // wallet fragment shows, the hidden pay button keeps its earlier values.
            payButton.setText(sPayButtonTitle);
            payButton.setEnabled(payEnabled);
            payButton.setBackground(bProcessPaymentBackground);
        }
    }

    /**
     * Execute Payment
     */
    private void executePayment(final boolean preAuthorize) {
        // Chooses the charge source. With no entered or stored card, it uses the saved Stripe
        // customer's source id. Otherwise it tokenizes the card through Stripe and passes the
        // token id on. In both cases, preAuthorize picks between preAuthorizeCharge and
        // executeCharge.
        Log.i("INFO", "Execute Payment... Pre-Authorize [" + preAuthorize + "]");

        if (stripeCardInputWidget.getCard() == null && AppManager.getInstance().creditDebitCard == null) {
            if (AppManager.getInstance().stripeCustomer != null) {
                String defaultSourceId = AppManager.getInstance().stripeCustomer.optString("default_source");
                // The sources are scanned only when default_source is empty, and the loop leaves
                // the id of the last source. Example: sources with ids A then B and no default
                // give B.
                if (defaultSourceId.isEmpty() && AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null && AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null) {
                    JSONArray sourcesArray = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");
                    for (int i = 0; i < sourcesArray.length(); i++) {
                        JSONObject sourceObject = sourcesArray.optJSONObject(i);
                        defaultSourceId = sourceObject.optString("id");
                    }
                }

                if (preAuthorize) {
                    preAuthorizeCharge(defaultSourceId);
                }
                else {
                    executeCharge(defaultSourceId);
                }
            }
        }
        else {
            /* Pass the Credit or Debit Card Information Used with Stripe to Obtain a Token, Which Will Be Used to Create a Charge with Stripe */
            try {
                // Token creation is asynchronous and uses the publishable key from AppManager. The
                // widget card is preferred over the stored one, as in refreshView.
                Stripe stripe = new Stripe(context, AppManager.getInstance().getStripePublishableKey());
                stripe.createToken(
                        (stripeCardInputWidget.getCard() != null) ? stripeCardInputWidget.getCard() : AppManager.getInstance().creditDebitCard,
                        new TokenCallback() {
                            public void onSuccess(Token token) {
                                String stripeTokenId = token.getId();
                                Log.i("INFO", "Got Stripe Token (Pay Button)... Token ID [" + stripeTokenId + "]");
                                if (preAuthorize) {
                                    preAuthorizeCharge(stripeTokenId);
                                }
                                else {
                                    executeCharge(stripeTokenId);
                                }
                            }
                            // A token failure shows Stripe's message and calls refreshView to
                            // restore the pay button.
                            public void onError(Exception error) {
                                displayError("Error", "The following error occurred when processing your payment: " + error.getLocalizedMessage() + ". Please try again or contact support if the error continues.");
                                refreshView();
                            }
                        }
                );
            }
            catch (Exception e) {
                // An exception thrown while starting token creation gets a generic message and the
                // same reset through refreshView.
                String sPaymentErrorMessage = "An unexpected error occurred when processing your payment request. Please try again or contact support if the error continues.";
                displayError("Error", sPaymentErrorMessage);
                refreshView();
            }
        }
    }

    /**
     * Toggle Stripe Card Input Container
     */
    private void toggleStripeCardInputContainer() {
        // Flips the widget between shown and hidden, then refreshes so that the card row reflects
        // any card entered.
        int visibility = (stripeCardInputWidgetContainer.getVisibility() == View.GONE) ? View.VISIBLE : View.GONE;
        stripeCardInputWidgetContainer.setVisibility(visibility);
        refreshView();
    }

    private void updateStripeCardInputCompleteButton() {
        // A complete widget card shows the save label in dark red; otherwise the cancel label
        // shows in gray. The done handler behaves the same either way and hides the widget.
        String completeButtonText = (stripeCardInputWidget.getCard() != null) ? AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_SAVE_CARD") : AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_CANCEL");
        int textColor = (stripeCardInputWidget.getCard() != null) ? Color.rgb(170, 0, 0) : Color.rgb(150, 150, 150);
        stripeCardInputCompleteButton.setText(completeButtonText);
        stripeCardInputCompleteButton.setTextColor(textColor);
    }

    /**
     * Enter Referral Code
     */
    private void enterReferralCodeButtonPressed() {
        // Collects a referral code in a custom dialog. The code is stored only after the server
        // validates it.
        Log.i("INFO", "Enter Referral Code Pressed");
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        /* Display the Modal Dialog for Entering Referral Code */
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final AlertDialog alertDialog = builder.create();

        /* Inflate and Set the Layout for the Dialog */
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_referral_code, null);
        alertDialog.setView(dialogView);

        /* Titles */
        TextView referralCodeTitle = (TextView) dialogView.findViewById(R.id.referral_code_title);
        referralCodeTitle.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_REFERRAL_CODE_MODAL_TITLE"));
        TextView referralCodeMessage = (TextView) dialogView.findViewById(R.id.referral_code_message);
        referralCodeMessage.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_REFERRAL_CODE_MODAL_BODY"));
        final EditText referralCodeInput = (EditText) dialogView.findViewById(R.id.input_referral_code);
        referralCodeInput.setHint(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_REFERRAL_CODE"));

        /* Cancel Button */
        Button cancelButton = (Button) dialogView.findViewById(R.id.button_referral_code_cancel);
        cancelButton.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_CANCEL"));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View fragmentView) {
                Log.i("INFO", "Pressed Cancel");
                fragmentView.playSoundEffect(SoundEffectConstants.CLICK);
                alertDialog.dismiss();
            }
        });

        /* Done Button */
        Button doneButton = (Button) dialogView.findViewById(R.id.button_referral_code_done);
        doneButton.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_DONE"));
        doneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View fragmentView) {
                // The input is trimmed before the empty check, so input of only spaces counts as
                // missing.
                String sReferralCode = referralCodeInput.getText().toString().trim();
                Log.i("INFO", "Pressed Done... Referral Code [" + sReferralCode + "]");
                fragmentView.playSoundEffect(SoundEffectConstants.CLICK);
                alertDialog.dismiss();
                // The input dialog is dismissed first. Then either the missing-code alert shows or
                // the server check starts.
                if (sReferralCode.isEmpty()) {
                    displayMissingReferralCodeAlert();
                }
                else {
                    validateReferralCode(sReferralCode);
                }
            }
        });

        alertDialog.show();
    }

    /**
     * Display Missing Referral Code Alert
     */
    private void displayMissingReferralCodeAlert() {
        // It is called only from the referral dialog's Done button. Unlike the error alerts below,
        // it has no context check.
        Log.i("INFO", "Display Missing Referral Code Alert");
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        AlertDialog alertDialog = builder.create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_REFERRAL_CODE_ERROR"));
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    /**
     * Display Referral Code Error Alert
     */
    private void displayReferralCodeErrorAlert(String sErrorMessage) {
        Log.i("INFO", "Display Referral Code Error Alert [" + sErrorMessage + "]");

        // Called from network callbacks, which may arrive after onDetach cleared the context.
        // Returning early avoids building a dialog without one.
        if (context == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        AlertDialog alertDialog = builder.create();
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
     * Select Vehicle
     */
    private void selectVehicleButtonPressed() {
        Log.i("INFO", "Select Vehicle Pressed");

        // Records this screen's name under the pre-vehicles key and sets wash club vehicles to "N"
        // in the map handed to the vehicles fragment.
        HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        parametersMap.put("com.syvator.SyvaTor.KEY_PRE_VEHICLES_FRAGMENT_ID", "CarWashServicesPaymentStripe");
        parametersMap.put("com.syvator.SyvaTor.KEY_WASH_CLUB_VEHICLES", "N");
        ((TabsActivity) getActivity()).displayFragment("CarWashVehicles", "", false, parametersMap);
    }


    /**
     * Enter Coupon Code
     */
    private void enterCouponCodeButtonPressed() {
        // Same flow as the referral dialog, except that the server check also returns the coupon's
        // amount off.
        Log.i("INFO", "Enter Coupon Code Pressed");
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        /* Display the Modal Dialog for Entering Coupon Code */
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final AlertDialog alertDialog = builder.create();

        /* Inflate and Set the Layout for the Dialog */
        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_coupon_code, null);
        alertDialog.setView(dialogView);

        /* Titles */
        TextView couponCodeTitle = (TextView) dialogView.findViewById(R.id.coupon_code_title);
        couponCodeTitle.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_COUPON_CODE_MODAL_TITLE"));
        TextView couponCodeMessage = (TextView) dialogView.findViewById(R.id.coupon_code_message);
        couponCodeMessage.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_COUPON_CODE_MODAL_BODY"));

        /* Cancel Button */
        Button cancelButton = (Button) dialogView.findViewById(R.id.button_coupon_code_cancel);
        cancelButton.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_CANCEL"));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View fragmentView) {
                Log.i("INFO", "Pressed Cancel");
                fragmentView.playSoundEffect(SoundEffectConstants.CLICK);
                alertDialog.dismiss();
            }
        });

        /* Done Button */
        Button doneButton = (Button) dialogView.findViewById(R.id.button_coupon_code_done);
        doneButton.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_DONE"));
        doneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View fragmentView) {
                // The input is looked up inside the handler through the final dialog view, so its
                // text is read at the moment Done is pressed.
                EditText couponCodeInput = (EditText) dialogView.findViewById(R.id.input_coupon_code);
                String sCouponCode = couponCodeInput.getText().toString().trim();
                Log.i("INFO", "Pressed Done... Coupon Code [" + sCouponCode + "]");
                fragmentView.playSoundEffect(SoundEffectConstants.CLICK);
                alertDialog.dismiss();
                // Input of only spaces triggers the missing-code alert instead of a server call.
                if (sCouponCode.isEmpty()) {
                    displayMissingCouponCodeAlert();
                }
                else {
                    validateCouponCode(sCouponCode);
                }
            }
        });

        alertDialog.show();
    }

    /**
     * Display Missing Coupon Code Alert
     */
    private void displayMissingCouponCodeAlert() {
        Log.i("INFO", "Display Missing Coupon Code Alert");
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        AlertDialog alertDialog = builder.create();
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
     * Display Coupon Code Error Alert
     */
    private void displayCouponCodeErrorAlert(String sErrorMessage) {
        Log.i("INFO", "Display Coupon Code Error Alert [" + sErrorMessage + "]");

        // Same guard as the referral error alert, for coupon replies that arrive after detach.
        if (context == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        AlertDialog alertDialog = builder.create();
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
     * Create Android Pay Button
     */
    private void createAndroidPayButton() {
        // Builds the wallet fragment whose button starts the masked wallet flow, which comes back
        // through onActivityResult. The numeric style and option values are passed to the wallet
        // library as given.
        Log.i("", "Create Android Pay Button...");

        WalletFragmentStyle walletFragmentStyle = new WalletFragmentStyle()
                .setBuyButtonText(5)
                .setBuyButtonAppearance(5)
                .setBuyButtonWidth(ViewGroup.LayoutParams.MATCH_PARENT);

        WalletFragmentOptions walletFragmentOptions = WalletFragmentOptions.newBuilder()
                .setEnvironment(1)
                .setFragmentStyle(walletFragmentStyle)
                .setTheme(1)
                .setMode(1)
                .build();

        WalletFragment walletFragment = WalletFragment.newInstance(walletFragmentOptions);

        String totalPrice = String.format(Locale.US, "%.2f", creditCardChargeAmountDollars);  // Amount Passed to Stripe, not Cart Amount
        String currencyCode = AppManager.getInstance().appContent.optJSONObject("app").optString("currencyCode");

        // The tokenization parameters make the wallet return a token for the Stripe gateway, using
        // the app's publishable key. The estimated total is the card charge as it stands when this
        // method runs.
        MaskedWalletRequest maskedWalletRequest = MaskedWalletRequest.newBuilder()
                .setPaymentMethodTokenizationParameters(PaymentMethodTokenizationParameters.newBuilder()
                        .setPaymentMethodTokenizationType(1)
                        .addParameter("gateway", "stripe")
                        .addParameter("stripe:publishableKey", AppManager.getInstance().getStripePublishableKey())
                        .addParameter("stripe:version", "4.1.4")
                        .build())
                .setMerchantName("Sample Car Wash")
                .setShippingAddressRequired(false)
                .setPhoneNumberRequired(false)
                .setEstimatedTotalPrice(totalPrice)
                .setCurrencyCode(currencyCode)
                .build();

        // The masked wallet request code given here is what onActivityResult matches before it
        // loads the full wallet.
        walletFragment.initialize(WalletFragmentInitParams.newBuilder()
                .setMaskedWalletRequest(maskedWalletRequest)
                .setMaskedWalletRequestCode(LOAD_MASKED_WALLET_REQUEST_CODE)
                .setAccountName("Sample Car Wash")
                .build());

        // replace puts the fragment into the container under WALLET_FRAGMENT_TAG, so a repeat call
        // swaps out the old one.
        this.getFragmentManager().beginTransaction().replace(R.id.android_pay_button_container, walletFragment, WALLET_FRAGMENT_TAG).commit();
    }

    /**
     * Process Successful Payment
     */
    private void processSuccessfulPayment(String stripeChargeId, String stripeBalanceTransactionId) {
        // Runs after a charge or a fully covered order. It updates the balance, saves the order
        // and queues the referral and coupon redemption. The next screen is shown only from the
        // save request's success reply.
        Log.i("INFO", "Process Successful Payment... Stripe Charge ID [" + stripeChargeId + "], Stripe Balance Transaction ID [" + stripeBalanceTransactionId + "]");
        // A new id on each call, read by processCouponCode below. It must be set before
        // processCouponCode builds its URL.
        sTransactionId = UUID.randomUUID().toString().toLowerCase();
        Log.i("INFO", "New Transaction ID [" + sTransactionId + "]");

        // The stored balance is updated only when this order used part of it.
        if (accountBalanceDollars != accountBalanceDollarsUpdated) {
            BaseActivity baseActivity = (BaseActivity) getActivity();
            baseActivity.updateAccountBalance(String.format(Locale.US, "%.2f", accountBalanceDollarsUpdated));
        }

        payButton.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_PAYMENT_SUCCESSFUL"));

        String sUuid = UUID.randomUUID().toString();
        // Removing the first hyphen and then taking 10 characters gives the first 8 hex digits
        // plus two more. Example: "1b4e28ba-2fa1-..." becomes "1B4E28BA2F".
        String sOrderReferenceId = sUuid.replaceFirst("-", "").substring(0, 10).toUpperCase();
        HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sProgramName = (String) parametersMap.get("com.syvator.SyvaTor.KEY_SELECTED_PROGRAM_NAME");
        String sExtraIds = "";
        String sDescription = sProgramName;
        String sSelectedProgramExtras = (String) parametersMap.get("com.syvator.SyvaTor.KEY_SELECTED_PROGRAM_EXTRAS");
        if (sSelectedProgramExtras != null) {
            ArrayList<CarWashExtraItem> carWashExtraItems = AppManager.getInstance().deserializeCarWashExtras(sSelectedProgramExtras);
            final ArrayList<String> extraIds = new ArrayList<>();
            final ArrayList<String> extraNames = new ArrayList<>();
            for (CarWashExtraItem carWashExtraItem : carWashExtraItems) {
                extraIds.add(carWashExtraItem.getExtraId());
                extraNames.add(carWashExtraItem.getExtraName());
            }

            Log.i("INFO", "Unsorted Extra IDs [" + TextUtils.join(",", extraIds) + "]");
            // A case-insensitive sort gives the same extra id string for the same set of extras,
            // whatever the selection order. Example: "c2,A1,b3" becomes "A1,b3,c2".
            Collections.sort(extraIds, String.CASE_INSENSITIVE_ORDER);
            sExtraIds = TextUtils.join(",", extraIds);
            Log.i("INFO", "Sorted Extra IDs [" + sExtraIds + "]");

            sDescription = sDescription + " (+ " + TextUtils.join(", ", extraNames) + ")";
        }

        // The order is saved with an item count of 1 and a description that includes the extras.
        saveOrderDetails(sOrderReferenceId, 1, sDescription, sExtraIds, stripeChargeId, stripeBalanceTransactionId);

        // The referral and coupon requests are queued right after the save request, without
        // waiting for its reply.
        if (this.referralCodeValue != null) {
            processReferralCode(referralCodeValue);
        }
        if (this.couponCodeValue != null) {
            processCouponCode(couponCodeValue, "Y");
        }
    }

    /**
     * A pre-authorization saves no order here. Only the referral code is processed, and the
     * transaction id is passed on to the next screen.
     */
    private void processSuccessfulPreAuthorization(String transactionId) {
        Log.i("INFO", "Process Successful Pre Authorization... Transaction ID [" + transactionId + "]");
        payButton.setText("Pre-Authorization Successful");
        if (this.referralCodeValue != null) {
            processReferralCode(referralCodeValue);
        }
        displayNextViewPreAuthorization(transactionId);
    }

    /**
     * Display Order Complete Alert
     */
    private void displayOrderCompleteAlert(final String orderReferenceId) {
        // Shows the order reference in a confirmation and moves to the next screen only when OK is
        // pressed.
        Log.i("INFO", "Display Order Complete Alert... Order Reference ID [" + orderReferenceId + "]");

        if (context == null) {
            return;
        }

        String sSuccessMessage = "Thank you for your purchase! Your order was successfully processed, and your order reference ID is " + orderReferenceId + ".";
        HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sActivationMethod = (String) parametersMap.get("com.syvator.SyvaTor.KEY_ACTIVATION_METHOD");
        // Attendant and lpr activations use the localized two-part message around the reference id
        // instead of the default English text.
        boolean hideCarWashCode = sActivationMethod.equals("attendant");
        boolean hideRfidCode = sActivationMethod.equals("lpr");
        if (hideCarWashCode || hideRfidCode) {
            String sSuccessMessage1 = AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_ORDER_SUCCESS_MESSAGE_ATTENDANT_1");
            String sSuccessMessage2 = AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_ORDER_SUCCESS_MESSAGE_ATTENDANT_2");
            sSuccessMessage = sSuccessMessage1 + orderReferenceId + sSuccessMessage2;
        }
        String sTitle = AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_ORDER_COMPLETE");

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        AlertDialog alertDialog = builder.create();
        alertDialog.setTitle(sTitle);
        alertDialog.setMessage(sSuccessMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        displayNextView(orderReferenceId);
                    }
                });
        alertDialog.show();
    }

    /**
     * Routes by activation method after a completed order. It puts the order reference id into the
     * map and sets the transaction id to empty.
     */
    private void displayNextView(final String orderReferenceId) {
        Log.i("INFO", "Display Next View...");

        HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        parametersMap.put("com.syvator.SyvaTor.KEY_ORDER_REFERENCE_ID", orderReferenceId);
        parametersMap.put("com.syvator.SyvaTor.KEY_TRANSACTION_ID", "");

        Activity activity;
        // The stored context is used when it is an Activity, because this can run from a dialog or
        // a network callback. If neither source gives an activity, navigation is skipped.
        if (context instanceof Activity){
            activity = (Activity) context;
        }
        else{
            activity = getActivity();
        }
        if (activity == null) {
            return;
        }

        String sActivationMethod = (String) parametersMap.get("com.syvator.SyvaTor.KEY_ACTIVATION_METHOD");
        // The attendant and lpr screens get no parameter map, while the QR code and wash code
        // screens receive it. Attendant, automatic QR and the default wash code path also speak a
        // configured text when it is non-empty.
        if (sActivationMethod.equals("attendant")) {
            ((TabsActivity) activity).displayFragment("CarWashScanQrCode", "", false, null);
            String sSpeakText = AppManager.getInstance().appContent.optJSONObject("styles").optString("speakTextSingleWashPurchaseAttendant");
            if (!sSpeakText.isEmpty()) {
                AppManager.getInstance().speakText(sSpeakText);
            }
        }
        else if (sActivationMethod.equals("lpr")) {
            ((TabsActivity) activity).displayFragment("CarWashLprInstructions", "", false, null);
        }
        else if (sActivationMethod.equals("qrcodeautomatic")) {
            ((TabsActivity) activity).displayFragment("CarWashServicesQrCodeAutomatic", "", false, parametersMap);
            String sSpeakText = AppManager.getInstance().appContent.optJSONObject("styles").optString("speakTextSingleWashPurchaseQrCodeAutomatic");
            if (!sSpeakText.isEmpty()) {
                AppManager.getInstance().speakText(sSpeakText);
            }
        }
        else if (sActivationMethod.equals("qrcodetimer")) {
            ((TabsActivity) activity).displayFragment("CarWashServicesQrCodeTimer", "", false, parametersMap);
        }
        else {
            ((TabsActivity) activity).displayFragment("CarWashServicesWashCode", "", false, parametersMap);
            String sSpeakText =AppManager.getInstance().appContent.optJSONObject("styles").optString("speakTextSingleWashPurchaseWashCode");
            if (!sSpeakText.isEmpty()) {
                AppManager.getInstance().speakText(sSpeakText);
            }
        }
    }

    private void displayNextViewPreAuthorization(final String transactionId) {
        Log.i("INFO", "Display Next View Pre Authorization...");

        // Returns when detached, since navigation needs the hosting TabsActivity.
        if (getActivity() == null) {
            return;
        }

        HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // The reverse of displayNextView: the transaction id is set and the order reference is set
        // to empty.
        parametersMap.put("com.syvator.SyvaTor.KEY_TRANSACTION_ID", transactionId);
        parametersMap.put("com.syvator.SyvaTor.KEY_ORDER_REFERENCE_ID", "");

        String sActivationMethod = (String) parametersMap.get("com.syvator.SyvaTor.KEY_ACTIVATION_METHOD");
        // Only qrcodetimer gets its own screen; every other method falls back to the wash code
        // screen.
        if (sActivationMethod.equals("qrcodetimer")) {
            ((TabsActivity) getActivity()).displayFragment("CarWashServicesQrCodeTimer", "", false, parametersMap);
        }
        else {
            ((TabsActivity) getActivity()).displayFragment("CarWashServicesWashCode", "", false, parametersMap);
        }
    }

    /**
     * Display Error in Alert
     */
    private void displayError(String title, String message) {
        // Shared error dialog for payment and network failures. It does nothing when the fragment
        // is detached.
        Log.i("INFO", "Display Error... Title [" + title + "], Message [" + message + "]");

        if (context == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        AlertDialog alertDialog = builder.create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    /**
     * Charge the Credit Card for the Program Amount Chosen
     */
    private void executeCharge(String tokenId) {
        // Posts the charge to the backend with the given source, which is a Stripe token id or a
        // saved customer source id. Success continues to processSuccessfulPayment; every failure
        // shows an alert and calls refreshView.
        Log.i("INFO", "Execute Charge... Token ID [" + tokenId + "]");

        final SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sEmail = sharedPreferences.getString("com.syvator.SyvaTor.KEY_USER_EMAIL_ADDRESS", "");
        String sLocationId = sharedPreferences.getString("com.syvator.SyvaTor.KEY_LOCATION_ID", "");
        String sCurrencyCode = AppManager.getInstance().appContent.optJSONObject("app").optString("currencyCode");
        // Amounts go out in cents, rounded rather than truncated. Example: 1.15 × 100 evaluates to
        // 114.99999999999999, which Math.round turns into 115, whereas a cast alone would give
        // 114.
        int iAmount = (int) Math.round(creditCardChargeAmountDollars * 100);

        // A JSON body of string values. The amount is the card charge, not the order total.
        Map<String, String> postParams = new HashMap<String, String>();
        postParams.put("appid", AppManager.getInstance().getAppId());
        postParams.put("email", sEmail);
        postParams.put("source", tokenId);
        postParams.put("amount", String.valueOf(iAmount));
        postParams.put("currencycode", sCurrencyCode);
        postParams.put("locationid", sLocationId);

        /* Define Web Service Response Handler */
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Execute Charge) = [" + response.toString() + "]");
                try {
                    boolean error = response.getBoolean("error");

                    // A reported error shows the server's message, and refreshView then re-enables
                    // the pay button for another try.
                    if (error) {
                        String message = response.getString("errorMessage");
                        displayError("Error", message);
                        refreshView();
                    }
                    else {
                        /* Process Successful Payment */
                        String transactionId = response.getString("stripeChargeId");
                        // Both ids are read with getString, so a success reply missing either one
                        // is handled as a parse failure below.
                        String stripeBalanceTransactionId = response.getString("stripeBalanceTransactionId");
                        processSuccessfulPayment(transactionId, stripeBalanceTransactionId);
                    }
                }
                catch (JSONException je) {
                    Log.i("INFO", "Error Parsing JSON (Execute Charge)... Message [" + je.getMessage() + "]");
                    String sMessageText = "An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.";
                    displayError("Error", sMessageText);
                    refreshView();
                }
            }
        };

        /* Define Web Service Error Response Handler */
        Response.ErrorListener responseErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The status code and raw body are logged when a network response exists. The user
                // sees only a generic message.
                Log.i("INFO", "Error in Web Service Response (Execute Charge)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + (error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "") + "], Raw Data [" + (error.networkResponse != null && error.networkResponse.data != null ? new String(error.networkResponse.data) : "") + "]");
                String sMessageText = "An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.";
                displayError("Error", sMessageText);
                refreshView();
            }
        };

        /* Invoke Web Service to Charge Card via Stripe */
        String url = "https://api.carwash-backend.example/ws/mobile/stripechargecustomer.php";
        // Passing a JSON body makes Volley send this as a POST.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(url, new JSONObject(postParams), responseListener, responseErrorListener) {
            /**
             * Passing Some Request Headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = new HashMap<String, String>();
                // Every backend request in this class sends the access token in this header.
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        // Adding request to request queue
        jsonRequest.setShouldCache(false);
        // Caching is turned off so that each request reaches the server. Every request in this
        // class uses the same retry policy.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + postParams.toString() + "]");
    }

    private void preAuthorizeCharge(String tokenId) {
        // Posts a pre-authorization instead of a charge. Along with the pre-authorization amount,
        // it sends the balance, the coupon amount, the program id and the activation method.
        Log.i("INFO", "Pre Authorize Charge... Token ID [" + tokenId + "]");

        final SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sEmail = sharedPreferences.getString("com.syvator.SyvaTor.KEY_USER_EMAIL_ADDRESS", "");
        String sLocationId = sharedPreferences.getString("com.syvator.SyvaTor.KEY_LOCATION_ID", "");
        String sCurrencyCode = AppManager.getInstance().appContent.optJSONObject("app").optString("currencyCode");

        HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sProgramId = (String) parametersMap.get("com.syvator.SyvaTor.KEY_SELECTED_PROGRAM_ID");
        String sPreAuthorizationAmount = (String) parametersMap.get("com.syvator.SyvaTor.KEY_PRE_AUTHORIZATION_AMOUNT");
        String sActivationMethod = (String) parametersMap.get("com.syvator.SyvaTor.KEY_ACTIVATION_METHOD");

        Map<String, String> postParams = new HashMap<String, String>();
        postParams.put("appid", AppManager.getInstance().getAppId());
        postParams.put("locationid", sLocationId);
        postParams.put("email", sEmail);
        postParams.put("source", tokenId);
        postParams.put("preauthamount", sPreAuthorizationAmount);
        // These doubles go out through String.valueOf, so 5.0 is sent as "5.0", unlike the "%.2f"
        // format used elsewhere. The pre-authorization amount is the map string as given.
        postParams.put("balance", String.valueOf(accountBalanceDollars));
        postParams.put("couponamount", String.valueOf(couponCodeAmountOffDollars));
        postParams.put("currencycode", sCurrencyCode);
        postParams.put("programid", sProgramId);
        postParams.put("activationmethod", sActivationMethod);

        /* Define Web Service Response Handler */
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Pre Authorize Charge) = [" + response.toString() + "]");
                try {
                    boolean error = response.getBoolean("error");

                    // Failure handling matches executeCharge: an alert plus refreshView.
                    if (error) {
                        String message = response.getString("errorMessage");
                        displayError("Error", message);
                        refreshView();
                    }
                    else {
                        /* Process Successful Pre Authorization */
                        String transactionId = response.getString("transactionId");
                        // The transactionId from the reply reaches the next screen through
                        // processSuccessfulPreAuthorization.
                        processSuccessfulPreAuthorization(transactionId);
                    }
                }
                catch (JSONException je) {
                    Log.i("INFO", "Error Parsing JSON (Pre Authorize Charge)... Message [" + je.getMessage() + "]");
                    String sMessageText = "An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.";
                    displayError("Error", sMessageText);
                    refreshView();
                }
            }
        };

        /* Define Web Service Error Response Handler */
        Response.ErrorListener responseErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Pre Authorize Charge)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + (error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "") + "], Raw Data [" + (error.networkResponse != null && error.networkResponse.data != null ? new String(error.networkResponse.data) : "") + "]");
                String sMessageText = "An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.";
                displayError("Error", sMessageText);
                refreshView();
            }
        };

        /* Invoke Web Service to Pre Authorize Card via Stripe */
        String url = "https://api.carwash-backend.example/ws/mobile/stripechargecustomerpreauthorize.php";
        JsonObjectRequest jsonRequest = new JsonObjectRequest(url, new JSONObject(postParams), responseListener, responseErrorListener) {
            /**
             * Passing Some Request Headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        // Adding request to request queue
        jsonRequest.setShouldCache(false);
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + postParams.toString() + "]");
    }


    /**
     * Save Order Details
     */
    private void saveOrderDetails(final String orderReferenceId, int iItemCount, String sOrderDescription, String sOrderExtras, String stripeChargeId, String stripeBalanceTransactionId) {
        // Records the completed order on the backend, with amounts taken from the shared fields.
        // Success leads to the confirmation alert or straight to the next screen.
        Log.i("INFO", "Save Order Details... Order Reference ID [" + orderReferenceId + "], Item Count [" + iItemCount + "], Order Description [" + sOrderDescription + "], Extra IDs [" + sOrderExtras + "], Stripe Charge ID [" + stripeChargeId + "], Stripe Balance Transaction ID [" + stripeBalanceTransactionId + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sEmail = sharedPreferences.getString("com.syvator.SyvaTor.KEY_USER_EMAIL_ADDRESS", "");
        String sLocationId = sharedPreferences.getString("com.syvator.SyvaTor.KEY_LOCATION_ID", "");
        String sBillingZipCode = sharedPreferences.getString("com.syvator.SyvaTor.KEY_BILLING_ZIP_CODE", "");

        HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sProgramId = (String) parametersMap.get("com.syvator.SyvaTor.KEY_SELECTED_PROGRAM_ID");
        String sVehicleId = (String) parametersMap.get("com.syvator.SyvaTor.KEY_VEHICLE_ID");
        String sRainCheckEnabled = (String) parametersMap.get("com.syvator.SyvaTor.KEY_RAIN_CHECK_ENABLED");
        String sLightShowId = (String) parametersMap.get("com.syvator.SyvaTor.KEY_LIGHT_SHOW_ID");

        // Missing vehicle and light show ids become empty strings. The rain check value is sent as
        // found in the map.
        sVehicleId = (sVehicleId == null) ? "" : sVehicleId;
        sLightShowId = (sLightShowId == null) ? "" : sLightShowId;

        // orderamount is the price with extras but without tax, and chargeamount is the card part.
        // Example: the 10.00 order with 0.80 tax, a 5.00 balance and a 2.00 coupon sends
        // orderamount 10.00, chargeamount 3.80 and salestaxamount 0.80.
        String sOrderTotal = String.format(Locale.US, "%.2f", programPriceDollars);
        String sBalanceAmount = String.format(Locale.US, "%.2f", accountBalanceDollars);
        String sBalanceAmountUpdated = String.format(Locale.US, "%.2f", accountBalanceDollarsUpdated);
        String sCouponAmount = String.format(Locale.US, "%.2f",couponCodeAmountOffDollars);
        String sSalesTaxAmount = String.format(Locale.US, "%.2f",salesTaxDollars);
        String sCouponCode = (this.couponCodeValue == null) ? "" : this.couponCodeValue;

        Map<String, String> postParams = new HashMap<String, String>();
        postParams.put("appid", AppManager.getInstance().getAppId());
        postParams.put("email", sEmail);
        postParams.put("orderid", orderReferenceId);
        postParams.put("chargeamount", String.format(Locale.US, "%.2f", creditCardChargeAmountDollars));
        postParams.put("orderamount", sOrderTotal);
        postParams.put("itemcount", String.valueOf(iItemCount));
        postParams.put("description", sOrderDescription);
        postParams.put("locationid", sLocationId);
        postParams.put("programid", sProgramId);
        postParams.put("extraids", sOrderExtras);
        postParams.put("vehicleid", sVehicleId);
        postParams.put("balanceamount", sBalanceAmount);
        postParams.put("balanceamountupdated", sBalanceAmountUpdated);
        postParams.put("couponamount", sCouponAmount);
        postParams.put("couponcode", sCouponCode);
        postParams.put("salestaxamount", sSalesTaxAmount);
        postParams.put("billingzipcode", sBillingZipCode);
        postParams.put("stripechargeid", stripeChargeId);
        postParams.put("stripebalancetransactionid", stripeBalanceTransactionId);
        postParams.put("raincheckenabled", sRainCheckEnabled);
        postParams.put("lightshowid", sLightShowId);

        // Add the order details JSON array
        JSONArray orderItemsArray = new JSONArray();
        // The items list holds one entry and is embedded as a JSON string in the orderitems field,
        // not as a nested array.
        Map<String, String> itemsPostParams = new HashMap<String, String>();
        itemsPostParams.put("itemquantity", String.valueOf(iItemCount));
        itemsPostParams.put("itemtitle", sOrderDescription);
        orderItemsArray.put(new JSONObject(itemsPostParams));

        postParams.put("orderitems", orderItemsArray.toString());

        /* Define Web Service Response Handler */
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Save Order Details) = [" + response.toString() + "]");
                try {
                    boolean error = response.getBoolean("error");

                    // A save error shows only the server's message.
                    if (error) {
                        String message = response.getString("errorMessage");
                        displayError("Error", message);
                    }
                    else {
                        // When skipSingleWashPaymentConfirmation is "Y", the next screen shows
                        // directly; otherwise the order complete alert comes first.
                        String sSkipPaymentConfirmation = AppManager.getInstance().appContent.getJSONObject("styles").optString("skipSingleWashPaymentConfirmation");
                        if (sSkipPaymentConfirmation.equals("Y")) {
                            displayNextView(orderReferenceId);
                        }
                        else {
                            displayOrderCompleteAlert(orderReferenceId);
                        }
                    }
                }
                catch (JSONException je) {
                    // Failure messages here include the order reference id, since by this point
                    // the charge has already succeeded or was not needed.
                    Log.i("INFO", "Error Parsing JSON (Save Order Details)... Message [" + je.getMessage() + "]");
                    String sMessageText = "An unexpected error occurred when processing your payment. Please contact us at support@carwash-backend.example to resolve this issue and mention order reference ID " + orderReferenceId + ".";
                    displayError("Error", sMessageText);
                    refreshView();
                }
            }
        };

        /* Define Web Service Error Response Handler */
        Response.ErrorListener responseErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Save Order Details)... Error Message [" + error.getMessage() + "]");
                String sMessageText = "An unexpected error occurred when processing your payment. Please contact us at support@carwash-backend.example to resolve this issue and mention order reference ID " + orderReferenceId + ".";
                displayError("Error", sMessageText);
                refreshView();
            }
        };

        /* Invoke Web Service to Save Order Details */
        String url = "https://api.carwash-backend.example/ws/mobile/saveorderdetails.php";
        JsonObjectRequest jsonRequest = new JsonObjectRequest(url, new JSONObject(postParams), responseListener, responseErrorListener) {
            /**
             * Passing Some Request Headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        // Adding request to request queue
        jsonRequest.setShouldCache(false);
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + postParams.toString() + "]");
    }


    /**
     * Validate Referral Code
     */
    private void validateReferralCode(final String referralCode) {
        // Checks a referral code with the server. Only a success reply stores it and refreshes the
        // screen.
        Log.i("INFO", "Validate Referral Code [" + referralCode + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sEmail = sharedPreferences.getString("com.syvator.SyvaTor.KEY_USER_EMAIL_ADDRESS", "");

        String appId = AppManager.getInstance().getAppId();
        // Email and code are URL-encoded, while the app id is inserted as it is.
        String url = "https://api.carwash-backend.example/ws/mobile/validatereferralcode.php?appid=" + appId + "&email=" + Uri.encode(sEmail) + "&referralcode=" + Uri.encode(referralCode);

        /* Define Web Service Response Handler */
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Validate Referral Code) = [" + response.toString() + "]");
                try {
                    boolean error = response.getBoolean("error");

                    if (error) {
                        String sErrorMessage = response.getString("errorMessage");
                        displayReferralCodeErrorAlert(sErrorMessage);
                    }
                    else {
                        // The code is stored only once the server accepts it, and this stored
                        // value is what processReferralCode later sends.
                        referralCodeValue = referralCode;
                        refreshView();
                    }
                }
                catch (JSONException je) {
                    Log.e("ERROR", "Exception Occurred... Message [" + je.getMessage() + "]");
                    String sErrorMessage = "An unexpected error occurred when validating your referral code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.";
                    displayReferralCodeErrorAlert(sErrorMessage);
                }
            }
        };

        /* Define Web Service Error Response Handler */
        Response.ErrorListener responseErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Validate Referral Code)... Error Message [" + error.getMessage() + "]");
                String sErrorMessage = "An unexpected error occurred when validating your referral code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.";
                displayReferralCodeErrorAlert(sErrorMessage);
            }
        };

        /* Invoke Web Service to Validate Referral Code */
        JsonObjectRequest jsonRequest = new JsonObjectRequest(url, null, responseListener, responseErrorListener) {
            /**
             * Passing Some Request Headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        // Adding request to request queue
        jsonRequest.setShouldCache(false);
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }


    /**
     * Process Referral Code
     */
    private void processReferralCode(String referralCode) {
        // Redeems the referral code after a purchase. Both handlers only log, so a failure here
        // does not affect the completed order.
        Log.i("INFO", "Process Referral Code [" + referralCode + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sLocationId = sharedPreferences.getString("com.syvator.SyvaTor.KEY_LOCATION_ID", "");
        String sEmail = sharedPreferences.getString("com.syvator.SyvaTor.KEY_USER_EMAIL_ADDRESS", "");

        String appId = AppManager.getInstance().getAppId();
        // Location id and app id go in unencoded, while the email and code are encoded.
        String url = "https://api.carwash-backend.example/ws/mobile/processreferralcodepurchase.php?appid=" + appId + "&locationid=" + sLocationId + "&email=" + Uri.encode(sEmail) + "&referralcode=" + Uri.encode(referralCode);

        /* Define Web Service Response Handler */
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Process Referral Code) = [" + response.toString() + "]");
            }
        };

        /* Define Web Service Error Response Handler */
        Response.ErrorListener responseErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Process Referral Code)... Error Message [" + error.getMessage() + "]");
            }
        };

        /* Invoke Web Service to Process Referral Code */
        JsonObjectRequest jsonRequest = new JsonObjectRequest(url, null, responseListener, responseErrorListener) {
            /**
             * Passing Some Request Headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        // Adding request to request queue
        jsonRequest.setShouldCache(false);
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Validate Coupon Code
     */
    private void validateCouponCode(final String couponCode) {
        // Validates a coupon against the current total. On success it stores the code and its
        // amount off, which refreshView then subtracts.
        Log.i("INFO", "Validate Coupon Code [" + couponCode + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sEmail = sharedPreferences.getString("com.syvator.SyvaTor.KEY_USER_EMAIL_ADDRESS", "");
        String sLocationId = sharedPreferences.getString("com.syvator.SyvaTor.KEY_LOCATION_ID", "");
        // The total sent is programPriceDollars, the price with extras but without tax, as of the
        // last refreshView.
        String sTotal = String.format(Locale.US, "%.2f", programPriceDollars);

        String appId = AppManager.getInstance().getAppId();
        String url = "https://api.carwash-backend.example/ws/mobile/validatecouponcode.php?appid=" + appId + "&locationid=" + sLocationId + "&email=" + Uri.encode(sEmail) + "&couponcode=" + Uri.encode(couponCode) + "&total=" + sTotal + "&source=SINGLE&rfid=&planid=";

        /* Define Web Service Response Handler */
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Validate Coupon Code) = [" + response.toString() + "]");
                try {
                    boolean error = response.getBoolean("error");

                    if (error) {
                        // During the auto-apply check a rejection is silent, so an unusable
                        // configured coupon leaves the screen unchanged.
                        if (!checkingCouponCodeAutoApply) {
                            String sErrorMessage = response.getString("errorMessage");
                            displayCouponCodeErrorAlert(sErrorMessage);
                        }
                    }
                    else {
                        // amountOff must be a number string, and refreshView recomputes every
                        // amount with it.
                        couponCodeValue = couponCode;
                        String amountOff = response.getString("amountOff");
                        couponCodeAmountOffDollars = Double.valueOf(amountOff);
                        refreshView();
                    }

                    // Cleared after any parsed reply, so later manual entries show their errors.
                    checkingCouponCodeAutoApply = false;
                }
                catch (JSONException je) {
                    // Parse and network failures show an alert even during the auto-apply check,
                    // and they leave the flag set.
                    Log.e("ERROR", "Exception Occurred... Message [" + je.getMessage() + "]");
                    String sErrorMessage = "An unexpected error occurred when validating your coupon code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.";
                    displayCouponCodeErrorAlert(sErrorMessage);
                }
            }
        };

        /* Define Web Service Error Response Handler */
        Response.ErrorListener responseErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Validate Coupon Code)... Error Message [" + error.getMessage() + "]");
                String sErrorMessage = "An unexpected error occurred when validating your coupon code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.";
                displayCouponCodeErrorAlert(sErrorMessage);
            }
        };

        /* Invoke Web Service to Validate Coupon Code */
        JsonObjectRequest jsonRequest = new JsonObjectRequest(url, null, responseListener, responseErrorListener) {
            /**
             * Passing Some Request Headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        // Adding request to request queue
        jsonRequest.setShouldCache(false);
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }


    /**
     * Process Coupon Code
     */
    private void processCouponCode(String couponCode, String processAlreadyProcessedCoupons) {
        // Redeems the coupon after a paid order. The second argument goes out as the processed
        // query value, and the transaction id from processSuccessfulPayment is sent with it.
        Log.i("INFO", "Process Coupon Code [" + couponCode + "], Already Processed [" + processAlreadyProcessedCoupons + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sLocationId = sharedPreferences.getString("com.syvator.SyvaTor.KEY_LOCATION_ID", "");
        String sEmail = sharedPreferences.getString("com.syvator.SyvaTor.KEY_USER_EMAIL_ADDRESS", "");

        String appId = AppManager.getInstance().getAppId();
        // The transaction id is appended unencoded; it is a lowercase UUID, or empty before any
        // payment.
        String url = "https://api.carwash-backend.example/ws/mobile/processcouponcode.php?appid=" + appId + "&locationid=" + sLocationId + "&email=" + Uri.encode(sEmail) + "&couponcode=" + Uri.encode(couponCode) + "&processed=" + processAlreadyProcessedCoupons + "&source=SINGLE&planid=&transactionid=" + this.sTransactionId;

        /* Define Web Service Response Handler */
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Process Coupon Code) = [" + response.toString() + "]");
            }
        };

        /* Define Web Service Error Response Handler */
        Response.ErrorListener responseErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Process Coupon Code)... Error Message [" + error.getMessage() + "]");
            }
        };

        /* Invoke Web Service to Process Coupon Code */
        JsonObjectRequest jsonRequest = new JsonObjectRequest(url, null, responseListener, responseErrorListener) {
            /**
             * Passing Some Request Headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        // Adding request to request queue
        jsonRequest.setShouldCache(false);
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Get Car Wash Out of Service Status
     */
    private void getCarWashOutOfServiceStatus() {
        // Asks the backend whether the wash is open. Only a washOpen of "Y" lets refreshView
        // enable payment, through carWashOpen.
        Log.i("INFO", "Get Car Wash Out of Service Status");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sLocationId = sharedPreferences.getString("com.syvator.SyvaTor.KEY_LOCATION_ID", "");

        Map<String, String> postParams = new HashMap<String, String>();
        postParams.put("appid", AppManager.getInstance().getAppId());
        postParams.put("locationid", sLocationId);

        /* Define Web Service Response Handler */
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Get Car Wash Out of Service Status) = [" + response.toString() + "]");
                try {
                    // getString throws when washOpen is absent, which leads to the error alert
                    // with carWashOpen unchanged.
                    String washOpen = response.getString("washOpen");

                    carWashOpen = washOpen.equals("Y");
                    if (carWashOpen) {
                        refreshView();
                    }
                    else {
                        // When the wash is closed, the pay button that refreshView already
                        // disabled stays disabled, and this alert explains why.
                        displayError("Oops!", "Sorry! The car wash machine(s) at this site are temporarily out of service. Please contact our support for more information.");
                    }
                }
                catch (JSONException je) {
                    Log.i("INFO", "Error Parsing JSON (Get Car Wash Out of Service Status)... Message [" + je.getMessage() + "]");
                    String sMessageText = "An unexpected error occurred when loading this screen. Please try again or contact our support if the problem persists.";
                    displayError("Error", sMessageText);
                }
            }
        };

        /* Define Web Service Error Response Handler */
        Response.ErrorListener responseErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Out of Service Status)... Error Message [" + error.getMessage() + "]");
                String sMessageText = "An unexpected error occurred when loading this screen. Please try again or contact our support if the problem persists.";
                displayError("Error", sMessageText);
            }
        };

        /* Invoke Web Service to Get Car Wash Out of Service Status */
        String url = "https://api.carwash-backend.example/ws/mobile/getcarwashoutofservicestatus.php";
        JsonObjectRequest jsonRequest = new JsonObjectRequest(url, new JSONObject(postParams), responseListener, responseErrorListener) {
            /**
             * Passing Some Request Headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        // Adding request to request queue
        jsonRequest.setShouldCache(false);
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + postParams.toString() + "]");
    }

    /**
     * Broadcast Receiver Class for Carwash Services Payment Fragment
     */
    public class CarWashServicesPaymentStripeFragmentReceiver extends BroadcastReceiver  {
        /* Local Class Attributes */
        private CarWashServicesPaymentStripeFragment fragment = null;

        /* Local Class Constructor */
        public CarWashServicesPaymentStripeFragmentReceiver(CarWashServicesPaymentStripeFragment fragment) {
            // Holds the fragment so that the broadcast can call its private refreshView.
            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.i("", "CarWashServicesPaymentStripeFragmentReceiver Got Intent Action [" + intent.getAction() + "]");
            // Only the Stripe customer action triggers a refresh, and refreshView then reads the
            // saved sources from AppManager.stripeCustomer.
            if (intent.getAction().equals("com.syvator.SyvaTor.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED")) {
                this.fragment.refreshView();
            }
        }
    }
}
