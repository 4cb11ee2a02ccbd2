/*
 * Builds the home dashboard screen from the JSON app content held by the AppManager singleton. It
 * sets a background image that can be blurred, a logo, a welcome line, a two-part summary card and
 * a grid of quick-link images. onAttach stores the context that onViewCreated later uses to build
 * views, load images with Picasso, show dialogs and start animations, and onDetach clears it.
 * onViewCreated reads style and data objects from appContent and user details from shared
 * preferences, and its click listeners ask the hosting TabsActivity to highlight a tab and display
 * another fragment. Menu entries whose quickLink flag is "Y" are copied into MenuItem objects and
 * then laid out two per row.
 */
package com.syvator.SyvaTor.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.syvator.SyvaTor.R;
import com.syvator.SyvaTor.activities.TabsActivity;
import com.syvator.SyvaTor.utilities.AppManager;
import com.syvator.SyvaTor.utilities.Constants;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeDashboardFragment extends Fragment {

    /**
     * Holds the strings copied from one quick-link menu JSON entry; the click listeners use id to
     * highlight a tab, fragmentId to choose the fragment and featureName as its title, and
     * imageUrl is handed to Picasso.
     */
    public class MenuItem {

        private String id;
        private String quickLinkName;
        private String featureName;
        private String imageUrl;
        private String fragmentId;

        public MenuItem(String id, String quickLinkName, String featureName, String imageUrl, String fragmentId) {

            Log.i("INFO", "Creating Menu Item... ID [" + id+ "], Quick Link Name [" + quickLinkName + "], Feature Name [" + featureName + "], Image URL [" + imageUrl + "], Fragment ID [" + fragmentId + "]");

            this.id              = id;
            this.quickLinkName   = quickLinkName;
            this.featureName     = featureName;
            this.imageUrl        = imageUrl;
            this.fragmentId      = fragmentId;
        }

        public String getId() { return id; }

        public String getQuickLinkName() { return quickLinkName; }

        public String getFeatureName() { return featureName; }

        public String getImageUrl() { return imageUrl; }

        public String getFragmentId() { return fragmentId; }

    }

    /**
     * Member Variables
     *
     */
    Context context;
    /**
     * Kept as a field so the Picasso callback, which runs after onViewCreated has returned, can
     * still reach the container whose background it replaces.
     */
    FrameLayout frameLayout;
    /**
     * Rebuilt on every onViewCreated and cleared first, so recreating the view does not add the
     * same entries twice.
     */
    ArrayList<MenuItem> quickLinkMenuItems = new ArrayList<>();

    /**
     * Fragment Lifecycle Methods
     *
     */
    @Override
    public void onAttach(Context context) {

        // Both onAttach overloads feed onAttachToContext, so the context is set whichever variant
        // the platform calls; on platforms where the base onAttach(Context) also calls
        // onAttach(Activity), the same reference is just stored twice.
        super.onAttach(context);

        Log.i("INFO", "Inside HomeDashboardFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    /**
     * Older platforms call only this Activity variant, so it is overridden despite being
     * deprecated and the warning is suppressed.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        Log.i("INFO", "Inside HomeDashboardFragment onAttach(Activity)...");

        onAttachToContext(activity);

    }

    /**
     * The only place that sets the context field, which onViewCreated needs for new views,
     * Picasso, the dialog and the animations.
     */
    private void onAttachToContext(Context context) {

        this.context = context;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside HomeDashboardFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside HomeDashboardFragment onCreateView...");

        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_home_dashboard, container, false);
    }

    /**
     * Reads appContent afresh on every call, so a recreated view reflects the content current at
     * that time.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside HomeDashboardFragment onViewCreated...");

        // Source of the stored user email address and first name read further down.
        SharedPreferences sharedPref = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // Set Background Image
        String backgroundImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageUrl", null);
        // Never added to the hierarchy; it only serves as a Picasso target so its drawable can be
        // copied into the container background.
        final ImageView backgroundImage = new ImageView(view.getContext());
        frameLayout = view.findViewById(R.id.fragment_home_dashboard_container);

        // The load is asynchronous and onSuccess runs later; onError only logs, so on failure the
        // container keeps the background its layout defines.
        Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {

            @Override
            public void onSuccess() {

                Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                // optString without a fallback gives "" when the key is missing, which counts as a
                // request to blur.
                String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                // The image is blurred when the setting is empty or exactly "Y"; any other value,
                // such as "N", shows it unblurred.
                if (viewBackgroundImageBlur.isEmpty() || (!viewBackgroundImageBlur.isEmpty() && viewBackgroundImageBlur.equals("Y"))) {

                    // Blur a downscaled copy and scale it back up, falling back to the plain image when memory runs out
                    try {

                        // Reads the bitmap that Picasso placed in the ImageView so it can be
                        // processed.
                        Bitmap original = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();     // Get image from ImageView

                        // The image is shrunk to a quarter, blurred, then scaled up by four; a
                        // 1080x1920 image becomes 270x480 and returns to 1080x1920, while a width
                        // of 1081 truncates to 270 and returns as 1080. Blurring the small copy
                        // handles one sixteenth of the pixels.
                        int newWidth = (int) (original.getWidth() * 0.25);                                  // New size is 25% of original
                        int newHeight = (int) (original.getHeight() * 0.25);

                        // filter is false, so scaling picks the nearest pixel instead of
                        // interpolating.
                        Bitmap resized = Bitmap.createScaledBitmap(original, newWidth, newHeight, false); // resize image
                        Bitmap temp = AppManager.getInstance().blurImage(resized);                          // blur image

                        // The scale-up uses the blurred bitmap's own size, so the result follows
                        // whatever size blurImage returns.
                        newWidth = (int) (temp.getWidth() * 4.0);
                        newHeight = (int) (temp.getHeight() * 4.0);

                        resized = Bitmap.createScaledBitmap(temp, newWidth, newHeight, false);      // resize image back to original

                        // set scaled, blurred image as background
                        backgroundImage.setImageBitmap(resized);
                        // By now the ImageView holds the blurred bitmap, so the container gets the
                        // processed image.
                        frameLayout.setBackground(backgroundImage.getDrawable());

                    } catch (OutOfMemoryError oe) {

                        // The OutOfMemoryError comes from scaling or blurring, before
                        // setImageBitmap, so the ImageView still holds Picasso's unblurred image
                        // and that becomes the background.
                        Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + oe.getMessage() + "]");

                        frameLayout.setBackground(backgroundImage.getDrawable());

                    }

                } else {

                    frameLayout.setBackground(backgroundImage.getDrawable());

                }

            }

            @Override
            public void onError() {
                Log.i("INFO", "Failed to Load Background Image with Picasso...");
            }

        });

        String emailAddress = sharedPref.getString("com.syvator.SyvaTor.KEY_USER_EMAIL_ADDRESS", "");
        // Attaches the stored email, or "" when none is saved, and the device id as custom keys on
        // Crashlytics crash reports.
        FirebaseCrashlytics.getInstance().setCustomKey("emailAddress", emailAddress);
        FirebaseCrashlytics.getInstance().setCustomKey("deviceId", AppManager.getInstance().getStoredDeviceId());

        // Set Image URL (if any)
        String imageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("homeViewImageUrl");

        ImageView imageViewLogo = view.findViewById(R.id.img_home_view_logo);
        imageViewLogo.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // The logo loads only if the URL is non-empty and contains "http" anywhere; otherwise the
        // logo from the layout stays.
        if (!imageUrl.isEmpty() && imageUrl.indexOf("http") >= 0) {

            Log.i("INFO", "Got Home View Image URL [" + imageUrl + "]");
            Picasso.with(view.getContext()).load(imageUrl).into(imageViewLogo);

        }

        // Set Welcome Message
        TextView welcome = view.findViewById(R.id.text_home_welcome);
        String firstName = sharedPref.getString("com.syvator.SyvaTor.KEY_USER_FIRST_NAME", "");
        String welcomeMessage = AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_HOME_DASHBOARD_FRAGMENT_WELCOME");

        // With a localized message W and no stored first name the text is "W!"; with first name F
        // it is "W, F!".
        welcome.setText((firstName.isEmpty()) ? welcomeMessage + "!" : welcomeMessage + ", " + firstName + "!");

        // Set Welcome Message Color
        String welcomeMessageColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("homeWelcomeTextColor");
        // A configured colour is parsed only if it contains "rgb"; anything else, including a
        // missing value, falls back to black.
        welcome.setTextColor((welcomeMessageColor.isEmpty() || welcomeMessageColor.indexOf("rgb") < 0) ? Constants.COLOR_BLACK : AppManager.getInstance().getColorWithRGB(welcomeMessageColor));

        // Set Summary Container Background Color
        String walletBalance = AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_HOME_DASHBOARD_FRAGMENT_WALLET_BALANCE");
        String rewardPoints = AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_HOME_DASHBOARD_FRAGMENT_REWARD_POINTS");

        LinearLayout containerSummary = view.findViewById(R.id.container_summary);
        String containerSummaryColorTop = AppManager.getInstance().appContent.optJSONObject("styles").optString("homeSummaryContainerTopColor");
        String containerSummaryColorBottom = AppManager.getInstance().appContent.optJSONObject("styles").optString("homeSummaryContainerBottomColor");

        // The gradient is applied only when both the top and bottom colours contain "rgb";
        // otherwise the layout's own background remains.
        if (!containerSummaryColorTop.isEmpty() && containerSummaryColorTop.indexOf("rgb") >= 0 && !containerSummaryColorBottom.isEmpty() && containerSummaryColorBottom.indexOf("rgb") >= 0) {

            GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { AppManager.getInstance().getColorWithRGB(containerSummaryColorTop), AppManager.getInstance().getColorWithRGB(containerSummaryColorBottom) });
            // An 8dp corner radius is converted to pixels for the current screen density.
            gd.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gd.setShape(GradientDrawable.RECTANGLE);
            containerSummary.setBackground(gd);

        }

        // Set Summary Container Separator Color, Left Description Color, Right Description Color
        String containerSummaryLineColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("homeSummaryLineColor");
        String containerSummaryDescriptionColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("homeSummaryDescriptionColor");

        // Missing or non-rgb values fall back to white for the separator and to grey 170,170,170
        // for both descriptions.
        int lineColor        = (containerSummaryLineColor.isEmpty() || containerSummaryLineColor.indexOf("rgb") < 0) ? Constants.COLOR_WHITE : AppManager.getInstance().getColorWithRGB(containerSummaryLineColor);
        int descriptionColor = (containerSummaryDescriptionColor.isEmpty() || containerSummaryDescriptionColor.indexOf("rgb") < 0) ? Color.rgb(170, 170, 170) : AppManager.getInstance().getColorWithRGB(containerSummaryDescriptionColor);

        view.findViewById(R.id.container_summary_separator).setBackgroundColor(lineColor);

        // Set Summary Container Left (Total, Description)
        final String summaryLeftId = (!AppManager.getInstance().appContent.optJSONObject("styles").optString("homeSummaryLeftMenuId").isEmpty() ? AppManager.getInstance().appContent.optJSONObject("styles").optString("homeSummaryLeftMenuId") : "balance");

        // For "carwashmemberclub" the left total shows subscription status;
        // settings.activeSubscription "N" shows "None", and any other value, including a missing
        // one (""), shows "Active".
        if (summaryLeftId.equals("carwashmemberclub")) {

            // ------------
            // Subscription
            // ------------
            String activeSubscription = AppManager.getInstance().appContent.optJSONObject("settings").optString("activeSubscription");
            activeSubscription = (activeSubscription.equals("N") ? "None" : "Active");

            TextView total = view.findViewById(R.id.text_summary_left_total);
            total.setText(activeSubscription);

        } else {

            // -------
            // Balance
            // -------
            String balance = AppManager.getInstance().getCurrencySymbol() + AppManager.getInstance().appContent.optJSONObject("balance").optString("balanceAmount");

            TextView total = view.findViewById(R.id.text_summary_left_total);
            total.setText(balance);

        }

        String summaryLeftDescription = AppManager.getInstance().appContent.optJSONObject("styles").optString("homeSummaryLeftDescription");
        // Falls back to the localized wallet-balance string when no description is configured.
        summaryLeftDescription = (!summaryLeftDescription.isEmpty() ? summaryLeftDescription : walletBalance);

        TextView description = view.findViewById(R.id.text_summary_left_description);
        description.setText(summaryLeftDescription);
        description.setTextColor(descriptionColor);

        LinearLayout containerSummaryLeft = view.findViewById(R.id.container_summary_left);
        // The listener re-reads the fragment id and title from styles at click time, defaulting to
        // "Balance" for both.
        containerSummaryLeft.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Log.i("INFO", "Clicked Summary Left");

                v.playSoundEffect(SoundEffectConstants.CLICK);

                String fragmentId = (!AppManager.getInstance().appContent.optJSONObject("styles").optString("homeSummaryLeftFragmentId").isEmpty() ? AppManager.getInstance().appContent.optJSONObject("styles").optString("homeSummaryLeftFragmentId") : "Balance");
                String menuTitle  = (!AppManager.getInstance().appContent.optJSONObject("styles").optString("homeSummaryLeftMenuTitle").isEmpty() ? AppManager.getInstance().appContent.optJSONObject("styles").optString("homeSummaryLeftMenuTitle") : "Balance");

                ((TabsActivity)getActivity()).highlightSelectedTab(summaryLeftId);
                ((TabsActivity)getActivity()).displayFragment(fragmentId, menuTitle, false, null);

            }

        });

        // Set Summary Container Right (Total, Description)
        String summaryRightId = (!AppManager.getInstance().appContent.optJSONObject("styles").optString("homeSummaryRightMenuId").isEmpty() ? AppManager.getInstance().appContent.optJSONObject("styles").optString("homeSummaryRightMenuId") : "loyaltypoints");

        // The right total starts as the loyalty points balance; "referralcode" replaces it with
        // the referral count and "messages" with the number of push notification history entries,
        // 0 when that history is null.
        String loyaltyPointsTotal = AppManager.getInstance().appContent.optJSONObject("loyaltypoints").optString("balance");

        if (summaryRightId.equals("referralcode")) {

            String referralCountTotal = AppManager.getInstance().appContent.optJSONObject("referralcode").optString("referralCount");
            loyaltyPointsTotal = referralCountTotal;

        } else if (summaryRightId.equals("messages")) {

            int messageCount = (null == AppManager.getInstance().pushNotificationHistory) ? 0 : AppManager.getInstance().pushNotificationHistory.length();
            loyaltyPointsTotal = String.valueOf(messageCount);

        }

        TextView totalRight = view.findViewById(R.id.text_summary_right_total);
        totalRight.setText(loyaltyPointsTotal);

        String summaryRightDescription = AppManager.getInstance().appContent.optJSONObject("styles").optString("homeSummaryRightDescription");
        // Falls back to the localized reward-points string when no description is configured.
        summaryRightDescription = (!summaryRightDescription.isEmpty() ? summaryRightDescription : rewardPoints);

        TextView descriptionRight = view.findViewById(R.id.text_summary_right_description);
        descriptionRight.setText(summaryRightDescription);
        descriptionRight.setTextColor(descriptionColor);

        LinearLayout containerSummaryRight = view.findViewById(R.id.container_summary_right);
        containerSummaryRight.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Log.i("INFO", "Clicked Summary Right");

                v.playSoundEffect(SoundEffectConstants.CLICK);

                // The defaults here are the "LoyaltyPoints" fragment with the title "Loyalty
                // Points"; summaryRightId is captured from the enclosing method for highlighting.
                String fragmentId = (!AppManager.getInstance().appContent.optJSONObject("styles").optString("homeSummaryRightFragmentId").isEmpty() ? AppManager.getInstance().appContent.optJSONObject("styles").optString("homeSummaryRightFragmentId") : "LoyaltyPoints");
                String menuTitle  = (!AppManager.getInstance().appContent.optJSONObject("styles").optString("homeSummaryRightMenuTitle").isEmpty() ? AppManager.getInstance().appContent.optJSONObject("styles").optString("homeSummaryRightMenuTitle") : "Loyalty Points");

                ((TabsActivity)getActivity()).highlightSelectedTab(summaryRightId);
                ((TabsActivity)getActivity()).displayFragment(fragmentId, menuTitle, false, null);

            }

        });

        // Get Quick Link Menu Items
        quickLinkMenuItems.clear();

        // menuItems may be null; the loop condition checks for null on every pass, so a null list
        // produces no quick links.
        JSONArray menuItemList = AppManager.getInstance().menuItems;

        for (int i = 0; (null != menuItemList) && (i < menuItemList.length()); i++) {

            JSONObject menuItem = menuItemList.optJSONObject(i);

            // Only entries whose quickLink is exactly "Y" become quick links, in their original
            // order.
            if (menuItem.optString("quickLink").equals("Y")) {

                MenuItem mi = new MenuItem(menuItem.optString("id"), menuItem.optString("quickLinkName"), menuItem.optString("featureName"), menuItem.optString("quickLinkImageUrl"), menuItem.optString("fragmentId"));
                quickLinkMenuItems.add(mi);

            }

        }

        // Create Quick Links

        // Clear Quick Links First
        final LinearLayout containerQuickLinks = view.findViewById(R.id.container_quick_links);
        // Empties the container so it holds only the rows built below.
        containerQuickLinks.removeAllViews();

        // Each pass builds one row of up to two items, and the body advances i itself for the
        // right item; five items give rows (0,1), (2,3) and (4 plus a spacer).
        for (int i = 0; i < quickLinkMenuItems.size(); i++) {

            final MenuItem menuItemLeft = quickLinkMenuItems.get(i);

            final LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);

            // Each row is separated from the next by an 18dp bottom margin.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            params.setMargins(0, 0, 0, AppManager.getInstance().getPixelValueFromDpValue(18));
            row.setLayoutParams(params);

            // Add Left Column
            ImageView imgLeft = new ImageView(context);
            imgLeft.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Width 0 with weight 1 splits the row between the two columns, leaving out the fixed
            // separator; adjustViewBounds lets the height follow the image's aspect ratio.
            imgLeft.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            imgLeft.setAdjustViewBounds(true);
            Picasso.with(context).load(menuItemLeft.getImageUrl()).into(imgLeft);
            imgLeft.setClickable(true);
            imgLeft.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Log.i("INFO", "Selected Quick Link ID [" + menuItemLeft.getId() + "]");

                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    String quickLinkId  = menuItemLeft.getId();
                    String fragmentId   = menuItemLeft.getFragmentId();
                    String featureName  = menuItemLeft.getFeatureName();

                    // "Contact" is redirected by location group count: 3 groups open
                    // "LocationGroups", while 1 or 0 opens "Locations".
                    if (fragmentId.equals("Contact")) {

                        fragmentId = (AppManager.getInstance().getLocationGroupCount() > 1 ? "LocationGroups" : "Locations");

                    }

                    ((TabsActivity)getActivity()).highlightSelectedTab(quickLinkId);
                    ((TabsActivity)getActivity()).displayFragment(fragmentId, featureName, false, null);

                }

            });

            row.addView(imgLeft);

            // Add Separator
            View separator = new View(context);
            int verticalSpacer = AppManager.getInstance().getPixelValueFromDpValue(18);
            // Weight 0 keeps the gap at a fixed 18dp so it takes none of the space shared by the
            // columns.
            separator.setLayoutParams(new LinearLayout.LayoutParams(verticalSpacer, ViewGroup.LayoutParams.MATCH_PARENT, 0));
            separator.setBackgroundColor(Color.TRANSPARENT);
            row.addView(separator);

            // If there's another menu item to display on the right, create it
            // Otherwise, create a spacer to make things look pretty
            if ((i+1) < quickLinkMenuItems.size()) {

                // Consumes the right item here so that the for loop's own increment moves on to
                // the next pair.
                i++;

                final MenuItem menuItemRight = quickLinkMenuItems.get(i);

                // Add right column
                ImageView imgRight = new ImageView(context);
                imgRight.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imgRight.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                imgRight.setAdjustViewBounds(true);
                Picasso.with(context).load(menuItemRight.getImageUrl()).into(imgRight);
                imgRight.setClickable(true);
                imgRight.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        Log.i("INFO", "Selected Quick Link ID [" + menuItemRight.getId() + "]");

                        v.playSoundEffect(SoundEffectConstants.CLICK);

                        String quickLinkId = menuItemRight.getId();
                        String fragmentId  = menuItemRight.getFragmentId();
                        String featureName = menuItemRight.getFeatureName();

                        // The same "Contact" redirection as in the left column.
                        if (fragmentId.equals("Contact")) {

                            fragmentId = (AppManager.getInstance().getLocationGroupCount() > 1 ? "LocationGroups" : "Locations");

                        }

                        ((TabsActivity)getActivity()).highlightSelectedTab(quickLinkId);
                        ((TabsActivity)getActivity()).displayFragment(fragmentId, featureName, false, null);

                    }

                });

                row.addView(imgRight);

            } else {

                View spacer = new View(context);
                spacer.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                spacer.setBackgroundColor(Color.TRANSPARENT);
                row.addView(spacer);

            }

            containerQuickLinks.addView(row);

        }

        // Check if there's a free reward
        if ("Y".equals(AppManager.getInstance().appContent.optJSONObject("freereward").optString("active"))) {

            // The dialog appears every time the view is created while freereward.active is "Y".
            String rewardTitle = AppManager.getInstance().appContent.optJSONObject("freereward").optString("title");

            // "Loyalty" is used unless a menu entry with fragmentId "Loyalty" exists; the loop
            // does not stop early, so the last such entry's featureName wins.
            String menuTitle = "Loyalty";

            // Look for the menu item value to get the title name
            for (int i = 0; (null != menuItemList) && (i < menuItemList.length()); i++) {

                JSONObject menuItem = menuItemList.optJSONObject(i);

                if (menuItem.optString("fragmentId").equals("Loyalty")) {

                    menuTitle = menuItem.optString("featureName");

                }

            }

            // Built with the stored context, and the message combines the reward title with the
            // menu button name found above.
            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle("Your Free Reward Is Waiting!");
            alertDialog.setMessage("Are you ready to redeem your " + rewardTitle + "?\n\nJust click on the \"" + menuTitle + "\" menu button for your instructions.");
            // The single neutral OK button only dismisses the dialog.
            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();

                }

            });

            alertDialog.show();

        }

        // Show the download credit prompt if needed
        AppManager.getInstance().checkDisplayDownloadCreditPrompt(context);

        // Apply Animation Effects
        Animation fadeInFromTop   = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        // One Animation instance is started on both the welcome text and the summary card, so they
        // slide in from the left together.
        Animation fadeInFromLeft  = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);

        Animation slideUpFromBottom = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        imageViewLogo.startAnimation(fadeInFromTop);

        welcome.startAnimation(fadeInFromLeft);
        containerSummary.startAnimation(fadeInFromLeft);

        // The quick-link container, with all its rows, slides up from the bottom as one block.
        containerQuickLinks.startAnimation(slideUpFromBottom);

        // Override Default Font
        AppManager.getInstance().configureHeaderFont(context, welcome);

    }

    @Override
    public void onDetach() {

        Log.i("INFO", "Inside HomeDashboardFragment onDetach...");

        super.onDetach();

        // Dropping the reference stops the fragment holding its host after detach; anything that
        // reads context from here on gets null.
        context = null;

    }

}
