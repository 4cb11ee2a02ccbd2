package com.syvator.SyvaTor.utilities;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * After a check-in, asks once every GoogleReviewsManager.PROMPT_INTERACTION_COUNT washes (the count
 * other screens keep in KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT) how the user likes the car wash,
 * and leads a happy user to its Yelp page (content yelp.yelpUrl; no prompt without one).
 */
public class YelpReviewManager {

    private final Fragment fragment;
    private final Context context;

    /**
     * context may be null; the fragment opens the Yelp page and must be given.
     */
    public YelpReviewManager(Fragment fragment, Context context) {
        this.fragment = fragment;
        this.context = context;
    }

    public void checkDisplayYelpRatingsPrompt() {
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        int interactionCount = sharedPreferences.getInt("com.syvator.SyvaTor.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0);
        Log.i("INFO", "Yelp Review Prompt Interaction Count [" + interactionCount + "]");

        // Empty when the content has no yelp object or no URL, which means no prompt below.
        String yelpUrl = (AppManager.getInstance().appContent.optJSONObject("yelp") != null) ? AppManager.getInstance().appContent.optJSONObject("yelp").optString("yelpUrl") : "";
        // Below the shared threshold of 3, or without a URL, the count is left as it is.
        if (interactionCount < GoogleReviewsManager.PROMPT_INTERACTION_COUNT || yelpUrl.isEmpty()) {
            return;
        }

        // Start counting again, so the prompt comes back only after as many washes.
        sharedPreferences.edit().putInt("com.syvator.SyvaTor.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0).commit();

        String appName = AppManager.getInstance().appContent.optJSONObject("app").optString("appName");
        new AppStoreReviewManager(fragment, context).displayRatingsPrompt("How do you like " + appName + " so far?",
                "So glad you've had a great experience so far!\n\nWould you mind doing us a small favor and leave us a review on Yelp?\n\nYour positive feedback is really important and helps us to keep improving.",
                "Sorry to hear we are not quite meeting your expectations. Would you mind telling us how we can do better?",
                yelpUrl);
    }
}
