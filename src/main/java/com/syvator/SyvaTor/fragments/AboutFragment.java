/*
 * Builds an "about" screen from the shared app content JSON held by AppManager. On view creation
 * it fills the toolbar, title, body and header image, and starts a Picasso load of a background
 * image into an off-screen ImageView. When that load succeeds, the Picasso callback may downscale,
 * blur and upscale the bitmap before setting it as the container background. The toolbar title and
 * back-button visibility come from the fragment arguments, and the back button asks TabsActivity
 * to show the "More" fragment. The context saved on attach is used for image loading, fonts and
 * styling, and is cleared on detach.
 */
package com.syvator.SyvaTor.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.syvator.SyvaTor.R;
import com.syvator.SyvaTor.activities.TabsActivity;
import com.syvator.SyvaTor.utilities.AppManager;

import org.json.JSONException;

public class AboutFragment extends Fragment {
    
    /* ********************************************** Properties ********************************************** */

    Context context;
    /**
     * Set in onViewCreated and read later inside the asynchronous Picasso callback, so it must be
     * a field rather than a local.
     */
    FrameLayout frameLayout;
    
    /* ********************************************** Context Methods ********************************************** */

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside AboutFragment onAttach(Context)...");
        this.onAttachToContext(context);
    }

    /**
     * On newer platforms super.onAttach(Context) also calls this overload, so the context may be
     * stored twice; both calls store the same host.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside AboutFragment onAttach(Activity)...");
        this.onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    /* ********************************************** Lifecycle Methods ********************************************** */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside AboutFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside AboutFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_about, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside AboutFragment onViewCreated...");

        try {
            // A missing "styles" object makes getJSONObject throw, which jumps to the catch and
            // skips every step below; a missing URL key just yields null.
            String viewBackgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").optString("viewBackgroundImageUrl", null);

            // Never added to the view tree; it only serves as a Picasso target so the decoded
            // bitmap can be read back from its drawable.
            final ImageView viewBackgroundImageView = new ImageView(view.getContext());

            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_about_container);
            Picasso.with(view.getContext()).load(viewBackgroundImageUrl).into(viewBackgroundImageView, new Callback() {
                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + viewBackgroundImageUrl + "]");

                    String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                    // optString returns "" for a missing key, so a missing flag still blurs; only
                    // a value other than empty or "Y" keeps the image sharp.
                    if (viewBackgroundImageBlur.isEmpty() || (!viewBackgroundImageBlur.isEmpty() && viewBackgroundImageBlur.equals("Y"))) {
                        try {
                            Bitmap image = ((BitmapDrawable) viewBackgroundImageView.getDrawable()).getBitmap();
                            // Blurring a quarter-size copy keeps the blur input small; for
                            // example, 1080x1920 becomes 270x480, is blurred, then is scaled back
                            // to 1080x1920. Casts truncate, so a width of 1081 gives 270 and
                            // returns as 1080.
                            image = Bitmap.createScaledBitmap(image, (int) (image.getWidth() * 0.25), (int) (image.getHeight() * 0.25), false);
                            image = AppManager.getInstance().blurImage(image);
                            image = Bitmap.createScaledBitmap(image, (int) (image.getWidth() * 4.0), (int) (image.getHeight() * 4.0), false);
                            viewBackgroundImageView.setImageBitmap(image);

                            frameLayout.setBackground(viewBackgroundImageView.getDrawable());
                        }
                        catch (OutOfMemoryError error) {
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + error.getMessage() + "]");

                            frameLayout.setBackground(viewBackgroundImageView.getDrawable());
                        }
                    }
                    else {
                        frameLayout.setBackground(viewBackgroundImageView.getDrawable());
                    }
                }
                @Override
                public void onError() {
                    // No background is set on failure, so the container keeps its layout default.
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });

            TextView textViewInclude = (TextView) view.findViewById(R.id.top_toolbar_about_title);
            // The toolbar title is supplied by the caller under MENU_ITEM_TITLE, not read from the
            // content JSON.
            textViewInclude.setText(getArguments().getString("MENU_ITEM_TITLE"));

            ImageView imageViewInclude = (ImageView) view.findViewById(R.id.img_about_back_button);
            imageViewInclude.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Log.i("INFO", "Pressed BACK");

                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    ((TabsActivity) getActivity()).displayFragment("More", "More", false, null);
                }
            });
            // getBoolean returns false when the key is absent, which hides the back button.
            imageViewInclude.setVisibility(getArguments().getBoolean("INCLUDE_BACK_BUTTON") ? View.VISIBLE : View.GONE);

            AppManager.getInstance().configureBackButtonImage(context, imageViewInclude);

            RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.top_toolbar_about);
            AppManager.getInstance().configureNavigationBarAppearance(context, layout, textViewInclude, imageViewInclude);

            // getString throws if "about" or one of its keys is missing; the catch then leaves
            // this and the later views unfilled, while the background load already started above
            // keeps running.
            String imageUrl = AppManager.getInstance().appContent.getJSONObject("about").getString("imageUrl");

            ImageView aboutImageView = (ImageView) view.findViewById(R.id.img_about_image);
            Picasso.with(context).load(imageUrl).placeholder(R.drawable.about_image_loading).into(aboutImageView);

            String title = AppManager.getInstance().appContent.getJSONObject("about").getString("title");
            TextView textViewTitle = (TextView) view.findViewById(R.id.text_about_title);
            textViewTitle.setText(title);
            // The typeface is created from assets again on each view creation.
            textViewTitle.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/BaiJamjuree-Bold.ttf"));

            String body = AppManager.getInstance().appContent.getJSONObject("about").getString("body");
            TextView textViewBody = (TextView) view.findViewById(R.id.text_about_body);
            textViewBody.setText(body);
        }
        catch (JSONException e) {
            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }
    }
    
    /* ********************************************** Override Methods ********************************************** */

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside AboutFragment onDetach...");
        super.onDetach();
        // Drops the host reference once detached, so code that runs afterwards sees null instead
        // of a stale context.
        this.context = null;
    }
}
