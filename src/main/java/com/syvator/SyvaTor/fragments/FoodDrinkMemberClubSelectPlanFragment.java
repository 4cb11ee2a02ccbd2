/*
 * Fetches the food-and-drink membership plans for the stored location and user from a web service,
 * lists them, and passes the tapped plan on to the payment screen. onViewCreated finds the views
 * and starts the request in getFoodDrinkMemberPlans, whose Volley listener stores the JSON array
 * and calls loadMembershipPlans to turn it into MembershipPlan objects behind a new adapter. Each
 * row's click handler adds the chosen plan's id, name, price and frequency to the parameters map
 * from the fragment arguments and asks TabsActivity to display the Stripe payment fragment. The
 * context field, set on attach and cleared on detach, is shared by the response listener and the
 * adapter.
 */
package com.syvator.SyvaTor.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.syvator.SyvaTor.R;
import com.syvator.SyvaTor.activities.TabsActivity;
import com.syvator.SyvaTor.utilities.AppManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FoodDrinkMemberClubSelectPlanFragment extends Fragment {

    /**
     * Set by both onAttach overloads and cleared in onDetach; the response listener reads it to
     * tell whether the fragment is still attached, and loadMembershipPlans hands it to each new
     * adapter.
     */
    Context context;

    Button continueButton;
    TextView infoMessage;

    ListView listView;
    /**
     * One list object reused across loads and shared with the adapter, which is built over this
     * same list, so clearing it also empties what the adapter shows.
     */
    ArrayList<MembershipPlan> membershipPlans = new ArrayList<MembershipPlan>();
    MembershipPlanArrayAdapter membershipPlanArrayAdapter;
    /**
     * Holds the last array received; it stays null until the first reply, and loadMembershipPlans
     * reads it, so that method must run only after a response.
     */
    JSONArray jsonFoodDrinkMembershipPlans;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside FoodDrinkMemberClubSelectPlanFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    /**
     * Before API 23 the framework calls only this overload, while on newer versions the base
     * onAttach(Context) also calls it, so onAttachToContext may run twice with the same object,
     * which is harmless.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside FoodDrinkMemberClubSelectPlanFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside FoodDrinkMemberClubSelectPlanFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside FoodDrinkMemberClubSelectPlanFragment onCreateView...");

        return inflater.inflate(R.layout.fragment_food_drink_member_club_select_plan, container, false);
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        Log.i("INFO", "Inside FoodDrinkMemberClubSelectPlanFragment onViewCreated...");

        // Back Button
        final HashMap<String, String> parametersMap = (HashMap<String, String>) this.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // The fragment must be created with arguments holding BUNDLE_PARAMETERS_MAP, or
        // getArguments() above is null and this method throws; the back button returns the same
        // map to the club screen unchanged.
        ImageView imgButtonBack = (ImageView) root.findViewById(R.id.img_food_drink_member_club_select_plan_back_button);
        imgButtonBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i("INFO", "Pressed BACK");
                v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                ((TabsActivity) getActivity()).displayFragment("FoodDrinkMemberClub", "", false, parametersMap);
            }
        });

        infoMessage = (TextView) root.findViewById(R.id.text_food_drink_member_club_info_message);
        listView = (ListView) root.findViewById(R.id.listview_membership_plans);

        // Called last because it immediately changes the visibility of infoMessage and listView,
        // which must already be looked up.
        getFoodDrinkMemberPlans();
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside FoodDrinkMemberClubSelectPlanFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside FoodDrinkMemberClubSelectPlanFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside FoodDrinkMemberClubSelectPlanFragment onDetach...");
        super.onDetach();
        // The context is cleared on detach so the fragment does not hold a detached activity; a
        // plans reply that arrives after this returns before it builds the adapter.
        context = null;
    }

    /**
     * Missing JSON keys become empty strings through optString, so every MembershipPlan field is
     * non-null; plans keep the array's order.
     */
    private void loadMembershipPlans() {
        Log.i("INFO", "Load Membership Plans...");

        // Without this clear a second reply would append its plans after the old ones and show
        // duplicates.
        membershipPlans.clear();

        for (int n = 0; n < jsonFoodDrinkMembershipPlans.length(); n++) {
            JSONObject jsonPlan = jsonFoodDrinkMembershipPlans.optJSONObject(n);
            String planId = jsonPlan.optString("planId");
            String planName = jsonPlan.optString("planName");
            String planDescription = jsonPlan.optString("planDescription");
            String planMonthlyPrice = jsonPlan.optString("planMonthlyPrice");
            String imageUrl = jsonPlan.optString("imageUrl");
            String frequency = jsonPlan.optString("frequency");

            membershipPlans.add(new MembershipPlan(planId, planName, planDescription, planMonthlyPrice, imageUrl, frequency));
        }

        // Save the ListView scroll position
        int index = listView.getFirstVisiblePosition();
        // setAdapter below resets scrolling, so the first visible row and its offset are captured
        // first; for example, with row 3 first, its top at 40 and padding 10, row 3 is restored 30
        // pixels from the top.
        View view = listView.getChildAt(0);
        // On the first load the list has no child views, so the offset falls back to 0 and the
        // list starts at the top.
        int top = (view == null ? 0 : view.getTop() - listView.getPaddingTop());

        // Create our ListView Adapter
        membershipPlanArrayAdapter = new MembershipPlanArrayAdapter(context, R.layout.list_row_food_drink_member_plan, membershipPlans);
        listView.setAdapter(membershipPlanArrayAdapter);
        membershipPlanArrayAdapter.notifyDataSetChanged();

        // Restore the ListView scroll position
        listView.setSelectionFromTop(index, top);

        // Reverses the visibility set in onResponse when the reply is an empty array; with plans
        // present the list stays visible.
        if (membershipPlans.isEmpty()) {
            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("No Plans Available");
        }


        refreshMembershipPlans();
    }

    /**
     * Only notifies the adapter, so it needs membershipPlanArrayAdapter to exist and must run
     * after loadMembershipPlans has built it.
     */
    private void refreshMembershipPlans() {
        Log.i("INFO", "Refresh Membership Plans...");

        membershipPlanArrayAdapter.notifyDataSetChanged();
    }

    private void getFoodDrinkMemberPlans() {
        Log.i("INFO", "Get Food Drink Membership Plans...");

        // Hides the list and shows a loading message until a reply or error arrives.
        listView.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String locationId = sharedPreferences.getString("com.syvator.SyvaTor.KEY_LOCATION_ID", "");
        String email = sharedPreferences.getString("com.syvator.SyvaTor.KEY_USER_EMAIL_ADDRESS", "");
        String REQUEST_URL = "https://api.vendor.example/ws/mobile/getfooddrinkmemberplans.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + Uri.encode(locationId) + "&email=" + Uri.encode(email);

        Response.Listener<JSONArray> responseListener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.i("INFO", "Web Service Response (Get Food Drink Membership Plans) = [" + response.toString() + "]");

                if (context == null) {
                    return;
                }

                jsonFoodDrinkMembershipPlans = response;

                // The list is shown before loading so the empty case in loadMembershipPlans can
                // hide it again.
                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);
                loadMembershipPlans();
            } // end onResponse()
        };
        Response.ErrorListener responseErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Food Drink Membership Plans)... Error Message [" + error.getMessage() + "]");
                // Replaces the "Loading..." text; the list stays hidden, and unlike the success
                // path there is no context check.
                infoMessage.setText("Error Retrieving\nFood Drink Plans");
            }
        };
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(
                Request.Method.GET,
                REQUEST_URL,
                null,
                responseListener,
                responseErrorListener
        ){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return params;
            }
        };
        // Turns off Volley's response cache so every opening of the screen fetches the current
        // plans.
        jsonArrayRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(jsonArrayRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + REQUEST_URL + "]");
    }

    /**
     * Holds one plan's fields exactly as strings from the JSON, including the price; being an
     * inner class, each instance keeps a reference to the fragment.
     */
    public class MembershipPlan {
        private String planId;
        private String planName;
        private String planDescription;
        private String planMonthlyPrice;
        private String imageUrl;
        private String frequency;

        public MembershipPlan(String planId, String planName, String planDescription, String planMonthlyPrice, String imageUrl, String frequency) {
            this.planId = planId;
            this.planName = planName;
            this.planDescription = planDescription;
            this.planMonthlyPrice = planMonthlyPrice;
            this.imageUrl = imageUrl;
            this.frequency = frequency;
        }

        public String getPlanId() {
            return planId;
        }

        public String getPlanName() {
            return planName;
        }
        
        public String getPlanDescription() {
          return planDescription;
        }
        
        public String getPlanMonthlyPrice() {
        	return planMonthlyPrice;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getFrequency() {
            return frequency;
        }

    }

    /**
     * Builds one row per plan and gives each row a click handler that carries that plan's values
     * forward.
     */
    public class MembershipPlanArrayAdapter extends ArrayAdapter<MembershipPlan> {
        private final Context context;
        private final int resourceId;
        private final List<MembershipPlan> values;

        public MembershipPlanArrayAdapter(Context context, int resourceId, List<MembershipPlan> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A null adapter context falls back to the activity and then to the application
            // object; the Picasso call below still uses the stored field, not this fallback.
            Context context = this.context;
            if (context == null) {
                if (getActivity() == null)
                    context = AppManager.getInstance();
                else
                    context = getActivity();
            }
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // A new row is inflated on every call; convertView is not reused, so each row's
            // listener and image load are set up again.
            View listItemRow = inflater.inflate(resourceId, parent, false);

            final MembershipPlan membershipPlan = values.get(position);
            final String sPlanId = membershipPlan.getPlanId();
            final String sPlanName = membershipPlan.getPlanName();
            final String sPlanDescription = membershipPlan.getPlanDescription();
            final String sPlanMonthlyPrice = membershipPlan.getPlanMonthlyPrice();
            final String sImageUrl = membershipPlan.getImageUrl();
            final String sFrequency = membershipPlan.getFrequency();

            Log.i("INFO", "Created Food Drink Member Item Row... Plan ID [" + sPlanId + "], Plan Name [" + sPlanName + "]");

            ImageView imgPlan = (ImageView) listItemRow.findViewById(R.id.img_food_drink_member_plan_image);
            // Rounds the image's corners to 8 dp without turning it into an oval.
            Transformation transformation = new RoundedTransformationBuilder()
                    .cornerRadiusDp(8)
                    .oval(false)
                    .build();
            imgPlan.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Picasso shows the loading drawable until the image arrives, then applies the
            // rounded-corner transformation.
            Picasso.with(this.context)
                    .load(sImageUrl)
                    .placeholder(R.drawable.food_drink_member_plan_loading)
                    .transform(transformation)
                    .into(imgPlan);

            TextView textMembershipClubName = (TextView) listItemRow.findViewById(R.id.text_food_drink_member_club_name);
            textMembershipClubName.setText(sPlanName);

            String sCurrencySymbol = AppManager.getInstance().getCurrencySymbol();
            // Strips ".00" for display only, so "$" with "25.00" shows "$25" while "25.50" shows
            // "$25.50"; the unchanged string is what goes to the payment screen.
            String sPrice = sCurrencySymbol + sPlanMonthlyPrice.replace(".00", "");
            TextView textPrice = (TextView) listItemRow.findViewById(R.id.text_food_drink_member_price);
            textPrice.setText(sPrice);

            TextView textPlanDescription = ((TextView) listItemRow.findViewById(R.id.text_food_drink_member_plan_description));
            textPlanDescription.setText(sPlanDescription);

            TextView textFrequency = (TextView) listItemRow.findViewById(R.id.text_food_drink_member_per_month);
            // The frequency text from the service is shown as received in the view whose id says
            // per month.
            textFrequency.setText(sFrequency);

            listItemRow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.i("INFO", "Selected Plan ID [" + sPlanId + "]");

                    // The map is read from the arguments on each tap, and the four keys are
                    // overwritten if the user taps again after returning; the description and
                    // image URL are not passed.
                    final HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                    parametersMap.put("com.syvator.SyvaTor.KEY_SELECTED_PLAN_ID", sPlanId);
                    parametersMap.put("com.syvator.SyvaTor.KEY_SELECTED_PLAN_NAME", sPlanName);
                    parametersMap.put("com.syvator.SyvaTor.KEY_SELECTED_PLAN_MONTHLY_PRICE", sPlanMonthlyPrice);
                    parametersMap.put("com.syvator.SyvaTor.KEY_SELECTED_PLAN_FREQUENCY", sFrequency);
                    ((TabsActivity) getActivity()).displayFragment("FoodDrinkMemberClubPaymentStripe", "", true, parametersMap);
                }
            });

            return listItemRow;
        } // getView
    } // MembershipPlanArrayAdapter
}
