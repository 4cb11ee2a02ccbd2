/*
 * Asks a fleet customer a yes/no restrictions question and records the answer before moving on to
 * program selection. onViewCreated loads a configurable background, blurred or not, plus the fleet
 * logo and an optional restrictions image, all driven by the shared app content. It then wires a
 * help text that opens a warning dialog. It also wires Yes and No buttons that store "Y" or "N" in
 * the argument parameter map and open the CarWashFleetSelectProgram screen. Colours and entry
 * animations are applied last. The whole setup sits in one try block, so a missing required JSON
 * entry stops every step after it.
 */
package com.syvator.SyvaTor.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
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

import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.syvator.SyvaTor.R;
import com.syvator.SyvaTor.activities.TabsActivity;
import com.syvator.SyvaTor.utilities.AppManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CarWashFleetRestrictionsFragment extends Fragment {

    /**
     * Container that receives the background; it is assigned before the Picasso load starts, so
     * the load callback reads an already set view.
     */
    FrameLayout    frameLayout;
    /**
     * Host context used by Picasso, the dialog builder and the animation loader, set on attach and
     * cleared on detach.
     */
    Context        context;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.i("INFO", "Inside CarWashFleetRestrictionsFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashFleetRestrictionsFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashFleetRestrictionsFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashFleetRestrictionsFragment onCreateView...");

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_car_wash_fleet_restrictions, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashFleetRestrictionsFragment onViewCreated...");

        // getJSONObject and getString throw JSONException when a key is missing, unlike the opt
        // variants used elsewhere; a throw jumps to the catch and skips every later step,
        // including the button listeners.
        try {
            // Get background image
            JSONObject stylesJSONObject = AppManager.getInstance().appContent.getJSONObject("styles");
            // With null as the fallback, an absent style key gives a null URL rather than an empty
            // one.
            String viewBackgroundImageUrl = stylesJSONObject.optString("viewBackgroundImageUrl", null);

            // This ImageView is never added to the layout; it only serves as the Picasso target,
            // so its decoded drawable can be copied onto the container background.
            final ImageView backgroundImageView = new ImageView(view.getContext());

            // Display background image with blur
            frameLayout = (FrameLayout)view.findViewById(R.id.fragment_car_wash_fleet_restrictions_container);
            // The load may complete after this method moves on; the blur decision is made in the
            // callback, once the drawable is in the helper view.
            Picasso.with(view.getContext()).load(viewBackgroundImageUrl).into(backgroundImageView, new Callback() {
                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + viewBackgroundImageUrl + "]");

                    String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    // The test reduces to "non-empty and not Y": a value of "N" uses the image as
                    // loaded, while an empty value or "Y" takes the blur branch.
                    if ((viewBackgroundImageBlur.isEmpty() == false) && ((viewBackgroundImageBlur.isEmpty() == true) || (viewBackgroundImageBlur.equals("Y") == false))) {
                        // STYLE: Display background image without blur
                        frameLayout.setBackground(backgroundImageView.getDrawable());
                    }
                    else {
                        // Needs a BitmapDrawable in the helper view. An OutOfMemoryError thrown
                        // while scaling or blurring falls back to the unblurred drawable the
                        // helper view still holds.
                        try {
                            // Blur background image
                            BitmapDrawable bitmapDrawable = (BitmapDrawable)backgroundImageView.getDrawable();
                            Bitmap image = bitmapDrawable.getBitmap();
                            // Blurring a quarter-size copy and scaling it back up by 4 keeps the
                            // blur input small: 1000x800 becomes 250x200, is blurred, and returns
                            // to 1000x800; truncation drops pixels on sizes not divisible by 4, so
                            // a width of 1001 comes back as 1000.
                            int width = (int)(image.getWidth() * 0.25);
                            int height = (int)(image.getHeight() * 0.25);
                            Bitmap smallBitmap = Bitmap.createScaledBitmap(image, width, height, false);
                            Bitmap blurBitmap = AppManager.getInstance().blurImage(smallBitmap);
                            width = (int)(blurBitmap.getWidth() * 4.0);
                            height = (int)(blurBitmap.getHeight() * 4.0);
                            blurBitmap = Bitmap.createScaledBitmap(blurBitmap, width, height, false);

                            // Display blurred background image
                            backgroundImageView.setImageBitmap(blurBitmap);
                            // Placing the blurred bitmap in the helper view first lets both
                            // branches set the background through the same getDrawable call.
                            frameLayout.setBackground(backgroundImageView.getDrawable());
                        }
                        catch(OutOfMemoryError outOfMemoryError) {
                            // Catch memory errors
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + outOfMemoryError.getMessage() + "]");

                            // Display background image without blur
                            frameLayout.setBackground(backgroundImageView.getDrawable());
                        }
                    }
                }

                @Override
                public void onError() {
                    // On failure nothing is set, so the container keeps whatever background the
                    // layout defines.
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });

            String carWashLogoImageUrl;
            JSONObject carWashFleetJSONObject = AppManager.getInstance().appContent.getJSONObject("carwashfleet");
            // getString throws when the logo URL is missing, which ends the setup early through
            // the catch below.
            carWashLogoImageUrl = carWashFleetJSONObject.getString("carWashLogoImageUrl");

            // Display Car Wash Logo Image
            ImageView carWashFleetLogoImageView = (ImageView)view.findViewById(R.id.img_car_wash_fleet_app_logo);
            Picasso.with(context).load(carWashLogoImageUrl).into(carWashFleetLogoImageView);

            // Get Car Wash Restrictions Image URL
            String carWashRestrictionsImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashRestrictionsImageUrl");
            // The restrictions image loads only when the URL contains "http" somewhere in it;
            // otherwise the image view keeps what the layout gives it.
            if ((!carWashRestrictionsImageUrl.isEmpty()) && (carWashRestrictionsImageUrl.indexOf("http") >= 0)) {
                Log.i("INFO", "Got Car Wash Restrictions Image URL [" + carWashRestrictionsImageUrl + "]");

                // Display Car Wash Restrictions Image
                ImageView carWashRestrictionsImageView = (ImageView)view.findViewById(R.id.img_car_wash_fleet_restrictions);
                carWashRestrictionsImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // NO_CACHE skips Picasso's memory-cache lookup, so the image is requested again on
                // each display instead of reusing the in-memory copy.
                Picasso.with(view.getContext()).load(carWashRestrictionsImageUrl).memoryPolicy(MemoryPolicy.NO_CACHE).into(carWashRestrictionsImageView);
            }

            // Setup Help button
            TextView textCarWashFleetHelpTextView = (TextView)view.findViewById(R.id.text_car_wash_fleet_restrictions_help);
            textCarWashFleetHelpTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Log.i("INFO", "Pressed CLICK FOR HELP...");

                    // The ruler image is built with AppManager as its context, while the dialog
                    // below uses the fragment's attached context.
                    ImageView rulerImageView = new ImageView(AppManager.getInstance());
                    rulerImageView.setImageResource(R.drawable.ruler_6_inches);

                    // Create vehicle accessories warning dialog
                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    alertDialog.setTitle("Vehicle Accessories Warning");
                    alertDialog.setMessage("Anything that exceeds 6 inches " +
                                           "beyond the main body of the vehicle, " +
                                           "including taller rear spoilers, wide " +
                                           "mirrors, truck hitches, are at risk.\n\n" +
                                           "When in doubt, leave it out, otherwise " +
                                           "you may be liable for damage to our wash " +
                                           "equipment caused by vehicle accessories.");
                    alertDialog.setView(rulerImageView);
                    // The neutral OK button only dismisses the dialog; the help flow records
                    // nothing and changes no screen.
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                           dialog.dismiss();
                        }
                    });

                    // Show alert dialog
                    alertDialog.show();
                }
            });

            // Setup Yes button
            Button yesButton = (Button)view.findViewById(R.id.button_car_wash_fleet_restrictions_yes);
            yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed YES...");

                    // Play click sound
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    // Each click reads the map from the arguments again and writes the answer key
                    // into it before forwarding it; Yes stores "Y" and No below stores "N", and
                    // both lead to the same program-selection screen.
                    HashMap parametersMap = (HashMap)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                    parametersMap.put("com.syvator.SyvaTor.KEY_CAR_WASH_FLEET_HAS_RESTRICTIONS", "Y");

                    ((TabsActivity)getActivity()).displayFragment("CarWashFleetSelectProgram", "", false, parametersMap);
                }
            });

            // Setup No button
            Button noButton = (Button)view.findViewById(R.id.button_car_wash_fleet_restrictions_no);
            noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed NO...");

                    // Play click sound
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    HashMap parametersMap = (HashMap)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                    parametersMap.put("com.syvator.SyvaTor.KEY_CAR_WASH_FLEET_HAS_RESTRICTIONS", "N");

                    ((TabsActivity)getActivity()).displayFragment("CarWashFleetSelectProgram", "", false, parametersMap);
                }
            });

            // STYLE: Apply text and button colors
            TextView textCarWashFleetQuestionTextView = (TextView)view.findViewById(R.id.text_car_wash_fleet_restrictions_question);
            String carWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
            String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
            // A colour is applied only when its style string contains "rgb"; the conversion to a
            // colour value is left to AppManager.getColorWithRGB.
            if ((carWashMembershipTextColor.isEmpty() == false) && (carWashMembershipTextColor.indexOf("rgb") >= 0)) {
                textCarWashFleetQuestionTextView.setTextColor(AppManager.getInstance().getColorWithRGB(carWashMembershipTextColor));
            }
            if ((carWashMembershipButtonColor.isEmpty() == false) && (carWashMembershipButtonColor.indexOf("rgb") >= 0)) {
                int color = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);
                // A single rounded rectangle with 8dp corners, converted to pixels, is set as the
                // background of both buttons, so one drawable instance is shared by the pair.
                GradientDrawable drawable = new GradientDrawable();
                drawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                drawable.setShape(GradientDrawable.RECTANGLE);
                drawable.setColor(color);
                yesButton.setBackground(drawable);
                noButton.setBackground(drawable);
            }

            // Setup animations
            Animation slideInTopFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
            Animation slideInLeftFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
            Animation slideInBottomFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

            // Apply animations to views
            ImageView carWashFleetRestrictionsImageView = (ImageView)view.findViewById(R.id.img_car_wash_fleet_restrictions);
            carWashFleetLogoImageView.startAnimation(slideInTopFadeInAnimation);
            textCarWashFleetQuestionTextView.startAnimation(slideInLeftFadeInAnimation);
            carWashFleetRestrictionsImageView.startAnimation(slideInLeftFadeInAnimation);
            textCarWashFleetHelpTextView.startAnimation(slideInLeftFadeInAnimation);
            yesButton.startAnimation(slideInBottomFadeInAnimation);
            noButton.startAnimation(slideInBottomFadeInAnimation);
        }
        catch(JSONException exception) {
            // Only the exception type and message are logged; the screen stays as far as setup got
            // before the throw.
            Log.e("ERROR", "Exception [" + exception.getClass().getSimpleName() + "] Occurred... Message [" + exception.getMessage() + "]");
        }
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashFleetRestrictionsFragment onDetach...");

        super.onDetach();

        // Cleared on detach so the fragment drops its former host; onAttach sets it again.
        context = null;
    }
}
