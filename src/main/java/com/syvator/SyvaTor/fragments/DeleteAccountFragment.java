package com.syvator.SyvaTor.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.syvator.SyvaTor.R;
import com.syvator.SyvaTor.activities.BaseActivity;
import com.syvator.SyvaTor.activities.TabsActivity;
import com.syvator.SyvaTor.utilities.AppManager;
import com.syvator.SyvaTor.utilities.Constants;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteAccountFragment extends Fragment {

    Context context;
    FrameLayout frameLayout;

    TextView accountEmail;
    String verifiedAccountEmail = null;
    ImageView accountEmailButton;
    Button deleteAccountButton;

    /**
     * On newer platforms the base onAttach(Context) also calls onAttach(Activity) when the host is
     * an Activity, so both overloads can run for one attach. Both store the same object, so the
     * repeat is harmless.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside DeleteAccountFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside DeleteAccountFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    /**
     * This context is shared by every dialog builder and animation load in this fragment. It is
     * only valid between attach and detach.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside DeleteAccountFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // define the view object here and return it
        Log.i("INFO", "Inside DeleteAccountFragment onCreateView...");
        return layoutInflater.inflate(R.layout.fragment_delete_account, viewGroup, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside DeleteAccountFragment onViewCreated...");

        // Get arguments (optional)
        final HashMap parametersMap = (HashMap)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        // Get the Background Image URL from the appContent
        final String backgroundImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageUrl", null);

        // Set Background Image based on backgroundImageUrl
        final ImageView backgroundImage = new ImageView(view.getContext());
        frameLayout = (FrameLayout) view.findViewById(R.id.fragment_delete_account_container);
        Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
            @Override
            public void onSuccess() {
                Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
                frameLayout.setBackground(backgroundImage.getDrawable());
            }

            @Override
            public void onError() {
                Log.i("INFO", "Failed to Load Background Image with Picasso...");
            }
        });

        // Get Styles from the app content
        String bodyTextColorString = AppManager.getInstance().appContent.optJSONObject("styles").optString("bodyTextColor");

        int bodyTextColor;

        // Validate Color parameters
        bodyTextColor = (!bodyTextColorString.isEmpty() && bodyTextColorString.indexOf("rgb") >= 0) ? AppManager.getInstance().getColorWithRGB(bodyTextColorString) : Constants.COLOR_BLACK;

        // Display Back Button with associated click handler
        ImageView backButton = (ImageView) view.findViewById(R.id.img_delete_account_back_button);
        // Back returns to Settings with the same parameters map this fragment received.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed BACK");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Navigate to the Settings View
                ((TabsActivity) getActivity()).displayFragment("Settings", "", false, parametersMap);
            }
        });

        // Display Account Email label and chevron with associated click handlers
        accountEmail = (TextView) view.findViewById(R.id.text_delete_account_email);
        accountEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed ACCOUNT EMAIL");
                enterAccountEmailButtonPressed();
            }
        });
        accountEmailButton = (ImageView) view.findViewById(R.id.img_chevron_delete_account_email);
        // The chevron is tinted white whatever the style colors say.
        accountEmailButton.setColorFilter(Color.rgb(255,255,255));
        accountEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed ACCOUNT EMAIL");
                enterAccountEmailButtonPressed();
            }
        });

        // Display Delete Account button and associated click handler
        deleteAccountButton = (Button) view.findViewById(R.id.button_delete_account);
        // The button is only enabled by refreshView once an email has been confirmed, so a tap
        // here always has verifiedAccountEmail set.
        deleteAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed CANCEL PLAN");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Update Text and Disable button so that the user cannot click it again
                deleteAccountButton.setText("Processing");
                // The button stays disabled until the web service answers. refreshView on the
                // error or parse-failure path re-enables it and restores the label.
                deleteAccountButton.setEnabled(false);

                deleteAccount();
            }
        });

        // Update refresh view
        refreshView();

        // Setup and run animations
        Animation slideInLeftFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation slideInBottomFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);
        RelativeLayout bottomContainer = (RelativeLayout) view.findViewById(R.id.delete_account_bottom_container);
        TextView overviewTextView = (TextView) view.findViewById(R.id.text_delete_account_overview);
        overviewTextView.startAnimation(slideInLeftFadeIn);
        bottomContainer.startAnimation(slideInBottomFadeIn);

        // Set colors
        overviewTextView.setTextColor(bodyTextColor);

    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside DeleteAccountFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside DeleteAccountFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside DeleteAccountFragment onDetach...");
        super.onDetach();
        // The context is dropped on detach so the fragment does not hold the host after it leaves.
        // A reply that comes after this shows no dialog.
        this.context = null;
    }

    // Refresh the View and update the content from the appContent JSON
    private void refreshView() {
        Log.i("", "Refresh View...");

        // Update View elements
        String accountEmailString = (this.verifiedAccountEmail == null) ? "Enter account email" : this.verifiedAccountEmail;
        // Yellow marks the prompt while no email is confirmed, and white marks a confirmed email.
        int accountEmailColor = (this.verifiedAccountEmail != null) ? Color.rgb(255, 255, 255) : Color.rgb(255, 255, 0);

        // Update Account Email Label Text
        accountEmail.setText(accountEmailString);
        accountEmail.setTextColor(accountEmailColor);

        // Update Delete Account Button
        boolean buttonEnabled = (this.verifiedAccountEmail != null);
        // getDrawable(int, Theme) exists only from Lollipop on, so older releases use the
        // deprecated single-argument form. The disabled look is the default and is replaced below
        // only when enabled.
        @SuppressWarnings("deprecation")
        Drawable buttonBackground = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);

        if (buttonEnabled)  {
            // Use the right Background Drawable depending on the API
            buttonBackground = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);

            // Initialize the colors and gradient drawables
            int[] colors = {0, 0};
            GradientDrawable gradientDrawable;
            String buttonEnabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
            String buttonEnabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
            // optString yields "" for a missing key and the text "null" for a JSON null value, so
            // both are rejected along with strings that lack "rgb".
            boolean hasTopLeftColor = (buttonEnabledBackgroundColorTopLeft != null && !"null".equals(buttonEnabledBackgroundColorTopLeft) && !buttonEnabledBackgroundColorTopLeft.isEmpty() && buttonEnabledBackgroundColorTopLeft.indexOf("rgb") >= 0);
            boolean hasBottomRightColor = (buttonEnabledBackgroundColorBottomRight != null && !"null".equals(buttonEnabledBackgroundColorBottomRight) && !buttonEnabledBackgroundColorBottomRight.isEmpty() && buttonEnabledBackgroundColorBottomRight.indexOf("rgb") >= 0);

            // The gradient is used only when both colors are present. If either is absent, the
            // enabled drawable resource stays as the background.
            if (hasTopLeftColor && hasBottomRightColor) {
                // Get the colors as integers based on the RGB values from the appContent JSON
                colors[0] = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft);
                colors[1] = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight);

                // Create Gradient Drawable object based on the TOP_BOTTOM orientation and associated colors
                gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                buttonBackground = gradientDrawable;
                // A radius of 8 dp is converted to pixels so the corners look the same on every
                // screen density.
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            }

        }

        // This resets any "Processing" label left by a failed request.
        deleteAccountButton.setText("Delete Account");
        deleteAccountButton.setEnabled(buttonEnabled);
        deleteAccountButton.setBackground(buttonBackground);

    }

    private void enterAccountEmailButtonPressed() {
        Log.i("INFO", "Enter Account Email Button Pressed");
        // getView() must be non-null here. This is only reached from click handlers on views
        // inside this fragment's layout.
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        final AlertDialog alertDialog = new AlertDialog.Builder(this.context).create();

        // Get the layout inflater
        LayoutInflater layoutInflater = this.getActivity().getLayoutInflater();
        // No parent is passed because the dialog supplies its own container. Layout params from
        // the XML root are therefore ignored.
        final View view = layoutInflater.inflate(R.layout.dialog_delete_account_email, null);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        alertDialog.setView(view);

        // Pre populate the Text Input field with the account email
        final EditText accountEmailInput = (EditText) view.findViewById(R.id.input_delete_account_email);
        // Reopening the dialog after a confirmation shows the previously confirmed email.
        if (this.verifiedAccountEmail != null) {
            accountEmailInput.setText(this.verifiedAccountEmail);
        }

        // Display Cancel button with associated click handler
        Button cancelButton = (Button) view.findViewById(R.id.button_delete_account_email_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed Cancel");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Dismiss The AlertDialog
                alertDialog.dismiss();
            }
        });

        // Display Done button with associated click handler
        Button doneButton = (Button) view.findViewById(R.id.button_delete_account_email_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The input is trimmed before validation, so surrounding spaces do not cause a
                // mismatch.
                final String sAccountEmail = accountEmailInput.getText().toString().trim();
                Log.i("INFO", "Pressed Done... Account Email [" + sAccountEmail + "]");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Get the current user's email address
                String currentAccountEmail = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.syvator.SyvaTor.KEY_USER_EMAIL_ADDRESS", "");

                // Validate the email address
                boolean isValidEmail = (!sAccountEmail.isEmpty() && ((BaseActivity) getActivity()).isValidEmail(sAccountEmail));

                // Check if the email matches with the currently signed-in account
                boolean doesEmailMatchWithCurrentAccount = (sAccountEmail.toLowerCase().equals(currentAccountEmail.toLowerCase()));

                // Both failures show the same alert and leave the input dialog open so the user
                // can correct the text.
                if (isValidEmail) {
                    // Perform an additional check on the email
                    if (doesEmailMatchWithCurrentAccount) {
                        // Confirm the email of the user by displaying an alert

                        String alertMessage = "Please confirm that\n\n\"" + sAccountEmail + "\"\n\nis the correct email address under which this account is registered.";

                        // The confirmation opens on top of the input dialog. Choosing No closes
                        // only the confirmation.
                        AlertDialog confirmAlertDialog = new AlertDialog.Builder(context).create();
                        confirmAlertDialog.setTitle(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_IS_THIS_EMAIL_CORRECT"));
                        confirmAlertDialog.setMessage(alertMessage);
                        confirmAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_NO"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        confirmAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_YES"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                // Dismiss The AlertDialog and Proceed
                                alertDialog.dismiss();

                                // The email counts as verified only after this second
                                // confirmation. Until then the delete button stays disabled.
                                verifiedAccountEmail = sAccountEmail;

                                // Update refresh view
                                refreshView();
                            }
                        });
                        confirmAlertDialog.show();

                    } else{
                        // invalidate and request for the user to enter the correct email address
                        displayInvalidAccountEmailAlert();
                    }

                } else{
                    // invalidate and request for the user to enter the correct email address
                    displayInvalidAccountEmailAlert();
                }
            }
        });

        // Display the AlertDialog
        alertDialog.show();
    }

    private void displayInvalidAccountEmailAlert() {
        Log.i("INFO", "Display Invalid Account Email Alert");

        AlertDialog alertDialog = new AlertDialog.Builder(this.context).create();

        // Set Title and Message
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage("Please enter the email address under which your account was registered. We will validate this email prior to deleting your account.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Display the AlertDialog
        alertDialog.show();
    }

    /**
     * This runs only when the service reports no error. It clears the local sign-in state before
     * the alert is shown.
     */
    private void displayDeleteAccountSuccessAlert() {
        Log.i("INFO", "Display Delete Account Success Alert");

        // Update the button text to Deletion Successful
        deleteAccountButton.setText("Deletion Successful");

        // If the Account Deletion was Successful, reset all user preferences for the app
        SharedPreferences mySharedPreferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putBoolean("com.syvator.SyvaTor.KEY_USER_LOGGED_IN", false);
        editor.putBoolean("com.syvator.SyvaTor.KEY_DEVICE_MANAGER_LOGGED_IN", false);
        editor.putString("com.syvator.SyvaTor.KEY_USER_EMAIL_ADDRESS", "");
        editor.putString("com.syvator.SyvaTor.KEY_USER_FIRST_NAME", "");
        // commit() writes synchronously, so the cleared values are in place before the app content
        // refresh below reads them.
        editor.commit();

        // Refresh the appContent after signing out; a screen left meanwhile has no activity or context
        if (getActivity() == null || this.context == null) {
            return;
        }
        ((BaseActivity) getActivity()).getAppContent("com.syvator.SyvaTor.SOURCE_SIGN_OUT_REFRESH");

        // Display the Delete Account Success Alert to the user and re-direct them back to the Settings View
        AlertDialog alertDialog = new AlertDialog.Builder(this.context).create();

        // Set Title and Message
        alertDialog.setTitle("Account Deletion Complete!");
        alertDialog.setMessage("Your account is now deleted and you are no longer signed into any account on this app.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Navigate back to the Settings View
                dialog.dismiss();

                // Display the next view after sign-out
                displayNextView();
            }
        });

        // Display OK Alert
        alertDialog.show();
    }

    private void displayErrorAlert(String errorMessage) {
        Log.i("INFO", "Display Error Alert... Message [" + errorMessage + "]");

        if (this.context == null) {
            return;
        }

        AlertDialog alertDialog = new AlertDialog.Builder(this.context).create();

        // Set Title and Message
        alertDialog.setTitle("Error");
        alertDialog.setMessage(errorMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Display the AlertDialog
        alertDialog.show();
    }


    // Display Next View
    public void displayNextView() {
        Log.i("INFO", "Display Next View...");

        // Navigate to the Settings Page
        ((TabsActivity) getActivity()).displayFragment("Settings", "", false, null);
    }

    // Delete Account
    private void deleteAccount() {
        Log.i("INFO", "Delete Account");

        // Get Email Address from the Shared Preferences File
        SharedPreferences mySharedPreferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // The request uses the stored account email, not the text the user typed. The typed text
        // only gated the button by matching this value.
        String userEmailAddress = mySharedPreferences.getString("com.syvator.SyvaTor.KEY_USER_EMAIL_ADDRESS", "");

        // Create a Hash Map for POST parameters and add Pairs
        Map<String, String> jsonParams = new HashMap<String, String>();
        jsonParams.put("appid", AppManager.getInstance().getAppId());
        jsonParams.put("email", userEmailAddress);
        // The app id, the stored email and the device id form the POST body. They are serialized
        // as a JSON object by the request below.
        jsonParams.put("deviceid", AppManager.getInstance().getStoredDeviceId());

        // Web Service Response Listener
        Response.Listener responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                JSONObject jsonObject;

                Log.i("INFO", "Web Service Response (Delete Account) = [" + response.toString() + "]");
                try {
                    jsonObject = response;

                    // getBoolean throws if "error" is missing or not a boolean, which sends the
                    // response to the catch block below.
                    if (jsonObject.getBoolean("error")) {
                        // getString throws if the error flag is true but no message is present, so
                        // that case also ends in the generic alert.
                        String errorMessage = jsonObject.getString("errorMessage");

                        displayErrorAlert(errorMessage);

                        // Refresh View
                        refreshView();

                    } else {
                        // Got Success response. Process the result
                        displayDeleteAccountSuccessAlert();
                    }
                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Delete Account)... Message [" + e.getMessage() + "]");

                    // A malformed response shows a generic message and restores the button so the
                    // user can retry.
                    displayErrorAlert("An unexpected error occurred when processing your request. Please try again or contact our support if this issue persists.");

                    refreshView();

                }
            }
        };
        // Web Service Error Listener
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            // This listener logs, shows a generic message and restores the button after a network
            // failure.
            @Override
            public void onErrorResponse(VolleyError error) {
                // Log any errors from the Web Service response. Error Listener
                Log.i("INFO", "Error in Web Service Response (Delete Account)... Error Message [" + error.getMessage() + "]");

                displayErrorAlert("An unexpected error occurred when processing your request. Please try again or contact our support if this issue persists.");

                refreshView();
            }
        };

        // Perform the JSON request
        JsonObjectRequest jsonRequest = new JsonObjectRequest("https://api.service.example/ws/mobile/deleteaccount.php",
                new JSONObject(jsonParams), responseListener, errorListener)
        {
            /* Passing some request headers to use the Web Service **/
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                // The access token is read each time the headers are built, so the value current
                // at send time is used.
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        // Set no caching for the request
        jsonRequest.setShouldCache(false);

        // Set the retry policy with no timeout and no retries
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Add JSON request to the queue
        AppManager.getInstance().httpRequestQueue.add(jsonRequest);

        Log.i("INFO", "Invoked Web Service at URL [https://api.service.example/ws/mobile/deleteaccount.php], Post Parameters [" + jsonParams.toString() + "]");

    }

}
