/*
 * Shows a membership invitation screen to a logged-in user who has not bought a membership, and
 * sends everyone else to another screen. onViewCreated reads the login flag from shared
 * preferences. A logged-out user goes to AccountOverview with the texts and return details it
 * needs. A user whose app content marks the membership as purchased goes straight to the summary.
 * Otherwise the Continue button is disabled, a content refresh is requested with a source tag, and
 * the logo, text and colours are filled in. The receiver, registered in onStart and unregistered
 * in onStop, listens for that tagged refresh and calls checkPurchasedStatus, which either moves to
 * the summary or enables Continue.
 */
package com.syvator.SyvaTor.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.syvator.SyvaTor.R;
import com.syvator.SyvaTor.activities.BaseActivity;
import com.syvator.SyvaTor.activities.TabsActivity;
import com.syvator.SyvaTor.utilities.AppManager;

import java.util.HashMap;

public class PetWashMemberClubFragment extends Fragment {
    /**
     * Host context, set on attach and cleared on detach; Picasso uses it to load the logo in
     * onViewCreated.
     */
    Context context;
    /**
     * Created in onStart, and this exact instance must be the one unregistered in onStop.
     */
    BroadcastReceiver broadcastReceiver;
    /**
     * Assigned only in the logged-in branch of onViewCreated; checkPurchasedStatus later enables
     * it, so it must be set before any refresh broadcast arrives.
     */
    Button continueButton;
    FrameLayout frameLayout;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside PetWashMemberClubFragment onAttach(Context)...");
        // Both onAttach overloads route through onAttachToContext, so the context field is set
        // whichever overload the platform calls.
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside PetWashMemberClubFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onStart(){
        super.onStart();
        Log.i("INFO", "Inside PetWashMemberClubFragment onStart...");

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.syvator.SyvaTor.WEB_SERVICE_APP_CONTENT_RECEIVED");
        // A new receiver is made on every start, holding this fragment so the broadcast can call
        // back into checkPurchasedStatus.
        broadcastReceiver = new PetWashMemberClubFragmentReceiver(this);
        // Registration lasts only from start to stop, so a refresh broadcast sent while the
        // fragment is stopped is not handled here.
        getActivity().registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public void onStop(){
        super.onStop();
        Log.i("INFO", "Inside PetWashMemberClubFragment onStop...");
        // Unregisters the same instance stored in onStart; registering and unregistering must stay
        // paired.
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside PetWashMemberClubFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside PetWashMemberClubFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_pet_wash_member_club, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside PetWashMemberClubFragment onViewCreated...");
        // The default of false means a missing key, such as on a first launch, is treated as
        // logged out.
        boolean userLoggedIn = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getBoolean(
                "com.syvator.SyvaTor.KEY_USER_LOGGED_IN", false);

        // Make sure User Logged In before proceeding
        final String fragmentId = getArguments().getString("FRAGMENT_ID");
        // The arguments are read before branching because only the logged-out branch passes them
        // on; getArguments must not return null here.
        String theMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
        boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");
        if (userLoggedIn) {

            // Get current Membership Purchased
            continueButton = view.findViewById(R.id.button_pet_wash_member_club_continue);
            // The app content must hold a carwashmembership object; optString returns an empty
            // string for a missing purchased key, which the check below treats as not purchased.
            final String sPurchasedPetWashMembership = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("purchased");
            Log.i("INFO", "Pet Wash Membership Purchased [" + sPurchasedPetWashMembership + "]");

            // Only the exact string Y counts as purchased. In every other case Continue is
            // disabled and a refresh is requested with the pet-wash source tag, and the button is
            // re-enabled only by checkPurchasedStatus once the matching broadcast arrives.
            if (sPurchasedPetWashMembership.equals("Y")) {

                // Skip this Fragment and go to the Summary
                ((TabsActivity)getActivity()).displayFragment("PetWashMemberClubSummary", "", false, null);

            } else {

                // Grey out Continue Button
                continueButton.setEnabled(false);

                // Get Fresh App Content
                ((BaseActivity) getActivity()).getAppContent("com.syvator.SyvaTor.SOURCE_PET_WASH_MEMBERSHIP_REFRESH");

                // Set CarWash Logo into ImageView
                String carWashLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString(
                        "carWashLogoImageUrl");
                ImageView imageViewCarWashLogo = (ImageView) view.findViewById(R.id.img_pet_wash_member_club_app_logo);
                // Picasso loads the image asynchronously, so the logo may appear after the rest of
                // the screen.
                Picasso.with(context).load(carWashLogoImageUrl).into(imageViewCarWashLogo);

                // Set Invitation Text into invitation TextView
                String sInvitationText = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString(
                        "petWashMemberClubInvitationText");
                TextView textViewInvitation = (TextView) view.findViewById(R.id.text_pet_wash_member_club_overview);
                textViewInvitation.setText(sInvitationText);

                // Handle Continue button click
                continueButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i("INFO", "Pressed CONTINUE...");
                        // Zero is SoundEffectConstants.CLICK, which plays the standard click
                        // sound.
                        v.playSoundEffect(0);

                        if (sPurchasedPetWashMembership.equals("Y")) {

                            // Skip this Fragment and go to the Summary
                            ((TabsActivity)getActivity()).displayFragment("PetWashMemberClubSummary", "", false, null);

                        } else {

                            HashMap<String, String> parameters = new HashMap<>();
                            // Stores this screen's id under the previous-fragment key and hands it
                            // to the select-plan screen.
                            parameters.put("com.syvator.SyvaTor.KEY_PREVIOUS_FRAGMENT_ID", "PetWashMemberClub");
                            ((TabsActivity)getActivity()).displayFragment("PetWashMemberClubSelectPlan", "", false, parameters);
                        }
                    }
                });

                // -----------------------------------------------------------------------------------------------------------------------------
                // Set Text Color and Button Background Color from saved app settings
                // -----------------------------------------------------------------------------------------------------------------------------
                // Text Color --> TextView
                // Button Color --> Button
                // -----------------------------------------------------------------------------------------------------------------------------
                String textColor = AppManager.getInstance().appContent.optJSONObject("styles").optString(
                        "carWashMembershipTextColor");
                // optString gives an empty string for a missing style, and the rgb checks below
                // reject empty strings, so that style is left unchanged.
                String buttonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString(
                        "carWashMembershipButtonColor");

                // Set Text Color into TextViews
                TextView textViewTitle = (TextView) view.findViewById(R.id.text_pet_wash_member_club_title);
                TextView textViewOverview = (TextView) view.findViewById(R.id.text_pet_wash_member_club_overview);
                // This starting value is replaced at once by the checks below.
                boolean validGradientColors = false;
                String gradientColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString(
                        "buttonEnabledBackgroundColorTopLeft");
                String gradientColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString(
                        "buttonEnabledBackgroundColorBottomRight");
                // A gradient is used only if both colours are non-null, are not the literal text
                // null, are not empty, and contain rgb. For example, a top-left value of #112233
                // has no rgb, so the code falls back to the single button colour.
                validGradientColors = (gradientColorTopLeft != null && !"null".equals(gradientColorTopLeft) && !gradientColorTopLeft.isEmpty() && gradientColorTopLeft.indexOf("rgb") >= 0);
                validGradientColors = validGradientColors && (gradientColorBottomRight != null && !"null".equals(gradientColorBottomRight) && !gradientColorBottomRight.isEmpty() && gradientColorBottomRight.indexOf("rgb") >= 0);
                // The text colour is applied to the title and overview only when it is given in
                // rgb form; otherwise the layout's colours remain.
                if (!textColor.isEmpty() && textColor.indexOf("rgb") >= 0) {

                    int textColorValue = AppManager.getInstance().getColorWithRGB(textColor);
                    textViewTitle.setTextColor(textColorValue);
                    textViewOverview.setTextColor(textColorValue);
                }

                //--------------------------------------------------------------------------------
                // If App design has Background Gradients, use them for the button
                //--------------------------------------------------------------------------------
                if (validGradientColors) {

                    //----------------------------------------------------------------
                    // Set Gradient Background Colors from top to bottom
                    //----------------------------------------------------------------
                    int gradientColorValueTopLeft = AppManager.getInstance().getColorWithRGB(gradientColorTopLeft);
                    int gradientColorValueBottomRight = AppManager.getInstance().getColorWithRGB(gradientColorBottomRight);
                    int[] gradientColors = new int[]{gradientColorValueTopLeft, gradientColorValueBottomRight};
                    // TOP_BOTTOM puts the first colour at the top and the second at the bottom, so
                    // despite the key names the gradient runs vertically, not diagonally.
                    GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
                    // An 8 dp radius is converted to pixels, and the same rounded rectangle is
                    // used in both colour branches.
                    gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                    gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                    continueButton.setBackground(gradientDrawable);
                } else if (!buttonColor.isEmpty() && buttonColor.indexOf("rgb") >= 0) {

                    //----------------------------------------------------------------
                    // Set Background Color without Gradient from single buttonColor
                    //----------------------------------------------------------------
                    int buttonColorValue = AppManager.getInstance().getColorWithRGB(buttonColor);
                    // This is reached only when the gradient colours fail the check. If neither
                    // the gradient nor the button colour is usable, the button keeps its layout
                    // background.
                    GradientDrawable gradientDrawable = new GradientDrawable();
                    gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                    gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                    gradientDrawable.setColor(buttonColorValue);
                    continueButton.setBackground(gradientDrawable);
                }
            }
        } else {

            // Pass Fragment ID and Menu Item Title down to AccountOverview Fragment
            HashMap<String, String> parameters = new HashMap<>();
            // The pre-login keys carry this screen's id, title and back-button choice, so the
            // account screens receive where the user came from.
            parameters.put("com.syvator.SyvaTor.KEY_PRE_LOGIN_FRAGMENT_ID", fragmentId);
            parameters.put("com.syvator.SyvaTor.KEY_PRE_LOGIN_MENU_ITEM_TITLE", theMenuItemTitle);
            // The map holds only strings, so the boolean becomes Y or N; for example, true is
            // stored as Y.
            String theIncludeBackButton = (!includeBackButton ? "N" : "Y" );
            parameters.put("com.syvator.SyvaTor.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", theIncludeBackButton);
            parameters.put("com.syvator.SyvaTor.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Membership Awaits");
            // The overview title and description shown to the logged-out user are set here, with
            // line breaks placed inside the text.
            parameters.put("com.syvator.SyvaTor.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Join our member wash program and\nenjoy the convenience and hassle-free\nclean pet experience.");

            // Texts for the Sign Up and Sign In screens
            parameters.put("com.syvator.SyvaTor.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Member Sign Up");
            parameters.put("com.syvator.SyvaTor.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so we\nknow where to send your member updates.");
            // These keys supply the sign-up title and descriptions and the sign-in description
            // used after AccountOverview.
            parameters.put("com.syvator.SyvaTor.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your member perks.");
            ((TabsActivity)getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, parameters);
        }
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside PetWashMemberClubFragment onDetach...");
        super.onDetach();
        // The context is cleared so the fragment does not keep the host after detaching.
        context = null;
    }

    //-----------------------------------------------------------------------------------------------------------------------------------
    // Broadcast Receiver
    //-----------------------------------------------------------------------------------------------------------------------------------
    public class PetWashMemberClubFragmentReceiver extends BroadcastReceiver {

        /**
         * The fragment whose checkPurchasedStatus runs when the matching refresh broadcast
         * arrives.
         */
        private PetWashMemberClubFragment fragment = null;

        public PetWashMemberClubFragmentReceiver(PetWashMemberClubFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("", "PetWashMemberClubFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            // The action is checked again even though the filter registered in onStart already
            // limits the receiver to this action.
            if (intent.getAction().equals("com.syvator.SyvaTor.WEB_SERVICE_APP_CONTENT_RECEIVED")) {

                // The broadcast must carry the SOURCE extra. Only the pet-wash refresh tag sent
                // from onViewCreated triggers a check, so content refreshes started by other
                // screens are ignored.
                String source = intent.getExtras().getString("com.syvator.SyvaTor.SOURCE");
                if (source.equals("com.syvator.SyvaTor.SOURCE_PET_WASH_MEMBERSHIP_REFRESH")) {

                    // Check whether still hasn't purchased (after refresh)
                    fragment.checkPurchasedStatus();
                }
            }
        }
    }

    /**
     * Re-reads the purchased flag from the refreshed app content. If it is Y, the user moves to
     * the summary; otherwise the Continue button that onViewCreated disabled while waiting is
     * enabled.
     */
    private void checkPurchasedStatus() {

        // Get current Configuration
        String purchased = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("purchased");
        Log.i("INFO", "Check Purchased Status... Purchased [" + purchased + "]");
        if (purchased.equals("Y")) {

            ((TabsActivity) getActivity()).displayFragment("PetWashMemberClubSummary", "", false, null);
        } else {

            // This is reached only after the logged-in, not-purchased branch of onViewCreated has
            // assigned continueButton and requested the refresh.
            continueButton.setEnabled(true);
        }
    }
}
