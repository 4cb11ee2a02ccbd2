/*
 * Fetches the list of car wash books from a web service, lets the user pick one, and hands the
 * choice on to the next screen. onViewCreated reads a parameters map from the arguments, loads a
 * background image, wires the back and continue buttons and starts the request through
 * getCarWashBooks. The response stores the JSON array, and loadWashBooks turns it into WashBook
 * objects that back WashBookArrayAdapter. Tapping a row writes the selected* fields and calls
 * refreshWashBooks, which redraws the rows and enables the continue button. The continue handler
 * copies the selected fields into the same map and passes it on through
 * TabsActivity.displayFragment.
 */
package com.syvator.SyvaTor.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.syvator.SyvaTor.R;
import com.syvator.SyvaTor.activities.TabsActivity;
import com.syvator.SyvaTor.utilities.AppManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps selection state in fields shared by the adapter's row click handlers, refreshWashBooks and
 * the continue handler. context is set on attach and cleared on detach, which lets the web service
 * callback tell whether the fragment is still attached.
 */
public class CarWashBooksSelectBookFragment extends Fragment {

    // Context
    Context context;

    //UI Controls
    FrameLayout frameLayout;
    /**
     * Shows "Loading...", the error text or the empty-list text, and is made visible whenever
     * listView is hidden.
     */
    TextView infoMessage;

    // Car Wash Books returned by the web service
    JSONArray jsonCarWashBooks;

    /**
     * listView and infoMessage are toggled so that only one of them is visible at a time on the
     * loading, success and empty paths.
     */
    ListView listView;
    WashBookArrayAdapter washBookArrayAdapter;
    /**
     * The same list instance is handed to each new adapter, so clearing and refilling it in
     * loadWashBooks changes what the adapter shows.
     */
    ArrayList<WashBook> washBooks = new ArrayList<WashBook>();

    Button continueButton;

    // Used to store details of which Car Wash Book is currently selected
    String selectedWashBookId = null;
    /**
     * These, with selectedWashBookId above, stay null until a row is tapped. Only the id decides
     * which row is highlighted and whether continue is enabled; the other three are only forwarded
     * through the parameters map.
     */
    String selectedWashBookName = null;
    String selectedWashBookPrice = null;
    String selectedWashBookSalesTaxAmount = null;

    /**
     * Immutable holder of one book's strings as read by loadWashBooks. Values stay unparsed, and
     * getView decides per row how to show the price and whether the color strings are usable.
     */
    public class WashBook
    {
        private String washBookId;
        private String washBookName;
        private String washBookDescription;
        private String price;
        private String salesTaxAmount;
        private String gradientTopColor;
        private String gradientBottomColor;
        private String textColor;

        public WashBook(String washBookId, String washBookName, String washBookDescription, String price, String salesTaxAmount, String gradientTopColor, String gradientBottomColor, String textColor)
        {
            this.washBookId = washBookId;
            this.washBookName = washBookName;
            this.washBookDescription = washBookDescription;
            this.price = price;
            this.salesTaxAmount = salesTaxAmount;
            this.gradientTopColor = gradientTopColor;
            this.gradientBottomColor = gradientBottomColor;
            this.textColor = textColor;
        }

        public String getWashBookId() { return(washBookId); }
        public String getWashBookName() { return(washBookName); }
        public String getWashBookDescription() { return(washBookDescription); }
        public String getPrice() { return(price); }
        public String getSalesTaxAmount() { return(salesTaxAmount); }
        public String getGradientTopColor() { return(gradientTopColor); }
        public String getGradientBottomColor() { return(gradientBottomColor); }
        public String getTextColor() { return(textColor); }
    }

    //
    // onAttach() manages context
    // NOTE: Both overloads of onAttach are included so that the context is stored
    // whichever one the platform calls
    //
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashBooksSelectBookFragment onAttach(Context)...");
        // Either overload may be the one that runs, so each ends by storing the context through
        // the same helper.
        onAttachToContext(context);
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashBooksSelectBookFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }
    /**
     * The stored context is used to build the adapter and, while non-null, marks the fragment as
     * attached for the response listener.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashBooksSelectBookFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashBooksSelectBookFragment onCreateView...");
        // Passing false leaves attaching the returned view to container to the framework.
        return inflater.inflate(R.layout.fragment_car_wash_books_select_book, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The arguments must hold a HashMap under BUNDLE_PARAMETERS_MAP. The same map object is
        // read by the back handler, filled by the continue handler and handed on, so it carries
        // values between screens.
        Log.i("INFO", "Inside CarWashBooksSelectBookFragment onViewCreated...");

        // Retrieve the Parameters Map passed into the Bundle to this Fragment
        final HashMap<String, String> parametersMap = (HashMap<String, String>) this.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        //
        // Set background image
        //
        JSONObject stylesJson = AppManager.getInstance().appContent.optJSONObject("styles");
        // The null fallback makes the URL null, rather than an empty string, when the styles
        // object has no such key.
        final String viewBackgroundImageUrl = stylesJson.optString("viewBackgroundImageUrl", null);

        // Load Background Image with Picasso
        final ImageView backgroundImage = new ImageView(view.getContext());
        // backgroundImage is never added to a layout. It only serves as Picasso's target, and on
        // success its drawable is copied onto the container's background.
        frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_books_select_book_container);
        Picasso.with(view.getContext()).load(viewBackgroundImageUrl).into(backgroundImage, new Callback() {
            @Override
            public void onSuccess() {
                Log.i("INFO", "Loaded Background Image with Picasso... URL [" + viewBackgroundImageUrl + "]");
                frameLayout.setBackground(backgroundImage.getDrawable());
            }
            @Override
            public void onError() {
                // On failure nothing is changed, so the container keeps whatever background it
                // already had.
                Log.i("INFO", "Failed to Load Background Image with Picasso...");
            }
        });

        //
        // Wire up Back button
        //
        ImageView backButtonImageView = (ImageView) view.findViewById(R.id.img_car_wash_books_select_book_back_button);
        backButtonImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Log.i("INFO", "Pressed BACK");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                // Retrieve the name of the toolbar title for the Activity we are returning to
                String previousToolbarTitle = parametersMap.get("com.syvator.SyvaTor.KEY_PREVIOUS_TOOLBAR_TITLE");
                // Return to Car Wash Books fragment
                TabsActivity tabsActivity = (TabsActivity) getActivity();
                // Returns to the CarWashBooks fragment under the toolbar title that the previous
                // screen stored in the map.
                tabsActivity.displayFragment("CarWashBooks", previousToolbarTitle, false, null);

            }
        });

        // Setup UI objects
        infoMessage = (TextView) view.findViewById(R.id.text_car_wash_books_select_book_info_message);
        // These views must be found before getCarWashBooks, which immediately hides the list and
        // shows the loading message.
        listView = (ListView) view.findViewById(R.id.listview_washbooks);


        // Load the Array List as a List View
        getCarWashBooks();


        // Wire up CONTINUE button
        continueButton = (Button) view.findViewById(R.id.button_select_wash_book_continue);
        // continueButton is assigned after the request is queued. This works because Volley posts
        // its callbacks to the main thread, so refreshWashBooks, which uses the button, runs only
        // after onViewCreated returns.
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed CONTINUE!");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Store details of selected Wash Book into parametersMap
                parametersMap.put("com.syvator.SyvaTor.KEY_SELECTED_WASH_BOOK_ID", selectedWashBookId);
                // The selected id and these three values are copied into the shared map under
                // fixed keys. refreshWashBooks enables the button only once a row has set
                // selectedWashBookId.
                parametersMap.put("com.syvator.SyvaTor.KEY_SELECTED_WASH_BOOK_NAME", selectedWashBookName);
                parametersMap.put("com.syvator.SyvaTor.KEY_SELECTED_WASH_BOOK_PRICE", selectedWashBookPrice);
                parametersMap.put("com.syvator.SyvaTor.KEY_SELECTED_WASH_BOOK_SALES_TAX_AMOUNT", selectedWashBookSalesTaxAmount);

                TabsActivity tabsActivity = (TabsActivity) getActivity();
                // Passes the updated map on to the next fragment with an empty title.
                tabsActivity.displayFragment("CarWashBooksPaymentStripe", "", true, parametersMap);

            }
        });

    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashBooksSelectBookFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashBooksSelectBookFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashBooksSelectBookFragment onDetach...");
        super.onDetach();
        // Clearing context after detach lets a late web service response see that the fragment has
        // left its host and return early.
        this.context = null;
    }

    // Array Adapter for the "Wash Books" Listview
    public class WashBookArrayAdapter extends ArrayAdapter<WashBook> {
        /**
         * Kept for getView, which falls back to the activity or to the AppManager instance when
         * this is null.
         */
        private final Context context;
        private final int resourceId;
        /**
         * This is the fragment's own washBooks list, so positions match its current contents.
         */
        private final List<WashBook> values;

        public WashBookArrayAdapter(Context context, int resourceId, List<WashBook> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        // Builds the row View for a Wash Book, styled from its colors and selection state
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a new row on every call and ignores convertView, so each redraw rebuilds
            // the visible rows with the current selection state. Each row's click listener
            // captures that book's values through the final locals below.
            Context context = this.context;
            if (context == null) {
                if (getActivity() == null) {
                    // The AppManager instance is used as a Context here, as the last fallback when
                    // neither the stored context nor the activity exists.
                    context = AppManager.getInstance();
                } else {
                    context = getActivity();
                }
            }
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(this.resourceId, parent, false);
            WashBook washBook = values.get(position);

            final String washBookId = washBook.getWashBookId();
            final String washBookName = washBook.getWashBookName();
            final String washBookDescription = washBook.getWashBookDescription();
            final String price = washBook.getPrice();
            final String salesTaxAmount = washBook.getSalesTaxAmount();
            final String gradientTopColor = washBook.getGradientTopColor();
            final String gradientBottomColor = washBook.getGradientBottomColor();
            final String textColor = washBook.getTextColor();
            Log.i("INFO", "Created Car Wash Book Row... Wash Book ID [" + washBookId + "], Wash Book Name [" + washBookName + "]");

            int textColorInt = 0;
            // optString turns a JSON null into the string "null" and a missing key into "", so
            // both are tested along with null. Any string without "rgb" also falls back to white,
            // so only strings containing "rgb" reach getColorWithRGB.
            if (textColor == null || "null".equals(textColor) || textColor.isEmpty() || textColor.indexOf("rgb") < 0) {
                textColorInt = Color.rgb(255, 255, 255);  // By default, set text color to WHITE
            } else {
                textColorInt = AppManager.getInstance().getColorWithRGB(textColor);
            }

            boolean isWashBookSelected = false;
            // Selection is matched by id, so after loadWashBooks rebuilds the objects the same
            // book stays highlighted as long as its id is unchanged.
            if (CarWashBooksSelectBookFragment.this.selectedWashBookId != null) {
                if (washBookId.equals(CarWashBooksSelectBookFragment.this.selectedWashBookId)) {
                    isWashBookSelected = true;
                }
            }

            // Set Wash Book Name text
            TextView textViewWashBookName = (TextView) rowView.findViewById(R.id.text_car_wash_book_name);
            textViewWashBookName.setText(washBookName);
            textViewWashBookName.setTextColor(textColorInt);

            // Set Wash Book Price text
            String currencySymbol = AppManager.getInstance().getCurrencySymbol();
            TextView textViewWashBookPrice = (TextView) rowView.findViewById(R.id.text_car_wash_book_price);
            // Every ".00" is removed: "25.00" shows as the currency symbol followed by "25",
            // "100.00" becomes "100", and "12.50" keeps its cents.
            textViewWashBookPrice.setText(currencySymbol + price.replace(".00",""));
            textViewWashBookPrice.setTextColor(textColorInt);

            // Set Wash Book Description text
            TextView textViewWashBookDescription = (TextView) rowView.findViewById(R.id.text_car_wash_book_description);
            textViewWashBookDescription.setText(washBookDescription);
            textViewWashBookDescription.setTextColor(textColorInt);

            // Set background to Gradient
            int gradientTopColorInt = 0;
            int gradientBottomColorInt = 0;
            // A gradient is built only when both colors pass the same "rgb" test. Otherwise
            // gradientDrawable stays null, and setBackground(null) leaves the row with no
            // background.
            GradientDrawable gradientDrawable = null;
            if (gradientTopColor == null || "null".equals(gradientTopColor) || gradientTopColor.isEmpty() || gradientTopColor.indexOf("rgb") < 0) {
                // Do NOT set background to Gradient
            } else if (gradientBottomColor == null || "null".equals(gradientBottomColor) || gradientBottomColor.isEmpty() || gradientBottomColor.indexOf("rgb") < 0) {
                // Do NOT set background to Gradient
            } else {
                gradientTopColorInt = AppManager.getInstance().getColorWithRGB(gradientTopColor);
                gradientBottomColorInt = AppManager.getInstance().getColorWithRGB(gradientBottomColor);

                int[] colors = {gradientTopColorInt, gradientBottomColorInt};
                gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                // The 8 dp corner radius is converted to pixels so the rounding looks the same
                // across screen densities.
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            }

            // The selection border is drawn on the gradient, so a selected row whose colors did
            // not qualify shows no highlight.
            if (isWashBookSelected && gradientDrawable != null) {
                // Give this row a thick border
                int borderColorInt = Color.rgb(170, 255, 170);  // Very Light Green
                // The border width is 5 dp, converted to pixels the same way as the corner radius.
                gradientDrawable.setStroke(AppManager.getInstance().getPixelValueFromDpValue(5), borderColorInt);
            }

            // Set row background
            rowView.setBackground(gradientDrawable);

            // Handle wash book row clicked
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Selected Wash Book ID [" + washBookId + "]");

                    // Store details of selected Wash Book
                    CarWashBooksSelectBookFragment.this.selectedWashBookId = washBookId;
                    // A tap only records the selection. refreshWashBooks then redraws every row,
                    // so the border moves to this row and the continue button becomes enabled.
                    CarWashBooksSelectBookFragment.this.selectedWashBookName = washBookName;
                    CarWashBooksSelectBookFragment.this.selectedWashBookPrice = price;
                    CarWashBooksSelectBookFragment.this.selectedWashBookSalesTaxAmount = salesTaxAmount;

                    // Refresh the Car Wash Books available
                    refreshWashBooks();

                }
            });

            return rowView;
        }
    }

    // Load Car Wash Books from JSON, and display the listview
    private void loadWashBooks() {
        // Needs jsonCarWashBooks to be set, which the response listener does just before calling
        // this.
        Log.i("INFO", "Load Wash Books...");

        // Clearing first keeps repeated loads from appending duplicates to the list the adapter
        // shows.
        this.washBooks.clear();  // Remove old data

        //
        // Add Wash Books from server
        //
        for (int i = 0; i < this.jsonCarWashBooks.length(); i++) {
            JSONObject jsonCarWashBook = this.jsonCarWashBooks.optJSONObject(i);
            // optString never returns null here: absent keys give "" and JSON nulls give "null",
            // and the color checks in getView handle both.
            final String washBookId = jsonCarWashBook.optString("washBookId");
            final String washBookName = jsonCarWashBook.optString("washBookName");
            final String washBookDescription = jsonCarWashBook.optString("washBookDescription");
            final String price = jsonCarWashBook.optString("price");
            final String salesTaxAmount = jsonCarWashBook.optString("salesTaxAmount");
            final String gradientTopColor = jsonCarWashBook.optString("gradientTopColor");
            final String gradientBottomColor = jsonCarWashBook.optString("gradientBottomColor");
            final String textColor = jsonCarWashBook.optString("textColor");

            this.washBooks.add(new WashBook(washBookId, washBookName, washBookDescription, price, salesTaxAmount, gradientTopColor, gradientBottomColor, textColor));
        }

        // Load ListView adapter
        int indexOfVisibleViewToScrollTo = this.listView.getFirstVisiblePosition();
        // The scroll position is saved before the adapter is replaced. For example, if row 3 is
        // first visible and its top is 20 px above the list's top padding, the offset is -20, and
        // setSelectionFromTop(3, -20) puts the list back where it was.
        int pixelsFromTopOfVisibleView = 0;
        View view = this.listView.getChildAt(0);
        if (view != null) {
            pixelsFromTopOfVisibleView = view.getTop() - listView.getPaddingTop();
        }
        // A new adapter is built on every load, wrapping the same washBooks list.
        this.washBookArrayAdapter = new WashBookArrayAdapter(this.context, R.layout.list_row_car_wash_book, this.washBooks);
        this.listView.setAdapter(this.washBookArrayAdapter);

        // Scroll back to position before ListView items refreshed
        this.washBookArrayAdapter.notifyDataSetChanged();
        this.listView.setSelectionFromTop(indexOfVisibleViewToScrollTo, pixelsFromTopOfVisibleView);

        // If no Wash Books available, set info message to "No Wash Books Available"
        if (washBooks.isEmpty()) {
            // The response listener has just shown the list, so an empty result hides it again and
            // shows the message in its place.
            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("No Wash Books Available");
        }

        // Refresh Wash Books
        this.refreshWashBooks();
    }

    // Refresh with currently selected Wash Book (if any)
    private void refreshWashBooks() {
        // Uses washBookArrayAdapter, so it is only reached after loadWashBooks has created one. It
        // runs at the end of each load and after every row tap.
        Log.i("INFO", "Refresh Wash Books...");

        // Refresh ListView, so selected Wash Book has outline around it
        this.washBookArrayAdapter.notifyDataSetChanged();

        // Update state of CONTINUE button
        boolean isButtonEnabled = false;
        // The button is enabled exactly when a book id has been chosen, and a chosen id stays set
        // across reloads.
        if (this.selectedWashBookId != null) {
            isButtonEnabled = true;
        }

        // By default, set background of CONTINUE button to "Disabled"
        Drawable continueButtonBackgroundDrawable = null;
        // getDrawable(int, Theme) exists from Lollipop onward, so older versions use the
        // one-argument form. The disabled drawable is the starting point.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            continueButtonBackgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
        } else {
            continueButtonBackgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        }

        // If button is enabled, set it to a Gradient
        if (isButtonEnabled) {

            // By default, assume Enabled button will NOT have gradients
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // With a selection, the enabled drawable replaces the disabled one, and a
                // configured gradient below can replace it in turn.
                continueButtonBackgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
            } else {
                continueButtonBackgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            }

            // If gradients for Enabled button are specified in AppConfig, use them
            JSONObject stylesJson = AppManager.getInstance().appContent.optJSONObject("styles");
            // Read from the same styles object as the background image, fetched again on each
            // refresh.
            String buttonEnabledBackgroundColorTopLeft = stylesJson.optString("buttonEnabledBackgroundColorTopLeft");  // Used as gradient top color
            String buttonEnabledBackgroundColorBottomRight = stylesJson.optString("buttonEnabledBackgroundColorBottomRight");  // Used as gradient bottom color

            boolean isTopGradientColorSpecified = true;
            // Uses the same test as the row colors: a null, "null", empty or non-"rgb" string
            // counts as not specified.
            if (buttonEnabledBackgroundColorTopLeft == null || "null".equals(buttonEnabledBackgroundColorTopLeft) || buttonEnabledBackgroundColorTopLeft.isEmpty() || buttonEnabledBackgroundColorTopLeft.indexOf("rgb") < 0) {
                // Top gradient color is NOT properly specified
                isTopGradientColorSpecified = false;
            }

            boolean isBottomGradientColorSpecified = true;
            if (buttonEnabledBackgroundColorBottomRight == null || "null".equals(buttonEnabledBackgroundColorBottomRight) || buttonEnabledBackgroundColorBottomRight.isEmpty() || buttonEnabledBackgroundColorBottomRight.indexOf("rgb") < 0) {
                // Bottom gradient color is NOT properly specified
                isBottomGradientColorSpecified = false;
            }

            // If top and bottom gradient colors were specified, use gradients (else keep the enabled drawable)
            if (isTopGradientColorSpecified && isBottomGradientColorSpecified) {
                // Both colors are converted only after both passed the check, so getColorWithRGB
                // receives only strings containing "rgb".
                int[] colors = {AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft), AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight)};
                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                continueButtonBackgroundDrawable = gradientDrawable;
            }

        }

        // Enabled state and background are set together, so the button's look matches whether it
        // accepts taps.
        continueButton.setEnabled(isButtonEnabled);
        continueButton.setBackground(continueButtonBackgroundDrawable);

    }

    // Retrieve Car Wash Books by making async web service call
    private void getCarWashBooks() {
        // Called once from onViewCreated. It shows the loading state, builds and queues the
        // request, and returns at once, with results arriving in the listeners.
        Log.i("INFO", "Get Car Wash Books...");

        // Display please wait message
        this.listView.setVisibility(View.GONE);
        this.infoMessage.setVisibility(View.VISIBLE);
        this.infoMessage.setText("Loading...");

        // Location id and email come from shared preferences with "" defaults and are escaped with
        // Uri.encode before being appended as query parameters.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String locationId = sharedPreferences.getString("com.syvator.SyvaTor.KEY_LOCATION_ID", "");
        String emailAddress = sharedPreferences.getString("com.syvator.SyvaTor.KEY_USER_EMAIL_ADDRESS", "");

        String url = "https://www.mobile-backend.example/ws/mobile/getcarwashbooks.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + Uri.encode(locationId) + "&email=" + Uri.encode(emailAddress);

        // Json array request to invoke web service and parse results
        Response.Listener listener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray jsonCarWashBooks) {
                Log.i("INFO", "Web Service Response (Get Car Wash Books) = [" + jsonCarWashBooks.toString() + "]");

                // Ignore the response if the fragment has already detached
                if (CarWashBooksSelectBookFragment.this.context == null) {
                    // Without this check, a response arriving after onDetach would rebuild the
                    // adapter and change views of a fragment that has left its host.
                    return;
                }

                // Store the Car Wash Books JSON
                CarWashBooksSelectBookFragment.this.jsonCarWashBooks = jsonCarWashBooks;

                // Restore the "View" state
                CarWashBooksSelectBookFragment.this.listView.setVisibility(View.VISIBLE);
                // Reverses the loading state so the list shows and the message hides before the
                // rows are built.
                CarWashBooksSelectBookFragment.this.infoMessage.setVisibility(View.GONE);

                // Load Wash Books
                loadWashBooks();
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Books)... Error Message [" + error.getMessage() + "]");

                // The list stays hidden from the loading step, and only the message text changes
                // from loading to an error. No retry is made.
                CarWashBooksSelectBookFragment.this.infoMessage.setText("Error Retrieving\nCar Wash Books");

            }
        };
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null, listener, errorListener) {

            // Set HTTP headers before sending web service request
            @Override
            public Map<String, String> getHeaders()
                    throws AuthFailureError {

                // Set headers
                Map<String, String> headers = new HashMap<String, String>();

                // Headers are built per request, so the current access token from AppManager is
                // sent each time.
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return(headers);
            }

        };

        // Caching is turned off so each fetch goes to the server instead of reusing a stored
        // response.
        jsonArrayRequest.setShouldCache(false);
        // Queued on the shared request queue held by AppManager. The call returns before the
        // request completes.
        AppManager.getInstance().httpRequestQueue.add(jsonArrayRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");

    }


}
