/*
 * Shows the screen that tells a car wash club member to scan the QR code on a payment kiosk, then
 * opens the scan screen when the button is pressed. It reads plan, vehicle and order values from
 * the fragment's argument map and saves them to shared preferences under QR-code-automatic keys.
 * It then puts the stored extras order reference back into that same map before the map is handed
 * to the scan screen. Logo, button gradient, instructions and spoken prompt all come from the app
 * content JSON held by AppManager. The context kept between attach and detach is used for image
 * loading and animations.
 */
package com.syvator.SyvaTor.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.syvator.SyvaTor.R;
import com.syvator.SyvaTor.activities.TabsActivity;
import com.syvator.SyvaTor.utilities.AppManager;

import java.util.HashMap;

public class CarWashMemberClubQrCodeAutomaticFragment extends Fragment {

    FrameLayout frameLayout;
    /**
     * Host context, set by either onAttach overload and cleared in onDetach; onViewCreated reads
     * it, so it is only valid while attached.
     */
    Context context;

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onAttach(Context)...");

        this.onAttachToContext(context);
    }

    /**
     * Both overloads route through onAttachToContext, so the field is set whichever one the
     * platform calls; running the assignment twice with the same host is harmless.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onAttach(Activity)...");

        this.onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {

        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_member_club_qr_code_automatic, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onViewCreated...");

        // The arguments must carry a HashMap under this key; this same map object is changed below
        // and passed on to the scan screen.
        HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        String selectedProgramId = (String)parametersMap.get("com.syvator.SyvaTor.KEY_SELECTED_PROGRAM_ID");
        String selectedProgramName = (String)parametersMap.get("com.syvator.SyvaTor.KEY_SELECTED_PROGRAM_NAME");
        String selectedPlanId = (String)parametersMap.get("com.syvator.SyvaTor.KEY_SELECTED_PLAN_ID");
        String vehicleId = (String)parametersMap.get("com.syvator.SyvaTor.KEY_VEHICLE_ID");
        String orderReferenceId = (String)parametersMap.get("com.syvator.SyvaTor.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID");
        // Must be present, since it is compared with equals below.
        String isDiscountClub = (String)parametersMap.get("com.syvator.SyvaTor.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB");
        String posType = (String)parametersMap.get("com.syvator.SyvaTor.KEY_POS_TYPE");
        String orderReferenceExtrasId;

        // A missing extras reference becomes an empty string, so the isEmpty check below can
        // decide whether to store it.
        if (parametersMap.get("com.syvator.SyvaTor.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID") != null) {

            orderReferenceExtrasId = (String) parametersMap.get("com.syvator.SyvaTor.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID");
        }
        else {

            orderReferenceExtrasId = "";
        }

        // Only the exact value "Y" stores the discount club values; any other value leaves the
        // earlier stored ones untouched.
        if (isDiscountClub.equals("Y")) {

            SharedPreferences.Editor editor = sharedPreferences.edit();

            editor.putString("com.syvator.SyvaTor.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_ID", selectedProgramId);
            editor.putString("com.syvator.SyvaTor.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_NAME", selectedProgramName);
            editor.putString("com.syvator.SyvaTor.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PLAN_ID", selectedPlanId);
            editor.putString("com.syvator.SyvaTor.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_VEHICLE_ID", vehicleId);
            editor.putString("com.syvator.SyvaTor.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_ORDER_REFERENCE_ID", orderReferenceId);
            editor.putString("com.syvator.SyvaTor.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_POS_TYPE", posType);

            // commit writes synchronously and returns only after the write is done, so the values
            // are stored before the view setup continues.
            editor.commit();
        }

        // An empty reference does not clear the stored one, so the map line below gets either this
        // new reference, one saved on an earlier visit, or an empty string if neither exists.
        if (!orderReferenceExtrasId.isEmpty()) {

            SharedPreferences.Editor editor = sharedPreferences.edit();

            editor.putString("com.syvator.SyvaTor.KEY_QR_CODE_AUTOMATIC_MEMBER_EXTRAS_ORDER_REFERENCE_ID", orderReferenceExtrasId);

            editor.commit();
        }

        // Override the map since we have parameters that may have been amended.
        parametersMap.put("com.syvator.SyvaTor.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID",
                sharedPreferences.getString("com.syvator.SyvaTor.KEY_QR_CODE_AUTOMATIC_MEMBER_EXTRAS_ORDER_REFERENCE_ID", ""));

        // optJSONObject gives null for a missing section, so the app content must contain
        // "carwashmembership"; a missing URL key yields an empty string.
        String carWashLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");

        ImageView imageAppLogo = (ImageView) view.findViewById(R.id.img_car_wash_member_club_app_logo);

        // Picasso loads the logo asynchronously with the attached context and fills the ImageView
        // when it is ready.
        Picasso.with(context).load(carWashLogoImageUrl).into(imageAppLogo);

        TextView textProgamName = (TextView)view.findViewById(R.id.text_car_wash_member_club_program_name);
        textProgamName.setText(selectedProgramName);

        Button buttonScanQrCode = (Button) view.findViewById(R.id.button_car_wash_member_club_scan_qr_code);

        // The listener captures parametersMap, so the scan screen receives the map with the
        // amended extras reference; the cast requires the host activity to be a TabsActivity.
        buttonScanQrCode.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Log.i("INFO", "Pressed SCAN QR CODE...");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubQrCodeAutomaticScan", "", false, parametersMap);
            }
        });

        String buttonColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String buttonColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

        // A colour counts as valid only if it is non-null, not the text "null", not empty, and
        // contains "rgb"; for example "rgb(0,120,255)" passes while "#0078FF" fails.
        boolean buttonColorTopLeftValid = (buttonColorTopLeft != null) && (!"null".equals(buttonColorTopLeft)) && (!buttonColorTopLeft.isEmpty()) && (buttonColorTopLeft.indexOf("rgb") >= 0);
        boolean buttonColorBottomRightValid = (buttonColorBottomRight != null) && (!"null".equals(buttonColorBottomRight)) && (!buttonColorBottomRight.isEmpty()) && (buttonColorBottomRight.indexOf("rgb") >= 0);

        // Both colours must pass; otherwise the button keeps the background from its layout.
        if (buttonColorTopLeftValid && buttonColorBottomRightValid) {

            int[] gradientColorsArray = {
                    AppManager.getInstance().getColorWithRGB(buttonColorTopLeft),
                    AppManager.getInstance().getColorWithRGB(buttonColorBottomRight)
            };

            // With TOP_BOTTOM the first colour is drawn at the top edge and the second at the
            // bottom edge.
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColorsArray);

            // 8 dp is converted to pixels so the rounded corners look the same on screens of any
            // density.
            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));

            gradientDrawable.setShape(GradientDrawable.RECTANGLE);

            buttonScanQrCode.setBackground(gradientDrawable);
        }

        // Each animation is loaded once with the attached context and may be started on more than
        // one view.
        Animation animationSlideInFromTopFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        Animation animationSlideInFromLeftFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation animationSlideInFromFottomFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        TextView textViewThankYou = (TextView) view.findViewById(R.id.text_car_wash_member_club_thank_you);
        TextView textViewInstructions = (TextView) view.findViewById(R.id.text_car_wash_member_club_instructions);

        String instructionsText = AppManager.getInstance().appContent.optJSONObject("styles").optString("qrCodeActivationInstructionsWashClub");

        // optString returns an empty string when the key is absent, and that is what selects the
        // built-in instructions.
        if (instructionsText.isEmpty()) {

            instructionsText = "Ready to start your wash?\n\nJust press the button below\n" +
                    "when the wash is available\n" +
                    "and scan the QR code\n" +
                    "on the payment kiosk";
        }

        textViewInstructions.setText(instructionsText);

        imageAppLogo.startAnimation(animationSlideInFromTopFadeIn);
        // The same left-slide Animation instance is started on three views, so the thank-you text,
        // program name and instructions move in step.
        textViewThankYou.startAnimation(animationSlideInFromLeftFadeIn);
        textProgamName.startAnimation(animationSlideInFromLeftFadeIn);
        textViewInstructions.startAnimation(animationSlideInFromLeftFadeIn);
        buttonScanQrCode.startAnimation(animationSlideInFromFottomFadeIn);

        String qrCodeAutomaticMemberWashRedemptionSpeakText = AppManager.getInstance().appContent.optJSONObject("styles").optString("speakTextMemberWashRedemptionQrCodeAutomatic");
        // The prompt is spoken only when the app content supplies a non-empty text; otherwise
        // nothing is said.
        if (!qrCodeAutomaticMemberWashRedemptionSpeakText.isEmpty()) {
            AppManager.getInstance().speakText(qrCodeAutomaticMemberWashRedemptionSpeakText);
        }

    }

    @Override
    public void onStart() {

        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {

        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {

        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onDetach...");
        super.onDetach();
        // Cleared after super.onDetach so that nothing keeps the host alive once the fragment has
        // left it.
        this.context = null;
    }
}
