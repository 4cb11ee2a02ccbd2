/*
 * Shows a car wash member's wash code. It either asks a web service for a new code or restores one
 * already saved in shared preferences, then shows it as text and, when enabled, as a barcode or QR
 * image loaded by URL. onViewCreated fills the fields from the launch arguments and saved
 * preferences, onStart calls refreshView to paint them, and the getCarWashCode response sets the
 * fields again, saves them and repaints. A code that carries a pre-authorization transaction id
 * starts a Timer that polls the transaction status every 1.5 seconds; the Finished button stays
 * disabled until that status reports complete. Finishing clears the saved preferences, may
 * activate a light show, and returns to the summary fragment.
 */
package com.syvator.SyvaTor.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.syvator.SyvaTor.R;
import com.syvator.SyvaTor.activities.TabsActivity;
import com.syvator.SyvaTor.utilities.AppManager;
import com.syvator.SyvaTor.utilities.CarWashExtraItem;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * State lives in plain fields that the lifecycle methods, the Volley callbacks and the timer task
 * all read and write. A code shown here is saved to preferences so that a recreated fragment can
 * show the same code again.
 */
public class CarWashMemberClubWashCodeFragment extends Fragment {
    /**
     * Text shown as the wash code. It starts as a dotted placeholder and is replaced by a restored
     * or fetched code.
     */
    String sWashCode;
    /**
     * Value drawn as the top barcode image; while it is empty, refreshView loads no image.
     */
    String sBarcodeValue;
    /**
     * Non-empty only for pre-authorized washes. A non-empty value disables the Finished button and
     * drives status polling.
     */
    String sPreAuthorizationTransactionId;
    /**
     * Epoch milliseconds taken from System.currentTimeMillis when the code arrived; 0 hides the
     * timestamp label and skips the age check.
     */
    long washCodeTimestampUTC;
    /**
     * Service and program ids and the program name come from the arguments or from restored
     * preferences, and are saved again with each new code.
     */
    String sCarWashServiceId;
    String sCarWashProgramId;
    String sCarWashProgramName;
    /**
     * Point-of-sale type; in onViewCreated it picks the instructions text and the code text size.
     */
    String sPosType;
    /**
     * Sent as the codetype parameter of the barcode URL, except "qrcode", which switches to the QR
     * image URL.
     */
    String sBarcodeType;
    /**
     * Screen-width fraction kept as text and parsed with Double.valueOf when the barcode image
     * loads.
     */
    String sBarcodePercentWidth;
    /**
     * Passed to the vehicle details request and saved with the code.
     */
    String sVehicleId;
    /**
     * "Y" or "N" from the code response; "Y" can raise a configurable alert in refreshView.
     */
    String sLimitReached;

    /**
     * Set on attach and cleared on detach; dialogs, Picasso loads and animations are built from
     * it.
     */
    Context context;
    TextView programName;
    TextView vehicleMakeModelColor;
    TextView licensePlateNumber;
    TextView vehicleMakeModelColorUnderTopBarcode;
    TextView licensePlateNumberUnderTopBarcode;
    TextView washCodeValue;
    ImageView barcodeImageViewTopScreen;
    TextView washCodeTimestamp;
    TextView thankYou;
    Button finishedButton;

    /**
     * Window brightness captured in onStart so that onStop can put it back.
     */
    float currentScreenBrightness;

    /**
     * Non-null only while polling runs; the setup and stop methods use null as the not-running
     * flag.
     */
    Timer timer;
    /**
     * Extras chosen with the program. refreshView appends their names to the displayed program
     * name.
     */
    ArrayList<CarWashExtraItem> selectedCarWashExtras = new ArrayList<CarWashExtraItem>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onCreateView...");
        // Passes false for attach, because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_car_wash_member_club_wash_code, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onViewCreated...");
        // The logo URL comes from the carwashmembership section of the app content JSON held by
        // AppManager.
        String carWashLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");
        final ImageView logoImageView = (ImageView)view.findViewById(R.id.img_car_wash_member_club_app_logo);
        Picasso.with(context).load(carWashLogoImageUrl).into(logoImageView);

        programName = (TextView)view.findViewById(R.id.text_car_wash_member_club_program_name);

        // Defaults that apply when neither the arguments nor saved preferences provide a value.
        sWashCode = ".....";
        sBarcodeValue = "";
        sPreAuthorizationTransactionId = "";
        washCodeTimestampUTC = 0;
        sPosType = "";
        sBarcodeType = "code39";
        sBarcodePercentWidth = "0.9";
        sVehicleId = "";
        sLimitReached = "N";

        // Launch arguments arrive as a serialized HashMap under BUNDLE_PARAMETERS_MAP. Optional
        // keys fall back to the defaults above when absent, but the three id and name keys are
        // taken as they are, so they can become null.
        final HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        if (parametersMap != null) {
            sCarWashServiceId = (String) parametersMap.get("com.syvator.SyvaTor.KEY_SELECTED_SERVICE_ID");
            sCarWashProgramId = (String) parametersMap.get("com.syvator.SyvaTor.KEY_SELECTED_PROGRAM_ID");
            sCarWashProgramName = (String) parametersMap.get("com.syvator.SyvaTor.KEY_SELECTED_PROGRAM_NAME");
            // get is called twice: once to test for null and once to take the value.
            sPosType = parametersMap.get("com.syvator.SyvaTor.KEY_POS_TYPE") == null ? "" : (String) parametersMap.get("com.syvator.SyvaTor.KEY_POS_TYPE");
            sBarcodeType = parametersMap.get("com.syvator.SyvaTor.KEY_BARCODE_TYPE") == null ? "code39" : (String)parametersMap.get("com.syvator.SyvaTor.KEY_BARCODE_TYPE");
            sBarcodePercentWidth = parametersMap.get("com.syvator.SyvaTor.KEY_BARCODE_PERCENT_WIDTH") == null ? "0.9" : (String)parametersMap.get("com.syvator.SyvaTor.KEY_BARCODE_PERCENT_WIDTH");
            sVehicleId = parametersMap.get("com.syvator.SyvaTor.KEY_VEHICLE_ID") == null ? "" : (String)parametersMap.get("com.syvator.SyvaTor.KEY_VEHICLE_ID");

            String sCarWashProgramExtras = (String) parametersMap.get("com.syvator.SyvaTor.KEY_SELECTED_PROGRAM_EXTRAS");
            if (sCarWashProgramExtras != null) {
                // Extras arrive as one serialized string and are turned back into CarWashExtraItem
                // objects by AppManager.
                selectedCarWashExtras = AppManager.getInstance().deserializeCarWashExtras(sCarWashProgramExtras);
            }
        }

        //Restore Wash Code View from Shared Preferences Data
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // A non-empty saved wash code means an earlier code has not yet been finished. All of its
        // saved values then replace what the arguments set above.
        String washCode = sharedPreferences.getString("com.syvator.SyvaTor.KEY_WASH_CODE", "");
        String washBarcode = sharedPreferences.getString("com.syvator.SyvaTor.KEY_WASH_BARCODE", "");
        long washCodeGeneratedTimestampUTC = sharedPreferences.getLong("com.syvator.SyvaTor.KEY_WASH_CODE_MEMBER_TIMESTAMP", 0);
        String serviceId = sharedPreferences.getString("com.syvator.SyvaTor.KEY_SELECTED_SERVICE_ID", "");
        String programId = sharedPreferences.getString("com.syvator.SyvaTor.KEY_SELECTED_PROGRAM_ID", "");
        String savedProgramName = sharedPreferences.getString("com.syvator.SyvaTor.KEY_SELECTED_PROGRAM_NAME", "");
        String preAuthorizationTransactionId = sharedPreferences.getString("com.syvator.SyvaTor.KEY_TRANSACTION_ID", "");
        // These locals have the same names as fields, so the restore block below writes the fields
        // through this.
        String sPosType = sharedPreferences.getString("com.syvator.SyvaTor.KEY_WASH_CODE_MEMBER_POS_TYPE", "");
        String sBarcodeType = sharedPreferences.getString("com.syvator.SyvaTor.KEY_WASH_CODE_MEMBER_BARCODE_TYPE", "code39");
        String sBarcodePercentWidth = sharedPreferences.getString("com.syvator.SyvaTor.KEY_WASH_CODE_MEMBER_BARCODE_PERCENT_WIDTH", "0.9");
        String sCarWashProgramExtras = sharedPreferences.getString("com.syvator.SyvaTor.KEY_SELECTED_PROGRAM_EXTRAS", "");
        String sVehicleId = sharedPreferences.getString("com.syvator.SyvaTor.KEY_WASH_CODE_MEMBER_CLUB_VEHICLE_ID", "");

        if (!washCode.isEmpty()) {
            Log.i("INFO", "Restoring Wash Code View... Wash Code [" + washCode + "], Program ID [" + programId + "], Program Name [" + savedProgramName + "]");

            // The restore replaces every code-related field, including ids and name, so the
            // restored code shows with the program it was made for.
            this.sWashCode = washCode;
            this.sBarcodeValue = washBarcode;
            this.washCodeTimestampUTC = washCodeGeneratedTimestampUTC;
            this.sCarWashServiceId = serviceId;
            this.sCarWashProgramId = programId;
            this.sCarWashProgramName = savedProgramName;
            this.sPreAuthorizationTransactionId = preAuthorizationTransactionId;
            this.sPosType = sPosType;
            this.sBarcodeType = sBarcodeType;
            this.sBarcodePercentWidth = sBarcodePercentWidth;
            this.sVehicleId = sVehicleId;

            // Saved extras are stored in serialized form; an empty string keeps whatever list the
            // arguments produced.
            if (!sCarWashProgramExtras.isEmpty()) {
                selectedCarWashExtras = AppManager.getInstance().deserializeCarWashExtras(sCarWashProgramExtras);
            }

            // A restored pre-authorized code resumes polling, so a transaction completed while the
            // screen was away is still detected.
            if (!this.sPreAuthorizationTransactionId.isEmpty()) {
                setupStatusCheckTimer();
            }
        }

        vehicleMakeModelColor = (TextView)view.findViewById(R.id.text_car_wash_member_club_vehicle_make_model_color);
        licensePlateNumber = (TextView)view.findViewById(R.id.text_car_wash_member_club_license_plate_number);
        vehicleMakeModelColorUnderTopBarcode = (TextView)view.findViewById(R.id.text_car_wash_member_club_vehicle_make_model_color_under_top_barcode);
        licensePlateNumberUnderTopBarcode = (TextView)view.findViewById(R.id.text_car_wash_member_club_license_plate_number_under_top_barcode);
        washCodeValue = (TextView)view.findViewById(R.id.text_car_wash_member_club_wash_code);
        barcodeImageViewTopScreen = (ImageView)view.findViewById(R.id.img_car_wash_member_barcode_top_screen);

        // The top barcode view is visible only when the styles flag is exactly "Y"; otherwise it
        // is GONE and takes no space.
        String bDisplayTopScreenBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        int visibility = View.GONE;
        if (!bDisplayTopScreenBarcode.isEmpty() && bDisplayTopScreenBarcode.equals("Y")) {
            visibility = View.VISIBLE;
        }
        barcodeImageViewTopScreen.setVisibility(visibility);

        washCodeTimestamp = (TextView)view.findViewById(R.id.text_car_wash_member_club_wash_code_timestamp);

        TextView instructions = (TextView)view.findViewById(R.id.text_car_wash_member_club_instructions);

        // Time-charge flows ask the user to show the code to a cashier; a recognised POS type
        // below replaces this text.
        if (parametersMap != null) {
            if ((parametersMap.get("com.syvator.SyvaTor.KEY_TIME_CHARGE") != null) && ((String)parametersMap.get("com.syvator.SyvaTor.KEY_TIME_CHARGE")).equals("Y")) {
                instructions.setText("Please have the cashier scan this code");
            }
        }

        // Each known POS type gets its own instructions and a 30dp code size. An empty or unknown
        // type keeps whatever text is already set and the layout's size.
        if ((!this.sPosType.isEmpty()) && ("drb".equals(this.sPosType))) {
            instructions.setText("Scan or enter this wash code");
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
        } else if ((!this.sPosType.isEmpty()) && ("ics".equals(this.sPosType))) {
            // ICS instructions can be set in the styles content; an empty value falls back to the
            // fixed text below.
            String icsMessage = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeInstructionsIcs");
            if (icsMessage.isEmpty()) {
                icsMessage = "Scan barcode at top of screen or select enter wash code button to manually enter this code";
            }
            instructions.setText(icsMessage);
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
        } else if ((!this.sPosType.isEmpty()) && ("washify".equals(this.sPosType))) {
            instructions.setText("Scan barcode at top of screen or enter this wash code");
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
        } else if ((!this.sPosType.isEmpty()) && ("unitec".equals(this.sPosType))) {
            instructions.setText("Scan barcode at top of screen");
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
        } else if ((!this.sPosType.isEmpty()) && ("hamilton".equals(this.sPosType))) {
            instructions.setText("Please scan or enter code at kiosk");
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
        }

        finishedButton = (Button)view.findViewById(R.id.button_car_wash_member_club_finished);
        finishedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed FINISHED...");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                // Vacuum programs skip confirmation: saved state is cleared and the summary is
                // shown at once, with no light show call.
                boolean isVacuum = sCarWashProgramId.equals("vacuum");
                if (isVacuum) {
                    resetStoredParameters();
                    ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
                } else {
                    // Other programs ask for confirmation; only "Yes" continues, through
                    // displayNextView, and "No" leaves the screen unchanged.
                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    // Title and message can be set in the styles content, and empty values fall
                    // back to the fixed wording.
                    String alertTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeFinishedAlertTitle");
                    if (alertTitle.isEmpty()) {
                        alertTitle = "Finished Your Wash?";
                    }
                    String alertMessage = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeFinishedAlertMessage");
                    if (alertMessage.isEmpty()) {
                        alertMessage = "Have you already entered or scanned your wash code? Tap \"Yes\" if your wash is complete and you have used your code.";
                    }

                    //Different Alerts when there is a Light Show ID Passed
                    String sLightShowId = (parametersMap != null && parametersMap.get("com.syvator.SyvaTor.KEY_LIGHT_SHOW_ID") != null) ? (String)parametersMap.get("com.syvator.SyvaTor.KEY_LIGHT_SHOW_ID") : "";
                    if (!sLightShowId.isEmpty()) {
                        alertTitle = "Start Your Light Show?";
                        alertMessage = "Have you already entered or scanned your wash code? Tap \"Yes\" if your wash is queued and you are now ready to start your light show inside the car wash.";
                    }

                    alertDialog.setTitle(alertTitle);
                    alertDialog.setMessage(alertMessage);
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            displayNextView();
                        }
                    });
                    alertDialog.show();
                }
            }
        });

        thankYou = (TextView)view.findViewById(R.id.text_car_wash_member_club_thank_you);

        String buttonEnabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String buttonEnabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
        String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
        // A colour string counts as usable only when it is non-null, not the literal "null",
        // non-empty and contains "rgb". The gradient needs both ends to pass.
        boolean bButtonEnabledBackgroundColorTopLeft = (buttonEnabledBackgroundColorTopLeft != null) && (!"null".equals(buttonEnabledBackgroundColorTopLeft)) && (!buttonEnabledBackgroundColorTopLeft.isEmpty()) && (buttonEnabledBackgroundColorTopLeft.indexOf("rgb") >= 0);
        boolean bButtonEnabledBackgroundColorBottomRight = (buttonEnabledBackgroundColorBottomRight != null) && (!"null".equals(buttonEnabledBackgroundColorBottomRight)) && (!buttonEnabledBackgroundColorBottomRight.isEmpty()) && (buttonEnabledBackgroundColorBottomRight.indexOf("rgb") >= 0);
        // Two usable colours give a top-to-bottom gradient with 8dp corners. Failing that, one
        // membership colour gives a flat background with 8dp corners. With neither, the layout's
        // own background stays.
        if (bButtonEnabledBackgroundColorTopLeft && bButtonEnabledBackgroundColorBottomRight) {
            int[] buttonColors = new int[] {AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft), AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight)};
            GradientDrawable buttonDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, buttonColors);
            buttonDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            buttonDrawable.setShape(GradientDrawable.RECTANGLE);
            finishedButton.setBackground(buttonDrawable);
        } else if ((!carWashMembershipButtonColor.isEmpty()) && (carWashMembershipButtonColor.indexOf("rgb") >= 0)) {
            int buttonColor = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);
            GradientDrawable buttonDrawable = new GradientDrawable();
            buttonDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            buttonDrawable.setShape(GradientDrawable.RECTANGLE);
            buttonDrawable.setColor(buttonColor);
            finishedButton.setBackground(buttonDrawable);
        }

        // onStart, which follows at once, shows the placeholder code and any restored values (a
        // second refreshView here showed the old-code alert twice). The response calls refreshView
        // again.

        //Call Get Car Wash Code Web Service to Generate a Car Wash Code for the Member Vehicle
        if (washCode.isEmpty()) {
            // Only a screen without a saved code asks for a new one; a restored code is reused
            // rather than replaced.
            getCarWashCode(sCarWashProgramId, sCarWashServiceId);
        }

        //Get Vehicle Details from the Vehicle ID
        String sDisplayVehicleDetails = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayMemberWashCodeVehicleInfo");
        // All four vehicle labels start hidden. When details arrive, getVehicleDetails shows one
        // pair, either under the code or under the top barcode.
        vehicleMakeModelColor.setVisibility(View.GONE);
        licensePlateNumber.setVisibility(View.GONE);
        vehicleMakeModelColorUnderTopBarcode.setVisibility(View.GONE);
        licensePlateNumberUnderTopBarcode.setVisibility(View.GONE);
        // Details are fetched only when the styles flag is exactly "Y".
        if (sDisplayVehicleDetails.equals("Y")) {
            getVehicleDetails();
        }

        //Animate View UI Elements
        Animation topSlideInFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        Animation leftSlideInFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation bottomSlideInFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);
        logoImageView.startAnimation(topSlideInFadeInAnimation);
        programName.startAnimation(leftSlideInFadeInAnimation);
        // programName and instructions share one Animation instance, so they slide in together.
        instructions.startAnimation(leftSlideInFadeInAnimation);
        finishedButton.startAnimation(bottomSlideInFadeInAnimation);

        //Set a Global Layout Listener with Ability to Adjust Layout for Different Screen Sizes after the Layout is Complete
        final RelativeLayout layoutContainer = (RelativeLayout) view.findViewById(R.id.container_car_wash_member_club_wash_code);
        ViewTreeObserver vto = layoutContainer.getViewTreeObserver();
        // View positions are known only after layout. The check therefore runs on the first global
        // layout, and the listener then removes itself so that it runs once.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                checkSmallScreenLayout();
                layoutContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        //Text to Speech Capability
        String textToSpeak = AppManager.getInstance().appContent.optJSONObject("styles").optString("speakTextMemberWashRedemptionWashCode");
        // Speech happens once per view creation, and only when the styles content supplies text.
        if (!textToSpeak.isEmpty()) {
            AppManager.getInstance().speakText(textToSpeak);
        }
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onStart...");
        super.onStart();
        // Runs on every start, so coming back to this screen repaints from the fields and can show
        // the old-code and limit alerts again.
        refreshView();

        //Increase Screen Brightness to Max Value if Using Top Barcode Screen Display
        WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
        // Saved before any change so onStop can restore the window's own setting, which may be the
        // platform's negative "no override" value.
        currentScreenBrightness = layoutParams.screenBrightness;

        String sDisplayBarcodeEnabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        if (!sDisplayBarcodeEnabled.isEmpty() && sDisplayBarcodeEnabled.equals("Y")) {
            // 1.0 is the platform's full-brightness value; it is applied only while the barcode
            // display flag is "Y".
            float maxBrightness = 1.0f;
            layoutParams.screenBrightness = maxBrightness;
            getActivity().getWindow().setAttributes(layoutParams);
        }
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onStop...");
        super.onStop();

        //Restore the Previous Screen Brightness
        WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
        // Runs whether or not onStart raised brightness; in that case it writes back the unchanged
        // value.
        layoutParams.screenBrightness = currentScreenBrightness;
        getActivity().getWindow().setAttributes(layoutParams);
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onDetach...");
        super.onDetach();
        // Clearing context makes displayWashCodeErrorAlert fall back to the activity. Stopping the
        // timer ends polling, but requests already queued are not cancelled here.
        context = null;
        stopStatusCheckTimer();
    }

    private void refreshView() {
        Log.i("INFO", "Refresh View...");

        // Example: extras "Wheel Shine" and "Tire Gloss" with the program "Deluxe" give "Deluxe (+
        // Wheel Shine, Tire Gloss)"; with no extras, the name shows unchanged.
        String sExtrasNames = "";
        if (!selectedCarWashExtras.isEmpty()) {
            ArrayList<String> extrasNames = new ArrayList<String>();
            for (CarWashExtraItem item : selectedCarWashExtras) {
                extrasNames.add(item.getExtraName());
            }
            sExtrasNames = TextUtils.join(", ", extrasNames);
        }

        String carWashProgramName = sCarWashProgramName;
        carWashProgramName = sExtrasNames.isEmpty() ? carWashProgramName : carWashProgramName + " (+ " + sExtrasNames + ")";

        programName.setText(carWashProgramName);
        // Shows the dotted placeholder until a saved or fetched code replaces sWashCode.
        washCodeValue.setText(sWashCode);

        //Load Barcode Image
        String sDisplayBarcodeEnabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        // Loading needs the flag "Y" and a non-empty barcode value, so the placeholder state
        // fetches no image.
        if (!sDisplayBarcodeEnabled.isEmpty() && sDisplayBarcodeEnabled.equals("Y") && !sBarcodeValue.isEmpty()) {
            try {
                // URLEncoder.encode declares UnsupportedEncodingException, which the catch below
                // logs, and the image is then skipped.
                String barcodeUrl = "https://www.services-host.example/lib/barcode/barcode.php?text=" + URLEncoder.encode(sBarcodeValue, "UTF-8") + "&size=100&orientation=horizontal&codetype=" + sBarcodeType + "&sizefactor=5";
                if (sBarcodeType.equals("qrcode")) {
                    barcodeUrl = "https://www.services-host.example/lib/qrcode/getqrcode.php?appid=" + AppManager.getInstance().getAppId() + "&code=" + sBarcodeValue;
                }

                Log.i("INFO", "Barcode Image URL [" + barcodeUrl + "]");
                // The loading drawable shows until Picasso delivers the image; the width
                // adjustment waits for onSuccess so it applies to the loaded image.
                Picasso.with(context).load(barcodeUrl).placeholder(R.drawable.barcode_image_loading).into(barcodeImageViewTopScreen, new Callback() {
                    @Override
                    public void onSuccess() {
                        Log.i("INFO", "Barcode Image Load Callback Success");

                        //Apply Full Screen Percentage to Calculate Barcode Width
                        if (Double.valueOf(sBarcodePercentWidth) < Double.valueOf("0.9")) {
                            DisplayMetrics displayMetrics = new DisplayMetrics();
                            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                            int windowWidth = displayMetrics.widthPixels;
                            int updatedWidth = (int)(windowWidth * Double.valueOf(sBarcodePercentWidth));
                            Log.i("INFO", "Barcode Image... Window Width [" + windowWidth + "], Full Screen Percentage [" + sBarcodePercentWidth + "], Updated Width [" + updatedWidth + "]");

                            barcodeImageViewTopScreen.getLayoutParams().width = updatedWidth;

                            //For QR Code Image Type, make the Height Equal to the Width
                            if (sBarcodeType.equals("qrcode")) {
                                barcodeImageViewTopScreen.getLayoutParams().height = updatedWidth;
                            }
                            // The changed layout params take effect only after a new layout pass.
                            barcodeImageViewTopScreen.requestLayout();
                        }
                    }

                    @Override
                    public void onError() {
                        Log.i("INFO", "Barcode Image Load Callback Error");
                    }
                });
            } catch (Exception e) {
                Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
            }
        }
        Log.i("INFO", "Display Barcode [" + sDisplayBarcodeEnabled + "], Barcode Value [" + sBarcodeValue + "]");

        //Check for Passed Parameter Values
        HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sLightShowId = (parametersMap != null && parametersMap.get("com.syvator.SyvaTor.KEY_LIGHT_SHOW_ID") != null) ? (String)parametersMap.get("com.syvator.SyvaTor.KEY_LIGHT_SHOW_ID") : "";

        //Update FINISHED Button Text
        boolean isPreAuthorization = !sPreAuthorizationTransactionId.isEmpty();
        if (isPreAuthorization) {
            if ((parametersMap != null) && "Y".equals(parametersMap.get("com.syvator.SyvaTor.KEY_TIME_CHARGE"))) {
                finishedButton.setText("Show Phone to Cashier");
            } else {
                finishedButton.setText("Start Cleaning");
            }
        } else if (!sLightShowId.isEmpty()) {
            finishedButton.setText("Start Light Show");
        }

        //Disable FINISHED Button if Waiting for Transaction Confirmation Prior to Starting Wash
        finishedButton.setEnabled(!isPreAuthorization);

        //Display the Wash Code Generated Timestamp and Display Warning Popup if Code Generated More than 6 Hours Ago
        if (washCodeTimestampUTC > 0) {
            // Timestamp label and age check apply only when a generation time is known.
            washCodeTimestamp.setVisibility(View.VISIBLE);

            // Formats the day, short month name, year and 12-hour time in the device's default
            // time zone and locale.
            SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy 'at' h:mm a");
            String sDisplayWashCodeTimestamp = sdf.format(new Date(Long.valueOf(washCodeTimestampUTC)));
            washCodeTimestamp.setText("Created on " + sDisplayWashCodeTimestamp);

            double timestampNow = System.currentTimeMillis();
            // Six hours in milliseconds: 1000 × 60 × 60 × 6 = 21,600,000. A code made at time T
            // raises the alert once the current time passes T + 21,600,000.
            double crossoverTime = 1000 * 60 * 60 * 6;
            // Because refreshView runs in onStart and after each fetch, an old restored code
            // raises this alert every time the screen starts.
            if (timestampNow > (washCodeTimestampUTC + crossoverTime)) {
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle("Old Wash Code Alert");
                alertDialog.setMessage("The wash code displayed on this screen was generated on " + sDisplayWashCodeTimestamp + ".\n\nIf this is a previously used code, please tap the \"Finished\" button on this screen and generate a new code.");
                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
            }
            Log.i("INFO", "Wash Code Generated Timestamp [" + washCodeTimestampUTC + "], Current Timestamp [" + timestampNow + "]");
        } else {
            washCodeTimestamp.setVisibility(View.GONE);
        }

        //Limit Reached Alerts
        if (sLimitReached.equals("Y")) {
            String displayLimitReachedMessage = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubLimitReachedMessageEnabled");
            String limitReachedMessageText = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubLimitReachedMessageText");
            // The alert needs the enabled flag "Y" and non-empty text from the styles content.
            if (!displayLimitReachedMessage.isEmpty() && displayLimitReachedMessage.equals("Y") && !limitReachedMessageText.isEmpty()) {
                //Display Limit Reached Message Alert
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle("Wash Code Alert");
                alertDialog.setMessage(limitReachedMessageText);
                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
            }
        }
    }

    private void checkSmallScreenLayout() {
        Log.i("INFO", "Check Small Screen Layout...");

        //Check for Small Screen Layout
        int yLocationVehicleMakeModelColor = vehicleMakeModelColor.getTop();
        int yLocationWashCodeValue = washCodeValue.getBottom();
        Log.i("INFO", "Global Layout Complete... Vehicle Make Model Color Label Top Y [" + yLocationVehicleMakeModelColor + "], Wash Code Bottom Y [" + yLocationWashCodeValue + "]");

        // A hidden vehicle label never triggers the change. Nothing here shows the thank-you text
        // again once it is hidden.
        if ((yLocationWashCodeValue > yLocationVehicleMakeModelColor) && (vehicleMakeModelColor.getVisibility() == View.VISIBLE)) {
            //Hide Thank You Text at Bottom of Page
            thankYou.setVisibility(View.GONE);
        }
    }

    private void displayNextView() {
        Log.i("INFO", "Display Next View...");

        //Activate the Light Show when a Light Show ID was Passed
        HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sLightShowId = (parametersMap != null && parametersMap.get("com.syvator.SyvaTor.KEY_LIGHT_SHOW_ID") != null) ? (String)parametersMap.get("com.syvator.SyvaTor.KEY_LIGHT_SHOW_ID") : "";
        if (!sLightShowId.isEmpty()) {
            activateLightShow();
        }

        //Reset the Saved Preferences Data for Navigation to the Next Fragment
        resetStoredParameters();

        ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
    }

    /**
     * Blanks every saved wash-code key, so the next onViewCreated finds an empty code and requests
     * a new one. commit writes synchronously before the caller navigates away.
     */
    private void resetStoredParameters() {
        Log.i("INFO", "Reset Stored Parameters");

        //Reset Shared Preferences Data
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("com.syvator.SyvaTor.KEY_WASH_CODE", "");
        editor.putString("com.syvator.SyvaTor.KEY_WASH_BARCODE", "");
        // A zero timestamp matches the default that onViewCreated reads, so the age check stays
        // off.
        editor.putLong("com.syvator.SyvaTor.KEY_WASH_CODE_MEMBER_TIMESTAMP", 0);
        editor.putString("com.syvator.SyvaTor.KEY_SELECTED_SERVICE_ID", "");
        editor.putString("com.syvator.SyvaTor.KEY_SELECTED_PROGRAM_ID", "");
        editor.putString("com.syvator.SyvaTor.KEY_SELECTED_PROGRAM_NAME", "");
        editor.putString("com.syvator.SyvaTor.KEY_TRANSACTION_ID", "");
        editor.putString("com.syvator.SyvaTor.KEY_WASH_CODE_MEMBER_POS_TYPE", "");
        editor.putString("com.syvator.SyvaTor.KEY_WASH_CODE_MEMBER_BARCODE_TYPE", "");
        editor.putString("com.syvator.SyvaTor.KEY_WASH_CODE_MEMBER_BARCODE_PERCENT_WIDTH", "");
        editor.putString("com.syvator.SyvaTor.KEY_SELECTED_PROGRAM_EXTRAS", "");
        editor.putString("com.syvator.SyvaTor.KEY_WASH_CODE_MEMBER_CLUB_VEHICLE_ID", "");
        editor.commit();
    }

    private void displayWashCodeErrorAlert(String message) {
        Log.i("INFO", "Display Wash Code Error Alert [" + message + "]");

        // The response can arrive after onDetach has cleared the context. In that case the
        // activity is used, and if the activity is gone too no alert is shown.
        Context alertContext = (context != null) ? context : getActivity();
        if (alertContext == null) {
            return;
        }

        AlertDialog alertDialog = new AlertDialog.Builder(alertContext).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage(message);
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // The activity may be gone by the time the user taps Cancel, so navigation is
                // skipped then.
                if (getActivity() != null) {
                    ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
                }
            }
        });
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Contact Support", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // Contact Support leaves this fragment where it is; only Cancel returns to the
                // summary.
                contactSupport();
            }
        });
        alertDialog.show();
    }

    private void contactSupport() {
        // Only the value "email" opens email; any other method, including an empty one, opens the
        // phone dialer.
        String sMethod = AppManager.getInstance().appContent.optJSONObject("styles").optString("contactUsMethod");
        Log.i("INFO", "Contact Support [" + sMethod + "]");
        if ((!sMethod.isEmpty()) && (sMethod.equals("email"))) {
            //Launch Email Capability for Contacting Support by Passing in Support Email Address
            String emailAddress = AppManager.getInstance().appContent.optJSONObject("contact").optString("emailAddress");
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("text/email");
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{emailAddress});
            // The body starts with blank lines for the user's own text, followed by the device
            // manufacturer, model and OS release.
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "\n\n\n\n\n\n\n\n\n\n\n\n-------------------------------------\nTo help us debug issues:\n" + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + ", Android OS " + android.os.Build.VERSION.RELEASE + ", v1.9");
            startActivity(Intent.createChooser(emailIntent, "Send Email"));
        } else {
            //Launch Phone Dialer for Contacting Support by Passing in Support Phone Number
            String phoneNumber = AppManager.getInstance().appContent.optJSONObject("contact").optString("phoneNumber");
            Intent intent = new Intent(Intent.ACTION_DIAL);
            // ACTION_DIAL only fills in the number; the user still places the call.
            intent.setData(Uri.parse("tel:" + phoneNumber));
            startActivity(intent);
        }
    }

    private void setupStatusCheckTimer() {
        Log.i("INFO", "Setup Status Check Timer");

        // The null check stops a second call, for example a restore followed by a fetch, from
        // starting a second timer.
        if (timer == null) {
            timer = new Timer();

            //Wait 1.5 Seconds before Executing the Timer Action and Repeat Every 1.5 Seconds Thereafter
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    //Start Check Status Routine
                    getTransactionStatus();
                }
            }, 1500, 1500);
        }
    }

    private void stopStatusCheckTimer() {
        Log.i("INFO", "Stop Status Check Timer");

        if (timer != null) {
            // cancel stops future runs, and nulling the field lets setupStatusCheckTimer start a
            // new timer later.
            timer.cancel();
            timer = null;
        }
    }

    private void processTransactionStatusUpdate(final JSONObject jsonResponse) {
        Log.i("INFO", "Process Transaction Status Update");

        // View updates hop to the UI thread. With no activity attached, the response is dropped.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i("INFO", "UI Thread Run Method");

                    String sTransactionComplete = jsonResponse.optString("transactionComplete");
                    // Any value other than "Y" leaves the screen unchanged until the next poll.
                    if (sTransactionComplete.equals("Y")) {
                        //Transaction Complete Alert
                        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        String firstName = sharedPreferences.getString("com.syvator.SyvaTor.KEY_USER_FIRST_NAME", "");
                        // The user's saved first name personalises the message; an empty name uses
                        // the plain phrase.
                        String completePhrase = firstName.isEmpty() ? "Your member wash is now complete. Thank you for your visit!" : "Your member wash is now complete. Thank you for your visit, " + firstName + "!";
                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setTitle("Transaction Complete!");
                        alertDialog.setMessage(completePhrase);
                        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // OK leads on to the same finish path as the Finished button's
                                // "Yes", including any light show activation.
                                displayNextView();
                            }
                        });
                        alertDialog.show();

                        //Kill Status Check Timer
                        stopStatusCheckTimer();

                        //Update FINISHED Button
                        finishedButton.setText("Finished");
                        finishedButton.setEnabled(true);
                    }
                }
            });
        }
    }

    private void getCarWashCode(String programId, String serviceId) {
        Log.i("INFO", "Get Car Wash Code... Program ID [" + programId + "], Service ID [" + serviceId + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Missing user email or location id are sent as empty strings.
        String emailAddress = sharedPreferences.getString("com.syvator.SyvaTor.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.syvator.SyvaTor.KEY_LOCATION_ID", "");

        SimpleDateFormat simpleDateFormatter = new SimpleDateFormat("yyyy-MM-dd");
        // Sends the device's local calendar date as yyyy-MM-dd under localtime.
        String localDate = simpleDateFormatter.format(new Date());

        HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sPlanId = (String)parametersMap.get("com.syvator.SyvaTor.KEY_SELECTED_PLAN_ID");
        String sSecondVehiclePlanId = (String)parametersMap.get("com.syvator.SyvaTor.KEY_VEHICLE_PLAN_ID");
        String sSecondVehiclePlanEmail = (String)parametersMap.get("com.syvator.SyvaTor.KEY_VEHICLE_PLAN_EMAIL_ADDRESS");
        String sVehicleId = (String)parametersMap.get("com.syvator.SyvaTor.KEY_VEHICLE_ID");
        String sPreAuthorizationAmount = (String)parametersMap.get("com.syvator.SyvaTor.KEY_PRE_AUTHORIZATION_AMOUNT");
        String sDiscountClub = (String)parametersMap.get("com.syvator.SyvaTor.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB");
        String sDiscountClubOrderReferenceId = (String)parametersMap.get("com.syvator.SyvaTor.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID");
        String sExtrasOrderReferenceId = (parametersMap.get("com.syvator.SyvaTor.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID") != null) ? (String)parametersMap.get("com.syvator.SyvaTor.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID") : "";

        //Check for Linked Accounts Feature Enabled
        String bWashClubLinkedAccountsEnabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubLinkedAccountsEnabled");
        if (bWashClubLinkedAccountsEnabled.isEmpty()) {
            bWashClubLinkedAccountsEnabled = "N";
        }
        // Linked accounts are on only for "Y", and empty counts as "N". When on, and a
        // second-vehicle plan email is present, the code is requested for that email instead of
        // the signed-in user's.
        if ((bWashClubLinkedAccountsEnabled.equals("Y")) && (sSecondVehiclePlanEmail != null) && (!sSecondVehiclePlanEmail.isEmpty())) {
            emailAddress = sSecondVehiclePlanEmail;
        }

        // Stored device id is sent with each code request.
        String sDeviceId = AppManager.getInstance().getStoredDeviceId();

        // Every value except localtime goes through Uri.encode before it joins the query string.
        String urlString = "https://www.services-host.example/ws/mobile/getcarwashcodemember.php" + "?appid=" + Uri.encode(AppManager.getInstance().getAppId()) + "&locationid=" + Uri.encode(locationId) + "&email=" + Uri.encode(emailAddress) + "&programid=" + Uri.encode(programId) + "&serviceid=" + Uri.encode(serviceId) + "&localtime=" + localDate + "&planid=" + Uri.encode(sPlanId) + "&vehicleid=" + Uri.encode(sVehicleId) + "&preauthamount=" + Uri.encode(sPreAuthorizationAmount) + "&discountclub=" + Uri.encode(sDiscountClub) + "&discountcluborderid=" + Uri.encode(sDiscountClubOrderReferenceId) + "&vehicleplanid=" + Uri.encode(sSecondVehiclePlanId) + "&extrasorderid=" + Uri.encode(sExtrasOrderReferenceId) + "&deviceid=" + Uri.encode(sDeviceId);
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.i("INFO", "Web Service Response (Get Car Wash Code) = [" + jsonObject.toString() + "]");

                try {
                    // getBoolean and getString throw JSONException when a key is missing, so a
                    // response lacking any of these fields is only logged by the catch below and
                    // no code is shown.
                    boolean error = jsonObject.getBoolean("error");
                    if (error) {
                        String errorMessage = jsonObject.getString("errorMessage");
                        // Server-supplied message is shown with Cancel, which returns to the
                        // summary, and Contact Support.
                        displayWashCodeErrorAlert(errorMessage);
                    } else {
                        final String washCode = jsonObject.getString("washCode");
                        final String barcodeValue = jsonObject.getString("barcodeValue");
                        final String transactionId = jsonObject.getString("transactionId");
                        final String limitReached = jsonObject.getString("limitReached");

                        // With an activity, the fields are set and repainted through
                        // runOnUiThread; without one, they are set directly on the callback
                        // thread.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "]");

                                    sWashCode = washCode;
                                    sBarcodeValue = barcodeValue;
                                    sPreAuthorizationTransactionId = transactionId;
                                    sLimitReached = limitReached;

                                    //Save Wash Code Generated Timestamp
                                    washCodeTimestampUTC = System.currentTimeMillis();

                                    // Repaints with the new code, barcode and button state, and
                                    // may raise the limit alert.
                                    refreshView();
                                }
                            });
                        } else {
                            Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "]");

                            sWashCode = washCode;
                            sBarcodeValue = barcodeValue;
                            sPreAuthorizationTransactionId = transactionId;
                            sLimitReached = limitReached;

                            //Save Wash Code Generated Timestamp
                            washCodeTimestampUTC = System.currentTimeMillis();

                            refreshView();
                        }

                        //Setup the Check Status Routine to Check for Approved Transaction
                        if (!sPreAuthorizationTransactionId.isEmpty() && getActivity() != null) {
                            // Polling starts only for pre-authorized codes and only while an
                            // activity is attached.
                            setupStatusCheckTimer();
                        }

                        //Store Parameter Values in Shared Preferences Instance
                        HashMap bundleParametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                        // Extras are saved in their serialized argument form, which onViewCreated
                        // deserializes again on restore.
                        String sCarWashProgramExtras = (bundleParametersMap.get("com.syvator.SyvaTor.KEY_SELECTED_PROGRAM_EXTRAS") == null) ? "" : (String)bundleParametersMap.get("com.syvator.SyvaTor.KEY_SELECTED_PROGRAM_EXTRAS");

                        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        // Saving these keys lets onViewCreated show the same code again instead of
                        // asking for another.
                        editor.putString("com.syvator.SyvaTor.KEY_WASH_CODE", washCode);
                        editor.putString("com.syvator.SyvaTor.KEY_WASH_BARCODE", barcodeValue);
                        editor.putLong("com.syvator.SyvaTor.KEY_WASH_CODE_MEMBER_TIMESTAMP", washCodeTimestampUTC);
                        editor.putString("com.syvator.SyvaTor.KEY_SELECTED_SERVICE_ID", sCarWashServiceId);
                        editor.putString("com.syvator.SyvaTor.KEY_SELECTED_PROGRAM_ID", sCarWashProgramId);
                        editor.putString("com.syvator.SyvaTor.KEY_SELECTED_PROGRAM_NAME", sCarWashProgramName);
                        editor.putString("com.syvator.SyvaTor.KEY_TRANSACTION_ID", sPreAuthorizationTransactionId);
                        editor.putString("com.syvator.SyvaTor.KEY_WASH_CODE_MEMBER_POS_TYPE", sPosType);
                        editor.putString("com.syvator.SyvaTor.KEY_WASH_CODE_MEMBER_BARCODE_TYPE", sBarcodeType);
                        editor.putString("com.syvator.SyvaTor.KEY_WASH_CODE_MEMBER_BARCODE_PERCENT_WIDTH", sBarcodePercentWidth);
                        editor.putString("com.syvator.SyvaTor.KEY_SELECTED_PROGRAM_EXTRAS", sCarWashProgramExtras);
                        editor.putString("com.syvator.SyvaTor.KEY_WASH_CODE_MEMBER_CLUB_VEHICLE_ID", sVehicleId);
                        // Non-vacuum programs add one to each of two review-prompt interaction
                        // counters; a missing counter reads as 0, so the first code stores 1.
                        if (!sCarWashProgramId.contains("vacuum")) {
                            //Increment the Yelp Review Prompt and Google Reviews Prompt Interaction Counts
                            editor.putInt("com.syvator.SyvaTor.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", sharedPreferences.getInt("com.syvator.SyvaTor.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0) + 1);
                            editor.putInt("com.syvator.SyvaTor.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", sharedPreferences.getInt("com.syvator.SyvaTor.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 0) + 1);
                        }
                        editor.commit();
                    }
                } catch (JSONException e) {
                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Code)... Error Message [" + error.getMessage() + "]");

                // Any transport or HTTP failure shows this fixed message with the same Cancel and
                // Contact Support choices.
                displayWashCodeErrorAlert("An unexpected error occurred when retrieving your wash code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
            }
        };
        // GET request with a null body; the overridden getHeaders adds the mobile access token to
        // each request.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(urlString, null, responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        // Caching is off so each request reaches the server.
        jsonObjectRequest.setShouldCache(false);
        int socketTimeout = 0;
        int maxNumRetries = -1;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, maxNumRetries, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjectRequest.setRetryPolicy(policy);
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + urlString + "]");
    }

    private void getTransactionStatus() {
        Log.i("INFO", "Get Transaction Status");

        Map<String, String> paramsMap = new HashMap<String, String>();
        // The transaction id is posted as a JSON body with a single key, id.
        paramsMap.put("id", sPreAuthorizationTransactionId);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + jsonObject.toString() + "]");

                //Process Transaction Status Update
                processTransactionStatusUpdate(jsonObject);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" + error.getMessage() + "]");
            }
        };
        // Errors are only logged; the next timer tick simply asks again.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest("https://www.services-host.example/ws/exacta/gettransactionstatus.php", new JSONObject(paramsMap), responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        jsonObjectRequest.setShouldCache(false);
        int socketTimeout = 0;
        int maxNumRetries = -1;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, maxNumRetries, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjectRequest.setRetryPolicy(policy);
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [https://www.services-host.example/ws/exacta/gettransactionstatus.php], Post Parameters [" + paramsMap.toString() + "]");
    }

    private void getVehicleDetails() {
        Log.i("INFO", "Get Vehicle Details... Vehicle ID [" + sVehicleId + "]");

        // Vehicle id comes from the arguments or from restored preferences.
        String urlString = "https://www.services-host.example/ws/mobile/getvehicledetails.php" + "?id=" + sVehicleId;
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.i("INFO", "Web Service Response (Get Vehicle Details) = [" + jsonObject.toString() + "]");

                try {
                    // All five fields are required; if any is missing, JSONException skips the
                    // update and the labels stay hidden.
                    final String sMake = jsonObject.getString("make");
                    final String sModel = jsonObject.getString("model");
                    final String sColor = jsonObject.getString("color");
                    final String sLicensePlateNumber = jsonObject.getString("licensePlateNumber");
                    final String sLicensePlateStateCode = jsonObject.getString("licensePlateStateCode");

                    Log.i("INFO", "Make [" + sMake + "], Model [" + sModel + "], Color [" + sColor + "], License Plate Number [" + sLicensePlateNumber + "], State Code [" + sLicensePlateStateCode + "]");

                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.i("INFO", "UI Thread Run Method");

                                //Create the Vehicle Details Label Strings
                                String sPlateDisplayText = "Plate # " + (sLicensePlateStateCode.isEmpty() ? sLicensePlateNumber : sLicensePlateNumber + " (" + sLicensePlateStateCode + ")");
                                String sMakeModelColor = sMake + " " + sModel + " " + sColor;

                                String sDisplayUnderTopBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayMemberWashCodeVehicleInfoUnderBarcode");
                                // The styles flag "Y" picks the pair under the top barcode; any
                                // other value picks the pair under the code. The other pair stays
                                // hidden.
                                if (sDisplayUnderTopBarcode.equals("Y")) {
                                    //Display Under Top Barcode Labels
                                    licensePlateNumberUnderTopBarcode.setVisibility(View.VISIBLE);
                                    licensePlateNumberUnderTopBarcode.setText(sPlateDisplayText);

                                    vehicleMakeModelColorUnderTopBarcode.setVisibility(View.VISIBLE);
                                    vehicleMakeModelColorUnderTopBarcode.setText(sMakeModelColor);
                                } else {
                                    //Display Under Wash Code Labels
                                    licensePlateNumber.setVisibility(View.VISIBLE);
                                    licensePlateNumber.setText(sPlateDisplayText);

                                    // checkSmallScreenLayout measures this label, so the check
                                    // runs again just after it becomes visible.
                                    vehicleMakeModelColor.setVisibility(View.VISIBLE);
                                    vehicleMakeModelColor.setText(sMakeModelColor);
                                }

                                //Check for Small Screen Layout Adjustments after Vehicle Details Update
                                checkSmallScreenLayout();
                            }
                        });
                    }
                } catch (JSONException e) {
                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Vehicle Details)... Error Message [" + error.getMessage() + "]");
            }
        };
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(urlString, null, responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        jsonObjectRequest.setShouldCache(false);
        // Uses the queue's default retry policy, unlike the other requests here.
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + urlString + "]");
    }

    /**
     * Posts the app id, the user's email, the current wash code and the light show id; the
     * response is only logged and changes nothing on screen.
     */
    private void activateLightShow() {
        Log.i("INFO", "Activate Light Show");

        //Check for Passed Parameter Values
        HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sLightShowId = (parametersMap != null && parametersMap.get("com.syvator.SyvaTor.KEY_LIGHT_SHOW_ID") != null) ? (String)parametersMap.get("com.syvator.SyvaTor.KEY_LIGHT_SHOW_ID") : "";

        //Get Saved Preferences Data for User's Email Account
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String emailAddress = sharedPreferences.getString("com.syvator.SyvaTor.KEY_USER_EMAIL_ADDRESS", "");

        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("appid", AppManager.getInstance().getAppId());
        paramsMap.put("email", emailAddress);
        // Sends sWashCode as the screen currently shows it, so it must run before any reset of the
        // fields.
        paramsMap.put("washcode", sWashCode);
        paramsMap.put("lightshowid", sLightShowId);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.i("INFO", "Web Service Response (Activate Light Show) = [" + jsonObject.toString() + "]");
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Activate Light Show)... Error Message [" + error.getMessage() + "]");
            }
        };
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest("https://www.services-host.example/ws/mobile/activatelightshow.php", new JSONObject(paramsMap), responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        jsonObjectRequest.setShouldCache(false);
        int socketTimeout = 0;
        int maxNumRetries = -1;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, maxNumRetries, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjectRequest.setRetryPolicy(policy);
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [https://www.services-host.example/ws/mobile/activatelightshow.php], Post Parameters [" + paramsMap.toString() + "]");
    }
}
