/*
 * Builds a signed-out account screen. It gives the container a top-to-bottom gradient from two
 * style colors, loads an optional header image and resizes it to the image's aspect ratio, and
 * fills the title and description from the HashMap passed in the arguments under
 * "BUNDLE_PARAMETERS_MAP". The join and sign-in buttons hand that same map to
 * TabsActivity.displayFragment, so the next screens read the same keys. The benefits button opens
 * a configured URL with an ACTION_VIEW intent. Styling is read from AppManager's appContent
 * "styles" through optString, so missing keys come back empty and the defaults are used.
 */
package com.syvator.SyvaTor.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.syvator.SyvaTor.R;
import com.syvator.SyvaTor.activities.TabsActivity;
import com.syvator.SyvaTor.utilities.AppManager;
import com.syvator.SyvaTor.utilities.Constants;

import java.util.HashMap;

public class AccountOverviewFragment extends Fragment {

    /* ********************************************** Properties ********************************************** */

    Context context;
    FrameLayout frameLayout;

    /* ********************************************** Context Methods ********************************************** */

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside AccountOverviewFragment onAttach(Context)...");
        this.onAttachToContext(context);
    }

    /**
     * super.onAttach(Context) on newer platforms also calls this overload, so onAttachToContext
     * can run twice with the same host.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside AccountOverviewFragment onAttach(Activity)...");
        this.onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    /* ********************************************** Lifecycle Methods ********************************************** */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside AccountOverviewFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside AccountOverviewFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_account_overview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside AccountOverviewFragment onViewCreated...");

        // This local, not the field of the same name, is the container that receives the
        // background.
        FrameLayout frameLayout = (FrameLayout) view.findViewById(R.id.fragment_account_overview_container);

        String onboardingViewBackgroundColorTop = AppManager.getInstance().appContent.optJSONObject("styles").optString("onboardingViewBackgroundColorTop");
        String onboardingViewBackgroundColorBottom = AppManager.getInstance().appContent.optJSONObject("styles").optString("onboardingViewBackgroundColorBottom");

        // A color counts as valid only if it is non-empty, is not the literal "null" that
        // optString returns for a JSON null, and contains "rgb". For example, "rgb(10,20,30)"
        // passes, while "#0A141E" fails and leads to the constant fallback.
        boolean isOnboardingViewBackgroundColorTopValid = ((onboardingViewBackgroundColorTop != null) && (!"null".equals(onboardingViewBackgroundColorTop)) && (!onboardingViewBackgroundColorTop.isEmpty()) && (onboardingViewBackgroundColorTop.indexOf("rgb") >= 0));
        boolean isOnboardingViewBackgroundColorBottomValid = ((onboardingViewBackgroundColorBottom != null) && (!"null".equals(onboardingViewBackgroundColorBottom)) && (!onboardingViewBackgroundColorBottom.isEmpty()) && (onboardingViewBackgroundColorBottom.indexOf("rgb") >= 0));

        // Both ends must be valid; if either fails, the container gets a single flat default color
        // instead of a half-configured gradient.
        if (isOnboardingViewBackgroundColorTopValid && isOnboardingViewBackgroundColorBottomValid) {
            int onboardingViewBackgroundColorTopValue = AppManager.getInstance().getColorWithRGB(onboardingViewBackgroundColorTop);
            int onboardingViewBackgroundColorBottomValue = AppManager.getInstance().getColorWithRGB(onboardingViewBackgroundColorBottom);

            GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{ onboardingViewBackgroundColorTopValue, onboardingViewBackgroundColorBottomValue });
            gradient.setShape(GradientDrawable.RECTANGLE);

            frameLayout.setBackground(gradient);
        }
        else {
            frameLayout.setBackgroundColor(Constants.ONBOARDING_VIEW_BACKGROUND_COLOR);
        }

        TextView textViewTitle = (TextView) view.findViewById(R.id.top_toolbar_account_overview_title);
        textViewTitle.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_WELCOME"));

        final ImageView headerImageView = (ImageView) view.findViewById(R.id.img_five_stars);

        String accountOverviewHeaderImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("accountOverviewHeaderImageUrl");

        // The remote header image is loaded only when the URL is non-empty and contains "http";
        // otherwise the view keeps its layout image.
        if ((!accountOverviewHeaderImageUrl.isEmpty()) && (accountOverviewHeaderImageUrl.indexOf("http") >= 0)) {
            Picasso.with(context).load(accountOverviewHeaderImageUrl).placeholder(R.drawable.account_overview_image_loading).into(headerImageView, new Callback() {

                @Override
                public void onSuccess() {
                    Bitmap image = ((BitmapDrawable) headerImageView.getDrawable()).getBitmap();

                    Log.i("INFO", "Header Image Load Callback Success... Raw Width [" + image.getWidth() + "], Raw Height [" + image.getHeight() + "]... Layout Params Width [" + headerImageView.getLayoutParams().width + "], Layout Params Height [" + headerImageView.getLayoutParams().height + "]");

                    // The new size is 70% of the layout-param width, with the height following the
                    // bitmap's aspect ratio. For example, a width of 400 and a 200x100 bitmap give
                    // a ratio of 0.5, so the height is 400*0.7*0.5 = 140 and the width is 280.
                    double width = headerImageView.getLayoutParams().width;
                    double howManyTimesToScale = ((double)image.getHeight()) / ((double)image.getWidth());
                    headerImageView.getLayoutParams().height = (int) (width * 0.7 * howManyTimesToScale);
                    headerImageView.getLayoutParams().width = (int) (width * 0.7);

                    // Assigning fields on the existing LayoutParams does not trigger a layout pass
                    // by itself, so one is requested explicitly.
                    headerImageView.requestLayout();
                }

                @Override
                public void onError() {
                    Log.i("INFO", "Header Image Load Callback Error");
                }
            });
        }

        // Unchecked cast; the caller must store a HashMap under this key, and the same map is
        // reused by the click handlers below.
        final HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        TextView headerTextView = (TextView) view.findViewById(R.id.text_account_overview_title);
        // HashMap.get returns null for a missing key, which leaves the text view empty.
        headerTextView.setText(parametersMap.get("com.syvator.SyvaTor.KEY_ACCOUNT_OVERVIEW_TITLE"));

        TextView bodyTextView = (TextView) view.findViewById(R.id.text_account_overview_description);
        bodyTextView.setText(parametersMap.get("com.syvator.SyvaTor.KEY_ACCOUNT_OVERVIEW_DESCRIPTION"));

        ImageView imageViewInclude = (ImageView) view.findViewById(R.id.img_account_overview_back_button);
        imageViewInclude.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.i("INFO", "Pressed BACK");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                ((TabsActivity) getActivity()).displayFragment("More", "More", false, null);
            }
        });
        imageViewInclude.setVisibility(getArguments().getBoolean("INCLUDE_BACK_BUTTON") ? View.VISIBLE : View.GONE);

        Button joinNowActionButton = (Button) view.findViewById(R.id.button_account_overview_join_now);

        String buttonEnabledBackgroundColorTopLeft =  AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String buttonEnabledBackgroundColorBottomRight =  AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

        boolean isButtonEnabledBackgroundColorTopLeftValid = ((buttonEnabledBackgroundColorTopLeft != null) && (!"null".equals(buttonEnabledBackgroundColorTopLeft)) && (!buttonEnabledBackgroundColorTopLeft.isEmpty()) && (buttonEnabledBackgroundColorTopLeft.indexOf("rgb") >= 0));
        boolean isButtonEnabledBackgroundColorBottomRightValid = ((buttonEnabledBackgroundColorBottomRight != null) && (!"null".equals(buttonEnabledBackgroundColorBottomRight)) && (!buttonEnabledBackgroundColorBottomRight.isEmpty()) && (buttonEnabledBackgroundColorBottomRight.indexOf("rgb") >= 0));

        // Unlike the container, the button has no fallback branch; with an invalid color it keeps
        // the background from its layout.
        if (isButtonEnabledBackgroundColorTopLeftValid && isButtonEnabledBackgroundColorBottomRightValid) {
            int buttonEnabledBackgroundColorTopLeftValue = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft);
            int buttonEnabledBackgroundColorBottomRightValue = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight);

            // The gradient runs top to bottom between the two colors, and the corner radius is 8dp
            // converted to pixels by AppManager.
            GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{ buttonEnabledBackgroundColorTopLeftValue, buttonEnabledBackgroundColorBottomRightValue });
            gradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradient.setShape(GradientDrawable.RECTANGLE);

            joinNowActionButton.setBackground(gradient);
        }

        joinNowActionButton.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_JOIN_NOW"));
        joinNowActionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.i("INFO", "Pressed JOIN NOW!");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                ((TabsActivity) getActivity()).displayFragment("AccountSignUp", parametersMap.get("com.syvator.SyvaTor.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE"), true, parametersMap);
            }
        });

        Button signInActionButton = (Button) view.findViewById(R.id.button_account_overview_sign_in);
        signInActionButton.setText(AppManager.getLocalizedString("com.syvator.SyvaTor.STRING_SIGN_IN"));
        signInActionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.i("INFO", "Pressed SIGN IN!");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                ((TabsActivity) getActivity()).displayFragment("AccountSignIn", "Sign In", true, parametersMap);
            }
        });

        final Button benefitsActionButton = (Button) view.findViewById(R.id.button_account_overview_benefits);
        benefitsActionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.i("INFO", "Pressed BENEFITS!");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                // The URL is read at click time, so it reflects appContent as it stands when the
                // button is pressed, not when the view was built.
                String url = AppManager.getInstance().appContent.optJSONObject("styles").optString("accountOverviewBenefitsUrl");

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        });
        // The button is shown only for exactly "Y"; a missing key gives "" and hides it.
        boolean isAccountOverviewBenefitsVisible = AppManager.getInstance().appContent.optJSONObject("styles").optString("accountOverviewBenefitsEnabled").equals("Y");
        benefitsActionButton.setVisibility(isAccountOverviewBenefitsVisible ? View.VISIBLE : View.GONE);
        
        // Only the join and sign-in buttons receive the action-button font here.
        AppManager.getInstance().configureActionButtonFont(context, joinNowActionButton);
        AppManager.getInstance().configureActionButtonFont(context, signInActionButton);
    }

    /* ********************************************** Override Methods ********************************************** */

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside AccountOverviewFragment onDetach...");
        super.onDetach();
        // Clears the host reference after detach, so later code sees null instead of a stale
        // context.
        this.context = null;
    }
}
