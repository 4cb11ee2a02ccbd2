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
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.syvator.SyvaTor.R;
import com.syvator.SyvaTor.activities.BaseActivity;
import com.syvator.SyvaTor.activities.TabsActivity;
import com.syvator.SyvaTor.utilities.AppManager;

import java.util.HashMap;

/**
 * Car Wash Member Club Fragment
 *
 */

public class CarWashMemberClubFragment extends Fragment {

    Context context;
    BroadcastReceiver broadcastReceiver;
    Button continueButton;
    FrameLayout frameLayout;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    /**
     * Both onAttach overloads route here, so the context is stored on whichever one the platform
     * calls; onDetach clears it again.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onStart() {

        super.onStart();

        Log.i("INFO", "Inside CarWashMemberClubFragment onStart...");

        // Register this fragment to receive the "com.syvator.SyvaTor.WEB_SERVICE_APP_CONTENT_RECEIVED"
        // custom intent from a receiving activity.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.syvator.SyvaTor.WEB_SERVICE_APP_CONTENT_RECEIVED");
        // Instantiate broadcast receiver and pass the fragment
        broadcastReceiver = new CarWashMemberClubFragmentReceiver(this);
        // A new receiver is registered on every start and the same instance is unregistered in
        // onStop, so the two calls must stay paired. While the fragment is stopped it hears no app
        // content refreshes.
        getActivity().registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public void onStop() {

        super.onStop();

        Log.i("INFO", "Inside CarWashMemberClubFragment onStop...");

        // Unregister the custom intents
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashMemberClubFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMemberClubFragment onCreateView...");

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_car_wash_member_club, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMemberClubFragment onViewCreated...");

        boolean userLoggedIn;
        SharedPreferences sharedPreferences;

        // A missing login flag reads as false, so a user without the stored key is sent to the
        // sign-up/sign-in flow.
        sharedPreferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        userLoggedIn = sharedPreferences.getBoolean("com.syvator.SyvaTor.KEY_USER_LOGGED_IN", false);

        String currentFragmentId, currentMenuItemTitle;
        boolean newTabDisplayBackNavigationButton;

        // Get the arguments containing the fragmentID and menu item title to be used to go back to
        // if the user successfully logs in or signs up
        currentFragmentId = getArguments().getString("FRAGMENT_ID");
        currentMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
        newTabDisplayBackNavigationButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

        // If user is not already logged in, then display the account overview (sign-up/sign-in) screen
        if (!userLoggedIn) {

            HashMap bundle;

            bundle = new HashMap<>();

            // Place the fragment ID and menu item title in the bundle so we can navigate back
            // to the calling fragment once the user is logged in or signed up.

            // Store the car wash member club member pre-login values
            bundle.put("com.syvator.SyvaTor.KEY_PRE_LOGIN_FRAGMENT_ID", currentFragmentId);
            bundle.put("com.syvator.SyvaTor.KEY_PRE_LOGIN_MENU_ITEM_TITLE", currentMenuItemTitle);
            // The map carries only strings, so the flag is stored as "Y" or "N".
            bundle.put("com.syvator.SyvaTor.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", newTabDisplayBackNavigationButton ? "Y" : "N");

            // Store text for Account Overview
            bundle.put("com.syvator.SyvaTor.KEY_ACCOUNT_OVERVIEW_TITLE", AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_YOUR_MEMBERSHIP_AWAITS"));
            bundle.put("com.syvator.SyvaTor.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_MEMBER_CLUB"));

            // Store text for Account Sign-Up/Sign-In
            bundle.put("com.syvator.SyvaTor.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_MEMBER_SIGN_UP"));
            bundle.put("com.syvator.SyvaTor.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_MEMBER_CLUB"));
            bundle.put("com.syvator.SyvaTor.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_MEMBER_CLUB"));

            ((TabsActivity)getActivity()).displayFragment("AccountOverview", "Welcome", newTabDisplayBackNavigationButton, bundle);

        }
        else {

            continueButton = view.findViewById(R.id.button_car_wash_member_club_continue);

            // If we have already have a Wash Code (an RFID tag), assume we are already a member and
            // display the car wash member club wash code screen for RFID tag association.
            if(!sharedPreferences.getString("com.syvator.SyvaTor.KEY_WASH_CODE", "").isEmpty()) {

                ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubWashCode", "", false, null);
                return;

            }

            // If the membership was already purchased or the account is already linked, we are
            // an existing member, so just go to the car wash member club summary screen.
            final String purchased = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("purchased");
            final String linkedAccountStatus = AppManager.getInstance().appContent.optJSONObject("settings").optString("linkedAccountStatus");

            Log.i("INFO", "Car Wash Membership Purchased [" + purchased + "]");

            // Either condition alone counts as an existing member. The rest of this branch only
            // runs for users who are neither.
            if (purchased.equals("Y") || linkedAccountStatus.equals("LINKED")) {

                ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
                return;

            }

            // Disable until the refreshed app content is received; the summary screen is
            // displayed automatically then if the membership was already purchased.
            continueButton.setEnabled(false);

            // Get a fresh copy of the app content
            ((BaseActivity)getActivity()).getAppContent("com.syvator.SyvaTor.SOURCE_CAR_WASH_MEMBERSHIP_REFRESH");

            // Set background image, if available
            final String backgroundImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageUrl", null);
            // This ImageView is never added to the layout. It only receives the downloaded image,
            // whose drawable then becomes the container background.
            final ImageView backgroundImage = new ImageView(view.getContext());

            frameLayout = view.findViewById(R.id.fragment_car_wash_member_club_container);

            Picasso.with(view.getContext())
                    .load(backgroundImageUrl)
                    .into(backgroundImage, new Callback() {

                        @Override
                        public void onSuccess() {

                            Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                            // Apply as background if image loads successfully
                            frameLayout.setBackground(backgroundImage.getDrawable());

                        }

                        @Override
                        public void onError() {

                            Log.i("INFO", "Failed to Load Background Image with Picasso...");

                        }

                    });

            // Set application logo image
            String logoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");
            final ImageView appLogo = view.findViewById(R.id.img_car_wash_member_club_app_logo);

            Picasso.with(context).load(logoImageUrl).into(appLogo);

            // Update text fields with styles, if set
            String titleText = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubOverviewTitle");
            // An empty or missing title falls back to the built-in text.
            titleText = titleText.isEmpty() ? "Wash Club Member Program" : titleText;
            final TextView title = view.findViewById(R.id.text_car_wash_member_club_title);
            title.setText(titleText);

            String overviewText = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashMemberClubInvitationText");
            final TextView overview = view.findViewById(R.id.text_car_wash_member_club_overview);
            overview .setText(overviewText);
            
            // Display next screen, depending on whether or not we are an existing member
            continueButton.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View button) {

                    Log.i("INFO", "Pressed CONTINUE...");
                    
                    button.playSoundEffect(SoundEffectConstants.CLICK);

                    String enabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubExistingMemberAlert");

                    // If not purchased and not linked, either ask whether we are an existing member
                    // (when the alert is enabled) or continue as a new member. Otherwise go to the
                    // car wash member club summary screen.
                    if(!purchased.equals("Y") && !linkedAccountStatus.equals("LINKED")) {

                        // The existing-member question is shown only when the style flag is
                        // exactly "Y". Any other value, including a missing one, goes straight to
                        // the new-member flow.
                        if (enabled.equals("Y")) {
                            displayExistingMemberAlert();
                        } else {
                            displayNextViewNewMember();
                        }

                    }
                    else {

                        ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);

                    }
                    
                }

            });

            String textColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");

            // Only values containing "rgb" are passed to getColorWithRGB. Anything else leaves the
            // layout's text colours in place.
            if(!textColor.isEmpty() && textColor.indexOf("rgb") >= 0) {

                int textColorInt = AppManager.getInstance().getColorWithRGB(textColor);

                title.setTextColor(textColorInt);
                overview.setTextColor(textColorInt);

            }

            String buttonColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
            String buttonColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
            String buttonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");

            // The literal string "null" is rejected along with null and empty values, because it
            // can come back from JSON content.
            boolean topLeftColorValid = buttonColorTopLeft != null && !"null".equals(buttonColorTopLeft) && !buttonColorTopLeft.isEmpty() && buttonColorTopLeft.indexOf("rgb") >= 0;
            boolean bottomRightColorValid = buttonColorBottomRight != null && !"null".equals(buttonColorBottomRight) && !buttonColorBottomRight.isEmpty() && buttonColorBottomRight.indexOf("rgb") >= 0;

            // A gradient is used only when both end colours are valid. Otherwise the single button
            // colour is tried, and if neither applies the layout's button background stays.
            if(topLeftColorValid && bottomRightColorValid) {

                int colors [] = {
                        AppManager.getInstance().getColorWithRGB(buttonColorTopLeft),
                        AppManager.getInstance().getColorWithRGB(buttonColorBottomRight)
                };

                GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                // Both background variants use the same 8 dp corner radius, converted to pixels.
                gradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradient.setShape(GradientDrawable.RECTANGLE);

                continueButton.setBackground(gradient);

            }
            else if(!buttonColor.isEmpty() && buttonColor.indexOf("rgb") >= 0) {

                int color = AppManager.getInstance().getColorWithRGB(buttonColor);
                GradientDrawable gradient = new GradientDrawable();
                gradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradient.setShape(GradientDrawable.RECTANGLE);
                gradient.setColor(color);

                continueButton.setBackground(gradient);

            }

        }

    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubFragment onDetach...");
        super.onDetach();
        context = null;
    }

    /**
     * Runs when the refreshed app content arrives. It rereads the flags instead of using the
     * values captured in onViewCreated.
     */
    private void checkPurchasedStatus() {

        // Enable the Continue button on getting the latest app content
        String purchased = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("purchased");
        String linkedAccountStatus = AppManager.getInstance().appContent.optJSONObject("settings").optString("linkedAccountStatus");

        Log.i("INFO", "Check Purchased Status... Purchased [" + purchased + "]");

        // If the membership was already purchased or the account is linked, we are an existing
        // member, so just go to the car wash member club summary screen.
        // Otherwise, let the user continue.
        if (purchased.equals("Y") || linkedAccountStatus.equals("LINKED")) {

            ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);

        }
        else {

            // The button exists only on the logged-in path of onViewCreated.
            continueButton.setEnabled(true);

        }

    }

    // Inner class broadcast receiver for this fragment
    public class CarWashMemberClubFragmentReceiver extends BroadcastReceiver {

        /**
         * Holds the fragment whose checkPurchasedStatus is called when a matching refresh arrives.
         */
        private CarWashMemberClubFragment fragment = null;

        // Constructor required to pass in the fragment to be called into
        public CarWashMemberClubFragmentReceiver(CarWashMemberClubFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.i("", "CarWashMemberClubFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            // Handle the intent accordingly in the fragment
            if(intent.getAction().equals("com.syvator.SyvaTor.WEB_SERVICE_APP_CONTENT_RECEIVED")) {

                // Source of the app content refresh
                String source = intent.getExtras().getString("com.syvator.SyvaTor.SOURCE");

                // Only the refresh this screen requested is handled. Refreshes started elsewhere
                // are ignored here.
                if(source.equals("com.syvator.SyvaTor.SOURCE_CAR_WASH_MEMBERSHIP_REFRESH")) {

                    fragment.checkPurchasedStatus();

                }

            }

        }

    }

    /**
     * Yes leads to an informational notice only. No continues into the new-member sign-up flow.
     */
    private void displayExistingMemberAlert() {

        Log.i("INFO", "Display Existing Member Alert");

        // Create the alert dialog
        AlertDialog dialog = new AlertDialog.Builder(context).create();

        // Set the title and message for the dialog
        dialog.setTitle("Are You an Existing Member?");
        dialog.setMessage("\nIf you already have an existing membership with our car wash (e.g. tag on windshield), please tap the Yes button below." +
                "\n\nOtherwise, if you do not have an existing membership, please tap the No button.");

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int whichButton) {

                dialogInterface.dismiss();

                // Record user action
                ((BaseActivity)getActivity()).recordUserActionId("notExistingWashClub");

                displayNextViewNewMember();

            }

        });

        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int whichButton) {

                dialogInterface.dismiss();

                existingMemberButtonPressed();

            }

        });

        dialog.show();

    }

    /**
     * Records the choice and shows a notice. It does not navigate anywhere, so the user stays on
     * this screen.
     */
    private void existingMemberButtonPressed() {

        Log.i("INFO", "Existing Member Button Pressed");

        // Record user action
        ((BaseActivity)getActivity()).recordUserActionId("existingWashClub");

        // Create the alert dialog
        AlertDialog dialog = new AlertDialog.Builder(context).create();

        // Set the title and message for the dialog
        dialog.setTitle("Stay Tuned");
        dialog.setMessage("\nMembership management within this mobile app is coming very soon, so please stay tuned!" +
                "\n\nWe will notify you when you can start managing your car wash membership directly through the app in the near future." +
                "\n\nThank you for being a valued customer!");

        // Add OK button
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int whichButton) {

                dialogInterface.dismiss();

            }

        });

        dialog.show();

    }

    // On back pressed
    public void onBackPressed() {

        Log.i("INFO", "On Back Pressed... [" + this.toString() + "]");

        // Plays the click sound on the root view, since back navigation has no button of its own.
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        // Return to the home dashboard
        ((TabsActivity)getActivity()).displayFragment("HomeDashboard", "", false, null);

    }

    private void displayNextViewNewMember() {

        Log.i("INFO", "Display Next View New Member...");

        // All three screens chosen below receive this same map.
        HashMap bundleOut = new HashMap<>();

        // We are coming from the car wash member club screen with a new member, so set:
        // 1) the calling fragment to be the CarWashMemberClub fragment
        // 2) no discount on the plan price
        // 3) no RFID tag number by default
        bundleOut.put("com.syvator.SyvaTor.KEY_PREVIOUS_FRAGMENT_ID", "CarWashMemberClub");
        bundleOut.put("com.syvator.SyvaTor.KEY_DISCOUNTED_PLANS", "N");
        bundleOut.put("com.syvator.SyvaTor.KEY_RFID_TAG_NUMBER", "");

        String disclaimerEnabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubDisclaimerEnabled");
        String rfidQuestionEnabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubRfidQuestionEnabled");

        // The checks run in priority order: the disclaimer first, then the RFID question, then
        // plan selection. Each flag must be exactly "Y".
        if(!disclaimerEnabled.isEmpty() && disclaimerEnabled.equals("Y")) {
            ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubDisclaimer", "", false, bundleOut);
        }
        else if(!rfidQuestionEnabled.isEmpty() && rfidQuestionEnabled.equals("Y")) {
            ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubRfidQuestion", "", false, bundleOut);
        }
        else if(Integer.valueOf(AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("planGroupCount")) > 1) {
            ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubSelectPlanGroup", "", false, bundleOut);
        }
        else {
            ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubSelectPlan", "", false, bundleOut);
        }

    }

}
