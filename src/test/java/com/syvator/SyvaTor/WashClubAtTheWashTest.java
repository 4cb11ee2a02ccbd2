/*
 * Robolectric tests follow a club member at a wash location. The member checks in by simulated
 * GPS, picks a service, and starts the wash in one of several ways: a wash code, a pre-authorized
 * code, a light show, a bay QR code seen by the camera, or a count-up timer. Before each test,
 * location and camera permissions are granted and location is switched on. Screens are opened with
 * display and a parameter map like the one the member summary passes on. Each test then drives
 * taps, simulated location fixes and QR codes handed to CameraSource. Results are checked on
 * views, dialogs, preferences and the fake backend's records and call log. Camera detection and
 * polling run off the main thread, so the wait helpers keep running the main looper until the
 * backend has seen a given number of calls or a dialog has appeared.
 */
package com.syvator.SyvaTor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.vision.CameraSource;
import com.syvator.SyvaTor.activities.TabsActivity;
import com.syvator.SyvaTor.backend.WashClubUseRoutes;
import com.syvator.SyvaTor.utilities.AppManager;
import com.syvator.SyvaTor.utilities.CarWashExtraItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The wash club at the wash: check in, choose a service, and start the wash by code, bay QR code or timer. */
public class WashClubAtTheWashTest extends AppTestBase {

    /**
     * Prefix for every preference and parameter-map key used in these tests.
     */
    private static final String K = "com.syvator.SyvaTor.";

    /**
     * Runs before each test, so every test starts with fine location and camera permission granted
     * and location turned on. A test that needs them off has to revoke them itself.
     */
    @Before
    public void grantLocationAndCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        shadowOf(locationManager()).setLocationEnabled(true);
    }

    @Test
    public void checkInFindsTheWashSavesItAndLeadsToItsServices() throws Exception {
        // An interaction count of 3 is what makes the review prompt appear when the check-in
        // screen opens. It is dismissed before the check-in itself is driven.
        prefs().edit().putInt(K + "KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 3).commit();
        TabsActivity tabs = startTabs();
        Fragment checkIn = display(tabs, "CarWashMemberClubCheckIn", "", false, member());
        assertEquals("How do you like Sudsy Harbor so far?", title(latestAlert()));
        latestAlert().dismiss();
        assertEquals("Tap below when\nyou are ready\nto start your wash!", text(checkIn.getView(), R.id.text_car_wash_member_club_check_in_info_message));

        click(checkIn.getView(), R.id.button_car_wash_member_club_check_in);
        // The fix is given after the check-in button is tapped, which is when the screen waits for
        // a position.
        phoneAt(37.7600, -122.4149);
        assertEquals(View.VISIBLE, checkIn.getView().findViewById(R.id.button_car_wash_member_club_check_in_yes).getVisibility());
        assertEquals("LOC-HILLTOP", prefs().getString(K + "KEY_LOCATION_ID", ""));
        // A successful check-in saves the location in preferences and also records it on this
        // device's record in the backend, found by the saved device id.
        assertEquals("LOC-HILLTOP", backend.data.getJSONObject("devices").getJSONObject(prefs().getString(K + "KEY_DEVICE_ID", "")).getString("locationId"));

        click(checkIn.getView(), R.id.button_car_wash_member_club_check_in_yes);
        assertEquals("CarWashMemberClubSelectServiceFragment", fragmentName(tabs));
        assertEquals("Hilltop", text(currentFragment(tabs).getView(), R.id.text_car_wash_member_club_location_name));
    }

    @Test
    public void checkInFarFromEveryWashSaysSoAndSkipsALocationWithoutCoordinates() throws Exception {
        // The added location has an id, a name and a radius but no coordinates. Check-in has to
        // pass over it without matching it or failing.
        backend.data.getJSONObject("apps").getJSONObject(APP_ID).getJSONArray("locations")
                .put(new JSONObject().put("locationId", "LOC-POPUP").put("locationName", "Pop-up Stand").put("detectionRadiusMeters", "150"));
        TabsActivity tabs = startTabs();
        Fragment checkIn = display(tabs, "CarWashMemberClubCheckIn", "", false, member());
        click(checkIn.getView(), R.id.button_car_wash_member_club_check_in);
        phoneAt(37.70, -122.30);
        assertEquals("Sorry!", title(latestAlert()));
        assertTrue(message(latestAlert()).startsWith("It looks like you are not close enough to the wash."));
        // After the "too far" alert, the check-in button is enabled again for another try. The
        // previously saved location id (LOCATION_ID) is kept unchanged.
        assertTrue(checkIn.getView().findViewById(R.id.button_car_wash_member_club_check_in).isEnabled());
        assertEquals(LOCATION_ID, prefs().getString(K + "KEY_LOCATION_ID", ""));
    }

    @Test
    public void selectServiceListsTheServicesAndLeadsWhereTheServiceSays() throws Exception {
        TabsActivity tabs = startTabs();
        ListView list = checkInAtHilltop(tabs).getView().findViewById(R.id.listview_car_wash_member_club_services);
        // The names of all six services, in list order, straight from the Hilltop location's data.
        assertEquals("[Express Tunnel, Tunnel with Light Show, Touchless Bay, Self-Serve Bay, Interior Clean, Hand Detail]", rowTexts(list, R.id.text_car_wash_item_name).toString());

        choose(tabs, "Hand Detail");
        // A service marked as coming soon only shows an alert and leaves the user on the services
        // list.
        assertEquals("Coming Soon!", title(latestAlert()));
        assertEquals("CarWashMemberClubSelectServiceFragment", fragmentName(tabs));
        latestAlert().dismiss();
        choose(tabs, "Touchless Bay");
        assertEquals("CarWashMemberClubQrCodeAutomaticFragment", fragmentName(tabs));
        // The service name and the program name differ, so the bay screen must show the program
        // behind the service, not the list label.
        assertEquals("Touchless Deluxe", text(currentFragment(tabs).getView(), R.id.text_car_wash_member_club_program_name));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void washCodeShowsTheMembersCodeAndVehicleAndFinishes() throws Exception {
        TabsActivity tabs = startTabs();
        // This member's e-mail has a "+", which reaches the server intact only when encoded.
        backend.data.getJSONArray("accounts").getJSONObject(0).put("email", "jordan.lee+wash@example.com");
        prefs().edit().putString(K + "KEY_USER_EMAIL_ADDRESS", "jordan.lee+wash@example.com").commit();
        checkInAtHilltop(tabs);
        choose(tabs, "Express Tunnel");
        View screen = currentFragment(tabs).getView();
        // The first member wash record in the backend is the one just issued. Its code must match
        // both the screen and the saved preference.
        JSONObject wash = memberWashes().getJSONObject(0);
        assertEquals(wash.getString("washCode"), text(screen, R.id.text_car_wash_member_club_wash_code));
        assertEquals(wash.getString("washCode"), prefs().getString(K + "KEY_WASH_CODE", ""));
        assertEquals("Express Shine", text(screen, R.id.text_car_wash_member_club_program_name));
        assertEquals("Scan or enter this wash code", text(screen, R.id.text_car_wash_member_club_instructions));
        assertEquals(60f, ((TextView) screen.findViewById(R.id.text_car_wash_member_club_wash_code)).getTextSize(), 0.1f);
        assertEquals("Corvan Sprite Blue", text(screen, R.id.text_car_wash_member_club_vehicle_make_model_color));
        assertEquals("Plate # 7HBR214 (CA)", text(screen, R.id.text_car_wash_member_club_license_plate_number));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.img_car_wash_member_barcode_top_screen).getVisibility());

        click(screen, R.id.button_car_wash_member_club_finished);
        assertEquals("Finished Your Wash?", title(latestAlert()));
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // Finishing clears the saved code, so a later visit will not restore it.
        assertEquals("", prefs().getString(K + "KEY_WASH_CODE", ""));
        assertEquals("CarWashMemberClubSummary", lastRequestedScreen());
    }

    @Test
    public void anOldCodeIsRestoredWithOneWarning() throws Exception {
        // The seeded timestamp is seven hours old, the same age that triggers the warning for wash
        // book codes. The program id and name are what the restored screen needs to redraw.
        prefs().edit().putString(K + "KEY_WASH_CODE", "40007").putString(K + "KEY_WASH_BARCODE", "40007")
                .putLong(K + "KEY_WASH_CODE_MEMBER_TIMESTAMP", System.currentTimeMillis() - 7 * 3600 * 1000L)
                .putString(K + "KEY_SELECTED_PROGRAM_ID", "PRG-EXPRESS").putString(K + "KEY_SELECTED_PROGRAM_NAME", "Express Shine").commit();
        TabsActivity tabs = startTabs();
        // The screen is opened with no parameter map at all. Everything it shows has to come from
        // the saved preferences.
        Fragment code = display(tabs, "CarWashMemberClubWashCode", "", false, null);
        assertEquals("40007", text(code.getView(), R.id.text_car_wash_member_club_wash_code));
        int warnings = 0;
        // Every dialog shown during the test is checked, not just the latest, so a warning shown
        // twice would be caught.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            warnings += title(dialog).equals("Old Wash Code Alert") ? 1 : 0;
        }
        assertEquals(1, warnings);
        // No member wash is recorded, so the restored code was not requested again.
        assertEquals(0, memberWashes().length());
    }

    @Test
    public void theLastCodeOfTheDaySaysTheLimitIsReachedAndTheNextIsRefused() throws Exception {
        TabsActivity tabs = startTabs();
        // The earlier wash is dated today on the device clock in yyyy-MM-dd form and uses the same
        // plan and vehicle that member() passes, so it counts toward today's limit.
        JSONObject earlier = new JSONObject().put("kind", "washcode").put("date", new SimpleDateFormat("yyyy-MM-dd").format(new Date()))
                .put("planId", "PLAN-WEEKDAY").put("vehicleId", "VEH-101");
        backend.accountApp(backend.data.getJSONArray("accounts").getJSONObject(0), APP_ID).append("memberWashes", earlier);
        checkInAtHilltop(tabs);
        choose(tabs, "Express Tunnel");
        // The plan allows two washes a day. One earlier wash plus this one makes two, so this code
        // comes with a last-of-the-day notice.
        assertEquals("Wash Code Alert", title(latestAlert()));
        assertEquals("This is the last wash your plan includes today. Your next one is available tomorrow.", message(latestAlert()));
        latestAlert().dismiss();
        click(currentFragment(tabs).getView(), R.id.button_car_wash_member_club_finished);
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();

        // A third try the same day is refused. The record count stays at 2 (the seeded wash plus
        // the one issued), so nothing is recorded for the refusal.
        checkInAtHilltop(tabs);
        choose(tabs, "Express Tunnel");
        assertEquals("Oops!", title(latestAlert()));
        assertEquals("You have used all 2 washes your plan includes today.", message(latestAlert()));
        assertEquals(2, memberWashes().length());
    }

    @Test
    public void aPreAuthorizedCodeWaitsForTheTransactionToComplete() throws Exception {
        TabsActivity tabs = startTabs();
        checkInAtHilltop(tabs);
        choose(tabs, "Interior Clean");
        Button finished = currentFragment(tabs).getView().findViewById(R.id.button_car_wash_member_club_finished);
        assertEquals("Start Cleaning", finished.getText().toString());
        // For a pre-authorized service, the finish button starts out labelled "Start Cleaning" and
        // disabled, until the backend reports the transaction done.
        assertFalse(finished.isEnabled());
        assertEquals("Scan barcode at top of screen", text(currentFragment(tabs).getView(), R.id.text_car_wash_member_club_instructions));

        // The completion alert arrives asynchronously, so the main looper is run until an alert
        // with that title shows up.
        awaitUntil(() -> latestAlert() != null && title(latestAlert()).equals("Transaction Complete!"));
        assertEquals("Your member wash is now complete. Thank you for your visit, Jordan!", message(latestAlert()));
        assertEquals("Finished", finished.getText().toString());
        assertTrue(finished.isEnabled());
        // The backend's transaction, found through the id on the member wash record, is marked
        // complete.
        assertTrue(transaction(memberWashes().getJSONObject(0).getString("transactionId")).getBoolean("complete"));
    }

    @Test
    public void aLightShowIsChosenAndStartedWithTheWashCode() throws Exception {
        TabsActivity tabs = startTabs();
        checkInAtHilltop(tabs);
        choose(tabs, "Tunnel with Light Show");
        ListView shows = currentFragment(tabs).getView().findViewById(R.id.listview_light_shows);
        assertEquals("[Aurora, Disco Foam]", rowTexts(shows, R.id.text_light_show_name).toString());

        // Choosing a show leads to that show's program screen. The show's id then travels with the
        // wash when it is started.
        rowWith(shows, R.id.text_light_show_name, "Aurora").performClick();
        settle();
        View screen = currentFragment(tabs).getView();
        assertEquals("Glow Wash", text(screen, R.id.text_car_wash_member_club_program_name));
        click(screen, R.id.button_car_wash_member_club_finished);
        assertEquals("Start Your Light Show?", title(latestAlert()));
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Starting the show makes exactly one activation call, and the chosen show's id is stored
        // on the member wash record.
        awaitCalls("activatelightshow", 1);
        assertEquals("SHOW-AURORA", memberWashes().getJSONObject(0).getString("lightShowId"));
    }

    @Test
    public void scanningTheBaysQrCodeStartsTheWash() throws Exception {
        TabsActivity tabs = startTabs();
        checkInAtHilltop(tabs);
        choose(tabs, "Touchless Bay");
        click(currentFragment(tabs).getView(), R.id.button_car_wash_member_club_scan_qr_code);
        assertEquals("CarWashMemberClubQrCodeAutomaticScanFragment", fragmentName(tabs));

        // The code held up is a full web address. The bay id stored on the wash is taken from the
        // end of that address, after the fixed prefix.
        cameraSees(tabs, "https://sudsyharbor.example/start/carwashqrcode_HT-BAY1");
        awaitCalls("processrequestmember", 1);
        assertEquals("QR Code Detected", text(currentFragment(tabs).getView(), R.id.text_qrcodevalue));
        assertEquals("Your wash is starting at Bay 1. Enjoy your wash!", statusText());
        assertEquals("HT-BAY1", memberWashes().getJSONObject(0).getString("qrCodeId"));
        // Starting a wash by QR code adds one interaction toward the review prompt, counting from
        // zero in a fresh test.
        assertEquals(1, prefs().getInt(K + "KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 0));
        latestAlert().findViewById(R.id.button_qr_code_status_close).performClick();
        settle();
        assertEquals("CarWashMemberClubSummary", lastRequestedScreen());
    }

    @Test
    public void aBayCodeSeenInSeveralFramesStartsOneWash() throws Exception {
        TabsActivity tabs = startTabs();
        scanAtHilltop(tabs, "quest", "carwashqrcode_HT-BAY3");
        // While the main looper stays idle, no frame has found the code yet. The loop waits up to
        // ten seconds for the first detection to post work to the main thread.
        long deadline = System.currentTimeMillis() + 10000;
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            assertTrue("no frame saw the code", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
        CameraSource.showQrCode("carwashqrcode_HT-BAY3"); // the next frame, before the first detection is handled
        // The pause gives the second sighting time to reach the detection code. The counts that
        // follow show that it did not start a second wash.
        Thread.sleep(300);
        awaitCalls("processrequestmember", 1);
        assertEquals(1, Collections.frequency(backend.calls, "processrequestmember"));
        assertEquals(1, memberWashes().length());
    }

    @Test
    public void aQrCodeThatIsNotABaysIsRefused() throws Exception {
        TabsActivity tabs = startTabs();
        // The bay code is not one of this location's bays, so the request is refused.
        scanAtHilltop(tabs, "washddi", "carwashqrcode_HT-BAY9");
        awaitCalls("processrequestmember", 1);
        assertEquals("This QR code is not one of our wash bays. Please scan the QR code on the bay's pay station.", statusText());
        latestAlert().findViewById(R.id.button_qr_code_status_close).performClick();
        settle();
        // Closing a refusal returns to the bay screen so the member can scan again, and no wash is
        // recorded.
        assertEquals("CarWashMemberClubQrCodeAutomaticFragment", fragmentName(tabs));
        assertEquals(0, memberWashes().length());
    }

    @Test
    public void eachSynchronousPosTypeStartsItsBayThroughItsOwnSystem() throws Exception {
        TabsActivity tabs = startTabs();
        // Each row gives the POS type, the bay scanned and the status text expected. In the last
        // row, the bay's own system does not match the POS type, so the status is a refusal.
        String[][] cases = {{"mobilepos", "HT-BAY2", "Your wash is starting at the tunnel entrance. Enjoy your wash!"},
                {"quest", "HT-BAY3", "Your wash is starting at Bay 3. Enjoy your wash!"},
                {"iotdevice", "HT-BAY6", "Your wash is starting at Bay 6. Enjoy your wash!"},
                {"washddi", "HT-BAY4", "This QR code belongs to another wash system at this location."}};
        for (int i = 0; i < cases.length; i++) {
            scanAtHilltop(tabs, cases[i][0], "carwashqrcode_" + cases[i][1]);
            // backend.calls keeps calls from earlier loop passes, so pass i waits for a running
            // total of i + 1 requests.
            awaitCalls("processrequestmember", i + 1);
            assertEquals(cases[i][2], statusText());
        }
        // Three washes are recorded for four scans, because the mismatched fourth adds none.
        assertEquals(3, memberWashes().length());
    }

    @Test
    public void exactaAndUnitecArePolledUntilTheBayHasStartedOrFailed() throws Exception {
        TabsActivity tabs = startTabs();
        scanAtHilltop(tabs, "exacta", "carwashqrcode_HT-BAY4");
        // For these POS types, the status comes from polling after the start request. Exacta is
        // polled through the wash-bay trigger status call, and Unitec through the plain
        // transaction status call.
        awaitCalls("getwashbaytriggertransactionstatus", 1);
        assertEquals("Your wash has started at Bay 4. Enjoy your wash!", statusText());

        scanAtHilltop(tabs, "unitec", "carwashqrcode_HT-BAY5");
        awaitCalls("gettransactionstatus", 1);
        assertEquals("Your wash has started at Bay 5. Enjoy your wash!", statusText());

        scanAtHilltop(tabs, "exacta", "carwashqrcode_HT-BAY7");
        // The count is cumulative: this is the second Exacta poll overall.
        awaitCalls("getwashbaytriggertransactionstatus", 2);
        assertEquals("Bay 7 did not start: it is out of service. Please use another bay.", statusText());
        latestAlert().findViewById(R.id.button_qr_code_status_close).performClick();
        settle();
        assertEquals("CarWashMemberClubQrCodeAutomaticFragment", fragmentName(tabs));
        // Only the two bays that started have a wash record. The out-of-service bay left none.
        assertEquals(2, memberWashes().length());
    }

    @Test
    public void theTimedWashCountsUpAndStops() throws Exception {
        TabsActivity tabs = startTabs();
        checkInAtHilltop(tabs);
        choose(tabs, "Self-Serve Bay");
        assertEquals("Self-Serve Time", text(currentFragment(tabs).getView(), R.id.text_car_wash_member_club_program_name));
        // The service's program id is saved for the timer flow, which reads it when the bay is
        // scanned.
        assertEquals("PRG-SELF", prefs().getString(K + "KEY_MEMBER_QR_CODE_TIMER_PROGRAM_ID", ""));
        click(currentFragment(tabs).getView(), R.id.button_car_wash_member_club_scan_qr_code);
        assertEquals("CarWashMemberClubQrCodeTimerScan", lastRequestedScreen());

        // The timer scan screen (not in this source set) starts the bay's timer and keeps its transaction.
        String timer = WashClubUseRoutes.startTimer(backend, EMAIL, APP_ID, "LOC-HILLTOP", "PRG-SELF", System.currentTimeMillis() - 754000);
        prefs().edit().putString(K + "KEY_MEMBER_QR_CODE_TIMER_TRANSACTION_ID", timer).putBoolean(K + "KEY_MEMBER_QR_CODE_TIMER_COUNT_UP_STARTED", true).commit();
        // With a timer transaction saved and count-up started, opening check-in goes straight to
        // the count-up screen instead of asking for a location.
        display(tabs, "CarWashMemberClubCheckIn", "", false, member());
        assertEquals("CarWashMemberClubQrCodeTimerCountUpFragment", fragmentName(tabs));
        View screen = currentFragment(tabs).getView();
        awaitCalls("gettransactionstatus", 1);
        assertTrue(text(screen, R.id.text_car_wash_qr_code_count_up_timer).startsWith("12:3"));

        click(screen, R.id.button_qr_code_count_up_timer_stop);
        assertEquals("Ready to Stop?", title(latestAlert()));
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitUntil(() -> title(latestAlert()).equals("Transaction Complete!"));
        assertTrue(transaction(timer).has("stoppedAt"));
        // A default of "x" proves the key was emptied on stop, not merely missing.
        assertEquals("", prefs().getString(K + "KEY_MEMBER_QR_CODE_TIMER_TRANSACTION_ID", "x"));
        latestAlert().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        settle();
        assertEquals("CarWashMemberClubSummary", lastRequestedScreen());
    }

    @Test
    public void afterALocationChangeTheExtrasAreRepricedAndTheDialogSaysWhatChanged() throws Exception {
        TabsActivity tabs = startTabs();
        ArrayList<CarWashExtraItem> extras = new ArrayList<>();
        // Both extras carry 8% tax: 0.24 on 3.00 and 0.40 on 5.00. The other constructor values
        // stay the same between the two items.
        extras.add(new CarWashExtraItem("EXT-TIRE", "Tire Shine", "", "3.00", "rgb(255,255,255)", "rgb(40,130,200)", "rgb(20,80,150)", "N", "", "Y", "0.24"));
        extras.add(new CarWashExtraItem("EXT-WAX", "Hot Wax", "", "5.00", "rgb(255,255,255)", "rgb(40,130,200)", "rgb(20,80,150)", "N", "", "Y", "0.40"));
        HashMap<String, Object> map = member();
        map.put(K + "KEY_SELECTED_PROGRAM_ID", "PRG-EXPRESS");
        map.put(K + "KEY_ACTIVATION_METHOD", "washcode");
        map.put(K + "KEY_POS_TYPE", "drb");
        map.put(K + "KEY_SELECTED_PROGRAM_EXTRAS", AppManager.getInstance().serializeCarWashExtras(extras));
        Fragment postCheckIn = display(tabs, "CarWashMemberClubPostCheckIn", "", false, map);
        click(postCheckIn.getView(), R.id.button_car_wash_member_club_check_in);
        // The position used is Hilltop's, a different location from the one the extras were priced
        // at.
        phoneAt(37.7600, -122.4149);
        click(postCheckIn.getView(), R.id.button_car_wash_member_club_check_in_yes);

        // Only the extra whose price changed is named in the dialog. The wax costs the same at
        // Hilltop.
        assertEquals("Prices for your extras differ at Hilltop: Tire Shine is $4.00 here.", text(latestAlert().getWindow().getDecorView(), R.id.location_change_status_description));
        HashMap<?, ?> passedOn = (HashMap<?, ?>) postCheckIn.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        ArrayList<CarWashExtraItem> repriced = AppManager.getInstance().deserializeCarWashExtras((String) passedOn.get(K + "KEY_SELECTED_PROGRAM_EXTRAS"));
        // Repricing keeps the tax rate: 8% of the new 4.00 is 0.32. The wax stays at 5.00.
        assertEquals("4.00 0.32 5.00", repriced.get(0).getPrice() + " " + repriced.get(0).getSalesTaxAmount() + " " + repriced.get(1).getPrice());
        latestAlert().findViewById(R.id.button_location_change_status_close).performClick();
        settle();
        // After the location-change dialog is closed, the user goes on to pay for the extras.
        assertEquals("CarWashMemberClubExtrasStripe", lastRequestedScreen());
    }

    // ----- helpers -----

    /** Checks in at the Hilltop wash as the member standing there, and returns the services screen. */
    private Fragment checkInAtHilltop(TabsActivity tabs) {
        // The check-in screen is opened with member(), so the wash is tied to that plan and
        // vehicle.
        Fragment checkIn = display(tabs, "CarWashMemberClubCheckIn", "", false, member());
        click(checkIn.getView(), R.id.button_car_wash_member_club_check_in);
        // This position is the one every check-in test uses to land at the Hilltop location.
        phoneAt(37.7600, -122.4149);
        click(checkIn.getView(), R.id.button_car_wash_member_club_check_in_yes);
        return currentFragment(tabs);
    }

    /** At Hilltop, the bay screen for a service of this POS type, then its scan screen, and the camera held to this QR code. */
    private void scanAtHilltop(TabsActivity tabs, String posType, String qrCode) throws Exception {
        // The location id is saved directly, skipping the GPS check-in, so the bay screen sees
        // Hilltop as the current location.
        prefs().edit().putString(K + "KEY_LOCATION_ID", "LOC-HILLTOP").commit();
        HashMap<String, Object> map = member();
        map.put(K + "KEY_SELECTED_PLAN_ID", "PLAN-ALLWEEK");
        map.put(K + "KEY_SELECTED_PROGRAM_ID", "PRG-TOUCHLESS");
        map.put(K + "KEY_SELECTED_PROGRAM_NAME", "Touchless Deluxe");
        // The discount club flag is "N", and only the POS type changes between calls. Each caller
        // therefore exercises just that type's start path.
        map.put(K + "KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB", "N");
        map.put(K + "KEY_POS_TYPE", posType);
        Fragment bay = display(tabs, "CarWashMemberClubQrCodeAutomatic", "", false, map);
        click(bay.getView(), R.id.button_car_wash_member_club_scan_qr_code);
        cameraSees(tabs, qrCode);
    }

    /** The scan screen's preview surface is created, which starts the camera, and the QR code is held up to it. */
    private void cameraSees(TabsActivity tabs, String qrCode) {
        SurfaceView preview = currentFragment(tabs).getView().findViewById(R.id.live_camera_view);
        // Robolectric's SurfaceView does not create a real surface, so the fake holder's
        // registered callbacks are called by hand.
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(preview)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // The code is handed over only after surfaceCreated has run on each callback.
        CameraSource.showQrCode(qrCode);
    }

    private String statusText() {
        // The QR status dialog uses its own layout, so the text is looked up in the dialog
        // window's view tree, not read as an alert message.
        return text(latestAlert().getWindow().getDecorView(), R.id.qr_code_status_description);
    }

    private void choose(TabsActivity tabs, String serviceName) {
        // The service row is found by its name, so changes to list order do not affect the tests.
        rowWith(currentFragment(tabs).getView().findViewById(R.id.listview_car_wash_member_club_services), R.id.text_car_wash_item_name, serviceName).performClick();
        settle();
    }

    private static View rowWith(ListView list, int textId, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built new from the adapter and checked in list order. The first row
            // whose text matches exactly is returned.
            View row = list.getAdapter().getView(i, null, list);
            if (text(row, textId).equals(text)) {
                return row;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static List<String> rowTexts(ListView list, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.add(text(list.getAdapter().getView(i, null, list), textId));
        }
        return texts;
    }

    private JSONArray memberWashes() throws Exception {
        // An account with no member washes yet has no array. An empty one is returned so that
        // counts read 0 instead of throwing.
        JSONArray washes = backend.accountApp(backend.data.getJSONArray("accounts").getJSONObject(0), APP_ID).optJSONArray("memberWashes");
        return washes == null ? new JSONArray() : washes;
    }

    private JSONObject transaction(String id) throws Exception {
        // getJSONObject throws if the id is absent, so an unknown transaction fails the test.
        return backend.data.getJSONObject("transactions").getJSONObject(id);
    }

    /** Runs the main looper until the condition holds (the app's timers and the camera run on their own threads). */
    private void awaitUntil(BooleanSupplier condition) {
        // Ten seconds is the limit. Each pass runs the queued main-thread work, then sleeps 20 ms
        // so background threads can move forward.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One last settle after the condition holds lets follow-up work, such as dialogs posted
        // from the result, finish before assertions.
        settle();
    }

    private void awaitCalls(String name, int times) {
        awaitUntil(() -> {
            // The call log is locked while it is counted, since app threads may be adding to it.
            synchronized (backend.calls) {
                return Collections.frequency(backend.calls, name) >= times;
            }
        });
    }

    /** What the member's summary (not in this source set) passes on: the plan and vehicle. */
    private static HashMap<String, Object> member() {
        HashMap<String, Object> map = new HashMap<>();
        map.put(K + "KEY_SELECTED_PLAN_ID", "PLAN-WEEKDAY");
        // This plan and vehicle are the ones the daily-limit test seeds its earlier wash with.
        map.put(K + "KEY_VEHICLE_ID", "VEH-101");
        return map;
    }

    /** The phone's GPS reports this position. */
    private void phoneAt(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The fix is stamped with the current time, then delivered through the shadow
        // LocationManager and settled so listeners have handled it.
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager()).simulateLocation(location);
        settle();
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    private void click(View root, int id) {
        // Every click is followed by settle, so the resulting screen or dialog is in place before
        // the next lookup.
        root.findViewById(id).performClick();
        settle();
    }

    private static String title(Dialog dialog) {
        // String.valueOf turns a missing title into the text "null" instead of throwing, so
        // comparing titles on an untitled dialog simply fails to match.
        return String.valueOf(shadowOf((AlertDialog) dialog).getTitle());
    }

    private static String message(Dialog dialog) {
        return String.valueOf(shadowOf((AlertDialog) dialog).getMessage());
    }
}
