/*
 * Shows the signed-in user's car wash QR code, or sends a signed-out user to the account overview
 * screen with parameters that name this screen. When the view is created it fills the toolbar
 * title, a welcome line and instructions from shared preferences and app content, then loads the
 * QR image from a web service URL built from the app ID and email. Between onStart and onStop the
 * window is forced to full brightness and a receiver listens for app content broadcasts; the
 * earlier brightness is kept in a field so onStop can put it back. refreshView writes the user ID
 * under the image and, when app content holds no ID, calls the activity's getAppContent with the
 * source tag the receiver waits for.
 */
package com.syvator.SyvaTor.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.syvator.SyvaTor.R;
import com.syvator.SyvaTor.activities.BaseActivity;
import com.syvator.SyvaTor.activities.TabsActivity;
import com.syvator.SyvaTor.utilities.AppManager;

import java.util.HashMap;

/**
 * Uses the framework android.app.Fragment; getActivity() is cast to TabsActivity or BaseActivity
 * at each use, so the host must be both for the redirect, refresh and back paths to work.
 */
public class CarWashScanQrCodeFragment extends Fragment {

    /**
     * Host context saved on attach and cleared in onDetach; it is handed to Picasso when the QR
     * image loads.
     */
    Context context;
    /**
     * Window brightness read in onStart before it is raised, so onStop can restore it; a value of
     * -1 means the window followed the system setting, and restoring it hands control back to the
     * system.
     */
    float currentScreenBrightness;
    /**
     * Set in onViewCreated only on the logged-in path; refreshView writes to it, so it must be
     * found before refreshView runs.
     */
    TextView qrCodeId;

    /**
     * Created and registered in onStart and unregistered in onStop, so a new receiver exists for
     * each start.
     */
    BroadcastReceiver broadcastReceiver;

    // ================================================================================================================================================================
    // FRAGMENT LIFECYCLE METHODS - START

    @Override
    public void onAttach(Context context) {
        // On newer API levels Fragment's own onAttach(Context) also calls the Activity overload
        // when the host is an activity, so both overloads may run; each only stores the same
        // context.
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashScanQrCodeFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Older API levels call only this overload, so it is kept alongside the Context one.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashScanQrCodeFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashScanQrCodeFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashScanQrCodeFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_scan_qr_code, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashScanQrCodeFragment onViewCreated...");

        // Login state decides the whole method: the flag is false when the key was never stored,
        // and then the view is never filled.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        boolean isUserLoggedIn = sharedPreferences.getBoolean("com.syvator.SyvaTor.KEY_USER_LOGGED_IN", false);

        // These three arguments describe this screen's own menu entry; they are read before the
        // login check because the redirect forwards them under the pre-login keys.
        String sFragmentId = getArguments().getString("FRAGMENT_ID");
        String sMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
        boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");
        if (!isUserLoggedIn) {
            HashMap<String, String> bundleParameters = new HashMap<String, String>();
            bundleParameters.put("com.syvator.SyvaTor.KEY_PRE_LOGIN_FRAGMENT_ID", sFragmentId);
            bundleParameters.put("com.syvator.SyvaTor.KEY_PRE_LOGIN_MENU_ITEM_TITLE", sMenuItemTitle);
            // The map holds only strings, so the back-button flag is sent as "Y" or "N".
            bundleParameters.put("com.syvator.SyvaTor.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", includeBackButton ? "Y" : "N");
            bundleParameters.put("com.syvator.SyvaTor.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Benefits Await");
            bundleParameters.put("com.syvator.SyvaTor.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Sign up to enable in-app payments and\nenjoy the convenience and hassle-free\nclean car experience.");
            bundleParameters.put("com.syvator.SyvaTor.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Account Sign Up");
            bundleParameters.put("com.syvator.SyvaTor.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so you\ncan start making in-app purchases.");
            bundleParameters.put("com.syvator.SyvaTor.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your account.");
            ((TabsActivity)getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, bundleParameters);
            // Returning here leaves the inflated layout unfilled; qrCodeId stays null and
            // refreshView is not called.
            return;
        }

        ((TextView)view.findViewById(R.id.top_toolbar_car_wash_scan_qr_code_title)).setText(getArguments().getString("MENU_ITEM_TITLE"));

        String sWelcomeWord = AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_WELCOME");
        String sUserFirstName = sharedPreferences.getString("com.syvator.SyvaTor.KEY_USER_FIRST_NAME", "");
        // An empty stored first name gives the welcome word followed by "!"; a name such as Ann
        // gives the welcome word followed by ", Ann!".
        String sWelcomeMessage = (sUserFirstName.isEmpty() ? sWelcomeWord + "!" : sWelcomeWord + ", " + sUserFirstName + "!");
        ((TextView)view.findViewById(R.id.text_car_wash_scan_qr_code_welcome)).setText(sWelcomeMessage);

        // Instructions come from the carwashmembership section of the app content; optString
        // yields an empty string when the key is missing.
        String sCarWashScanQrCodeInstructions = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashScanQrCodeInstructions");
        ((TextView)view.findViewById(R.id.text_car_wash_scan_qr_code_instructions)).setText(sCarWashScanQrCodeInstructions);

        String sUserEmailAddress = sharedPreferences.getString("com.syvator.SyvaTor.KEY_USER_EMAIL_ADDRESS", "");
        // The email address is URL-encoded, as in the other calls, so a "+" is not read as a space.
        String qrCodeGenerationWebServiceUrl = "https://www.appserver.example/ws/mobile/getqrcode.php?appid=" + AppManager.getInstance().getAppId() + "&email=" + android.net.Uri.encode(sUserEmailAddress);
        ImageView imgCarWashScanQrCode = (ImageView)view.findViewById(R.id.img_car_wash_scan_qr_code);
        // Picasso downloads and decodes the image in the background and sets it on the ImageView
        // when it is ready.
        Picasso.with(context).load(qrCodeGenerationWebServiceUrl).into(imgCarWashScanQrCode);

        qrCodeId = (TextView)view.findViewById(R.id.text_car_wash_scan_qr_code_id);
        // Fills the user ID now; a later broadcast with the updated-user-ID source fills it again.
        refreshView();
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashScanQrCodeFragment onStart...");
        super.onStart();

        // Brightness is changed by editing the window's layout params and passing them back
        // through setAttributes; editing the object alone does not reach the window.
        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        currentScreenBrightness = lp.screenBrightness;
        // 1.0f is the maximum override, so the code is shown at full brightness while this screen
        // is started.
        lp.screenBrightness = 1.0f;
        getActivity().getWindow().setAttributes(lp);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.syvator.SyvaTor.WEB_SERVICE_APP_CONTENT_RECEIVED");
        // The receiver is given this fragment so it can call refreshView on it.
        broadcastReceiver = new CarWashScanQrCodeFragmentReceiver(this);
        getActivity().registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashScanQrCodeFragment onStop...");
        super.onStop();

        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        lp.screenBrightness = currentScreenBrightness;
        getActivity().getWindow().setAttributes(lp);

        // Matches the registration in onStart, so no broadcast reaches refreshView while the
        // fragment is stopped.
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashScanQrCodeFragment onDetach...");
        super.onDetach();
        // Cleared so the fragment keeps no reference to the host once detached.
        context = null;
    }

    // FRAGMENT LIFECYCLE METHODS - END
    // ================================================================================================================================================================

    // ================================================================================================================================================================
    // PRIVATE METHODS - START

    private void refreshView() {
        Log.i("INFO", "Refresh Scan QR Code View...");

        // A userId that is JSON null comes back from optString as the text "null", which is why
        // that literal is tested; a missing key gives an empty string, which skips the request and
        // leaves the label blank.
        String sUserId = AppManager.getInstance().appContent.optJSONObject("settings").optString("userId");
        if (sUserId == null || "null".equals(sUserId)) {
            ((BaseActivity)getActivity()).getAppContent("com.syvator.SyvaTor.SOURCE_UPDATED_USER_ID");
            // The label is blanked rather than showing the word null while newer content is
            // pending.
            sUserId = "";
        }
        qrCodeId.setText(sUserId);
    }

    // PRIVATE METHODS - END
    // ================================================================================================================================================================

    // ================================================================================================================================================================
    // FRAGMENT SPECIFIC BROADCAST RECEIVER - START

    public class CarWashScanQrCodeFragmentReceiver extends BroadcastReceiver {

        /**
         * Handle on the fragment whose view this receiver refreshes.
         */
        private CarWashScanQrCodeFragment fragment = null;

        public CarWashScanQrCodeFragmentReceiver(CarWashScanQrCodeFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("", "CarWashScanQrCodeFragmentReceiver Got Intent Action [" + intent.getAction() + "]");
            // Only app content broadcasts whose source is the updated user ID lead to a refresh;
            // other sources with the same action are ignored.
            if (intent.getAction().equals("com.syvator.SyvaTor.WEB_SERVICE_APP_CONTENT_RECEIVED")) {
                // The sender must include the SOURCE extra, since equals is called on it directly.
                String sSource = intent.getExtras().getString("com.syvator.SyvaTor.SOURCE");

                // Handle processed responses from Web Services;
                // UI will be updated here only when an updated user ID is retrieved from the backend...
                if (sSource.equals("com.syvator.SyvaTor.SOURCE_UPDATED_USER_ID")) {
                    fragment.refreshView();
                }
            }
        }
    }

    // FRAGMENT SPECIFIC BROADCAST RECEIVER - END
    // ================================================================================================================================================================

    // ================================================================================================================================================================
    // ON BACK PRESSED - START

    public void onBackPressed() {
        // Public method, not a framework callback; it plays a click and shows the home dashboard
        // with an empty title, no back button and no parameters.
        Log.i("INFO", "On Back Pressed... [" + toString() + "]");
        getView().playSoundEffect(SoundEffectConstants.CLICK); // App Will Play Click Sound On Back Button Pressed;
        ((TabsActivity)getActivity()).displayFragment("HomeDashboard", "", false, null);
    }

    // ON BACK PRESSED - END
    // ================================================================================================================================================================

}
