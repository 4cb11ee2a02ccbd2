/*
 * Shows the signed-in user's virtual card balance and a row of reload-amount buttons, then passes
 * the chosen amount and bonus to a payment screen. Users who are not signed in are sent to an
 * account-overview screen instead. onViewCreated finds the views, loads and optionally blurs a
 * background image, and wires the payment button. onStart clears the selection and asks the host
 * activity for fresh app content. A broadcast receiver calls refreshView when that content
 * arrives, and refreshView rebuilds the buttons from the shared app content and the two selection
 * fields.
 */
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
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.syvator.SyvaTor.R;
import com.syvator.SyvaTor.activities.BaseActivity;
import com.syvator.SyvaTor.activities.TabsActivity;
import com.syvator.SyvaTor.utilities.AppManager;

import java.util.HashMap;

import org.json.JSONException;

/**
 * Holds only the selection state between redraws; the balance, reload amounts and credit are read
 * afresh from AppManager's app content on each refreshView call.
 */
public class BalanceMonerisFragment extends Fragment {

    /**
     * Set while attached and cleared in onDetach; used to build the animations, the alert dialog
     * and the dynamically created buttons and labels.
     */
    Context context;
    /**
     * Created anew in each onStart and unregistered in onStop, so registrations never pile up
     * across start/stop cycles.
     */
    BroadcastReceiver broadcastReceiver;

    FrameLayout frameLayout;
    TextView virtualCardBalance;
    HorizontalScrollView reloadButtonScrollview;
    LinearLayout reloadButtonContainer;
    TextView paymentAmount;
    Button selectPaymentMethodButton;

    /**
     * Uses null as the "nothing selected" value, and refreshView tests it to enable the payment
     * button. It is reset in onStart, so a selection does not survive the fragment being stopped.
     */
    String selectedReloadAmount = null;     // null = none
    /**
     * Uses an empty string, not null, as "no bonus" because it comes from string parsing in
     * refreshView, where a missing bonus yields "".
     */
    String selectedBonusAmount = "";        // empty = none

    /**
     * Passes through to onAttachToContext, as does the Activity overload.
     */
    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        Log.i("INFO", "Inside BalanceMonerisFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    /*
     * Deprecated in API 23.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        Log.i("INFO", "Inside BalanceMonerisFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    /**
     * Both onAttach overloads land here, and the platform's Context overload also calls the
     * Activity one when hosted by an activity. The field may be assigned twice with the same
     * object, which is harmless.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside BalanceMonerisFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside BalanceMonerisFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_balance_moneris, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside BalanceMonerisFragment onViewCreated...");

        try {

            // Reads the login flag fresh rather than caching it, because onStart reads it again
            // and the two must agree for refreshView's view fields to be set.
            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            boolean userLoggedIn = sharedPreferences.getBoolean("com.syvator.SyvaTor.KEY_USER_LOGGED_IN", false);
            // Reads the arguments unconditionally; they are only used in the signed-out branch,
            // where they are forwarded so the overview screen receives this screen's id, title and
            // back-button setting.
            String initialFragmentId = getArguments().getString("FRAGMENT_ID");
            String initialMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
            boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

            if (!userLoggedIn) {

                HashMap<String, String> parameters = new HashMap<String, String>();
                parameters.put("com.syvator.SyvaTor.KEY_PRE_LOGIN_FRAGMENT_ID", initialFragmentId);
                parameters.put("com.syvator.SyvaTor.KEY_PRE_LOGIN_MENU_ITEM_TITLE", initialMenuItemTitle);
                // Stores the boolean as "Y"/"N" because the parameter map only carries strings.
                parameters.put("com.syvator.SyvaTor.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", includeBackButton ? "Y" : "N");
                parameters.put("com.syvator.SyvaTor.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Account Balance");
                parameters.put("com.syvator.SyvaTor.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Create your account to make\npurchases within the app\nat your convenience.");
                parameters.put("com.syvator.SyvaTor.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Account Sign Up");
                parameters.put("com.syvator.SyvaTor.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so we\nknow where to send your rewards.");
                parameters.put("com.syvator.SyvaTor.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your rewards.");

                // Handle display of the Account Overview fragment...
                ((TabsActivity) getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, parameters);

            } else {

                // Get the background image URL from the app cache...
                final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").optString("viewBackgroundImageUrl", null);

                // Load the background image...
                final ImageView backgroundImage = new ImageView(view.getContext());
                // Must be assigned before the asynchronous image load starts, because the Picasso
                // callback sets this layout's background.
                frameLayout = view.findViewById(R.id.fragment_balance_moneris_container);

                // Picasso loads asynchronously and calls back later on the main thread, so the
                // background appears after the rest of the view is already set up and animating.
                Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {

                    @Override
                    public void onSuccess() {

                        Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                        // Blur the background image...
                        String backgroundImageBlurSelection = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                        // Together the clauses reduce to "present and not Y", so the unblurred
                        // image is used only then. An empty setting, like "Y", falls through to
                        // the blur path.
                        if (!backgroundImageBlurSelection.isEmpty() && (backgroundImageBlurSelection.isEmpty() || !backgroundImageBlurSelection.equals("Y"))) {

                            frameLayout.setBackground(backgroundImage.getDrawable());

                        } else {

                            try {

                                // Downscale the original image before blurring...
                                Bitmap backgroundBitmap = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();
                                // Scales each side down to a quarter before blurring, so the blur
                                // works on one sixteenth of the pixels. For example, 1000x600
                                // becomes 250x150.
                                int downScaledImageWidth = (int) (backgroundBitmap.getWidth() * .25);
                                int downScaledImageHeight = (int) (backgroundBitmap.getHeight() * .25);
                                backgroundBitmap = Bitmap.createScaledBitmap(backgroundBitmap, downScaledImageWidth, downScaledImageHeight, false);

                                // Blur the downscaled image...
                                backgroundBitmap = AppManager.getInstance().blurImage(backgroundBitmap);

                                // Re-upscale the blurred image...
                                int originalWidth = (int) (backgroundBitmap.getWidth() * (1/.25));
                                // Multiplying by 1/.25, which is 4, restores the size. 250x150
                                // returns to 1000x600, but integer truncation can lose up to 3
                                // pixels per side: a width of 1001 becomes 250 and then 1000.
                                int originalHeight = (int) (backgroundBitmap.getHeight() * (1/.25));
                                backgroundBitmap = Bitmap.createScaledBitmap(backgroundBitmap, originalWidth, originalHeight, false);

                                backgroundImage.setImageBitmap(backgroundBitmap);

                                // Set the blurred image as the background of the layout...
                                frameLayout.setBackground(backgroundImage.getDrawable());

                            } catch (OutOfMemoryError e) {

                                // The bitmap is only put into the ImageView after both rescalings
                                // and the blur succeed, so on this path the ImageView still holds
                                // the original loaded image used as the fallback.
                                Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");

                                // Show the non-blurred background image...
                                frameLayout.setBackground(backgroundImage.getDrawable());
                            }
                        }
                    }

                    @Override
                    public void onError() {

                        // On failure no background is set, and the layout keeps whatever its XML
                        // defines.
                        Log.i("INFO", "Failed to Load Background Image with Picasso...");
                    }
                });

                // Set the virtual card name...
                String virtualCardName = AppManager.getInstance().appContent.getJSONObject("balance").getString("virtualCardName");
                // getString throws JSONException if virtualCardName is absent. That jumps to the
                // outer catch and skips every step below, including the field lookups refreshView
                // relies on.
                TextView cardNameView = view.findViewById(R.id.text_virtual_card_name);
                cardNameView.setText(virtualCardName);

                // Get other views...
                virtualCardBalance = view.findViewById(R.id.text_virtual_card_balance);
                reloadButtonScrollview = view.findViewById(R.id.reload_buttons_scrollview);
                reloadButtonContainer = view.findViewById(R.id.reload_buttons_container);

                // Display reload payment information...
                paymentAmount = view.findViewById(R.id.text_balance_moneris_payment_amount);
                selectPaymentMethodButton = view.findViewById(R.id.button_balance_moneris_select_payment_method);

                selectPaymentMethodButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
                        // Plays the click sound by hand; setting a listener alone does not add it
                        // here.
                        view.playSoundEffect(SoundEffectConstants.CLICK);

                        // refreshView disables this button until an amount is chosen, but a "0"
                        // fallback keeps the map free of nulls in any case. The bonus is likewise
                        // sent as "0" when empty.
                        String selectedAmount = selectedReloadAmount != null ? selectedReloadAmount : "0";
                        String bonusAmountOrZero = !selectedBonusAmount.isEmpty() ? selectedBonusAmount : "0";

                        // Call the payment fragment...
                        HashMap<String, String> parameters = new HashMap<>();
                        parameters.put("com.syvator.SyvaTor.KEY_BALANCE_RELOAD_AMOUNT", selectedAmount);
                        parameters.put("com.syvator.SyvaTor.KEY_BALANCE_RELOAD_BONUS_AMOUNT", bonusAmountOrZero);

                        ((TabsActivity) getActivity()).displayFragment("BalanceMonerisPayment", "Payment Details", true, parameters);
                    }
                });

                // Initialize and load animations...
                Animation slideInTopFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
                // Each animation is loaded from the attached context, so this branch needs
                // onAttach to have run.
                Animation slideInLeftFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
                Animation slideInBottomFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

                // Animate containers...
                RelativeLayout cardContainer = view.findViewById(R.id.virtual_card_container);
                RelativeLayout balanceContainer = view.findViewById(R.id.balance_moneris_bottom_container);

                TextView callToAction = view.findViewById(R.id.text_virtual_card_call_to_action);

                cardContainer.startAnimation(slideInTopFadeIn);
                callToAction.startAnimation(slideInLeftFadeIn);
                // The call-to-action label and the scroll view share one Animation instance, so
                // they slide in together.
                reloadButtonScrollview.startAnimation(slideInLeftFadeIn);
                balanceContainer.startAnimation(slideInBottomFadeIn);
            }

        } catch (JSONException e) {

            // Only JSON lookups are caught here; the signed-out branch has none after the argument
            // reads, so it is affected only through the styles and balance lookups in the
            // signed-in branch.
            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
        }
    }

    @Override
    public void onStart() {

        Log.i("INFO", "Inside BalanceMonerisFragment onStart...");
        super.onStart();

        // Listen for app content updates...
        IntentFilter filter = new IntentFilter();
        // The receiver filters on the same action string again in onReceive, and also checks the
        // broadcast's source extra.
        filter.addAction("com.syvator.SyvaTor.WEB_SERVICE_APP_CONTENT_RECEIVED");

        broadcastReceiver = new BalanceMonerisFragmentReceiver(this);
        // Registered on the activity, so onStop must unregister from the same activity, which it
        // does.
        getActivity().registerReceiver(broadcastReceiver, filter);

        // Initialize the selected reload amount and selected bonus amount...
        selectedReloadAmount = null;
        // Clearing the selection here means returning from the payment screen shows no amount
        // selected and a disabled payment button.
        selectedBonusAmount = "";

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // The customer fetch is requested only once per app session state: it is skipped when
        // AppManager already holds a customer.
        boolean userLoggedIn = sharedPreferences.getBoolean("com.syvator.SyvaTor.KEY_USER_LOGGED_IN", false);

        // Make sure the Moneris customer is retrieved...
        if (AppManager.getInstance().monerisCustomer == null && userLoggedIn) {
            ((BaseActivity) getActivity()).monerisGetCustomer();
        }

        // Refresh the app content...
        ((BaseActivity) getActivity()).getAppContent("com.syvator.SyvaTor.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");

        // Refresh the view...
        if (userLoggedIn) {
            // Draws immediately from cached content; the getAppContent request above triggers a
            // second refreshView through the receiver when its broadcast tagged with the
            // balance-refresh source arrives.
            refreshView();
        }
    }

    @Override
    public void onStop() {

        Log.i("INFO", "Inside BalanceMonerisFragment onStop...");
        super.onStop();
        // Pairs with the registration in onStart; the receiver field is replaced there on the next
        // start.
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onDetach() {

        Log.i("INFO", "Inside BalanceMonerisFragment onDetach...");
        super.onDetach();
        // Drops the context so nothing below uses a detached host; refreshView must not run after
        // this point.
        context = null;
    }

    /**
     * Rebuilds the balance text, the reload buttons and the payment summary from app content plus
     * selectedReloadAmount and selectedBonusAmount. It is called on start, on each amount tap and
     * on each matching content broadcast, and needs the view fields set in onViewCreated's
     * signed-in branch.
     */
    private void refreshView() {

        Log.i("INFO", "Refresh View...");

        boolean reloadAmountSelected = selectedReloadAmount != null;
        Drawable buttonBackground;

        // The one-argument getDrawable is used before Lollipop; from API 21 the themed overload is
        // called with a null theme.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
        } else {
            buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        }

        // Starts from the disabled look and swaps in the enabled one only when an amount is
        // chosen, matching setEnabled at the end.
        if (reloadAmountSelected) {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
            } else {
                buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            }
        }

        // Get currency symbol...
        String currencySymbol = AppManager.getInstance().getCurrencySymbol();

        // Check for download credit and prompt user accordingly...
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        boolean downloadCreditAlertDisplayed = sharedPreferences.getBoolean("com.syvator.SyvaTor.KEY_DOWNLOAD_CREDIT_ALERT_DISPLAYED", false);

        String downloadCredit = AppManager.getInstance().appContent.optJSONObject("balance").optString("downloadCredit");
        // Shows the credit alert only when the credit string is present, parses above zero, and
        // the stored flag is not yet set. For example, "5.00" shows once, while "0" or "" never
        // do.
        if (!downloadCredit.isEmpty() && Double.valueOf(downloadCredit) > 0 && !downloadCreditAlertDisplayed) {

            String firstName = sharedPreferences.getString("com.syvator.SyvaTor.KEY_USER_FIRST_NAME", "");

            // Falls back to a localized generic title when no first name is saved.
            String downloadCreditTitle = firstName.isEmpty() ? AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_CONGRATULATIONS") : "Congratulations, " + firstName + "!";

            String downloadCreditMessage = "You just earned a FREE " + currencySymbol + downloadCredit + " credit on your " + AppManager.getInstance().appContent.optJSONObject("balance").optString("virtualCardName") + " for signing up and being a valued customer!";

            AlertDialog alertDialog = new AlertDialog.Builder(this.context).create();
            alertDialog.setTitle(downloadCreditTitle);
            alertDialog.setMessage(downloadCreditMessage);
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            alertDialog.show();

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("com.syvator.SyvaTor.KEY_DOWNLOAD_CREDIT_ALERT_DISPLAYED", true);
            // commit writes synchronously, so the flag is stored before the next refreshView,
            // which can come moments later from the content broadcast, and the alert is not shown
            // again.
            editor.commit();
        }

        // Refresh virtual card balance...
        String balanceAmount = AppManager.getInstance().appContent.optJSONObject("balance").optString("balanceAmount");

        virtualCardBalance.setText(currencySymbol + balanceAmount);

        // Saved before the buttons are removed and restored after they are rebuilt, so tapping an
        // amount keeps the row at the same scroll offset.
        int scrollX = reloadButtonScrollview.getScrollX();

        // Empty and populate the reload button container...
        reloadButtonContainer.removeAllViews();

        int buttonPaddingPx = AppManager.getInstance().getPixelValueFromDpValue(10);
        int buttonMarginPx = AppManager.getInstance().getPixelValueFromDpValue(5);

        String reloadAmounts = AppManager.getInstance().appContent.optJSONObject("balance").optString("reloadAmounts");
        // Collapses runs of commas so empty entries do not become buttons. For example, "10,,,20"
        // and "10,,20" both become "10,20". An empty list still splits into one empty string and
        // so yields one button.
        reloadAmounts = reloadAmounts.replace(",,,", ",");
        reloadAmounts = reloadAmounts.replace(",,", ",");

        for (final String amountString : reloadAmounts.split(",")) {

            // Splits an entry like "25.00+5" into reload "25.00" and bonus "5". The reload part
            // ends at the first '+' and the bonus starts after the last one, so "10+2+3" gives
            // reload "10" and bonus "3". "25+" gives bonus "" because nothing follows the '+'.
            String bonusString = amountString.lastIndexOf("+") >= 0 && (amountString.lastIndexOf("+") + 1) < amountString.length() ? amountString.substring(amountString.lastIndexOf("+") + 1) : "";
            final String reloadAmount = amountString.indexOf("+") >= 0 ? amountString.substring(0, amountString.indexOf("+")) : amountString;
            final String bonusAmount = bonusString;

            // Amount button (amount + optional bonus credit)...
            LinearLayout amountButton = new LinearLayout(context);
            amountButton.setOrientation(LinearLayout.VERTICAL);

            Drawable amountButtonBackground;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                amountButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_disabled);
            } else {
                amountButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_disabled, null);
            }

            // Highlights the button whose text matches the stored selection exactly, so a
            // selection that no longer appears in fresh content leaves every button unhighlighted.
            if (selectedReloadAmount != null && reloadAmount.equals(selectedReloadAmount)) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    amountButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_enabled);
                } else {
                    amountButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_enabled, null);
                }
            }

            // Layout parameters for the amount labels...
            LinearLayout.LayoutParams amountButtonLayoutParams = new LinearLayout.LayoutParams(300, LinearLayout.LayoutParams.MATCH_PARENT, 1F);
            amountButtonLayoutParams.setMargins(buttonMarginPx, 0, buttonMarginPx, 0);

            amountButton.setLayoutParams(amountButtonLayoutParams);

            amountButton.setBackground(amountButtonBackground);
            amountButton.setPadding(buttonPaddingPx, buttonPaddingPx, buttonPaddingPx, buttonPaddingPx);
            amountButton.setClickable(true);
            amountButton.setGravity(Gravity.CENTER);

            amountButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Log.i("INFO", "Selected Reload Amount [" + reloadAmount + "], Bonus Amount [" + bonusAmount + "]");

                    // Records both halves of the tapped entry and redraws, which re-marks this
                    // button and updates the summary line and payment button.
                    selectedReloadAmount = reloadAmount;
                    selectedBonusAmount = bonusAmount;

                    refreshView();
                }
            });

            // Amount label (Reload amount)...
            TextView amountLabel = new TextView(context);
            // Strips ".00" for display only, so "25.00" shows as "$25" while the stored amount
            // keeps "25.00".
            amountLabel.setText(currencySymbol + reloadAmount.replace(".00", ""));
            amountLabel.setPadding(0, 0, 0, 0);
            amountLabel.setAllCaps(false);
            amountLabel.setGravity(Gravity.CENTER);
            amountLabel.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            amountLabel.setTextSize(18);
            amountLabel.setTextColor(Color.rgb(255, 255, 255));         // White
            amountLabel.setBackgroundColor(Color.TRANSPARENT);                     // Transparent
            amountLabel.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1F));
            amountButton.addView(amountLabel);

            // Bonus label (Bonus Amount)...
            if (!bonusAmount.isEmpty()) {

                TextView bonusLabel = new TextView(context);
                // With symbol "$" and bonus "5", this reads "+ $5 FREE" under the amount.
                bonusLabel.setText("+ " + currencySymbol + bonusAmount + " FREE");
                bonusLabel.setPadding(0, AppManager.getInstance().getPixelValueFromDpValue(2), 0, 0);
                bonusLabel.setAllCaps(false);
                bonusLabel.setGravity(Gravity.CENTER);
                bonusLabel.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
                bonusLabel.setTextSize(11);
                bonusLabel.setTextColor(Color.rgb(255, 255, 255));                  // White
                bonusLabel.setBackgroundColor(Color.TRANSPARENT);                             // Transparent
                bonusLabel.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1F));
                amountButton.addView(bonusLabel);
            }

            // Add the amount button to reload button container...
            reloadButtonContainer.addView(amountButton);
        }

        // Make sure scroll position remains the same...
        reloadButtonScrollview.setScrollX(scrollX);

        // White text means a choice is made, and yellow marks the prompt shown when nothing is
        // selected.
        int paymentAmountColor = selectedReloadAmount != null ? Color.rgb(255, 255, 255) : Color.rgb(255, 255, 0);
        // With "$", reload "25.00" and bonus "5", the label is "$25 (+ $5 FREE)". Without a bonus
        // it is "$25", and with no selection it shows the prompt text.
        String selectedReloadAmountPaddedLabel =
                selectedReloadAmount != null ?
                        (selectedBonusAmount.isEmpty() ?
                                currencySymbol + selectedReloadAmount.replace(".00", "") :
                                currencySymbol + selectedReloadAmount.replace(".00", "") + " (+ " + currencySymbol + selectedBonusAmount + " FREE)") :
                         "Select reload amount above";

        paymentAmount.setText(selectedReloadAmountPaddedLabel);
        paymentAmount.setTextColor(paymentAmountColor);
        selectPaymentMethodButton.setEnabled(reloadAmountSelected);
        selectPaymentMethodButton.setBackground(buttonBackground);
    }

    /**
     * An inner class, so it also holds the enclosing fragment implicitly; the explicit field
     * points to the same instance passed in onStart.
     */
    public class BalanceMonerisFragmentReceiver extends BroadcastReceiver {

        private BalanceMonerisFragment fragment = null;

        public BalanceMonerisFragmentReceiver(BalanceMonerisFragment fragmentToReceive) {
            fragment = fragmentToReceive;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.i("", "BalanceMonerisFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            if (intent.getAction().equals("com.syvator.SyvaTor.WEB_SERVICE_APP_CONTENT_RECEIVED")) {

                // Make sure the source of the update is the refresh request...
                String source = intent.getExtras().getString("com.syvator.SyvaTor.SOURCE");

                // Ignores content broadcasts from other sources, so only the refresh requested in
                // onStart redraws this screen.
                if (source.equals("com.syvator.SyvaTor.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH")) {

                    fragment.refreshView();
                }
            }
        }
    }
}
