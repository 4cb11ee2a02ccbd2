/*
 * Shows a logged-in user's loyalty points card: its number, a UPC-A barcode image, a points
 * balance fetched from a web service, and buttons for punch cards, redemptions, linking a card and
 * enrolling. When shared preferences report no logged-in user, it instead asks the hosting
 * TabsActivity to show an account overview screen, passing on its own fragment id, title and
 * back-button flag under pre-login keys. Views are looked up once in onViewCreated and kept in
 * fields, which refreshBarcode and the web-service callbacks later update. Linking a card runs
 * from a dialog to a save request; on success the barcode is refreshed and app content is reloaded
 * through the hosting BaseActivity.
 */
package com.syvator.SyvaTor.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.squareup.picasso.Picasso;
import com.syvator.SyvaTor.R;
import com.syvator.SyvaTor.activities.BaseActivity;
import com.syvator.SyvaTor.activities.TabsActivity;
import com.syvator.SyvaTor.utilities.AppManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Platform Fragment whose host is cast to both TabsActivity and BaseActivity, so it must be an
 * Activity of both types, and whose arguments must be present with the keys read in onViewCreated
 * and in the punch card and redemption handlers.
 */
public class KickbackPointsFragment extends Fragment {
    
    /**
     * Set when the fragment is attached and cleared in onDetach; displayErrorAlert checks it for
     * null so late web-service callbacks skip showing dialogs.
     */
    Context context;
    /**
     * These view fields are assigned only in the logged-in branch of onViewCreated, and
     * refreshBarcode and both response listeners rely on them having been set there.
     */
    TextView kickbackPointsBalance;
    TextView kickbackPointsCardNumber;
    ImageView barcodeImage;
    TextView punchCardsButton;
    TextView redemptionsButton;

    /**
     * Both attach overloads feed onAttachToContext, so the context field is filled whichever
     * overload the platform version calls.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside KickbackPointsFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside KickbackPointsFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    /**
     * Single place that stores the host context, which the view setup, the dialogs and Picasso all
     * use.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside KickbackPointsFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside KickbackPointsFragment onCreateView...");

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_kickback_points, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside KickbackPointsFragment onViewCreated...");

        AppManager appManager = AppManager.getInstance();
        // Login state lives in the app-wide shared preferences under a fixed key and defaults to
        // false, so a missing value counts as logged out.
        SharedPreferences prefs = appManager.getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        boolean userLoggedIn = prefs.getBoolean("com.syvator.SyvaTor.KEY_USER_LOGGED_IN", false);

        // getArguments must not be null here; these three values are read before the branch
        // because the logged-out path forwards them to the account overview.
        final String preLoginFragmentId = this.getArguments().getString("FRAGMENT_ID");
        final String preLoginMenuItemTitle = this.getArguments().getString("MENU_ITEM_TITLE");
        final boolean preLoginIncludeBackButton = this.getArguments().getBoolean("INCLUDE_BACK_BUTTON");

        // In this branch the inflated layout stays as it is, with none of its views configured,
        // while the host switches to the account overview.
        if (userLoggedIn == false) {

 	       	// Display the Account Overview Fragment
            HashMap<String, String> bundleParametersMap = new HashMap<String, String>();
            bundleParametersMap.put("com.syvator.SyvaTor.KEY_PRE_LOGIN_FRAGMENT_ID", preLoginFragmentId);
            bundleParametersMap.put("com.syvator.SyvaTor.KEY_PRE_LOGIN_MENU_ITEM_TITLE", preLoginMenuItemTitle);
            // The parameter map holds only strings, so the boolean is encoded as "Y" or "N" and
            // the receiver has to decode it the same way.
            bundleParametersMap.put("com.syvator.SyvaTor.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", preLoginIncludeBackButton ? "Y" : "N");

            bundleParametersMap.put("com.syvator.SyvaTor.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Points Balance");
            bundleParametersMap.put("com.syvator.SyvaTor.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Create your account to view\nhistory of all your usage\nin the app.");

            bundleParametersMap.put("com.syvator.SyvaTor.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Account Sign Up");
            bundleParametersMap.put("com.syvator.SyvaTor.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below\nto create your account.");
            bundleParametersMap.put("com.syvator.SyvaTor.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your account.");

            // Casting assumes the host activity is a TabsActivity; displayFragment takes an id, a
            // toolbar title, the back-button flag and the string map.
            TabsActivity tabsActivity = (TabsActivity) getActivity();
            tabsActivity.displayFragment("AccountOverview", "Welcome", preLoginIncludeBackButton, bundleParametersMap);

        } else {

            // User is Logged In... Display the Kickback Points Fragment
            JSONObject kickbackPointsInfo = AppManager.getInstance().appContent.optJSONObject("kickbackpoints");
            // optString returns an empty string when the key is missing, so the toolbar title is
            // blank rather than failing; the "kickbackpoints" object itself has to exist.
            String kickbackPointsCardName = kickbackPointsInfo.optString("kickbackPointsCardName");

            TextView topToolbarKickbackPointsTitle = (TextView) view.findViewById(R.id.top_toolbar_kickback_points_title);
            topToolbarKickbackPointsTitle.setText(kickbackPointsCardName);

            // The back button always returns to the "More" screen without its own back button and
            // with no parameters, whatever screen opened this one.
            ImageView kickbackPointsBackButton = (ImageView)view.findViewById(R.id.img_kickback_points_back_button);
            kickbackPointsBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View touchedView) {
                    Log.i("INFO", "Pressed BACK");
                    touchedView.playSoundEffect(SoundEffectConstants.CLICK);

                    TabsActivity tabsActivity = (TabsActivity) getActivity();
                    tabsActivity.displayFragment("More", "More",false, null);
                }
            });
            // The button is hidden (GONE, taking no space) unless the caller asked for it through
            // the INCLUDE_BACK_BUTTON argument.
            boolean includeBackButton = this.getArguments().getBoolean("INCLUDE_BACK_BUTTON");
            kickbackPointsBackButton.setVisibility(includeBackButton ? View.VISIBLE : View.GONE);
            AppManager.getInstance().configureBackButtonImage(context, kickbackPointsBackButton);

            RelativeLayout topToolbarKickbackPoints = (RelativeLayout) view.findViewById(R.id.top_toolbar_kickback_points);
            // Applies the app's navigation bar styling to the toolbar, its title and the back
            // button together, after the back button image has been set.
            AppManager.getInstance().configureNavigationBarAppearance(context, topToolbarKickbackPoints, topToolbarKickbackPointsTitle, kickbackPointsBackButton);

            // Set background gradient for card display
            RelativeLayout kickbackPointsContainer = (RelativeLayout) view.findViewById(R.id.kickback_points_container);
            // Both colours come from the "styles" section of app content; missing keys become
            // empty strings, which the check below rejects.
            String virtualCardGradientTopColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("virtualCardGradientTopColor");
            String virtualCardGradientBottomColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("virtualCardGradientBottomColor");
            // The gradient is applied only when both colours are non-empty and contain "rgb";
            // otherwise the container keeps the background from the layout.
            if (!virtualCardGradientTopColor.isEmpty() && virtualCardGradientTopColor.indexOf("rgb") >= 0 && !virtualCardGradientBottomColor.isEmpty() && virtualCardGradientBottomColor.indexOf("rgb") >= 0) {
                int topGradientColor = AppManager.getInstance().getColorWithRGB(virtualCardGradientTopColor);
                int bottomGradientColor = AppManager.getInstance().getColorWithRGB(virtualCardGradientBottomColor);
                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {topGradientColor, bottomGradientColor});
                // Corner radius of 8 dp is converted to pixels so the rounding looks the same on
                // every screen density.
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                kickbackPointsContainer.setBackground(gradientDrawable);
            }

            // Balance text is filled later by the balance or save response; until then it shows
            // whatever the layout holds.
            kickbackPointsBalance = (TextView)view.findViewById(R.id.text_kickback_points_balance);

            kickbackPointsCardNumber = (TextView)view.findViewById(R.id.text_kickback_points_card_number);
            String kickbackPointsCardNumberValue = AppManager.getInstance().appContent.optJSONObject("kickbackpoints").optString("kickbackPointsCardNumber");
            String kickbackPointsCardNumberLabel;
            int kickbackPointsCardNumberTextColor;
            // An empty card number from app content means no card is linked yet: the label becomes
            // a red prompt instead of a number, shown in black otherwise.
            if (kickbackPointsCardNumberValue.isEmpty()) {
                kickbackPointsCardNumberLabel = "Not Yet Linked, Please Link Below";
                kickbackPointsCardNumberTextColor = Color.rgb(170, 0, 0);
            } else {
                kickbackPointsCardNumberLabel = kickbackPointsCardNumberValue;
                kickbackPointsCardNumberTextColor = Color.rgb(0, 0, 0);
            }
            kickbackPointsCardNumber.setText(kickbackPointsCardNumberLabel);
            kickbackPointsCardNumber.setTextColor(kickbackPointsCardNumberTextColor);

            punchCardsButton = (TextView) view.findViewById(R.id.text_kickback_points_punch_cards);
            punchCardsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View touchedView) {

                    touchedView.playSoundEffect(SoundEffectConstants.CLICK);

                    // Both the punch card and redemption screens receive the same map taken from
                    // this fragment's BUNDLE_PARAMETERS_MAP argument, which may be null if that
                    // argument was not supplied.
                    HashMap<String, String> bundleParametersMap = (HashMap<String, String>) KickbackPointsFragment.this.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                    TabsActivity tabsActivity = (TabsActivity) KickbackPointsFragment.this.getActivity();
                    tabsActivity.displayFragment("KickbackPointsPunchCards", "", false, bundleParametersMap);
                }
            });
            // Punch cards and redemptions need a linked card, so they are hidden while the card
            // number is empty; refreshBarcode below applies the same rule.
            int punchCardsVisibility = kickbackPointsCardNumberValue.isEmpty() ? View.GONE : View.VISIBLE;
            punchCardsButton.setVisibility(punchCardsVisibility);

            redemptionsButton = (TextView) view.findViewById(R.id.text_kickback_points_redemptions);
            redemptionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View touchedView) {

                    touchedView.playSoundEffect(SoundEffectConstants.CLICK);

                    HashMap<String, String> bundleParametersMap = (HashMap<String, String>) KickbackPointsFragment.this.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                    TabsActivity tabsActivity = (TabsActivity) KickbackPointsFragment.this.getActivity();
                    tabsActivity.displayFragment("KickbackPointsRedemptions", "", false, bundleParametersMap);
                }
            });
            int redemptionsVisibility = kickbackPointsCardNumberValue.isEmpty() ? View.GONE : View.VISIBLE;
            redemptionsButton.setVisibility(redemptionsVisibility);

            TextView linkCardButton = (TextView) view.findViewById(R.id.text_kickback_points_link_card);
            linkCardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View touchedView) {
                    touchedView.playSoundEffect(SoundEffectConstants.CLICK);
                    // Opens the card number dialog; a successful save updates this same view in
                    // place rather than rebuilding the fragment.
                    displayLinkCardDialog();
                }
            });

            TextView enrollButton = (TextView) view.findViewById(R.id.text_kickback_points_enroll_card);
            enrollButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View touchedView) {

                    touchedView.playSoundEffect(SoundEffectConstants.CLICK);

                    JSONObject kickbackpointsContent = AppManager.getInstance().appContent.optJSONObject("kickbackpoints");
                    // The enrol address is read from app content at tap time, so a content reload
                    // between taps is picked up; ACTION_VIEW lets the system choose the app that
                    // opens it.
                    String kickbackPointsEnrollResourceUrl = kickbackpointsContent.optString("kickbackPointsEnrollUrl");
                    Log.i("INFO", "Open Browser to Web Address [" + kickbackPointsEnrollResourceUrl + "]");
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse(kickbackPointsEnrollResourceUrl));
                    startActivity(browserIntent);
                }
            });

            barcodeImage = (ImageView) view.findViewById(R.id.img_kickback_points_barcode);
            // Called for empty and non-empty card numbers alike, so the barcode is hidden when no
            // card is linked.
            refreshBarcode(kickbackPointsCardNumberValue);

            // The balance request is sent only for a linked card; without one the balance text is
            // left untouched.
            if (!kickbackPointsCardNumberValue.isEmpty()) {
                getKickbackPointsBalance(kickbackPointsCardNumberValue);
            }
        }
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside KickbackPointsFragment onDetach...");
        super.onDetach();
        // Clearing the context after detach makes displayErrorAlert return early for callbacks
        // that arrive once the fragment is gone.
        context = null;
    }

    /**
     * Shows or hides the barcode and the two card-only buttons, and for a non-empty number builds
     * a 12-digit UPC-A code and loads its image. Example: card "1234567890123456" gives
     * "7890123456" from index 6 on, prefixed to "47890123456"; odd positions 4,8,0,2,4,6 sum to
     * 24, even positions 7,9,1,3,5 sum to 25, 24*3+25 = 97, 97 % 10 = 7, (10-7) % 10 = 3, so the
     * code is "478901234563".
     */
    private void refreshBarcode(String cardNumber) {
        Log.i("INFO", "Refresh Barcode");

        // Empty number: barcode and both card-only buttons are hidden, and no image request is
        // made.
        if (cardNumber.isEmpty()) {
            barcodeImage.setVisibility(View.GONE);
            punchCardsButton.setVisibility(View.GONE);
            redemptionsButton.setVisibility(View.GONE);
        } else {
            barcodeImage.setVisibility(View.VISIBLE);
            punchCardsButton.setVisibility(View.VISIBLE);
            redemptionsButton.setVisibility(View.VISIBLE);

            // Convert the loyalty card number to a 12 digit UPC-A code.

            // 1. Access the card number from index 6 onward
            String cardNumberFromIndex6 = cardNumber.substring(6);

            // 2. Prefix with 1 digit
            String upcFirst11Characters = "4" + cardNumberFromIndex6;

            // 3. Calculate the check digit
            int x1 = Integer.valueOf(upcFirst11Characters.substring(0, 1));
            // Positions are read at fixed indices 0 to 10, so the string needs at least 11
            // characters, which a card number of 16 or more characters supplies; Integer.valueOf
            // throws NumberFormatException for a character that is not a digit.
            int x2 = Integer.valueOf(upcFirst11Characters.substring(2, 3));
            int x3 = Integer.valueOf(upcFirst11Characters.substring(4, 5));
            int x4 = Integer.valueOf(upcFirst11Characters.substring(6, 7));
            int x5 = Integer.valueOf(upcFirst11Characters.substring(8, 9));
            int x6 = Integer.valueOf(upcFirst11Characters.substring(10, 11));
            int y1 = x1 + x2 + x3 + x4 + x5 + x6;  // Add the values in the odd positions (first, third, fifth, seventh, ninth and eleventh numbers)
            Log.i("INFO", "Odd Digits: " + upcFirst11Characters.charAt(0) + upcFirst11Characters.charAt(2) + upcFirst11Characters.charAt(4) + upcFirst11Characters.charAt(6) + upcFirst11Characters.charAt(8) + upcFirst11Characters.charAt(10) + ", Sum: " + y1);

            // Even positions are indices 1, 3, 5, 7 and 9; only the first 11 characters enter the
            // check digit, though any further characters stay in the text sent for the barcode.
            int x7 = Integer.valueOf(upcFirst11Characters.substring(1, 2));
            int x8 = Integer.valueOf(upcFirst11Characters.substring(3, 4));
            int x9 = Integer.valueOf(upcFirst11Characters.substring(5, 6));
            int x10 = Integer.valueOf(upcFirst11Characters.substring(7, 8));
            int x11 = Integer.valueOf(upcFirst11Characters.substring(9, 10));
            int y2 = x7 + x8 + x9 + x10 + x11;     // Add the values in the even positions (second, fourth, sixth, eighth and tenth numbers)
            Log.i("INFO", "Even Digits: " + upcFirst11Characters.charAt(1) + upcFirst11Characters.charAt(3) + upcFirst11Characters.charAt(5) + upcFirst11Characters.charAt(7) + upcFirst11Characters.charAt(9) + ", Sum: " + y2);

            int y3 = y1 * 3;    // Multiply the sum of the values in the odd positions by three
            int y4 = y3 + y2;   // With the result, add the sum of the values in the even positions
            int y5 = y4 % 10;   // Divide the result by ten, keep the remainder value
            // The outer % 10 turns a remainder of 0 into check digit 0 instead of 10; for example
            // a weighted total of 90 gives (10-0) % 10 = 0.
            int y6 = (10 - y5) % 10;   // Subtract the remainder value from ten (a result of ten becomes zero)... the result is the check digit

            // 4. Append the check digit
            String upcFormattedCardNumber = upcFirst11Characters + y6;

            // Display the UPC-A code barcode using data extracted from this card
            StringBuilder builder = new StringBuilder("https://www.loyalty-platform.example/lib/barcode/barcode.php");
            // The code and fixed size, orientation, type and scale settings are sent as query
            // parameters, and the service returns the barcode image.
            builder.append("?text=");
            builder.append(upcFormattedCardNumber);
            builder.append("&size=100");
            builder.append("&orientation=horizontal");
            builder.append("&codetype=upca");
            builder.append("&sizefactor=5");
            String barcodeUrl = builder.toString();
            Log.i("INFO", "UPC-A Barcode URL: " + barcodeUrl);
            // Picasso loads the image asynchronously, showing the loading drawable until it
            // arrives; it needs the context field set, so this runs only while attached.
            Picasso.with(context).load(barcodeUrl).placeholder(R.drawable.barcode_image_loading).into(barcodeImage);
        }
    }

    /**
     * Builds the card number dialog from a custom layout with its own Cancel and Done buttons
     * instead of the AlertDialog's built-in buttons.
     */
    private void displayLinkCardDialog() {
        Log.i("INFO", "Display Link Card Dialog");

        // Plays a click on the fragment's root view, so getView must not be null when this runs.
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_kickback_points_card_number, null);
        alertDialog.setView(dialogView);

        final EditText cardNumberInput = (EditText) dialogView.findViewById(R.id.input_kickback_points_card_number);
        Button cancelButton = (Button) dialogView.findViewById(R.id.button_kickback_points_card_number_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View touchedView) {
                Log.i("INFO", "Pressed Cancel");
                touchedView.playSoundEffect(SoundEffectConstants.CLICK);
                alertDialog.dismiss();
            }
        });

        Button doneButton = (Button) dialogView.findViewById(R.id.button_kickback_points_card_number_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View touchedView) {

                // Surrounding whitespace is trimmed before checking, so "  1234  " is judged as
                // the 4-character "1234".
                String cardNumberValue = cardNumberInput.getText().toString().trim();
                Log.i("INFO", "Pressed Done... Card Number [" + cardNumberValue +"]");

                touchedView.playSoundEffect(SoundEffectConstants.CLICK);

                // The dialog is dismissed before validation, so an invalid entry shows an error
                // alert and the user has to tap the link button again to retry.
                alertDialog.dismiss();

                // Anything shorter than 16 characters is rejected (the empty check is covered by
                // the length test), for example "12345678" with 8 characters; length is the only
                // check, so letters pass here.
                if (cardNumberValue.isEmpty() || (cardNumberValue.length() < 16)) {
                    displayErrorAlert("Oops!", "Please enter a valid loyalty card number to proceed.");
                } else {
                    saveKickbackPointsCardNumber(cardNumberValue);
                }
            }
        });

        alertDialog.show();
    }

    /**
     * Shows a one-button alert with the given title and message; the OK button just dismisses it.
     */
    private void displayErrorAlert(String title, String errorMessage) {
        Log.i("INFO", "Display Error Alert");

        // Returns without showing anything when the fragment is detached, since building the
        // dialog needs the context.
        if (context == null) {
            return;
        }

        AlertDialog errorAlert = new AlertDialog.Builder(context).create();
        errorAlert.setTitle(title);
        errorAlert.setMessage(errorMessage);
        errorAlert.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        errorAlert.show();
    }

    /**
     * Sends a POST with app id, stored email and card number, and writes the returned balance into
     * the balance text; service errors and unreadable replies both end in an alert.
     */
    private void getKickbackPointsBalance(String cardNumber) {
        Log.i("INFO", "Get Kickback Points Balance");

        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // The email defaults to an empty string if none is stored; the request is sent either way.
        String userEmailAddress = prefs.getString("com.syvator.SyvaTor.KEY_USER_EMAIL_ADDRESS", "");

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("email", userEmailAddress);
        params.put("card", cardNumber);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Get Kickback Points Balance) = [" + response.toString() + "]");
                try {
                    // The reply must hold a boolean "error"; when true an "errorMessage",
                    // otherwise "kickbackPointsBalance". A missing key throws JSONException and
                    // shows the generic message.
                    boolean error = response.getBoolean("error");
                    if (error) {
                        String errorMessage = response.getString("errorMessage");
                        displayErrorAlert("Oops!", errorMessage);
                    } else {
                        String kickbackPointsBalanceValue = response.getString("kickbackPointsBalance");
                        kickbackPointsBalance.setText(kickbackPointsBalanceValue);
                    }
                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Get Kickback Points Balance)... Message [" + e.getMessage() + "]");
                    displayErrorAlert("Oops!", "An unexpected error occurred while retrieving your points balance. Please try again or contact support if the error persists.");
                }
            }
        };

        // Network and HTTP failures reported by Volley end up here and show the same generic
        // balance message as a parse failure.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Kickback Points Balance)... Error Message [" + error.getMessage() + "]");
                displayErrorAlert("Oops!", "An unexpected error occurred while retrieving your points balance. Please try again or contact support if the error persists.");
            }
        };

        String resourceUrl = "https://www.loyalty-platform.example/ws/mobile/getkickbackpointsbalance.php";
        // Passing a non-null JSON body makes this JsonObjectRequest a POST with the parameters as
        // a JSON object.
        JsonObjectRequest objectRequest = new JsonObjectRequest(resourceUrl, new JSONObject(params), responseListener, errorListener);
        // Caching is turned off so each opening of the screen asks the service for the current
        // balance.
        objectRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(objectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + resourceUrl + "], Post Parameters [" + params.toString() +"]");
    }

    /**
     * Sends the entered card number to the save service; on success it shows the returned balance
     * and card number, redraws the barcode and asks the host to reload app content.
     */
    private void saveKickbackPointsCardNumber(String cardNumber) {
        Log.i("INFO", "Save Kickback Points Card Number");

        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String userEmailAddress = prefs.getString("com.syvator.SyvaTor.KEY_USER_EMAIL_ADDRESS", "");

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("email", userEmailAddress);
        params.put("card", cardNumber);

        // The host is captured now so the response handler uses this activity even though it runs
        // later on the request queue.
        final BaseActivity baseActivity = (BaseActivity) getActivity();

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Save Kickback Points Card Number) = [" + response.toString() + "]");
                try {
                    boolean error = response.getBoolean("error");
                    if (error) {
                        String errorMessage = response.getString("errorMessage");
                        displayErrorAlert("Oops!", errorMessage);
                    } else {

                        // The card number shown and used for the barcode is the one returned by
                        // the service, not the raw text typed in the dialog.
                        String kickbackPointsBalanceValue = response.getString("kickbackPointsBalance");
                        String kickbackPointsCardNumberValue = response.getString("kickbackPointsCardNumber");

                        kickbackPointsBalance.setText(kickbackPointsBalanceValue);
                        kickbackPointsCardNumber.setText(kickbackPointsCardNumberValue);
                        // Resets the label to black in case it was showing the red "Not Yet
                        // Linked" prompt.
                        kickbackPointsCardNumber.setTextColor(Color.rgb(0, 0, 0));

                        // With a non-empty number this makes the barcode and the punch card and
                        // redemption buttons visible again.
                        refreshBarcode(kickbackPointsCardNumberValue);

                        String sourceUpdatedKickbackPointsCardNumberRefresh = "com.syvator.SyvaTor.SOURCE_UPDATED_KICKBACK_POINTS_CARD_NUMBER_REFRESH";
                        // Reloading app content with this source tag lets the stored
                        // "kickbackpoints" card number follow the save, which is what
                        // onViewCreated reads next time.
                        baseActivity.getAppContent(sourceUpdatedKickbackPointsCardNumberRefresh);
                    }
                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Save Kickback Points Card Number)... Message [" + e.getMessage() + "]");
                    displayErrorAlert("Oops!", "An unexpected error occurred while saving your card number. Please try again or contact support if the error persists.");
                }
            }
        };

        // Any Volley failure while saving shows the generic save message; the card number and
        // barcode on screen stay as they were.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Kickback Points Card Number)... Error Message [" + error.getMessage() + "]");
                displayErrorAlert("Oops!", "An unexpected error occurred while saving your card number. Please try again or contact support if the error persists.");
            }
        };

        String resourceUrl = "https://www.loyalty-platform.example/ws/mobile/savekickbackpointscardnumber.php";
        JsonObjectRequest objectRequest = new JsonObjectRequest(resourceUrl, new JSONObject(params), responseListener, errorListener);
        objectRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(objectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + resourceUrl + "], Post Parameters [" + params.toString() +"]");
    }
}
