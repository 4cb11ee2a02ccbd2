/*
 * Captures a member's selected wash program before the QR code scan. It takes the program id and
 * name, plan id, vehicle id and an optional discount-club order reference from the fragment
 * arguments and saves them to shared preferences under the QR code timer keys. It then shows the
 * program name under the membership logo. The Scan button passes the same parameter map on to the
 * scan screen through TabsActivity. The count-up screen later reads the program name from these
 * keys and clears them all once the wash is complete.
 */
package com.syvator.SyvaTor.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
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

import org.json.JSONObject;

public class CarWashMemberClubQrCodeTimerFragment extends Fragment {

    /**
     * Set by whichever onAttach overload runs and cleared in onDetach. The logo load and the
     * animations are built from it.
     */
    Context context;
    FrameLayout frameLayout;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Both overloads route to onAttachToContext, so context is set whether the platform calls one
     * of them or both.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_member_club_qr_code_timer, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerFragment onViewCreated...");

        final SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // The arguments must hold a serializable HashMap under "BUNDLE_PARAMETERS_MAP". The map is
        // cast without a check, and each value read below is cast to String.
        Bundle bundle = getArguments();
        @SuppressWarnings("unchecked")
        final HashMap<String,Object> parametersMap = (HashMap<String,Object>)bundle.getSerializable("BUNDLE_PARAMETERS_MAP");
        String selectedProgramId = (String) parametersMap.get("com.syvator.SyvaTor.KEY_SELECTED_PROGRAM_ID");
        String selectedProgramName = (String) parametersMap.get("com.syvator.SyvaTor.KEY_SELECTED_PROGRAM_NAME");
        String selectedPlanId = (String) parametersMap.get("com.syvator.SyvaTor.KEY_SELECTED_PLAN_ID");
        String vehicleId = (String) parametersMap.get("com.syvator.SyvaTor.KEY_VEHICLE_ID");
        String discountClubOrderReferenceId = "";

        // The discount-club order reference is optional. When the key is absent or maps to null,
        // an empty string is stored instead. The other four values are stored as they are given.
        if (parametersMap.get("com.syvator.SyvaTor.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID") != null) {
            discountClubOrderReferenceId = (String) parametersMap.get("com.syvator.SyvaTor.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID");
        } else {
            discountClubOrderReferenceId = "";
        }

        // commit writes synchronously, so these values are saved before the user can tap Scan and
        // move on.
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.putString("com.syvator.SyvaTor.KEY_MEMBER_QR_CODE_TIMER_PROGRAM_ID", selectedProgramId);
        sharedPreferencesEditor.putString("com.syvator.SyvaTor.KEY_MEMBER_QR_CODE_TIMER_PROGRAM_NAME", selectedProgramName);
        sharedPreferencesEditor.putString("com.syvator.SyvaTor.KEY_MEMBER_QR_CODE_TIMER_PLAN_ID", selectedPlanId);
        sharedPreferencesEditor.putString("com.syvator.SyvaTor.KEY_MEMBER_QR_CODE_TIMER_VEHICLE_ID", vehicleId);
        sharedPreferencesEditor.putString("com.syvator.SyvaTor.KEY_MEMBER_QR_CODE_TIMER_DISCOUNT_CLUB_ORDER_REFERENCE_ID", discountClubOrderReferenceId);
        sharedPreferencesEditor.commit();

        JSONObject carWashMembershipAppContent = AppManager.getInstance().appContent.optJSONObject("carwashmembership");
        String carWashLogoImageUrl = carWashMembershipAppContent.optString("carWashLogoImageUrl");

        ImageView carWashLogoImageView = (ImageView) view.findViewById(R.id.img_car_wash_member_club_app_logo);
        Picasso.with(context).load(carWashLogoImageUrl).into(carWashLogoImageView);

        TextView programNameTextView = (TextView) view.findViewById(R.id.text_car_wash_member_club_program_name);
        programNameTextView.setText(selectedProgramName);

        Button scanQrCodeButton = (Button) view.findViewById(R.id.button_car_wash_member_club_scan_qr_code);
        // The scan screen receives the same parametersMap that was read above, unchanged.
        scanQrCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.i("INFO", "Pressed SCAN QR CODE...");

                //Make sound.
                v.playSoundEffect(SoundEffectConstants.CLICK);

                ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubQrCodeTimerScan", "", false, parametersMap);
            }
        });

        //Perform animations.
        Animation slideInFromTop = AnimationUtils.loadAnimation(context,R.anim.slide_in_top_fade_in);
        Animation slideInFromLeft = AnimationUtils.loadAnimation(context,R.anim.slide_in_left_fade_in);
        Animation slideInFromBottom = AnimationUtils.loadAnimation(context,R.anim.slide_in_bottom_fade_in);

        TextView thankYouTextView = (TextView) view.findViewById(R.id.text_car_wash_member_club_thank_you);
        TextView instructionsTextView = (TextView) view.findViewById(R.id.text_car_wash_member_club_instructions);

        // Logo slides in from the top, the text views from the left and the Scan button from the
        // bottom.
        carWashLogoImageView.startAnimation(slideInFromTop);
        thankYouTextView.startAnimation(slideInFromLeft);
        programNameTextView.startAnimation(slideInFromLeft);
        instructionsTextView.startAnimation(slideInFromLeft);
        scanQrCodeButton.startAnimation(slideInFromBottom);
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerFragment onDetach...");
        super.onDetach();
        // Cleared so the detached activity is no longer referenced through this field.
        context = null;
    }
}
