/*
 * Shows the fleet wash screen for a program the user has already chosen. It reads the program name
 * from the parameter map passed in the fragment arguments and takes the fleet logo URL from the
 * shared app content. It fills the logo and name views, then slides the screen in. The Scan QR
 * Code button hands the same parameter map, unchanged, to the scan screen through the host
 * TabsActivity, so values gathered on earlier screens travel forward. Picasso and the animation
 * loader in onViewCreated use the context captured in onAttach, and onDetach clears it again.
 */
package com.syvator.SyvaTor.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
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

public class CarWashFleetQrCodeAutomaticFragment extends Fragment {

    /**
     * Host context, assigned on attach and set to null on detach; onViewCreated depends on it
     * already being assigned, which the fragment lifecycle gives because attach comes before view
     * creation.
     */
    Context        context;
    FrameLayout    frameLayout;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.i("INFO", "Inside CarWashFleetQrCodeAutomaticFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashFleetQrCodeAutomaticFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    /**
     * Both onAttach overloads route here, so the field is filled whichever of the two callbacks
     * the platform delivers.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashFleetQrCodeAutomaticFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashFleetQrCodeAutomaticFragment onCreateView...");

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_car_wash_fleet_qr_code_automatic, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashFleetQrCodeAutomaticFragment onViewCreated...");

        // The arguments must carry a serialized map under BUNDLE_PARAMETERS_MAP; it is read as a
        // raw HashMap and later passed on, untouched, to the scan screen.
        HashMap parametersMap = (HashMap)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        // Get program name
        String programName = (String)parametersMap.get("com.syvator.SyvaTor.KEY_SELECTED_PROGRAM_NAME");

        // Get Car Wash Fleet Logo
        JSONObject carWashFleetJSONObject = AppManager.getInstance().appContent.optJSONObject("carwashfleet");
        // optString yields an empty string rather than throwing when the logo key is missing from
        // the fleet section.
        String carWashFleetLogoImageUrl = carWashFleetJSONObject.optString("carWashLogoImageUrl");

        // Display Car Wash Fleet Logo
        ImageView carWashFleetLogoImageView = (ImageView)view.findViewById(R.id.img_car_wash_fleet_app_logo);
        Picasso.with(context).load(carWashFleetLogoImageUrl).into(carWashFleetLogoImageView);

        // Display Program Name
        TextView programNameTextView = (TextView)view.findViewById(R.id.text_car_wash_fleet_program_name);
        programNameTextView.setText(programName);

        // Setup Scan QR Code button
        Button scanQrCodeButton = (Button)view.findViewById(R.id.button_car_wash_fleet_scan_qr_code);
        scanQrCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The host is cast to TabsActivity, so this fragment only works inside that
                // activity; the scan screen gets an empty title, no back button and the same
                // parameter map this screen received.
                Log.i("INFO", "Pressed SCAN QR CODE...");

                // Play click sound
                view.playSoundEffect(SoundEffectConstants.CLICK);

                ((TabsActivity)getActivity()).displayFragment("CarWashFleetQrCodeAutomaticScan", "", false, parametersMap);
            }
        });

        // Setup animations
        Animation slideInTopFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        Animation slideInLeftFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation slideInBottomFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        // Apply animations to views
        TextView textCarWashFleetThankYouTextView = (TextView)view.findViewById(R.id.text_car_wash_fleet_thank_you);
        TextView textCarWashFleetInstructionsTextView = (TextView)view.findViewById(R.id.text_car_wash_fleet_instructions);
        carWashFleetLogoImageView.startAnimation(slideInTopFadeInAnimation);
        // A single left-slide Animation object is started on the thank-you text, the program name
        // and the instructions, so all three move in step.
        textCarWashFleetThankYouTextView.startAnimation(slideInLeftFadeInAnimation);
        programNameTextView.startAnimation(slideInLeftFadeInAnimation);
        textCarWashFleetInstructionsTextView.startAnimation(slideInLeftFadeInAnimation);
        scanQrCodeButton.startAnimation(slideInBottomFadeInAnimation);
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashFleetQrCodeAutomaticFragment onStart...");

        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashFleetQrCodeAutomaticFragment onStop...");

        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashFleetQrCodeAutomaticFragment onDetach...");

        super.onDetach();

        // Cleared so the detached fragment no longer refers to its former host; the next attach
        // assigns it again.
        context = null;
    }
}
