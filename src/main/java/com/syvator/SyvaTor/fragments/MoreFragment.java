/*
 * Builds the "More" screen: a list of the configured menu entries after the first three, followed
 * by fixed entries such as messages, rating, sharing, contact email and settings. Everything it
 * shows is read from the JSON configuration held by the AppManager singleton, including the
 * background image, its optional blur, the title casing and which fixed entries appear.
 * onViewCreated fills the menuItems field, hands it to MoreMenuItemArrayAdapter, and installs a
 * click listener that reads the same list by position. A click either runs an action (share,
 * browser, email, review prompt) or asks TabsActivity to show the fragment named by the entry's
 * fragmentId.
 */
package com.syvator.SyvaTor.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.syvator.SyvaTor.R;
import com.syvator.SyvaTor.activities.NetworkAppSummaryActivity;
import com.syvator.SyvaTor.activities.TabsActivity;
import com.syvator.SyvaTor.utilities.AppManager;
import com.syvator.SyvaTor.utilities.AppStoreReviewManager;
import com.syvator.SyvaTor.utilities.Constants;
import com.syvator.SyvaTor.utilities.GoogleReviewsManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The context field is set in the onAttach overloads and cleared in onDetach, so it is only usable
 * between attach and detach.
 */
public class MoreFragment extends Fragment {

    /**
     * Used for navigation-bar styling, the adapter, and the review managers and intents created in
     * the click handler.
     */
    Context context;
    /**
     * Kept as a field so the Picasso callback, which runs after onViewCreated returns, can set its
     * background.
     */
    FrameLayout frameLayout;
    /**
     * The adapter and the click listener share this list, so a row position maps directly to the
     * MenuItem at that index.
     */
    ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();

    /**
     * Both onAttach overloads are overridden so the context gets set whichever callback the
     * platform version delivers; each one stores it through onAttachToContext.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside MoreFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside MoreFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    /**
     * Called when the fragment attaches to the context.
     */
    private void onAttachToContext(Context context) {

        // Set the context...
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside MoreFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup parentView, Bundle savedInstanceState) {
        Log.i("INFO", "Inside MoreFragment onCreateView...");
        // attachToRoot is false because the fragment framework adds the returned view to
        // parentView itself.
        return layoutInflater.inflate(R.layout.fragment_more, parentView, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside MoreFragment onViewCreated...");
        try {
            // getJSONObject throws if "styles" is missing, which jumps to the catch at the end and
            // skips the rest of the screen setup. optString with a null fallback passes null to
            // Picasso when no URL is configured.
            String viewBackgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").optString("viewBackgroundImageUrl", null);
            final ImageView backgroundImage = new ImageView(view.getContext());
            // The background is put on this container instead of adding backgroundImage to the
            // layout; the ImageView only serves as a target that Picasso decodes into.
            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_more_container);
            Picasso.with(view.getContext()).load(viewBackgroundImageUrl).into(backgroundImage, new Callback() {
                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + viewBackgroundImageUrl + "]");

                    // An absent key gives an empty string here, so the check below treats a
                    // missing setting the same as "Y".
                    String styleViewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                    // Blur happens when the setting is empty or exactly "Y"; any other value, such
                    // as "N", shows the image unblurred.
                    if (styleViewBackgroundImageBlur.isEmpty() || (!styleViewBackgroundImageBlur.isEmpty() && styleViewBackgroundImageBlur.equals("Y"))) {
                        // Blur the background image for readability...
                        try {
                            // The cast relies on Picasso having put a BitmapDrawable into the
                            // ImageView.
                            Bitmap bitmapImage = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();
                            // Blurring a quarter-size copy cuts the work to about one sixteenth of
                            // the pixels. Example: 1080x1920 becomes 270x480, and multiplying by 4
                            // later restores 1080x1920.
                            int newSizeWidth = (int) (bitmapImage.getWidth() * 0.25);
                            int newSizeHeight = (int) (bitmapImage.getHeight() * 0.25);

                            // First scale down to one-quarter size for performance...
                            Bitmap scaledBitmapImage = Bitmap.createScaledBitmap(bitmapImage, newSizeWidth, newSizeHeight, false);

                            // Now blur the image...
                            Bitmap bluredScaledBitmapImage = AppManager.getInstance().blurImage(scaledBitmapImage);

                            // Now scale back up to original size...
                            newSizeWidth = (int) (bluredScaledBitmapImage.getWidth() * 4.0);
                            // Truncation in the cast can lose a few pixels. A width of 1081
                            // becomes 270 and then 1080, which is harmless because the result is
                            // used as a stretched background.
                            newSizeHeight = (int) (bluredScaledBitmapImage.getHeight() * 4.0);
                            backgroundImage.setImageBitmap(Bitmap.createScaledBitmap(bluredScaledBitmapImage, newSizeWidth, newSizeHeight, false));
                            // The drawable is read back after setImageBitmap so the blurred
                            // bitmap, not the original, becomes the background.
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                        catch (OutOfMemoryError error) {
                            // If memory runs out while scaling or blurring, the unblurred image
                            // Picasso loaded is used as the background instead.
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + error.getMessage() + "]");
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                    } else {
                        // Don't blur the background image...
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }
                }

                @Override
                public void onError() {
                    // On failure the container keeps its layout background; the menu is still
                    // built because this callback is separate from the code below.
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });

            // Load the top title...
            TextView textViewTitle = view.findViewById(R.id.top_toolbar_more_title);
            // The title text comes from the localized string table and is not taken from the
            // configured menu entries.
            textViewTitle.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_MENU_ITEM_MORE"));

            // Set the top navigation bar colors...
            RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.top_toolbar_more);
            // The null last argument is passed as given; the bar and title colours are decided
            // inside AppManager.
            AppManager.getInstance().configureNavigationBarAppearance(context, relativeLayout, textViewTitle, null);

            // Load the menu items...
            ListView listViewMenu = (ListView) view.findViewById(R.id.listview_more);
            // The list is a field that outlives the view, so without clearing it a recreated view
            // would append every entry a second time.
            menuItems.clear();

            JSONArray menuItemsJsonArray = AppManager.getInstance().menuItems;

            // Starts at index 3, so configured entries 0, 1 and 2 are never listed here. With five
            // configured entries, only indices 3 and 4 become candidates.
            for (int i = 3; i < menuItemsJsonArray.length(); i++) {
                JSONObject menuItemJsonObject = menuItemsJsonArray.optJSONObject(i);
                String fragmentId = menuItemJsonObject.optString("fragmentId");

                // Display the Location Groups or Locations fragment instead of the Contact fragment...
                if (fragmentId.equals("Contact")) {
                    // A count above 1 selects the group list. A count of 1 or 0 selects the
                    // single-level Locations fragment.
                    if (AppManager.getInstance().getLocationGroupCount() > 1) {
                        // Multiple location groups...
                        fragmentId = "LocationGroups";
                    }
                    else {
                        // One location group...
                        fragmentId = "Locations";
                    }
                }
                // Use the fragment variant for the configured payment processor...
                if ("Balance".equals(fragmentId) || "GiftCard".equals(fragmentId) || "NayaxMachines".equals(fragmentId)) {
                    // These checks are independent ifs; the single configured processor constant
                    // decides which suffix, if any, is appended. For example "Balance" becomes
                    // "Balance" followed by that processor's suffix, and with none of the four
                    // constants matching the id stays unchanged.
                    if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.STRIPE)
                        fragmentId = fragmentId + "Stripe";
                    if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.REALEX)
                        fragmentId = fragmentId + "Realex";
                    if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.MONERIS)
                        fragmentId = fragmentId + "Moneris";
                    if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.OPENEDGE)
                        fragmentId = fragmentId + "OpenEdge";
                }
                // The class name is built as the app package plus ".fragments." plus the id plus
                // "Fragment", the same convention used to resolve fragments by id.
                String fragmentName = getActivity().getPackageName() + ".fragments." + fragmentId + "Fragment";

                try {
                    // Class.forName is only a presence check: the entry is added only if a
                    // fragment class of that name exists, otherwise the exception branch logs it
                    // and the entry is dropped.
                    Class.forName(fragmentName);

                    // The stored fragmentId is the remapped one, such as "Locations" instead of
                    // "Contact", so a click opens the variant chosen above.
                    menuItems.add(new MenuItem(
                            menuItemJsonObject.optString("id"),
                            menuItemJsonObject.optString("featureName"),
                            fragmentId,
                            menuItemJsonObject.optString("imageUrl")
                    ));
                }
                catch (Exception e) {
                    // Log the missing fragment class and skip the item...
                    Log.e("ERROR", "-----------------------\nMissing Fragment Class [" + fragmentName + "]\n-----------------------");
                }
            }

            // Load the rest of the standard options...

            // all caps menu titles...
            String styleMenuItemTitleAllCaps = AppManager.getInstance().appContent.optJSONObject("styles").optString("menuItemTitleAllCaps");
            // optString never returns null, so the null test always passes and only an exact "Y"
            // enables upper-casing.
            boolean styleMenuItemTitleAllCapsEnabled = (styleMenuItemTitleAllCaps) != null && ("Y".equals(styleMenuItemTitleAllCaps));

            // Usage History
            String menuItemUsageHistoryTitle = AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_MENU_ITEM_USAGE_HISTORY");

            // Messages
            String menuItemMessagesTitle = AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_MENU_ITEM_MESSAGES");

            // Rate this App
            String menuItemRateThisAppTitle = AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_MENU_ITEM_RATE_THIS_APP");

            // Tell a Friend
            String menuItemTellFriendTitle = AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_MENU_ITEM_TELL_FRIEND");

            // Settings
            String menuItemSettingsTitle = AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_MENU_ITEM_SETTINGS");

            // Only the fixed entries built below are upper-cased; titles from the configured
            // entries keep their configured casing.
            if (styleMenuItemTitleAllCapsEnabled) {
                menuItemUsageHistoryTitle = menuItemUsageHistoryTitle.toUpperCase();
                menuItemMessagesTitle = menuItemMessagesTitle.toUpperCase();
                menuItemRateThisAppTitle = menuItemRateThisAppTitle.toUpperCase();
                menuItemTellFriendTitle = menuItemTellFriendTitle.toUpperCase();
                menuItemSettingsTitle = menuItemSettingsTitle.toUpperCase();
            }

            // Car Wash Usage
            String styleIncludeCarWashUsage = AppManager.getInstance().appContent.optJSONObject("styles").optString("includeCarWashUsage");
            // The usage entry appears only for an exact "Y"; an absent key gives an empty string
            // and leaves it out.
            if (styleIncludeCarWashUsage.equals("Y")) {
                // Add the Car Wash Usage menu item
                menuItems.add(new MenuItem("carwashusage", menuItemUsageHistoryTitle, "CarWashUsage", null));
            }

            // Messages
            boolean isDynamicMessagesMenuItem = false;

            // Determine if the messages item is already among the configured menu items...
            for (int i = 0; i < menuItemsJsonArray.length(); i++) {
                // This scan starts at index 0, unlike the list loop above, so a configured
                // "messages" entry at index 0 to 2 also suppresses the fixed one.
                JSONObject menuItemJsonObject = menuItemsJsonArray.optJSONObject(i);

                // Matching is on the "id" field, not on fragmentId.
                if (menuItemJsonObject.optString("id").equals("messages")) {
                    isDynamicMessagesMenuItem = true;
                    break;
                }
            }
            // Adds the fixed Messages entry only when no configured entry already has the id
            // "messages", so it never appears twice.
            if (!isDynamicMessagesMenuItem) {
                menuItems.add(new MenuItem("messages", menuItemMessagesTitle, "Messages", null));
            }

            // Rate This App
            String styleHideRateApp = AppManager.getInstance().appContent.optJSONObject("styles").optString("hideRateApp");
            // The rating entry is hidden only when the value is exactly "Y"; empty or any other
            // value shows it. The rating and sharing entries have a null fragmentId because their
            // clicks run actions instead of opening fragments.
            if (styleHideRateApp.isEmpty() || (!styleHideRateApp.isEmpty() && !styleHideRateApp.equals("Y"))) {
                menuItems.add(new MenuItem("rate", menuItemRateThisAppTitle, null, null));
            }

            // Tell a Friend
            String styleHideTellFriend = AppManager.getInstance().appContent.optJSONObject("styles").optString("hideTellFriend");
            // Same rule as the rating entry: only an exact "Y" hides it.
            if (styleHideTellFriend.isEmpty() || (!styleHideTellFriend.isEmpty() && !styleHideTellFriend.equals("Y"))) {
                menuItems.add(new MenuItem("tellfriend", menuItemTellFriendTitle, null, null));
            }

            // Email - contact us
            String styleIncludeMoreMenuEmail = AppManager.getInstance().appContent.optJSONObject("styles").optString("includeMoreMenuEmail");
            // This is opt-in, unlike the hide flags above: it needs an exact "Y" to appear.
            if (!styleIncludeMoreMenuEmail.isEmpty() && styleIncludeMoreMenuEmail.equals("Y")) {
                // This title is a fixed English string, not a localized one, and it only follows
                // the all-caps setting.
                String emailText = "Contact Us";
                if (styleMenuItemTitleAllCapsEnabled) {
                    emailText = emailText.toUpperCase();
                }
                menuItems.add(new MenuItem("email", emailText, null, null));
            }

            // Settings
            menuItems.add(new MenuItem("settings", menuItemSettingsTitle, "Settings", null));

            // getString throws if any of these three keys is missing. The catch then skips
            // setAdapter and the click listener, so the list stays empty.
            String appName = AppManager.getInstance().appContent.getJSONObject("app").getString("appName");
            final String appStoreUrl = AppManager.getInstance().appContent.getJSONObject("app").getString("appStoreUrl");
            final String googlePlayStoreUrl = AppManager.getInstance().appContent.getJSONObject("app").getString("googlePlayStoreUrl");


            // Created once here and captured by the listener, so every rating click reuses the
            // same manager.
            final AppStoreReviewManager appStoreReviewManager = new AppStoreReviewManager(this, this.context);
            // The adapter receives the menuItems list itself, so the list indexes match the
            // adapter positions used in onItemClick.
            listViewMenu.setAdapter(new MoreMenuItemArrayAdapter(context, R.layout.list_row_more_menu_item, menuItems));

            // Captured for use inside the anonymous listener, where "this" would mean the
            // listener.
            final MoreFragment moreFragment = this;

            listViewMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // The menuItems field is read at click time; it is not reassigned, only
                    // cleared and refilled when the view is built.
                    Log.i("INFO", "Selected Item [" + position + "], Fragment [" + menuItems.get(position).getFragmentId() + "], Title [" + menuItems.get(position).getMenuItemName() + "]");

                    // Produce a click sound...
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    // Action entries are matched by menuItemId before the fragmentId fallback at
                    // the end, so configured entries such as "facebook" or "weblink" run their
                    // action even though they also carry a fragmentId.
                    String fragmentId = menuItems.get(position).getFragmentId();
                    String menuItemId = menuItems.get(position).getMenuItemId();

                    // The fixed entries and the configured action entries share this chain of
                    // string comparisons, so each action id must be unique across both sources.
                    if (menuItemId.equals("rate")) {
                        // - Rate this App -
                        appStoreReviewManager.displayAppStoreRatingsPrompt();
                    } else if (menuItemId.equals("tellfriend")) {
                        // - Tell a Friend -

                        // Open the share email dialog...
                        final String htmlText = "<br />" +
                                AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_SHARE_EMAIL_BODY") +
                                ":<br /><br /><strong>iOS</strong> - <a href='" + appStoreUrl + "'>" + appStoreUrl + "</a>" +
                                "<br /><br /><strong>Android</strong> - <a href='" + googlePlayStoreUrl + "'>" + googlePlayStoreUrl + "</a>";

                        // Check if specific text is specified for email...
                        String tellFriendEmailBodyTextAndroid = AppManager.getInstance().appContent.optJSONObject("styles").optString("tellFriendEmailBodyAndroid");

                        // A non-empty configured body replaces the generated text completely,
                        // including both store links.
                        String finalText = (!tellFriendEmailBodyTextAndroid.isEmpty()) ? tellFriendEmailBodyTextAndroid : htmlText;

                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        emailIntent.setType("text/email");
                        // appName and the store URLs were read once when the view was built, so
                        // configuration changes after that are not seen until the view is rebuilt.
                        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, appName + " App");
                        // Html.fromHtml turns the markup into styled text, so the configured
                        // override is also treated as HTML.
                        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(finalText));

                        startActivity(Intent.createChooser(emailIntent, "Send Email"));
                    } else if (menuItemId.equals("facebook")) {
                        // - Facebook -
                        String facebookUrl = AppManager.getInstance().appContent.optJSONObject("facebook").optString("facebookUrl");

                        if (!facebookUrl.startsWith("http")) {
                            facebookUrl = "https://" + facebookUrl;
                        }
                        Log.i("INFO", "Open Browser to Facebook Web Address [" + facebookUrl + "]");

                        Intent iFacebook = new Intent(Intent.ACTION_VIEW);
                        iFacebook.setData(Uri.parse(facebookUrl));
                        startActivity(iFacebook);
                    } else if (menuItemId.equals("instagram")) {
                        // - Instagram -
                        String instagramUrl = "https://www.instagram.com/";
                        // The configured username is appended straight to the base profile address
                        // with no further checks.
                        instagramUrl += AppManager.getInstance().appContent.optJSONObject("instagram").optString("instagramUsername");

                        Log.i("INFO", "Open Browser to Instagram Web Address [" + instagramUrl + "]");

                        Intent iInstagram = new Intent(Intent.ACTION_VIEW);
                        iInstagram.setData(Uri.parse(instagramUrl));
                        startActivity(iInstagram);
                    } else if (menuItemId.equals("googlereviews")) {
                        // - Google Reviews -
                        GoogleReviewsManager googleReviewsManager = new GoogleReviewsManager(moreFragment, context);

                        // An exact "Y" shows the filtering prompt first; otherwise the reviews
                        // page is opened directly.
                        if (AppManager.getInstance().appContent.optJSONObject("styles").optString("includeGoogleReviewsFilter").equals("Y")) {
                            googleReviewsManager.displayGoogleReviewsRatingsPrompt();
                        } else {
                            googleReviewsManager.displayGoogleReviewsPage();
                        }
                    } else if (menuItemId.equals("weblink")) {
                        // - Web Link -
                        String webLinkUrl = AppManager.getInstance().appContent.optJSONObject("weblink").optString("webLinkUrl");

                        if (!webLinkUrl.startsWith("http")) {
                            webLinkUrl = "http://" + webLinkUrl;
                        }
                        Log.i("INFO", "Open Browser to Web Address [" + webLinkUrl + "]");

                        Intent iWebLink = new Intent(Intent.ACTION_VIEW);
                        iWebLink.setData(Uri.parse(webLinkUrl));
                        startActivity(iWebLink);
                    } else if (menuItemId.equals("changecarwash")) {
                        // Change Current Car Wash
                        Intent intent = new Intent(MoreFragment.this.context, NetworkAppSummaryActivity.class);
                        startActivity(intent);
                    } else if (menuItemId.equals("email")) {
                        // Email the App Administrator using Contact Us option...
                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        emailIntent.setType("text/email");
                        String[] recipients = {"contact@carwash.example"};
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);

                        // The leading blank lines leave room for the user to type above the device
                        // details, which come from the Build fields at click time.
                        String contactUsMessage = "\n\n\n\n\n\n\n\n\n\n\n\n" +
                                "-------------------------------------\n" +
                                "To help us debug issues:\n" +
                                Build.MANUFACTURER + " " + Build.MODEL + ", Android OS " + Build.VERSION.RELEASE + ", v1.9";

                        // The user email line is added only when a non-empty value is stored under
                        // this key; the default "" skips it.
                        SharedPreferences sharedPreferencesObject = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

                        String androidIdKey = "com.syvator.SyvaTor.KEY_USER_EMAIL_ADDRESS";
                        String androidIdValue = sharedPreferencesObject.getString(androidIdKey, "");

                        if (!androidIdValue.isEmpty()) {
                            contactUsMessage += "\nApp User Email: " + androidIdValue;
                        }
                        emailIntent.putExtra(Intent.EXTRA_TEXT, contactUsMessage);
                        startActivity(Intent.createChooser(emailIntent, "Send Email"));
                    } else {
                        // Entries with a null fragmentId that reach this branch do nothing. The
                        // cast assumes the hosting activity is TabsActivity, and the menu title is
                        // passed as the title for the opened fragment.
                        if (fragmentId != null) {
                            ((TabsActivity) getActivity()).displayFragment(fragmentId, menuItems.get(position).getMenuItemName(), true, null);
                        }
                    }
                }
            });
        } catch (JSONException e) {
            // A JSON error is only logged. Any setup placed after the failing lookup does not run,
            // and the fragment stays attached.
            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
        }
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside MoreFragment onDetach...");

        // Clearing the context after detach means the adapter's own fallback and the null checks
        // below have to cover a missing context.
        super.onDetach();

        // Code that still runs after this, such as a late Picasso callback, sees a null context.
        context = null;
    }

    // Inner Class
    public class MoreMenuItemArrayAdapter extends ArrayAdapter<MenuItem> {
        /**
         * Holds the context passed at construction, not the fragment's field, so nulling the
         * fragment's context does not change it.
         */
        private final Context context;
        private final int resourceId;
        /**
         * This is the fragment's menuItems list itself, so refilling that list changes what
         * get(position) returns here.
         */
        private final List<MenuItem> values;

        /**
         * resourceId is the row layout inflated for each position.
         */
        public MoreMenuItemArrayAdapter(Context context, int resourceId, List<MenuItem> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        /**
         * A new row is inflated on every call and convertView is not reused, so each row shows the
         * current MenuItem and configuration.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context appContext = context;
            int imageResourceId;

            // Fallback order when the adapter context is null: the hosting activity if attached,
            // otherwise the AppManager instance, which is used as a Context here.
            if (context == null) {
                // Set the context...
                if (getActivity() == null) {
                    appContext = AppManager.getInstance();
                } else {
                    appContext = getActivity();
                }
            }

            LayoutInflater inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // parent is passed so the layout parameters of the row resolve against the list, while
            // false leaves adding the row to the ListView.
            View view = inflater.inflate(resourceId, parent, false);
            MenuItem menuItem = values.get(position);

            ImageView imageViewIcon = (ImageView) view.findViewById(R.id.img_more_menu_item_icon);

            // Any URL containing "http" is loaded with Picasso; otherwise the icon is a drawable
            // whose resource name equals the menuItemId, for example "settings".
            if (menuItem.imageUrl != null && menuItem.imageUrl.indexOf("http") >= 0) {
                // Web URL
                imageViewIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Picasso.with(getContext()).load(menuItem.imageUrl).into(imageViewIcon);
            } else {
                // Icon from Drawable
                imageResourceId = appContext.getResources().getIdentifier(menuItem.menuItemId, "drawable", appContext.getPackageName());

                // getIdentifier returns 0 when no drawable has that name, and that 0 is passed on
                // unchanged.
                imageViewIcon.setImageResource(imageResourceId);
            }
            // The grey tint is applied to both URL and drawable icons, so icons are recoloured
            // whatever their source colours.
            imageViewIcon.setColorFilter(Color.rgb(80, 80, 80));

            // Check if icons should be hidden...
            String styleHideMoreViewIcons = AppManager.getInstance().appContent.optJSONObject("styles").optString("hideMoreViewIcons");
            // Icons are shown unless the value is exactly "Y". GONE, unlike INVISIBLE, also
            // removes the space the icon would take.
            if (styleHideMoreViewIcons.isEmpty() || (!styleHideMoreViewIcons.isEmpty() && !styleHideMoreViewIcons.equals("Y"))) {
                imageViewIcon.setVisibility(View.VISIBLE);
            }
            else {
                imageViewIcon.setVisibility(View.GONE);
            }

            TextView textViewTitle = (TextView) view.findViewById(R.id.text_more_menu_item_title);
            textViewTitle.setText(menuItem.getMenuItemName());

            ImageView imageViewChevron = (ImageView) view.findViewById(R.id.img_more_menu_item_chevron);
            imageViewChevron.setColorFilter(Color.rgb(160, 160, 160));

            // Check if there is a row background color set and apply it...
            String styleMoreTableRowBackgroundColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("moreTableRowBackgroundColor");
            // The colour is applied only when the value contains "rgb", and the parsing is left to
            // getColorWithRGB; otherwise the row keeps its layout background.
            if (!styleMoreTableRowBackgroundColor.isEmpty() && styleMoreTableRowBackgroundColor.indexOf("rgb") >= 0) {
                // Yes, an RGB value is present
                view.setBackgroundColor(AppManager.getInstance().getColorWithRGB(styleMoreTableRowBackgroundColor));
            }

            // Each call returns a newly inflated row, ready for the ListView to display.
            return view;
        }
    }

    /**
     * One row of the More list. menuItemId drives click dispatch and the drawable icon lookup,
     * fragmentId is null for pure actions, and imageUrl is null for the fixed entries.
     */
    public class MenuItem {
        // Instance Fields
        private String menuItemId;
        private String menuItemName;
        private String fragmentId;
        private String imageUrl;

        // Constructor
        public MenuItem(String menuItemId, String menuItemName, String fragmentId, String imageUrl) {
            // Values are stored as given with no checks; callers pass null for fragmentId or
            // imageUrl when those do not apply.
            this.menuItemId = menuItemId;
            this.menuItemName = menuItemName;
            this.fragmentId = fragmentId;
            this.imageUrl = imageUrl;
        }

        public String getMenuItemId() {
            return menuItemId;
        }

        public String getMenuItemName() {
            return menuItemName;
        }

        /**
         * Returns the possibly remapped id, such as one with a processor suffix, which
         * TabsActivity.displayFragment receives.
         */
        public String getFragmentId() {
            return fragmentId;
        }

        public String getImageUrl() {
            return imageUrl;
        }
    }
}
