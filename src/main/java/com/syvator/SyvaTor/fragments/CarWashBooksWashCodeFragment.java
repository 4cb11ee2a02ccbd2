/*
 * Shows the wash code the user redeems at the kiosk for a wash bought from a wash book, with an
 * optional barcode image, the program name and when the code was created. Arguments name the wash
 * and program, but a code saved in SharedPreferences by an earlier session takes precedence. Only
 * when no saved code exists does getCarWashCodeWashBook call the web service; the reply updates
 * the fields, redraws through refreshView and is saved under the same preference keys. Confirming
 * the Finished dialog blanks those keys and returns to the CarWashBooks screen. Screen brightness
 * is raised in onStart and put back in onStop.
 */
package com.syvator.SyvaTor.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.syvator.SyvaTor.R;
import com.syvator.SyvaTor.activities.TabsActivity;
import com.syvator.SyvaTor.utilities.AppManager;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields below are shared by onViewCreated, refreshView and the web service listener, so
 * refreshView always draws whatever these fields hold at the time it is called.
 */
public class CarWashBooksWashCodeFragment extends Fragment {
	/**
	 * Set by both onAttach overloads and set to null in onDetach; the dialog and Picasso calls use
	 * it.
	 */
	Context context;
	/**
	 * Brightness the window had before onStart changed it, so that onStop can put it back.
	 */
	float currentScreenBrightness;
	TextView programName;
	TextView washCodeValue;
	TextView washCodeTimestamp;
	TextView thankYou;
	ImageView barcodeImageViewTopScreen;
	Button finishedButton;
	/**
	 * Holds the "....." placeholder until a restored or fetched code replaces it.
	 */
	String sWashCode;
	String sBarcodeValue;
	/**
	 * Epoch milliseconds of when the code was fetched; refreshView hides the timestamp line while
	 * this is 0.
	 */
	long washCodeTimestampUTC;
	String sWashBookWashId;
	String sCarWashProgramId;
	String sCarWashProgramName;
	String sPosType;
	String sBarcodeType;
	/**
	 * Kept as a string and parsed with Double.valueOf when the barcode is resized; it is a
	 * fraction of the screen width, not a percentage.
	 */
	String sBarcodePercentWidth;

	/**
	 * On newer platform levels, super.onAttach(Context) can itself call the deprecated
	 * onAttach(Activity), so both overloads may run; both store the same object, so the result is
	 * the same.
	 */
	@Override
    public void onAttach(Context context) {
		Log.i("INFO", "Inside CarWashBooksWashCodeFragment onAttach(Context)...");
        super.onAttach(context);
        onAttachToContext(context);
    }

	@SuppressWarnings("deprecation")
	@Override
    public void onAttach(Activity activity) {
		Log.i("INFO", "Inside CarWashBooksWashCodeFragment onAttach(Activity)...");
        super.onAttach(activity);
        onAttachToContext(activity);
    }
	
	/**
	 * Single place that records the host context for both attach paths.
	 */
	private void onAttachToContext(Context context) {
		this.context = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i("INFO", "Inside CarWashBooksWashCodeFragment onCreate...");
		super.onCreate(savedInstanceState);
	}

	@Override   
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {  
        Log.i("INFO", "Inside CarWashBooksWashCodeFragment onCreateView...");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_car_wash_books_wash_code, container, false);
    }
	
	@Override
	public void onViewCreated(View fragmentView, Bundle savedInstanceState) {
		Log.i("INFO", "Inside CarWashBooksWashCodeFragment onViewCreated...");
		// optJSONObject("styles") returns null when the app content has no styles object; this
		// chained call and the later ones assume it is present.
		String sAppLogoUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("homeViewImageUrl");
	    ImageView logoImageView = (ImageView) fragmentView.findViewById(R.id.img_car_wash_books_app_logo);
	    Picasso.with(context).load(sAppLogoUrl).into(logoImageView);
	    programName = (TextView) fragmentView.findViewById(R.id.text_car_wash_books_program_name);
	    // Defaults are set first, so each field has a value even when there are no arguments or no
	    // saved session.
	    sWashCode = ".....";
		sBarcodeValue = "";
		washCodeTimestampUTC = 0L;
		sPosType = "";
		sBarcodeType = "code39";
		sBarcodePercentWidth = "0.9";
		// getArguments() must be non-null here; only the serialized map inside it may be missing.
		HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
		if (parametersMap != null) {
			sWashBookWashId = parametersMap.get("com.syvator.SyvaTor.KEY_SELECTED_WASH_BOOK_WASH_ID");
			sCarWashProgramId = parametersMap.get("com.syvator.SyvaTor.KEY_SELECTED_PROGRAM_ID");
			sCarWashProgramName = parametersMap.get("com.syvator.SyvaTor.KEY_SELECTED_PROGRAM_NAME");
			// Missing keys fall back to the same defaults as above: no POS type, "code39" barcode
			// and 0.9 of the screen width.
			sPosType = (parametersMap.get("com.syvator.SyvaTor.KEY_POS_TYPE") == null ? "" : parametersMap.get("com.syvator.SyvaTor.KEY_POS_TYPE"));
			sBarcodeType = (parametersMap.get("com.syvator.SyvaTor.KEY_BARCODE_TYPE") == null ? "code39" : parametersMap.get("com.syvator.SyvaTor.KEY_BARCODE_TYPE"));
			sBarcodePercentWidth = (parametersMap.get("com.syvator.SyvaTor.KEY_BARCODE_PERCENT_WIDTH") == null ? "0.9" : parametersMap.get("com.syvator.SyvaTor.KEY_BARCODE_PERCENT_WIDTH"));
		}
		
        // Retrieve wash code from a previously stored session, if available
        SharedPreferences appPrefs = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Activity.MODE_PRIVATE);
		// These defaults match the ones set above, so an empty preference store leaves the
		// argument values unchanged.
		String sAppPrefsWashCode = appPrefs.getString("com.syvator.SyvaTor.KEY_WASH_CODE_WASH_BOOK", "");
		String sAppPrefsBarcodeValue = appPrefs.getString("com.syvator.SyvaTor.KEY_WASH_BARCODE_WASH_BOOK", "");
		long appPrefsWashCodeTimestampUTC = appPrefs.getLong("com.syvator.SyvaTor.KEY_WASH_CODE_WASH_BOOK_TIMESTAMP", 0L);
		String sAppPrefsWashBookWashId = appPrefs.getString("com.syvator.SyvaTor.KEY_WASH_BOOK_WASH_ID", "");
		String sAppPrefsCarWashProgramId = appPrefs.getString("com.syvator.SyvaTor.KEY_WASH_BOOK_WASH_PROGRAM_ID", "");
		String sAppPrefsCarWashProgramName = appPrefs.getString("com.syvator.SyvaTor.KEY_WASH_BOOK_WASH_PACKAGE_NAME", "");
		String sAppPrefsPosType = appPrefs.getString("com.syvator.SyvaTor.KEY_WASH_BOOK_POS_TYPE", "");
		String sAppPrefsBarcodeType = appPrefs.getString("com.syvator.SyvaTor.KEY_WASH_BOOK_BARCODE_TYPE", "code39");
		String sAppPrefsBarcodePercentWidth = appPrefs.getString("com.syvator.SyvaTor.KEY_WASH_BOOK_BARCODE_PERCENT_WIDTH", "0.9");
		// Only a non-empty saved code triggers the restore, and then all nine values are replaced
		// together. Partly mixing them would pair a saved code with a different program or barcode
		// type from the arguments.
		if (!sAppPrefsWashCode.isEmpty()) {
			Log.i("INFO", "Restoring Wash Code View... Wash Code [" + sAppPrefsWashCode + "], Wash Book Wash ID [" + sAppPrefsWashBookWashId + "], Program Name [" + sAppPrefsCarWashProgramName + "]");
			sWashCode = sAppPrefsWashCode;
			sBarcodeValue = sAppPrefsBarcodeValue;
			washCodeTimestampUTC = appPrefsWashCodeTimestampUTC;
			sWashBookWashId = sAppPrefsWashBookWashId;
			sCarWashProgramId = sAppPrefsCarWashProgramId;
			sCarWashProgramName = sAppPrefsCarWashProgramName;
			sPosType = sAppPrefsPosType;
			sBarcodeType = sAppPrefsBarcodeType;
			sBarcodePercentWidth = sAppPrefsBarcodePercentWidth;
		}
        thankYou = (TextView) fragmentView.findViewById(R.id.text_car_wash_books_thank_you);
	    washCodeValue = (TextView) fragmentView.findViewById(R.id.text_car_wash_books_wash_code);
	    washCodeTimestamp = (TextView) fragmentView.findViewById(R.id.text_car_wash_books_wash_code_timestamp);
	    barcodeImageViewTopScreen = (ImageView) fragmentView.findViewById(R.id.img_car_wash_books_barcode_top_screen);
	    String styleDisplayWashBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
	    // Only the exact style value "Y" shows the barcode view; any other value, including an
	    // empty one, removes it from the layout with GONE.
	    int barcodeImageViewTopScreenVisibility = ((styleDisplayWashBarcode.isEmpty() == false) && (styleDisplayWashBarcode.equals("Y") == true) ? View.VISIBLE : View.GONE);
	    barcodeImageViewTopScreen.setVisibility(barcodeImageViewTopScreenVisibility);
	    TextView instructionsTextView = (TextView) fragmentView.findViewById(R.id.text_car_wash_books_instructions);
		// Each known POS type sets its own instruction text and enlarges the code to 30dp. An
		// unknown or empty type leaves the layout's own text and size in place.
		if ((sPosType.isEmpty() == false) && "drb".equals(sPosType)) {
			instructionsTextView.setText("Scan or enter this wash code");
			washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
		} else if ((sPosType.isEmpty() == false) && "ics".equals(sPosType)) {
			String sDisplayText = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeInstructionsIcs");
			// A non-empty "washCodeInstructionsIcs" style replaces the built-in ICS instructions.
			instructionsTextView.setText(sDisplayText.isEmpty() ? "Scan barcode at top of screen or select enter wash code button to manually enter this code" : sDisplayText);
			washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
		} else if ((sPosType.isEmpty() == false) && "washify".equals(sPosType)) {
			instructionsTextView.setText("Scan barcode at top of screen or enter this wash code");
			washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
		} else if ((sPosType.isEmpty() == false) && "unitec".equals(sPosType)) {
			instructionsTextView.setText("Scan barcode at top of screen");
			washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
		} else if ((sPosType.isEmpty() == false) && "hamilton".equals(sPosType)) {
			instructionsTextView.setText("Please scan or enter code at kiosk");
			washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
		}
		
	    finishedButton = (Button) fragmentView.findViewById(R.id.button_car_wash_books_finished);
	    // Finished first asks for confirmation, so a single tap cannot discard a code the user
	    // still needs.
	    finishedButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.i("INFO", "Pressed FINISHED...");
				// Play a sound effect when button is pressed
	            view.playSoundEffect(SoundEffectConstants.CLICK);
	            AlertDialog finishedDialog = new AlertDialog.Builder(context).create();
	            String finishedDialogTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeFinishedAlertTitle");
	            // Empty style strings fall back to the built-in title and message.
	            finishedDialogTitle = (finishedDialogTitle.isEmpty() ? "Finished Your Wash?" : finishedDialogTitle);
	            String finishedDialogMessage = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeFinishedAlertMessage");
	            finishedDialogMessage = (finishedDialogMessage.isEmpty() ? "Have you already entered your wash code on the kiosk? Tap \"Yes\" if your wash is complete and you have used your code." : finishedDialogMessage);
	            finishedDialog.setTitle(finishedDialogTitle);
				finishedDialog.setMessage(finishedDialogMessage);
				finishedDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				// Only "Yes" clears the saved session; "No" just closes the dialog and keeps the
				// code on screen.
				finishedDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						displayNextView();
					}
				});
				finishedDialog.show();
			}
	    });
	    
	    // Draws the restored code, or the "....." placeholder, at once, before any network reply
	    // arrives.
	    refreshView();
        
        // Tests the saved value instead of sWashCode, so a restored session is never replaced by a
        // new fetch.
        if (sAppPrefsWashCode.isEmpty()) {
        	getCarWashCodeWashBook();
		}
        
        // Apply Animation to fragment
        TextView thankYou = (TextView) fragmentView.findViewById(R.id.text_car_wash_books_thank_you);
        // These lookups return the same views that were already found above, so the animations run
        // on the views that are shown.
        TextView instructions = (TextView) fragmentView.findViewById(R.id.text_car_wash_books_instructions);
		
		// Setup the background for the Finished button
        String buttonBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
		String buttonBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
		// A color is used only if it is non-null, not the literal text "null", non-empty and
		// contains "rgb". Both colors must pass, or the button keeps the background from its
		// layout.
		boolean isValidButtonBackgroundColorTopLeft = ((buttonBackgroundColorTopLeft != null) && (buttonBackgroundColorTopLeft.equals("null") == false) && (buttonBackgroundColorTopLeft.isEmpty() == false) && (buttonBackgroundColorTopLeft.indexOf("rgb") >= 0));
		boolean isValidButtonBackgroundColorBottomRight = ((buttonBackgroundColorBottomRight != null) && (buttonBackgroundColorBottomRight.equals("null") == false) && (buttonBackgroundColorBottomRight.isEmpty() == false) && (buttonBackgroundColorBottomRight.indexOf("rgb") >= 0));
		if (isValidButtonBackgroundColorTopLeft && isValidButtonBackgroundColorBottomRight) {
			// The top-left and bottom-right colors become the start and end of a top-to-bottom
			// gradient.
			int colors[] = {AppManager.getInstance().getColorWithRGB(buttonBackgroundColorTopLeft), AppManager.getInstance().getColorWithRGB(buttonBackgroundColorBottomRight)};
			GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
		    // An 8dp radius is converted to pixels for the current screen density.
		    gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
		    gradientDrawable.setShape(GradientDrawable.RECTANGLE);
		    finishedButton.setBackground(gradientDrawable);
		}
		
        Animation topAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        Animation leftAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation bottomAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);
        
        logoImageView.startAnimation(topAnimation);
        thankYou.startAnimation(leftAnimation);
        // One Animation instance is shared by three views, so they slide in together with the same
        // timing.
        programName.startAnimation(leftAnimation);
        instructions.startAnimation(leftAnimation);
        finishedButton.startAnimation(bottomAnimation);
    }
	
	@Override
	public void onStart() {
		Log.i("INFO", "Inside CarWashBooksWashCodeFragment onStart...");
		super.onStart();
		
		// Increase the screen brightness when the barcode is displayed
		WindowManager.LayoutParams currentScreenLayoutParams = getActivity().getWindow().getAttributes();
		// The value is captured before any change. If it was the platform default of -1 (no
		// override), restoring it in onStop hands brightness back to the system setting.
		currentScreenBrightness = currentScreenLayoutParams.screenBrightness;
		String styleDisplayWashBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
		if ((styleDisplayWashBarcode.isEmpty() == false) && (styleDisplayWashBarcode.equals("Y") == true)) {
			// 1.0f is full brightness, so the barcode scans more easily at the kiosk. The window
			// is changed only when the barcode is shown.
			currentScreenLayoutParams.screenBrightness = 1.0f;
			getActivity().getWindow().setAttributes(currentScreenLayoutParams);
		}
	}
	
	@Override
	public void onStop() {
		Log.i("INFO", "Inside CarWashBooksWashCodeFragment onStop...");
		super.onStop();
		
		// Restore the screen brightness
		WindowManager.LayoutParams currentScreenLayoutParams = getActivity().getWindow().getAttributes();
		// Runs even when onStart did not raise the brightness; it then writes back the value
		// onStart read, which leaves the window as it was.
		currentScreenLayoutParams.screenBrightness = currentScreenBrightness;
		getActivity().getWindow().setAttributes(currentScreenLayoutParams);
	}

	@Override
	public void onDetach() {
		Log.i("INFO", "Inside CarWashBooksWashCodeFragment onDetach...");
        super.onDetach();
        context = null;
    }
	
	/**
	 * Copies the current fields into the views. It is called once from onViewCreated and again
	 * after each successful fetch, so it must not assume which of the two it follows.
	 */
	private void refreshView() {
		Log.i("INFO", "Refresh View...");
		
		// Update the car wash program name
		programName.setText(sCarWashProgramName);
		
		// Update the wash code
		washCodeValue.setText(sWashCode);
		
		// Load the barcode image
		String styleDisplayWashBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
	    // A barcode image is requested only when the style allows it and a barcode value exists; a
	    // restored session with an empty value shows no image.
	    if ((styleDisplayWashBarcode.isEmpty() == false) && (styleDisplayWashBarcode.equals("Y") == true) && (sBarcodeValue.isEmpty() == false)) {
		    try {
				// The barcode value is URL-encoded so spaces or symbols survive the query string.
				// The type selects the symbology, and "qrcode" switches to a separate QR endpoint
				// that also takes the app id.
				String sBarcodeImageUrl = "https://www.mobile-backend.example/lib/barcode/barcode.php?text=" + URLEncoder.encode(sBarcodeValue, "UTF-8") + "&size=100&orientation=horizontal&codetype=" + sBarcodeType + "&sizefactor=5";
				if (sBarcodeType.equals("qrcode") == true) {
					sBarcodeImageUrl = "https://www.mobile-backend.example/lib/qrcode/getqrcode.php?appid=" + AppManager.getInstance().getAppId() + "&code=" + URLEncoder.encode(sBarcodeValue, "UTF-8");
				}
			    Log.i("INFO", "Barcode Image URL [" + sBarcodeImageUrl + "]");
				// The placeholder drawable stays in place while the image downloads. Load errors
				// are only logged, so the image view keeps the placeholder.
				Picasso.with(context).load(sBarcodeImageUrl).placeholder(R.drawable.barcode_image_loading).into(barcodeImageViewTopScreen, new Callback() {
		            @Override
		            public void onSuccess() {
		            	Log.i("INFO", "Barcode Image Load Callback Success");
			    	    // Resize the barcode image view height and width
		    	        if (Double.valueOf(sBarcodePercentWidth) < Double.valueOf("0.9")) {
		    		        DisplayMetrics displaymetrics = new DisplayMetrics();
		    		        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		    		        int windowWidth = displaymetrics.widthPixels;
		    		        int updatedWidth = (int) (Double.valueOf(sBarcodePercentWidth) * windowWidth);
		    		        Log.i("INFO", "Barcode Image... Window Width [" + windowWidth + "], Full Screen Percentage [" + sBarcodePercentWidth + "], Updated Width [" + updatedWidth + "]");
		    		        barcodeImageViewTopScreen.getLayoutParams().width = updatedWidth;
		    		        if (sBarcodeType.equals("qrcode") == true) {
		    		        	barcodeImageViewTopScreen.getLayoutParams().height = updatedWidth;
		    		        }
		    		        // Changing the layout params has no effect until the next layout pass,
		    		        // which requestLayout asks for.
		    		        barcodeImageViewTopScreen.requestLayout();
		    	        }
		            }
	
		            @Override
		            public void onError() {
		            	Log.i("INFO", "Barcode Image Load Callback Error");
		            }
		        });
			} catch (Exception e) {
				Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
			}
	    }
	    Log.i("INFO", "Display Barcode [" + styleDisplayWashBarcode + "], Barcode Value [" + sBarcodeValue + "]");
	    
		// Show the alert info message only if the wash code's generated timestamp is available
	    if (washCodeTimestampUTC > 0) {
	    	washCodeTimestamp.setVisibility(View.VISIBLE);
	    	// The format uses the default locale and time zone; for example, it gives "5 Mar 2024
	    	// at 3:07 PM".
	    	SimpleDateFormat washCodeDateFormat = new SimpleDateFormat("d MMM yyyy 'at' h:mm a");
	    	String washCodeGeneratedDate = washCodeDateFormat.format(new Date(Long.valueOf(washCodeTimestampUTC)));
	    	washCodeTimestamp.setText("Created on " + washCodeGeneratedDate);
	    	double currentTimestampUTC = System.currentTimeMillis();
	    	long numOfHoursOld = 6;
	    	// The threshold is 3600 × 1000 × 6 = 21,600,000 ms. A code fetched at 09:00 triggers
	    	// this alert whenever the view is drawn after 15:00, for example when a saved session
	    	// is restored later.
	    	if (currentTimestampUTC > washCodeTimestampUTC + (3600 * 1000 * numOfHoursOld)) {
	    		// Display an alert with the wash code generation date if the wash code is older than 6 hrs
	    		AlertDialog oldCodeAlertDialog = new AlertDialog.Builder(context).create();
				oldCodeAlertDialog.setTitle("Old Wash Code Alert");
				oldCodeAlertDialog.setMessage("The wash code displayed on this screen was generated on " + washCodeGeneratedDate + ".\n\n" + 
				                              "If this is a previously used code, please tap the \"Finished\" button on this screen to exit this screen.");
				oldCodeAlertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				oldCodeAlertDialog.show();
	    	}
	    	Log.i("INFO", "Wash Code Generated Timestamp [" + washCodeTimestampUTC + "], Current Timestamp [" + currentTimestampUTC + "]");
	    } else {
	    	washCodeTimestamp.setVisibility(View.GONE);
	    }
	}

	/**
	 * Blanks every key that getCarWashCodeWashBook saves. The empty wash code makes the next
	 * onViewCreated fetch a new code instead of restoring this one.
	 */
	private void resetStoredParameters() {
		Log.i("INFO", "Reset Stored Parameters");
		
		// Reset the wash code from a previously stored session, if available
		SharedPreferences appPrefs = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Activity.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = appPrefs.edit();
		prefEditor.putString("com.syvator.SyvaTor.KEY_WASH_CODE_WASH_BOOK", "");
		prefEditor.putString("com.syvator.SyvaTor.KEY_WASH_BARCODE_WASH_BOOK", "");
		prefEditor.putLong("com.syvator.SyvaTor.KEY_WASH_CODE_WASH_BOOK_TIMESTAMP", 0);
		prefEditor.putString("com.syvator.SyvaTor.KEY_WASH_BOOK_WASH_ID", "");
		prefEditor.putString("com.syvator.SyvaTor.KEY_WASH_BOOK_WASH_PROGRAM_ID", "");
		prefEditor.putString("com.syvator.SyvaTor.KEY_WASH_BOOK_WASH_PACKAGE_NAME", "");
		prefEditor.putString("com.syvator.SyvaTor.KEY_WASH_BOOK_POS_TYPE", "");
		prefEditor.putString("com.syvator.SyvaTor.KEY_WASH_BOOK_BARCODE_TYPE", "");
		prefEditor.putString("com.syvator.SyvaTor.KEY_WASH_BOOK_BARCODE_PERCENT_WIDTH", "");
		// commit writes synchronously, so the store is already cleared when the next screen is
		// shown.
		prefEditor.commit();
	}
	
	/**
	 * Shown both for server-reported errors and for network failures. Cancel leaves for the
	 * CarWashRainCheck screen, and the other button starts contactSupport.
	 */
	private void displayWashCodeErrorAlert(String errorMessage) {
		Log.i("INFO", "Display Wash Code Error Alert [" + errorMessage + "]");
		// The context is cleared in onDetach, so the fallback uses the activity if one is present
		// and no alert is shown otherwise.
		Context washCodeErrorAlertContext = context;
		if (context == null) {
			washCodeErrorAlertContext = getActivity();
		}
		if (washCodeErrorAlertContext == null) {
			return;
		}
		AlertDialog errorDialog = new AlertDialog.Builder(washCodeErrorAlertContext).create();
		errorDialog.setTitle("Oops!");
		errorDialog.setMessage(errorMessage);
		errorDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
		        // The activity may be gone by the time the user taps, so navigation happens only
		        // while one is attached.
		        if (getActivity() != null) {
		        	((TabsActivity) getActivity()).displayFragment("CarWashRainCheck", "", false, null);
		        }
			}
		});
		errorDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Contact Support", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				contactSupport();
			}
		});
		errorDialog.show();
	}
	
	/**
	 * Uses email when the "contactUsMethod" style is exactly "email"; any other value, including
	 * an empty one, opens the dialer.
	 */
	private void contactSupport() {
		String contactUsMethod = AppManager.getInstance().appContent.optJSONObject("styles").optString("contactUsMethod");
		Log.i("INFO", "Contact Support [" + contactUsMethod + "]");
        if ((contactUsMethod.isEmpty() == false) && (contactUsMethod.equals("email") == true)) {
        	// Email support
            String emailAddress = AppManager.getInstance().appContent.optJSONObject("contact").optString("emailAddress");
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/email");
            String emailClientTypes[] = { emailAddress };
            intent.putExtra(Intent.EXTRA_EMAIL, emailClientTypes);
            // Blank lines leave room for the user's message above a footer with device maker,
            // model and OS release.
            String emailClientMessage = "\n\n\n\n\n\n\n\n\n\n\n\n-------------------------------------\nTo help us debug issues:\n" + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + ", Android OS " + android.os.Build.VERSION.RELEASE + ", v1.9";
            intent.putExtra(Intent.EXTRA_TEXT, emailClientMessage);
            // The chooser lets the user pick any app that handles ACTION_SEND with this type.
            startActivity(Intent.createChooser(intent, "Send Email"));
        } else {
        	// Phone support
            String phoneNumber = AppManager.getInstance().appContent.optJSONObject("contact").optString("phoneNumber");
            // ACTION_DIAL only pre-fills the number in the dialer, so no call permission is
            // needed.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + phoneNumber));
            startActivity(intent);
        }
	}
	
	private void displayNextView() {
		Log.i("INFO", "Display Next View");
		
		// Clearing must come before navigation; otherwise a later visit to this screen would
		// restore the used code.
		resetStoredParameters();
		
    	((TabsActivity) getActivity()).displayFragment("CarWashBooks", "", false, null);
	}
	
	/**
	 * Fetches a new code for the selected wash and program. The URL carries the stored email
	 * address and location id, which are empty strings if none were saved. The reply is handled
	 * asynchronously by the two listeners below.
	 */
	private void getCarWashCodeWashBook() {
		Log.i("INFO", "Get Car Wash Code Wash Book... Wash Book Wash ID [" + sWashBookWashId + "]");
    	
		// Fetch the user's email address and location ID
		SharedPreferences appPrefs = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Activity.MODE_PRIVATE);
		String locationEmailAddress = appPrefs.getString("com.syvator.SyvaTor.KEY_USER_EMAIL_ADDRESS", "");
		String locationId = appPrefs.getString("com.syvator.SyvaTor.KEY_LOCATION_ID", "");

		// Invoke the Get Car Wash Code Wash Book Web Service
		String getCarWashCodeWashBookWebServiceURL = ("https://www.mobile-backend.example/ws/mobile/getcarwashcodewashbook.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + Uri.encode(locationId) + "&email=" + Uri.encode(locationEmailAddress) + "&washid=" + Uri.encode(sWashBookWashId) + "&programid=" + Uri.encode(sCarWashProgramId));
		
		// Web service request listener - Response received from Get Car Wash Code Wash Book Web Service
		Response.Listener<JSONObject> getCarWashCodeWashBookWebServiceResponseListener = new Response.Listener<JSONObject>() {
			@Override
		    public void onResponse(JSONObject response) {
		        final String webServiceResponse = response.toString();
		        Log.i("INFO", "Web Service Response (Get Car Wash Code Wash Book) = [" + webServiceResponse + "]");
		        try {
		        	// A reply without an "error" boolean, or a success reply without "washCode" or
		        	// "barcodeValue", throws JSONException. That is only logged, so the screen
		        	// keeps its placeholder and shows no alert.
		        	boolean hasError = response.getBoolean("error");
		        	if (hasError == true) {
		        		String errorMessage = response.getString("errorMessage");
		        		displayWashCodeErrorAlert(errorMessage);
		        	} else {
		        		final String responseWashCode = response.getString("washCode");
		        		final String responseBarcodeValue = response.getString("barcodeValue");
		        		// Update the View with the received Wash Code
		        		if (getActivity() != null) {
			        		getActivity().runOnUiThread(new Runnable() {
				        		@Override
								public void run() {
			        				Log.i("INFO", "Main UI Thread... Update Wash Code Value [" + responseWashCode + "], Barcode Value [" + responseBarcodeValue + "]");
					        		sWashCode = responseWashCode;
					        		sBarcodeValue = responseBarcodeValue;
					        		washCodeTimestampUTC = System.currentTimeMillis();
					        		refreshView();
				        		}
			        		});
		        		} else {
		        			Log.i("INFO", "Update Wash Code Value [" + responseWashCode + "], Barcode Value [" + responseBarcodeValue + "]");
		        			sWashCode = responseWashCode;
			        		sBarcodeValue = responseBarcodeValue;
			        		washCodeTimestampUTC = System.currentTimeMillis();
			        		refreshView();
		        		}
		        		// Save the currently displayed wash code to the shared preferences in case the app is exited and restarted
		        		SharedPreferences appPrefs = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Activity.MODE_PRIVATE);
		        		SharedPreferences.Editor prefEditor = appPrefs.edit();
		        		prefEditor.putString("com.syvator.SyvaTor.KEY_WASH_CODE_WASH_BOOK", responseWashCode);
		        		prefEditor.putString("com.syvator.SyvaTor.KEY_WASH_BARCODE_WASH_BOOK", responseBarcodeValue);
		        		// Stores whatever washCodeTimestampUTC holds when this line runs; its age
		        		// is what drives the six-hour alert after a restore.
		        		prefEditor.putLong("com.syvator.SyvaTor.KEY_WASH_CODE_WASH_BOOK_TIMESTAMP", washCodeTimestampUTC);
		        		prefEditor.putString("com.syvator.SyvaTor.KEY_WASH_BOOK_WASH_ID", sWashBookWashId);
		        		prefEditor.putString("com.syvator.SyvaTor.KEY_WASH_BOOK_WASH_PROGRAM_ID", sCarWashProgramId);
			        	prefEditor.putString("com.syvator.SyvaTor.KEY_WASH_BOOK_WASH_PACKAGE_NAME", sCarWashProgramName);
			        	prefEditor.putString("com.syvator.SyvaTor.KEY_WASH_BOOK_POS_TYPE", sPosType);
			        	prefEditor.putString("com.syvator.SyvaTor.KEY_WASH_BOOK_BARCODE_TYPE", sBarcodeType);
			        	prefEditor.putString("com.syvator.SyvaTor.KEY_WASH_BOOK_BARCODE_PERCENT_WIDTH", sBarcodePercentWidth);
		        		prefEditor.commit();
		        	}
		        } catch (JSONException e) {
		        	Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
		        }
			}
		};
		
		// Web service error listener - Response received when an error occurs during the invocation of the Web Service
		Response.ErrorListener getCarWashCodeWashBookWebServiceErrorListener = new Response.ErrorListener() {
		    @Override
		    public void onErrorResponse(VolleyError error) {
		    	Log.i("INFO", "Error in Web Service Response (Get Car Wash Code Wash Book)... Error Message [" + error.getMessage() + "]");
		    	String errorMessage = "An unexpected error occurred when retrieving your wash code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.";
			    displayWashCodeErrorAlert(errorMessage);
		    }
		};
		
		// Invoke the Web Service
		JsonObjectRequest getCarWashCodeWashBookWebServiceRequest = new JsonObjectRequest(getCarWashCodeWashBookWebServiceURL, null, getCarWashCodeWashBookWebServiceResponseListener, getCarWashCodeWashBookWebServiceErrorListener) {
			@Override
         		public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String,String> params = new HashMap<>();
				params.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
				return params;
			}
		};
		// Caching is turned off, so every call reaches the server and cannot return a stale code.
		getCarWashCodeWashBookWebServiceRequest.setShouldCache(false);
		int socket_timeout = 0;
		// The zero timeout is handed to the HTTP stack as is. A retry count of -1 fails the
		// default policy's retry check after the first attempt, so the request is never retried.
		RetryPolicy policy = new DefaultRetryPolicy(socket_timeout, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		getCarWashCodeWashBookWebServiceRequest.setRetryPolicy(policy);
		
		// Execute the webservice in background
		AppManager.getInstance().httpRequestQueue.add(getCarWashCodeWashBookWebServiceRequest);
		Log.i("INFO", "Invoked Web Service at URL [" + getCarWashCodeWashBookWebServiceURL + "]");
	}
}
