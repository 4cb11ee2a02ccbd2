/*
 * Shows the signed-in user's wash book washes and lets them pick one unredeemed wash to redeem.
 * onViewCreated first sends the user to the account flow when nobody is logged in, or to the wash
 * code screen when a stored wash code exists. Otherwise it wires the toolbar and buttons and calls
 * getUserWashBookWashes. That request fills jsonWashBookWashes, and refreshView turns it into the
 * washBookWashes list, binds it through UserWashBookWashArrayAdapter and calls
 * refreshRedeemButton. Tapping an unredeemed row stores selectedWashId and selectedWashBookId and
 * runs refreshView again, and Redeem passes that pair on to the check-in fragment.
 */
package com.syvator.SyvaTor.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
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
import com.syvator.SyvaTor.utilities.ExpandableHeightListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uses the platform android.app.Fragment, so every navigation reaches the host through
 * getActivity() cast to TabsActivity.
 */
public class CarWashBooksFragment extends Fragment {

    /**
     * Host context saved on attach and cleared in onDetach; refreshView and the adapter fall back
     * to the activity or the AppManager instance when it is null.
     */
    Context context;
    FrameLayout frameLayout;
    ExpandableHeightListView listView;
    TextView infoMessage;
    TextView viewAvailableWashBooksButton;
    Button redeemButton;

    /**
     * Last wash array returned by the web service; it stays null until the first successful
     * response, and refreshView treats null as no washes.
     */
    JSONArray jsonWashBookWashes = null;
    /**
     * Wash picked by tapping an unredeemed row, set together with selectedWashBookId; the Redeem
     * button only navigates when both are non-null.
     */
    String selectedWashId = null;
    String selectedWashBookId = null;

    /**
     * Rows built by refreshView from jsonWashBookWashes; the same list object is handed to each
     * new adapter and counted by refreshRedeemButton, so it is cleared and refilled in place
     * rather than replaced.
     */
    ArrayList<WashBookWash> washBookWashes = new ArrayList<>();

    /**
     * Called on API 23 and later; both overloads lead into onAttachToContext, so if the platform
     * invokes both, the field just receives the same host twice.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashBooksFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Older platforms have only this Activity overload, so it must store the context as well.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashBooksFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashBooksFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashBooksFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_books, container, false);
    }

    @Override
    public void onViewCreated (final View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashBooksFragment onViewCreated...");

        // Login state is checked before any view setup, so a logged-out user never reaches the
        // list and no wash request is sent.
        AppManager appManager = AppManager.getInstance();

        SharedPreferences appSharedPreferences = appManager.getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        boolean userIsLoggedIn = appSharedPreferences.getBoolean("com.syvator.SyvaTor.KEY_USER_LOGGED_IN", false);

        // Arguments are read up front because they are forwarded to the account flow when the user
        // is not logged in.
        String fragmentId = getArguments().getString("FRAGMENT_ID");
        String menuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
        boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

        if (!userIsLoggedIn) {

            // Records where the user was heading, with the back-button flag written as "Y" or "N"
            // because the map holds only strings, adds member-club texts for the account screens,
            // and hands it all to the AccountOverview fragment.
            HashMap<String, String> preLoginFragmentAttributesMap = new HashMap<String, String>();

            preLoginFragmentAttributesMap.put("com.syvator.SyvaTor.KEY_PRE_LOGIN_FRAGMENT_ID", fragmentId);
            preLoginFragmentAttributesMap.put("com.syvator.SyvaTor.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitle);
            preLoginFragmentAttributesMap.put("com.syvator.SyvaTor.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", includeBackButton ? "Y" : "N");

            preLoginFragmentAttributesMap.put("com.syvator.SyvaTor.KEY_ACCOUNT_OVERVIEW_TITLE", AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_YOUR_MEMBERSHIP_AWAITS"));
            preLoginFragmentAttributesMap.put("com.syvator.SyvaTor.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_MEMBER_CLUB"));
            preLoginFragmentAttributesMap.put("com.syvator.SyvaTor.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_MEMBER_SIGN_UP"));
            preLoginFragmentAttributesMap.put("com.syvator.SyvaTor.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_MEMBER_CLUB"));
            preLoginFragmentAttributesMap.put("com.syvator.SyvaTor.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_MEMBER_CLUB"));

            ((TabsActivity)getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, preLoginFragmentAttributesMap);

            // Returning here skips all view setup and the web request for logged-out users.
            return;

        }

        // A non-empty stored wash code opens the wash code screen instead of the list; because the
        // default is "", an absent key and an empty value lead to the same result.
        String washCodeWashBook = appSharedPreferences.getString("com.syvator.SyvaTor.KEY_WASH_CODE_WASH_BOOK", "");
        if (!washCodeWashBook.isEmpty()) {
            ((TabsActivity)getActivity()).displayFragment("CarWashBooksWashCode", "", false, null);
            return;
        }

        // The null default makes the URL null when the styles object has no background image
        // entry.
        String backgroundImageUrl = AppManager.getInstance().appContent
                .optJSONObject("styles").optString("viewBackgroundImageUrl", null);

        // Picasso needs an ImageView target, so an unattached one is created and, on success, its
        // drawable is copied onto the container's background; on failure the background is left as
        // it is.
        final ImageView backgroundImage = new ImageView(view.getContext());
        frameLayout = view.findViewById(R.id.fragment_car_wash_books_container);

        Picasso.with(view.getContext())
                .load(backgroundImageUrl)
                .into(backgroundImage, new Callback() {

                    @Override
                    public void onSuccess() {
                        Log.i("INFO", "Loaded Background Image with Picasso... URL ["+backgroundImageUrl + "]");
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }

                    @Override
                    public void onError() {
                        Log.i("INFO", "Failed to Load Background Image with Picasso...");
                    }});

        listView = view.findViewById(R.id.listview_wash_book_washes);
        infoMessage = view.findViewById(R.id.text_car_wash_books_info_message);

        // Fallback toolbar title, replaced by the featureName of the first menu item whose id is
        // "carwashbooks"; with no such item the default stays.
        String menuItemName = "My Wash Books";

        JSONArray appMenuItems = AppManager.getInstance().menuItems;
        for (int i = 0; i < appMenuItems.length(); i++) {
            JSONObject menuItem = appMenuItems.optJSONObject(i);
            String featureId = menuItem.optString("id");
            if (featureId.equals("carwashbooks")) {
                menuItemName = menuItem.optString("featureName");
                break;
            }
        }

        TextView topToolbarTitle = view.findViewById(R.id.top_toolbar_car_wash_books_title);
        topToolbarTitle.setText(menuItemName);

        // The toolbar add button and the view-available link both open the book selection screen;
        // only the toolbar button plays the click sound.
        TextView addWashBookButton = view.findViewById(R.id.top_toolbar_car_wash_books_add_book);
        addWashBookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed ADD WASH BOOK");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                viewWashBooksButtonPressed();
            }
        });

        viewAvailableWashBooksButton = view.findViewById(R.id.text_view_available_wash_books);
        viewAvailableWashBooksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed VIEW AVAILABLE WASH BOOKS");
                viewWashBooksButtonPressed();
            }
        });

        redeemButton = view.findViewById(R.id.button_wash_book_wash_redeem);
        redeemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.i("INFO", "Pressed REDEEM");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // refreshRedeemButton only checks that some wash is unredeemed, so the button can
                // be enabled with nothing selected; a missing selection is answered with this
                // dialog.
                if (selectedWashId == null || selectedWashBookId == null) {

                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    alertDialog.setTitle("Oops!");
                    alertDialog.setMessage("Please tap on and select an available wash to redeem first before tapping the Redeem button.");
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                    alertDialog.show();

                } else {

                    // Hands the selected book id and wash id to the CarWashBooksCheckIn fragment.
                    HashMap<String, String> fragmentAttributesMap = new HashMap<String, String>();
                    fragmentAttributesMap.put("com.syvator.SyvaTor.KEY_SELECTED_WASH_BOOK_ID", selectedWashBookId);
                    fragmentAttributesMap.put("com.syvator.SyvaTor.KEY_SELECTED_WASH_BOOK_WASH_ID", selectedWashId);

                    ((TabsActivity)getActivity()).displayFragment("CarWashBooksCheckIn", "", true, fragmentAttributesMap);

                }
            }
        });

        // Runs against the still-empty list, so the button starts disabled; getUserWashBookWashes
        // then sets the loading state and sends the request.
        refreshRedeemButton();

        // Make call to the web service to obtain user's wash book washes
        getUserWashBookWashes();

    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashBooksFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashBooksFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashBooksFragment onDetach...");
        super.onDetach();
        // Because this is cleared, refreshView and the adapter need their fallbacks if they run
        // after detach.
        context = null;
    }

    /**
     * Passes the current toolbar title, which may be the configured featureName, as the previous
     * title to CarWashBooksSelectBook; it reads the title through getView(), so the view must
     * exist.
     */
    private void viewWashBooksButtonPressed() {

        Log.i("INFO", "View Wash Books Button Pressed");

        HashMap<String, String> fragmentAttributesMap = new HashMap<String, String>();
        fragmentAttributesMap.put("com.syvator.SyvaTor.KEY_PREVIOUS_TOOLBAR_TITLE", ((TextView) getView().findViewById(R.id.top_toolbar_car_wash_books_title)).getText().toString());
        ((TabsActivity)getActivity()).displayFragment("CarWashBooksSelectBook", "", false, fragmentAttributesMap);
    }

    /**
     * Rebuilds washBookWashes from the latest JSON, binds a new adapter while keeping the scroll
     * offset, switches between the list and the empty message, and refreshes the Redeem button. It
     * runs after each web response and after each row selection.
     */
    private void refreshView() {

        Log.i("INFO", "Refresh View");

        // Cleared first so repeated calls do not add duplicate rows; any missing JSON field
        // becomes "" through optString.
        washBookWashes.clear();

        if (jsonWashBookWashes != null) {
            for (int i=0 ; i<jsonWashBookWashes.length() ; i++) {
                JSONObject userWashBookWash = jsonWashBookWashes.optJSONObject(i);
                String washId = userWashBookWash.optString("washId");
                String washBookId = userWashBookWash.optString("washBookId");
                String washBookItemName = userWashBookWash.optString("washBookItemName");
                String washIndex = userWashBookWash.optString("washIndex");
                String totalWashes = userWashBookWash.optString("totalWashes");
                String redeemed = userWashBookWash.optString("redeemed");
                String redeemedDateTimeUTC = userWashBookWash.optString("redeemedDateTimeUTC");
                String orderReferenceId = userWashBookWash.optString("orderReferenceId");
                String purchaseDateTimeUTC = userWashBookWash.optString("purchaseDateTimeUTC");

                WashBookWash washBookWash = new WashBookWash(washId, washBookId, washBookItemName, washIndex, totalWashes, redeemed, redeemedDateTimeUTC, orderReferenceId, purchaseDateTimeUTC);
                washBookWashes.add(washBookWash);
            }
        }

        // Cache the listview scroll position
        int listViewIndex = listView.getFirstVisiblePosition();
        View listViewIndexView = listView.getChildAt(0);
        // Offset of the first visible row from the top padding, kept so the exact position can be
        // restored. For example, first visible position 4 with its top at -30 and padding 10 gives
        // topValue -40, and setSelectionFromTop(4, -40) puts that row back at the same pixel.
        int topValue = (listViewIndexView == null ? 0 : listViewIndexView.getTop() - listView.getPaddingTop());

        // Prefers the attached context, then the activity, then the AppManager instance, so the
        // adapter is always given a context.
        Context displayContext = context;
        if (displayContext == null) {
            if (getActivity() == null) {
                displayContext = AppManager.getInstance();
            } else {
                displayContext = getActivity();
            }
        }

        // Each refresh makes a new adapter over the same washBookWashes list.
        UserWashBookWashArrayAdapter userWashBookWashArrayAdapter = new UserWashBookWashArrayAdapter(displayContext, R.layout.list_row_user_wash_book_wash, washBookWashes);
        listView.setAdapter(userWashBookWashArrayAdapter);
        userWashBookWashArrayAdapter.notifyDataSetChanged();

        listView.setExpanded(true);

        // Reset the cached scroll position for the listview
        listView.setSelectionFromTop(listViewIndex, topValue);

        // Empty covers both a null response and an empty array.
        if (washBookWashes.isEmpty()) {
            // Display info message indicating that there are no washes
            String emptyWashBooksMessage = AppManager.getInstance().appContent
                    .optJSONObject("carwashbooks").optString("carWashBooksEmptyMessage");

            // A JSON null comes out of optString as the text "null", so it is treated like a
            // missing message and replaced by the default.
            if (emptyWashBooksMessage.isEmpty() || emptyWashBooksMessage.equals("null")) {
                emptyWashBooksMessage = "No Washes Available";
            }

            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText(emptyWashBooksMessage);
        }
        else {
            // Wash book washes list has items
            listView.setVisibility(View.VISIBLE);
            infoMessage.setVisibility(View.GONE);
        }

        refreshRedeemButton();
    }

    /**
     * Enables Redeem only when at least one wash has redeemed equal to "N". A value other than "Y"
     * or "N" does not count here and does not show as cancelled in the list.
     */
    private void refreshRedeemButton() {

        Log.i("INFO", "Refresh Redeem Button");

        int availableWashesCount = 0;

        for (WashBookWash washBookWash : washBookWashes) {
            if (washBookWash.getRedeemed().equals("N")) {
                availableWashesCount++;
            }
        }

        // Starts from the disabled drawable and swaps it only when washes are available; the API
        // level picks the getDrawable form because the overload that takes a theme needs Lollipop.
        Drawable redeemButtonBackgroundDrawable;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            redeemButtonBackgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
        } else {
            redeemButtonBackgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        }

        boolean redeemButtonEnabled = true;

        if (availableWashesCount > 0) {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                redeemButtonBackgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
            } else {
                redeemButtonBackgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            }

            // Style colors from the app content are used only if both are present, are not the
            // text "null", and contain "rgb"; otherwise the enabled drawable from resources stays.
            String buttonEnabledBackgroundColorTopLeft = AppManager.getInstance().appContent
                    .optJSONObject("styles")
                    .optString("buttonEnabledBackgroundColorTopLeft");

            String buttonEnabledBackgroundColorBottomRight = AppManager.getInstance().appContent
                    .optJSONObject("styles")
                    .optString("buttonEnabledBackgroundColorBottomRight");

            boolean topLeftColorValid = true;
            boolean bottomRightColorValid = true;
            if (buttonEnabledBackgroundColorTopLeft == null
                    || "null".equals(buttonEnabledBackgroundColorTopLeft)
                    || buttonEnabledBackgroundColorTopLeft.isEmpty() || buttonEnabledBackgroundColorTopLeft.indexOf("rgb") < 0) {
                topLeftColorValid = false;
            }
            if (buttonEnabledBackgroundColorBottomRight == null
                    || "null".equals(buttonEnabledBackgroundColorBottomRight)
                    || buttonEnabledBackgroundColorBottomRight.isEmpty() || buttonEnabledBackgroundColorBottomRight.indexOf("rgb") < 0) {
                bottomRightColorValid = false;
            }

            if (topLeftColorValid && bottomRightColorValid) {
                int[] colors = {AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft), AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight)};
                // The first color is drawn at the top and the second at the bottom, with 8 dp
                // corners converted to pixels by AppManager.
                GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                redeemButtonBackgroundDrawable = gradient;
                gradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradient.setShape(GradientDrawable.RECTANGLE);
            }
        }
        else {
            // There are no available washes to redeem
            redeemButtonEnabled = false;
        }

        // Enabled state and background are set together so the button's look matches whether it
        // responds.
        redeemButton.setEnabled(redeemButtonEnabled);
        redeemButton.setBackground(redeemButtonBackgroundDrawable);

    }

    /**
     * Puts the screen in a loading state, then asks the web service for the logged-in user's
     * washes. A response replaces jsonWashBookWashes and calls refreshView. An error only changes
     * the message text, which leaves the list hidden and Redeem disabled.
     */
    private void getUserWashBookWashes() {

        Log.i("INFO", "Get User Wash Book Washes...");

        // Disable the Redeem button while the data is loading
        Drawable redeemButtonBackgroundDrawable;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            redeemButtonBackgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
        } else {
            redeemButtonBackgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        }
        // Uses the same disabled look as refreshRedeemButton, so Redeem cannot be tapped against
        // old data while loading.
        redeemButton.setEnabled(false);
        redeemButton.setBackground(redeemButtonBackgroundDrawable);

        // Hide the listview and display a LOADING info message
        listView.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        // Get shared preferences for currently logged in user
        SharedPreferences sharePreferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // The email identifies the user in the query; if none is stored, an empty value is sent.
        String userEmailAddress = sharePreferences.getString("com.syvator.SyvaTor.KEY_USER_EMAIL_ADDRESS", "");

        // Uri.encode escapes the email for the query string, so a+b@c becomes a%2Bb%40c and the
        // plus sign is not read as a space.
        String WebServiceURL = "https://www.api-host.example/ws/mobile/getuserwashbookwashes.php?appid=" + AppManager.getInstance().getAppId() + "&email=" + Uri.encode(userEmailAddress);

        // Volley delivers these callbacks on the main thread, so they can change views directly.
        Response.Listener<JSONArray> listener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray jsonResponse) {
                Log.i("INFO", "Web Service Response (Get User Wash Book Washes) = [" + jsonResponse.toString() + "]");

                jsonWashBookWashes = jsonResponse;

                // Visibility is set here and then corrected by refreshView if the array turns out
                // to be empty.
                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);

                refreshView();
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get User Wash Book Washes)... Error Message [" + error.getMessage() + "]");
                // Only the message changes; jsonWashBookWashes and the selection keep their
                // earlier values.
                infoMessage.setText("Loading Error");
            }
        };

        int getMethod = Request.Method.GET;
        // The anonymous subclass overrides getHeaders to send the access token held by AppManager
        // with the request.
        JsonArrayRequest jsonObjectRequest = new JsonArrayRequest(getMethod, WebServiceURL, null, listener, errorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> mParams = new HashMap<String, String>();
                // Add custom headers here
                mParams.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return mParams;
            }

        };
        // Caching is off, so each load fetches the current redemption state instead of a stored
        // reply.
        jsonObjectRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + WebServiceURL+"]");
    }

    /**
     * Binds one WashBookWash per row. As an inner class it reads the fragment's selectedWashId
     * and, on a tap, writes the selection and calls the fragment's refreshView.
     */
    public class UserWashBookWashArrayAdapter extends ArrayAdapter<WashBookWash> {
        /**
         * Shadows the fragment's context field; getActivity() below still refers to the enclosing
         * fragment.
         */
        private final Context context;
        private final int resourceId;
        private final List<WashBookWash> washBookWashes;

        public UserWashBookWashArrayAdapter(Context context, int resourceId, List<WashBookWash> fullWashListForPlan) {
            super(context, resourceId, fullWashListForPlan);
            this.context = context;
            this.resourceId = resourceId;
            this.washBookWashes = fullWashListForPlan;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Context displayContext = context;
            if (displayContext == null) {
                if (getActivity() == null) {
                    displayContext = AppManager.getInstance();
                } else {
                    displayContext = getActivity();
                }
            }

            LayoutInflater inflater = (LayoutInflater) displayContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Each call inflates its own row, so no state from an earlier row needs resetting.
            View row = inflater.inflate(resourceId, parent, false);

            final WashBookWash pWashBookWash = washBookWashes.get(position);

            final String washId = pWashBookWash.getWashId();
            final String washBookId = pWashBookWash.getWashBookId();
            final String washBookItemName = pWashBookWash.getWashBookItemName();
            final String washIndex = pWashBookWash.getWashIndex();
            final String totalWashes = pWashBookWash.getTotalWashes();
            final String redeemed = pWashBookWash.getRedeemed();
            final String redeemedDateTimeUTC = pWashBookWash.getRedeemedDateTimeUTC();
            final String orderReferenceId = pWashBookWash.getOrderReferenceId();
            final String purchaseDateTimeUTC = pWashBookWash.getPurchaseDateTimeUTC();

          // Set default background color for the cell in the listview
            Drawable backgroundColor;

            // Rows get the vehicle-plan selected background by default and the cancelled one when
            // redeemed is "Y".
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                backgroundColor = getContext().getResources().getDrawable(R.drawable.background_view_vehicle_plan_selected);
            } else {
                backgroundColor = getContext().getResources().getDrawable(R.drawable.background_view_vehicle_plan_selected, null);
            }

            // Use the cancelled background if the wash book wash has been redeemed
            if (redeemed.equals("Y")) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    backgroundColor = getContext().getResources().getDrawable(R.drawable.background_view_vehicle_plan_cancelled);
                } else {
                    backgroundColor = getContext().getResources().getDrawable(R.drawable.background_view_vehicle_plan_cancelled, null);
                }
            }

            row.setBackground(backgroundColor);

            // For example, name Premium, index 3 and total 10 give "Premium 3 of 10".
            String washDisplayName = washBookItemName + " " + washIndex + " of " + totalWashes;

            // Initialize wash name for the cell
            TextView itemNameTextView = row.findViewById(R.id.text_wash_book_wash_item_name);
            itemNameTextView.setText(washDisplayName);

            // Initialize selected checkmark for the cell
            ImageView selectedCheckmark = row.findViewById(R.id.image_selected_checkmark);
            // The checkmark shows only on the selected row, and only while that wash is still "N".
            selectedCheckmark.setVisibility((selectedWashId == null || !selectedWashId.equals(washId) || !redeemed.equals("N")) ? View.GONE : View.VISIBLE);

            // Set visibility on the "Cancelled" X in the cell indicating that the wash has been redeemed
            ImageView washPlanCancelledImageView = row.findViewById(R.id.image_cancelled_x);
            washPlanCancelledImageView.setVisibility(redeemed.equals("Y") ? View.VISIBLE : View.GONE);

            // Display the order id
            TextView orderIdTextView = row.findViewById(R.id.text_wash_book_wash_order_id);
            orderIdTextView.setText("Order ID - " + orderReferenceId);

            // Display the purchase date
            TextView purchaseDateTextView = row.findViewById(R.id.text_wash_book_wash_purchase_date);
            // Both dates are stored as epoch milliseconds in text, and this pattern formats them
            // in the device's default locale and time zone.
            SimpleDateFormat dateFormat = new SimpleDateFormat("d MMMM yyyy");
            String strTransactionDate = dateFormat.format(new Date(Long.valueOf(purchaseDateTimeUTC)));
            purchaseDateTextView.setText("Purchase Date - " + strTransactionDate);

            // Display the redemption date
            TextView redemptionDateTextView = row.findViewById(R.id.text_wash_book_wash_redemption_date);
            // The redemption date shows only for redeemed rows whose time is present and is not
            // the text "null".
            if (!redeemed.equals("Y") || redeemedDateTimeUTC == null || "null".equals(redeemedDateTimeUTC)) {
                redemptionDateTextView.setVisibility(View.GONE);
            } else {
                String strRedemptionDate = dateFormat.format(new Date(Long.valueOf(redeemedDateTimeUTC)));
                redemptionDateTextView.setText("Redemption Date - " + strRedemptionDate);
                redemptionDateTextView.setVisibility(View.VISIBLE);
            }

            // set listener on wash list cell
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Log.i("INFO", "Selected Wash ID [" + washId+"]");

                    // Taps on redeemed rows are ignored. A valid tap replaces any earlier
                    // selection, and refreshView redraws every row so the checkmark moves.
                    if (redeemed.equals("N")) {
                        // Set selected wash ID and refresh the listview to reflect the selection
                        selectedWashId = washId;
                        selectedWashBookId = washBookId;
                        refreshView();
                    }
                }
            });

            return row;
        }
    }

        /**
         * Holds one wash as read from the JSON, with every value kept as a string and no setters.
         * redeemed is compared with "Y" and "N", and both date fields are parsed as epoch
         * milliseconds when a row is drawn.
         */
        public class WashBookWash {
            private String washId;
            private String washBookId;
            private String washBookItemName;
            private String washIndex;
            private String totalWashes;
            private String redeemed;
            private String redeemedDateTimeUTC;
            private String orderReferenceId;
            private String purchaseDateTimeUTC;

            public WashBookWash(String washId, String washBookId, String washBookItemName, String washIndex, String totalWashes, String redeemed, String redeemedDateTimeUTC, String orderReferenceId, String purchaseDateTimeUTC) {
                this.washId = washId;
                this.washBookId = washBookId;
                this.washBookItemName = washBookItemName;
                this.washIndex = washIndex;
                this.totalWashes = totalWashes;
                this.redeemed = redeemed;
                this.redeemedDateTimeUTC = redeemedDateTimeUTC;
                this.orderReferenceId = orderReferenceId;
                this.purchaseDateTimeUTC = purchaseDateTimeUTC;
            }

            public String getWashId() {
                return washId;
            }
            public String getWashBookId() {
                return washBookId;
            }
            public String getWashBookItemName() {
                return washBookItemName;
            }
            public String getWashIndex() {
                return washIndex;
            }
            public String getTotalWashes() {
                return totalWashes;
            }
            public String getRedeemed() {
                return redeemed;
            }
            public String getRedeemedDateTimeUTC() {
                return redeemedDateTimeUTC;
            }
            public String getOrderReferenceId() {
                return orderReferenceId;
            }
            public String getPurchaseDateTimeUTC() {
                return purchaseDateTimeUTC;
            }
        }

}
