/*
 * Shows the user's punch cards in a list, fetched from a web service each time the view is
 * created. onViewCreated paints a downloaded background, wires the back button to the points
 * balance screen, then calls getKickbackPointsPunchCards, which hides the list, shows "Loading..."
 * and queues a GET for a JSON array. A successful reply is kept in jsonKickbackPointsPunchCards
 * and the list is shown; refreshPunchCards then turns each JSON object into a
 * KickbackPointsPunchCard and binds a new KickbackPointsPunchCardArrayAdapter. A failed request
 * runs the same refresh with whatever reply was kept before, so with none it ends on the
 * empty-state message. Replies arrive asynchronously, so refresh first checks the context that is
 * saved at attach and cleared at detach.
 */
package com.syvator.SyvaTor.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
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

//**************************************************************************************************


public class KickbackPointsPunchCardsFragment extends Fragment {

	/**
	 * Host context saved by both onAttach overloads and set to null in onDetach; refreshPunchCards
	 * treats null here as the sign that a late reply must be dropped, and the row adapter inflates
	 * rows through it.
	 */
	Context context;
    /**
     * Last JSON array the service returned; null until a request succeeds and left as it was by a
     * failed one, so a refresh after an error rebuilds from this older data.
     */
    JSONArray jsonKickbackPointsPunchCards;
    /**
     * Backing list handed to the row adapter; it is emptied and refilled on every refresh.
     */
    ArrayList<KickbackPointsPunchCard> kickbackPointsPunchCards = new ArrayList<>();
    FrameLayout frameLayout;
    ListView listView;
    TextView infoMessage;

    //**********************************************************************************************


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside KickbackPointsPunchCardsFragment onAttach(Context)...");
        // Both attach overloads feed the same helper so the context is stored whichever one the
        // platform calls; on platform levels where the framework's onAttach(Context) itself
        // invokes onAttach(Activity), the store runs twice with the same object.
        onAttachToContext(context);
    }


    //**********************************************************************************************


    // Deprecated in API level 23
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside KickbackPointsPunchCardsFragment onAttach(Activity)...");
        // Older platform levels call only this overload, so it must store the context as well.
        onAttachToContext(activity);
    }


    //**********************************************************************************************


    // Called when a Fragment is attached to its Activity, before any views are created
    private void onAttachToContext(Context context) {
        this.context = context;
    }


    //**********************************************************************************************


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside KickbackPointsPunchCardsFragment onCreate...");
    }


    //**********************************************************************************************


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside KickbackPointsPunchCardsFragment onCreateView...");
        // Passing false leaves the view unattached here, because the fragment machinery adds the
        // returned view to the container itself.
        return inflater.inflate(R.layout.fragment_kickback_points_punch_cards, container, false);
    }


    //**********************************************************************************************


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside KickbackPointsPunchCardsFragment onViewCreated...");

        // Download and Set the Background Image with the Picasso Image Library
        final String backgroundImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageUrl", null);
        // This ImageView is never added to the layout; it only serves as Picasso's load target so
        // the decoded drawable can be copied onto the container as its background.
        final ImageView backgroundImage = new ImageView(view.getContext());
        frameLayout = (FrameLayout) view.findViewById(R.id.fragment_kickback_points_punch_cards_container);
        Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
            @Override
            public void onSuccess() {
                Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
                // Runs only after a successful load, when the off-screen view holds the drawable;
                // frameLayout is a field so this later callback can reach it.
                frameLayout.setBackground(backgroundImage.getDrawable());
            }


            @Override
            public void onError() {
                // On failure the container keeps its current background.
                Log.i("INFO", "Failed to Load Background Image with Picasso...");
            }
        });

        // Set the Back Button Listener
        ImageView backButton = (ImageView) view.findViewById(R.id.img_kickback_points_punch_cards_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed BACK");
                // Plays the standard click sound, then asks the host, which must be a TabsActivity
                // for the cast below to succeed, to show the KickbackPoints fragment titled Points
                // Balance.
                view.playSoundEffect(SoundEffectConstants.CLICK);
                ((TabsActivity) getActivity()).displayFragment("KickbackPoints", "Points Balance", false, null);
            }
        });
        AppManager.getInstance().configureBackButtonImage(context, backButton);

        // Both views must be found before the request is queued, since getKickbackPointsPunchCards
        // toggles them at once and the reply callbacks use them later.
        listView = (ListView) view.findViewById(R.id.listview_kickback_points_punch_cards);
        infoMessage = (TextView) view.findViewById(R.id.text_kickback_points_punch_cards_info_message);
        getKickbackPointsPunchCards();
    }


    //**********************************************************************************************


    @Override
    public void onDetach() {
        Log.i("INFO", "Inside KickbackPointsPunchCardsFragment onDetach...");
        super.onDetach();

        // The onDetach() method is the last method called on a Fragment, it is called when the
        // fragment is no longer attached to its activity. This is called after onDestroy().
        context = null;
    }


    //**********************************************************************************************


    private void refreshPunchCards() {
        Log.i("INFO", "Refresh Punch Cards");
        // A late response after detach has no context to build the adapter with
        if (context == null) {
            return;
        }
        // Without this clear, a second reply would add its cards after the first reply's cards.
        kickbackPointsPunchCards.clear();
        // No data yet when the first request failed
        if (jsonKickbackPointsPunchCards != null) {
            for (int i=0; i<jsonKickbackPointsPunchCards.length(); i++) {
                // Each array element becomes one card; optString returns an empty string for a
                // missing key, so a card sent without awardMessage holds "" there and its row
                // hides the award line.
                JSONObject jsonObject = jsonKickbackPointsPunchCards.optJSONObject(i);
                String awardMessage = jsonObject.optString("awardMessage");
                String clubImageUrl = jsonObject.optString("clubImageUrl");
                String currentPunches = jsonObject.optString("currentPunches");
                String description = jsonObject.optString("description");
                String punchCardId = jsonObject.optString("punchCardId");
                String locationName = jsonObject.optString("locationName");
                String numberToGet = jsonObject.optString("numberToGet");
                String progressMessage = jsonObject.optString("progressMessage");
                kickbackPointsPunchCards.add(new KickbackPointsPunchCard(awardMessage, clubImageUrl, currentPunches, description, punchCardId, locationName, numberToGet, progressMessage));
            }
        }
        // A new adapter is built over the shared list on each refresh, and setAdapter makes the
        // ListView request its rows from the first position again.
        KickbackPointsPunchCardArrayAdapter kickbackPointsPunchCardArrayAdapter = new KickbackPointsPunchCardArrayAdapter(context, R.layout.list_row_kickback_points_punch_card, kickbackPointsPunchCards);
        listView.setAdapter(kickbackPointsPunchCardArrayAdapter);
        kickbackPointsPunchCardArrayAdapter.notifyDataSetChanged();

        // Example: a reply of [] or a failed first request leaves the list empty, so the list is
        // hidden and this message replaces "Loading..."; with one or more cards this block is
        // skipped and onResponse has already shown the list.
        if (kickbackPointsPunchCards.isEmpty()) {
            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("No Punch Cards Available");
        }
    }


    //**********************************************************************************************


    private void getKickbackPointsPunchCards() {
        Log.i("INFO", "Get Kickback Points Punch Cards");
        // Until a reply comes only the info line is visible, reading "Loading..."; onResponse
        // reverses this, and refreshPunchCards hides the list again if it turns out empty.
        listView.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");
        // The email is read from the app's private shared preferences and falls back to an empty
        // string when none has been saved.
        String emailAddress = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.syvator.SyvaTor.KEY_USER_EMAIL_ADDRESS", "");
        String card = AppManager.getInstance().appContent.optJSONObject("kickbackpoints").optString("kickbackPointsCardNumber");
        // Only the email is percent-encoded, so a space in it becomes %20 and the @ becomes %40;
        // the app id and card number are appended as they are, and the card number is an empty
        // string when appContent has no kickbackPointsCardNumber.
        String url = "https://api.loyalty-service.example/ws/mobile/getkickbackpointspunchcards.php?appid=" + AppManager.getInstance().getAppId() + "&email=" + Uri.encode(emailAddress) + "&card=" + card;
        Response.Listener<JSONArray> responseListener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.i("INFO", "Web Service Response (Save Kickback Points Punch Cards) = [" + response.toString() + "]");
                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);
                // The reply is stored before refreshing because refreshPunchCards reads this
                // field, not the argument.
                jsonKickbackPointsPunchCards = response;
                refreshPunchCards();
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Kickback Points Punch Cards)... Error Message [" + error.getMessage() + "]");
                // Errors take the same refresh path, reusing whatever array an earlier success
                // stored; on the first load that is null, which yields the empty-state message.
                refreshPunchCards();
            }
        };
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null, responseListener, errorListener)
        {
            // Pass the Access Token in the Header
            @Override
            public Map<String, String>  getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<>();
                // Volley asks for the headers when it sends the request, so the access token is
                // read at that moment and attached to this GET.
                params.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return params;
            }
        };
        // With caching off, every visit to the screen asks the service again instead of reusing a
        // stored array.
        jsonArrayRequest.setShouldCache(false);
        // A retry count of -1 leaves no attempt after the first, so one failure goes straight to
        // errorListener; the 0 is the initial timeout in milliseconds.
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding to the shared queue sends the request in the background; this method returns at
        // once and the listeners above run later.
        AppManager.getInstance().httpRequestQueue.add(jsonArrayRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }


    //**********************************************************************************************


    public class KickbackPointsPunchCardArrayAdapter extends ArrayAdapter<KickbackPointsPunchCard> {
        /**
         * Row adapter for the punch card list: each getView call inflates a row from resourceId
         * and fills its text views from the card at that position.
         */
        private final Context context;
        private final int resourceId;
        private final List<KickbackPointsPunchCard> values;


        //******************************************************************************************


        public KickbackPointsPunchCardArrayAdapter(Context context, int resourceId, List<KickbackPointsPunchCard> values)
        {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }


        //******************************************************************************************


        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Inflating with parent and false gives the row the list's layout parameters without
            // adding it; the ListView adds the returned view itself.
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = layoutInflater.inflate(resourceId, parent, false);
            KickbackPointsPunchCard kpcard = values.get(position);

            // Load the Text Into Each View
            TextView textView = (TextView) rowView.findViewById(R.id.text_kickback_points_punch_card_progress_message);
            textView.setText(kpcard.getProgressMessage());

            textView = (TextView) rowView.findViewById(R.id.text_kickback_points_punch_card_description);
            textView.setText(kpcard.getDescription());

            textView = (TextView) rowView.findViewById(R.id.text_kickback_points_punch_card_current_punch_count);
            // Counts are shown as the raw strings from the service, for example currentPunches "3"
            // and numberToGet "10" give "Current Punch Count: 3" and "Total Punches Needed: 10";
            // neither is parsed as a number.
            textView.setText("Current Punch Count: " + kpcard.getCurrentPunches());

            textView = (TextView) rowView.findViewById(R.id.text_kickback_points_punch_card_punches_needed);
            textView.setText("Total Punches Needed: " + kpcard.getNumberToGet());

            textView = (TextView) rowView.findViewById(R.id.text_kickback_points_punch_card_award_message);
            textView.setText(kpcard.getAwardMessage());
            // The award line appears only when the service sent a non-empty awardMessage, so a
            // card without one shows no blank gap.
            if (!kpcard.getAwardMessage().isEmpty())
                textView.setVisibility(View.VISIBLE);
            else
                textView.setVisibility(View.GONE);

            return rowView;
        }
    }


    //**********************************************************************************************


    public class KickbackPointsPunchCard {
        /**
         * Plain holder for one punch card; every value stays a string exactly as optString
         * returned it, including empty strings for absent keys.
         */
        private String awardMessage;
        private String clubImageUrl;
        private String currentPunches;
        private String description;
        private String punchCardId;
        private String locationName;
        private String numberToGet;
        private String progressMessage;


        //******************************************************************************************


        public KickbackPointsPunchCard(String awardMessage, String clubImageUrl, String currentPunches, String description, String punchCardId, String locationName, String numberToGet, String progressMessage) {
            this.awardMessage = awardMessage;
            this.clubImageUrl = clubImageUrl;
            this.currentPunches = currentPunches;
            this.description = description;
            this.punchCardId = punchCardId;
            this.locationName = locationName;
            this.numberToGet = numberToGet;
            this.progressMessage = progressMessage;
        }


        //******************************************************************************************

        public String getAwardMessage() {
            return awardMessage;
        }


        //******************************************************************************************


        public String getClubImageUrl() {
            return clubImageUrl;
        }


        //******************************************************************************************


        public String getCurrentPunches() {
            return currentPunches;
        }


        //******************************************************************************************


        public String getDescription() {
            return description;
        }


        //******************************************************************************************


        public String getPunchCardId() {
            return punchCardId;
        }


        //******************************************************************************************


        public String getLocationName() {
            return locationName;
        }


        //******************************************************************************************


        public String getNumberToGet() {
            return numberToGet;
        }


        //******************************************************************************************


        public String getProgressMessage() {
            return progressMessage;
        }

    }


    //**********************************************************************************************


}


//**************************************************************************************************
