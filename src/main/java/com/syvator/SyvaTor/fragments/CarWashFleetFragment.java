/*
 * Routes a fleet user to the right screen and, if none applies, builds an invitation screen. When
 * the saved login flag is false, it asks TabsActivity to show sign-in and passes along where to
 * return. A stored fleet wash code leads to the wash-code screen, and an active membership leads
 * to a screen chosen by activation method. Otherwise it requests fresh app content and shows a
 * logo, an optionally blurred background, text and a contact button. A receiver, registered only
 * between onStart and onStop, re-runs the membership check when that refreshed content arrives.
 */
package com.syvator.SyvaTor.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.syvator.SyvaTor.R;
import com.syvator.SyvaTor.activities.BaseActivity;
import com.syvator.SyvaTor.activities.TabsActivity;
import com.syvator.SyvaTor.utilities.AppManager;

import java.util.HashMap;

import org.json.JSONException;

public class CarWashFleetFragment extends Fragment 
{
	/**
	 * Set in onAttach and cleared in onDetach; the logo load, the animations and the button font
	 * all read it, so they rely on the fragment being attached.
	 */
	Context          context;
	/**
	 * Assigned only on the invitation path of onViewCreated; the styling code below depends on
	 * that assignment having happened first.
	 */
	Button           contactUsButton;
	/**
	 * Stored as a field so the asynchronous Picasso callback can set the background after
	 * onViewCreated has returned.
	 */
	FrameLayout      frameLayout;
	/**
	 * A new receiver is created on each onStart, and onStop unregisters this same reference, so
	 * the two calls must stay paired.
	 */
	BroadcastReceiver broadcastReceiver;
	
	public CarWashFleetFragment() 
	{
		// Required empty public constructor
	}

	/**
	 * Both onAttach overloads funnel into onAttachToContext. Where the platform calls both, the
	 * field is just assigned twice with the same object.
	 */
	@Override
	public void onAttach(Context context) 
	{
		super.onAttach(context);
		
		Log.i("INFO", "Inside CarWashFleetFragment onAttach(Context)...");
		
		onAttachToContext(context);
	}
	
	/*
	 * Deprecated in API level 23.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		
		Log.i("INFO", "Inside CarWashFleetFragment onAttach(Activity)...");
		
		onAttachToContext(activity);
	}

	/**
	 * The only place the context field is set.
	 */
	private void onAttachToContext(Context context) 
	{
		this.context = context;
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		Log.i("INFO", "Inside CarWashFleetFragment onStart...");
		
		//
		// Register receiver for app content response...
		//
		IntentFilter intentFilter = new IntentFilter();
		// This action string must match the one onReceive checks, or the refresh result is
		// ignored.
		intentFilter.addAction("com.syvator.SyvaTor.WEB_SERVICE_APP_CONTENT_RECEIVED");
		// The receiver keeps a reference to this fragment so it can call the private
		// checkActiveFleetMemberStatus.
		broadcastReceiver = new CarWashFleetFragmentReceiver(this);
		// Registered on the host activity, so broadcasts are delivered only while this fragment is
		// started.
		getActivity().registerReceiver(broadcastReceiver, intentFilter);
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		
		// The unregister call below uses the receiver created in onStart; calling it without a
		// matching registration would throw IllegalArgumentException.
		Log.i("INFO", "Inside CarWashFleetFragment onStop...");
		
		//
		// Make sure to unregister this receiver...
		//
		getActivity().unregisterReceiver(broadcastReceiver);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		Log.i("INFO", "Inside CarWashFleetFragment onCreate...");
	}

	/**
	 * The layout is inflated with attachToRoot false because the fragment manager adds the
	 * returned view to the container itself.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		Log.i("INFO", "Inside CarWashFleetFragment onCreateView...");

		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_car_wash_fleet, container, false);
	}

	@Override
	public void onViewCreated (View view, Bundle savedInstanceState) 
	{	
		Log.i("INFO", "Inside CarWashFleetFragment onViewCreated...");
		
		//
		// Check user is logged in...
		//
		try
		{
			// The login flag defaults to false, so a missing key is treated the same as being
			// logged out.
			SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
			final boolean userLoggedIn = sharedPreferences.getBoolean("com.syvator.SyvaTor.KEY_USER_LOGGED_IN", false);
			// The fragment must be created with an arguments bundle. A null bundle would raise
			// NullPointerException, which the JSONException handler below does not catch.
			String fragmentId       = getArguments().getString("FRAGMENT_ID");
			String menuItemTitle    = getArguments().getString("MENU_ITEM_TITLE");
			boolean includeBackButton  = getArguments().getBoolean("INCLUDE_BACK_BUTTON");
			
			if(!userLoggedIn)
			{
				//
				// User is NOT logged in, so display Sign In fragment...
				//
				HashMap<String, String> args = new HashMap<>();
				// These values let the sign-in screen send the user back here afterwards. The map
				// holds only strings, so the boolean travels as "Y" or "N".
				args.put("com.syvator.SyvaTor.KEY_PRE_LOGIN_FRAGMENT_ID", fragmentId);
				args.put("com.syvator.SyvaTor.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitle);
				args.put("com.syvator.SyvaTor.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (includeBackButton ? "Y" : "N"));
				args.put("com.syvator.SyvaTor.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_FLEET"));
				((TabsActivity)getActivity()).displayFragment("AccountSignIn", AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_SIGN_IN"), false, args);
			}
			else
			{
				//
				// User is logged in...
				// Now check if a wash code has already been added for this fleet account...
				//
				String washCode = sharedPreferences.getString("com.syvator.SyvaTor.KEY_WASH_CODE_FLEET", "");

				// The empty-string default means an absent wash code falls through to the
				// membership check.
				if(!washCode.isEmpty())
				{
					// Wash code is set, so display Wash Code fragment...
					((TabsActivity) getActivity()).displayFragment("CarWashFleetWashCode", "", false, null);
				}
				else
				{
					// Wash code has not yet been set, so display options...
					String activeMember = AppManager.getInstance().appContent.getJSONObject("carwashfleet").optString("activeMember");
					// getJSONObject throws JSONException when "carwashfleet" is missing, and that
					// ends the method in the catch below. optString returns "" for a missing key,
					// so only the literal "Y" counts as active.
					Log.i("INFO", "Car Wash Active Fleet Member [" + activeMember + "]");

					if(activeMember.equals("Y"))
					{
						String strActivationMethod = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("memberActivationMethod");

						// "attendant" leads to QR scanning and "lpr" to plate-recognition
						// instructions; any other value, including an empty one, leads to fleet
						// check-in. checkActiveFleetMemberStatus repeats this mapping.
						if (strActivationMethod.equals("attendant"))
						{
							((TabsActivity) getActivity()).displayFragment("CarWashScanQrCode", "", false, null);
						}
						else if (strActivationMethod.equals("lpr"))
						{
							((TabsActivity) getActivity()).displayFragment("CarWashLprInstructions", "", false, null);
						}
						else
						{
							((TabsActivity) getActivity()).displayFragment("CarWashFleetCheckIn", "", false, null);
						}
					}	
					else
					{
						//
						// User is logged in, but is not an active fleet member, so refresh the app content
						// so that the user may recheck if they have been activated as a fleet member...
						//
						((BaseActivity)getActivity()).getAppContent("com.syvator.SyvaTor.SOURCE_CAR_WASH_FLEET_REFRESH");
						
		                //
		                // Steps to set background image for this activity...
		                //
		                //  1. Get background image URL from app content...
		                String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").optString("viewBackgroundImageUrl", null);
		                //  2. GET the resource...  
		        		final ImageView backgroundImage    = new ImageView(view.getContext());
		               	// The refresh requested above answers through the broadcast receiver;
		               	// meanwhile the invitation screen is built. The frame is looked up before
		               	// the load starts so the callback can use it.
		               	frameLayout	= (FrameLayout) view.findViewById(R.id.fragment_car_wash_fleet_container);
		        		// Picasso loads into an ImageView that is never added to the layout. The
		        		// callback copies its drawable onto the frame as the background.
		        		Picasso
		        			.with(view.getContext())
		        			.load(backgroundImageUrl)
		        			.into(backgroundImage, new Callback() 
		        			{
		        		    	@Override 
		        		    	public void onSuccess() 
		        		    	{
		       				    	Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
		       				    	
		       			    		//
		       				    	// See if we should blur the background image...
		       				    	//
		       				    	String blurBackgroundImage = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
		       				    	// Blurring happens when the style key is empty or missing, or
		       				    	// equals "Y"; any other value, such as "N", shows the image
		       				    	// unblurred.
		       				    	if((blurBackgroundImage.isEmpty()) || (!blurBackgroundImage.isEmpty() && blurBackgroundImage.equals("Y")))
		       				    	{
		       				        	try
		       				        	{
			       				    		//
			       				    		// Need to scale the background image down to a reasonable size to save memory before
			       				    		// blurring it...
			       				    		//
			   				            	Bitmap bitmap       = ((BitmapDrawable)backgroundImage.getDrawable()).getBitmap();
			   				            	// Blurring a quarter-size copy costs less memory and
			   				            	// time. For example, 1080x1920 becomes 270x480, and
			   				            	// scaling by 4 below returns it to 1080x1920.
			   				            	// Truncation can drop a few pixels: a width of 1081
			   				            	// gives 270 and then 1080.
			   				            	int newBitmapWidth  = (int)(bitmap.getWidth() * 0.25);
			   				            	int newBitmapHeight = (int)(bitmap.getHeight() * 0.25);
			   				            	// The last argument is false, so the scaled copy is
			   				            	// made without bilinear filtering.
			   				            	bitmap = Bitmap.createScaledBitmap(bitmap, newBitmapWidth, newBitmapHeight, false);
			
			   				            	//
			   				            	// Now blur the scaled version of the bitmap...
			   				            	//
			   				            	bitmap = AppManager.getInstance().blurImage(bitmap);
			   				            	// Scales the blurred copy back up by the same factor
			   				            	// so it fills the frame at roughly its original size.
			   				            	newBitmapWidth  = (int)(bitmap.getWidth() * 4.0);
			   				            	newBitmapHeight = (int)(bitmap.getHeight() * 4.0);
			   				            	bitmap = Bitmap.createScaledBitmap(bitmap, newBitmapWidth, newBitmapHeight, false);
			   				            	backgroundImage.setImageBitmap(bitmap);
			   				            	
			   				            	// Reads the drawable after setImageBitmap, so the
			   				            	// frame receives the blurred bitmap rather than the
			   				            	// downloaded one.
			   				            	frameLayout.setBackground(backgroundImage.getDrawable());
                                		}
		       				        	catch (OutOfMemoryError e)
		       				        	{
		       				        		//
		       				        		// Will display the image whether or not we can blur...
		       				        		//
		       				        		Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");
		       				        		// On OutOfMemoryError the drawable may still hold the
		       				        		// downloaded bitmap or a partly processed one, and
		       				        		// whichever it holds is used.
		       				        		frameLayout.setBackground(backgroundImage.getDrawable());
		       				        	}
		       				    	}
		       				    	else
		       				    	{
		       				    		//
		       				    		// Background image is explicitly "NOT" blurred... 
		       				    		//
		       				    		frameLayout.setBackground(backgroundImage.getDrawable());
		       				    	}
		        		    	}
		
		        		    	@Override 
		        		    	public void onError() 
		        		    	{
		        		    		// When loading fails, no background is set and the frame keeps
		        		    		// its layout background.
		        		    		Log.i("INFO", "Failed to Load Background Image with Picasso...");
		        		    	}
		        		});  

						//
		                // Steps to set logo image for this activity...
		                //
		                //  1. Get logo image URL from app content...
		                String logoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashfleet").getString("carWashLogoImageUrl");
		                //  2. GET the resource...  
		        		ImageView logoImage = (ImageView)view.findViewById(R.id.img_car_wash_fleet_app_logo);
		        		// This load uses the context field, while the background load above uses
		        		// the view's context.
		        		Picasso
		        			.with(context)
		        			.load(logoImageUrl)
		        			.into(logoImage);
			            
		                //  3. Set text for UI elements...
			            String carWashFleetInvitationText = AppManager.getInstance().appContent.getJSONObject("carwashfleet").getString("carWashFleetInvitationText");
			            // The invitation text comes from server content; a missing key throws
			            // JSONException and stops the remaining setup.
			            TextView gettingStartedText = (TextView)view.findViewById(R.id.text_car_wash_fleet_invitation);
			            gettingStartedText.setText(carWashFleetInvitationText);
	                    contactUsButton = (Button)view.findViewById(R.id.button_car_wash_fleet_contact_us);
	                    contactUsButton.setOnClickListener(new View.OnClickListener()
	                    {
	    					@Override
	    					public void onClick(View v) 
	    					{
	    	            		Log.i("INFO", "Pressed CONTACT US...");
	
	    						contactSupport();
	    					}
	                    });
			            
						//
						// Set colors for layout elements from server content...
						//
						String membershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
                        TextView carWashMembershipTitleText = (TextView)view.findViewById(R.id.text_car_wash_fleet_title);
                        // The colour is applied only when the string contains "rgb", and the title
                        // and invitation text share it.
                        if((!membershipTextColor.isEmpty()) && (membershipTextColor.indexOf("rgb") >= 0))
                        {
                        	int color = AppManager.getInstance().getColorWithRGB(membershipTextColor);
                        	carWashMembershipTitleText.setTextColor(color);
                        	gettingStartedText.setTextColor(color);
                        }
                        	
                        //
						// Now set button colors...
                        String stringTopLeftColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
						String stringBottomRightColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
						String stringButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
						
						Button button = null;
						GradientDrawable gradient = null;
						
						boolean areTopLeftColorAndBottomRightColorSet = false;
						// Both gradient ends must be non-null, non-empty, not the text "null" and
						// contain "rgb". A JSON null read with optString can come back as the text
						// "null", which is why that text is rejected.
						if((stringTopLeftColor != null) && (!"null".equals(stringTopLeftColor)) && (!stringTopLeftColor.isEmpty()) && (stringTopLeftColor.indexOf("rgb") >= 0) &&
						   (stringBottomRightColor != null) && (!"null".equals(stringBottomRightColor)) && (!stringBottomRightColor.isEmpty()) && (stringBottomRightColor.indexOf("rgb") >= 0))
							areTopLeftColorAndBottomRightColorSet = true;							
						
						// The two-colour gradient takes precedence over the single button colour.
						// If neither is usable, the button keeps its layout background.
						if(areTopLeftColorAndBottomRightColorSet == true)
						{
							int topLeftColor     = AppManager.getInstance().getColorWithRGB(stringTopLeftColor);
							int bottomRightColor = AppManager.getInstance().getColorWithRGB(stringBottomRightColor);
		                    int colorDrawable[] = {topLeftColor, bottomRightColor};

		                    // TOP_BOTTOM orientation places the "top left" colour at the top edge
		                    // and the "bottom right" colour at the bottom edge.
		                    gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colorDrawable);
		                    // An 8dp corner radius is converted to pixels so the rounding looks
		                    // the same on every screen density.
		                    gradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
		                    gradient.setShape(GradientDrawable.RECTANGLE);
		
							//
		                    // Apply the gradient to the button...
		                    //
		                    button = contactUsButton;
		                    button.setBackground(gradient);
						}
						else
						{
							// Fallback used only when the gradient pair is incomplete: a solid
							// rounded rectangle in the single button colour.
							if((!stringButtonColor.isEmpty()) && (stringButtonColor.indexOf("rgb") >= 0))
							{
								int buttonColor = AppManager.getInstance().getColorWithRGB(stringButtonColor);
			                    gradient = new GradientDrawable();
			                    gradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8)); 
			                    gradient.setShape(GradientDrawable.RECTANGLE);
			                    gradient.setColor(buttonColor);

			                    //
			                    // Apply the color to the button...
			                    //
			                    button = contactUsButton;
			                    button.setBackground(gradient);
							}
						}
			            
			            //
			            // Load animations and start fragment UI elements...
			            //
			            Animation logoAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
			            Animation fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in); 
			            Animation carAnimation  = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

			            // The title and the invitation text share one Animation instance, so they
			            // slide in together, while the logo and button each get their own.
			            logoImage.startAnimation(logoAnimation);
			            carWashMembershipTitleText.startAnimation(fadeAnimation);
			            gettingStartedText.startAnimation(fadeAnimation);
			            contactUsButton.startAnimation(carAnimation);
			            
	                    //
	                    // Set text with localized version of the string...
	                    //
	                    carWashMembershipTitleText.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_CAR_WASH_FLEET_FRAGMENT_TITLE"));
	                    // The texts are set after the animations start; both happen on the UI
	                    // thread before the first frame, so the new text is what animates.
	                    contactUsButton.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_CAR_WASH_FLEET_FRAGMENT_CONTACT_US"));
	                    AppManager.getInstance().configureActionButtonFont(context, contactUsButton);
					}
			    }
			}		
		}
		catch(JSONException ex)
		{
			// A JSONException stops the rest of the setup, but views already configured before the
			// failing read keep their changes.
			Log.e("ERROR", "Exception [" + ex.getClass().getSimpleName() + "] Occurred... Message [" + ex.getMessage() + "]");
		}
	}

	@Override
	public void onDetach() 
	{
		Log.i("INFO", "Inside CarWashFleetFragment onDetach...");
		super.onDetach();
		
		// After detach, any later use of context, such as a late Picasso callback path or the
		// contact flow, sees null.
		context = null;
	}
	
	private void contactSupport() 
	{
		//
		// Check the contact method to see if it is set to email or phone call...
		//
		String contactUsMethod = AppManager.getInstance().appContent.optJSONObject("styles").optString("contactUsMethod");
		// Both the email and the phone branches read the shared app content at tap time, so they
		// reflect the latest refresh.
		Log.i("INFO", "Contact Support [" + contactUsMethod + "]");
		
		// Only the exact value "email" selects email; anything else, including an empty value,
		// opens the dialer.
		if(!contactUsMethod.isEmpty() && contactUsMethod.equals("email"))
		{
			String strEmail = AppManager.getInstance().appContent.optJSONObject("contact").optString("emailAddress");
			String carWashFleetContactEmailAddress = AppManager.getInstance().appContent.optJSONObject("styles").optString("fleetAccountContactEmail");
			// The fleet-specific address replaces the general contact email only when it is
			// non-empty and passes isValidEmail.
			if((!carWashFleetContactEmailAddress.isEmpty()) && ((TabsActivity)getActivity()).isValidEmail(carWashFleetContactEmailAddress))
				strEmail = carWashFleetContactEmailAddress;
			
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			// A chooser is shown, so the user picks which app handles the ACTION_SEND intent.
			emailIntent.setType("text/email");
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{strEmail});
			// The leading blank lines leave room for the user's message above the device details
			// appended at the end of the body.
			emailIntent.putExtra(Intent.EXTRA_TEXT, "\n\n\n\n\n\n\n\n\n\n\n\n-------------------------------------\nTo help us debug issues:\n"
					+ Build.MANUFACTURER + " " + Build.MODEL + ", Android OS " + Build.VERSION.RELEASE + ", v1.9");
			startActivity(Intent.createChooser(emailIntent, "Send Email"));
		}
		else
		{
			String strPhoneNumber = AppManager.getInstance().appContent.optJSONObject("contact").optString("phoneNumber");

			Intent callIntent = new Intent(Intent.ACTION_DIAL);
			// ACTION_DIAL opens the dialer with the number filled in but does not place the call,
			// so no call permission is needed.
			callIntent.setData(Uri.parse("tel:" + strPhoneNumber));
			startActivity(callIntent);
		}
	}

	/**
	 * Called by the receiver after a refresh. Unlike onViewCreated, it does nothing for a
	 * non-active member, so the invitation screen stays visible.
	 */
	private void checkActiveFleetMemberStatus()
	{
		// Always empty here; it is passed as the title argument to displayFragment.
		String washCodeText = "";
		
		String activeMember = AppManager.getInstance().appContent.optJSONObject("carwashfleet").optString("activeMember");
		Log.i("INFO", "Car Wash Active Fleet Member [" + activeMember + "]");

		if(activeMember.equals("Y"))
		{
			String strActivationMethod = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("memberActivationMethod");

			if (strActivationMethod.equals("attendant"))
			{
				((TabsActivity) getActivity()).displayFragment("CarWashScanQrCode", washCodeText, false, null);
			}
			else if (strActivationMethod.equals("lpr"))
			{
				((TabsActivity) getActivity()).displayFragment("CarWashLprInstructions", washCodeText, false, null);
			}
			else
			{
				((TabsActivity) getActivity()).displayFragment("CarWashFleetCheckIn", washCodeText, false, null);
			}
		}
	}
	
	public class CarWashFleetFragmentReceiver extends BroadcastReceiver
    {
    	/**
    	 * The fragment that created this receiver; onReceive forwards the recheck to it.
    	 */
    	private CarWashFleetFragment fragment = null;
    	
        public CarWashFleetFragmentReceiver(CarWashFleetFragment fragment)
        {
        	this.fragment = fragment;
        }
        
        @Override
        public void onReceive (Context context, Intent intent) 
        {
        	Log.i("", "CarWashFleetFragmentReceiver Got Intent Action [" + intent.getAction() + "]");
        	// The filter registers only this action, so this check passes for every delivered
        	// broadcast.
        	if(intent.getAction().equals("com.syvator.SyvaTor.WEB_SERVICE_APP_CONTENT_RECEIVED"))
        	{
        		Bundle bundle = intent.getExtras();  	
        		// The SOURCE extra tells apart who asked for the content, and only the fleet
        		// refresh triggers a recheck. The bundle must carry that extra, or the equals call
        		// fails with NullPointerException.
        		if(bundle.getString("com.syvator.SyvaTor.SOURCE").equals("com.syvator.SyvaTor.SOURCE_CAR_WASH_FLEET_REFRESH"))
        		{        			
        			//
        			// Check the status based on the new app content...
        			//
        			fragment.checkActiveFleetMemberStatus();
        		}
        	}
        }
    }
}
