/*
 * Lets the user cancel a food and drink club membership plan, but only after proving they know the
 * account email. Plan name and ids come from a serializable HashMap passed in the fragment
 * arguments, which is re-read wherever it is needed. The email dialog compares the entered address
 * with the email stored in shared preferences; confirming it sets verifiedAccountEmail, and
 * refreshView then enables the Cancel Plan button. Pressing that button disables it and posts a
 * Volley JSON request. Success shows an alert that leads back to the club fragment, while an error
 * shows an alert and calls refreshView to restore the button.
 */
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.syvator.SyvaTor.R;
import com.syvator.SyvaTor.activities.BaseActivity;
import com.syvator.SyvaTor.activities.TabsActivity;
import com.syvator.SyvaTor.utilities.AppManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FoodDrinkMemberClubCancelPlanFragment extends Fragment
{
    /**
     * Set by either onAttach overload and cleared in onDetach; the response listener checks it for
     * null before building dialogs.
     */
    Context context;
    TextView accountEmail;
    ImageView accountEmailButton;
    Button cancelPlanButton;
    /**
     * Stays null until the user confirms a matching email in the dialog; refreshView uses it alone
     * to decide the email label and whether cancelling is allowed.
     */
    String verifiedAccountEmail = null;

    /**
     * Both overloads only store the context, so when one attach triggers both of them the field
     * still ends up with the same value.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        Log.i("INFO", "Inside FoodDrinkMemberClubCancelPlanFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        Log.i("INFO", "Inside FoodDrinkMemberClubCancelPlanFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context c)
    {
        context = c;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside FoodDrinkMemberClubCancelPlanFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside FoodDrinkMemberClubCancelPlanFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_food_drink_member_club_cancel_plan, container, false);
    }

    @Override
    public void onViewCreated (final View view, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside FoodDrinkMemberClubCancelPlanFragment onViewCreated...");

        // Receive arguments sent when this fragment was displayed
        final HashMap parametersMap = (HashMap)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String planName = (String)parametersMap.get("com.syvator.SyvaTor.KEY_FOOD_DRINK_CLUB_PLAN_NAME");

        // Set listener on back button
        ImageView backButton = (ImageView)view.findViewById(R.id.img_food_drink_member_club_cancel_plan_back_button);
        // The back listener passes the same parameters map on, so the club fragment gets the keys
        // it was first shown with; the previous title may be absent, and null is then passed
        // through.
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Log.i("INFO", "Pressed BACK");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Display previously viewed fragment
                String previousToolbarTitleText = (String)parametersMap.get("com.syvator.SyvaTor.KEY_PREVIOUS_TOOLBAR_TITLE"); // optional
                ((TabsActivity)getActivity()).displayFragment("FoodDrinkMemberClub", previousToolbarTitleText, false, parametersMap);
            }
        });

        // Populate plan name
        TextView membershipPlanNameTextView = (TextView)view.findViewById(R.id.text_food_drink_membership_plan_name);
        membershipPlanNameTextView.setText(planName);

        // Membership Email / Enter Account Email button
        accountEmail = (TextView) view.findViewById(R.id.text_food_drink_membership_email);
        // The email text and the chevron next to it open the same dialog, so either one can be
        // tapped.
        accountEmail.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Log.i("INFO", "Pressed ACCOUNT EMAIL");
                enterAccountEmailButtonPressed();
            }
        });

        accountEmailButton = (ImageView) view.findViewById(R.id.img_chevron_food_drink_membership_email);
        // Tints the chevron white to match the colour the email text takes once it has been
        // verified.
        accountEmailButton.setColorFilter(Color.rgb(255, 255, 255)); // white
        accountEmailButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Log.i("INFO", "Pressed ACCOUNT EMAIL");
                enterAccountEmailButtonPressed();
            }
        });

        // Cancel Plan button
        cancelPlanButton = (Button) view.findViewById(R.id.button_food_drink_member_club_cancel_plan);
        cancelPlanButton.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_CANCEL_PLAN"));
        cancelPlanButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Log.i("INFO", "Pressed CANCEL PLAN");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Disabling the button before the request goes out blocks a second tap while the
                // first is pending; refreshView later restores the label and enabled state, except
                // after success.
                cancelPlanButton.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_PROCESSING"));
                cancelPlanButton.setEnabled(false);

                // Cancel plan
                cancelFoodDrinkPlan();
            }
        });

        // Runs before any email is entered, so on first display the button is disabled and the
        // yellow prompt is shown.
        refreshView();

        // Animations
        Animation overviewAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation bottomLayoutAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        RelativeLayout bottomLayout = (RelativeLayout)view.findViewById(R.id.food_drink_member_club_cancel_plan_bottom_container);
        TextView overviewTextView = (TextView)view.findViewById(R.id.text_food_drink_member_club_cancel_plan_overview);

        overviewTextView.startAnimation(overviewAnimation);
        bottomLayout.startAnimation(bottomLayoutAnimation);
    }

    @Override
    public void onStart()
    {
        Log.i("INFO", "Inside FoodDrinkMemberClubCancelPlanFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop()
    {
        Log.i("INFO", "Inside FoodDrinkMemberClubCancelPlanFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach()
    {
        Log.i("INFO", "Inside FoodDrinkMemberClubCancelPlanFragment onDetach...");
        super.onDetach();
        context = null;
    }

    private void refreshView()
    {
        Log.i("", "Refresh View...");

        String accountEmailText = verifiedAccountEmail;
        int accountEmailTextColor = Color.rgb(255, 255, 0);   // yellow
        if (accountEmailText == null)
        {
            accountEmailText = "Enter account email";
            accountEmailTextColor = Color.rgb(255, 255, 0);   // yellow
        }
        else
        {
            accountEmailTextColor = Color.rgb(255, 255, 255);   // white
        }
        accountEmail.setText(accountEmailText);
        accountEmail.setTextColor(accountEmailTextColor);

        // Cancelling is enabled exactly when an email has been verified; format and match checks
        // happened earlier in the dialog.
        boolean isCancelPlanButtonEnabled = false;

        // Is email valid and verified?
        if (verifiedAccountEmail != null)
        {
            isCancelPlanButtonEnabled = true;
        }

        // Default Cancel Plan disabled background
        Drawable newCancelPlanDrawable = null;
        // getDrawable(int, Theme) exists only from Lollipop on, so older devices use the
        // one-argument form; the disabled background is the default unless cancelling is enabled
        // below.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            newCancelPlanDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
        }
        else
        {
            newCancelPlanDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        }

        // When enabled, the enabled drawable resource replaces the default, and it can be replaced
        // again by a gradient built from server-supplied style colours.
        if (isCancelPlanButtonEnabled)
        {
            // Cancel Plan enabled background
            int[] colorsArray = new int[2];
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            {
                newCancelPlanDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
            }
            else
            {
                newCancelPlanDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            }

            // Get custom colors
            JSONObject stylesJsonObject = AppManager.getInstance().appContent.optJSONObject("styles");
            String buttonEnabledBackgroundColorTopLeft = stylesJsonObject.optString("buttonEnabledBackgroundColorTopLeft");
            String buttonEnabledBackgroundColorBottomRight = stylesJsonObject.optString("buttonEnabledBackgroundColorBottomRight");

            // Do custom colors exist?
            boolean isCustomTopLeftColorValid = false;
            boolean isCustomBottomRightColorValid = false;
            // A colour counts only if it contains "rgb": for example "rgb(10,20,30)" passes, while
            // "#0a141e" or "" fall back to the enabled drawable resource.
            if (buttonEnabledBackgroundColorTopLeft != null && !("null".equals(buttonEnabledBackgroundColorTopLeft)) && !buttonEnabledBackgroundColorTopLeft.isEmpty() && buttonEnabledBackgroundColorTopLeft.indexOf("rgb") >= 0)
            {
                isCustomTopLeftColorValid = true;
            }
            if (buttonEnabledBackgroundColorBottomRight != null && !("null".equals(buttonEnabledBackgroundColorBottomRight)) && !buttonEnabledBackgroundColorBottomRight.isEmpty() && buttonEnabledBackgroundColorBottomRight.indexOf("rgb") >= 0)
            {
                isCustomBottomRightColorValid = true;
            }

            // Set default or custom background
            if (isCustomTopLeftColorValid && isCustomBottomRightColorValid)
            {
                // Index 0 is the top colour and index 1 the bottom colour for the TOP_BOTTOM
                // orientation; the gradient gets 8 dp corners, converted to pixels.
                colorsArray[0] = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft);
                colorsArray[1] = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight);

                // Gradient background
                newCancelPlanDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colorsArray);        // gradient color direction set here
                ((GradientDrawable)newCancelPlanDrawable).setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                ((GradientDrawable)newCancelPlanDrawable).setShape(GradientDrawable.RECTANGLE);
            }
        }

        // New Cancel Plan button attributes
        cancelPlanButton.setText("Cancel My Plan");
        cancelPlanButton.setEnabled(isCancelPlanButtonEnabled);
        cancelPlanButton.setBackground(newCancelPlanDrawable);
    }

    /**
     * Builds a custom dialog from a layout; its Done button validates the entry and opens a second
     * confirmation dialog stacked on top of it.
     */
    private void enterAccountEmailButtonPressed()
    {
        Log.i("INFO", "Enter Account Email Button Pressed");

        getView().playSoundEffect(SoundEffectConstants.CLICK);

        // Custom email dialog
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_cancel_plan_member_email, null);
        alertDialog.setView(dialogView);

        // Autofill Account Email
        final EditText accountEmailEditText = (EditText) dialogView.findViewById(R.id.input_cancel_plan_member_email);
        // Pre-fills an email that was verified earlier so the user can check or edit it.
        if (verifiedAccountEmail != null)
        {
            accountEmailEditText.setText(verifiedAccountEmail);
        }

        // Listener for Cancel button
        Button cancelButton = (Button) dialogView.findViewById(R.id.button_cancel_plan_member_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Log.i("INFO", "Pressed Cancel");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                alertDialog.dismiss();
            }
        });

        // Listener for Done button
        Button doneButton = (Button) dialogView.findViewById(R.id.button_cancel_plan_member_done);
        doneButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Trimming means stray spaces around a typed address do not fail the format check
                // or the comparison.
                final String sAccountEmail = accountEmailEditText.getText().toString().trim();
                Log.i("INFO", "Pressed Done... Account Email [" + sAccountEmail + "]");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Get registered email address
                SharedPreferences sp = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                // Falls back to an empty string when no email is stored; a non-empty valid entry
                // can then never match, so the invalid alert always appears.
                String userEmail = sp.getString("com.syvator.SyvaTor.KEY_USER_EMAIL_ADDRESS", "");

                if (sAccountEmail.isEmpty() || !(((BaseActivity)getActivity()).isValidEmail(sAccountEmail)))
                {
                    // Alert user that email is invalid
                    displayInvalidAccountEmailAlert();
                }
                else if (!sAccountEmail.toLowerCase().equals(userEmail.toLowerCase()))
                {
                    // Alert user that this email was not used to purchase membership
                    displayInvalidAccountEmailAlert();
                }
                else
                {
                    String messageText = "Please confirm that\n\n\"" + sAccountEmail + "\"\n\nis the correct email address under which this membership account is registered.";

                    // Confirm that email address is correct
                    AlertDialog confirmEmailDialog = new AlertDialog.Builder(context).create();
                    confirmEmailDialog.setTitle(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_IS_THIS_EMAIL_CORRECT"));
                    confirmEmailDialog.setMessage(messageText);

                    // "No" closes only the confirmation, leaving the entry dialog open so the
                    // address can be corrected.
                    confirmEmailDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_NO"), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });
                    // "Yes" closes both dialogs, records the address and calls refreshView, which
                    // enables the Cancel Plan button.
                    confirmEmailDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_YES"), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            alertDialog.dismiss();

                            // Valid account email, dismiss dialog
                            verifiedAccountEmail = sAccountEmail;
                            refreshView();
                        }
                    });
                    confirmEmailDialog.show();
                }
            }
        });

        // Display dialog
        alertDialog.show();
    }

    /**
     * Shared by the format failure and the mismatch, so the message does not say which check
     * failed.
     */
    private void displayInvalidAccountEmailAlert()
    {
        Log.i("INFO", "Display Invalid Account Email Alert");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage("Please enter the email address under which your plan was purchased. We will validate this email prior to cancelling your membership.");
        alertDialog.setButton (AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    private void displayCancelPlanSuccessAlert()
    {
        Log.i("INFO", "Display Cancel Plan Success Alert");

        // refreshView is not called on success, so the button stays disabled and keeps this label
        // until the fragment is left.
        cancelPlanButton.setText("Cancellation Successful");

        // Reads the plan name again from the arguments to put it in the success message.
        final HashMap parametersMap = (HashMap)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String planName = (String)parametersMap.get("com.syvator.SyvaTor.KEY_FOOD_DRINK_CLUB_PLAN_NAME");
        String messageText = "Your " + planName + " plan is now cancelled and billing has stopped.";

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_CANCELLATION_COMPLETE") + "!");
        alertDialog.setMessage(messageText);
        alertDialog.setButton (AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                // Navigation happens only when the user taps OK, so the success message stays
                // visible until then.
                displayNextView();
            }
        });
        alertDialog.show();
    }

    /**
     * Shows whatever text it is given under a fixed title; the caller decides whether to call
     * refreshView afterwards.
     */
    private void displayErrorAlert(String messageText)
    {
        Log.i("INFO", "Display Error Alert... Message [" + messageText + "]");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(messageText);
        alertDialog.setButton (AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Returns to the club fragment with the original parameters but an empty toolbar title, unlike
     * the back button, which passes the previous title.
     */
    public void displayNextView()
    {
        Log.i("INFO", "Display Next View...");

        HashMap parametersMap = (HashMap)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        ((TabsActivity)getActivity()).displayFragment("FoodDrinkMemberClub", "", false, parametersMap);
    }

    /**
     * Sends the stored email rather than verifiedAccountEmail; the dialog has already matched the
     * two, ignoring case.
     */
    private void cancelFoodDrinkPlan()
    {
        Log.i("INFO", "Cancel Food Drink Plan");

        // Get registered email address
        SharedPreferences sp = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String userEmail = sp.getString("com.syvator.SyvaTor.KEY_USER_EMAIL_ADDRESS", "");

        String wsURL = "https://api.appvendor.example/ws/mobile/cancelfooddrinkplan.php";

        // Four fields go into the JSON body: app id, email, plan id and food drink plan id; the
        // ids come straight from the arguments and are sent as found.
        Map<String, String> params = new HashMap<String, String>();

        HashMap parametersMap = (HashMap)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String membershipPlanId = (String)parametersMap.get("com.syvator.SyvaTor.KEY_FOOD_DRINK_CLUB_PLAN_ID");
        String membershipFoodDrinkPlanId = (String)parametersMap.get("com.syvator.SyvaTor.KEY_FOOD_DRINK_CLUB_FOOD_DRINK_PLAN_ID");

        params.put ("appid", AppManager.getInstance().getAppId());
        params.put ("email", userEmail);
        params.put ("planid", membershipPlanId);
        params.put ("fooddrinkplanid", membershipFoodDrinkPlanId);

        // Volley delivers this on the main thread, which allows dialogs to be shown and the button
        // to be updated directly.
        Response.Listener<JSONObject> wsResponseListener = new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                Log.i("INFO", "Web Service Response (Cancel Food Drink Plan) = [" + response.toString() + "]");

                // The fragment was detached while the request was in flight; there is no context
                // left to build a dialog with.
                if (context == null)
                {
                    return;
                }

                try
                {
                    // getBoolean throws a JSONException when "error" is missing or is not a
                    // boolean, which sends the flow to the catch block below.
                    if (response.getBoolean("error"))
                    {
                        // An error occurred
                        String errorMessage = response.getString("errorMessage");
                        // A server error message is shown, and refreshView then re-enables the
                        // button so the user can try again.
                        displayErrorAlert(errorMessage);

                        refreshView();
                    }
                    else
                    {
                        // On success the button is left disabled; the success alert sets its final
                        // label.
                        displayCancelPlanSuccessAlert();
                    }
                }
                catch (JSONException e)
                {
                    Log.i("INFO", "Error Parsing JSON (Cancel Food Drink Plan)... Message [" + e.getMessage() + "]");

                    String errorMessage = "An unexpected error occurred when processing your request. Please contact us at support@appvendor.example to resolve this issue.";
                    displayErrorAlert(errorMessage);

                    refreshView();
                }
            }
        };

        // Network and HTTP failures only restore the button; no dialog is shown in this path.
        Response.ErrorListener wsResponseErrorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.i("INFO", "Error in Web Service Response (Cancel Food Drink Plan)... Error Message [" + error.getMessage() + "]");

                // Restore the Cancel Plan button
                refreshView();
            }
        };

        // Custom request to set the access token header
        JsonObjectRequest request = new JsonObjectRequest(wsURL, new JSONObject(params), wsResponseListener, wsResponseErrorListener)
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return params;
            }
        };
        // Caching is turned off, and the retry policy is given a zero initial timeout and a
        // negative retry count.
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Queuing is asynchronous: this method returns at once, and the result arrives later
        // through one of the two listeners.
        AppManager.getInstance().httpRequestQueue.add(request);

        // Logs the request body fields, not the headers, so the access token does not appear in
        // this entry.
        Log.i("INFO", "Invoked Web Service at URL [" + wsURL + "], Post Parameters [" + params.toString() + "]");
    }
}
