/*
 * Shows the signed-in user's shopping cart from AppManager's shared item list, with a background
 * image, per-item rows, a pickup location, an order total split between account balance and card,
 * and a continue button. A signed-out user is sent to the AccountOverview screen instead, with
 * enough parameters to come back. onViewCreated wires the views and listeners and then calls
 * refreshView. refreshView rebuilds the list adapter, recomputes the totals and restyles the
 * button. The adapter's plus and minus buttons change the shared list and call refreshView again,
 * so the title count, the totals and the rows stay in step. All navigation goes through
 * TabsActivity.displayFragment, passing along the String map held in the arguments.
 */
package com.syvator.SyvaTor.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.syvator.SyvaTor.R;
import com.syvator.SyvaTor.activities.TabsActivity;
import com.syvator.SyvaTor.utilities.AppManager;
import com.syvator.SyvaTor.utilities.Constants;
import com.syvator.SyvaTor.utilities.ShoppingCartItem;
import com.syvator.SyvaTor.utilities.ShoppingCartItemOptionValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ShoppingCartFragment extends Fragment {
    /**
     * Set by onAttachToContext and cleared in onDetach; refreshView hands it to each new adapter,
     * which uses it to inflate rows and load images.
     */
    Context context;

    TextView toolbarTitle;
    TextView pickupLocationText;
    TextView informationMessage;
    ListView listView;
    ShoppingCartItemArrayAdapter shoppingCartItemArrayAdapter;
    TextView totalAmount;
    Button continueButton;

    /**
     * Balance read from appContent's "balance" object on each refreshView; 0.0 when the string is
     * empty.
     */
    double accountBalanceDollars;
    /**
     * Balance that would remain after this order, computed in refreshView; when it differs from
     * accountBalanceDollars, the total text shows the amount spent.
     */
    double accountBalanceDollarsUpdated;
    /**
     * Part of the order total left for the card, at least the processor minimum or else 0.0; set
     * in refreshView and only logged here.
     */
    double creditCardChargeAmountDollars;
    /**
     * Sum of every cart entry's base price plus option prices times quantity, summed in whole
     * cents and then divided by 100.
     */
    double shoppingCartTotalAmountDollars;

    /**
     * Called on newer platform levels; both onAttach overloads route to onAttachToContext so the
     * context field is set on every level.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside ShoppingCartFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Older platform levels call only this Activity overload, hence the deprecation suppression.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside ShoppingCartFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    /**
     * Holds the background; kept as a field so the Picasso callback can set it once the image has
     * loaded.
     */
    FrameLayout frameLayout;

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        Log.i("INFO", "Inside ShoppingCartFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        Log.i("INFO", "Inside ShoppingCartFragment onCreateView...");

        // attachToRoot is false because the fragment system adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_shopping_cart, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedState) {
        Log.i("INFO", "Inside ShoppingCartFragment onViewCreated...");

        // String-to-String map of navigation parameters. Its values are passed on to every screen
        // opened from here, so booleans go into it as "Y" or "N".
        final HashMap<String,String> mapBundleParameters = (HashMap<String,String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Defaults to false, so a missing preference is handled as signed out.
        boolean bUserLoggedIn = sharedPreferences.getBoolean("com.syvator.SyvaTor.KEY_USER_LOGGED_IN", false);

        String currentFragmentID = getArguments().getString("FRAGMENT_ID");
        final String currentMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
        final boolean currentIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

        // Signed out: build the parameters AccountOverview needs and leave; none of the cart views
        // are set up on this path.
        if (!bUserLoggedIn) {
            final HashMap<String,String> mapAccountOverviewBundleParameters = new HashMap<>();
            // The pre-login keys name this screen so the account screens can return here after
            // sign-in.
            mapAccountOverviewBundleParameters.put("com.syvator.SyvaTor.KEY_PRE_LOGIN_FRAGMENT_ID", currentFragmentID);
            mapAccountOverviewBundleParameters.put("com.syvator.SyvaTor.KEY_PRE_LOGIN_MENU_ITEM_TITLE", currentMenuItemTitle);
            mapAccountOverviewBundleParameters.put("com.syvator.SyvaTor.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", currentIncludeBackButton ? "Y" : "N");

            // The previous-screen keys are copied from the incoming map so this screen's own back
            // button still works after the return.
            mapAccountOverviewBundleParameters.put("com.syvator.SyvaTor.KEY_MENU_CATEGORY_ID",
                    mapBundleParameters.get("com.syvator.SyvaTor.KEY_MENU_CATEGORY_ID"));
            mapAccountOverviewBundleParameters.put("com.syvator.SyvaTor.KEY_PREVIOUS_FRAGMENT_ID",
                    mapBundleParameters.get("com.syvator.SyvaTor.KEY_PREVIOUS_FRAGMENT_ID"));
            mapAccountOverviewBundleParameters.put("com.syvator.SyvaTor.KEY_PREVIOUS_MENU_ITEM_TITLE",
                    mapBundleParameters.get("com.syvator.SyvaTor.KEY_PREVIOUS_MENU_ITEM_TITLE"));
            mapAccountOverviewBundleParameters.put("com.syvator.SyvaTor.KEY_PREVIOUS_INCLUDE_BACK_BUTTON",
                    mapBundleParameters.get("com.syvator.SyvaTor.KEY_PREVIOUS_INCLUDE_BACK_BUTTON"));

            mapAccountOverviewBundleParameters.put("com.syvator.SyvaTor.KEY_ACCOUNT_OVERVIEW_TITLE", "Secure Checkout");
            mapAccountOverviewBundleParameters.put("com.syvator.SyvaTor.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "View your shopping cart and\n" +
                    "purchase items with one tap\n" +
                    "through your secure account.");

            mapAccountOverviewBundleParameters.put("com.syvator.SyvaTor.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Create Account");
            mapAccountOverviewBundleParameters.put("com.syvator.SyvaTor.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below to\n" +
                    "securely purchase your items.");
            mapAccountOverviewBundleParameters.put("com.syvator.SyvaTor.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\n" +
                    "to securely purchase your items.");

            TabsActivity tabsActivity = (TabsActivity) getActivity();
            // Opens the "Welcome" screen, keeping this screen's back-button setting.
            tabsActivity.displayFragment("AccountOverview", "Welcome", currentIncludeBackButton, mapAccountOverviewBundleParameters);
        } else {
            // optString with a null default yields null when the style key is absent, and that
            // null is handed to Picasso's load.
            final String backgroundUrl = AppManager.getInstance().appContent
                    .optJSONObject("styles")
                    .optString("viewBackgroundImageUrl", null);
            // Only a load target for Picasso; it is never added to the layout, and its drawable
            // becomes the container's background.
            final ImageView imageView = new ImageView(view.getContext());

            // Allow Background Image to Change from Defaults
            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_shopping_cart_container);

            Picasso.with(view.getContext())
                    .load(backgroundUrl)
                    .into(imageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundUrl + "]");

                            String backgroundImageBlur = AppManager.getInstance().appContent
                                    .optJSONObject("styles")
                                    .optString("viewBackgroundImageBlur");
                            boolean bBackgroundImageBlur = false;
                            // Blur is on by default: a missing key (empty string) or "Y" turns it
                            // on, and any other value turns it off.
                            if (backgroundImageBlur.isEmpty() || backgroundImageBlur.equals("Y")) {
                                bBackgroundImageBlur = true;
                            }

                            if (!bBackgroundImageBlur) {
                                frameLayout.setBackground(imageView.getDrawable());
                            } else {
                                try {
                                    // Blurs a quarter-size copy and scales it back up, so the blur
                                    // works on a sixteenth of the pixels. For example, 1080x1920
                                    // becomes 270x480, is blurred, then is scaled by 4.0 back to
                                    // 1080x1920.
                                    Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                                    // The int casts truncate, so a width of 1081 becomes 270 and
                                    // returns as 1080, not 1081.
                                    int newWidth = (int) (bitmap.getWidth() * 0.25);
                                    int newHeight = (int) (bitmap.getHeight() * 0.25);
                                    Bitmap smallerBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);

                                    Bitmap blurredBitmap = AppManager.getInstance().blurImage(smallerBitmap);
                                    newWidth = (int) (blurredBitmap.getWidth() * 4.0);
                                    newHeight = (int) (blurredBitmap.getHeight() * 4.0);

                                    Bitmap fullSizeBitmap = Bitmap.createScaledBitmap(blurredBitmap, newWidth, newHeight, false);
                                    imageView.setImageBitmap(fullSizeBitmap);
                                    frameLayout.setBackground(imageView.getDrawable());
                                } catch (OutOfMemoryError e) {
                                    Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");

                                    frameLayout.setBackground(imageView.getDrawable());
                                }
                            }
                        }

                        @Override
                        public void onError() {
                            // On failure the background is left as the layout defines it.
                            Log.i("INFO", "Failed to Load Background Image with Picasso...");
                        }
                    });

            toolbarTitle = (TextView) view.findViewById(R.id.top_toolbar_shopping_cart_title);

            ImageView imageButtonToolbarBack = (ImageView) view.findViewById(R.id.img_shopping_cart_back_button);
            imageButtonToolbarBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed BACK");

                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    String fragmentID = mapBundleParameters.get("com.syvator.SyvaTor.KEY_PREVIOUS_FRAGMENT_ID");
                    String menuItemTitle = mapBundleParameters.get("com.syvator.SyvaTor.KEY_PREVIOUS_MENU_ITEM_TITLE");
                    boolean includeBackButton = "Y".equals(mapBundleParameters.get("com.syvator.SyvaTor.KEY_PREVIOUS_INCLUDE_BACK_BUTTON"));

                    TabsActivity tabsActivity = (TabsActivity) getActivity();
                    tabsActivity.displayFragment(fragmentID, menuItemTitle, includeBackButton, mapBundleParameters);
                }
            });
            // The back arrow shows only when the arguments ask for it.
            imageButtonToolbarBack.setVisibility(getArguments().getBoolean("INCLUDE_BACK_BUTTON") ? View.VISIBLE : View.GONE);

            RelativeLayout relativelayoutPickupLocationButton = (RelativeLayout) view.findViewById(R.id.button_pickup_location);
            pickupLocationText = (TextView) view.findViewById(R.id.text_pickup_location);
            relativelayoutPickupLocationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed PICKUP LOCATION");

                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    mapBundleParameters.put("com.syvator.SyvaTor.KEY_PREVIOUS_CONFIRM_LOCATION_FRAGMENT_ID", "ShoppingCart");
                    mapBundleParameters.put("com.syvator.SyvaTor.KEY_PREVIOUS_CONFIRM_LOCATION_MENU_ITEM_TITLE", currentMenuItemTitle);
                    mapBundleParameters.put("com.syvator.SyvaTor.KEY_PREVIOUS_CONFIRM_LOCATION_INCLUDE_BACK_BUTTON", currentIncludeBackButton ? "Y" : "N");

                    TabsActivity tabsActivity = (TabsActivity) getActivity();
                    tabsActivity.displayFragment("ConfirmLocation", "Confirm Location", true, mapBundleParameters);
                }
            });

            informationMessage = (TextView) view.findViewById(R.id.text_shopping_cart_information_message);

            listView = (ListView) view.findViewById(R.id.listview_shopping_cart_items);

            totalAmount = (TextView) view.findViewById(R.id.text_shopping_cart_total_amount);

            continueButton = (Button) view.findViewById(R.id.button_continue);
            continueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed CONTINUE");

                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    // When pickup time selection is disabled, go straight to checkout
                    boolean skipPickupTime = false;
                    String pickupTimeDisabled = AppManager.getInstance().appContent
                            .optJSONObject("styles")
                            .optString("pickupTimeDisabled");
                    if (pickupTimeDisabled != null && "Y".equals(pickupTimeDisabled)) {
                        skipPickupTime = true;
                    }

                    if (skipPickupTime) {
                        // Chooses the checkout screen by payment processor: REALEX gives
                        // CheckoutRealex, MONERIS gives CheckoutMoneris, and any other value gives
                        // CheckoutStripe.
                        String fragmentID = (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.REALEX) ? "CheckoutRealex" : "CheckoutStripe";
                        fragmentID = (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.MONERIS) ? "CheckoutMoneris" : fragmentID;
                        TabsActivity tabsActivity = (TabsActivity) getActivity();
                        tabsActivity.displayFragment(fragmentID, "Confirm Order", true, mapBundleParameters);
                    } else {
                        TabsActivity tabsActivity = (TabsActivity) getActivity();
                        tabsActivity.displayFragment("PickupTime", "Set Pickup Time", true, mapBundleParameters);
                    }
                }
            });

            // Must run last, because it fills the views found above.
            refreshView();
        }
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside ShoppingCartFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside ShoppingCartFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside ShoppingCartFragment onDetach...");
        super.onDetach();
        // Dropped here; an adapter built earlier still holds its own copy.
        this.context = null;
    }

    /**
     * Recomputes everything from AppManager's shared cart list. It runs once from onViewCreated
     * and again after every plus or minus tap in a row.
     */
    private void refreshView() {
        Log.i("INFO", "Refresh View...");

        String currencySymbol = AppManager.getInstance().getCurrencySymbol();
        final String currentMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
        // The count is the number of list entries, not the sum of quantities; for example, "Cart
        // (3)".
        toolbarTitle.setText(currentMenuItemTitle + " (" + AppManager.getInstance().shoppingCartItems.size() + ")");

        String pickupLocationName = AppManager.getInstance().getFavoriteLocationName();
        if (pickupLocationName.equals("")) {
            // "[...]" stands in for a missing favorite location name.
            pickupLocationName = "[...]";
        }
        pickupLocationText.setText(pickupLocationName);

        // The information message shows only while the cart is empty.
        informationMessage.setVisibility(AppManager.getInstance().shoppingCartItems.isEmpty() ? View.VISIBLE : View.GONE);

        int index;
        int top;
        // Saves the scroll position, as the first visible position and its pixel offset, before
        // the adapter is replaced. setSelectionFromTop restores it afterwards so a tap does not
        // jump the list back to the top.
        index = listView.getFirstVisiblePosition();
        View v = listView.getChildAt(0);
        top = (v == null) ? 0 : (v.getTop() - listView.getPaddingTop());

        // A new adapter is built over the shared list each time, so rows pick up entries added or
        // removed by the row buttons.
        shoppingCartItemArrayAdapter = new ShoppingCartItemArrayAdapter(context, R.layout.list_row_shopping_cart_item, AppManager.getInstance().shoppingCartItems);
        listView.setAdapter(shoppingCartItemArrayAdapter);

        shoppingCartItemArrayAdapter.notifyDataSetChanged();
        listView.setSelectionFromTop(index, top);

        String stringBalanceAmount = AppManager.getInstance().appContent
                .optJSONObject("balance")
                .optString("balanceAmount");
        // Double.valueOf throws on a non-numeric, non-empty balance string; an empty string gives
        // 0.0.
        accountBalanceDollars = stringBalanceAmount.isEmpty() ? 0.0 : Double.valueOf(stringBalanceAmount);

        // Sums in whole cents to avoid drift in the floating-point totals. For example, price 4.99
        // with a 0.50 option at quantity 2 gives 5.49 × 2 × 100 = 1098 cents.
        int shoppingCartTotalAmount = 0;
        for (ShoppingCartItem shoppingCartItem : AppManager.getInstance().shoppingCartItems) {
            double itemPriceDouble = Double.parseDouble(shoppingCartItem.getPrice());
            for (ShoppingCartItemOptionValue optionValue : shoppingCartItem.getOptionValues()) {
                itemPriceDouble += Double.parseDouble(optionValue.getPrice());
            }

            // Each entry is rounded to cents before it is added, so only per-entry rounding
            // happens.
            int itemTotalCents = (int) Math.round((itemPriceDouble * shoppingCartItem.getItemQuantity()) * 100);
            shoppingCartTotalAmount += itemTotalCents;
        }

        shoppingCartTotalAmountDollars = shoppingCartTotalAmount / 100.0;

        // Lowest amount the card may be charged: 0.50, or 0.10 under REALEX.
        double minimumChargeAmountDollars = 0.50;
        if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.REALEX) {
            minimumChargeAmountDollars = 0.10;
        }
        creditCardChargeAmountDollars = shoppingCartTotalAmountDollars - accountBalanceDollars;
        // Example with a total of 10.98: a balance of 5.00 leaves 5.98, which is at least 0.50, so
        // the card pays 5.98 and the balance drops to 0.0.
        if (creditCardChargeAmountDollars >= minimumChargeAmountDollars) {
            // Charge the credit card for whatever the account balance doesn't cover
            creditCardChargeAmountDollars = shoppingCartTotalAmountDollars - accountBalanceDollars;
            accountBalanceDollarsUpdated = 0.0;
        } else if (creditCardChargeAmountDollars < minimumChargeAmountDollars && creditCardChargeAmountDollars > 0.0) {
            // Charge the credit card the minimum amount and cover the rest with the account balance
            creditCardChargeAmountDollars = minimumChargeAmountDollars;
            accountBalanceDollarsUpdated = accountBalanceDollars - (shoppingCartTotalAmountDollars - minimumChargeAmountDollars);
        } else {
            // The entire purchase can be paid by the account balance
            creditCardChargeAmountDollars = 0.0;
            accountBalanceDollarsUpdated = accountBalanceDollars - shoppingCartTotalAmountDollars;
        }

        // Shows the balance used, for example "$10.98 (Use $10.48 Balance)". With no balance used,
        // only the total shows. A zero balance always lands here with no balance note, because the
        // first branch sets the updated balance to 0.0.
        if (accountBalanceDollars != accountBalanceDollarsUpdated) {
            double accountBalanceDollarsSpent = accountBalanceDollars - accountBalanceDollarsUpdated;
            // Locale.US keeps the decimal point a period whatever the device locale.
            totalAmount.setText(currencySymbol + String.format(Locale.US, "%.2f", shoppingCartTotalAmountDollars) + " (Use " + currencySymbol + String.format(Locale.US, "%.2f", accountBalanceDollarsSpent) + " Balance" + ")");
        } else {
            totalAmount.setText(currencySymbol + String.format(Locale.US, "%.2f", shoppingCartTotalAmountDollars));
        }
        Log.i("INFO", "Account Balance [" + accountBalanceDollars + "], Account Balance Updated [" + accountBalanceDollarsUpdated + "], Order Total [" + shoppingCartTotalAmountDollars + "], Credit Card Charge Amount [" + creditCardChargeAmountDollars + "]");

        // Continue is enabled only when the cart has at least one entry.
        final boolean enableButton = (AppManager.getInstance().shoppingCartItems.size() > 0);

        // getDrawable(int) is used before Lollipop, and the theme-taking overload from Lollipop
        // on.
        final Drawable disabledBackgroundDrawable =
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ?
                        AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled)
                        :
                        AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);

        Drawable backgroundDrawable = disabledBackgroundDrawable;
        if (enableButton) {
            Drawable enabledBackgroundDrawable =
                    (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ?
                            AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled)
                            :
                            AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);

            backgroundDrawable = enabledBackgroundDrawable;

            String backgroundColorLightString = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
            String backgroundColorDarkString = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

            boolean bValidLightColor = false;
            boolean bValidDarkColor = false;

            // A color counts only if it is non-null, not the literal "null", non-empty, and
            // contains "rgb". Both colors must pass, or the enabled button keeps its drawable
            // resource.
            if (backgroundColorLightString != null && !"null".equals(backgroundColorLightString) && !backgroundColorLightString.isEmpty()) {
                if (backgroundColorLightString.indexOf("rgb") >= 0) {
                    bValidLightColor = true;
                }
            }
            if (backgroundColorDarkString != null && !"null".equals(backgroundColorDarkString) && !backgroundColorDarkString.isEmpty()) {
                if (backgroundColorDarkString.indexOf("rgb") >= 0) {
                    bValidDarkColor = true;
                }
            }

            if (bValidLightColor && bValidDarkColor) {
                int backgroundLightColor = AppManager.getInstance().getColorWithRGB(backgroundColorLightString);
                int backgroundDarkColor = AppManager.getInstance().getColorWithRGB(backgroundColorDarkString);

                int[] backgroundColorArray = {backgroundLightColor, backgroundDarkColor};

                // TOP_BOTTOM puts the first color at the top and the second at the bottom.
                GradientDrawable transitionalBackgroundDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, backgroundColorArray);

                // The corner radius is the value getPixelValueFromDpValue returns for 8.
                float cornerRadiusPixels = AppManager.getInstance().getPixelValueFromDpValue(8);
                transitionalBackgroundDrawable.setCornerRadius(cornerRadiusPixels);
                transitionalBackgroundDrawable.setShape(GradientDrawable.RECTANGLE);

                backgroundDrawable = transitionalBackgroundDrawable;
            }
        }
        continueButton.setEnabled(enableButton);
        continueButton.setBackground(backgroundDrawable);
    }

    /**
     * Inner (non-static) class, so its button listeners can call the fragment's refreshView after
     * they change the shared list.
     */
    public class ShoppingCartItemArrayAdapter extends ArrayAdapter<ShoppingCartItem> {
        private final Context context;
        private final int resourceId;
        /**
         * The list passed in is AppManager's shared cart list, so changes made by the row buttons
         * show up in it directly.
         */
        private final List<ShoppingCartItem> values;

        public ShoppingCartItemArrayAdapter(Context context, int resourceId, List<ShoppingCartItem> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            // Inflates a fresh row for every position, ignoring convertView.
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            final View rowView = layoutInflater.inflate(resourceId, parent, false);

            final ShoppingCartItem shoppingCartItem = values.get(position);

            TextView titleText = (TextView) rowView.findViewById(R.id.text_shopping_cart_item_title);
            titleText.setText(shoppingCartItem.getTitle());

            final ImageView shoppingCartItemImage = (ImageView) rowView.findViewById(R.id.img_shopping_cart_item_icon);
            shoppingCartItemImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // Rounds the item icon's corners by 5dp; oval(false) keeps it a rounded rectangle.
            Transformation transformation = new RoundedTransformationBuilder().cornerRadiusDp(5).oval(false).build();

            Picasso.with(context)
                    .load(shoppingCartItem.getImageUrl())
                    .transform(transformation)
                    .into(shoppingCartItemImage);

            TextView priceText = (TextView) rowView.findViewById(R.id.text_shopping_cart_item_price);

            String currencySymbol = AppManager.getInstance().getCurrencySymbol();
            // With quantity 3 and price "2.50", this gives "7.50" and then "$7.50 (3 x $2.50)".
            // With quantity 1, the raw price string shows as "$2.50". Option prices are not
            // included in this figure.
            String itemPriceString = String.format(Locale.US, "%.2f", (shoppingCartItem.getItemQuantity() * Double.valueOf(shoppingCartItem.getPrice())));
            itemPriceString = (shoppingCartItem.getItemQuantity() > 1) ? itemPriceString + " (" + shoppingCartItem.getItemQuantity() + " x " + currencySymbol + shoppingCartItem.getPrice() + ")" : shoppingCartItem.getPrice();
            priceText.setText((shoppingCartItem.getItemQuantity() > 1) ? currencySymbol + itemPriceString : currencySymbol + shoppingCartItem.getPrice());
            // Hidden when the base price is zero or less; Double.valueOf throws if the price is
            // not a number.
            priceText.setVisibility(Double.valueOf(shoppingCartItem.getPrice()) > 0.0 ? View.VISIBLE : View.GONE);

            TextView optionsText = (TextView) rowView.findViewById(R.id.text_shopping_cart_item_options);
            List<String> optionStrings = new ArrayList<>();
            for (ShoppingCartItemOptionValue optionValue : shoppingCartItem.getOptionValues()) {
                Log.i("INFO", "Option Value Title [" + optionValue.getTitle() + "]");
                // One bullet line per option, such as "• Extra shot - $0.50"; the lines are joined
                // with newlines below.
                optionStrings.add("\u2022 " + optionValue.getTitle() + " - " + currencySymbol + optionValue.getPrice());
            }
            if (optionStrings.isEmpty()) {
                optionsText.setVisibility(TextView.GONE);
            } else {
                optionsText.setVisibility(TextView.VISIBLE);
                optionsText.setText(TextUtils.join("\n", optionStrings));
            }

            TextView commentsText = (TextView) rowView.findViewById(R.id.text_shopping_cart_item_comments);
            commentsText.setText(shoppingCartItem.getComments());
            // Comments must be non-null here, because isEmpty is called on them.
            commentsText.setVisibility(shoppingCartItem.getComments().isEmpty() ? View.GONE : View.VISIBLE);

            // Increment quantity by adding a copy of the item
            RelativeLayout relativeLayoutIncrementButton = (RelativeLayout) rowView.findViewById(R.id.button_increment_quantity);
            ImageView imgIncrement = (ImageView) rowView.findViewById(R.id.img_increment_quantity);
            imgIncrement.setColorFilter(Color.rgb(255, 255, 255));
            relativeLayoutIncrementButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed ADD Quantity!");

                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    // Makes a new item with new option objects, so the list gains a separate entry
                    // rather than sharing this row's objects. refreshView then recounts the title
                    // and totals.
                    ArrayList<ShoppingCartItemOptionValue> copyOptionValues = new ArrayList<>();
                    for (ShoppingCartItemOptionValue optionValue : shoppingCartItem.getOptionValues()) {
                        copyOptionValues.add(new ShoppingCartItemOptionValue(new String(optionValue.getTitle()), new String(optionValue.getPrice())));
                    }
                    ShoppingCartItem copyShoppingCartItem = new ShoppingCartItem(new String(shoppingCartItem.getImageUrl()), new String(shoppingCartItem.getTitle()),
                            new String(shoppingCartItem.getDescription()), new String(shoppingCartItem.getPrice()),
                            new String(shoppingCartItem.getComments()), copyOptionValues);
                    AppManager.getInstance().shoppingCartItems.add(copyShoppingCartItem);
                    refreshView();
                }
            });

            // Decrement quantity
            RelativeLayout relativeLayoutDecrementButton = (RelativeLayout) rowView.findViewById(R.id.button_decrement_quantity);
            ImageView imgDecrement = (ImageView) rowView.findViewById(R.id.img_decrement_quantity);
            imgDecrement.setColorFilter(Color.rgb(255, 255, 255));
            relativeLayoutDecrementButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed REMOVE Quantity!");

                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    // List.remove(Object) removes the first entry that equals this row's item, and
                    // refreshView rebuilds the rows.
                    AppManager.getInstance().shoppingCartItems.remove(shoppingCartItem);
                    refreshView();
                }
            });

            rowView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Once the row is laid out, make the visible image a square a quarter of the row width
                            if (shoppingCartItemImage.getVisibility() == View.VISIBLE) {
                                // For example, a row width of 1080 gives a 270x270 image.
                                int parentWidth = rowView.getWidth();
                                int resizeValue = (int) (parentWidth * 0.25);
                                Log.i("INFO", "Setting Image Dimensions... Width [" + resizeValue + "], Height [" + resizeValue + "]... Parent Width [" + rowView.getWidth() + "], Height [" + rowView.getHeight() + "]");
                                shoppingCartItemImage.getLayoutParams().width = resizeValue;
                                shoppingCartItemImage.getLayoutParams().height = resizeValue;
                            }

                            // Removed after the first layout pass so the size is set once and not
                            // on every later layout.
                            rowView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    });

            return rowView;
        }
    }
}
