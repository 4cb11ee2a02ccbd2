/*
 * Shows a list of menu categories built from the app content JSON held by AppManager, drawn over a
 * background image that Picasso loads into an off-screen ImageView and, unless turned off, blurs.
 * onViewCreated wires the toolbar title, back button, shopping cart and pickup location controls;
 * each control calls displayFragment on the hosting TabsActivity, passing a string map so the next
 * screen can come back to this menu. refreshView fills the cart count, the pickup label and the
 * category list from AppManager state. It runs once when the view is created, and again whenever
 * the receiver registered between onStart and onStop gets an app-content broadcast whose source is
 * the menu refresh. Tapping a category, or having exactly one, opens the MenuItems fragment for
 * it.
 */
package com.syvator.SyvaTor.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects the arguments bundle to carry MENU_ITEM_TITLE and INCLUDE_BACK_BUTTON, and expects its
 * host activity to be a TabsActivity, since every navigation path casts getActivity() to that
 * type.
 */
public class MenuFragment extends Fragment {
    Context context;
    ListView listView;
    FrameLayout frameLayout;
    /**
     * Rebuilt in place by refreshView and handed to each new adapter, so a list position seen by
     * the click listener indexes this same list.
     */
    ArrayList<MenuCategory> menuCategories = new ArrayList<MenuCategory>();
    /**
     * Both labels are looked up in onViewCreated and written by refreshView, so refreshView must
     * not run before the view exists.
     */
    TextView pickupLocationText;
    TextView shoppingCartItemCountLabel;

    /**
     * A new instance is created in each onStart and unregistered in the matching onStop.
     */
    BroadcastReceiver broadcastReceiver;

    /**
     * Both onAttach overloads store the host through onAttachToContext, so the context is set
     * whichever overload the platform calls.
     */
    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        Log.i("INFO", "Inside MenuFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        Log.i("INFO", "Inside MenuFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    /**
     * The stored context is what refreshView passes to the category adapter; onDetach sets it back
     * to null.
     */
    private void onAttachToContext(Context context){
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside MenuFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        Log.i("INFO", "Inside MenuFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_menu, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        Log.i("INFO", "Inside MenuFragment onViewCreated...");
        try {
            // A missing "styles" or "viewBackgroundImageUrl" leaves the URL null, so Picasso makes
            // no request and the rest of the setup below, including the list and listeners, still runs.
            JSONObject styles = AppManager.getInstance().appContent.optJSONObject("styles");
            String backgroundImageUrl = (styles != null && styles.has("viewBackgroundImageUrl")) ? styles.getString("viewBackgroundImageUrl") : null;
            // The ImageView is never added to the layout; it only serves as Picasso's target, and
            // its drawable is then set as the container's background.
            final ImageView backgroundImage = new ImageView(view.getContext());
            frameLayout = view.findViewById(R.id.fragment_menu_container);
            Picasso.with(view.getContext())
                    .load(backgroundImageUrl)
                    .into(backgroundImage, new Callback() {
                        @Override
                        public void onSuccess() {
                            Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
                            // An empty or missing flag counts as "Y", so blurring is on by
                            // default; any other value, such as "N", goes to the else branch and
                            // uses the unblurred image.
                            String backgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                            if (backgroundImageBlur.isEmpty() || (!backgroundImageBlur.isEmpty() && backgroundImageBlur.equals("Y"))) {
                                try {
                                    // Downscale the original Bitmap for blurring, then scale back up after blurring.
                                    Bitmap bitmap = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();
                                    // Blurring a quarter-size copy is cheaper than blurring the
                                    // full bitmap. For example, 1080x1920 becomes 270x480, and
                                    // multiplying by 4 restores 1080x1920. A width of 1081
                                    // truncates to 270 and comes back as 1080, so the result can
                                    // be up to three pixels smaller in each dimension.
                                    int width = (int) (bitmap.getWidth() * 0.25);
                                    int height = (int) (bitmap.getHeight() * 0.25);
                                    Bitmap tempBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
                                    tempBitmap = AppManager.getInstance().blurImage(tempBitmap);
                                    // Upscale the blurred image back to the original image size.
                                    width = (int) (tempBitmap.getWidth() * 4.0);
                                    height = (int) (tempBitmap.getHeight() * 4.0);
                                    tempBitmap = Bitmap.createScaledBitmap(tempBitmap, width, height, false);
                                    backgroundImage.setImageBitmap(tempBitmap);
                                    frameLayout.setBackground(backgroundImage.getDrawable());
                                } catch (OutOfMemoryError error) {
                                    Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + error.getMessage() + "]");
                                    frameLayout.setBackground(backgroundImage.getDrawable());
                                }
                            } else {
                                frameLayout.setBackground(backgroundImage.getDrawable());
                            }
                        }

                        // On failure the container keeps the background from its layout.
                        @Override
                        public void onError() {
                            Log.i("INFO", "Failed to Load Background Image with Picasso...");
                        }
                    });

            TextView toolbarTitle = view.findViewById(R.id.top_toolbar_menu_title);
            toolbarTitle.setText(getArguments().getString("MENU_ITEM_TITLE"));

            ImageView backButton = view.findViewById(R.id.img_menu_back_button);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed BACK");
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    TabsActivity activity = (TabsActivity) getActivity();
                    // The back button always returns to the "More" screen, whatever screen opened
                    // this menu.
                    activity.displayFragment("More", "More", false, null);
                }
            });
            // getBoolean returns false when the key is absent, so the back button stays hidden
            // unless the caller asks for it.
            backButton.setVisibility(getArguments().getBoolean("INCLUDE_BACK_BUTTON") ? View.VISIBLE : View.GONE);

            final RelativeLayout shoppingCartContainer = view.findViewById(R.id.container_menu_shopping_cart);
            // Captured as finals so the cart and pickup click handlers can pass this menu's title
            // and back-button state on, letting those screens rebuild this menu when they return.
            // The boolean is sent as "Y" or "N" because the params map holds only strings.
            final String currentMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
            final boolean currentIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");
            shoppingCartItemCountLabel = view.findViewById(R.id.text_shopping_cart_item_count);
            ImageView shoppingCartImage = view.findViewById(R.id.img_menu_shopping_cart);
            shoppingCartImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed SHOPPING CART");
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    HashMap<String, String> params = new HashMap<>();
                    params.put("com.syvator.SyvaTor.KEY_PREVIOUS_FRAGMENT_ID", "Menu");
                    params.put("com.syvator.SyvaTor.KEY_PREVIOUS_MENU_ITEM_TITLE", currentMenuItemTitle);
                    params.put("com.syvator.SyvaTor.KEY_PREVIOUS_INCLUDE_BACK_BUTTON", (currentIncludeBackButton ? "Y" : "N"));
                    TabsActivity activity = (TabsActivity) getActivity();
                    activity.displayFragment("ShoppingCart", "My Basket", true, params);
                }
            });
            // Hide the shopping cart when no Stripe publishable key is set.
            String stripePublishableKey = AppManager.getInstance().getStripePublishableKey();
            shoppingCartContainer.setVisibility((stripePublishableKey.isEmpty()) ? View.GONE : View.VISIBLE);

            RelativeLayout pickupLocationContainer = view.findViewById(R.id.button_pickup_location);
            pickupLocationText = view.findViewById(R.id.text_pickup_location);
            pickupLocationContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed PICKUP LOCATION");
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    HashMap<String, String> params = new HashMap<>();
                    params.put("com.syvator.SyvaTor.KEY_PREVIOUS_CONFIRM_LOCATION_FRAGMENT_ID", "Menu");
                    params.put("com.syvator.SyvaTor.KEY_PREVIOUS_CONFIRM_LOCATION_MENU_ITEM_TITLE", currentMenuItemTitle);
                    params.put("com.syvator.SyvaTor.KEY_PREVIOUS_CONFIRM_LOCATION_INCLUDE_BACK_BUTTON", (currentIncludeBackButton ? "Y" : "N"));
                    TabsActivity activity = (TabsActivity) getActivity();
                    activity.displayFragment("ConfirmLocation", "Confirm Location", true, params);
                }
            });

            listView = view.findViewById(R.id.listview_menu);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The position is used directly as an index into menuCategories, which is the
                    // adapter's backing list, so row and category stay matched.
                    Log.i("INFO", "Selected Item [" + position + "], Category ID [" + menuCategories.get(position).getCategoryId() + "], Menu Category Title [" + menuCategories.get(position).getTitle() + "], Menu Category Image URL [" + menuCategories.get(position).getImageUrl() + "]");
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    MenuCategory menuCategory = menuCategories.get(position);
                    processMenuCategorySelection(menuCategory);
                }
            });

            // Setup the views.
            refreshView();
        } catch (JSONException ex) {
            Log.e("ERROR", "Exception Occurred... Message [" + ex.getMessage() + "]");
        }
    }

    @Override
    public void onStart(){
        super.onStart();
        Log.i("INFO", "Inside MenuFragment onStart...");

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.syvator.SyvaTor.WEB_SERVICE_APP_CONTENT_RECEIVED");
        broadcastReceiver = new MenuFragmentReceiver(this);
        // Registered on the activity, so the unregister in onStop must use this same receiver
        // instance.
        getActivity().registerReceiver(broadcastReceiver, filter);
    }

    @Override
    public void onStop(){
        super.onStop();
        Log.i("INFO", "Inside MenuFragment onStop...");
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onDetach(){
        Log.i("INFO", "Inside MenuFragment onDetach...");
        super.onDetach();
        this.context = null;
    }

    /**
     * Opens the MenuItems screen under the category's title and passes it the category id plus
     * this menu's own title.
     */
    private void processMenuCategorySelection(MenuCategory menuCategory) {
        Log.i("INFO", "Process Menu Category Selection...");

        String title = menuCategory.getTitle();
        String categoryId = menuCategory.getCategoryId();
        HashMap<String, String> params = new HashMap<>();
        params.put("com.syvator.SyvaTor.KEY_MENU_CATEGORY_ID", categoryId);
        params.put("com.syvator.SyvaTor.KEY_MENU_ITEM_TITLE", getArguments().getString("MENU_ITEM_TITLE"));
        TabsActivity activity = (TabsActivity) getActivity();
        activity.displayFragment("MenuItems", title, true, params);
    }

    /**
     * Reads AppManager state each time it runs, so a broadcast-triggered refresh picks up new cart
     * counts, a new favourite location and new menu content.
     */
    private void refreshView(){
        Log.i("INFO", "Refresh View...");
        // Display the shopping cart item count, if applicable.
        int visibility = (AppManager.getInstance().shoppingCartItems.size() > 0) ? View.VISIBLE : View.GONE;
        shoppingCartItemCountLabel.setText(String.valueOf(AppManager.getInstance().shoppingCartItems.size()));
        shoppingCartItemCountLabel.setVisibility(visibility);
        // Display the favorite pickup location label.
        String favoriteLocationName = AppManager.getInstance().getFavoriteLocationName();
        // An empty favourite location shows the "[...]" placeholder instead of a blank label.
        favoriteLocationName = (favoriteLocationName.equals("")) ? "[...]" : favoriteLocationName;
        pickupLocationText.setText(favoriteLocationName);

        // Build the menu category list.
        menuCategories.clear();
        JSONArray menuArray = AppManager.getInstance().appContent.optJSONArray("menu");
        for (int index = 0; index < menuArray.length(); index++){
            JSONObject menuObject = menuArray.optJSONObject(index);
            // optString returns an empty string for a missing key, so a category without imageUrl
            // reaches the adapter as "" and gets no icon.
            menuCategories.add(new MenuCategory(menuObject.optString("categoryId"), menuObject.optString("title"), menuObject.optString("imageUrl")));
        }

        // Build the ArrayAdapter using the menu category list.
        MenuCategoryArrayAdapter arrayAdapter = new MenuCategoryArrayAdapter(context, R.layout.list_row_menu_category, menuCategories);
        listView.setAdapter(arrayAdapter);
        arrayAdapter.notifyDataSetChanged();

        // Auto-open the Menu Item fragment if only one menu item category exists.
        if (menuCategories.size() == 1){
            MenuCategory menuCategory = menuCategories.get(0);
            processMenuCategorySelection(menuCategory);
        }
    }

    /**
     * Acts only when the intent's SOURCE extra marks a menu refresh; app-content broadcasts from
     * any other source are ignored.
     */
    public class MenuFragmentReceiver extends BroadcastReceiver {
        private MenuFragment fragment = null;

        public MenuFragmentReceiver(MenuFragment fragment){
            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent){
            Log.i("", "MenuFragmentReceiver Got Intent Action [" + intent.getAction() + "]");
            if (intent.getAction().equals("com.syvator.SyvaTor.WEB_SERVICE_APP_CONTENT_RECEIVED")){
                if (intent.getExtras().getString("com.syvator.SyvaTor.SOURCE").equals("com.syvator.SyvaTor.SOURCE_MENU_REFRESH")){
                    fragment.refreshView();
                }
            }
        }
    }

    public class MenuCategoryArrayAdapter extends ArrayAdapter<MenuCategory> {
        private final Context context;
        private final int resourceId;
        private final List<MenuCategory> values;

        public MenuCategoryArrayAdapter(Context context, int resourceId, List<MenuCategory> values){
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        /**
         * Inflates a new row on every call, so each row starts its own Picasso load and its own
         * one-time layout listener.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View rowView = inflater.inflate(resourceId, parent, false);
            MenuCategory menuCategory = values.get(position);
            String title = menuCategory.getTitle();
            // Treats a real null, an empty string and the literal string "null" as having no image,
            // and hides the icon in that case.
            String imageUrl = (menuCategory.getImageUrl() == null || (menuCategory.getImageUrl() != null && "null".equals(menuCategory.getImageUrl())) || menuCategory.getImageUrl().isEmpty()) ? null : menuCategory.getImageUrl();

            final ImageView menuCategoryImage = rowView.findViewById(R.id.img_menu_category_icon);
            if (imageUrl != null){
                menuCategoryImage.setVisibility(View.VISIBLE);
                menuCategoryImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Gives the icon rounded corners with a 5dp radius, keeping it a rectangle rather
                // than an oval.
                Transformation transformation = new RoundedTransformationBuilder()
                        .cornerRadiusDp(5)
                        .oval(false)
                        .build();
                Picasso.with(context)
                        .load(imageUrl)
                        .transform(transformation)
                        .into(menuCategoryImage);
            } else {
                menuCategoryImage.setVisibility(View.GONE);
            }

            TextView titleTextView = rowView.findViewById(R.id.text_menu_category_title);
            titleTextView.setText(title);

            ImageView menuItemChevronImage = rowView.findViewById(R.id.img_menu_category_chevron);
            // Tints the chevron a fixed mid grey, whatever colour its drawable has.
            menuItemChevronImage.setColorFilter(Color.rgb(160, 160, 160));

            // Row width is known only after layout, so the icon is sized then, as a square a
            // quarter of the row's width. For example, a 1080-pixel row gives a 270x270 icon. The
            // listener removes itself after the first pass, so the size is set only once, and
            // hidden icons are left alone.
            ViewTreeObserver viewTreeObserver = rowView.getViewTreeObserver();
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (menuCategoryImage.getVisibility() == View.VISIBLE){
                        int height = (int)(rowView.getWidth() * 0.25);
                        int width = height;
                        Log.i("INFO", "Setting Image Dimensions... Width [" + width + "], Height [" + height + "]... Parent Width [" + rowView.getWidth() + "], Height [" + rowView.getHeight() + "]");
                        menuCategoryImage.getLayoutParams().width = width;
                        menuCategoryImage.getLayoutParams().height = height;
                    }
                    rowView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

            return rowView;
        }
    }

    /**
     * Holds the three strings read from one entry of the "menu" array; they are set only in the
     * constructor.
     */
    public class MenuCategory {
        private String categoryId;
        private String title;
        private String imageUrl;

        public MenuCategory(String categoryId, String title, String imageUrl){
            Log.i("INFO", "Creating Menu Category... Category ID [" + categoryId + "], Title [" + title + "], Image URL [" + imageUrl + "]");
            this.categoryId = categoryId;
            this.title = title;
            this.imageUrl = imageUrl;
        }

        public String getCategoryId(){
            return this.categoryId;
        }

        public String getTitle(){
            return this.title;
        }

        public String getImageUrl(){
            return this.imageUrl;
        }
    }
}
