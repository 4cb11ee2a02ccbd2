/*
 * Shows the confirmation screen for a timer-based car wash program and hands off to the QR scan
 * screen. When the view is created, it reads the order parameters passed in the arguments and
 * saves them to shared preferences under timer-specific keys. It then fills in the logo and
 * program name, animates the views in, and wires the scan button. The attached Context is held in
 * a field from attach until detach, and view setup uses it for image loading and animations.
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

import org.json.JSONObject;

import java.util.HashMap;

public class CarWashServicesQrCodeTimerFragment extends Fragment {

    /**
     * Set by either onAttach overload and nulled in onDetach, so code that uses it must run only
     * while the fragment is attached.
     */
    Context context;
    FrameLayout frameLayout;

    public CarWashServicesQrCodeTimerFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onAttach(Context)...");
        this.onAttachToContext(context);
    }

    /**
     * This is the older Activity-based attach callback. Both overloads route to onAttachToContext,
     * so context is set whichever one the platform calls.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onAttach(Activity)...");
        this.onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onCreateView...");

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_car_wash_services_qr_code_timer, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onViewCreated...");

        // The arguments must carry a HashMap under BUNDLE_PARAMETERS_MAP, or the get calls below
        // throw NullPointerException. Any key missing from the map comes back as a null string.
        final HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String orderReferenceId = parametersMap.get("com.syvator.SyvaTor.KEY_ORDER_REFERENCE_ID");
        String programId = parametersMap.get("com.syvator.SyvaTor.KEY_SELECTED_PROGRAM_ID");
        String programName = parametersMap.get("com.syvator.SyvaTor.KEY_SELECTED_PROGRAM_NAME");
        String transactionId = parametersMap.get("com.syvator.SyvaTor.KEY_TRANSACTION_ID");
        String posType = parametersMap.get("com.syvator.SyvaTor.KEY_POS_TYPE");

        // Copies the five order values to preferences under separate timer keys.
        // SharedPreferences.Editor treats putString with a null value as removing that key.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.putString("com.syvator.SyvaTor.KEY_QR_CODE_TIMER_ORDER_REFERENCE_ID", orderReferenceId);
        sharedPreferencesEditor.putString("com.syvator.SyvaTor.KEY_QR_CODE_TIMER_PROGRAM_ID", programId);
        sharedPreferencesEditor.putString("com.syvator.SyvaTor.KEY_QR_CODE_TIMER_PROGRAM_NAME", programName);
        sharedPreferencesEditor.putString("com.syvator.SyvaTor.KEY_QR_CODE_TIMER_PREAUTHORIZATION_TRANSACTION_ID", transactionId);
        sharedPreferencesEditor.putString("com.syvator.SyvaTor.KEY_QR_CODE_TIMER_POS_TYPE", posType);
        // commit writes synchronously and returns a boolean, which is ignored here.
        sharedPreferencesEditor.commit();

        // optJSONObject returns null when "carwashservices" is absent from appContent, and the
        // optString call would then throw.
        JSONObject carWashServicesJsonObject = AppManager.getInstance().appContent.optJSONObject("carwashservices");
        String carWashLogoImageURL = carWashServicesJsonObject.optString("carWashLogoImageUrl");

        ImageView carWashServicesAppLogoImageView = (ImageView) view.findViewById(R.id.img_car_wash_services_app_logo);
        // Picasso loads the image asynchronously, using the stored context.
        Picasso.with(context).load(carWashLogoImageURL).into(carWashServicesAppLogoImageView);

        TextView carWashServicesProgramNameTextView = (TextView)view.findViewById(R.id.text_car_wash_services_program_name);
        carWashServicesProgramNameTextView.setText(programName);

        Button scanQrCodeButton = (Button)view.findViewById(R.id.button_car_wash_services_scan_qr_code);
        // The listener captures the same parametersMap, so the scan screen receives exactly the
        // values read above.
        scanQrCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Log.i("INFO", "Pressed SCAN QR CODE...");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                ((TabsActivity) getActivity()).displayFragment("CarWashServicesQrCodeTimerScan", "", false, parametersMap);
            }
        });

        // Three animations are loaded: one for the logo from the top, one shared from the left,
        // and one for the button from the bottom.
        Animation slideInTopFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        Animation slideInLeftFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation slideInBottomFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        TextView carWashServicesThankYouTextView = (TextView)view.findViewById(R.id.text_car_wash_services_thank_you);
        TextView carWashServicesInstructionsTextView = (TextView)view.findViewById(R.id.text_car_wash_services_instructions);

        carWashServicesAppLogoImageView.startAnimation(slideInTopFadeInAnimation);
        // A single Animation instance is started on the thank-you text, program name and
        // instructions, so the three views share its timing and slide in together.
        carWashServicesThankYouTextView.startAnimation(slideInLeftFadeInAnimation);
        carWashServicesProgramNameTextView.startAnimation(slideInLeftFadeInAnimation);
        carWashServicesInstructionsTextView.startAnimation(slideInLeftFadeInAnimation);
        scanQrCodeButton.startAnimation(slideInBottomFadeInAnimation);
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onDetach...");
        super.onDetach();

        // Dropping the reference keeps the detached fragment from holding on to the activity;
        // context stays null until the next attach.
        context = null;
    }
}
