/*
 * Builds a scrollable list of purchasable offerings from the shared app content JSON and shows a
 * remote background image behind it, blurred by default. onViewCreated reads the "styles" and
 * "offerings" sections of AppManager's appContent, fills the offerings field with OfferingItem
 * values, and hands that list to OfferingArrayAdapter, which builds one row per item. The toolbar
 * title and back-button visibility come from the fragment arguments "MENU_ITEM_TITLE" and
 * "INCLUDE_BACK_BUTTON". The toolbar cart icon and each row's add-to-cart button appear only when
 * AppManager returns a non-empty publishable key. Every screen change goes through
 * TabsActivity.displayFragment.
 */
package com.syvator.SyvaTor.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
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
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.syvator.SyvaTor.R;
import com.syvator.SyvaTor.activities.TabsActivity;
import com.syvator.SyvaTor.utilities.AppManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfferingsFragment extends Fragment {

    /**
     * Set by both onAttach overloads and cleared in onDetach; the adapter is built with it, so
     * onViewCreated relies on attachment having already happened.
     */
    Context context;
    /**
     * Container that receives the loaded background; it is assigned before the Picasso callback
     * can fire, and that callback reads it.
     */
    FrameLayout frameLayout;
    /**
     * Backing list shared with the adapter; it is cleared and refilled on every onViewCreated, so
     * a recreated view does not show duplicated rows.
     */
    ArrayList<OfferingItem> offerings = new ArrayList<OfferingItem>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside OfferingsFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Routes to the same helper as the Context overload, so the context is stored whichever
     * overload the platform invokes.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside OfferingsFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {

        this.context = context;
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside OfferingsFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside OfferingsFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_offerings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside OfferingsFragment onViewCreated...");

        try {

            JSONObject stylesObject =
                    AppManager.getInstance().appContent.getJSONObject("styles");
            // With no "viewBackgroundImageUrl" key the URL is null rather than an empty string.
            final String backgroundImageUrl = stylesObject.optString("viewBackgroundImageUrl", null);

            // Off-screen ImageView used only as a Picasso target; its drawable is later copied
            // onto frameLayout as the background, and the view itself is never added to the
            // layout.
            final ImageView backgroundImage = new ImageView(view.getContext());

            frameLayout =
                    (FrameLayout)view.findViewById(R.id.fragment_offerings_container);

            // Loading is asynchronous: the rest of onViewCreated runs at once and the background
            // is applied later in onSuccess, while onError only logs and leaves the container
            // background untouched.
            Picasso.with(view.getContext())
                    .load(backgroundImageUrl)
                    .into(backgroundImage, new Callback() {
                @Override
                public void onSuccess() {

                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                    String viewBackgroundImageBlur =
                            AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                    // Blur applies when the setting is missing or empty (optString without a
                    // default returns "") or exactly "Y"; any other value, such as "N", uses the
                    // plain image.
                    if ((viewBackgroundImageBlur.isEmpty()) || ((!viewBackgroundImageBlur.isEmpty()) && (viewBackgroundImageBlur.equals("Y")))) {

                        try {

                            // The cast assumes the drawable Picasso placed in the ImageView is a
                            // BitmapDrawable.
                            final Bitmap backgroundImageBitmap = ((BitmapDrawable)backgroundImage.getDrawable()).getBitmap();
                            // Blurring a quarter-size copy works on one sixteenth of the pixels;
                            // for example 1000x800 becomes 250x200, and the int casts truncate, so
                            // a width of 1001 also becomes 250.
                            final Bitmap scaledDownBitmap =
                                    Bitmap.createScaledBitmap(
                                            backgroundImageBitmap,
                                            (int)(backgroundImageBitmap.getWidth() * 0.25),
                                            (int)(backgroundImageBitmap.getHeight() * 0.25),
                                            false);

                            final Bitmap blurredBitmap = AppManager.getInstance().blurImage(scaledDownBitmap);
                            // Scaling by 4 restores roughly the original size, 250x200 back to
                            // 1000x800; the earlier truncation can lose up to 3 pixels per side,
                            // so 1001 comes back as 1000.
                            final Bitmap finalBitmap = Bitmap.createScaledBitmap(
                                    blurredBitmap,
                                    (int)(blurredBitmap.getWidth() * 4.0),
                                    (int)(blurredBitmap.getHeight() * 4.0),
                                    false);
                            backgroundImage.setImageBitmap(finalBitmap);

                            // The background takes the ImageView's current drawable, which after
                            // setImageBitmap is the blurred bitmap.
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        } catch (OutOfMemoryError error) {

                            // Large images can exhaust memory during either rescale or the blur;
                            // catching the error keeps the screen running.
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + error.getMessage() + "]");

                            // Could not draw blurred background, uses un-blurred background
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

            TextView titleText = (TextView)view.findViewById(R.id.top_toolbar_offerings_title);
            titleText.setText(getArguments().getString("MENU_ITEM_TITLE"));

            ImageView imageButton = (ImageView) view.findViewById(R.id.img_offerings_back_button);
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Log.i("INFO", "Pressed BACK");
                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    // The back target is always the "More" fragment, with no back button and no
                    // transition parameters, however this screen was reached.
                    HashMap<String, String> nullMap = null;
                    ((TabsActivity) getActivity()).displayFragment("More", "More", false, nullMap);
                }
            });
            // If the argument is absent, getBoolean returns false and the button is hidden.
            imageButton.setVisibility(getArguments().getBoolean("INCLUDE_BACK_BUTTON") ? View.VISIBLE : View.GONE);

            // Captured as finals so the cart click handler can still use them after onViewCreated
            // returns.
            final String currentMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
            final boolean currentIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

            ImageView shoppingCartButton = (ImageView) view.findViewById(R.id.img_offerings_shopping_cart);
            shoppingCartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Log.i("INFO", "Pressed SHOPPING CART");
                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    // These two entries let the checkout screen rebuild this one on return; the
                    // boolean travels as "Y" or "N" because the map holds only strings.
                    HashMap<String, String> transitionParameters = new HashMap<>();
                    transitionParameters.put("com.syvator.SyvaTor.KEY_PREVIOUS_MENU_ITEM_TITLE", currentMenuItemTitle);
                    transitionParameters.put("com.syvator.SyvaTor.KEY_PREVIOUS_INCLUDE_BACK_BUTTON", (currentIncludeBackButton ? "Y" : "N"));

                    ((TabsActivity) getActivity()).displayFragment("CheckoutStripe", "Checkout", true, transitionParameters);
                }
            });
            // The cart shows only when a non-empty publishable key is configured, the same test
            // each row's add-to-cart button uses.
            shoppingCartButton.setVisibility((!AppManager.getInstance().getStripePublishableKey().isEmpty()) ? View.VISIBLE : View.GONE);

            ListView offeringsListView = (ListView) view.findViewById(R.id.listview_offerings);
            offerings.clear();

            // getJSONArray throws if "offerings" is missing, which skips the list setup; the catch
            // below only logs, so the title, buttons and background already set stay in place.
            JSONArray offeringsArray = AppManager.getInstance().appContent.getJSONArray("offerings");

            for (int i = 0; i < offeringsArray.length(); i++ ) {

                JSONObject offering = offeringsArray.getJSONObject(i);

                // optString returns "" for a missing field, and the following toString calls
                // return that same string.
                offerings.add(new OfferingItem(
                        offering.optString("title").toString(),
                        offering.optString("description").toString(),
                        offering.optString("imageUrl").toString(),
                        offering.optString("price").toString()));
            }

            // Uses the context saved at attach, not view.getContext().
            offeringsListView.setAdapter(new OfferingArrayAdapter(
                    context, R.layout.list_row_offering_item, offerings));

        } catch (JSONException exception) {

            Log.e("ERROR", "Exception Occurred... Message ["+exception.getMessage()+"]");
        }
    }

    @Override
    public void onDetach() {

        Log.i("INFO", "Inside OfferingsFragment onDetach...");
        super.onDetach();

        // Clearing on detach drops the reference to the host; a later onViewCreated depends on a
        // fresh attach to set it again.
        context = null;
    }

    /**
     * Immutable holder for one offering's four strings; every value, including the price, is kept
     * as text, and the adapter decides how to show each one.
     */
    public class OfferingItem {

        private String title;
        private String description;
        private String imageUrl;
        private String price;

        public OfferingItem(String title, String description, String imageUrl, String price) {
            super();
            this.title = title;
            this.description = description;
            this.imageUrl = imageUrl;
            this.price = price;
        }

        public String getTitle() {

            return title;
        }

        public String getDescription() {

            return description;
        }

        public String getImageUrl() {

            return imageUrl;
        }

        public String getPrice() {

            return price;
        }
    }

    /**
     * Turns each OfferingItem into a row with a title, an optional image, description and price,
     * and an add-to-cart button gated by the publishable key.
     */
    public class OfferingArrayAdapter extends ArrayAdapter<OfferingItem> {

        private final Context context;
        private final int resourceId;
        /**
         * The same list object passed to the superclass; getView reads items from it by position.
         */
        private final List<OfferingItem> values;

        public OfferingArrayAdapter(Context context, int resourceId, List<OfferingItem> values) {

            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflating with the parent and false gives the row layout params suited to the list
            // while leaving it to the ListView to attach the row.
            final View rowView = inflater.inflate(resourceId, parent, false);

            final OfferingItem currentItem = values.get(position);

            TextView titleText = (TextView) rowView.findViewById(R.id.text_offering_title);
            String title = currentItem.getTitle();

            final ImageView imageView = (ImageView) rowView.findViewById(R.id.img_offering_icon);
            // The literal text "null" is treated the same as a Java null, so the image is hidden;
            // description and price below use the same test.
            String imageUrl = ((currentItem.getImageUrl() != null) && (!"null".equals(currentItem.getImageUrl())))?
                    currentItem.getImageUrl() :
                    null;

            TextView descriptionText = (TextView) rowView.findViewById(R.id.text_offering_description);
            String description = ((currentItem.getDescription() != null) && (!"null".equals(currentItem.getDescription())))?
                    currentItem.getDescription() :
                    null;

            TextView priceText = (TextView) rowView.findViewById(R.id.text_offering_price);
            String price = ((currentItem.getPrice() != null) && (!"null".equals(currentItem.getPrice())))?
                    currentItem.getPrice() :
                    null;

            Button addToCartButton = (Button) rowView.findViewById(R.id.button_add_to_cart);

            titleText.setText(title);

            // Image, description and price each switch between VISIBLE and GONE, so a missing
            // value collapses its slot instead of leaving blank space.
            if (imageUrl != null) {

                imageView.setVisibility(View.VISIBLE);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                // Corners are rounded by 5 dp; the image is not made oval.
                RoundedTransformationBuilder roundedCornerTransform = new RoundedTransformationBuilder()
                        .cornerRadiusDp(5)
                        .oval(false);

                // getContext() returns the context given to the adapter's constructor.
                Picasso.with(getContext())
                        .load(imageUrl)
                        .transform(roundedCornerTransform.build())
                        .into(imageView);
            } else {

                imageView.setVisibility(View.GONE);
            }

            if (description != null) {

                descriptionText.setVisibility(View.VISIBLE);
                descriptionText.setText(description);
            } else {

                descriptionText.setVisibility(View.GONE);
            }

            if (price != null) {

                priceText.setVisibility(View.VISIBLE);
                // The price string is shown as given after a dollar sign, with no number
                // formatting; for example "9.99" becomes "Price: $9.99".
                priceText.setText("Price: $" + price);
            } else {

                priceText.setVisibility(View.GONE);
            }

            if (!AppManager.getInstance().getStripePublishableKey().isEmpty()) {

                addToCartButton.setVisibility(View.VISIBLE);
                addToCartButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Log.i("INFO", "Pressed ADD TO CART!");
                        v.playSoundEffect(SoundEffectConstants.CLICK);
                    }
                });
            } else {

                addToCartButton.setVisibility(View.GONE);
            }

            // Row width is known only after layout, so sizing the image waits for a global layout
            // pass; the listener removes itself, so it runs once per row.
            rowView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    if (imageView.getVisibility() == View.VISIBLE) {

                        android.view.ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                        // The image becomes a square one quarter of the row's width; a 1080-pixel
                        // row gives 270x270.
                        int calculatedDimension = (int)(rowView.getWidth() * 0.25);

                        Log.i("INFO", "Setting Image Dimensions... Width [" + calculatedDimension + "], Height [" + calculatedDimension + "]... Parent Width [" + rowView.getWidth() + "], Height [" + rowView.getHeight() + "]");

                        layoutParams.width = calculatedDimension;
                        layoutParams.height = calculatedDimension;
                    }

                    rowView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

            return rowView;
        }
    }

}
