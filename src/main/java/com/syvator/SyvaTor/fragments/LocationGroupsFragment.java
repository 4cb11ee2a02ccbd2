/*
 * Shows the user's location groups, fetched from a web service, as a tappable list over a styled
 * background. When the view is created it loads the background image (blurring it unless the style
 * turns that off) and wires the back button. It then shows "Loading..." and queues a Volley GET
 * carrying the app id, the stored email and an access-token header. On success the JSON array is
 * stored, turned into LocationGroup objects and bound to the ListView through
 * LocationGroupArrayAdapter, whose rows open the Locations fragment for the tapped group. A
 * context saved on attach and cleared on detach is used for list building and row inflation, with
 * the activity or AppManager as fallbacks.
 */
package com.syvator.SyvaTor.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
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

public class LocationGroupsFragment extends Fragment {

	/**
	 * Parent context saved by onAttachToContext and set to null in onDetach, so readers must
	 * handle null.
	 */
	Context                   context;
    /**
     * Raw array from the last successful response; refreshLocationGroups reads it, so it must be
     * set before that method runs.
     */
    JSONArray                 jsonLocationGroups;
    /**
     * One list reused across refreshes: it is cleared and refilled each time, and the adapter is
     * handed this same list as its values.
     */
    ArrayList<LocationGroup>  locationGroups = new ArrayList<LocationGroup>();
    
    FrameLayout               frameLayout;
    TextView                  infoMessage;
    ListView                  listView;
    
    /**
     * Both onAttach overloads route to onAttachToContext, so whichever one the platform calls sets
     * the context.
     */
    public void onAttach(Context context) {
    	super.onAttach(context);
    	Log.i("INFO", "Inside LocationGroupsFragment onAttach(Context)...");
    	
    	// Invoke common code with Context as parameter.
    	onAttachToContext(context);
	}

	@SuppressWarnings("deprecation")
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.i("INFO", "Inside LocationGroupsFragment onAttach(Activity)...");
		
		// Invoke common code with Context as parameter.
		onAttachToContext(activity);
	}
    	
    private void onAttachToContext(Context context) {
    	// Save fragment's parent context.
        this.context = context;
	}
	  
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside LocationGroupsFragment onCreate...");
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	Log.i("INFO", "Inside LocationGroupsFragment onCreateView...");
        
        // Inflate the layout for this fragment.
        return inflater.inflate(R.layout.fragment_location_groups, container, false);
    }
    
    /**
     * infoMessage and listView must be looked up before getLocationGroups, because that method
     * changes their visibility and text at once.
     */
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Handler for when this fragment's view is created.
        
    	Log.i("INFO", "Inside LocationGroupsFragment onViewCreated...");
    	    	
        // Setup common elements.
    	final String backgroundImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageUrl", null);
    	// Never added to the layout; it only serves as Picasso's target so the loaded drawable can
    	// be read back and used as the frame background.
    	final ImageView backgroundImage = new ImageView(view.getContext());
    	frameLayout = (FrameLayout) view.findViewById(R.id.fragment_location_groups_container);
    	
        // Loading is asynchronous, so the callback can run after the rest of this method, by which
        // point frameLayout is already assigned.
        Picasso.with(view.getContext())
        	.load(backgroundImageUrl)
        	.into(backgroundImage, new Callback() {
		
				@Override
			    public void onSuccess() {
	  				  Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
	  				  
	  				  // Check if background image view is to be blurred.
	  				  String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
	  				  // optString without a default returns "" for a missing key, so blurring is
	  				  // on by default; only a value other than "" or "Y", such as "N", skips it.
	  				  if (viewBackgroundImageBlur.isEmpty() || viewBackgroundImageBlur.equals("Y")) {

	  				  	  // Blur the loaded image and set it as the frame layout background.
	  					  try {
		  					  // Assumes Picasso left a BitmapDrawable in the ImageView.
		  					  Bitmap bitmap    = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();
		  					  // Shrinks to a quarter per side, blurs, then scales up by 4, so the
		  					  // blur works on a sixteenth of the pixels. For example 1080x1920
		  					  // becomes 270x480 and returns to 1080x1920; a width of 1081
		  					  // truncates to 270, giving 1080.
		  					  int    scaleWidth  = (int) (bitmap.getWidth() * 0.25);
		  					  int    scaleHeight = (int) (bitmap.getHeight() * 0.25);
		  					  bitmap = Bitmap.createScaledBitmap(bitmap, scaleWidth, scaleHeight, false);
		  					  bitmap = AppManager.getInstance().blurImage(bitmap);
		  					  scaleWidth  = (int) (bitmap.getWidth() * 4.0);
		  					  scaleHeight = (int) (bitmap.getHeight() * 4.0);
		  					  bitmap = Bitmap.createScaledBitmap(bitmap, scaleWidth, scaleHeight, false);
		  					  backgroundImage.setImageBitmap(bitmap);
		  					  frameLayout.setBackground(backgroundImage.getDrawable());
	  					  }
	  					  catch (OutOfMemoryError e) {
							  // If memory runs out during scaling or blurring, the unblurred
							  // drawable is used instead.
							  Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage()+ "]");

							  // Set loaded view as the frame layout background.
		  					  frameLayout.setBackground(backgroundImage.getDrawable());
	  					  }
	  				  }
	  				  else {
	  				  	  // Set loaded view as the frame layout background.
	  					  frameLayout.setBackground(backgroundImage.getDrawable());
	  				  }
			  }
			
			  @Override
			  public void onError() {
			      // On failure the frame keeps whatever background the layout gives it.
			      Log.i("INFO", "Failed to Load Background Image with Picasso...");
			  }
		});
    	
    	ImageView backButton = (ImageView) view.findViewById(R.id.img_location_groups_back_button);
        // Returns to the "More" fragment; the host activity must be a TabsActivity or the cast
        // fails.
        backButton.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick (View view){
                  Log.i("INFO", "Pressed BACK");
                  view.playSoundEffect(SoundEffectConstants.CLICK);
                  TabsActivity activity = (TabsActivity) getActivity();
                  activity.displayFragment("More", "More", false, null);
              }
        });


    	// Setup custom elements.
    	infoMessage = (TextView) view.findViewById(R.id.text_location_groups_info_message);
    	
    	// Starts hidden by getLocationGroups and is shown only after a successful response.
    	listView = (ListView) view.findViewById(R.id.listview_location_groups);
		
		// Get location groups.
		getLocationGroups();
	}

    @Override
    public void onDetach() {
    	Log.i("INFO", "Inside LocationGroupsFragment onDetach...");
    	// Clearing the context makes late responses fall back to the activity or AppManager.
    	super.onDetach();
    	
    	// Clear the context for this fragment.
    	this.context = null;
    }

    /**
     * Rebuilds locationGroups from jsonLocationGroups and binds a fresh adapter, so calling it
     * again replaces the rows rather than appending. Missing keys come back as "" from optString.
     */
    private void refreshLocationGroups() {
    	Log.i("INFO", "Refresh View");
    	
    	// Build location group list.
		locationGroups.clear();
        for (int i = 0; i < jsonLocationGroups.length(); i++) {
            JSONObject jsonObject = jsonLocationGroups.optJSONObject(i);
            
            String groupName = jsonObject.optString("groupName");
            String groupId = jsonObject.optString("groupId");
            String locationCount = jsonObject.optString("locationCount");
            
            // LocationGroup is an inner class, so it is created through this fragment instance;
            // arguments go in id, name, count order.
            LocationGroup locationGroup = this.new LocationGroup(groupId, groupName, locationCount);
            locationGroups.add(locationGroup);
        }
    		
        // Determine context.
        Context context = this.context;
        // Uses the saved context first, then the activity, then the AppManager singleton, which
        // this assignment shows is itself a Context.
        if (context == null) {
            if (getActivity() == null) {
                context = AppManager.getInstance();
            } else {
                context = getActivity();
            }
        }

		// Initialise list adapter and bind it to list.
        LocationGroupArrayAdapter adapter = new LocationGroupArrayAdapter(context, R.layout.list_row_location_group, locationGroups);
        // A new adapter is set on every refresh; notifyDataSetChanged then redraws the rows.
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        
        // Reverses the visibility set by the success handler, so an empty array shows a message
        // instead of a blank list.
        if (locationGroups.isEmpty()) {
	        listView.setVisibility(ListView.GONE);
	        infoMessage.setVisibility(TextView.VISIBLE);
	        infoMessage.setText("No Locations Available");
        }
    }
    	
    /**
     * Puts the screen in its loading state (list hidden, message shown), then queues the request;
     * the results arrive later through the listeners below.
     */
    private void getLocationGroups() {
    	Log.i("INFO", "Get Location Groups");
    	
        listView.setVisibility(ListView.GONE);
        infoMessage.setVisibility(TextView.VISIBLE);
        infoMessage.setText("Loading...");
        
    	// Get user email address.
        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String  sUserEmailAddress = prefs.getString("com.syvator.SyvaTor.KEY_USER_EMAIL_ADDRESS", "");
        
    	// Setup request to get locations from web service.
    	String url = "https://api.appvendor.example/ws/mobile/getlocationgroups.php?appid=" +
    			AppManager.getInstance().getAppId() + "&email=" + Uri.encode(sUserEmailAddress);
    	
    	// Setup success handler.
    	Response.Listener<JSONArray> responseListener = new Response.Listener<JSONArray>() {
    		// Shows the list and hides the message before refreshing, so refreshLocationGroups
    		// only has to handle the empty case.
    		public void onResponse(JSONArray jsonResponse) {
    			Log.i("INFO", "Web Service Response (Get Location Groups) = [" + jsonResponse.toString() + "]");
    			
    			// Save location group details.
                jsonLocationGroups = jsonResponse;
                
                listView.setVisibility(ListView.VISIBLE);
                infoMessage.setVisibility(TextView.GONE);
                
            	// Refresh display.
            	refreshLocationGroups();
    		}
    	};
    		
    	// Setup failure handler.
    	Response.ErrorListener errorListener = new Response.ErrorListener() {
    		// The list stays hidden and the "Loading..." text is replaced with an error message.
    		public void onErrorResponse(VolleyError error) {
    			Log.i("INFO", "Error in Web Service Response (Get Location Groups)... Error Message [" + error.getMessage() + "]");
    			
                infoMessage.setText("Error Retrieving\nLocations");
    		}
        };
    		
        // Issue request.
        JsonArrayRequest jsArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null, responseListener, errorListener) {
        	
        	// Add custom header.
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// Called when the request is sent, so the token is read from AppManager at that
				// point rather than when the request is built.
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
				return headers;
			}
        };
        // Caching is turned off, so each view creation fetches fresh data.
        jsArrayRequest.setShouldCache(false);
        // The request goes on the shared queue held by AppManager.
        AppManager.getInstance().httpRequestQueue.add(jsArrayRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }
    
      // ---------------------------------
    // Location Group Custom Class.
    // ---------------------------------
    
    public class LocationGroup {

	    /**
	     * Values are kept exactly as read from the JSON; locationCount stays text and is only
	     * parsed when a row is drawn.
	     */
	    private String  groupId;
	    private String  groupName;
	    private String  locationCount;
	    
	    public LocationGroup(String groupId, String groupName, String locationCount) {
	        
	    	// Save location group details.
	        this.groupId = groupId;
	        this.groupName = groupName;
	        this.locationCount = locationCount;
	    }
	    
	    public String  getGroupId() {
	    	return groupId;
	    }

	    public String  getGroupName() {
	    	return groupName;
	    }

	    public String  getLocationCount() {
	    	return locationCount;
	    }
	}

      // ---------------------------------
    // Location Groups Adapter.
    // ---------------------------------
    public class LocationGroupArrayAdapter extends ArrayAdapter<LocationGroup> {

	  	private final Context                 context;
	  	private final int                     resourceId;
	    private final List<LocationGroup>     values;
	
	  	/**
	  	 * The same list goes to ArrayAdapter and to values, so getView indexes the fragment's
	  	 * locationGroups directly.
	  	 */
	  	public LocationGroupArrayAdapter(Context context, int resourceId, List<LocationGroup> values) {
	  		
	  		super(context, resourceId, values);
	  		
	  		this.context = context;
	  		this.resourceId = resourceId;
	  		this.values = values;
	  	}
		
	    /**
	     * Inflates a new row on every call without reusing convertView, and attaches a fresh click
	     * listener to it.
	     */
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        // Determine context.
	        Context context = this.context;
	        // Same fallback order as refreshLocationGroups; the getActivity calls refer to the
	        // enclosing fragment.
	        if (context == null) {
	            if (getActivity() == null) {
	                context = AppManager.getInstance();
	            } else {
	                context = getActivity();
	            }
	        }
	        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        
	        // Inflate a new layout.
	        View rowView = inflater.inflate(resourceId, parent, false);
	        
	        // Get location group details.
	        LocationGroup locationGroup = values.get(position);
	        // Declared final so the click listener below can capture it.
	        final String  sGroupId = locationGroup.getGroupId();
	        String  sGroupName = locationGroup.getGroupName();
	        String  sLocationCount = locationGroup.getLocationCount();
	        
	        Log.i("INFO", "Created Location Group Row... Group ID [" + sGroupId + "], Group Name [" + sGroupName +
	        		"], Location Count [" + sLocationCount + "]");
	        
	        // Setup row view fields.
	        TextView textView = (TextView) rowView.findViewById(R.id.text_location_group_name);
	        textView.setText(sGroupName);
	        
	        textView = (TextView) rowView.findViewById(R.id.text_location_group_count);
	        // locationCount must be integer text. "1" shows "1 location", "3" shows "3 locations"
	        // and "0" shows "0 location", since only counts above 1 take the plural.
	        textView.setText(sLocationCount + (Integer.valueOf(sLocationCount) > 1 ? " locations" : " location") );
	        
	        // Setup listener to handle selections in the ListView.
	        rowView.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View view){
	            	
	            	// Go to the Locations Fragment.
	            	Log.i("INFO", "Selected Location Group... ID [" + sGroupId + "]");

                    view.playSoundEffect(SoundEffectConstants.CLICK);
	            	// Display Locations Fragment.
			    	HashMap<String,String> map = new HashMap<>();
	            	// The group id is passed to the Locations fragment under this key.
	            	map.put("com.syvator.SyvaTor.KEY_LOCATION_GROUP_ID", sGroupId);
			    	
			        TabsActivity activity = (TabsActivity) getActivity();
					// Unlike the back button, this call passes true and a map of arguments.
					activity.displayFragment("Locations", "Locations", true, map);
	            }
	        });
	
	        return rowView;
	    }
	}
}
