/*
 * Shows the app's settings screen and keeps it in step with the signed-in state. After the layout
 * is inflated and its labels are localized, refreshView reads the login flag from shared
 * preferences and the "styles" and "settings" objects of AppManager's appContent JSON. From these
 * it decides which rows are visible and attaches click handlers that ask the hosting TabsActivity
 * to display other fragments. Signing out clears the stored login keys, redraws the screen and
 * asks the activity to reload app content. Flipping the push switch posts the new value through
 * the shared Volley queue, and a successful reply triggers another app-content fetch.
 */
package com.syvator.SyvaTor.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.syvator.SyvaTor.R;
import com.syvator.SyvaTor.activities.BaseActivity;
import com.syvator.SyvaTor.activities.TabsActivity;
import com.syvator.SyvaTor.utilities.AppManager;
import com.syvator.SyvaTor.utilities.Constants;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends Fragment {
    /**
     * Stored by both onAttach overloads through onAttachToContext and set to null in onDetach. It
     * is used for the back-button and toolbar styling, the sign-out button font, and the sign-out
     * dialog.
     */
    Context context;
    RelativeLayout accountHeaderContainer;
    TextView firstName;
    TextView emailAddress;
    RelativeLayout rowSignUpSignIn;
    RelativeLayout rowPhoneNumber;
    RelativeLayout rowUpdateCard;
    RelativeLayout rowChangePassword;
    RelativeLayout rowDeleteAccount;
    RelativeLayout rowManageDevices;
    TextView phoneNumber;
    Switch pushNotificationsSwitch;
    RelativeLayout rowTextMessages;
    Switch textMessagesSwitch;
    RelativeLayout rowContactSupport;
    Button signOutButton;
    FrameLayout frameLayout;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside SettingsFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside SettingsFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside SettingsFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside SettingsFragment onCreateView...");
        // attachToRoot is false because the fragment manager inserts the returned view into the
        // container itself.
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(final View v, Bundle savedInstanceState) {
        Log.i("INFO", "Inside SettingsFragment onViewCreated...");

        /*
         * Set up navigation bar
         */
        TextView title         = (TextView)v.findViewById(R.id.top_toolbar_settings_title);
        // Labels come from AppManager's string lookup keyed by constant names, not from Android
        // string resources, so every visible label is set in code below.
        title.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_MENU_ITEM_SETTINGS"));

        final ImageView backButton = (ImageView)v.findViewById(R.id.img_settings_back_button);
        // Returns to the "More" fragment and passes false, so that screen is shown without its own
        // back button.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed BACK");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                ((TabsActivity)getActivity()).displayFragment("More", "More", false, null);
            }
        });

        // getArguments() must be non-null here, which means the fragment has to be created with an
        // arguments bundle. If the key is absent, getBoolean returns false and the back button is
        // hidden.
        boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");
        backButton.setVisibility(includeBackButton ? View.VISIBLE : View.GONE);
        // context is already set at this point because onAttach runs before onViewCreated.
        AppManager.getInstance().configureBackButtonImage(context, backButton);

        RelativeLayout topToolbar = (RelativeLayout)v.findViewById(R.id.top_toolbar_settings);
        AppManager.getInstance().configureNavigationBarAppearance(context, topToolbar, title, backButton);
        /*
         * End of navigation bar code
         */

        accountHeaderContainer = (RelativeLayout)v.findViewById(R.id.settings_account_header_container);
        // Every row and label refreshView touches is looked up here. These fields must be assigned
        // before refreshView runs, which is why it is called last in this method.
        firstName = (TextView)v.findViewById(R.id.text_settings_account_header_firstname);
        emailAddress = (TextView)v.findViewById(R.id.text_settings_account_header_email);
        rowSignUpSignIn = (RelativeLayout)v.findViewById(R.id.settings_row_account_sign_up_sign_in);
        rowPhoneNumber = (RelativeLayout)v.findViewById(R.id.settings_row_account_phone_number);
        rowUpdateCard = (RelativeLayout)v.findViewById(R.id.settings_row_update_card);
        rowChangePassword = (RelativeLayout)v.findViewById(R.id.settings_row_change_password);
        rowDeleteAccount = (RelativeLayout)v.findViewById(R.id.settings_row_delete_account);
        rowManageDevices = (RelativeLayout)v.findViewById(R.id.settings_row_manage_devices);
        phoneNumber = (TextView)v.findViewById(R.id.text_settings_account_phone_number);

        pushNotificationsSwitch = (Switch)v.findViewById(R.id.switch_settings_row_push_notifications);

        rowTextMessages = (RelativeLayout)v.findViewById(R.id.settings_row_text_messages);
        textMessagesSwitch = (Switch)v.findViewById(R.id.switch_settings_row_text_messages);

        rowContactSupport = (RelativeLayout)v.findViewById(R.id.settings_row_contact_support);
        signOutButton = (Button)v.findViewById(R.id.button_settings_sign_out);

        String version = AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_SETTINGS_FRAGMENT_VERSION");
        TextView versionTextView = (TextView)v.findViewById(R.id.text_settings_version);
        // The version text is the localized prefix followed by a fixed version number. The same
        // number is also written into the body of the support email built in refreshView.
        versionTextView.setText(version + " 1.9\nPowered by Sample Vendor");

        /*
         * Update text labels
         */
        TextView textSettingsAccountSectionTitle   = (TextView)v.findViewById(R.id.text_settings_account_section_title);
        // This uses the same view id as the phoneNumber field. The prompt set here is overwritten
        // in refreshView with the stored number when one exists.
        TextView textSettingsAccountEnterPhoneNumber   = (TextView)v.findViewById(R.id.text_settings_account_phone_number);
        TextView textSettingsAccountUpdateCard   = (TextView)v.findViewById(R.id.text_settings_update_card);
        TextView textSettingsAccountChangePassword   = (TextView)v.findViewById(R.id.text_settings_change_password);
        TextView textSettingsAccountManageDevices   = (TextView)v.findViewById(R.id.text_settings_manage_devices);
        TextView textSettingsNotificationsSectionTitle   = (TextView)v.findViewById(R.id.text_settings_notifications_section_title);
        TextView textSettingsAccountPushNotifications   = (TextView)v.findViewById(R.id.text_settings_push_notifications);
        TextView textSettingsHelpSectionTitle   = (TextView)v.findViewById(R.id.text_settings_help_section_title);
        TextView textSettingsHelpContactSupport   = (TextView)v.findViewById(R.id.text_settings_contact_support);

        TextView textSettingsAccountSignUpSignIn   = (TextView)v.findViewById(R.id.text_settings_account_sign_up_sign_in);

        textSettingsAccountSectionTitle.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_SETTINGS_FRAGMENT_ACCOUNT"));
        textSettingsAccountEnterPhoneNumber.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_SETTINGS_FRAGMENT_ENTER_PHONE_NUMBER"));
        textSettingsAccountUpdateCard.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_SETTINGS_FRAGMENT_UPDATE_YOUR_CARD"));
        textSettingsAccountChangePassword.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_SETTINGS_FRAGMENT_CHANGE_YOUR_PASSWORD"));
        textSettingsAccountManageDevices.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_SETTINGS_FRAGMENT_MANAGE_DEVICES"));
        textSettingsNotificationsSectionTitle.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_SETTINGS_FRAGMENT_NOTIFICATIONS"));
        textSettingsAccountPushNotifications.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_SETTINGS_FRAGMENT_PUSH_NOTIFICATIONS"));
        textSettingsHelpSectionTitle.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_SETTINGS_FRAGMENT_HELP"));
        textSettingsHelpContactSupport.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_SETTINGS_FRAGMENT_CONTACT_SUPPORT"));

        textSettingsAccountSignUpSignIn.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_SIGN_UP_OR_SIGN_IN"));

        signOutButton.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_SETTINGS_FRAGMENT_SIGN_OUT"));

        AppManager.getInstance().configureActionButtonFont(this.context, signOutButton);

        // Called only after every field above has been looked up; otherwise its setVisibility
        // calls would hit null views.
        refreshView();
    }

    @Override
    public void onDetach()
    {
        Log.i("INFO", "Inside SettingsFragment onDetach...");
        super.onDetach();
        // Dropping the reference keeps the fragment from holding on to the activity after it
        // detaches.
        context = null;
    }

    /**
     * The steps must run in this order. First the preferences are cleared, then refreshView
     * re-reads them and hides the account rows, then the activity reloads app content tagged with
     * the sign-out source.
     */
    private void signOut()
    {
        Log.i("INFO", "Sign Out...");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("com.syvator.SyvaTor.KEY_USER_LOGGED_IN", false);
        editor.putBoolean("com.syvator.SyvaTor.KEY_DEVICE_MANAGER_LOGGED_IN", false);
        // The email and first name are blanked rather than removed. refreshView's defaults
        // therefore do not apply to them, but with the login flag false the header that shows them
        // is hidden anyway.
        editor.putString("com.syvator.SyvaTor.KEY_USER_EMAIL_ADDRESS", "");
        editor.putString("com.syvator.SyvaTor.KEY_USER_FIRST_NAME", "");
        // commit writes synchronously, so the refreshView call right after reads the logged-out
        // values instead of the old ones.
        editor.commit();

        // Re-running the whole configuration works because each branch sets visibility explicitly
        // for every row it controls.
        refreshView();

        ((BaseActivity)getActivity()).getAppContent("com.syvator.SyvaTor.SOURCE_SIGN_OUT_REFRESH");
    }

    /**
     * Builds the screen's dynamic state from two sources: the login flag in shared preferences and
     * the appContent JSON. It can be called again at any time, as signOut does. Each call sets
     * visibility for every account row, the sign-out button and the manage-devices row, and
     * replaces their click listeners.
     */
    private void refreshView()
    {
        Log.i("INFO", "Refresh View...");

        // Only JSONException is caught. A required key missing from "settings" jumps straight to
        // the catch, so rows after the failing step keep whatever state they had before.
        try {
            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            boolean userLoggedIn = sharedPreferences.getBoolean("com.syvator.SyvaTor.KEY_USER_LOGGED_IN", false);
            // Defaults to an empty string when no email has been stored, which leaves the header
            // email label blank.
            final String userEmailAddress = sharedPreferences.getString("com.syvator.SyvaTor.KEY_USER_EMAIL_ADDRESS", "");

            // The header with name and email appears only for a signed-in user. For a signed-out
            // user it is hidden and its labels are left untouched.
            if (userLoggedIn) {
                accountHeaderContainer.setVisibility(View.VISIBLE);

                /*
                 * Get first name from shared preferences or assign it some initial default value
                 */
                final String firstNameValue = sharedPreferences.getString("com.syvator.SyvaTor.KEY_USER_FIRST_NAME", "Welcome");
                firstName.setText(firstNameValue);
                emailAddress.setText(userEmailAddress);
            }
            else
                accountHeaderContainer.setVisibility(View.GONE);

            /*
             * Start configure account rows
             */
            if (userLoggedIn) {
                // Sign up / sign in is offered only when signed out; a signed-in user gets the
                // account-management rows instead.
                rowSignUpSignIn.setVisibility(View.GONE);

                /*
                 * Phone Number Row
                 */
                final String includeSmsVerification = AppManager.getInstance().appContent.optJSONObject("styles").optString("includeSmsVerification");
                // optString returns an empty string when the key is absent, so a missing flag
                // counts the same as any value other than "Y".
                final String hideSettingsPhoneNumber = AppManager.getInstance().appContent.optJSONObject("styles").optString("hideSettingsPhoneNumber");

                // The phone row is hidden when either flag is exactly "Y". For example,
                // includeSmsVerification "Y" with hideSettingsPhoneNumber "" hides it, while "N"
                // and "N" shows it. The comparison is case-sensitive, so "y" does not hide it.
                if ((!includeSmsVerification.isEmpty() && includeSmsVerification.equals("Y")) || (!hideSettingsPhoneNumber.isEmpty() && hideSettingsPhoneNumber.equals("Y")))
                    rowPhoneNumber.setVisibility(View.GONE);
                else {
                    rowPhoneNumber.setVisibility(View.VISIBLE);

                    /*
                     * Set Phone Number Label Text
                     */
                    final String enterPhoneNumber = AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_SETTINGS_FRAGMENT_ENTER_PHONE_NUMBER");
                    // getJSONObject and getString throw when "settings" or "phoneNumber" is
                    // missing. That exception abandons the rest of refreshView.
                    final String phoneNumberValue = AppManager.getInstance().appContent.getJSONObject("settings").getString("phoneNumber");
                    // A JSON null comes back from getString as the text "null", so it is treated
                    // like an empty value. For example, "5551234" displays as "Phone 5551234",
                    // while "" or null shows the localized enter-phone prompt.
                    String phoneNumberText = !phoneNumberValue.isEmpty() && !"null".equals(phoneNumberValue) ? "Phone " + phoneNumberValue : enterPhoneNumber;
                    phoneNumber.setText(phoneNumberText);

                    /*
                     * Set Click Handler
                     */
                    rowPhoneNumber.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.i("INFO", "Pressed PHONE NUMBER");
                            v.playSoundEffect(SoundEffectConstants.CLICK);

                            ((TabsActivity) getActivity()).displayFragment("PhoneNumber", "Update Phone Number", true, null);
                        }
                    });
                }

                /*
                 * Update Card Row
                 */
                int visibility = Constants.PAYMENT_PROCESSOR != Constants.PaymentProcessor.STRIPE ? View.GONE : View.VISIBLE;

                // The row is visible only when Constants.PAYMENT_PROCESSOR equals the STRIPE
                // value. Its listener is attached either way, but a GONE view receives no clicks.
                rowUpdateCard.setVisibility(visibility);
                rowUpdateCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i("INFO", "Pressed UPDATE CARD");
                        v.playSoundEffect(SoundEffectConstants.CLICK);

                        ((TabsActivity) getActivity()).displayFragment("UpdateCardStripe", "Update Card", true, null);
                    }
                });

                /*
                 * Change Password Row
                 */
                rowChangePassword.setVisibility(View.VISIBLE);
                // The password and delete rows are always shown to signed-in users. They have no
                // appContent flag, unlike the phone and device rows.
                rowChangePassword.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i("INFO", "Pressed CHANGE PASSWORD");
                        v.playSoundEffect(SoundEffectConstants.CLICK);

                        ((TabsActivity) getActivity()).displayFragment("ChangePassword", "Change Password", true, null);
                    }
                });

                /*
                 * Delete Account Row
                 */
                rowDeleteAccount.setVisibility(View.VISIBLE);
                // The delete-account screen is opened through the same displayFragment call as the
                // other rows, with a back button.
                rowDeleteAccount.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i("INFO", "Pressed DELETE ACCOUNT");
                        v.playSoundEffect(SoundEffectConstants.CLICK);

                        ((TabsActivity) getActivity()).displayFragment("DeleteAccount", "Delete Account", true, null);
                    }
                });
            }
            else
            {
                /*
                 * Sign Up / Sign In Row
                 */
                rowSignUpSignIn.setVisibility(View.VISIBLE);

                /*
                 * Hide these rows since they are not needed at this point
                 */
                rowPhoneNumber.setVisibility(View.GONE);
                // Listeners left over from an earlier signed-in refresh stay attached, but these
                // rows are GONE and so cannot be tapped.
                rowUpdateCard.setVisibility(View.GONE);
                rowChangePassword.setVisibility(View.GONE);
                rowDeleteAccount.setVisibility(View.GONE);

                /*
                 * Set Click Handler
                 */
                rowSignUpSignIn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i("INFO", "Pressed SIGN UP or SIGN IN");
                        v.playSoundEffect(SoundEffectConstants.CLICK);

                        /*
                         * Pass the current screen along so it can be restored after login
                         */
                        String preLoginFragmentId = getArguments().getString("FRAGMENT_ID");
                        // The values are read from this fragment's arguments at click time. The
                        // map therefore carries whatever bundle the fragment was opened with.
                        String preLoginMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
                        boolean preLoginIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("com.syvator.SyvaTor.KEY_PRE_LOGIN_FRAGMENT_ID", preLoginFragmentId);
                        map.put("com.syvator.SyvaTor.KEY_PRE_LOGIN_MENU_ITEM_TITLE", preLoginMenuItemTitle);
                        // The map holds only strings, so the boolean is encoded as "Y" or "N" for
                        // the login flow to decode.
                        map.put("com.syvator.SyvaTor.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", preLoginIncludeBackButton ? "Y" : "N");

                        // The titles and descriptions for the overview, sign-up and sign-in
                        // screens are resolved here. The text those screens show therefore comes
                        // from this screen's settings-specific strings.
                        map.put("com.syvator.SyvaTor.KEY_ACCOUNT_OVERVIEW_TITLE", AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_YOUR_ACCOUNT"));
                        map.put("com.syvator.SyvaTor.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_SETTINGS_SIGN_IN"));

                        map.put("com.syvator.SyvaTor.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_SIGN_UP"));
                        map.put("com.syvator.SyvaTor.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_SETTINGS_SIGN_IN"));

                        map.put("com.syvator.SyvaTor.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_SETTINGS_SIGN_IN"));

                        ((TabsActivity) getActivity()).displayFragment("AccountOverview", "Welcome", preLoginIncludeBackButton, map);
                    }
                });
            }
            /*
             * End configure account rows
             */

            /*
             * Start configure Manage Devices row
             */
            String includeDeviceManager = AppManager.getInstance().appContent.optJSONObject("styles").optString("includeDeviceManager");
            // A local visibility computed from the includeDeviceManager flag. It is independent of
            // login state, so the row can appear whether or not a user is signed in.
            int visibility = (!includeDeviceManager.isEmpty() && includeDeviceManager.equals("Y")) ? View.VISIBLE : View.GONE;

            rowManageDevices.setVisibility(visibility);
            rowManageDevices.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed MANAGE DEVICES");
                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    ((TabsActivity)getActivity()).displayFragment("Devices", "Manage Devices", true, null);
                }
            });
            /*
             * End configure Manage Devices row
             */

            /*
             * Start configure Push Notification row
             */
            String enablePushNotifications = AppManager.getInstance().appContent.getJSONObject("settings").getString("enablePushNotifications");
            // Only the exact string "Y" checks the switch; any other value leaves it off. On the
            // first call the listener is not attached yet, so setting the initial state sends no
            // request.
            pushNotificationsSwitch.setChecked("Y".equals(enablePushNotifications));

            // Every user toggle sends an immediate request. Nothing is debounced, so quick
            // on-off-on taps send three requests.
            pushNotificationsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Log.i("INFO", "Push Notifications Enabled [" + isChecked + "]");

                    // The server receives the same "Y"/"N" encoding that appContent uses for
                    // enablePushNotifications.
                    String enabledValue = isChecked ? "Y" : "N";

                    updatePushNotificationSetting(enabledValue);
                }
            });
            /*
             * End configure Push Notification row
             */

            /*
             * TEXT MESSAGES ROW
             */
            rowTextMessages.setVisibility(View.GONE);

            /*
             * Start configure Contact Support row
             */
            rowContactSupport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed CONTACT SUPPORT");
                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    // The URL is read at click time, so it reflects appContent as it is at that
                    // moment rather than when the row was configured.
                    String url = AppManager.getInstance().appContent.optJSONObject("styles").optString("settingsContactSupportUrl");

                    // Any value containing "http" anywhere opens in a browser. An empty or non-web
                    // value falls through to the email composer instead.
                    if (!url.isEmpty() && url.indexOf("http") >= 0) {
                        /*
                         * Open Contact URL in Default Web Browser
                         */
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        // startActivity uses the fragment's host. An ACTION_VIEW intent with no
                        // matching handler would throw ActivityNotFoundException, which nothing
                        // here catches.
                        startActivity(i);
                    } else {
                        /*
                         * Open Contact Support email wizard
                         */
                        String message = "\n\n\n\n\n\n\n\n\n\n\n\n" +
                                "-------------------------------------\nTo help us debug issues:\n" +
                                Build.MANUFACTURER + " " +
                                Build.MODEL + ", Android OS " +
                                Build.VERSION.RELEASE + ", v1.9";

                        // The leading blank lines leave room for the user to type above the device
                        // details block. That block holds the manufacturer, model, OS release and
                        // the same fixed app version shown on the screen.
                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        // The recipient is a fixed support address, and the chooser lets the user
                        // pick which mail app handles the send.
                        emailIntent.setType("text/email");
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@company.example"});
                        emailIntent.putExtra(Intent.EXTRA_TEXT, message);
                        startActivity(Intent.createChooser(emailIntent, "Send Email"));
                    }
                }
            });
            /*
             * End configure Contact Support row
             */

            /*
             * Start configure Sign Out button
             */
            if (userLoggedIn)
            {
                // The sign-out button exists only for signed-in users; otherwise it is hidden and
                // keeps any stale listener, which cannot fire while GONE.
                signOutButton.setVisibility(View.VISIBLE);
                signOutButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i("INFO", "Pressed SIGN OUT");
                        v.playSoundEffect(SoundEffectConstants.CLICK);

                        String signOutTitle = AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_SETTINGS_FRAGMENT_SIGN_OUT");

                        // build the alert dialog
                        AlertDialog dialog = new AlertDialog.Builder(context).create();
                        // The dialog is built from the context field, so this handler relies on
                        // the fragment still being attached when tapped. The title is the
                        // localized sign-out label followed by a question mark.
                        dialog.setTitle(signOutTitle + "?");

                        // Cancel only closes the dialog and leaves all stored state unchanged.
                        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_CANCEL"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        dialog.setButton(DialogInterface.BUTTON_POSITIVE, AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_YES"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The dialog is closed first. signOut then redraws the screen,
                                // which hides this button and shows the sign-in row.
                                dialog.dismiss();

                                /*
                                 * Sign out
                                 */
                                signOut();
                            }
                        });
                        dialog.show();
                    }
                });
            }
            else
                signOutButton.setVisibility(View.GONE);
            /*
             * End configure Sign Out button
             */
        }
        catch (JSONException e)
        {
            // The failure is only logged; no partial state is rolled back and no message is shown
            // to the user.
            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
        }
    }

    /**
     * Sends the new push setting for this device. The JSON body carries the app id, stored device
     * id and "Y"/"N" value, plus an access-token header. If the server reports no error, the
     * activity re-fetches app content so a later refresh sees the updated enablePushNotifications
     * value.
     */
    private void updatePushNotificationSetting(String enabled)
    {
        Log.i("INFO", "Update Push Notification Setting... Enabled [" + enabled + "]");

        AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // The device is identified by getStoredDeviceId(), and the request does not include the user's
        // email. This means the setting follows the device, not the account.
        String deviceId = AppManager.getInstance().getStoredDeviceId();

        // These three keys become the JSON request body through new JSONObject(map).
        Map<String, String> map = new HashMap<String, String>();
        map.put("appid", AppManager.getInstance().getAppId());
        map.put("deviceid", deviceId);
        map.put("enabled", enabled);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                Log.i("INFO", "Web Service Response (Update Push Notification Setting) = [" + response.toString() + "]");

                try {
                    // getBoolean throws when "error" is missing or not a boolean. That is caught
                    // below and logged, and in that case no refetch happens.
                    boolean errorExists = response.getBoolean("error");

                    // The reply can arrive after the fragment has detached. getActivity() is
                    // checked so the cast and call are skipped when there is no host.
                    if (!errorExists && getActivity() != null)
                    {
                        /*
                         * Get App Content
                         */
                        ((TabsActivity)getActivity()).getAppContent("com.syvator.SyvaTor.SOURCE_UPDATE_PUSH_NOTIFICATION_SETTING");
                    }
                }
                catch (JSONException e)
                {
                    Log.i("INFO", "Error Parsing JSON (Update Push Notification Setting)... Message [" + e.getMessage() + "]");
                }
            }
        };

        // Network and HTTP failures are only logged. The switch is left where the user put it.
        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.i("INFO", "Error in Web Service Response (Update Push Notification Setting)... Error Message [" + error.getMessage() + "]");
            }
        };

        // Volley's JsonObjectRequest sends a POST when a body object is supplied, so the map goes
        // out as a JSON POST body.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest("https://api.vendor.example/ws/mobile/updatepushnotificationsetting.php", new JSONObject(map), responseListener, errorListener)
        {
            @Override
            public Map<String,String> getHeaders() throws AuthFailureError {
                // The returned map replaces Volley's default headers. The access token is fetched
                // from AppManager each time Volley asks for headers, that is, when the request is
                // actually sent.
                Map<String,String> params=new HashMap<String,String>();

                /*
                 * Add access token
                 */
                params.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());

                return params;
            }
        };

        // Caching is turned off so each toggle reaches the server rather than being answered from
        // Volley's cache.
        jsonObjectRequest.setShouldCache(false);
        // Requests go through AppManager's shared queue, and Volley delivers both listeners on the
        // main thread.
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [https://api.vendor.example/ws/mobile/updatepushnotificationsetting.php], Post Parameters [" + map.toString() + "]");
    }

    /**
     * Same request pattern as the push update, but the user is identified by the stored email
     * address instead of the device id. A successful reply triggers an app-content fetch tagged
     * with the text-message source.
     */
    private void updateTextMessageSetting(String enabled)
    {
        Log.i("INFO", "Update Text Message Setting... Enabled [" + enabled + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // If no user is signed in, this is an empty string and is sent as such.
        String userEmailAddress = sharedPreferences.getString("com.syvator.SyvaTor.KEY_USER_EMAIL_ADDRESS", "");

        Map<String, String> map = new HashMap<String, String>();
        map.put("appid", AppManager.getInstance().getAppId());
        map.put("email", userEmailAddress);
        map.put("enabled", enabled);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                Log.i("INFO", "Web Service Response (Update Text Message Setting) = [" + response.toString() + "]");

                try {
                    // Same error contract as the push reply: a missing "error" key is logged and
                    // skips the refetch.
                    boolean errorExists = response.getBoolean("error");

                    if (!errorExists)
                    {
                        /*
                         * Get App Content
                         */
                        ((TabsActivity)getActivity()).getAppContent("com.syvator.SyvaTor.SOURCE_UPDATE_TEXT_MESSAGE_SETTING");
                    }
                }
                catch (JSONException e)
                {
                    Log.i("INFO", "Error Parsing JSON (Update Text Message Setting)... Message [" + e.getMessage() + "]");
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // Failures are only logged, as with the push setting.
                Log.i("INFO", "Error in Web Service Response (Update Text Message Setting)... Error Message [" + error.getMessage() + "]");
            }
        };

        // Sent as a POST with the map as its JSON body. The header override below adds the same
        // access token the push request uses.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest("https://api.vendor.example/ws/mobile/updatetextmessagesetting.php", new JSONObject(map), responseListener, errorListener)
        {
            @Override
            public Map<String,String> getHeaders() throws AuthFailureError {
                Map<String,String> params=new HashMap<String,String>();

                /*
                 * Add access token
                 */
                params.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());

                return params;
            }
        };

        // Caching is disabled for the same reason as the push request, and the request is added to
        // the same shared queue.
        jsonObjectRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [https://api.vendor.example/ws/mobile/updatetextmessagesetting.php], Post Parameters [" + map.toString() + "]");
    }
}
