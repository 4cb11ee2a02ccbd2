/*
 * Runs a two-step rating prompt. A first dialog asks how the user likes the app, and each answer
 * opens a follow-up dialog whose action button starts an intent through the fragment.
 * displayAppStoreRatingsPrompt fills the prompt with localized strings and the store URL from the
 * app content. displayRatingsPrompt has package visibility, so other managers in this package can
 * call it with their own text and URL. The happy answer leads to the rating URL; the other leads
 * to an email chooser built from the app name. appContent must be loaded with an "app" object
 * before either method is called.
 */
package com.syvator.SyvaTor.utilities;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Asks the user how they like the app. "It's Great!" leads to the store page to rate it; "It's OK"
 * offers to send feedback by email instead. The Google reviews and Yelp managers use the same
 * two-step prompt with their own page.
 */
public class AppStoreReviewManager {

    /**
     * The single recipient put into EXTRA_EMAIL of the feedback email.
     */
    static final String FEEDBACK_EMAIL_ADDRESS = "contact@carwash.example";

    /**
     * The fragment starts the action intents; context, when it is not null, is what the dialogs
     * are built on.
     */
    private final Fragment fragment;
    private final Context context;

    public AppStoreReviewManager(Fragment fragment, Context context) {
        this.fragment = fragment;
        this.context = context;
    }

    public void displayAppStoreRatingsPrompt() {
        String title = AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_RATE_APP_HOW_DO_YOU_LIKE") + "?";
        String positiveBody = AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_POSITIVE_RATING_PROMPT_BODY");
        String negativeBody = AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_NEGATIVE_RATING_PROMPT_BODY");
        String googlePlayStoreUrl = AppManager.getInstance().appContent.optJSONObject("app").optString("googlePlayStoreUrl");

        displayRatingsPrompt(title, positiveBody, negativeBody, googlePlayStoreUrl);
    }

    /**
     * Shows "title" with It's OK / It's Great!. It's Great! → positiveBody with Not Now / Give Rating,
     * which opens ratingUrl. It's OK → negativeBody with Not Now / Give Feedback, which opens an email.
     */
    void displayRatingsPrompt(String title, final String positiveBody, final String negativeBody, final String ratingUrl) {
        // The fragment's context is cleared on detach, so fall back to its activity.
        final Context dialogContext = (context != null) ? context : fragment.getActivity();

        // The dialog is created rather than shown from the builder, so its buttons are set on the
        // dialog itself before show.
        AlertDialog alertDialog = new AlertDialog.Builder(dialogContext).create();
        alertDialog.setTitle(title);
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_ITS_OK"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Log.i("INFO", "Pressed IT'S OK...");
                // The feedback intent is built at click time, so the app name is read from
                // appContent when the user answers, not when the prompt opens.
                displayFollowUpPrompt(dialogContext, AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_RATE_LOVE_TO_HEAR_MORE"), negativeBody,
                        AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_GIVE_FEEDBACK"), feedbackEmailIntent());
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_ITS_GREAT"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Log.i("INFO", "Pressed IT'S GREAT...");
                String url = ratingUrl.startsWith("http") ? ratingUrl : "https://" + ratingUrl;
                displayFollowUpPrompt(dialogContext, AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_EXCELLENT"), positiveBody,
                        AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_GIVE_RATING"), new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });
        alertDialog.show();
    }

    private void displayFollowUpPrompt(Context dialogContext, String title, String body, String actionTitle, final Intent actionIntent) {
        // A separate dialog for the second step; the first one closes by itself when any of its
        // buttons is pressed.
        AlertDialog alertDialog = new AlertDialog.Builder(dialogContext).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(body);
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_NOT_NOW"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Log.i("INFO", "Pressed NOT NOW...");
                // Not Now only closes the dialog; nothing is recorded here, so this code does not
                // stop the prompt from showing again.
                dialog.dismiss();
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, actionTitle, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Log.i("INFO", "Opening [" + actionIntent + "]...");
                // Started through the fragment, so the fragment must still be attached to an
                // activity when the button is pressed.
                fragment.startActivity(actionIntent);
            }
        });
        alertDialog.show();
    }

    /**
     * Wraps an ACTION_SEND email in a chooser so the user picks the mail app. The subject is the
     * app name plus " Feedback": an appName of "Suds" gives "Suds Feedback".
     */
    private Intent feedbackEmailIntent() {
        String appName = AppManager.getInstance().appContent.optJSONObject("app").optString("appName");

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/email");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{FEEDBACK_EMAIL_ADDRESS});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, appName + " Feedback");
        return Intent.createChooser(emailIntent, "Send Email");
    }
}
