/*
 * Lets the user add a payment card: it loads a hosted payment form in a WebView and saves the
 * token that form produces to the account through a web service. onViewCreated wires the back and
 * add-new-card controls, then refreshView loads the form; the form reports its outcome as JSON
 * console output, which the WebChromeClient parses. An error result shows a dialog and reloads the
 * form, while a success result calls saveOpenEdgePaymentToken, which posts the token, the card
 * details, and the stored email and location id with Volley. The server reply leads either to a
 * success dialog that returns to the previous fragment or back into the same error path.
 */
package com.syvator.SyvaTor.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.syvator.SyvaTor.R;
import com.syvator.SyvaTor.activities.TabsActivity;
import com.syvator.SyvaTor.utilities.AppManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenEdgeSavePaymentTokenFragment extends Fragment {

    /**
     * Stored at attach and cleared in onDetach; the dialogs and the JavaScript interface are built
     * with it, and the web service listeners check it for null.
     */
    Context context;

    FrameLayout frameLayout;
    /**
     * Overlay shown while a page loads or while the token is being saved; it is hidden when a page
     * finishes and before an error dialog.
     */
    RelativeLayout loadingProgressContainer;
    TextView loadingProgressText;
    WebView webView;
    /**
     * Hidden whenever the payment form is loaded, so the WebView takes its place.
     */
    RelativeLayout storedCardView;
    TextView maskedCardNumber;
    TextView expiryDate;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside OpenEdgeSavePaymentTokenFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside OpenEdgeSavePaymentTokenFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {

        this.context = context;
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside OpenEdgeSavePaymentTokenFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside OpenEdgeSavePaymentTokenFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_open_edge_save_payment_token, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside OpenEdgeSavePaymentTokenFragment onViewCreated...");

        HashMap<String, String> transitionParameters =
                (HashMap)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        ImageView imageButton = (ImageView) view.findViewById(R.id.img_openedge_save_payment_token_back_button);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.i("INFO", "Pressed BACK");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                displayPreviousView();
            }
        });

        loadingProgressContainer = (RelativeLayout)view.findViewById(R.id.openedge_payment_loading_progress_container);
        // Starts hidden; onPageStarted shows it once the form begins to load.
        loadingProgressContainer.setVisibility(View.GONE);

        loadingProgressText = (TextView)view.findViewById(R.id.text_loading_openedge);

        webView = (WebView)view.findViewById(R.id.webview_openedge_payment);
        storedCardView = (RelativeLayout)view.findViewById(R.id.openedge_stored_card_view);
        maskedCardNumber = (TextView)view.findViewById(R.id.openedge_stored_card_number_value);
        expiryDate = (TextView)view.findViewById(R.id.openedge_stored_card_expiry_date_value);

        RelativeLayout addNewCardButton = (RelativeLayout)view.findViewById(R.id.openedge_add_new_card_container);
        addNewCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.i("INFO", "Pressed ADD NEW CARD");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Reloads the form, which again hides the stored card view and shows the WebView.
                loadOpenEdgePaymentWebView();
            }
        });

        // Loading the form right away means the screen opens directly on card entry.
        refreshView();
    }

    @Override
    public void onDetach() {

        Log.i("INFO", "Inside OpenEdgeSavePaymentTokenFragment onDetach...");
        super.onDetach();

        // context goes null after detach. A console message that arrives later would then build
        // its dialog with a null context; a later web service response is ignored.
        context = null;
    }

    /**
     * Single entry point for resetting the screen, used when the view is created and after each
     * error; it reloads the form.
     */
    private void refreshView() {

        Log.i("INFO", "Refresh View...");

        loadOpenEdgePaymentWebView();

    }

    private void loadOpenEdgePaymentWebView() {

        Log.i("INFO", "Load OpenEdge Payment Webview...");

        storedCardView.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);

        loadingProgressText.setText("Loading Payment Form");

        // JavaScript must be enabled for the hosted form to run and to reach the "Android"
        // interface object.
        WebSettings webViewSettings = webView.getSettings();
        webViewSettings.setJavaScriptEnabled(true);
        webViewSettings.setDisplayZoomControls(false);
        // Each load installs a new interface object and new clients; the interface captures the
        // context as it is at that moment.
        webView.addJavascriptInterface(new WebViewJavascriptInterface(context), "Android");
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {

                Log.i("INFO",
                        "Console Message [" + consoleMessage.message() +"], " +
                                "Line Number [" + consoleMessage.lineNumber() + "], " +
                                "Source ID [" + consoleMessage.sourceId() +"]");

                // The payment form reports its tokenization result as a JSON console message
                try {

                    // Any console line that is not a JSON object throws here and is only logged,
                    // so ordinary script logging never produces a dialog.
                    JSONObject consoleMessageJson = new JSONObject(consoleMessage.message());

                    // getBoolean throws if "error" is absent, so a JSON line without it is also
                    // only logged.
                    boolean isError = consoleMessageJson.getBoolean("error");

                    if (isError) {

                        String errorMessage =
                                consoleMessageJson.getString("errorMessage");

                        displayCardSaveError(errorMessage);
                    } else {

                        String cardToken =
                                consoleMessageJson.getString("cardToken");
                        String cardBrand =
                                consoleMessageJson.getString("cardBrand");
                        String cardMaskedNumber =
                                consoleMessageJson.getString("cardMaskedNumber");

                        saveOpenEdgePaymentToken(cardToken, cardBrand, cardMaskedNumber);
                    }
                } catch(Exception exception) {

                    Log.i("ERROR", "Card Tokenization JSON Error [" + exception.getLocalizedMessage() + "]");

                }

                // Returning true marks every console message as handled, whether or not it was
                // parsed.
                return true;
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.i("INFO", "Web Page Started Loading URL [" + url + "]");

                // onPageStarted and onPageFinished bracket each page load, so the overlay covers
                // the form until it has finished loading.
                loadingProgressContainer.setVisibility(View.VISIBLE);
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.i("INFO", "Web Page Finished Loading URL [" + url + "]");

                loadingProgressContainer.setVisibility(View.GONE);
            }
        });
        // Loading is asynchronous; results arrive later through the two clients set above.
        webView.loadUrl("https://mobile-backend.example/tmp/index.html?v=1");
    }

    private void displayCardSaveSuccess() {

        Log.i("INFO", "Display Card Save Success");

        // Built from the fragment's context, so the fragment must still be attached; the web
        // service listeners check this before they get here.
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Success!");
        alertDialog.setMessage(
                "Your payment information has been added to your account. You can now make a payment using this card.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();

                        // The screen navigates back only after the user confirms the dialog.
                        displayPreviousView();
                    }
                });
        alertDialog.show();
    }

    private void displayCardSaveError(final String errorMessage) {

        Log.i("INFO", "Display Card Save Error... Message [" + errorMessage + "]");

        // The overlay is hidden first because it may still be showing from a save request.
        loadingProgressContainer.setVisibility(View.GONE);

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(errorMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                });
        alertDialog.show();

        // Reloading right after the dialog is shown leaves a fresh form behind it for another
        // attempt.
        refreshView();
    }

    private void displayPreviousView() {

        // Read from the arguments on each call; the same map supplies the return target and is
        // passed on unchanged.
        HashMap<String, String> transitionParameters =
                (HashMap)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        // This entry names the fragment to return to; the title passed with it is always
        // "Balance".
        String previousFragmentId =
                transitionParameters.get("com.syvator.SyvaTor.KEY_PRE_OPENEDGE_TOKEN_FRAGMENT_ID");

        ((TabsActivity) getActivity()).displayFragment(
                previousFragmentId, "Balance", true, transitionParameters);
    }

    /**
     * Exposed to page script as the object "Android"; its only method is annotated so that script
     * can call it.
     */
    public class WebViewJavascriptInterface {

        Context interfaceContext;

        WebViewJavascriptInterface(Context interfaceContext) {

            this.interfaceContext = interfaceContext;
        }

        /**
         * Only logs the message it receives.
         */
        @JavascriptInterface
        public void processOpenEdgeTokenResponse(String message) {

            Log.i("INFO", "Process OpenEdge Token Response... Message [" + message + "]");

        }
    }

    private void saveOpenEdgePaymentToken(
            String cardToken, String cardBrand, String cardMaskedNumber) {

        Log.i("INFO", "Save OpenEdge Payment Token");

        loadingProgressText.setText("Processing Payment");
        loadingProgressContainer.setVisibility(View.VISIBLE);

        // A missing email or location id falls back to an empty string and is still sent.
        SharedPreferences appSettings = AppManager.getInstance().getSharedPreferences(
                "com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String userEmail = appSettings.getString("com.syvator.SyvaTor.KEY_USER_EMAIL_ADDRESS", "");
        String storedLocationId =
                appSettings.getString("com.syvator.SyvaTor.KEY_LOCATION_ID", "");

        String addOpenEdgePaymentTokenWebServiceUrl =
                "https://www.mobile-backend.example/ws/mobile/openedgesavepaymenttoken.php";

        // These six fields become the JSON request body; with a non-null body, JsonObjectRequest
        // sends a POST.
        Map<String, String> postParams = new HashMap<>();
        postParams.put("appid", AppManager.getInstance().getAppId());
        postParams.put("locationid", storedLocationId);
        postParams.put("email", userEmail);
        postParams.put("token", cardToken);
        postParams.put("cardbrand", cardBrand);
        postParams.put("cardmaskednumber", cardMaskedNumber);

        Response.Listener<JSONObject> responseListener =
                new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Save OpenEdge Payment Token) = [" + response.toString() + "]");

                // The reply may arrive after the fragment has detached; in that case it is dropped
                // instead of building a dialog without a context.
                if (context == null) {
                    return;
                }

                try {

                    // A reply without "error", or an error reply without "errorMessage", throws
                    // and falls through to the generic message below.
                    boolean responseError = response.getBoolean("error");
                    if (responseError) {

                        String errorMessage = response.getString("errorMessage");
                        displayCardSaveError(errorMessage);
                    } else {

                        displayCardSaveSuccess();
                    }
                } catch (JSONException exception) {
                    Log.i("INFO", "Error Parsing JSON (Save OpenEdge Payment Token)... Message [" + exception.getMessage() + "]");

                    displayCardSaveError("An unexpected error occurred when processing your payment. Please contact us at support@mobile-backend.example to resolve this issue.");
                }
            }
        };

        Response.ErrorListener errorListener =
                new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Save OpenEdge Payment Token)... Error Message ["+error.getMessage()+"]");

                // Network failures and non-success HTTP statuses arrive here; the same detached
                // check applies as on the success path.
                if (context == null) {
                    return;
                }

                displayCardSaveError("An unexpected error occurred when processing your payment. Please contact us at support@mobile-backend.example to resolve this issue.");
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                addOpenEdgePaymentTokenWebServiceUrl,
                new JSONObject(postParams),
                responseListener,
                errorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                // Headers are built each time the request is sent, so the access token is read
                // from AppManager at send time, not when the request is created.
                Map<String, String> headers = new HashMap<>();
                headers.put(
                        "X-Beacon-Mobile-Access-Token",
                        AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        // With caching off, Volley neither stores nor reuses the reply to this save request.
        jsonObjectRequest.setShouldCache(false);
        // The timeout and retry values given here replace Volley's defaults for this request only.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Volley sends the request off the main thread and delivers both listeners back on the
        // main thread.
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL ["+addOpenEdgePaymentTokenWebServiceUrl+"]");
    }
}
