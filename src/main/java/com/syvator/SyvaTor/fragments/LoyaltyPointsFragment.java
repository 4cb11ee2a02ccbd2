/*
 * Shows a signed-in user's loyalty points balance and a list of rewards read from the shared app
 * content JSON in AppManager, and lets the user redeem a reward through a web request.
 * onViewCreated does one of two things. For a signed-out user it hands off to the account overview
 * screen. Otherwise it builds the view: a background image (blurred when the style is empty or
 * "Y"), an optional gradient card, and a list filled by refreshView. Each list row compares the
 * current balance with the reward's points, and redeeming goes from a confirm alert to
 * redeemLoyaltyPointsReward, then to either an error alert or processSuccessfulRedemption. A
 * successful redemption asks the activity for fresh app content, and the broadcast carrying it
 * back, caught by the receiver registered between onStart and onStop, calls refreshView again.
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
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.syvator.SyvaTor.R;
import com.syvator.SyvaTor.activities.BaseActivity;
import com.syvator.SyvaTor.activities.TabsActivity;
import com.syvator.SyvaTor.utilities.AppManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host must be a TabsActivity for the login hand-off and a BaseActivity for the content
 * refresh after redemption; either cast throws ClassCastException with any other host.
 */
public class LoyaltyPointsFragment extends Fragment {

    /**
     * Host context stored by onAttachToContext and set back to null in onDetach; dialogs and the
     * list adapter read it, so code running after detach sees null.
     */
    Context                     context;
    /**
     * Created anew in each onStart and unregistered in onStop, so app content broadcasts are only
     * handled while the fragment is started.
     */
    BroadcastReceiver           broadcastReceiver;
    /**
     * Both views are looked up only in the signed-in branch of onViewCreated; refreshView writes
     * to them, so it must not run before that lookup.
     */
    ListView                    listView;
    TextView                    loyaltyPointsBalance;
    /**
     * Receives the downloaded background image once Picasso finishes loading.
     */
    FrameLayout                 frameLayout;

    // Data Objects
    ArrayList<LoyaltyPointsRewardItem>  rewardItems                     = new ArrayList<LoyaltyPointsRewardItem>();
    /**
     * Replaced with a new adapter on each refreshView; rewardItems is cleared and reused as its
     * backing list.
     */
    LoyaltyRewardItemArrayAdapter       loyaltyRewardItemArrayAdapter   = null;


    // Store the context when attached (API version 23 and above)...
    @Override
    public void onAttach(Context context) {
        // On a host with an activity, this super call also invokes onAttach(Activity), so
        // onAttachToContext can run twice with the same object; it only assigns the field, so the
        // repeat changes nothing.
        super.onAttach(context);
        Log.i("INFO" , "Inside LoyaltyPointsFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    // Store the context when attached (API versions below 23)...
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        Log.i("INFO" , "Inside LoyaltyPointsFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }


    private void onAttachToContext(Context context) {
        this.context = context;
    }


    @Override
    public void onStart() {

        Log.i("INFO" , "Inside LoyaltyPointsFragment onStart...");

        super.onStart();

        // Create a broadcast receiver to handle "WEB_SERVICE_APP_CONTENT_RECEIVED" events.
        IntentFilter appContentReceivedIntentFilter = new IntentFilter();
        // Only this action passes the filter; onReceive narrows further by the SOURCE extra.
        appContentReceivedIntentFilter.addAction("com.syvator.SyvaTor.WEB_SERVICE_APP_CONTENT_RECEIVED");
        broadcastReceiver = new LoyaltyPointsFragmentReceiver(this);
        // Registration goes through the activity, not the stored context, and must be matched by
        // the unregister in onStop.
        getActivity().registerReceiver(broadcastReceiver, appContentReceivedIntentFilter);
    }


    @Override
    public void onStop() {

        Log.i("INFO" , "Inside LoyaltyPointsFragment onStop...");

        super.onStop();
        // Unregisters the same receiver instance that onStart created; unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered, so the two calls must
        // stay paired.
        getActivity().unregisterReceiver(broadcastReceiver);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.i("INFO" , "Inside LoyaltyPointsFragment onCreate...");

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO" , "Inside LoyaltyPointsFragment onCreateView...");
        // The layout is inflated even for a signed-out user; onViewCreated then decides whether to
        // fill it or switch to the login screen.
        return inflater.inflate(R.layout.fragment_loyalty_points, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Stays false for a signed-out user, which skips all view setup below.
        boolean fControl = false;

        Log.i("INFO" , "Inside LoyaltyPointsFragment onViewCreated...");

        // Are we currently logged in?
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // A missing flag reads as false, so a first run counts as signed out.
        boolean fUserLoggedIn = sharedPreferences.getBoolean("com.syvator.SyvaTor.KEY_USER_LOGGED_IN", false);

        // Requires an argument bundle holding these keys; getArguments() returns null when no
        // bundle was set, and these calls would then throw NullPointerException.
        String sFragmentId = getArguments().getString("FRAGMENT_ID");
        String sMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
        boolean fIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

        // If not, make the user log in before accessing their Loyalty Points.
        if (!fUserLoggedIn) {

            // Need to login
            HashMap<String, String> connectionInfo = new HashMap<String, String>();
            // These values let the login flow bring the user back to this same screen with the
            // same title and back button; the back button flag is stored as "Y" or "N" because the
            // map holds only strings.
            connectionInfo.put("com.syvator.SyvaTor.KEY_PRE_LOGIN_FRAGMENT_ID", sFragmentId);
            connectionInfo.put("com.syvator.SyvaTor.KEY_PRE_LOGIN_MENU_ITEM_TITLE", sMenuItemTitle);
            connectionInfo.put("com.syvator.SyvaTor.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (fIncludeBackButton) ? "Y" : "N");
            connectionInfo.put("com.syvator.SyvaTor.KEY_ACCOUNT_OVERVIEW_TITLE", AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_YOUR_POINTS_BALANCE"));
            connectionInfo.put("com.syvator.SyvaTor.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_LOYALTY_POINTS"));
            connectionInfo.put("com.syvator.SyvaTor.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_ACCOUNT_SIGN_UP"));
            connectionInfo.put("com.syvator.SyvaTor.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_BALANCE"));
            connectionInfo.put("com.syvator.SyvaTor.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_LOYALTY_POINTS"));
            ((TabsActivity)getActivity()).displayFragment("AccountOverview", "Welcome", fIncludeBackButton, connectionInfo);
            fControl = false;
        }
        else {
            fControl = true;
        }

        if (fControl) {

            // Use Picasso to download the image from the URL and set it as the background image (with optional blur).
            final String backgroundImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageUrl", null);
            // This ImageView is never added to the layout; it only gives Picasso a target, and its
            // drawable is copied to the frame background on success.
            final ImageView backgroundImage = new ImageView(view.getContext());
            frameLayout = (FrameLayout)view.findViewById(R.id.fragment_loyalty_points_container);
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {

                // Set the background image in the frameLayout...
                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                    String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    // Blurs when the style value is empty or "Y"; any other value, such as "N",
                    // uses the image as downloaded.
                    if ((viewBackgroundImageBlur.isEmpty()) || ((!viewBackgroundImageBlur.isEmpty()) && (viewBackgroundImageBlur.equals("Y")))) {

                        // NOTE: Blurring image can cause an out of memory error, so we handle it here...
                        try {

                            // The cast expects the drawable Picasso placed in the target to be a
                            // BitmapDrawable.
                            Bitmap originalBitmap = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();

                            // Scale original image down to 1/4 size...
                            double originalWidthForShrink = originalBitmap.getWidth() * 0.25d;
                            int intOriginalWidthForShrink = (int) originalWidthForShrink;
                            double originalHeightForShrink = originalBitmap.getHeight() * 0.25d;
                            int intOriginalHeightForShrink = (int) originalHeightForShrink;
                            // The int casts truncate: a 1080 by 1920 image becomes 270 by 480, and
                            // the blur then runs on one sixteenth of the pixels; a width of 1001
                            // becomes 250.
                            Bitmap shrinkedBitmap = Bitmap.createScaledBitmap(originalBitmap, intOriginalWidthForShrink, intOriginalHeightForShrink, false);

                            // Blur the smaller image and then upscale the blurred image to full size...
                            Bitmap blurredShrinkedBitmap = AppManager.getInstance().blurImage(shrinkedBitmap);
                            double shrinkedBitmapWidth = blurredShrinkedBitmap.getWidth() * 4.0d;
                            int intShrinkedBitmapWidth = (int) shrinkedBitmapWidth;
                            double shrinkedBitmapHeight = blurredShrinkedBitmap.getHeight() * 4.0d;
                            int intShrinkedBitmapHeight = (int) shrinkedBitmapHeight;
                            // Scaling by 4 restores the size only when both sides divided evenly:
                            // 270 by 480 returns to 1080 by 1920, but a width of 1001 comes back
                            // as 1000. The false filter flag means no bilinear filtering in either
                            // scaling step.
                            Bitmap blurredOriginalBitmap = Bitmap.createScaledBitmap(blurredShrinkedBitmap, intShrinkedBitmapWidth, intShrinkedBitmapHeight, false);

                            // Set the blurred, up-scaled image in the image view...
                            backgroundImage.setImageBitmap(blurredOriginalBitmap);

                            // Set the image view as the background image for the frameLayout...
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                        catch (OutOfMemoryError ooe) {

                            // An OutOfMemoryError thrown before setImageBitmap leaves the original
                            // downloaded drawable in the ImageView, so the fallback below still
                            // has an image to use.
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + ooe.getMessage() + "]");

                            // Just show the original image in the background...
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                    }
                    else {

                        // Set the downloaded image as the background image for the frameLayout...
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }
                }

                // Don't change anything if we could not load the image...
                @Override
                public void onError() {
                    // On failure the frame keeps whatever background the layout gave it.
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });


            RelativeLayout virtualCardContainer = (RelativeLayout)view.findViewById(R.id.loyalty_points_container);

            // See if we are customizing the virtual card background color of not...
            String sVirtualCardGradientTopColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("virtualCardGradientTopColor");
            String sVirtualCardGradientBottomColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("virtualCardGradientBottomColor");
            // Both colors must be non-empty and contain "rgb", so a value written as rgb(...)
            // passes while a hex value such as #FF0000 fails the test and the layout's own card
            // background stays.
            if ((sVirtualCardGradientTopColor.isEmpty() == false) && (sVirtualCardGradientTopColor.indexOf("rgb") >= 0) && (sVirtualCardGradientBottomColor.isEmpty() == false) && (sVirtualCardGradientBottomColor.indexOf("rgb") >= 0)) {

                // Set the gradient colors (top to bottom) for the virtual card container...
                int[] colors = {AppManager.getInstance().getColorWithRGB(sVirtualCardGradientTopColor), AppManager.getInstance().getColorWithRGB(sVirtualCardGradientBottomColor)};
                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                // The corner radius is 8 passed through getPixelValueFromDpValue; TOP_BOTTOM puts
                // the first color at the top edge.
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                virtualCardContainer.setBackground(gradientDrawable);
            }

            // Configure objects and data elements and then assign them to the views...
            loyaltyPointsBalance = (TextView)view.findViewById(R.id.text_loyalty_points_balance);
            listView = (ListView)view.findViewById(R.id.listview_loyalty_points_rewards);

            // Must follow the two lookups above because refreshView writes to both views.
            refreshView();

            // Apply custom animations to top and left for the chart and list...
            Animation slideTopFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
            Animation slideLeftFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
            RelativeLayout loyaltyPointsChartContainer = (RelativeLayout)view.findViewById(R.id.loyalty_points_reward_chart_container);
            virtualCardContainer.startAnimation(slideTopFadeInAnimation);
            loyaltyPointsChartContainer.startAnimation(slideLeftFadeInAnimation);


            // Set the titles and fonts..
            TextView loyaltyPointsTitle = (TextView)view.findViewById(R.id.text_loyalty_points_title);
            TextView loyaltyPointsChartTitle = (TextView)view.findViewById(R.id.loyalty_points_reward_chart_title);
            loyaltyPointsTitle.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_LOYALTY_POINTS_FRAGMENT_TITLE"));
            loyaltyPointsChartTitle.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_LOYALTY_POINTS_FRAGMENT_CHART_TITLE"));
            AppManager.getInstance().configureHeaderFont(context, loyaltyPointsTitle);
            AppManager.getInstance().configureHeaderFont(context, loyaltyPointsChartTitle);
        }
    }


    @Override
    public void onDetach() {
        Log.i("INFO", "Inside LoyaltyPointsFragment onDetach...");
        super.onDetach();
        // Any later callback that reads context sees null after this point.
        context = null;
    }


    // Fragment Receiver to detect an "App Content Updated" event...
    public class LoyaltyPointsFragmentReceiver extends BroadcastReceiver {

        /**
         * Refers to the same fragment as LoyaltyPointsFragment.this, since onStart creates this
         * inner receiver with this.
         */
        private LoyaltyPointsFragment fragment = null;

        public LoyaltyPointsFragmentReceiver(LoyaltyPointsFragment fragment){
            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.i("", "LoyaltyPointsFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            // Only content delivered with the balance-refresh source redraws the screen; other
            // SOURCE values are ignored here.
            if(intent.getAction().equals("com.syvator.SyvaTor.WEB_SERVICE_APP_CONTENT_RECEIVED")) {

                // The intent must carry extras with a SOURCE string; without it the equals call
                // below throws NullPointerException.
                String sSource = intent.getExtras().getString("com.syvator.SyvaTor.SOURCE");
                if (sSource.equals("com.syvator.SyvaTor.SOURCE_UPDATED_LOYALTY_POINTS_BALANCE_REFRESH")) {

                    // Refresh the Loyalty Points balance and Rewards list...
                    if (LoyaltyPointsFragment.this.getActivity() != null) {
                        (LoyaltyPointsFragment.this.getActivity()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.i("INFO", "Execute on Main UI Thread");
                                fragment.refreshView();
                            }
                        });
                    }
                    else {
                        fragment.refreshView();
                    }
                }
            }
        }
    }


    /**
     * Rebuilds the balance text and reward list from AppManager's appContent, so it shows whatever
     * content was stored there most recently; the receiver calls it again after each balance
     * refresh.
     */
    private void refreshView() {

        Log.i("INFO" , "Refresh View...");

        // Update the Loyalty Points Balance View...
        String sLoyaltyPointsBalance = AppManager.getInstance().appContent.optJSONObject("loyaltypoints").optString("balance");
        loyaltyPointsBalance.setText(sLoyaltyPointsBalance);

        // Update the Rewards list...
        rewardItems.clear();
        JSONArray jsonArrayRewards = AppManager.getInstance().appContent.optJSONObject("loyaltypoints").optJSONArray("rewards");
        for (int idx=0; idx<jsonArrayRewards.length(); idx++) {
            JSONObject jsonObjectReward = jsonArrayRewards.optJSONObject(idx);
            // Each field is copied as a string, and missing keys become "". For an entry with
            // rewardId "7", pointsRequired 100 and balanceReward "Y", the item holds "7", "100"
            // and "Y", because optString turns numbers into their text form.
            LoyaltyPointsRewardItem rewardItem = new LoyaltyPointsRewardItem(jsonObjectReward.optString("rewardId"), jsonObjectReward.optString("pointsRequired"), jsonObjectReward.optString("balanceReward"), jsonObjectReward.optString("balanceCreditAmount"), jsonObjectReward.optString("title"), jsonObjectReward.optString("imageUrl"));
            rewardItems.add(rewardItem);
        }
        // A new adapter is created on each refresh, backed by the same rewardItems list.
        loyaltyRewardItemArrayAdapter = new LoyaltyRewardItemArrayAdapter(context, R.layout.list_row_loyalty_points_reward_item, rewardItems);
        listView.setAdapter(loyaltyRewardItemArrayAdapter);
        loyaltyRewardItemArrayAdapter.notifyDataSetChanged();
    }


    /**
     * Holds one reward as read in refreshView; every field is the raw JSON string. pointsRequired
     * is parsed only when a row is drawn, and balanceReward is only compared with "Y".
     */
    public class LoyaltyPointsRewardItem {


        private String rewardItemId;
        private String pointsRequired;
        /**
         * "Y" marks a reward that adds balanceCreditAmount to the account balance; any other value
         * gets the item wording in the alerts.
         */
        private String balanceReward;
        private String balanceCreditAmount;
        private String title;
        private String imageUrl;

        public String getRewardItemId() { return rewardItemId; }
        public String getPointsRequired() { return pointsRequired; }
        public String getBalanceReward() { return balanceReward; }
        public String getBalanceCreditAmount() { return balanceCreditAmount; }
        public String getTitle() { return title; }
        public String getImageUrl() { return imageUrl; }

        public LoyaltyPointsRewardItem(String sRewardItemId, String sPointsRequired, String sBalanceReward, String sBalanceCreditAmount, String sTitle, String sImageUrl) {

            rewardItemId = sRewardItemId;
            pointsRequired = sPointsRequired;
            balanceReward = sBalanceReward;
            balanceCreditAmount = sBalanceCreditAmount;
            title = sTitle;
            imageUrl = sImageUrl;
        }
    }


    /**
     * Called from a row's redeem button only when the balance covers the reward; the four values
     * are final so the YES handler can pass them on unchanged.
     */
    private void displayRedeemConfirmAlert(final String sRewardItemId, final String sRewardItemTitle, final String sBalanceReward, final String sBalanceCreditAmount) {

        Log.i("INFO", "Display Redeem Confirm Alert... Reward ID [" + sRewardItemId + "], Title [" + sRewardItemTitle + "], Balance Reward [" + sBalanceReward + "], Credit Amount [" + sBalanceCreditAmount + "]");

        // Display an alert that gives the user a chance to confirm redemption of the reward...
        String sCurrencySymbol = AppManager.getInstance().getCurrencySymbol();
        String sTitle       = AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_LOYALTY_POINTS_FRAGMENT_READY_TO_REDEEM");
        String sBalanceMessage1 = AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_LOYALTY_POINTS_FRAGMENT_REDEEM_BALANCE_MESSAGE_1");
        String sBalanceMessage2 = AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_LOYALTY_POINTS_FRAGMENT_REDEEM_BALANCE_MESSAGE_2");
        // For a balance reward the message is message 1 + currency symbol + amount + message 2, so
        // with symbol "$" and amount "5" the middle reads "$5"; any other reward gets the fixed
        // text with its title in quotes.
        String sMessage     = (sBalanceReward.equals("Y") ? sBalanceMessage1 + sCurrencySymbol + sBalanceCreditAmount  + sBalanceMessage2 : "Please hand your phone to an employee when you are ready to redeem your \"" + sRewardItemTitle + "\".");

        // Built with the stored context, so it expects the fragment to still be attached when the
        // button is pressed.
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setTitle(sTitle);
        dialog.setMessage(sMessage);

        // Button #1 = NO
        String buttonText = AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_NO");
        // NO only closes the dialog; no request is sent.
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, buttonText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Button #2 = YES
        String yesButtonText = AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_YES");
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, yesButtonText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // The request starts after dismissal and runs asynchronously; its result arrives
                // later through the Volley listeners in redeemLoyaltyPointsReward.
                dialog.dismiss();

                // Redeem the reward!
                redeemLoyaltyPointsReward(sRewardItemId, sRewardItemTitle, sBalanceReward, sBalanceCreditAmount);
            }
        });

        dialog.show();
    }

    /**
     * Shows a server or network error message; both Volley listeners call it, possibly after the
     * user has left the screen.
     */
    private void displayRedeemRewardErrorAlert(String sErrorMessage) {

        Log.i("INFO", "Display Redeem Reward Error Alert [" + sErrorMessage + "]");

        // Volley delivers responses asynchronously, so the fragment may already be detached by
        // now. The fallback order is the stored context, then the activity; with neither, no alert
        // is shown.
        Context cInstance = context;
        if (context == null) {
            if (getActivity() == null) {
                cInstance = AppManager.getInstance();
            }
            else {
                cInstance = getActivity();
            }
        }

        // AlertDialog needs an Activity context to show its window; this check also rejects a null
        // cInstance, since instanceof is false for null.
        if (!(cInstance instanceof Activity)) {
            Log.i("INFO", "No activity available to display the Redeem Reward Error Alert...");
            return;
        }

        AlertDialog dialog = new AlertDialog.Builder(cInstance).create();
        dialog.setTitle("Error");
        dialog.setMessage(sErrorMessage);

        // Button #1 = OK
        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Runs only after the server reported no error. It requests fresh content first, then
     * congratulates the user, and it returns without any dialog when the fragment has no activity.
     */
    private void processSuccessfulRedemption(String sRewardItemTitle, String sBalanceReward, String sBalanceCreditAmount) {

        Log.i("INFO", "Process Successful Redemption... Reward Item Title [" + sRewardItemTitle + "]");

        // Refresh the App Content and thereby our Reward Items and Balance...
        BaseActivity baseActivity = (BaseActivity)getActivity();
        if (baseActivity == null) {
            Log.i("INFO", "No activity available after redemption...");
            return;
        }
        // The refreshed content comes back later as a broadcast with this source, and the receiver
        // then redraws the balance and list. This cast throws if the activity is not a
        // BaseActivity.
        baseActivity.getAppContent("com.syvator.SyvaTor.SOURCE_UPDATED_LOYALTY_POINTS_BALANCE_REFRESH");

        // Display an alert indicating that the reward has been redeemed...

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // The default "" selects the plain congratulations title below.
        String sUserFirstName = sharedPreferences.getString("com.syvator.SyvaTor.KEY_USER_FIRST_NAME", "");

        // An empty name gives the plain title; a stored name gives the comma string followed by
        // the name and "!".
        String sTitle = ((sUserFirstName.isEmpty()) ? AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_CONGRATULATIONS") : AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_CONGRATULATIONS_COMMA") + sUserFirstName + "!");
        String sCurrencySymbol = AppManager.getInstance().getCurrencySymbol();
        // appContent must hold an app object; only the code "it" picks the Italian credit text,
        // and every other code, including an empty one, gets the English text.
        String sLanguageCode = AppManager.getInstance().appContent.optJSONObject("app").optString("languageCode");

        String sEnglishBalanceCreditMessage = "You just added " + sCurrencySymbol + sBalanceCreditAmount + " to your account balance (wallet). Enjoy!";
        String sItalianBalanceCreditMessage = "Hai appena aggiunto " + sCurrencySymbol + sBalanceCreditAmount + " al saldo del tuo account (Prepagato). Divertiti!";
        String sBalanceCreditMessage = (sLanguageCode.equals("it") ? sItalianBalanceCreditMessage : sEnglishBalanceCreditMessage);
        // A balance reward uses the credit text, so symbol "$" and amount "5" give "You just added
        // $5 ..."; other rewards get the English text naming the reward title.
        String sMessage = (sBalanceReward.equals("Y") ? sBalanceCreditMessage : "You just redeemed your " + sRewardItemTitle + ". Enjoy!");

        AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setTitle(sTitle);
        dialog.setMessage(sMessage);

        // Button #1 = OK
        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Sends the redemption as a GET request through AppManager's shared Volley queue and returns
     * at once; Volley then calls one of the two listeners below on the main thread.
     */
    private void redeemLoyaltyPointsReward(final String sRewardItemId, final String sRewardItemTitle, final String sBalanceReward, final String sBalanceCreditAmount) {

        Log.i("INFO", "Redeem Loyalty Points Reward... Reward ID [" + sRewardItemId + "], Title [" + sRewardItemTitle + "]");

        // Get the environment details for the redeemLoyaltyPointsReward web service...
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Missing preferences become "", which Uri.encode leaves empty, so the query then carries
        // an empty email or location value.
        String sEmail               = sharedPreferences.getString("com.syvator.SyvaTor.KEY_USER_EMAIL_ADDRESS", "");
        String sCurrentLocationId   = sharedPreferences.getString("com.syvator.SyvaTor.KEY_LOCATION_ID", "");

        // Query parameter values are URL-encoded...
        String url = "https://www.loyalty-service.example/ws/mobile/redeemloyaltypointsreward.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + Uri.encode(sCurrentLocationId) + "&email=" + Uri.encode(sEmail) + "&rewardid=" + Uri.encode(sRewardItemId);

        // Setup the request to be sent to the web service...
        Response.Listener<JSONObject> jsonObjectListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Redeem Loyalty Points Reward) = [" + response.toString() + "]");

                // Did a system error occur?
                try {
                    // getBoolean throws JSONException when the error field is missing or cannot be
                    // read as a boolean, and the catch below turns that into the generic message.
                    Boolean fError = response.getBoolean("error");
                    if (fError) {

                        // A system error occurred...
                        String sErrorMessage = response.getString("errorMessage");
                        // Shows the server's own errorMessage; if that field is missing, getString
                        // throws and the generic message is shown instead.
                        displayRedeemRewardErrorAlert(sErrorMessage);
                    } else {

                        // Redeem Reward was successful!
                        processSuccessfulRedemption(sRewardItemTitle, sBalanceReward, sBalanceCreditAmount);
                    }
                } catch (JSONException jsonException) {
                    Log.e("ERROR", "Exception Occurred... Message [" + jsonException.getMessage() + "]");
                    displayRedeemRewardErrorAlert("An unexpected error occurred while trying to redeem your reward. Please try again or contact support if the error continues.");
                }
            }
        };

        // Runs for failures Volley detects itself, such as a timeout, no connection or a
        // non-success HTTP status; the user sees only the generic message.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

                Log.i("INFO", "Error in Web Service Response (Redeem Loyalty Points Reward)... Error Message [" + volleyError.getMessage() + "]");
                displayRedeemRewardErrorAlert("An unexpected error occurred while trying to redeem your reward. Please try again or contact support if the error continues.");
            }
        };


        // Invoke the web service...
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(url, null, jsonObjectListener, errorListener) {

            // Adds the access token header to this request; the token is read when Volley sends
            // the request rather than when the request is built.
            @Override
            public Map<String, String>  getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        // With caching off, Volley never answers this redemption from a stored response.
        jsObjRequest.setShouldCache(false);
        // Adding the request to the queue sends it; the work runs on Volley's worker threads.
        AppManager.getInstance().httpRequestQueue.add(jsObjRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }


    /**
     * Binds each reward to a row with an image, title, points and redeem button; as an inner class
     * it uses the outer fragment's getActivity and dialog methods.
     */
    public class LoyaltyRewardItemArrayAdapter extends ArrayAdapter<LoyaltyPointsRewardItem> {

        /**
         * The context passed in from refreshView; it is null if refreshView ran while the fragment
         * was detached, which the fallback in getView covers.
         */
        private final Context context;
        private final List<LoyaltyPointsRewardItem> values;
        private final int resourceId;


        public LoyaltyRewardItemArrayAdapter(Context context, int resourceId, List<LoyaltyPointsRewardItem> values) {

            // Passing values to super lets ArrayAdapter take the row count from the same list
            // getView indexes.
            super(context, resourceId, values);
            this.context    = context;
            this.resourceId = resourceId;
            this.values     = values;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Same fallback order as displayRedeemRewardErrorAlert: stored context, then activity,
            // then AppManager, which is used here only to get the layout inflater.
            Context cInstance = context;
            if (context == null) {
                if (getActivity() == null) {
                    cInstance = AppManager.getInstance();
                }
                else {
                    cInstance = getActivity();
                }
            }

            LayoutInflater inflater = (LayoutInflater)cInstance.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call and convertView is not used, so each row's views
            // and listeners are set up afresh.
            View rowView = inflater.inflate(resourceId, parent, false);


            // Get the reward item and populate the views...
            LoyaltyPointsRewardItem rewardItem = values.get(position);
            final String sRewardItemId = rewardItem.getRewardItemId();
            final String sRewardItemPointsRequired = rewardItem.getPointsRequired();
            final String sBalanceReward = rewardItem.getBalanceReward();
            final String sBalanceCreditAmount = rewardItem.getBalanceCreditAmount();
            final String sRewardItemTitle = rewardItem.getTitle();
            String sRewardItemImageUrl = rewardItem.getImageUrl();

            // Load the image URL for the reward into the image view...
            final ImageView rewardItemImageView = (ImageView)rowView.findViewById(R.id.img_loyalty_points_reward_item_icon);
            rewardItemImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Rounds the reward image's corners by 5 dp without making it oval; CENTER_CROP set
            // above makes the image fill the view.
            Transformation transformation = new RoundedTransformationBuilder()
                    .cornerRadiusDp(5)
                    .oval(false)
                    .build();
            // Picasso loads the image asynchronously and sets it on the view when done.
            Picasso.with(context).load(sRewardItemImageUrl).transform(transformation).into(rewardItemImageView);

            TextView itemTitle = (TextView)rowView.findViewById(R.id.text_loyalty_points_reward_item_title);
            itemTitle.setText(sRewardItemTitle);

            TextView itemPointsRequired = (TextView)rowView.findViewById(R.id.text_loyalty_points_reward_item_points_required);
            // The points text is the required value, a space and the localized word, for example
            // "100 " followed by that word.
            itemPointsRequired.setText(sRewardItemPointsRequired + " " + AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_LOYALTY_POINTS_FRAGMENT_POINTS"));

            // Determine if we can redeem this reward...
            final String sLoyaltyPointsBalance = AppManager.getInstance().appContent.optJSONObject("loyaltypoints").optString("balance");
            // Both strings must parse as whole numbers. With balance "120" and required "100" the
            // row is redeemable; with balance "80" it is not. The result is final so the click
            // handler uses the value from bind time.
            final boolean fCanRedeem = (Integer.valueOf(sLoyaltyPointsBalance) >= Integer.valueOf(sRewardItemPointsRequired));

            Drawable buttonDrawable = null;
            // getDrawable(int, Theme) exists from Lollipop on; earlier versions use the older
            // single-argument call.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                buttonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
            }
            else {
                buttonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
            }

            // The disabled look set above stays unless the balance covers the reward.
            if (fCanRedeem == true) {

                // Redeem button will be enabled...
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    buttonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_dialog_yes);
                }
                else {
                    buttonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_dialog_yes, null);
                }

                // See if we are customizing the button color or not...
                String sLoyaltyPointsRedeemButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("loyaltyPointsRedeemButtonColor");
                // Same "rgb" test as the card gradient; when it passes, a flat rounded shape in
                // that color replaces button_dialog_yes.
                if ((sLoyaltyPointsRedeemButtonColor.isEmpty() == false) && (sLoyaltyPointsRedeemButtonColor.indexOf("rgb") >= 0)) {

                    // Set the custom color for the redeem button shape drawable (rounded corners)...
                    int customColor = AppManager.getInstance().getColorWithRGB(sLoyaltyPointsRedeemButtonColor);
                    GradientDrawable buttonShapeDrawable = new GradientDrawable();
                    buttonShapeDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                    buttonShapeDrawable.setShape(GradientDrawable.RECTANGLE);
                    buttonShapeDrawable.setColor(customColor);
                    buttonDrawable = buttonShapeDrawable;
                }
            }

            Button buttonRedeem = (Button) rowView.findViewById(R.id.button_loyalty_points_reward_redeem);
            buttonRedeem.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_LOYALTY_POINTS_FRAGMENT_BUTTON_REDEEM"));
            // The button is only restyled, never disabled, so a click reaches the handler below in
            // both states.
            buttonRedeem.setBackground(buttonDrawable);

            // See if we are customizing the button font...
            String redeemLoyaltyPointsButtonFont = AppManager.getInstance().appContent.optJSONObject("styles").optString("redeemLoyaltyPointsButtonFont");
            if (redeemLoyaltyPointsButtonFont.isEmpty() == false) {
                // A null file name means no matching font, and the default typeface stays.
                String fontFileName = AppManager.getInstance().getFontFileName(redeemLoyaltyPointsButtonFont);
                if (fontFileName != null) {
                    // Loaded from the fonts folder in the assets of the adapter's context.
                    Typeface font = Typeface.createFromAsset(context.getAssets(),"fonts/" + fontFileName);
                    buttonRedeem.setTypeface(font);
                }
            }

            buttonRedeem.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {

                    Log.i("INFO", "Pressed REDEEM for ID [" + sRewardItemId + "], Title [" + sRewardItemTitle + "]");
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    // Uses the value captured when the row was bound, not a fresh balance read.
                    if (fCanRedeem == true) {

                        // The user has enough points for the selected reward...
                        displayRedeemConfirmAlert(sRewardItemId, sRewardItemTitle, sBalanceReward, sBalanceCreditAmount);
                    }
                    else {

                        // The shortfall for the message: required 100 with balance 80 gives 20,
                        // shown as error message 1 + 20 + error message 2.
                        Integer iPointsNeeded = Integer.valueOf(sRewardItemPointsRequired) - Integer.valueOf(sLoyaltyPointsBalance);
                        String sErrorMessage1 = AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_LOYALTY_POINTS_FRAGMENT_ERROR_MESSAGE_1");
                        String sErrorMessage2 = AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_LOYALTY_POINTS_FRAGMENT_ERROR_MESSAGE_2");
                        AlertDialog dialog = new AlertDialog.Builder(context).create();
                        dialog.setTitle("Oops!");
                        dialog.setMessage(sErrorMessage1 + iPointsNeeded + sErrorMessage2);

                        // Button #1 = OK
                        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        dialog.show();
                    }
                }
            });

            return rowView;
        }
    }
}
