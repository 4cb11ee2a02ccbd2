/*
 * Shows a live camera preview, decodes QR codes from it with the Play Services barcode detector,
 * and sends the first accepted code to a wash-activation web service chosen by the POS type in the
 * fragment's arguments. onViewCreated builds the detector and camera source, then configureCamera
 * either starts the preview or asks for the camera permission and retries from
 * onRequestPermissionsResult. An accepted detection posts to the UI thread, which opens a modal
 * status dialog and fires either a single activation request or a trigger request followed by a
 * timer that polls transaction status until the server reports completion. The dialog views,
 * washActivationSuccess, sTransactionId and the timer are shared fields written by these
 * callbacks, so the dialog is always shown before any request is queued.
 */
package com.syvator.SyvaTor.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.syvator.SyvaTor.R;
import com.syvator.SyvaTor.activities.TabsActivity;
import com.syvator.SyvaTor.utilities.AppManager;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects its arguments Bundle to hold a HashMap under BUNDLE_PARAMETERS_MAP; onViewCreated, the
 * dialog close button, both request methods and every poll read values from it.
 */
public class CarWashMemberClubQrCodeAutomaticScanFragment extends Fragment {

    /**
     * Set invisible in onViewCreated and made visible only after displayCameraPreview has added
     * its holder callback, so surfaceCreated fires with that callback already in place.
     */
    private SurfaceView cameraView;
    /**
     * Limited to QR codes; its processor receives results on the detector's own thread, not the UI
     * thread.
     */
    private BarcodeDetector barcodeDetector;
    /**
     * Feeds frames to barcodeDetector; started in surfaceCreated, stopped in surfaceDestroyed and
     * released in onDetach.
     */
    private CameraSource cameraSource;
    /**
     * Set on the detector thread when the first usable QR code is accepted for the status dialog. It is never
     * reset in this class, so later detections are ignored until the fragment is shown again.
     */
    private boolean displayedModalDialog = false;
    /**
     * Label under the preview; its text changes to "QR Code Detected" once a code is accepted.
     */
    TextView qrCodeValue;
    /**
     * Set by onAttachToContext and cleared in onDetach; the detector callback synchronizes on it,
     * and the asynchronous response handler returns early when it is null.
     */
    Context context;
    /**
     * This field and the two below point at views inside the status dialog and are assigned only
     * by displayQrCodeStatusDialog; every response and polling handler writes to them afterwards.
     */
    TextView responseMessage;
    ProgressBar progressBar;
    /**
     * Hidden while a request is pending and shown once a result, an error or a completed poll
     * arrives; its click handler routes by washActivationSuccess.
     */
    Button closeDialogButton;
    /**
     * Becomes true after the synchronous call returns error false, or is set from
     * washActivationSuccess when a poll reports completion; the dialog's close button reads it to
     * pick the next screen.
     */
    boolean washActivationSuccess = false;
    /**
     * Filled from the trigger response just before startTimer, so every poll sends the id of the
     * current transaction.
     */
    String sTransactionId = "";
    /**
     * Null while no polling is active; startTimer creates it only when null and stopTimer cancels
     * and nulls it, so this fragment keeps at most one poll schedule.
     */
    Timer timer;
    /**
     * Created with the fragment on the music stream at full volume; it plays a short pip for every
     * non-empty batch of detections, even after a code has been accepted.
     */
    ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; inputs
     * arrive through the arguments Bundle instead.
     */
    public CarWashMemberClubQrCodeAutomaticScanFragment() {
    }

    // region Start: Override Methods
    @Override
    public void onAttach(Context context) {
        // On this platform Fragment the Context overload calls the Activity overload when the host
        // is an activity, so onAttachToContext can run twice with the same object, which is
        // harmless. Older platform versions call only the Activity overload, which is why both
        // store the context.
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticScanFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticScanFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {

        // Later uses of context, such as the detector lock, the dialog builder, the Toast and the
        // Play Services check, rely on this assignment having run before onViewCreated.
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticScanFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticScanFragment onCreateView...");
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_car_wash_member_club_qr_code_automatic_scan, container, false);
    }

    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticScanFragment onViewCreated...");
        // Read once here and captured by the close button and the detector callback; the map is
        // raw, so each value is cast to String where it is used.
        final HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        // Set the Close Button Click Listener
        Button closeButton = view.findViewById(R.id.button_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed CLOSE...");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                TabsActivity activity = (TabsActivity) getActivity();
                // Returns to the screen named CarWashMemberClubQrCodeAutomatic and passes the same
                // argument map back to it.
                activity.displayFragment("CarWashMemberClubQrCodeAutomatic","",false, parametersMap);
            }
        });

        int iAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        String message = "Inside CarWashMemberClubQrCodeAutomaticScanFragment (onCreate)... Google Play Services Available [" + (iAvailable == ConnectionResult.SUCCESS) + "]... ";

        cameraView = (SurfaceView) view.findViewById(R.id.live_camera_view);
        qrCodeValue = (TextView) view.findViewById(R.id.text_qrcodevalue);
        // Stays hidden until displayCameraPreview attaches the surface callback.
        cameraView.setVisibility(View.INVISIBLE);

        // Only the QR_CODE format is enabled, so other barcode types never reach
        // receiveDetections.
        barcodeDetector = new BarcodeDetector.Builder(context)
                .setBarcodeFormats(Barcode.QR_CODE)
                .build();

        // region Camera Source Preview Size
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // The display size is in pixels for the current orientation; for a 1080 x 2340 portrait
        // screen, width is 1080 and height 2340, so the builder below receives 2340 as the
        // requested width and 1080 as the height. CameraSource then picks the supported preview
        // size closest to that request.
        int height = displaymetrics.heightPixels;
        int width = displaymetrics.widthPixels;

        // Height and Width Are Passed in Reverse Order
        cameraSource = new CameraSource.Builder(context, barcodeDetector).setRequestedPreviewSize(height, width).setAutoFocusEnabled(true).build();
        message += "Camera Window Height [" + height + " px]... Camera Window Width [" + width + " px]... ";
        // endregion

        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {

            // Required by Detector.Processor; this processor holds nothing that needs freeing.
            @Override
            public void release() {
                // Do Nothing
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                // Called on the detector thread for each processed frame; an empty array means the
                // frame held no QR code.
                final SparseArray<Barcode> barcodes = detections.getDetectedItems();

                if(0 != barcodes.size()) {
                    // The block is synchronized on the attached context, so code holding the same
                    // lock cannot run alongside the check-and-set of displayedModalDialog below.
                    synchronized (context) {
                        // Play Beep Sound
                        toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP, 150);

                        // When a frame holds several codes only the first item is used; rawValue
                        // is the decoded text.
                        String sQrCodeValue = barcodes.valueAt(0).rawValue;
                        Log.i("INFO", "QR Code Detected... Value [" + sQrCodeValue + "]");

                        // Check if QR Code Contains "carwashqrcode_" Text, If So - - - Strip to Get Code Only
                        if(sQrCodeValue.contains("carwashqrcode_")) {
                            String [] sArray = sQrCodeValue.split("carwashqrcode_");
                            // Keeps the text after the last marker; for example
                            // "prefix/carwashqrcode_12345" splits into "prefix/" and "12345",
                            // giving "12345". Text without the marker is passed on unchanged.
                            sQrCodeValue = sArray[sArray.length - 1];
                            Log.i("INFO", "Extracted Numeric QR Code from URL [" + sQrCodeValue + "]");
                        }

                        // Checked and set here on the worker thread before the UI runnable is
                        // posted. getActivity() is null once the fragment is detached, and then
                        // the detection is skipped.
                        if (null != getActivity() && !displayedModalDialog) {
                            displayedModalDialog = true;
                            // Copied into a final local because sQrCodeValue is reassigned above
                            // and an anonymous Runnable can only capture effectively final
                            // variables.
                            final String sQrCode = sQrCodeValue;
                            // The dialog and the network calls touch views, so they run on the UI
                            // thread; the detector thread only hands over the code.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.i("INFO", "Execute Code on Main Thread");
                                    qrCodeValue.setText("QR Code Detected");
                                    displayedModalDialog = true;

                                    // The first two POS type strings use the trigger request
                                    // followed by status polling; every other value, including
                                    // ones not listed here, goes to the single synchronous
                                    // activation request.
                                    String sPOSType = (String) parametersMap.get("com.syvator.SyvaTor.KEY_POS_TYPE");

                                    // Call the Exacta System with QR Code
                                    if (sPOSType.equals("exacta")) {
                                        processAutomaticWashQrCodeMemberAsynchronous(sQrCode);
                                    }
                                    // Call the Unitec System with QR Code
                                    else if (sPOSType.equals("unitec")) {
                                        processAutomaticWashQrCodeMemberAsynchronous(sQrCode);
                                    }
                                    // Call the washDDI System with QR Code
                                    else if (sPOSType.equals("washddi")) {
                                        processAutomaticWashQrCodeMemberSynchronous(sQrCode);
                                    }
                                    // Call the Default System's WashBay Activation with QR Code
                                    else {
                                        processAutomaticWashQrCodeMemberSynchronous(sQrCode);
                                    }
                                }
                            });

                        }
                    }
                }
            }
        });

        message += "Barcode Detector Is Operational [" + barcodeDetector.isOperational() + "]... ";

        // When the on-device detector library has not been downloaded yet, isOperational is false
        // and no detections arrive until it has been; the camera is still configured below either
        // way.
        if (!barcodeDetector.isOperational()) {
            Log.i("INFO", "Barcode Detector Dependencies Are Not Yet Available");

            // Check for Low Storage on device
            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // Registering a null receiver for the sticky low-storage broadcast returns its last
            // Intent, so a non-null result means the device is currently flagged as low on
            // storage.
            boolean hasLowStorage = getActivity().registerReceiver(null, lowstorageFilter) != null;

            message += "Has Low Storage [" + hasLowStorage + "]... ";

            if (hasLowStorage) {
                Toast.makeText(context, "Barcode Detector Dependencies Cannot Be Downloaded Due to Low Device Storage", Toast.LENGTH_LONG).show();
                Log.i("INFO", "Barcode Detector Dependencies Cannot Be Downloaded Due to Low Device Storage");
            }
        }
        // Runs after the processor is set, so frames from a camera started here are already routed
        // to receiveDetections.
        configureCamera();
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticScanFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticScanFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticScanFragment onDetach...");
        super.onDetach();
        // Cleared first so the asynchronous response handler sees null and leaves the dialog views
        // alone after detach.
        context = null;

        cameraSource.release();
        // Cancels any pending status polling so this fragment queues no further poll requests.
        stopTimer();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i("INFO", "Got Request Permission Result");

        // 50000 is the request code configureCamera passes to requestPermissions; results for
        // other codes are ignored here.
        if (requestCode == 50000) {
            // An empty grantResults array means the request was interrupted, so it is treated the
            // same as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i("INFO", "Permission for CAMERA Granted");

                if (null != getActivity()) {
                    // configureCamera touches cameraView and is posted to the UI thread; when no
                    // activity is attached it is called directly instead. It re-checks the
                    // permission and, now granted, shows the preview.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.i("INFO", "Call Configure Camera on Main UI Thread");

                            // Configure the Camera Here
                            configureCamera();
                        }
                    });
                }
                else {
                    Log.i("INFO", "Call Configure Camera on NOT on Main UI Thread");

                    // Configure the Camera Here
                    configureCamera();
                }
            } else {
                // A denial leaves the preview hidden; configureCamera next runs only when the view
                // is created again.
                Log.i("INFO", "Permission for CAMERA Denied");
            }
        }
    }
    // endregion

    // region Start: Core Methods
    private void configureCamera() {

        // Starts as granted because below API 23 permissions are granted at install time and there
        // is no runtime check; from API 23 on, the check uses the application object from
        // AppManager.
        boolean bIsPermissionGranted = true;
        // Check Camera Permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.CAMERA) !=
                    PackageManager.PERMISSION_GRANTED) {
                bIsPermissionGranted = false;
            }
        }

        Log.i("INFO", "Configure Camera... Camera Permission Granted [" + bIsPermissionGranted + "]");

        // When permission is missing, the answer arrives in onRequestPermissionsResult, which
        // calls configureCamera again.
        if (bIsPermissionGranted) {
            // Display the Camera Preview
            displayCameraPreview();
        } else {
            // Request for Camera Permission
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 50000);
        }
    }

    private void displayCameraPreview() {
        Log.i("INFO", "Display Camera Preview");

        // CameraSource.start needs a live surface holder, so the camera starts only in
        // surfaceCreated; surfaceDestroyed stops the preview whenever the surface goes away, and a
        // new surfaceCreated starts it again.
        cameraView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Log.i("INFO", "Camera Surface Created...");

                try {
                    // Permission is checked again here because the surface can be recreated later,
                    // and the camera must not be started without it; below API 23 it starts
                    // unconditionally.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.CAMERA) ==
                                PackageManager.PERMISSION_GRANTED) {
                            cameraSource.start(cameraView.getHolder());
                        }
                    } else {
                        cameraSource.start(cameraView.getHolder());
                    }
                } catch (IOException e) {
                    // An IOException from start is only printed, leaving the preview blank and
                    // producing no detections.
                    e.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                Log.i("INFO", "Camera Surface Changed...");
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                Log.i("INFO", "Camera Surface Destroyed...");
                cameraSource.stop();
            }
        });

        // Making the view visible lets its surface be created, which fires the callback registered
        // above.
        cameraView.setVisibility(View.VISIBLE);
    }

    private void displayQrCodeStatusDialog() {
        Log.i("INFO", "Display QR Code Status Dialog");
        // getView is null once the fragment's view is gone, and the click sound is then skipped.
        if (null != getView()) {
            getView().playSoundEffect(SoundEffectConstants.CLICK);
        }

        final android.app.AlertDialog qrCodeStatusDialog = new android.app.AlertDialog.Builder(context).create();
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_qr_code_status, null);
        qrCodeStatusDialog.setView(dialogLayout);
        // With both cancel options off, neither the back key nor a touch outside closes the
        // dialog; only its close button does.
        qrCodeStatusDialog.setCancelable(false);
        qrCodeStatusDialog.setCanceledOnTouchOutside(false);

        // These views are stored in fields so the response and polling handlers can update them
        // later; the spinner shows and the close button stays hidden while the request is pending.
        responseMessage = dialogLayout.findViewById(R.id.qr_code_status_description);
        progressBar = dialogLayout.findViewById(R.id.progress_spinner_qr_code_status);
        progressBar.setVisibility(View.VISIBLE);
        closeDialogButton = dialogLayout.findViewById(R.id.button_qr_code_status_close);
        closeDialogButton.setVisibility(View.GONE);

        closeDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed CLOSE");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                qrCodeStatusDialog.dismiss();

                // On success the summary screen opens with no arguments; on anything else the
                // scan-entry screen opens with the original argument map so the user can scan
                // again.
                if(washActivationSuccess) {
                    TabsActivity activity = (TabsActivity) getActivity();
                    activity.displayFragment("CarWashMemberClubSummary","",false, null);
                }
                else {
                    // Return to QR Code Scanning
                    HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                    TabsActivity activity = (TabsActivity) getActivity();
                    activity.displayFragment("CarWashMemberClubQrCodeAutomatic","",false, parametersMap);
                }
            }
        });

        qrCodeStatusDialog.show();
    }

    private void resetStoredParameters() {
        Log.i("INFO", "Reset Stored Parameters");
        AppManager app = AppManager.getInstance();

        SharedPreferences preferences = app.getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        // Reset All Parameter Keys
        editor.putString("com.syvator.SyvaTor.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_ID", "");
        editor.putString("com.syvator.SyvaTor.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_NAME", "");
        editor.putString("com.syvator.SyvaTor.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PLAN_ID", "");
        editor.putString("com.syvator.SyvaTor.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_VEHICLE_ID", "");
        editor.putString("com.syvator.SyvaTor.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_ORDER_REFERENCE_ID", "");
        editor.putString("com.syvator.SyvaTor.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_POS_TYPE", "");
        editor.putString("com.syvator.SyvaTor.KEY_QR_CODE_AUTOMATIC_MEMBER_EXTRAS_ORDER_REFERENCE_ID", "");
        // commit writes synchronously on the calling thread before returning, unlike apply.
        editor.commit();
    }

    private void startTimer() {
        Log.i("INFO", "Start Timer");

        // The null check stops a second call from starting a parallel schedule.
        if(timer == null) {
            timer = new Timer();
            // The TimerTask runs on the Timer's own background thread; getTransactionStatus only
            // builds and queues a request, and Volley delivers its response on the main thread.
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    getTransactionStatus();
                }
            };
            // First poll after 1500 ms, then every 1500 ms, so requests go out at about 1.5 s, 3.0
            // s and 4.5 s until stopTimer cancels the schedule.
            timer.schedule(timerTask, 1500, 1500);
        }
    }

    private void stopTimer() {
        Log.i("INFO", "Stop Timer");

        if(timer != null) {
            // cancel discards tasks not yet started; a task already running finishes, so one more
            // poll request may still be queued.
            timer.cancel();
            timer = null;
        }
    }

    private void processTransactionStatusUpdate(final JSONObject jsonResponse) {
        Log.i("INFO", "Process Transaction Status Update");

        if (null != getActivity()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i("INFO", "UI Thread Run Method");
                    // optString returns an empty string for a missing key, so a response without
                    // transactionComplete counts as still pending and polling continues.
                    String sTransactionComplete = jsonResponse.optString("transactionComplete");
                    String sResponseMessage = jsonResponse.optString("responseMessage");
                    // Only the exact string "Y" counts as success; "y", a boolean true (read back
                    // as "true") or a missing key all give false.
                    boolean bWashActivationSuccess = jsonResponse.optString("washActivationSuccess").equals("Y") ? true : false;

                    // The message is shown on every poll, so each status text replaces the
                    // previous one.
                    responseMessage.setText(sResponseMessage);

                    // Only on completion is the outcome stored, the spinner hidden and the close
                    // button shown; the stored parameters are cleared only when activation
                    // succeeded, and polling stops here.
                    if(sTransactionComplete.equals("Y")) {
                        washActivationSuccess = bWashActivationSuccess;
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);

                        if (washActivationSuccess) {
                            resetStoredParameters();
                        }

                        stopTimer();
                    }
                }
            });
        }
    }
    // endregion

    // region Start: Private Methods inside Fragment
    // Processes Automatically Recognized QR Code for Synchronous washDDI, Mobile POS, Quest and Default Processing
    private void processAutomaticWashQrCodeMemberSynchronous(final String sQrCodeId) {
        Log.i("INFO", "Process Automatic Wash QR Code Member (Synchronous)... QR Code ID [" + sQrCodeId + "]");
        // The dialog is created first because the listeners below write into its views.
        displayQrCodeStatusDialog();

        // Get Values From Fragment Arguments
        HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        final String sCarWashProgramId = (String) parametersMap.get("com.syvator.SyvaTor.KEY_SELECTED_PROGRAM_ID");
        final String sSelectedPlanId = (String) parametersMap.get("com.syvator.SyvaTor.KEY_SELECTED_PLAN_ID");
        String sVehiclePlanId = (String) parametersMap.get("com.syvator.SyvaTor.KEY_VEHICLE_PLAN_ID");
        String sVehicleId = (String) parametersMap.get("com.syvator.SyvaTor.KEY_VEHICLE_ID");
        String sVehiclePlanEmail = (String) parametersMap.get("com.syvator.SyvaTor.KEY_VEHICLE_PLAN_EMAIL_ADDRESS");
        String sDiscountClub = (String) parametersMap.get("com.syvator.SyvaTor.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB");
        // Missing order reference ids become empty strings; the other argument values go into the
        // request as they are.
        String sDiscountClubOrderId = (parametersMap.get("com.syvator.SyvaTor.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID") == null) ? "" : (String) parametersMap.get("com.syvator.SyvaTor.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID");
        String sPosType = (String) parametersMap.get("com.syvator.SyvaTor.KEY_POS_TYPE");
        String sMemberExtrasOrderId = (parametersMap.get("com.syvator.SyvaTor.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID") == null) ? "" : (String) parametersMap.get("com.syvator.SyvaTor.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID");
        // Sends only the calendar date in the device's default time zone, without a time of day.
        String sLocalTime = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

        // Get Saved Parameters
        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sLocationId = preferences.getString("com.syvator.SyvaTor.KEY_LOCATION_ID", "");
        String sUserEmail = preferences.getString("com.syvator.SyvaTor.KEY_USER_EMAIL_ADDRESS", "");
        // The vehicle plan email replaces the stored account email only when the app content style
        // washClubLinkedAccountsEnabled is "Y" and the plan email is non-null and non-empty; an
        // empty style value is treated as "N". For example, style "Y" with a plan email sends the
        // plan email, while style "" sends the stored account email.
        sUserEmail = (AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubLinkedAccountsEnabled").isEmpty() ? "N" : AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubLinkedAccountsEnabled")).equals("Y") && (sVehiclePlanEmail != null) && !sVehiclePlanEmail.isEmpty() ? sVehiclePlanEmail : sUserEmail;

        String deviceId = AppManager.getInstance().getStoredDeviceId();

        // Determine which system to call for Synchronous Activation of WashBay
        String sURL = "";
        // Three named POS types have their own endpoints; every other value, including those
        // routed here by default from the detector, uses the last endpoint.
        if(sPosType.equals("mobilepos")) {
            sURL = "https://api.vehicleservices.example/ws/tunneldevice/processrequestmember.php";
        }
        else if(sPosType.equals("washddi")) {
            sURL = "https://api.vehicleservices.example/ws/washddi/automaticwashactivation/processrequestmember.php";
        }
        else if(sPosType.equals("quest")) {
            sURL = "https://api.vehicleservices.example/ws/quest/automaticwashactivation/processrequestmember.php";
        }
        else {
            sURL = "https://api.vehicleservices.example/ws/iotdevice/automaticwashactivation/processrequestmember.php";
        }

        // Every value is posted in a single JSON body built from this map.
        Map<String, String> params = new HashMap();
        String sAppId = AppManager.getInstance().getAppId();
        params.put("appid", sAppId);
        params.put("locationid", sLocationId);
        params.put("email", sUserEmail);
        params.put("programid", sCarWashProgramId);
        params.put("qrcodeid", sQrCodeId);
        params.put("localtime", sLocalTime);
        params.put("planid", sSelectedPlanId);
        params.put("vehicleid", sVehicleId);
        params.put("discountclub", sDiscountClub);
        params.put("discountcluborderid", sDiscountClubOrderId);
        params.put("vehicleplanid", sVehiclePlanId);
        params.put("postype", sPosType);
        params.put("extrasorderid", sMemberExtrasOrderId);
        params.put("deviceid", deviceId);

        Response.Listener responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Process Automatic Wash QR Code Member (Synchronous)) = [" + response.toString() + "]");

                try {

                    // getBoolean throws JSONException when error is missing or cannot be read as a
                    // boolean, which lands in the catch and shows the generic failure text.
                    boolean error = response.getBoolean("error");

                    if (!error) {

                        // Set success to true
                        washActivationSuccess = true;

                        // Reset Parameters after successfully Selecting a Wash
                        resetStoredParameters();

                        // A successful activation adds one to both review-prompt interaction
                        // counters unless the program id contains "vacuum"; a counter that is
                        // absent starts from 0.
                        if (!sCarWashProgramId.contains("vacuum")) {

                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putInt("com.syvator.SyvaTor.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", preferences.getInt("com.syvator.SyvaTor.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0) + 1);
                            editor.putInt("com.syvator.SyvaTor.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", preferences.getInt("com.syvator.SyvaTor.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 0) + 1);
                            editor.commit();

                        }
                    }
                    // The server message is shown for both outcomes; if responseMessage is
                    // missing, the catch shows the generic text instead.
                    String sResponseMessage = response.getString("responseMessage");
                    responseMessage.setText(sResponseMessage);
                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);

                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Process Automatic Wash QR Code Member (Synchronous))... Message [" + e.getMessage() + "]");
                    responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                }
            }
        };

        // Network errors, timeouts and non-success HTTP responses end here; washActivationSuccess
        // is not changed, and the close button then follows whatever value it already holds.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Process Automatic Wash QR Code Member (Synchronous))... Error Message [" + error.getMessage() + "]");
                responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
                progressBar.setVisibility(View.GONE);
                closeDialogButton.setVisibility(View.VISIBLE);
            }
        };

        // Passing a non-null JSON body makes this Volley constructor send a POST.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(sURL, new JSONObject(params),
                responseListener, errorListener) {

            // Overriding getHeaders means the access token is read when the request is sent, not
            // when it is built.
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                // Access Token Header
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        jsonRequest.setShouldCache(false);
        // A timeout of 0 means the connection waits without a limit, and -1 retries means
        // DefaultRetryPolicy gives up after the first attempt, so an activation request is never
        // resent automatically.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Queued on the shared application request queue; the listeners above run later on the
        // main thread.
        AppManager.getInstance().httpRequestQueue.add(jsonRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + sURL + "], Post Parameters [" + params.toString() + "]");
    }

    // Processes Automatically Recognized QR Code for Asynchronous Exacta and Unitec Processing
    private void processAutomaticWashQrCodeMemberAsynchronous(final String sQrCodeId) {
        Log.i("INFO", "Process Automatic Wash QR Code Member (Asynchronous)... QR Code ID [" + sQrCodeId + "]");
        // As on the synchronous path, the dialog is shown before the request so the listeners have
        // views to update.
        displayQrCodeStatusDialog();

        // Get Values From Fragment Arguments
        HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        final String sCarWashProgramId = (String) parametersMap.get("com.syvator.SyvaTor.KEY_SELECTED_PROGRAM_ID");
        final String sSelectedPlanId = (String) parametersMap.get("com.syvator.SyvaTor.KEY_SELECTED_PLAN_ID");
        String sVehiclePlanId = (String) parametersMap.get("com.syvator.SyvaTor.KEY_VEHICLE_PLAN_ID");
        String sVehicleId = (String) parametersMap.get("com.syvator.SyvaTor.KEY_VEHICLE_ID");
        String sDiscountClub = (String) parametersMap.get("com.syvator.SyvaTor.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB");
        String sDiscountClubOrderId = (parametersMap.get("com.syvator.SyvaTor.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID") == null) ? "" : (String) parametersMap.get("com.syvator.SyvaTor.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID");
        String sPosType = (String) parametersMap.get("com.syvator.SyvaTor.KEY_POS_TYPE");
        String sLocalTime = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

        // Get Saved Parameters
        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sLocationId = preferences.getString("com.syvator.SyvaTor.KEY_LOCATION_ID", "");
        // Unlike the synchronous path, this always uses the stored account email and sends no
        // extras order id.
        String sUserEmail = preferences.getString("com.syvator.SyvaTor.KEY_USER_EMAIL_ADDRESS", "");

        String deviceId = AppManager.getInstance().getStoredDeviceId();

        // Determine which system to call for Asynchronous Activation of WashBay
        String sURL = sPosType.equals("exacta") ? "https://api.vehicleservices.example/ws/exacta/washbaytriggermember.php" : "https://api.vehicleservices.example/ws/unitec/washbaytriggermember.php";

        Map<String, String> params = new HashMap();
        String sAppId = AppManager.getInstance().getAppId();
        params.put("appid", sAppId);
        params.put("locationid", sLocationId);
        params.put("email", sUserEmail);
        params.put("programid", sCarWashProgramId);
        params.put("qrcodeid", sQrCodeId);
        params.put("localtime", sLocalTime);
        params.put("planid", sSelectedPlanId);
        params.put("vehicleid", sVehicleId);
        params.put("discountclub", sDiscountClub);
        params.put("discountcluborderid", sDiscountClubOrderId);
        params.put("vehicleplanid", sVehiclePlanId);
        params.put("postype", sPosType);
        params.put("deviceid", deviceId);

        Response.Listener responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Process Automatic Wash QR Code Member (Asynchronous)) = [" + response.toString() + "]");

                // After onDetach clears context the response is dropped, so no dialog view is
                // updated and no timer is started.
                if (context == null) {
                    return;
                }

                try {

                    boolean bIsError = response.getBoolean("error");

                    // Both error and responseMessage are read before branching, so a missing field
                    // in either case goes to the catch.
                    String sResponseMessage = response.getString("responseMessage");
                    responseMessage.setText(sResponseMessage);

                    // Check if error was returned
                    if (bIsError) {
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                    }
                    // Otherwise, Poll the Transaction Status Until Completed
                    else {
                        // On success the spinner stays visible and the saved transaction id drives
                        // the polling; the outcome arrives later through
                        // processTransactionStatusUpdate.
                        sTransactionId = response.getString("transactionId");
                        startTimer();
                    }

                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Process Automatic Wash QR Code Member (Asynchronous))... Message [" + e.getMessage() + "]");
                    responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Process Automatic Wash QR Code Member (Asynchronous))... Error Message [" + error.getMessage() + "]");
                responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
                progressBar.setVisibility(View.GONE);
                closeDialogButton.setVisibility(View.VISIBLE);
            }
        };

        JsonObjectRequest jsonRequest = new JsonObjectRequest(sURL, new JSONObject(params),
                responseListener, errorListener) {

            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                // Access Token Header
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        jsonRequest.setShouldCache(false);
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + sURL + "], Post Parameters [" + params.toString() + "]");
    }

    private void getTransactionStatus() {
        Log.i("INFO", "Get Transaction Status");

        // Get Values From Fragment Arguments
        HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sPosType = (String) parametersMap.get("com.syvator.SyvaTor.KEY_POS_TYPE");

        // Determine which system to call for Getting the Status of the Transaction
        String sURL = sPosType.equals("exacta") ? "https://api.vehicleservices.example/ws/exacta/getwashbaytriggertransactionstatus.php" : "https://api.vehicleservices.example/ws/unitec/gettransactionstatus.php";

        Map<String, String> params = new HashMap();
        // The body's only field is the id saved from the trigger response.
        params.put("id", sTransactionId);

        Response.Listener responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + response.toString() + "]");
                processTransactionStatusUpdate(response);
            }
        };

        // Poll failures are only logged; the timer keeps firing, so a failed poll just waits for
        // the next one.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" + error.getMessage() + "]");
            }
        };

        JsonObjectRequest jsonRequest = new JsonObjectRequest(sURL, new JSONObject(params),
                responseListener, errorListener) {

            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        jsonRequest.setShouldCache(false);
        // Each poll is a single attempt with no retry; the timer supplies the next attempt.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + sURL + "], Post Parameters [" + params.toString() + "]");
    }

    // endregion
}
