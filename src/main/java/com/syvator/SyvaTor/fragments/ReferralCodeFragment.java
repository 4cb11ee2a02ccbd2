/*
 * Shows a signed-in user's referral code with buttons to copy it and to share invites by email,
 * Facebook, Twitter and WhatsApp, and sends a signed-out user to the AccountOverview screen
 * instead. All content comes from the shared appContent JSON held by AppManager, mainly its
 * styles, referralcode, app and locations objects. onViewCreated wires the views, stores the app
 * name and then calls refreshView, which builds the invite texts that the share buttons read when
 * clicked. When the code equals the five-dot value, refreshView asks the host activity to fetch
 * app content again. The receiver, registered only between onStart and onStop, calls refreshView
 * once more when a broadcast with the matching source arrives.
 */
package com.syvator.SyvaTor.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.syvator.SyvaTor.R;
import com.syvator.SyvaTor.activities.BaseActivity;
import com.syvator.SyvaTor.activities.TabsActivity;
import com.syvator.SyvaTor.utilities.AppManager;
import com.syvator.SyvaTor.utilities.Constants;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReferralCodeFragment extends Fragment {

    /**
     * A new receiver is created and registered on each onStart and unregistered on onStop, so
     * broadcasts reach this fragment only while it is started.
     */
    BroadcastReceiver broadcastReceiver;

    /**
     * Set by either onAttach overload and set back to null in onDetach; used for Picasso, the
     * toast and the AppManager styling calls.
     */
    Context context;

    /**
     * Kept as a field because the Picasso callback sets its background later, after onViewCreated
     * has returned.
     */
    FrameLayout frameLayout;

    /**
     * refreshView writes the code into this view, but the click listener reads the code again from
     * appContent rather than from this text.
     */
    TextView referralCode;

    /**
     * Must be set before refreshView runs, because every invite message and the clipboard label
     * include it.
     */
    String sAppName;

    /**
     * Each refreshView rebuilds these fields. The email, Twitter and WhatsApp listeners and
     * sendSmsButtonPressed read them when they run, so they use the texts from the latest refresh.
     */
    String emailInviteMessage;
    String smsInviteMessage;
    String facebookInviteMessage;
    String twitterInviteMessage;
    String whatsAppInviteMessage;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.i("INFO", "Inside ReferralCodeFragment onAttach(Context)...");

        // Both attach overloads store into the same field, so whichever runs last decides the
        // stored context.
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.i("INFO", "Inside ReferralCodeFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {

        this.context = context;
    }

    @Override
    public void onStart() {
        super.onStart();

        Log.i("INFO", "Inside ReferralCodeFragment onStart...");

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.syvator.SyvaTor.WEB_SERVICE_APP_CONTENT_RECEIVED");

        // The receiver keeps this fragment so that it can call the private refreshView.
        broadcastReceiver = new ReferralCodeFragment.ReferralCodeFragmentReceiver(this);

        // Registered on the host activity; onStop unregisters it from the same activity, so each
        // start is matched by a stop.
        getActivity().registerReceiver(broadcastReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();

        Log.i("INFO", "Inside ReferralCodeFragment onStop...");

        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside ReferralCodeFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside ReferralCodeFragment onCreateView...");

        return layoutInflater.inflate(R.layout.fragment_referral_code, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside ReferralCodeFragment onViewCreated...");

        try {

            SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

            // The flag defaults to false when absent, so without a stored login this method takes
            // the redirect branch.
            boolean userLoggedIn = prefs.getBoolean("com.syvator.SyvaTor.KEY_USER_LOGGED_IN", false);

            // The creator must supply an arguments bundle with these keys. A missing string reads
            // as null, and a missing boolean reads as false.
            String fragmentId = getArguments().getString("FRAGMENT_ID");
            String menuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
            final boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

            if (!userLoggedIn) {

                // The pre-login entries record this fragment's id, title and back-button flag. The
                // flag is stored as "Y" or "N" because the map holds only strings. The remaining
                // entries supply localized texts for the account screens.
                HashMap<String, String> parameters = new HashMap<String, String>();

                parameters.put("com.syvator.SyvaTor.KEY_PRE_LOGIN_FRAGMENT_ID", fragmentId);
                parameters.put("com.syvator.SyvaTor.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitle);
                parameters.put("com.syvator.SyvaTor.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", includeBackButton ? "Y" : "N");

                parameters.put("com.syvator.SyvaTor.KEY_ACCOUNT_OVERVIEW_TITLE", AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_YOUR_BONUS_AWAITS"));
                parameters.put("com.syvator.SyvaTor.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_REFERRAL_CODE"));

                parameters.put("com.syvator.SyvaTor.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_MEMBER_SIGN_UP"));
                parameters.put("com.syvator.SyvaTor.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_REFERRAL_CODE"));

                parameters.put("com.syvator.SyvaTor.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_MEMBER_CLUB"));

                TabsActivity tabsActivity = (TabsActivity)getActivity();

                // Swaps in AccountOverview, so nothing else in this method runs for a signed-out
                // user.
                tabsActivity.displayFragment("AccountOverview", "Welcome", includeBackButton, parameters);
            }
            else {

                // getJSONObject and getString throw if styles, referralcode or
                // app/appName is missing. The catch at the end then skips the rest of the setup,
                // leaving the view partly configured, with no listeners after the failing line.
                final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").optString("viewBackgroundImageUrl", null);

                // This view is never added to the layout; it only receives the loaded bitmap for
                // the callback to reuse.
                final ImageView backgroundImage = new ImageView(view.getContext());

                frameLayout = view.findViewById(R.id.fragment_referral_code_container);

                // Load into an off-screen ImageView, then use its drawable as the container background
                Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {

                    @Override
                    public void onSuccess() {

                        Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                        // Picasso delivers this callback on the main thread, so the container
                        // background can be set here directly.
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }

                    @Override
                    public void onError() {

                        Log.i("INFO", "Failed to Load Background Image with Picasso...");
                    }
                });

                String bodyTextColorValue = "";

                int bodyTextColor;

                // optString returns an empty string when the key is absent. "rgb(255,255,255)"
                // passes the check below and goes to getColorWithRGB, while "" or "#FFFFFF" fall
                // back to black.
                bodyTextColorValue = AppManager.getInstance().appContent.optJSONObject("styles").optString("bodyTextColor");

                if (bodyTextColorValue.isEmpty() || bodyTextColorValue.indexOf("rgb") < 0) {

                    bodyTextColor = Constants.COLOR_BLACK;
                }
                else {

                    bodyTextColor = AppManager.getInstance().getColorWithRGB(bodyTextColorValue);
                }

                TextView textButton;

                textButton = view.findViewById(R.id.top_toolbar_referral_code_title);
                // The toolbar title is the MENU_ITEM_TITLE argument.
                textButton.setText(menuItemTitle);

                ImageView imgViewButton;

                imgViewButton = view.findViewById(R.id.img_referral_code_back_button);

                // Back always opens the More fragment without a back button, whatever screen led
                // here.
                imgViewButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        Log.i("INFO", "Pressed BACK");

                        v.playSoundEffect(SoundEffectConstants.CLICK);

                        ((TabsActivity)getActivity()).displayFragment("More", "More", false, null);
                    }
                });

                // Reads the same argument as includeBackButton, so the button shows only when the
                // caller asked for it.
                imgViewButton.setVisibility(getArguments().getBoolean("INCLUDE_BACK_BUTTON") ? View.VISIBLE : View.GONE);

                AppManager.getInstance().configureBackButtonImage(context, imgViewButton);

                RelativeLayout topToolbar = view.findViewById(R.id.top_toolbar_referral_code);

                // Runs after the title text and back button are set, and passes both, together
                // with the toolbar, for styling.
                AppManager.getInstance().configureNavigationBarAppearance(context, topToolbar, textButton, imgViewButton);

                ImageView imgView = view.findViewById(R.id.img_referral_code_gift_box);

                String referralBonusImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("referralBonusImageUrl");

                // The image loads only when the URL is non-empty and contains "http"; otherwise
                // the layout's own image stays. The placeholder drawable shows while the load is
                // in progress.
                if (!referralBonusImageUrl.isEmpty() && referralBonusImageUrl.indexOf("http") >= 0) {

                    Picasso.with(context).load(referralBonusImageUrl).placeholder(R.drawable.referral_bonus_loading).into(imgView);
                }

                String referralIncentiveDescription = AppManager.getInstance().appContent.getJSONObject("referralcode").getString("referralIncentiveDescription");

                TextView referralIncentiveDescriptionText = view.findViewById(R.id.text_referral_incentive_description);

                referralIncentiveDescriptionText.setText(referralIncentiveDescription);
                referralIncentiveDescriptionText.setTextColor(bodyTextColor);

                textButton = view.findViewById(R.id.text_referral_history);

                textButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        Log.i("INFO", "Pressed VIEW REFERRAL HISTORY");

                        v.playSoundEffect(SoundEffectConstants.CLICK);

                        ((TabsActivity)getActivity()).displayFragment("ReferralHistory", "Completed Referrals", false, null);
                    }
                });

                sAppName = AppManager.getInstance().appContent.getJSONObject("app").getString("appName");

                referralCode = view.findViewById(R.id.text_referral_code);

                // When clicked, the code is read again from appContent. The five-dot value copies
                // nothing, so no toast appears until a real code has arrived.
                referralCode.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        Log.i("INFO", "Touched Referral Code...");

                        String referralCode = AppManager.getInstance().appContent.optJSONObject("referralcode").optString("referralCode");

                        if (!referralCode.equals(".....")) {

                            ClipboardManager clipboard = (ClipboardManager) AppManager.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
                            // The clip label is the app name plus " Referral Code"; only the code
                            // itself is copied as plain text.
                            ClipData clip = ClipData.newPlainText(sAppName + " Referral Code", referralCode);
                            clipboard.setPrimaryClip(clip);

                            Toast toast = Toast.makeText(context, "Copied Referral Code to Clipboard!", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                            toast.show();
                        }
                    }
                });

                referralCode.setTextColor(bodyTextColor);

                ImageButton imageButton = view.findViewById(R.id.button_referral_email_invite);

                imageButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        Log.i("INFO", "Pressed EMAIL INVITE");

                        v.playSoundEffect(SoundEffectConstants.CLICK);

                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        // Html.fromHtml turns the <strong> and <br /> tags in emailInviteMessage
                        // into styled text, so the body does not show raw tags. The chooser lets
                        // the user pick the sending app.
                        emailIntent.setType("text/email");
                        // The subject is the localized prefix followed by the app name and "!".
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_REFERRAL_CREDIT_EMAIL_SUBJECT") + sAppName + "!");
                        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(emailInviteMessage));
                        startActivity(Intent.createChooser(emailIntent, "Send Email"));
                    }
                });

                imageButton = view.findViewById(R.id.button_referral_facebook_invite);

                imageButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        Log.i("INFO", "Pressed FACEBOOK INVITE");

                        v.playSoundEffect(SoundEffectConstants.CLICK);

                        // This plain site address is opened when no stored location matches.
                        String facebookUrl = "https://www.facebook.com";

                        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

                        // The stored id defaults to "". Because optString also returns "" for a
                        // missing locationId, an entry without an id matches when no location is
                        // stored.
                        String selectedLocationId = prefs.getString("com.syvator.SyvaTor.KEY_LOCATION_ID", "");

                        JSONArray locations = AppManager.getInstance().appContent.optJSONArray("locations");

                        String locationUrl = null;

                        for (int i = 0; i < locations.length(); i++) {

                            JSONObject location = locations.optJSONObject(i);

                            if (selectedLocationId.equals(location.optString("locationId"))) {

                                // The first match wins. A matching entry with no
                                // locationWebAddress yields "", not null, so the sharer URL is
                                // still built, with an empty u parameter.
                                locationUrl = location.optString("locationWebAddress");

                                break;
                            }
                        }

                        if (locationUrl != null) {

                            try {

                                // URLEncoder form-encodes the address: ":" becomes %3A, "/"
                                // becomes %2F and a space becomes "+". This keeps it as one query
                                // value.
                                facebookUrl = "https://www.facebook.com/sharer/sharer.php?u=" + URLEncoder.encode(locationUrl, "UTF-8");
                            }
                            catch (Exception ex) {

                                Log.e("ERROR", "Exception Occurred... Message [" + ex.getMessage() + "]");
                            }
                        }

                        Log.i("INFO", "Facebook URL for Sharing [" + facebookUrl + "]");

                        // ACTION_VIEW on an https URI opens whatever app handles the link, usually
                        // a browser.
                        Intent emailIntent = new Intent(Intent.ACTION_VIEW);

                        emailIntent.setData(Uri.parse(facebookUrl));

                        startActivity(emailIntent);
                    }
                });

                imageButton = view.findViewById(R.id.button_referral_twitter_invite);

                imageButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        Log.i("INFO", "Pressed TWITTER INVITE");

                        v.playSoundEffect(SoundEffectConstants.CLICK);

                        String twitterUrl = "https://www.twitter.com";

                        try {

                            // The whole Twitter text becomes the text query value. If encoding
                            // throws, the plain site address set above is opened instead.
                            twitterUrl = "https://twitter.com/intent/tweet?text=" + URLEncoder.encode(twitterInviteMessage, "UTF-8");
                        }
                        catch (Exception ex) {

                            Log.e("ERROR", "Exception Occurred... Message [" + ex.getMessage() + "]");
                        }

                        Log.i("INFO", "Twitter URL for Sharing [" + twitterUrl + "]");

                        Intent emailIntent = new Intent(Intent.ACTION_VIEW);

                        emailIntent.setData(Uri.parse(twitterUrl));

                        startActivity(emailIntent);
                    }
                });

                imageButton = view.findViewById(R.id.button_referral_whatsapp_invite);

                imageButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        Log.i("INFO", "Pressed WHATSAPP INVITE");

                        v.playSoundEffect(SoundEffectConstants.CLICK);

                        String whatsAppUrl = "https://www.whatsapp.com/";

                        try {

                            // Same scheme as Twitter: the encoded WhatsApp message becomes the
                            // text parameter, and the plain site address is the fallback.
                            whatsAppUrl = "https://wa.me/?text=" + URLEncoder.encode(whatsAppInviteMessage, "UTF-8");
                        }
                        catch (Exception ex) {

                            Log.e("ERROR", "Exception Occurred... Message [" + ex.getMessage() + "]");
                        }

                        Log.i("INFO", "WhatsApp URL for Sharing [" + whatsAppUrl + "]");

                        Intent emailIntent = new Intent(Intent.ACTION_VIEW);

                        emailIntent.setData(Uri.parse(whatsAppUrl));

                        startActivity(emailIntent);
                    }
                });

                TextView textTitle = view.findViewById(R.id.text_referral_code_title);
                TextView textHistory = view.findViewById(R.id.text_referral_history);
                TextView textShare = view.findViewById(R.id.text_referral_share_title);

                // A title from styles takes priority; an empty or missing value falls back to the
                // localized default.
                String referralCodeTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("referralCodeTitle");

                if (referralCodeTitle.isEmpty()) {

                    referralCodeTitle = AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_REFERRAL_CODE_FRAGMENT_TITLE");
                }

                textTitle.setText(referralCodeTitle);
                textHistory.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_REFERRAL_CODE_FRAGMENT_REFERRAL_HISTORY"));
                textShare.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_REFERRAL_CODE_FRAGMENT_SEND_PROMO_CODE"));

                textTitle.setTextColor(bodyTextColor);
                textShare.setTextColor(bodyTextColor);

                // Runs last, after sAppName and the referralCode view are set, because it needs
                // both.
                refreshView();
            }
        }
        catch (JSONException ex) {

            Log.e("ERROR", "Exception [" + ex.getClass().getSimpleName() + "] Occurred... Message [" + ex.getMessage() + "]");
        }
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside ReferralCodeFragment onDetach...");

        super.onDetach();

        // Cleared after super.onDetach so the fragment no longer holds the host context.
        context = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.i("INFO", "Got Request Permission Result");

        switch (requestCode) {

            // SEND SMS permission request
            case 40000: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Log.i("INFO", "Permission for SEND SMS Granted");

                    // The SMS intent is built only once the permission has been granted.
                    sendSmsButtonPressed();
                }
                else {

                    Log.i("INFO", "Permission for SEND SMS Denied");
                }
            }
        }
    }

    private void refreshView() {

        Log.i("INFO", "Refresh View");

        String referralCode = AppManager.getInstance().appContent.optJSONObject("referralcode").optString("referralCode");

        this.referralCode.setText(referralCode);

        // The fetch is tagged with the refresh source, which the receiver checks. Each refresh
        // that still sees the five-dot value triggers another fetch, so this cycle repeats until a
        // real code arrives.
        if (referralCode.equals(".....")) {

            ((BaseActivity)getActivity()).getAppContent("com.syvator.SyvaTor.SOURCE_REFERRAL_CODE_REFRESH");
        }

        // optString returns "" for a missing key. With symbol "$" and bonus "5" the messages read
        // "FREE $5 credit", and with no bonus they read "FREE $ credit".
        String referralBonus = AppManager.getInstance().appContent.optJSONObject("referralcode").optString("referralBonusUSD");

        String sAppstoreurl = AppManager.getInstance().appContent.optJSONObject("app").optString("appStoreUrl");
        String sGoogleurl = AppManager.getInstance().appContent.optJSONObject("app").optString("googlePlayStoreUrl");

        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        String userFirstName = prefs.getString("com.syvator.SyvaTor.KEY_USER_FIRST_NAME", "");

        String languageCode = AppManager.getInstance().appContent.optJSONObject("app").optString("languageCode");

        String currencySymbol = AppManager.getInstance().getCurrencySymbol();

        // An empty stored name gives "Just gave you…". A stored name N gives "N just gave you…".
        String whoGaveReferralBonus = userFirstName.isEmpty() ? "Just" : userFirstName + " just";

        emailInviteMessage = whoGaveReferralBonus + " gave you a FREE " + currencySymbol + referralBonus + " credit on " + sAppName + "! To claim your free gift, just download the app (see links below) and be sure to enter the referral code <strong>'" + referralCode + "'</strong> on the payment screen inside the app.<br /><br />iOS Download: " + sAppstoreurl + "<br />Android Download: " + sGoogleurl;

        smsInviteMessage = "Here is a FREE " + currencySymbol + referralBonus + " credit on " + sAppName + "! Just enter my referral code '" + referralCode + "' on the payment screen inside the app to claim your award. The iOS download link is: " + sAppstoreurl + " and the Android download link is: " + sGoogleurl;

        facebookInviteMessage = "Here is a FREE " + currencySymbol + referralBonus + " credit on " + sAppName + "! Just enter my referral code '" + referralCode + "' on the payment screen inside the app to claim your award. The iOS download link is: " + sAppstoreurl + " and the Android download link is: " + sGoogleurl;

        twitterInviteMessage = "Here is a FREE " + currencySymbol + referralBonus + " credit on " + sAppName + "! Just enter '" + referralCode + "' as your referral code in iOS " + sAppstoreurl + " or Android " + sGoogleurl;

        whatsAppInviteMessage = "Here is a FREE " + currencySymbol + referralBonus + " credit on " + sAppName + "! Just enter '" + referralCode + "' as your referral code in iOS " + sAppstoreurl + " or Android " + sGoogleurl;

        // Modify Messages if Italian is the Current Language

        if ("it".equals(languageCode)) {

            // Only the email and WhatsApp texts are replaced here, and both write € directly. The
            // SMS, Facebook and Twitter texts keep the English wording and currencySymbol.
            whoGaveReferralBonus = userFirstName.isEmpty() ? "Ti ha appena" : userFirstName + " ti ha appena";

            emailInviteMessage = whoGaveReferralBonus + " donato €" + referralBonus + " di credito GRATUITO da usare con l'APP " + sAppName + "! Per riscattare il credito gratuito, scarica l'APP (tramite i link sottostanti) e assicurati di inserire il codice passaparola <strong>'" + referralCode + "'</strong> in fase di pagamento all'interno dell'APP.<br /><br />iOS APP: " + sAppstoreurl + "<br />Android APP: " + sGoogleurl;

            whatsAppInviteMessage = "Hai appena ricevuto €" + referralBonus + " di credito GRATUITO da usare con l'APP " + sAppName + "! Per riscattare il credito gratuito, scarica l'APP e assicurati di inserire il codice passaparola '" + referralCode + "' in fase di pagamento all'interno dell'APP iOS " + sAppstoreurl + " o Android " + sGoogleurl;
        }
    }

    /**
     * In this file it is called only from onRequestPermissionsResult, after the SMS permission is
     * granted.
     */
    private void sendSmsButtonPressed() {

        Log.i("INFO", "Send SMS Button Pressed");

        // The intent carries the smsto: data and the sms_body extra, with no type, which would
        // clear the data URI. The activity starts only if some app can handle it, so a device
        // without one does nothing.
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));

        // Uses the SMS text from the most recent refreshView.
        smsIntent.putExtra("sms_body", smsInviteMessage);

        if (smsIntent.resolveActivity(getActivity().getPackageManager()) != null) {

            startActivity(smsIntent);
        }
    }

    /**
     * Holds the same fragment instance that created it in onStart.
     */
    public class ReferralCodeFragmentReceiver extends BroadcastReceiver {

        private ReferralCodeFragment fragment = null;

        public ReferralCodeFragmentReceiver(ReferralCodeFragment fragment) {

            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.i("", "ReferralCodeFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            String action = intent.getAction();

            // The filter registers only this action; among these broadcasts, only those whose
            // source is the referral-code refresh trigger refreshView.
            if (action.equals("com.syvator.SyvaTor.WEB_SERVICE_APP_CONTENT_RECEIVED")) {

                // The broadcast must carry extras containing the SOURCE string for this
                // comparison.
                String source = intent.getExtras().getString("com.syvator.SyvaTor.SOURCE");

                if (source.equals("com.syvator.SyvaTor.SOURCE_REFERRAL_CODE_REFRESH")) {

                    fragment.refreshView();
                }
            }
        }
    }
}
