/*
 * Shows a logged-in user's virtual card balance, lets them pick one of the reload amounts listed
 * in the app content's "balance" JSON, and passes the chosen amount and its bonus to a hosted
 * payment page fragment. onViewCreated sends logged-out users to an account overview fragment.
 * Otherwise it loads a background image, blurred or plain, wires the pay button and starts the
 * entry animations. onStart registers a receiver, clears the selection and asks the activity for
 * fresh app content; a broadcast tagged with the balance-refresh source makes refreshView rebuild
 * the screen. Reload-button clicks set selectedReloadAmount and selectedBonusAmount, which
 * refreshView reads to highlight buttons and enable payment.
 */
package com.syvator.SyvaTor.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.syvator.SyvaTor.R;
import com.syvator.SyvaTor.activities.BaseActivity;
import com.syvator.SyvaTor.activities.TabsActivity;
import com.syvator.SyvaTor.utilities.AppManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BalanceRealexFragment extends Fragment {

	/**
	 * Host context, set in onAttach and cleared in onDetach; used to load animations, build the
	 * alert dialog and create the reload-button views.
	 */
	Context context;
	/**
	 * A new receiver is created and registered in each onStart and unregistered in onStop, so
	 * every registration has a matching unregistration.
	 */
	BroadcastReceiver broadcastReceiver;

	FrameLayout frameLayout;
	TextView virtualCardBalance;
	HorizontalScrollView reloadButtonScrollview;
	LinearLayout reloadButtonContainer;

	TextView paymentAmount;
	Button payButton;

	/**
	 * null means no reload amount is chosen yet; refreshView then shows the prompt text and
	 * disables the pay button.
	 */
	String selectedReloadAmount = null;
	/**
	 * An empty string means the chosen entry has no bonus; the pay button sends "0" in that case.
	 */
	String selectedBonusAmount = "";

	// Lifecycle
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Log.i("INFO", "Inside BalanceRealexFragment onAttach(Context)...");
		onAttachToContext(context);
	}

	/**
	 * Devices below API 23 call only this overload, so the context is stored here as well as in
	 * onAttach(Context).
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.i("INFO", "Inside BalanceRealexFragment onAttach(Activity)...");
		onAttachToContext(activity);
	}

	private void onAttachToContext(Context context) {
		this.context = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("INFO", "Inside BalanceRealexFragment onCreate...");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i("INFO", "Inside BalanceRealexFragment onCreateView...");
		return inflater.inflate(R.layout.fragment_balance_realex, container, false);
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {

		Log.i("INFO", "Inside BalanceRealexFragment onViewCreated...");

		// A JSONException from a missing "styles" or "balance" object stops setup at that point
		// and is only logged.
		try {

			// Check user logged in
			SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
			boolean userLoggedIn = preferences.getBoolean("com.syvator.SyvaTor.KEY_USER_LOGGED_IN", false);

			// getArguments() must be set and must carry these three keys.
			String fragmentTag = getArguments().getString("FRAGMENT_ID");
			String menuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
			boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");
			// A logged-out user is sent to the AccountOverview fragment. The map carries this
			// fragment's id, title and back-button flag under pre-login keys, plus the texts the
			// account screens display.
			if(!userLoggedIn) {

				HashMap<String, String> parameters = new HashMap<String, String>();
				parameters.put("com.syvator.SyvaTor.KEY_PRE_LOGIN_FRAGMENT_ID", fragmentTag);
				parameters.put("com.syvator.SyvaTor.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitle);
				// The map holds only strings, so the boolean is passed as "Y" or "N".
				parameters.put("com.syvator.SyvaTor.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (includeBackButton ? "Y" : "N"));
				parameters.put("com.syvator.SyvaTor.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Account Balance");
				parameters.put("com.syvator.SyvaTor.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Create your account to make\npurchases within the app\nat your convenience.");
				parameters.put("com.syvator.SyvaTor.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Account Sign Up");
				parameters.put("com.syvator.SyvaTor.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so we\nknow where to send your rewards.");
				parameters.put("com.syvator.SyvaTor.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your rewards.");
				((TabsActivity) getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, parameters);
				// Returning here skips all view setup, so the view fields stay null for a
				// logged-out user.
				return;

			}

			JSONObject settingsStyles = AppManager.getInstance().appContent.getJSONObject("styles");

			final String imageUrl = settingsStyles.optString("viewBackgroundImageUrl", null);
			final ImageView imageView = new ImageView(view.getContext());
			frameLayout = (FrameLayout) view.findViewById(R.id.fragment_balance_realex_container);
			Picasso.with(view.getContext()).load(imageUrl).into(imageView, new Callback() {

				@Override
				public void onSuccess() {

					Log.i("INFO", "Loaded Background Image with Picasso... URL [" + imageUrl + "]");
					String imageBlurConfiguration = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
					// This test reduces to "non-empty and not Y". So "N" sets the image as is,
					// while an empty value or "Y" goes to the blur branch.
					if(!imageBlurConfiguration.isEmpty() && (imageBlurConfiguration.isEmpty() || !imageBlurConfiguration.equals("Y"))) {

						frameLayout.setBackground(imageView.getDrawable());

					} else {
						try {

							// Reads the loaded image's pixels so they can be downscaled and
							// blurred.
							Bitmap currentImageMap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();

							// Blur a quarter-size copy, then scale it back up
							int resizedWidth = (int) (currentImageMap.getWidth() * 0.25);
							int resizedHeight = (int) (currentImageMap.getHeight() * 0.25);

							// With the filter flag false, both rescales use unfiltered scaling.
							Bitmap resizedImageMap = Bitmap.createScaledBitmap(currentImageMap, resizedWidth, resizedHeight, false);
							Bitmap blurredBitmap = AppManager.getInstance().blurImage(resizedImageMap);

							int imageWidth = (int) (blurredBitmap.getWidth() * 4.0);
							int imageHeight = (int) (blurredBitmap.getHeight() * 4.0);
							blurredBitmap = Bitmap.createScaledBitmap(blurredBitmap, imageWidth, imageHeight, false);

							imageView.setImageBitmap(blurredBitmap);
							frameLayout.setBackground(imageView.getDrawable());

						} catch(OutOfMemoryError outOfMemoryError ) {

							Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + outOfMemoryError.getMessage() + "]");
							frameLayout.setBackground(imageView.getDrawable());

						}
					}
				}

				@Override
				public void onError() {
					// On failure the container keeps the background from its layout.
					Log.i("INFO", "Failed to Load Background Image with Picasso...");
				}
			});

			// getString throws JSONException when the card name is missing, which ends setup in
			// the catch below.
			String virtualCardName = AppManager.getInstance().appContent.getJSONObject("balance").getString("virtualCardName");
			TextView virtualCardNameTextView = (TextView) view.findViewById(R.id.text_virtual_card_name);
			virtualCardNameTextView.setText(virtualCardName);

			virtualCardBalance = (TextView) view.findViewById(R.id.text_virtual_card_balance);
			reloadButtonScrollview = (HorizontalScrollView) view.findViewById(R.id.reload_buttons_scrollview);
			reloadButtonContainer = (LinearLayout) view.findViewById(R.id.reload_buttons_container);

			paymentAmount = (TextView) view.findViewById(R.id.text_balance_realex_payment_amount);
			payButton = (Button) view.findViewById(R.id.button_balance_realex_pay);
			payButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {

					Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
					view.playSoundEffect(SoundEffectConstants.CLICK);

					// Falls back to "0" for both values when nothing is selected, although
					// refreshView keeps the button disabled until a selection exists.
					String reloadAmount = (selectedReloadAmount != null ? selectedReloadAmount : "0");
					String reloadBonusAmount = (!selectedBonusAmount.isEmpty() ? selectedBonusAmount : "0");

					HashMap<String, String> parameters = new HashMap<String, String>();
					parameters.put("com.syvator.SyvaTor.KEY_BALANCE_RELOAD_AMOUNT", reloadAmount);
					parameters.put("com.syvator.SyvaTor.KEY_BALANCE_RELOAD_BONUS_AMOUNT", reloadBonusAmount);
					((TabsActivity) getActivity()).displayFragment("BalanceRealexHostedPaymentPage", "", false, parameters);

				}

			});

			// Set up animation
			final Animation slideInTopFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
			// Loading the animations uses the context field, which onAttach has set by this point.
			final Animation slideInLeftFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
			final Animation slideInBottomFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

			final RelativeLayout virtualCardContainer = (RelativeLayout) view.findViewById(R.id.virtual_card_container);
			final RelativeLayout balanceRealexBottomContainer = (RelativeLayout) view.findViewById(R.id.balance_realex_bottom_container);

			final TextView virtualCardCallToAction = (TextView) view.findViewById(R.id.text_virtual_card_call_to_action);
			virtualCardContainer.startAnimation(slideInTopFadeIn);
			// One Animation instance drives both views, so they slide in together.
			virtualCardCallToAction.startAnimation(slideInLeftFadeIn);
			reloadButtonScrollview.startAnimation(slideInLeftFadeIn);
			balanceRealexBottomContainer.startAnimation(slideInBottomFadeIn);

		}catch (JSONException jsonException) {

			Log.e("ERROR", "Exception Occurred... Message [" + jsonException.getMessage() + "]");

		}

	}

	@Override
	public void onStart() {

		Log.i("INFO", "Inside BalanceRealexFragment onStart...");
		super.onStart();

		// Registered once per start, matched by unregisterReceiver in onStop.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.syvator.SyvaTor.WEB_SERVICE_APP_CONTENT_RECEIVED");
		broadcastReceiver = new BalanceRealexFragmentReceiver(this);
		getActivity().registerReceiver(broadcastReceiver, intentFilter);

		// The selection is cleared on every start, so returning to this screen shows no amount
		// chosen.
		selectedReloadAmount = null;
		selectedBonusAmount = "";
		((BaseActivity) getActivity()).getAppContent("com.syvator.SyvaTor.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");

		SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		boolean userLoggedIn = sharedPreferences.getBoolean("com.syvator.SyvaTor.KEY_USER_LOGGED_IN", false);
		// Only logged-in users reach the view setup in onViewCreated, so only then are the fields
		// refreshView uses assigned. The broadcast requested above refreshes the screen again when
		// new content arrives.
		if(userLoggedIn) refreshView();

	}

	@Override
	public void onStop() {

		Log.i("INFO", "Inside BalanceRealexFragment onStop...");
		super.onStop();
		// Removes the receiver registered in the latest onStart.
		getActivity().unregisterReceiver(broadcastReceiver);

	}

	@Override
	public void onDetach() {

		Log.i("INFO", "Inside BalanceRealexFragment onDetach...");
		super.onDetach();
		context = null;

	}

	/**
	 * Rebuilds the balance text, the reload buttons, the payment summary and the pay button from
	 * the cached app content and the current selection. It is called from onStart, from the
	 * receiver and from every reload-button click.
	 */
	private void refreshView() {

		Log.i("INFO", "Refresh View...");

		String currencySymbol = AppManager.getInstance().getCurrencySymbol();

		SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		boolean hasDisplayedDownloadCreditAlert = sharedPreferences.getBoolean("com.syvator.SyvaTor.KEY_DOWNLOAD_CREDIT_ALERT_DISPLAYED", false);

		String downloadCreditString = AppManager.getInstance().appContent.optJSONObject("balance").optString("downloadCredit");
		// The credit alert shows at most once per install. For example, a downloadCredit of "5.00"
		// is greater than 0, so if the flag is unset the dialog appears and the flag is saved.
		if(!downloadCreditString.isEmpty() && Double.valueOf(downloadCreditString) > 0 && !hasDisplayedDownloadCreditAlert) {

			String firstName = sharedPreferences.getString("com.syvator.SyvaTor.KEY_USER_FIRST_NAME", "");

			// The localized generic title is used when no first name is stored.
			String title = (firstName.isEmpty()) ? AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_CONGRATULATIONS") : "Congratulations, " + firstName + "!";
			String message = "You just earned a FREE " + currencySymbol + downloadCreditString + " credit on your " + AppManager.getInstance().appContent.optJSONObject("balance").optString("virtualCardName") + " for signing up and being a valued customer!";

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			AlertDialog alertDialog = builder.create();
			alertDialog.setTitle(title);
			alertDialog.setMessage(message);
			alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			alertDialog.show();

			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean("com.syvator.SyvaTor.KEY_DOWNLOAD_CREDIT_ALERT_DISPLAYED", true);
			// commit() writes the flag synchronously. Each button click reruns refreshView, and
			// the alert must not show again.
			editor.commit();

		}

		String loggedInUserBalanceString = AppManager.getInstance().appContent.optJSONObject("balance").optString("balanceAmount");
		virtualCardBalance.setText(currencySymbol + loggedInUserBalanceString);

		// The buttons are recreated on every refresh, so the scroll position is saved here and
		// restored after the loop. Without this the row would jump back to the start on each
		// selection.
		int scrollX = reloadButtonScrollview.getScrollX();
		reloadButtonContainer.removeAllViews();

		String rawReloadButtons = AppManager.getInstance().appContent.optJSONObject("balance").optString("reloadAmounts");
		// Collapses repeated commas so that split yields no empty entries between amounts. For
		// example, "5,,,10,,20" becomes "5,10,20".
		rawReloadButtons = rawReloadButtons.replace(",,,", ",").replace(",,", ",");

		// Padding of 10dp and margin of 5dp, converted to pixels for the current screen density.
		int paddingPixels = AppManager.getInstance().getPixelValueFromDpValue(10);
		int marginPixels = AppManager.getInstance().getPixelValueFromDpValue(5);
		String[] arrayReloadButtons = rawReloadButtons.split(",");
		for(int index = 0; index < arrayReloadButtons.length; index ++) {

			final String reloadAmount = arrayReloadButtons[index];

			// Entries look like "amount+bonus"; the bonus part is optional
			final boolean hasBonusAmount = (reloadAmount.lastIndexOf("+") >= 0 && reloadAmount.lastIndexOf("+") + 1 < reloadAmount.length());
			final String bonusAmount = hasBonusAmount ? reloadAmount.substring(reloadAmount.lastIndexOf("+") + 1) : "";

			String enabledAmount = reloadAmount;
			// The amount is the text before the first '+', and the bonus is the text after the
			// last '+'. So "10+" gives "10", and "10+2+3" gives amount "10" and bonus "3".
			if(reloadAmount.indexOf("+") >= 0) {
				enabledAmount = enabledAmount.substring(0, enabledAmount.indexOf("+"));
			}
			final String selectedAmount = enabledAmount;

			LinearLayout linearLayout = new LinearLayout(context);
			linearLayout.setOrientation(LinearLayout.VERTICAL);

			Drawable background;
			// From Lollipop onward the theme-aware getDrawable overload is used; older APIs only
			// have the single-argument form.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				background = AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_disabled);
			} else {
				background = AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_disabled, null);
			}

			// A button is highlighted when its amount text equals the selection, so two entries
			// with the same amount are both highlighted.
			if(selectedReloadAmount != null) {
				if(enabledAmount.equals(selectedReloadAmount)) {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
						background = AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_enabled);
					} else {
						background = AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_enabled, null);
					}
				}

			}

			// The width of 300 is in raw pixels rather than dp, with weight 1 and horizontal
			// margins.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(300, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
			layoutParams.setMargins(marginPixels, 0, marginPixels, 0);
			linearLayout.setLayoutParams(layoutParams);

			linearLayout.setBackground(background);
			linearLayout.setPadding(paddingPixels, paddingPixels, paddingPixels, paddingPixels);
			linearLayout.setClickable(true);
			linearLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			// The click stores this entry's amount and bonus, then refreshView replaces every
			// button, this one included, with restyled copies.
			linearLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {

					Log.i("INFO", "Selected Reload Amount [" + selectedAmount + "], Bonus Amount [" + bonusAmount + "]");
					selectedReloadAmount = selectedAmount;
					selectedBonusAmount = bonusAmount;
					refreshView();

				}

			});

			TextView reloadAmountTextView = new TextView(context);
			// Drops ".00" for display, so "25.00" shows as "25" after the currency symbol, while
			// "25.50" is left unchanged.
			String reloadAmountText = currencySymbol + enabledAmount.replace(".00", "");
			reloadAmountTextView.setText(reloadAmountText);
			reloadAmountTextView.setPadding(0, 0, 0, 0);
			reloadAmountTextView.setAllCaps(false);
			reloadAmountTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			reloadAmountTextView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
			reloadAmountTextView.setTextSize(18);
			reloadAmountTextView.setTextColor(Color.rgb(255, 255, 255));
			reloadAmountTextView.setBackgroundColor(Color.TRANSPARENT);
			reloadAmountTextView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
			linearLayout.addView(reloadAmountTextView);

			// The smaller bonus line is added only for entries that passed the bonus check above.
			if(hasBonusAmount) {

				TextView bonusAmountTextView = new TextView(context);
				String bonusAmountText = "+ " + currencySymbol + bonusAmount + " BONUS";
				bonusAmountTextView.setText(bonusAmountText);
				bonusAmountTextView.setPadding(0, AppManager.getInstance().getPixelValueFromDpValue(2), 0, 0);
				bonusAmountTextView.setAllCaps(false);
				bonusAmountTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				bonusAmountTextView.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
				bonusAmountTextView.setTextSize(11);
				bonusAmountTextView.setTextColor(Color.rgb(255, 255, 255));
				bonusAmountTextView.setBackgroundColor(Color.TRANSPARENT);
				bonusAmountTextView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
				linearLayout.addView(bonusAmountTextView);

			}

			reloadButtonContainer.addView(linearLayout);

		}
		// Restores the position saved before the buttons were removed.
		reloadButtonScrollview.setScrollX(scrollX);

		// Update payment amount message and button background
		int textColor = Color.rgb(255, 255, 0);
		// Yellow marks the "Select reload amount above" prompt; white marks a chosen amount.
		if(selectedReloadAmount != null) textColor = Color.rgb(255, 255, 255);

		// With symbol "$", amount "10.00" and bonus "2", this produces "$10 (+ $2 BONUS)". With no
		// bonus it is just "$10".
		String selectAmountText = (selectedReloadAmount != null ? currencySymbol + selectedReloadAmount.replace(".00", "") + (!selectedBonusAmount.isEmpty() ? " (+ " + currencySymbol + selectedBonusAmount + " BONUS)" : "") : "Select reload amount above");
		paymentAmount.setText(selectAmountText);
		paymentAmount.setTextColor(textColor);

		// The pay button becomes clickable only after a reload amount is chosen, and its
		// background changes to match.
		boolean enablePayButton = (selectedReloadAmount != null);

		Drawable payButtonBackground;
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			payButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
		} else {
			payButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
		}

		if(enablePayButton) {
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
				payButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_car_wash_membership_action);
			} else {
				payButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_car_wash_membership_action, null);
			}
		}

		payButton.setEnabled(enablePayButton);
		payButton.setBackground(payButtonBackground);

	}

	/**
	 * Runs refreshView on the fragment it was given each time a matching app content broadcast
	 * arrives.
	 */
	public class BalanceRealexFragmentReceiver extends BroadcastReceiver {

		private BalanceRealexFragment instance = null;
		public BalanceRealexFragmentReceiver(BalanceRealexFragment instance) { this.instance = instance; }

		@Override
		public void onReceive(Context context, Intent intent) {

			Log.i("", "BalanceRealexFragmentReceiver Got Intent Action [" + intent.getAction() + "]");
			// The action is checked again even though the filter registered in onStart lists only
			// this action.
			if (intent.getAction().equals("com.syvator.SyvaTor.WEB_SERVICE_APP_CONTENT_RECEIVED")) {

				Bundle bundle = intent.getExtras();
				String source = bundle.getString("com.syvator.SyvaTor.SOURCE");
				// Only content fetched for the balance refresh requested in onStart triggers a
				// rebuild; broadcasts from other sources are ignored.
				if (source.equals("com.syvator.SyvaTor.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH")) {
					instance.refreshView();
				}

			}

		}

	}

}
