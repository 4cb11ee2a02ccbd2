package com.syvator.SyvaTor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.NoCache;
import com.google.android.gms.vision.CameraSource;
import com.stripe.android.Stripe;
import com.syvator.SyvaTor.activities.TabsActivity;
import com.syvator.SyvaTor.backend.Backend;
import com.syvator.SyvaTor.backend.ImageService;
import com.syvator.SyvaTor.utilities.AppManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Installs the backend stand-in, signs in as the start does, and runs the app's screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    public static final String EMAIL = "jordan.lee@example.com";
    public static final String TOKEN = "tok-jordan-5e81c2";
    /** The signed-in member's code in the data's referral table. */
    public static final String REFERRAL_CODE = "JORDAN-5K1";
    public static final String APP_ID = "YOUR_APP_ID";
    public static final String LOCATION_ID = "LOC-HARBOR";

    protected Backend backend;
    protected RequestQueue queue;
    private final AtomicInteger inFlight = new AtomicInteger();
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void installBackend() throws Exception {
        // The app's own queue is stopped and replaced, so every request the screens make goes to
        // this test's Backend.
        AppManager.getInstance().httpRequestQueue.stop();
        backend = new Backend();
        queue = new RequestQueue(new NoCache(), backend);
        // Queued minus finished requests is the work on Volley's threads, which the main looper
        // cannot see; settle() waits for it to reach zero.
        queue.addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                inFlight.incrementAndGet();
            } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                inFlight.decrementAndGet();
            }
        });
        queue.start();
        AppManager.getInstance().httpRequestQueue = queue;
        ImageService.install(RuntimeEnvironment.getApplication(), backend);
        // Every test starts online; a test that wants the offline path calls setInternet(false)
        // itself.
        setInternet(true);
    }

    /** The phone's connection: with it the active network has Internet capability, without it none. */
    protected static void setInternet(boolean online) {
        ConnectivityManager connectivityManager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null capabilities leave the active network with no Internet capability at all.
        NetworkCapabilities capabilities = null;
        if (online) {
            capabilities = ShadowNetworkCapabilities.newInstance();
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.getActiveNetwork(), capabilities);
    }

    @After
    public void closeAll() throws Exception {
        for (ActivityController<?> controller : controllers) {
            controller.close();
        }
        queue.stop();
        ImageService.uninstall();
        // Runs what closing the activities and stopping the queue posted, so nothing spills into
        // the next test.
        shadowOf(Looper.getMainLooper()).idle();
        // What a test's own call set in the outside stand-ins goes back.
        Stripe.approveTokens = false;
        CameraSource.showQrCode(null);
    }

    protected static SharedPreferences prefs() {
        // The file name and keys must match the ones the app reads, or the screens see a
        // signed-out user.
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
    }

    /** Signed in as the sign-in screens (not in this source set) leave it. */
    protected static void signIn() {
        // commit() writes before it returns, so the values are in place before any activity is
        // started.
        prefs().edit().putBoolean("com.syvator.SyvaTor.KEY_USER_LOGGED_IN", true)
                .putString("com.syvator.SyvaTor.KEY_USER_EMAIL_ADDRESS", EMAIL)
                .putString("com.syvator.SyvaTor.KEY_USER_FIRST_NAME", "Jordan")
                .putString("com.syvator.SyvaTor.KEY_ACCESS_TOKEN", TOKEN).commit();
    }

    /** A car wash chosen and started on an earlier run. */
    protected static void chooseCarWash(String appId, String locationId) {
        // Both the selected and the current app and location ids are written, so the loading
        // screen sees a car wash already chosen.
        prefs().edit().putString("com.syvator.SyvaTor.KEY_APP_ID_SELECTED", appId)
                .putString("com.syvator.SyvaTor.KEY_LOCATION_ID_SELECTED", locationId)
                .putString("com.syvator.SyvaTor.KEY_APP_ID", appId)
                .putString("com.syvator.SyvaTor.KEY_LOCATION_ID", locationId).commit();
    }

    /** Runs the main looper until no request is under way and nothing more is posted. */
    protected void settle() {
        // After 15 seconds the test fails instead of hanging on a screen that keeps posting or
        // requesting.
        long deadline = System.currentTimeMillis() + 15000;
        int quietRounds = 0;
        // Five quiet rounds in a row are needed: a response can post to the looper just after a
        // check, and a main-thread callback can queue a new request, so a single quiet round may
        // fall in the gap.
        while (quietRounds < 5) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean quiet = inFlight.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle();
            quietRounds = quiet ? quietRounds + 1 : 0;
            assertTrue("the app did not settle", System.currentTimeMillis() < deadline);
            try {
                // The short sleep while busy gives Volley's worker threads time to run; the longer
                // one lets a late post show up before the next quiet round is counted.
                Thread.sleep(quiet ? 10 : 2);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The bitmap that Picasso loaded into an image view, once it has come in place of the placeholder. */
    protected Bitmap loadedImage(ImageView image) {
        long deadline = System.currentTimeMillis() + 10000;
        // Until the drawable is Picasso's own, the view still shows the placeholder or nothing.
        while (image.getDrawable() == null || !image.getDrawable().getClass().getSimpleName().equals("PicassoDrawable")) {
            assertTrue("the image did not load", System.currentTimeMillis() < deadline);
            // Picasso hands loaded images on in batches, a fifth of a second apart on Android's clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            settle();
        }
        // PicassoDrawable is a BitmapDrawable, so the cast holds once the loop ends.
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    protected <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent);
        // Registered before setup, so closeAll() closes it even when setup throws.
        controllers.add(controller);
        controller.setup();
        settle();
        return controller.get();
    }

    /** The controller that started an activity, to move it through its lifecycle. */
    protected ActivityController<?> controllerOf(Activity activity) {
        for (ActivityController<?> controller : controllers) {
            if (controller.get() == activity) {
                return controller;
            }
        }
        throw new IllegalArgumentException("not started here: " + activity);
    }

    /** Starts the activity that the app last asked to start, as Android would. */
    protected Activity followStartedActivity() throws Exception {
        // Each call takes the next started intent off the list, so two starts need two calls.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue("no activity was started", intent != null);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return start(activityClass, intent);
    }

    /** The tabs as a signed-in user with a chosen car wash reaches them: content loaded, Home shown. */
    protected TabsActivity startTabs() throws Exception {
        signIn();
        chooseCarWash(APP_ID, LOCATION_ID);
        // The loading screen loads the content and then starts TabsActivity, which
        // followStartedActivity() picks up.
        start(com.syvator.SyvaTor.activities.LoadingActivity.class, new Intent());
        return (TabsActivity) followStartedActivity();
    }

    /** Opens a screen as TabsActivity does and returns its fragment. */
    protected Fragment display(TabsActivity tabs, String fragmentId, String title, boolean back, HashMap parameters) {
        tabs.displayFragment(fragmentId, title, back, parameters);
        settle();
        return currentFragment(tabs);
    }

    protected static Fragment currentFragment(TabsActivity tabs) {
        return tabs.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    protected static String fragmentName(TabsActivity tabs) {
        Fragment fragment = currentFragment(tabs);
        return fragment == null ? null : fragment.getClass().getSimpleName();
    }

    /**
     * The screens the app asked TabsActivity to display, as "id / title", in order: also those not
     * in this source set, which TabsActivity only logs.
     */
    protected static List<String> requestedScreens() {
        List<String> screens = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("INFO")) {
            if (item.msg.startsWith("Display Fragment [")) {
                // A message "Display Fragment [A], Title [B], Include ..." splits into "Display
                // Fragment [A" and "B", giving "A / B".
                String[] parts = item.msg.split("\\], Title \\[|\\], Include");
                screens.add(parts[0].substring("Display Fragment [".length()) + " / " + parts[1]);
            }
        }
        return screens;
    }

    /** The id of the screen the app last asked TabsActivity to display. */
    protected static String lastRequestedScreen() {
        List<String> screens = requestedScreens();
        // Only the part before " / " is the id; null when nothing was requested.
        return screens.isEmpty() ? null : screens.get(screens.size() - 1).split(" / ")[0];
    }

    protected static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Every text shown under a view, in order. */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        // A view that is INVISIBLE or GONE is skipped together with everything under it.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out, so blank labels do not shift the positions tests compare.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    protected static String text(View root, int id) {
        // The id must belong to a TextView under root; any other view fails the cast.
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
