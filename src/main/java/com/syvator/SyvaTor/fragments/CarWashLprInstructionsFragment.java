/*
 * Shows the LPR instructions screen to a logged-in member, or sends a signed-out user to the
 * account overview. onViewCreated reads the login flag from the app's private shared preferences.
 * When the flag is false, it packs this screen's id, title and back-button flag, plus texts for
 * the overview, sign-up and sign-in screens, into a new parameter map. It hands that map to
 * TabsActivity and returns. When the user is logged in, it wires the back button, builds a
 * personal welcome line, and fills the description and toolbar title from app content and
 * localized strings.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.syvator.SyvaTor.R;
import com.syvator.SyvaTor.activities.TabsActivity;
import com.syvator.SyvaTor.utilities.AppManager;

import java.util.HashMap;

public class CarWashLprInstructionsFragment extends Fragment {

    Context        context;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.i("INFO", "Inside CarWashLprInstructionsFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashLprInstructionsFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashLprInstructionsFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashLprInstructionsFragment onCreateView...");

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_car_wash_lpr_instructions, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashLprInstructionsFragment onViewCreated...");

        // Read from the named private preferences file; a missing login flag defaults to false and
        // counts as signed out.
        final SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        boolean userLoggedIn = sharedPreferences.getBoolean("com.syvator.SyvaTor.KEY_USER_LOGGED_IN", false);

        // Bundle getters return null for an absent string key and false for an absent boolean key;
        // these three values are copied under the PRE_LOGIN keys below.
        final String fragmentId = getArguments().getString("FRAGMENT_ID");
        final String menuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
        final boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

        if (!userLoggedIn) {

            final HashMap parametersMap = new HashMap();

            // Populate parameters map
            // Pre-login info
            parametersMap.put("com.syvator.SyvaTor.KEY_PRE_LOGIN_FRAGMENT_ID", fragmentId);
            parametersMap.put("com.syvator.SyvaTor.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitle);
            // The boolean is stored as "Y" or "N", matching the string flags used in the other
            // parameter maps.
            parametersMap.put("com.syvator.SyvaTor.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", includeBackButton ? "Y" : "N");
            // Account overview info
            parametersMap.put("com.syvator.SyvaTor.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Benefits Await");
            parametersMap.put("com.syvator.SyvaTor.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Sign up to enable in-app payments and\n" +
                    "enjoy the convenience and hassle-free\n" +
                    "clean car experience.");
            // Account sign up info
            parametersMap.put("com.syvator.SyvaTor.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Account Sign Up");
            parametersMap.put("com.syvator.SyvaTor.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so you\n" +
                    "can start making in-app purchases.");
            // Account sign in info
            parametersMap.put("com.syvator.SyvaTor.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\n" +
                    "to access your account.");

            // Display account overview fragment
            ((TabsActivity)getActivity()).displayFragment("AccountOverview", "Welcome" , includeBackButton, parametersMap);

            // Returning here skips all later setup, so the inflated layout gets no back-button
            // listener and no texts.
            return;
        }

        // Get back button image view
        ImageView backButtonImageView = (ImageView)view.findViewById(R.id.img_car_wash_lpr_back_button);

        // Set OnClickListener on back button
        backButtonImageView.setOnClickListener(new View.OnClickListener() {
            // Back leads to CarWashMemberClubSummary with no title, no back button and no
            // parameter map.
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed BACK");

                // Play click sound
                view.playSoundEffect(SoundEffectConstants.CLICK);

                ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
            }
        });

        // Display back button image
        AppManager.getInstance().configureBackButtonImage(context, backButtonImageView);

        // Get welcome text
        String welcome = AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_CAR_WASH_LPR_INSTRUCTIONS_FRAGMENT_WELCOME");

        // Get user first name
        String firstName = sharedPreferences.getString("com.syvator.SyvaTor.KEY_USER_FIRST_NAME", "");

        // Set welcome text
        welcome = (firstName.isEmpty()) ? welcome + "!" : welcome + ", " + firstName + "!";

        // Display welcome text
        TextView welcomeTextView = (TextView)view.findViewById(R.id.text_car_wash_lpr_instructions_welcome);
        // For welcome text W, an empty stored first name (the default when none is saved) gives
        // "W!", and a first name F gives "W, F!".
        welcomeTextView.setText(welcome);

        // Get Car Wash LPR instructions
        String carWashLPRInstructions = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLprInstructions");

        // Display Car Wash LPR instructions
        TextView descriptionTextView = (TextView)view.findViewById(R.id.text_car_wash_lpr_instructions_description);
        // The instructions come from the carwashmembership section; optString gives an empty
        // string when the key is missing.
        descriptionTextView.setText(carWashLPRInstructions);

        // Get toolbar title
        String title = AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_CAR_WASH_LPR_INSTRUCTIONS_FRAGMENT_TITLE");

        // Set toolbar title
        TextView toolbarTitleTextView = (TextView)view.findViewById(R.id.top_toolbar_car_wash_lpr_instructions_title);
        // The toolbar title comes from a localized string key, not from the MENU_ITEM_TITLE
        // argument.
        toolbarTitleTextView.setText(title);
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashLprInstructionsFragment onStart...");

        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashLprInstructionsFragment onStop...");

        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashLprInstructionsFragment onDetach...");

        super.onDetach();

        // Set to null on detach; onAttach assigns it again.
        context = null;
    }
}
