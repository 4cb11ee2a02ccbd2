/*
 * Shows the car wash programs available in one wash book and routes the user to the screen that
 * activates the chosen program. When the view is created it styles the screen from AppManager's
 * appContent, then sends a Volley GET for the programs and shows "Loading..." while it waits. The
 * JSON response is turned into CarWashBookProgramItem objects in the shared programs list, which
 * the nested adapter draws as coloured rows. Tapping a row, or having exactly one program, copies
 * that program's fields into the arguments' parameter map and asks TabsActivity for the next
 * fragment, picked by the activation method.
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
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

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
 * Needs a Bundle argument holding a HashMap<String, String> under "BUNDLE_PARAMETERS_MAP" and a
 * host that is a TabsActivity; both are cast without checks, so either one missing throws.
 */
public class CarWashBooksSelectProgramFragment extends Fragment {
    /**
     * Set on attach and set back to null in onDetach; the web service callback treats null as a
     * sign that the fragment has left and it must not touch the views.
     */
    Context context;
    /**
     * Holds the last array returned by the web service; refreshCarWashPrograms reads it only after
     * onResponse has stored it.
     */
    JSONArray jsonCarWashPrograms;
    FrameLayout frameLayout;
    TextView infoMessage;
    ListView listView;

    /**
     * This same list object is given to the adapter, so clearing and refilling it changes what the
     * ListView shows.
     */
    ArrayList<CarWashBookProgramItem> programs = new ArrayList<CarWashBookProgramItem>();

    @Override
    public void onAttach(Context context) {
        // Where the platform has the Context overload, its base version also calls
        // onAttach(Activity), so both overrides can run; each stores the same host object, so
        // this.context ends up the same either way.
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashBooksSelectProgramFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        // On older platform levels only this overload is called, so it must also set this.context.
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashBooksSelectProgramFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashBooksSelectProgramFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashBooksSelectProgramFragment onCreateView...");

        // attachToRoot is false because the fragment system adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_car_wash_books_select_program, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashBooksSelectProgramFragment onViewCreated...");

        // Set Background Image
        String backgroundImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageUrl", null);

        // Picasso loads into this ImageView, which is never put in the layout; the image only
        // reaches the screen when onSuccess copies its drawable onto the frame layout's
        // background.
        ImageView backgroundImage = new ImageView(view.getContext());
        frameLayout = view.findViewById(R.id.fragment_car_wash_books_select_program_container);

        // On failure the container keeps the background from its layout file; only a log line
        // records the error.
        Picasso.with(view.getContext()).load(backgroundImageUrl).into( backgroundImage, new Callback() {
            @Override
            public void onSuccess() {
                Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
                frameLayout.setBackground(backgroundImage.getDrawable());
            }

            @Override
            public void onError() {
                Log.i("INFO", "Failed to Load Background Image with Picasso...");
            }
        });

        // Set App Logo
        String logoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashservices").optString("carWashLogoImageUrl");
        // optString with no default gives "" when the key is absent, so Picasso is then asked to
        // load an empty path.
        ImageView logoImageView  = (ImageView) view.findViewById(R.id.img_car_wash_books_app_logo);
        Picasso.with(context).load(logoImageUrl).into(logoImageView);

        // Set Location Name
        HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // The location name comes from the parameter map passed in the arguments, not from shared
        // preferences as the location id does later.
        String locationName = parametersMap.get("com.syvator.SyvaTor.KEY_LOCATION_NAME");

        TextView locationNameView  = (TextView) view.findViewById(R.id.text_car_wash_books_location_name);
        locationNameView.setText(locationName);

        // Get Program List
        infoMessage = (TextView) view.findViewById(R.id.text_car_wash_books_select_program_info_message);
        // infoMessage and listView must be assigned before getCarWashProgramsWashBook runs,
        // because it changes their visibility at once and its callbacks use them later.
        listView  = (ListView) view.findViewById(R.id.listview_car_wash_books_programs);

        // The request is asynchronous: the rest of this method, including the animations, runs
        // before any programs arrive.
        getCarWashProgramsWashBook();

        // Set "Select Program" message
        TextView questionView  = (TextView) view.findViewById(R.id.text_car_wash_books_program_question);

        // Colorize Text items per Configuration Settings
        String membershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");

        // Only a value containing "rgb" is used; for example "rgb(0,128,255)" recolours both
        // labels, while "#0080FF" or an empty string leaves the layout's colours in place.
        if (!membershipTextColor.isEmpty() && (membershipTextColor.indexOf("rgb") >= 0)) {
            int colorInt = AppManager.getInstance().getColorWithRGB(membershipTextColor);

            questionView.setTextColor(colorInt);
            locationNameView.setTextColor(colorInt);
        }

        // Animate Views (Create Animations)
        Animation animTopFadeIn = AnimationUtils.loadAnimation(this.context, R.anim.slide_in_top_fade_in);
        // animLeftFadeIn is one Animation object started on two views, so the location name and
        // the question slide in together.
        Animation animLeftFadeIn = AnimationUtils.loadAnimation(this.context, R.anim.slide_in_left_fade_in);
        Animation animBottomFadeIn = AnimationUtils.loadAnimation(this.context, R.anim.slide_in_bottom_fade_in);
        logoImageView.startAnimation(animTopFadeIn);
        locationNameView.startAnimation(animLeftFadeIn);
        questionView.startAnimation(animLeftFadeIn);
        listView.startAnimation(animBottomFadeIn);
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashBooksSelectProgramFragment onDetach...");

        super.onDetach();
        // Clearing the reference after super.onDetach lets the pending web service response see
        // that the fragment is gone.
        this.context = null;
    }

    /**
     * Rebuilds the program list from jsonCarWashPrograms, then binds it to the ListView. It is
     * only called from the response listener, after that listener has shown the list and hidden
     * the message.
     */
    private void refreshCarWashPrograms() {
        Log.i("INFO", "Refresh Car Wash Programs...");

        // Clearing first stops a second response from adding duplicate rows on top of the earlier
        // ones.
        programs.clear();

        CarWashBooksProgramItemArrayAdapter arrayAdapter;

        // Every field is read with optString, which gives "" for a missing key and the text "null"
        // for a JSON null; the adapter checks for both when it reads colours.
        for (int jsonIndex = 0; jsonIndex < jsonCarWashPrograms.length(); jsonIndex++) {
            JSONObject jsonCarWashProgram = jsonCarWashPrograms.optJSONObject(jsonIndex);

            String sProgramId = jsonCarWashProgram.optString("programId");
            String sProgramName = jsonCarWashProgram.optString("programName");
            String sProgramDescription = jsonCarWashProgram.optString("programDescription");
            String sActivationMethod = jsonCarWashProgram.optString("activationMethod");
            String sNayaxMachineId = jsonCarWashProgram.optString("nayaxMachineId");
            String sPosType = jsonCarWashProgram.optString("posType");
            String sBarcodeType = jsonCarWashProgram.optString("barcodeType");
            String sBarcodePercentWidth = jsonCarWashProgram.optString("barcodePercentWidth");
            String sTextColor = jsonCarWashProgram.optString("textColor");
            String sGradientTopColor = jsonCarWashProgram.optString("gradientTopColor");
            String sGradientBottomColor = jsonCarWashProgram.optString("gradientBottomColor");

            programs.add(new CarWashBookProgramItem(sProgramId, sProgramName, sProgramDescription, sActivationMethod, sNayaxMachineId, sPosType, sBarcodeType, sBarcodePercentWidth, sTextColor, sGradientTopColor, sGradientBottomColor));
        }

        // If only one program is available, then invoke desired program
        if (programs.size() == 1) {
            // With exactly one program the user is sent straight to its activation screen; the
            // adapter is still set up below with that single row.
            CarWashBookProgramItem carWashBookProgramItem = programs.get(0);

            processWashProgramSelection(carWashBookProgramItem);
        }

        // Display Programs
        arrayAdapter = new CarWashBooksProgramItemArrayAdapter(context, R.layout.list_row_car_wash_book_program_item, programs);
        // A new adapter is made on each refresh and wraps the programs list, so no earlier adapter
        // is kept.
        listView.setAdapter(arrayAdapter);
        arrayAdapter.notifyDataSetChanged();

        // An empty response undoes the visibility that onResponse just set, hiding the list and
        // showing the message again.
        if (programs.isEmpty()) {
            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("No Programs Available");
        }
    }

    /**
     * Copies the chosen program's fields into the arguments' parameter map under the keys listed
     * below, then opens the matching fragment through TabsActivity. The map keeps the keys written
     * by earlier screens, such as the location name and wash book id.
     */
    private void processWashProgramSelection(CarWashBookProgramItem carWashBookProgramItem) {
        Log.i("INFO", "Process Wash Program Selection... Program ID [" + carWashBookProgramItem.getProgramId() + "]");

        String sProgramId = carWashBookProgramItem.getProgramId();
        String sProgramName = carWashBookProgramItem.getProgramName();
        String sActivationMethod = carWashBookProgramItem.getActivationMethod();
        String sNayaxMachineId = carWashBookProgramItem.getNayaxMachineId();
        String sPosType = carWashBookProgramItem.getPosType();
        String sBarcodeType = carWashBookProgramItem.getBarcodeType();
        String sBarcodePercentWidth = carWashBookProgramItem.getBarcodePercentWidth();

        // The map taken from the arguments is changed in place and then passed to displayFragment
        // along with the new keys.
        HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        parametersMap.put("com.syvator.SyvaTor.KEY_SELECTED_PROGRAM_ID", sProgramId);
        parametersMap.put("com.syvator.SyvaTor.KEY_SELECTED_PROGRAM_NAME", sProgramName);
        parametersMap.put("com.syvator.SyvaTor.KEY_ACTIVATION_METHOD", sActivationMethod);
        parametersMap.put("com.syvator.SyvaTor.KEY_NAYAX_MACHINE_ID", sNayaxMachineId);
        parametersMap.put("com.syvator.SyvaTor.KEY_POS_TYPE", sPosType);
        parametersMap.put("com.syvator.SyvaTor.KEY_BARCODE_TYPE", sBarcodeType);
        parametersMap.put("com.syvator.SyvaTor.KEY_BARCODE_PERCENT_WIDTH", sBarcodePercentWidth);

        // Matches are exact and case-sensitive. For example "qrcodetimer" opens
        // CarWashBooksQrCodeTimer and "attendant" opens CarWashScanQrCode, while any other value,
        // including "" from a missing field, falls through to CarWashBooksWashCode.
        if (sActivationMethod.equals("nayax")) {
            ((TabsActivity) getActivity()).displayFragment("CarWashBooksNayax", "", false, parametersMap);
        }
        else if (sActivationMethod.equals("qrcodeautomatic")) {
            ((TabsActivity) getActivity()).displayFragment("CarWashBooksQrCodeAutomatic", "", false, parametersMap);
        }
        else if (sActivationMethod.equals("qrcodetimer")) {
            ((TabsActivity) getActivity()).displayFragment("CarWashBooksQrCodeTimer", "", false, parametersMap);
        }
        else if (sActivationMethod.equals("attendant")) {
            ((TabsActivity) getActivity()).displayFragment("CarWashScanQrCode", "", false, parametersMap);
        }
        else {
            ((TabsActivity) getActivity()).displayFragment("CarWashBooksWashCode", "", false, parametersMap);
        }
    }

    /**
     * Starts the request for the programs of the selected wash book. Its result arrives later
     * through respListener or errListener, which Volley calls on the main thread.
     */
    private void getCarWashProgramsWashBook() {
        JsonArrayRequest request;
        String prefsLocationId;
        String prefsUserEmailAddress;
        SharedPreferences preferences;
        String washBookId;
        String url;

        Log.i("INFO", "Get Car Wash Programs Wash Books");

        // The list stays hidden until a successful response arrives; on error it stays hidden and
        // the message text changes.
        listView.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        // Location id and user email default to "" when unset, so the request is still sent with
        // empty values.
        preferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        prefsLocationId = preferences.getString("com.syvator.SyvaTor.KEY_LOCATION_ID", "");
        prefsUserEmailAddress = preferences.getString("com.syvator.SyvaTor.KEY_USER_EMAIL_ADDRESS", "");

        HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        washBookId = parametersMap.get("com.syvator.SyvaTor.KEY_SELECTED_WASH_BOOK_ID");

        // Every value except the app id passes through Uri.encode, so characters such as "@" in
        // the email or spaces in an id cannot break the query string.
        url =  "https://www.appvendor.example/ws/mobile/getcarwashprogramswashbooks.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + Uri.encode(prefsLocationId) + "&email=" + Uri.encode(prefsUserEmailAddress) + "&washbookid=" + Uri.encode(washBookId);

        Response.Listener<JSONArray> respListener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray jsonResponse) {
                Log.i("INFO", "Web Service Response (Get Car Wash Programs Wash Books) = [" + jsonResponse.toString() + "]");
                // A response that arrives after onDetach is dropped here, so the views of a
                // fragment that has left are not touched.
                if (context == null) {
                    return;
                }
                // Stored in a field so that refreshCarWashPrograms can read it without a
                // parameter.
                jsonCarWashPrograms = jsonResponse;

                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);
                refreshCarWashPrograms();
            }
        };

        Response.ErrorListener errListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only the message text changes; the fragment does not send the request again.
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Programs Wash Books)... Error Message [" + error.getMessage() + "]");
                infoMessage.setText("Error Retrieving\nCar Wash Programs");
            }
        };

        // getHeaders is overridden so that each request carries the app's access token in a custom
        // header.
        request = new JsonArrayRequest(Request.Method.GET, url, null, respListener, errListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());

                return params;
            }
        };

        // Turning off caching makes every visit ask the server again instead of reusing a stored
        // response.
        request.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(request);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Holds one program exactly as the JSON strings gave it; no value is parsed or checked here,
     * so colours and barcode width stay strings until used. It is an inner class, so each instance
     * keeps a reference to this fragment.
     */
    public class CarWashBookProgramItem {
        private String programId;
        private String programName;
        private String programDescription;
        private String activationMethod;
        private String nayaxMachineId;
        private String posType;
        private String barcodeType;
        private String barcodePercentWidth;
        private String textColor;
        private String gradientTopColor;
        private String gradientBottomColor;

        public CarWashBookProgramItem(String programId, String programName, String programDescription, String activationMethod, String nayaxMachineId, String posType, String barcodeType, String barcodePercentWidth, String textColor, String gradientTopColor, String gradientBottomColor) {
            this.programId = programId;
            this.programName = programName;
            this.programDescription = programDescription;
            this.activationMethod = activationMethod;
            this.nayaxMachineId = nayaxMachineId;
            this.posType = posType;
            this.barcodeType = barcodeType;
            this.barcodePercentWidth = barcodePercentWidth;
            this.textColor = textColor;
            this.gradientTopColor = gradientTopColor;
            this.gradientBottomColor = gradientBottomColor;
        }

        public String getProgramId() {
            return programId;
        }

        public String getProgramName() {
            return programName;
        }

        public String getProgramDescription() {
            return programDescription;
        }

        public String getActivationMethod() {
            return activationMethod;
        }

        public String getNayaxMachineId() {
            return nayaxMachineId;
        }

        public String getPosType() {
            return posType;
        }

        public String getBarcodeType() {
            return barcodeType;
        }

        public String getBarcodePercentWidth() {
            return barcodePercentWidth;
        }

        public String getTextColor() {
            return textColor;
        }

        public String getGradientTopColor() {
            return gradientTopColor;
        }

        public String getGradientBottomColor() {
            return gradientBottomColor;
        }
    }

    /**
     * Draws each program as a row with its own text colour and a rounded background, and sends
     * taps back to the fragment's processWashProgramSelection.
     */
    public class CarWashBooksProgramItemArrayAdapter extends ArrayAdapter<CarWashBookProgramItem> {
        private final Context context;
        private final int resourceId;
        private final List<CarWashBookProgramItem> values;

        public CarWashBooksProgramItemArrayAdapter(Context context, int resourceId, List<CarWashBookProgramItem> values) {
            super(context, resourceId, values);

            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        /**
         * Each call inflates a new row from resourceId and reads the item at position in the
         * values list.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int carWashButtonTextColorInt;
            LayoutInflater inflater;
            String carWashButtonColor;
            Context context;

            // Get actual Fragment context in some instances
            if (this.context == null) {
                // The context given to the constructor is the fragment's field, which onDetach
                // sets to null; if it was null here, the host activity is used, and failing that
                // the AppManager instance.
                if (getActivity() == null) {
                    context = AppManager.getInstance();
                }
                else {
                    context = getActivity();
                }
            }
            else {
                context = this.context;
            }

            // parent is passed so that the layout parameters of the row resolve against the
            // ListView, while attachToRoot is false because the adapter returns the row.
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(resourceId, parent, false);

            CarWashBookProgramItem carWashBookProgramItem = values.get(position);

            String sProgramId = carWashBookProgramItem.getProgramId();
            String sProgramName = carWashBookProgramItem.getProgramName();
            String sProgramDescription = carWashBookProgramItem.getProgramDescription();
            String sActivationMethod = carWashBookProgramItem.getActivationMethod();
            String sNayaxMachineId = carWashBookProgramItem.getNayaxMachineId();
            String sTextColor = carWashBookProgramItem.getTextColor();
            String sGradientTopColor = carWashBookProgramItem.getGradientTopColor();
            String sGradientBottomColor = carWashBookProgramItem.getGradientBottomColor();

            Log.i("INFO", "Created Car Wash Program Item Row... Program ID [" + sProgramId + "], Program Name [" + sProgramName + "], Activation Method [" + sActivationMethod + "], Nayax ID [" + sNayaxMachineId + "]");

            // Get Text Color
            if ((sTextColor == null) || "null".equals(sTextColor) || sTextColor.isEmpty() || !(sTextColor.indexOf("rgb") >= 0)) {
                // Default to White Text
                carWashButtonTextColorInt = Color.rgb(255, 255, 255);
            }
            else {
                // Reached only when the text colour holds "rgb"; missing values, "", the text
                // "null" or a hex string all give white.
                carWashButtonTextColorInt = AppManager.getInstance().getColorWithRGB(sTextColor);
            }

            // Set Program Name and Description
            TextView programNameView  = (TextView) rowView.findViewById(R.id.text_car_wash_program_name);
            programNameView.setText(sProgramName);
            programNameView.setTextColor(carWashButtonTextColorInt);

            TextView programDescriptionView  = (TextView) rowView.findViewById(R.id.text_car_wash_program_description);
            programDescriptionView.setText(sProgramDescription);
            programDescriptionView.setTextColor(carWashButtonTextColorInt);

            // Set Row Background Color (Gradient)
            carWashButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");

            // Background choice goes in this order: the program's own gradient, then the app-wide
            // button colour, then the default drawable. Both gradient ends must be usable; for
            // example top "rgb(0,0,255)" with an empty bottom drops to the app-wide colour.
            boolean hasBorderGradient = true;

            if ((sGradientTopColor == null) || "null".equals(sGradientTopColor) || sGradientTopColor.isEmpty() || !(sGradientTopColor.indexOf("rgb") >= 0)) {
                hasBorderGradient = false;
            }

            if ((sGradientBottomColor == null) || "null".equals(sGradientBottomColor) || sGradientBottomColor.isEmpty() || !(sGradientBottomColor.indexOf("rgb") >= 0)) {
                hasBorderGradient = false;
            }

            Drawable drawable;

            // The two colours run from top to bottom in array order, so the first colour sits at
            // the top edge.
            if (hasBorderGradient) {
                // Background - Gradient Color
                int[] rgbColors = {
                        AppManager.getInstance().getColorWithRGB(sGradientTopColor),
                        AppManager.getInstance().getColorWithRGB(sGradientBottomColor)
                };

                GradientDrawable gd = new GradientDrawable(
                        GradientDrawable.Orientation.TOP_BOTTOM, rgbColors);
                // Both styled cases use the same 8 value for corner radius, so gradient rows and
                // single-colour rows have matching corners.
                gd.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gd.setShape(GradientDrawable.RECTANGLE);
                drawable = gd;
            }
            else if (!carWashButtonColor.isEmpty() && carWashButtonColor.indexOf("rgb") >= 0) {
                // A single-colour rounded rectangle, used when the program has no usable gradient
                // but the app style has a button colour containing "rgb".
                int carWashButtonColorInt = AppManager.getInstance().getColorWithRGB(carWashButtonColor);

                GradientDrawable gd = new GradientDrawable();
                gd.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gd.setShape(GradientDrawable.RECTANGLE);
                gd.setColor(carWashButtonColorInt);
                drawable = gd;
            }
            else {
                // Default Background
                drawable = ContextCompat.getDrawable(getContext(), R.drawable.background_car_wash_membership_list_item);
            }

            // The drawable is set after the text, so it replaces any background the row layout
            // defines.
            rowView.setBackground(drawable);

            // Set On Click Listener
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // sProgramId and carWashBookProgramItem are captured from this call to
                    // getView, so each row's listener stays tied to its own program.
                    Log.i("INFO", "Selected Program... ID [" + sProgramId + "]");

                    view.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                    processWashProgramSelection(carWashBookProgramItem);
                }
            });

            return rowView;
        }
    }
}
