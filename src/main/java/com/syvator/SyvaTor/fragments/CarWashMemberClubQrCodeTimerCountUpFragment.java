/*
 * Shows a running count-up for a member wash machine and lets the user stop it. While the fragment
 * is started, a java.util.Timer polls the transaction-status web service every 1.5 s with the
 * transaction id kept in shared preferences. Each reply does one of three things: it updates the
 * minutes:seconds label, it shows a server error, or, once the server marks the transaction
 * complete, it clears the stored QR code timer parameters and leads to the summary screen. The
 * Stop button sends a stop request with the same id after the user confirms. On success that
 * request changes nothing here; completion is picked up by the next poll. Polling starts in
 * onStart, is cancelled in onStop, and pauses while the server-error and network-error dialogs are
 * open.
 */
package com.syvator.SyvaTor.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.squareup.picasso.Picasso;
import com.syvator.SyvaTor.R;
import com.syvator.SyvaTor.activities.TabsActivity;
import com.syvator.SyvaTor.utilities.AppManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CarWashMemberClubQrCodeTimerCountUpFragment extends Fragment {

    /**
     * Set by whichever onAttach overload runs and set to null in onDetach. Dialogs, animations and
     * the image load are built from it. displayErrorAlert and the network error listener check it
     * for null and skip their dialog once the fragment is detached.
     */
    Context context;
    FrameLayout frameLayout;
    TextView timerLabel;
    Button stopButton;
    /**
     * Non-null only while a poll is scheduled. startTimer and stopTimer test it, so calling either
     * one twice neither creates a second poller nor cancels twice.
     */
    Timer timer;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerCountUpFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Both overloads route to onAttachToContext, so context is set whether the platform calls one
     * of them or both.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerCountUpFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerCountUpFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerCountUpFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_member_club_qr_code_timer_count_up, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerCountUpFragment onViewCreated...");

        // Reads the program name under the key that CarWashMemberClubQrCodeTimerFragment writes
        // before the scan and that resetStoredParameters clears after completion.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String programName = sharedPreferences.getString("com.syvator.SyvaTor.KEY_MEMBER_QR_CODE_TIMER_PROGRAM_NAME", "");

        // The logo URL comes from the "carwashmembership" section of the app content held by
        // AppManager.
        JSONObject carWashMembershipAppContent = AppManager.getInstance().appContent.optJSONObject("carwashmembership");
        String carWashLogoImageUrl = carWashMembershipAppContent.optString("carWashLogoImageUrl");

        ImageView carWashLogoImageView = (ImageView) view.findViewById(R.id.img_car_wash_member_club_app_logo);
        Picasso.with(context).load(carWashLogoImageUrl).into(carWashLogoImageView);

        TextView programNameTextView = (TextView) view.findViewById(R.id.text_car_wash_member_club_program_name);
        programNameTextView.setText(programName);

        timerLabel = (TextView) view.findViewById(R.id.text_car_wash_qr_code_count_up_timer);

        stopButton = (Button) view.findViewById(R.id.button_qr_code_count_up_timer_stop);
        // Stop asks for confirmation first. Only "Yes" disables the button and sends the stop
        // request; "No" just closes the dialog.
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.i("INFO", "Pressed STOP...");

                //Make sound.
                v.playSoundEffect(SoundEffectConstants.CLICK);

                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle("Ready to Stop?");
                alertDialog.setMessage("Tap \"Yes\" to confirm you are ready to stop the machine.");
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                // The button is disabled before the request so repeated taps
                                // cannot send duplicate stop calls. It is re-enabled by a server
                                // error on the stop call, or by any later poll that reports the
                                // wash still running.
                                stopButton.setEnabled(false);

                                stopCountUpTransaction();
                            }
                        });
                alertDialog.show();
            }
        });

        // Logo slides in from the top, the text views from the left and the Stop button from the
        // bottom. These are the same animations used on the previous QR code timer screen.
        Animation slideInFromTop = AnimationUtils.loadAnimation(context,R.anim.slide_in_top_fade_in);
        Animation slideInFromLeft = AnimationUtils.loadAnimation(context,R.anim.slide_in_left_fade_in);
        Animation slideInFromBottom = AnimationUtils.loadAnimation(context,R.anim.slide_in_bottom_fade_in);

        TextView thankYouTextView = (TextView) view.findViewById(R.id.text_car_wash_member_club_thank_you);
        TextView instructionsTextView = (TextView) view.findViewById(R.id.text_car_wash_member_club_instructions);

        carWashLogoImageView.startAnimation(slideInFromTop);
        thankYouTextView.startAnimation(slideInFromLeft);
        programNameTextView.startAnimation(slideInFromLeft);
        instructionsTextView.startAnimation(slideInFromLeft);
        stopButton.startAnimation(slideInFromBottom);
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerCountUpFragment onStart...");
        super.onStart();

        // Polling runs only while the fragment is started. The null check in startTimer keeps a
        // repeated onStart from creating a second poller.
        startTimer();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerCountUpFragment onStop...");
        super.onStop();

        // Cancels further polls when the screen is no longer visible. A request that is already
        // queued can still deliver its reply after this.
        stopTimer();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerCountUpFragment onDetach...");
        super.onDetach();
        // Cleared so that the context-checking dialog paths do nothing after detach.
        context = null;
    }

    private void startTimer() {
        Log.i("INFO", "Start Timer");

        // Keeps a single poller. Error dialogs call this again on OK, and a timer that is still
        // scheduled is left as is.
        if (timer == null) {
            this.timer = new Timer();
            // The task runs on the Timer's own background thread. It only builds and queues the
            // status request; the label itself is updated through runOnUiThread in
            // updateDisplayTimer.
            TimerTask timerTask = new TimerTask() {
                public void run() {
                    getQrCodeTimerTransactionStatus();
                }
            };
            // With a 1,500 ms delay the first poll comes 1.5 s after the screen starts, not
            // immediately.
            timer.schedule(timerTask, 1500, 1500); //Run after an initial 1,500 ms delay then repeat every 1,500 ms.
        }
    }

    private void stopTimer() {
        Log.i("INFO", "Stop Timer");

        if (timer != null) {
            // Timer.cancel drops all pending runs. The field is set back to null so a later
            // startTimer creates a fresh Timer, because a cancelled Timer cannot be scheduled
            // again.
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Formats elapsed seconds as minutes:seconds, with minutes unpadded and seconds padded to two
     * digits. For example, 125 becomes 2:05, 59 becomes 0:59 and 600 becomes 10:00. The work is
     * posted to the UI thread because the caller may not be on it, and it is skipped when
     * getActivity() is null.
     */
    private void updateDisplayTimer(final int timeElapsedSeconds) {
        // The Runnable refers to timerLabel through this captured reference to the fragment.
        final CarWashMemberClubQrCodeTimerCountUpFragment thisInstance = this;

        //Note: getActivity() will return "null" if context object is no longer valid.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // For the non-negative seconds the server sends, this floor equals integer
                    // division. For example, 125 / 60.0 = 2.08, which floors to 2.
                    int minutes = (int) Math.floor(timeElapsedSeconds / (double) 60);
                    int seconds = timeElapsedSeconds % 60;
                    String minuteString = String.valueOf(minutes);
                    String secondString = "";

                    // Single-digit seconds get a leading zero so the label keeps two second
                    // digits. For example, 7 becomes "07".
                    if (seconds < 10) {
                        secondString = "0" + String.valueOf(seconds);
                    } else {
                        secondString = String.valueOf(seconds);
                    }

                    String displayTimer = minuteString + ":" + secondString;
                    thisInstance.timerLabel.setText(displayTimer);
                    Log.i("INFO", "Update Display Timer [" + thisInstance.timerLabel.getText().toString() + "]");
                }
            });
        }
    }

    /**
     * Navigates by screen name through TabsActivity.displayFragment, so the hosting activity must
     * be a TabsActivity.
     */
    private void displayNextView() {
        Log.i("INFO", "Display Next View...");
        ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
    }

    /**
     * Blanks every QR code timer key and sets the count-up-started flag to false, including the
     * transaction id that both web calls send. This keeps a finished transaction from being polled
     * again. commit writes synchronously, so the values are cleared before the next view is shown.
     */
    private void resetStoredParameters() {
        Log.i("INFO", "Reset Stored Parameters");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

        sharedPreferencesEditor.putString("com.syvator.SyvaTor.KEY_MEMBER_QR_CODE_TIMER_PROGRAM_ID", "");
        sharedPreferencesEditor.putString("com.syvator.SyvaTor.KEY_MEMBER_QR_CODE_TIMER_PROGRAM_NAME", "");
        sharedPreferencesEditor.putString("com.syvator.SyvaTor.KEY_MEMBER_QR_CODE_TIMER_PLAN_ID", "");
        sharedPreferencesEditor.putString("com.syvator.SyvaTor.KEY_MEMBER_QR_CODE_TIMER_VEHICLE_ID", "");
        sharedPreferencesEditor.putString("com.syvator.SyvaTor.KEY_MEMBER_QR_CODE_TIMER_DISCOUNT_CLUB_ORDER_REFERENCE_ID", "");
        sharedPreferencesEditor.putString("com.syvator.SyvaTor.KEY_MEMBER_QR_CODE_TIMER_TRANSACTION_ID", "");
        sharedPreferencesEditor.putBoolean("com.syvator.SyvaTor.KEY_MEMBER_QR_CODE_TIMER_COUNT_UP_STARTED", false);
        sharedPreferencesEditor.commit();
    }

    /**
     * The single entry point from the Stop confirmation; it only delegates to stopQrCodeTimer.
     */
    private void stopCountUpTransaction() {
        Log.i("INFO", "Stop Count Up Transaction");

        stopQrCodeTimer();
    }

    /**
     * Shows a dialog with one OK button and does nothing if the fragment is detached. It is used
     * for reply-parsing failures on both calls and for network failures on the stop call. It does
     * not touch the polling timer.
     */
    private void displayErrorAlert(String errorMessage) {
        Log.i("INFO", "Display Error Alert [" + errorMessage + "]");

        if (context == null) {
            return;
        }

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
    }

    /**
     * Sends one status request for the stored transaction id. The reply decides whether to update
     * the count, report an error or finish the transaction. Each timer tick calls this, so a reply
     * handler may run while the next request is already queued.
     */
    private void getQrCodeTimerTransactionStatus() {
        Log.i("INFO", "Get QR Code Timer Transaction Status");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String transactionId = sharedPreferences.getString("com.syvator.SyvaTor.KEY_MEMBER_QR_CODE_TIMER_TRANSACTION_ID", "");

        Map<String, String> postParams = new HashMap<String, String>();
        postParams.put("id", transactionId);

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Get QR Code Timer Transaction Status) = [" + response.toString() + "]");

                try {
                    // Both fields are required. If either is missing, a JSONException goes to the
                    // catch, which shows the generic alert without stopping the timer, so polling
                    // continues behind the dialog.
                    boolean error = response.getBoolean("error");
                    String sTransactionComplete = response.getString("transactionComplete");

                    // On a server-reported error, polling pauses until the user taps OK. After
                    // that, a complete transaction ("Y") is reset and leads to the summary screen;
                    // any other value resumes polling.
                    if (error) {
                        stopTimer();

                        String errorMessage = response.getString("errorMessage");

                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setTitle("Error Occurred");
                        alertDialog.setMessage(errorMessage);
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();

                                        // Only the exact string "Y" counts as complete; every
                                        // other value is treated as still running.
                                        if (sTransactionComplete.equals("Y")) {
                                            resetStoredParameters();
                                            displayNextView();
                                        } else {
                                            startTimer();
                                        }
                                    }
                                });
                        alertDialog.show();
                    } else if (sTransactionComplete.equals("Y")) {
                        resetStoredParameters();
                        stopTimer();

                        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        String firstName = sharedPreferences.getString("com.syvator.SyvaTor.KEY_USER_FIRST_NAME","");
                        String message = "Your member wash is now complete. Thank you for your visit!";
                        // The stored first name is added to the thank-you message only when it is
                        // non-empty.
                        if (!firstName.isEmpty()) {
                            message = "Your member wash is now complete. Thank you for your visit, " + firstName + "!";
                        }

                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setTitle("Transaction Complete!");
                        alertDialog.setMessage(message);
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();

                                        displayNextView();
                                    }
                                });
                        alertDialog.show();

                        // Only the label changes here. The button keeps its enabled state: it
                        // stays disabled if the user had confirmed Stop, and enabled otherwise.
                        stopButton.setText("Finished");
                    } else {
                        // Still running: the elapsed seconds arrive as a string, are parsed to an
                        // int and shown. The Stop button is re-enabled on every such poll, which
                        // undoes the disable left by an earlier stop request.
                        String timeElapsedSeconds = response.getString("timeElapsedSeconds");
                        updateDisplayTimer(Integer.valueOf(timeElapsedSeconds));

                        stopButton.setEnabled(true);
                    }
                } catch (JSONException jsonException) {
                    Log.i("INFO", "Error Parsing JSON (Get QR Code Timer Transaction Status)..." + " Message [" + jsonException.getMessage() + "]");

                    String errorMessage = "An unexpected error occurred when attempting to check the timer on your selected machine. Please try again or contact support if the error continues.";
                    displayErrorAlert(errorMessage);
                }
            }
        };

        // Network failures stop polling and show an alert; polling resumes when the user taps OK.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get QR Code Timer Transaction Status)... Error Message [" + error.getMessage() + "]");

                // Polling stops before the context check. If the fragment is detached, no dialog
                // appears and polling stays off.
                stopTimer();

                String errorMessage = "An unexpected error occurred when attempting to check the timer on your selected machine. Please try again or contact support if the error continues.";
                if (context == null) {
                    return;
                }
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle("Error");
                alertDialog.setMessage(errorMessage);
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                startTimer();
                            }
                        });
                alertDialog.show();
            }
        };

        String url = "https://www.appvendor.example/ws/iotdevice/timeractivation/gettransactionstatus.php";

        JSONObject jsonObject = new JSONObject(postParams);
        // Because a JSON body is passed, JsonObjectRequest sends a POST. getHeaders adds the
        // access token from AppManager each time the request is sent.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, jsonObject, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headerParams = new HashMap<String, String>();
                headerParams.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headerParams;
            }
        };

        //Set Volley Specs and send HTTP Request.
        jsonObjectRequest.setShouldCache(false);
        // Caching is switched off so every poll reaches the server. The policy has a 0 ms initial
        // timeout and a maximum retry count of -1, so Volley makes a single attempt and never
        // retries.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + postParams.toString() + "]");
    }

    /**
     * Sends the stop request for the stored transaction id. A success reply triggers nothing here.
     * On a server error the Stop button is re-enabled so the user can try again. Parse and network
     * failures only show the generic alert and leave the button disabled until the next poll that
     * reports the wash still running.
     */
    private void stopQrCodeTimer() {
        Log.i("INFO", "Stop QR Code Timer");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String transactionId = sharedPreferences.getString("com.syvator.SyvaTor.KEY_MEMBER_QR_CODE_TIMER_TRANSACTION_ID", "");

        Map<String, String> postParams = new HashMap<String, String>();
        postParams.put("id", transactionId);

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Stop QR Code Timer) = [" + response.toString() + "]");

                try {
                    // A missing "error" field throws and ends up in the generic stop-failure
                    // alert.
                    boolean error = response.getBoolean("error");
                    if (error) {
                        final String errorMessage = response.getString("errorMessage");

                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setTitle("Error Occurred");
                        alertDialog.setMessage(errorMessage);
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        alertDialog.show();

                        stopButton.setEnabled(true);
                    }
                } catch (JSONException jsonException) {
                    Log.i("INFO", "Error Parsing JSON (Stop QR Code Timer)..." + " Message [" + jsonException.getMessage() + "]");

                    String errorMessage = "An unexpected error occurred when attempting to stop the timer on your selected machine. Please try again or contact support if the error continues.";
                    displayErrorAlert(errorMessage);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Stop QR Code Timer)... Error Message [" + error.getMessage() + "]");

                String errorMessage = "An unexpected error occurred when attempting to stop the timer on your selected machine. Please try again or contact support if the error continues.";
                displayErrorAlert(errorMessage);
            }
        };

        String url = "https://www.appvendor.example/ws/iotdevice/timeractivation/stoptimer.php";

        JSONObject jsonObject = new JSONObject(postParams);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, jsonObject, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headerParams = new HashMap<String, String>();
                headerParams.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headerParams;
            }
        };

        //Set Volley Specs and send HTTP Request.
        jsonObjectRequest.setShouldCache(false);
        // Same uncached, single-attempt settings as the status request.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + postParams.toString() + "]");
    }
}
