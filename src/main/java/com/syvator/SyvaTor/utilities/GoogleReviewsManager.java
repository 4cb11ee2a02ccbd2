package com.syvator.SyvaTor.utilities;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

/**
 * Leads the user to the car wash's Google reviews page (content googlereviews.googleReviewsUrl),
 * either at once or through the two-step prompt that asks first how they like the car wash. The
 * check after a check-in asks once every PROMPT_INTERACTION_COUNT washes (the count other screens
 * keep in KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT).
 */
public class GoogleReviewsManager {

    /**
     * Washes counted before the prompt is offered; YelpReviewManager uses the same number.
     */
    static final int PROMPT_INTERACTION_COUNT = 3;

    private final Fragment fragment;
    private final Context context;

    /**
     * context may be null; the fragment opens the reviews page and must be given.
     */
    public GoogleReviewsManager(Fragment fragment, Context context) {
        this.fragment = fragment;
        this.context = context;
    }

    public void displayGoogleReviewsRatingsPrompt() {
        String appName = AppManager.getInstance().appContent.optJSONObject("app").optString("appName");

        // These prompt texts are fixed English, not looked up through getLocalizedString.
        new AppStoreReviewManager(fragment, context).displayRatingsPrompt("How do you like " + appName + " so far?",
                "So glad you've had a great experience so far!\n\nWould you mind doing us a small favor and leave us a review on Google?\n\nYour positive feedback is really important and helps us to keep improving.",
                "Sorry to hear we are not quite meeting your expectations. Would you mind telling us how we can do better?",
                getGoogleReviewsUrl());
    }

    public void displayGoogleReviewsPage() {
        Log.i("INFO", "Open Browser to Google Reviews Web Address [" + getGoogleReviewsUrl() + "]");

        fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getGoogleReviewsUrl())));
    }

    public void checkDisplayGoogleReviewsRatingsPrompt() {
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        int interactionCount = sharedPreferences.getInt("com.syvator.SyvaTor.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 0);
        Log.i("INFO", "Google Reviews Prompt Interaction Count [" + interactionCount + "]");

        // Needs a count of at least 3 and a reviews URL; without a URL the count is left as it is
        // and keeps growing.
        if (interactionCount >= PROMPT_INTERACTION_COUNT && !getGoogleReviewsUrl().isEmpty()) {
            // Start counting again, so the prompt comes back only after as many washes.
            sharedPreferences.edit().putInt("com.syvator.SyvaTor.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 0).commit();
            displayGoogleReviewsRatingsPrompt();
        }
    }

    private String getGoogleReviewsUrl() {
        String googleReviewsUrl = (AppManager.getInstance().appContent.optJSONObject("googlereviews") != null) ? AppManager.getInstance().appContent.optJSONObject("googlereviews").optString("googleReviewsUrl") : "";
        return (googleReviewsUrl.isEmpty() || googleReviewsUrl.startsWith("http")) ? googleReviewsUrl : "https://" + googleReviewsUrl;
    }
}
