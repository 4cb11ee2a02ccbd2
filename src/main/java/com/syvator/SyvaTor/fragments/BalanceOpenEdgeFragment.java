/*
 * Shows a logged-in user's wallet balance and lets them reload it by a chosen amount, charged to a
 * saved card. onViewCreated either sends a logged-out user to the account overview or binds the
 * views and applies styling from AppManager's appContent JSON. onStart registers a receiver, asks
 * the host activity to fetch the saved card record, and calls refreshView. refreshView rebuilds
 * the reload buttons and the pay button from appContent, AppManager.openEdgeCustomer and the
 * selectedReloadAmount and selectedBonusAmount fields. Pressing pay posts a charge request; on
 * success saveOrderDetails posts an order record and the activity reloads app content, whose
 * broadcast makes the receiver call refreshView so the new balance appears.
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
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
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

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;
import com.syvator.SyvaTor.R;
import com.syvator.SyvaTor.activities.BaseActivity;
import com.syvator.SyvaTor.activities.TabsActivity;
import com.syvator.SyvaTor.utilities.AppManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BalanceOpenEdgeFragment extends Fragment {
    /**
     * Set in onAttach and cleared in onDetach. refreshView and both alert methods return early
     * when it is null, so network callbacks that arrive after detach leave the UI alone.
     */
    Context context;
    TextView virtualCardBalance;
    HorizontalScrollView reloadButtonScrollview;
    LinearLayout reloadButtonContainer;
    TextView paymentAmount;
    ImageView selectPaymentMethodButton;
    TextView cardTitle;
    TextView cardName;
    Button payButton;
    TextView disclaimerText;
    FrameLayout frameLayout;
    /**
     * Created and registered in onStart and unregistered in onStop, so each start/stop cycle gets
     * a new receiver.
     */
    BroadcastReceiver broadcastReceiver;
    /**
     * Amount text of the chosen reload button, such as "20.00" from an entry "20.00+5". Null means
     * nothing is chosen: the pay button stays disabled and the pay handler would charge "0". Reset
     * to null after a successful charge.
     */
    String selectedReloadAmount = null;
    /**
     * Bonus text after the last '+' of the chosen entry, such as "5". An empty string means no
     * bonus and is sent as "0" in both requests. It must never be null, because refreshView and
     * both request builders call isEmpty on it.
     */
    String selectedBonusAmount = "";

    /**
     * On newer API levels the framework's onAttach(Context) also calls onAttach(Activity), so both
     * overloads may run. Each only stores the same host into context, so running twice changes
     * nothing.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside BalanceOpenEdgeFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside BalanceOpenEdgeFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside BalanceOpenEdgeFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside BalanceOpenEdgeFragment onCreateView...");

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_balance_openedge, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside BalanceOpenEdgeFragment onViewCreated...");

        // Read from the app-wide shared preferences. onStart checks the same flag again, since
        // that method also runs for logged-out users.
        boolean userLoggedIn = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getBoolean("com.syvator.SyvaTor.KEY_USER_LOGGED_IN", false);
        // getArguments() is dereferenced directly, so this fragment must be shown with an
        // arguments bundle carrying these three keys.
        String fragmentId = getArguments().getString("FRAGMENT_ID");
        String menuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
        boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

        // A logged-out user is sent to the account overview with this fragment's id, title and
        // back-button flag stored under pre-login keys. The flag becomes "Y" or "N" because the
        // map holds only strings.
        if (!userLoggedIn) {
            HashMap<String, String> paramMap = new HashMap<String, String>();
            paramMap.put("com.syvator.SyvaTor.KEY_PRE_LOGIN_FRAGMENT_ID", fragmentId);
            paramMap.put("com.syvator.SyvaTor.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitle);
            paramMap.put("com.syvator.SyvaTor.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (includeBackButton) ? "Y" : "N");
            paramMap.put("com.syvator.SyvaTor.KEY_ACCOUNT_OVERVIEW_TITLE", AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_BALANCE_STRIPE_FRAGMENT_ACCOUNT_OVERVIEW_TITLE"));
            paramMap.put("com.syvator.SyvaTor.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_BALANCE_STRIPE_FRAGMENT_ACCOUNT_OVERVIEW_DESCRIPTION"));
            paramMap.put("com.syvator.SyvaTor.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_ACCOUNT_SIGN_UP"));
            paramMap.put("com.syvator.SyvaTor.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_BALANCE"));
            paramMap.put("com.syvator.SyvaTor.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_BALANCE"));
            ((TabsActivity) getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, paramMap);
            // The early return leaves every view field unbound. That is why onStart repeats the
            // login check before calling refreshView, which uses those fields.
            return;
        }

        final RelativeLayout virtualCardContainer = (RelativeLayout) view.findViewById(R.id.virtual_card_container);
        // optString returns "" for a missing key, and the "rgb" test keeps getColorWithRGB from
        // receiving text in another form.
        String gradientTopColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("virtualCardGradientTopColor");
        String gradientBottomColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("virtualCardGradientBottomColor");

        // The gradient is applied only when both colors are non-empty rgb text; otherwise the
        // layout's own background stays.
        if (!gradientTopColor.isEmpty() && gradientTopColor.indexOf("rgb")>=0 && !gradientBottomColor.isEmpty() && gradientBottomColor.indexOf("rgb")>=0) {
            int[] colors = { AppManager.getInstance().getColorWithRGB(gradientTopColor), AppManager.getInstance().getColorWithRGB(gradientBottomColor) };
            GradientDrawable backgroundGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            backgroundGradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            backgroundGradient.setShape(GradientDrawable.RECTANGLE);

            virtualCardContainer.setBackground(backgroundGradient);
        }

        String walletBackgroundImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("walletBackgroundImageUrl");

        // Only a value containing "http" is loaded. Picasso fetches it asynchronously and rounds
        // it to the same 8 dp corners as the gradient.
        if (!walletBackgroundImageUrl.isEmpty() && walletBackgroundImageUrl.indexOf("http")>=0) {
            Log.i("INFO", "Got Wallet Background Image URL [" + walletBackgroundImageUrl + "]");

            Transformation roundCorners = new RoundedTransformationBuilder().cornerRadiusDp(8).oval(false).build();

            Picasso.with(view.getContext()).load(walletBackgroundImageUrl).transform(roundCorners).into(new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                    // This runs after the gradient was set, so a loaded image replaces it. The
                    // failure and placeholder callbacks do nothing, leaving the gradient or layout
                    // background in place.
                    BitmapDrawable backgroundBitmapDrawable = new BitmapDrawable(view.getContext().getResources(), bitmap);

                    Log.i("INFO", "Setting Wallet Background Image");
                    virtualCardContainer.setBackground(backgroundBitmapDrawable);
                }

                @Override
                public void onBitmapFailed(Drawable drawable) {

                }

                @Override
                public void onPrepareLoad(Drawable drawable) {

                }
            });
        }

        String virtualCardName = AppManager.getInstance().appContent.optJSONObject("balance").optString("virtualCardName");
        TextView cardNameTextView = (TextView) view.findViewById(R.id.text_virtual_card_name);

        cardNameTextView.setText(virtualCardName);

        virtualCardBalance = (TextView) view.findViewById(R.id.text_virtual_card_balance);

        disclaimerText = (TextView) view.findViewById(R.id.balance_openedge_disclaimer_text);

        // Disclaimer Text
        String disclaimerTextDefault = "Swipe left and right to view additional amounts above. Please note that wallet dollars do NOT carry over to memberships.";
        // The configured text wins; the hard-coded default is used only when the key is missing or
        // empty.
        String walletDisclaimerText = AppManager.getInstance().appContent.optJSONObject("styles").optString("walletDisclaimerText");

        if (walletDisclaimerText.isEmpty()) walletDisclaimerText = disclaimerTextDefault;

        disclaimerText.setText(walletDisclaimerText);

        TextView callToActionTextView = (TextView) view.findViewById(R.id.text_virtual_card_call_to_action);

        // Call to Action
        String text = AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_BALANCE_STRIPE_FRAGMENT_CALL_TO_ACTION");
        // Same override pattern as the disclaimer: the localized string is used unless styles
        // supplies a non-empty walletCallToActionText.
        String walletCallToActionText = AppManager.getInstance().appContent.optJSONObject("styles").optString("walletCallToActionText");

        if (!walletCallToActionText.isEmpty()) {
            text = walletCallToActionText;
        }

        callToActionTextView.setText(text);

        // refreshView uses these fields, so they must be bound here before onStart calls it.
        reloadButtonScrollview = (HorizontalScrollView) view.findViewById(R.id.reload_buttons_scrollview);
        reloadButtonContainer = (LinearLayout) view.findViewById(R.id.reload_buttons_container);
        paymentAmount = (TextView) view.findViewById(R.id.text_balance_openedge_payment_amount);
        cardTitle = (TextView) view.findViewById(R.id.text_balance_openedge_card_title);
        cardName = (TextView) view.findViewById(R.id.text_balance_openedge_payment_method);
        // Tapping either the card name or the arrow icon opens the saved-payment screen.
        cardName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
                v.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                displayOpenEdgePaymentView();
            }
        });
        selectPaymentMethodButton = (ImageView) view.findViewById(R.id.img_select_payment_method);
        selectPaymentMethodButton.setColorFilter(Color.rgb(0xFF,0xFF,0xFF)); // WHITE
        selectPaymentMethodButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
                v.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                displayOpenEdgePaymentView();
            }
        });

        payButton = (Button) view.findViewById(R.id.button_balance_openedge_pay);
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed PAY");
                v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                // The button shows processing text and is disabled at once, so repeated taps
                // cannot queue a second charge while one is pending. refreshView after an error,
                // or after the post-success broadcast, restores it.
                payButton.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_PROCESSING"));
                payButton.setEnabled(false);

                String currencyCode = AppManager.getInstance().appContent.optJSONObject("app").optString("currencyCode");
                String paymentAmountString = ((selectedReloadAmount != null) ? selectedReloadAmount : "0");
                // Turns the decimal text into cents, with rounding to absorb floating-point error.
                // "12.50" gives 1250.0 and then 1250. "19.99" gives 1998.9999999999998, which
                // rounds to 1999. With no selection, "0" gives 0.
                Double amountDouble = Double.valueOf(paymentAmountString) * 100;
                int paymentAmountCents = (int) Math.round(amountDouble);

                executeChargeAddBalance(paymentAmountCents, currencyCode);
            }
        });

        // The same left-slide animation object is started on two views so they move together.
        Animation slideInTopFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        Animation slideInLeftFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation slideInBottomFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        RelativeLayout bottomContainer = (RelativeLayout) view.findViewById(R.id.balance_openedge_bottom_container);

        virtualCardContainer.startAnimation(slideInTopFadeInAnimation);
        callToActionTextView.startAnimation(slideInLeftFadeInAnimation);
        reloadButtonScrollview.startAnimation(slideInLeftFadeInAnimation);
        bottomContainer.startAnimation(slideInBottomFadeInAnimation);

        AppManager.getInstance().configureActionButtonFont(context, payButton);
        AppManager.getInstance().configureHeaderFont(context, cardNameTextView);
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside BalanceOpenEdgeFragment onStart...");

        super.onStart();

        // The receiver listens for the app-content and customer-received broadcasts. Registering
        // here and unregistering in onStop means it reacts only while the fragment is started.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.syvator.SyvaTor.WEB_SERVICE_APP_CONTENT_RECEIVED");
        intentFilter.addAction("com.syvator.SyvaTor.WEB_SERVICE_OPENEDGE_CUSTOMER_RECEIVED");

        broadcastReceiver = new BalanceOpenEdgeFragmentReceiver(this);
        getActivity().registerReceiver(broadcastReceiver, intentFilter);

        boolean userLoggedIn = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getBoolean("com.syvator.SyvaTor.KEY_USER_LOGGED_IN", false);

        // Asks the host activity to fetch the saved card record. The result arrives later as the
        // customer-received broadcast, which triggers another refreshView.
        if (userLoggedIn) {
            ((BaseActivity) getActivity()).openEdgeGetCustomer();
        }

        // refreshView runs at once with whatever customer record AppManager already holds. The
        // login guard matters because logged-out runs of onViewCreated never bind the view fields.
        if (userLoggedIn) {
            refreshView();
        }
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside BalanceOpenEdgeFragment onStop...");

        super.onStop();

        // Pairs with the registration in onStart. Unregistering a receiver that is not registered
        // throws, so the two calls must stay in step.
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside BalanceOpenEdgeFragment onDetach...");

        super.onDetach();

        // Nulling context turns refreshView and the dialog methods into no-ops for callbacks that
        // arrive after detach.
        context = null;
    }

    /**
     * Inner receiver that calls back into the fragment passed to its constructor. The
     * getActivity() calls inside it resolve to the enclosing fragment's host.
     */
    public class BalanceOpenEdgeFragmentReceiver extends BroadcastReceiver {
        private BalanceOpenEdgeFragment fragment = null;

        public BalanceOpenEdgeFragmentReceiver(BalanceOpenEdgeFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context c, Intent i) {
            Log.i("", "BalanceOpenEdgeFragmentReceiver Got Intent Action [" + i.getAction() + "]");

            // When the customer record arrives, the view is redrawn so the card label and pay
            // button state reflect it. With a host activity the redraw is posted to the UI thread;
            // without one it runs directly, and refreshView returns at once if context was
            // cleared.
            if (i.getAction().equals("com.syvator.SyvaTor.WEB_SERVICE_OPENEDGE_CUSTOMER_RECEIVED")) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            Log.i("INFO", "Execute on Main UI Thread");
                            fragment.refreshView();
                        }
                    });
                } else {
                    fragment.refreshView();
                }
            }

            // Only app-content reloads tagged with the balance-refresh source redraw the view.
            // processSuccessfulPayment passes that tag, so the new balance appears after a
            // payment. The extras and the source string are dereferenced, so both must be present
            // for this action.
            if (i.getAction().equals("com.syvator.SyvaTor.WEB_SERVICE_APP_CONTENT_RECEIVED")) {
                Bundle extras = i.getExtras();
                String sourceString = extras.getString("com.syvator.SyvaTor.SOURCE");

                if (sourceString.equals("com.syvator.SyvaTor.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH")) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                Log.i("INFO", "Execute on Main UI Thread");
                                fragment.refreshView();
                            }
                        });
                    } else {
                        fragment.refreshView();
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the balance text, the reload buttons and the payment section from current state. It
     * is called on start, on both broadcasts, after each reload-button tap and after charge
     * errors, and it needs the view fields bound by onViewCreated.
     */
    private void refreshView() {
        Log.i("INFO", "Refresh View...");

        if (context == null) return;

        // Yellow is the fallback link color. The "null" comparison covers a JSON null, which
        // optString returns as the text "null".
        int actionLinkColor = Color.rgb(0xFF, 0xFF, 0x00);
        String actionLinkColorString = AppManager.getInstance().appContent.optJSONObject("styles").optString("actionLinkColor");

        if (actionLinkColorString != null && !"null".equals(actionLinkColorString) && !actionLinkColorString.isEmpty() && actionLinkColorString.indexOf("rgb")>=0) {
            actionLinkColor = AppManager.getInstance().getColorWithRGB(actionLinkColorString);
        }

        String selectPaymentMethodButtonTitle = AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_BALANCE_STRIPE_FRAGMENT_SELECT_CARD");
        String payButtonText = AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_PAY");

        boolean buttonEnabled = true;
        // Starts from the disabled background, which is swapped below only when a card and an
        // amount are both present. From Lollipop on, the getDrawable overload that takes a theme
        // is used.
        Drawable payButtonBackground = (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);

        String currencySymbol = AppManager.getInstance().getCurrencySymbol();
        String bonusTranslationString = AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_BALANCE_STRIPE_FRAGMENT_BONUS");

        AppManager.getInstance().checkDisplayDownloadCreditPrompt(context);

        String balanceAmount = AppManager.getInstance().appContent.optJSONObject("balance").optString("balanceAmount");

        virtualCardBalance.setText(currencySymbol + balanceAmount);

        // The scroll offset is captured before the buttons are removed and restored after they are
        // re-added, so choosing an amount does not snap the strip back to the start.
        int reloadScrollHorizontalPosition = reloadButtonScrollview.getScrollX();

        reloadButtonContainer.removeAllViews();

        // Reload Buttons
        int paddingPixels = AppManager.getInstance().getPixelValueFromDpValue(10);
        int buttonHeightPixels = AppManager.getInstance().getPixelValueFromDpValue(25);
        int buttonMarginPixels = AppManager.getInstance().getPixelValueFromDpValue(5);
        String reloadAmounts = AppManager.getInstance().appContent.optJSONObject("balance").optString("reloadAmounts");

        // Runs of two or three commas are collapsed before splitting, so "5,,10,,,20+2" becomes
        // "5,10,20+2" and yields three entries. An empty reloadAmounts still yields one empty
        // entry.
        String[] reloadAmountsArray = reloadAmounts.replace(",,,", ",").replace(",,", ",").split(",");

        for (final String reloadAmount : reloadAmountsArray) {
            String bonusAmount = "";

            // The bonus is the text after the last '+', taken only when something follows it.
            // "20+5" gives "5", while "20+" gives "".
            if (reloadAmount.lastIndexOf("+")>=0 && reloadAmount.lastIndexOf("+")+1<reloadAmount.length()) {
                bonusAmount = reloadAmount.substring(reloadAmount.lastIndexOf("+")+1);
            }

            String buttonText = reloadAmount;

            // The label, which also becomes the selected amount, is the text before the first '+'.
            // "20.00+5" gives "20.00".
            if (reloadAmount.indexOf("+")>=0) {
                buttonText = reloadAmount.substring(0, reloadAmount.indexOf("+"));
            }

            // These final copies are captured by this button's click listener, so each button
            // reports its own values.
            final String reloadAmountSelected = buttonText;
            final String bonusAmountSelected = bonusAmount;

            LinearLayout reloadButton = new LinearLayout(context);
            reloadButton.setOrientation(LinearLayout.VERTICAL);

            // Selection is matched by label text, so any entries sharing the same amount before
            // '+' all show as selected.
            boolean reloadAmountIsSelected = ((selectedReloadAmount != null && buttonText.equals(selectedReloadAmount))) ? true : false;

            GradientDrawable buttonBackground = new GradientDrawable();
            buttonBackground.setShape(GradientDrawable.RECTANGLE);
            buttonBackground.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));

            // Gray by default, or walletButtonColor when it is rgb text. A selected button inverts
            // the scheme: white fill, a 3 dp border and text in that color. An unselected button
            // is filled with that color and has white text.
            int buttonTextColor = Color.rgb(150, 150, 150);
            String walletButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("walletButtonColor");

            if (!walletButtonColor.isEmpty() && walletButtonColor.indexOf("rgb")>=0) {
                buttonTextColor = AppManager.getInstance().getColorWithRGB(walletButtonColor);
            }

            buttonBackground.setColor((reloadAmountIsSelected) ? Color.rgb(255, 255, 255) : buttonTextColor);

            if (reloadAmountIsSelected) {
                int buttonBorderWidth = AppManager.getInstance().getPixelValueFromDpValue(3);
                buttonBackground.setStroke(buttonBorderWidth, buttonTextColor);
            }

            int reloadButtonTextColor = (reloadAmountIsSelected) ? buttonTextColor : Color.rgb(255,255,255);

            // The width is 330 raw pixels, not dp, and weight 1 applies along the horizontal
            // container.
            int customViewWidth = 330;
            int customViewHeight = ViewGroup.LayoutParams.MATCH_PARENT;

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(customViewWidth, customViewHeight, 1.0f);
            layoutParams.setMargins(buttonMarginPixels, 0, buttonMarginPixels, 0);

            reloadButton.setLayoutParams(layoutParams);
            reloadButton.setBackground(buttonBackground);
            // Vertical padding reuses the 25 dp value, which sets the button's height around its
            // text.
            reloadButton.setPadding(paddingPixels, buttonHeightPixels, paddingPixels, buttonHeightPixels);
            reloadButton.setClickable(true);
            reloadButton.setGravity(Gravity.CENTER);

            reloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Selected Reload Amount [" + reloadAmountSelected + "], Bonus Amount [" + bonusAmountSelected + "]");

                    // Tapping stores the choice and calls refreshView, which redraws the selected
                    // state of every button and the pay section.
                    selectedReloadAmount = reloadAmountSelected;
                    selectedBonusAmount = bonusAmountSelected;

                    refreshView();
                }
            });

            TextView textView = new TextView(context);
            // ".00" is removed for display only, so "20.00" shows as the currency symbol followed
            // by "20", while "12.50" stays unchanged.
            textView.setText(currencySymbol + buttonText.replace(".00", ""));
            textView.setPadding(0, 0, 0, 0);
            textView.setAllCaps(false);
            textView.setGravity(Gravity.CENTER);
            textView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            textView.setTextSize(18); // SP
            textView.setTextColor(reloadButtonTextColor);
            textView.setBackgroundColor(Color.TRANSPARENT);

            LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);

            textView.setLayoutParams(buttonLayoutParams);

            reloadButton.addView(textView);

            // A second, smaller line is added only when a bonus exists. It reads "+ ", then the
            // symbol and amount, then the localized bonus word.
            if (!bonusAmount.isEmpty()) {
                TextView bonusTextView = new TextView(context);
                bonusTextView.setText("+ " + currencySymbol + bonusAmount + " " + bonusTranslationString);
                bonusTextView.setPadding(0, AppManager.getInstance().getPixelValueFromDpValue(2), 0, 0);
                bonusTextView.setAllCaps(false);
                bonusTextView.setGravity(Gravity.CENTER);
                bonusTextView.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
                bonusTextView.setTextSize(11); // SP
                bonusTextView.setTextColor(reloadButtonTextColor);
                bonusTextView.setBackgroundColor(Color.TRANSPARENT);

                LinearLayout.LayoutParams bonusTextViewLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);

                bonusTextView.setLayoutParams(bonusTextViewLayoutParams);

                reloadButton.addView(bonusTextView);
            }

            reloadButtonContainer.addView(reloadButton);
        }

        reloadButtonScrollview.setScrollX(reloadScrollHorizontalPosition);

        // White once an amount is chosen; otherwise the link color as computed so far (configured
        // or yellow), before the card branch changes it.
        int paymentAmountColor = (selectedReloadAmount != null) ? Color.rgb(255,255,255) : actionLinkColor;

        String selectReloadAmountString = AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_BALANCE_STRIPE_FRAGMENT_SELECT_RELOAD");

        // With a selection, the prompt is replaced by the amount and any bonus, such as symbol +
        // "20" followed by " (+ " symbol + "5 " and the bonus word ")".
        if (selectedReloadAmount != null) {
            String paymentAmountTextString = currencySymbol + selectedReloadAmount.replace(".00", "") + ((selectedBonusAmount.isEmpty()) ? "" : " (+ " + currencySymbol + selectedBonusAmount + " " + bonusTranslationString + ")");

            if (!selectedBonusAmount.isEmpty()) {
                paymentAmountTextString = currencySymbol + selectedReloadAmount.replace(".00", "") + " (+ " + currencySymbol + selectedBonusAmount + " " + bonusTranslationString + ")";
            }

            selectReloadAmountString = paymentAmountTextString;
        }

        paymentAmount.setText(selectReloadAmountString);
        paymentAmount.setTextColor(paymentAmountColor);

        String buttonEnabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String buttonEnabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

        // Both enabled-gradient colors must be usable rgb text; otherwise the enabled drawable
        // resource is used as it is.
        boolean colorTopLeftSet = (buttonEnabledBackgroundColorTopLeft != null && !"null".equals(buttonEnabledBackgroundColorTopLeft) && !buttonEnabledBackgroundColorTopLeft.isEmpty() && buttonEnabledBackgroundColorTopLeft.indexOf("rgb")>=0) ? true : false;
        boolean colorBottomRightSet = (buttonEnabledBackgroundColorBottomRight != null && !"null".equals(buttonEnabledBackgroundColorBottomRight) && !buttonEnabledBackgroundColorBottomRight.isEmpty() && buttonEnabledBackgroundColorBottomRight.indexOf("rgb")>=0) ? true : false;

        String card = selectPaymentMethodButtonTitle;
        String payWithButtonTextString = AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_BALANCE_STRIPE_FRAGMENT_PAY_WITH");

        // Pay is enabled only along one path: a customer record exists, then brand and last four
        // are both non-empty, then an amount is selected. Every other branch sets buttonEnabled
        // false and keeps the disabled background.
        if (AppManager.getInstance().openEdgeCustomer != null) {
            String cardBrand = AppManager.getInstance().openEdgeCustomer.optString("cardBrand");
            String cardMaskedNumber =  AppManager.getInstance().openEdgeCustomer.optString("cardMaskedNumber");
            // Takes the last four characters of the masked number, so "************4242" gives
            // "4242".
            String cardMaskedNumberLastFour = (!cardMaskedNumber.isEmpty()) ? cardMaskedNumber.substring(cardMaskedNumber.length()-4) : "";

            if (!cardBrand.isEmpty() && !cardMaskedNumberLastFour.isEmpty()) {
                // The label is the brand followed by " (**** 4242)", and the pay text is the
                // localized "pay with" prefix joined directly to it.
                card = cardBrand + " (**** " + cardMaskedNumberLastFour + ")";
                payButtonText = payWithButtonTextString + card;

                // With a usable card on file, the card label turns white instead of the link
                // color.
                actionLinkColor = Color.rgb(255,255,255);

                if (selectedReloadAmount != null) {
                    payButtonBackground = (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);

                    if (colorTopLeftSet && colorBottomRightSet) {
                        int[] colors = { AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft), AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight) };
                        GradientDrawable backgroundGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                        backgroundGradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                        backgroundGradient.setShape(GradientDrawable.RECTANGLE);
                        payButtonBackground = backgroundGradient;
                    }
                } else {
                    buttonEnabled = false;
                }
            } else {
                buttonEnabled = false;
            }
        } else {
            buttonEnabled = false;
        }

        cardName.setText(card);
        cardName.setTextColor(actionLinkColor);
        // These controls are forced visible on every refresh, whatever the layout's initial
        // visibility is.
        payButton.setVisibility(View.VISIBLE);
        cardTitle.setVisibility(View.VISIBLE);
        cardName.setVisibility(View.VISIBLE);
        selectPaymentMethodButton.setVisibility(View.VISIBLE);
        payButton.setText(payButtonText);
        payButton.setEnabled(buttonEnabled);
        payButton.setBackground(payButtonBackground);
    }

    private void displayOpenEdgePaymentView() {
        Log.i("INFO", "Display OpenEdge Payment View");

        // This fragment's id is passed under the pre-token key to the save-payment-token screen.
        String prevFragmentId = getArguments().getString("FRAGMENT_ID");

        HashMap<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("com.syvator.SyvaTor.KEY_PRE_OPENEDGE_TOKEN_FRAGMENT_ID", prevFragmentId);
        ((TabsActivity) getActivity()).displayFragment("OpenEdgeSavePaymentToken", "", false, paramMap);
    }

    /**
     * Public and not an override of any Fragment method. It plays a click on the root view, so
     * getView() must be non-null, and then switches to the home dashboard.
     */
    public void onBackPressed() {
        Log.i("INFO", "On Back Pressed... [" + super.toString() + "]");

        getView().playSoundEffect(android.view.SoundEffectConstants.CLICK);

        ((TabsActivity) getActivity()).displayFragment("HomeDashboard", "", false, null);
    }

    /**
     * The order of steps matters. saveOrderDetails reads selectedReloadAmount and
     * selectedBonusAmount synchronously while building its request, so they are cleared only after
     * it returns. The later app-content reload carries the balance-refresh tag that makes the
     * receiver redraw.
     */
    private void processSuccessfulPayment(String chargeId, String balanceTransactionId) {
        Log.i("INFO", "Process Successful Payment...");

        payButton.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_PAYMENT_SUCCESSFUL"));

        // The UUID's first hyphen is removed, so its first ten characters are all hex digits from
        // the first two groups; they are then uppercased, for example "1A2B3C4D5E".
        String orderReferenceId = UUID.randomUUID().toString().replaceFirst("-", "").substring(0, 10).toUpperCase();
        int itemCount = 1;
        String orderDescription = "Reload Wallet";

        // itemCount and orderDescription become both top-level fields and the single order item.
        saveOrderDetails(orderReferenceId, itemCount, orderDescription, chargeId, balanceTransactionId);

        selectedReloadAmount = null;
        selectedBonusAmount = "";

        // This guards the case where the charge response arrives after the fragment has left its
        // activity.
        if (getActivity() != null) {
            ((BaseActivity) getActivity()).getAppContent("com.syvator.SyvaTor.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");
        }
    }

    private void displayChargeProcessingError(String message) {
        Log.i("INFO", "Display Charge Processing Error... Message [" + message + "]");

        if (context == null) return;

        // A simple dialog with a fixed "Error" title and one OK button that only dismisses it.
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(message);

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        alertDialog.show();
    }

    private void displayOrderCompleteAlert(String orderReferenceId) {
        Log.i("INFO", "Display Order Complete Alert... Order Reference ID [" + orderReferenceId + "]");

        if (context == null) return;

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_ORDER_COMPLETE"));
        // The message is the localized success text followed directly by the reference id and a
        // period.
        alertDialog.setMessage(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_BALANCE_STRIPE_FRAGMENT_ORDER_SUCCESS_MESSAGE") + orderReferenceId + ".");

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        alertDialog.show();
    }

    /**
     * Posts a JSON body with the app id, the stored email and location id ("" when not saved), the
     * amount in cents, the bonus and the currency code. The method returns before any response
     * arrives.
     */
    private void executeChargeAddBalance(int paymentAmountCents, String currencyCode) {
        Log.i("INFO", "Execute Charge Add Balance... Payment Amount Cents [" + paymentAmountCents + "]");

        final SharedPreferences sharedPrefs = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        String userEmail = sharedPrefs.getString("com.syvator.SyvaTor.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPrefs.getString("com.syvator.SyvaTor.KEY_LOCATION_ID", "");
        Map<String, String> parameters = new HashMap<String, String>();
        String bonusAmount = (selectedBonusAmount.isEmpty()) ? "0" : selectedBonusAmount;

        parameters.put("appid", AppManager.getInstance().getAppId());
        parameters.put("email", userEmail);
        parameters.put("amount", String.valueOf(paymentAmountCents));
        parameters.put("bonus", bonusAmount);
        parameters.put("currencycode", currencyCode);
        parameters.put("locationid", locationId);

        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Execute Charge Add Balance) = [" + response.toString() + "]");

                try {
                    // The response must carry a boolean "error". If it is missing, a JSONException
                    // is thrown and handled like any parse failure.
                    boolean responseError = response.getBoolean("error");

                    if (responseError) {
                        String errorMessage = response.getString("errorMessage");

                        displayChargeProcessingError(errorMessage);
                        // refreshView restores the pay button's text and enabled state, which the
                        // pay tap had replaced with the processing text.
                        refreshView();
                    } else {
                        // Success requires both id fields. If either is missing, control falls
                        // into the parse-error path and no order is saved.
                        String stripeChargeId = response.getString("stripeChargeId");
                        String stripeBalanceTransactionId = response.getString("stripeBalanceTransactionId");

                        processSuccessfulPayment(stripeChargeId, stripeBalanceTransactionId);
                    }
                } catch (JSONException ex) {
                    Log.i("INFO", "Error Parsing JSON (Execute Charge Add Balance)... Message [" + ex.getMessage() + "]");

                    String errorMessage = "An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.";

                    displayChargeProcessingError(errorMessage);
                    refreshView();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse( VolleyError error ) {
                // The status code and raw body are logged only when the error carries a network
                // response; timeouts and connection failures do not.
                Log.i("INFO", "Error in Web Service Response (Execute Charge)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + ((error.networkResponse != null) ? error.networkResponse.statusCode : "") + "], Raw Data [" + ((error.networkResponse != null) ? new String(error.networkResponse.data) : "") + "]");

                String errorMessage = "An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.";

                displayChargeProcessingError(errorMessage);
                refreshView();
            }
        };

        String getAppContentURLString = "https://www.vendor-api.example/ws/mobile/openedgechargecustomerbalance.php";

        // Because a body is given and no method argument, this JsonObjectRequest constructor sends
        // a POST.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(getAppContentURLString, new JSONObject(parameters), successListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> newMap = new HashMap<String, String>();
                String accessToken = AppManager.getInstance().getAccessToken();

                newMap.put("X-Beacon-Mobile-Access-Token", accessToken);
                return newMap;
            }
        };

        // Turns off Volley's response cache for this request.
        jsonRequest.setShouldCache(false);

        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,  /* Timeout MS */
                -1, /* Max Retries */
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)); /* Backoff Multiplier */

        // The shared queue in AppManager runs the request asynchronously, and the listeners above
        // handle the outcome.
        AppManager.getInstance().httpRequestQueue.add(jsonRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + getAppContentURLString + "], Post Parameters [" + parameters.toString() + "]");
    }

    /**
     * Records the paid reload as an order after the charge succeeded. The balance after the reload
     * is the current balanceAmount plus selectedReloadAmount, formatted with Locale.US so the
     * decimal point is always '.': "15.00" and "20.00" give "35.00". Both values must parse as
     * numbers.
     */
    private void saveOrderDetails(String orderReferenceId, int itemCount, String orderDescription, String chargeId, String balanceTransactionId) {
        Log.i("INFO", "Save Order Details... Order Reference ID [" + orderReferenceId + "], Item Count [" + itemCount + "], Order Description [" + orderDescription + "]");

        final SharedPreferences sharedPrefs = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        String userEmail = sharedPrefs.getString("com.syvator.SyvaTor.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPrefs.getString("com.syvator.SyvaTor.KEY_LOCATION_ID", "");
        Map<String, String> parameters = new HashMap<String, String>();
        String bonusAmount = (selectedBonusAmount.isEmpty()) ? "0" : selectedBonusAmount;
        String originalBalanceAmount = AppManager.getInstance().appContent.optJSONObject("balance").optString("balanceAmount");
        // selectedReloadAmount is still set here because processSuccessfulPayment clears it only
        // after this method returns.
        Double updatedBalance = Double.valueOf(originalBalanceAmount) + Double.valueOf(selectedReloadAmount);
        String updatedBalanceString = String.format(Locale.US, "%.2f", updatedBalance);

        parameters.put("appid", AppManager.getInstance().getAppId());
        parameters.put("locationid", locationId);
        parameters.put("email", userEmail);
        parameters.put("orderid", orderReferenceId);
        parameters.put("chargeamount", selectedReloadAmount);
        parameters.put("orderamount", selectedReloadAmount);
        parameters.put("bonus", bonusAmount);
        parameters.put("itemcount", String.valueOf(itemCount));
        parameters.put("description", orderDescription);
        parameters.put("balanceamount", originalBalanceAmount);
        parameters.put("balanceamountupdated", updatedBalanceString);
        // The coupon fields and lightshowid are always sent with these fixed values.
        parameters.put("couponamount", "0.00");
        parameters.put("couponcode", "");
        parameters.put("stripechargeid", chargeId);
        parameters.put("stripebalancetransactionid", balanceTransactionId);
        parameters.put("lightshowid", "");

        // The order items form a one-element JSON array that is serialized to a string and sent as
        // a string field, such as [{"itemquantity":"1","itemtitle":"Reload Wallet"}].
        JSONArray orderItems = new JSONArray();

        Map<String, String> orderItemMap = new HashMap<String, String>();
        orderItemMap.put("itemquantity", String.valueOf(itemCount));
        orderItemMap.put("itemtitle", orderDescription);

        orderItems.put(new JSONObject(orderItemMap));

        parameters.put("orderitems", orderItems.toString());

        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Save Order Details) = [" + response.toString() + "]");

                try {
                    boolean responseError = response.getBoolean("error");

                    // This runs after the card was already charged, so every failure message here
                    // includes the order reference id for the user to quote.
                    if (responseError) {
                        String errorMessage = response.getString("errorMessage");

                        displayChargeProcessingError(errorMessage);
                    } else {
                        // On success the dialog shows the same reference id that was sent as
                        // orderid.
                        displayOrderCompleteAlert(orderReferenceId);
                    }
                } catch (JSONException ex) {
                    Log.i("INFO", "Error Parsing JSON (Save Order Details)... Message [" + ex.getMessage() + "]");

                    String errorMessage = "An unexpected error occurred when processing your payment. Please contact us at support@vendor-api.example to resolve this issue and mention order reference ID " + orderReferenceId + ".";

                    displayChargeProcessingError(errorMessage);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse( VolleyError error ) {
                Log.i("INFO", "Error in Web Service Response (Save Order Details)... Error Message [" + error.getMessage() + "]");

                String errorMessage = "An unexpected error occurred when processing your payment. Please contact us at support@vendor-api.example to resolve this issue and mention order reference ID " + orderReferenceId + ".";

                displayChargeProcessingError(errorMessage);
            }
        };

        String getAppContentURLString = "https://www.vendor-api.example/ws/mobile/saveorderdetails.php";

        JsonObjectRequest jsonRequest = new JsonObjectRequest(getAppContentURLString, new JSONObject(parameters), successListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> newMap = new HashMap<String, String>();
                String accessToken = AppManager.getInstance().getAccessToken();

                newMap.put("X-Beacon-Mobile-Access-Token", accessToken);
                return newMap;
            }
        };

        jsonRequest.setShouldCache(false);

        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,  /* Timeout MS */
                -1, /* Max Retries */
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)); /* Backoff Multiplier */

        // Like the charge request, this is queued asynchronously, and its listeners report the
        // result through dialogs guarded by the context check.
        AppManager.getInstance().httpRequestQueue.add(jsonRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + getAppContentURLString + "], Post Parameters [" + parameters.toString() + "]");
    }
}
